/*
 * Shows a rider's name, a points line and an optional rank item as an overlay that faces the
 * camera. The switch node holds one child, a camera wrapper around the given scene root, and
 * selects it. The constructors either look up existing text leaves in the root or build them from
 * a font and models. setPointsText writes the text and restarts a timer; reset advances that timer
 * by the scale last passed to update and clears the text after displayDuration. The animate, enter
 * and step overrides do nothing, so those steps run only through refreshHud.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.o3.scene.BitmapFont;
import com.dornetor.theatre3.o3.scene.Slider;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.engine.scene.node.CameraNode;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.EmitterEffect;
import com.dornetor.theatre3.engine.scene.node.SceneNode;
import com.dornetor.theatre3.engine.scene.node.SwitchNode;
import com.dornetor.theatre3.engine.scene.node.WrapperNode;
import com.dornetor.theatre3.engine.scene.node.visit.NodeLookup;
import com.dornetor.vistap.rank.RankTable;
import com.dornetor.vistap.rank.Rider;

public class CharacterHud extends SwitchNode {

	private Rider characterData = null;

	public EmitterEffect nameText = null;

	public EmitterEffect pointsText = null;

	public EffectNode rankLeaf = null;

	/**
	 * Time accumulated since the points text was last set; each reset call adds scale to it.
	 */
	private float elapsed = 0;

	private float scale = 1f;

	/**
	 * True while a non-empty points text is shown, so reset clears the text only once.
	 */
	private boolean textVisible = false;

	private boolean hidden = false;

	/**
	 * Shared limit for elapsed: with a scale of 1 per reset a points text stays for 30 resets, and
	 * with 0.5 for 60.
	 */
	public static float displayDuration = 30f;

	public CharacterHud(Camera camera, Rider data, SceneNode root, boolean hidden) {

		super("CharacterHudRoot", true);

		this.characterData = data;

		this.hidden = hidden;

		if (hidden) {

			setDisabled(true);

		}

		nameText = (EmitterEffect) NodeLookup.findLeaf(root, "text name");

		pointsText = (EmitterEffect) NodeLookup.findLeaf(root, "text points");

		// The rank leaf exists only when the rider has ranks, and setPointsText repeats this check
		// before touching it.
		if (data.hasRanks()) {

			rankLeaf = new EffectNode("rankLeaf");

			rankLeaf.setEffect(data.getRankedItem(RankTable.RANK_BY_NONE));

			NodeLookup.findTransform(root, "rank").setChild(rankLeaf);

		}

		WrapperNode centeringNode = new CameraNode("billboarder", camera, 1f);

		centeringNode.setChild(root);

		addChild(centeringNode);

		selectChild(0);

		updateName();

		setPointsText("");

	}

	public CharacterHud(Camera camera, Rider data, SceneNode root, BitmapFont font,
			Model nameModel, Model pointModel, float scale, boolean hidden) {

		super("CharacterHudRoot");

		this.characterData = data;

		Slider nameIcon = new Slider(font, nameModel);

		nameText = new EmitterEffect(font, nameIcon);

		Slider pointIcon = new Slider(font, pointModel);

		pointsText = new EmitterEffect(font, pointIcon);

		if (data.hasRanks()) {

			rankLeaf = new EffectNode("rankLeaf");

			rankLeaf.setEffect(data.getRankedItem(RankTable.RANK_BY_NONE));

			NodeLookup.findTransform(root, "rank").setChild(rankLeaf);

		}

		this.hidden = hidden;

		if (hidden) {

			setDisabled(true);

		}

		EffectNode nameEffect = new EffectNode("nameLeaf", nameText);

		EffectNode pointsEffect = new EffectNode("pointLeaf", pointsText);

		// Unlike the other constructor, the new text effects are hung under the root's name and
		// points transforms.
		NodeLookup.findTransform(root, "name").setChild(nameEffect);

		NodeLookup.findTransform(root, "points").setChild(pointsEffect);

		WrapperNode centeringNode = new CameraNode("billboarder", camera, scale);

		centeringNode.setChild(root);

		addChild(centeringNode);

		selectChild(0);

		updateName();

		setPointsText("");

	}

	public void updateName() {

		nameText.configure(characterData.getDisplayName(), false, false, 0f);

	}

	public void setPointsText(String text) {

		// The rider's back time is appended truncated to an int, so the text "Lap " with 12.7
		// gives "Lap 12".
		pointsText.configure(text + (int) characterData.getBackTime(), false, false, 0f);

		textVisible = !text.equals("");

		if (HudSettings.enabled) {

			refreshHud();

		}

		elapsed = 0f;

		if (characterData.hasRanks()) {

			rankLeaf.setEffect(characterData.getRankedItem(RankTable.RANK_BY_NONE));

		}

	}

	public void refreshHud() {

		selectChild(0);

		// Calls the parent's versions directly because this class's enter, animate and step
		// overrides are empty.
		super.enter();

		super.animate(0f);

		super.step();

	}

	public boolean isReady() {

		// A hidden HUD never reports ready, whatever the parent node says.
		if (hidden) {

			return false;

		} else {

			return super.isReady();

		}

	}

	public void reset() {

		elapsed += scale;

		if (textVisible && elapsed >= displayDuration) {

			textVisible = false;

			setPointsText("");

		}

		super.reset();

	}

	public void animate(float elapsed) {

	}

	public void enter() {

	}

	public void step() {

	}

	public void update(float scale) {

		this.scale = scale;

		super.update(scale);

	}

}
