/*
 * Keeps one captured entity in a single bag, tracked by a UUID token from JiangshiStorage.
 * Interacting with an entity while holding an empty bag asks the storage to capture it. The bag
 * then stores the returned token and the entity's name in its tag. Using the filled bag on a block
 * hands the token back to the storage to release the entity beside the clicked face, and clears
 * both tag entries. filled() is the shared test for which of these two paths applies.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.beast.JiangshiStorage;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CorpseBagItem extends Item {
    /**
     * Stack size is forced to 1, so each stored token belongs to exactly one bag.
     */
    public CorpseBagItem(Properties properties) { super(properties.m_41487_(1)); }
    /**
     * Only checks that the token key exists; whether the storage still knows that token is not
     * checked here.
     */
    public static boolean filled(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128403_("JiangshiPayload173"); }
    /**
     * Public and static, taking any Entity, so code other than the item's own interaction hook can
     * trigger a capture with the held bag.
     */
    public static InteractionResult capture(Player player, Entity target, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // PASS when the held item is not a bag or is already full, leaving the interaction to
        // other handlers.
        if (!(stack.m_41720_() instanceof CorpseBagItem) || filled(stack)) return InteractionResult.PASS;
        // The client reports success without touching storage; only the server performs the
        // capture.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.FAIL;
        JiangshiStorage storage = JiangshiStorage.get(serverPlayer.m_284548_());
        UUID token = storage.capture(target, serverPlayer, false);
        // A null token means the storage refused the capture, so the bag is left empty and
        // unchanged.
        if (token == null) return InteractionResult.FAIL;
        stack.m_41784_().m_128362_("JiangshiPayload173", token);
        stack.m_41784_().m_128359_("StoredName", target.m_7755_().getString());
        return InteractionResult.CONSUME;
    }
    @Override public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return capture(player, target, hand);
    }
    @Override public InteractionResult m_6225_(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        if (!filled(stack)) return InteractionResult.PASS;
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        // The release point is the block next to the clicked face, e.g. clicking the top of a
        // block at y=64 releases at y=65.
        BlockPos position = context.m_8083_().m_121945_(context.m_43719_());
        // The client already returned on the line above, so the level is a server level here and
        // can be cast.
        Entity entity = JiangshiStorage.get((ServerLevel) context.m_43725_()).release((ServerLevel) context.m_43725_(),
                stack.m_41783_().m_128342_("JiangshiPayload173"), Vec3.m_82539_(position), context.m_7074_());
        // On a failed release the token and name stay, so the same bag can be used again.
        if (entity == null) return InteractionResult.FAIL;
        // Both keys are removed so filled() turns false and the tooltip stops naming the entity.
        stack.m_41783_().m_128473_("JiangshiPayload173");
        stack.m_41783_().m_128473_("StoredName");
        return InteractionResult.CONSUME;
    }
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_(m_5524_() + ".tooltip"));
        // The name shown is the one saved at capture time, not looked up again from storage.
        if (filled(stack)) lines.add(Component.m_237110_("jiangshi.teldavo_cultivation.stored", stack.m_41783_().m_128461_("StoredName")));
    }
}
