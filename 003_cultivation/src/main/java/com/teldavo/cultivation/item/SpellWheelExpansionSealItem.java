/*
 * Defines a seal item that enlarges the player's spell wheel through
 * CultivationData.expandSpellWheel when used on the server. A negative return from that call
 * counts as already at maximum: the player gets a red message and the stack is not consumed.
 * Otherwise the stack shrinks, data syncs to the client, a gold message shows the new capacity out
 * of 16, and sound and particles play. The tooltip shows the current capacity only where a
 * client-side hook returns a value.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 使用后扩容神通转盘 {@link CultivationData#expandSpellWheel()}。
 */
public class SpellWheelExpansionSealItem extends Item {

    /**
     * Translation key prefix shared by the three tooltip keys.
     */
    private static final String MOD = "teldavo_cultivation";

    public SpellWheelExpansionSealItem(Properties properties) {
        super(properties);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                      @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // On the client, or for a non-ServerPlayer, m_19092_ receives level.f_46443_, so the
        // returned result differs by side while nothing is changed.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        CultivationData data = CultivationCapability.get(serverPlayer).orElse(null);
        if (data == null) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // expandSpellWheel both changes the data and reports the outcome. The 16 passed to both
        // messages and the tooltip is a literal in this file and is not read from CultivationData.
        int newCapacity = data.expandSpellWheel();
        if (newCapacity < 0) {
            serverPlayer.m_5661_(
                    Component.m_237110_("message.teldavo_cultivation.spell_wheel_seal.max",
                            16)
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResultHolder.m_19100_(stack);
        }

        // The stack shrinks before syncToClient, and not at all while m_150110_().f_35937_ is set.
        if (!serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        CapabilityEvents.syncToClient(serverPlayer);
        serverPlayer.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.spell_wheel_seal.used",
                        newCapacity, 16)
                        .m_130940_(ChatFormatting.GOLD),
                false
        );

        // Effects run only when the level is a ServerLevel: two sounds at the player's position
        // and 40 particles at the point from m_20227_(1.0), with spread 0.6 on each axis.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.9F);
            serverLevel.m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 0.6F, 1.4F);
            serverLevel.m_8767_(ParticleTypes.f_123809_,
                    serverPlayer.m_20185_(), serverPlayer.m_20227_(1.0), serverPlayer.m_20189_(),
                    40, 0.6, 0.6, 0.6, 0.08);
        }

        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip." + MOD + ".spell_wheel_seal.effect",
                16)));
        // DistExecutor.unsafeCallWhenOn runs the supplier only on the client dist and yields null
        // elsewhere, so the current-capacity line appears only when that client hook returns a
        // value.
        Integer localCap = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> ClientPillTooltipHooks::localSpellWheelCapacity);
        if (localCap != null) {
            tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                    "tooltip." + MOD + ".spell_wheel_seal.current",
                    localCap, 16)));
        }
        tooltip.add(Component.m_237115_("tooltip." + MOD + ".spell_wheel_seal.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
