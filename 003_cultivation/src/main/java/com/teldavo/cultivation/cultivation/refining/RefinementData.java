/*
 * Decides which items can be refined and stores refinement state in the item tag under KEY: an int
 * "Level" and a "Bonuses" compound of doubles keyed by RefinementBonus.id(). refine produces the
 * upgraded single item. The other methods turn that stored state into success chance, effect
 * power, attack, durability and display name.
 */
package com.teldavo.cultivation.cultivation.refining;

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

    private RefinementData() {
    }

    /**
     * An item qualifies if any single check passes, from item class and the REFINABLE tag to dig
     * actions, a main-hand attack modifier or armor. Null and empty stacks never qualify.
     */
    public static boolean eligible(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        var item = stack.m_41720_();

        return item instanceof ArmorItem
                || item instanceof TieredItem
                || item instanceof TridentItem
                || item instanceof ProjectileWeaponItem
                || item instanceof ShieldItem
                || item instanceof TreasureEquipment
                || item instanceof AccessoryEquipment
                || ArtifactUpgradeRegistry.familyId(item).isPresent()
                || stack.m_204117_(REFINABLE)
                || stack.canPerformAction(ToolActions.PICKAXE_DIG)
                || stack.canPerformAction(ToolActions.AXE_DIG)
                || stack.canPerformAction(ToolActions.SHOVEL_DIG)
                || stack.canPerformAction(ToolActions.HOE_DIG)
                || stack.canPerformAction(ToolActions.SWORD_DIG)
                || !item.m_7167_(
                EquipmentSlot.MAINHAND)
                .get(Attributes.f_22281_).isEmpty()
                || armor(stack);
    }

    /**
     * Item tag that lets data packs mark extra items as refinable.
     */
    public static final TagKey<Item> REFINABLE = TagKey.m_203882_(
            Registries.f_256913_,
            new ResourceLocation(
                    "teldavo_cultivation",
                    "refinable")
    );

    /**
     * Counts elytras and armor items, plus any item whose default modifiers in a head, chest, legs
     * or feet slot include the armor attribute.
     */
    public static boolean armor(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem
                || stack.m_41720_() instanceof ElytraItem) {
            return true;
        }

        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            if (!stack.m_41720_()
                    .m_7167_(slot)
                    .get(Attributes.f_22284_).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public static double baseChance(int level) {
        // Chance falls with the square of level/20: level 0 gives 0.95, level 20 gives 0.2375,
        // level 40 about 0.106. Negative levels count as 0.
        return 0.95 / Math.pow(1.0 + Math.max(0, level) / 20.0, 2.0);
    }

    /**
     * Missing data reads as level 0, and negative stored values are clamped to 0.
     */
    public static int level(ItemStack stack) {
        return stack.m_41782_()
                ? Math.max(0, stack.m_41783_().m_128469_(KEY).m_128451_("Level"))
                : 0;
    }

    public static double value(ItemStack stack, RefinementBonus bonus) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return 0.0;
        double value = stack.m_41783_().m_128469_(KEY)
                .m_128469_("Bonuses").m_128459_(bonus.id());
        // Non-finite stored values read as 0, and the result is kept between 0 and 1e9.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1e9, value)) : 0.0;
    }

    public static double power(ItemStack stack) {
        // EFFECT_POWER is a percentage, so 50 gives a 1.5 multiplier.
        return 1.0D + value(stack, RefinementBonus.EFFECT_POWER) / 100.0D;
    }

    /**
     * Rounds base times power, so base 10 at power 1.5 gives 15, clamped to the int range.
     */
    public static int scaledInt(ItemStack stack, int base) {
        return (int) Math.min(
                Integer.MAX_VALUE,
                Math.round(base * power(stack))
        );
    }

    /**
     * The first attack point stays unscaled, the rest is multiplied by power, and the flat ATTACK
     * bonus is added. For example, base 7, power 1.2 and ATTACK 3 give 1 + 6 × 1.2 + 3 = 11.2.
     */
    public static double attackValue(
            ItemStack stack,
            double base
    ) {
        double defaultAttack = Math.min(1.0D, base);
        double configuredBonus = Math.max(
                0.0D,
                base - 1.0D
        );

        return defaultAttack
               + configuredBonus * power(stack)
               + value(
                stack,
                RefinementBonus.ATTACK
        );
    }

    /**
     * Returns a single-count copy at level + 1 with the material's gain added to one bonus, capped
     * at 1e9, then syncs enchantments for that bonus. It throws when the level is already at
     * Integer.MAX_VALUE.
     */
    public static ItemStack refine(
            ItemStack source,
            RefinementMaterials.Material material
    ) {
        if (level(source) == Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Refinement level overflow"
            );
        }

        ItemStack output = source.m_255036_(1);
        CompoundTag root = output.m_41698_(KEY);

        root.m_128405_("Level", level(source) + 1);
        CompoundTag bonuses = root.m_128469_("Bonuses");
        var gain = material.forStack(source);

        bonuses.m_128347_(
                gain.bonus().id(),
                Math.min(
                        1e9,
                        value(source, gain.bonus())
                        + gain.amount()
                )
        );

        // Puts the bonuses compound back explicitly so a newly created one is attached to root.
        root.m_128365_("Bonuses", bonuses);
        RefinementEnchantments.sync(output, gain.bonus());
        return output;
    }

    /**
     * Non-positive durability is returned unchanged. Otherwise DURABILITY scales it by percent,
     * floored, never below the original and clamped to int; 250 with 30 gives 325.
     */
    public static int maxDamage(
            int original,
            ItemStack stack
    ) {
        if (original <= 0) return original;

        return (int) Math.min(
                2_147_483_647.0D,
                Math.max(
                        original,
                        Math.floor(
                                original
                                * (1.0D + value(
                                        stack,
                                        RefinementBonus.DURABILITY
                                ) / 100.0D)
                        )
                )
        );
    }

    public static Component displayName(
            Component original,
            ItemStack stack
    ) {
        // Unrefined items keep their name; refined ones use a translation that combines the
        // original name and the level.
        int level = level(stack);
        return level == 0
                ? original
                : Component.m_237110_(
                        "refinement.teldavo_cultivation.name",
                        original,
                        level
        );
    }
}
