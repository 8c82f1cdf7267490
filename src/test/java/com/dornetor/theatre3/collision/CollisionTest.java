package com.dornetor.theatre3.collision;

import static org.junit.Assert.*;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.GridCollider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.collide.SphereCollider;
import com.dornetor.theatre3.engine.scene.collide.Transform;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.o3.renderer.jogl.JoglFloatData;
import com.dornetor.theatre3.physics.joint.Link;

import org.junit.Test;

/**
 * Job 22: sweeps against triangle meshes through GridCollider, SphereCollider and SweepCollector.
 */
public class CollisionTest {
  static Mesh mesh( float[] positions, float[] normals ) {
    Mesh mesh = new Mesh( "triangles", new Model( 1, null ) );
    mesh.positions = new JoglFloatData( positions );
    mesh.staticNormals = new JoglFloatData( normals );
    mesh.triangleIndices = new int[ positions.length / 3 ];
    for (int i = 0; i < mesh.triangleIndices.length; i++)
      mesh.triangleIndices[ i ] = i;
    mesh.sortKey = 100;
    return mesh;
  }

  // the square 0..10 in the z = 0 plane, cut along its diagonal
  static Mesh square() {
    return mesh( new float[] { 0,0,0, 10,0,0, 10,10,0,  0,0,0, 10,10,0, 0,10,0 }, new float[] { 0,0,1, 0,0,1 } );
  }

  static Transform path( Vector4 from, Vector4 to ) {
    return new Transform( to, from, new Setup(), new Setup() );
  }

  static void assertVector( float x, float y, float z, Vector4 v ) {
    assertEquals( x, v.x, 1e-4f );
    assertEquals( y, v.y, 1e-4f );
    assertEquals( z, v.z, 1e-4f );
  }

  @Test
  public void sweepsFindTheTriangleContact() {
    GridCollider grid = new GridCollider( square() );
    final Link[] seen = new Link[ 1 ];
    ContactFilter filter = new ContactFilter() {
      public boolean accepts( Collider c ) { return true; }
      public void onContact( Link l ) { seen[ 0 ] = l; }
    };

    // a point falling through the upper-left triangle
    Link point = grid.collide( new NullCollider(), path( new Vector4( 2, 7, 5 ), new Vector4( 2, 7, -5 ) ), filter );
    assertSame( point, seen[ 0 ] );
    assertSame( grid, point.attachment );
    assertEquals( 1, point.index );
    assertVector( 2, 7, 0, point.start );
    assertVector( 0, 0, 1, point.end );
    assertFalse( point.active );
    assertTrue( grid.collide( new NullCollider(), path( new Vector4( 2, 7, -5 ), new Vector4( 2, 7, 5 ) ), null ).active );
    assertNull( grid.collide( new NullCollider(), path( new Vector4( 12, 7, 5 ), new Vector4( 12, 7, -5 ) ), null ) );

    // a sphere of radius 1 stops one radius above the plane; it also touches the second triangle
    Link sphere = grid.collide( new SphereCollider( 1 ), path( new Vector4( 5, 4.5f, 5 ), new Vector4( 5, 4.5f, -5 ) ), null );
    assertEquals( 0, sphere.index );
    assertVector( 5, 4.5f, 1, sphere.start );
    assertVector( 0, 0, 1, sphere.end );

    // a point passing through a sphere of radius 2 at the origin enters it at x = 2
    Link entry = new SphereCollider( 2 ).collide( new NullCollider(), path( new Vector4( 5, 0, 0 ), new Vector4( -5, 0, 0 ) ), null );
    assertVector( 2, 0, 0, entry.start );
    assertVector( -1, 0, 0, entry.end );
  }

  @Test
  public void sweepAllKeepsTheNearestHitWithTheAverageNormal() {
    // the nearest hit is a flat triangle; a tilted one below it is hit later
    float n = (float) Math.sqrt( 20 * 20 + 100 * 100 );
    Mesh mesh = mesh( new float[] { 0,0,1, 10,0,1, 0,10,1,  0,0,0, 10,0,0, 0,10,-2 }, new float[] { 0,0,1, 0,20/n,100/n } );
    Link hit = new SweepCollector().sweepAll( new Vector4( 2, 2, 5 ), new Vector4( 2, 2, -5 ), 1, mesh, null );
    assertEquals( 0, hit.index );
    assertVector( 2, 2, 2, hit.start );
    Vector4 average = new Vector4( 0, 20 / n, 1 + 100 / n );
    average.normalize();
    assertVector( average.x, average.y, average.z, hit.end );
    // a single hit keeps its own normal
    Link single = new SweepCollector().sweepAll( new Vector4( 2, 2, 5 ), new Vector4( 2, 2, -5 ), 1, square(), null );
    assertVector( 0, 0, 1, single.end );
  }
}
