/*
 * Draws the avatar settings screen for the form passed in, which supplies the busy flag, the
 * current tab and the selected face, hair, top and bottom indices. Tab 0 shows four face
 * thumbnails with a frame around the chosen one. Tabs 1 to 3 show that tab's icon strip with the
 * chosen option outlined, then a preview of the whole avatar layered over the current background.
 * The preview layers come from the images that loadImages and reloadFace fill, and the icon strip
 * comes from loadIcon, so those calls decide what draw can show.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 虛擬角色設定面板
public final class AvatarPanel extends BaseRenderer {

  /**
   * One row per face thumbnail, indexed by host.getFace() 0..3; the six values go to
   * drawSpriteRegion in order.
   */
  private final int[][] thumbnailRects = {
      { 51, 30, 0, 0, 50, 50 },
      { 111, 30, 50, 0, 50, 50 },
      { 51, 89, 0, 50, 50, 50 },
      { 111, 89, 50, 50, 50, 50 } };
  /**
   * One row per face, indexed like thumbnailRects, as x, y, width and height of the highlight
   * around that thumbnail.
   */
  private final int[][] selectionFrames = {
      { 50, 29, 52, 52 },
      { 110, 29, 52, 52 },
      { 50, 88, 52, 52 },
      { 110, 88, 52, 52 } };
  /**
   * Top-left corner where paintHairSelector, paintTopSelector and paintBottomSelector draw the
   * tab's icon image.
   */
  private final int[] iconPos = { 7, 24 };
  /**
   * Outline per option index 0..4 on tabs 1 to 3; each row sits 25 pixels below the previous one.
   */
  private final int[][] optionRects = {
      { 7, 24, 27, 21 },
      { 7, 49, 27, 21 },
      { 7, 74, 27, 21 },
      { 7, 99, 27, 21 },
      { 7, 124, 27, 21 } };
  /**
   * Preview box as x, y, width and height, used as the clip and fill area for the background.
   */
  private final int[] previewArea = { 42, 23, 128, 123 };
  /**
   * Six values passed to drawSpriteRegion from miscImage, in the same order as a thumbnailRects
   * row; drawn only on tabs 1 to 3.
   */
  private final int[] nextButtonRect =
    { 149, 157, 75, 0, 4, 7 };
  private final int[] backButtonRect =
    { 59, 157, 79, 0, 4, 7 };
  /**
   * Drawn from miscImage only on tab 0, with galIconRect below it.
   */
  private final int[] guyIconRect = { 7, 39, 0, 0, 26, 27 };
  private final int[] galIconRect = { 7, 102, 26, 0, 26, 27 };
  /**
   * Origin for paintAvatar, so the avatar layers use coordinates relative to the preview.
   */
  private final int[] previewOffset = { 68, 26 };
  private final int[] labelPos = { 106, 150 };
  /**
   * Same point as labelPos, but used by the hair, top and bottom tabs.
   */
  private final int[] secondLabelPos = { 106, 150 };

  private Image panelImage;
  private Image headImage;
  private Image faceImage;
  /**
   * One image per hair style 0..4, indexed by host.getHair() in paintAvatar.
   */
  private Image[] hairImages = new Image[5];
  /**
   * Shared by top and bottom: paintAvatar indexes this one array with both the shirt and the
   * bottom style.
   */
  private Image[] clothesImages = new Image[5];
  private Image iconImage;

  /**
   * Read on every draw for busy, tab and the selected style indices.
   */
  private SettingsForm host;

  public AvatarPanel(SettingsForm form) {
    host = form;
    // Inherited layout fields, set here to this panel's soft-key label positions.
    leftLabelPos = new int[] { 5, 191 };
    rightLabelPos = new int[] { 171, 191 };

    // Any failure is only printed, leaving panelImage or headImage null.
    try {
      panelImage =
          ImageLoader.loadImage("/mybuddy_avatar_panel.png");
      headImage =
          ImageLoader.loadImage("/mybuddy_avatar_head.png");

      // Installs the default background only when none is set, so a background chosen earlier is
      // kept.
      if (ImageLoader.getBackground() == null)
        ImageLoader.setBackground(
            Config.defaultBackgroundPath);
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Function loadImages
   *
   * @param isGuy boolean
   */
  public final void loadImages(boolean isGuy) {
    // loaded ends the retry loop; retryCount caps retries after OutOfMemoryError at 5 attempts.
    boolean loaded = false;
    boolean faceLoaded = false;
    int retryCount = 0;
    boolean[] hairLoaded = new boolean[5];
    boolean[] clothesLoaded = new boolean[5];

    // Clears images from a previous call so that no image from an earlier set survives into this
    // one.
    faceImage = null;
    for (int i = 0; i < 5; i++) {
      hairLoaded[i] = false;
      clothesLoaded[i] = false;
      hairImages[i] = null;
      clothesImages[i] = null;
    }

    // An attempt counts as finished unless OutOfMemoryError escapes; other exceptions are caught
    // inside and still set loaded.
    while (!loaded && retryCount < 5) {

      try {

        // Collects garbage and pauses before every attempt, giving memory a chance to free up
        // before decoding.
        System.gc();
        try {
          Thread.sleep(1500);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        
        try {
          // The per-image flags let a retry skip what an earlier attempt already loaded: if hair 2
          // runs out of memory, the next attempt starts again at hair 2.
          if (!faceLoaded || faceImage == null) {
            faceImage =
                ImageLoader.getAvatarImage(isGuy,
                    0,
                    host.getFace(), 0, false);
            faceLoaded = true;
          }

          for (int i2 = 0; i2 < 5; i2++) {
            if (!hairLoaded[i2] || hairImages[i2] == null) {
              hairImages[i2] =
                  ImageLoader.getAvatarImage(isGuy,
                      1, i2, 0, false);
              hairLoaded[i2] = true;
            }

            if (!clothesLoaded[i2] || clothesImages[i2] == null) {
              clothesImages[i2] =
                  ImageLoader.getAvatarImage(isGuy,
                      3, i2, 0, false);
              clothesLoaded[i2] = true;
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        Log.debug("Finished loading... ");
        loaded = true;
      }
      catch (OutOfMemoryError outofMemoryError) {
        // After the fifth OutOfMemoryError the loop stops, and whatever was not loaded stays null.
        retryCount++;

        System.out
            .println("OutOfMemory, retry trial = " + retryCount);

        System.gc();
        try {
          Thread.sleep(1500);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        System.out.println(Runtime.getRuntime().freeMemory());
      }

    } // end while
  }

  /**
   * Function loadIcon
   *
   * @param isGuy boolean
   * @param tab int
   */
  public final void loadIcon(boolean isGuy, int tab) {
    // Tab values other than 1, 2 and 3 leave iconImage as it was.
    if (tab == 3) { // bottom
      iconImage =
          ImageLoader.loadImage("/mybuddy_"
              + (isGuy ? "guy" : "gal") + "_icon_bottom.png");
    }
    else if (tab == 1) { // hair
      iconImage =
          ImageLoader.loadImage("/mybuddy_"
              + (isGuy ? "guy" : "gal") + "_icon_hair.png");
    }
    else if (tab == 2) { // top
      iconImage =
          ImageLoader.loadImage("/mybuddy_"
              + (isGuy ? "guy" : "gal") + "_icon_top.png");
    }
  }

  /**
   * Function reloadFace
   *
   * @param isGuy boolean
   */
  public final void reloadFace(boolean isGuy) {
    // Replaces only the face image, after the same collect-and-pause step used by loadImages.
    System.gc();
    try {
      Thread.sleep(1500);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    faceImage =
        ImageLoader.getAvatarImage(isGuy,
            0, host.getFace(), 0,
            false);
  }

  /**
   * Function draw
   *
   * @param g Graphics
   */
  public final void draw(Graphics g) {
    // While the host is busy, the loading screen takes the place of the whole panel.
    if (host.busy) {
      drawLoadingScreen(g);
      return;
    }

    int tab = host.tab;

    // Base layer; everything drawn after it overlays this image.
    g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    if (tab == 0) {
      paintFaceSelector(g);
      ImageDrawer.drawSpriteRegion(g, ImageDrawer.miscImage,
          guyIconRect[0], guyIconRect[1],
          guyIconRect[2], guyIconRect[3], guyIconRect[4],
          guyIconRect[5]);
      ImageDrawer.drawSpriteRegion(g, ImageDrawer.miscImage,
          galIconRect[0], galIconRect[1],
          galIconRect[2], galIconRect[3], galIconRect[4],
          galIconRect[5]);
    }
    else {

      // All three styles are read on every non-face tab because the preview always shows the whole
      // avatar.
      int hairStyle = host.getHair();
      int bottomStyle = host.getBottom();
      int topStyle = host.getShirt();
      if (tab == 1) {
        paintHairSelector(g, hairStyle);
      }
      else if (tab == 2) {
        paintTopSelector(g, topStyle);
      }
      else if (tab == 3) {
        paintBottomSelector(g, bottomStyle);
      }

      // Background first so the avatar layers land on top of it.
      paintPreviewBackground(g);
      paintAvatar(g, hairStyle, bottomStyle, topStyle);

      ImageDrawer.drawSpriteRegion(g, ImageDrawer.miscImage,
          nextButtonRect[0], nextButtonRect[1],
          nextButtonRect[2], nextButtonRect[3],
          nextButtonRect[4], nextButtonRect[5]);
      ImageDrawer.drawSpriteRegion(g, ImageDrawer.miscImage,
          backButtonRect[0], backButtonRect[1],
          backButtonRect[2], backButtonRect[3],
          backButtonRect[4], backButtonRect[5]);
    }

    // Soft keys are drawn on every tab once the host is not busy.
    drawSoftKeys(g, host);
  }

  /**
   * Function paintFaceSelector
   *
   * @param g Graphics
   */
  public final void paintFaceSelector(Graphics g) {
    // Must be 0..3, since it indexes selectionFrames.
    int faceStyle = host.getFace();

    // draw face image thumbnails
    for (int i = 0; i < 4; i++) {
      ImageDrawer.drawSpriteRegion(g, headImage,
          thumbnailRects[i][0], thumbnailRects[i][1],
          thumbnailRects[i][2], thumbnailRects[i][3],
          thumbnailRects[i][4], thumbnailRects[i][5]);
    }

    ImageDrawer.resetClip(g);
    g.setColor(0xFF63AC);
    // drawRect covers width+1 pixels, hence the -1; for face 1 the inner outline spans x 110..161
    // and the outer one x 109..162, giving a two-pixel frame.
    g.drawRect(selectionFrames[faceStyle][0],
        selectionFrames[faceStyle][1],
        selectionFrames[faceStyle][2] - 1,
        selectionFrames[faceStyle][3] - 1);
    g.drawRect(selectionFrames[faceStyle][0] - 1,
        selectionFrames[faceStyle][1] - 1,
        selectionFrames[faceStyle][2] - 1 + 2,
        selectionFrames[faceStyle][3] - 1 + 2);

    g.setFont(Fonts.largeFont);
    g.setColor(0x757575);
    g.drawString(Localization.getString(6),
        labelPos[0], labelPos[1], Graphics.TOP
            | Graphics.HCENTER);
  }

  /**
   * Function paintHairSelector
   *
   * @param g Graphics
   * @param style int
   */
  public final void paintHairSelector(Graphics g, int style) {
    ImageDrawer.resetClip(g);
    ImageDrawer.drawImageAt(g, iconImage, iconPos[0],
        iconPos[1]);

    // style must be 0..4; without the -1 used on the face frames, this outline covers 28 by 22
    // pixels.
    g.setColor(0xFF63AC);
    g.drawRect(optionRects[style][0], optionRects[style][1],
        optionRects[style][2], optionRects[style][3]);

    g.setFont(Fonts.largeFont);
    g.setColor(0x757575);
    g.drawString(Localization.getString(56),
        secondLabelPos[0], secondLabelPos[1], Graphics.TOP
            | Graphics.HCENTER);
  }

  /**
   * Function paintTopSelector
   *
   * @param g Graphics
   * @param style int
   */
  public final void paintTopSelector(Graphics g, int style) {
    ImageDrawer.resetClip(g);
    ImageDrawer.drawImageAt(g, iconImage, iconPos[0],
        iconPos[1]);

    g.setColor(0xFF63AC);
    g.drawRect(optionRects[style][0], optionRects[style][1],
        optionRects[style][2], optionRects[style][3]);

    g.setFont(Fonts.largeFont);
    g.setColor(0x757575);
    g.drawString(Localization.getString(115),
        secondLabelPos[0], secondLabelPos[1], Graphics.TOP
            | Graphics.HCENTER);
  }

  /**
   * Function paintBottomSelector
   *
   * @param g Graphics
   * @param style int
   */
  public final void paintBottomSelector(Graphics g, int style) {
    ImageDrawer.resetClip(g);
    ImageDrawer.drawImageAt(g, iconImage, iconPos[0],
        iconPos[1]);

    g.setColor(0xFF63AC);
    g.drawRect(optionRects[style][0], optionRects[style][1],
        optionRects[style][2], optionRects[style][3]);

    g.setFont(Fonts.largeFont);
    g.setColor(0x757575);
    g.drawString(Localization.getString(11),
        secondLabelPos[0], secondLabelPos[1], Graphics.TOP
            | Graphics.HCENTER);
  }

  /**
   * Function paintAvatar
   *
   * @param g Graphics
   * @param hair int
   * @param bottom int
   * @param top int
   */
  public final void paintAvatar(Graphics g, int hair,
      int bottom, int top) {

    // Undone at the end of the method; each layer below catches its own exception, so the reverse
    // translate is always reached.
    g.translate(previewOffset[0], previewOffset[1]);

    // Each layer has its own try so one missing image does not stop the others from drawing.
    try {
      ImageDrawer.drawImageAt(g, faceImage, Avatar.imageOrigin[0],
          Avatar.imageOrigin[1]);
    }
    catch (Exception exception) {
      Log.error("draw face", exception);
    }

    try {
      ImageDrawer.drawImageAt(g, hairImages[hair], Avatar.originPoint[0],
          Avatar.originPoint[1]);
    }
    catch (Exception exception1) {
      Log.error("draw hair", exception1);
    }

    try {
      // Bottom and top both take from clothesImages and differ only in position and frame
      // rectangle.
      ImageDrawer.drawSpriteFrame(g, clothesImages[bottom], Avatar.legPos[0],
          Avatar.legPos[1], Avatar.hairRect);
    }
    catch (Exception exception2) {
      Log.error("draw bottom", exception2);
    }

    try {
      ImageDrawer.drawSpriteFrame(g, clothesImages[top], Avatar.bodyPos[0],
          Avatar.bodyPos[1], Avatar.bodyRect);
    }
    catch (Exception exception3) {
      Log.error("draw top", exception3);
    }

    g.translate(-previewOffset[0], -previewOffset[1]);
  }

  /**
   * Function paintPreviewBackground
   *
   * @param g Graphics
   */
  public final void paintPreviewBackground(Graphics g) {
    // Without a background the preview box keeps whatever the panel image shows there.
    if (ImageLoader.getBackground() == null) {
      return;
    }

    // Ready case: the top half gets bgColor and the bottom half fgColor, using integer halves of
    // 61 rows, and the image is centred at (106, 84).
    if (ImageLoader.isBackgroundReady()) {
      g.setClip(previewArea[0], previewArea[1], previewArea[2],
          previewArea[3]);
      g.setColor(bgColor);
      g.fillRect(previewArea[0], previewArea[1],
          previewArea[2], previewArea[3] / 2);
      g.setColor(fgColor);
      g.fillRect(previewArea[0],
          previewArea[1] + previewArea[3] / 2,
          previewArea[2], previewArea[3] / 2);

      g.drawImage(ImageLoader.getBackground(), previewArea[0]
          + previewArea[2] / 2, previewArea[1] + previewArea[3] / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    else {
      // Otherwise the image is tiled from the box's top-left, and the clip trims the last partial
      // tiles; a 50-pixel-wide image gives columns at x 42, 92 and 142.
      g.setClip(previewArea[0], previewArea[1], previewArea[2],
          previewArea[3]);

      // 背景的寬高
      int bgWidth = ImageLoader.getBackground().getWidth();
      int bgHeight = ImageLoader.getBackground().getHeight();

      for (int i = previewArea[0]; i < previewArea[0]
          + previewArea[2]; i += bgWidth) {
        for (int j = previewArea[1]; j < previewArea[1]
            + previewArea[3]; j += bgHeight) {
          g.drawImage(ImageLoader.getBackground(), i, j,
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

}
