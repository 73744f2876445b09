/*
 * Tracks how many pair-practice rounds an entity has finished and turns that count into a rank, a
 * gain multiplier and a breakthrough-chance increment. complete settles one round for both
 * partners. For each one it works out a cultivation gain from the partners' thresholds, awards it
 * through the store that entity uses, adds breakthrough chance tied to its current stage, then
 * bumps the round count and syncs. State lives in CultivationData when the entity has it, and
 * otherwise in persistent NBT under KEY.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.NpcCultivationRules;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.TaotieFeeding;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Companion pair practice: round counts, ranks, breakthrough chance and cultivation awards. */
public final class CompanionPractice {
    public static final String KEY = "CompanionPractice247";
    private CompanionPractice() {}

    /**
     * Entities with CultivationData keep practice state there; all others get a compound under
     * KEY, created on first use.
     */
    public static CompoundTag state(LivingEntity actor) {
        CultivationData data = CompanionActors.data(actor);
        if (data != null) return data.companionPractice();
        CompoundTag root = actor.getPersistentData();
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }

    /**
     * Negative stored counts read as 0, so they count as pristine.
     */
    public static int rounds(CompoundTag state) { return Math.max(0, state.m_128451_("Rounds")); }
    public static int rounds(LivingEntity actor) { return rounds(state(actor)); }
    /**
     * False for null data, unlike the entity overload, which always finds a state.
     */
    public static boolean pristine(CultivationData data) { return data != null && rounds(data.companionPractice()) == 0; }
    public static boolean pristine(LivingEntity actor) { return rounds(actor) == 0; }
    /**
     * Rank bands are 0, 1 to 10, 11 to 50, 51 to 150, 151 to 500, and above 500; for example 30
     * rounds gives rank 2.
     */
    public static int rank(int rounds) { return rounds == 0 ? 0 : rounds <= 10 ? 1 : rounds <= 50 ? 2 : rounds <= 150 ? 3 : rounds <= 500 ? 4 : 5; }
    /**
     * Gain multiplier by rank: 30 rounds gives 1.2, more than 500 rounds gives 2.
     */
    public static double multiplier(int rounds) { return new double[] {1, 1, 1.2, 1.4, 1.6, 2}[rank(rounds)]; }
    /**
     * Chance added per round by rank; rank 0 gives 50, though settle already grants 50 whenever
     * either side is pristine.
     */
    public static double chancePerRound(int rounds) { return new double[] {50, 1, 1.5, 2, 2.5, 5}[rank(rounds)]; }

    public static Component label(int rounds, int viewerGender) {
        return Component.m_237110_("companion.practice.label", new Object[] {value(rounds, viewerGender)});
    }

    /**
     * Shows the rank name with progress toward the rank's upper bound. 30 rounds shows "(30/50)",
     * 600 shows "(600+)", and 0 shows a pristine label that is yin for viewer gender 2 and yang
     * for any other value.
     */
    public static Component value(int rounds, int viewerGender) {
        Component rank = Component.m_237115_("companion.practice.rank." + rank(rounds));
        if (rounds == 0) {
            return rank.m_6881_().m_130946_(" (").m_7220_(Component.m_237115_("companion.practice.pristine." + (viewerGender == 2 ? "yin" : "yang"))).m_130946_(")");
        }
        return rank.m_6881_().m_130946_(" (" + rounds + (rank(rounds) == 5 ? "+" : "/" + new int[] {0, 10, 50, 150, 500, 0}[rank(rounds)]) + ")");
    }

    /**
     * Joins realm, sub-stage, qi layer and tribulation count, so stored chance is kept only while
     * all four stay unchanged.
     */
    public static String stage(CultivationData data) {
        return data.getRealm().id() + ":" + data.getSubStage().name() + ":" + data.getQiLayer()
                + ":" + data.getLooseImmortalTribulations();
    }
    public static String stage(LivingEntity actor) {
        CultivationData data = CompanionActors.data(actor);
        if (data != null) return stage(data);
        if (actor instanceof WanderingCultivatorEntity npc) return stage(NpcCultivationRules.chanceSnapshot(npc));
        // Entities without CultivationData and not wandering cultivators are keyed by realm id
        // alone.
        return CompanionActors.realm(actor).id();
    }
    /**
     * A pristine entity gets a flat 10 on top, and stored chance counts only when its stage
     * matches the current one, clamped to 0 to 100, so the total tops out at 110.
     */
    public static double chance(CultivationData data) {
        CompoundTag state = data.companionPractice();
        return (pristine(data) ? 10 : 0) + (stage(data).equals(state.m_128461_("Stage"))
                ? Math.max(0, Math.min(100, state.m_128459_("Chance"))) : 0);
    }
    public static void addChance(LivingEntity actor, double amount) {
        CompoundTag state = state(actor);
        String current = stage(actor);
        // A changed stage starts the chance from 0. Negative amounts add nothing, and the result
        // is capped at 100.
        double old = current.equals(state.m_128461_("Stage")) ? state.m_128459_("Chance") : 0;
        state.m_128359_("Stage", current);
        state.m_128347_("Chance", Math.min(100, Math.max(0, old) + Math.max(0, amount)));
    }

    public static long threshold(LivingEntity actor) {
        CultivationData data = CompanionActors.data(actor);
        if (data != null) return Math.max(0, data.getMaxCultivation());
        if (actor instanceof WanderingCultivatorEntity npc) return Math.max(0, npc.getMaxCultivation());
        // For beasts it is the advance cost to the next realm minus that of the current realm,
        // floored at 0; without the capability it is 0.
        return BeastCapability.get(actor).map(b -> Math.max(0L, BeastProgressionRules.advanceCost(
                BeastProgressionRules.nextBeastRealm(b.getRealm())) - BeastProgressionRules.advanceCost(b.getRealm()))).orElse(0L);
    }
    /**
     * Adds without overflow: base Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE, and negative
     * inputs count as 0.
     */
    public static long saturated(long base, long add) {
        return Math.max(0, base) + Math.min(Math.max(0, add), Long.MAX_VALUE - Math.max(0, base));
    }
    /**
     * Scales by the multiplier in double precision and caps at Long.MAX_VALUE; negative amounts or
     * multipliers give 0.
     */
    public static long portion(long amount, double multiplier) { return (long) Math.min(Long.MAX_VALUE, Math.max(0, amount) * Math.max(0, multiplier)); }

    /**
     * Returns what was really added, which can be less than asked. Taotie, jiangshi and mowu lines
     * get 0 from natural cultivation.
     */
    public static long award(LivingEntity actor, long amount) {
        CultivationData data = CompanionActors.data(actor);
        if (data != null) {
            if (TaotieFeeding.blocksNaturalCultivation(data) || JiangshiRules.blocksNatural(data) || MowuRules.family(data.getBloodline())) return 0;
            long old = data.getCultivationProgress();
            data.setCultivationProgress(saturated(old, amount));
            return data.getCultivationProgress() - old;
        }
        if (actor instanceof WanderingCultivatorEntity npc) {
            if (TaotieFeeding.blocksNaturalCultivation(actor) || MowuRules.family(npc.bloodline())
                    || JiangshiRules.family(npc.bloodline())) return 0;
            long old = npc.getCultivationProgress();
            npc.setCultivationProgress(saturated(old, amount));
            return npc.getCultivationProgress() - old;
        }
        return BeastCapability.get(actor).map(b -> {
            if (actor instanceof CultivatorLike like
                    && (TaotieFeeding.family(like.bloodline())
                    || like.bloodline().id().startsWith("mowu_")
                    || like.bloodline().id().contains("jiangshi"))) {
                return 0L;
            }
            // Beasts gain only up to the room left below the threshold in their current stage, so
            // extra is dropped.
            long room = Math.max(0, threshold(actor) - b.currentStageProgress());
            long gain = Math.min(Math.max(0, amount), room);
            b.addQi(gain);
            return gain;
        }).orElse(0L);
    }

    /** Settles one completed practice round for both partners and syncs them. */
    public static void complete(LivingEntity first, LivingEntity second) {
        // Round counts and thresholds are read for both partners before either is settled. That
        // way the second settle sees the first partner's count before its increment.
        int firstRounds = rounds(first), secondRounds = rounds(second);
        long firstThreshold = threshold(first), secondThreshold = threshold(second);
        settle(first, second, firstRounds, secondRounds, firstThreshold, secondThreshold);
        settle(second, first, secondRounds, firstRounds, secondThreshold, firstThreshold);
        sync(first);
        sync(second);
    }

    private static void settle(LivingEntity actor, LivingEntity partner, int first, int second,
                               long ownThreshold, long ownOtherThreshold) {
        // A pristine partner grants their full threshold plus half of the actor's; a pristine actor adds 20% of its own.
        HarmonyArts.RoundBonus harmony = HarmonyArts.roundBonus(actor);
        // With both partners experienced, the gain is the partner's threshold scaled by harmony
        // and the actor's rank multiplier. With thresholds of 1000 for the actor and 2000 for the
        // partner and both pristine, the gain is 2000 + 500 + 200 = 2700.
        long gain = first > 0 && second > 0 ? portion(ownOtherThreshold, harmony.cultivation() * multiplier(first)) : 0;
        if (second == 0) gain = saturated(ownOtherThreshold, portion(ownThreshold, 0.5));
        if (first == 0) gain = saturated(gain, portion(ownThreshold, 0.2));
        long actual = award(actor, gain);
        // Any pristine side grants 50 chance; otherwise the rank increment plus the harmony bonus
        // is added.
        addChance(actor, first == 0 || second == 0 ? 50 : chancePerRound(first) + harmony.chance());
        HarmonyArts.finish(actor, partner, harmony);
        // The round counter stops at Integer.MAX_VALUE instead of wrapping.
        state(actor).m_128405_("Rounds", first == Integer.MAX_VALUE ? first : first + 1);
        if (actor instanceof ServerPlayer serverPlayer) {
            // Players see the amount actually awarded, not the gain that was computed.
            serverPlayer.m_5661_(Component.m_237110_("companion.practice.complete", new Object[] {actual}), false);
        }
    }

    /**
     * Players get their capability data and companion state sent; maids sync through the maid
     * access layer, and other entities are not synced here.
     */
    public static void sync(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
            CompanionSync.send(player, player, true);
        } else if (MaidCultivationAccess.find(actor) != null) {
            MaidCultivationAccess.sync(actor);
        }
    }
}
