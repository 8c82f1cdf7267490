package com.dornetor.theatre3.hiscore;

import static org.junit.Assert.*;

import com.dornetor.theatre3.hiscore.sequence.DescendingSequence;
import com.dornetor.theatre3.hiscore.sequence.Sequence;

import org.junit.Test;

/**
 * A descending table (higher is better) comes best first; HiscoreMenuTest plays the ascending one.
 */
public class SequenceTest {
  @Test
  public void descendingTableComesHighestFirst() {
    Sequence desc = new DescendingSequence();
    float[] table = desc.generate( 3 );
    assertArrayEquals( new float[] { 90, 80, 70 }, table, 0f );
    assertFalse( desc.reached( table[ 1 ], table[ 0 ] ) );
    assertTrue( desc.reached( 70, 70 ) );
  }
}
