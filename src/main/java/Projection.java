import java.awt.Color;
import java.awt.Graphics;

class Projection {
  Coord3 v;
  Coord3 i;
  Coord3 j;
  static final double VERYBIG = 10000.0;
  double vv;
  double scale;
  
  Projection(Coord3 v0, double s) {
    initialise(v0, s);
  }
  
  Projection() {
    initialise(new Coord3(10,10,10), 40.0);
  }

  /**
   * i, j and vv derive from v, so comparing v and scale is enough.
   */
  boolean Equals (Projection p) {
    if (p == null)
	return false;
    return (v.Equals (p.v) && scale == p.scale);
  }

  void initialise(Coord3 viewpoint, double scaleFactor) {
    v = viewpoint;
    // i is horizontal (y=0) and perpendicular to v, since vz*vx - vx*vz = 0.
    i = new Coord3(viewpoint.xyz[2], 0, -viewpoint.xyz[0]).unitVector();
    // j is perpendicular to both i and v, giving the second screen axis.
    j = i.crossProduct(viewpoint).unitVector();
    vv = viewpoint.dotProduct(viewpoint);
    scale = scaleFactor;
  }

  /* Projects another point down to 2D surface normal to v. */
  /* Returns true if visible.                               */
  public boolean Project(Coord3 x, Coord2 result) {
    double xv = x.dotProduct (v);
    double xi = x.dotProduct(i);
    double xj = x.dotProduct(j);
    Coord2 localResult = new Coord2(xi, xj);
    // Perspective factor vv/(vv-xv) enlarges points nearer the viewer. With v=(10,10,10), vv=300,
    // a point with xv=150 is doubled. xv equal to vv would divide by zero, so VERYBIG is used
    // there, which puts the point far away.
    localResult = localResult.scaleCoord2((vv == xv) ? VERYBIG : vv / (vv - xv));
    result.x = localResult.x;
    result.y = localResult.y;
    // Points at or in front of the plane through the viewer normal to v count as visible.
    return (vv >= xv);
  }

  public void DrawLine(Graphics g, Coord3 from, Coord3 to) {
    Coord2 from2 = new Coord2(), to2 = new Coord2();
    boolean fromOk = Project (from, from2);
    boolean toOk = Project (to, to2);
    // Project returns unscaled coordinates, so scale is applied here.
    from2 = from2.scaleCoord2(scale);
    to2 = to2.scaleCoord2(scale);
    if (fromOk) {
      if (toOk) {
        Coord2.DrawLine (g, from2, to2);
      }
      else {
        // When one end is behind the viewer, its projection flips. The line is drawn from the
        // visible end away from the flipped point instead.
        Coord2.DrawLine (g, from2, Opposite (from2, to2));
      }
    }
    else if (toOk) {
      Coord2.DrawLine (g, Opposite (to2, from2), to2);
    }
  }

  public Coord2 Opposite(Coord2 fromPoint, Coord2 toPoint) {
    //  The point on the opposite side of fromPoint from toPoint, along the line
    //  between them, VERYBIG away from fromPoint: off the screen, yet well inside int range.
    return fromPoint.addCoord2(fromPoint.subtractCoord2(toPoint).unitVector().scaleCoord2(VERYBIG));
  }

  public void DrawBlob(Graphics g, Coord3 p, double b) {
    double xv = p.dotProduct(v);
    // Points at or behind the viewer plane are not drawn.
    if (vv <= xv) return;
    // Scaled projection of the point.
    double a = vv / (vv - xv);
    // Scaled 2D circle centre and diameter.
    Coord2 centre2d = new Coord2(p.dotProduct(i), p.dotProduct(j)).scaleCoord2(a);
    double diameter2d = a * b;
    // Circle drawn at the projected centre with the projected diameter, both times scale.
    g.fillOval((int)(scale * (centre2d.x - diameter2d/2)), (int)(scale * (centre2d.y -  diameter2d/2)), 
               (int)(scale * diameter2d),
               (int)(scale * diameter2d)); 

  }

  public void DrawEllipsoid(Graphics g,
      Coord3 semi, 
      Coord3 posn,
      Rotation ori,
      Color front,
      Color sides,
      Color rear
      ) {  
    double a = semi.xyz[0]; 
    double b = semi.xyz[1];
    double c = semi.xyz[2];
    g.setColor(sides);
    // The ellipsoid is drawn as the 12 edges of its rotated bounding box. The four x-direction
    // edges use sides, the x=+a face uses front, and the x=-a face uses rear.
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,b,c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,b,c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,b,-c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,b,-c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,-b,c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,-b,c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,-b,-c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,-b,-c))));
    g.setColor(front);
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,b,c))), posn.addCoord3(ori.applyRotation(new Coord3(a,-b,c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,b,-c))), posn.addCoord3(ori.applyRotation(new Coord3(a,-b,-c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,b,c))), posn.addCoord3(ori.applyRotation(new Coord3(a,b,-c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(a,-b,c))), posn.addCoord3(ori.applyRotation(new Coord3(a,-b,-c))));
    g.setColor(rear);
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(-a,b,c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,-b,c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(-a,b,-c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,-b,-c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(-a,b,c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,b,-c))));
    DrawLine(g, posn.addCoord3(ori.applyRotation (new Coord3(-a,-b,c))), posn.addCoord3(ori.applyRotation(new Coord3(-a,-b,-c))));
  }
}
