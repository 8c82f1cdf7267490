/*
 * Holds a camera's eye position, target point and up vector, fills them from a node matrix in
 * update, and turns them into view and projection matrices that it pushes to the Renderer. The
 * field of view is an animated InterpolatedCurve: update advances it once per call, and
 * setPosition, pause, resume and isPlaying act on that curve. Call update before updateView and
 * updateProjection, since those read the fields update writes. computeLookAt and computeTransform
 * return static matrices shared by every Camera, so each call overwrites the previous result.
 */
package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;

public abstract class Camera implements Effect2
{
    /**
     * Viewport size in the units passed to setViewport, handed on to Projection.setPerspective.
     * setViewport does not change aspectRatio, so it stays 4/3 (about 1.333) unless assigned.
     */
    public float viewportHeight = 0;
    public float viewportWidth  = 0;
    public float aspectRatio = 4/3f;

    /**
     * Field of view in radians, starting at pi/2 (90 degrees); the constructor also sets the
     * curve's final value to pi/2.
     */
    public InterpolatedCurve fov = new InterpolatedCurve( (float)(Math.PI / 2f) );
    
    /**
     * Local-space eye, look and up points that update maps through the node matrix into position,
     * lookAt and up.
     */
    private static
     Vector4 DEFAULT_LOOK = new Vector4( 0, 0, -1 );
    private static
     Vector4 ORIGIN = new Vector4( 0, 0, 0 );

    private static
     Vector4 WORLD_UP = new Vector4( 0, 1, 0 );

    /**
     * lookAt is a target point, not a direction: updateView passes it to setLookAt together with
     * position. After update, up holds the transformed up point minus position.
     */
    public Vector4 lookAt = new Vector4( 0, 0, -1 );
    public Vector4 position = new Vector4( 0, 0, 0 );
    public Vector4 up = new Vector4( 0, 1, 0 );

    /**
     * Copy of the last matrix given to update; the matrix actually sent to the renderer is
     * lookMatrix.
     */
    public Matrix4 viewMatrix = new Matrix4();

    protected Renderer renderer = null;

    protected Matrix4 lookMatrix = new Setup();
    protected Matrix4 projMatrix = new Matrix4();

    protected Matrix4 tmpMatrix1 = new Setup(), tmpMatrix2 = new Setup();

    protected Camera( Renderer renderer ) 
    {
        this.renderer = renderer;
        fov.setFinal( (float)(Math.PI / 2.0f) );
    }

    public void setViewport( float width, float height )
    {
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * With the default fov of pi/2 the angle passed on is about 1.571 * 1.18 = 1.854 radians. The
     * result is built into projMatrix and then handed to the renderer, so call this after
     * setViewport and after the fov curve has advanced.
     */
    public void updateProjection() 
    {
        // the field of view is widened by a fixed factor of 1.18
        Projection.setPerspective( projMatrix, (fov.getOutput() * 1.18f), aspectRatio, viewportWidth, viewportHeight );
        
        renderer.setProjection( projMatrix );
    }

    /**
     * Builds lookMatrix from the position, lookAt and up that update last wrote; called before
     * update, it sends the previous frame's view.
     */
    public void updateView() 
    {
        Projection.setLookAt( lookMatrix, position, lookAt, up );
        
        renderer.setView( lookMatrix );
    }

    /**
     * Static fields shared by every Camera; the static block below creates them, and tmpVec1,
     * tmpVec2 and tmpMat are scratch space for computeLookAt.
     */
    public static final Vector4 ZERO;
    public static Vector4 UP;

    public static Vector4 tmpVec1, tmpVec2;
    public static Matrix4 tmpMat;

    static
    {
        ZERO = new Vector4( 0, 0, 0 ); 

        UP = new Vector4( 0, 1, 0 );

        tmpVec1 = new Vector4();
        tmpVec2 = new Vector4();

        tmpMat = new Matrix4();
    }

    /**
     * Takes the direction lookAt minus position from the fields and builds the matrix against the
     * static world UP, not the camera's own up field. Returns the shared tmpMat, so copy it before
     * the next call from any camera.
     */
    public Matrix4 computeLookAt( Vector4 target )
    {
        tmpVec2.copyFrom( lookAt );
        tmpVec2.subtract( position );
        
        tmpVec1.copyFrom( tmpVec2 );

        tmpMat.setIdentity();
        tmpMat.setFromVectors( tmpVec1, UP );

        return tmpMat;
    }

    private static Matrix4 tmpScale = new Matrix4();
    private static Matrix4 tmpView = new Matrix4();
    private static Vector4 tmpPos = new Vector4();
    private static Matrix4 tmpResult = new Matrix4();    

    /**
     * Starts from a translation to the position parameter (not the field), multiplies by the look
     * matrix and then by a uniform scale, so a radius of 2 doubles all three axes. Returns the
     * static tmpResult, shared by every instance.
     */
    public Matrix4 computeTransform( Vector4 position, float radius )
    {
        tmpView.set( computeLookAt( lookAt ) );

        tmpScale.setIdentity();
        tmpScale.setScale( radius, radius, radius );

        tmpResult.setIdentity();
        tmpResult.setTranslation( position );
        tmpResult.multiply( tmpView );
        tmpResult.multiply( tmpScale );

        return tmpResult;
    }

    /**
     * Writes the curve's value field directly; the final value set in the constructor stays
     * unchanged.
     */
    public void setFov( float fov )
    {
        this.fov.value = fov;
    }

    public void pause()
    {
        fov.start();
    }

    public void resume()
    {
        fov.stop();
    }

    /**
     * advance runs between the two calls, and the second setPosition puts the curve back at
     * progress afterwards.
     */
    public void setPosition( float progress )
    {
        fov.setPosition( progress );

        fov.advance();

        fov.setPosition( progress );
    }    

    public boolean isPlaying()
    {
        return fov.isRunning();
    }

    /**
     * position must be transformed before the subtraction, which makes up relative to the eye. The
     * fov curve also advances here, once per call.
     */
    public void update( Matrix4 matrix )
    {
        matrix.transform( ORIGIN, position );
        matrix.transform( DEFAULT_LOOK, lookAt );
        matrix.transform( WORLD_UP, up );

        up.subtract( position );
        viewMatrix.set( matrix );

        fov.advance();
    }

    public void reset() {}

    public void setSpeed( float value ) {}
    
    public void onRender( Renderer renderer, Matrix4 modelView ) {}

    public void onDraw( Renderer renderer, Matrix4 modelView ) {}

    /**
     * Returns this same instance, so every copy shares all camera state.
     */
    public Effect2 copy() { return this; }

    public boolean isDynamic() { return false; }

    public Collider newState() 
    {
        return new NullCollider();
    }

    public String toString()
    {
        return "CAMERA Place=[" + position + "], Lookat=[" + lookAt + "]";
    }
}
