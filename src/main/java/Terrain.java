/*
 * Abstract ground surface: subclasses supply the height at a point and a drawing routine. DrawSelf
 * caches that drawing in an offscreen image and redraws it only while imageIsValid is false.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

// Parent class containing common functionality.
abstract class Terrain  {

  // Terrain types.
  static final int FLAT_TERRAIN = 0;
  static final int RANDOM_TERRAIN = 1;
  static final int STAIR_TERRAIN = 2;
  static final int NUM_TERRAIN_TYPES = 3;

  int terrainType = FLAT_TERRAIN;
  double semiDiameter = 200.0;

  // Default initial home position for creature.
  double initialX = 0;
  double initialZ = 0;

  Image currentImage = null;
  boolean imageIsValid = false;

 
  abstract double HeightAt(double x, double y);

  /**
   * y is the vertical coordinate, so this is y minus the terrain height at (x, z).
   */
  double HeightAboveGround(Coord3 pos) {
    return pos.xyz[1] - HeightAt(pos.xyz[0], pos.xyz[2]);
  }

  abstract void DrawNewSelf (Graphics g, Projection p);


  void DrawSelf(Graphics g, Projection p) {
    if (!imageIsValid && currentImage != null) {
      Graphics tg = currentImage.getGraphics();
      tg.setColor(Color.lightGray);
      int w = currentImage.getWidth(null);
      int h = currentImage.getHeight(null);
      // getWidth returns -1 while the size is not yet known, and imageIsValid then stays false so
      // a later call tries again.
      if (w == -1) {
	SendMessage.Tell("Image buffer in strange state, abandoning terrain drawing.\n");
	return;
      }
      tg.fillRect(0, 0, w, h);
      // Centring here, and drawing the image back at minus half its size, keeps the world origin
      // at g's origin.
      tg.translate(w / 2, h / 2);
      DrawNewSelf (tg, p);
      tg.dispose();
      imageIsValid = true;
    }
    if (currentImage == null) {
	SendMessage.Tell("No image buffer, drawing terrain directly.\n");
	DrawNewSelf (g, p);
    }
    else {
      g.drawImage(currentImage, -currentImage.getWidth(null) / 2, -currentImage.getHeight(null)/2, null);
    }
  }
}
