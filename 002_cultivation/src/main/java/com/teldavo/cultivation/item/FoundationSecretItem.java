/*
 * Marks the holder's cultivation data as having used the foundation secret once a held use
 * completes, with all changes made on the server only. m_7203_ starts the hold. m_5929_ is given
 * the remaining duration and places two particles that circle the user while the hold runs.
 * m_5922_ sets the flag, syncs it to the client, sends a message, plays a sound and shrinks the
 * stack by one. The flag and the sync happen only when the capability is present, but the message,
 * sound and shrink happen for any server player.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 筑基密法。
 * 长按使用（{@link #USE_TICKS} tick），完成后标记已使用筑基密法并同步到客户端。
 */
public class FoundationSecretItem extends Item {

    /**
     * Use length in ticks. m_8105_ returns it, and m_5929_ subtracts the remaining duration from
     * it to get the elapsed count that drives the particle angle.
     */
    public static final int USE_TICKS = 32;

    public FoundationSecretItem(Properties props) {
        super(props);
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    @NotNull
    public UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                       @NotNull InteractionHand hand) {
        // The stack is returned as it is, because nothing is consumed until m_5922_ runs at the
        // end of the hold.
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(@NotNull Level level, @NotNull LivingEntity entity, @NotNull ItemStack stack,
                        int remainingUseDuration) {
        // On a non-server level the method returns without effect, so particles are only ever sent
        // from the server level.
        if (!(level instanceof ServerLevel sl)) return;
        // Each tick of progress advances the angle by 0.35 rad. For example, remaining 32 gives
        // elapsed 0, and remaining 22 gives (32 - 22) * 0.35 = 3.5 rad.
        double elapsed = (USE_TICKS - remainingUseDuration) * 0.35;
        for (int i = 0; i < 2; i++) {
            // Adding i * π puts the two particles opposite each other on a circle of radius 0.9
            // around the entity, lifted 1.1 above m_20186_.
            double ang = elapsed + i * Math.PI;
            double r = 0.9;
            sl.m_8767_(ParticleTypes.f_123809_,
                    entity.m_20185_() + Math.cos(ang) * r, entity.m_20186_() + 1.1,
                    entity.m_20189_() + Math.sin(ang) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                             @NotNull LivingEntity entity) {
        // Changes happen only when f_46443_ is false and the entity is a ServerPlayer; in every
        // other case the stack comes back untouched.
        if (!level.f_46443_ && entity instanceof ServerPlayer sp) {
            CultivationCapability.get(sp).ifPresent(data -> {
                data.setZhujiSecretUsed(true);
                // The sync follows the flag change so the client receives the new value; syncing
                // before setZhujiSecretUsed would send the old state.
                CapabilityEvents.syncToClient(sp);
            });
            sp.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.foundation.secret_used")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE),
                    true);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8f, 1.0f);
            // The shrink is unconditional, with no ability check like the one PillItem makes.
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The tooltip has two sections, usage and then how to obtain, each a heading followed by
        // one translated line.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(
                Component.m_237115_("tooltip.teldavo_cultivation.foundation_secret")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.foundation_secret.obtain")));
    }
}
