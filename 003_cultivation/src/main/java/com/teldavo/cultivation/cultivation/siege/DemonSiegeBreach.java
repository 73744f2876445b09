/*
 * Steers siege units against sect protection domes and blocking terrain. It keeps a per-campaign
 * "Breach" plan tag holding the Active dome core, a Cores list and a ReturnEpoch counter, and it
 * runs timed melee strikes that either damage a dome barrier or demolish blocks in the way. update
 * scans units in turns to find a new barrier, and it bumps the epoch when the active core stops
 * shielding, which sends non-raiders back to camp. tick drives one unit and returns true while
 * this class controls its movement. Strikes sit in a static map and advance through tickStrike,
 * and block demolition is capped per level per game tick by a shared budget.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.AttackBonusHandler;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DemonSiegeBreach {
	private static final String PLAN = "Breach";
	/**
	 * Persistent-data flag set by takeControl once this class has cleared the unit's combat
	 * target; cancel removes it.
	 */
	private static final String OWNS = "DemonSiegeBreaching";
	/**
	 * Holds the last ReturnEpoch this unit reached camp for, and RETURN_BATTLE holds the battle
	 * that value belongs to, so an epoch from an earlier battle never counts.
	 */
	private static final String RETURN_EPOCH = "DemonSiegeReturnEpoch";
	private static final String RETURN_BATTLE = "DemonSiegeReturnBattle";
	/**
	 * SCANS_PER_STEP caps how many units one update call checks; OBSTACLE_CANDIDATES caps the
	 * block volume obstruction will examine before giving up.
	 */
	private static final int SCANS_PER_STEP = 16, OBSTACLE_CANDIDATES = 512;
	/** Maximum number of blocks demolished per level per server tick. */
	public static final int BLOCK_WRITES_PER_TICK = 32;

	/**
	 * At most one running strike per unit UUID, held only in memory; entries leave through cancel,
	 * completion, the 200-tick prune in update, level leave or server stop.
	 */
	private static final Map<UUID, Strike> STRIKES = new HashMap<>();
	/**
	 * Demolitions already done in each level during the game tick stored with them; a different
	 * tick means the count starts again at zero.
	 */
	private static final Map<ServerLevel, Budget> BUDGETS = new HashMap<>();

	private record Budget(long tick, int used) {
	}

	/**
	 * One swing in progress: the target block (a dome core when shield is true), the timeline that
	 * times it, and the battle and beast-form state at start, which tickStrike checks to abort on
	 * change; applied is set once the hit moment has been handled.
	 */
	private static final class Strike {
		final ServerLevel level;
		final BlockPos block;
		final boolean shield;
		final BeastPlayerAttackRules.Timeline timeline;
		final long started;
		final UUID battle;
		final boolean beast;
		boolean applied;

		Strike(ServerLevel level, BlockPos block, boolean shield, BeastPlayerAttackRules.Timeline timeline,
				UUID battle, boolean beast) {
			this.level = level;
			this.block = block.m_7949_();
			this.shield = shield;
			this.timeline = timeline;
			this.started = level.m_46467_();
			this.battle = battle;
			this.beast = beast;
		}
	}

	private DemonSiegeBreach() {
	}

	/**
	 * Resolves the Active core first. An unloaded core or one that still shields leaves the plan
	 * untouched and ends the call. A core that no longer shields is added to Cores for raiders,
	 * cleared from Active, and bumps ReturnEpoch so non-raiders regroup. Then up to 16 live units
	 * are checked in turn for a barrier on their route.
	 */
	public static void update(ServerLevel level, DemonSiegeData.Campaign campaign, DemonSiegeTarget target) {
		CompoundTag plan = campaign.target.m_128469_(PLAN);
		if (plan.m_128425_("Active", 4)) {
			BlockPos core = BlockPos.m_122022_(plan.m_128454_("Active"));
			if (!ChunkResidency.isResident(level, core)) {
				return;
			}
			if (isShield(level, core)) {
				return;
			}
			rememberCore(plan, core);
			plan.m_128473_("Active");
			plan.m_128356_("ReturnEpoch", plan.m_128454_("ReturnEpoch") + 1L);
			save(level, campaign, plan);
		}
		// Only non-retreating units of this campaign's battle take part; an empty list also skips
		// the cursor update and the strike prune.
		List<DemonSiegeData.Unit> units = DemonSiegeData.get(level.m_7654_()).units.values().stream()
				.filter(u -> u.battleId.equals(campaign.battleId) && !u.retreat).toList();
		if (units.isEmpty()) {
			return;
		}
		int cursor = plan.m_128451_("Cursor");
		// Wraps around the unit list: with 40 units and cursor 32 it checks indices 32..39 then
		// 0..7, and the new cursor is (32+16) mod 40 = 8. The cursor moves by 16 even when a
		// barrier ends the loop early.
		for (int i = 0; i < Math.min(SCANS_PER_STEP, units.size()); i++) {
			DemonSiegeData.Unit unit = units.get(Math.floorMod(cursor + i, units.size()));
			if (!(level.m_8791_(unit.id) instanceof WanderingCultivatorEntity npc)
					|| npc.isNpcSoulState()) {
				continue;
			}
			Vec3 destination = destination(level, npc, campaign, target, plan);
			SectProtectionDomeHandler.BarrierHit hit = barrier(level, npc, destination);
			if (hit != null) {
				plan.m_128356_("Active", hit.dome().m_58899_().m_121878_());
				rememberCore(plan, hit.dome().m_58899_());
				break;
			}
		}
		plan.m_128405_("Cursor", Math.floorMod(cursor + SCANS_PER_STEP, units.size()));
		save(level, campaign, plan);
		// Drops strikes in this level older than 200 ticks, so a unit no longer ticked cannot
		// leave a stale entry behind.
		STRIKES.entrySet().removeIf(e -> e.getValue().level == level
				&& level.m_46467_() - e.getValue().started > 200L);
	}

	/**
	 * An unloaded core counts as still shielding, because its state cannot be checked.
	 */
	public static boolean hasActiveShield(ServerLevel level, DemonSiegeData.Campaign campaign) {
		CompoundTag plan = campaign.target.m_128469_(PLAN);
		if (!plan.m_128425_("Active", 4)) {
			return false;
		}
		BlockPos core = BlockPos.m_122022_(plan.m_128454_("Active"));
		return !ChunkResidency.isResident(level, core) || isShield(level, core);
	}

	/**
	 * Answers whether tick would take over this unit, without starting strikes or saving the plan.
	 * An active core, a pending return, a raider with known cores, or a running strike always
	 * claim control. Otherwise only raiders, or any role in the final assault, are claimed, and
	 * only when a barrier or a reachable obstruction blocks the route.
	 */
	public static boolean ownsMovement(WanderingCultivatorEntity npc) {
		if (!(npc.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		DemonSiegeData data = DemonSiegeData.get(level.m_7654_());
		DemonSiegeData.Unit unit = data.units.get(npc.m_20148_());
		if (unit == null || unit.retreat) {
			return false;
		}
		DemonSiegeData.Campaign campaign = data.campaigns.get(unit.leaderId);
		if (campaign == null || !campaign.active() || !campaign.battleId.equals(unit.battleId)) {
			return false;
		}
		DemonSiegeTarget target = DemonSiegeTarget.load(campaign.target);
		if (target == null) {
			return false;
		}
		CompoundTag plan = campaign.target.m_128469_(PLAN);
		if (plan.m_128425_("Active", 4) || mustReturn(npc, unit, plan)
				|| (unit.role == DemonSiegeData.Role.RAIDER && !plan.m_128437_("Cores", 10).isEmpty())
				|| STRIKES.containsKey(npc.m_20148_())) {
			return true;
		}
		if (unit.role != DemonSiegeData.Role.RAIDER && campaign.phase != DemonSiegeData.Phase.FINAL_ASSAULT) {
			return false;
		}
		Vec3 destination = destination(level, npc, campaign, target, plan);
		return barrier(level, npc, destination) != null
				|| obstruction(level, npc, destination) != null;
	}

	/**
	 * Decides in priority order: give up and cancel when the unit cannot act; continue a running
	 * strike; walk back to camp after a core fell; handle a barrier on the route; chase the Active
	 * core; raiders attack remembered cores; finally clear blocks on the route. Returning false
	 * hands movement back to the unit's own AI.
	 */
	public static boolean tick(WanderingCultivatorEntity npc, DemonSiegeData.Campaign campaign,
			DemonSiegeData.Unit unit, DemonSiegeTarget target) {
		if (!(npc.m_9236_() instanceof ServerLevel level) || !campaign.active() || unit.retreat
				|| !campaign.battleId.equals(unit.battleId) || !npc.m_6084_()
				|| npc.isNpcSoulState()
				|| npc.isCombatActionSuppressedByControl()
				|| npc.isNpcBreakingThrough() || npc.isTradingFreeze()) {
			cancel(npc);
			return false;
		}
		CompoundTag plan = campaign.target.m_128469_(PLAN);
		if (tickStrike(level, npc, unit)) {
			return true;
		}
		if (!plan.m_128425_("Active", 4) && mustReturn(npc, unit, plan)) {
			takeControl(npc);
			Vec3 camp = DemonSiegeArmy.campStand(npc, campaign, unit);
			// Near the camp stand the unit records the current epoch and stops, which makes
			// mustReturn false until the epoch rises again.
			if (npc.m_20182_().m_82557_(camp) <= 36.0D) {
				npc.getPersistentData().m_128356_(RETURN_EPOCH, plan.m_128454_("ReturnEpoch"));
				npc.getPersistentData().m_128362_(RETURN_BATTLE, unit.battleId);
				npc.m_21573_().m_26573_();
			} else {
				moveOrDemolish(level, npc, camp);
			}
			return true;
		}
		Vec3 destination = destination(level, npc, campaign, target, plan);
		SectProtectionDomeHandler.BarrierHit hit = barrier(level, npc, destination);
		if (hit != null) {
			// Rewrites and saves the plan only when the barrier belongs to a different dome than
			// the stored one, so every unit hitting the same dome does not mark the data dirty
			// each tick.
			if (!plan.m_128425_("Active", 4)
					|| plan.m_128454_("Active") != hit.dome().m_58899_().m_121878_()) {
				plan.m_128356_("Active", hit.dome().m_58899_().m_121878_());
				rememberCore(plan, hit.dome().m_58899_());
				save(level, campaign, plan);
			}
			// Bombardment takes precedence; only when it declines does the unit close in for
			// melee.
			if (DemonSiegeBombardment.tick(npc, unit, hit)) {
				return true;
			}
			takeControl(npc);
			BlockPos obstacle = obstruction(level, npc, hit.hitPos());
			// A block between the unit and the barrier is struck first, except the dome's own
			// shell blocks, which are reached through the shield strike instead.
			if (obstacle != null && !isTechnicalShell(level, obstacle)) {
				startStrike(level, npc, obstacle, false, Vec3.m_82512_(obstacle));
			} else if (distanceToBody(npc, hit.hitPos()) <= timeline(npc).reach()) {
				startStrike(level, npc, hit.dome().m_58899_(), true, hit.hitPos());
			} else {
				moveOrDemolish(level, npc, hit.hitPos());
			}
			return true;
		}
		// No barrier on the route any more, so stop any bombardment.
		DemonSiegeBombardment.cancel(npc);
		// The core is still recorded as active although no barrier lies on the route now, so the
		// unit keeps heading for it.
		if (plan.m_128425_("Active", 4)) {
			takeControl(npc);
			moveOrDemolish(level, npc, destination);
			return true;
		}
		if (unit.role == DemonSiegeData.Role.RAIDER) {
			// firstCore may prune fallen cores from the plan before returning the next one.
			BlockPos core = firstCore(level, campaign, plan);
			if (core != null) {
				takeControl(npc);
				Vec3 center = Vec3.m_82512_(core);
				BlockPos obstacle = obstruction(level, npc, center);
				if (obstacle == null && distanceToBody(npc, center) <= timeline(npc).reach()) {
					startStrike(level, npc, core, false, center);
				} else {
					moveOrDemolish(level, npc, center);
				}
				return true;
			}
		}
		if (unit.role != DemonSiegeData.Role.RAIDER && campaign.phase != DemonSiegeData.Phase.FINAL_ASSAULT) {
			return false;
		}
		BlockPos blocked = obstruction(level, npc, destination);
		if (blocked == null) {
			return false;
		}
		takeControl(npc);
		// A path is tried first; only when movement fails is the obstruction looked up again and
		// struck.
		if (!DemonSiegeNavigation.move(npc, destination, 1.15D)) {
			blocked = obstruction(level, npc, destination);
			if (blocked != null) {
				startStrike(level, npc, blocked, false, Vec3.m_82512_(blocked));
			}
		}
		return true;
	}

	/**
	 * seen falls back to 0 when the unit has no record or the record is from another battle.
	 * Example: plan epoch 2 and recorded 1 gives true for a non-raider; raiders never return.
	 */
	private static boolean mustReturn(WanderingCultivatorEntity npc, DemonSiegeData.Unit unit, CompoundTag plan) {
		long seen = npc.getPersistentData().m_128403_(RETURN_BATTLE)
				&& npc.getPersistentData().m_128342_(RETURN_BATTLE).equals(unit.battleId)
						? npc.getPersistentData().m_128454_(RETURN_EPOCH) : 0L;
		return unit.role != DemonSiegeData.Role.RAIDER && seen < plan.m_128454_("ReturnEpoch");
	}

	/**
	 * Priority: the Active core centre, then the first remembered core, then a living attack
	 * target, then the nearest defender from the census, and last the target centre. The offset
	 * lifts entity positions half a block.
	 */
	private static Vec3 destination(ServerLevel level, WanderingCultivatorEntity npc,
			DemonSiegeData.Campaign campaign, DemonSiegeTarget target, CompoundTag plan) {
		if (plan.m_128425_("Active", 4)) {
			return Vec3.m_82512_(BlockPos.m_122022_(plan.m_128454_("Active")));
		}
		ListTag cores = plan.m_128437_("Cores", 10);
		if (!cores.isEmpty()) {
			return Vec3.m_82512_(BlockPos.m_122022_(cores.m_128728_(0).m_128454_("Position")));
		}
		if (npc.m_5448_() != null && npc.m_5448_().m_6084_()) {
			return npc.m_5448_().m_20182_().m_82520_(0.0D, 0.5D, 0.0D);
		}
		Vec3 defender = DemonSiegeCensus.closestPosition(level.m_7654_(), campaign, npc.m_20182_());
		return defender == null ? Vec3.m_82512_(target.center())
				: defender.m_82520_(0.0D, 0.5D, 0.0D);
	}

	@Nullable
	private static SectProtectionDomeHandler.BarrierHit barrier(ServerLevel level,
			WanderingCultivatorEntity npc, Vec3 to) {
		// Traces from chest height (half the body height, capped at 1.4) with a radius of half the
		// body width, so the whole body is tested, not a thin line.
		return SectProtectionDomeHandler.findLivingMovementBarrier(level, npc,
				npc.m_20182_().m_82520_(0.0D, Math.min(1.4D, npc.m_20206_() * 0.5D), 0.0D), to,
				npc.m_20205_() * 0.5D);
	}

	private static boolean isShield(ServerLevel level, BlockPos pos) {
		return level.m_7702_(pos) instanceof FormationCorePlateBlockEntity core && core.isActive()
				&& core.hasActiveFormation(FormationType.SECT_PROTECTION);
	}

	/**
	 * Entries are compared by packed position, so a core is listed once; new cores go to the end
	 * and the oldest stays first.
	 */
	private static void rememberCore(CompoundTag plan, BlockPos pos) {
		ListTag cores = plan.m_128437_("Cores", 10);
		for (Tag value : cores) {
			if (((CompoundTag) value).m_128454_("Position") == pos.m_121878_()) {
				return;
			}
		}
		CompoundTag entry = new CompoundTag();
		entry.m_128356_("Position", pos.m_121878_());
		cores.add(entry);
		plan.m_128365_("Cores", cores);
	}

	/**
	 * Any loaded position whose block entity is no longer a formation core plate is removed and
	 * saved one by one. An unloaded position is returned as is, since it cannot be checked.
	 */
	@Nullable
	private static BlockPos firstCore(ServerLevel level, DemonSiegeData.Campaign campaign, CompoundTag plan) {
		ListTag cores = plan.m_128437_("Cores", 10);
		while (!cores.isEmpty()) {
			BlockPos pos = BlockPos.m_122022_(cores.m_128728_(0).m_128454_("Position"));
			if (!ChunkResidency.isResident(level, pos) || level.m_7702_(pos) instanceof FormationCorePlateBlockEntity) {
				return pos;
			}
			cores.remove(0);
			plan.m_128365_("Cores", cores);
			save(level, campaign, plan);
		}
		return null;
	}

	/**
	 * Writes the plan back into the campaign target and marks the siege data dirty so it is saved.
	 */
	private static void save(ServerLevel level, DemonSiegeData.Campaign campaign, CompoundTag plan) {
		campaign.target.m_128365_(PLAN, plan);
		DemonSiegeData.get(level.m_7654_()).m_77762_();
	}

	private static BeastPlayerAttackRules.Timeline timeline(WanderingCultivatorEntity npc) {
		// Beast-form units use their bloodline's melee timeline; others use one fixed timeline.
		return npc.isBeastFormCombat()
				? BeastPlayerAttackRules.melee(npc.bloodline(), npc.isGenderMale())
				: new BeastPlayerAttackRules.Timeline(16, 6, 3.0D, 20, 1.0F);
	}

	private static void startStrike(ServerLevel level, WanderingCultivatorEntity npc, BlockPos block,
			boolean shield, Vec3 look) {
		// Strikes are never started on unloaded blocks or by units no longer in the siege.
		if (!ChunkResidency.isResident(level, block)) {
			return;
		}
		DemonSiegeData.Unit unit = DemonSiegeData.get(level.m_7654_()).units.get(npc.m_20148_());
		if (unit == null || unit.retreat) {
			return;
		}
		npc.m_21573_().m_26573_();
		npc.m_21563_().m_24950_(look.f_82479_, look.f_82480_, look.f_82481_, 45.0F, 45.0F);
		Vec3 direction = look.m_82546_(npc.m_20182_());
		// Yaw from the horizontal direction: facing +Z, direction (0,0,1), gives atan2(0,1) = 0
		// degrees; direction (-1,0,0) gives atan2(1,0) = 90 degrees. Body, head and view rotation
		// all get it so the swing visibly faces the target.
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
		npc.m_146922_(yaw);
		npc.f_20883_ = yaw;
		npc.m_5616_(yaw);
		STRIKES.put(npc.m_20148_(), new Strike(level, block, shield, timeline(npc), unit.battleId,
				npc.isBeastFormCombat()));
		if (npc.isBeastFormCombat()) {
			BeastFormSyncHandler.startAnimation(npc,
					BeastFormAnimationRules.trackId(npc.bloodline(), BeastFormAnimationRules.FormTrack.MELEE));
		} else {
			npc.m_6674_(InteractionHand.MAIN_HAND);
		}
	}

	/**
	 * Returns true while a strike exists, which keeps the unit still. It cancels when the unit
	 * changed level, battle or beast form. The effect fires once, at the timeline's hit tick. If
	 * that moment is first seen more than 3 ticks late, the effect is skipped but the strike still
	 * runs to its end.
	 */
	private static boolean tickStrike(ServerLevel level, WanderingCultivatorEntity npc, DemonSiegeData.Unit unit) {
		Strike strike = STRIKES.get(npc.m_20148_());
		if (strike == null) {
			return false;
		}
		if (strike.level != level || !strike.battle.equals(unit.battleId)
				|| strike.beast != npc.isBeastFormCombat()) {
			cancel(npc);
			return false;
		}
		long age = level.m_46467_() - strike.started;
		takeControl(npc);
		npc.m_21573_().m_26573_();
		// Flying units are held in place by zeroing velocity; others are kept on the ground while
		// swinging.
		if (npc.m_20068_() && npc.requestSiegeRouteFlight()) {
			npc.m_20256_(Vec3.f_82478_);
		} else {
			npc.enforceSectJourneyGroundMovement();
		}
		if (!strike.applied && age >= strike.timeline.hitTick()) {
			strike.applied = true;
			if (age > strike.timeline.hitTick() + 3) {
				return true;
			}
			if (strike.shield) {
				SectProtectionDomeHandler.BarrierHit hit = barrier(level, npc, Vec3.m_82512_(strike.block));
				// The shield is hit only if the same dome still blocks the line, its surface is
				// within reach plus half a block, and nothing but the dome's shell lies in
				// between.
				if (hit != null && hit.dome().m_58899_().equals(strike.block)
						&& distanceToBody(npc, hit.hitPos()) <= strike.timeline.reach() + 0.5D
						&& clearToShield(level, npc, hit.hitPos())) {
					// Damage is the attack attribute times the timeline multiplier, plus the
					// weapon's enchantment bonus when not in beast form, passed through the host
					// damage bonus and floored at 1.
					float base = (float) (npc.m_21133_(Attributes.f_22281_) * strike.timeline.damageMultiplier());
					if (!strike.beast) {
						base += EnchantmentHelper.m_44833_(npc.m_21205_(), MobType.f_21640_);
					}
					float damage = Math.max(1.0F, AttackBonusHandler.npcMeleeHostDamage(npc, base, true));
					SectProtectionDomeHandler.consumeProjectileBarrierHit(level, hit, damage, npc);
					level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0F, 0.8F);
				}
			} else if (demolish(level, npc, strike.block, strike.timeline.reach())) {
				// Clear up to three further obstructions along the route in the same strike.
				Vec3 destination = DemonSiegeNavigation.destination(npc);
				// i runs 1..3, so one strike removes at most four blocks, and it stops at the
				// first obstruction that cannot be demolished. The demolish budget still applies
				// to each.
				for (int i = 1; destination != null && i < 4; i++) {
					BlockPos next = obstruction(level, npc, destination);
					if (next == null || !demolish(level, npc, next, strike.timeline.reach())) {
						break;
					}
				}
				// Blocks changed, so the cached route is dropped and recomputed.
				DemonSiegeNavigation.invalidate(npc);
			}
		}
		// Beast strikes last duration plus cooldown; others last the longer of the two. With
		// duration 16 and cooldown 20, a beast strike ends at age 36 and another at 20.
		int end = strike.beast
				? strike.timeline.durationTicks() + strike.timeline.cooldownTicks()
				: Math.max(strike.timeline.durationTicks(), strike.timeline.cooldownTicks());
		if (age >= end) {
			STRIKES.remove(npc.m_20148_());
		}
		return true;
	}

	/**
	 * Path movement is tried first; demolishing starts only when moving fails.
	 */
	private static void moveOrDemolish(ServerLevel level, WanderingCultivatorEntity npc, Vec3 to) {
		if (!DemonSiegeNavigation.move(npc, to, 1.15D)) {
			clearRouteObstacle(npc, to);
		}
	}

	/**
	 * Continues a running strike, or starts one on the block obstructing the
	 * route towards {@code to}, if any.
	 */
	static void clearRouteObstacle(WanderingCultivatorEntity npc, Vec3 to) {
		if (!(npc.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		DemonSiegeData.Unit unit = DemonSiegeData.get(level.m_7654_()).units.get(npc.m_20148_());
		if (unit == null || unit.retreat) {
			return;
		}
		if (tickStrike(level, npc, unit)) {
			return;
		}
		BlockPos obstacle = obstruction(level, npc, to);
		if (obstacle != null) {
			startStrike(level, npc, obstacle, false, Vec3.m_82512_(obstacle));
		}
	}

	/**
	 * Sweeps the body box one step (at most 1.4 blocks horizontally) towards the aim point and
	 * returns the nearest block whose collision shape meets that sweep, lies within reach plus
	 * half a block, and can be seen from the body. When climbing, the box is raised by the upward
	 * distance instead of tilted.
	 */
	@Nullable
	private static BlockPos obstruction(ServerLevel level, WanderingCultivatorEntity npc, Vec3 to) {
		boolean climbing = DemonSiegeNavigation.climbing(npc, to);
		to = DemonSiegeNavigation.obstacleAim(npc, to);
		Vec3 delta = to.m_82546_(npc.m_20182_());
		if (delta.m_82556_() < 0.01D) {
			return null;
		}
		double reach = timeline(npc).reach();
		Vec3 forward = delta.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
		// Aims the sweep down when the target is more than a block below and close horizontally,
		// and up when it is above the unit's head, so ledges and overhangs are caught.
		double vertical = delta.f_82480_ < -1.0D && delta.m_165924_() < 4.0D
				? -0.85D
				: delta.f_82480_ > npc.m_20206_() + 0.5D ? 0.8D : 0.0D;
		Vec3 step = forward.m_82490_(Math.min(1.4D, delta.m_165924_())).m_82520_(0.0D, vertical, 0.0D);
		// The small inflation makes blocks that only touch the body count.
		AABB body = npc.m_20191_().m_82406_(0.03D);
		AABB swept = climbing
				? body.m_82386_(0.0D, Math.max(0.0D, delta.f_82480_), 0.0D)
						.m_82363_(step.f_82479_, 0.0D, step.f_82481_)
				: body.m_82369_(step);
		ArrayList<BlockPos> candidates = new ArrayList<>();
		// nextDown keeps a box edge that lies exactly on a block boundary from pulling in the next
		// block: a max of 5.0 floors to 4, not 5.
		int minX = Mth.m_14107_(swept.f_82288_), maxX = Mth.m_14107_(Math.nextDown(swept.f_82291_));
		int minY = Mth.m_14107_(swept.f_82289_), maxY = Mth.m_14107_(Math.nextDown(swept.f_82292_));
		int minZ = Mth.m_14107_(swept.f_82290_), maxZ = Mth.m_14107_(Math.nextDown(swept.f_82293_));
		// Very large sweeps (over 512 blocks) are not scanned at all, and the result is null.
		if ((long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1) > OBSTACLE_CANDIDATES) {
			return null;
		}
		for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
			candidates.add(pos.m_7949_());
		}
		// Nearest first, so the returned block is the one the unit would bump into soonest.
		candidates.sort(Comparator.comparingDouble(pos -> distanceToBody(npc, Vec3.m_82512_(pos))));
		for (BlockPos pos : candidates) {
			if (!ChunkResidency.isResident(level, pos) || level.m_151570_(pos)) {
				continue;
			}
			VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
			if (shape.m_83281_()) {
				continue;
			}
			boolean intersects = false;
			for (AABB box : shape.m_83299_()) {
				if (box.m_82338_(pos).m_82381_(swept)) {
					intersects = true;
					break;
				}
			}
			if (intersects && distanceToBody(npc, Vec3.m_82512_(pos)) <= reach + 0.5D
					&& canReachBlock(level, npc, pos)) {
				return pos;
			}
		}
		return null;
	}

	private static boolean isTechnicalShell(ServerLevel level, BlockPos pos) {
		return SectProtectionDomeHandler.domeOwningProtectedShell(level, pos) != null;
	}

	/**
	 * Clamps the point into the slightly inflated body box, giving the body point nearest to it as
	 * a ray start.
	 */
	private static Vec3 closestBodyPoint(WanderingCultivatorEntity npc, Vec3 point) {
		AABB box = npc.m_20191_().m_82406_(0.02D);
		return new Vec3(Mth.m_14008_(point.f_82479_, box.f_82288_, box.f_82291_),
				Mth.m_14008_(point.f_82480_, box.f_82289_, box.f_82292_),
				Mth.m_14008_(point.f_82481_, box.f_82290_, box.f_82293_));
	}

	/**
	 * Require a clear body-to-block line, so the mob cannot break blocks
	 * through walls.
	 */
	private static boolean canReachBlock(ServerLevel level, WanderingCultivatorEntity npc, BlockPos block) {
		Vec3 center = Vec3.m_82512_(block);
		Vec3 from = closestBodyPoint(npc, center);
		BlockHitResult hit = ChunkResidency.residentClip(level, from, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc);
		// Clear if the ray hits nothing or stops at the target block itself.
		return hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82425_().equals(block);
	}

	/**
	 * Lines that end on the dome's own shell blocks still count as clear, since the shell sits at
	 * the barrier surface.
	 */
	private static boolean clearToShield(ServerLevel level, WanderingCultivatorEntity npc, Vec3 surface) {
		Vec3 from = closestBodyPoint(npc, surface);
		BlockHitResult hit = ChunkResidency.residentClip(level, from, surface, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc);
		return hit.m_6662_() != HitResult.Type.BLOCK || isTechnicalShell(level, hit.m_82425_());
	}

	/**
	 * Refuses unloaded, out-of-border or out-of-height positions, blocks out of reach or behind
	 * other blocks, and units that cannot act. It also refuses blocks behind a barrier (a
	 * zero-radius trace), dome shell blocks and air. The budget is charged only after all checks
	 * pass.
	 */
	public static boolean demolish(ServerLevel level, WanderingCultivatorEntity npc, BlockPos pos, double reach) {
		if (!ChunkResidency.isResident(level, pos) || !level.m_6857_().m_61937_(pos) || level.m_151570_(pos)
				|| distanceToBody(npc, Vec3.m_82512_(pos)) > reach + 0.5D
				|| npc.isCombatActionSuppressedByControl()
				|| !npc.m_6084_() || npc.isNpcSoulState() || !canReachBlock(level, npc, pos)) {
			return false;
		}
		SectProtectionDomeHandler.BarrierHit shield = SectProtectionDomeHandler.findLivingMovementBarrier(level, npc,
				npc.m_20182_().m_82520_(0.0D, Math.min(1.4D, npc.m_20206_() * 0.5D), 0.0D), Vec3.m_82512_(pos), 0.0D);
		if (shield != null || SectProtectionDomeHandler.domeOwningProtectedShell(level, pos) != null) {
			return false;
		}
		BlockState state = level.m_8055_(pos);
		if (state.m_60795_()) {
			return false;
		}
		Budget budget = BUDGETS.get(level);
		long now = level.m_46467_();
		// The counter resets when the stored tick differs: with 32 already used this tick the call
		// returns false, and on the next tick it starts again from 0.
		int used = budget == null || budget.tick != now ? 0 : budget.used;
		if (used >= BLOCK_WRITES_PER_TICK) {
			return false;
		}
		BUDGETS.put(level, new Budget(now, used + 1));
		return level.m_46953_(pos, true, npc);
	}

	/**
	 * Keeps the return record, so a unit that must regroup still does so after its strike is
	 * cancelled.
	 */
	public static void cancel(WanderingCultivatorEntity npc) {
		DemonSiegeBombardment.cancel(npc);
		STRIKES.remove(npc.m_20148_());
		npc.getPersistentData().m_128473_(OWNS);
	}

	private static void takeControl(WanderingCultivatorEntity npc) {
		// Skipped while bombardment is channeling. Otherwise it acts only when control is not yet
		// claimed or a combat target or channel spell has come back, so repeated calls do not
		// clear the target every tick.
		if (!DemonSiegeBombardment.channeling(npc) && (!npc.getPersistentData().m_128471_(OWNS)
				|| npc.m_5448_() != null || npc.getNpcCombatChannelSpell() != null)) {
			npc.clearSiegeCombatTarget();
			npc.getPersistentData().m_128379_(OWNS, true);
		}
	}

	/**
	 * Also forgets the return record, unlike cancel.
	 */
	public static void release(WanderingCultivatorEntity npc) {
		cancel(npc);
		npc.getPersistentData().m_128473_(RETURN_EPOCH);
		npc.getPersistentData().m_128473_(RETURN_BATTLE);
	}

	/**
	 * Distance from the point to the nearest point of the body box, zero inside it. Example: box x
	 * 0..1 and a point at x 3 with y and z inside give 2.
	 */
	private static double distanceToBody(WanderingCultivatorEntity npc, Vec3 point) {
		AABB box = npc.m_20191_();
		return point.m_82554_(new Vec3(Mth.m_14008_(point.f_82479_, box.f_82288_, box.f_82291_),
				Mth.m_14008_(point.f_82480_, box.f_82289_, box.f_82292_),
				Mth.m_14008_(point.f_82481_, box.f_82290_, box.f_82293_)));
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Frees a strike and bombardment when a unit is unloaded or removed from a server level.
		if (event.getLevel() instanceof ServerLevel
				&& event.getEntity() instanceof WanderingCultivatorEntity npc) {
			cancel(npc);
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Purges entries of the stopped server so the static maps hold no levels past its
		// shutdown.
		STRIKES.entrySet().removeIf(entry -> entry.getValue().level.m_7654_() == event.getServer());
		BUDGETS.keySet().removeIf(level -> level.m_7654_() == event.getServer());
	}
}
