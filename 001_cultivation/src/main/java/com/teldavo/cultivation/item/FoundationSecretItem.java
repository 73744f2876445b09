/*
 * Implements a held-use item that, once the use finishes, marks the player's cultivation data as
 * having used the foundation secret, syncs that data to the client and removes one from the stack.
 * m_7203_ hands the click to m_6672_, m_5929_ draws a pair of orbiting particles from the
 * remaining duration, and m_5922_ applies the result. USE_TICKS is shared by m_8105_ and the
 * particle timing.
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

public class FoundationSecretItem extends Item {
    /**
     * Total use length in ticks. m_5929_ subtracts the remaining duration from it, so it must
     * match what m_8105_ returns or the orbit would not start at angle zero.
     */
    public static final int USE_TICKS = 32;

    public FoundationSecretItem(Properties properties) {
        super(properties);
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(@NotNull Level level, @NotNull LivingEntity entity, @NotNull ItemStack stack, int remainingUseDuration) {
        // Only a ServerLevel can issue the m_8767_ calls below, so any other level returns before
        // computing anything.
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Ticks already spent. With 32 total and 30 remaining, elapsed is 2 and the angle below is
        // 0.7 radians.
        int elapsed = USE_TICKS - remainingUseDuration;
        double radius = 0.9;
        // At 0.35 radians per tick one full turn takes about 18 ticks (2π / 0.35 ≈ 17.95), so a
        // complete 32-tick use circles nearly twice.
        double angle = elapsed * 0.35;
        // 两颗粒子绕玩家对称旋转
        for (int i = 0; i < 2; i++) {
            // Adding π for the second pass puts that particle on the opposite side of the
            // 0.9-block circle.
            double theta = angle + i * Math.PI;
            double x = entity.m_20185_() + Math.cos(theta) * radius;
            // Height is fixed at 1.1 above m_20186_, so the ring stays level while x and z trace
            // the circle.
            double y = entity.m_20186_() + 1.1;
            double z = entity.m_20189_() + Math.sin(theta) * radius;
            serverLevel.m_8767_(ParticleTypes.f_123809_, x, y, z, 1, 0, 0, 0, 0.0);
        }
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity entity) {
        // The effect applies only when f_46443_ is false and the user is a ServerPlayer. Any other
        // entity gets the stack back unchanged.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            // If the capability is absent, the flag and sync are skipped, but the message, sound
            // and stack shrink below still happen.
            CultivationCapability.get(player).ifPresent(data -> {
                data.setZhujiSecretUsed(true);
                CapabilityEvents.syncToClient(player);
            });
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.foundation.secret_used").m_130940_(ChatFormatting.LIGHT_PURPLE),
                    true
            );
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8F, 1.0F);
            // One item is removed whatever the player's abilities are, unlike PillItem, which
            // skips this when m_150110_().f_35937_ is set.
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_("tooltip.teldavo_cultivation.foundation_secret")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.foundation_secret.obtain")));
    }
}
