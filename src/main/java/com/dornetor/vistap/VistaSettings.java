/*
 * Configuration loader that copies its settings into static fields of other engine classes. The
 * constructor only delegates to ConfigLoader; loadSetups must be called afterwards, and
 * VistaRunner does so once logging is set up. The call sets the polling, video texture, font,
 * slider, HUD, O3, audio and model texture settings in one pass.
 */
package com.dornetor.vistap;

import com.dornetor.theatre3.audiosystem.AudioSettingsLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.LwoParser;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.o3.scene.BitmapFont;
import com.dornetor.theatre3.o3.scene.Slider;
import com.dornetor.vistap.mirror.CharacterHud;
import com.dornetor.vistap.mirror.ChromaKeyVideo;
import com.dornetor.vistap.rank.Rider;
import com.dornetor.vistap.sms.PollingMaster;

import java.awt.Component;

public class VistaSettings extends ConfigLoader
{
	public VistaSettings(String gameName, Component component)
	{
		super(gameName, component);
	}

	/** Loads VistaP setups. */
	public void loadSetups(Component component)
	{
		Log.info("Loading VistaP setups:");

		PollingMaster.configure(this, component);
		ChromaKeyVideo.videoTextureImpl = this.getInt("VIDEO_TEXTURE_IMPL", 0); 
		// Key names differ from the fields they set; for example, sendScores sets
		// Rider.highlighted, so trace a setting by its key rather than its field.
		Rider.highlighted = this.getBoolean("sendScores", true);
		BitmapFont.splitVariants = this.getBoolean("CREATE_NEW_FONT_FOR_EACH_TEXT", false);
		BitmapFont.useTextureFont = this.getBoolean("CREATE_NEW_FONT_WITH_WORDS", false);
		Slider.count = this.getInt("TEXT_ALIGN", 0);
		CharacterHud.displayDuration = this.getFloat("SHOW_POINTS_WITH_PREFIX_TIME", 60.0f);
		
		// Load O3 defaults
		O3Settings.applySetup(this);

		// Load audio defaults
		AudioSettingsLoader.loadSettings(this);

		// Texture prefix for models
		LwoParser.setTexturePath(this.getString("TEXTURE_FILE_PREFIX", ""));
	}
}
