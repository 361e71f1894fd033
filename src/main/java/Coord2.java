/*
 * Immutable-style 2D vector: each arithmetic method returns a new Coord2 and leaves both operands
 * unchanged.
 */
import java.awt.Graphics;

class Coord2 {
	double x, y;

	Coord2() {x = 0.0; y = 0.0;}
	Coord2(double the_x, double the_y) {x = the_x; y = the_y;}

	Coord2 addCoord2(Coord2 c) {
		return new Coord2(x + c.x, y + c.y);
	}

	Coord2 subtractCoord2(Coord2 c) {
		return new Coord2(x - c.x, y - c.y);
	}

	Coord2 scaleCoord2(double s) {
		return new Coord2(x * s, y * s);
	}

	double lengthSquared() {
		return x * x + y * y;
	}

	double length() {
		return Math.sqrt(lengthSquared());
	}

	Coord2 unitVector() {
		double l = length();
		// A zero vector has no direction, so it returns this same object instead of dividing by
		// zero.
		if (l == 0.0) return this;
		return scaleCoord2(1.0 / l);
	}

	String makeString() {
		return new StringBuffer("(")
			.append(JRKUtils.DoubleToString(x, 3))
			.append(",")
			.append(JRKUtils.DoubleToString(y, 3))
			.append(")")
			.toString();
	}

	static void DrawLine(Graphics g, Coord2 fromPoint, Coord2 toPoint) {
		// The int casts truncate toward zero, so both 2.9 and -2.9 land on the pixel nearest zero.
		g.drawLine((int)fromPoint.x, (int)fromPoint.y, (int)toPoint.x, (int)toPoint.y);
	}
}
