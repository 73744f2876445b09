package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Pure, world-free rules for corpse-channel rebirth: which aptitude is stealable, how long a
 * channel takes and how its flesh-qi cost is paid out per tick.
 */
public final class CorpseRerollRules {

    /**
     * Never instantiated; every member is static.
     */
    private CorpseRerollRules() {
    }

    // ---- game rules ----

    /** Lifetime of a corpse-reroll session, in ticks. */
    public static final int SESSION_TTL_TICKS = 20 * 60;

    /** Morality delta per accepted settlement (negative = drained). */
    public static final int MORALITY_DELTA = 0;

    /** Channel lengths (ticks). */
    public static final int SHORT_CHANNEL_TICKS = 40;
    public static final int LONG_CHANNEL_TICKS = 100;

    /** How far the caster may move from the position captured at commitment. */
    public static final double MOVE_TOLERANCE = 1.0;

    /** Interaction radius for making the choice. */
    public static final double CHOICE_REACH = 8.0;
    /** Interaction radius for starting a channel. */
    public static final double CHANNEL_REACH = 4.0;
    // ---- channel cost ----

    /**
     * How long a spell takes to channel. {@code 0} = instant.
     */
    public static int channelTicks(@Nullable Spell spell) {
        if (spell == null) {
            return 0;
        }
        // Any spell other than these three falls to 0, so it counts as instant.
        return switch (spell) {
            case DUO_JI_SHU, HUAN_XUE_DA_FA -> LONG_CHANNEL_TICKS;
            case TUN_SHI_BEN_YUAN -> SHORT_CHANNEL_TICKS;
            default -> 0;
        };
    }

    /** A spell that settles the moment the channel ends, without a choice step. */
    public static boolean settlesWithoutChoice(@Nullable Spell spell) {
        // Devour settles with a fixed kind, ORIGIN, and spellOffers lets this spell offer nothing
        // else, so no choice is needed.
        return spell == Spell.TUN_SHI_BEN_YUAN;
    }

    /**
     * The flesh-qi release for ONE tick of a channel. The total is paid across the channel's
     * duration; each tick pays the difference of the floored cumulative amounts, so every unit
     * is released exactly once and the sum over all ticks equals the total.
     */
    public static long qiPaymentAtTick(long totalCost, int tick, int channelTicks) {
        // Non-positive totals or lengths and ticks outside [0, channelTicks) pay nothing, so
        // ticking past the end never overpays.
        if (totalCost <= 0 || channelTicks <= 0 || tick < 0 || tick >= channelTicks) {
            return 0;
        }
        // Example: total 10 over 4 ticks. The floored cumulative amounts are 2, 5, 7 and 10, so
        // the ticks pay 2, 3, 2 and 3, which sum to 10.
        return Math.floorDiv(totalCost * (long) (tick + 1), channelTicks)
                - Math.floorDiv(totalCost * (long) tick, channelTicks);
    }

    // ---- the four kinds ----

    /**
     * Which aptitude kinds {@code caster}'s spell may steal from {@code corpse}, in
     * {@link CorpseAptitudeSnapshot.Kind} order. An unknown snapshot yields an empty list, as does
     * a spell the caster's race may not use.
     */
    public static List<CorpseAptitudeSnapshot.Kind> availableKinds(@Nullable Race caster,
                                                                   @Nullable CorpseAptitudeSnapshot corpse,
                                                                   @Nullable Spell spell) {
        // The list is mutable because availableKindsFor removes from it in place.
        List<CorpseAptitudeSnapshot.Kind> kinds = new ArrayList<>(4);
        if (caster == null || corpse == null || !corpse.known()) {
            return kinds;
        }
        // The spell decides which races may use it at all.
        if (spell != null && !spellAdmits(caster, spell)) {
            return kinds;
        }
        Race corpseRace = corpse.race();

        // (1) Spirit root: both races must carry one.
        if (caster.hasSpiritRoot() && corpseRace.hasSpiritRoot() && !corpse.stolenRoot()
                && usableRoot(corpse.spiritRoot()) && spellOffers(spell, CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT)) {
            kinds.add(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT);
        }
        // (2) Physique: human to human only.
        if (caster == Race.HUMAN && corpseRace == Race.HUMAN && !corpse.stolenPhysique()
                && usablePhysique(corpse.physique()) && spellOffers(spell, CorpseAptitudeSnapshot.Kind.PHYSIQUE)) {
            kinds.add(CorpseAptitudeSnapshot.Kind.PHYSIQUE);
        }
        // (3) Bloodline: both races must carry a beast bloodline.
        if (caster.hasBeastBloodline() && corpseRace.hasBeastBloodline()
                && !corpse.stolenBloodline() && corpse.bloodline() != null
                && spellOffers(spell, CorpseAptitudeSnapshot.Kind.BLOODLINE)) {
            kinds.add(CorpseAptitudeSnapshot.Kind.BLOODLINE);
        }
        // (4) Origin: demon to demon only.
        if (caster == Race.DEMON && corpseRace == Race.DEMON
                && !corpse.stolenOrigin() && corpse.innateOrigin() != null
                && spellOffers(spell, CorpseAptitudeSnapshot.Kind.ORIGIN)) {
            kinds.add(CorpseAptitudeSnapshot.Kind.ORIGIN);
        }
        // The adds run in Kind order, which keeps the promised ordering.
        return kinds;
    }

    public static List<CorpseAptitudeSnapshot.Kind> availableKindsFor(@Nullable CultivationData caster,
                                                                      @Nullable CorpseAptitudeSnapshot corpse,
                                                                      @Nullable Spell spell) {
        // Returns a fresh mutable list, matching what the non-null path returns.
        if (caster == null) return new ArrayList<>();
        List<CorpseAptitudeSnapshot.Kind> kinds = availableKinds(caster.getRace(), corpse, spell);
        // (5) A kind whose value the caster already holds is not offered.
        kinds.removeIf(kind -> sameAsCaster(caster, corpse, kind));
        return kinds;
    }

    /**
     * Whether the caster already holds the corpse's value for {@code kind}.
     */
    public static boolean sameAsCaster(CultivationData caster,
                                       CorpseAptitudeSnapshot corpse,
                                       CorpseAptitudeSnapshot.Kind kind) {
        // Compared by identity. There is no default branch, so a new Kind will not compile until
        // it is handled here.
        return switch (kind) {
            case SPIRIT_ROOT -> caster.getSpiritRoot() == corpse.spiritRoot();
            case PHYSIQUE -> caster.getPhysique() == corpse.physique();
            case BLOODLINE -> caster.getBloodline() == corpse.bloodline();
            case ORIGIN -> caster.getInnateOrigin() == corpse.innateOrigin();
        };
    }

    /**
     * Race gate: DUO_JI_SHU admits anyone but demons, HUAN_XUE_DA_FA anyone but humans, and
     * TUN_SHI_BEN_YUAN only demons. Any other spell admits nobody.
     */
    private static boolean spellAdmits(Race caster, Spell spell) {
        return switch (spell) {
            case DUO_JI_SHU -> caster != Race.DEMON;
            case HUAN_XUE_DA_FA -> caster != Race.HUMAN;
            case TUN_SHI_BEN_YUAN -> caster == Race.DEMON;
            default -> false;
        };
    }

    /** Whether {@code spell} may steal {@code kind} at all. */
    private static boolean spellOffers(@Nullable Spell spell, CorpseAptitudeSnapshot.Kind kind) {
        if (spell == null) {
            return true; // callers that are not spell-gated
        }
        // DUO_JI_SHU offers all four kinds, while the other two spells offer one kind each. An
        // unlisted spell offers none.
        return switch (spell) {
            case DUO_JI_SHU -> true;
            case HUAN_XUE_DA_FA -> kind == CorpseAptitudeSnapshot.Kind.BLOODLINE;
            case TUN_SHI_BEN_YUAN -> kind == CorpseAptitudeSnapshot.Kind.ORIGIN;
            default -> false;
        };
    }

    /** A root is stealable unless it is absent or its id is a legacy id that now names a physique. */
    private static boolean usableRoot(@Nullable SpiritRoot root) {
        return root != null && root != SpiritRoot.NONE && Physique.fromLegacySpiritRootId(root.id()) == null;
    }

    /** Mortal and half-demon bodies have no physique to transfer. */
    private static boolean usablePhysique(@Nullable Physique physique) {
        return physique != null && physique != Physique.MORTAL_BODY && !physique.isHalfDemon();
    }

    // ---- UI labels ----

    public static String kindLabelKey(CorpseAptitudeSnapshot.Kind kind) {
        // There is no default branch, so a new Kind fails to compile until it has a label.
        return "screen.teldavo_cultivation.corpse.aptitude.label." + switch (kind) {
            case SPIRIT_ROOT -> "spirit_root";
            case PHYSIQUE -> "physique";
            case BLOODLINE -> "bloodline";
            case ORIGIN -> "origin";
        };
    }

    /** Decode the wire ordinal back to a kind, or {@code null} when it is out of range. */
    @Nullable
    public static CorpseAptitudeSnapshot.Kind kindFromWire(int ordinal) {
        // Wire ordinals follow Kind declaration order, so reordering or inserting kinds changes
        // what existing ordinals decode to.
        CorpseAptitudeSnapshot.Kind[] values = CorpseAptitudeSnapshot.Kind.values();
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }
}
