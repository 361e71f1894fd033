// A 3-D rotation, kept as the unit quaternion w + v.
class Rotation {
	double w = 1.0;
	Coord3 v = new Coord3();

	Rotation() {}

	Rotation(VRMLRotation r) {
		initRotation(new Coord3(r.x, r.y, r.z), r.angle);
	}

	Rotation(Coord3Rotation r) {
		initRotation(r.rotation, r.rotation.length());
	}

	Rotation(double the_w, Coord3 the_v) {w = the_w; v = the_v;}

	void initRotation(Coord3 axis, double angle) {
		// The zero vector has no axis and gives the identity.
		if (axis.length() == 0.0) return;
		w = Math.cos(angle / 2);
		v = axis.unitVector().scaleCoord3(Math.sin(angle / 2));
	}

	Coord3 applyRotation(Coord3 c) {
		Coord3 t = v.crossProduct(c).scaleCoord3(2);
		return c.addCoord3(t.scaleCoord3(w)).addCoord3(v.crossProduct(t));
	}

	Rotation inverseRotation() {
		return new Rotation(w, v.scaleCoord3(-1));
	}

	// The rotation that applies r first and then this one.
	Rotation composeRotation(Rotation r) {
		double cw = w * r.w - v.dotProduct(r.v);
		Coord3 cv = r.v.scaleCoord3(w).addCoord3(v.scaleCoord3(r.w)).addCoord3(v.crossProduct(r.v));
		// Renormalised, so that rounding does not build up over many steps.
		double l = Math.sqrt(cw * cw + cv.dotProduct(cv));
		return new Rotation(cw / l, cv.scaleCoord3(1 / l));
	}

	Coord3Rotation toCoord3Rotation() {
		double s = v.length();
		return new Coord3Rotation(v.unitVector().scaleCoord3(s == 0.0 ? 0.0 : 2 * Math.atan2(s, w)));
	}

	// The rotation equals Ry(heading) Rz(pitch) Rx(roll).
	HPRRotation toHPRRotation() {
		Coord3 cx = applyRotation(new Coord3(1, 0, 0));
		Coord3 cy = applyRotation(new Coord3(0, 1, 0));
		Coord3 cz = applyRotation(new Coord3(0, 0, 1));
		HPRRotation hpr = new HPRRotation();
		hpr.heading = Math.atan2(-cx.xyz[2], cx.xyz[0]);
		hpr.pitch = Math.asin(JRKUtils.TrimDouble(-1, cx.xyz[1], 1));
		hpr.roll = Math.atan2(-cz.xyz[1], cy.xyz[1]);
		return hpr;
	}
}
