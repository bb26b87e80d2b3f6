/*
 * Renders a two-layer tile map through an off-screen buffer that wraps in both directions, and
 * answers per-cell attribute queries. loadMap reads the map named by mapId and the tilesets named
 * by imageNameA and imageNameB, and builds the buffer once, two tiles wider and taller than the
 * 176x208 view. setCamera then either redraws the whole buffer through moveTo or draws only the
 * tile strips the camera has moved into, at their wrapped positions. paint copies the buffer to
 * the screen in up to four pieces so it appears continuous. Set the names and mapId, call loadMap,
 * then setCamera before paint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerState {
  public byte mapId;
  private byte[] tileIds;
  private byte[] tileAttrs;
  private int mapWidth;
  private int mapHeight;
  private int tileColsA;
  private int tileColsB;

  public static byte tileWidth;
  private static byte tileHeight;

  public int pixelWidth;
  public int pixelHeight;

  public String imageNameA;
  public String imageNameB;

  private Image tilesetImage;
  private Image tilesetImageB;

  private static PlayerState instance;

  private int originX;
  private int originY;
  private int viewWidth;
  private int viewHeight;
  private int bufferWidth;
  private int bufferHeight;
  private int visibleCols;
  private int visibleRows;

  private int camX;
  private int camY;

  private int scrollMarginX;
  private int scrollMarginY;
  private Graphics bufferGraphics;
  private Image buffer;
  private boolean dirty = true;

  public boolean animating = false;
  public int waveOffset = -320;
  public int waveOffsetA = 0;
  public int waveOffsetB = 320;

  public boolean wrapped = false;

  private Image waterImage;

  public final void release() {
    this.tileIds = this.tileAttrs = null;
    if (this.waterImage != null) {
      this.waterImage = null;
    }

    this.tilesetImage = this.tilesetImageB = null;
    this.buffer = null;
    this.bufferGraphics = null;
   }
  

   // maps the two high bits of a tile attribute to a draw transform
   private static int decodeFlip(int attr) {
     if ((attr & 128) != 0) {
       return (attr & 64) != 0 ? 3 : 1;
     }
     if ((attr & 64) != 0) {
       return 2;
     }
     return 0;
   }

   public final void setCamera(int x, int y) {
     // Weighted as |dx|/bufferWidth + |dy|/bufferHeight above 1; with the 208x240 buffer, a jump
     // of 209 pixels across alone forces a full redraw.
     if (Math.abs(x - this.camX) * this.bufferHeight + Math.abs(y - this.camY) * this.bufferWidth > this.bufferHeight * this.bufferWidth) {
        this.dirty = true;
     }

     if (this.dirty) {
        this.moveTo(x, y);
        this.dirty = false;
     } else {
        // Update camera coordinates
        this.camX = x;
        this.camY = y;
        // originX is the tile-aligned left edge of the buffered area; while the camera is more
        // than scrollMarginX past it, the column just beyond the right edge is drawn into the
        // buffer slot of the column leaving at originX, which wraps to the same x.
        if (x > this.originX + this.scrollMarginX) {
           while(this.camX > this.originX + this.scrollMarginX) {
              this.drawVerticalStrip((this.originX + this.bufferWidth) / tileWidth, this.firstTileRow(), this.tilesRemainY(), this.offsetX(), this.offsetY());
              this.originX += tileWidth;
           }

        } else if (x < this.originX) {
          // Moving left steps originX back first, so the strip drawn is the newly exposed column
          // at the new origin.
          do {
             this.originX -= tileWidth;
             this.drawVerticalStrip(this.firstTileCol(), this.firstTileRow(), this.tilesRemainY(), this.offsetX(), this.offsetY());
           } while(x < this.originX);
        }

        // Rows work like columns: the row one buffer height below originY reuses the buffer slot
        // of the row leaving at the top.
        if (y > this.originY + this.scrollMarginY) {
          while(this.camY > this.originY + this.scrollMarginY) {
            int row = (this.originY + this.bufferHeight) / tileHeight;
            this.drawHorizontalStrip(this.firstTileCol(), row, this.tilesRemainX(), this.offsetX(), this.offsetY());
            this.originY += tileHeight;
           }
                  
         } else if (y < this.originY) {
           do {
              this.originY -= tileHeight;
              this.drawHorizontalStrip(this.firstTileCol(), this.firstTileRow(), this.tilesRemainX(), this.offsetX(), this.offsetY());
            } while(this.originY > this.camY);
         }
      }
   }

   /**
    * Draws both layers for one column over visibleRows rows: the first splitRows run from baseY
    * down to the buffer's bottom, and the rest wrap to its top. With originY 48 and bufferHeight
    * 240, 12 rows go at y 48 to 224 and 3 at y 0, 16 and 32.
    */
   private void drawVerticalStrip(int col, int startRow, int splitRows, int pixelX, int baseY) {
     int py;
     for(int idx = 0; idx < splitRows; ++idx) {
       py = baseY + idx * tileHeight;
       this.drawCell(this.bufferGraphics, 0, startRow + idx, col, pixelX, py);
       this.drawCell(this.bufferGraphics, 1, startRow + idx, col, pixelX, py);
     }

     for(int idx = splitRows; idx < this.visibleRows; ++idx) {
       py = (idx - splitRows) * tileHeight;
       this.drawCell(this.bufferGraphics, 0, startRow + idx, col, pixelX, py);
       this.drawCell(this.bufferGraphics, 1, startRow + idx, col, pixelX, py);
     }
   }

   /**
    * Same split as drawVerticalStrip, across visibleCols columns, with the wrapped part starting
    * at x 0.
    */
   private void drawHorizontalStrip(int startCol, int row, int splitCols, int baseX, int pixelY) {
     int px;
     for(int idx = 0; idx < splitCols; ++idx) {
       px = baseX + idx * tileWidth;
       this.drawCell(this.bufferGraphics, 0, row, startCol + idx, px, pixelY);
       this.drawCell(this.bufferGraphics, 1, row, startCol + idx, px, pixelY);
     }

     for(int idx = splitCols; idx < this.visibleCols; ++idx) {
       px = (idx - splitCols) * tileWidth;
       this.drawCell(this.bufferGraphics, 0, row, startCol + idx, px, pixelY);
       this.drawCell(this.bufferGraphics, 1, row, startCol + idx, px, pixelY);
     }
   }

   private int firstTileCol() {
     return this.originX / tileWidth;
   }

   private int firstTileRow() {
     return this.originY / tileHeight;
   }

   private int offsetX() {
     return this.originX % this.bufferWidth;
   }

   private int offsetY() {
     return this.originY % this.bufferHeight;
   }

   private int tilesRemainX() {
     return (this.bufferWidth - this.originX % this.bufferWidth) / tileWidth;
   }

   private int tilesRemainY() {
     return (this.bufferHeight - this.originY % this.bufferHeight) / tileHeight;
   }

   /**
    * The camera's wrapped position cuts the buffer into four parts copied so it reads
    * continuously: with camX 50 and bufferWidth 208, buffer x 50 to 208 goes to screen x 0, and
    * buffer x 0 to 18 goes to screen x 158. drawClippedTile skips parts with no width or height.
    */
   public final void paint(Graphics g, int x, int y) {
     int srcX = this.camX % this.bufferWidth;
     int srcY = this.camY % this.bufferHeight;
     int splitX = this.bufferWidth - srcX;
     int splitY = this.bufferHeight - srcY;
     this.drawClippedTile(g, this.buffer, srcX, srcY, splitX, splitY, 0, 0, 0);
     this.drawClippedTile(g, this.buffer, 0, srcY, this.viewWidth - splitX, splitY, 0, splitX + 0, 0);
     this.drawClippedTile(g, this.buffer, srcX, 0, splitX, this.viewHeight - splitY, 0, 0, splitY + 0);
     this.drawClippedTile(g, this.buffer, 0, 0, this.viewWidth - splitX, this.viewHeight - splitY, 0, splitX + 0, splitY + 0);
     // waveOffset and waveOffsetA each move 10 per paint; whichever reaches 320 is placed 320 before
     // the other, so the two water copies leapfrog down the screen.
     if (this.animating && this.waterImage != null) {
        waveOffset += 10;
        waveOffsetA += 10;
        waveOffsetB += 10;

        if (this.waveOffset >= 320) {
          this.waveOffset = this.waveOffsetA - 320;
        }

        if (!this.wrapped) {
           if (this.waveOffsetA >= 320) {
              this.waveOffsetA = this.waveOffset - 320;
              this.wrapped = true;
           }
        } else if (this.waveOffsetA >= 320) {
           this.waveOffsetA = this.waveOffset - 320;
        }

        // Resets the clip to the full screen before the water is drawn, each copy at two heights
        // 160 apart.
        g.setClip(0, 0, 176, 208);
  
        for(int pass = 0; pass <= 0; ++pass) {
          for(int part = 0; part < 2; ++part) {
            g.drawImage(this.waterImage, 0, this.waveOffset + part * 160, 0);
            g.drawImage(this.waterImage, 0, this.waveOffsetA + part * 160, 0);
          }
        }
     }
   }

   public final void clearBuffer() {
     UiDrawer.fillColorRect(this.bufferGraphics, 0, 0, 0, this.bufferWidth, this.bufferHeight);
   }

   public final void moveTo(int x, int y) {
     // Draws visibleCols by visibleRows tiles from the camera's tile, each at its map pixel
     // position modulo the buffer size, the same wrapped mapping the strips use. The origin is
     // then snapped down to a tile, so x 37 gives originX 32.
     int startRow = y / tileHeight;
     int startCol = x / tileWidth;
     int endRow = startRow + this.visibleRows;
     int endCol = startCol + this.visibleCols;

    for (int row = startRow; row < endRow; ++row) {
      int py = tileHeight * row % this.bufferHeight;
      for (int col = startCol; col < endCol; ++col) {
        int px = tileWidth * col % this.bufferWidth;
        this.drawCell(this.bufferGraphics, 0, row, col, px, py);
        this.drawCell(this.bufferGraphics, 1, row, col, px, py);
       }
     }

    this.originX = x / tileWidth * tileWidth;
    this.originY = y / tileHeight * tileHeight;
    this.camX = x;
    this.camY = y;
   }

   private void drawClippedTile(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
     if (width > 0 && height > 0) {
        if (width > this.viewWidth) {
           width = this.viewWidth;
        }

        if (height > this.viewHeight) {
           height = this.viewHeight;
        }

        UiDrawer.drawClippedTransformedImage(g, image, srcX, srcY, width, height, 0, destX, destY);
     }
   }

   private PlayerState() {
      tileWidth = 16;
      tileHeight = 16;
   }

   public static PlayerState getInstance() {
     if (instance == null) {
        instance = new PlayerState();
     }

     return instance;
   }

   private void drawCell(Graphics g, int layer, int row, int col, int x, int y) {
     // Cells outside the map draw nothing and leave the buffer's earlier pixels in place.
     if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
        byte attr;
        switch(layer) {
          case 0:
             // tileIds holds two bytes per cell, layer 0 at the even index and layer 1 at the odd
             // one.
             attr = this.tileIds[row * this.mapWidth + col << 1];
             break;
          case 1:
             attr = this.tileIds[(row * this.mapWidth + col << 1) + 1];
             break;
          default:
             attr = 0;
             break;
        }
        // The low six bits pick a tile in the tileset, with 63 meaning no tile; the top two bits
        // become the transform through decodeFlip.
        byte tile = (byte)(attr & 63);
      
        switch(layer) {
          case 0:
             // With a water image, layer 0 first draws water under the cell at a map-aligned
             // offset, so empty cells show water and other tiles draw over it.
             if (this.waterImage != null) {
                UiDrawer.drawTransformedImage(g, this.waterImage, col * tileWidth % this.waterImage.getWidth(), row * tileHeight % this.waterImage.getHeight(), tileWidth, tileHeight, 0, x, y);
             }

             if (tile == 63 && this.waterImage == null) {
                g.setColor(0);
                UiDrawer.fillColorRect(g, 0, x, y, tileWidth, tileHeight);
                return;
             } else if (tile == 63 && this.waterImage != null) {
              return;
             }
             // Tiles are read row-major from the sheet: with tileColsA 8, tile 19 comes from x 48,
             // y 32.
             UiDrawer.drawTransformedImage(g, this.tilesetImage, tile % this.tileColsA * tileWidth, tile / this.tileColsA * tileHeight, tileWidth, tileHeight, decodeFlip(attr), x, y);
             return;
          case 1:
             if (tile != 63) {
                UiDrawer.drawTransformedImage(g, this.tilesetImageB, tile % this.tileColsB * tileWidth, tile / this.tileColsB * tileHeight, tileWidth, tileHeight, decodeFlip(attr), x, y);
                return;
             }
         }  
      }
  }

  public final void loadMap() {
    // Only the tileset named 28m enables the water image.
    if (this.imageNameA.equals("28m")) {
      this.waterImage = Utils.loadImage("/m/0");
    } else {
       this.waterImage = null;
    }

    this.tilesetImage = Utils.loadImage("/m/" + this.imageNameA);
    this.tilesetImageB = Utils.loadImage("/m/" + this.imageNameB);
    // The buffer and its sizes depend only on the fixed view, so they are made once and kept
    // across maps.
    if (this.buffer == null) {
       int padX = 2;
       int padY = 2;
       this.viewWidth = 176;
       this.viewHeight = 208;
       this.visibleCols = (this.viewWidth + (tileWidth >> 1)) / tileWidth + padX;
       this.visibleRows = (this.viewHeight + (tileHeight >> 1)) / tileHeight + padY;
          this.bufferWidth = this.visibleCols * tileWidth;
          this.bufferHeight = this.visibleRows * tileHeight;
          this.scrollMarginX = padX * tileWidth;
          this.scrollMarginY = padY * tileHeight;
          this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
          this.bufferGraphics = this.buffer.getGraphics();
     }

     // Forces the next setCamera to redraw everything from the new map.
     this.dirty = true;
     String path = "/m/" + this.mapId + ".hy";
 
     // Any read failure is swallowed, leaving the map fields as they were.
     try {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
        // The map file holds width and height as unsigned bytes, then two layer bytes per cell,
        // then one attribute byte per cell.
        this.mapWidth = dis.readByte() & 255;
        this.mapHeight = dis.readByte() & 255;
        tileWidth = 16;
        tileHeight = 16;
        this.pixelWidth = tileWidth * this.mapWidth;
        this.pixelHeight = tileHeight * this.mapHeight;
        this.tileIds = new byte[this.mapWidth * this.mapHeight << 1];
        this.tileAttrs = new byte[this.mapWidth * this.mapHeight];
        dis.readFully(this.tileIds);
        dis.readFully(this.tileAttrs);
        dis.close();
      } catch (Exception e) {
     }

     // Tileset widths in 16-pixel tiles, used by drawCell to turn a tile index into a position in
     // the sheet.
     this.tileColsA = this.tilesetImage.getWidth() / 16;
     this.tileColsB = this.tilesetImageB.getWidth() / 16;
   }

  public final byte getTileAt(int col, int row) {
    // Returns -2 for any cell outside the map.
    return col >= 0 && row >= 0 && col < this.mapWidth && row < this.mapHeight ? this.tileAttrs[this.mapWidth * row + col] : -2;
  }
}
