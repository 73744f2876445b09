/*
 * Takes over the local player's camera while one of their NatalSwordEntity swords passes
 * DharmaSkyEffects.ownsVisual, then eases it back. The client tick picks the sword, saves the
 * camera type and forces THIRD_PERSON_BACK. When the sword is gone it runs a 20-tick return
 * countdown. Each frame the camera-angle handler computes a target point and look point, smooths
 * toward both and clips against blocks. The FOV and hand handlers follow the same active flag, and
 * restore puts the saved camera type back and clears the shared state.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaSwordCamera {
	private static NatalSwordEntity cast;
	private static ClientLevel world;
	/**
	 * Non-null exactly while the camera is taken over; active() reads it.
	 */
	private static CameraType previous;
	/**
	 * Player position captured when the sword is picked; the wide and overview shots are built
	 * around it, not around the moving player.
	 */
	private static Vec3 caster;
	/**
	 * position and focus carry the smoothed camera point and look target from frame to frame.
	 */
	private static Vec3 position;
	private static Vec3 focus;
	/**
	 * Ticks left in the return phase; 0 means following or idle.
	 */
	private static int returning;
	private static long lastFrame;

	private DharmaSwordCamera() {}

	public static boolean active() {
		return previous != null;
	}

	private static void restore() {
		Minecraft mc = Minecraft.m_91087_();
		if (previous != null) mc.f_91066_.m_92157_(previous);
		previous = null;
		cast = null;
		world = null;
		position = null;
		focus = null;
		returning = 0;
		lastFrame = 0L;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
				|| world != null && world != mc.f_91073_) {
			restore();
			return;
		}
		// Losing the sword starts the return rather than restoring at once, so the camera glides
		// back.
		if (cast != null && (cast.m_213877_() || !DharmaSkyEffects.ownsVisual(cast))) {
			cast = null;
			returning = 20;
		}
		if (cast == null && returning == 0) {
			for (Entity e : mc.f_91073_.m_104735_()) {
				if (e instanceof NatalSwordEntity s && s.ownerEntityId() == mc.f_91074_.m_19879_()
						&& !s.m_213877_() && DharmaSkyEffects.ownsVisual(s)) {
					cast = s;
					world = mc.f_91073_;
					caster = mc.f_91074_.m_20182_();
					// Guarded so an already saved type is never overwritten by the forced
					// THIRD_PERSON_BACK.
					if (previous == null) previous = mc.f_91066_.m_92176_();
					// Seeding from the current camera point, and from 30 blocks ahead of the eye,
					// avoids a jump on the first frame.
					position = mc.f_91063_.m_109153_().m_90583_();
					focus = mc.f_91074_.m_146892_().m_82549_(mc.f_91074_.m_20154_().m_82490_(30.0D));
					break;
				}
			}
		}
		// Reapplied every tick while active.
		if (active()) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
		// Counts down from 20 to 0, then restores; fov reads the remaining value.
		if (returning > 0 && --returning == 0) restore();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.m_91087_();
		if (!active() || mc.f_91074_ == null || mc.f_91073_ != world || mc.m_91288_() != mc.f_91074_) return;
		double partial = event.getPartialTick();
		Vec3 wanted;
		Vec3 lookAt;
		if (cast != null) {
			NatalSwordClientState.Stage stage = NatalSwordClientState.stage(cast.m_19879_());
			if (stage == null || stage.points().isEmpty()) return;
			// With one stage point, that point is the axis. Otherwise the axis is the direction
			// from point 3 to point 4, falling back to straight down.
			Vec3 axis = stage.points().size() == 1 ? stage.points().get(0)
					: stage.points().get(4).m_82546_(stage.points().get(3)).m_82541_();
			axis = NatalSwordSteering.normalizeOr(axis, new Vec3(0.0D, -1.0D, 0.0D));
			Vec3 forward = NatalSwordSteering.normalizeOr(new Vec3(axis.f_82479_, 0.0D, axis.f_82481_), new Vec3(0.0D, 0.0D, 1.0D));
			// Horizontal perpendicular of forward: forward (0,0,1) gives right (1,0,0).
			Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
			double length = NatalSwordChoreography.dharmaLength(cast.renderScale());
			boolean flying = cast.phase() == NatalSwordEntity.Phase.DHARMA_FALL
					|| cast.phase() == NatalSwordEntity.Phase.DHARMA_HOLD;
			Vec3 mature = stage.points().size() == 1 ? stage.anchor() : stage.points().get(8);
			// skyline sits 34 blocks back along the axis from the mature point, and overview lies
			// 36% of the way from caster to it.
			Vec3 skyline = mature.m_82546_(axis.m_82490_(34.0D));
			Vec3 overview = caster.m_165921_(skyline, 0.36D);
			// Wide shot: 42 to the right of, 30 behind and 10 above the caster.
			Vec3 wide = caster.m_82549_(right.m_82490_(42.0D)).m_82546_(forward.m_82490_(30.0D)).m_82520_(0.0D, 10.0D, 0.0D);
			Vec3 swordCenter = cast.m_20318_((float) partial);
			Vec3 followFocus = swordCenter.m_82549_(axis.m_82490_(length * 0.13D));
			Vec3 follow = followFocus.m_82549_(right.m_82490_(44.0D)).m_82546_(forward.m_82490_(28.0D));
			// Follow height is capped at the lower of caster + 26 and follow focus + 16.
			follow = new Vec3(follow.f_82479_, Math.min(caster.f_82480_ + 26.0D, followFocus.f_82480_ + 16.0D), follow.f_82481_);
			// 0 outside DHARMA_FALL and DHARMA_HOLD and 1 in DHARMA_HOLD. During the fall it is
			// smoothstep of stageTick/10, moving the shot from wide to follow and the gaze from
			// overview to the sword.
			double blend = !flying ? 0.0D : cast.phase() == NatalSwordEntity.Phase.DHARMA_HOLD ? 1.0D
					: NatalSwordSteering.smoothstep(cast.stageTick((float) partial) / 10.0D);
			wanted = wide.m_165921_(follow, blend);
			lookAt = overview.m_165921_(followFocus, blend);
		} else {
			Vec3 eye = mc.f_91074_.m_20299_((float) partial);
			Vec3 view = mc.f_91074_.m_20252_((float) partial);
			// Return target matches the saved camera type: the eye for first person, 4 blocks
			// ahead for THIRD_PERSON_FRONT, otherwise 4 behind.
			wanted = previous == CameraType.FIRST_PERSON ? eye : eye.m_82549_(view.m_82490_(previous == CameraType.THIRD_PERSON_FRONT ? 4.0D : -4.0D));
			lookAt = eye.m_82549_(view.m_82490_(previous == CameraType.THIRD_PERSON_FRONT ? -30.0D : 30.0D));
		}
		long now = System.nanoTime();
		// Real elapsed seconds, capped at 0.05, and taken as 1/60 on the first frame.
		double dt = lastFrame == 0L ? 1.0D / 60.0D : Math.min(0.05D, (now - lastFrame) / 1_000_000_000.0D);
		lastFrame = now;
		// Frame-rate independent smoothing. At dt = 1/60 the blend is about 0.080 while following
		// (rate 5) and 0.110 while returning (rate 7).
		double blend = 1.0D - Math.exp(-dt * (cast == null ? 7.0D : 5.0D));
		position = position.m_165921_(wanted, blend);
		focus = focus.m_165921_(lookAt, blend);
		// The smoothed point is pulled back toward the player so it never ends up behind a block.
		Vec3 safe = clip(mc.f_91074_.m_20299_((float) partial), position);
		Vec3 view = focus.m_82546_(safe);
		// Degrees from the view vector: view (1,0,0) gives yaw -90, and upward views give negative
		// pitch.
		float yaw = (float) (Math.atan2(-view.f_82479_, view.f_82481_) * 180.0D / Math.PI);
		float pitch = (float) (-Math.atan2(view.f_82480_, Math.max(1.0E-8D, view.m_165924_())) * 180.0D / Math.PI);
		event.getCamera().m_90581_(safe);
		event.getCamera().m_90572_(yaw, pitch);
		event.setYaw(yaw);
		event.setPitch(pitch);
		event.setRoll(0.0F);
	}

	private static Vec3 clip(Vec3 from, Vec3 to) {
		Minecraft mc = Minecraft.m_91087_();
		BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
				from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
		// On a hit, the camera stops 0.35 short of the hit point along the ray.
		return hit.m_6662_() == HitResult.Type.MISS ? to
				: hit.m_82450_().m_82546_(to.m_82546_(from).m_82541_().m_82490_(0.35D));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void fov(ViewportEvent.ComputeFov event) {
		// The factor is 1.0 while following. During the return it is returning/20, stepping from
		// 0.95 down to 0.05 over the countdown.
		if (active()) event.setFOV(Mth.m_14139_(cast == null ? returning / 20.0D : 1.0D,
				event.getFOV(), 88.0D));
	}

	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		// Hand rendering is suppressed for as long as the camera is taken over.
		if (active()) event.setCanceled(true);
	}
}
