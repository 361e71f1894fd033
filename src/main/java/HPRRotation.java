// Heading about y (up), pitch about z and roll about x, in radians.
class HPRRotation {
	double heading, pitch, roll;

	HPRRotation() {}
}
