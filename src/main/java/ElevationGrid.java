/*
 * Terrain whose heights come from a square grid of random values that is smoothed and wraps around
 * at its edges. HeightAt finds the grid cell that holds a point and blends its four corner heights
 * bilinearly. DrawNewSelf draws the grid as yellow lines through projected corner positions.
 */
import java.awt.Color;
import java.awt.Graphics;

class ElevationGrid extends Terrain {
	int numSegments = 20;
	double diameter = semiDiameter + semiDiameter;
	double[][] elevationValues;

	ElevationGrid() {
		// Defaults: 20 by 20 cells, semi-diameter 200, heights spread over 20, one smoothing pass.
		initElevationGrid(20, 200.0, 20.0, 1);
	}

	ElevationGrid(int nS, double sD, double maxHeight, int smoothness) {
		/* constructs a terrain map of numSegments * numSegments */

		initElevationGrid(nS, sD, maxHeight, smoothness);
	}

	void initElevationGrid(int nS, double sD, double maxHeight, int smoothness) {
		terrainType = RANDOM_TERRAIN;
		numSegments = nS;
		semiDiameter = sD;
		diameter = semiDiameter + semiDiameter;
		elevationValues = new double[nS][nS];

		for (int i = 0; i < nS; i++) {
			double[] row = elevationValues[i];
			for (int j = 0; j < nS; j++) {
				// Each starting height lies in [-maxHeight/2, maxHeight/2), so the default gives
				// roughly -10 to 10.
				row[j] = (Math.random() - 0.5) * maxHeight;
			}
		}

		/* Now smooth it a little */
		for (int k = 0; k < smoothness; k++) {
			for (int i = 0; i < nS; i++) {
				double[] rowPrev  = elevationValues[(nS + i - 1) % nS];
				double[] row      = elevationValues[i];
				double[] rowNext  = elevationValues[(i + 1) % nS];
				for (int j = 0; j < nS; j++) {
					// The average is written in place, so the left and upper neighbours it reads
					// have already been smoothed in this pass.
					row[j] =
						(
							rowPrev[j] +
							row[(nS + j - 1) % nS] +
							row[j] +
							row[(j + 1) % nS] +
							rowNext[j]
						) / 5.0;
				}
			}
		}
	}

	double HeightAt(double x, double z) {
		int
			ix = JRKUtils.ScaleDoubleToInt(x, -semiDiameter, semiDiameter, numSegments),
			iz = JRKUtils.ScaleDoubleToInt(z, -semiDiameter, semiDiameter, numSegments);

		double
			xi,
			zi;

		xi = JRKUtils.ScaleIntToDouble(ix, numSegments, -semiDiameter, semiDiameter);
		zi = JRKUtils.ScaleIntToDouble(iz, numSegments, -semiDiameter, semiDiameter);

		// Wrap grid indices around so positions outside the grid repeat it
		ix = (ix + numSegments / 2) % numSegments;
		iz = (iz + numSegments / 2) % numSegments;

		int
			ix1 = (ix + 1) % numSegments,
			iz1 = (iz + 1) % numSegments;
		double
			x0z0 = elevationValues[ix][iz],
			x0z1 = elevationValues[ix][iz1],
			x1z0 = elevationValues[ix1][iz],
			x1z1 = elevationValues[ix1][iz1];

		// This is the offset inside the cell in cell widths: with diameter 400 and 20 segments a
		// cell is 20 wide, so x - xi = 5 gives dx = 0.25.
		double dx = (x - xi) * numSegments / diameter;
		double dz = (z - zi) * numSegments / diameter;

		// An offset well outside the cell means the point was not mapped into this cell, and flat
		// ground is returned.
		if (dx < -0.0001 || dx > 1.001 || dz < -0.0001 || dz > 1.001)
			return 0.0;

		// With dx = 0.25 and dz = 0 this gives 0.75 * x0z0 + 0.25 * x1z0.
		return
			(x0z0 * (1.0 - dx) + x1z0 * dx) * (1.0 - dz) +
			(x0z1 * (1.0 - dx) + x1z1 * dx) * dz;
	}

	Coord3 LocationAt(int ix, int iz) {
		// Adding numSegments first keeps the index non-negative from -numSegments upward: with 20
		// segments, -10 and 10 both map to row 10.
		double height = elevationValues[(numSegments + ix) % numSegments][(numSegments + iz) % numSegments];
		// The position is not wrapped, so the drawn grid spans the full width while its opposite
		// edges share heights.
		double x = ix * diameter / numSegments;
		double z = iz * diameter / numSegments;
		return new Coord3(x, height, z);
	}

	void DrawNewSelf(Graphics g, Projection p) {
		g.setColor(Color.yellow);

		int
			lo = -numSegments / 2,
			hi =  numSegments / 2;

		// With 20 segments, i runs from -10 to 10, giving 21 lines of 20 segments each.
		for (int i = lo; i <= hi; i++) {
			for (int j = lo; j < hi; j++) {
				p.DrawLine(g, LocationAt(i,j), LocationAt(i, j + 1));
			}
		}

		for (int i = lo; i < hi; i++) {
			for (int j = lo; j <= hi; j++) {
				p.DrawLine(g, LocationAt(i,j), LocationAt(i + 1, j));
			}
		}
	}
}
