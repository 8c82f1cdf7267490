/*
 * Base for callbacks on hiscore grid cells, addressed by table and page, with the owning menu
 * supplied through setHost.
 */
package com.dornetor.theatre3.hiscore.cell;

import com.dornetor.theatre3.hiscore.HiscoreMenu;

public abstract class CellEventHandler
{
    HiscoreMenu host = null;
    boolean pressed = false;

    public abstract void onCellEvent(int table, int page, boolean pressed);

    public abstract void onCellClick(int table, int page);

    public void setHost(HiscoreMenu m)
    {
        this.host = m;
    }
}
