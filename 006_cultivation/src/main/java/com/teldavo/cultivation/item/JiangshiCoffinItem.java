/*
 * A placeable coffin block item that also works with jiangshi entities. Using it on a jiangshi
 * hands it to manual recall on the server; using it in the air claims any pending recall and then
 * runs manual recall. While the coffin sits in a server player's inventory, it claims pending
 * recalls and resyncs its Coffin173 carrier tag once every 20 of the holder's ticks. Placement is
 * blocked while the player carries the JiangshiCoffinRitual173 persistent flag. A custom renderer
 * draws the item.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.renderer.JiangshiCoffinRenderer;
import com.teldavo.cultivation.cultivation.beast.JiangshiManualRecall;
import com.teldavo.cultivation.cultivation.beast.JiangshiRecall;
import com.teldavo.cultivation.entity.JiangshiEntity;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class JiangshiCoffinItem extends BlockItem {
    public JiangshiCoffinItem(
            Block block, Item.Properties props) { super(block, props); }

    /**
     * Entities other than jiangshi pass to default handling; on the server a refused manual-recall
     * interaction fails, and otherwise the result is a success that matches the side.
     */
    @Override public InteractionResult m_6880_(ItemStack stack,
            Player player, LivingEntity entity, InteractionHand hand) {
        if (!(entity instanceof JiangshiEntity jiangshi))
            return InteractionResult.PASS;
        if (player instanceof ServerPlayer server
                && !JiangshiManualRecall.interact(server, stack, jiangshi))
            return InteractionResult.FAIL;
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    /**
     * The client returns at once with the stack untouched; on the server, pending recalls are
     * claimed before manual recall runs, so recall works on the updated stack.
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(
            Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_)
            return InteractionResultHolder.m_19090_(stack);
        if (player instanceof ServerPlayer owner) {
            JiangshiRecall.claimPending(owner, stack);
            JiangshiManualRecall.use(owner, stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder,
            int slot, boolean selected) {
        super.m_6883_(stack, level, holder, slot, selected);
        // The work runs only on server players and only when the holder's tick count is a multiple
        // of 20, once a second at normal tick rate.
        if (!(holder instanceof ServerPlayer owner) || holder.f_19797_ % 20 != 0) return;
        JiangshiRecall.claimPending(owner, stack);
        // The carrier is written back under the same key only when the sync reports a change, so
        // the stack holds the update even if the key was absent, and the inventory is marked
        // changed so the update is saved.
        CompoundTag carrier = stack.m_41784_().m_128469_("Coffin173");
        if (JiangshiRecall.syncCarrier(owner.m_284548_(), carrier)) {
            stack.m_41784_().m_128365_("Coffin173", carrier);
            owner.m_150109_().m_6596_();
        }
    }

    /**
     * A use with no player skips the ritual check and places normally.
     */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43723_() != null && context.m_43723_()
                .getPersistentData().m_128441_("JiangshiCoffinRitual173"))
            return InteractionResult.FAIL;
        return super.m_6225_(context);
    }

    /**
     * The item is drawn by the coffin's block-entity-style item renderer instead of a flat model.
     */
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer
                    getCustomRenderer() { return JiangshiCoffinRenderer.itemRenderer(); }
        });
    }

    private record UUIDResult(UUID id) {}

    @Override public void m_7373_(ItemStack stack, Level level,
            List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.teldavo_cultivation.jiangshi_coffin.tooltip"));
    }
}
