/*
 * Defines a PURE-element tiered weapon whose tier, attack and spell bonus are fixed by constructor
 * arguments, defaulting to LOW, 15 and 0. The base sword receives the attack value minus the
 * NETHERITE tier's m_6631_ value minus 1, while equipmentAttackDamage reports the argument
 * unchanged. The tooltip shows an identity line, a stats section and an effect section.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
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

/** 勾魂 — 纯属性兵器。 */
public class SoulHookItem extends SwordItem implements TieredWeapon {
    public static final int ATTACK_DAMAGE = 15;

    /**
     * Shared by every instance; no constructor argument changes the element.
     */
    private static final QiElement ELEMENT = QiElement.PURE;
    private final ItemTier tier;
    private final int attackDamage;
    private final int spellBonusPct;

    public SoulHookItem(Item.Properties properties) {
        // The single-argument constructor gives LOW tier, ATTACK_DAMAGE and no spell bonus.
        this(properties, ItemTier.LOW, ATTACK_DAMAGE, 0);
    }

    public SoulHookItem(Item.Properties properties, ItemTier tier, int attackDamage, int spellBonusPct) {
        // The (int) cast truncates the tier value before it is subtracted, so the base's damage
        // argument stays an int.
        super(Tiers.NETHERITE, attackDamage - (int) Tiers.NETHERITE.m_6631_() - 1, -2.4F,
                properties);
        this.tier = tier;
        this.attackDamage = attackDamage;
        this.spellBonusPct = spellBonusPct;
    }

    @Override
    public ItemTier tier() {
        return tier;
    }

    @Override
    public QiElement element() {
        return ELEMENT;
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
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(TooltipUtils.treasureIdentityLine(this.tier(), this.element()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        // Math.round is applied before display, so a stack value of 15.5 shows as 16.
        tooltip.add(TooltipUtils.costLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.attack", (int) Math.round(equipmentAttackDamage(stack)))));
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.spell_bonus", spellBonusPct(stack))));
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.spell_qi_cost_reduction",
                TooltipUtils.formatReductionMultiplier(spellQiCostReductionPct(stack)))));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // The effect text comes only from the translation key; no numbers are passed into it.
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_("tooltip.teldavo_cultivation.soul_hook")));
    }
}
