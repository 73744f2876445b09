/*
 * Runs two server-side water arts: a beam breath and a pursuit by three flying water dragons. A
 * successful begin call stores a Cast in one of two maps keyed by the owner's UUID. The
 * living-tick handler then advances each cast: it re-traces the breath every other tick and hands
 * the pursuit to FlyingWaterDragonCast. Each step is sent as a Frame to the owner and its
 * trackers, and the last Frame is kept for players who start tracking later or for resends during
 * time stasis. Death, removal, restraint, spirit lock or leaving the level cancels a cast, and
 * server stop drops every cast.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.client.dragonplayer.QinglongEffects;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BaisheSpellCollision;
import com.teldavo.cultivation.entity.BaisheSpells;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.spell.water.FlyingWaterDragonCast;
import com.teldavo.cultivation.spell.water.FlyingWaterDragonSnapshot;
import com.teldavo.cultivation.spell.water.FlyingWaterDragonSpell;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QinglongSpells {
	public static final double BREATH_RANGE = 48.0;
	/**
	 * The breath's age counts up once per tick, and the cast ends when it reaches this value.
	 */
	public static final int BREATH_DURATION = 80;

	private QinglongSpells() {
	}

	/**
	 * Piecewise linear and continuous at age 64, where both branches give 3.08; at age 80 the
	 * second branch gives 3.08 + 16 × 0.0475 = 3.84.
	 */
	public static float breathVisualSeconds(double age) {
		return (float) (age <= 64.0 ? 1.1 + age * 0.0309375 : 3.08 + (age - 64.0) * 0.0475);
	}

	public static double breathPoseTicks(double age) {
		// Leads age by 20 ticks and caps at 95, so every age from 75 upward gives 95.
		return Math.min(95.0, age + 20.0);
	}

	/**
	 * Both maps are static and shared across all levels, so an entity can hold at most one breath
	 * and one pursuit at a time.
	 */
	private static final Map<UUID, Cast> breaths = new HashMap<>();
	private static final Map<UUID, Cast> pursuits = new HashMap<>();
	/**
	 * Incremented as each Cast is built, so every cast's frames carry their own serial, distinct
	 * from and larger than any earlier cast's.
	 */
	private static long next;

	private static Map<UUID, Cast> sessions(Spell art) {
		// Any art other than the breath maps to pursuits; only the two arts accepted by isArt
		// reach this call from begin.
		return art == Spell.QINGLONG_WATER_BREATH ? breaths : pursuits;
	}

	/**
	 * The dragon flag is sampled again on every breath step, while damage is fixed when the cast
	 * is created.
	 */
	private static final class Cast {
		final long serial = ++next;
		final LivingEntity owner;
		final Spell art;
		boolean dragon;
		final double damage;
		final long start;
		int age;
		FlyingWaterDragonCast pursuit;
		Frame frame;

		Cast(LivingEntity entity, Spell spell) {
			owner = entity;
			art = spell;
			dragon = QinglongPose.beast(entity);
			damage = BeastArtRules.damage(entity, spell);
			start = entity.m_9236_().m_46467_();
		}
	}

	public static boolean isArt(Spell s) {
		return s == Spell.QINGLONG_WATER_BREATH || s == Spell.QINGLONG_WATER_DRAGONS;
	}

	/**
	 * Client-side entities always report false. A pursuit stops blocking other arts after 140
	 * ticks even while its map entry remains, but begin still refuses a second cast of the same
	 * art.
	 */
	public static boolean busy(LivingEntity e) {
		if (e == null || e.m_9236_().f_46443_)
			return false;
		Cast pursuit = pursuits.get(e.m_20148_());
		return breaths.containsKey(e.m_20148_()) || pursuit != null && pursuit.age < 140;
	}

	public static boolean begin(LivingEntity owner, Spell art) {
		// Returns false without side effects if any gate fails, including a cap of 96 active casts
		// summed over both maps.
		if (!(owner.m_9236_() instanceof ServerLevel level) || !isArt(art) || !BeastDivineAccess.learned(owner, art) || !owner.m_6084_() || busy(owner)
				|| sessions(art).containsKey(owner.m_20148_()) || breaths.size() + pursuits.size() >= 96
				|| BaisheSpells.busy(owner) || TimeStasisHandler.isEntityStopped(owner)
				|| SpiritLockHandler.isEntityLocked(owner) || IceShellRestraintHandler.isRestrained(owner)
				|| BaisheCombat.isRestrained(owner) || QinglongActions.busy(owner))
			return false;
		Cast cast = new Cast(owner, art);
		sessions(art).put(owner.m_20148_(), cast);
		if (art == Spell.QINGLONG_WATER_BREATH) {
			QinglongActions.start(owner, "tidal_breath", BREATH_DURATION);
			// The first breath step runs at once with age 0, which plays the opening sound and
			// lands the first damage pulse.
			breath(cast, level);
		} else {
			QinglongActions.start(owner, "ocean_vortex", 140);
			Vec3 anchor = owner.m_20182_();
			Vec3 forward = aim(owner);
			// The three offsets step outward and upward: x is -3, 0 and 3, y is 1, 2 and 3, and z
			// is -2, -3 and -4.
			FlyingWaterDragonSpell.V[] origins = new FlyingWaterDragonSpell.V[3];
			for (int i = 0; i < 3; i++) {
				Vec3 point = new Vec3((i - 1) * 3, 1 + i, -(2 + i));
				origins[i] = new FlyingWaterDragonSpell.V(point.f_82479_, point.f_82480_, point.f_82481_);
			}
			// The callbacks filter targets to hittable non-allies, route damage through the shared
			// collision helper and publish each snapshot as a pursuit Frame. That Frame keeps the
			// anchor and forward vector captured here.
			cast.pursuit = new FlyingWaterDragonCast(level, owner, anchor, forward, origins, cast.serial, cast.damage,
					victim -> BeastArtRules.hits(owner, victim) && !BeastPacts.allies(owner, victim),
					(victim, damage, contact) -> BaisheSpellCollision.hurt(owner, victim, art, contact, damage),
					shot -> publish(cast, new Frame(cast.owner.m_19879_(), cast.owner.m_20148_(), cast.serial,
							shot.elapsedTick(), shot.ended(), true, cast.dragon, anchor, forward, 0.0F, false,
							Vec3.f_82478_, shot)));
		}
		return true;
	}

	private static Vec3 aim(LivingEntity e) {
		// A mob with a living target aims from its eyes to the target's bounding-box centre;
		// anything else uses its look vector.
		if (e instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_())
			return mob.m_5448_().m_20191_().m_82399_().m_82546_(e.m_146892_()).m_82541_();
		return e.m_20154_().m_82541_();
	}

	private static void breath(Cast cast, ServerLevel level) {
		LivingEntity owner = cast.owner;
		cast.dragon = QinglongPose.beast(owner);
		Vec3 d = aim(owner);
		// The origin comes from the breath socket at the current age, so the beam follows the
		// caster's pose.
		Vec3 origin = QinglongSpellSockets.breath(owner, cast.age);
		double radius = cast.dragon ? 0.525 : 0.1875;
		Vec3 far = origin.m_82549_(d.m_82490_(BREATH_RANGE));
		BaisheSpellCollision.Contact hit = null;
		double length = 0.0;
		// Marches the beam in 4-block segments and stops at the first contact; for a 48-block
		// range that is at most 12 traces, with the last end clamped to the range.
		while (length < BREATH_RANGE && hit == null) {
			hit = BaisheSpellCollision.trace(owner, origin.m_82549_(d.m_82490_(length)),
					origin.m_82549_(d.m_82490_(Math.min(BREATH_RANGE, length + 4.0))), radius,
					target -> !BeastPacts.allies(owner, target));
			length += 4.0;
		}
		// The range shrinks to the hit distance so the client draws the beam only up to the
		// impact.
		double range = hit == null ? BREATH_RANGE : Math.min(BREATH_RANGE, origin.m_82554_(hit.point()));
		// The default normal points back along the beam.
		Vec3 normal = d.m_82548_();
		// A contact in an unloaded chunk counts as no collision, so it deals no damage and draws
		// no impact.
		boolean collision = hit != null && !hit.unloaded();
		if (collision && hit.victim() == null && hit.barrier() == null) {
			// A pure block contact clips the full ray again to find the struck face; if that clip
			// misses, the reversed beam stays as the normal.
			BlockHitResult block = ChunkResidency.residentClip(level, origin, far, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, owner);
			if (block.m_6662_() == HitResult.Type.BLOCK)
				normal = Vec3.m_82528_(block.m_82434_().m_122436_());
		} else if (collision && hit.victim() != null) {
			Vec3 outward = hit.point().m_82546_(hit.victim().m_20191_().m_82399_());
			// Points outward from the victim's centre, unless the hit point nearly coincides with
			// that centre (squared length 0.001 or less).
			if (outward.m_82556_() > 1.0e-3)
				normal = outward.m_82541_();
		}
		if (cast.age == 0)
			level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11917_,
					SoundSource.NEUTRAL, .8f, .7f);
		// Steps run only on even ages, so the sound plays at ages 0, 12, … 60. Damage fires at 0,
		// 8, … 64, which is nine pulses, each sent to a victim or a dome barrier.
		if (cast.age <= 64 && cast.age % 12 == 0)
			level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12540_,
					SoundSource.NEUTRAL, .9f, 1.35f);
		if (cast.age <= 64 && cast.age % 8 == 0 && collision) {
			if (hit.victim() != null)
				BaisheSpellCollision.hurt(owner, hit.victim(), Spell.QINGLONG_WATER_BREATH, origin, (float) cast.damage);
			if (hit.barrier() != null)
				SectProtectionDomeHandler.consumeSpellBarrierHit(level, hit.barrier(), (float) cast.damage, owner, owner);
		}
		// A frame is sent on every step, even when nothing is hit.
		publish(cast, new Frame(owner.m_19879_(), owner.m_20148_(), cast.serial, cast.age, false, false, cast.dragon,
				origin, d, (float) range, collision, normal, null));
	}

	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		LivingEntity e = event.getEntity();
		if (!(e.m_9236_() instanceof ServerLevel level)) return;
		Cast breath = breaths.get(e.m_20148_());
		Cast pursuit = pursuits.get(e.m_20148_());
		if (breath == null && pursuit == null) return;
		// Cancel conditions are checked before stasis, so a stopped entity that dies still ends
		// its casts.
		if (!e.m_6084_() || e.m_213877_() || IceShellRestraintHandler.isRestrained(e)
				|| SpiritLockHandler.isEntityLocked(e) || BaisheCombat.isRestrained(e)) {
			cancel(e);
			return;
		}
		if (TimeStasisHandler.isEntityStopped(e)) {
			// While time is stopped, ages do not advance; the last state is resent every 8 game
			// ticks.
			if (level.m_46467_() % 8L == 0L) {
				if (breath != null && breath.frame != null) publish(breath, breath.frame);
				if (pursuit != null && pursuit.pursuit != null) pursuit.pursuit.refresh();
			}
			return;
		}
		if (pursuit != null) {
			pursuit.age++;
			pursuit.pursuit.tick();
			// The two-argument remove deletes the entry only if it still holds this same cast.
			if (pursuit.pursuit.spell.ended) pursuits.remove(e.m_20148_(), pursuit);
		}
		// Skips a breath that was removed or replaced earlier in this tick.
		if (breath != null && breaths.get(e.m_20148_()) == breath) {
			breath.age++;
			// At age 80 the breath is removed and ends with a closing frame. Odd ages skip the
			// trace, so the beam updates every two ticks.
			if (breath.age >= BREATH_DURATION) {
				breaths.remove(e.m_20148_());
				endBreath(breath);
			} else if (breath.age % 2 == 0) breath(breath, level);
		}
	}

	private static void publish(Cast cast, Frame packet) {
		// Storing the frame lets late trackers and stasis resends replay the latest state.
		cast.frame = packet;
		ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> cast.owner), packet);
	}

	private static void endBreath(Cast cast) {
		LivingEntity actor = cast.owner;
		// The end frame carries zero direction, zero range and no collision.
		publish(cast, new Frame(actor.m_19879_(), actor.m_20148_(), cast.serial, cast.age, true, false, cast.dragon,
				actor.m_20182_(), Vec3.f_82478_, 0.0F, false, Vec3.f_82478_, null));
	}

	public static void cancel(LivingEntity actor) {
		// A breath sends a closing frame, while a pursuit is ended by its own cancel.
		Cast breath = breaths.remove(actor.m_20148_());
		if (breath != null) endBreath(breath);
		Cast pursuit = pursuits.remove(actor.m_20148_());
		if (pursuit != null && pursuit.pursuit != null) pursuit.pursuit.cancel();
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Runs only for living entities leaving a server-side level.
		if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity e) cancel(e);
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent ignored) {
		// Casts are dropped without sending closing frames.
		breaths.clear();
		pursuits.clear();
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		UUID id = event.getTarget().m_20148_();
		// A player who starts tracking the caster receives the latest frame of each active cast.
		for (Map<UUID, Cast> table : List.of(breaths, pursuits)) {
			Cast found = table.get(id);
			if (found != null && found.frame != null)
				ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), found.frame);
		}
	}

	/**
	 * A pursuit frame carries its snapshot, and a breath frame carries the beam's geometry
	 * instead.
	 */
	public record Frame(int actor, UUID uuid, long serial, int age, boolean ended, boolean pursuit, boolean dragon,
			Vec3 origin, Vec3 direction, float range, boolean collision, Vec3 normal,
			FlyingWaterDragonSnapshot shot) {
		static void vec(FriendlyByteBuf buf, Vec3 v) {
			buf.writeDouble(v.f_82479_);
			buf.writeDouble(v.f_82480_);
			buf.writeDouble(v.f_82481_);
		}

		static Vec3 vec(FriendlyByteBuf buf) {
			return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
		}

		public static void write(Frame frame, FriendlyByteBuf buf) {
			buf.m_130130_(frame.actor);
			buf.m_130077_(frame.uuid);
			buf.writeLong(frame.serial);
			buf.m_130130_(frame.age);
			buf.writeBoolean(frame.ended);
			buf.writeBoolean(frame.pursuit);
			buf.writeBoolean(frame.dragon);
			// Pursuit frames stop after the snapshot, so read must branch on the same flag at the
			// same position.
			if (frame.pursuit) {
				frame.shot.write(buf);
				return;
			}
			vec(buf, frame.origin);
			vec(buf, frame.direction);
			buf.writeFloat(frame.range);
			buf.writeBoolean(frame.collision);
			vec(buf, frame.normal);
		}

		public static Frame read(FriendlyByteBuf buf) {
			int id = buf.m_130242_();
			UUID uuid = buf.m_130259_();
			long serial = buf.readLong();
			int age = buf.m_130242_();
			boolean ended = buf.readBoolean();
			boolean pursuit = buf.readBoolean();
			boolean dragon = buf.readBoolean();
			if (pursuit) {
				FlyingWaterDragonSnapshot shot = FlyingWaterDragonSnapshot.read(buf);
				// Pursuit frames take their origin from the snapshot's anchor and zero the beam
				// fields.
				return new Frame(id, uuid, serial, age, ended, true, dragon, shot.anchor(), Vec3.f_82478_, 0.0F,
						false, Vec3.f_82478_, shot);
			}
			// Java evaluates the arguments left to right, so the three vec reads, the float and
			// the boolean come off the buffer in the order write put them.
			return new Frame(id, uuid, serial, age, ended, false, dragon, vec(buf), vec(buf), buf.readFloat(),
					buf.readBoolean(), vec(buf), null);
		}

		public static void handle(Frame frame, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context ctx = supplier.get();
			// The work is queued onto the main thread and runs only on the client.
			ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> QinglongEffects.accept(frame)));
			ctx.setPacketHandled(true);
		}
	}
}
