package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class provides static helper functionality to draw an image.
 */
public final class ImageDrawer {
	/**
	 * Stays null when loading in init fails; callers must check before drawing it.
	 */
	public static Image miscImage;
	public static String miscImagePath = "/mybuddy_misc.png";
    public static int screenWidth;
    public static int screenHeight;
	
    /**
     * Must run before resetClip, which clips to the size stored here. A failed image load is
     * swallowed.
     */
    public static final void init(int sWidth, int sHeight) {
	    screenWidth = sWidth;
        screenHeight = sHeight;
		try {
			miscImage = ImageLoader.loadImage(miscImagePath);
		} catch (Exception e) {
			// the misc image stays null
		}	    
    }
	
	/**
	 * Draws two images. The first is the image in regular view,
	 * right-aligned to x, the second is the image in a mirrored view,
	 * left-aligned to x - 1.
	 * 
	 * @param g graphics
	 * @param image image from which only a part is drawn
	 * @param x horizontal coordinate where both parts meet
	 * @param y upper coordinate
	 * @param imageX x image coordinate of the top left specific part of the image
	 * @param imageY y image coordinate of the top left specific part of the image
	 * @param width width of the specific part to be drawn
	 * @param height height of the specific part to be drawn
	 */
	public static final void drawSpriteAndMirror(Graphics g, Image image, int x, int y, int imageX, int imageY, int width, int height) {
		// The right-aligned half covers x - width to x - 1, and the mirrored half starts at x - 1.
		// With x = 50 and width = 10 they cover 40..49 and 49..58, sharing one centre column.
		drawSpriteRegionTransformed(g, image, x, y, imageX, imageY, width, height, Graphics.TOP | Graphics.RIGHT, 0);
		drawSpriteRegionTransformed(g, image, x - 1, y, imageX, imageY, width, height, Graphics.TOP | Graphics.LEFT, 8192);
	}
	
	/**
	 * Draws a frame of a character.
	 * 
	 * @param g graphics
	 * @param image image that contains the frame
	 * @param x horizontal coordinate where both parts meet
	 * @param y upper coordinate
	 * @param imageXy x, y, width and height of the frame within the image
	 */
	public static final void drawSpriteFrame(Graphics g, Image image, int x, int y, int[] imageXy) {
		// imageXy needs at least four entries: x, y, width and height of the frame.
		drawSpriteAndMirror(g, image, x, y, imageXy[0], imageXy[1], imageXy[2], imageXy[3]);
	}
	
	public static final void drawSpriteAnchored(Graphics g, Image image, int x, int y, int[] imageXy) {
		drawSpriteRegionTransformed(g, image, x, y, imageXy[0], imageXy[1], imageXy[2], imageXy[3], Graphics.TOP | Graphics.RIGHT, 0);
	}	
	
	/**
	 * Uses the same placement as the mirrored half of drawSpriteAndMirror, so it lines up with
	 * drawSpriteAnchored at the same x.
	 */
	public static final void drawMirroredSpriteAnchored(Graphics g, Image image, int x, int y, int[] imageXy) {
		drawSpriteRegionTransformed(g, image, x - 1, y, imageXy[0], imageXy[1], imageXy[2], imageXy[3], Graphics.TOP | Graphics.LEFT, 8192);
	}	
	
	/**
	 * Null is rejected here before anything is drawn.
	 */
	public static final void drawImageAt(Graphics g, Image image, int x, int y) {
		if (image == null) {
			throw new NullPointerException();
		}
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void drawSpriteRegion(Graphics g, Image image, int x, int y, int imageX, int imageY, int width, int height) {
		drawSpriteRegionAnchored(g, image, x, y, imageX, imageY, width, height, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void drawSpriteRegionAnchored(Graphics g, Image image, int x, int y, int imageX, int imageY, int width, int height, int anchor) {
		drawSpriteRegionTransformed(g, image, x, y, imageX, imageY, width, height, anchor, 0);
	}
	
	/**
	 * Wrapper method that makes use of the Graphics.drawRegion and Graphics.drawImage methods.
	 * Draws the specification of the image represented by imageX and imageY and the width -
	 * height on the screen at given x, y coordinates.
	 * 
	 * @param g graphics
	 * @param image Image which specific parts will be drawn.
	 * @param x x screen coordinate
	 * @param y y screen coordinate
	 * @param imageX upper left imageX coordinate of the specification from the image
	 * @param imageY upper left imageY coordinate of the specification from the image
	 * @param width width of the specification to be drawn
	 * @param height height of the specification to be drawn
	 * @param anchor Graphics anchor flags that shift the drawing position
	 * @param transform 0 for none, 8192 for a horizontal mirror, 16384 for a vertical flip,
	 *                  90, 180 or 270 for a rotation in degrees
	 */
	public static final void drawSpriteRegionTransformed(Graphics g, Image image, int x, int y, int imageX, int imageY, int width, int height, int anchor, int transform) {
		if (image == null) {
			throw new NullPointerException();
		} 
		if ((anchor & Graphics.RIGHT) != 0) {
			// Turns the anchor point into a left edge: x = 50 with width = 10 gives 40.
			x -= width;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		// The clip limits drawing to the target rectangle and stays set after return, so call
		// resetClip afterwards.
		g.setClip(x, y, width, height);
		if (transform == 0) {
			// The whole image is offset so (imageX, imageY) lands on (x, y), and the clip cuts out
			// the region.
			g.drawImage(image, x - imageX, y - imageY, Graphics.TOP | Graphics.LEFT);
		} else if (transform == 8192) {
			// The transform argument uses its own codes, which are mapped here onto Sprite
			// transform constants.
			g.drawRegion(image, imageX, imageY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (transform == 16384) {
			g.drawRegion(image, imageX, imageY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (transform == 90) {
			g.drawRegion(image, imageX, imageY, width, height, Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (transform == 180) {
			g.drawRegion(image, imageX, imageY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (transform == 270) {
			g.drawRegion(image, imageX, imageY, width, height, Sprite.TRANS_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Removes any clipping on the given graphics object.
	 * Call after drawing a sprite.
	 * 
	 * @param g graphics to be cleared from clipping
	 */
	public static final void resetClip(Graphics g) {
		// Uses the size from init. Both are 0 until init runs, which clips out everything.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
}
