// A right-handed rotation by angle radians about the axis (x, y, z).
class VRMLRotation {
	double x, y, z, angle;

	VRMLRotation(double the_x, double the_y, double the_z, double the_angle) {
		x = the_x; y = the_y; z = the_z; angle = the_angle;
	}

	Coord3 applyRotation(Coord3 v) {
		return new Rotation(this).applyRotation(v);
	}
}
