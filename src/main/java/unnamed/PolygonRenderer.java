/*
 * Draws a closed polygon outline in one colour from count vertices starting at offsets xi and yi,
 * shifting 10-bit fixed-point coordinates to pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PolygonRenderer {
  public static final void drawPolygon(
    final Graphics graphics,
    final int[] x, final int xi,
    final int[] y, final int yi,
    final int count,
    final int color)
  {
    int i, prev, next;
    graphics.setColor(color);
    for (i = 1; i <= count; i++) {
      prev = i - 1;
      next = (i != count) ? i : 0;
      graphics.drawLine(
        (x[xi + prev]) >> 10, (y[yi + prev]) >> 10,
        (x[xi + next]) >> 10, (y[yi + next]) >> 10
      );
    }
  }
}
