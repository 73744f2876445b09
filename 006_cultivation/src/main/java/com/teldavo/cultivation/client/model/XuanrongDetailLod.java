/*
 * Hides the decorative parts of a humanoid model when a wandering cultivator is far from the
 * camera. The constructor walks seven of the model's part trees and records every part whose name
 * matches a decorative pattern, along with that part's f_233556_ flag. prepare decides per wearer
 * whether it is far, and setDistant then hides or restores the recorded parts.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Hides decorative humanoid parts of wandering cultivators beyond the detail distance. */
public final class XuanrongDetailLod {
	/**
	 * The distance is compared as a square: 48² = 2304. A wearer 50 away (2500) counts as far,
	 * while one at exactly 48 does not.
	 */
	public static final int DETAIL_DISTANCE = 48;
	/**
	 * originalSkip keeps the part's own flag so that restoring detail returns it to its starting
	 * value.
	 */
	private record Detail(ModelPart part, boolean originalSkip) {}

	private final List<Detail> details = new ArrayList<>();

	public XuanrongDetailLod(HumanoidModel<?> model) {
		// The identity set records each part once, even if the visitor reaches it again. This
		// keeps the captured originalSkip from being taken twice.
		Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ModelPart root : List.of(model.f_102808_, model.f_102809_, model.f_102810_,
				model.f_102812_, model.f_102811_, model.f_102814_, model.f_102813_)) {
			root.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
				// An empty path is the top part itself, which is never treated as decorative.
				if (path.isEmpty()) return;
				ModelPart part = root;
				String name = "";
				// The path begins with "/", so the first character is dropped before splitting.
				// The walk then descends one child per segment, and the last segment names the
				// part being tested.
				for (String segment : path.substring(1).split("/")) {
					name = segment;
					part = part.m_171324_(segment);
				}
				if (decorative(name) && seen.add(part)) {
					details.add(new Detail(part, part.f_233556_));
				}
			});
		}
	}

	private static boolean decorative(String name) {
		return name.contains("_lamella_") || name.contains("_tasset_")
				|| name.startsWith("belt_stud_") || name.endsWith("_trim")
				|| name.endsWith("_ridge") || name.endsWith("_lacing")
				|| name.endsWith("_wrist_band") || name.endsWith("_knee_rim")
				|| name.endsWith("_knee_tie") || name.endsWith("_toe_rim")
				|| name.endsWith("_pauldron_1") || name.endsWith("_pauldron_2")
				|| name.equals("forehead_seal") || name.equals("helmet_brow");
	}

	public void prepare(LivingEntity wearer) {
		Minecraft mc = Minecraft.m_91087_();
		// Any wearer that is not a WanderingCultivatorEntity, or that fails a client check, gives
		// far = false. That restores the details.
		boolean far = wearer instanceof WanderingCultivatorEntity
				&& mc.f_91080_ == null && mc.f_91073_ == wearer.m_9236_()
				&& mc.f_91063_.m_109153_().m_90583_()
						.m_82557_(wearer.m_20182_()) > DETAIL_DISTANCE * DETAIL_DISTANCE;
		setDistant(far);
	}

	public void setDistant(boolean far) {
		for (Detail detail : details) {
			// The OR keeps parts that already had the flag set hidden when near, and hides every
			// recorded part when far.
			detail.part.f_233556_ = detail.originalSkip || far;
		}
	}
}
