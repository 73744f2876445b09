/*
 * Turns sampled grabdash bone matrices into ModelPart positions and rotations on a humanoid or
 * player model, and undoes them exactly. Before writing anything, applyFrames saves the poses of
 * every part it touches, plus two model fields, in SAVED, which is keyed weakly by model. reset
 * restores that entry and removes it, so each apply needs a matching reset. The rig is loaded
 * lazily and shared by frame and GrabdashBentLegs.
 */
package com.teldavo.cultivation.client.animation.grabdash;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Applies the authored grabdash bone frames to PlayerModel and restores them deterministically. */
public final class GrabdashPlayerPose {
	public static final float DURATION_TICKS = 24F;
	private static MoyuanPose.Rig rig;
	private record Saved(ModelPart[] parts, PartPose[] poses, float attackTime, boolean crouching) {}
	private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();

	private GrabdashPlayerPose() {
	}

	/**
	 * The rig stays cached until clear() sets it back to null.
	 */
	public static MoyuanPose.Rig rig() {
		if (rig == null) {
			rig = MoyuanPose.loadResource("/assets/teldavo_cultivation/player_animations/grabdash.json");
		}
		return rig;
	}

	public static Matrix4f[] frame(String clip, float ageTicks, boolean slim) {
		if (!Float.isFinite(ageTicks))
			throw new IllegalArgumentException("Non-finite grabdash age");
		if (!rig().clips().containsKey(clip))
			throw new IllegalArgumentException("Unknown grabdash clip");
		// Negative ages clamp to the first frame. For slim skins, both arm bones drop by 0.03125
		// block, which is half a pixel.
		return MoyuanPose.sample(rig(), clip, Math.max(0F, ageTicks), (name, position, rotation) -> {
			if (slim && (name.equals("right_arm") || name.equals("left_arm"))) {
				position.y -= 0.03125F;
			}
		});
	}

	public static void reset(HumanoidModel<?> model) {
		Saved saved = SAVED.remove(model);
		// With nothing saved there is nothing to undo, so repeated resets are harmless.
		if (saved == null)
			return;
		for (int i = 0; i < saved.parts.length; i++) {
			saved.parts[i].m_171322_(saved.poses[i]);
		}
		model.f_102608_ = saved.attackTime;
		model.f_102817_ = saved.crouching;
	}

	public static void apply(HumanoidModel<?> model, String clip, float ageTicks, boolean slim) {
		reset(model);
		if (!Float.isFinite(ageTicks) || ageTicks < 0F)
			return;
		applyFrames(model, frame(clip, ageTicks, slim));
	}

	public static void applyFrames(HumanoidModel<?> model, Matrix4f[] f) {
		// Restores first so that the saved state is the unanimated pose; otherwise a second call
		// would save the animated pose and reset could not get back to the original.
		reset(model);
		List<ModelPart> all = new ArrayList<>(List.of(
			model.f_102810_, model.f_102808_, model.f_102809_,
			model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_));
		if (model instanceof PlayerModel<?> player) {
			all.addAll(List.of(player.f_103378_, player.f_103375_, player.f_103374_,
				player.f_103377_, player.f_103376_));
		}
		ModelPart[] parts = all.toArray(ModelPart[]::new);
		PartPose[] previous = new PartPose[parts.length];
		for (int i = 0; i < parts.length; i++) previous[i] = parts[i].m_171308_();
		SAVED.put(model, new Saved(
			parts, previous,
			model.f_102608_, model.f_102817_));
		// Frames 1 to 6 are read, so f needs at least seven entries. The body frame is lifted 0.75
		// block (12 pixels), and the arm frames are offset by ±1 pixel in x and −2 pixels in y
		// before conversion.
		orient(model.f_102810_, new Matrix4f(f[1]).translate(0, 0.75F, 0));
		orient(model.f_102808_, f[2]);
		orient(model.f_102811_, new Matrix4f(f[3]).translate(0.0625F, -0.125F, 0));
		orient(model.f_102812_, new Matrix4f(f[4]).translate(-0.0625F, -0.125F, 0));
		orient(model.f_102813_, f[5]);
		orient(model.f_102814_, f[6]);
		model.f_102813_.f_104200_ += 0.1F; model.f_102814_.f_104200_ -= 0.1F;
		// These calls come after orient, so each overlay part reads its base part only once that
		// part has been positioned.
		model.f_102809_.m_104315_(model.f_102808_);
		model.f_102608_ = 0; model.f_102817_ = false;
		if (model instanceof PlayerModel<?> player) {
			player.f_103378_.m_104315_(model.f_102810_);
			player.f_103375_.m_104315_(model.f_102811_);
			player.f_103374_.m_104315_(model.f_102812_);
			player.f_103377_.m_104315_(model.f_102813_);
			player.f_103376_.m_104315_(model.f_102814_);
		}
	}

	private static void orient(ModelPart part, Matrix4f frame) {
		Vector3f p = frame.getTranslation(new Vector3f());
		// Converts blocks to pixels with y flipped about 24: a translation of (0, 0.75, 0) becomes
		// (0, 12, 0).
		part.m_104227_(16F * p.x, 24F - 16F * p.y, -16F * p.z);
		// Takes Euler angles from the rotation part. The clamp keeps asin from returning NaN when
		// rounding pushes m02 past ±1, and an identity frame gives (0, 0, 0).
		float x = (float)Math.atan2(frame.m12(), frame.m22());
		float y = (float)Math.asin(Math.max(-1F, Math.min(1F, frame.m02())));
		float z = (float)Math.atan2(-frame.m01(), frame.m00());
		part.m_171327_(x, y, z);
	}

	public static void clear() {
		// Iterates over a copy because reset removes entries from SAVED.
		for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
		rig = null;
	}
}
