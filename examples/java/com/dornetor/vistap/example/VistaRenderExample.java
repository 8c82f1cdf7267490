package com.dornetor.vistap.example;

import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.EmitterEffect;
import com.dornetor.theatre3.engine.scene.node.GroupNode;
import com.dornetor.theatre3.engine.scene.node.SkinNode;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.holder.HolderRegistry;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.o3.events.model.Item;
import com.dornetor.theatre3.o3.normals.holder.GeometryObjectSetHolder;
import com.dornetor.theatre3.o3.renderer.jogl.JoglCamera;
import com.dornetor.theatre3.o3.scene.BitmapFont;
import com.dornetor.theatre3.o3.scene.Slider;
import com.dornetor.theatre3.o3.scene.graph.Scene;
import com.dornetor.vistap.Flow;
import com.dornetor.vistap.FlowManager;
import com.dornetor.vistap.StandaloneFrame;
import com.dornetor.vistap.mirror.CharacterHud;
import com.dornetor.vistap.mirror.ChromaKeyVideo;
import com.dornetor.vistap.mirror.VistaRenderApp;
import com.dornetor.vistap.rank.RankTable;
import com.dornetor.vistap.rank.Rider;
import com.dornetor.vistap.sms.SmsListener;
import com.dornetor.vistap.sms.SmsMessage;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;

/**
 * Example 3D app: one LWO model and a 3D text label in a scene graph, drawn from the renderer's
 * callbacks by a flow that restarts every 90 frames. The label shows the text messages polled from
 * the SMS server. With SHOW_HUD a CharacterHud shows a rider with a rank by its time; with CAPTURE_HOST_IMAGE a
 * ChromaKeyVideo keys the camera onto a canvas (K opens its settings). Escape stops it.
 * From the repository root: java ... com.dornetor.vistap.example.VistaRenderExample -workingdir=data/example
 */
public class VistaRenderExample extends VistaRenderApp {

	public int frames = 0;
	public int rounds = 0;
	public Scene scene = new Scene("example");
	public CharacterHud hud = null;
	public Rider rider = new Rider("example", "rider", 0);
	public MessageLabel label = null;

	private Renderer renderer3d = (Renderer) MediaLoader.getResourceObject("renderFactory");
	private Camera camera = new JoglCamera(renderer3d);
	private Matrix4 transform = new Matrix4();

	public VistaRenderExample(Container container) {
		super(container);
	}

	public void setUpApplication() {
		GeometryObjectSetHolder holder = new GeometryObjectSetHolder("Content/Objects/panel.lwo");
		if (settings.getBoolean("SHOW_HUD", false)) {
			// Built before the holders load, so its rank objects load with them
			rider.setRanks(new RankTable("HUD", settings));
		}
		try {
			new HolderLoader(container).loadHolders(HolderRegistry.getHolders());
		} catch (InterruptedException e) {
			Log.writeException(e);
		}
		Model model = holder.geometry;
		BitmapFont font = new BitmapFont(container, (RendererFactory) renderer3d, "SansSerif", 24, true, false, true,
				new Vector2(32, 32), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .,!?",
				Color.white, null, new Vector2(0, 0), new Vector2(0, 0));

		SkinNode modelTrans = transform("model");
		((EffectNode) modelTrans.find("model")).setEffect(model.getMesh(0));
		scene.graphRoot.addChild(modelTrans);

		label = new MessageLabel(new EmitterEffect(font, new Slider(font, model)));
		scene.graphRoot.addChild(label);
		onAdded(label);

		if (rider.hasRanks()) {
			GroupNode hudRoot = new GroupNode("hud");
			hudRoot.addChild(transform("name"));
			hudRoot.addChild(transform("points"));
			hudRoot.addChild(transform("rank"));
			hud = new CharacterHud(camera, rider, hudRoot, font, model, model, 1f, false);
			scene.graphRoot.addChild(hud);
		}

		if (settings.getBoolean("CAPTURE_HOST_IMAGE", false)) {
			// The camera keyed onto a canvas mesh with a texture for its frames; the keys move, scale and tune it
			Mesh canvasMesh = model.getMesh(1);
			canvasMesh.getNodes().getNode(0).addMaterial(renderer3d.createTexture(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)));
			renderer3d.queueTexture(canvasMesh.getNodes().getNode(0).getFirstMaterial()); // given its GL id on the next frame
			SkinNode videoTrans = new SkinNode("VIDEO_TRANS");
			videoTrans.setChild(new EffectNode("VIDEO_LAYER0", canvasMesh));
			scene.graphRoot.addChild(videoTrans);
			getRenderer().getRenderTarget().addKeyListener(new ChromaKeyVideo(settings, scene, "VIDEO_LAYER0"));
		}

		camera.position.set(0, 0, 4);
		camera.lookAt.set(0, 0, 0);

		setFlowManager(new FlowManager() {
			protected void enterFlow(Flow lastFlow) {
				rounds++;
				startFlow(lastFlow);
			}
		});
		flowManager.startFlow(new ShowFlow());
	}

	/** A "<name>_TRANS" transform holding an empty leaf "<name>". */
	private static SkinNode transform(String name) {
		SkinNode node = new SkinNode(name + "_TRANS");
		node.setChild(new EffectNode(name));
		return node;
	}

	/** Draws the scene each frame and finishes after 90 frames. */
	class ShowFlow implements Flow {
		int frame = 0;

		public void update() {
			frame = 0;
		}

		public void activate() {
			// The rider's back time, which picks its rank, is the seconds since it started; the HUD
			// shows each new whole second with the rank it picks
			int seconds = (int) rider.getBackTime();
			rider.setTimes(0, (System.currentTimeMillis() - rider.startTime) / 1000f, 0, 0);
			if (hud != null && (int) rider.getBackTime() != seconds) hud.setPointsText("");
			camera.updateProjection();
			camera.updateView();
			scene.graphRoot.update(1f);
			transform.setIdentity();
			scene.graphRoot.applyTransform(transform, camera);
			scene.graphRoot.render(renderer3d);
			scene.graphRoot.draw(renderer3d);
			frame++;
			frames++;
		}

		public void deactivate() {
		}

		public void reset() {
		}

		public boolean isFinished() {
			return frame >= 90;
		}
	}

	/** Scene item that shows each text message it gets; registered through onAdded. */
	public static class MessageLabel extends EffectNode implements Item, SmsListener {
		public String text = "";

		public MessageLabel(EmitterEffect effect) {
			super("label", effect);
			effect.configure("VistaP", false, false, 0f);
		}

		public void onMessage(String theSender, SmsMessage theMessage) {
			text = theMessage.body;
			((EmitterEffect) getEffect()).configure(text, false, false, 0f);
		}

		public boolean isProcessed(String theSender, SmsMessage theMessage) {
			return true;
		}

		public boolean matches(String theSender, SmsMessage theMessage) {
			return true;
		}
	}

	public static void main(String[] args) {
		StandaloneFrame frame = new StandaloneFrame("VistaP example", args);
		StandaloneFrame.start(frame, new VistaRenderExample(frame));
	}
}
