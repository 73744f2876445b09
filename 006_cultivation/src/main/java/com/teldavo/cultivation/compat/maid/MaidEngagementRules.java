/*
 * Decides when a cultivation maid may attack wandering cultivators and beast animals, using two
 * static tables of expiry ticks keyed by UUID pairs: owner feuds (player to opponent) and maid
 * self-defense (maid to attacker). recordDamage fills these tables from damage that actually
 * lands, and guardCollateral cancels a maid's attack when denies finds the target restricted, not
 * exempt and not provoked. provoked and ownerThreat read the tables, prune drops expired rows
 * every 1200 server ticks, and stopped empties both tables. The tables are static, so one copy is
 * shared by every level on the server.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.companion.CompanionCombat;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.maidspell.MaidSpellService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidEngagementRules {
    /**
     * Each recorded hit opens a window until now + 600 ticks; a hit at tick 1000 keeps the window
     * open while the current tick is below 1600.
     */
    public static final int WINDOW_TICKS = 600;
    /**
     * Owner player UUID to (opponent UUID to expiry tick), filled in both directions: when the
     * player hits someone and when someone hits the player.
     */
    private static final Map<UUID, Map<UUID, Long>> OWNER_FEUDS = new HashMap<>();
    /**
     * Maid UUID to (restricted attacker UUID to expiry tick).
     */
    private static final Map<UUID, Map<UUID, Long>> SELF_DEFENSE = new HashMap<>();

    private MaidEngagementRules() {}

    /**
     * Players and Enemy mobs are never restricted, even if they also match the later tests; a null
     * target is not restricted.
     */
    public static boolean isRestricted(LivingEntity target) {
        return target != null && !(target instanceof Player) && !(target instanceof Enemy)
                && (target instanceof WanderingCultivatorEntity
                || target instanceof Animal && target instanceof BeastCombatant);
    }

    /** Targets a maid may attack regardless of the restriction: assigned, rampage, heart demon, trial or commanded. */
    static boolean exempt(LivingEntity maid, MaidCultivationState state, LivingEntity target) {
        // Exemptions are tried in order, and the first match allows the attack.
        if (CompanionCombat.assigned(maid, target) || MaidRampageRules.candidate(maid, target)) return true;
        if (target instanceof WanderingCultivatorEntity npc
                && npc.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.NONE) return true;
        var persistent = maid.getPersistentData();
        // A trial target is kept as a UUID in the maid's persistent data.
        if (persistent.m_128403_("CultivationTrialTarget")
                && persistent.m_128342_("CultivationTrialTarget").equals(target.m_20148_())) return true;
        var command = state.command();
        // A commanded target counts only while the current game time is strictly below
        // TargetUntil.
        return command.m_128403_("Target") && command.m_128342_("Target").equals(target.m_20148_())
                && maid.m_9236_().m_46467_() < command.m_128454_("TargetUntil");
    }

    /** True while an owner feud or self-defense window is open, or the target is aiming at the maid. */
    public static boolean provoked(LivingEntity maid, LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || target == null) return false;
        // The same clock as recordDamage (server tick count, or level game time without a server),
        // so stored expiries compare directly.
        long now = now(maid);
        if (state.owner() != null && expiry(OWNER_FEUDS, state.owner(), target.m_20148_()) > now) return true;
        if (expiry(SELF_DEFENSE, maid.m_20148_(), target.m_20148_()) > now) return true;
        // With no open window, a mob currently targeting the maid still counts as provoking it.
        return target instanceof Mob mob && mob.m_5448_() == maid;
    }

    /** Chooses the harmable owner feud with the latest expiry that is near both the owner and the maid. */
    public static LivingEntity ownerThreat(LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || state.owner() == null || !(maid.m_9236_() instanceof ServerLevel level)) return null;
        Player owner = level.m_46003_(state.owner());
        Map<UUID, Long> rows = OWNER_FEUDS.get(state.owner());
        if (owner == null || !owner.m_6084_() || owner.m_5833_() || rows == null) return null;
        LivingEntity best = null;
        // Starting at now skips expired rows, and each accepted row raises the bar; at now 1000
        // with eligible expiries 1200 and 1500, the target expiring at 1500 wins.
        long latest = now(maid);
        for (var row : rows.entrySet()) {
            if (row.getValue() <= latest) continue;
            var entity = level.m_8791_(row.getKey());
            // Squared distances: within 32 blocks of the owner and 48 blocks of the maid.
            if (entity instanceof LivingEntity target && target.m_20280_(owner) <= 32.0D * 32.0D
                    && maid.m_20280_(target) <= 48.0D * 48.0D
                    && !MaidRampageRules.protectedFrom(maid, target)
                    && MaidSpellService.canHarm(maid, target)) {
                best = target;
                latest = row.getValue();
            }
        }
        return best;
    }

    public static boolean denies(LivingEntity maid, LivingEntity target) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // Denial applies only on the server side and only to entities that have maid cultivation
        // state.
        return state != null && !maid.m_9236_().f_46443_ && isRestricted(target)
                && !exempt(maid, state, target) && !provoked(maid, target);
    }

    /** Runs last so only damage that actually lands opens feud and self-defense windows. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recordDamage(LivingDamageEvent event) {
        // Zero or negative amounts are skipped, so a fully absorbed hit opens no window.
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        LivingEntity actor = com.teldavo.cultivation.entity.summon.SummonOwnerRules
                .combatActor(event.getSource().m_7639_(), level);
        // Self-inflicted damage, or damage with no resolvable actor, records nothing.
        if (actor == null || actor == victim) return;
        long until = now(victim) + WINDOW_TICKS;
        if (actor instanceof Player owner) put(OWNER_FEUDS, owner.m_20148_(), victim.m_20148_(), until);
        if (victim instanceof Player owner) put(OWNER_FEUDS, owner.m_20148_(), actor.m_20148_(), until);
        // Self-defense is recorded only when a restricted attacker hits an entity that has maid
        // state.
        if (isRestricted(actor) && MaidCultivationAccess.find(victim) != null)
            put(SELF_DEFENSE, victim.m_20148_(), actor.m_20148_(), until);
    }

    /**
     * Highest priority cancels a denied attack before other handlers act on it, and recordDamage
     * then ignores it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guardCollateral(LivingAttackEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity actor = com.teldavo.cultivation.entity.summon.SummonOwnerRules
                .combatActor(event.getSource().m_7639_(), level);
        if (actor != null && actor != event.getEntity() && MaidCultivationAccess.find(actor) != null
                && denies(actor, event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void prune(TickEvent.ServerTickEvent event) {
        // Runs once every 1200 ticks, at the END phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 1200 != 0) return;
        long now = event.getServer().m_129921_();
        for (Map<UUID, Map<UUID, Long>> map : List.of(OWNER_FEUDS, SELF_DEFENSE)) {
            map.values().forEach(rows -> rows.values().removeIf(until -> until <= now));
            // Emptied inner maps are removed too, so keys with no live rows do not pile up.
            map.values().removeIf(Map::isEmpty);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The tables are static and would otherwise carry windows into the next server started in
        // the same JVM.
        OWNER_FEUDS.clear();
        SELF_DEFENSE.clear();
    }

    private static long now(LivingEntity entity) {
        return entity.m_20194_() == null ? entity.m_9236_().m_46467_()
                : entity.m_20194_().m_129921_();
    }

    private static long expiry(Map<UUID, Map<UUID, Long>> map, UUID key, UUID target) {
        Map<UUID, Long> rows = map.get(key);
        // Long.MIN_VALUE stands for "no window" and never compares greater than the current tick.
        return rows == null ? Long.MIN_VALUE : rows.getOrDefault(target, Long.MIN_VALUE);
    }

    private static void put(Map<UUID, Map<UUID, Long>> map, UUID key, UUID target, long until) {
        // Merging with max lets a new hit only extend a window: an existing 1600 with a new 1400
        // stays 1600.
        map.computeIfAbsent(key, ignored -> new HashMap<>()).merge(target, until, Math::max);
    }

    /**
     * Resets the same state that stopped clears.
     */
    public static void clearForGameTest() {
        OWNER_FEUDS.clear();
        SELF_DEFENSE.clear();
    }
}
