package com.dornetor.theatre3.input;

/**
 * Basic {@link KeyFilter} implementation 
 */
public class AcceptAllKeys implements KeyFilter {

  /**
   * Accepts every id, so any clicked region or bound key activates.
   */
  public boolean accepts( int key ) {    
    return true;
  }

}
