/* Subsidiary classes for CreatureInABox program. */
class Physics {

  // Moments of inertia and related formulae.

  // Rectangle 
  static final double RECTANGLE = 1.0/3;

  // Disc
  static final double DISC = 1.0/4;

  // Ring
  static final double RING = 1.0/2;

  // Box
  static final double BOX = 1.0/3;

  // Cylinder about axis through centre, perpendicular to axis
  static final double CYLINDER_PERP = 7.0/24;

  // Cylinder about axis.
  static final double CYLINDER_AXIS = 1.0/4;

  // Cylinder
  static final Coord3 CYLINDER =
      new Coord3 (CYLINDER_AXIS, CYLINDER_PERP, CYLINDER_PERP);

  // Ellipsoid
  static final double ELLIPSOID = 1.0/5;

  // Moments of inertia of ellipsoids of form factor*Sum(a.a-x.x)/total_mass.

  // Multiple a by 2 for symmetrical extent about 0.
  // Return a coord where i-th coord is rot_inertia about i.

  static Coord3 Moments (Coord3 a, double formFactor) {
      Coord3 result = new Coord3();
      for (int i = 0; i < 3; i++) {
	  // j and k are the other two axes in cyclic order. The moment about axis i uses the squared
	  // extents along j and k.
	  int j = (i + 1) % 3;
	  int k = (i + 2) % 3;
	  // With a=(1,2,3) and the ELLIPSOID factor 1/5, the moment about x is (4+9)/5 = 2.6.
	  result.xyz[i] = formFactor * (a.xyz[j] * a.xyz[j] +
	                                a.xyz[k] * a.xyz[k]);
      }
      return result;
  }

  // Moments of inertia of ellipsoids of form factor.index*Sum(a.a-x.x)/total_mass.

  // Multiple a by 2 for symmetrical extent about 0.
  // Return a coord where i-th coord is rot_inertia about i.

  static Coord3 Moments (Coord3 a, Coord3 formFactor) {
      Coord3 result = new Coord3();
      for (int i = 0; i < 3; i++) {
	  int j = (i + 1) % 3;
	  int k = (i + 2) % 3;
	  // Per-axis factors let one shape differ by axis. CYLINDER gives 1/4 about x and 7/24 about y
	  // and z.
	  result.xyz[i] = formFactor.xyz[i] *
                      (a.xyz[j] * a.xyz[j] + a.xyz[k] * a.xyz[k]);
      }
      return result;
  }
}
