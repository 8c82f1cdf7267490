package com.dornetor.theatre3.hiscore;

import static org.junit.Assert.*;

import com.dornetor.theatre3.hiscore.sequence.AscendingSequence;
import com.dornetor.theatre3.hiscore.sequence.DescendingSequence;
import com.dornetor.theatre3.hiscore.sequence.Sequence;

import org.junit.Test;

/**
 * Default tables come best first in the order that reached() ranks them.
 */
public class SequenceTest {
  private void assertBestFirst( Sequence s, float... expected ) {
    float[] table = s.generate( expected.length );
    assertArrayEquals( expected, table, 0f );
    for (int i = 1; i < table.length; i++)
      assertFalse( s.reached( table[ i ], table[ i - 1 ] ) );
  }

  @Test
  public void lowerIsBetterWhenAscendingHigherWhenDescending() {
    Sequence asc = new AscendingSequence();
    asc.setRange( 600, 5 );
    assertBestFirst( asc, 605, 610, 615 );
    assertBestFirst( new DescendingSequence(), 90, 80, 70 );
    assertTrue( asc.reached( 605, 605 ) );
    assertTrue( new DescendingSequence().reached( 70, 70 ) );
  }
}
