/*
 * Base for drawing one hiscore cell, addressed by table and page, and for reporting its rectangle;
 * setHost supplies the menu it reads from.
 */
package com.dornetor.theatre3.hiscore.cell;

import com.dornetor.theatre3.hiscore.HiscoreMenu;

import java.awt.Rectangle;

public abstract class CellPainter
{
    public HiscoreMenu host = null;
    public boolean selected = false;

    public abstract void paint(int table, int page);

    public abstract Rectangle cellBounds(int table, int page);

    public void setHost(HiscoreMenu m)
    {
        this.host = m;
    }
}
