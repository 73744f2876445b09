/*
 * Tracks treasure-ability visual effects announced by packets on the client, filters them for
 * duplicates, freshness, distance and rate limits, and draws the survivors every frame. onVisual
 * admits a packet into the shared ACTIVE list, onClientTick expires entries, prunes remembered
 * tokens and spends a particle budget, and onRenderLevelStage builds a Frame for each entry and
 * hands it to the renderer. All state is static and belongs to one client level: ensureLevel wipes
 * it when the level object changes, and unload or logout also clear it. Admission counters restart
 * whenever the observed game tick changes.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.TreasureAbilityVisualRenderer;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TreasureAbilityVisualHandler {
	private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
	private static final RenderType RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
	/**
	 * When full, onVisual drops entries from the front of ACTIVE, the oldest first.
	 */
	public static final int MAX_ACTIVE = 64;
	public static final int MAX_ACTIVE_PER_OWNER = 8;
	public static final int MAX_ADMISSIONS_PER_TICK = 16;
	public static final int MAX_ADMISSIONS_PER_OWNER_PER_TICK = 4;
	public static final int MAX_SEEN = 256;
	public static final int MAX_PARTICLES_PER_TICK = 128;
	public static final int NEAR_LOD_BLOCKS = 32;
	public static final int MID_LOD_BLOCKS = 64;
	public static final int MAX_RENDER_BLOCKS = 96;
	/**
	 * Packets starting more than this many ticks ahead of the client clock are rejected.
	 */
	private static final int MAX_FUTURE_START_TICKS = 5;
	/**
	 * Squares of the 32, 64 and 96 block thresholds (32 * 32 = 1024), so lod compares squared
	 * distances without square roots.
	 */
	private static final double NEAR_LOD_DISTANCE_SQR = 1024.0D;
	private static final double MID_LOD_DISTANCE_SQR = 4096.0D;
	private static final double MAX_RENDER_DISTANCE_SQR = 9216.0D;

	private static final List<ActiveVisual> ACTIVE = new ArrayList<>();
	/**
	 * Insertion order lets remember evict the oldest token; each value is the game tick after
	 * which the token is forgotten.
	 */
	private static final LinkedHashMap<UUID, Long> SEEN = new LinkedHashMap<>();
	private static final Map<UUID, Integer> OWNER_ADMISSIONS = new HashMap<>();
	private static ClientLevel currentLevel;
	/**
	 * Long.MIN_VALUE makes the first resetAdmissions call always reset.
	 */
	private static long admissionTick = Long.MIN_VALUE;
	private static int admissionsThisTick;

	private TreasureAbilityVisualHandler() {
	}

	public static void onVisual(TreasureAbilityVisualPacket packet) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || packet == null || !level.m_46472_().m_135782_().equals(packet.dimensionId())) {
			return;
		}
		ensureLevel(level);
		long now = level.m_46467_();
		resetAdmissions(now);
		// Duplicates are rejected before the rate limits, so a repeated packet consumes no
		// admission budget.
		if (SEEN.containsKey(packet.token())) {
			return;
		}
		int durationTicks = TreasureAbilityVisualClientRules.visualDuration(packet);
		long elapsed = now - packet.startGameTime();
		// With duration 40 and start 100, now 130 gives elapsed 30 and is admitted, now 140 is
		// rejected; start 106 at now 100 is 6 ticks ahead and rejected.
		if (durationTicks <= 0 || elapsed >= durationTicks || packet.startGameTime() - now > MAX_FUTURE_START_TICKS) {
			return;
		}
		// A negative lod means the segment lies more than 96 blocks from the player.
		if (minecraft.f_91074_ == null || lod(packet.start(), packet.end(), minecraft.f_91074_.m_20182_()) < 0) {
			return;
		}
		if (admissionsThisTick >= MAX_ADMISSIONS_PER_TICK
				|| OWNER_ADMISSIONS.getOrDefault(packet.ownerUuid(), 0) >= MAX_ADMISSIONS_PER_OWNER_PER_TICK) {
			return;
		}
		// The token outlives the visual by 20 ticks so late duplicates stay ignored; now 100 with
		// duration 40 expires at 160.
		remember(packet.token(), now + durationTicks + 20L);
		admissionsThisTick++;
		OWNER_ADMISSIONS.merge(packet.ownerUuid(), 1, Integer::sum);
		// Evicting before the add keeps each owner at no more than MAX_ACTIVE_PER_OWNER entries
		// afterwards, and the loop below does the same for the global cap.
		evictOldestForOwner(packet.ownerUuid());
		while (ACTIVE.size() >= MAX_ACTIVE) {
			ACTIVE.remove(0);
		}
		ACTIVE.add(new ActiveVisual(packet));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null) {
			clear();
			return;
		}
		ensureLevel(level);
		// ensureLevel runs in both phases, but expiry and particles happen only at END.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		long now = level.m_46467_();
		resetAdmissions(now);
		ACTIVE.removeIf(visual -> expired(now, visual));
		// The strict comparison keeps a token with expiry 160 through tick 160.
		SEEN.entrySet().removeIf(entry -> entry.getValue() < now);
		if (minecraft.f_91074_ == null || ACTIVE.isEmpty()) {
			return;
		}
		int budget = MAX_PARTICLES_PER_TICK;
		// The remaining budget is passed in and the spent count subtracted, so older entries at
		// the front get particles first and later ones get none once it reaches zero.
		for (ActiveVisual visual : List.copyOf(ACTIVE)) {
			if (budget <= 0) break;
			// Partial tick 0 gives tick-aligned positions for particle emission.
			Frame frame = frame(level, visual, 0.0F);
			int lod = lod(frame.start(), frame.end(), minecraft.f_91074_.m_20182_());
			if (lod < 0) continue;
			budget -= TreasureAbilityVisualRenderer.emitParticles(level, frame.facts(), frame.age(), lod, budget);
		}
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) {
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
		TreasureAbilityVisualRenderer.View view = view(minecraft, camera);
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
		VertexConsumer consumer = buffer.m_6299_(RENDER_TYPE);
		// Push and pop bracket the camera translation so the event's pose stack is unchanged
		// afterwards, while vertices can be given in world coordinates.
		poseStack.m_85836_();
		poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		Matrix3f normal = poseStack.m_85850_().m_252943_();
		for (ActiveVisual active : List.copyOf(ACTIVE)) {
			Frame frame = frame(level, active, event.getPartialTick());
			// Expiry only runs at tick END, so the partial tick can push age past the duration
			// between ticks.
			if (frame.age() < 0.0F || frame.age() >= TreasureAbilityVisualClientRules.visualDuration(active.packet())) {
				continue;
			}
			int lod = lod(frame.start(), frame.end(), cameraPosition);
			if (lod < 0) continue;
			TreasureAbilityVisualRenderer.render(consumer, pose, normal, frame.facts(), view, frame.age(), lod);
		}
		poseStack.m_85849_();
		buffer.m_109912_(RENDER_TYPE);
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// Only unloading the tracked level clears state; other levels are ignored.
		if (event.getLevel() == currentLevel) {
			clear();
		}
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Builds per-frame positions: the bastion segment moves with its owner, age is clamped at zero
	 * for visuals starting in the future, and targetPoint is the target's mid-height point or null
	 * when the entity is missing or its UUID differs.
	 */
	private static Frame frame(ClientLevel level, ActiveVisual active, float partialTick) {
		TreasureAbilityVisualPacket packet = active.packet();
		Vec3 start = packet.start();
		Vec3 end = packet.end();
		// The bastion follows its owner, so shift the whole segment to the owner's interpolated position
		if (packet.spec().ability() == TreasureAbility.UNBREAKABLE_SHIELD_BASTION) {
			Entity owner = level.m_6815_(packet.ownerEntityId());
			// Comparing the UUID ensures the entity id still refers to the packet's owner.
			if (owner != null && owner.m_20148_().equals(packet.ownerUuid())) {
				Vec3 current = owner.m_20318_(partialTick);
				Vec3 delta = current.m_82546_(start);
				start = current;
				end = end.m_82549_(delta);
			}
		}
		// Level time 100, start 103 and partial 0.5 give -2.5, clamped to 0.
		float age = Math.max(0.0F, level.m_46467_() - packet.startGameTime() + partialTick);
		Vec3 targetPoint = null;
		if (packet.targetUuid() != null && packet.targetEntityId() >= 0) {
			Entity target = level.m_6815_(packet.targetEntityId());
			if (target != null && target.m_20148_().equals(packet.targetUuid())) {
				targetPoint = target.m_20318_(partialTick).m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
			}
		}
		TreasureAbilityVisualRenderer.Facts facts = new TreasureAbilityVisualRenderer.Facts(
				packet.ownerUuid(), packet.ownerEntityId(), packet.targetUuid(), packet.targetEntityId(),
				packet.spec(), packet.outcome(), start, end, targetPoint, packet.seed());
		return new Frame(age, start, end, facts);
	}

	/**
	 * Returns 0 within 32 blocks, 1 up to 64, 2 up to 96 and -1 beyond; exactly 32 blocks (1024)
	 * still gives 0.
	 */
	private static int lod(Vec3 start, Vec3 end, Vec3 cameraPosition) {
		double distance = pointSegmentDistanceSqr(cameraPosition, start, end);
		if (distance > MAX_RENDER_DISTANCE_SQR) {
			return -1;
		}
		if (distance > MID_LOD_DISTANCE_SQR) {
			return 2;
		}
		return distance > NEAR_LOD_DISTANCE_SQR ? 1 : 0;
	}

	/**
	 * Projects the point onto the segment with progress clamped to 0..1; start (0,0,0), end
	 * (10,0,0) and point (15,3,0) give progress 1.5, clamped to 1, and distance squared 25 + 9 =
	 * 34.
	 */
	private static double pointSegmentDistanceSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.m_82546_(start);
		double lengthSqr = segment.m_82556_();
		// Segments shorter than 1e-4 blocks are treated as a single point, avoiding division by a
		// near-zero length.
		if (lengthSqr < 1.0E-8D) {
			return point.m_82557_(start);
		}
		double progress = Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSqr));
		return point.m_82557_(start.m_82549_(segment.m_82490_(progress)));
	}

	private static TreasureAbilityVisualRenderer.View view(Minecraft minecraft, Camera camera) {
		Vec3 look = toVec3(camera.m_253058_()).m_82541_();
		Vec3 right = toVec3(camera.m_252775_()).m_82490_(-1.0D).m_82541_();
		Vec3 up = toVec3(camera.m_253028_()).m_82541_();
		boolean firstPerson = minecraft.f_91074_ != null
				&& minecraft.m_91288_() == minecraft.f_91074_
				&& minecraft.f_91066_.m_92176_().m_90612_();
		return new TreasureAbilityVisualRenderer.View(
				camera.m_90583_(), look, right, up, firstPerson,
				minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_());
	}

	private static Vec3 toVec3(Vector3f value) {
		return new Vec3(value.x(), value.y(), value.z());
	}

	/**
	 * Counts the owner's active entries and, at the cap, removes the first one found, which is the
	 * oldest.
	 */
	private static void evictOldestForOwner(UUID ownerUuid) {
		int owned = 0;
		for (ActiveVisual active : ACTIVE) {
			if (active.packet().ownerUuid().equals(ownerUuid)) {
				owned++;
			}
		}
		if (owned < MAX_ACTIVE_PER_OWNER) {
			return;
		}
		for (var iterator = ACTIVE.iterator(); iterator.hasNext(); ) {
			if (iterator.next().packet().ownerUuid().equals(ownerUuid)) {
				iterator.remove();
				return;
			}
		}
	}

	private static void remember(UUID token, long expiresAt) {
		// Removes the oldest tokens until there is room; onVisual only calls this for tokens not
		// already present.
		while (SEEN.size() >= MAX_SEEN) {
			Iterator<UUID> iterator = SEEN.keySet().iterator();
			if (!iterator.hasNext()) break;
			iterator.next();
			iterator.remove();
		}
		SEEN.put(token, expiresAt);
	}

	private static void resetAdmissions(long tick) {
		if (admissionTick == tick) {
			return;
		}
		admissionTick = tick;
		admissionsThisTick = 0;
		OWNER_ADMISSIONS.clear();
	}

	/**
	 * Uses whole ticks and the same elapsed >= duration rule as onVisual.
	 */
	private static boolean expired(long now, ActiveVisual active) {
		return now - active.packet().startGameTime() >= TreasureAbilityVisualClientRules.visualDuration(active.packet());
	}

	private static void ensureLevel(ClientLevel level) {
		if (currentLevel == null) {
			currentLevel = level;
			return;
		}
		// Levels are compared by identity, so any new level object discards every stored visual.
		if (currentLevel != level) {
			clear();
			currentLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		SEEN.clear();
		OWNER_ADMISSIONS.clear();
		admissionsThisTick = 0;
		// Resetting admissionTick and currentLevel lets the next tick restart counters and
		// ensureLevel adopt whichever level appears next.
		admissionTick = Long.MIN_VALUE;
		currentLevel = null;
	}

	private record ActiveVisual(TreasureAbilityVisualPacket packet) {
	}

	private record Frame(float age, Vec3 start, Vec3 end, TreasureAbilityVisualRenderer.Facts facts) {
	}
}
