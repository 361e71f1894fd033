/**
 * Three-component vector whose arithmetic returns a new Coord3 and leaves both operands as they
 * were, with length, unit vector, exact equality and a three-decimal text form built on top of
 * those operations.
 */
class Coord3 {
	double[] xyz = new double[3];

	Coord3() {}
	Coord3(double the_x, double the_y, double the_z) {xyz[0] = the_x; xyz[1] = the_y; xyz[2] = the_z;}

	Coord3 addCoord3(Coord3 c) {
		return new Coord3(xyz[0] + c.xyz[0], xyz[1] + c.xyz[1], xyz[2] + c.xyz[2]);
	}

	Coord3 subtractCoord3(Coord3 c) {
		return new Coord3(xyz[0] - c.xyz[0], xyz[1] - c.xyz[1], xyz[2] - c.xyz[2]);
	}

	Coord3 scaleCoord3(double s) {
		return new Coord3(xyz[0] * s, xyz[1] * s, xyz[2] * s);
	}

	double dotProduct(Coord3 c) {
		return xyz[0] * c.xyz[0] + xyz[1] * c.xyz[1] + xyz[2] * c.xyz[2];
	}

	// Right-handed: x cross y is z.
	Coord3 crossProduct(Coord3 c) {
		return new Coord3(
			xyz[1] * c.xyz[2] - xyz[2] * c.xyz[1],
			xyz[2] * c.xyz[0] - xyz[0] * c.xyz[2],
			xyz[0] * c.xyz[1] - xyz[1] * c.xyz[0]);
	}

	double length() {
		// Square root of the vector dotted with itself; for example, (3, 4, 0) gives 5.
		return Math.sqrt(dotProduct(this));
	}

	Coord3 unitVector() {
		double l = length();
		// A zero vector has no direction, so it is returned unchanged, as in Coord2.
		if (l == 0.0) return this;
		return scaleCoord3(1.0 / l);
	}

	boolean Equals(Coord3 c) {
		// Exact comparison of doubles, so values that differ only by rounding are unequal; a null
		// argument gives false instead of an exception.
		return c != null && xyz[0] == c.xyz[0] && xyz[1] == c.xyz[1] && xyz[2] == c.xyz[2];
	}

	String makeString() {
		// For example, (1, -2.5, 0) becomes "(1.000,-2.500,0.000)", with a '.' as the decimal
		// point whatever the locale.
		return new StringBuffer("(")
			.append(JRKUtils.DoubleToString(xyz[0], 3))
			.append(",")
			.append(JRKUtils.DoubleToString(xyz[1], 3))
			.append(",")
			.append(JRKUtils.DoubleToString(xyz[2], 3))
			.append(")")
			.toString();
	}
}
