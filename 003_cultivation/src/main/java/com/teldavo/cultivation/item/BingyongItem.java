/*
 * Defines a placeable and launchable item whose display name comes from a realm and a winged flag.
 * Using it on a block places it on top of the block's collision shape through BingyongHandler.
 * Using it while aiming at nothing launches it through the same handler. Each path uses up one
 * item and applies the same value of 8 only when the handler reports success. A custom client
 * renderer draws the item.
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class BingyongItem extends Item {
    private final Realm realm;
    private final boolean winged;

    public BingyongItem(Properties properties, Realm realm, boolean winged) {
        super(properties);
        this.realm = realm;
        this.winged = winged;
    }

    public Realm realm() {
        return realm;
    }

    public boolean winged() {
        return winged;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // On the server, two marker keys are stripped from the stack's tag on every inventory
        // tick. Neither key stays on a stack held in an inventory.
        if (!level.f_46443_ && stack.m_41782_()) {
            stack.m_41783_().m_128473_("BingyongDropOwner");
            stack.m_41783_().m_128473_("BingyongLaunch");
        }
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player owner = context.m_43723_();
        if (owner == null) return InteractionResult.FAIL;
        // The client reports success without doing anything. Only the server checks permission and
        // calls the handler.
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        ServerLevel level = (ServerLevel) context.m_43725_();
        BlockPos clicked = context.m_8083_();
        // Permission is checked for the block next to the clicked face, not for the clicked block
        // itself.
        if (!owner.m_36204_(clicked.m_121945_(context.m_43719_()), context.m_43719_(), context.m_43722_())) {
            return InteractionResult.FAIL;
        }
        VoxelShape shape = level.m_8055_(clicked).m_60812_(level, clicked);
        // A block with an empty collision shape gives nothing to stand on, so it is refused.
        if (shape.m_83281_()) return InteractionResult.FAIL;
        // Centred on the block horizontally and raised to the top of its collision shape. For
        // example, a half-height block at y 64 gives a y of 64.5.
        Vec3 position = new Vec3(clicked.m_123341_() + 0.5,
                clicked.m_123342_() + shape.m_83297_(Direction.Axis.Y),
                clicked.m_123343_() + 0.5);
        if (!BingyongHandler.place(level, owner, context.m_43722_(), position)) {
            owner.m_5661_(Component.m_237115_("bingyong.summon.blocked"), true);
            return InteractionResult.FAIL;
        }
        // The item is used up and the 8 is applied only after a successful placement, so a blocked
        // placement costs nothing.
        if (!owner.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        owner.m_36335_().m_41524_(this, 8);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The ray ignores fluids. Any non-miss hit returns fail here, so aiming at a block is
        // handled by the block-use path above, and launching needs open air.
        if (m_41435_(level, player, ClipContext.Fluid.NONE)
                .m_6662_() != HitResult.Type.MISS) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!level.f_46443_) {
            if (!BingyongHandler.launch((ServerLevel) level, player, stack)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            player.m_36335_().m_41524_(this, 8);
        }
        // The client flag is passed through, so the client and server each report their own
        // outcome of the same call.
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
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Hands the client a custom renderer, so the item is drawn by BingyongItemRenderer instead
        // of a plain model.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return BingyongItemRenderer.instance();
            }
        });
    }
}
