/*
 * Draws the Meng Po staff item from a cube mesh that is loaded once, in the constructor. The
 * constructor reads mesh.json and keeps only cubes whose bone chain reaches the bone named staff.
 * It shifts their vertices by the summed bone positions into staff-relative block units and stores
 * two lists: the plain vertices and a copy with the lantern parts mirrored. m_108829_ applies
 * placement for each display context and emits whichever list fits that context, in white, with
 * the given light and overlay.
 */
package com.teldavo.cultivation.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MengPoModel;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPoseData;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MengPoStaffRenderer extends BlockEntityWithoutLevelRenderer {
	/**
	 * Eight floats each: 0 to 2 are a position offset to the staff bone, 3 and 4 go to m_7421_,
	 * and 5 to 7 are a direction whose x and z are mirrored along with the position.
	 */
	private final List<float[]> vertices = new ArrayList<>();
	/**
	 * Parallel to vertices and in the same order; it is identical except that lantern vertices are
	 * reflected.
	 */
	private final List<float[]> outwardRight = new ArrayList<>(); // Third-person right hand.

	public MengPoStaffRenderer() {
		super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
		ResourceLocation mesh = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "mengpo/mesh.json");
		try (var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(mesh).m_215507_(), StandardCharsets.UTF_8)) {
			for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject cube = element.getAsJsonObject();
				int boneIndex = cube.get("bone").getAsInt();
				// Walk up to the staff bone, summing bone positions (pixels) scaled to block units.
				Vec3 modelOffset = Vec3.f_82478_;
				int index = boneIndex;
				boolean lantern = false;
				// Stops at the staff bone without adding that bone's own position, so offsets are
				// relative to the staff pivot; for example, a lantern bone at (0, 16, 0) pixels
				// whose parent is staff gives an offset of (0, 1, 0) blocks. A negative parent
				// ends the chain.
				while (index >= 0 && !MengPoPoseData.bones().get(index).name().equals("staff")) {
					MengPoPoseData.Bone bone = MengPoPoseData.bones().get(index);
					if (bone.name().equals("lantern")) {
						lantern = true;
					}
					modelOffset = modelOffset.m_82549_(bone.position().m_82490_(0.0625));
					index = bone.parent();
				}
				// The chain reached the root without meeting the staff bone, so this cube is not
				// part of the staff.
				if (index < 0) {
					continue;
				}
				for (var rawVertex : cube.getAsJsonArray("vertices")) {
					JsonArray vertex = rawVertex.getAsJsonArray();
					float[] value = new float[8];
					// Each vertex needs at least eight entries; fewer throws, and the catch below
					// turns that into a failed load.
					for (int i = 0; i < 8; i++) {
						value[i] = vertex.get(i).getAsFloat();
					}
					value[0] = (float) (value[0] + modelOffset.f_82479_);
					value[1] = (float) (value[1] + modelOffset.f_82480_);
					value[2] = (float) (value[2] + modelOffset.f_82481_);
					vertices.add(value);
					// Cloned so that mirroring does not alter the array already stored in
					// vertices.
					float[] mirrored = value.clone();
					if (lantern) {
						// Mirror lantern parts around the lantern pivot so they face outward.
						Vec3 lanternPosition = MengPoPoseData.bones().stream().filter(bone -> bone.name().equals("lantern"))
								.findFirst().orElseThrow().position().m_82490_(0.0625);
						mirrored[0] = (float) (2.0 * lanternPosition.f_82479_ - value[0]);
						mirrored[2] = (float) (2.0 * lanternPosition.f_82481_ - value[2]);
						mirrored[5] = -value[5];
						mirrored[7] = -value[7];
					}
					outwardRight.add(mirrored);
				}
			}
		} catch (Exception exception) {
			// Any failure, such as a missing resource, malformed JSON or a bone index out of
			// range, aborts construction rather than leaving a partial mesh.
			throw new IllegalStateException("Cannot load Meng Po staff", exception);
		}
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		pose.m_85836_();
		// Centres the model in item space, raising it to 0.5 when held in third person and to 0.48
		// in every other context.
		pose.m_85837_(0.5, context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? 0.5 : 0.48, 0.5);
		boolean gui = context == ItemDisplayContext.GUI;
		boolean hand = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
		boolean firstPerson = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		// The GUI draws at 0.46, held and first-person staffs at full size, and all other contexts
		// at 0.65.
		float scale = gui ? 0.46F : hand || firstPerson ? 1.0F : 0.65F;
		pose.m_85841_(scale, scale, scale);
		if (gui) {
			pose.m_252781_(Axis.f_252403_.m_252977_(-28.0F));
			pose.m_252781_(Axis.f_252436_.m_252977_(18.0F));
		}
		if (!hand) {
			pose.m_85837_(0.08, -0.24, 0.0);
		}
		if (hand) {
			pose.m_85837_(0.0, 0.1, 0.0);
		}
		if (firstPerson) {
			pose.m_85837_(0.0, 0.0, -0.65);
		}
		// Only the third-person right hand is turned 180 degrees and switched to outwardRight,
		// whose pre-mirrored lantern parts end up facing outward; the left hand uses the plain
		// list.
		boolean mirrored = hand && context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		if (mirrored) {
			pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
		}
		VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(MengPoModel.TEXTURE));
		for (float[] vertex : mirrored ? outwardRight : vertices) {
			// The colour is fixed at 255 on all four channels, so nothing tints the texture.
			consumer.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2]).m_6122_(255, 255, 255, 255)
					.m_7421_(vertex[3], vertex[4]).m_86008_(overlay).m_85969_(light)
					.m_252939_(pose.m_85850_().m_252943_(), vertex[5], vertex[6], vertex[7]).m_5752_();
		}
		// Balances the m_85836_ at the start, so the caller's pose is unchanged afterwards.
		pose.m_85849_();
	}
}
