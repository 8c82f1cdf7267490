/*
 * Builds a scene with a VIDEO_TRANS skin node over the "VIDEO_LAYER0" canvas, whose mesh comes
 * from the example panel.lwo and carries a 4x4 texture. It then constructs ChromaKeyVideo with
 * host capture on and the example's settings directory. The test checks four things: the canvas
 * texture becomes live with a DirectShowVideoInput3D and uploads into its own index on reload; a
 * "VIDEO_LAYER0_PROGTRANS" node is placed between the skin node and the canvas; Alt+Delete scales
 * that node; and K opens the settings dialog.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.SceneNode;
import com.dornetor.theatre3.engine.scene.node.SkinNode;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.config.ui.ConfigManagerFrame;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.o3.normals.holder.GeometryObjectSetHolder;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.scene.graph.Scene;
import com.dornetor.theatre3.o3.video.DirectShowVideoInput3D;
import org.junit.Test;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Properties;

import static org.junit.Assert.*;

public class ChromaKeyVideoTest
{
    /**
     * Applies the node's transform to an identity matrix and returns element [0][0], which is the
     * x scale when the transform has no rotation.
     */
    static float scaleX(SceneNode node)
    {
        Matrix4 m = new Matrix4();
        m.setIdentity();
        node.applyTransform(m, null);
        return m.matrix[0][0];
    }

    @Test
    public void keysTheCameraIntoTheCanvasAndKeysScaleAndTuneIt() throws Exception
    {
        O3Settings.applySetup(new ConfigLoader(new Properties()));
        JoglRenderer renderer = new JoglRenderer();
        MediaLoader.addResourceObject("renderFactory", renderer);
        GeometryObjectSetHolder holder = new GeometryObjectSetHolder("data/example/Content/Objects/panel.lwo");
        new HolderLoader(null).loadHolder(holder.unregister());
        Mesh canvasMesh = holder.geometry.getMesh(0);
        // Gives the mesh's first node a 4x4 texture, which the test later reads back as the canvas
        // texture.
        canvasMesh.getNodes().getNode(0).addMaterial(renderer.createTexture(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)));

        Scene scene = new Scene("video");
        SkinNode trans = new SkinNode("VIDEO_TRANS");
        EffectNode canvas = new EffectNode("VIDEO_LAYER0", canvasMesh);
        trans.setChild(canvas);
        scene.graphRoot.addChild(trans);

        Properties p = new Properties();
        p.setProperty("CAPTURE_HOST_IMAGE", "true");
        p.setProperty("VIDEO_TEXTURE_RESOLUTION", "320,240");
        // A static field, set before the constructor runs; it keeps this value for any later test
        // in the same JVM.
        ChromaKeyVideo.videoTextureImpl = 1;
        MediaLoader.setStaticWorkingDir("data/example"); // the shipped ChromaKeySettings.xml
        ChromaKeyVideo video = new ChromaKeyVideo(new ConfigLoader(p), scene, "VIDEO_LAYER0");

        assertTrue(video.captureHostImage);
        // The canvas texture is live and takes the camera's frame on each refresh, into its own GL id
        Texture canvasTexture = canvasMesh.getNodes().getNode(0).getFirstMaterial();
        assertTrue(canvasTexture.live);
        assertTrue(canvasTexture.videoInput instanceof DirectShowVideoInput3D);
        // The first reload runs with the video input that ChromaKeyVideo installed.
        canvasTexture.reloadIfNeeded();
        final int[] uploadedTo = {0};
        // Replaced by a subclass that only records the texture id, so the second reload shows
        // which index the frame would be uploaded to.
        canvasTexture.videoInput = new DirectShowVideoInput3D()
        {
            public void uploadFrameAsTexture(Renderer r, int textureID, int format, int flags) { uploadedTo[0] = textureID; }
        };
        // After setIndex(5), the reload is expected to pass 5 as the texture id.
        canvasTexture.setIndex(5);
        canvasTexture.reloadIfNeeded();
        assertEquals(5, uploadedTo[0]);
        // The place/scale transform sits between the _TRANS node and the canvas
        SceneNode placement = trans.find("VIDEO_LAYER0_PROGTRANS");
        assertSame(canvas, placement.find("VIDEO_LAYER0"));
        // The placement node starts unscaled: 1 before any key is pressed.
        assertEquals(1f, scaleX(placement), 1e-5f);

        Canvas source = new Canvas();
        // One Alt+Delete press scales the placement node by 2 percent, so 1 becomes 1.02.
        video.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        assertEquals(1.02f, scaleX(placement), 1e-5f);
        // K shows the settings dialog
        video.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_K, 'k'));
        Frame dialog = null;
        // Finds the dialog by scanning every frame for a visible ConfigManagerFrame; it is
        // disposed so that it does not stay open after the test.
        for (Frame f : Frame.getFrames()) if (f instanceof ConfigManagerFrame && f.isVisible()) dialog = f;
        assertNotNull(dialog);
        dialog.dispose();
    }
}
