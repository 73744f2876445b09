/*
 * Item form of a bingyong that carries a Realm and a winged flag, both used for its name. It can
 * be placed on a block or launched into open air. Placement and launch both go through
 * BingyongHandler on the server. On success either one spends an item, unless the player's
 * f_35937_ ability flag is set, and starts an 8-tick cooldown. Right-clicking in the air is
 * refused when the ray trace hits a block, which leaves block clicks to m_6225_. Rendering is
 * handed to BingyongItemRenderer.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.renderer.BingyongItemRenderer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.BingyongHandler;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class BingyongItem extends Item {
    private final Realm realm;
    private final boolean winged;

    public BingyongItem(Properties p, Realm realm, boolean winged) {
        super(p);
        this.realm = realm;
        this.winged = winged;
    }

    public Realm realm() { return realm; }
    public boolean winged() { return winged; }

    @Override
    public void m_6883_(ItemStack stack, Level level, net.minecraft.world.entity.Entity holder,
            int slot, boolean selected) {
        // On the server, while held in an inventory, the stack loses its BingyongDropOwner and
        // BingyongLaunch tags every tick, so those markers do not stay on a carried item.
        if (!level.f_46443_ && stack.m_41782_()) {
            stack.m_41783_().m_128473_("BingyongDropOwner");
            stack.m_41783_().m_128473_("BingyongLaunch");
        }
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Player player = ctx.m_43723_();
        if (player == null) return InteractionResult.FAIL;
        // The client reports success without checks; all validation and the item spend happen on
        // the server.
        if (ctx.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        ServerLevel level = (ServerLevel) ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        // Checks permission at the block next to the clicked face, not at the clicked block
        // itself.
        if (!player.m_36204_(pos.m_121945_(ctx.m_43719_()), ctx.m_43719_(), ctx.m_43722_()))
            return InteractionResult.FAIL;
        VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
        // Blocks with an empty collision shape cannot hold a placement and fail outright.
        if (shape.m_83281_()) return InteractionResult.FAIL;
        // Placement point is the block's horizontal centre at the top of its collision shape; for
        // a bottom slab that is y + 0.5 rather than y + 1.
        Vec3 top = new Vec3(pos.m_123341_() + 0.5,
                pos.m_123342_() + shape.m_83297_(Direction.Axis.Y), pos.m_123343_() + 0.5);
        // When the handler refuses, the player gets a blocked message and the stack and cooldown
        // stay untouched.
        if (!BingyongHandler.place(level, player, ctx.m_43722_(), top)) {
            player.m_5661_(Component.m_237115_("bingyong.summon.blocked"), true);
            return InteractionResult.FAIL;
        }
        if (!player.m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
        player.m_36335_().m_41524_(this, 8);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.NONE);
        // Any block hit means the click belongs to m_6225_, so air use is refused here to avoid
        // acting twice.
        if (hit.m_6662_() != HitResult.Type.MISS)
            return InteractionResultHolder.m_19100_(stack);
        if (!level.f_46443_) {
            if (!BingyongHandler.launch((ServerLevel) level, player, stack))
                return InteractionResultHolder.m_19100_(stack);
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            player.m_36335_().m_41524_(this, 8);
        }
        // The client gets a success result and the server a consume result, matching the launch
        // done only server-side.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237110_("bingyong.item.name",
                Component.m_237115_(winged
                        ? "entity.teldavo_cultivation.xianjin_bingyong_winged"
                        : "entity.teldavo_cultivation.xianjin_bingyong"),
                realm.displayName());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("bingyong.item.tooltip"));
        tooltip.add(Component.m_237115_("bingyong.item.permanent"));
        tooltip.add(Component.m_237115_("bingyong.recall.hint"));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return BingyongItemRenderer.instance();
            }
        });
    }
}
