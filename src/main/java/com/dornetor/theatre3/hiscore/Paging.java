package com.dornetor.theatre3.hiscore;

/**
 * Table counts of a hiscore page: every table of a page is shown, one row each.
 */
public class Paging {
  public static int visibleRows( int tables ) {
    return tables;
  }

  public static int tableCount( int tables ) {
    return tables;
  }

  public static int lastTable( int tables ) {
    return tables - 1;
  }
}
