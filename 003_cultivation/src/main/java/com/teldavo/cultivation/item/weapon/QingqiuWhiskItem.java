/*
 * Defines a fire-element tiered weapon whose damage, spell bonus and effect lengths all come from
 * its ItemTier. Attack and spell bonus come from ArtifactTierScaling, while flame seconds and
 * tether ticks grow linearly with the tier's ordinal. The stack-taking overloads pass those base
 * values through RefinementData.scaledInt, and the tooltip is built from them. Client rendering is
 * handed to QingqiuTailItemRenderer.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.client.renderer.QingqiuTailItemRenderer;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** 青丘拂尘 — 火属性法宝，以狐尾渲染器绘制。 */
public final class QingqiuWhiskItem extends SwordItem implements TieredWeapon {
    private final ItemTier tier;

    public QingqiuWhiskItem(ItemTier tier) {
        // The base sword receives matureAttack minus 5 on a NETHERITE tier with -2.4 speed, while
        // equipmentAttackDamage reports the unreduced matureAttack.
        super(Tiers.NETHERITE, ArtifactTierScaling.matureAttack(tier) - 5, -2.4F,
                new Item.Properties().m_41487_(1).m_41486_()
                        .m_41497_(tier.ordinal() >= 3 ? Rarity.EPIC : Rarity.RARE));
        this.tier = tier;
    }

    @Override
    public ItemTier tier() {
        return tier;
    }

    @Override
    public QiElement element() {
        return QiElement.FIRE;
    }

    @Override
    public int spellBonusPct() {
        return ArtifactTierScaling.matureSpellBonus(tier);
    }

    @Override
    public double equipmentAttackDamage() {
        return ArtifactTierScaling.matureAttack(tier);
    }

    public int flameSeconds() {
        // Two seconds plus one per tier step: ordinal 0 gives 2 and ordinal 2 gives 4.
        return 2 + tier.ordinal();
    }

    public int tetherTicks() {
        // Ten ticks per tier step over a base of 20: ordinal 0 gives 20 ticks and ordinal 3 gives
        // 50.
        return 20 + tier.ordinal() * 10;
    }

    public int flameSeconds(ItemStack stack) {
        // Refinement scales the tier base per stack; the no-argument form ignores refinement.
        return RefinementData.scaledInt(stack, flameSeconds());
    }

    public int tetherTicks(ItemStack stack) {
        return RefinementData.scaledInt(stack, tetherTicks());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> lines, TooltipFlag flag) {
        lines.add(TooltipUtils.treasureIdentityLine(tier, element()));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.weapon.attack",
                (int) equipmentAttackDamage(stack)));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.weapon.spell_bonus",
                spellBonusPct(stack)));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.weapon.spell_qi_cost_reduction",
                TooltipUtils.formatReductionMultiplier(spellQiCostReductionPct(stack))));
        // Tether ticks are divided by 20.0F to show seconds, so 50 ticks shows as 2.5.
        lines.add(Component.m_237110_("item.teldavo_cultivation.qingqiu_whisk.tooltip",
                flameSeconds(stack), tetherTicks(stack) / 20.0F));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Each call hands over a new extension, but every extension returns the same shared
        // renderer from instance().
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return QingqiuTailItemRenderer.instance();
            }
        });
    }
}
