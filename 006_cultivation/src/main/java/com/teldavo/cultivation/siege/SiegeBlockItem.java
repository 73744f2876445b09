/*
 * The item form of a siege block. It stacks to one and shows a tooltip built from the block's kind
 * and tier: a control hint, a terrain-damage setting for arcing kinds, and combat and energy
 * figures. A client extension swaps in a custom item renderer.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.client.siege.SiegeRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class SiegeBlockItem extends BlockItem {
    public SiegeBlockItem(Block block) { super(block, new Item.Properties().m_41487_(1)); }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> text, TooltipFlag flag) {
        SiegeBlock block = (SiegeBlock) m_40614_();
        // The hint key depends only on whether the kind is spirit-powered.
        text.add(Component.m_237115_("siege.teldavo_cultivation." + (block.kind.spirit ? "spirit_hint" : "manual_hint")));
        if (block.kind.arcing()) {
            text.add(SiegeBlockEntity.text("terrain_controls"));
            CompoundTag tag = stack.m_41737_("BlockEntityTag");
            // Shows off only when the tag explicitly stores TerrainDamage as false; a missing tag
            // or key reads as on.
            text.add(SiegeBlockEntity.text(tag != null && tag.m_128441_("TerrainDamage") && !tag.m_128471_("TerrainDamage") ? "terrain_off" : "terrain_on"));
        }
        text.add(Component.m_237110_("siege.teldavo_cultivation.stats",
                block.kind.damage(block.tier), block.kind.range(block.tier), block.kind.reload(block.tier) / 20F));
        text.add(Component.m_237110_("siege.teldavo_cultivation.energy",
                block.kind.cost(block.tier), block.kind.blast(block.tier)));
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The item uses the SiegeRenderer item renderer in place of a plain block model.
                return SiegeRenderer.itemRenderer();
            }
        });
    }
}
