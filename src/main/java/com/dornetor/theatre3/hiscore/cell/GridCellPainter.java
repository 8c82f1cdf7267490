/*
 * Paints one hiscore cell from the host menu's state. A flag value of 2 adds a translucent red
 * fill, and a flag value of 1 adds a white border when the view state is 1. The name is drawn
 * left-aligned and the score right-aligned, and the latest score blinks; cellBounds places the
 * cell.
 */
package com.dornetor.theatre3.hiscore.cell;

import com.dornetor.theatre3.math.Vector2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class GridCellPainter extends CellPainter
{
    /**
     * Shared by every latest-score cell this painter draws and advanced once per such cell
     * painted, not once per frame; it cycles 0 to 3.
     */
    int blinkCount = 0;

    public void paint(int table, int page)
    {
        Rectangle bounds = cellBounds(table, page);
        boolean highlite = ((host.getFlags(table, page) & 1) != 0);
        boolean blocked  = ((host.getFlags(table, page) & 2) != 0);
        Graphics2D g = host.getPaintGraphics();

        if (blocked)
        {
            g.setColor(Color.RED);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.fillRect(bounds.x + 3, bounds.y + 3, bounds.width - 6, bounds.height - 6);
            // The composite goes back to opaque because the same host Graphics draws the border
            // and text that follow.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }

        if (highlite && host.viewState == 1)
        {
            g.setColor(Color.WHITE);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
        }

        boolean blink = false;
        if (host.isLatestScore(table, page))
        {
            // hide the text on every fourth frame
            blink = blinkCount ++ > 2;
            // Trace: counts 0, 1 and 2 give false, 3 gives true, and the mask wraps 4 back to 0.
            blinkCount &= 3;
        }

        if(!blink)
        {
            // The clip limits a long name to maxViewLength pixels wide and one row high; it is
            // removed before the score is drawn.
            g.setClip(bounds.x, bounds.y, host.maxViewLength, host.font.getLineHeight() + host.rowSpacing);
            String s = host.previousEntries[table][page].getName();
            host.font.drawText(g, new Vector2(bounds.x + 5, bounds.y + host.font.getLineHeight() + host.rowSpacing), s);
            g.setClip(null);

            float score = host.previousEntries[table][page].getScore();
            host.font.drawTextRight(g, new Vector2(bounds.x + bounds.width-5, bounds.y + host.font.getLineHeight() + host.rowSpacing), host.scoreFormat.format(score));
        }
    }

    public Rectangle cellBounds(int table, int page)
    {
        // Tables are columns and pages are rows. With listTopLeft (20,40), dmSeparation 200, line
        // height 14 and rowSpacing 4, table 1 page 2 gives x 220, y 76 and height 18.
        int x = (int)host.listTopLeft.x + (table) * host.dmSeparation;
        int y = (int)host.listTopLeft.y + (page)  * (host.font.getLineHeight() + host.rowSpacing);
        int width  = host.tabSpacing;
        int height = host.font.getLineHeight() + host.rowSpacing;

        return new Rectangle(x, y , width, height);
    }
}
