/*
 * A sword whose stats come either from a single fixed "original" form or from a tiered form chosen
 * by ItemTier, with the original flag set once in the constructor and read by every override. The
 * grade, name, spell Qi cost reduction and tooltip all branch on that flag. The tiered form looks
 * its numbers up in five-entry tables indexed by tier ordinal, so only tiers with ordinal 0 to 4
 * can be built or queried.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.client.renderer.DuanchenRenderer;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class DuanchenItem extends SpiritSwordItem {
    private final boolean original;

    public DuanchenItem() {
        super(ItemTier.IMMORTAL, QiElement.PURE, 120, 120);
        this.original = true;
    }

    /**
     * Both tables are indexed by tier.ordinal(), so a tier of ordinal 2 passes 11 and 12 to the
     * parent, and an ordinal of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    public DuanchenItem(ItemTier tier) {
        super(tier, QiElement.PURE,
                new int[]{6, 8, 11, 15, 20}[tier.ordinal()], // grows with tier
                new int[]{5, 8, 12, 18, 25}[tier.ordinal()]);
        this.original = false;
    }

    public boolean original() { return original; }

    @Override
    public CultivationGrade equipmentGrade(ItemStack stack) {
        // Tiered swords take their grade from CultivationGrade.legacy(tier()), which the original
        // form never uses.
        return original ? CultivationGrade.ACQUIRED_LOW_TREASURE : CultivationGrade.legacy(tier());
    }

    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        return equipmentGrade(stack).styledName(equipmentGrade(stack).displayName().m_6881_().m_130946_(" ").m_7220_(
                net.minecraft.network.chat.Component.m_237115_("item.teldavo_cultivation.duanchen")));
    }

    @Override
    public int spellQiCostReductionPct() {
        // The tiered table matches the constructor's indexing, so ordinal 2 gives 6 and ordinal 4
        // gives 10, all below the original's fixed 25.
        return original ? 25 : new int[]{2, 4, 6, 8, 10}[tier().ordinal()];
    }

    @Override
    public void m_7373_(ItemStack s, Level l, List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {
        super.m_7373_(s, l, lines, flag);
        // The original sword replaces the first tooltip line with its grade name.
        if (original && !lines.isEmpty()) lines.set(0, equipmentGrade(s).displayName());
        // These lines are appended after whatever the parent added, and only the synergy line
        // depends on the original flag.
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.moyuan.paths", spellBonusPct(s)));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.duanchen.attack"));
        if (original) {
            lines.add(Component.m_237115_("tooltip.teldavo_cultivation.duanchen.synergy"));
        }
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.duanchen.mark"));
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and then reused for this extension
                // instance.
                if (renderer == null) renderer = new DuanchenRenderer();
                return renderer;
            }
        });
    }
}
