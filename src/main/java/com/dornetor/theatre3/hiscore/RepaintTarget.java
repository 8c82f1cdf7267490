package com.dornetor.theatre3.hiscore;

/**
 * Told after every update of a {@link HiscoreMenu}
 */
public interface RepaintTarget {
  public void repaint( HiscoreMenu menu );
}
