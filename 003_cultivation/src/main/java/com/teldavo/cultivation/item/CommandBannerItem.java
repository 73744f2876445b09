/*
 * Implements a banner item that sends numbered orders to the player's summoned squad. Clicking in
 * air or on a block picks an order number from sneaking and where the click landed. issue checks
 * the player's state, held item and cooldown before passing the order to BingyongSquad.command. It
 * then starts a five-tick cooldown and reports the result in the action bar, in chat and with a
 * sound. target finds the living entity an actor looks at within RANGE, stopping at the first
 * solid block.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.entity.summon.BingyongSquad;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CommandBannerItem extends Item {
    /**
     * Reach in blocks, used for both the block ray and the entity search.
     */
    public static final double RANGE = 48.0D;

    public CommandBannerItem(final Item.Properties properties) {
        super(properties);
    }

    public static LivingEntity target(final LivingEntity actor) {
        final Vec3 start = actor.m_146892_();
        final Vec3 direction = actor.m_20154_();
        final Vec3 end = start.m_82549_(direction.m_82490_(RANGE));
        // Blocks are traced by collision shape and fluids are ignored, so water does not stop the
        // ray.
        final BlockHitResult block = actor.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor));
        // Entities behind the first solid block are out of reach.
        final double limit = block.m_6662_() == HitResult.Type.MISS ? RANGE * RANGE : start.m_82557_(block.m_82450_());
        // The search box is the actor's bounding box swept along the look vector and grown by one
        // block. limit is a squared distance, matching distanceToSqr above. Only alive, pickable,
        // non-spectator entities other than the actor qualify.
        final EntityHitResult hit = ProjectileUtil.m_37287_(actor, start, end,
                actor.m_20191_().m_82369_(direction.m_82490_(RANGE)).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && living.m_6084_() && living.m_6087_()
                        && !living.m_5833_() && living != actor,
                limit);
        // Returns null when no entity qualifies.
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    public static void issue(final Player player, final int mode, final LivingEntity target, final Vec3 point) {
        // Proceeds only on the server, for a living, non-spectator player holding the banner in
        // the main hand while it is not cooling down; otherwise the call does nothing.
        if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_()
                || !(player.m_21205_().m_41720_() instanceof CommandBannerItem)
                || player.m_36335_().m_41519_(player.m_21205_().m_41720_())) {
            return;
        }
        // Mode 1 needs a target the player is allowed to harm.
        if (mode == 1 && (target == null
                || !SummonOwnerRules.canHarm((ServerLevel) player.m_9236_(), player, target))) {
            return;
        }
        // The count returned by the squad goes into the message text next to the translated order
        // name.
        final int count = BingyongSquad.command(player, mode, target, point);
        // Five ticks is a quarter second, which throttles repeated orders; the cooldown applies
        // even when the count is zero.
        player.m_36335_().m_41524_(player.m_21205_().m_41720_(), 5);
        final Component text = Component.m_237110_("bingyong.command",
                Component.m_237115_("bingyong.order." + mode), count);
        // The same text goes to the action bar and into chat as a system message.
        player.m_5661_(text, true);
        player.m_213846_(text);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12211_.m_203334_(),
                SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) {
        // Off-hand use passes; issue would reject it anyway, since it checks the main-hand item.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        }
        // Sneaking selects order 3 and otherwise order 2, both aimed at the player's own position.
        issue(player, player.m_6144_() ? 3 : 2,
                null, player.m_20182_());
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(final UseOnContext context) {
        final Player player = context.m_43723_();
        if (player == null || context.m_43724_() != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player.m_6144_()) {
            // Sneak-clicking a block sends order 4 toward the block space next to the clicked
            // face; a plain click on a block behaves like a plain click in air.
            issue(player, 4, null,
                    Vec3.m_82539_(context.m_8083_().m_121945_(context.m_43719_())));
        } else {
            issue(player, 2, null, player.m_20182_());
        }
        // The sided result reports success on the client and consume on the server, so the click
        // counts as handled on both sides.
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip,
                        final TooltipFlag flag) {
        // The four tooltip lines use keys numbered 0 to 3.
        for (int i = 0; i < 4; i++) {
            tooltip.add(Component.m_237115_("bingyong.banner.tooltip." + i));
        }
    }
}
