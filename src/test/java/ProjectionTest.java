import static org.junit.Assert.*;

import org.junit.Test;

public class ProjectionTest {

	@Test public void projectsWithPerspectiveAndHidesWhatIsBehindTheViewer() {
		Projection p = new Projection(new Coord3(10, 10, 10), 40);
		Coord2 r = new Coord2();
		assertTrue(p.Project(new Coord3(), r));
		assertEquals(0, r.length(), 1e-12);
		// Halfway to the viewer, one unit along the screen's i axis, is drawn twice as far out.
		assertTrue(p.Project(new Coord3(5, 5, 5).addCoord3(p.i), r));
		assertEquals(2, r.x, 1e-9);
		assertEquals(0, r.y, 1e-9);
		assertFalse(p.Project(new Coord3(20, 20, 20), r));
		assertEquals(0, p.i.dotProduct(p.v), 1e-9);
		assertEquals(0, p.j.dotProduct(p.v), 1e-9);
		assertEquals(0, p.i.xyz[1], 0);
	}

	@Test public void equalsComparesViewpointAndScale() {
		Projection p = new Projection(new Coord3(10, 10, 10), 40);
		assertTrue(p.Equals(new Projection(new Coord3(10, 10, 10), 40)));
		assertFalse(p.Equals(new Projection(new Coord3(10, 10, 10), 41)));
		assertFalse(p.Equals(new Projection(new Coord3(10, 10, 11), 40)));
		assertFalse(p.Equals(null));
	}
}
