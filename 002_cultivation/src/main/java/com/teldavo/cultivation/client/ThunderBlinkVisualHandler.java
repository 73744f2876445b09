/*
 * Keeps a client-side list of thunder blink visuals queued through onBlink and draws them every
 * frame after translucent blocks through ThunderBlinkVisualRenderer. Each visual is resolved per
 * frame in frame(): while its controller entity is present and active, that entity supplies the
 * age, caster, endpoints and seed; otherwise the age comes from the stored start time. Client
 * ticks prune expired visuals, and losing or changing the level clears all state. A separate
 * one-shot flag lets OVERLAY tint the whole screen for one frame when the local player is the
 * caster.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.ThunderBlinkVisualRenderer;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ThunderBlinkVisualHandler {
	/**
	 * Lifetime of a visual in ticks; onBlink, the tick prune and the render loop all compare ages
	 * against it.
	 */
	public static final int VISUAL_DURATION_TICKS = 40;

	private static final ResourceLocation WHITE_TEXTURE =
		ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
	/**
	 * All visuals are batched into this single render type, built from the white texture.
	 */
	private static final RenderType RENDER_TYPE =
		RenderType.m_234338_(WHITE_TEXTURE);
	/**
	 * Cap on queued visuals; onBlink evicts the oldest entries once it is reached.
	 */
	private static final int MAX_ACTIVE_EVENTS = 64;
	/**
	 * Squared distance bands used by lod(): within 32 blocks gives 0, up to 64 gives 1, up to 96
	 * gives 2, and anything beyond is not drawn.
	 */
	private static final double NEAR_LOD_DISTANCE_SQR = 32.0 * 32.0;
	private static final double MID_LOD_DISTANCE_SQR = 64.0 * 64.0;
	private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
	/**
	 * Packed into the top byte over OVERLAY_RGB, so the tint is drawn at about 16% opacity (42 of
	 * 255).
	 */
	private static final int OVERLAY_ALPHA = 42;
	private static final int OVERLAY_RGB = 0xE7DEFF;

	/**
	 * Kept oldest first, so index 0 is evicted first; ensureLevel empties the list whenever the
	 * level object changes.
	 */
	private static final List<BlinkVisual> ACTIVE_EVENTS =
		new ArrayList<>();
	private static ClientLevel currentLevel;
	/**
	 * One-shot flash request: onBlink sets it for the local caster, and it is consumed by the next
	 * renderOverlay call or dropped by the tick handler once more than one tick has passed.
	 */
	private static boolean localFlashPending;
	private static int localFlashCasterId = -1;
	private static long localFlashGameTime = Long.MIN_VALUE;

	public static final IGuiOverlay OVERLAY =
		(gui, graphics, partialTick, screenWidth, screenHeight) ->
			renderOverlay(graphics, screenWidth, screenHeight);

	private ThunderBlinkVisualHandler() {
	}

	/**
	 * Queues a visual. A seed of 0 and null or non-finite endpoints are rejected, as is a visual
	 * already at its full age; for example, startGameTime 100 read at level time 140 gives age 40,
	 * so it is dropped.
	 */
	public static void onBlink(
		int controllerId,
		int casterId,
		Vec3 start,
		Vec3 end,
		int visualSeed,
		long startGameTime
	) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || visualSeed == 0
			|| !isFinite(start) || !isFinite(end)) {
			return;
		}
		// Runs before queueing so that a visual from a new level never joins stale ones.
		ensureLevel(level);
		if (level.m_46467_() - startGameTime >= VISUAL_DURATION_TICKS) {
			return;
		}
		// Evicts from the front until there is room, so the list never holds more than 64 entries.
		while (ACTIVE_EVENTS.size() >= MAX_ACTIVE_EVENTS) {
			ACTIVE_EVENTS.remove(0);
		}
		ACTIVE_EVENTS.add(new BlinkVisual(
			controllerId,
			casterId,
			start,
			end,
			visualSeed,
			startGameTime
		));
		// The flash is stamped with the current level time rather than startGameTime, so a visual
		// that arrives late still gets its one-tick window.
		if (minecraft.f_91074_ != null
			&& minecraft.f_91074_.m_19879_() == casterId) {
			localFlashPending = true;
			localFlashCasterId = casterId;
			localFlashGameTime = level.m_46467_();
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		// With no level present, all visuals and the pending flash are dropped.
		if (level == null) {
			clear();
			return;
		}
		ensureLevel(level);
		// The checks after this point run once per tick, in the END phase only.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		ACTIVE_EVENTS.removeIf(visual -> expired(level, visual));
		// A flash not drawn within one tick of its request is dropped; for example, one requested
		// at 200 and still pending at 202 is cleared.
		if (localFlashPending
			&& level.m_46467_() - localFlashGameTime > 1L) {
			clearPendingFlash();
		}
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		// Draws only at the after-translucent-blocks stage, and skips all setup when nothing is
		// queued.
		if (event.getStage()
			!= RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
			|| ACTIVE_EVENTS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || minecraft.f_91074_ == null) {
			return;
		}
		ensureLevel(level);
		Camera camera = event.getCamera();
		Vec3 cameraPosition = camera.m_90583_();
		ThunderBlinkVisualRenderer.View view = view(minecraft, camera);
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers =
			minecraft.m_91269_().m_110104_();
		VertexConsumer consumer = buffers.m_6299_(RENDER_TYPE);
		// The pushed pose and the renderer's camera offset are both undone after the loop, with
		// the offset reset to zero.
		pose.m_85836_();
		ThunderBlinkVisualRenderer.setFrameCameraOffset(cameraPosition);
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normal = pose.m_85850_().m_252943_();
		// Iterates over a copy so the live list cannot change under the loop.
		for (BlinkVisual visual : List.copyOf(ACTIVE_EVENTS)) {
			Frame frame = frame(level, visual, event.getPartialTick());
			// Out-of-range frames are skipped but left in the list; removing them is the tick
			// prune's job.
			if (frame == null || frame.age() < 0.0F
				|| frame.age() >= VISUAL_DURATION_TICKS) {
				continue;
			}
			int lod = lod(frame.facts(), cameraPosition);
			if (lod < 0) {
				continue;
			}
			ThunderBlinkVisualRenderer.render(
				consumer,
				matrix,
				normal,
				frame.facts(),
				view,
				frame.age(),
				lod
			);
		}
		pose.m_85849_();
		ThunderBlinkVisualRenderer.setFrameCameraOffset(Vec3.f_82478_);
		buffers.m_109912_(RENDER_TYPE);
	}

	/**
	 * Resolves a visual's position and age for a partial tick. An active controller overrides the
	 * caster, and also the endpoints and seed when its values are finite or nonzero. Its age stays
	 * at whole ticks while it or its owner is visually frozen. Without an active controller, the
	 * age is level time minus startGameTime plus partialTick, clamped at zero.
	 */
	private static Frame frame(
		ClientLevel level,
		BlinkVisual visual,
		float partialTick
	) {
		ThunderBlinkStrikeEntity controller =
			controller(level, visual.controllerId());
		int casterId = visual.casterId();
		Vec3 start = visual.start();
		Vec3 end = visual.end();
		int seed = visual.visualSeed();
		float age;
		if (controller != null && controller.isEffectActive()) {
			Entity owner = level.m_6815_(controller.ownerEntityId());
			boolean frozen = TimeStasisClientEffects.isEntityVisuallyFrozen(
				controller
			) || owner != null
				&& TimeStasisClientEffects.isEntityVisuallyFrozen(owner);
			age = controller.activeAge() + (frozen ? 0.0F : partialTick);
			casterId = controller.ownerEntityId();
			start = isFinite(controller.start()) ? controller.start() : start;
			end = isFinite(controller.end()) ? controller.end() : end;
			seed = controller.visualSeed() == 0 ? seed : controller.visualSeed();
		} else {
			age = Math.max(
				0.0F,
				level.m_46467_() - visual.startGameTime() + partialTick
			);
		}
		// If the caster is missing, the position falls back to the end point and the height to
		// 1.8; a caster that is not a LivingEntity also uses 1.8.
		Entity caster = level.m_6815_(casterId);
		Vec3 casterPosition = caster == null
			? end : caster.m_20318_(partialTick);
		float casterHeight = caster instanceof LivingEntity living
			? living.m_20206_() : 1.8F;
		ThunderBlinkVisualRenderer.Facts facts =
			new ThunderBlinkVisualRenderer.Facts(
				visual.controllerId(),
				casterId,
				start,
				end,
				casterPosition,
				casterHeight,
				seed
			);
		return new Frame(age, facts);
	}

	/**
	 * A controller that exists but is inactive ends the visual at once. Otherwise, including when
	 * the controller is gone, the visual expires once its age at partial tick 0 reaches the limit.
	 */
	private static boolean expired(ClientLevel level, BlinkVisual visual) {
		ThunderBlinkStrikeEntity controller =
			controller(level, visual.controllerId());
		if (controller != null && !controller.isEffectActive()) {
			return true;
		}
		return frame(level, visual, 0.0F).age() >= VISUAL_DURATION_TICKS;
	}

	private static ThunderBlinkStrikeEntity controller(
		ClientLevel level,
		int entityId
	) {
		Entity entity = level.m_6815_(entityId);
		return entity instanceof ThunderBlinkStrikeEntity controller
			? controller : null;
	}

	/**
	 * Builds the camera basis for the renderer, negating the second camera vector before
	 * normalizing it so it serves as right. firstPerson requires the camera entity to be the local
	 * player and the m_92176_().m_90612_() check to pass.
	 */
	private static ThunderBlinkVisualRenderer.View view(
		Minecraft minecraft,
		Camera camera
	) {
		Vec3 look = toVec3(camera.m_253058_()).m_82541_();
		Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0).m_82541_();
		Vec3 up = toVec3(camera.m_253028_()).m_82541_();
		boolean firstPerson =
			minecraft.f_91074_ != null
				&& minecraft.m_91288_() == minecraft.f_91074_
				&& minecraft.f_91066_.m_92176_().m_90612_();
		int localPlayerId = minecraft.f_91074_ == null
			? -1 : minecraft.f_91074_.m_19879_();
		return new ThunderBlinkVisualRenderer.View(
			camera.m_90583_(),
			look,
			right,
			up,
			firstPerson,
			localPlayerId
		);
	}

	/**
	 * Takes the nearest of the start, end and caster positions, so a long blink stays detailed if
	 * any point is close. Example: a nearest distance of 40 blocks is 1600 squared, which is above
	 * 1024 and not above 4096, so the level is 1.
	 */
	private static int lod(
		ThunderBlinkVisualRenderer.Facts facts,
		Vec3 cameraPosition
	) {
		double distanceSqr = Math.min(
			cameraPosition.m_82557_(facts.start()),
			cameraPosition.m_82557_(facts.end())
		);
		distanceSqr = Math.min(
			distanceSqr,
			cameraPosition.m_82557_(facts.casterPosition())
		);
		if (distanceSqr > MAX_RENDER_DISTANCE_SQR) {
			return -1;
		}
		if (distanceSqr > MID_LOD_DISTANCE_SQR) {
			return 2;
		}
		return distanceSqr > NEAR_LOD_DISTANCE_SQR ? 1 : 0;
	}

	/**
	 * The pending flash is consumed on the first call whatever the outcome, so the tint lasts at
	 * most one frame. It draws only if the local player is still the caster, the camera and option
	 * checks pass, and no more than one tick has passed since the request.
	 */
	private static void renderOverlay(
		GuiGraphics graphics,
		int width,
		int height
	) {
		if (!localFlashPending) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		boolean render =
			level != null
				&& minecraft.f_91074_ != null
				&& minecraft.f_91074_.m_19879_() == localFlashCasterId
				&& minecraft.m_91288_() == minecraft.f_91074_
				&& minecraft.f_91066_.m_92176_().m_90612_()
				&& !minecraft.f_91066_.f_92062_
				&& level.m_46467_() - localFlashGameTime <= 1L;
		clearPendingFlash();
		if (render) {
			graphics.m_280509_(
				0,
				0,
				width,
				height,
				(OVERLAY_ALPHA << 24) | OVERLAY_RGB
			);
		}
	}

	private static Vec3 toVec3(Vector3f value) {
		return new Vec3(value.x(), value.y(), value.z());
	}

	/**
	 * Null counts as not finite, so callers reject null vectors through this same check.
	 */
	private static boolean isFinite(Vec3 value) {
		return value != null
			&& Double.isFinite(value.f_82479_)
			&& Double.isFinite(value.f_82480_)
			&& Double.isFinite(value.f_82481_);
	}

	/**
	 * The level is compared by reference; a different level object clears all visuals and the
	 * pending flash before being adopted.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (currentLevel == null) {
			currentLevel = level;
			return;
		}
		if (currentLevel != level) {
			clear();
			currentLevel = level;
		}
	}

	private static void clear() {
		ACTIVE_EVENTS.clear();
		currentLevel = null;
		clearPendingFlash();
	}

	private static void clearPendingFlash() {
		localFlashPending = false;
		localFlashCasterId = -1;
		localFlashGameTime = Long.MIN_VALUE;
	}

	private record BlinkVisual(
		int controllerId,
		int casterId,
		Vec3 start,
		Vec3 end,
		int visualSeed,
		long startGameTime
	) {
	}

	private record Frame(
		float age,
		ThunderBlinkVisualRenderer.Facts facts
	) {
	}
}
