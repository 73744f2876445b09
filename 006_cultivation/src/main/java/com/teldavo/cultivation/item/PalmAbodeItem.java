/*
 * A construction voucher, stacking to 16, tied to one sect construction kind, or to every kind
 * when kind is null. Using it in the air or on a block opens PalmAbodeService for the server
 * player with the hand that holds it. accepts() tells whether a plan kind matches this voucher.
 * The name is built from the kind's translated label.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.sect.PalmAbodeService;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * 宗门建造凭证。kind 为 null 时适用于任意建筑类型。
 */
public final class PalmAbodeItem extends Item {
    /**
     * Null makes the voucher universal.
     */
    public final SectConstructionPlan.Kind kind;

    public PalmAbodeItem(SectConstructionPlan.Kind kind) {
        super(new Item.Properties().m_41487_(16));
        this.kind = kind;
    }

    /**
     * A null plan is never accepted, even by a universal voucher. A universal voucher accepts any
     * non-null kind; a kinded one accepts only its own.
     */
    public boolean accepts(SectConstructionPlan.Kind plan) { return plan != null && (kind == null || kind == plan); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only the server opens the service. The sided result gives success on the client and
        // consume on the server, and the stack is not shrunk here.
        if (player instanceof ServerPlayer server) { PalmAbodeService.open(server, hand); }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        // Block use routes to the same service with the context's hand, so clicking a block acts
        // like using the item in the air.
        if (context.m_43723_() instanceof ServerPlayer server) { PalmAbodeService.open(server, context.m_43724_()); }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override public Component m_7626_(ItemStack stack) {
        // The kind label is passed as the argument of palm_abode.name: sect_construction.kind.
        // followed by kind.id, or palm_abode.universal when kind is null.
        return Component.m_237110_("palm_abode.name", Component.m_237115_(kind == null
                ? "palm_abode.universal" : "sect_construction.kind." + kind.id));
    }

    @Override public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, List<Component> lines,
                                  TooltipFlag flag) {
        lines.add(Component.m_237115_("palm_abode.use"));
        lines.add(Component.m_237115_("palm_abode.consume"));
        lines.add(Component.m_237115_("palm_abode.workshop"));
    }
}
