/*
 * Writes an Image to a GIF file in stages: open the file, build a palette of at most 256 colours
 * while mapping each pixel to an index, hand both to GifEncoder, write, then close. cancel() sets
 * a flag that every stage and every palette row checks, so a cancel stops the rest of the work and
 * makes writeGif return null. Palette building retries with a wider colour tolerance until the
 * image fits in fewer than 256 entries.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class GifWriter {

  /** 暫存 */
  private int[] paletteRed = new int[256];
  private int[] paletteGreen = new int[256];
  private int[] paletteBlue = new int[256];
  private int paletteSize = 0;
  private byte[] pixelIndices = null;

  private int width;
  private int height;
  private int[] rowBuffer;

  private String folderPath;
  private String fileName;

  private OutputStream outputStream;

  /**
   * Index of the last matched palette entry, tried first for the next pixel.
   */
  private int lastIndex;
  /**
   * Pixels of the current pass that found no slot once the palette was full.
   */
  private int discardedCount;
  private boolean cancelled;
  /**
   * Per-channel match bound; starts at 16 and grows by one on each pass that overflows.
   */
  private int tolerance;

  public GifWriter() {
    width = 0;
    height = 0;
    folderPath = "/c/mobile/picture/";
    fileName = "mybuddy_ecard.gif";
    cancelled = false;
    lastIndex = 0;
  }

  /**
   * Each stage checks cancelled, so a cancel() between stages skips the rest. Returns the written
   * path, or null when cancelled. A failure to open the file is rethrown, and an encoder error is
   * thrown as an IOException.
   */
  public final String writeGif(Item progressIndicator, Image img, int w, int h) throws IOException {
    FileConnection fc = null;
    IOException error = null;

    try {
      fc = Log.openFile(folderPath + fileName,
          Connector.WRITE, true);
      Log.debug("Output File: " + fc.getURL());
      // Takes the name the connection reports, so the returned path uses it.
      fileName = fc.getName();
      outputStream = fc.openDataOutputStream();
    }
    catch (IOException ex) {
      Log.error("Cannot open file outputstream at "
          + folderPath + fileName, ex);
      // Marks the run cancelled so the later stages are skipped, and keeps the exception to
      // rethrow at the end.
      cancelled = true;
      error = ex;
    }

    if (!cancelled) {
      width = w;
      height = h;
      // 建立色盤
      buildPalette(img);
    }

    GifEncoder encoder = null;

    try {
      if (!cancelled) {
        // update progress
        progressIndicator.setProgress(60);
        Log.debug("create GIFEncoder...");
        encoder = new GifEncoder(pixelIndices, paletteRed,
            paletteGreen,
            paletteBlue, paletteSize, (short) w, (short) h);
      }

      if (!cancelled) {
        // No need any more, release memory
        paletteRed = paletteGreen = paletteBlue = null;
      }

      if (!cancelled) {
        // update progress
        progressIndicator.setProgress(100);
        Log.debug("write gif to outputstream...");
        encoder.writeTo(outputStream);
      }
    }
    catch (Exception ex) {
      System.out.println("Convert to GIF");
      ex.printStackTrace();
      error = new IOException("Convert to GIF: " + ex);
    }
    finally {
      // Runs even when encoding throws, so the index buffer and palette are always dropped.
      pixelIndices = null;
      paletteRed = paletteGreen = paletteBlue = null;
    }

    // Close failures are ignored, including the case where the file never opened and outputStream
    // is null.
    try {
      Log.debug("close file output stream...");
      outputStream.close();
    }
    catch (Exception ex) {
    }

    try {
      Log.debug("close file connection...");
      fc.close();
    }
    catch (Exception ex) {
    }

    // A stored error wins over the cancelled case.
    if (error != null)
      throw error;
    else if (!cancelled)
      return folderPath + fileName;
    else
      return null;
  }

  /**
   * Returns the first entry whose channels all differ by less than tolerance, or adds a new entry;
   * when the palette is full it returns 256, which the byte cast in buildPalette stores as 0.
   */
  private int findOrAddColor(int red, int green, int blue) {
    int p;

    // buildPalette already masks each channel to 0..255, so these lines only change negative
    // input.
    if (red < 0)
      red += 256;
    if (green < 0)
      green += 256;
    if (blue < 0)
      blue += 256;

    // Previous Color
    int dr = red - paletteRed[lastIndex];
    int db = blue - paletteBlue[lastIndex];
    int dg = green - paletteGreen[lastIndex];

    // The last matched entry is tried first as a shortcut for runs of similar pixels, once it is
    // in the palette. Because the difference is squared, a channel matches only while it is
    // strictly below tolerance: with tolerance 16, 15 matches and 16 does not.
    if (lastIndex >= paletteSize || dr * dr >= tolerance * tolerance) {
    }
    else if (dg * dg >= tolerance * tolerance) {
    }
    else if (db * db >= tolerance * tolerance) {
    }
    else {
      return lastIndex;
    }

    // 在已經存在的調色盤中尋找顏色，找到後回傳索引。
    for (p = 0; p < paletteSize && p < 256; ++p) {
      dr = red - paletteRed[p];
      db = blue - paletteBlue[p];
      dg = green - paletteGreen[p];

      if (dr * dr >= tolerance * tolerance) {
      }
      else if (dg * dg >= tolerance * tolerance) {
      }
      else if (db * db >= tolerance * tolerance) {
      }
      else { // Matched
        lastIndex = p;
        return p;
      }
    }

    // 如果調色盤未滿，加入新顏色，回傳新加入顏色的索引。
    if (paletteSize < 256) {
      paletteRed[p] = red;
      paletteGreen[p] = green;
      paletteBlue[p] = blue;
      ++paletteSize;
      lastIndex = p;
    }
    else { // 色板長度已經達到 256, 放棄該顏色
      discardedCount++;
    }

    return p;
  }

  /**
   * 建立一個儲存色盤的陣列，長度256。每個項目包含一個顏色的RGB值。 逐列讀取影像像素建立色盤，
   * 色盤溢出時提高容許誤差並重新處理。
   * <p>
   * 透過色盤和索引編碼影像的每個像素，並且將編碼結果儲存在位元組陣列。
   *
   */
  private void buildPalette(Image img) {
    int x, y;
    int p, red, green, blue;

    Log.debug("create color palette... "
        + width + "x" + height);
    // getRGB reads one row at a time into this buffer, while pixelIndices holds one byte per pixel
    // for the whole image.
    rowBuffer = new int[width];
    pixelIndices = new byte[width * height];
    p = 0;

    tolerance = 16;
    discardedCount = 0;
    int pass = 0;
    boolean done = false;

    while (!done) {
      // Checking cancelled per row lets a cancel end the pass early; the loop then finishes
      // through the else branch or an empty pass.
      for (y = 0; !cancelled && y < height; ++y) {
        img.getRGB(rowBuffer, 0, width, 0, y, width, 1);
        for (x = 0; x < width; ++x) {
          blue = rowBuffer[x] & 0xFF;
          green = rowBuffer[x] >> 8 & 0xFF;
          red = rowBuffer[x] >> 16 & 0xFF;
          pixelIndices[p] = (byte) (findOrAddColor(red, green, blue));
          ++p;
        }
      }
      Log.debug("pass: " + pass);
      Log.debug("paletteSize = " + paletteSize);
      Log.debug("discardedColor = " + discardedCount);

      // Color Overflow
      if (paletteSize >= 256) {
        System.out.println("reset and try again");
        tolerance++;
        pass++;
        discardedCount = 0;

        // reset
        for (int i = 0; i < 256; i++) {
          paletteRed[i] = 0;
          paletteGreen[i] = 0;
          paletteBlue[i] = 0;
        }
        paletteSize = 0;

        // Clearing the indices and resetting p makes the next pass write from the first pixel
        // again.
        for (int i = 0; i < width * height; i++) {
          pixelIndices[i] = 0;
        }
        for (int i = 0; i < width; i++) {
          rowBuffer[i] = 0;
        }
        p = 0;
      }
      else {
        done = true;
      }
    } // end while
  }

  /** 中斷 */
  public final void cancel() {
    cancelled = true;
  }

}
