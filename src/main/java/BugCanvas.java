/*
 * Draws the bug on an AWT canvas with the origin moved to the canvas centre. On the first paint it
 * creates two images the size of the canvas: one is handed to the bug's terrain as its current
 * image, the other is a back buffer. Each buffered frame is drawn into the back buffer and then
 * copied to the screen in one step. If createImage gives null, as it can before the canvas is
 * displayable, the bug is drawn straight onto the screen instead.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

class BugCanvas extends Canvas {

	Bug theBug;

	Projection projection;

	Image offScreen;
	Image terrainImage = null;
	int
		halfWidth = 0,
		halfHeight = 0;

	BugCanvas(Bug b, Projection p) {
		theBug = b;
		projection = p;
	}

	public void drawAgain() {
		Graphics g = getGraphics();
		paint(g);
		g.dispose();
	}

	public void MakeBuffer() {
		Dimension d = getSize();
		halfWidth = d.width / 2;
		halfHeight = d.height / 2;
		// The terrain keeps this image, so a second MakeBuffer call hands it a fresh one.
		terrainImage = createImage(d.width, d.height);
		offScreen    = createImage(d.width, d.height);
		theBug.terrain.currentImage = terrainImage;
	}

	public void UnbufferedPaint(Graphics g) {
		if (halfWidth == 0) {
			Dimension d = getSize();
			halfWidth = d.width / 2;
			halfHeight = d.height / 2;
		}
		g.translate(halfWidth, halfHeight);
		theBug.DrawSelf(g, projection);
	}

	public void BufferedPaint(Graphics g) {
		Graphics offg = offScreen.getGraphics();
		offg.setColor(Color.lightGray);
		// The fill runs before the translate, so it covers the whole canvas in pixel coordinates
		// and wipes the previous frame.
		offg.fillRect(0, 0, getSize().width, getSize().height);
		offg.translate(halfWidth, halfHeight);
		theBug.DrawSelf(offg, projection);
		offg.dispose();
		g.drawImage(offScreen, 0, 0, this);
	}

	public void paint(Graphics g) {
		if (offScreen == null) {
			MakeBuffer();
		}

		if (offScreen == null)
			UnbufferedPaint(g);
		else
			BufferedPaint(g);
	}
}
