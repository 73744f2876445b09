/*
 * Runs a siege machine block that comes in two families. Spirit kinds turn stored spirit stones
 * into qi, pick their own targets and fire. Manned kinds need a rider on a spawned seat entity: a
 * player steers them, and a wandering cultivator aims them on its own. Each server tick, targets
 * are chosen by scan, aimed by aim or aimTarget, and checked by sight, then requestFire schedules
 * a shot that a later tick releases as a SiegeShotEntity. The aiming and scanning methods all read
 * and write the shared orientation state (yaw, pitch, aimedPoint, requestedYaw), so scan saves and
 * restores it. Saved data goes to disk in full, while the client update tag leaves out the stored
 * stones.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.city.CityDefense;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.network.SiegeImpactPacket;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.beast.TaotieAssault;
import com.teldavo.cultivation.worldgen.beast.TaotieDefenses;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A siege machine: either a spirit-stone fuelled automatic battery or a manned mechanical piece. */
public final class SiegeBlockEntity extends BlockEntity {
	/**
	 * Ties the seat entity to this machine, because seat() accepts a seat only when the identity
	 * it carries matches this one. Load draws a fresh UUID when the tag has none, and saveForDrop
	 * removes it.
	 */
	public UUID identity = UUID.randomUUID();
	public UUID owner;
	public UUID seatId;
	public UUID specified;
	/**
	 * An empty or blank string means no sect, and every sect check first tests isBlank.
	 */
	public String sect = "";
	/**
	 * Kept within 0..getMaxQi(): addQi and fuel never pass the cap, and load clamps the value.
	 */
	public long qi;
	/**
	 * Qi still owed by the last spirit stone consumed, which fuel drains into qi until it reaches
	 * zero.
	 */
	public long stoneCredit;
	/**
	 * Game time from which the next shot may be requested; a release sets it to fireStarted plus
	 * the reload time.
	 */
	public long readyAt;
	/**
	 * A fireAt below zero means no shot is pending; the server tick releases the shot once game
	 * time reaches fireAt.
	 */
	public long fireAt = -1, fireStarted = -1_000L;
	public float yaw, pitch;
	/**
	 * Target filter read by targetable, range 0..5 (load clamps it); 5 selects only the entity in
	 * specified.
	 */
	public int mode;
	public boolean enabled = true;
	public boolean terrainDamage = true;
	/**
	 * Records that the terrain policy was chosen, so markFrontier does not overwrite a player's
	 * setting.
	 */
	private boolean terrainPolicySet;
	private boolean frontierMachine;
	/**
	 * Unbounded counts for the four stone tiers, indexed the same way as stone(i).
	 */
	public final BigInteger[] stones = {BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO};
	private UUID targetId;
	private int revision;
	private Vec3 aimedPoint;
	/**
	 * Phase in 0..19 that staggers periodic work such as fuelling and scanning, so machines do not
	 * all run it on the same tick.
	 */
	private final int workPhase;

	public SiegeBlockEntity(BlockPos pos, BlockState state) {
		super((BlockEntityType)SiegeContent.MACHINE.get(), pos, state);
		// floorMod keeps the phase non-negative even when the hash is negative.
		workPhase = Math.floorMod(Long.hashCode(Mth.m_14057_(pos)), 20);
	}

	public SiegeKind kind() {
		// kind and tier come from the block itself, so the block at this position must be a
		// SiegeBlock.
		return ((SiegeBlock)m_58900_().m_60734_()).kind;
	}

	public int tier() {
		return ((SiegeBlock)m_58900_().m_60734_()).tier;
	}

	public static Component text(String k, Object... args) {
		return Component.m_237110_("siege.teldavo_cultivation." + k, args);
	}

	/**
	 * Indices 0 to 2 pick a tier directly; any other value, negatives included, gives the supreme
	 * stone.
	 */
	public static Item stone(int i) {
		return switch (i) {
			case 0 -> ModItems.LOW_SPIRIT_STONE.get();
			case 1 -> ModItems.MID_SPIRIT_STONE.get();
			case 2 -> ModItems.HIGH_SPIRIT_STONE.get();
			default -> ModItems.SUPREME_SPIRIT_STONE.get();
		};
	}

	/**
	 * The entity must be alive and active and must be the owner or, on a server, a registered
	 * member of this machine's sect. Sect territory must also allow it. A client level can only
	 * pass through the owner match.
	 */
	public boolean permits(Entity e) {
		return e != null && e.m_6084_() && !e.m_5833_() && f_58857_ != null
			&& !TimeStasisHandler.isEntityStopped(e) && !SoulStateHandler.isSoulPlayer(e) && !SoulStateHandler.isNpcSoul(e)
			&& (owner != null && owner.equals(e.m_20148_()) || f_58857_ instanceof ServerLevel level
				&& (!sect.isBlank() && SectSavedData.get(level).isRegisteredMemberOfSect(sect, e)))
			&& SectTerritoryProtection.allows(f_58857_, f_58858_, e);
	}

	/**
	 * The owner passes the full permits check. Any other player can configure only an arcing
	 * frontier machine, and then needs no ownership or sect membership, only the liveness and
	 * territory checks.
	 */
	public boolean canConfigure(Player player) {
		if (owner != null && owner.equals(player.m_20148_()) && permits(player)) return true;
		return kind().arcing()
			&& frontierMachine
			&& player.m_6084_()
			&& !player.m_5833_()
			&& !TimeStasisHandler.isEntityStopped(player)
			&& !SoulStateHandler.isSoulPlayer(player)
			&& SectTerritoryProtection.allows(f_58857_, f_58858_, player);
	}

	/** Marks an arcing machine as a frontier machine; terrain damage defaults to off unless already set. */
	public void markFrontier() {
		if (!kind().arcing()) return;
		boolean change = !frontierMachine;
		frontierMachine = true;
		// A first call forces terrain damage off. changed() runs only when a flag really changes,
		// so repeated calls do nothing.
		if (!terrainPolicySet) { terrainDamage = false; terrainPolicySet = true; change = true; }
		if (change) changed();
	}

	public void setTerrainDamage(boolean value) { terrainDamage = value; terrainPolicySet = true; changed(); }

	public long getCurrentQi() { return qi; }

	public long getMaxQi() { return kind().capacity(tier()); }

	/**
	 * Returns the qi taken. Example: max 1000, qi 950, wanted 200 gives 50. If qi already exceeds
	 * max, the min is negative, qi stays as it is and 0 is returned.
	 */
	public long addQi(long wanted) {
		if (!kind().spirit || wanted <= 0 || f_58857_ != null && SpiritLockHandler.isBlockLocked(f_58857_, f_58858_)) return 0L;
		long accepted = Math.min(wanted, getMaxQi() - qi);
		if (accepted > 0) { qi += accepted; changed(); }
		return Math.max(0L, accepted);
	}

	/**
	 * Bumps revision so callers can poll for changes. On the server it also sends a block update,
	 * which is how clients receive the new update tag.
	 */
	public void changed() {
		m_6596_();
		revision++;
		if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
	}

	public int revision() { return revision; }

	/**
	 * Takes the whole stack into the first matching tier and empties it, returning the count
	 * moved. Non-spirit kinds and rejected stacks return 0.
	 */
	public int deposit(ItemStack stack) {
		if (!kind().spirit || stack.m_41619_() || stack.m_41782_()) return 0;
		for (int i = 0; i < 4; i++) if (stack.m_150930_(stone(i))) {
			int n = stack.m_41613_(); stones[i] = stones[i].add(BigInteger.valueOf(n)); stack.m_41774_(n); changed(); return n;
		}
		return 0;
	}

	/**
	 * Hands out at most 64 per call. Example: 100 stored and 200 asked gives 64; 10 stored and 64
	 * asked gives 10.
	 */
	public ItemStack withdraw(int i, int amount) {
		if (i < 0 || i > 3 || amount <= 0) return ItemStack.f_41583_;
		int n = stones[i].min(BigInteger.valueOf(Math.min(64, amount))).intValue();
		if (n <= 0) return ItemStack.f_41583_;
		stones[i] = stones[i].subtract(BigInteger.valueOf(n)); changed(); return new ItemStack(stone(i), n);
	}

	/**
	 * Runs every 20 ticks from serverTick. When the credit is used up it takes one stone from the
	 * lowest tier that has stock. Example: max 1000, qi 900, stone worth 500 gives qi 1000 and
	 * credit 400.
	 */
	private void fuel() {
		if (qi >= getMaxQi()) return;
		if (stoneCredit == 0) for (int i = 0; i < 4; i++) if (stones[i].signum() > 0) {
			stones[i] = stones[i].subtract(BigInteger.ONE);
			// Every item returned by stone(i) must be a SpiritStoneItem.
			stoneCredit = ((SpiritStoneItem)stone(i)).qiAmount();
			break;
		}
		if (stoneCredit > 0) {
			long n = Math.min(getMaxQi() - qi, stoneCredit); stoneCredit -= n; qi += n; changed();
		}
	}

	public Vec3 direction() { return Vec3.m_82498_(pitch, yaw); }

	/**
	 * Spirit kinds use a fixed spot 1.8 blocks along z from the block centre. Manned kinds take
	 * the operator point from the animation frame and rotate it by yaw.
	 */
	public Vec3 station() {
		if (kind().spirit) return Vec3.m_82539_(f_58858_).m_82520_(0, 0, 1.8);
		Vec3 local = SiegeAnimation.operatorRoot(kind(), SiegeAnimation.frame(this, 0));
		return Vec3.m_82539_(f_58858_).m_82549_(local.m_82524_((float)Math.toRadians(180 - yaw)));
	}

	/**
	 * Returns null on a client, when no seat is stored, or when the entity found is not a seat
	 * bound to this identity.
	 */
	public SiegeSeatEntity seat() {
		return f_58857_ instanceof ServerLevel level && seatId != null && level.m_8791_(seatId) instanceof SiegeSeatEntity seat
			&& seat.identity().equals(identity) ? seat : null;
	}

	/**
	 * Refused when the rider is more than 10 blocks from the station (squared distance 100), is
	 * already riding, or a seat already exists. The station must also be in a resident chunk, with
	 * room for the rider's box there.
	 */
	public boolean mount(LivingEntity who) {
		if (!(f_58857_ instanceof ServerLevel level)) return false;
		if (kind().spirit || !permits(who) || who.m_20159_() || who.m_20238_(station()) > 100 || seat() != null) return false;
		Vec3 at = station();
		if (!ChunkResidency.isResident(level, BlockPos.m_274446_(at)) || !level.m_45756_(who, who.m_20191_().m_82383_(at.m_82546_(who.m_20182_()))))
			return false;
		SiegeSeatEntity seat = new SiegeSeatEntity((EntityType)SiegeContent.SEAT.get(), f_58857_);
		seat.bind(f_58858_, identity); seat.m_146884_(at);
		if (!level.m_7967_(seat)) return false;
		// If riding fails, the seat just spawned is removed again so no orphan seat remains.
		if (!who.m_7998_(seat, true)) { seat.m_146870_(); return false; }
		seatId = seat.m_20148_(); who.m_146922_(yaw); who.m_146926_(pitch); changed(); return true;
	}

	/**
	 * Cancels any pending shot and trebuchet turn. It only marks the entity dirty and sends no
	 * block update, so revision stays unchanged.
	 */
	public void release() {
		SiegeSeatEntity seat = seat();
		if (seat != null) { seat.m_20153_(); seat.m_146870_(); }
		seatId = null; fireAt = -1; hasRequestedYaw = false; m_6596_();
	}

	/**
	 * Only schedules the shot, at now plus releaseDelay; qi is charged when the shot is released.
	 * Spirit kinds are called with a null operator, while manned kinds need the operator to be the
	 * seat's passenger.
	 */
	public boolean requestFire(LivingEntity operator) {
		if (!(f_58857_ instanceof ServerLevel level)) return false;
		if (fireAt >= 0 || level.m_46467_() < readyAt || SpiritLockHandler.isBlockLocked(f_58857_, f_58858_)) return false;
		if (kind().spirit) {
			if (!enabled || qi < kind().cost(tier())) return false;
		} else {
			SiegeSeatEntity seat = seat();
			if (seat == null || seat.m_146895_() != operator || !permits(operator)) return false;
		}
		fireStarted = level.m_46467_();
		fireAt = fireStarted + kind().releaseDelay(); changed(); return true;
	}

	/**
	 * Friendly means the owner, the owner's tame animals, members of this sect or sects for which
	 * blockedIds returns true, the owner's guard site, the owner's city, or an ally of the owner
	 * in either direction. Off the server only the first two checks run.
	 */
	public boolean friendly(LivingEntity e) {
		if (e.m_20148_().equals(owner)) return true;
		if (e instanceof TamableAnimal tame && tame.m_21805_() != null && tame.m_21805_().equals(owner)) return true;
		if (!(f_58857_ instanceof ServerLevel level)) return false;
		SectSavedData sects = SectSavedData.get(level);
		String theirs = sects.sectIdOf(e);
		if (!sect.isBlank() && (sects.isRegisteredMemberOfSect(sect, e)
			|| theirs != null && sects.diplomacy.blockedIds(sect, theirs, level.m_46467_()))) return true;
		Entity ownerEntity = owner == null ? null : level.m_8791_(owner);
		// Requiring a non-empty tag on the owner stops two untagged entities from matching on an
		// empty string.
		if (ownerEntity != null && !ownerEntity.getPersistentData().m_128461_("TaotieGuardSite").isEmpty()
			&& ownerEntity.getPersistentData().m_128461_("TaotieGuardSite").equals(e.getPersistentData().m_128461_("TaotieGuardSite")))
			return true;
		return CityDefense.sameCity(ownerEntity, e)
			|| ownerEntity != null && (ownerEntity.m_7307_(e) || e.m_7307_(ownerEntity));
	}

	/**
	 * Friends are never targets. Modes 1 to 5 filter by type or UUID. Mode 0 accepts enemies, sect
	 * enemies, and mobs whose target is the owner or a member of this sect.
	 */
	public boolean targetable(LivingEntity e) {
		if (!e.m_6084_() || e.m_5833_() || e instanceof Player p && p.m_7500_() || friendly(e)) return false;
		if (mode == 5) return e.m_20148_().equals(specified);
		if (mode == 4) return true;
		if (mode == 3) return e instanceof Player;
		if (mode == 2) return e instanceof Animal;
		if (mode == 1) return e instanceof Enemy;
		if (e instanceof Enemy) return true;
		if (!(f_58857_ instanceof ServerLevel level)) return false;
		if (!sect.isBlank() && SectSavedData.get(level).isEnemyOfSect(sect, e)) return true;
		Entity ownerEntity = owner == null ? null : level.m_8791_(owner);
		return e instanceof Mob mob && mob.m_5448_() != null && (mob.m_5448_() == ownerEntity
			|| !sect.isBlank() && SectSavedData.get(level).isRegisteredMemberOfSect(sect, mob.m_5448_()));
	}

	/**
	 * A trebuchet fires from a fixed arm tip turned with yaw. Other kinds fire 1.58 above the
	 * block centre, 1.7 blocks along the aim direction.
	 */
	public Vec3 muzzle() {
		return kind() == SiegeKind.TREBUCHET
			? Vec3.m_82539_(f_58858_).m_82549_(new Vec3(0, 8.01328, 2.177889).m_82524_((float)Math.toRadians(180 - yaw)))
			: Vec3.m_82539_(f_58858_).m_82520_(0, 1.58, 0).m_82549_(direction().m_82490_(1.7));
	}

	/**
	 * Range is measured horizontally from the block centre to the centre of the target's box.
	 */
	public boolean acceptsNpcTarget(LivingEntity e) {
		if (!targetable(e) || !(f_58857_ instanceof ServerLevel level)) return false;
		if (e instanceof TaotieEntity taotie && TaotieAssault.retreating(taotie)) return false;
		Entity ownerEntity = owner == null ? null : level.m_8791_(owner);
		// The owner's recent attacker may be engaged even inside the minimum range.
		boolean retaliation = ownerEntity instanceof LivingEntity living
			&& living.m_21188_() == e && living.f_19797_ - living.m_21213_() < 100;
		Vec3 delta = e.m_20191_().m_82399_().m_82546_(Vec3.m_82512_(f_58858_));
		double horizontal = delta.m_165924_();
		// Retaliation, meaning the entity hurt the owner within the last 100 ticks, skips both the
		// minimum range and the facing cone.
		if (horizontal > kind().range(tier()) || !retaliation && horizontal < kind().minimumRange()) return false;
		if (!retaliation && ownerEntity != null && !ownerEntity.getPersistentData().m_128461_("TaotieGuardSite").isEmpty()) {
			// Guard-site machines only engage targets in front of their facing.
			Vec3 forward = Vec3.m_82528_(((Direction)m_58900_().m_61143_((Property)SiegeBlock.FACING)).m_122436_());
			// A dot product of at least .65 keeps targets within about 49 degrees of the block's
			// facing.
			if (new Vec3(delta.f_82479_, 0, delta.f_82481_).m_82541_().m_82526_(forward) < .65) return false;
		}
		return true;
	}

	/**
	 * Direct kinds need a straight ray that stays in resident chunks and hits no block. Arcing
	 * kinds simulate the flight instead. Flights slower than .01 per tick or longer than 500 ticks
	 * count as blocked.
	 */
	private boolean sight(LivingEntity e) {
		if (!(f_58857_ instanceof ServerLevel level)) return false;
		Vec3 muzzle = muzzle();
		Vec3 target = kind().arcing() && aimedPoint != null ? aimedPoint : e.m_20191_().m_82399_();
		if (!kind().arcing()) return ChunkResidency.residentRayPrefixEnd(level, muzzle, target).equals(target)
			&& ChunkResidency.residentClip(level, muzzle, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e).m_6662_()
				== HitResult.Type.MISS;
		double flat = target.m_82546_(muzzle).m_165924_();
		double speed = direction().m_82490_(projectileSpeed()).m_165924_();
		if (speed < .01) return false;
		double time = flat / speed;
		if (time > 500) return false;
		Vec3 velocity = direction().m_82490_(projectileSpeed());
		Vec3 previous = muzzle;
		// Steps two ticks at a time. The last step is capped at the flight time, so the path ends
		// at the target's horizontal distance.
		for (double t = 2; t < time + 2; t += 2) {
			double elapsed = Math.min(t, time);
			// The drop g*t*(t-1)/2 is the same model verticalError uses, so sight tests the same
			// arc that aim solved.
			Vec3 next = muzzle.m_82549_(velocity.m_82490_(elapsed)).m_82520_(0, -kind().gravity() * elapsed * (elapsed - 1) / 2, 0);
			if (!ChunkResidency.residentRayPrefixEnd(level, previous, next).equals(next)) return false;
			BlockHitResult hit = ChunkResidency.residentClip(level, previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e);
			if (hit.m_6662_() != HitResult.Type.MISS) return false;
			previous = next;
		}
		// The arc counts as clear only if it ends within 4 blocks of the aimed point.
		return previous.m_82554_(target) < 4;
	}

	private void aimTarget(LivingEntity target) {
		float oldYaw = yaw;
		Vec3 exact = target.m_20191_().m_82399_();
		aim(exact);
		if (kind() == SiegeKind.TREBUCHET) yaw = requestedYaw;
		if (kind().arcing()) {
			// Estimated flight time is the horizontal distance over horizontal launch speed, with
			// the speed floored at .1 to avoid dividing by zero.
			double duration = exact.m_82546_(muzzle()).m_165924_() / Math.max(.1, direction().m_82490_(projectileSpeed()).m_165924_());
			// Lead the target by its current velocity over the estimated flight time.
			Vec3 v = target.m_20184_();
			// Lead is capped at 120 ticks and each offset is clamped. Example: x velocity 0.2 and
			// a 50 tick flight shift the aim 10 blocks.
			double lead = Math.min(120, duration);
			aim(exact.m_82520_(Mth.m_14008_(v.f_82479_ * lead, -32, 32),
				Mth.m_14008_(v.f_82480_ * lead, -8, 8), Mth.m_14008_(v.f_82481_ * lead, -32, 32)));
		}
		if (kind() == SiegeKind.TREBUCHET) yaw = oldYaw;
	}

	/** Launch speed; arcing machines owned by a wandering cultivator scale it to the aimed distance. */
	public double projectileSpeed() {
		// The fixed kind speed applies unless this is an arcing machine with an aimed point whose
		// owner is a loaded wandering cultivator.
		if (!kind().arcing() || aimedPoint == null || !(f_58857_ instanceof ServerLevel level)
			|| owner == null || !(level.m_8791_(owner) instanceof WanderingCultivatorEntity))
			return kind().speed();
		double vertical = aimedPoint.m_82546_(muzzle()).m_165924_();
		// Uses the horizontal distance. Example: gravity 0.05 over 100 blocks gives sqrt(5), about
		// 2.24, times 1.2, about 2.68, then bounded by 2 and the kind's speed.
		double ranged = Math.sqrt(kind().gravity() * vertical)
			* (kind() == SiegeKind.TREBUCHET ? 1.28 : 1.2);
		return Math.min(kind().speed(), Math.max(2, ranged));
	}

	/** Sets yaw and pitch so that a shot from the muzzle reaches the given point. */
	public void aim(Vec3 at) {
		float oldYaw = yaw; // a trebuchet only records its heading as a request
		aimedPoint = at;
		Vec3 delta = at.m_82546_(muzzle());
		yaw = (float)(Math.atan2(-delta.f_82479_, delta.f_82481_) * 180.0 / Math.PI);
		double d = delta.m_165924_(), v = projectileSpeed(), g = kind().gravity();
		// Setting the drop model to zero gives a quadratic in the tangent of the launch angle:
		// a*tan^2 - b*tan + c = 0, with cosine taken as 1 in the g*d/(2v) term.
		double a = g * d * d / (2 * v * v);
		double b = d;
		double c = a + delta.f_82480_ - g * d / (2 * v);
		double discriminant = b * b - 4 * a * c;
		// Takes the lower root. It falls back to the straight-line angle when the target is nearly
		// overhead, gravity is zero, or the target is out of reach.
		double angle = d > .01 && a > 0 && discriminant >= 0
			? Math.atan((b - Math.sqrt(discriminant)) / (2 * a))
			: Math.atan2(delta.f_82480_, d);
		// Arcing machines prefer the high arc whenever it stays within 70 degrees.
		if (kind().arcing() && discriminant >= 0 && a > 0) {
			double high = Math.atan((b + Math.sqrt(discriminant)) / (2 * a));
			if (high <= Math.toRadians(70)) angle = high;
		}
		// Pitch is the negated angle in degrees, so negative pitch points upward, limited to
		// -75..40.
		pitch = Mth.m_14036_((float)(-angle * 180.0 / Math.PI), -75, 40);
		// Refine numerically: scan launch angles for sign changes of the vertical error and bisect each one.
		if (kind().arcing() && d > .01) {
			double previous = -.4;
			double fp = verticalError(previous, d, delta.f_82480_, v, g);
			double foundAngle = Double.NaN;
			final int scan = 240;
			for (int i = 1; i <= scan; i++) {
				// Steps of 0.00783 radians over 240 intervals scan from -0.4 to about 1.48
				// radians. Any root found replaces the analytic pitch.
				double next = -.4 + i * 0.007833333333333333;
				double fn = verticalError(next, d, delta.f_82480_, v, g);
				if (fp * fn <= 0) {
					double lo = previous, hi = next, lf = fp;
					// Twenty-eight halvings shrink each bracket to about 3e-11 radians.
					for (int j = 0; j < 28; j++) {
						double mid = (lo + hi) / 2, fm = verticalError(mid, d, delta.f_82480_, v, g);
						if (lf * fm <= 0) hi = mid; else { lo = mid; lf = fm; }
					}
					foundAngle = (lo + hi) / 2; // later intervals replace earlier ones, so the steepest root wins
				}
				previous = next; fp = fn;
			}
			if (Double.isFinite(foundAngle)) pitch = Mth.m_14036_((float)-Math.toDegrees(foundAngle), -75, 40);
		}
		if (kind() == SiegeKind.TREBUCHET) { // the trebuchet turns toward the requested yaw gradually
			requestedYaw = yaw; hasRequestedYaw = true; yaw = oldYaw;
		}
	}

	/**
	 * Height of the shot above the target when it reaches horizontal distance d. Zero means a hit.
	 */
	private static double verticalError(double angle, double d, double dy, double v, double g) {
		double t = d / (v * Math.cos(angle));
		return v * Math.sin(angle) * t - g * t * (t - 1) / 2 - dy;
	}

	/**
	 * Aims at up to eight candidates, nearest first, and keeps the first one with a clear sight.
	 * The list comes from the guard-site defence list, or from the box of the machine's range,
	 * plus the owner's attacker. Casts assume a server level.
	 */
	private void scan() {
		int range = kind().range(tier());
		Entity ownerEntity = owner == null ? null : ((ServerLevel)f_58857_).m_8791_(owner);
		List<LivingEntity> list = ownerEntity != null && !ownerEntity.getPersistentData().m_128461_("TaotieGuardSite").isEmpty()
			? new ArrayList<>(TaotieDefenses.targets((ServerLevel)f_58857_).stream()
				.filter(this::acceptsNpcTarget).toList())
			: f_58857_.m_6443_(LivingEntity.class, new AABB(f_58858_).m_82400_(range), this::acceptsNpcTarget);
		if (ownerEntity instanceof LivingEntity designator && designator.m_21188_() != null
			&& acceptsNpcTarget(designator.m_21188_()) && !list.contains(designator.m_21188_()))
			list.add(designator.m_21188_());
		list.sort(Comparator.comparingDouble(e -> e.m_20238_(Vec3.m_82512_(f_58858_))));
		targetId = null;
		int samples = 8;
		float y = yaw, p = pitch, rq = requestedYaw; Vec3 last = aimedPoint; boolean req = hasRequestedYaw;
		for (LivingEntity e : list) {
			if (samples-- <= 0) break;
			// A trebuchet's sight is checked at the requested yaw, then its actual yaw is restored.
			aimTarget(e);
			if (kind() == SiegeKind.TREBUCHET) yaw = requestedYaw;
			boolean valid = sight(e);
			if (kind() == SiegeKind.TREBUCHET) yaw = y;
			if (valid) { targetId = e.m_20148_(); break; }
		}
		// If nothing qualified, all orientation state is restored so a failed scan leaves the
		// machine's pose unchanged.
		if (targetId == null) { yaw = y; pitch = p; requestedYaw = rq; aimedPoint = last; hasRequestedYaw = req; }
	}

	/**
	 * Only for sect machines with no seat. One helper is chosen within 12 blocks: if it is within
	 * 1.5 blocks (squared 2.25) it mounts, otherwise it walks to the station.
	 */
	private void npcRecruit(ServerLevel level) {
		if (sect.isBlank() || seat() != null) return;
		List<WanderingCultivatorEntity> helpers = level.m_6443_(WanderingCultivatorEntity.class,
			new AABB(f_58858_).m_82400_(12),
			e -> permits(e) && !e.m_21525_() && !e.isCombatActionSuppressedByControl()
				&& !e.m_20159_());
		if (helpers.isEmpty()) return;
		scan();
		if (targetId == null || !(level.m_8791_(targetId) instanceof LivingEntity target)) return;
		for (WanderingCultivatorEntity helper : helpers) {
			helper.m_6710_(target);
			SiegeDuty.assign(helper, this);
			if (helper.m_20238_(station()) < 2.25) mount(helper);
			else helper.m_21573_().m_26519_(station().f_82479_, station().f_82480_, station().f_82481_, 1.1);
			break; // only the first candidate is assigned
		}
	}

	public static void tick(Level level, BlockPos pos, BlockState state, SiegeBlockEntity b) {
		b.serverTick((ServerLevel)level);
	}

	/**
	 * A spirit lock drops any pending shot and skips the tick, including fuelling.
	 */
	private void serverTick(ServerLevel level) {
		long now = level.m_46467_();
		if (SpiritLockHandler.isBlockLocked(level, f_58858_)) { fireAt = -1; return; }
		float oldYaw = yaw, oldPitch = pitch;
		LivingEntity human = null;
		if (kind().spirit) {
			if ((now + workPhase) % 20 == 0) fuel();
			if (enabled && qi >= kind().cost(tier()) && now >= readyAt && fireAt < 0) {
				// Spirit kinds only scan while able to fire, and re-check range and sight before
				// firing.
				if ((now + workPhase) % 10 == 0) scan(); // target acquisition runs at 2 Hz
				if (targetId != null && level.m_8791_(targetId) instanceof LivingEntity target
					&& acceptsNpcTarget(target)
					&& target.m_20238_(Vec3.m_82512_(f_58858_)) <= Math.pow(kind().range(tier()), 2) && sight(target)) {
					aim(target.m_20191_().m_82399_()); requestFire(null);
				}
			}
		} else {
			SiegeSeatEntity s = seat();
			if (s != null && s.m_146895_() instanceof LivingEntity operator && permits(operator)) {
				human = operator;
				if (operator instanceof WanderingCultivatorEntity helper) {
					if ((now + workPhase) % 20 == 0 && now >= readyAt && fireAt < 0) scan();
					// The scanned target comes first; otherwise the helper's own target is used.
					LivingEntity forced = targetId != null && level.m_8791_(targetId) instanceof LivingEntity e ? e : helper.m_5448_();
					if (forced == null || !acceptsNpcTarget(forced)
						|| forced.m_20238_(muzzle()) > Math.pow(kind().range(tier()), 2)) {
						// Helpers without a guard site dismount only on ticks divisible by 100, so
						// a target that vanishes briefly does not end their duty.
						if (now % 100 == 0 && helper.getPersistentData().m_128461_("TaotieGuardSite").isEmpty()) release();
					} else {
						// Aim is refreshed every 5 ticks, on the release tick, and whenever a shot
						// could be requested.
						if (now % 5 == 0 || fireAt == now || now >= readyAt && fireAt < 0) aimTarget(forced);
						helper.m_146922_(yaw); helper.m_146926_(pitch);
						if (now >= readyAt && fireAt < 0 && sight(forced)) requestFire(helper);
					}
				} else {
					float operatorYaw = Mth.m_14177_(operator.m_146908_());
					float operatorPitch = Mth.m_14036_(operator.m_146909_(), -75, 40);
					if (kind() == SiegeKind.TREBUCHET) { requestedYaw = operatorYaw; hasRequestedYaw = true; }
					else yaw = operatorYaw;
					pitch = operatorPitch;
				}
				// A trebuchet turns toward its requested yaw at 1.5 degrees per tick, so a 90
				// degree turn takes 60 ticks.
				if (kind() == SiegeKind.TREBUCHET && hasRequestedYaw) yaw = turnToward(yaw, requestedYaw);
				// Orientation changes are synced to clients at most every other tick.
				if (Math.abs(Mth.m_14177_(yaw - oldYaw)) > .001f || Math.abs(pitch - oldPitch) > .001f) {
					orientationDirty = true;
					m_6596_();
				}
				// Block updates for orientation are batched to even ticks; m_6596_ alone still
				// saves the new pose.
				if (orientationDirty && now % 2 == 0) { orientationDirty = false; changed(); }
			} else if (seatId != null) {
				// The seat is gone or its rider is no longer permitted: drop the stale seat reference.
				seatId = null; fireAt = -1; hasRequestedYaw = false; m_6596_();
			}
			if ((now + workPhase) % 20 == 0) npcRecruit(level);
		}
		// The trajectory is sent every four ticks, phased by entity id so different players fall
		// on different ticks.
		if (human instanceof ServerPlayer player && (now + player.m_19879_()) % 4 == 0)
			SiegeTrajectory.send(this, player);
		if (fireAt >= 0 && now >= fireAt) {
			fireAt = -1;
			// Conditions are checked again at release, because the machine may have lost qi, been
			// disabled or lost its operator since the request.
			if (kind().spirit ? !enabled || qi < kind().cost(tier()) : human == null || seat() == null) {
				// The machine can no longer fire: cancel the pending shot.
				changed(); return;
			}
			Vec3 m = muzzle();
			if (!ChunkResidency.isResident(level, BlockPos.m_274446_(m))
				|| !level.m_8055_(BlockPos.m_274446_(m)).m_60812_(level, BlockPos.m_274446_(m)).m_83281_()) {
				// The muzzle is unloaded or obstructed: cancel the shot without consuming qi.
				changed(); return;
			}
			SiegeShotEntity shot = new SiegeShotEntity((EntityType)SiegeContent.SHOT.get(), level);
			shot.configure(this, human, m, direction());
			// If the shot fails to spawn, no qi is charged and readyAt stays the same.
			if (level.m_7967_(shot)) {
				SiegeImpactPacket.send(level, new SiegeImpactPacket(level.m_46472_().m_135782_(), shot.m_20148_(),
					m, direction(), kind().ordinal(), 0.0F, 0, true));
				// Reload counts from the request. Example: requested at 1000 with delay 10 and
				// reload 60, it fires at 1010 and is ready at 1060.
				qi -= kind().cost(tier()); readyAt = fireStarted + kind().reload(tier());
				level.m_5594_(null, f_58858_, kind() != SiegeKind.BALLISTA && kind() != SiegeKind.SPIRIT_BALLISTA
					? SoundEvents.f_11913_ : SoundEvents.f_11847_, SoundSource.BLOCKS, 1, .7f);
			}
			changed();
		}
	}

	private boolean orientationDirty;

	/**
	 * Arcing machines with terrain damage off count as holding a stored value, alongside any qi,
	 * credit or stones.
	 */
	public boolean hasStoredValue() {
		return kind().arcing() && !terrainDamage || qi > 0 || stoneCredit > 0
			|| Arrays.stream(stones).anyMatch(b -> b.signum() > 0);
	}

	/** Snapshot for the dropped item, without ownership, seat, target mode and firing state. */
	public CompoundTag saveForDrop() {
		// Keeps qi, stones and terrain policy but clears ownership, sect, seat, mode and any
		// pending shot.
		CompoundTag t = snapshot();
		t.m_128473_("FrontierMachine"); t.m_128473_("Identity"); t.m_128473_("Owner"); t.m_128473_("Sect");
		t.m_128473_("Seat"); t.m_128473_("Specified"); t.m_128405_("Mode", 0); t.m_128473_("FireAt");
		t.m_128473_("FireStarted");
		return t;
	}

	public CompoundTag snapshot() { return m_187482_(); }

	/**
	 * Stones are stored as decimal strings because BigInteger is unbounded. FireAt is never
	 * written, so a pending shot is dropped on reload.
	 */
	@Override protected void m_183515_(CompoundTag t) {
		super.m_183515_(t);
		t.m_128379_("TerrainDamage", terrainDamage);
		t.m_128379_("TerrainPolicySet", terrainPolicySet);
		t.m_128379_("FrontierMachine", frontierMachine);
		t.m_128405_("SiegeSchema", 1);
		t.m_128362_("Identity", identity);
		if (owner != null) t.m_128362_("Owner", owner);
		if (seatId != null) t.m_128362_("Seat", seatId);
		if (specified != null) t.m_128362_("Specified", specified);
		t.m_128359_("Sect", sect); t.m_128356_("Qi", qi); t.m_128356_("Credit", stoneCredit);
		t.m_128356_("ReadyAt", readyAt); t.m_128356_("FireStarted", fireStarted); t.m_128350_("Yaw", yaw);
		t.m_128350_("Pitch", pitch); t.m_128405_("Mode", mode); t.m_128379_("Enabled", enabled);
		for (int i = 0; i < 4; i++) t.m_128359_("Stone" + i, stones[i].toString());
	}

	@Override public void m_142466_(CompoundTag t) {
		// The pose shown now is captured before the fields change, so the client can blend from
		// it.
		float oldRenderYaw = renderYaw(0);
		boolean blend = renderInitialized && f_58857_ != null && f_58857_.f_46443_;
		super.m_142466_(t);
		// Missing flags default to terrain damage on and the machine enabled.
		terrainDamage = !t.m_128441_("TerrainDamage") || t.m_128471_("TerrainDamage");
		terrainPolicySet = t.m_128471_("TerrainPolicySet");
		frontierMachine = t.m_128471_("FrontierMachine");
		identity = t.m_128403_("Identity") ? t.m_128342_("Identity") : UUID.randomUUID();
		owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
		seatId = t.m_128403_("Seat") ? t.m_128342_("Seat") : null;
		specified = t.m_128403_("Specified") ? t.m_128342_("Specified") : null;
		sect = t.m_128461_("Sect");
		// Clamping against getMaxQi relies on the block state to know the capacity.
		qi = Math.max(0, Math.min(t.m_128454_("Qi"), getMaxQi())); stoneCredit = Math.max(0, t.m_128454_("Credit"));
		readyAt = t.m_128454_("ReadyAt"); fireStarted = t.m_128441_("FireStarted") ? t.m_128454_("FireStarted") : -1_000L;
		yaw = Float.isFinite(t.m_128457_("Yaw")) ? t.m_128457_("Yaw") : 0; pitch = Float.isFinite(t.m_128457_("Pitch"))
			? Mth.m_14036_(t.m_128457_("Pitch"), -75, 40) : 0; mode = Mth.m_14045_(t.m_128451_("Mode"), 0, 5);
		enabled = !t.m_128441_("Enabled") || t.m_128471_("Enabled"); fireAt = -1;
		// Missing, malformed or negative counts all become zero.
		for (int i = 0; i < 4; i++) try { stones[i] = new BigInteger(t.m_128461_("Stone" + i)).max(BigInteger.ZERO); }
			catch (NumberFormatException ignored) { stones[i] = BigInteger.ZERO; }
		// On the client, a received yaw starts a short interpolation from the currently shown pose.
		if (f_58857_ != null && f_58857_.f_46443_) { renderFromYaw = blend ? oldRenderYaw : yaw; renderYawAt = f_58857_.m_46467_(); renderInitialized = true; }
		else {
			// On the server a reload clears any trebuchet turn in progress and pending orientation
			// sync.
			hasRequestedYaw = false; orientationDirty = false;
		}
	}

	private float renderFromYaw;
	private double renderYawAt;
	private float requestedYaw;
	private boolean hasRequestedYaw;
	private boolean renderInitialized;

	/**
	 * Blends from the previous pose over two ticks. Example: update at tick 100, render at tick
	 * 101 with partial 0.5 gives progress 0.75.
	 */
	public float renderYaw(float partial) {
		if (f_58857_ == null || !f_58857_.f_46443_ || !renderInitialized) return yaw;
		float progress = Mth.m_14036_((float)((f_58857_.m_46467_() - renderYawAt + partial) / 2.0), 0, 1);
		return Mth.m_14189_(progress, renderFromYaw, yaw);
	}

	public static final float TREBUCHET_TURN_PER_TICK = 1.5f;

	/** Shortest turn from current toward target, limited to the per-tick turn rate. */
	public static float turnToward(float current, float target) {
		float delta = Mth.m_14177_(target - current);
		return Mth.m_14177_(current + Mth.m_14036_(delta, -TREBUCHET_TURN_PER_TICK, TREBUCHET_TURN_PER_TICK));
	}

	/**
	 * Clients get the full saved data except the stone counts.
	 */
	@Override public CompoundTag m_5995_() {
		CompoundTag tag = snapshot();
		for (int i = 0; i < 4; i++) tag.m_128473_("Stone" + i); // stored stones are not sent to clients
		return tag;
	}
	public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
	@Override public net.minecraft.world.phys.AABB getRenderBoundingBox() {
		// Enlarged so the machine keeps rendering while its centre block is off screen: 17 blocks
		// for a trebuchet, 4 for the others.
		return new net.minecraft.world.phys.AABB(f_58858_).m_82400_(kind() == SiegeKind.TREBUCHET ? 17 : 4);
	}
	@Override public Packet m_58483_() { return getUpdatePacket(); }
}
