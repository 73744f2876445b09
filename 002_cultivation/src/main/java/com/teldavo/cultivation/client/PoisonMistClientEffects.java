/*
 * Keeps a client-side list of poison mist visuals and draws each one as camera-relative textured
 * quads during the after-translucent-blocks render stage. onVisual checks and clamps an incoming
 * visual and appends it to a shared list. onClientTick drops expired visuals, and clears
 * everything when the level goes away or changes. onRenderLevelStage turns the live visuals into
 * distance-sorted entries and draws them twice: first as fog made of rotating vertical card pairs,
 * then as glow made of ground spots, an impact burst and falling droplets, with each layer under
 * its own quad budget. Placement, size, alpha and timing variation come from hashing the visual's
 * seed with an index, so a given seed and age give the same layout.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.visual.PoisonMistVisualContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Static-only holder subscribed to the client event bus; the private constructor prevents
 * instances.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PoisonMistClientEffects {
	/**
	 * Held in insertion order, so index 0 is the oldest visual, which onVisual's eviction relies
	 * on. Cleared together with currentLevel.
	 */
	private static final List<MistVisual> ACTIVE = new ArrayList<>();
	private static final int FOG_LIGHT = LightTexture.m_109885_(11, 11);
	/**
	 * Level that ACTIVE belongs to; ensureLevel compares against it by identity.
	 */
	private static ClientLevel currentLevel;

	private PoisonMistClientEffects() {
	}

	/**
	 * Describes a visual by an anchor entity id, plus a fallback origin and ground data that are
	 * used when that entity cannot be resolved. A null or non-finite origin is ignored, as is a
	 * call made with no level. Radius and duration are clamped first, so the age window tests the
	 * clamped duration.
	 */
	public static void onVisual(int anchorEntityId, Vec3 fallbackOrigin, float radius, int durationTicks,
			int visualSeed, long startGameTime, boolean fallbackGroundContact, float fallbackGroundOffset) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || !finite(fallbackOrigin)) {
			return;
		}
		radius = PoisonMistVisualContract.clampRadius(radius);
		durationTicks = PoisonMistVisualContract.clampDuration(durationTicks);
		long gameTime = level.m_46467_();
		long age = gameTime - startGameTime;
		// Accepts ages from -durationTicks up to durationTicks - 1, so a visual may start in the
		// future. Example: duration 100, start 1000, game time 950 gives age -50, which is kept;
		// collectRenderEntries skips it until its age reaches 0, and onClientTick removes it once
		// its age reaches 100.
		if (age >= durationTicks || age < -durationTicks) {
			return;
		}
		// Runs before the add, so a level change empties the list first and the new visual
		// survives it.
		ensureLevel(level);
		// Drop the oldest visuals once the active cap is reached
		while (ACTIVE.size() >= PoisonMistVisualContract.MAX_ACTIVE_PRESENTATIONS) {
			// Loops rather than removing once, so a list already over the cap is trimmed as well.
			ACTIVE.remove(0);
		}
		ACTIVE.add(new MistVisual(anchorEntityId, fallbackOrigin, radius, durationTicks, visualSeed,
				startGameTime, fallbackGroundContact, fallbackGroundOffset));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// With no level, the list and the level reference are dropped, so a later level starts
		// empty.
		if (level == null) {
			clear();
			return;
		}
		// Level-change detection runs on both tick phases, while expiry runs only at END.
		ensureLevel(level);
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// Partial tick 0 makes removal depend on whole ticks; visuals with a negative age are
		// kept.
		ACTIVE.removeIf(visual -> age(level, visual, 0.0F) >= visual.durationTicks());
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Returns before setting up the camera, buffers and render types on frames with nothing to
		// draw.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// f_91074_ is also required because its look vector feeds the crosshair test.
		if (level == null || minecraft.f_91074_ == null) {
			return;
		}
		ensureLevel(level);
		Camera camera = event.getCamera();
		Vec3 cameraPosition = camera.m_90583_();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		RenderType fogType = RenderType.m_110473_(PoisonMistVisualContract.TEXTURE);
		RenderType glowType = RenderType.m_234338_(PoisonMistVisualContract.TEXTURE);
		// firstPerson gates both the inside-the-mist dimming and the crosshair skipping.
		boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();
		Vec3 cameraLook = minecraft.f_91074_.m_20252_(event.getPartialTick());
		// Entries are built once and shared by both layers, so fog and glow use the same origin,
		// age and LOD within a frame.
		List<RenderEntry> entries = collectRenderEntries(level, cameraPosition, event.getPartialTick());
		// Fog is drawn before glow, and each call makes a fresh budget, so an exhausted fog budget
		// does not starve the glow layer.
		renderLayer(pose, buffers, fogType, minecraft, cameraPosition, cameraLook, entries, firstPerson,
				VisualLayer.FOG, PoisonMistVisualContract.MAX_FOG_FRAME_QUADS);
		renderLayer(pose, buffers, glowType, minecraft, cameraPosition, cameraLook, entries, firstPerson,
				VisualLayer.GLOW, PoisonMistVisualContract.MAX_GLOW_FRAME_QUADS);
	}

	/**
	 * Resolves each visual to its origin, interpolated with partialTick when its anchor entity is
	 * present. Visuals that have not started, have expired, or fall into the CULLED LOD are
	 * dropped. With an anchor, ground contact comes from the entity and the ground offset is zero;
	 * without one, the stored fallbacks are used.
	 */
	private static List<RenderEntry> collectRenderEntries(ClientLevel level, Vec3 cameraPosition, float partialTick) {
		List<RenderEntry> entries = new ArrayList<>(ACTIVE.size());
		for (MistVisual visual : ACTIVE) {
			float age = age(level, visual, partialTick);
			if (age < 0.0F || age >= visual.durationTicks()) {
				continue;
			}
			Entity anchor = resolvedAnchor(level, visual);
			Vec3 origin = anchor == null ? visual.fallbackOrigin() : anchor.m_20318_(partialTick);
			double distanceSqr = cameraPosition.m_82557_(origin);
			PoisonMistVisualContract.Lod lod = PoisonMistVisualContract.lodForDistanceSqr(distanceSqr);
			if (lod == PoisonMistVisualContract.Lod.CULLED) {
				continue;
			}
			boolean groundContact = anchor == null ? visual.fallbackGroundContact() : anchor.m_20096_();
			float groundOffset = anchor == null ? visual.fallbackGroundOffset() : 0.0F;
			entries.add(new RenderEntry(visual, origin, age, lod, groundContact, groundOffset, distanceSqr));
		}
		// Nearest visuals first so they get the frame budget before distant ones
		entries.sort(Comparator.comparingDouble(RenderEntry::distanceSqr).thenComparingDouble(RenderEntry::age));
		return entries;
	}

	/**
	 * Draws entries into one buffer for renderType until the budget reaches zero. Each entry's
	 * pose is pushed, moved to its camera-relative origin and popped again, so offsets in
	 * renderMist are local to the visual.
	 */
	private static void renderLayer(PoseStack pose, MultiBufferSource.BufferSource buffers, RenderType renderType,
			Minecraft minecraft, Vec3 cameraPosition, Vec3 cameraLook, List<RenderEntry> entries, boolean firstPerson,
			VisualLayer layer, int maxQuads) {
		VertexConsumer consumer = buffers.m_6299_(renderType);
		FrameBudget budget = new FrameBudget(maxQuads);
		for (RenderEntry entry : entries) {
			if (budget.exhausted()) {
				break;
			}
			pose.m_85836_();
			Vec3 relative = entry.origin().m_82546_(cameraPosition);
			// The same 0.025 lift is added to the world-space sample points used by the camera and
			// crosshair tests, which keeps those tests aligned with the drawn geometry.
			pose.m_85837_(relative.f_82479_, relative.f_82480_ + 0.025D, relative.f_82481_);
			renderMist(pose, consumer, minecraft, cameraPosition, cameraLook, entry, firstPerson, layer, budget);
			pose.m_85849_();
		}
		buffers.m_109912_(renderType);
	}

	/**
	 * Computes the timing shared by both layers, then either hands off to renderGlowLayer or draws
	 * the fog cards itself.
	 */
	private static void renderMist(PoseStack pose, VertexConsumer consumer, Minecraft minecraft, Vec3 cameraPosition,
			Vec3 cameraLook, RenderEntry entry, boolean firstPerson, VisualLayer layer, FrameBudget budget) {
		MistVisual visual = entry.visual();
		Vec3 origin = entry.origin();
		float age = entry.age();
		PoisonMistVisualContract.Lod lod = entry.lod();
		// life runs from 0 to 1 over the duration. appear ramps in over the first 9 ticks, and
		// fade ramps out over the last 28 percent of life. Example: life 0.86 gives (0.86 - 0.72)
		// / 0.28 = 0.5, smooth(0.5) = 0.5, so fade is 0.5.
		float life = Mth.m_14036_(age / visual.durationTicks(), 0.0F, 1.0F);
		float appear = smooth(Mth.m_14036_(age / 9.0F, 0.0F, 1.0F));
		float fade = 1.0F - smooth(Mth.m_14036_((life - 0.72F) / 0.28F, 0.0F, 1.0F));
		float strength = appear * fade;
		// Returns before any budget is spent when the visual is effectively invisible.
		if (strength <= 0.001F) {
			return;
		}
		final double cameraDx = cameraPosition.f_82479_ - origin.f_82479_;
		final double cameraDz = cameraPosition.f_82481_ - origin.f_82481_;
		// The camera counts as inside only in first person, within radius + 0.75 horizontally and
		// 3.2 vertically of the origin. Fog then draws at 0.38 of its alpha.
		final boolean cameraInside = firstPerson
				&& cameraDx * cameraDx + cameraDz * cameraDz <= (visual.radius() + 0.75F) * (visual.radius() + 0.75F)
				&& Math.abs(cameraPosition.f_82480_ - origin.f_82480_) <= 3.2D;
		final float insideAlpha = cameraInside ? 0.38F : 1.0F;
		// releaseLift rises from 0 at life 0.68 to 1 at the end, lifting each card by an extra
		// 0.55 to 1.2 as it fades.
		float releaseLift = smooth(Mth.m_14036_((life - 0.68F) / 0.32F, 0.0F, 1.0F));
		float radius = visual.radius();
		if (layer == VisualLayer.GLOW) {
			renderGlowLayer(pose, consumer, minecraft, cameraPosition, cameraLook, entry, firstPerson, cameraInside,
					insideAlpha, life, appear, radius, budget);
			return;
		}
		// Each card costs 4 quads: two crossed cards, each emitted double-sided. Because consume
		// sits in the loop condition, the loop stops at the first card the budget cannot cover.
		for (int index = 0; index < lod.fogCards() && budget.consume(4); index++) {
			// Taking the square root of the hash pushes cards outward, spreading them more evenly
			// over the disc. Orbit speed is 0.006, 0.0085 or 0.011 radians per tick, depending on
			// index % 3.
			float radial = radius * (0.28F + 0.67F * Mth.m_14116_(hash01(visual.visualSeed(), index, 11)));
			float angle = hash01(visual.visualSeed(), index, 13) * (float) (Math.PI * 2.0D)
					+ age * (0.006F + 0.0025F * (index % 3));
			float x = Mth.m_14089_(angle) * radial;
			float z = Mth.m_14031_(angle) * radial;
			float baseY = 0.10F + hash01(visual.visualSeed(), index, 17) * (0.62F + radius * 0.18F);
			float y = baseY
					+ Mth.m_14031_(age * 0.055F + hash01(visual.visualSeed(), index, 19) * (float) (Math.PI * 2.0D)) * 0.12F
					+ releaseLift * (0.55F + hash01(visual.visualSeed(), index, 23) * 0.65F);
			float width = radius * (0.26F + hash01(visual.visualSeed(), index, 29) * 0.24F);
			float height = radius * (0.34F + hash01(visual.visualSeed(), index, 31) * 0.34F);
			// The card's vertical midpoint in world space, including renderLayer's lift; it is
			// used only by the skip tests below.
			Vec3 cardWorld = origin.m_82520_(x, y + height * 0.5F + 0.025F, z);
			// Skip cards right next to the camera or in front of the crosshair
			if (cameraInside && cameraPosition.m_82557_(cardWorld) < 2.1025D) {
				budget.refund(4);
				continue;
			}
			if (obscuresCrosshair(firstPerson, cameraPosition, cameraLook, cardWorld)) {
				budget.refund(4);
				continue;
			}
			// surge pulses between 0.44 and 1.0, and base alpha lies between 56 and 114. Example:
			// 114 × strength 0.5 × surge 1.0 × inside 0.38 rounds to 22.
			float surge = 0.72F + 0.28F * Mth.m_14031_(age * 0.1F + hash01(visual.visualSeed(), index, 37) * (float) (Math.PI * 2.0D));
			int alpha = Math.round((56.0F + hash01(visual.visualSeed(), index, 41) * 58.0F)
					* strength * surge * insideAlpha);
			int color = index % 3 == 0 ? 0xD8FFD0 : index % 3 == 1 ? 0xA9F58C : 0xC7FF76;
			int tile = index % 3 == 0 ? 1 : 0;
			// Faces the card roughly along its orbit tangent, with up to ±0.42 radians of seeded
			// jitter.
			float facing = angle + (float) (Math.PI / 2.0D) + hashSigned(visual.visualSeed(), index, 43) * 0.42F;
			pose.m_85836_();
			pose.m_252880_(x, y, z);
			pose.m_252781_(Axis.f_252436_.m_252961_(facing));
			emitVerticalCard(consumer, pose, width, height, color, alpha, tile);
			// This rotation builds on the already-rotated pose, so the second card crosses the
			// first at 90 degrees; it is slightly smaller and drawn at 74 percent alpha.
			pose.m_252781_(Axis.f_252436_.m_252961_((float) (Math.PI / 2.0D)));
			emitVerticalCard(consumer, pose, width * 0.86F, height * 0.94F, color, Math.round(alpha * 0.74F), tile);
			pose.m_85849_();
		}
	}

	/**
	 * When the visual touches the ground, draws a short burst card and corrosion spots at the
	 * ground offset. Falling droplets are drawn in either case.
	 */
	private static void renderGlowLayer(PoseStack pose, VertexConsumer consumer, Minecraft minecraft,
			Vec3 cameraPosition, Vec3 cameraLook, RenderEntry entry, boolean firstPerson, boolean cameraInside,
			float insideAlpha, float life, float appear, float radius, FrameBudget budget) {
		MistVisual visual = entry.visual();
		Vec3 origin = entry.origin();
		float age = entry.age();
		PoisonMistVisualContract.Lod lod = entry.lod();
		if (entry.groundContact()) {
			pose.m_85836_();
			// Subtracting 0.025 cancels renderLayer's lift, so ground geometry sits exactly at
			// groundOffset from the origin.
			pose.m_85837_(0.0D, entry.groundOffset() - 0.025D, 0.0D);
			// burst goes from 1 at age 0 to 0 at age 12. Its alpha shrinks while the size
			// argument, driven by 1 - burst, moves from 0.32 to 1.18 of the radius.
			float burst = 1.0F - smooth(Mth.m_14036_(age / 12.0F, 0.0F, 1.0F));
			if (burst > 0.01F && budget.consume(1)) {
				pose.m_85836_();
				pose.m_85837_(0.0D, 0.003D, 0.0D);
				pose.m_252781_(Axis.f_252436_.m_252961_(age * 0.055F));
				emitHorizontalCard(consumer, pose, radius * Mth.m_14179_(1.0F - burst, 0.32F, 1.18F),
						0xD8FF74, Math.round(190.0F * burst * insideAlpha), 3);
				pose.m_85849_();
			}
			// Corrosion spots fade over the last 14 percent of life, later than the fog does.
			emitGroundCorrosion(pose, consumer, visual, age, lod,
					appear * (1.0F - smooth(Mth.m_14036_((life - 0.86F) / 0.14F, 0.0F, 1.0F))), budget);
			pose.m_85849_();
		}
		// Droplets fade between life 0.67 and 0.87 and already include the inside dimming, so
		// their alpha is not scaled again.
		float dropFade = appear * (1.0F - smooth(Mth.m_14036_((life - 0.67F) / 0.20F, 0.0F, 1.0F))) * insideAlpha;
		// dropFade is tested before consume, so a faded visual spends no budget on droplets.
		for (int index = 0; index < lod.droplets() && dropFade > 0.01F && budget.consume(1); index++) {
			float angle = hash01(visual.visualSeed(), index, 53) * (float) (Math.PI * 2.0D);
			float radial = radius * (0.18F + hash01(visual.visualSeed(), index, 59) * 0.78F);
			// cycle is a per-droplet phase in [0,1) that advances 0.025 to 0.05 per tick. As it
			// rises, the droplet falls from its top height to 0.06, then wraps back to the top.
			float cycle = fractional(hash01(visual.visualSeed(), index, 61)
					+ age * (0.025F + hash01(visual.visualSeed(), index, 67) * 0.025F));
			float y = 0.06F + (0.62F + radius * 0.55F) * (1.0F - cycle);
			float x = Mth.m_14089_(angle + age * 0.002F) * radial;
			float z = Mth.m_14031_(angle + age * 0.002F) * radial;
			Vec3 dropWorld = origin.m_82520_(x, y + 0.025F, z);
			if (cameraInside && cameraPosition.m_82557_(dropWorld) < 2.1025D) {
				budget.refund(1);
				continue;
			}
			if (obscuresCrosshair(firstPerson, cameraPosition, cameraLook, dropWorld)) {
				budget.refund(1);
				continue;
			}
			float width = 0.065F + radius * 0.014F + hash01(visual.visualSeed(), index, 71) * 0.035F;
			float height = width * (3.6F + hash01(visual.visualSeed(), index, 73) * 2.2F);
			// Alpha is 220 at the top of the fall and 150 at the bottom, times dropFade.
			int alpha = Math.round((150.0F + 70.0F * (1.0F - cycle)) * dropFade);
			pose.m_85836_();
			pose.m_252880_(x, y, z);
			pose.m_252781_(minecraft.m_91290_().m_253208_());
			emitBillboard(consumer, pose, width, height, 0xE2FF8A, alpha, 2);
			pose.m_85849_();
		}
	}

	/**
	 * Scatters up to lod.groundSpots() flat quads between 0.12 and 0.94 of the radius, each
	 * turning slowly with age and costing one quad of budget.
	 */
	private static void emitGroundCorrosion(PoseStack pose, VertexConsumer consumer, MistVisual visual, float age,
			PoisonMistVisualContract.Lod lod, float strength, FrameBudget budget) {
		if (strength <= 0.001F) {
			return;
		}
		for (int index = 0; index < lod.groundSpots() && budget.consume(1); index++) {
			float angle = hash01(visual.visualSeed(), index, 79) * (float) (Math.PI * 2.0D);
			float radial = visual.radius() * (0.12F + hash01(visual.visualSeed(), index, 83) * 0.82F);
			float x = Mth.m_14089_(angle) * radial;
			float z = Mth.m_14031_(angle) * radial;
			float size = visual.radius() * (0.12F + hash01(visual.visualSeed(), index, 89) * 0.18F);
			int alpha = Math.round((75.0F + hash01(visual.visualSeed(), index, 97) * 75.0F) * strength);
			pose.m_85836_();
			// Small per-spot height offset avoids z-fighting between overlapping spots
			pose.m_252880_(x, 0.002F + index * 0.00035F, z);
			pose.m_252781_(Axis.f_252436_.m_252961_(angle + age * 0.003F));
			emitHorizontalCard(consumer, pose, size, index % 2 == 0 ? 0xB8FF76 : 0x87E85C, alpha, 3);
			pose.m_85849_();
		}
	}

	/**
	 * The card stands on its local origin in the XY plane, spanning -width to width. It is emitted
	 * as two quads with opposite normals and reversed vertex order so it shows from both sides.
	 */
	private static void emitVerticalCard(VertexConsumer consumer, PoseStack pose, float width, float height,
			int color, int alpha, int tile) {
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normal = pose.m_85850_().m_252943_();
		float[] uv = tileUv(tile);
		vertex(consumer, matrix, normal, -width, 0.0F, 0.0F, uv[0], uv[3], color, alpha, 0.0F, 0.0F, 1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, width, 0.0F, 0.0F, uv[1], uv[3], color, alpha, 0.0F, 0.0F, 1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, width, height, 0.0F, uv[1], uv[2], color, alpha, 0.0F, 0.0F, 1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, -width, height, 0.0F, uv[0], uv[2], color, alpha, 0.0F, 0.0F, 1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, width, 0.0F, 0.0F, uv[1], uv[3], color, alpha, 0.0F, 0.0F, -1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, -width, 0.0F, 0.0F, uv[0], uv[3], color, alpha, 0.0F, 0.0F, -1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, -width, height, 0.0F, uv[0], uv[2], color, alpha, 0.0F, 0.0F, -1.0F, FOG_LIGHT);
		vertex(consumer, matrix, normal, width, height, 0.0F, uv[1], uv[2], color, alpha, 0.0F, 0.0F, -1.0F, FOG_LIGHT);
	}

	/**
	 * Centred vertically on its origin, unlike emitVerticalCard, and single-sided, using the
	 * default light of the shorter vertex overload.
	 */
	private static void emitBillboard(VertexConsumer consumer, PoseStack pose, float halfWidth, float height,
			int color, int alpha, int tile) {
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normal = pose.m_85850_().m_252943_();
		float[] uv = tileUv(tile);
		vertex(consumer, matrix, normal, -halfWidth, -height * 0.5F, 0.0F, uv[0], uv[3], color, alpha, 0.0F, 0.0F, 1.0F);
		vertex(consumer, matrix, normal, halfWidth, -height * 0.5F, 0.0F, uv[1], uv[3], color, alpha, 0.0F, 0.0F, 1.0F);
		vertex(consumer, matrix, normal, halfWidth, height * 0.5F, 0.0F, uv[1], uv[2], color, alpha, 0.0F, 0.0F, 1.0F);
		vertex(consumer, matrix, normal, -halfWidth, height * 0.5F, 0.0F, uv[0], uv[2], color, alpha, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * Flat quad in the XZ plane, 2 × halfSize on a side, with an upward normal.
	 */
	private static void emitHorizontalCard(VertexConsumer consumer, PoseStack pose, float halfSize, int color,
			int alpha, int tile) {
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normal = pose.m_85850_().m_252943_();
		float[] uv = tileUv(tile);
		vertex(consumer, matrix, normal, -halfSize, 0.0F, -halfSize, uv[0], uv[2], color, alpha, 0.0F, 1.0F, 0.0F);
		vertex(consumer, matrix, normal, -halfSize, 0.0F, halfSize, uv[0], uv[3], color, alpha, 0.0F, 1.0F, 0.0F);
		vertex(consumer, matrix, normal, halfSize, 0.0F, halfSize, uv[1], uv[3], color, alpha, 0.0F, 1.0F, 0.0F);
		vertex(consumer, matrix, normal, halfSize, 0.0F, -halfSize, uv[1], uv[2], color, alpha, 0.0F, 1.0F, 0.0F);
	}

	/**
	 * Supplies 0xF000F0 as the packed light for every caller except emitVerticalCard, which passes
	 * FOG_LIGHT.
	 */
	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
			float u, float v, int color, int alpha, float nx, float ny, float nz) {
		vertex(consumer, matrix, normal, x, y, z, u, v, color, alpha, nx, ny, nz, 0xF000F0);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z,
			float u, float v, int color, int alpha, float nx, float ny, float nz, int packedLight) {
		// Colour is unpacked from 0xRRGGBB bytes, and alpha is clamped into 0..255 whatever the
		// caller computed.
		consumer.m_252986_(matrix, x, y, z)
				.m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
				.m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_)
				.m_85969_(packedLight)
				.m_252939_(normal, nx, ny, nz)
				.m_5752_();
	}

	// The texture is a strip of four tiles; UVs are inset by half a texel to avoid bleeding
	private static float[] tileUv(int tile) {
		// Tiles outside 0..3 are clamped to the ends. Example: tile 1 spans u from 0.25 + 1/512 to
		// 0.5 - 1/512, and v from 1/128 to 1 - 1/128.
		tile = Mth.m_14045_(tile, 0, 3);
		float insetU = 0.5F / 256.0F;
		float insetV = 0.5F / 64.0F;
		float u0 = tile * 0.25F + insetU;
		float u1 = (tile + 1) * 0.25F - insetU;
		return new float[] {u0, u1, insetV, 1.0F - insetV};
	}

	/**
	 * A negative id means no anchor. Otherwise the entity is used only if the level returns one
	 * and it fails the m_213877_ check; in every other case callers use the stored fallbacks.
	 */
	private static Entity resolvedAnchor(ClientLevel level, MistVisual visual) {
		if (visual.anchorEntityId() >= 0) {
			Entity anchor = level.m_6815_(visual.anchorEntityId());
			if (anchor != null && !anchor.m_213877_()) {
				return anchor;
			}
		}
		return null;
	}

	/**
	 * True only in first person, for samples up to 4.5 from the camera whose offset, divided by
	 * its length, has a dot product with cameraLook above 0.91. Near-zero look vectors or offsets
	 * never match.
	 */
	private static boolean obscuresCrosshair(boolean firstPerson, Vec3 cameraPosition, Vec3 cameraLook,
			Vec3 samplePosition) {
		if (!firstPerson || cameraLook.m_82556_() < 1.0E-6D) {
			return false;
		}
		Vec3 offset = samplePosition.m_82546_(cameraPosition);
		double distanceSqr = offset.m_82556_();
		if (distanceSqr < 1.0E-6D || distanceSqr > 20.25D) {
			return false;
		}
		return offset.m_82526_(cameraLook) / Math.sqrt(distanceSqr) > 0.91D;
	}

	/**
	 * Whole game ticks since startGameTime plus the partial tick; negative before the visual
	 * starts.
	 */
	private static float age(ClientLevel level, MistVisual visual, float partialTick) {
		return (float) (level.m_46467_() - visual.startGameTime()) + partialTick;
	}

	/**
	 * Smoothstep 3v² - 2v³ on input clamped to [0,1]. Example: 0.25 gives 0.0625 × 2.5 = 0.15625.
	 */
	private static float smooth(float value) {
		value = Mth.m_14036_(value, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * Keeps only the part above m_14143_(value), which wraps each droplet phase.
	 */
	private static float fractional(float value) {
		return value - Mth.m_14143_(value);
	}

	// Integer bit mixer for deterministic per-seed randomness
	private static int mix32(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		return value ^ (value >>> 16);
	}

	/**
	 * Folds each argument into the running hash in order, so seed and index triples differ by
	 * their last salt value. Clearing the sign bit and dividing by Integer.MAX_VALUE maps the
	 * result into [0,1], both ends included.
	 */
	private static float hash01(int... values) {
		int hash = 0x51ED270B;
		for (int value : values) {
			hash = mix32(hash ^ (value * 0x9E3779B9));
		}
		return (hash & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
	}

	/**
	 * Maps hash01 onto [-1,1].
	 */
	private static float hashSigned(int... values) {
		return hash01(values) * 2.0F - 1.0F;
	}

	/**
	 * A null vector counts as not finite.
	 */
	private static boolean finite(Vec3 value) {
		return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
				&& Double.isFinite(value.f_82481_);
	}

	/**
	 * A different level instance wipes the old level's visuals before the new level is adopted.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (currentLevel == null) {
			currentLevel = level;
		} else if (currentLevel != level) {
			clear();
			currentLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		currentLevel = null;
	}

	/**
	 * Selects which branch of renderMist runs in a given renderLayer pass.
	 */
	private enum VisualLayer {
		FOG,
		GLOW
	}

	/**
	 * Per-frame snapshot of a visual's resolved origin, age, LOD and ground data; distanceSqr and
	 * then age set the draw order.
	 */
	private record RenderEntry(MistVisual visual, Vec3 origin, float age, PoisonMistVisualContract.Lod lod,
			boolean groundContact, float groundOffset, double distanceSqr) {
	}

	/**
	 * Radius and durationTicks arrive already clamped by onVisual, and startGameTime anchors every
	 * age computation.
	 */
	private record MistVisual(int anchorEntityId, Vec3 fallbackOrigin, float radius, int durationTicks,
			int visualSeed, long startGameTime, boolean fallbackGroundContact, float fallbackGroundOffset) {
	}

	// Caps the number of quads emitted per layer per frame
	private static final class FrameBudget {
		/**
		 * Upper bound for refunds; never negative because the constructor clamps it.
		 */
		private final int capacity;
		private int remaining;

		private FrameBudget(int quads) {
			capacity = Math.max(0, quads);
			remaining = capacity;
		}

		/**
		 * Non-positive requests succeed without charge. Otherwise consume is all or nothing, so a
		 * 4-quad card with 3 remaining fails and leaves those 3 for later 1-quad callers.
		 */
		private boolean consume(int quads) {
			if (quads <= 0) {
				return true;
			}
			if (remaining < quads) {
				return false;
			}
			remaining -= quads;
			return true;
		}

		private void refund(int quads) {
			remaining = Math.min(capacity, remaining + Math.max(0, quads));
		}

		/**
		 * Also true for a zero starting budget, in which case renderLayer draws nothing.
		 */
		private boolean exhausted() {
			return remaining <= 0;
		}
	}
}
