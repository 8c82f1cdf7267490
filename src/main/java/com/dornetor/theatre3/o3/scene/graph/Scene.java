/*
 * Owns one scene's graph root, physics forces and listener list, and acts as a node visitor whose
 * only active step pushes the scene volume into sound timelines found on effect nodes.
 */
package com.dornetor.theatre3.o3.scene.graph;

import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Emitter;
import com.dornetor.theatre3.graphics.renderer.ObjectList;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.GroupNode;
import com.dornetor.theatre3.engine.scene.node.MaterialNode;
import com.dornetor.theatre3.engine.scene.node.WrapperNode;
import com.dornetor.theatre3.engine.scene.node.visit.ListenerList;
import com.dornetor.theatre3.engine.scene.node.visit.NodeVisitor;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;
import com.dornetor.theatre3.o3.sound.SoundTimeline;
import com.dornetor.theatre3.o3.events.SceneListener;
import com.dornetor.theatre3.physics.WorldForces;

import java.util.Hashtable;
import java.util.Vector;

public class Scene implements NodeVisitor {

	private Emitter sceneEmitter = null;
	public ObjectList sceneRoot = null;
	private Camera sceneCamera = null;
	public WorldForces worldForces = null;

	public boolean paused = false;
	public boolean autoStep = true;
	public float timeScale = 0;
	public float accumulator = 0;

	public float speed = 1;
	private Vector pending = new Vector();

	public float time = 0;
	public int frameIndex = 0;
	private Hashtable registry = new Hashtable();
	private SceneListener listener = null;

	public GroupNode graphRoot = new GroupNode("SceneGraphRoot");
	public String name = null;
	private ListenerList listeners = null;
	private com.dornetor.theatre3.render3d.scene.SceneNode transformNode = null;

	private boolean doEnter = true;
	public Setup setup = new Setup();

	private float frameRate = 25;
	private float lastTime = 0;
	private float timeConstant = 0;
	private long lastTickTime = 0;
	/**
	 * Volume applied to every SoundTimeline effect visited; starts at 100.
	 */
	private float volume = 100;

	public Scene(String name) {
		// Forces start from a zero vector, with both factors at one hundredth.
		worldForces = new WorldForces(new Vector4(), 1.0F / 100.0F, 1.0F / 100.0F);

		this.name = name;
		this.sceneRoot = new ObjectList();
		// The field initializer's root is replaced by one named after the scene, and only then is
		// the listener list built on it, so listeners see the named root.
		graphRoot = new GroupNode("SceneGraphRoot_" + name);
		listeners = new ListenerList(graphRoot);
		listeners.addListener(this);
		// The newest scene is the one shaders read node positions and frames from.
		ShaderManager.context = this;

	}

	public Camera getCamera() {
		return sceneCamera;
	}

	/**
	 * Groups, wrappers and material nodes need no handling here, so their visits are empty.
	 */
	public void visit(GroupNode node, int depth) {

	}

	public void visit(WrapperNode node, int depth) {

	}

	public void visit(EffectNode node, int depth) {
		// Other effect types are left alone; each sound of a timeline gets the same volume.
		if (node.getEffect() instanceof SoundTimeline) {
			SoundTimeline tl = (SoundTimeline) node.getEffect();
			tl.setAllVolumes(volume);
		}

	}

	public void visit(MaterialNode node, EffectNode lastParent, Effect2 lastEffect, int depth) {

	}
}
