/*
 * Maps cultivation state to a jiangshi growth stage 0–7 and back to a JIANGSHI_ lineage, and
 * converts between realm progress and an age counted in YEAR_TICKS. YEARS and REALMS are parallel
 * tables: the realm at index i begins at YEARS[i] years. `fromYears` and `ageTicksFor` interpolate
 * sub-stages or qi layers inside each span. `matureTicks` uses both directions to raise a body to
 * the realm its age implies, limited by the world ceiling. `assign`, `inherit`, `matureTicks` and
 * `advanceNpc` each re-derive the bloodline from the stage so lineage keeps up with progress.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.block.JiangshiCoffinBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;

import java.util.Arrays;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class JiangshiRules {

    public static final long YEAR_TICKS = 24000L;

    /**
     * REALMS[i] covers ages from YEARS[i] up to YEARS[i+1] years; the last entry, 1000, is where
     * LOOSE_IMMORTAL begins.
     */
    public static final int[] YEARS = {1, 3, 7, 15, 30, 49, 81, 108, 180, 365, 777, 1000};
    public static final Realm[] REALMS = new Realm[]{
            Realm.MORTAL,
            Realm.QI_REFINING,
            Realm.FOUNDATION_BUILDING,
            Realm.GOLDEN_CORE,
            Realm.NASCENT_SOUL,
            Realm.SOUL_FORMATION,
            Realm.VOID_REFINING,
            Realm.BODY_INTEGRATION,
            Realm.MAHAYANA,
            Realm.TRIBULATION_TRANSCENDENCE,
            Realm.TRUE_IMMORTAL,
            Realm.LOOSE_IMMORTAL
    };

    public static boolean family(final BeastLineage lineage) {
        return lineage != null && lineage.name().startsWith("JIANGSHI_");
    }

    /**
     * Offset from JIANGSHI_ZI, which assumes the JIANGSHI_ constants are declared consecutively
     * from there; -1 for any other lineage.
     */
    public static int stage(final BeastLineage lineage) {
        return family(lineage) ? lineage.ordinal() - BeastLineage.JIANGSHI_ZI.ordinal() : -1;
    }

    public static int stage(final CultivationData data) {
        return stage(data.getRealm(), data.getQiLayer());
    }

    /**
     * Qi refining is split by layer thresholds: layer 120 meets >=100 and gives 3, and layers
     * under 14 give 0. Other realms map in pairs, and any realm not listed falls to 7.
     */
    public static int stage(final Realm realm, final long qiLayer) {
        if (realm == Realm.QI_REFINING) {
            return qiLayer >= 1000L ? 7 : qiLayer >= 500L ? 6 : qiLayer >= 250L ? 5 : qiLayer >= 200L ? 4
                    : qiLayer >= 100L ? 3 : qiLayer >= 50L ? 2 : qiLayer >= 14L ? 1 : 0;
        }
        return switch (realm) {
            case MORTAL -> 0;
            case FOUNDATION_BUILDING -> 1;
            case GOLDEN_CORE -> 2;
            case NASCENT_SOUL -> 3;
            case SOUL_FORMATION, VOID_REFINING -> 4;
            case BODY_INTEGRATION, MAHAYANA -> 5;
            case TRIBULATION_TRANSCENDENCE -> 6;
            default -> 7;
        };
    }

    /**
     * The stage is clamped to 0..7 before indexing, so -1 yields JIANGSHI_ZI.
     */
    public static BeastLineage lineage(final int stage) {
        return BeastLineage.values()[BeastLineage.JIANGSHI_ZI.ordinal()
                + Math.max(0, Math.min(7, stage))];
    }

    public static boolean applies(final LivingEntity entity) {
        return data(entity) != null && data(entity).getRace().hasBloodline()
                && family(data(entity).getBloodline()) && !data(entity).isSoulState();
    }

    /**
     * Players use their capability, jiangshi and mowu entities their own data, and anything else
     * is looked up as a maid; null when none matches.
     */
    public static CultivationData data(final LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        if (entity instanceof JiangshiEntity jiangshi) {
            return jiangshi.data();
        }
        if (entity instanceof MowuEntity mowu) {
            return mowu.data();
        }
        final MaidCultivationState maid = MaidCultivationAccess.find(entity);
        return maid == null ? null : maid.data();
    }

    public static int bodyDefense(final LivingEntity entity) {
        final CultivationData data = data(entity);
        // Zero for non-jiangshi data and for bodies in human form.
        return data == null || !applies(entity) || data.isHumanForm() ? 0 : bodyDefense(stage(data));
    }

    /**
     * No bonus below stage 3; from there the table gives 18..48 (stage 5 -> 30), and stages above
     * 7 use the stage-7 value.
     */
    public static int bodyDefense(final int stage) {
        if (stage < 3) {
            return 0;
        }
        return new int[]{0, 0, 0, 18, 24, 30, 38, 48}[Math.min(7, stage)];
    }

    /**
     * Non-jiangshi lineages have stage -1 and so never fly.
     */
    public static boolean flying(final BeastLineage lineage) {
        return stage(lineage) >= 4;
    }

    /**
     * Leaves other bloodlines alone; for a jiangshi it rewrites the lineage to match the current
     * stage and teaches the arts for it.
     */
    public static void reconcile(final CultivationData data) {
        if (data.getRace().hasBloodline() && family(data.getBloodline())) {
            data.setBloodline(lineage(stage(data)));
            JiangshiArts.learn(data);
        }
    }

    public static void assign(final CultivationData data, final Realm realm, final SubStage stage,
            final int looseCount) {
        data.setRace(Race.DEMON);
        data.setRealm(realm);
        data.setSubStage(stage);
        // Tribulations are clamped to 1..81 and only set for LOOSE_IMMORTAL.
        if (realm == Realm.LOOSE_IMMORTAL) {
            data.setLooseImmortalTribulations(Math.max(1, Math.min(81, looseCount)));
        }
        data.setBloodline(lineage(stage(data)));
        JiangshiArts.learn(data);
    }

    /**
     * Years below 1 count as 1. At 1000 or more the result is LOOSE_IMMORTAL with one tribulation
     * per 500 years past 1000, capped at 81 (2200 years -> 1 + 1200/500 = 3).
     */
    public static void fromYears(final CultivationData data, final long years) {
        final long actual = Math.max(1L, years);
        if (actual >= 1000L) {
            assign(data, Realm.LOOSE_IMMORTAL, SubStage.EARLY,
                    (int) Math.min(81L, 1L + (actual - 1000L) / 500L));
            return;
        }
        int index = 0;
        while (index + 1 < YEARS.length && actual >= YEARS[index + 1]) {
            ++index;
        }
        // Fraction of the way through the span. For 5 years the index is 1 (3..7) and the position
        // is (5-3)/4 = 0.5, giving sub-stage index 2 and, as QI_REFINING, layer 1 + 6 = 7.
        final double position = (double) (actual - YEARS[index]) / (double) (YEARS[index + 1] - YEARS[index]);
        assign(data, REALMS[index], SubStage.values()[Math.min(3, (int) (position * 4.0d))], 0);
        if (REALMS[index] == Realm.QI_REFINING) {
            data.setQiLayer(1 + Math.min(12, (int) (position * 13.0d)));
        }
        data.setCultivationProgress(0L);
        reconcile(data);
    }

    /**
     * Whole years, rounded up.
     */
    public static long ageFor(final CultivationData data) {
        return (ageTicksFor(data) + YEAR_TICKS - 1L) / YEAR_TICKS;
    }

    /**
     * Extended immortals report a fixed 41000 years, and loose immortals 1000 years plus 500 per
     * tribulation past the first. A realm missing from REALMS falls back to 777 years.
     */
    public static long ageTicksFor(final CultivationData data) {
        if (data.getRealm().isExtendedImmortal()) {
            return 41000L * YEAR_TICKS;
        }
        if (data.getRealm() == Realm.LOOSE_IMMORTAL) {
            return (1000L + 500L * (Math.max(1, data.getLooseImmortalTribulations()) - 1)) * YEAR_TICKS;
        }
        final int index = Arrays.asList(REALMS).indexOf(data.getRealm());
        if (index < 0 || index >= YEARS.length - 1) {
            return 777L * YEAR_TICKS;
        }
        // Qi layers past 13 map onto their own age thresholds, interpolated between them.
        if (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14L) {
            // Layer 75 lies between 50 and 100, so the age is 15 years + 25*15/50 = 22.5 years of
            // ticks; layers of 1000 and up are fixed at 777 years.
            final long[] qiLayers = {14L, 50L, 100L, 200L, 250L, 500L, 1000L};
            final int[] ages = {7, 15, 30, 49, 108, 365, 777};
            int qiIndex = 0;
            while (qiIndex + 1 < qiLayers.length && data.getQiLayer() >= qiLayers[qiIndex + 1]) {
                ++qiIndex;
            }
            if (qiIndex == qiLayers.length - 1) {
                return ages[qiIndex] * YEAR_TICKS;
            }
            return ages[qiIndex] * YEAR_TICKS
                    + (data.getQiLayer() - qiLayers[qiIndex]) * (ages[qiIndex + 1] - ages[qiIndex]) * YEAR_TICKS
                    / (qiLayers[qiIndex + 1] - qiLayers[qiIndex]);
        }
        // Below layer 14, qi refining splits its span into 13 steps by layer (layer 1 is step 0);
        // other realms split theirs into 4 by sub-stage, rounding up. FOUNDATION_BUILDING at
        // sub-stage index 2 gives 7 + 8*2/4 = 11 years.
        final int stage = data.getRealm() == Realm.QI_REFINING
                ? (int) Math.max(0L, data.getQiLayer() - 1L)
                : data.getSubStage().ordinal();
        final int divisor = data.getRealm() == Realm.QI_REFINING ? 13 : 4;
        return YEARS[index] * YEAR_TICKS
                + ((YEARS[index + 1] - YEARS[index]) * YEAR_TICKS * stage + divisor - 1L) / divisor;
    }

    public static boolean mature(final CultivationData data, final long years) {
        // Years are capped so the multiplication by YEAR_TICKS cannot overflow a long.
        return matureTicks(data, Math.min(years, Long.MAX_VALUE / YEAR_TICKS) * YEAR_TICKS);
    }

    public static boolean matureTicks(final CultivationData data, final long ticks) {
        // Nothing happens unless the given age exceeds the current one and the realm is not
        // extended-immortal.
        if (ticks <= ageTicksFor(data) || data.getRealm().isExtendedImmortal()) {
            return false;
        }
        final CultivationData candidate = new CultivationData();
        fromYears(candidate, ticks / YEAR_TICKS);
        // `fromYears` sees whole years only, so below 1000 years the sub-stage and qi layer are
        // recomputed from the exact tick offset within the span.
        if (ticks < YEAR_TICKS * 1000L) {
            final int index = Arrays.asList(REALMS).indexOf(candidate.getRealm());
            final long offset = ticks - YEARS[index] * YEAR_TICKS;
            final long span = (YEARS[index + 1] - YEARS[index]) * YEAR_TICKS;
            candidate.setSubStage(SubStage.values()[(int) Math.min(3L, offset * 4L / span)]);
            if (candidate.getRealm() == Realm.QI_REFINING) {
                candidate.setQiLayer(1L + Math.min(12L, offset * 13L / span));
            }
        }
        // When the world has a ceiling and `mayAdvance` refuses the candidate, the candidate
        // becomes the ceiling realm at EARLY.
        final Realm cap = WorldRealmRules.ceiling(data.worldCultivation().world(), data.getRealm());
        if (cap != null && !WorldRealmRules.mayAdvance(data.worldCultivation().world(), data.getRealm(),
                data.getSubStage(), candidate.getRealm(), candidate.getSubStage())) {
            assign(candidate, cap, SubStage.EARLY, 0);
        }
        // High-layer qi refiners already have an age beyond their realm, so the candidate must
        // beat the realm that age alone would give.
        if (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14L) {
            final CultivationData equivalent = new CultivationData();
            fromYears(equivalent, ageTicksFor(data) / YEAR_TICKS);
            if (candidate.getRealm().powerIndex() <= equivalent.getRealm().powerIndex()) {
                return false;
            }
        }
        // Higher means a stronger realm, or the same realm with more qi layers, more tribulations
        // or a later sub-stage; only then is data changed.
        final boolean higher = candidate.getRealm().powerIndex() > data.getRealm().powerIndex()
                || candidate.getRealm() == data.getRealm() && (data.getRealm() == Realm.QI_REFINING
                ? candidate.getQiLayer() > data.getQiLayer()
                : data.getRealm() == Realm.LOOSE_IMMORTAL
                        ? candidate.getLooseImmortalTribulations() > data.getLooseImmortalTribulations()
                        : candidate.getSubStage().ordinal() > data.getSubStage().ordinal());
        if (higher) {
            assign(data, candidate.getRealm(), candidate.getSubStage(), candidate.getLooseImmortalTribulations());
            if (data.getRealm() == Realm.QI_REFINING) {
                data.setQiLayer(candidate.getQiLayer());
            }
            data.setCultivationProgress(0L);
            reconcile(data);
        }
        return higher;
    }

    public static void inherit(final CultivationData data, final CorpseAptitudeSnapshot snapshot) {
        // Copies the corpse snapshot's realm, sub-stage, tribulations and qi layer, and starts
        // progress at zero.
        assign(data, snapshot.realm(), snapshot.subStage(), snapshot.looseTribulations());
        if (snapshot.realm() == Realm.QI_REFINING) {
            data.setQiLayer(snapshot.qiLayer());
        }
        data.setCultivationProgress(0L);
        reconcile(data);
    }

    public static boolean inCoffin(final LivingEntity entity) {
        // True when `m_20202_` is a SeatEntity whose cushion position holds a JiangshiCoffinBlock.
        return entity.m_20202_() instanceof SeatEntity seat
                && entity.m_9236_().m_8055_(seat.cushionPosition()).m_60734_() instanceof JiangshiCoffinBlock;
    }

    /**
     * True for jiangshi bloodlines that are not meditating.
     */
    public static boolean blocksNatural(final CultivationData data) {
        return data.getRace().hasBloodline() && family(data.getBloodline()) && !data.isMeditating();
    }

    /**
     * Negative experience counts as zero, and the gain is capped at the room left: progress 90 of
     * 100 plus 25 adds only 10.
     */
    public static void gain(final CultivationData data, final long experience) {
        data.setCultivationProgress(data.getCultivationProgress()
                + Math.min(Math.max(0L, experience),
                        data.getMaxCultivation() - data.getCultivationProgress()));
    }

    public static void advanceNpc(final CultivationData data) {
        // Waits until progress is full, the world allows advancing and the realm is not
        // extended-immortal.
        if (data.getCultivationProgress() < data.getMaxCultivation()
                || !data.worldCultivation().mayAdvance(data.getRealm(), data.getSubStage())
                || data.getRealm().isExtendedImmortal()) {
            return;
        }
        // From layer 14 upward, qi refining keeps stepping by layer, and `reconcile` updates the
        // lineage as layer thresholds are crossed.
        if (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14L) {
            data.advanceQiLayer();
            data.setCultivationProgress(0L);
            reconcile(data);
            return;
        }
        // Order of steps: qi layers below 13 advance by layer, then sub-stages advance until PEAK,
        // loose immortals gain tribulations up to 81, and otherwise the next realm in REALMS
        // starts at EARLY. MORTAL always takes that last branch.
        if (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() < 13L) {
            data.advanceQiLayer();
        } else if (data.getRealm() != Realm.MORTAL && data.getRealm() != Realm.LOOSE_IMMORTAL
                && data.getSubStage() != SubStage.PEAK) {
            data.setSubStage(data.getSubStage().next());
        } else if (data.getRealm() == Realm.LOOSE_IMMORTAL) {
            if (data.getLooseImmortalTribulations() >= 81) {
                return;
            }
            data.setLooseImmortalTribulations(data.getLooseImmortalTribulations() + 1);
        } else {
            final int index = Arrays.asList(REALMS).indexOf(data.getRealm());
            // TRUE_IMMORTAL (index 10) and realms outside REALMS stop here, so this branch never
            // steps into LOOSE_IMMORTAL.
            if (index < 0 || index >= 10) {
                return;
            }
            assign(data, REALMS[index + 1], SubStage.EARLY, 1);
        }
        data.setCultivationProgress(0L);
        reconcile(data);
    }
}
