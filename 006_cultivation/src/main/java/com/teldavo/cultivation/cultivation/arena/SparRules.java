/*
 * Decides whether a player may start a spar with a wandering cultivator, and in which arena.
 * `issue` runs its checks in a fixed order and returns the first failing reason key, or an empty
 * string when the spar can go ahead. `agreement` covers the cultivator's state and the
 * relationship, and `arena` chooses between the two sects' arenas.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.companion.CompanionActors;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.companion.MentorRescueRules;
import com.teldavo.cultivation.cultivation.companion.Mentorship;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.OfflineAuthHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SparRules {
    /**
     * The key is prefixed with arena.spar., and only countdown is remapped to countdown275.
     */
    public static Component text(String key, Object... args) { return Component.m_237110_("arena.spar." + (key.equals("countdown") ? "countdown275" : key), args); }
    /**
     * floorDiv keeps negative times in the right day; for example, -1 falls in day -1, not day 0.
     */
    public static long day(ServerPlayer player) { return Math.floorDiv(player.f_8924_.m_129783_().m_46468_(), SectSavedData.DAY_TICKS); }
    /**
     * An arena qualifies only if it is ready, has a dirty count of zero, holds no match and has a
     * live source.
     */
    public static boolean usable(ServerPlayer player, ArenaLedger.Entry entry) { return entry != null && entry.ready() && entry.dirty == 0 && entry.match == null && ArenaGates.liveSource(player.f_8924_, entry); }
    /**
     * The cultivator's sect arena wins; the player's is tried only when that fails, and null means
     * neither is usable.
     */
    public static ArenaLedger.Entry arena(ServerPlayer player, WanderingCultivatorEntity cultivator) {
        SectSavedData sects = SectSavedData.get(player.m_284548_());
        ArenaLedger ledger = ArenaRuntime.ledger(player.f_8924_);
        ArenaLedger.Entry first = ledger.find(sects.sectIdOf(cultivator));
        if (usable(player, first)) return first;
        ArenaLedger.Entry second = ledger.find(sects.sectIdOf(player));
        return usable(player, second) ? second : null;
    }
    /**
     * Because the first failing check decides the key, reordering the checks changes which reason
     * the player sees.
     */
    public static String agreement(ServerPlayer player, WanderingCultivatorEntity cultivator, boolean lethal) {
        if (!player.m_6084_() || !cultivator.m_6084_() || cultivator.isNpcSoulState()
                || (CompanionActors.data(player) != null && CompanionActors.data(player).isSoulState())) return "unavailable";
        if (CultivationCapability.get(player).map(data -> data.isInTribulation() || BreakthroughAnimationHandler.pending(data) || data.isLooseImmortalChoicePending()).orElse(false)
                || InnerWorldTrialManager.isTrialSessionActive(player) || WeaselPetition.busy(player)) return "breakthrough";
        // Since && binds tighter than ||, the 200-tick window applies only when the cultivator has
        // a recorded attacker.
        if (cultivator.m_5448_() != null || cultivator.m_5912_() || cultivator.m_21188_() != null && cultivator.f_19797_ - cultivator.m_21213_() < 200) return "combat";
        if (MentorRescueRules.parked(player.f_8924_, cultivator.m_20148_()) || MentorRescueRules.parked(player.f_8924_, player.m_20148_())) return "busy";
        if (SectSavedData.get(player.m_284548_()).hasExclusiveDuty(cultivator.m_20148_(), cultivator)) return "busy";
        if (cultivator.m_21525_() || cultivator.isTradingFreeze() || cultivator.m_5803_() || cultivator.m_20159_() || cultivator.m_20160_()
                || cultivator.isOnSectJourney() || cultivator.isSectPerformanceActive() || cultivator.isNpcBreakingThrough()
                || cultivator.isCombatActionSuppressedByControl() || TimeStasisHandler.isEntityStopped(cultivator)) return "busy";
        CompanionLedger social = CompanionLedger.get(player.f_8924_);
        if (lethal) {
            if (Mentorship.get(player.f_8924_).connected(player.m_20148_(), cultivator.m_20148_()) || player.m_20148_().equals(social.partner(cultivator.m_20148_()))) return "relationship";
            // A cultivator with non-negative favor refuses a lethal duel from a player of higher
            // realm power, while a hostile one accepts at any realm; lethal duels also skip the
            // checks below.
            if (cultivator.getFavorabilityToward(player) >= 0 && CompanionActors.realm(cultivator).powerIndex() < CompanionActors.realm(player).powerIndex()) return "realm";
            return "";
        }
        if (cultivator.getFavorabilityToward(player) < 0) return "favor";
        // For example, with a maximum of 20 the threshold is 14, so a cultivator at 13 refuses.
        if (cultivator.m_21223_() < cultivator.m_21233_() * 0.70F) return "health";
        CompoundTag relation = social.relation(cultivator.m_20148_(), player.m_20148_());
        // Limits each pair to one spar per day, using the day stored on the cultivator-to-player
        // relation.
        if (relation.m_128441_("SparDay274") && relation.m_128454_("SparDay274") == day(player)) return "cooldown";
        return "";
    }
    public static String issue(ServerPlayer player, WanderingCultivatorEntity cultivator, boolean lethal) {
        if (OfflineAuthHandler.isWaitingForAuthentication(player)) return "unavailable";
        SparLedger ledger = SparLedger.get(player.f_8924_);
        if (ledger.busy(player.m_20148_()) || ledger.busy(cultivator.m_20148_())) return "occupied";
        String rule = agreement(player, cultivator, lethal);
        if (!rule.isEmpty()) return rule;
        // The two must share a level, be within 100.0 by this distance call, and pass both mount
        // checks.
        if (player.m_9236_() != cultivator.m_9236_() || player.m_20280_(cultivator) > 100.0D || player.m_20159_() || player.m_20160_()) return "unavailable";
        if (!ArenaTravel.safe(player.m_284548_(), player, player.m_20182_()) || !ArenaTravel.safe(player.m_284548_(), cultivator, cultivator.m_20182_())) return "unsafe_return";
        if (arena(player, cultivator) != null) return "";
        SectSavedData sects = SectSavedData.get(player.m_284548_());
        ArenaLedger arenas = ArenaRuntime.ledger(player.f_8924_);
        // When no arena is usable, a sect arena that still has a live source is reported as
        // resetting rather than missing.
        for (String id : new String[]{sects.sectIdOf(cultivator), sects.sectIdOf(player)}) {
            ArenaLedger.Entry row = arenas.find(id);
            if (row != null && ArenaGates.liveSource(player.f_8924_, row)) return "resetting";
        }
        return "no_arena";
    }
    private SparRules() {}
}
