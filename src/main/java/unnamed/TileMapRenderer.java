/*
 * Renders a two-layer map of 16-pixel tiles through an off-screen buffer that wraps in both
 * directions, so scrolling redraws only the tile columns and rows that come into view. All state
 * is static and shared by every instance. setViewport sizes the buffer and must run before
 * loadTileSheet, which sets the background color on the buffer's Graphics. Each paint takes the
 * clip origin as the map position, scrolls the buffer to it line by line through drawTileLine,
 * then copies the buffer to the screen in four pieces.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
   private static int[] layerWidths;
   private static int[] layerHeights;
   private static int offsetX;
   private static int offsetY;
   private static int viewWidth;
   private static int viewHeight;
   private static int bufferWidth;
   private static int bufferHeight;
   /**
    * Buffer size in tiles: one or two more than the viewport spans, so partly shown tiles at both
    * edges fit.
    */
   private static int visibleCols;
   private static int visibleRows;
   /**
    * Tile coordinates shown at the view's top-left. A tile t lives in buffer slot t modulo
    * visibleCols or visibleRows.
    */
   private static int cameraTileX;
   private static int cameraTileY;
   private static Image bufferImage;
   private static Graphics bufferGraphics;
   private static int cellX;
   private static int cellY;
   /**
    * Pixel offset of the view inside its top-left tile, subtracted when the buffer is drawn so
    * scrolling is finer than a tile.
    */
   private static int subCellX;
   private static int subCellY;
   private static byte[] layerZeroTiles;
   private static byte[][] overlayProfiles;
   private static byte[] columnProfiles;
   private static int[] flagBits;
   private static Image tileSheet;
   private static int tileShift;
   private static int bgColor;
   private static int pixelHeight;


   /**
    * The arrays are static, so each new instance replaces the layer sizes seen by every instance.
    */
   public TileMapRenderer() {
      layerWidths = new int[2];
      layerHeights = new int[2];
   }

   public final int getPixelHeight() {
      return pixelHeight;
   }

   /**
    * Keeps columnProfiles and flagBits; layer 0 and the tile sheet must be loaded again before the
    * next paint.
    */
   public final void releaseResources() {
      tileSheet = null;
      layerZeroTiles = null;
      overlayProfiles = null;
      System.gc();
   }

   public final boolean loadTileSheet(int imageId, int color) {
      bgColor = color;
      tileSheet = ResourceManager.getCachedImage(imageId);
      // drawTile treats the sheet as 2^tileShift tiles per row: a 128-pixel-wide sheet gives 8
      // tiles and a shift of 3.
      tileShift = GameEngine.floorLog2(tileSheet.getWidth() >> 4);
      bufferGraphics.setColor(color);
      // Puts the camera far from any real position, so for a viewport wider than a few tiles the
      // next scrollTo finds it more than a buffer away and redraws every column.
      cameraTileX = -viewWidth;
      return false;
   }

   public final void loadCollisionFlags(int resourceId) {
      flagBits = ResourceManager.getIntArray(resourceId);
   }

   public final void loadLayer(int layer, int resourceId) {
      // Layer 0 is a row-major byte grid. Each byte holds a tile index plus one, and zero means
      // empty.
      if(layer == 0) {
         layerZeroTiles = ResourceManager.getBytes(resourceId);
         layerWidths[layer] = ResourceManager.getImageWidth(resourceId);
         layerHeights[layer] = ResourceManager.getImageHeight(resourceId);
         pixelHeight = layerHeights[layer] << 4;
      } else {
         // Layer 1 is stored per column: each column refers to a profile whose
         // first byte is the starting row, followed by the tiles down to the bottom.
         byte[] data = ResourceManager.getBytes(resourceId);
         int pos = 0;
         // Header: width and height as big-endian 16-bit values, then a profile count byte, then
         // one profile index byte per column.
         int width = (data[pos++] & 255) << 8;
         width |= data[pos++] & 255;
         int height = (data[pos++] & 255) << 8;
         height |= data[pos++] & 255;
         layerWidths[layer] = width;
         layerHeights[layer] = height;
         int count;
         overlayProfiles = new byte[count = data[pos++] & 255][];
         columnProfiles = new byte[width];

         int i;
         int length;
         for(i = 0; i < width; ++i) {
            columnProfiles[i] = data[pos++];
         }

         // Each profile is a length byte followed by that many tiles, and its start row becomes
         // height minus length: length 5 in a 20-row layer covers rows 15 to 19. The start row is
         // read back unsigned, so it must fit 0 to 255.
         for(i = 0; i < count; ++i) {
            length = data[pos++] & 255;
            overlayProfiles[i] = new byte[length + 1];
            overlayProfiles[i][0] = (byte)(height - length);

            for(int j = 1; j <= length; ++j) {
               overlayProfiles[i][j] = data[pos++];
            }
         }
      }

      cameraTileX = -viewWidth;
   }

   public final void setViewport(int x, int y, int width, int height) {
      offsetX = x;
      offsetY = y;
      viewWidth = width;
      viewHeight = height;
      // Counts partial tiles and adds one: a width of 176 gives 12 columns, and a width of 170
      // gives 10 + 1 + 1 = 12.
      visibleCols = width % 16 == 0?width / 16 + 1:(width + 16) / 16 + 1;
      visibleRows = viewHeight % 16 == 0?viewHeight / 16 + 1:(viewHeight + 16) / 16 + 1;
      int newWidth = visibleCols * 16;
      int newHeight = visibleRows * 16;
      // The image is recreated only when the size changes; otherwise the tiles already drawn are
      // kept.
      if(bufferWidth != newWidth || bufferHeight != newHeight) {
         bufferWidth = newWidth;
         bufferHeight = newHeight;
         bufferImage = Image.createImage(bufferWidth, bufferHeight);
         bufferGraphics = bufferImage.getGraphics();
      }

   }

   private static boolean isFlagSet(int tile) {
      // Tile 37 reads bit 5 of word 1.
      return (flagBits[tile >> 5] & 1 << (tile & 31)) != 0;
   }

   /**
    * Java division truncates toward zero, so negative y is folded back. clipY -40 gives cellY -2
    * and subCellY -8; subCellY then becomes -40 and cellY 0, pushing the map 40 pixels down.
    * Negative x is kept, and getTileIndex reports those columns as empty.
    */
   private static final void setOrigin(int clipX, int clipY) {
      cellX = clipX;
      cellY = clipY;
      cellX /= 16;
      cellY /= 16;
      subCellX = clipX % 16;
      subCellY = clipY % 16;
      if(cellY < 0) {
         subCellY += cellY << 4;
         cellY = 0;
      }

   }

   private static final void scrollTo(int tileX, int tileY) {
      // A jump wider than the buffer would redraw slots several times, so the camera is moved to
      // exactly one buffer away and each line is drawn once.
      if(Math.abs(tileX - cameraTileX) > visibleCols) {
         cameraTileX = tileX - visibleCols;
      }

      if(Math.abs(tileY - cameraTileY) > visibleRows) {
         cameraTileY = tileY - visibleRows;
      }

      int t;
      // Moving right draws the column entering at t + visibleCols into the slot freed by column t.
      // With 12 columns, going from 10 to 12 draws columns 22 and 23 into slots 10 and 11.
      if(cameraTileX < tileX) {
         for(t = cameraTileX; t < tileX; ++t) {
            drawTileLine(t + visibleCols, cameraTileY, true);
         }

         cameraTileX = t;
      } else {
         for(t = cameraTileX; t > tileX; --t) {
            drawTileLine(t - 1, cameraTileY, true);
         }

         cameraTileX = t;
      }

      // Rows are drawn after cameraTileX is updated, so they span the new columns.
      if(cameraTileY < tileY) {
         for(t = cameraTileY; t < tileY; ++t) {
            drawTileLine(cameraTileX, t + visibleRows, false);
         }

         cameraTileY = t;
      } else {
         for(t = cameraTileY; t > tileY; --t) {
            drawTileLine(cameraTileX, t - 1, false);
         }

         cameraTileY = t;
      }

   }

   // Draws one column (vertical) or one row of tiles into the wrapping buffer image.
   private static final void drawTileLine(int tileX, int tileY, boolean vertical) {
      // For negative tileX the remainder is negative: -1 with 12 columns gives -16, which becomes
      // 176.
      int bufX = tileX % visibleCols;
      int bufY = tileY % visibleRows;
      bufX <<= 4;
      bufY <<= 4;
      if(bufX < 0) {
         bufX += bufferWidth;
      }

      int count = vertical?visibleRows:visibleCols;
      int baseTile = -1;

      for(int n = 0; n < count; ++n) {
         baseTile = getTileIndex(0, tileX, tileY);
         int overlayTile;
         // An overlay tile with its flag set is drawn over the base tile, while one without the
         // flag hides it. flagBits must be loaded whenever the overlay layer is.
         if(overlayProfiles != null) {
            overlayTile = getTileIndex(1, tileX, tileY);
            if(overlayTile >= 0 && !isFlagSet(overlayTile)) {
               baseTile = -1;
            }
         } else {
            overlayTile = -1;
         }

         if(baseTile >= 0) {
            drawTile(baseTile, bufX, bufY);
         } else {
            // An empty cell clears its slot, which may still hold a tile from an earlier scroll;
            // the color is the background set by loadTileSheet.
            bufferGraphics.setClip(bufX, bufY, 16, 16);
            bufferGraphics.fillRect(bufX, bufY, 16, 16);
         }

         if(overlayTile >= 0) {
            drawTile(overlayTile, bufX, bufY);
         }

         // Steps to the next slot, wrapping to the buffer's first row or column.
         if(vertical) {
            bufY += 16;
            if(bufY >= bufferHeight) {
               bufY -= bufferHeight;
            }

            ++tileY;
         } else {
            bufX += 16;
            if(bufX >= bufferWidth) {
               bufX -= bufferWidth;
            }

            ++tileX;
         }
      }

   }

   private static final void drawTile(int tile, int x, int y) {
      // With tileShift 3, tile 19 is row 2, column 3. The whole sheet is drawn shifted by (48, 32)
      // and clipped to the cell; anchor 20 is TOP | LEFT.
      int row = tile >> tileShift;
      int col = tile - (row << tileShift);
      col <<= 4;
      row <<= 4;
      bufferGraphics.setClip(x, y, 16, 16);
      bufferGraphics.drawImage(tileSheet, x - col, y - row, 20);
   }

   private static final int getTileIndex(int layer, int tileX, int tileY) {
      // Negative columns and rows outside the layer are empty. Columns past the width wrap, so the
      // map repeats horizontally.
      if(tileX < 0) {
         return -1;
      } else {
         int column = tileX;
         int row = tileY;
         int rows = layerHeights[layer];
         if(tileY >= 0 && tileY < rows) {
            int width = layerWidths[layer];
            if(tileX >= width) {
               column = tileX % width;
            }

            int value = 0;
            if(layer == 0) {
               value = layerZeroTiles[column + row * width] & 255;
            } else {
               // Rows above the profile's start row are empty.
               int profile = columnProfiles[column] & 255;
               int firstRow = overlayProfiles[profile][0] & 255;
               if(row >= firstRow) {
                  value = overlayProfiles[profile][row - firstRow + 1] & 255;
               }
            }

            // Stored values are tile plus one, so 0 becomes -1, meaning no tile.
            return value - 1;
         } else {
            return -1;
         }
      }
   }

   private static final void paintMap(Graphics g) {
      // startCol is the slot holding the leftmost visible column. With 12 columns and cameraTileX
      // 27, slots 3 to 11 go to screen columns 0 to 8 and slots 0 to 2 to columns 9 to 11.
      int startCol = cameraTileX % visibleCols;
      int restCols = visibleCols - startCol;
      int startRow = cameraTileY % visibleRows;
      int restRows = visibleRows - startRow;
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      // Drawing happens untranslated at the viewport offset. The strip from the clip top down to
      // the caller's translation origin gets the background color.
      g.translate(-translateX, -translateY);
      GameEngine.saveClip();
      if(translateY > 0) {
         g.setColor(bgColor);
         g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), translateY - g.getClipY());
      }

      // The buffer wraps around, so it is drawn in four parts.
      paintRegion(g, startCol, startRow, 0, 0, restCols, restRows);
      paintRegion(g, startCol, 0, 0, restRows, restCols, startRow);
      paintRegion(g, 0, 0, restCols, restRows, startCol, startRow);
      paintRegion(g, 0, startRow, restCols, 0, startCol, restRows);
      GameEngine.restoreClip();
      g.translate(translateX, translateY);
   }

   private static final void paintRegion(Graphics g, int srcX, int srcY, int dstX, int dstY, int w, int h) {
      // Empty pieces, such as those when startCol is 0, are skipped. The whole buffer is drawn
      // shifted so the source cell lands on the target, only when GameEngine.intersectClip returns
      // true.
      if(w != 0 && h != 0) {
         dstX = (dstX << 4) - subCellX + offsetX;
         dstY = (dstY << 4) - subCellY + offsetY;
         w <<= 4;
         h <<= 4;
         srcX <<= 4;
         srcY <<= 4;
         if(GameEngine.intersectClip(dstX, dstY, w, h)) {
            g.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
         }

      }
   }

   /**
    * setOrigin must run first: scrollTo and paintMap read the cell and sub-cell values it sets.
    */
   public final void paint(Graphics g) {
      setOrigin(g.getClipX(), g.getClipY());
      scrollTo(cellX, cellY);
      paintMap(g);
   }
}
