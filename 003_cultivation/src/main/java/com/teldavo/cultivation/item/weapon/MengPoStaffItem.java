/*
 * Defines a staff whose stats are all constants: IMMORTAL tier, PURE element, 200% spell bonus,
 * 50% Qi cost reduction, 680 attack and a fixed CultivationGrade. The grade styles both the
 * display name and the first tooltip line. The 680 appears separately in equipmentAttackDamage,
 * the main-hand attribute modifier and the tooltip, so changing the attack means editing all
 * three. On the client side, a custom renderer is created lazily the first time one is asked for.
 */
package com.teldavo.cultivation.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.teldavo.cultivation.client.renderer.MengPoStaffRenderer;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Meng Po staff with fixed immortal-tier stats and a custom renderer. */
public final class MengPoStaffItem extends Item implements TieredWeapon {
    public MengPoStaffItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_());
    }

    @Override public ItemTier tier() { return ItemTier.IMMORTAL; }
    @Override public QiElement element() { return QiElement.PURE; }
    @Override public int spellBonusPct() { return 200; }
    @Override public int spellQiCostReductionPct() { return 50; }
    /**
     * Must match the 680 in m_7167_ and in the tooltip; nothing ties these copies together.
     */
    @Override public double equipmentAttackDamage() { return 680.0D; }

    /**
     * Ignores the stack, so refinement or tags never change this staff's grade.
     */
    @Override
    public CultivationGrade equipmentGrade(ItemStack stack) {
        return CultivationGrade.ACQUIRED_MERIT_SUPREME_ARTIFACT;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return equipmentGrade(stack).styledName(super.m_7626_(stack));
    }

    /**
     * Only the main hand gets the modifier; every other slot returns whatever the parent gives.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        // Adds 680 to Attributes.f_22281_ under the f_41374_ UUID inherited from Item. The map is
        // built again on each call.
        return ImmutableMultimap.of(
                Attributes.f_22281_,
                new AttributeModifier(
                        f_41374_,
                        "mengpo_staff_attack",
                        680.0D,
                        AttributeModifier.Operation.ADDITION));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(TooltipUtils.treasureIdentityLine(equipmentGrade(stack)));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.attack", 680));
        // The two 500 values are written only into the tooltip text; nothing else here uses them.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.pools", 500, 500));
        // Reads the spell numbers from the overrides above, so those two lines stay in sync with
        // the stats, unlike the literal attack value.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.spells", spellBonusPct(), spellQiCostReductionPct()));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.meng_po_staff.slots"));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // One cached renderer per extension instance; null until getCustomRenderer is first
            // called.
            private BlockEntityWithoutLevelRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on first request rather than at registration.
                if (renderer == null) renderer = new MengPoStaffRenderer();
                return renderer;
            }
        });
    }
}
