/*
 * Armor piece for either the leader set (tianku) or the disciple set (yinluo). The two-argument
 * constructor picks SUPREME for the leader and LOW otherwise, and the armor material comes from
 * the tier. setPiece maps the set and slot to an EquipmentSetPiece id, which feeds the set-bonus
 * tooltip. Durability loss per hit comes from ArtifactTierScaling, while rendering is handed to
 * TiankuArmorExtension and one shared body texture.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.item.armor.SetArmorMaterial;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class TiankuArmorItem extends ArmorItem implements SetEquipment {
    private final boolean leader;
    private final ItemTier tier;

    public TiankuArmorItem(boolean leader, ArmorItem.Type slot) {
        this(leader, slot, leader ? ItemTier.SUPREME : ItemTier.LOW);
    }

    /**
     * The tier chooses both the guiyuan material and the tier shown in the tooltip and set bonus
     * ladder.
     */
    public TiankuArmorItem(boolean leader, ArmorItem.Type slot, ItemTier tier) {
        super(SetArmorMaterial.guiyuanFor(tier), slot, new Item.Properties());
        this.leader = leader;
        this.tier = tier;
    }

    public boolean leader() { return leader; }

    @Override public ItemTier equipmentTier() { return tier; }
    @Override
    public EquipmentSetPiece
    setPiece() {
        // The id is prefix plus piece, so a leader chest becomes "tianku_robe".
        String prefix = leader ? "tianku_" : "yinluo_";
        String suffix = switch (m_40402_()) {
            case HEAD -> "hood";
            case CHEST -> "robe";
            case LEGS -> "leggings";
            // Feet, and any slot not listed, map to boots.
            default -> "boots";
        };
        return EquipmentSetPiece.byId(prefix + suffix);
    }

    @SuppressWarnings("deprecation")
    @Override public <T extends LivingEntity> int damageItem(
        ItemStack stack,
        int amount,
        T entity,
        Consumer<T> onBroken
    ) {
        // The incoming damage amount is replaced by the scaled loss computed from it and the
        // stack's m_41776_ value; onBroken is not invoked here.
        return ArtifactTierScaling.armorDurabilityLossPerHit(amount, stack.m_41776_());
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Every slot of both sets returns the same texture path.
        return "teldavo_cultivation:tianku/body.png";
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new TiankuArmorExtension());
    }

    /**
     * Tooltip order: tier and element line, paths line, the elder or disciple line, armor stats,
     * the set name, then the bonus ladder for this tier and stack.
     */
    @Override public void m_7373_(
        ItemStack stack,
        Level level,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        tooltip.add(TooltipUtils.tierElementLine(tier, resonanceElement()));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.yinluo.paths"));
        tooltip.add(Component.m_237115_(
            leader
                ? "tooltip.teldavo_cultivation.yinluo.elder"
                : "tooltip.teldavo_cultivation.yinluo.disciple"
        ));
        EquipmentStatTooltips.appendArmor(tooltip, this);
        tooltip.add(Component.m_237110_(
            "tooltip.teldavo_cultivation.set_equipment.set",
            equipmentSet().displayName()
        ));
        SetBonusTooltip.appendBonusLadder(
            tooltip, equipmentSet(), tier, stack
        );
    }
}
