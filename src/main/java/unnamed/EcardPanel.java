/*
 * Draws the e-card screens from the controller's state: a loading screen while the controller is
 * busy, the card-selection panel, or a full-screen preview. The selection panel shows the panel
 * image, a pink frame around the slot at `controller.animationFrame`, the current background
 * fitted into `panelRect`, a title, the avatar, and the small e-card on top of it. The preview
 * draws the background, the avatar and the large e-card, then the soft keys with a one-pixel white
 * shadow. `loadEcardImages` must run whenever `animationFrame` changes so the two e-card images
 * match the selected slot. `loadBackground` swaps in a background from a file and restores the
 * previous one if that fails.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the e-card selection and preview screens.
 */
public final class EcardPanel extends BaseRenderer {
	public EcardController controller;
	
	private Image panelImage;
	
	private Image ecardImage;
	
	private Image ecardSmallImage;
	
	private Image ecardIcon;
	
	private Avatar avatar;
	
	private final int[] iconPosition = new int[] {
		7, 24
	};
	
	/**
	 * One rectangle per slot, indexed by controller.animationFrame, which must stay within 0..4.
	 * offsets uses the same index.
	 */
	private final int[][] slotRects = new int[][] {
		{ 7, 24, 27, 21 },
		{ 7, 49, 27, 21 },
		{ 7, 74, 27, 21 },
		{ 7, 99, 27, 21 },
		{ 7, 124, 27, 21 }
	};
	
	private final int[] panelRect = new int[] {
		42, 23, 128, 123
	};
	
	private final int[] textPosition = new int[] {
		68, 26
	};
	
	private final int[] titlePosition = new int[] {
		106, 150
	};
	
	private final int[] offsets = new int[] {
		0, 0, 0, 0, 0
	};
	
	private final int[] ecardPosition = new int[] {
		26, 53
	};
	
	private final int[] imageRect = new int[] {
		27, 45, 118, 84
	};
	
	public EcardPanel(EcardController controller) {
		this.controller = controller;
		leftLabelPos = new int[] { 5, 191 };
		rightLabelPos = new int[] { 171, 191 };
		try {
			panelImage = ImageLoader.loadImage("/mybuddy_avatar_panel.png");
			ecardIcon = ImageLoader.loadImage("/mybuddy_icon_ecard.png");
		} catch (Exception e) {
			Log.error("Cannot load selector Image", e);
		}
		avatar = Avatar.getInstance();
	}
	
	/**
	 * The old background is dropped before `ImageLoader.setBackground` decodes the new one, so
	 * both images are never held at once.
	 */
	public final void setBackground(String path) throws Exception {
		ImageLoader.clearBackground();
		ImageLoader.setBackground(path);
	}
	
	public final void loadBackground(String path) throws Exception, OutOfMemoryError {
		String restorePath = ImageLoader.getBackgroundName();
		ImageLoader.clearBackground();
		Exception error = null;
		OutOfMemoryError error2 = null;
		boolean success = false;
		try {
			success = ImageLoader.setBackgroundFromFile(path);
		} catch (Exception e) {
			error = e;
			// `setBackgroundFromFile` reports failures as "error N", so the last character gives
			// the step. '3' means the file and its stream opened but building the image failed.
			char p = e.getMessage().charAt(error.getMessage().length() - 1);
			if (p == '3') {
				Log.error("Error in creating image: " + path);
			}
		} catch (OutOfMemoryError e) {
			error2 = e;
		}
		// `success` stays false whenever an exception was caught, because `setBackgroundFromFile`
		// otherwise returns true.
		if (!success) {
			Log.debug("restore background: " + restorePath);
			new OptionPane(Localization.getString(58), -1);
			// Paths under "/c/mobile/picture/" are restored as files and any other path as a
			// bundled resource. A failed restore is logged; the original error is rethrown after
			// it.
			try {
				if (restorePath.startsWith("/c/mobile/picture/")) {
					ImageLoader.setBackgroundFromFile(restorePath);
				} else {
					setBackground(restorePath);
				}
			} catch (Exception e) {
				Log.error("Cannot restore background: " + restorePath, e);
			}
		}
		// Only one of the two errors can be set, since a single catch clause runs. They are
		// rethrown only after the old background has been put back.
		if (error2 != null) {
			throw error2;
		}
		if (error != null) {
			throw error;
		}
	}
	
	public final void loadEcardImages() throws Exception {
		// The old e-card images are released and collected before the new pair is decoded, which
		// lowers peak memory.
		ecardImage = null;
		ecardSmallImage = null;
		System.gc();
		// The resource files are numbered from 1. For example, frame 0 loads
		// "/mybuddy_ecard_1.png" and "/mybuddy_ecard_s_1.png".
		int index = controller.animationFrame + 1;
		ecardImage = ImageLoader.loadImage("/mybuddy_ecard_" + index + ".png", false);
		ecardSmallImage = ImageLoader.loadImage("/mybuddy_ecard_s_" + index + ".png", false);
	}
	
	public final void draw(Graphics g) {
		if (controller.isBusy()) {
			drawLoadingScreen(g);
			return;
		}
		switch (controller.state) {
			case EcardController.kCardSelection:
				paintBase(g);
				drawSoftKeys(g, controller);
			break;
			case EcardController.kPreviewing:
				paintEcard(g, 0);
				// The soft keys are drawn first in white, shifted by (1,1), as a shadow. Then the
				// inherited `idleColor` is restored and they are drawn again at their real
				// position.
				int tmpIdleColor = idleColor;
				idleColor = 0xFFFFFF;
				g.translate(1, 1);
				drawSoftKeys(g, controller);
				g.translate(-1, -1);
				idleColor = tmpIdleColor;
				drawSoftKeys(g, controller);
			break;
		}
	}
	
	private void paintBase(Graphics g) {
		// The clip is set to the full screen so the panel image is not cut off by a clip left over
		// from earlier drawing.
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int cursor = controller.animationFrame;
		
		ImageDrawer.resetClip(g);
		
		// paint selector icon
		ImageDrawer.drawImageAt(g, ecardIcon, iconPosition[0], iconPosition[1]);
		
		g.setColor(0xFF63AC);
		g.drawRect(slotRects[cursor][0], slotRects[cursor][1], slotRects[cursor][2], slotRects[cursor][3]);
		
		if (ImageLoader.getBackground() != null) {
			// A resource background is centred over a two-tone fill.
			// A file background is tiled from the panel's top-left corner instead.
			if (ImageLoader.isBackgroundReady()) {
				g.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
				g.setColor(bgColor);
				// The panel is split into two halves of `panelRect[3] / 2` = 61 rows each. The
				// image is then centred at (42+64, 23+61) = (106, 84).
				g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3] / 2);
				g.setColor(fgColor);
				g.fillRect(panelRect[0], panelRect[1] + panelRect[3] / 2, panelRect[2], panelRect[3] / 2);
				g.drawImage(ImageLoader.getBackground(), panelRect[0] + panelRect[2] / 2, panelRect[1] + panelRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
				int w = ImageLoader.getBackground().getWidth();
				int h = ImageLoader.getBackground().getHeight();
				// Tiles start at the panel's corner (42, 23) and step by the image size while x <
				// 170 and y < 146. The clip cuts off the parts of edge tiles that fall outside the
				// panel.
				for (int i = panelRect[0]; i < panelRect[0] + panelRect[2]; i += w) {
					for (int j = panelRect[1]; j < panelRect[1] + panelRect[3]; j += h) {
						g.drawImage(ImageLoader.getBackground(), i, j, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		ImageDrawer.resetClip(g);
		
		g.setFont(Fonts.largeFont);
		g.setColor(0x75718D);
		g.drawString(Localization.getString(38), titlePosition[0], titlePosition[1], Graphics.HCENTER | Graphics.TOP);
		
		if (avatar != null) {
			// The avatar and the small e-card share the origin `textPosition` (68, 26), so the
			// e-card is drawn over the avatar.
			Avatar.paintAvatar(g, "", textPosition[0], textPosition[1], avatar.faceItem, avatar.hairItem, avatar.bottomItem, avatar.shirtItem, 0, 0);
		}
		drawEcardImage(g, ecardSmallImage, textPosition[0], textPosition[1], offsets[controller.animationFrame]);
	}
	
	public final void paintEcard(Graphics g, int frameShift) {
		drawBackground(g);
		Avatar.paintAvatar(g, "", ecardPosition[0], ecardPosition[1], avatar.faceItem, avatar.hairItem, avatar.bottomItem, avatar.shirtItem, 0, 0);
		drawEcardImage(g, ecardImage, ecardPosition[0], ecardPosition[1], controller.cursor);
	}
	
	private void drawEcardImage(Graphics g, Image image, int ox, int oy, int cursor) {
		if (image != null) {
			// The translation makes the sprite region's coordinates relative to (ox, oy). The
			// finally block undoes it even if drawing throws, so later drawing is not shifted.
			g.translate(ox, oy);
			try {
				ImageDrawer.drawSpriteRegion(g, image, imageRect[0], imageRect[1], 0, 0, imageRect[2], imageRect[3]);
			} finally {
				g.translate(-ox, -oy);
			}
		}
	}
}
