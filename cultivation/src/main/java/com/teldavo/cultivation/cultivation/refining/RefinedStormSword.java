package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.weapon.BladeProfile;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;

import net.minecraft.world.item.ItemStack;

/**
 * A storm-imbuable sword as one refined stack wields it: the imbue duration, the lightning spell
 * bonus and the paralysis time grow with the stack's refinement effect power; the tag key, the
 * ability, the amplifier, the look and the bolt settings stay the sword's own.
 */
public record RefinedStormSword(StormImbuableSword base, ItemStack stack) implements StormImbuableSword {
    /** The sword's values as the stack's refinement scales them. */
    public static RefinedStormSword of(StormImbuableSword sword, ItemStack stack) {
        return new RefinedStormSword(sword, stack);
    }

    @Override
    public String imbueTagKey() {
        return base.imbueTagKey();
    }

    @Override
    public int imbueDurationTicks() {
        return RefinementData.scaledInt(stack, base.imbueDurationTicks());
    }

    @Override
    public float spellLightningBonus() {
        return (float) (base.spellLightningBonus() * RefinementData.power(stack));
    }

    @Override
    public int paralysisTicks() {
        return RefinementData.scaledInt(stack, base.paralysisTicks());
    }

    @Override
    public int paralysisAmplifier() {
        return base.paralysisAmplifier();
    }

    @Override
    public TreasureAbility stormImbueAbility() {
        return base.stormImbueAbility();
    }

    @Override
    public BladeProfile bladeProfile() {
        return base.bladeProfile();
    }

    @Override
    public int coreRgb() {
        return base.coreRgb();
    }

    @Override
    public int glowRgb() {
        return base.glowRgb();
    }

    @Override
    public boolean imbueHitDrawsBolt() {
        return base.imbueHitDrawsBolt();
    }

    @Override
    public int imbueHitBlockBudget() {
        return base.imbueHitBlockBudget();
    }
}
