/*
 * Loads one image holding a grid of equal frames and draws a single frame of it at a screen
 * position. The constructor splits the image size by the column and row counts. drawCell places
 * the whole image so the wanted frame lands on the anchor point, and clips drawing to that frame's
 * rectangle trimmed to the screen. drawFrame maps one index onto a one-row or one-column sheet.
 */
package biz.cyridor.sicklehammer;

import Main.MainMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public int frameWidth = 0;      // Width of a single frame.
    public int frameHeight = 0;     // Height of a single frame.
    public int columns = 0;         // Total horizontal sprites included in the sprite image.
    public int rows = 0;            // Same as above but for vertical.

    /**
     * Drawn whole each time, with the clip exposing one frame; drawCell reloads it from path when
     * it is null.
     */
    public Image image;
    
    private String path;

    /**
     * Frame sizes use integer division, so a 100-pixel-wide image with 3 columns gives 33-pixel
     * frames; a count of 0 makes one frame span that whole dimension.
     */
    public SpriteSheet(String path, int columns, int rows) throws IOException
    {
        this.columns = columns;
        this.rows = rows;
        this.path = path;
        
        image = MainMidlet.loadImage(this.path);
        frameWidth = (columns != 0) ? (image.getWidth() / columns) : (image.getWidth());
        frameHeight = (rows != 0) ? (image.getHeight() / rows) : (image.getHeight());
    }

    public final void drawCell(Graphics g, int u, int v, int x, int y, int dir)
    {
        // Position of the whole image so that frame (u, v) lands on (x, y).
        int xsrc = x - u * frameWidth;
        int ysrc = y - v * frameHeight;
        int xclip, yclip, wclip, hclip;

        xclip = 0;
        yclip = 0;
        wclip = frameWidth;
        hclip = frameHeight;
        
        // The clip and the image offset move together so the frame stays inside the clip:
        // frameWidth 16, u 2, x 50 with HCENTER gives xsrc 10 and xclip 42, and frame 2 starts at
        // 10 + 32 = 42.
        if ((dir & Graphics.LEFT) != 0)
        {
            // Left anchor.
            xclip = x;
        }
        else if ((dir & Graphics.HCENTER) != 0)
        {
            // Horizontal center.
            xclip = x - frameWidth / 2;
            xsrc = xsrc - (frameWidth / 2);
        }
        else if ((dir & Graphics.RIGHT) != 0)
        {
            // Right anchor.
            xclip = x - frameWidth;
            xsrc = xsrc - frameWidth;
        }

        if ((dir & Graphics.TOP) != 0)
        {
            // Top anchor.
            yclip = y;
        }
        else if ((dir & Graphics.VCENTER) != 0)
        {
            // Vertical center.
            yclip = y - frameHeight / 2;
            ysrc = ysrc - (frameHeight / 2);
        }
        else if ((dir & Graphics.BOTTOM) != 0)
        {
            // Bottom anchor.
            yclip = y - frameHeight;
            ysrc = ysrc - frameHeight;
        }

        // Trim the part off the left edge: xclip -5 with width 16 leaves width 11 starting at 0.
        if (xclip < 0)
        {
            wclip = wclip + xclip;
            xclip = 0;
        }

        if (yclip < 0)
        {
            hclip = hclip + yclip;
            yclip = 0;
        }

        if (xclip >= GameRenderer.screenWidth)
            xclip = GameRenderer.screenWidth;
        
        if (yclip >= GameRenderer.screenHeight)
            yclip = GameRenderer.screenHeight;
        if (xclip + wclip > GameRenderer.screenWidth)
        {
            wclip = GameRenderer.screenWidth - xclip;
        }

        if (yclip + hclip > GameRenderer.screenHeight)
        {
            hclip = GameRenderer.screenHeight - yclip;
        }

        if (wclip > 0 && hclip > 0)
        {
            g.setClip(xclip, yclip, wclip, hclip);
            loadImage();

            if (image != null)
                g.drawImage(image, xsrc, ysrc, Graphics.TOP | Graphics.LEFT);

            // Resets the clip to the full screen so later drawing is not confined to this frame.
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        }
    }

    public final void drawFrame(Graphics g, int index, int x, int y, int dir)
    {
        // With rows 0 the sheet is one horizontal strip and index picks the column; with columns 0
        // it picks the row; with both nonzero neither branch runs.
        if (rows == 0)
        {
            drawCell(g, index, 0, x, y, dir);
        }
        else if (columns == 0)
        {
            drawCell(g, 0, index, x, y, dir);
        }
    }

    private void loadImage()
    {
        if (image == null)
            image = MainMidlet.loadImage(path);
    }
}
