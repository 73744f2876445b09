/*
 * Reads and writes the refinement record stored under KEY in an item's tag: a Level count and a
 * Bonuses compound holding a raw invested amount per bonus id. Most raw amounts become usable
 * values through AttributeGrowth.contribution, with a per-bonus scale times a grade multiplier;
 * burn and freeze go through infusionRank instead. refine builds the next-level output stack, and
 * the other helpers derive effect power, attack, durability, success chance and the display name
 * from the same record.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.AttributeGrowth;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.ToolActions;

public final class RefinementData {
    public static final String KEY = "TeldavoRefinement";
    public static final TagKey<Item> REFINABLE = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("teldavo_cultivation", "refinable"));

    private RefinementData() {
    }

    /**
     * Checks run from item-type tests, to tool actions, to mainhand attribute modifiers, and end
     * with armor; a null or empty stack is never eligible.
     */
    public static boolean eligible(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (item instanceof ArmorItem || item instanceof TieredItem || item instanceof TridentItem
            || item instanceof ProjectileWeaponItem || item instanceof ShieldItem
            || item instanceof TreasureEquipment
            || item instanceof AccessoryEquipment
            || ArtifactUpgradeRegistry.familyId(item).isPresent()
            || stack.m_204117_(REFINABLE)) {
            return true;
        }
        if (stack.canPerformAction(ToolActions.PICKAXE_DIG)
            || stack.canPerformAction(ToolActions.AXE_DIG)
            || stack.canPerformAction(ToolActions.SHOVEL_DIG)
            || stack.canPerformAction(ToolActions.HOE_DIG)
            || stack.canPerformAction(ToolActions.SWORD_DIG)) {
            return true;
        }
        if (!item.m_7167_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).isEmpty()) {
            return true;
        }
        return armor(stack);
    }

    /**
     * Besides armor and elytra items, any item with a nonempty list for the checked attribute in
     * one of the four body slots counts.
     */
    public static boolean armor(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem || stack.m_41720_() instanceof ElytraItem) {
            return true;
        }
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            if (!stack.m_41720_().m_7167_(slot).get(Attributes.f_22284_).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static int level(ItemStack stack) {
        // A missing tag or record gives 0, and a negative stored level is read as 0.
        return stack.m_41782_() && stack.m_41783_().m_128423_(KEY) instanceof CompoundTag data ? Math.max(0, data.m_128451_("Level")) : 0;
    }

    public static double value(ItemStack stack, RefinementBonus bonus) {
        double raw = investedValue(stack, bonus);
        // Burn and freeze become ranks with no grade scaling.
        if (bonus == RefinementBonus.BURN || bonus == RefinementBonus.FREEZE) {
            return infusionRank(raw);
        }
        double scale = switch (bonus) {
            case EFFECT_POWER -> 150.0;
            case HEALTH -> 40.0;
            case ATTACK -> 20.0;
            case SPELL_DAMAGE, FIRE_DAMAGE, ICE_DAMAGE, LIGHTNING_DAMAGE,
                UNDEAD_DAMAGE, DEMONIC_DAMAGE, SOUL_DAMAGE -> 4.0;
            case ARMOR, SPELL_RESIST, FIRE_RESIST, ICE_RESIST, PROJECTILE_RESIST,
                QI_COST, CRITICAL, LIFE_STEAL, SPEED, ATTACK_SPEED,
                KNOCKBACK_RESIST -> 6.0;
            case HEALING, CLEANSING -> 10.0;
            case REGEN -> 1.0;
            case QI_REGEN -> 0.5;
            // Bonuses not listed here, such as DURABILITY and MINING, return the raw invested
            // amount unchanged.
            default -> 0.0;
        };
        if (scale == 0.0) {
            return raw;
        }
        int grade = ArtifactGradeData.grade(stack).rank();
        // Each grade above 4 adds 10% to the scale: grade 6 gives ×1.2, and grades of 4 or below
        // give ×1.0.
        double gradeScale = 1.0 + Math.max(0, grade - 4) * 0.1;
        return AttributeGrowth.contribution(raw, scale * gradeScale);
    }

    public static double investedValue(ItemStack stack, RefinementBonus bonus) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return 0.0;
        }
        if (!(stack.m_41783_().m_128423_(KEY) instanceof CompoundTag data)
            || !(data.m_128423_("Bonuses") instanceof CompoundTag bonuses)) {
            return 0.0;
        }
        double value = bonuses.m_128459_(bonus.id());
        // Non-finite stored values read as 0; all others are clamped to the range 0 to 1e9.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1_000_000_000.0, value)) : 0.0;
    }

    public static double infusionRank(double raw) {
        // Up to 1, the raw amount is the rank itself; past 1, the excess grows through
        // contribution at scale 12.
        return raw <= 1.0
            ? Math.max(0.0, raw)
            : 1.0 + AttributeGrowth.contribution(raw - 1.0, 12.0);
    }

    public static double power(ItemStack stack) {
        return 1.0 + value(stack, RefinementBonus.EFFECT_POWER) / 100.0;
    }

    public static int scaledInt(ItemStack stack, int base) {
        return (int) Math.min(Integer.MAX_VALUE, Math.round(base * power(stack)));
    }

    public static double attackValue(ItemStack stack, double base) {
        // Only the part of base above 1 is scaled by power; up to 1 point stays fixed, then the
        // flat ATTACK value is added. Base 7 at power 1.5 gives 6 × 1.5 + 1 = 10 plus ATTACK.
        return Math.max(0.0, base - 1.0) * power(stack) + Math.min(1.0, base) + value(stack, RefinementBonus.ATTACK);
    }

    public static double baseChance(int level) {
        // Chance starts at 0.95 and falls with the square of 1 + level/20, so level 20 gives 0.95
        // / 4 = 0.2375.
        return 0.95 / Math.pow(1.0 + Math.max(0, level) / 20.0, 2.0);
    }

    /**
     * Throws instead of wrapping at the maximum level. The output stack gets Level + 1, and the
     * material's gain is added to the source's invested amount for that bonus, capped at 1e9.
     */
    public static ItemStack refine(ItemStack source, RefinementMaterials.Material material) {
        if (level(source) == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Refinement level overflow");
        }
        ItemStack output = source.m_255036_(1);
        CompoundTag data = output.m_41698_(KEY);
        data.m_128405_("Level", level(source) + 1);
        CompoundTag bonuses = data.m_128469_("Bonuses");
        RefinementMaterials.Gain gain = material.forStack(source);

        bonuses.m_128347_(gain.bonus().id(),
            Math.min(1_000_000_000.0,
                investedValue(source, gain.bonus()) + gain.amount()));
        data.m_128365_("Bonuses", bonuses);
        RefinementEnchantments.sync(output, gain.bonus());
        return output;
    }

    /**
     * Non-positive originals pass through. Otherwise durability grows by the DURABILITY percent,
     * is floored, never falls below the original and is capped at int max: 250 at 20% gives 300.
     */
    public static int maxDamage(int original, ItemStack stack) {
        if (original <= 0) {
            return original;
        }
        return (int) Math.min(2_147_483_647.0, Math.max(original, Math.floor(original * (1.0 + value(stack, RefinementBonus.DURABILITY) / 100.0))));
    }

    public static Component displayName(Component original, ItemStack stack) {
        int level = level(stack);
        // Unrefined stacks keep their name; refined ones use a translation key with the name and
        // the level as arguments.
        return level == 0 ? original : Component.m_237110_("refinement.teldavo_cultivation.name", original, level);
    }
}
