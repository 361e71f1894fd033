/*
 * Checks two terrain height fields: a staircase sampled along x and z, and an elevation grid whose
 * heights are compared with its own corner locations and their average.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TerrainTest {

	@Test public void staircaseRisesInStepsToTheLandingAndDownAgain() {
		Staircase s = new Staircase();
		assertEquals(-290, s.initialX, 0);
		// Each x pairs with the expected height, rising in steps of 10 to a landing of 30 and back
		// down to 0.
		double[] x = {-290, -141, -135, -110, -100, 0, 100, 110, 135, 141};
		double[] h = {0, 0, 10, 20, 30, 30, 30, 20, 10, 0};
		for (int i = 0; i < x.length; i++) assertEquals("x " + x[i], h[i], s.HeightAt(x[i], 0), 0);
		assertEquals(0, s.HeightAt(0, 76), 0);
		assertEquals(0, s.HeightAt(0, -76), 0);
		// A point at y 60 over the landing at height 30 stands 30 above the ground.
		assertEquals(30, s.HeightAboveGround(new Coord3(0, 60, 0)), 0);
	}

	@Test public void elevationGridMeetsItsCornersAndInterpolatesBetween() {
		ElevationGrid g = new ElevationGrid(4, 200, 20, 1);
		for (int i = -2; i < 2; i++)
			for (int j = -2; j < 2; j++) {
				Coord3 c = g.LocationAt(i, j);
				assertEquals(c.makeString(), c.xyz[1], g.HeightAt(c.xyz[0], c.xyz[2]), 1e-9);
			}
		double mid = (g.LocationAt(0, 0).xyz[1] + g.LocationAt(1, 0).xyz[1]
			+ g.LocationAt(0, 1).xyz[1] + g.LocationAt(1, 1).xyz[1]) / 4;
		// At (50, 50) the height equals the mean of the four surrounding corners, so heights are
		// interpolated between grid points.
		assertEquals(mid, g.HeightAt(50, 50), 1e-9);
		// Points 400 apart in x give the same height.
		assertEquals(g.HeightAt(-150, 30), g.HeightAt(250, 30), 1e-9);
	}
}
