/*
 * Decides whether a maid may strike a restricted target, and keeps the damage history that lifts
 * the restriction. recordDamage writes expiry ticks into two static maps keyed by UUID, provoked
 * reads them back, and guardCollateral cancels a maid's attack whenever denies holds. prune drops
 * expired entries on the server clock, and stopped empties both maps.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Maid-specific shared-target policy and self-defense history.
 *
 * <p>A maid may attack a protected target only when exempt, or after that target has damaged the
 * maid or the maid's owner in the recent engagement window. Both in-memory buckets are pruned on
 * the server clock and cleared when the server stops.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidEngagementRules {
    /**
     * A hit recorded at tick 1000 gives an expiry of 1600.
     */
    public static final int WINDOW_TICKS = 600;

    /**
     * Player UUID to the UUID of a restricted entity it fought, mapped to the expiry tick;
     * provoked reads it under the maid's owner.
     */
    private static final Map<UUID, Map<UUID, Long>> OWNER_FEUDS = new HashMap<>();
    /**
     * Maid UUID to the UUID of a restricted entity that damaged it, mapped to the expiry tick.
     */
    private static final Map<UUID, Map<UUID, Long>> SELF_DEFENSE = new HashMap<>();

    private MaidEngagementRules() {
    }

    /**
     * Players and Enemy instances are never restricted; of the rest, only wandering cultivators
     * and animals that also implement BeastCombatant are.
     */
    public static boolean isRestricted(LivingEntity target) {
        return target != null && !(target instanceof Player) && !(target instanceof Enemy)
                && (target instanceof WanderingCultivatorEntity
                || (target instanceof Animal && target instanceof BeastCombatant));
    }

    /**
     * Three independent exemptions: a cultivator in any heart-demon phase but NONE, the UUID
     * stored as the maid's trial target, or the commanded Target while the level's m_46467_ is
     * below TargetUntil.
     */
    static boolean exempt(LivingEntity maid, MaidCultivationState state, LivingEntity target) {
        if (target instanceof WanderingCultivatorEntity npc
                && npc.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.NONE) return true;
        CompoundTag persistent = maid.getPersistentData();
        if (persistent.m_128403_("CultivationTrialTarget")
                && persistent.m_128342_("CultivationTrialTarget").equals(target.m_20148_())) return true;
        CompoundTag command = state.command();
        return command.m_128403_("Target") && command.m_128342_("Target").equals(target.m_20148_())
                && maid.m_9236_().m_46467_() < command.m_128454_("TargetUntil");
    }

    /**
     * An entry counts only while its expiry is strictly above now, so a hit from tick 1000 stops
     * counting at 1600. With no entry, a Mob target still provokes when its m_5448_ is this maid.
     */
    public static boolean provoked(LivingEntity maid, LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || target == null) return false;
        long now = now(maid);
        if (state.owner() != null && expiry(OWNER_FEUDS, state.owner(), target.m_20148_()) > now) return true;
        if (expiry(SELF_DEFENSE, maid.m_20148_(), target.m_20148_()) > now) return true;
        return target instanceof Mob mob && mob.m_5448_() == maid;
    }

    /** Deny a restricted shared target unless the maid is exempt or has been provoked by it. */
    public static boolean denies(LivingEntity maid, LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // Entities without maid state are never denied, and nothing is denied while the level's
        // f_46443_ flag is true.
        return state != null && !maid.m_9236_().f_46443_ && isRestricted(target)
                && !exempt(maid, state, target) && !provoked(maid, target);
    }

    /**
     * At LOWEST priority, earlier handlers have already cancelled or changed the amount, so only
     * damage that still applies is recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recordDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        LivingEntity actor = SummonOwnerRules.combatActor(event.getSource().m_7639_(), level);
        if (actor == null || actor == victim) return;
        long until = now(victim) + WINDOW_TICKS;
        // Hits in either direction between a player and a restricted entity are stored under the
        // player, so that player's maids may join either way.
        if (actor instanceof Player playerActor && isRestricted(victim))
            put(OWNER_FEUDS, playerActor.m_20148_(), victim.m_20148_(), until);
        if (victim instanceof Player playerVictim && isRestricted(actor))
            put(OWNER_FEUDS, playerVictim.m_20148_(), actor.m_20148_(), until);
        if (isRestricted(actor) && MaidCultivationAccess.find(victim) != null)
            put(SELF_DEFENSE, victim.m_20148_(), actor.m_20148_(), until);
    }

    /**
     * HIGHEST priority cancels a denied maid attack before other handlers act on it; the actor is
     * resolved with the same SummonOwnerRules.combatActor call used when recording damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guardCollateral(LivingAttackEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity actor = SummonOwnerRules.combatActor(event.getSource().m_7639_(), level);
        if (actor != null && actor != event.getEntity() && MaidCultivationAccess.find(actor) != null
                && denies(actor, event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void prune(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase when the counter is a multiple of 1200, so an expired entry
        // may stay up to 1200 ticks; provoked still ignores it because it compares with now.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 1_200 != 0) return;
        long now = event.getServer().m_129921_();
        for (Map<UUID, Map<UUID, Long>> map : List.of(OWNER_FEUDS, SELF_DEFENSE)) {
            // Expiries equal to now go, matching the strict comparison in provoked; rows left
            // empty are removed after.
            map.values().forEach(rows -> rows.values().removeIf(until -> until <= now));
            map.values().removeIf(Map::isEmpty);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        OWNER_FEUDS.clear();
        SELF_DEFENSE.clear();
    }

    private static long now(LivingEntity entity) {
        // Uses the server counter when m_20194_ is present, else the level's m_46467_, so recorded
        // expiries match the clock prune uses.
        return entity.m_20194_() == null ? entity.m_9236_().m_46467_() : entity.m_20194_().m_129921_();
    }

    private static long expiry(Map<UUID, Map<UUID, Long>> map, UUID key, UUID target) {
        Map<UUID, Long> rows = map.get(key);
        // Long.MIN_VALUE for a missing entry makes every greater-than-now check fail.
        return rows == null ? Long.MIN_VALUE : rows.getOrDefault(target, Long.MIN_VALUE);
    }

    private static void put(Map<UUID, Map<UUID, Long>> map, UUID key, UUID target, long until) {
        // Math::max keeps the later expiry, so a repeated hit can extend a window but never
        // shorten it: 1700 stays when 1600 arrives.
        map.computeIfAbsent(key, k -> new HashMap<>()).merge(target, until, Math::max);
    }

    public static void clearForGameTest() {
        OWNER_FEUDS.clear();
        SELF_DEFENSE.clear();
    }
}
