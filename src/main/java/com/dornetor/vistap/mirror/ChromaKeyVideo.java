/*
 * Connects a chroma-keyed camera or video input to a named mesh in a scene and lets the keyboard
 * and a settings dialog tune the keyer at run time. Construction reads sizes, placement and keyer
 * values from the config and finds the canvas mesh. It then opens or reuses the video input, marks
 * the mesh material as live with that input, and wraps the canvas node in a placement transform.
 * Key presses change tolerance, keyer mode, spill suppression and placement, and write each change
 * into the shared settings dialog when one exists. Every change ends in applyColorKeySettings,
 * which takes its values from the dialog's config if one is loaded and from the fields otherwise.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.h.settings.ChromaKeySettings;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.xml.XmlSetup;
import com.dornetor.theatre3.loading.config.ui.ConfigManagerFrame;
import com.dornetor.theatre3.loading.holder.VideoList;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.model.Rgba;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.o3.scene.graph.Scene;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.MaterialNode;
import com.dornetor.theatre3.engine.scene.node.SceneNode;
import com.dornetor.theatre3.engine.scene.node.visit.NodeLookup;
import com.dornetor.theatre3.o3.video.VideoInput3D;
import com.dornetor.theatre3.video.VideoInput;
import com.dornetor.theatre3.video.VideoInputFactory;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChromaKeyVideo implements KeyListener, ChangeListener {

	/**
	 * Selects the texture path: 1, 2 and 3 are accepted and any other value makes construction
	 * throw; 3 also rescales the mesh texture coordinates.
	 */
	public static int videoTextureImpl = 1;

	public static boolean showCaptureWindow = false;

	public boolean captureHostImage = false;

	/**
	 * When true, inputs come from videoInputList and are switched by selectVideo instead of a
	 * camera being opened.
	 */
	public static boolean multiVideoMode = false;

	public static VideoList videoInputList = null;

	private static boolean helpShown = false;

	public Vector2 cameraResolution = null;

	public Vector2 textureSize = null;

	public int textureDepth = 0;

	public int captureFramerate = 0;

	public int cameraIndex = 0;

	private boolean softwareColorKey = false;

	private int colorKeyTolerance = 0;

	private int colorKeyerIndex = 0;

	private boolean spillSuppression = false;

	private Frame captureFrame = null;

	private Model renderRoot = null;

	private Mesh videoNode = null;

	private SceneNode programNode = null;

	private Vector2 textureOffset = new Vector2();

	@SuppressWarnings("unused")
	private int frameCounter = 0;

	private Vector4 videoPlace = new Vector4(0, 0, 0, 0);

	private Vector4 videoScale = new Vector4(1, 1, 1, 1);

	/**
	 * Increment for fine placement; once the transform is found it is replaced by the mesh sortKey
	 * divided by 100.
	 */
	private float placeStep = 0.01f;

	private BufferedImage captureImage = null;

	private VideoInput3D videoInput = null;

	private int[] pixelBuffer = null;

	private boolean movementBoosting = false;

	private Vector2 movementBoostAmount = null;

	private ChromaKeySettings movementBooster = null;

	private Vector4 cachedPlace = null;

	private Vector2 cachedOffset = null;

	private Vector4 boostVector = new Vector4();

	/**
	 * Shared by all instances and created once while the settings file exists; only the instance
	 * that created it is registered as its change listener.
	 */
	private static ConfigManagerFrame settingsDialog = null;

	long startTime = 0;

	long lastFrameTime = 0;

	/**
	 * Starts true so the first ignored key press logs a notice and later ones stay silent.
	 */
	private boolean warnedInactive = true;

	public ChromaKeyVideo(ConfigLoader config, Scene scene, String canvasName) {
		initialize(null, config, scene, canvasName);
	}

	/**
	 * Reuses the other instance's open video input instead of opening the camera again, unless
	 * multi video mode is on.
	 */
	public ChromaKeyVideo(ChromaKeyVideo keyVideo, ConfigLoader config, Scene scene, String canvasName) {
		initialize(keyVideo, config, scene, canvasName);
	}

	private void initialize(ChromaKeyVideo keyVideo, ConfigLoader config, Scene scene, String canvasName) {

		// A missing settings file is only logged; the null dialog then makes setSetting fail and
		// applyColorKeySettings fall back to the fields.
		if (settingsDialog == null) {

			String settingsPath = MediaLoader.getMediaFilename("ChromaKeySettings.xml", null);

			if (new File(settingsPath).exists()) {

				settingsDialog = new ConfigManagerFrame(settingsPath);

				settingsDialog.addChangeListener(this);

				settingsDialog.hide();

			} else {

				Log.info("Checked " + settingsPath + " - not found");

			}

		}

		// For the hostimage testing
		captureHostImage = config.getBoolean("CAPTURE_HOST_IMAGE", false);

		textureSize = config.getFontSpec("VIDEO_TEXTURE_RESOLUTION", new Vector2(256, 256));

		cameraResolution = config.getFontSpec("VIDEO_TEXTURE_RESOLUTION", new Vector2(320, 240));

		textureDepth = config.getInt("VIDEO_TEXTURE_DEPTH", 24);

		cameraIndex = config.getInt("VIDEO_TEXTURE_CAMERA_INDEX", 0);

		captureFramerate = config.getInt("CAPTURE_FRAMERATE", 30);

		softwareColorKey = config.getBoolean("SOFTWARE_COLORKEY", false);

		colorKeyTolerance = config.getInt("COLORKEY_ANTIALIAS", 32);

		Vector4 place = config.getColorValue("VIDEO_TEXTURE_PLACE", null);

		if (place != null) {

			Log.info("Setting place for VT: " + place.x + "," + place.y + ","
					+ place.z);

			videoPlace.x = place.x;
			videoPlace.y = place.y;
			videoPlace.z = place.z;

		}

		Vector4 scale = config.getColorValue("VIDEO_TEXTURE_SCALE", null);

		if (scale != null) {

			Log.info("Setting scale for VT: " + scale.x + "," + scale.y + "," + scale.z);

			videoScale.x = scale.x;
			videoScale.y = scale.y;
			videoScale.z = scale.z;

		}

		// Place / scale video texture
		moveVideoPlace(0, 0, 0, false);

		// Without the named mesh nothing is wired, and capturing is turned off so that key presses
		// are ignored.
		renderRoot = findVideoRoot(scene, canvasName);

		if (renderRoot == null) {

			captureHostImage = false;

			return;

		}

		// Prepare to read video
		if (captureHostImage) {

			textureSize = config.getFontSpec("VIDEO_TEXTURE_INTERNAL_RESOLUTION", new Vector2(512, 512));

			// Centres the camera image horizontally and aligns it to the bottom of the larger
			// texture: a 512x512 texture with a 320x240 camera gives an offset of 96, 272.
			textureOffset.x = (textureSize.getIntX() - cameraResolution.getIntX()) / 2;

			textureOffset.y = textureSize.getIntY() - cameraResolution.getIntY();

			colorKeyerIndex = config.getInt("DEFAULT_COLORKEYER_INDEX", 0);

			captureImage = new BufferedImage(textureSize.getIntX(), textureSize.getIntY(), BufferedImage.TYPE_INT_ARGB);

			// This is the image's backing int array, so writes to it change captureImage directly.
			pixelBuffer = ((DataBufferInt) captureImage.getRaster().getDataBuffer()).getData();

			// Optional movement boosting
			movementBoosting = config.getBoolean("VIDEOTEXTURE_MOVEMENT_BOOSTING", false);

			movementBoostAmount = config.getFontSpec("VIDEOTEXTURE_MOVEMENT_BOOSTING_AMOUNT", new Vector2(0, 0));

			if (movementBoosting) {

				movementBooster = new ChromaKeySettings(new Vector2(0, 1), new Vector2(0, 1), new Vector2(0, 1),
						new Vector2(0.9f, 1), 8);

			}

			if (videoTextureImpl == 1 || videoTextureImpl == 2 || videoTextureImpl == 3) {

				try {

					if (!multiVideoMode) {

						if (keyVideo != null) {

							videoInput = keyVideo.videoInput;

						} else {

							// Opens the camera in ARGB at the texture size and applies the keyer
							// settings before playback starts.
							videoInput = (VideoInput3D) VideoInputFactory.openCamera(cameraIndex, "argb",
									textureSize.getIntX(), textureSize.getIntY());

							applyColorKeySettings();

							videoInput.play();
						}

					} else {

						selectVideo(0, false);

					}

				} catch (Exception e) {

					Log.info("Could not initialize videocapturing!");

					e.printStackTrace();

					// Capturing is switched off so later key presses are ignored.
					captureHostImage = false;

				}

			} else {

				throw new RuntimeException("Unsupported video texture implementation");

			}

			// The first material of the canvas mesh is switched to live video from this input, and
			// its caching is turned off.
			renderRoot.getFirstMaterial().live = true;

			renderRoot.getFirstMaterial().videoInput = videoInput;

			renderRoot.getFirstMaterial().setCached(false);

			programNode = scene.graphRoot.find(canvasName);

			videoNode = (Mesh) ((EffectNode) programNode).getEffect();

			if (videoTextureImpl == 3) {

				// Rounds each camera dimension up to a power of two and shrinks the texture
				// coordinates by the used fraction: 320x240 becomes 512x256, giving factors 0.625
				// and 0.9375.
				int cameraXPow = (int) Math.pow(2, Math.ceil(Math.log(cameraResolution.x) / Math.log(2)));

				int cameraYPow = (int) Math.pow(2, Math.ceil(Math.log(cameraResolution.y) / Math.log(2)));

				scaleCoordinates(videoNode, cameraResolution.x / cameraXPow, cameraResolution.y / cameraYPow);

				Log.info("Adjusting videotexture coordinates (" + cameraResolution + " -> " + cameraXPow + "x" + cameraYPow);

			}

			// Derives the transform node name from the canvas name, so "VIDEO_LAYER2" becomes
			// "VIDEO_TRANS".
			String transformName = canvasName.replaceAll("_LAYER\\d*", "_TRANS");

			MaterialNode videoTrans = (MaterialNode) scene.graphRoot.find(transformName);

			if (videoTrans == null) {

				Log.error("Could not find transform (" + transformName + ")");

			} else {

				// Set initial position
				com.dornetor.theatre3.render3d.scene.SceneNode transformValues = new com.dornetor.theatre3.render3d.scene.SceneNode(videoPlace, videoScale);

				// Inserted between the scene's transform node and the canvas node, carrying
				// videoPlace and videoScale.
				MaterialNode videoTransform = new MaterialNode(canvasName + "_PROGTRANS", transformValues);

				// Add to scene
				videoTrans.setChild(videoTransform);

				videoTransform.setChild(programNode);

				// Derive the placement step from the mesh
				placeStep = videoNode.sortKey / 100f;

				// Movement boosting
				if (movementBoosting) {

					// The boost node carries boostVector; it is set as a child of the placement
					// transform, with the canvas node beneath it.
					com.dornetor.theatre3.render3d.scene.SceneNode boost = new com.dornetor.theatre3.render3d.scene.SceneNode(boostVector);

					MaterialNode boostNode = new MaterialNode(canvasName + "_MOVEMENTBOOST", boost);

					videoTransform.setChild(boostNode);

					boostNode.setChild(programNode);

				}

			}

			if (ChromaKeyVideo.showCaptureWindow) {

				captureFrame = new Frame("Video Capture Image");

				captureFrame.setSize(renderRoot.getFirstMaterial().getSize().getIntX(), renderRoot.getFirstMaterial().getSize().getIntY());

				captureFrame.setVisible(true);

			}

		}

		// The key help is logged once per process because helpShown is static.
		if (!helpShown) {

			Log.info("\n Keys for colorKeying: \n");

			Log.info(" [+] or [A] add tolerance value");

			Log.info(" [-] or [D] Substract tolerance value");

			Log.info(" [ENTER] Change Program");

			Log.info(" [SPACE] Capture reference for program");

			Log.info(" [F1] Toggle program specific parameter1 on/off");

			Log.info(" [F2] Toggle program specific parameter2 on/off");

			Log.info("\n\n");

			helpShown = true;

		}

	}

	/**
	 * Rewrites every layer's interleaved u,v pairs in place and reloads the layer. The mapping
	 * uses the unit square as its bounds, so each u becomes u*x and each v becomes (1-v)*y. With x
	 * of 0.625 and y of 0.9375, the pair (1, 0) becomes (0.625, 0.9375).
	 */
	protected void scaleCoordinates(Mesh mesh, float x, float y) {

		float lowestX = Float.MAX_VALUE, lowestY = Float.MAX_VALUE, highestX = Float.MIN_VALUE, highestY = Float.MIN_VALUE;

		for (int layer = 0; layer < mesh.layers.length; layer++) {

			float[] coords = mesh.layers[layer].getData();

			for (int c = 0; c < coords.length - 1; c += 2) {

				if (coords[c] < lowestX) {

					lowestX = coords[c];

				}

				if (coords[c] > highestX) {

					highestX = coords[c];

				}

				if (coords[c + 1] < lowestY) {

					lowestY = coords[c + 1];

				}

				if (coords[c + 1] > highestY) {

					highestY = coords[c + 1];

				}

			}

		}

		highestX = 1;
		highestY = 1;
		lowestX = 0;
		lowestY = 0;

		for (int layer = 0; layer < mesh.layers.length; layer++) {

			float[] coords = mesh.layers[layer].getData();

			// Stepping by two and stopping before the last index keeps c+1 in range when the array
			// length is odd.
			for (int c = 0; c < coords.length - 1; c += 2) {

				Log.infoPartial("From " + coords[c] + "," + coords[c + 1] + " ");

				coords[c] = ((coords[c] - lowestX) / (highestX - lowestX)) * x;

				coords[c + 1] = (1f - ((coords[c + 1] - lowestY) / (highestY - lowestY))) * y;

				Log.info("To " + coords[c] + "," + coords[c + 1] + " ");

				mesh.layers[layer].reload();

			}

		}

	}

	/**
	 * Switch to different video source on multi video mode.
	 *
	 * @param id ID of the new video source.
	 * @param restart If true, starts playing immediately
	 */
	public void selectVideo(int id, boolean restart) {

		if (!multiVideoMode) {

			return;

		}

		// Negative ids fall back to 0 and others wrap around the list, so id 4 with three inputs
		// selects input 1.
		if (id < 0) {

			id = 0;

		} else {

			id %= videoInputList.size();

		}

		// The previous input is stopped before it is replaced, and the new one starts playing only
		// when restart is set.
		if (videoInput != null) {

			videoInput.stop();

		}

		videoInput = (VideoInput3D) videoInputList.get(id);

		if (restart) {

			videoInput.play();

			videoInput.setLoop(true);

		}

		applyColorKeySettings();

		// A size mismatch with the capture image is only reported, not corrected.
		if (videoInput.getWidth() != captureImage.getWidth() || videoInput.getHeight() != captureImage.getHeight()) {

			System.out.println("Video number " + id + " Size is not equal to videotexture size!");

		}

	}

	/**
	 * Looks up the mesh leaf by name and returns its first node, or null if the leaf is not found.
	 */
	private Model findVideoRoot(Scene scene, String nodeName) {

		Mesh foundNode = (Mesh) NodeLookup.findLeaf(scene.graphRoot, nodeName);

		if (foundNode != null) {

			return foundNode.getNodes().getNode(0);

		} else {

			return null;

		}

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void keyPressed(KeyEvent e) {

		if (!captureHostImage) {

			if (warnedInactive) {

				Log.info("Capturing not activated, ignoring keypresses...");

				warnedInactive = false;

			}

			return;

		}

		// Tolerance steps by 2 in either direction, and setTolerance clamps the result.
		if (e.getKeyCode() == KeyEvent.VK_K) {

			if (settingsDialog == null) {

				Log.info("Keyer settings file not found - cannot show configuration GUI");

			} else {

				settingsDialog.setVisible(!settingsDialog.isVisible());

			}

		} else if (e.getKeyCode() == KeyEvent.VK_PLUS || e.getKeyCode() == KeyEvent.VK_A) {

			setTolerance(colorKeyTolerance + 2);

		} else if (e.getKeyCode() == KeyEvent.VK_MINUS || e.getKeyCode() == KeyEvent.VK_D) {

			setTolerance(colorKeyTolerance - 2);

		}

		// With Alt held, Shift moves the image by placeStep; without Shift the same keys change
		// its scale by 0.02.
		if (e.isAltDown()) {

			// Move image around
			if (e.getKeyCode() == KeyEvent.VK_INSERT) {

				moveVideoPlace(-1, 0, 0, e.isShiftDown());

			} else if (e.getKeyCode() == KeyEvent.VK_DELETE) {

				moveVideoPlace(1, 0, 0, e.isShiftDown());

			} else if (e.getKeyCode() == KeyEvent.VK_HOME) {

				moveVideoPlace(0, -1, 0, e.isShiftDown());

			} else if (e.getKeyCode() == KeyEvent.VK_END) {

				moveVideoPlace(0, 1, 0, e.isShiftDown());

			} else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {

				moveVideoPlace(0, 0, -1, e.isShiftDown());

			} else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {

				moveVideoPlace(0, 0, 1, e.isShiftDown());

			}

		}

		if (e.getKeyCode() == KeyEvent.VK_SPACE) {

			// Make the current image a "reference"
			videoInput.makeReferenceImage();

		}

		if (e.getKeyCode() == KeyEvent.VK_F1) {

			// Spill suppression off
			setSpillSuppression(false);

		}

		if (e.getKeyCode() == KeyEvent.VK_F2) {

			// Spill suppression on
			setSpillSuppression(true);

		}

		// Cycles to the next keying mode, wrapping to 0 after the last, and captures a fresh
		// reference image for it.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {

			// Change the colorkeyer mode
			setColorKeyer((colorKeyerIndex + 1) % VideoInput.keyingModes.length);

			videoInput.makeReferenceImage();

			Log.info("COLORKEY MODE: " + VideoInput.keyingModes[colorKeyerIndex]);

		}

		// Runs for every key press while capturing, even for keys that matched no branch.
		applyColorKeySettings();

	}

	/**
	 * Logs both vectors as VIDEO_TEXTURE_PLACE and VIDEO_TEXTURE_SCALE lines, so a call with zero
	 * steps only reports the current values.
	 */
	private void moveVideoPlace(int x, int y, int z, boolean fine) {

		if (fine) {

			videoPlace.x += x * placeStep;

			videoPlace.y += y * placeStep;

			videoPlace.z += z * placeStep;

		} else {

			float scaleStep = 0.02f;

			videoScale.x += x * scaleStep;

			videoScale.y += y * scaleStep;

			videoScale.z += z * scaleStep;

		}

		// Log in config format
		Log.info("VIDEO_TEXTURE_PLACE=" + videoPlace.x + "," + videoPlace.y + "," + videoPlace.z);

		Log.info("VIDEO_TEXTURE_SCALE=" + videoScale.x + "," + videoScale.y + "," + videoScale.z);

	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	protected void setSpillSuppression(boolean suppress) {

		spillSuppression = suppress;

		setSetting("chromakey.COLORKEY_PUSHBUTTON1", spillSuppression + "");

		applyColorKeySettings();

	}

	/**
	 * Clamps to -200..200, so 199 plus one step of 2 becomes 200, then mirrors the value into the
	 * dialog before applying it.
	 */
	protected void setTolerance(int tolerance) {

		this.colorKeyTolerance = tolerance;

		if (colorKeyTolerance < -200) {

			colorKeyTolerance = -200;

		}

		if (colorKeyTolerance > 200) {

			colorKeyTolerance = 200;

		}

		setSetting("chromakey.COLORKEY_ANTIALIAS", colorKeyTolerance + "");

		applyColorKeySettings();

		Log.info("COLORKEY TOLERANCE: " + colorKeyTolerance);

	}

	protected void setColorKeyer(int i) {

		colorKeyerIndex = i % VideoInput.keyingModes.length;

		setSetting("chromakey.DEFAULT_COLORKEYER_INDEX", colorKeyerIndex + "");

		applyColorKeySettings();

	}

	/**
	 * Writes into the dialog's config and repaints the dialog; returns false when there is no
	 * dialog or config, or when the write throws.
	 */
	protected boolean setSetting(String identifier, String value) {

		if (settingsDialog == null || settingsDialog.getConfig() == null) {

			return false;

		}

		try {

			settingsDialog.getConfig().set(identifier, value);

		} catch (Exception e) {

			Log.writeException(e);

			return false;

		}

		settingsDialog.repaint();

		return true;

	}

	/**
	 * Dialog values take priority, so while a config is loaded the field values set by key presses
	 * reach the input only through setSetting.
	 */
	protected void applyColorKeySettings() {

		if (settingsDialog == null || settingsDialog.getConfig() == null) {

			videoInput.setColorKeyer(colorKeyerIndex);

			videoInput.setColorKeyTreshold(colorKeyTolerance);

			videoInput.setColorKeySpillSuppression(spillSuppression);

		} else {

			XmlSetup config = settingsDialog.getConfig();

			int keyer = config.getInt("DEFAULT_COLORKEYER_INDEX", 0);

			videoInput.setColorKeyer(keyer);

			videoInput.setColorKeyTreshold(config.getInt("COLORKEY_ANTIALIAS", 0));

			videoInput.setColorKeySpillSuppression(config.getBoolean("COLORKEY_PUSHBUTTON1", false));

			// Keyer index 5 also receives its extra numbered parameters from the SMOOTHCHROMAKEY
			// entries.
			if (keyer == 5) {

				videoInput.setColorKeyParameter(1, config.getInt("SMOOTHCHROMAKEY_THRESHOLD", 0));

				videoInput.setColorKeyParameter(2, config.getInt("SMOOTHCHROMAKEY_SMOOTHNESS", 0));

				videoInput.setColorKeyParameter(6, config.getInt("SMOOTHCHROMAKEY_YWEIGHT", 0));

				videoInput.setColorKeyParameter(7, config.getInt("SMOOTHCHROMAKEY_SHARPEN", 0));

				videoInput.setColorKeyParameter(4, config.getInt("SMOOTHCHROMAKEY_SPILL", 0));

				// CONTRAST_ALL is a percentage that scales the per-channel contrasts, so 50 with a
				// CONTRAST_R of 80 sends 40.
				float generalContrast = config.getInt("SMOOTHCHROMAKEY_CONTRAST_ALL", 0) / 100f;

				videoInput.setColorKeyParameter(9, (int) (config.getInt("SMOOTHCHROMAKEY_CONTRAST_R", 0) * generalContrast));

				videoInput.setColorKeyParameter(10, (int) (config.getInt("SMOOTHCHROMAKEY_CONTRAST_G", 0) * generalContrast));

				videoInput.setColorKeyParameter(11, (int) (config.getInt("SMOOTHCHROMAKEY_CONTRAST_B", 0) * generalContrast));

				videoInput.setColorKeyParameter(12, config.getInt("SMOOTHCHROMAKEY_BRIGHTNESS_R", 0));

				videoInput.setColorKeyParameter(13, config.getInt("SMOOTHCHROMAKEY_BRIGHTNESS_G", 0));

				videoInput.setColorKeyParameter(14, config.getInt("SMOOTHCHROMAKEY_BRIGHTNESS_B", 0));

				boolean deinterlace = config.getBoolean("SMOOTHCHROMAKEY_DEINTERLACE", true);

				videoInput.setColorKeyParameter(8, deinterlace ? 1 : 0);

				Rgba color = config.getObject("SMOOTHCHROMAKEY_COLOR", Rgba.BLACK);

				// Packs the 0..1 colour components into 0xRRGGBB; for (1, 0.5, 0) that is 255<<16
				// plus 127<<8.
				int packed = ((int) (color.components[0] * 255) << 16) + ((int) (color.components[1] * 255) << 8)
						+ (int) (color.components[2] * 255);

				videoInput.setColorKeyParameter(15, packed);

			}

		}

	}

	/**
	 * Called by the settings dialog when its values change, and re-applies all settings to the
	 * input.
	 */
	public void stateChanged(ChangeEvent e) {

		applyColorKeySettings();

	}

}
