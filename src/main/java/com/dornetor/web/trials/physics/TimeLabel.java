package com.dornetor.web.trials.physics;

import com.dornetor.theatre3.hiscore.cell.GridCellPainter;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Custom paints score table 'seconds' label.
 */
public class TimeLabel extends GridCellPainter {
    public TimeLabel() {
    }
    
    public void paint(int column, int row) {
        super.paint(column,row);
        
        Rectangle b=cellBounds(column,row);
        
        Graphics2D g=host.getPaintGraphics();
        // Clears the clip so the label can be drawn 60 px to the right of the cell.
        g.setClip(null);
        host.prepareCell(column, row);
        
        // Placed like the cell text: the cell top plus the line height plus the row spacing.
        host.font.drawText(g, new Vector2(b.x+b.width+60, b.y+host.font.getLineHeight()+host.rowSpacing), "sec");
    }
}
