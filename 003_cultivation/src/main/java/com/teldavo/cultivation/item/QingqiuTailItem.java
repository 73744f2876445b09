/*
 * Implements a fire-resistant tiered item whose tooltip shows a tier badge and a description, and
 * which is drawn by a custom renderer on the client. The tier is fixed at construction and exposed
 * through tier().
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.renderer.QingqiuTailItemRenderer;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class QingqiuTailItem extends Item {

    private final ItemTier tier;

    public QingqiuTailItem(ItemTier tier) {
        // Properties are built here with fire resistance, so callers cannot pass their own.
        super(new Properties().m_41486_());
        this.tier = tier;
    }

    public ItemTier tier() {
        return tier;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags) {
        // The tier badge is listed before the description.
        lines.add(TooltipUtils.tierBadge(tier));
        lines.add(Component.m_237115_("item.teldavo_cultivation.qingqiu_tail.tooltip"));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Registers a client extension whose custom renderer is whatever
        // QingqiuTailItemRenderer.instance() returns each time it is asked.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return QingqiuTailItemRenderer.instance();
            }
        });
    }
}
