package com.dornetor.theatre3.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringCodecTest {
  @Test
  public void encodingRoundTripsAndIsQuerySafe() {
    for (String s : new String[] { "a&b=c+d%e", "Åsa Öberg", "x|y.z", "" }) {
      String e = StringCodec.encode( s );
      assertTrue( e, e.matches( "[A-Za-z0-9%+._*-]*" ) );
      assertEquals( s, StringCodec.decode( e ) );
    }
    assertEquals( "20|Bo|603.5|\n", StringCodec.decode( "20|Bo|603.5|\n" ) );
  }

  @Test
  public void decodeNeverThrowsOnBrokenEscapes() {
    assertEquals( "100%", StringCodec.decode( "100%" ) );
    assertEquals( "%zz|", StringCodec.decode( "%zz|" ) );
  }

  @Test
  public void padsNumbersAndWritesLowercaseHex() {
    assertEquals( "07", StringCodec.padNumber( 7, '0', 2 ) );
    assertEquals( "123", StringCodec.padNumber( 123, '0', 2 ) );
    assertEquals( "00ff7f", StringCodec.toHex( new byte[] { 0, -1, 127 } ) );
  }
}
