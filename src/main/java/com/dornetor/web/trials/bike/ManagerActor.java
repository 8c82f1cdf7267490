/*
 * Animates and voices a character that walks along the track ahead of the rider by swapping meshes
 * of one shared polygon set through a MoveQueue. The constructor places it at the track's first
 * edge marker. After that, update moves it toward the marker after the owner's current checkpoint
 * and loops a walk cycle while it moves. update also plays one sound per crash and, when the
 * character is idle, randomly queues gesture sequences with sounds. render draws the sequencer's
 * current mesh, mirrored and mapped to the screen at the character's position. The model and the
 * sound stream are static and shared, and each construction replaces musicPlayer.
 */
package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.loading.holder.PolygonObjectSetHolder;
import com.dornetor.theatre3.math.Identity33;
import com.dornetor.theatre3.math.Matrix33;
import com.dornetor.theatre3.math.Scale33;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.physics.ForceBase;
import com.dornetor.vistap.SoundRegistry;
import com.dornetor.web.trials.physics.MoveQueue;

public class ManagerActor extends ForceBase {

//-----------------------------------------------------------------------------
// CONSTANTS
//-----------------------------------------------------------------------------

	public static boolean enabled = true;

//-----------------------------------------------------------------------------
// SHARED RESOURCES
//-----------------------------------------------------------------------------

	public static PolygonObjectSetHolder model;
	static {
		model = new PolygonObjectSetHolder("Content/objects/manager_01.lwo");
	}

//-----------------------------------------------------------------------------
// MEMBERS
//-----------------------------------------------------------------------------

	private Vector2 position;
	/**
	 * Supplies the track, checkpointIndex, crashed flag and rider center that update reads each
	 * call.
	 */
	private BikeSet owner = null;
	private int setIndex = 1;
	/**
	 * A change of this flag in either direction clears the queued sequence, so a gesture never
	 * keeps playing into a walk, nor a walk into idling.
	 */
	private boolean moving = false;
	/**
	 * Set while the owner is crashed, so the crash sound plays once per crash and not on every
	 * update.
	 */
	private boolean waiting = false;
	private int offset = 0;

//-----------------------------------------------------------------------------
// SOUND RELATED
//-----------------------------------------------------------------------------

	public static SoundArray musicPlayer = null;
	public static final int[] thresholds = {
		   550, 460, 650, 620,
		   520, 580, 580,
		  1040,1200 };

//-----------------------------------------------------------------------------
// SEQUENCER RELATED
//-----------------------------------------------------------------------------

	private MoveQueue sequencer;

//-----------------------------------------------------------------------------
// MEMBER FUNCTIONS
//-----------------------------------------------------------------------------

	public ManagerActor(BikeSet owner) {
		position = new Vector2(0,0);
		// The sequencer starts on mesh 0, which the walk cycle also alternates back to.
		sequencer = new MoveQueue(model.polygonObjectSet.getMesh(0));
		this.owner = owner;
		// The track must already be loaded with its profile, since both edgePoints and edges are
		// read here; y is the profile's edge row at the first marker's column.
		position.x = owner.track.edgePoint(0).index;
		position.y = owner.track.edgeIndexAt(position.x);
		musicPlayer = SoundRegistry.getStream("Content/sounds/manager_");
	}

	/**
	 * Walk cycle: meshes 1 and 2, each followed by mesh 0, at increasing queue numbers; update
	 * queues it again whenever the sequencer runs dry while moving.
	 */
	private void playFirstCycle() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(1),4);
		sequencer.enqueue(model.polygonObjectSet.getMesh(0),8);
		sequencer.enqueue(model.polygonObjectSet.getMesh(2),12);
		sequencer.enqueue(model.polygonObjectSet.getMesh(0),16);
	}

	/**
	 * Each gesture sequence enqueues five meshes at increasing numbers, and some of them also
	 * start one sound from the shared stream.
	 */
	private void playBurstA() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),10);
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),20);
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),30);
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),40);
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),50);
		musicPlayer.getSound(4).playOnce();
	}

	private void playBurstB() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),5);
		sequencer.enqueue(model.polygonObjectSet.getMesh(5),10);
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),20);
		sequencer.enqueue(model.polygonObjectSet.getMesh(5),25);
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),35);
		musicPlayer.getSound(1).playOnce();
	}

	private void playBurstC() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),5);
		sequencer.enqueue(model.polygonObjectSet.getMesh(7),25);
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),35);
		sequencer.enqueue(model.polygonObjectSet.getMesh(7),55);
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),75);
		musicPlayer.getSound(3).playOnce();
	}

	private void playBurstD() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),5);
		sequencer.enqueue(model.polygonObjectSet.getMesh(7),25);
		sequencer.enqueue(model.polygonObjectSet.getMesh(8),45);
		sequencer.enqueue(model.polygonObjectSet.getMesh(7),60);
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),75);
	}

	private void playBurstE() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),10);
		sequencer.enqueue(model.polygonObjectSet.getMesh(4),30);
		sequencer.enqueue(model.polygonObjectSet.getMesh(5),50);
		sequencer.enqueue(model.polygonObjectSet.getMesh(6),70);
		sequencer.enqueue(model.polygonObjectSet.getMesh(3),90);
	}

	private void playRandomEffect() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(8),10);
		sequencer.enqueue(model.polygonObjectSet.getMesh(9),20);
		sequencer.enqueue(model.polygonObjectSet.getMesh(10),30);
		sequencer.enqueue(model.polygonObjectSet.getMesh(11),45);
		sequencer.enqueue(model.polygonObjectSet.getMesh(12),50);
		sequencer.enqueue(model.polygonObjectSet.getMesh(11),55);
		sequencer.enqueue(model.polygonObjectSet.getMesh(10),70);
		sequencer.enqueue(model.polygonObjectSet.getMesh(9),80);
		sequencer.enqueue(model.polygonObjectSet.getMesh(8),90);
		// Math.random() is below 1, so the index is 0..4; for example, 0.87*5 truncates to 4.
		musicPlayer.getSound((int)(Math.random()*5)).playOnce();
	}

	private void playSweep() {
		sequencer.enqueue(model.polygonObjectSet.getMesh(8),10);
		sequencer.enqueue(model.polygonObjectSet.getMesh(9),20);
		sequencer.enqueue(model.polygonObjectSet.getMesh(10),30);
		sequencer.enqueue(model.polygonObjectSet.getMesh(11),40);
		sequencer.enqueue(model.polygonObjectSet.getMesh(13),50);
		sequencer.enqueue(model.polygonObjectSet.getMesh(11),60);
		sequencer.enqueue(model.polygonObjectSet.getMesh(13),70);
		sequencer.enqueue(model.polygonObjectSet.getMesh(11),80);
		sequencer.enqueue(model.polygonObjectSet.getMesh(10),90);
		sequencer.enqueue(model.polygonObjectSet.getMesh(9),100);
		sequencer.enqueue(model.polygonObjectSet.getMesh(8),110);
		musicPlayer.getSound(0).playOnce();
	}

	public void update() {

		// Targets the marker after the last passed checkpoint. The single decrement keeps this in
		// range at the end: with 4 markers and checkpoint 3 it becomes 4, then 3.
		setIndex = owner.checkpointIndex+1;
		if (setIndex>=owner.track.edgePointCount()) setIndex--;
		int targetIndex = owner.track.edgePoint(setIndex).index;
		// The character only advances: it steps 5 units per call and stops once it reaches or
		// passes the target. From 98 with a target of 100 it goes to 103, and the next call takes
		// the else branch.
		if ( (int)position.x < targetIndex ) {
			offset = targetIndex - (int)position.x;
			if (!moving) { sequencer.clear(); }
			moving = true;
			if (offset>0) { position.x += 5; }
			if (offset<0) { position.x -= 5; }
			// The cycle is queued only when the queue is empty, so it loops without piling up
			// entries.
			if (!sequencer.isBusy()) {
				playFirstCycle();
			}
		} else {
			if (moving) {
				sequencer.clear();
			}
			moving = false;
		}
		// The early return skips the idle choice, so no gestures start while the rider is crashed.
		// The sound index is 6, 7 or 8.
		if (owner.crashed) {
			if (!waiting) {
				waiting = true;
				musicPlayer.getSound(6+Math.min( (int)(Math.random()*3),2)).playOnce();
			}
			return;
		} else if (waiting) {
			waiting = false;
		}
		// roll is 0..99. When the rider is more than 200 units left of the character, rolls 91-99
		// pick A, 81-90 B, and so on down to 51-60 for E, and 0-50 do nothing. Otherwise only
		// rolls above 80 play anything.
		if (!moving && !sequencer.isBusy()) {
			int roll = (int)(Math.random()*100);
			if (owner.getCenter().x < position.x-200) {
				if (roll>90) {
					playBurstA();
				} else if (roll>80) {
					playBurstB();
				} else if (roll>70) {
					playBurstC();
				} else if (roll>60) {
					playBurstD();
				} else if (roll>50) {
					playBurstE();
				}
			} else {
				if (roll>90) {
					playRandomEffect();
				} else if (roll>80) {
					playSweep();
				}
			}
		}
	}

//-----------------------------------------------------------------------------
// RENDERING
//-----------------------------------------------------------------------------

	private Matrix33 buildTransform(OffscreenRenderer renderer) {

		// Get a transformation to put the manager to proper place
		// in relation to the current scrolling
		Identity33 identity = new Identity33();
		// Negative x scale mirrors the model horizontally before the screen mapping is applied.
		Scale33 mScaleX = new Scale33(-1,1);
		Matrix33 u = Matrix33.multiply(mScaleX, identity);
		// Add the mapping to screen space from camera plane
		u = addMapped(u, position, renderer.surface);
		return u;
	}

	public void render(OffscreenRenderer renderer) {
		sequencer.position().transform(buildTransform(renderer)).draw(renderer.getImage());
	}

}
