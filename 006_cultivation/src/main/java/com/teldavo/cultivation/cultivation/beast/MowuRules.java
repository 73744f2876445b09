/*
 * Central rules for the Mowu bloodline. They map realms to ten lineage stages, decide who counts
 * as Mowu, and grant the shared arts plus one stage art. Progression runs through gain within a
 * realm and evolve into the next one. Stages are offsets from MOWU_NIE_NANG_RUSHOU in
 * BeastLineage, so the MOWU_ lineages must be contiguous and in stage order. assign and evolve
 * both derive the bloodline from the realm and call learn, so granted arts follow realm changes.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MowuRules {
    public static final List<Spell> ARTS = List.of(Spell.MOWU_CORRUPT, Spell.MOWU_DEATH_CONVERT, Spell.MOWU_FUSION,
            Spell.MOWU_SPLIT, Spell.MOWU_COMMAND);
    /**
     * Ids of both the shared arts and the per-stage arts, collected into one unmodifiable set.
     */
    public static final Set<String> ART_IDS = Stream.concat(ARTS.stream(), MowuPlayerArts.SPELLS.stream())
            .map(Spell::id).collect(Collectors.toUnmodifiableSet());

    public static boolean isArt(Spell spell) {
        return spell != null && (ARTS.contains(spell) || MowuPlayerArts.isArt(spell));
    }

    /**
     * Family membership is decided only by the enum name prefix.
     */
    public static boolean family(BeastLineage beast) {
        return beast != null && beast.name().startsWith("MOWU_");
    }

    /**
     * The lineage declared right after MOWU_NIE_NANG_RUSHOU is stage 1.
     */
    public static int stage(BeastLineage beast) {
        return family(beast) ? beast.ordinal() - BeastLineage.MOWU_NIE_NANG_RUSHOU.ordinal() : -1;
    }

    /**
     * Major rank 4 gives stage 3; ranks 0 and 1 both give 0 through the max; Loose Immortal or
     * rank 10 and up give the top stage 9.
     */
    public static int stage(Realm realm) {
        return realm == Realm.LOOSE_IMMORTAL || realm.majorRank() >= 10
                ? 9
                : Math.max(0, realm.majorRank() - 1);
    }

    /**
     * Relies on the lineages following MOWU_NIE_NANG_RUSHOU in stage order; a stage past the
     * enum's end throws.
     */
    public static BeastLineage lineage(Realm realm) {
        return BeastLineage.values()[BeastLineage.MOWU_NIE_NANG_RUSHOU.ordinal() + stage(realm)];
    }

    public static boolean eligible(CultivationData data) {
        return data != null && data.getRace().hasBeastBloodline() && family(data.getBloodline());
    }

    /**
     * Players need capability data that is eligible and not in soul state; non-players need a
     * CultivatorLike with a Mowu bloodline; anything else is false.
     */
    public static boolean applies(LivingEntity living) {
        return living instanceof Player player ? CultivationCapability.get(player)
                .map(data -> eligible(data) && !data.isSoulState()).orElse(false)
                : living instanceof CultivatorLike like && family(like.bloodline());
    }

    /**
     * Looks in player capability, then the Mowu entity, then maid state, and returns null when
     * none has data.
     */
    public static CultivationData data(LivingEntity living) {
        if (living instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        if (living instanceof MowuEntity mowu) {
            return mowu.data();
        }
        MaidCultivationState maid = MaidCultivationAccess.find(living);
        return maid == null ? null : maid.data();
    }

    public static boolean passive(LivingEntity living, Spell spell) {
        return BeastDivineAccess.learned(living, spell);
    }

    /**
     * Returns a new list: the shared arts followed by the stage art, or an empty list outside the
     * family.
     */
    public static List<Spell> arts(BeastLineage beast) {
        if (!family(beast)) {
            return List.of();
        }
        ArrayList<Spell> arts = new ArrayList<>(ARTS);
        int stage = stage(beast);
        if (stage >= 0) {
            arts.add(MowuPlayerArts.SPELLS.get(stage));
        }
        return arts;
    }

    /**
     * Only adds missing arts and never removes any, so stage arts learned at earlier realms stay
     * known.
     */
    public static void learn(CultivationData data) {
        if (!eligible(data)) {
            return;
        }
        for (Spell spell : arts(data.getBloodline())) {
            if (!data.hasSpell(spell)) {
                data.learnSpell(spell);
            }
        }
    }

    /**
     * Race is always forced to DEMON, and a Loose Immortal gets at least one tribulation, so
     * passing 0 stores 1.
     */
    public static void assign(CultivationData data, Realm realm, SubStage stage, int looseTribulations) {
        data.setRace(Race.DEMON);
        data.setRealm(realm);
        data.setSubStage(stage);
        if (realm == Realm.LOOSE_IMMORTAL) {
            data.setLooseImmortalTribulations(Math.max(1, looseTribulations));
        }
        data.setBloodline(lineage(realm));
        learn(data);
    }

    /**
     * True when the source's fusion rank compares greater than the target's.
     */
    public static boolean lower(CultivationData source, CultivationData target) {
        return MowuFusion.rank(source).compare(MowuFusion.rank(target)) > 0;
    }

    public static boolean peer(CultivationData left, CultivationData right) {
        return eligible(left) && eligible(right) && MowuFusion.rank(left).equals(MowuFusion.rank(right));
    }

    /**
     * Apart from the listed special cases, takes the first ladder realm one major rank higher that
     * is neither Loose Immortal nor on the Great Dao path; if none exists the realm is returned
     * unchanged, which canEvolve treats as the top.
     */
    public static Realm next(Realm realm) {
        if (realm == Realm.MORTAL || realm == Realm.QI_REFINING) {
            return Realm.FOUNDATION_BUILDING;
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            return Realm.EARTH_IMMORTAL;
        }
        if (realm == Realm.HUNYUAN_GOLDEN_IMMORTAL) {
            return Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL;
        }
        if (realm == Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL) {
            return Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL;
        }
        if (realm == Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL) {
            return Realm.GREAT_DAO_SAINT;
        }
        return Realm.LADDER.stream()
                .filter(value -> value != Realm.LOOSE_IMMORTAL)
                .filter(value -> value.path() != Realm.Path.GREAT_DAO)
                .filter(value -> value.majorRank() == realm.majorRank() + 1)
                .findFirst()
                .orElse(realm);
    }

    /** Stays at Loose Immortal until 81 tribulations are reached, otherwise the next realm. */
    public static Realm nextFusionRealm(Realm realm, int looseTribulations) {
        return realm == Realm.LOOSE_IMMORTAL && looseTribulations < 81 ? realm : next(realm);
    }

    /**
     * Loose Immortal passes the first test even while staying in place, because its tribulation
     * count can still grow; the world rules must also allow the move.
     */
    public static boolean canEvolve(CultivationData data) {
        Realm next = nextFusionRealm(data.getRealm(), data.getLooseImmortalTribulations());
        return (data.getRealm() == Realm.LOOSE_IMMORTAL || next != data.getRealm())
                && WorldRealmRules.mayAdvance(data.worldCultivation().world(), data.getRealm(),
                data.getSubStage(), next, SubStage.EARLY);
    }

    /**
     * Qi Refining peaks at layer 13; other realms peak at the PEAK sub-stage or immediately when
     * they have no sub-stages.
     */
    public static boolean peak(CultivationData data) {
        return data.getRealm() == Realm.QI_REFINING ? data.getQiLayer() >= 13L
                : !data.getRealm().hasSubStages() || data.getSubStage() == SubStage.PEAK;
    }

    /**
     * Below 81 tribulations a Loose Immortal only gains a tribulation, so 80 becomes 81 and the
     * next call moves it to Earth Immortal through assign. Progress resets to zero either way.
     */
    public static void evolve(CultivationData data) {
        if (!canEvolve(data)) {
            return;
        }
        if (data.getRealm() == Realm.LOOSE_IMMORTAL && data.getLooseImmortalTribulations() < 81) {
            data.setLooseImmortalTribulations(data.getLooseImmortalTribulations() + 1);
        } else {
            assign(data, next(data.getRealm()), SubStage.EARLY, 0);
        }
        data.setCultivationProgress(0L);
        data.setBloodline(lineage(data.getRealm()));
        learn(data);
    }

    /**
     * Adds the rank stipend and current progress, capping progress so the sum stops at
     * Long.MAX_VALUE instead of wrapping.
     */
    public static long transferValue(CultivationData data) {
        long status = MowuFusion.stipend(MowuFusion.rank(data));
        return status + Math.min(Long.MAX_VALUE - status, data.getCultivationProgress());
    }

    /** Adds progress and advances layers or sub-stages, stopping at the realm's peak; only evolution changes realm. */
    public static void gain(CultivationData data, long amount) {
        // The flag is forced on while progress is added and restored in finally, even on an
        // exception, so a caller that had already set it keeps it set.
        boolean ritualOwned = data.mowu.acceptingFusion;
        data.mowu.acceptingFusion = true;
        try {
            long remaining = Math.max(0L, amount);
            // Makes at most 16 advances per call; negative amounts count as zero. Each pass
            // subtracts whatever was accepted and stops when the bar is not full, at peak, or when
            // the world forbids advancing.
            for (int layer = 0; layer < 16 && remaining > 0L; layer++) {
                remaining -= data.addCultivationProgressAccounted(remaining);
                if (data.getCultivationProgress() < data.getMaxCultivation() || peak(data)
                        || !data.worldCultivation().mayAdvance(data.getRealm(), data.getSubStage())) {
                    break;
                }
                // A full bar raises the qi layer in Qi Refining and the sub-stage elsewhere;
                // progress then restarts at zero and the next pass applies the remainder.
                if (data.getRealm() == Realm.QI_REFINING) {
                    data.setQiLayer(data.getQiLayer() + 1L);
                } else {
                    data.setSubStage(data.getSubStage().next());
                }
                data.setCultivationProgress(0L);
            }
        } finally {
            data.mowu.acceptingFusion = ritualOwned;
        }
    }
}
