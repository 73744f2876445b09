/*
 * Each client tick first drops loops that have finished or become invalid. It then starts
 * CloudSound loops for nearby DHARMA swords in charge or preview that have not been heard yet.
 * Each loop is pinned at a cloud origin taken from the sword's client stage. It recomputes its
 * level every tick from stage timing and fades out over four stage ticks once the sword is in
 * DHARMA_FALL. STARTED and RECENT together keep a cast from starting twice. stats() exposes a
 * volatile snapshot of the active count and the start and stop totals.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 为正在聚集的法阵剑雷云播放循环音效，同时最多四处，优先离听者最近的剑。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaSwordSoundscape {
	private static final int MAX_LOOPS = 4;
	/**
	 * How many cast UUIDs RECENT keeps; beyond that the earliest inserted is evicted.
	 */
	private static final int RECENT_CASTS = 128;
	/**
	 * Stage ticks over which a loop fades out after the sword reaches DHARMA_FALL.
	 */
	private static final int RELEASE_FADE_TICKS = 4;
	/**
	 * 512 squared: clouds farther than 512 blocks from the listener are not started.
	 */
	private static final double RANGE_SQR = 262144.0D;

	private static ClientLevel world;
	private static final Map<UUID, CloudSound> LOOPS = new LinkedHashMap<>();
	/**
	 * Weak keys drop a sword once it is otherwise unreferenced; RECENT covers the same cast by
	 * UUID, within its bound.
	 */
	private static final Map<NatalSwordEntity, Boolean> STARTED = new WeakHashMap<>();
	private static final Map<UUID, Boolean> RECENT = new LinkedHashMap<>();
	/**
	 * Running totals that are never reset, not even on a level change.
	 */
	private static long starts;
	private static long stops;

	public record Stats(int active, long starts, long stops) {}
	/**
	 * Replaced as one record, so readers on other threads see the three values together.
	 */
	private static volatile Stats published = new Stats(0, 0, 0);

	private DharmaSwordSoundscape() {}

	public static Stats stats() {
		return published;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		// A level change or missing player stops and forgets every loop, so no sound carries into
		// the new level.
		if (world != mc.f_91073_ || mc.f_91074_ == null) {
			for (CloudSound sound : LOOPS.values()) silence(mc, sound);
			LOOPS.clear();
			STARTED.clear();
			RECENT.clear();
			world = mc.f_91073_;
		}
		if (world == null || mc.f_91074_ == null) {
			publish();
			return;
		}
		Iterator<Map.Entry<UUID, CloudSound>> iterator = LOOPS.entrySet().iterator();
		while (iterator.hasNext()) {
			CloudSound sound = iterator.next().getValue();
			// Loops that report m_7801_() or fail valid are silenced and counted as stops.
			if (sound.m_7801_() || !sound.valid(mc)) {
				silence(mc, sound);
				iterator.remove();
			}
		}
		// New loops start only while the player passes m_6084_() and fewer than MAX_LOOPS are
		// playing.
		if (mc.f_91074_.m_6084_() && LOOPS.size() < MAX_LOOPS) {
			Vec3 listener = mc.f_91063_.m_109153_().m_90583_();
			List<NatalSwordEntity> candidates = new ArrayList<>();
			// 每把剑只起一次音效：已开始过或近期出现过的施法不再重复
			for (Entity entity : world.m_104735_()) {
				if (entity instanceof NatalSwordEntity cast && gathering(cast)
						&& !cast.m_213877_() && !STARTED.containsKey(cast)
						&& !RECENT.containsKey(cast.m_20148_())) {
					Vec3 source = cloudOrigin(cast);
					// Range is tested on the cloud origin, but the sort below orders by the
					// sword's own distance to the listener.
					if (source != null && source.m_82557_(listener) <= RANGE_SQR) {
						candidates.add(cast);
					}
				}
			}
			candidates.sort(Comparator.comparingDouble(cast -> cast.m_20238_(listener)));
			for (NatalSwordEntity cast : candidates) {
				if (LOOPS.size() >= MAX_LOOPS) break;
				Vec3 source = cloudOrigin(cast);
				if (source == null) continue;
				CloudSound sound = new CloudSound(world, cast, source);
				// A sword is marked as started even if its loop ends soon, so it is never
				// restarted.
				STARTED.put(cast, Boolean.TRUE);
				while (RECENT.size() >= RECENT_CASTS) RECENT.remove(RECENT.keySet().iterator().next());
				RECENT.put(cast.m_20148_(), Boolean.TRUE);
				LOOPS.put(cast.m_20148_(), sound);
				starts++;
				mc.m_91106_().m_120367_(sound);
			}
		}
		publish();
	}

	private static void publish() {
		published = new Stats(LOOPS.size(), starts, stops);
	}

	private static void silence(Minecraft mc, CloudSound sound) {
		// Every silenced loop adds to stops, including one that already ended itself.
		sound.end();
		mc.m_91106_().m_120399_(sound);
		stops++;
	}

	private static boolean gathering(NatalSwordEntity cast) {
		return cast.mode() == NatalSwordEntity.Mode.DHARMA
				&& (cast.phase() == NatalSwordEntity.Phase.DHARMA_CHARGE
						|| cast.phase() == NatalSwordEntity.Phase.DHARMA_PREVIEW);
	}

	@Nullable
	private static Vec3 cloudOrigin(NatalSwordEntity cast) {
		NatalSwordClientState.Stage stage = NatalSwordClientState.stage(cast.m_19879_());
		// Returns null unless the stage reports the entity's own mode and phase, so a stage from
		// another phase never places the sound.
		if (stage == null || stage.mode() != cast.mode() || stage.phase() != cast.phase()) return null;
		// In charge, the single stage point is the axis. With the (0,-1,0) fallback the cloud sits
		// 37 blocks above the anchor.
		if (cast.phase() == NatalSwordEntity.Phase.DHARMA_CHARGE && stage.points().size() == 1) {
			Vec3 axis = NatalSwordSteering.normalizeOr(stage.points().get(0), new Vec3(0.0D, -1.0D, 0.0D));
			return stage.anchor().m_82546_(axis.m_82490_(37.0D));
		}
		// In preview, the axis runs from point 1 to point 2, and the net offset from point 11
		// along it is emerging minus 37.
		if (cast.phase() == NatalSwordEntity.Phase.DHARMA_PREVIEW && stage.points().size() >= 12) {
			List<Vec3> points = stage.points();
			Vec3 axis = NatalSwordSteering.normalizeOr(points.get(2).m_82546_(points.get(1)), new Vec3(0.0D, -1.0D, 0.0D));
			// Point 9's x coordinate is the same value updateEnvelope takes as chargedTicks.
			double emerging = 24.0D * (1.0D - NatalSwordSteering.smoothstep(points.get(9).f_82479_ / 64.0D));
			return points.get(11).m_82549_(axis.m_82490_(emerging)).m_82546_(axis.m_82490_(37.0D));
		}
		return null;
	}

	private static final class CloudSound extends AbstractTickableSoundInstance {
		private final ClientLevel level;
		private final NatalSwordEntity cast;
		private double chargedTicks;
		private float launchVolume;
		private boolean releasing;

		/**
		 * The position is set once here, so the loop stays at the cloud even if the sword moves.
		 */
		private CloudSound(ClientLevel level, NatalSwordEntity cast, Vec3 cloud) {
			super(ModSounds.DHARMA_SWORD_GATHER.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
			this.level = level;
			this.cast = cast;
			this.f_119575_ = cloud.f_82479_;
			this.f_119576_ = cloud.f_82480_;
			this.f_119577_ = cloud.f_82481_;
			this.f_119578_ = true;
			this.f_119579_ = 0;
			this.f_119582_ = false;
			this.f_119574_ = 1.0F;
			this.f_119573_ = 0.01F;
			updateEnvelope();
		}

		@Override public boolean m_7784_() {
			return true;
		}

		private boolean valid(Minecraft mc) {
			// Valid only while the level object is unchanged and the player exists and passes
			// m_6084_. The sword must not be removed and must still be the entity at its id, in
			// DHARMA mode, gathering or falling.
			return mc.f_91073_ == level && mc.f_91074_ != null && mc.f_91074_.m_6084_() && !cast.m_213877_()
					&& level.m_6815_(cast.m_19879_()) == cast && cast.mode() == NatalSwordEntity.Mode.DHARMA
					&& (gathering(cast) || cast.phase() == NatalSwordEntity.Phase.DHARMA_FALL);
		}

		@Override public void m_7788_() {
			if (!valid(Minecraft.m_91087_())) {
				end();
				return;
			}
			updateEnvelope();
		}

		private void updateEnvelope() {
			if (gathering(cast)) {
				double age = cast.stageTick(0);
				if (cast.phase() == NatalSwordEntity.Phase.DHARMA_CHARGE) {
					// Remembered so preview can continue the curve from where charge stopped.
					chargedTicks = age;
				} else {
					NatalSwordClientState.Stage stage = NatalSwordClientState.stage(cast.m_19879_());
					if (stage != null && stage.phase() == cast.phase() && stage.points().size() > 9) {
						// When the stage has a point 9, its x coordinate replaces the remembered
						// charge ticks.
						chargedTicks = stage.points().get(9).f_82479_;
					}
					// Example: 30 charge ticks plus 10 preview ticks gives age 40, which the curve
					// reads as 40/56.
					age += chargedTicks;
				}
				double horizontal = NatalSwordSteering.smoothstep(age / 56.0D);
				// Level is 0.12 + 0.66 × smoothstep(age/56), reaching 0.78 if smoothstep returns
				// 1.
				f_119573_ = (float) (0.12D + 0.66D * horizontal);
			} else if (cast.phase() == NatalSwordEntity.Phase.DHARMA_FALL) {
				if (!releasing) {
					// Captured once, on the first falling tick, so the fade starts from the level
					// the gather reached.
					launchVolume = f_119573_;
					releasing = true;
				}
				double age = cast.stageTick(0);
				// The captured level is scaled by 1 − smoothstep(age/4) and the loop ends at age
				// 4.
				f_119573_ = launchVolume * (float) (1.0D - NatalSwordSteering.smoothstep(age / RELEASE_FADE_TICKS));
				if (age >= RELEASE_FADE_TICKS) end();
			} else {
				// Any other phase ends the loop at once.
				end();
			}
		}

		private void end() {
			f_119573_ = 0.0F;
			m_119609_();
		}
	}
}
