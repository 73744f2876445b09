package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

/**
 * What the spirit root does in combat and learning. Spells of a root's own elements deal its
 * primary multiplier (by rarity: 1.05 normal up to 1.2 SSR) and cost less Qi (0.7 for SSR roots,
 * 0.9 otherwise); spells of the element that counters the root deal 0.8 and cost double. Pure
 * spells are never touched. The Chaos Body treats every element as primary (damage at least the
 * primary multiplier and never below 1.2). A demon or half-demon without a root resonates with
 * its bloodline's element as if it held the matching single root (ice and lightning: the mutant
 * roots, the five elements: the heavenly roots); a half-demon gets half of that resonance.
 * Element techniques can only be learned with a root of that element.
 */
public final class SpiritRootBonusHelper {
    /** Damage of the element that counters the root. */
    public static final double COUNTER_DAMAGE = 0.8D;
    /** Qi cost of the element that counters the root. */
    public static final double COUNTER_COST = 2.0D;
    /** The Chaos Body's damage floor for every element. */
    public static final double CHAOS_PRIMARY_FLOOR = 1.2D;

    private SpiritRootBonusHelper() {
    }

    private static boolean basic(QiElement element) {
        return element == QiElement.METAL || element == QiElement.WOOD || element == QiElement.WATER
                || element == QiElement.FIRE || element == QiElement.EARTH;
    }

    /** True when the root holds this element (ice for the mutant ice root, lightning for the mutant lightning root). */
    public static boolean hasRootElement(@Nullable SpiritRoot root, @Nullable QiElement element) {
        if (root == null || element == null || root == SpiritRoot.NONE) return false;
        if (root == SpiritRoot.FIVE_ELEMENT_CHAOS) return basic(element);
        if (root == SpiritRoot.MUTANT_ICE) return element == QiElement.ICE;
        if (root == SpiritRoot.MUTANT_LIGHTNING) return element == QiElement.LIGHTNING;
        return root.hasBasicElement(element);
    }

    /** A single-element root (heavenly or mutant). */
    public static boolean hasPureRoot(@Nullable SpiritRoot root) {
        return root != null && (root.category() == SpiritRoot.Category.HEAVENLY
                || root.category() == SpiritRoot.Category.MUTANT);
    }

    private static boolean counters(@Nullable SpiritRoot root, QiElement element) {
        return root != null && root.bonus() != null && root.bonus().counterElement() == element;
    }

    /**
     * Spell damage factor of the root for a spell of {@code element}; {@code fiveElementChaosArt}
     * (Five Element Chaos Art at Nascent Soul or above) makes the five basic elements primary.
     */
    public static double spellElementMultiplier(@Nullable SpiritRoot root, @Nullable QiElement element,
                                                boolean fiveElementChaosArt) {
        if (root == null || element == null || element == QiElement.PURE || root == SpiritRoot.NONE) return 1.0D;
        double primary = root.bonus().primaryElementMult();
        if (hasRootElement(root, element) || (fiveElementChaosArt && basic(element))) return primary;
        if (counters(root, element)) return COUNTER_DAMAGE;
        return 1.0D;
    }

    /** As {@link #spellElementMultiplier(SpiritRoot, QiElement, boolean)}, with the Chaos Body's floor. */
    public static double spellElementMultiplier(@Nullable SpiritRoot root, @Nullable Physique physique,
                                                @Nullable QiElement element, boolean fiveElementChaosArt) {
        double normal = spellElementMultiplier(root, element, fiveElementChaosArt);
        if (physique != Physique.CHAOS_BODY || element == null || element == QiElement.PURE) return normal;
        double primary = root == null || root == SpiritRoot.NONE ? 1.0D : root.bonus().primaryElementMult();
        return Math.max(normal, Math.max(primary, CHAOS_PRIMARY_FLOOR));
    }

    /** Qi cost factor of the root for an element: primary 0.7 (SSR) or 0.9, counter 2.0, otherwise 1.0. */
    public static double spellQiCostMultiplierForElement(@Nullable SpiritRoot root, @Nullable Physique physique,
                                                         @Nullable QiElement element) {
        if (root == null || element == null || element == QiElement.PURE) return 1.0D;
        boolean primary = hasRootElement(root, element) || physique == Physique.CHAOS_BODY;
        if (primary && root != SpiritRoot.NONE) return root.rarity() == SpiritRoot.Rarity.SSR ? 0.7D : 0.9D;
        if (counters(root, element)) return COUNTER_COST;
        return 1.0D;
    }

    /** Qi cost factor of the root for a spell (by the spell's element). */
    public static double spellQiCostMultiplier(@Nullable SpiritRoot root, @Nullable Physique physique,
                                               @Nullable Spell spell) {
        if (spell == null || spell.element() == null) return 1.0D;
        return spellQiCostMultiplierForElement(root, physique, spell.element().matchingQi());
    }

    /** The single root a bloodline resonates as: ice and lightning the mutant roots, the five elements the heavenly roots. */
    public static SpiritRoot bloodlineResonanceRoot(@Nullable BeastLineage lineage) {
        if (lineage == null || lineage.element() == null) return SpiritRoot.NONE;
        return switch (lineage.element()) {
            case ICE -> SpiritRoot.MUTANT_ICE;
            case LIGHTNING -> SpiritRoot.MUTANT_LIGHTNING;
            case METAL -> SpiritRoot.HEAVENLY_METAL;
            case WOOD -> SpiritRoot.HEAVENLY_WOOD;
            case WATER -> SpiritRoot.HEAVENLY_WATER;
            case FIRE -> SpiritRoot.HEAVENLY_FIRE;
            case EARTH -> SpiritRoot.HEAVENLY_EARTH;
            default -> SpiritRoot.NONE;
        };
    }

    /** True for a demon or half-demon without a spirit root whose bloodline has an element. */
    public static boolean usesBloodlineResonance(@Nullable CultivationData data) {
        return data != null
                && (data.getSpiritRoot() == null || data.getSpiritRoot() == SpiritRoot.NONE)
                && (data.getRace() == Race.DEMON || data.getRace() == Race.HALF_DEMON)
                && bloodlineResonanceRoot(data.getBloodline()) != SpiritRoot.NONE;
    }

    /** The bloodline's element factor: the resonance root's table for demons, half of it for half-demons, 1.0 for others. */
    public static double bloodlineElementMultiplier(@Nullable Race race, @Nullable BeastLineage lineage,
                                                    @Nullable QiElement element) {
        if (race != Race.DEMON && race != Race.HALF_DEMON) return 1.0D;
        double full = spellElementMultiplier(bloodlineResonanceRoot(lineage), element, false);
        return race == Race.HALF_DEMON ? 1.0D + (full - 1.0D) * 0.5D : full;
    }

    /**
     * The bloodline's element factor with an explicit bloodline share (0..1): the resonance
     * root's gain, scaled by the share, for demons and half-demons; 1.0 for others.
     */
    public static double bloodlineElementMultiplier(@Nullable Race race, @Nullable BeastLineage lineage,
                                                    @Nullable QiElement element, double bloodlineShare) {
        if (race != Race.DEMON && race != Race.HALF_DEMON) return 1.0D;
        double full = spellElementMultiplier(bloodlineResonanceRoot(lineage), element, false);
        double share = Double.isFinite(bloodlineShare) ? Math.max(0.0D, Math.min(1.0D, bloodlineShare)) : 0.0D;
        return 1.0D + (full - 1.0D) * share;
    }

    public static double bloodlineElementMultiplier(@Nullable CultivationData data, @Nullable QiElement element) {
        return data == null ? 1.0D : bloodlineElementMultiplier(data.getRace(), data.getBloodline(), element);
    }

    /** Whether a cultivator with this root and physique may learn the technique. */
    public static boolean canLearnTechnique(@Nullable Realm realm, @Nullable SpiritRoot root,
                                            @Nullable Physique physique, @Nullable Technique technique) {
        if (technique == null) return false;
        if (technique.isBeastDao() || technique.isUniversalDao() || technique.isBodyTechnique()
                || technique.isLineageArt()) {
            return true;
        }
        QiElement element = technique.primaryElement();
        if (element == null || element == QiElement.PURE) return true;
        return root == SpiritRoot.FIVE_ELEMENT_CHAOS || physique == Physique.CHAOS_BODY || hasRootElement(root, element);
    }

    public static boolean canLearnTechnique(ServerPlayer player, @Nullable Technique technique) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data != null && canLearnTechnique(data.getRealm(), data.getSpiritRoot(), data.getPhysique(), technique);
    }

    /** Whether the player may equip the technique: the same root requirement as learning it. */
    public static boolean canEquipTechnique(ServerPlayer player, @Nullable Technique technique) {
        return canLearnTechnique(player, technique);
    }

    /** The root's own cultivation efficiency factor (1.0 without a root). */
    public static double baseCultivationEfficiencyMultiplier(@Nullable SpiritRoot root) {
        return root == null ? 1.0D : root.cultivationEfficiencyMultiplier();
    }

    /** Environment bonus of the mutant roots: ice gains it in cold, lightning in rain or thunder. */
    public static final double MUTANT_ENVIRONMENT_BONUS = 1.2D;

    /**
     * The mutant roots' environment factor from the two conditions: the ice root cultivates
     * faster in cold, the lightning root in rain or thunder; every other root stays at 1.0.
     */
    public static double environmentCultivationEfficiencyMultiplier(@Nullable SpiritRoot root, boolean cold,
                                                                    boolean rainOrThunder) {
        if (root == SpiritRoot.MUTANT_ICE && cold) return MUTANT_ENVIRONMENT_BONUS;
        if (root == SpiritRoot.MUTANT_LIGHTNING && rainOrThunder) return MUTANT_ENVIRONMENT_BONUS;
        return 1.0D;
    }

    /**
     * The same factor read from the world: cold where snow would settle at the position, rain
     * where it rains on the position or the level is thundering.
     */
    public static double environmentCultivationEfficiencyMultiplier(@Nullable SpiritRoot root,
                                                                    @Nullable net.minecraft.world.level.Level level,
                                                                    @Nullable net.minecraft.core.BlockPos pos) {
        if (root != SpiritRoot.MUTANT_ICE && root != SpiritRoot.MUTANT_LIGHTNING || level == null || pos == null) {
            return 1.0D;
        }
        boolean cold = level.m_204166_(pos).m_203334_().m_47519_(level, pos);
        boolean rain = level.m_46758_(pos) || level.m_46470_();
        return environmentCultivationEfficiencyMultiplier(root, cold, rain);
    }

    /** Melee damage factor from the physique (tough bodies hit harder). */
    public static double meleeDamageMultiplier(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getPhysique() == null) return 1.0D;
        return data.getPhysique().bonus().meleeDmgMult();
    }

    /** Sword damage factor: the physique's sword factor, 1.2 more with the heavenly sword root. */
    public static double swordDamageMultiplier(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return 1.0D;
        double mult = data.getPhysique() == null ? 1.0D : data.getPhysique().bonus().swordSpellMult();
        if (data.getSpiritRoot() == SpiritRoot.HEAVENLY_SWORD) mult *= 1.2D;
        return mult;
    }
}
