/*
 * Defines a sword whose stack stores a blood amount in NBT, next to fixed blood-spell modifiers
 * and a capacity set at construction. Every read and write of the amount is clamped to between
 * zero and the capacity. The reader also rewrites out-of-range or non-finite stored values, so
 * callers and the tooltip always see a repaired number. The glint shows whenever the stored amount
 * is above zero.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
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

public final class BloodthirstBladeItem extends SwordItem implements TieredWeapon {
    public static final String BLOOD_VALUE_TAG = "BloodValue";

    private final ItemTier tier;
    private final int attackDamage;
    private final int bloodSpellDamageBonusPct;
    private final int bloodSpellQiReductionPct;
    private final double bloodCapacity;

    public BloodthirstBladeItem(ItemTier tier,
                                int attackDamage,
                                int bloodSpellDamageBonusPct,
                                int bloodSpellQiReductionPct,
                                double bloodCapacity) {
        // The base damage given to SwordItem subtracts the tier bonus and one, which are added
        // back, so attackDamage is the total; for example, with a bonus of 4, a total of 12 passes
        // 7.
        super(Tiers.NETHERITE,
                attackDamage - (int) Tiers.NETHERITE.m_6631_() - 1,
                -2.4f,
                new Properties().m_41487_(1).m_41497_(rarityFor(tier)).m_41486_());
        this.tier = tier;
        this.attackDamage = attackDamage;
        this.bloodSpellDamageBonusPct = Math.max(0, bloodSpellDamageBonusPct);
        // The qi reduction is held within 0 to 100, so 150 becomes 100 and -5 becomes 0; the
        // damage bonus and the capacity are only kept non-negative.
        this.bloodSpellQiReductionPct = Math.max(0, Math.min(100, bloodSpellQiReductionPct));
        this.bloodCapacity = Math.max(0.0, bloodCapacity);
    }

    private static Rarity rarityFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> Rarity.COMMON;
            case MID -> Rarity.UNCOMMON;
            case HIGH -> Rarity.RARE;
            // SUPREME and IMMORTAL share EPIC rarity.
            case SUPREME, IMMORTAL -> Rarity.EPIC;
        };
    }

    @Override public ItemTier tier() { return tier; }
    /**
     * The generic spell modifiers report zero; the blood-spell modifiers are exposed through their
     * own accessors.
     */
    @Override public QiElement element() { return QiElement.PURE; }
    @Override public int spellBonusPct() { return 0; }
    @Override public int spellQiCostReductionPct() { return 0; }
    @Override public boolean isSwordWeapon() { return true; }

    public int attackDamage() { return attackDamage; }
    public int bloodSpellDamageBonusPct() { return bloodSpellDamageBonusPct; }
    public int bloodSpellQiReductionPct() { return bloodSpellQiReductionPct; }
    public double bloodCapacity() { return bloodCapacity; }

    public double bloodValue(ItemStack stack) {
        // Null, empty or other items' stacks read as zero.
        if (stack == null || stack.m_41619_() || stack.m_41720_() != this) return 0.0;
        CompoundTag tag = stack.m_41783_();
        // Type 99 accepts any numeric NBT tag; a missing or non-numeric entry reads as zero
        // without touching the stack.
        if (tag == null || !tag.m_128425_(BLOOD_VALUE_TAG, 99)) {
            return 0.0;
        }
        double raw = tag.m_128459_(BLOOD_VALUE_TAG);
        double repaired = Double.isFinite(raw)
                ? Math.max(0.0, Math.min(bloodCapacity, raw))
                : 0.0;
        // Reading can write: with capacity 100, a stored 250 is saved back as 100, and NaN is
        // saved back as 0.
        if (Double.compare(raw, repaired) != 0) {
            stack.m_41784_().m_128347_(BLOOD_VALUE_TAG, repaired);
        }
        return repaired;
    }

    /**
     * The clamped value that was actually stored is returned, so a caller setting 130 with
     * capacity 100 gets 100 back.
     */
    public double setBloodValue(ItemStack stack, double value) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() != this) return 0.0;
        double safe = Double.isFinite(value)
                ? Math.max(0.0, Math.min(bloodCapacity, value))
                : 0.0;
        stack.m_41784_().m_128347_(BLOOD_VALUE_TAG, safe);
        return safe;
    }

    public double addBloodValue(ItemStack stack, double amount) {
        // Amounts that are zero, negative or non-finite do nothing and return the current value;
        // otherwise 95 plus 10 with capacity 100 stores 100.
        if (!Double.isFinite(amount) || amount <= 0.0) return bloodValue(stack);
        return setBloodValue(stack, bloodValue(stack) + amount);
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        Component identity = Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.identity");
        // The name joins the stack's translation key, a dark-gray separator and the identity text,
        // then applies the tier's styling.
        Component combined = Component.m_237115_(m_5671_(stack))
                .m_7220_(Component.m_237113_(" ｜ ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(identity);
        return TooltipUtils.tieredName(combined, tier);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.mechanic").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.bloodthirst_blade.death_guard").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.bloodthirst_blade.modifier",
                bloodSpellDamageBonusPct, bloodSpellQiReductionPct).m_130940_(ChatFormatting.DARK_RED));
        // The blood line shows the current amount over the capacity, both through compactNumber.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.bloodthirst_blade.blood",
                compactNumber(bloodValue(stack)), compactNumber(bloodCapacity))
                .m_130940_(ChatFormatting.RED));
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return bloodValue(stack) > 0.0 || super.m_5812_(stack);
    }

    /**
     * Rounds to one decimal and drops a trailing ".0": 12.04 shows as "12" and 12.36 as "12.4";
     * Locale.ROOT keeps the decimal point a dot.
     */
    private static String compactNumber(double value) {
        double rounded = Math.rint(value * 10.0) / 10.0;
        return Math.abs(rounded - Math.rint(rounded)) < 1.0e-9
                ? Long.toString(Math.round(rounded))
                : String.format(Locale.ROOT, "%.1f", rounded);
    }
}
