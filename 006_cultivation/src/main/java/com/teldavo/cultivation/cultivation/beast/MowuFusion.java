/*
 * Decides what happens when one entity tries to consume a beast: the attempt is blocked, the
 * target is absorbed, or both fuse and evolve. rank turns either player capability data or
 * CultivatorLike fields into a comparable Rank, and falls back to a mortal rank. outcome compares
 * the two ranks, and for equal mature ranks it asks MowuRules and WorldRealmRules through
 * canEvolve. stipend and reward turn a target's rank and stored progress into a single long
 * amount.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** 比较境界时，炼气期还要比较层数，散仙还要比较渡劫次数。 */
public final class MowuFusion {
    private MowuFusion() {}

    public enum Outcome { BLOCKED, ABSORB, EVOLVE }

    public record Rank(Realm realm, SubStage sub, long layer, int tribulations) {
        /**
         * Two realms with the same power index but different identities compare as 0 without any
         * deeper check. Only equal realms go on to layer, tribulation and sub-stage. For example,
         * Qi Refining layer 5 against layer 9 gives -1.
         */
        int compare(Rank o) {
            int r = Integer.compare(realm.powerIndex(), o.realm.powerIndex());
            if (r != 0 || realm != o.realm) return r;
            if (realm == Realm.QI_REFINING) return Long.compare(layer, o.layer);
            if (realm == Realm.LOOSE_IMMORTAL) {
                int t = Integer.compare(tribulations, o.tribulations);
                if (t != 0) return t;
            }
            return realm.hasSubStages() ? sub.compareTo(o.sub) : 0;
        }
        /**
         * Qi Refining counts as mature only at layer 13, and Mortal is never mature. Realms
         * without sub-stages are always mature; the rest must be at PEAK.
         */
        boolean mature() {
            if (realm == Realm.QI_REFINING) return layer == 13L;
            return realm != Realm.MORTAL && (!realm.hasSubStages() || sub == SubStage.PEAK);
        }
    }

    public static boolean beast(LivingEntity e) {
        return e instanceof BeastCombatant
            || e instanceof WanderingCultivatorEntity n && n.race() == Race.DEMON
            && !n.isNpcSoulState() && !n.isHeartDemonTrial() && !n.isBannerPlayer();
    }

    public static Rank rank(CultivationData data) {
        return new Rank(data.getRealm(), data.getSubStage(), data.getQiLayer(), data.getLooseImmortalTribulations());
    }

    /**
     * A player without the capability makes orElseThrow throw. For other cultivators the layer
     * comes from the Mowu fusion layer, the wandering NPC's qi layer, or a value derived from the
     * sub-stage, in that order.
     */
    public static Rank rank(LivingEntity actor) {
        if (actor instanceof Player player) {
            return rank(CultivationCapability.get(player).orElseThrow());
        }
        if (actor instanceof CultivatorLike c) {
            long layer = actor instanceof MowuEntity mowu ? mowu.fusionQiLayer()
                : actor instanceof WanderingCultivatorEntity npc ? npc.qiLayer()
                : ProgressionState.legacyLayer(c.getSubStage());
            return new Rank(c.getRealm(), c.getSubStage(), layer, c.getLooseImmortalTribulations());
        }
        // Any entity that is not a cultivator ranks as a mortal at layer 1, so any cultivator
        // above Mortal can absorb it.
        return new Rank(Realm.MORTAL, SubStage.EARLY, 1, 0);
    }

    /** 境界高于目标则吞噬；同境且双方都已圆满时可融合进化；否则不可。 */
    public static Outcome outcome(LivingEntity source, LivingEntity target) {
        // A target that is the source itself, not alive, or not a beast is rejected before any
        // rank is built.
        if (source == target || !target.m_6084_() || !beast(target)) return Outcome.BLOCKED;
        Rank sourceRank = rank(source);
        Rank targetRank = rank(target);
        int compare = sourceRank.compare(targetRank);
        if (compare > 0) return Outcome.ABSORB;
        // An equal comparison is not enough on its own. The realms must be identical, both sides
        // mature, both covered by MowuRules, and the source must be allowed to advance.
        if (compare == 0 && sourceRank.realm == targetRank.realm && sourceRank.mature() && targetRank.mature()
            && MowuRules.applies(source) && MowuRules.applies(target) && canEvolve(source, sourceRank)) {
            return Outcome.EVOLVE;
        }
        return Outcome.BLOCKED;
    }

    private static boolean canEvolve(LivingEntity source, Rank rank) {
        Realm next = MowuRules.nextFusionRealm(rank.realm, rank.tribulations);
        // The next fusion realm must differ from the current one, except in Loose Immortal, which
        // may fuse without changing realm. The advance is checked against the source's current
        // dimension.
        return (next != rank.realm || rank.realm == Realm.LOOSE_IMMORTAL)
            && WorldRealmRules.mayAdvance(source.m_9236_().m_46472_(), rank.realm, rank.sub, next, SubStage.EARLY);
    }

    public static long stipend(LivingEntity target) {
        return stipend(rank(target));
    }

    static long stipend(Rank rank) {
        // For example, a realm whose maxQi for the sub-stage is 100, at Qi Refining layer 5,
        // yields 50 + 5 = 55. Loose Immortal instead adds 12 per tribulation.
        long value = Math.max(1, rank.realm.maxQi(rank.sub) / 2);
        if (rank.realm == Realm.QI_REFINING) value += Math.min(13L, rank.layer);
        if (rank.realm == Realm.LOOSE_IMMORTAL) value += 12L * rank.tribulations;
        return value;
    }

    public static long reward(LivingEntity target) {
        long base = stipend(target);
        long progress = target instanceof MowuEntity mowu ? mowu.currentCultivation()
            : BeastArtResources.progress(target);
        // Negative progress counts as 0, and the sum is capped at Long.MAX_VALUE so that the
        // addition cannot overflow.
        return base + Math.min(Long.MAX_VALUE - base, Math.max(0, progress));
    }
}
