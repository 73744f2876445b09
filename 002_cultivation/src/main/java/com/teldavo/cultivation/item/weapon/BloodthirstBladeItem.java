/*
 * Makes a sword whose ItemStack carries a blood reserve in the BLOOD_VALUE_TAG numeric tag, always
 * kept between zero and the blade's capacity. Stats come either from
 * EquipmentTierScaling.bloodBladeStats for a tier or from explicit values, and the constructor
 * clamps them. Every read goes through bloodValue, which clamps the stored number and writes the
 * corrected value back. setBloodValue clamps before writing, and addBloodValue builds on both. The
 * tooltip and the glint check read the reserve through bloodValue, so showing the item can also
 * normalize its tag.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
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

/**
 * Blood blade. Blood is stored on the ItemStack itself and clamped to the blade's capacity.
 */
public final class BloodthirstBladeItem extends SwordItem implements TieredWeapon {

    /** Stack-local blood reserve. */
    public static final String BLOOD_VALUE_TAG = "BloodValue";

    private final ItemTier tier;
    private final int attackDamage;
    private final int bloodSpellDamageBonusPct;
    private final int bloodSpellQiReductionPct;
    /**
     * Upper bound for every blood read and write; zero means the reserve always reads as 0.
     */
    private final double bloodCapacity;

    /**
     * Tier-scaled entry point: looks up the stat bundle for the tier, then hands it to the
     * unpacking constructor.
     */
    public BloodthirstBladeItem(ItemTier tier) {
        this(tier, EquipmentTierScaling.bloodBladeStats(tier));
    }

    private BloodthirstBladeItem(ItemTier tier, EquipmentTierScaling.BloodBladeStats stats) {
        this(tier, stats.attackDamage(), stats.bloodDamageBonusPercent(),
                stats.bloodQiReductionPercent(), stats.bloodCapacity());
    }

    public BloodthirstBladeItem(ItemTier tier, int attackDamage, int bloodSpellDamageBonusPct,
            int bloodSpellQiReductionPct, double bloodCapacity) {
        // The parent gets attackDamage minus the truncated Tiers.NETHERITE.m_6631_() value minus
        // one. The builder calls use rarityFor(tier), so rarity follows the tier.
        super(Tiers.NETHERITE, attackDamage - (int) Tiers.NETHERITE.m_6631_() - 1,
                -2.4F, new Item.Properties()
                        .m_41487_(1)
                        .m_41497_(rarityFor(tier))
                        .m_41486_());
        this.tier = tier;
        this.attackDamage = attackDamage;
        // Negative bonuses become 0; there is no upper cap.
        this.bloodSpellDamageBonusPct = Math.max(0, bloodSpellDamageBonusPct);
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.bloodSpellQiReductionPct = Math.max(0, Math.min(100, bloodSpellQiReductionPct));
        // Capacity is never negative.
        this.bloodCapacity = Math.max(0.0D, bloodCapacity);
    }

    private static Rarity rarityFor(ItemTier tier) {
        // The switch expression covers every ItemTier constant, so a new constant fails to compile
        // until it is mapped here.
        return switch (tier) {
            case LOW -> Rarity.COMMON;
            case MID -> Rarity.UNCOMMON;
            case HIGH -> Rarity.RARE;
            case SUPREME, IMMORTAL -> Rarity.EPIC;
        };
    }

    @Override
    public ItemTier tier() {
        return tier;
    }

    @Override
    public QiElement element() {
        return QiElement.PURE;
    }

    /**
     * The generic spell bonus and Qi reduction are zero; this blade's spell modifiers exist only
     * through the blood-specific getters.
     */
    @Override
    public int spellBonusPct() {
        return 0;
    }

    @Override
    public int spellQiCostReductionPct() {
        return 0;
    }

    @Override
    public boolean isSwordWeapon() {
        return true;
    }

    /** Total physical damage. */
    public int attackDamage() {
        return attackDamage;
    }

    /** Absolute equipment physical damage. */
    @Override
    public double equipmentAttackDamage() {
        // Same value as attackDamage(), widened to double.
        return attackDamage;
    }

    /** Percentage damage bonus for blood spells. */
    public int bloodSpellDamageBonusPct() {
        return bloodSpellDamageBonusPct;
    }

    /** Percentage Qi-cost reduction for blood spells, clamped to 0..100. */
    public int bloodSpellQiReductionPct() {
        return bloodSpellQiReductionPct;
    }

    public double bloodCapacity() {
        return bloodCapacity;
    }

    public double bloodValue(ItemStack stack) {
        // A null stack, one where m_41619_ is true, or a stack of a different item reads as 0 and
        // is never written.
        if (stack == null || stack.m_41619_() || stack.m_41720_() != this) {
            return 0.0D;
        }

        CompoundTag tag = stack.m_41783_();
        // 99 matches any numeric tag type
        if (tag == null || !tag.m_128425_(BLOOD_VALUE_TAG, 99)) {
            return 0.0D;
        }

        double stored = tag.m_128459_(BLOOD_VALUE_TAG);
        // Non-finite values read as 0, others are clamped: with capacity 50, a stored 80 gives 50
        // and a stored -3 gives 0.
        double safe = Double.isFinite(stored) ? Math.max(0.0D, Math.min(bloodCapacity, stored)) : 0.0D;
        // Out-of-range or non-finite stored values are written back normalized.
        if (Double.compare(stored, safe) != 0) {
            stack.m_41784_().m_128347_(BLOOD_VALUE_TAG, safe);
        }
        return safe;
    }

    public double setBloodValue(ItemStack stack, double value) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() != this) {
            return 0.0D;
        }
        // Same clamp as bloodValue, but the write always happens for this blade's stacks; the
        // return value is what was actually stored.
        double safe = Double.isFinite(value) ? Math.max(0.0D, Math.min(bloodCapacity, value)) : 0.0D;
        stack.m_41784_().m_128347_(BLOOD_VALUE_TAG, safe);
        return safe;
    }

    public double addBloodValue(ItemStack stack, double amount) {
        // Zero, negative or non-finite amounts leave the reserve alone (apart from bloodValue's
        // normalization), so this can only raise it.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return bloodValue(stack);
        }
        // With 45 stored and capacity 50, adding 10 stores and returns 50.
        return setBloodValue(stack, bloodValue(stack) + amount);
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        // The name is the m_5671_ translation, a dark-gray separator and the identity text, then
        // styled by TooltipUtils.tieredName for the tier.
        Component identity = Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.identity");
        Component decorated = Component.m_237115_(this.m_5671_(stack))
                .m_7220_(Component.m_237113_(" ｜ ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(identity);
        return TooltipUtils.tieredName(decorated, tier);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(TooltipUtils.treasureIdentityLine(tier, element()));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(TooltipUtils.costLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.weapon.attack", attackDamage)));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.mechanic")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.death_guard")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.bloodthirst_blade.modifier",
                bloodSpellDamageBonusPct, bloodSpellQiReductionPct).m_130940_(ChatFormatting.DARK_RED));
        // Current blood and capacity both go through compactNumber; reading via bloodValue can
        // rewrite an out-of-range tag here.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.bloodthirst_blade.blood",
                compactNumber(bloodValue(stack)), compactNumber(bloodCapacity))
                .m_130940_(ChatFormatting.RED));
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // Any positive reserve is enough; otherwise the parent decides.
        return bloodValue(stack) > 0.0D || super.m_5812_(stack);
    }

    private static String compactNumber(double value) {
        // Rounds to one decimal with Math.rint, which rounds halves to even: 0.25 becomes 2.5
        // tenths, then 2, giving "0.2".
        double rounded = Math.rint(value * 10.0D) / 10.0D;
        // Whole results drop the decimal, so 12.04 prints "12" and 12.26 prints "12.3".
        // Locale.ROOT keeps the dot as separator.
        return Math.abs(rounded - Math.rint(rounded)) < 1.0e-9D
                ? Long.toString(Math.round(rounded))
                : String.format(Locale.ROOT, "%.1f", rounded);
    }
}
