package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implemented by anything that renders itself onto the canvas through draw.
 */
public interface Painter
{
  /** Paint method for rendering a Painter implementation onto the MIDLet canvas
   *
   * @param g
   *        MobileDevice Graphics object
   */
  public abstract void draw(Graphics g);
}
