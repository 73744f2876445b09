package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The common base of the mod's spirit swords: a sword of one tier and one qi element whose
 * attack damage and spell bonus are fixed by the subclass. It counts as a sword weapon, and its
 * tooltip shows the identity line and the stats section; subclasses add their effect sections.
 */
public class SpiritSwordItem extends SwordItem implements TieredWeapon {
    private final ItemTier tier;
    private final QiElement element;
    private final int attackDamage;
    private final int spellBonusPct;

    public SpiritSwordItem(ItemTier tier, QiElement element, int attackDamage, int spellBonusPct) {
        // As with the other tiered blades, the material and the player's base 1 are taken off so
        // the final attack equals attackDamage. Swords stack to one and never burn.
        super(Tiers.NETHERITE, attackDamage - (int) Tiers.NETHERITE.m_6631_() - 1, -2.4F,
                new Item.Properties().m_41487_(1).m_41497_(ArtifactTierScaling.rarity(tier)).m_41486_());
        this.tier = tier;
        this.element = element;
        this.attackDamage = attackDamage;
        this.spellBonusPct = spellBonusPct;
    }

    @Override
    public ItemTier tier() {
        return tier;
    }

    @Override
    public QiElement element() {
        return element;
    }

    @Override
    public int spellBonusPct() {
        return spellBonusPct;
    }

    @Override
    public double equipmentAttackDamage() {
        return attackDamage;
    }

    @Override
    public boolean isSwordWeapon() {
        return true;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(TooltipUtils.treasureIdentityLine(this.tier(), this.element()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(TooltipUtils.costLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.attack", (int) Math.round(equipmentAttackDamage(stack)))));
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.spell_bonus", spellBonusPct(stack))));
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.spell_qi_cost_reduction",
                TooltipUtils.formatReductionMultiplier(spellQiCostReductionPct(stack)))));
    }
}
