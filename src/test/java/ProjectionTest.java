import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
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

	@Test public void aLineThroughTheViewersPlaneRunsOffTheScreen() {
		Projection p = new Projection(new Coord3(10, 10, 10), 40);
		BufferedImage im = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		g.translate(200, 200);
		g.setColor(Color.white);
		// The far end is behind the viewer, or just behind: the line runs from the near end away from
		// its flipped image, and off the screen.
		p.DrawLine(g, p.i.scaleCoord3(0.5), new Coord3(20, 20, 20).addCoord3(p.i));
		p.DrawLine(g, p.i.scaleCoord3(0.5), new Coord3(10, 10, 10).scaleCoord3(1 + 1e-9).addCoord3(p.i));
		assertEquals(0xffffff, im.getRGB(399, 200) & 0xffffff);
		assertEquals(0, im.getRGB(100, 200) & 0xffffff);
		Coord2 r = new Coord2();
		assertTrue(p.Project(new Coord3(10, 10, 10).addCoord3(p.i), r));
		assertTrue(r.makeString(), r.x > 1000);
	}

	@Test public void equalsComparesViewpointAndScale() {
		Projection p = new Projection(new Coord3(10, 10, 10), 40);
		assertTrue(p.Equals(new Projection(new Coord3(10, 10, 10), 40)));
		assertFalse(p.Equals(new Projection(new Coord3(10, 10, 10), 41)));
		assertFalse(p.Equals(new Projection(new Coord3(10, 10, 11), 40)));
		assertFalse(p.Equals(null));
	}
}
