/*
 * Defines a sword whose stats come from a tier table or from explicit values, and whose stack
 * keeps a clamped blood amount in its tag. The tier-only constructor fetches EquipmentTierScaling
 * stats and passes them through the private constructor into the full one, which clamps the
 * percentages and the capacity. The per-stack getters scale the base values by RefinementData.
 * bloodValue, setBloodValue and addBloodValue all keep the stored BloodValue inside
 * 0..bloodCapacity(stack). The tooltip and the m_5812_ override read these same per-stack values,
 * so showing a tooltip can rewrite an out-of-range blood tag.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Blood sword that stores its own blood value on the stack. */
public final class BloodthirstBladeItem extends SwordItem implements TieredWeapon {
    /**
     * Tag key under which each stack stores its current blood amount as a double.
     */
    public static final String BLOOD_VALUE_TAG = "BloodValue";

    private final ItemTier tier;
    private final int attackDamage;
    private final int bloodSpellDamageBonusPct;
    private final int bloodSpellQiReductionPct;
    /**
     * Base capacity before refinement scaling, never negative after the constructor.
     */
    private final double bloodCapacity;

    public BloodthirstBladeItem(ItemTier tier) {
        this(tier, EquipmentTierScaling.bloodBladeStats(tier));
    }

    /**
     * Unpacks the tier table record so the tier-only constructor can reach the full constructor in
     * one this(...) call.
     */
    private BloodthirstBladeItem(ItemTier tier, EquipmentTierScaling.BloodBladeStats stats) {
        this(
                tier,
                stats.attackDamage(),
                stats.bloodDamageBonusPercent(),
                stats.bloodQiReductionPercent(),
                stats.bloodCapacity()
        );
    }

    public BloodthirstBladeItem(
            ItemTier tier,
            int attackDamage,
            int bloodSpellDamageBonusPct,
            int bloodSpellQiReductionPct,
            double bloodCapacity
    ) {
        // The amount passed up is attackDamage minus the tier's integer value and one, so that
        // adding those back gives attackDamage; a fractional tier value would be truncated by the
        // cast.
        super(
                Tiers.NETHERITE,
                attackDamage - (int) Tiers.NETHERITE.m_6631_() - 1,
                -2.4F,
                new Item.Properties()
                        .m_41487_(1)
                        .m_41497_(rarityFor(tier))
                        .m_41486_()
        );
        this.tier = tier;
        this.attackDamage = attackDamage;
        // Negative inputs become 0. The Qi reduction is also capped at 100, so the base stats
        // never describe a negative cost or a cost cut of more than 100%.
        this.bloodSpellDamageBonusPct = Math.max(0, bloodSpellDamageBonusPct);
        this.bloodSpellQiReductionPct = Math.max(0, Math.min(100, bloodSpellQiReductionPct));
        this.bloodCapacity = Math.max(0.0, bloodCapacity);
    }

    /**
     * The switch expression has no default, so a new ItemTier constant must be given a Rarity here
     * or the code won't compile.
     */
    private static Rarity rarityFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> Rarity.COMMON;
            case MID -> Rarity.UNCOMMON;
            case HIGH -> Rarity.RARE;
            case SUPREME, IMMORTAL -> Rarity.EPIC;
        };
    }

    @Override
    public ItemTier tier() { return tier; }

    @Override
    public QiElement element() { return QiElement.PURE; }

    @Override
    public int spellBonusPct() { return 0; }

    @Override
    public int spellQiCostReductionPct() { return 0; }

    @Override
    public boolean isSwordWeapon() { return true; }

    public int attackDamage() { return attackDamage; }

    @Override public double equipmentAttackDamage() { return attackDamage; }
    public int bloodSpellDamageBonusPct() { return bloodSpellDamageBonusPct; }
    public int bloodSpellQiReductionPct() { return bloodSpellQiReductionPct; }
    public double bloodCapacity() { return bloodCapacity; }

    /**
     * Capacity grows with refinement. Because bloodValue clamps to this result, a stack whose
     * power falls gets its stored blood trimmed the next time it is read.
     */
    public double bloodCapacity(ItemStack stack) {
        return bloodCapacity * com.teldavo.cultivation.cultivation.refining.RefinementData.power(stack);
    }

    public int bloodSpellDamageBonusPct(ItemStack stack) {
        return com.teldavo.cultivation.cultivation.refining.RefinementData.scaledInt(
                stack, bloodSpellDamageBonusPct);
    }

    /**
     * Whatever refinement scaling returns, the per-stack reduction is capped at 80, even though
     * the base value may reach 100.
     */
    public int bloodSpellQiReductionPct(ItemStack stack) {
        return Math.min(80, com.teldavo.cultivation.cultivation.refining.RefinementData.scaledInt(
                stack, bloodSpellQiReductionPct));
    }

    /**
     * Returns 0 for a null stack or one that holds another item, without touching it.
     */
    public double bloodValue(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() != this) return 0.0;
        CompoundTag tag = stack.m_41783_();
        // 99 = any numeric tag type
        if (tag == null || !tag.m_128425_(BLOOD_VALUE_TAG, 99)) return 0.0;
        double value = tag.m_128459_(BLOOD_VALUE_TAG);
        // Non-finite stored values become 0; other values are clamped. For example, 150 stored
        // with a capacity of 100 reads back as 100.
        double normalized = Double.isFinite(value)
                ? Math.max(0.0, Math.min(bloodCapacity(stack), value))
                : 0.0;
        // Double.compare also tells NaN and -0.0 apart from their normalized forms, so those cases
        // get rewritten as well. A read can therefore modify the stack's tag.
        if (Double.compare(value, normalized) != 0) {
            stack.m_41784_().m_128347_(BLOOD_VALUE_TAG, normalized);
        }
        return normalized;
    }

    /**
     * Unlike bloodValue, this always writes the tag, and it returns the value actually stored
     * rather than the value requested.
     */
    public double setBloodValue(ItemStack stack, double value) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() != this) return 0.0;
        double normalized = Double.isFinite(value)
                ? Math.max(0.0, Math.min(bloodCapacity(stack), value))
                : 0.0;
        stack.m_41784_().m_128347_(BLOOD_VALUE_TAG, normalized);
        return normalized;
    }

    public double addBloodValue(ItemStack stack, double amount) {
        // Zero, negative or non-finite amounts change nothing beyond bloodValue's own
        // normalization. Otherwise, for example, 90 + 25 with a capacity of 100 stores and returns
        // 100.
        if (!Double.isFinite(amount) || amount <= 0.0) return bloodValue(stack);
        return setBloodValue(stack, bloodValue(stack) + amount);
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        Component identity = Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.identity");
        // Builds "<item name> ｜ <blade identity>" with a dark-gray separator, then applies the
        // tier styling to the whole text.
        Component suffix = Component
                .m_237115_(this.m_5671_(stack))
                .m_7220_(Component.m_237113_(" ｜ ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
                .m_7220_(identity);
        return com.teldavo.cultivation.util.TooltipUtils.tieredName(suffix, tier);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                      @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(com.teldavo.cultivation.util.TooltipUtils.treasureIdentityLine(tier, element()));
        com.teldavo.cultivation.util.TooltipUtils.addSection(
                tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(com.teldavo.cultivation.util.TooltipUtils.costLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.attack", (int) Math.round(equipmentAttackDamage(stack)))));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.mechanic")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.death_guard")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.bloodthirst_blade.modifier",
                bloodSpellDamageBonusPct(stack), bloodSpellQiReductionPct(stack))
                .m_130940_(net.minecraft.ChatFormatting.DARK_RED));
        // Both numbers go through compactNumber, so the current blood and the capacity show at
        // most one decimal.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.bloodthirst_blade.blood",
                        compactNumber(bloodValue(stack)), compactNumber(bloodCapacity(stack)))
                .m_130940_(net.minecraft.ChatFormatting.RED));
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // Any stored blood makes this true; with an empty blade the parent decides.
        return bloodValue(stack) > 0.0 || super.m_5812_(stack);
    }

    /**
     * Math.rint rounds half to even, so 0.25 becomes 0.2 and 3.46 becomes 3.5; 12.04 becomes 12.0
     * and is printed as "12". Locale.ROOT keeps the decimal point a '.' in every locale.
     */
    private static String compactNumber(double value) {
        double rounded = Math.rint(value * 10.0) / 10.0;
        return Math.abs(rounded - Math.rint(rounded)) < 1.0E-9
                ? Long.toString(Math.round(rounded))
                : String.format(java.util.Locale.ROOT, "%.1f", rounded);
    }
}
