// A rotation given as a vector: the axis times the angle in radians.
class Coord3Rotation {
	Coord3 rotation;

	Coord3Rotation(Coord3 r) {rotation = r;}
}
