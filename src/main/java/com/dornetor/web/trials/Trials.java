/*
 * Sets up the trials game: the constructor loads the shared settings, and setUpApplication enables
 * game components, registers and preloads sounds, loads every registered holder behind a progress
 * bar and finally installs the menu flow that drives the game. Bike engine sounds are registered
 * after holder loading, once per bike set, with a configured volume multiplier.
 */
package com.dornetor.web.trials;

import com.dornetor.theatre3.audiosystem.SoundSystem;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.HolderRegistry;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.vistap.ProgressBarRenderer;
import com.dornetor.vistap.SoundRegistry;
import com.dornetor.vistap.runner.BaseVistaRunner;
import com.dornetor.web.trials.track.RaceScreen;
import com.dornetor.web.trials.bike.BikeSet;
import com.dornetor.web.trials.bike.ManagerActor;
import com.dornetor.web.trials.bike.TrackLevel;
import com.dornetor.web.trials.infopad.BasePad;

import java.awt.Color;
import java.awt.Container;

public class Trials extends BaseVistaRunner {
	public static ConfigLoader settings = null;
	
	public Trials(Container container) {
		super(container);
		// TrialsMenuFlow reads this field in its static initializers, so that class must not be
		// touched before this assignment.
		settings = new ConfigLoader("trials.properties", container);
	}
	
	public void setUpApplication() {
		TrialsMenuFlow.soundEnabled = true;
		BikeSet.active = true;
		ManagerActor.enabled = true;
		BasePad.padsEnabled = true;
		RaceScreen.enabled = true;
		TrackLevel.enabled = true;
		
		SoundRegistry.addSound(2, "Content/sounds/bike_fx_", ".wav");
		SoundRegistry.addSound(3, "Content/sounds/bike_thud_", ".wav");
		SoundRegistry.addSound(3, "Content/sounds/crowd_", ".wav");
		SoundRegistry.addSound(9, "Content/sounds/manager_", ".wav");
		SoundRegistry.addSound(2, "Content/sounds/pad_fx_", ".wav");
		SoundRegistry.addSound(1, "Content/sounds/menufx_", ".wav");
		
		if (!TrialsMenuFlow.gameScreenOnly) {
			SoundRegistry.preloadSound("Content/music/menumusic.mp3");
		}
		
		// The music list is preloaded only when its first entry is not "silence", in any letter
		// case.
		if (!TrackLevel.musicFiles[0].equalsIgnoreCase("silence")) {
			for (int i = 0; i < TrackLevel.musicFiles.length; i++) {
				SoundRegistry.preloadSound(TrackLevel.musicFiles[i]);
			}
		}
		
		// The bar sits 20 pixels in from each side at five sixths of the height: an 800x600
		// container gives position (20, 500) and size 760x8.
		Vector2 unitPosition = new Vector2(20, container.getHeight() *5/6);
		Vector2 unitBarSize = new Vector2(container.getWidth() - 40, 8.0f);
		
		HolderLoader setup = new HolderLoader(getContainer(), new ProgressTracker(new ProgressBarRenderer(getContainer(), "Content/images/loading.jpg", LOADING_COLORS, unitPosition, unitBarSize)));
		
		try {
			setup.loadHolders(HolderRegistry.getHolders());
			
		} catch (InterruptedException ex) {
			// An interrupted load is only printed, and setup carries on.
			ex.printStackTrace(System.out);
		}
		
		float soundMult = Trials.settings.getFloat("BIKE_SOUNDS_VOLUME_MULTIPLY", 1.0f);
		
		for (int i = 0; i < BikeSet.setCount; i++) {
			// Gain is the global volume times the multiplier, e.g. 0.8 with a multiplier of 1.5
			// gives 1.2.
			SoundRegistry.addSoundWithGain(3, "Content/sounds/bike" + i + "/bike_idle_", ".wav", SoundSystem.soundVolume * soundMult);
			SoundRegistry.addSoundWithGain(4, "Content/sounds/bike" + i + "/bike_motor_", ".wav", SoundSystem.soundVolume * soundMult);
		}
		
		setFlowManager(new TrialsMenuFlow(this, setup));
	}
	
	protected void finishApplication() {
		super.finishApplication();
	}

	private static final Color[] LOADING_COLORS = new Color[] {
		new Color(0.8f, 0.8f, 0.8f),
		new Color(0.6f, 0.6f, 0.6f),
		new Color(0.4f, 0.4f, 0.4f)
	};
}
