/*
 * Terrain shaped as a double staircase: steps rise along x to a raised central landing and fall
 * again on the far side, bounded in z by the stair width, with flat ground elsewhere.
 * initStaircase derives the x and z limits that HeightAt and DrawNewSelf both read.
 */
import java.awt.Color;
import java.awt.Graphics;

class Staircase extends Terrain {

  double stairWidth;
  double stepHeight;
  double stepLength;
  int numSteps;
  double landingLength;

  // Coordinates of centre of stairs.
  double xcentre = 0;
  double zcentre = 0;

  // Parameters of next to last (rear) step up.
  double xrearstepshi;
  double xrearstepslo;

  // Parameters of next to first (front) step down.
  double xfrontstepshi;
  double xfrontstepslo;

  // Z limits
  double zlo;
  double zhi;


  Staircase() {
    initStaircase (150, 10, 20, 3, 200, 0, 0);
  }

  Staircase (double sW, double sH, double sL, int nS, double lL, double xC, double zC) {
    initStaircase (sW, sH, sL, nS, lL, xC, zC);
  }

  void initStaircase (double sW, double sH, double sL, int nS, double lL, double xC, double zC) {

    terrainType = STAIR_TERRAIN;
    semiDiameter = 800;

    stairWidth = sW;
    stepHeight = sH;
    stepLength = sL;
    numSteps = nS;
    landingLength = lL;
    xcentre = xC;
    zcentre = zC;

    // Parameters of next to last (rear) step up.
    xrearstepshi = xcentre - landingLength / 2;
    // Only numSteps - 1 step lengths lie on each side of the landing. The defaults (width 150,
    // steps 10 high and 20 long, 3 steps, landing 200, centred at 0) give rear x -140..-100, front
    // x 100..140 and z -75..75.
    xrearstepslo = xrearstepshi - stepLength * (numSteps - 1);

    // Parameters of next to first (front) step down.
    xfrontstepshi = xcentre + landingLength / 2;
    xfrontstepslo = xfrontstepshi + stepLength * (numSteps - 1);

    // Z limits
    zlo = zcentre - stairWidth / 2;
    zhi = zcentre + stairWidth / 2;

    // With the defaults the creature starts at x = -290, 150 short of the rear stairs.
    initialX = xrearstepslo - 150;
    initialZ = 0;
  }

  double HeightAt(double x, double z) {

    if (z < zlo) return 0;
    if (z > zhi) return 0;

    if (x > xfrontstepslo) return 0;
    if (x < xrearstepslo) return 0;

    if (x  < xrearstepshi) {
      // On the numSteps to the right.
      int s = (int) ((x - xrearstepslo) / stepLength) + 1;
      if (s < 1) s = 1;
      else if (s >= numSteps) s = numSteps - 1;
      return s * stepHeight;
    }

    if (x > xfrontstepshi) {
      // On the numSteps to the left.
      int s = (int) ((xfrontstepslo - x) / stepLength) + 1;
      if (s < 1) s = 1;
      else if (s >= numSteps) s = numSteps - 1;
      return s * stepHeight;
    }

    // Must be on the landing.
    return stepHeight * numSteps;
  }

  void DrawNewSelf(Graphics g, Projection p) {

    g.setColor(Color.yellow); 

    //   Landing

    double fH = stepHeight * numSteps;

    // Only the two long landing edges at zlo and zhi are drawn, at numSteps*stepHeight, one step
    // above the top tread.
    p.DrawLine(g, new Coord3(xrearstepshi, fH, zlo), new Coord3(xfrontstepshi, fH, zlo)); 
    p.DrawLine(g, new Coord3(xrearstepshi, fH, zhi), new Coord3(xfrontstepshi, fH, zhi)); 

    //   edge steps 
    double y0 = 0;
    double y1;
    double xlo = xrearstepslo;
    double xhi = xfrontstepslo;
    // Each pass draws the rear riser at xlo and the front riser at xhi on both side edges, plus
    // their cross lines. On the last pass these reach xrearstepshi and xfrontstepshi, so that
    // riser meets the landing.
    for (int i = 0 ; i < numSteps;  i++, xlo += stepLength, xhi -= stepLength) {
      y1 = y0 + stepHeight;
      // Along step.
      p.DrawLine(g, new Coord3(xlo, y0, zlo), new Coord3(xlo, y1, zlo));
      p.DrawLine(g, new Coord3(xhi, y0, zlo), new Coord3(xhi, y1, zlo));

      p.DrawLine(g, new Coord3(xlo, y0, zhi), new Coord3(xlo, y1, zhi));
      p.DrawLine(g, new Coord3(xhi, y0, zhi), new Coord3(xhi, y1, zhi));
      // Perp to step.      
      p.DrawLine(g, new Coord3(xlo, y0, zlo), new Coord3(xlo, y0, zhi));
      p.DrawLine(g, new Coord3(xlo, y1, zlo), new Coord3(xlo, y1, zhi));

      p.DrawLine(g, new Coord3(xhi, y0, zlo), new Coord3(xhi, y0, zhi));
      p.DrawLine(g, new Coord3(xhi, y1, zlo), new Coord3(xhi, y1, zhi));

      y0 = y1;
    }

    //   tread lines.
    y0 = 0;
    double xlo0 = xrearstepslo;
    double xlo1 = xlo0 + stepLength;
    double xhi0 = xfrontstepslo;
    double xhi1 = xhi0 - stepLength;
    // Tread i spans one step length at height i*stepHeight on each side.
    for (int i = 1 ; i < numSteps;  i++, xlo0 = xlo1, xlo1 += stepLength, xhi0 = xhi1, xhi1 -= stepLength) {
      y0 += stepHeight;
      p.DrawLine(g, new Coord3(xlo0, y0, zlo), new Coord3(xlo1, y0, zlo));
      p.DrawLine(g, new Coord3(xhi0, y0, zlo), new Coord3(xhi1, y0, zlo));
      p.DrawLine(g, new Coord3(xlo0, y0, zhi), new Coord3(xlo1, y0, zhi));
      p.DrawLine(g, new Coord3(xhi0, y0, zhi), new Coord3(xhi1, y0, zhi));
    }

    // Ground lines run from each end of the stairs out to ±semiDiameter, which is 800 here.
    p.DrawLine(g, new Coord3(xrearstepslo, 0, zlo), new Coord3(-semiDiameter, 0, zlo));
    p.DrawLine(g, new Coord3(xfrontstepslo, 0, zlo), new Coord3(semiDiameter, 0, zlo));

    p.DrawLine(g, new Coord3(xrearstepslo, 0, zhi), new Coord3(-semiDiameter, 0, zhi));
    p.DrawLine(g, new Coord3(xfrontstepslo, 0, zhi), new Coord3(semiDiameter, 0, zhi));
  }

}
