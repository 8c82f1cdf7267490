/*
 * Simulates, sounds and draws one rider-and-bike set on a track as a group of spring-linked
 * particles. The static block prepares mesh holders for every set, loadAssets fills the
 * per-instance models and the shared static sound arrays, and the constructor builds the body at
 * checkpoint 0. Each update call turns key state into two dampers, uses them for wheel spin and
 * tilt, applies springs, steps and collides every particle, tracks checkpoints, crashes and
 * respawns, and drives the engine sound. drawBike places each mesh from particle positions.
 * loadAssets must run before update or drawBike, because both use the sounds and models it
 * assigns.
 */
package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.audiosystem.assets.holder.SoundsHolder;
import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.input2.KeyStateTracker;
import com.dornetor.theatre3.input2.MouseState;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.holder.PolygonObjectSetHolder;
import com.dornetor.theatre3.math.Identity33;
import com.dornetor.theatre3.math.Matrix33;
import com.dornetor.theatre3.math.Rotation33;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.model.Mesh2;
import com.dornetor.theatre3.model.MeshInterpolator;
import com.dornetor.theatre3.model.MeshShader;
import com.dornetor.theatre3.model.Scene;
import com.dornetor.theatre3.physics.AngularParticle;
import com.dornetor.theatre3.physics.ForceBase;
import com.dornetor.theatre3.physics.Forces;
import com.dornetor.theatre3.physics.Particle;
import com.dornetor.theatre3.physics.Spring;
import com.dornetor.vistap.SoundRegistry;
import com.dornetor.web.trials.Trials;
import com.dornetor.web.trials.infopad.PadManager;
import com.dornetor.web.trials.physics.ContactSolver;
import com.dornetor.web.trials.physics.Damper;
import com.dornetor.web.trials.physics.Tween;

import java.awt.Component;
import java.awt.event.KeyEvent;

public class BikeSet extends ForceBase
{
	//////////////
	// Settings //
	//////////////
	public static boolean active = true;

	/**
	 * Number of bike sets, read from settings with 6 as the default; it sizes the three mesh
	 * holder arrays below.
	 */
	public static int setCount = Trials.settings.getInt("BIKE_SET_AMOUNT", 6);
	/**
	 * When true, holding fire makes canFinish return true whatever the progress.
	 */
	public static boolean debugSkip = Trials.settings.getBoolean("BIKE_DEBUG_SKIP", false);

	/**
	 * The holder arrays are static, so all instances share one holder per set index and a set
	 * loaded once is reused by later instances.
	 */
	public static PolygonObjectSetHolder[] bikeMeshes;
	public static PolygonObjectSetHolder[] driverMeshes;
	public static PolygonObjectSetHolder[] driverHandMeshes;

	/**
	 * Assigned by loadAssets from the shared holders; drawBike reads them, so they stay null until
	 * loading has run.
	 */
	private Scene bikeModel = null;
	private Scene driverModel = null;
	private Scene driverHandsModel = null;

	static
	{
		bikeMeshes = new PolygonObjectSetHolder[setCount];
		driverMeshes = new PolygonObjectSetHolder[setCount];
		driverHandMeshes = new PolygonObjectSetHolder[setCount];

		for (int i = 0; i < setCount; i++)
		{
			// Files are numbered from one: index 0 maps to bike_01.lwo, driver_01.lwo and
			// driverhands_01.lwo.
			int setNumber = i + 1;
			String objectBaseName = "Content/objects/";
			bikeMeshes[i] = (PolygonObjectSetHolder)new PolygonObjectSetHolder(objectBaseName + "bike_0" + setNumber + ".lwo").unregister();
			driverMeshes[i] = (PolygonObjectSetHolder)new PolygonObjectSetHolder(objectBaseName + "driver_0" + setNumber + ".lwo").unregister();
			driverHandMeshes[i] = (PolygonObjectSetHolder)new PolygonObjectSetHolder(objectBaseName + "driverhands_0" + setNumber + ".lwo").unregister();
		}
	}

	/////////////
	// Physics //
	/////////////
	private Spring frameShape = new Spring(38.541f, 0.3f, 0.35f);
	/**
	 * Both frame springs link each wheel to its hub in update, so they act together on the same
	 * pairs.
	 */
	private Spring frameShapeAlt = new Spring(30.541f, 0.1f, 0.45f);
	private Spring backShape = new Spring(35, 0.72f);
	private Spring seatShape = new Spring(33.541f, 0.72f);
	private Spring midShape = new Spring(40, 0.72f);
	private Spring frontShape = new Spring(30, 0.72f);
	private Spring armShape = new Spring(20, 0.72f);
	/**
	 * legShape, legShapeAlt, headShape, footShape and footShapeAlt are registered with the
	 * balancer in the constructor, so the values given here are only starting values.
	 */
	private Spring legShape = new Spring(50, 0.55f);
	private Spring legShapeAlt = new Spring(50, 0.55f);
	private Spring footShape = new Spring(41.231f, 0.55f);
	private Spring footShapeAlt = new Spring(41.231f, 0.55f);
	private Spring tankShape = new Spring(20, 0.7f);
	private Spring headShape = new Spring(60, 0.2f);
	private Spring hipShape = new Spring(40, 0.7f);
	private Spring wheelShape = new Spring(30, 0.05f);
	private Spring neutralShape = new Spring(0, 0.55f);

	/**
	 * Array lengths come from WHEEL_COUNT and BODY_PART_COUNT; these static fields are set when
	 * the class loads, before any instance field initializer runs.
	 */
	private AngularParticle[] wheels = new AngularParticle[WHEEL_COUNT];
	private Particle[] bodyParts = new Particle[BODY_PART_COUNT];

	private static int REAR_WHEEL = 0;
	private static int FRONT_WHEEL = 1;
	private static int WHEEL_COUNT = 2;

	/**
	 * Indices into bodyParts; they also pick the column of the radius table in buildBody, where
	 * the two wheel radii follow in columns 7 and 8.
	 */
	private static int CHASSIS = 0;
	private static int REAR_HUB = 1;
	private static int FRONT_HUB = 2;
	private static int HIP_PART = 3;
	private static int KNEE_PART = 4;
	private static int TORSO = 5;
	private static int HEAD_PART = 6;
	/**
	 * REAR_ARM and FRONT_ARM shadow CHASSIS and REAR_HUB while riding, because update copies those
	 * parts into them each step; once crashed the copying stops and they move freely, carrying the
	 * rider's springs.
	 */
	private static int REAR_ARM = 7;
	private static int FRONT_ARM = 8;
	private static int BODY_PART_COUNT = 9;

	/////////////////
	// Interaction //
	/////////////////
	public TrackLevel track = null;
	private PadManager session = null;
	private ContactSolver collisionDetector = null;
	/**
	 * Holds a value in the 0..1 range set in the constructor; update tests for exactly 0 and
	 * exactly 1 before allowing a tilt push.
	 */
	private Tween balancer = null;

	public MouseState mouseHandler = null;
	public KeyStateTracker keyHandler = null;
	/**
	 * leftThrottle is pushed by the left/right keys and drives or brakes the wheel; rightThrottle
	 * is pushed by down/up and shifts the balancer.
	 */
	public Damper leftThrottle = new Damper(0.25f, 0.6f, 0.01f);
	public Damper rightThrottle = new Damper(0.6f, 0.35f, 0.01f);

	public int checkpointIndex = 0;
	public int setIndex = 0;

	public boolean crashed = false;
	private int crashTimer = 0;
	/**
	 * Counts update calls: a crash respawns the body once crashTimer exceeds this, so after 101
	 * crashed updates.
	 */
	private final int crashLimit = 100;
	private int idleTimer = 0;
	private final int resetDelay = 100;
	/**
	 * Counts updates since the last playCrowd call; update increments it and playCrowd resets it.
	 */
	private int soundCooldown = 0;
	/**
	 * Set only by canFinish when jump is held; read by hasFinished.
	 */
	private boolean finished = false;

	/**
	 * These arrays are static and reassigned by every loadAssets call, so all instances play
	 * through the arrays of the most recently loaded set.
	 */
	public static SoundArray idleSounds = null;
	public static SoundArray motorSounds = null;
	public static SoundArray thudSounds = null;
	public static SoundArray fxSounds = null;
	public static SoundArray crowdSounds = null;

	///////////
	// Build //
	///////////
	public BikeSet(TrackLevel track, PadManager session, int setIndex, Forces addToForces)
	{
		this.track = track;
		this.session = session;
		this.checkpointIndex = 0;
		this.setIndex = setIndex;

		// The contact solver queries this track for wheel contacts, ground tests and the
		// resolution of body parts.
		collisionDetector = new ContactSolver(track);
		mouseHandler = new MouseState();
		keyHandler = new KeyStateTracker(KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_SPACE, KeyEvent.VK_ESCAPE);

		// Balance helper
		balancer = new Tween(0.5f);
		// legShape, legShapeAlt and headShape each get two keyframes that split the balancer range
		// at 0.5; footShape and footShapeAlt get one keyframe spanning 0..1.
		balancer.addKeyframe(legShape,    0.0f, 0.5f,  37, 50);
		balancer.addKeyframe(legShape,    0.5f, 1.0f,  50, 4.721f);
		balancer.addKeyframe(legShapeAlt, 0.0f, 0.5f,  37, 50);
		balancer.addKeyframe(legShapeAlt, 0.5f, 1.0f,  50, 84.721f);
		balancer.addKeyframe(headShape,   0.0f, 0.5f,  40, 60);
		balancer.addKeyframe(headShape,   0.5f, 1.0f,  60, 55);
		balancer.addKeyframe(footShape,   0.0f, 1.0f,  71.231f, 31.231f);
		balancer.addKeyframe(footShapeAlt,0.0f, 1.0f,  21.231f, 61.231f);
		balancer.setRange(0.0f, 1.0f);

		// The body starts at checkpoint 0; respawns in update reuse buildBody with the current
		// checkpoint.
		buildBody(checkpointIndex, addToForces);
	}

	/**
	 * Creates fresh particles registered with addToForces, placed by fixed offsets around a point
	 * 50 less in y than the track edge at the checkpoint's x. It also resets the balancer and the
	 * crash state, which is how update respawns the bike.
	 */
	private void buildBody(int checkpointIndex, Forces addToForces)
	{
		int startX = track.edgePoint(checkpointIndex).index;
		Vector2 bikeCenter = new Vector2(startX, track.edgeIndexAt(startX) - 50);

		// One row per set index, columns in bodyParts order (indices 0..6) followed by the rear
		// and front wheel; rows are picked by setIndex, so every set used needs a row.
		float[][] radiuses = new float[][]{
			{5.5f, 1.2f, 1.2f, 0.5f, 0.5f, 2.5f, 1.5f, 2.0f,   5.5f},
			{5.0f, 1.0f, 1.0f, 0.5f, 0.5f, 2.7f, 1.25f, 1.8f,  5.5f},
			{6.0f, 1.3f, 1.3f, 0.5f, 0.5f, 2.5f, 1.5f, 2.2f,   6.0f},
			{6.5f, 1.5f, 1.5f, 0.5f, 0.5f, 3.0f, 1.75f, 2.5f,  6.2f},
			{7.5f, 1.9f, 1.9f, 0.5f, 0.5f, 3.5f, 1.95f, 3.5f,  6.5f},
			{5.2f, 1.2f, 1.2f, 0.5f, 0.5f, 2.7f, 1.4f, 1.9f,   5.3f},
			{3.5f, 0.8f, 0.8f, 0.3f, 0.3f, 2.0f, 0.6f, 1.9f,   4.0f},
			{5.0f, 0.8f, 0.8f, 0.5f, 0.5f, 3.0f, 1.0f, 3.5f,   6.0f},
		};

		bodyParts[CHASSIS] = new Particle(addToForces, bikeCenter, new Vector2(0, 0), radiuses[setIndex][0], 0.0f);
		bodyParts[REAR_HUB] = new Particle(addToForces, new Vector2(bikeCenter.x + 20.0f, bikeCenter.y - 30), new Vector2(0, 0), radiuses[setIndex][1], 0.0f);
		bodyParts[FRONT_HUB] = new Particle(addToForces, new Vector2(bikeCenter.x - 20.0f, bikeCenter.y - 30), new Vector2(0, 0), radiuses[setIndex][2], 0.0f);
		bodyParts[HIP_PART] = new Particle(addToForces, new Vector2(bikeCenter.x + 40.0f, bikeCenter.y - 30), new Vector2(0, 0), radiuses[setIndex][3], 0.0f);
		bodyParts[KNEE_PART] = new Particle(addToForces, new Vector2(bikeCenter.x - 40.0f, bikeCenter.y - 30), new Vector2(0, 0), radiuses[setIndex][4], 0.0f);
		bodyParts[TORSO] = new Particle(addToForces, new Vector2(bikeCenter.x, bikeCenter.y - 60.0f), new Vector2(0, 0), radiuses[setIndex][5], 0.0f);
		bodyParts[HEAD_PART] = new Particle(addToForces, new Vector2(bikeCenter.x, bikeCenter.y - 40.0f), new Vector2(0, 0), radiuses[setIndex][6], 0.0f);
		// The arm particles start as copies of the chassis and rear hub, matching the per-update
		// copying done while not crashed.
		bodyParts[REAR_ARM] = new Particle(addToForces);
		bodyParts[REAR_ARM].copyFrom(bodyParts[CHASSIS]);
		bodyParts[FRONT_ARM] = new Particle(addToForces);
		bodyParts[FRONT_ARM].copyFrom(bodyParts[REAR_HUB]);
		wheels[REAR_WHEEL] = new AngularParticle(addToForces, new Vector2(bikeCenter.x + 35.0f, bikeCenter.y), new Vector2(0, 0), radiuses[setIndex][7], 0.0f, 20.0f);
		wheels[FRONT_WHEEL] = new AngularParticle(addToForces, new Vector2(bikeCenter.x - 35.0f, bikeCenter.y), new Vector2(0, 0), radiuses[setIndex][8], 0.0f, 20.0f);

		// Puts the balancer back at 0.5, the midpoint where the two keyframe segments meet.
		balancer.value = 0.5f;

		crashed = false;
		crashTimer = 0;
	}

	public void loadAssets(HolderLoader loader)
	{
		// Only the bike holder is tested; its loaded set stands for all three holders of this set,
		// so a later instance of the same set skips loading.
		if (bikeMeshes[setIndex].polygonObjectSet == null)
		{
			try
			{
				loader.loadHolder(bikeMeshes[setIndex]);
				loader.loadHolder(driverMeshes[setIndex]);
				loader.loadHolder(driverHandMeshes[setIndex]);
			}
			catch (Exception e)
			{
				// A failed load is only printed; the models assigned below then come from whatever
				// the holders contain.
				System.out.println("Bike set loading interrupted: " + setIndex);
			}
		}

		bikeModel = bikeMeshes[setIndex].polygonObjectSet;
		driverModel = driverMeshes[setIndex].polygonObjectSet;
		driverHandsModel = driverHandMeshes[setIndex].polygonObjectSet;

		// Sound folders use the zero-based setIndex, unlike the one-based mesh file names.
		String engineIdleSoundName = "Content/sounds/bike" + setIndex + "/bike_idle_";
		String engineMotorSoundName = "Content/sounds/bike" + setIndex + "/bike_motor_";

		// Same pattern as the meshes: an unloaded idle holder triggers loading of both the idle
		// and the motor sounds.
		if (((SoundsHolder)SoundRegistry.getLoadingAsset(engineIdleSoundName)).sounds == null)
		{
			try
			{
				loader.loadHolder(SoundRegistry.getLoadingAsset(engineIdleSoundName));
				loader.loadHolder(SoundRegistry.getLoadingAsset(engineMotorSoundName));
			}
			catch (Exception e)
			{
				System.out.println("Bike sounds loading interrupted: " + setIndex);
			}
		}

		idleSounds = SoundRegistry.getStream(engineIdleSoundName);
		motorSounds = SoundRegistry.getStream(engineMotorSoundName);
		thudSounds = SoundRegistry.getStream("Content/sounds/bike_thud_");
		fxSounds = SoundRegistry.getStream("Content/sounds/bike_fx_");
		crowdSounds = SoundRegistry.getStream("Content/sounds/crowd_");

		// fx sound 0 plays once assets are assigned, unless it is already playing.
		fxSounds.getSound(0).playIfNotPlaying();
	}

	///////////
	// Logic //
	///////////
	public void update(Forces addToForces)
	{
		// Both dampers are pushed every update, before any use, so their values follow the current
		// key state.
		leftThrottle.push(keyHandler.leftHeld, keyHandler.rightHeld);
		rightThrottle.push(keyHandler.downHeld, keyHandler.upHeld);

		// Per-set tables indexed by setIndex; for set 2 a throttle value of 0.5 adds 0.5 × 0.08 =
		// 0.04 to front-wheel spin per update while the spin is below 0.48.
		float[] engineForces = new float[]
			{0.07f, 0.062f, 0.08f, 0.09f, 0.085f, 0.085f, 0.07f, 0.09f};

		float[] maxWheelSpeeds = new float[]
			{0.4f, 0.4f, 0.48f, 0.47f, 0.55f, 0.48f, 0.4f, 0.55f};

		float[] frictionFactors = new float[]
			{0.1f, 0.08f, 0.12f, 0.16f, 0.07f, 0.17f, 0.20f, 0.1f, 0.25f};

		// A settled leftThrottle or a crash skips all wheel drive; negative values brake or
		// reverse, positive values drive.
		if (!leftThrottle.isSettled() && !crashed)
		{
			if (leftThrottle.value < 0)
			{
				// Brakes while either wheel spins faster than 0.05 in magnitude: with a value of
				// -0.5 and set 0's friction of 0.1, each wheel gets dampSpin(0.05).
				if (Math.abs(wheels[FRONT_WHEEL].angularVelocity) > 0.05 || Math.abs(wheels[REAR_WHEEL].angularVelocity) > 0.05)
				{
					wheels[FRONT_WHEEL].dampSpin(-leftThrottle.value * frictionFactors[setIndex]);
					wheels[REAR_WHEEL].dampSpin(-leftThrottle.value * frictionFactors[setIndex]);
				}
				else
				{
					// Slowly reverse
					if (wheels[FRONT_WHEEL].angularVelocity > -0.3f)
					{
						// Near standstill the front wheel's spin drops by 0.01 per update and
						// stops dropping once it is at or below -0.3.
						wheels[FRONT_WHEEL].angularVelocity -= 0.01f;
					}
				}
			}
			if (leftThrottle.value > 0)
			{
				// The speed check comes before the add, so spin can end one increment above the
				// set maximum.
				if (wheels[FRONT_WHEEL].angularVelocity < maxWheelSpeeds[setIndex])
				{
					wheels[FRONT_WHEEL].angularVelocity += leftThrottle.value * engineForces[setIndex];
				}
			}
		}

		// Divisor for the tilt push: the perpendicular of the hub-to-hub vector is divided by 30
		// before being added to the hub velocities.
		float throttleScale = 30.0f;

		if (!rightThrottle.isSettled() && !crashed)
		{
			// A tilt push happens only when the balancer sits exactly at an end of its range with
			// the matching key held; equal and opposite pushes on the two hubs turn the frame
			// without adding net velocity.
			if (balancer.value == 1.0f && keyHandler.downHeld)
			{
				// Push the hubs in opposite directions to tilt the bike
				Vector2 bikeDirection = Vector2.rotated90(Vector2.difference(bodyParts[REAR_HUB].position, bodyParts[FRONT_HUB].position));
				Vector2 driveForce = Vector2.divided(bikeDirection, throttleScale);
				bodyParts[REAR_HUB].velocity = Vector2.sum(bodyParts[REAR_HUB].velocity, driveForce);
				bodyParts[FRONT_HUB].velocity = Vector2.sum(bodyParts[FRONT_HUB].velocity, Vector2.negated(driveForce));
			}
			else if (balancer.value == 0.0f && keyHandler.upHeld)
			{
				// Push the hubs in opposite directions to tilt the bike
				Vector2 bikeDirection = Vector2.rotated90(Vector2.difference(bodyParts[REAR_HUB].position, bodyParts[FRONT_HUB].position));
				Vector2 driveForce = Vector2.divided(bikeDirection, throttleScale);
				// Mirror of the branch above with the signs swapped, so the frame turns the other
				// way.
				bodyParts[REAR_HUB].velocity = Vector2.difference(bodyParts[REAR_HUB].velocity, driveForce);
				bodyParts[FRONT_HUB].velocity = Vector2.difference(bodyParts[FRONT_HUB].velocity, Vector2.negated(driveForce));
			}

			// The 0.045 factor sets how far rightThrottle moves the balancer per update.
			balancer.shift(rightThrottle.value * 0.045f);
		}

		// apply is called every update, whether or not input is active and whether or not the bike
		// has crashed.
		balancer.apply();

		// Checkpoints advance at most one per update, when the front wheel passes the next edge
		// point; a crash freezes progress.
		if (track.isBeyondEdge(checkpointIndex + 1, wheels[FRONT_WHEEL].position.x) && !crashed)
		{
			checkpointIndex++;

			// A 60% chance of the fx cue, never on reaching the final checkpoint.
			if (Math.random() > 0.4 && checkpointIndex < track.edgePointCount() - 1)
			{
				fxSounds.getSound(1).playIfNotPlaying();
			}
		}
		
		// These frame springs act in every state; the rider springs below switch with crashed.
		seatShape.applySpring(bodyParts[CHASSIS], bodyParts[REAR_HUB]);
		seatShape.applySpring(bodyParts[FRONT_HUB], bodyParts[CHASSIS]);
		midShape.applySpring(bodyParts[REAR_HUB],  bodyParts[FRONT_HUB]);
		frontShape.applySpring(wheels[REAR_WHEEL],      bodyParts[HIP_PART]);
		frontShape.applySpring(wheels[FRONT_WHEEL],      bodyParts[KNEE_PART]);
		armShape.applySpring(bodyParts[REAR_HUB],   bodyParts[HIP_PART]);
		armShape.applySpring(bodyParts[FRONT_HUB],   bodyParts[KNEE_PART]);

		// Riding: the rider's springs tie torso, head and limb particles to the chassis.
		if (!crashed)
		{
			hipShape.applySpring(bodyParts[CHASSIS], bodyParts[HEAD_PART]);
			tankShape.applySpring(bodyParts[TORSO], bodyParts[HEAD_PART]);
			headShape.applySpring(bodyParts[TORSO], bodyParts[CHASSIS]);

			legShape.applySpring(bodyParts[HIP_PART], bodyParts[TORSO]);
			legShapeAlt.applySpring(bodyParts[KNEE_PART], bodyParts[TORSO]);
			footShape.applySpring(bodyParts[HIP_PART], bodyParts[HEAD_PART]);
			footShapeAlt.applySpring(bodyParts[KNEE_PART], bodyParts[HEAD_PART]);
		}
		else
		{
			// Crashed: the rider's springs attach to the free arm particles instead of the
			// chassis, so the rider can separate from the bike.
			hipShape.applySpring(bodyParts[REAR_ARM], bodyParts[HEAD_PART]);

			wheelShape.applySpring(bodyParts[FRONT_ARM], bodyParts[TORSO]);
			tankShape.applySpring(bodyParts[TORSO], bodyParts[HEAD_PART]);
			
			headShape.applySpring(bodyParts[TORSO], bodyParts[REAR_ARM]);
			headShape.applySpring(bodyParts[TORSO], bodyParts[FRONT_ARM]);
		}

		if (!crashed)
		{
			// These copies keep REAR_ARM and FRONT_ARM on the chassis and rear hub, so the crashed
			// branch starts from those positions.
			bodyParts[REAR_ARM].copyFrom(bodyParts[CHASSIS]);
			bodyParts[FRONT_ARM].copyFrom(bodyParts[REAR_HUB]);
		}
		
		backShape.applySpring(wheels[REAR_WHEEL], bodyParts[CHASSIS]);
		backShape.applySpring(wheels[FRONT_WHEEL], bodyParts[CHASSIS]);

		frameShape.applySpring(wheels[REAR_WHEEL], bodyParts[REAR_HUB]);
		frameShape.applySpring(wheels[REAR_WHEEL], bodyParts[REAR_HUB]);
		frameShape.applySpring(wheels[REAR_WHEEL], bodyParts[REAR_HUB]);
		frameShape.applySpring(wheels[FRONT_WHEEL], bodyParts[FRONT_HUB]);

		frameShapeAlt.applySpring(wheels[REAR_WHEEL], bodyParts[REAR_HUB]);
		frameShapeAlt.applySpring(wheels[FRONT_WHEEL], bodyParts[FRONT_HUB]);

		// Each particle steps only after all springs of this update have been applied, then is
		// tested against the track.
		for (int i = 0; i < WHEEL_COUNT; i++)
		{
			wheels[i].step();
			// A non-null contact is applied to the wheel and counts as a crowd event, so ongoing
			// ground contact keeps resetting soundCooldown.
			Vector2[] contact = collisionDetector.findContact(wheels[i]);
			if (contact != null)
			{
				collisionDetector.applyContact(wheels[i], contact);
				playCrowd();
			}
		}

		for (int i = 0; i < BODY_PART_COUNT; i++)
		{
			bodyParts[i].step();

			// Hip and knee parts never take ground tests, so they are never resolved against the
			// track.
			if (i != HIP_PART && i != KNEE_PART)
			{
				if (collisionDetector.isUnderground(bodyParts[i]))
				{
					// Chassis and REAR_ARM touching the ground are resolved without a crash; any
					// other tested part triggers one.
					if (i != CHASSIS && i != REAR_ARM)
					{
						if (!crashed)
						{
							crashed = true;
							// The first impact starts the rewind pad, plays a full thud (100
							// passes playThud's 2.0 floor) and, 20% of the time, crowd sound 1.
							session.rewindPad.start(5, false);
							playThud(100);

							if (Math.random() > 0.8)
							{
								crowdSounds.getSound(1).playOnce();
							}
						}
						else
						{
							// Already crashed: the thud follows the remaining impact speed
							double residualSpeed = bodyParts[i].residualSpeed(track.pointAt(bodyParts[i].position.x));
							// After the crash, later impacts pass their residual speed, so slow
							// contacts under 2.0 stay silent.
							playThud(residualSpeed);
						}
					}

					playCrowd();
					collisionDetector.resolve(bodyParts[i]);
				}
			}
		}

		// The chassis ending up more than 150 units past the track edge in +y also counts as a
		// crash, starting the rewind pad with true instead of false as its second argument.
		if (bodyParts[0].position.y > track.edgeIndexAt(bodyParts[0].position.x) + 150)
		{
			if (!crashed)
			{
				session.rewindPad.start(5, true);
				playThud(100);

				if (Math.random() > 0.8)
				{
					crowdSounds.getSound(1).playOnce();
				}
			}

			crashed = true;
		}

		if (crashed)
		{
			// crashTimer counts only crashed updates; buildBody clears crashed and the timer, so
			// the body respawns at the last checkpoint reached.
			crashTimer++;
			
			if (crashTimer > crashLimit)
			{
				buildBody(checkpointIndex, addToForces);
			}
		}

		// The engine sound and the cooldown run every update, crashed or not.
		updateEngineSound();
		soundCooldown++;
	}

	/**
	 * Plays crowd sound 2 only when more than 80 updates passed since the previous call; every
	 * call resets the count, so contacts at updates 0 and 81 give one sound at 81, while contact
	 * on every update stays silent.
	 */
	private void playCrowd()
	{
		// Don't put up with pile-up crowd sound frenzy
		if (soundCooldown > 80)
		{
			crowdSounds.getSound(2).playOnce();
		}

		soundCooldown = 0;
	}

	/**
	 * Stage 0 means idle; stages 1 to 4 mean motor sound stage - 1 is the current one.
	 */
	private int motorStage = 0;
	private void updateEngineSound()
	{
		// The idle branch runs when the throttle is not pushing forward, is settled, or the bike
		// has crashed.
		if (leftThrottle.value <= 0 || leftThrottle.isSettled() || crashed)
		{
			if (!idleSounds.getSound(0).isPlaying() && !idleSounds.getSound(1).isPlaying())
			{
				// Picks idle sound 0 or 1 at random, only when neither is playing, so those two
				// never overlap.
				idleSounds.getSound(Math.min((int)(Math.random() * 2), 1)).playOnce();
			}

			// About 1% of idle updates add idle sound 2.
			if (Math.random() > 0.99)
			{
				idleSounds.getSound(2).playOnce();
			}

			// Leaving drive stops the current motor sound and returns the ladder to stage 0.
			if (motorStage != 0)
			{
				motorSounds.getSound(motorStage - 1).stop();
				motorStage = 0;
			}
		}
		else
		{
			if (idleSounds.getSound(0).isPlaying())
			{
				idleSounds.getSound(0).stop();
			}
			if (idleSounds.getSound(1).isPlaying())
			{
				idleSounds.getSound(1).stop();
			}

			// The first drive update starts motor sound 0; later ones advance when the current
			// sound passes position 90 or stops: sound 0, then 1, 2 and 3, after which sound 3 is
			// replayed each time.
			if (motorStage == 0)
			{
				motorSounds.getSound(0).playOnce();
				motorStage++;
			}
			else
			{
				if (motorSounds.getSound(motorStage - 1).getPosition() > 90 || !motorSounds.getSound(motorStage - 1).isPlaying())
				{
					if (motorStage < 4)
					{
						motorSounds.getSound(motorStage).playOnce();
						motorStage++;
					}
					else
					{
						motorSounds.getSound(motorStage - 1).playOnce();
					}
				}
			}
		}
	}

	/**
	 * Impacts below 2.0 are silent; otherwise one of the three thuds plays at random, only when
	 * none of them is playing.
	 */
	private void playThud(double impactSpeed)
	{
		if (impactSpeed < 2.0)
		{
			return;
		}

		if (!thudSounds.getSound(0).isPlaying() && !thudSounds.getSound(1).isPlaying() && !thudSounds.getSound(2).isPlaying())
		{
			thudSounds.getSound(Math.min((int)(Math.random() * 3), 2)).playOnce();
		}
	}

	///////////////
	// Utilities //
	///////////////
	public Vector2 getCenter()
	{
		// Mean of the rear wheel, front wheel, torso and head positions: wheels at (0,0) and
		// (40,0), torso (20,-30) and head (20,-50) give (20,-20).
		return Vector2.divided(Vector2.sum(
			Vector2.sum(
			Vector2.sum(
			Vector2.sum(
				new Vector2(0, 0),
				wheels[0].position), wheels[1].position), bodyParts[TORSO].position), bodyParts[HEAD_PART].position), 4f);
	}

	public boolean canFinish()
	{
		// A normal finish needs the last checkpoint reached and no crash.
		boolean finishAllowed = checkpointIndex >= track.edgePointCount() - 1 && !crashed;

		if (BikeSet.debugSkip && keyHandler.fireHeld)
		{
			finishAllowed = true;
		}

		// Jump forces a finish and latches finished, which hasFinished reports; the debug skip
		// does not set finished.
		if (keyHandler.jumpHeld)
		{
			finishAllowed = true;
			finished = true;
		}

		return finishAllowed;
	}

	///////////////////
	// Visualization //
	///////////////////
	private Matrix33 wheelSensor(int wheelIndex, OffscreenRenderer window)
	{
		// Starts from identity, adds the wheel's angle, then places the result at the wheel
		// position on the window surface.
		return addMapped(addAngle(new Identity33(), wheels[wheelIndex]), wheels[wheelIndex].position, window.surface);
	}

	private Matrix33 frameSensor(OffscreenRenderer window)
	{
		return addMapped(addDirection(new Identity33(), bodyParts[REAR_HUB].position, bodyParts[FRONT_HUB].position), bodyParts[CHASSIS].position, window.surface);
	}

	private Matrix33 backWheelSensor(OffscreenRenderer window)
	{
		// Oriented along chassis-to-front-wheel and placed at the front wheel; drawBike uses it
		// for the front wheel link.
		return addMapped(addDirection(new Identity33(), bodyParts[CHASSIS].position, wheels[FRONT_WHEEL].position), wheels[FRONT_WHEEL].position, window.surface);
	}

	private Matrix33 frontWheelSensor(OffscreenRenderer window)
	{
		// Oriented along rear-hub-to-rear-wheel and placed at the rear wheel; drawBike uses it for
		// the rear wheel link.
		return addMapped(addDirection(new Identity33(), bodyParts[REAR_HUB].position, wheels[REAR_WHEEL].position), wheels[REAR_WHEEL].position, window.surface);
	}

	private Matrix33 headSensor(OffscreenRenderer window)
	{
		// Anchored at REAR_ARM, so the head follows the chassis while riding and the free arm
		// particle after a crash.
		return addMapped(addDirection(new Identity33(), bodyParts[HEAD_PART].position, bodyParts[REAR_ARM].position), bodyParts[REAR_ARM].position, window.surface);
	}

	private Matrix33 torsoSensor(OffscreenRenderer window)
	{
		return addMapped(addDirection(new Identity33(), bodyParts[TORSO].position, bodyParts[HEAD_PART].position), bodyParts[HEAD_PART].position, window.surface);
	}

	private Matrix33 armSensor(OffscreenRenderer window)
	{
		Identity33 neutralTransform = new Identity33();

		// Looks 300 units ahead of the torso in x and takes the track height there.
		float foresight = 300;
		float foreX = bodyParts[TORSO].position.x + foresight;
		float foreY = track.edgeIndexAt(foreX);
		Vector2 horizontalVector = Vector2.difference(bodyParts[TORSO].position, bodyParts[HEAD_PART].position);
		Vector2 verticalVector = new Rotation33(1.5707964f).transform(Vector2.difference(bodyParts[TORSO].position, new Vector2(foreX, foreY)));
		// The dot product of unit vectors lies in -1..1, so ratio lies in 0..0.25: same direction
		// gives 0.25, opposite gives 0, and the blend below always leans toward horizontalVector.
		float ratio = (Vector2.dot(Vector2.normalized(horizontalVector), Vector2.normalized(verticalVector)) + 1.0f) / 8.0f;
		Vector2 maxArmDirection = Vector2.sum(Vector2.scaled(verticalVector, ratio), Vector2.scaled(horizontalVector, 1.0f - ratio));
		float armAngle = angleOf(maxArmDirection);

		// Only the rotation from the blended direction and the torso position make up the arm
		// transform.
		return addMapped(Matrix33.multiply(new Rotation33(armAngle), neutralTransform), bodyParts[TORSO].position, window.surface);
	}

	private Mesh2 legTarget(OffscreenRenderer window)
	{
		Identity33 neutralTransform = new Identity33();

		// The target is the rear hub moved by a quarter of the vector from the rear wheel to
		// FRONT_ARM.
		Vector2 targetPoint = Vector2.sum(bodyParts[REAR_HUB].position, Vector2.divided(Vector2.difference(bodyParts[FRONT_ARM].position, wheels[REAR_WHEEL].position), 4));
		Matrix33 transform = addMapped(addDirection(neutralTransform, bodyParts[TORSO].position, targetPoint), bodyParts[TORSO].position, window.surface);

		// The torso-to-target distance, passed to clampRatio with bounds 18 and 30, sets the blend
		// between hand meshes 0 and 1.
		return MeshInterpolator.interpolate(driverHandsModel.getMesh(0), driverHandsModel.getMesh(1), clampRatio(Vector2.difference(targetPoint, bodyParts[TORSO].position).length(), 18, 30)).transform(transform);
	}

	public void drawBike(OffscreenRenderer into)
	{
		// Each part follows the same path: a mesh from the set's model, placed by its sensor,
		// shaded by transformView, and drawn onto the renderer's image in this sequence.
		Mesh2 transformedMesh;

		// Rear wheel
		transformedMesh = bikeModel.getMesh(0).transform(wheelSensor(0, into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Front wheel
		transformedMesh = bikeModel.getMesh(1).transform(wheelSensor(1, into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Rear wheel link
		transformedMesh = bikeModel.getMesh(2).transform(frontWheelSensor(into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Front wheel link
		transformedMesh = bikeModel.getMesh(3).transform(backWheelSensor(into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Frame
		transformedMesh = bikeModel.getMesh(4).transform(frameSensor(into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Torso
		transformedMesh = driverModel.getMesh(2).transform(torsoSensor(into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Head
		transformedMesh = driverModel.getMesh(0).transform(headSensor(into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Arm
		transformedMesh = driverModel.getMesh(3).transform(armSensor(into));
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());

		// Hands
		transformedMesh = legTarget(into);
		transformedMesh = transformView(into, transformedMesh);
	    transformedMesh.draw(into.getImage());
	}

	public Mesh2 transformView(OffscreenRenderer window, Mesh2 source)
	{
		// Shades with the track lightmap, passing the screen position of the world origin as the
		// offset.
		return MeshShader.shadeAll(source, track.lightmap, new Vector2(window.surface.screenX(0.0f), window.surface.screenY(0.0f)), 1.0f, true);
	}

	protected void finalize() throws Throwable
	{
		// crowdSounds is static, so this stops crowd sound 0 for every instance sharing the array.
		crowdSounds.getSound(0).stop();
	}

	///////////////
	// Interface //
	///////////////
	public void attachInput(Component toComponent)
	{
		// Registers the same handlers for mouse, motion and keys, and detachInput removes them;
		// update reads keyHandler, so key input only reaches it while attached.
		toComponent.addMouseListener(mouseHandler);
		toComponent.addMouseMotionListener(mouseHandler);
		toComponent.addKeyListener(keyHandler);
	}

	public void detachInput(Component fromComponent)
	{
		fromComponent.removeMouseListener(mouseHandler);
		fromComponent.removeMouseMotionListener(mouseHandler);
		fromComponent.removeKeyListener(keyHandler);
	}

	public boolean hasFinished()
	{
		return finished;
	}
}
