/*
 * Layers a fixed extra bonus onto an already aggregated technique bonus, chosen by the main
 * technique's primary element, and builds display texts keyed by element. apply copies the
 * incoming Bonus into a builder, changes only the fields tied to that element and builds a new
 * Bonus. A missing or FRAGMENT main technique gets the input back unchanged, as does any element
 * without a case. MAIN_SLOT_SCALE is read by the loadout rules to weight the main technique during
 * stacking.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.QiElement;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class MainTechniqueDestiny {
    /**
     * Factor handed to stacking to weight the main technique's own bonus; 1.5 turns an attack of 6
     * into 9 before caps apply.
     */
    public static final double MAIN_SLOT_SCALE = 1.5;
    public static final int METAL_CRIT = 10;
    public static final int WOOD_REGEN = 3;
    public static final int EARTH_DEFENSE = 2;
    public static final double LIGHTNING_SPEED = 0.1;
    public static final int LIGHTNING_CRIT = 5;
    public static final double PURE_ABSORB = 1.1;
    public static final int FIRE_IGNITE_SECONDS = 3;
    public static final double WATER_RESTORE_FRACTION = 0.02;
    public static final int ICE_SLOW_TICKS = 40;

    private MainTechniqueDestiny() {
    }

    public static Component displayName(QiElement element) {
        return Component.m_237115_("destiny.teldavo_cultivation." + key(element));
    }

    public static Component description(QiElement element) {
        return Component.m_237115_("destiny.teldavo_cultivation." + key(element) + ".desc");
    }

    /**
     * A null element maps to the "pure" key. Otherwise the enum name is lower-cased with
     * Locale.ROOT so the key does not vary with the default locale; LIGHTNING gives
     * destiny.teldavo_cultivation.lightning.
     */
    private static String key(QiElement element) {
        return element == null ? "pure" : element.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs after caps and resonance in the loadout pipeline, so these additions can push a field
     * past the stacking caps: a capped crit of 30 with a METAL main becomes 40.
     */
    public static Technique.Bonus apply(Technique.Bonus aggregated, Technique main) {
        if (main == null || main == Technique.FRAGMENT) {
            return aggregated;
        }
        QiElement element = main.primaryElement();
        Technique.Bonus.Builder out = copy(aggregated);
        switch (element) {
            case METAL -> {
                out.critRate(aggregated.critRate + METAL_CRIT);
            }
            case WOOD -> {
                out.autoRegenPerMinute(aggregated.autoRegenPerMinute + WOOD_REGEN);
            }
            case EARTH -> {
                out.defense(aggregated.defense + EARTH_DEFENSE);
                out.knockbackResist(true);
            }
            case LIGHTNING -> {
                out.moveSpeed(aggregated.moveSpeed + LIGHTNING_SPEED);
                out.critRate(aggregated.critRate + LIGHTNING_CRIT);
            }
            case PURE -> {
                // Multiplies rather than adds: an absorb of 1.15 becomes 1.265.
                out.qiAbsorbMult(aggregated.qiAbsorbMult * PURE_ABSORB);
            }
            // Any other element returns the same input instance and discards the copy built above.
            default -> {
                return aggregated;
            }
        }
        return out.build();
    }

    /**
     * Starts a builder that holds the same values as b field by field, including the spell
     * multiplier of each QiElement value, so apply only has to overwrite the fields it changes.
     */
    private static Technique.Bonus.Builder copy(Technique.Bonus b) {
        Technique.Bonus.Builder out = Technique.Bonus.builder()
                .attack(b.attack).defense(b.defense).critRate(b.critRate).maxHp(b.maxHp)
                .qiAbsorbRange(b.qiAbsorbRange).autoRegenPerMinute(b.autoRegenPerMinute)
                .undeadBonusDamage(b.undeadBonusDamage).qiAbsorbMult(b.qiAbsorbMult)
                .moveSpeed(b.moveSpeed).fallDamageReduce(b.fallDamageReduce)
                .alchemyTierUpChance(b.alchemyTierUpChance).refiningTierUpChance(b.refiningTierUpChance)
                .woodSpellCostMult(b.woodSpellCostMult).maxQiMult(b.maxQiMult).qiCostMult(b.qiCostMult)
                .nightVision(b.nightVision).waterBreathing(b.waterBreathing)
                .fireResistance(b.fireResistance).knockbackResist(b.knockbackResist)
                .blockAllPotions(b.blockAllPotions).fireImmune(b.fireImmune)
                .qiCostHalve(b.qiCostHalve).woodSpellCostHalve(b.woodSpellCostHalve)
                .photosynthesis(b.photosynthesis).forestShelter(b.forestShelter).damageHalve(b.damageHalve);
        for (QiElement element : QiElement.values()) {
            out.elementSpellMult(element, b.spellMultFor(element));
        }
        return out;
    }
}
