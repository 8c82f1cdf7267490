/*
 * Base for a scene texture backed by either a BufferedImage or a DdsLoader source. Most image
 * operations act only when there is no source. setImage rescales any image that is not a power of
 * two to the nearest power of two, capped at maxSize, and uploads again once loaded; the wrap,
 * linear, mipmap and compression setters re-attach for the same reason. Each update advances an
 * optional animation curve and can render a named scene camera into the texture once, until reset.
 * reloadIfNeeded pulls new frames from a live video input or a MediaPlayer. Subclasses supply
 * attach, uploadTo and duplicate.
 */
package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.o3.scene.graph.Scene;
import com.dornetor.theatre3.o3.video.VideoInput3D;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.SceneNode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public abstract class Texture implements Effect2
{
    /**
     * Frame source for image textures; setRenderState ignores it when a DDS source exists.
     */
    protected MediaPlayer renderState = null;
    
    protected InterpolatedCurve animation = null;

    protected BufferedImage image = null;
    protected DdsLoader source = null;

    /**
     * Renderer used for attach, uploadTo, frame uploads and the released-texture queue.
     */
    protected Renderer scene = null;

    protected boolean 
         loaded = false
       , mipmaps = false
       , wrapT = false
       , wrapS = false
       , linear = false
       , compressed = false;     

    /**
     * minFilter and magFilter are only stored here; an index of -1 means no renderer index is
     * assigned, as hasIndex checks.
     */
    protected int 
         minFilter = 0
       , magFilter = 0
       , index = -1;

    /**
     * Width and height in pixels, kept in step with image by setImage, rescale and scale.
     */
    protected Vector2 size = new Vector2();

    protected boolean premultiplied = false;
    
    public boolean visible = false;
    protected boolean lit = true;
    protected boolean cached = true;
    /** Set on a texture whose image a live video source replaces each frame. */
    public boolean live = false;
    /** The video input whose frames a live texture takes. */
    public VideoInput3D videoInput = null;

    /**
     * Per-axis factors that applyUv multiplies into texture coordinates; (1,1) leaves them
     * untouched.
     */
    protected Vector2 uvScale = new Vector2( 1f, 1f );

    /**
     * Render-to-texture state: setCamera stores the name, renderer and scene, update resolves
     * camera, and rendered blocks further renders until reset.
     */
    protected boolean cameraPending = false;
    protected Camera camera = null;
    protected String cameraName = null;
    protected Renderer cameraRoot = null;
    protected Scene owner = null;
    protected boolean rendered = false;

    protected String name = null;

    protected Texture()
    {
        // set mipmap flag from config
        mipmaps = O3Settings.getBoolean( "MIPMAP_DEFAULT" );
    }

    /**
     * The image is stored as given: unlike setImage, there is no power-of-two rescale here.
     */
    public Texture( Renderer scene, BufferedImage image )
    {
        this.image = image;
        this.scene = scene;

        size.x = image.getWidth();
        size.y = image.getHeight();

        // set mipmap flag from config
        mipmaps = O3Settings.getBoolean( "MIPMAP_DEFAULT" );
    }

    /**
     * With a source set, hasSource is true, so setImage, rescale, scale, setCamera, setRenderState
     * and getPixel do nothing.
     */
    public Texture( Renderer scene, DdsLoader source )
    {
        this.source = source;
        this.scene = scene;

        size.x = this.source.getWidth();
        size.y = this.source.getHeight();

        // set mipmap flag from config
        mipmaps = O3Settings.getBoolean( "MIPMAP_DEFAULT" );
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean hasSource()
    {
        if (source != null) return true;
        else return false;
    }

    public void setRenderState( MediaPlayer sequence )
    {
        if (!hasSource()) renderState = sequence;
    }

    public MediaPlayer getRenderState()
    {
        return renderState;
    }

    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }

    public void setLit( boolean lit )
    {
        this.lit = lit;
    }

    public void setCached( boolean cached )
    {
        this.cached = cached;
    }

    /**
     * Each side must be exactly one of the powers of two from 1 to 8192; for example 512 x 300
     * gives false, and 16384 on either side also gives false.
     */
    public boolean isPowerOfTwo()
    {
        if ((size.x == 1) || (size.x == 2) || (size.x == 4) || (size.x == 8) || (size.x == 16) || (size.x == 32) || (size.x == 64)
          || (size.x == 128) || (size.x == 256) || (size.x == 512) || (size.x == 1024) || (size.x == 2048) || (size.x == 4096) || (size.x == 8192))
        {
            if ((size.y == 1) || (size.y == 2) || (size.y == 4) || (size.y == 8) || (size.y == 16) || (size.y == 32) || (size.y == 64)
            || (size.y == 128) || (size.y == 256) || (size.y == 512) || (size.y == 1024) || (size.y == 2048) || (size.y == 4096) || (size.y == 8192)) 
            {
                return true;
            }
        }

        return false;
    }

        public static int maxSize = 8192;

        /**
         * Picks the closer of the powers of two below and above value, capped at maxSize. Example:
         * 300 lies between 256 and 512, and 44 < 212 gives 256; for 384 both distances are 128,
         * and since a tie is not strictly less it gives 512; 10000 gives 8192; 0 gives 0.
         */
        public static float nearestPowerOfTwo( float value )
        {
            float log2 = (float)(Math.log( value ) / Math.log( 2 ));

            float before = (float)Math.pow( 2, Math.floor( log2 ) );
            float after  = (float)Math.pow( 2, Math.ceil( log2 ) );

            if (before > maxSize) before = maxSize;
            if (after > maxSize) after = maxSize;

            if ((value - before) < (after - value)) return before;
            else return after;
        }

        public void setMipmaps( boolean state )
        {
            mipmaps = state;

            if (loaded) attach( scene );
        }

        public void setCompressed( boolean state )
        {
            compressed = state;

            if (loaded) attach( scene );
        }

        /**
         * Redraws into a new image at the nearest power-of-two size with bilinear filtering.
         * setImage then finds a power-of-two size, so it does not call rescale again.
         */
        public void rescale( boolean log )
        {
            if (!hasSource())
            {
                // Example: 640 x 480 becomes 512 x 512, since 640 is 128 from 512 and 384 from
                // 1024, and 480 is 224 from 256 but only 32 from 512.
                Vector2 newSize = new Vector2( nearestPowerOfTwo( size.x ), nearestPowerOfTwo( size.y ) ); 

                BufferedImage acc = new BufferedImage( newSize.getIntX(), newSize.getIntY(), image.getType() );

                Graphics2D g = acc.createGraphics();

                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );

                g.drawImage( image, 0, 0, newSize.getIntX(), newSize.getIntY(), 0, 0, size.getIntX(), size.getIntY(), Picture.observer );
                g.dispose();

                if (log) Log.info( "Scaled texture, old size: " + size + "  new size: " + newSize );

                // size is updated before setImage, which reads it back from the new image anyway
                // and uploads again if loaded.
                size.set( newSize );
                setImage( acc );
            }
        }

        /**
         * Same as rescale but scales first and sets no interpolation hint. For example, 512 x 256
         * at scale 0.5 gives 256 x 128, and at 0.7 gives 256 x 256, since 179.2 lies closer to 256
         * than to 128.
         */
        public void scale( float scale )
        {
            if (!hasSource())
            {
                Vector2 newSize = new Vector2( nearestPowerOfTwo( size.x * scale ), nearestPowerOfTwo( size.y * scale ) ); 

                BufferedImage acc = new BufferedImage( newSize.getIntX(), newSize.getIntY(), image.getType() );

                Graphics2D g = acc.createGraphics();
                g.drawImage( image, 0, 0, newSize.getIntX(), newSize.getIntY(), 0, 0, size.getIntX(), size.getIntY(), Picture.observer );
                g.dispose();

                size.set( newSize );
                setImage( acc );
            }
        }

        public void setPremultiplied( boolean premultiplied )     
        {
            this.premultiplied = premultiplied;
        }

        public void setAnimation( InterpolatedCurve animation )
        {
            this.animation = animation;
        }

        /**
         * Only records the request; update looks up the camera node and renders on later calls.
         */
        public void setCamera( String name, Renderer root, Scene owner )
        {
            if (!hasSource())
            {
                cameraPending = true;
                cameraName = name;
                cameraRoot = root;
                this.owner = owner;
            }
        }

        public void setImage( BufferedImage image )
        {
            if (!hasSource())
            {
                this.image = image;
    
                size.x = image.getWidth();
                size.y = image.getHeight();
    
                // rescale to a power of two
                if (!isPowerOfTwo()) 
                {
                    rescale( false );
                }
    
                // upload again if already loaded
                if (loaded) uploadTo( scene );
            }
        }

        public void setMinFilter( int state )
        {
            minFilter = state;
        }

        public void setMagFilter( int state )
        {
            magFilter = state;
        }

        /**
         * uv components must be below 1: at 1.0 the pixel coordinate equals the size, which is
         * outside the image, and getRGB throws. With a DDS source the result is always 0.
         */
        public int getPixel( Vector2 uv )
        {
            if (!hasSource())
            {
                return image.getRGB( (int)(uv.x * size.x), (int)(uv.y * size.y) );
            }
            else return 0;
        }

        /**
         * Unpacks the ARGB int, dividing each channel by 256, so 255 becomes about 0.996; a
         * DDS-backed texture yields all zeros.
         */
        public void sampleColor( Vector2 uv, Vector4 color )
        {
            int pix = getPixel( uv );

            color.x = ((pix >> 16) & 0xFF) / 256f;
            color.y = ((pix >>  8) & 0xFF) / 256f;
            color.z = ((pix >>  0) & 0xFF) / 256f;
            color.w = ((getPixel( uv ) >>  24) & 0xFF) / 256f;
        }
    
        /**
         * These setters re-attach a loaded texture so the new state reaches the renderer.
         */
        public void setWrapS( boolean state )
        {
            wrapS = state;

            if (loaded) attach( scene );
        }

        public void setWrapT( boolean state )
        {
            wrapT = state;

            if (loaded) attach( scene );
        }

        public void setLinear( boolean state )
        {
            linear = state;

            if (loaded) attach( scene );
        }

    public void setSpeed( float elapsedFrameTime )
    {
        if (renderState != null) renderState.setRate( elapsedFrameTime );
    }

    /**
     * Rewinds the animation to 0 before starting it, and plays the frame source.
     */
    public void pause()
    {
        if (animation != null)
        {
            animation.setPosition( 0 );
            animation.start();
        }

        if (renderState != null) 
        {
            renderState.play();
        }
    }

    public void resume()
    {
        if (animation != null) animation.stop();
        if (renderState != null) renderState.stop();
    }

    /**
     * The frame source gets progress divided by 30, so a progress of 60 sets it to 2.
     */
    public void setPosition( float progress )
    {
        if (animation != null) animation.setPosition( progress );

        if (renderState != null) renderState.setPosition( progress / 30f );
    }

    public boolean isPlaying()
    {
        if (animation != null) return animation.isRunning();
        return false;
    }

    /**
     * Returns 1 when there is no animation.
     */
    public float getProgress()
    {
        if (animation != null) return animation.getOutput();
        return 1;
    }

    /**
     * Needs camera and owner set. The order matters: install this texture's camera, set a viewport
     * the size of the texture at the origin, push its matrices, render and draw the scene graph,
     * and mark this texture active. Then restore the viewport, push the previous camera's matrices
     * again, since the renderer still holds this camera's, reinstall that camera and begin a new
     * frame.
     */
    public void renderWithCamera()
    {
        Camera oldCam = owner.getCamera();

        cameraRoot.setCamera( camera );

        cameraRoot.getWindow().setViewport( ORIGIN, size );

        camera.updateProjection();
        camera.updateView();

        owner.graphRoot.render( cameraRoot );        
        owner.graphRoot.draw( cameraRoot );

        rendered = true;

        cameraRoot.setActiveTexture( this );
  
        cameraRoot.getWindow().restoreViewport();

        // restore old camera
        oldCam.updateProjection();
        oldCam.updateView();
        cameraRoot.setCamera( oldCam );        

        cameraRoot.beginFrame();
    }

    public void update( Matrix4 modelView )
    {
        if (animation != null) 
        { 
            animation.advance();
        }
        
        // render the named camera's view into this texture
        if (cameraPending && !rendered && !hasSource())
        {
            // retrieve camera if needed
            if (camera == null)
            {
                // retrieve camera data
                SceneNode node = owner.graphRoot.find( cameraName );

                // Only an EffectNode whose effect is a Camera is accepted; otherwise camera stays
                // null and the lookup is retried on every update. The first successful lookup does
                // not render, so the first render happens on the next update.
                if (node != null)
                {
                    if (node instanceof EffectNode)
                    {    
                        if (((EffectNode)node).getEffect() instanceof Camera)
                        {
                            camera = (Camera)((EffectNode)node).getEffect();
                        }
                    }
                }
            }
            else
            { 
                // render from camera to texture
                renderWithCamera();
            }
        }
    }

    /**
     * Clears rendered so the next update can render from the camera again.
     */
    public void reset()
    {
        rendered = false;
    }

    public void onRender( Renderer renderer, Matrix4 modelView ) {}

    public void onDraw( Renderer renderer, Matrix4 modelView ) {}

    public abstract Texture duplicate();

    public abstract void attach( Renderer scene );

    public abstract void uploadTo( Renderer scene );

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Unlike Camera.copy, this returns a separate texture built by the subclass's duplicate.
     */
    public Effect2 copy() 
    { 
        return duplicate(); 
    }

    public boolean isDynamic() { return false; }

    public Collider newState() 
    {
        return new NullCollider();
    }
    
    public boolean hasIndex()
    {
        if (index != -1) return true;
        else return false;
    }

    public void clearIndex()
    {
        setIndex( -1 );
    }

    public void setIndex( int index )
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public Vector2 getSize()
    {
        return size;
    }

    /**
     * Only indexed textures are added, and nothing is queued after the window has closed.
     */
    public void cache()
    {
        // queue an indexed texture on the renderer while its window is open
        if (getIndex() > -1)
        {
            if (scene.getWindow().isClosed()) return;
            
            scene.releasedTextures.add( this );
        }
    }

    /**
     * Runs the same index and window checks as cache before calling it.
     */
    public void finalize()
    {
        // queue an indexed texture on the renderer while its window is open
        if (getIndex() > -1)
        {
            if (scene.getWindow().isClosed()) return;

            cache();
        }
    }

    /**
     * Scales the array in place as (u,v) pairs and returns the same array, so its length must be
     * even. Example: a uvScale of (2,1) turns [0.5, 0.5] into [1.0, 0.5].
     */
    public  float[] applyUv( float[] uvCoords )
    {
        if ((uvScale.x != 1f) || (uvScale.y != 1f)) 
        {
            for (int i = 0; i < uvCoords.length; i += 2) 
            {
                uvCoords[i+0] *= uvScale.x;
                uvCoords[i+1] *= uvScale.y;
            }
            
            return uvCoords;
        }
        else
        {
            return uvCoords;
        }
    }

    public void setUvScale( float x, float y )
    {
        uvScale.x = x;
        uvScale.y = y;
    }

    public void reloadIfNeeded()
    {
        // A live texture takes its video input's current frame into its own GL texture.
        if (live && videoInput != null) videoInput.uploadFrameAsTexture( scene, index, 0, 0 );

        // Both this branch and the live-video upload above can run in one call. The frame path
        // needs a new frame and no DDS source.
        if (renderState != null && 
            !hasSource() && 
            renderState.hasNewFrame())
        {
            // When renderTo reports false, the frame is copied in as an image instead, which
            // rescales it if needed and then uploads with a null renderer.
            if (!renderState.renderTo( scene, index ))
            {
                setImage( renderState.getCurrentFrame() );
                uploadTo( null );
            }
        }        
    }

    /**
     * Viewport origin for renderWithCamera; a Vector2 distinct from Camera's private ORIGIN.
     */
    private static final Vector2 ORIGIN = new Vector2( 0, 0 );
}
