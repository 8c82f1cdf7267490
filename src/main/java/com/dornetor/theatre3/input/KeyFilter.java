package com.dornetor.theatre3.input;

/**
 * Key filtering interface
 */
public interface KeyFilter {
  /**
   * Tests if key can be accepted
   * @param key the selection id
   * @return true if key can be accepted
   */
  public boolean accepts( int key );
}
