/*
 * Registers two hidden enchantments, one for burning and one for freezing, and copies a stack's
 * BURN or FREEZE refinement value onto the matching enchantment so that it shows on the item.
 * register must receive the mod event bus before BURN.get() or FREEZE.get() can resolve. sync only
 * ever raises a level, never lowers it, and caps it at 32767.
 */
package com.teldavo.cultivation.cultivation.refining;

import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RefinementEnchantments {
    private static final DeferredRegister<Enchantment> REGISTRY = DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "teldavo_cultivation");
    /**
     * The category accepts an item only when a fresh single ItemStack of it is eligible for
     * refinement and is not armor, so both enchantments stay off armor.
     */
    private static final EnchantmentCategory CATEGORY = EnchantmentCategory.create("TELDAVO_REFINEMENT",
            item -> RefinementData.eligible(new ItemStack(item)) && !RefinementData.armor(new ItemStack(item)));

    public static final RegistryObject<Enchantment> BURN = REGISTRY.register("refinement_burning", Infusion::new);
    public static final RegistryObject<Enchantment> FREEZE = REGISTRY.register("refinement_freezing", Infusion::new);

    private RefinementEnchantments() {
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }

    /**
     * Any bonus other than BURN or FREEZE returns at once and leaves the stack untouched.
     */
    public static void sync(ItemStack stack, RefinementBonus bonus) {
        if (bonus != RefinementBonus.BURN && bonus != RefinementBonus.FREEZE) {
            return;
        }
        Enchantment enchantment = bonus == RefinementBonus.BURN ? BURN.get() : FREEZE.get();
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        int previous = enchantments.getOrDefault(enchantment, 0);
        // The level is the larger of the existing level and the refinement value, truncated to int
        // and capped at 32767, the same cap m_6586_ returns. For example, a value of 3.7 gives 3,
        // and an existing level of 5 then stays 5.
        enchantments.put(enchantment, Math.max(previous, (int) Math.min(32767D, RefinementData.value(stack, bonus))));
        // Writing the updated map back to the stack is what makes the change take effect on the
        // item.
        EnchantmentHelper.m_44865_(enchantments, stack);
    }

    /**
     * The enchantment is very rare and valid in every equipment slot. It is kept out of creative
     * tabs and the enchanting table, so sync is its only source.
     */
    private static final class Infusion extends Enchantment {
        private Infusion() {
            super(Rarity.VERY_RARE, CATEGORY, EquipmentSlot.values());
        }

        @Override
        public Component m_44700_(int level) {
            // The name is followed by the plain level number in gray, so level 12 shows as the
            // name then " 12".
            return Component.m_237115_(m_44704_()).m_130946_(" " + level).m_130940_(ChatFormatting.GRAY);
        }

        @Override
        public int m_6586_() {
            return 32767;
        }

        @Override
        public boolean allowedInCreativeTab(Item book, Set<EnchantmentCategory> allowed) {
            return false;
        }

        @Override
        public boolean m_6592_() {
            return false;
        }

        @Override
        public boolean m_6594_() {
            return false;
        }

        @Override
        public boolean canApplyAtEnchantingTable(ItemStack stack) {
            return false;
        }
    }
}
