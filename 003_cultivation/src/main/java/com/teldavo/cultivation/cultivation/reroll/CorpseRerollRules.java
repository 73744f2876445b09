/*
 * Fixed rules for the corpse reroll spells: channel length per spell, how a qi cost is spread over
 * channel ticks, and which aptitude kinds a caster may take from a corpse. availableKinds filters
 * by caster race, corpse race, theft flags, usability and spell. availableKindsFor then drops
 * kinds the caster already holds. kindLabelKey, kindFromWire and SESSION_TTL_TICKS serve
 * CorpseChoiceSession's offer packet and reply decoding.
 */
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

public final class CorpseRerollRules {
    private CorpseRerollRules() {}

    public static final double CHANNEL_REACH = 4.0;

    public static final double MOVE_TOLERANCE = 1.0;

    public static final double CHOICE_REACH = 8.0;

    /**
     * 1200 ticks is one minute at the normal 20 ticks per second.
     */
    public static final int SESSION_TTL_TICKS = 1200;

    public static final int MORALITY_DELTA = -100;

    /**
     * 100 ticks is five seconds; SHORT_CHANNEL_TICKS' 40 ticks are two.
     */
    public static final int LONG_CHANNEL_TICKS = 100;

    public static final int SHORT_CHANNEL_TICKS = 40;

    /**
     * A null or unknown spell gets 0 ticks.
     */
    public static int channelTicks(@Nullable Spell spell) {
        if (spell == Spell.DUO_JI_SHU || spell == Spell.HUAN_XUE_DA_FA) return LONG_CHANNEL_TICKS;
        if (spell == Spell.TUN_SHI_BEN_YUAN) return SHORT_CHANNEL_TICKS;
        return 0;
    }

    /**
     * TUN_SHI_BEN_YUAN only ever offers ORIGIN, so it has nothing to choose between.
     */
    public static boolean settlesWithoutChoice(@Nullable Spell spell) {
        return spell == Spell.TUN_SHI_BEN_YUAN;
    }

    // Portion of total due on this tick; the portions over all ticks add up exactly to total.
    public static long qiPaymentAtTick(long total, int tick, int ticks) {
        // Each tick pays the jump between the floored running totals. For total 10 over 3 ticks
        // the payments are 3, 3 and 4. A tick out of range, or a non-positive total or tick count,
        // pays 0.
        if (total <= 0L || ticks <= 0 || tick < 0 || tick >= ticks) return 0L;
        long before = Math.floorDiv(total * tick, ticks);
        long upto = Math.floorDiv(total * (tick + 1L), ticks);
        return upto - before;
    }

    public static List<CorpseAptitudeSnapshot.Kind> availableKinds(@Nullable Race casterRace,
                                                                   @Nullable CorpseAptitudeSnapshot corpse,
                                                                   @Nullable Spell spell) {
        List<CorpseAptitudeSnapshot.Kind> result = new ArrayList<>(4);
        // Returns a mutable, possibly empty list; availableKindsFor relies on it being mutable
        // when it calls removeIf.
        if (casterRace == null || corpse == null || !corpse.known()) return result;
        // A null spell skips this check, and spellOffers then allows every kind.
        if (spell != null && !spellAdmits(casterRace, spell)) return result;
        Race corpseRace = corpse.race();
        // Kinds are always added in the fixed order root, physique, bloodline, origin. Each needs
        // both races to qualify, the corpse's aptitude to be unstolen and usable, and the spell to
        // offer it.
        if (casterRace.hasSpiritRoot() && corpseRace.hasSpiritRoot() && !corpse.stolenRoot()
                && usableRoot(corpse.spiritRoot()) && spellOffers(spell, CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT)) {
            result.add(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT);
        }
        // Physique passes only from human to human.
        if (casterRace == Race.HUMAN && corpseRace == Race.HUMAN && !corpse.stolenPhysique()
                && usablePhysique(corpse.physique()) && spellOffers(spell, CorpseAptitudeSnapshot.Kind.PHYSIQUE)) {
            result.add(CorpseAptitudeSnapshot.Kind.PHYSIQUE);
        }
        if (casterRace.hasBeastBloodline() && corpseRace.hasBeastBloodline() && !corpse.stolenBloodline()
                && corpse.bloodline() != null && spellOffers(spell, CorpseAptitudeSnapshot.Kind.BLOODLINE)) {
            result.add(CorpseAptitudeSnapshot.Kind.BLOODLINE);
        }
        // Origin passes only from demon to demon.
        if (casterRace == Race.DEMON && corpseRace == Race.DEMON && !corpse.stolenOrigin()
                && corpse.innateOrigin() != null && spellOffers(spell, CorpseAptitudeSnapshot.Kind.ORIGIN)) {
            result.add(CorpseAptitudeSnapshot.Kind.ORIGIN);
        }
        return result;
    }

    public static List<CorpseAptitudeSnapshot.Kind> availableKindsFor(@Nullable CultivationData caster,
                                                                      @Nullable CorpseAptitudeSnapshot corpse,
                                                                      @Nullable Spell spell) {
        // A null corpse makes availableKinds return empty, so sameAsCaster is never called with a
        // null corpse.
        if (caster == null) return new ArrayList<>();
        List<CorpseAptitudeSnapshot.Kind> base = availableKinds(caster.getRace(), corpse, spell);
        base.removeIf(kind -> sameAsCaster(caster, corpse, kind));
        return base;
    }


    /**
     * Uses reference equality. A kind is "same" when the caster already holds that exact value, so
     * taking it would change nothing.
     */
    public static boolean sameAsCaster(CultivationData caster, CorpseAptitudeSnapshot corpse,
                                       CorpseAptitudeSnapshot.Kind kind) {
        return switch (kind) {
            case SPIRIT_ROOT -> caster.getSpiritRoot() == corpse.spiritRoot();
            case PHYSIQUE -> caster.getPhysique() == corpse.physique();
            case BLOODLINE -> caster.getBloodline() == corpse.bloodline();
            case ORIGIN -> caster.getInnateOrigin() == corpse.innateOrigin();
        };
    }


    /**
     * DUO_JI_SHU admits any race but demon, HUAN_XUE_DA_FA any race but human, and
     * TUN_SHI_BEN_YUAN only demons. Any other spell admits nobody.
     */
    private static boolean spellAdmits(Race casterRace, Spell spell) {
        if (spell == Spell.DUO_JI_SHU) return casterRace != Race.DEMON;
        if (spell == Spell.HUAN_XUE_DA_FA) return casterRace != Race.HUMAN;
        if (spell == Spell.TUN_SHI_BEN_YUAN) return casterRace == Race.DEMON;
        return false;
    }


    /**
     * DUO_JI_SHU offers every kind, HUAN_XUE_DA_FA only bloodline and TUN_SHI_BEN_YUAN only
     * origin.
     */
    private static boolean spellOffers(@Nullable Spell spell, CorpseAptitudeSnapshot.Kind kind) {
        if (spell == null) return true;
        if (spell == Spell.DUO_JI_SHU) return true;
        if (spell == Spell.HUAN_XUE_DA_FA) return kind == CorpseAptitudeSnapshot.Kind.BLOODLINE;
        if (spell == Spell.TUN_SHI_BEN_YUAN) return kind == CorpseAptitudeSnapshot.Kind.ORIGIN;
        return false;
    }

    private static boolean usableRoot(@Nullable SpiritRoot root) {
        if (root == null || root == SpiritRoot.NONE) return false;
        // A root whose id maps to a physique through fromLegacySpiritRootId is not taken as a
        // root.
        return Physique.fromLegacySpiritRootId(root.id()) == null;
    }

    private static boolean usablePhysique(@Nullable Physique physique) {
        // Mortal bodies and half-demon physiques cannot be taken.
        return physique != null && physique != Physique.MORTAL_BODY && !physique.isHalfDemon();
    }



    /**
     * For example, BLOODLINE gives "screen.teldavo_cultivation.corpse.aptitude.label.bloodline".
     */
    public static String kindLabelKey(CorpseAptitudeSnapshot.Kind kind) {
        String fragment = switch (kind) {
            case SPIRIT_ROOT -> "spirit_root";
            case PHYSIQUE -> "physique";
            case BLOODLINE -> "bloodline";
            case ORIGIN -> "origin";
        };
        return "screen.teldavo_cultivation.corpse.aptitude.label." + fragment;
    }

    @Nullable
    public static CorpseAptitudeSnapshot.Kind kindFromWire(int ordinal) {
        CorpseAptitudeSnapshot.Kind[] values = CorpseAptitudeSnapshot.Kind.values();
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }
}
