/*
 * Flat ground at height zero, drawn as a square grid of yellow lines with a dark green line
 * marking the positive x half-axis.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

class FlatTerrain extends Terrain {
	int numSegments = 20;
	double diameter = semiDiameter + semiDiameter;

	FlatTerrain() {
		// Defaults: 21 segments over a semi-diameter of 200.
		initFlatTerrain(21, 200.0, null);
	}

	FlatTerrain(int nS, double s) {
		initFlatTerrain(nS, s, null);
	}

	void initFlatTerrain(int nS, double sD, Image image) {
		terrainType = FLAT_TERRAIN;
		numSegments = nS;
		semiDiameter = sD;
		diameter = semiDiameter + semiDiameter;
		currentImage = image;
	}

	double HeightAt(double x, double z) {
		return 0.0;
	}

	void DrawNewSelf(Graphics g, Projection p) {
		g.setColor(Color.yellow);

		double
			interval = diameter / numSegments,
			imax = semiDiameter + interval / 10.0;

		for (double i = interval; i <= imax; i += interval) {
			// positive side lines
			p.DrawLine(g, new Coord3(      i, 0.0, -semiDiameter), new Coord3(      i, 0.0,  semiDiameter));
			p.DrawLine(g, new Coord3(-semiDiameter, 0.0,       i), new Coord3( semiDiameter, 0.0,       i));
			// negative side lines
			p.DrawLine(g, new Coord3(     -i, 0.0, -semiDiameter), new Coord3(     -i, 0.0,  semiDiameter));
			p.DrawLine(g, new Coord3(-semiDiameter, 0.0,      -i), new Coord3( semiDiameter, 0.0,      -i));
		}

		p.DrawLine(g, new Coord3( 0.0, 0.0, -semiDiameter), new Coord3( 0.0, 0.0,  semiDiameter));
		// The x axis is drawn in two halves so that only the positive half gets the green colour.
		p.DrawLine(g, new Coord3( 0.0, 0.0,            0.0), new Coord3( -semiDiameter, 0.0,  0.0));
		g.setColor(new Color(0, 127, 0));
		p.DrawLine(g, new Coord3( 0.0, 0.0,            0.0), new Coord3(  semiDiameter, 0.0,  0.0));
	}
}
