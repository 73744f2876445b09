/*
 * Stores and carries out orders that a player gives a mutually paired companion mob: follow, stay
 * at a spot, harvest around a spot, or be freed. issue checks whether an order may be given and
 * returns a reason code, with an empty string meaning accepted. apply then records the leader,
 * order, dimension and anchor block in a compound under KEY in the mob's persistent data. Maid
 * companions hand the order to the maid provider, while other mobs get one FollowGoal that reads
 * that compound every tick. The event handlers re-add the goal after loading and drop the order
 * once the ledger no longer pairs the two.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidFlight;
import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Companion follow, stay, harvest, and free orders; maid relationships use MaidCultivationAccess. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CompanionOrders {
    public static final String KEY = "CompanionOrder245";
    /**
     * Weak-keyed set of mobs that already have a FollowGoal, so install adds at most one goal per
     * mob object and unloaded mobs are not kept alive by it.
     */
    private static final Set<Mob> GOALS = Collections.newSetFromMap(new WeakHashMap<>());
    private CompanionOrders() {}

    /**
     * True only when each entity is the other's partner in the server's CompanionLedger; a null
     * entity or a client-side level gives false.
     */
    public static boolean paired(LivingEntity left, LivingEntity right) {
        if (!(left != null && right != null && left.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        return right.m_20148_().equals(ledger.partner(left.m_20148_())) && left.m_20148_().equals(ledger.partner(right.m_20148_()));
    }

    /**
     * Returns the first failing check as a reason code, or an empty string when the order can be
     * given. "partner" covers a non-Mob, an unpaired actor, another level, a dead actor, or a
     * squared distance above 100, so the actor must be within 10 blocks. Harvest is refused with
     * "hands" unless the actor is a wandering cultivator or a maid. Stasis-type effects, riding, a
     * leash, sleep or disabled AI give "busy".
     */
    public static String issue(ServerPlayer player, LivingEntity actor, String order) {
        if (!(actor instanceof Mob mob) || !paired(player, actor) || actor.m_9236_() != player.m_9236_()
                || !actor.m_6084_() || player.m_20280_(actor) > 100.0D) {
            return "partner";
        }
        if (!Set.of("follow", "stay", "free", "harvest").contains(order)) {
            return "invalid";
        }
        if (MaidCultivationAccess.find(actor) != null && !MaidCultivationAccess.validOwner(actor, player)) {
            return "owner";
        }
        if (order.equals("harvest") && !(actor instanceof WanderingCultivatorEntity)
                && MaidCultivationAccess.find(actor) == null) {
            return "hands";
        }
        if (actor.m_20159_() || mob.m_21523_() || BeastCare.sleeping(actor)
                || mob.m_21525_() || blocked(actor)) {
            return "busy";
        }
        if (actor instanceof WanderingCultivatorEntity npc && (npc.isNpcBreakingThrough()
                || npc.isTradingFreeze())) {
            return "busy";
        }
        return "";
    }

    /**
     * Runs issue first, so an order that issue rejects never changes any state.
     */
    public static boolean apply(ServerPlayer player, LivingEntity actor, String order) {
        if (!issue(player, actor, order).isEmpty()) {
            return false;
        }
        // A maid's order goes to the maid provider, which may refuse it; other mobs get the
        // FollowGoal before the order is stored.
        if (MaidCultivationAccess.find(actor) != null) {
            if (!MaidCultivationAccess.provider().companionOrder(actor, player, order)) {
                return false;
            }
        } else {
            install((Mob) actor);
        }
        // "free" clears the stored order instead of writing a new one, and still counts as
        // success.
        if (order.equals("free")) {
            release((Mob) actor);
            return true;
        }
        // Builds a new compound, so any earlier DashAfter cooldown or NativeAir flag is replaced.
        // The anchor is the actor's current block at the moment of the order, so stay and harvest
        // centre on where it stood then.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Leader", player.m_20148_());
        tag.m_128359_("Order", order);
        tag.m_128359_("Dimension", actor.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128356_("Anchor", actor.m_20183_().m_121878_());
        actor.getPersistentData().m_128365_(KEY, tag);
        // Earlier harvest state and the current path are cleared so the new order starts from a
        // standing state.
        CompanionHarvest.clear((Mob) actor);
        ((Mob) actor).m_21573_().m_26573_();
        return true;
    }

    public static boolean active(LivingEntity actor) {
        return actor.getPersistentData().m_128441_(KEY);
    }

    /**
     * Gate for the goal and the flight helpers: there must be a stored order, no attack target, no
     * control effect, no riding, leash, sleep or disabled AI. A wandering cultivator must also not
     * be breaking through or have combat actions suppressed.
     */
    public static boolean owns(Mob actor) {
        return active(actor) && actor.m_5448_() == null && !blocked(actor)
                && !actor.m_20159_() && !actor.m_21523_()
                && !BeastCare.sleeping(actor) && !actor.m_21525_()
                && (!(actor instanceof WanderingCultivatorEntity npc)
                || (!npc.isNpcBreakingThrough()
                && !npc.isCombatActionSuppressedByControl()));
    }

    /**
     * Reads the stored order name; the follow goal compares it against "follow", "stay" and
     * "harvest".
     */
    public static String order(LivingEntity actor) {
        return actor.getPersistentData().m_128469_(KEY).m_128461_("Order");
    }

    /** Where a companion in a flying native body should fly, or null when it should not fly on its own. */
    public static Vec3 nativeFlightDestination(Mob actor) {
        // Only non-human-form cultivator bodies whose bloodline can fly qualify.
        if (!owns(actor) || !(actor instanceof CultivatorLike like)
                || like.humanForm() || !BeastFlightRules.canBodyFly(like.bloodline())) {
            return null;
        }
        CompoundTag tag = actor.getPersistentData().m_128469_(KEY);
        ServerLevel level = (ServerLevel) actor.m_9236_();
        ServerPlayer leader = level.m_7654_().m_6846_().m_11259_(tag.m_128342_("Leader"));
        // The leader must be online, alive, in the same level and not a spectator, and the stored
        // dimension must match, or there is no flight target.
        if (leader == null || !leader.m_6084_() || leader.m_9236_() != level || leader.m_5833_()
                || !tag.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) {
            return null;
        }
        if (order(actor).equals("stay")) {
            // Stay hovers at the centre of the anchor block.
            return Vec3.m_82539_(BlockPos.m_122022_(tag.m_128454_("Anchor")));
        }
        if (order(actor).equals("follow")) {
            // Follow aims 2 blocks above the leader when the leader is on the ground, and at the
            // leader's own position when the leader is airborne. Harvest gives null.
            return leader.m_20182_().m_82520_(0, MaidFlight.airborne(leader) ? 0 : 2, 0);
        }
        return null;
    }

    /** Casts the dun guang dash toward the leader when the companion knows it and can pay its qi cost. */
    public static boolean dash(WanderingCultivatorEntity npc, LivingEntity leader) {
        if (!owns(npc) || !paired(npc, leader)
                || !NpcSpellCaster.knows(npc, Spell.DUN_GUANG)
                || !Spell.canCastAtRealm(Spell.DUN_GUANG, npc.getRealm())) {
            return false;
        }
        CompoundTag tag = npc.getPersistentData().m_128469_(KEY);
        long now = npc.m_9236_().m_46467_();
        // DashAfter is a game-time tick; a dash at tick 1000 blocks the next one until tick 1060.
        if (now < tag.m_128454_("DashAfter")) {
            return false;
        }
        long cost = NpcSpellCaster.spellCostForCast(npc, Spell.DUN_GUANG);
        // Qi is only checked here and is taken only after the cast succeeds, so a failed cast
        // costs nothing.
        if (npc.getCurrentQi() < cost) {
            return false;
        }
        // Companion flight is ended before the dash begins.
        npc.stopCompanionFlight();
        // Use the regular dash spell rather than moving the companion directly.
        if (!DunGuangHandler.castNpc(npc, leader)) {
            return false;
        }
        npc.deductQi(cost);
        npc.syncCombatQiNow();
        tag.m_128356_("DashAfter", now + 60L);
        return true;
    }

    /**
     * True while any of the six control effects holds the actor; issue, owns and so the goal all
     * refuse to act then.
     */
    private static boolean blocked(LivingEntity actor) {
        return TimeStasisHandler.isEntityStopped(actor)
                || SpiritLockHandler.isEntityLocked(actor)
                || WaterPrisonHandler.isImprisoned(actor)
                || SoulHookHandler.isActionLocked(actor)
                || IceShellRestraintHandler.isRestrained(actor)
                || MengPoForceHandler.isControlled(actor);
    }

    /**
     * Drops the whole order compound and stops movement. Gravity is switched back on only when the
     * native-flight path had switched it off, which it marks with NativeAir.
     */
    public static void release(Mob actor) {
        if (actor instanceof WanderingCultivatorEntity npc) {
            npc.stopCompanionFlight();
        }
        if (actor.getPersistentData().m_128469_(KEY).m_128471_("NativeAir")) {
            actor.m_20242_(false);
        }
        actor.getPersistentData().m_128473_(KEY);
        actor.m_21573_().m_26573_();
        CompanionHarvest.clear(actor);
    }

    /**
     * Maids are steered by their own provider and never get this goal. The goal gets priority 0,
     * the highest.
     */
    private static void install(Mob mob) {
        if (MaidCultivationAccess.find(mob) != null) return;
        if (GOALS.add(mob)) {
            mob.f_21345_.m_25352_(0, new FollowGoal(mob));
        }
    }

    /**
     * Goals are not saved with an entity, so a mob loading with a stored order has the goal added
     * again here, on the server side only.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob
                && active(mob)) {
            install(mob);
        }
    }

    /**
     * Each server tick re-checks the pairing for any mob with an order. A maid's provider is told
     * to release its side before the shared tag is cleared.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob)
                || !(mob.m_9236_() instanceof ServerLevel level) || !active(mob)) {
            return;
        }
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        if (!tag.m_128403_("Leader") || !tag.m_128342_("Leader").equals(ledger.partner(mob.m_20148_()))
                || !mob.m_20148_().equals(ledger.partner(tag.m_128342_("Leader")))) {
            // The leader is no longer this companion's mutual partner, so the order is dropped.
            if (MaidCultivationAccess.find(mob) != null) {
                MaidCultivationAccess.provider().releaseCompanionOrder(mob);
            }
            release(mob);
        } else if (MaidCultivationAccess.find(mob) == null) {
            // Repeated each tick, but the GOALS set makes it a no-op once the goal is there.
            install(mob);
        }
    }

    /**
     * Moves its mob for the stored order every tick while owns holds. Waypoint and routeAt keep
     * the flight route between ticks so it is only re-planned every 10 ticks.
     */
    private static final class FollowGoal extends Goal {
        private final Mob mob;
        private Vec3 waypoint;
        private long routeAt;
        FollowGoal(Mob mob) {
            this.mob = mob;
            // Taking MOVE and LOOK keeps other goals that need movement or looking from running
            // alongside it.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        @Override public boolean m_8036_() {
            // A wandering cultivator frozen for trading is left alone even when it otherwise
            // qualifies.
            return owns(mob) && (!(mob instanceof WanderingCultivatorEntity npc)
                    || !npc.isTradingFreeze());
        }
        @Override public boolean m_8045_() { return m_8036_(); }
        /**
         * Asks for tick to run every game tick rather than every other tick, which the tick-count
         * checks below rely on.
         */
        @Override public boolean m_183429_() { return true; }
        /**
         * Stops the path and companion flight, restores gravity if native flight removed it, and
         * forgets the waypoint. tick also calls this directly when the leader or dimension no
         * longer fits.
         */
        @Override public void m_8041_() {
            mob.m_21573_().m_26573_();
            if (mob instanceof WanderingCultivatorEntity npc) {
                npc.stopCompanionFlight();
            }
            if (mob.getPersistentData().m_128469_(KEY).m_128471_("NativeAir")) {
                mob.m_20242_(false);
                mob.getPersistentData().m_128469_(KEY).m_128473_("NativeAir");
            }
            waypoint = null;
        }
        @Override public void m_8037_() {
            ServerLevel level = (ServerLevel) mob.m_9236_();
            CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
            ServerPlayer leader = level.m_7654_().m_6846_().m_11259_(tag.m_128342_("Leader"));
            if (leader == null || !leader.m_6084_() || leader.m_9236_() != level || leader.m_5833_()) {
                m_8041_();
                return;
            }
            // Companion flight only serves follow, so any other order lands the cultivator.
            if (!order(mob).equals("follow") && mob instanceof WanderingCultivatorEntity npc) {
                npc.stopCompanionFlight();
            }
            // Harvest hands the whole tick to CompanionHarvest, centred on the anchor block.
            if (order(mob).equals("harvest")) {
                CompanionHarvest.tick(mob, leader, BlockPos.m_122022_(tag.m_128454_("Anchor")));
                return;
            }
            Vec3 destination = order(mob).equals("stay")
                    ? Vec3.m_82539_(BlockPos.m_122022_(tag.m_128454_("Anchor"))) : leader.m_20182_();
            if (!tag.m_128461_("Dimension")
                    .equals(level.m_46472_().m_135782_().toString())) {
                m_8041_();
                return;
            }
            Vec3 difference = destination.m_82546_(mob.m_20182_());
            double distance = difference.m_82553_();
            // Flying native bodies, other than wandering cultivators, are moved by setting their
            // velocity with gravity off instead of by pathing.
            Vec3 airborneDestination = nativeFlightDestination(mob);
            if (airborneDestination != null
                    && !(mob instanceof WanderingCultivatorEntity)) {
                mob.m_21573_().m_26573_();
                // This creature is never steered by companion orders.
                if (mob instanceof JinyuXuanhuangEntity) return;
                // NativeAir marks that gravity was switched off here, so stop and release know to
                // switch it back on. Resetting fall distance keeps the flight from counting as a
                // fall.
                tag.m_128379_("NativeAir", true);
                mob.m_20242_(true);
                mob.f_19789_ = 0.0F;
                Vec3 travel = airborneDestination.m_82546_(mob.m_20182_());
                // Within 2 blocks the creature stops. Farther out the step length is min(0.3,
                // distance), which is always 0.3 since the distance is at least 2; a target 10
                // blocks east gives a velocity of 0.3 east.
                travel = travel.m_82553_() < 2.0D
                        ? Vec3.f_82478_ : travel.m_82541_().m_82490_(Math.min(0.3D, travel.m_82553_()));
                // Only move when the blocks directly along this step are clear.
                mob.m_20256_(NpcFlightRoutePlanner.isImmediateStepClear(mob, travel)
                        ? travel : Vec3.f_82478_);
                return;
            }
            // Following cultivators try a dash every 20 ticks while the leader is dashing and more
            // than 12 blocks away. Pathing then pauses for as long as their own dash lasts.
            if (order(mob).equals("follow") && mob instanceof WanderingCultivatorEntity npc) {
                if (DunGuangHandler.isActive(leader) && distance > 12.0D
                        && !DunGuangHandler.isActive(npc) && npc.f_19797_ % 20 == 0) {
                    dash(npc, leader);
                }
                if (DunGuangHandler.isActive(npc)) {
                    mob.m_21573_().m_26573_();
                    return;
                }
                // Flight is used when the leader is airborne or the destination is more than 3
                // blocks above the companion. It only goes ahead if maintainCompanionFlight
                // returns true.
                boolean airborne = MaidFlight.airborne(leader)
                        || destination.f_82480_ > mob.m_20186_() + 3.0D;
                if (airborne && npc.maintainCompanionFlight()) {
                    mob.m_21573_().m_26573_();
                    if (distance <= 3.0D) { mob.m_20256_(Vec3.f_82478_); return; }
                    // Every 10 ticks a route is planned toward a point at most 12 blocks along the
                    // straight line to the leader. The first waypoint of that route is kept until
                    // the next re-plan.
                    if (level.m_46467_() >= routeAt) {
                        Vec3 next = mob.m_20182_().m_82549_(difference.m_82541_()
                                .m_82490_(Math.min(12.0D, distance)));
                        NpcFlightRoutePlanner.Route route
                                = NpcFlightRoutePlanner.plan(mob, next, 64);
                        waypoint = route == null ? null : route.firstWaypoint();
                        routeAt = level.m_46467_() + 10L;
                    }
                    Vec3 travel = waypoint == null ? Vec3.f_82478_ : waypoint.m_82546_(mob.m_20182_());
                    // Steps shorter than 0.1 block become zero, and longer ones are capped at 0.7
                    // per tick. A step is only taken when the immediate cells along it are clear.
                    travel = travel.m_82556_() < 0.01D ? Vec3.f_82478_ : travel.m_82541_().m_82490_(Math.min(0.7D, travel.m_82553_()));
                    mob.m_20256_(NpcFlightRoutePlanner.isImmediateStepClear(mob, travel)
                            ? travel : Vec3.f_82478_);
                    mob.m_21563_().m_24960_(leader, 30.0F, 30.0F);
                    return;
                }
                // On the ground, any companion flight is ended before normal pathing.
                npc.stopCompanionFlight();
            }
            // Arrival radius is 0.8 blocks for stay so the companion settles on its anchor, and
            // 2.7 blocks for follow so it does not crowd the leader.
            if (distance <= (order(mob).equals("stay") ? 0.8D : 2.7D)) {
                mob.m_21573_().m_26573_();
                return;
            }
            // A new path is only requested every 10 ticks, and the current path keeps running in
            // between.
            if (mob.f_19797_ % 10 != 0) {
                return;
            }
            // Paths toward a point at most 10 blocks along the direct line. A leader 25 blocks
            // away gives a target 10 blocks toward them, and the next request moves it closer.
            Vec3 next = mob.m_20182_().m_82549_(difference.m_82541_().m_82490_(Math.min(10.0D, distance)));
            // When the leader flies, the target keeps the companion's own height, so it walks
            // beneath them instead of pathing into the air.
            if (MaidFlight.airborne(leader) && order(mob).equals("follow")) {
                next = new Vec3(next.f_82479_, mob.m_20186_(), next.f_82481_);
            }
            // Only path when both the companion's surroundings and the target are in resident chunks.
            if (ChunkResidency.isHaloResident(level, mob.m_20183_(), 32)
                    && ChunkResidency.isResident(level, BlockPos.m_274446_(next))) {
                Path path = mob.m_21573_().m_148218_(BlockPos.m_274446_(next), 0, 24);
                // A null path leaves any earlier path in place; the move speed is 1.1.
                if (path != null) {
                    mob.m_21573_().m_26536_(path, 1.1D);
                }
            }
            mob.m_21563_().m_24960_(leader, 30.0F, 30.0F);
        }
    }
}
