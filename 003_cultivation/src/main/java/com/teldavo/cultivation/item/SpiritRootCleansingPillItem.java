/*
 * Defines a pill that opens a spirit root washing session instead of being eaten. It extends
 * RerollPillItem, supplying a refusal rule while apply returns false, the use duration is 0, the
 * animation is NONE and m_5922_ hands back the stack unchanged, so nothing here consumes the pill.
 * The use method runs the refusal check on both sides, and only the ServerPlayer branch opens
 * SpiritRootWashSession for the hand in use.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootRerollRules;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootWashSession;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritRootCleansingPillItem extends RerollPillItem {

    public SpiritRootCleansingPillItem(Properties properties) {
        super(properties, "spirit_root_cleansing_pill");
    }

    @Override
    protected @Nullable Component refusal(Player player, CultivationData data) {
        // A demon player is refused before the root is examined, with a message that also carries
        // m_41466_().
        if (data.getRace() == Race.DEMON) {
            return message("demon_no_root", m_41466_());
        }
        // If no element of the current spirit root is washable there is nothing to do, so the pill
        // is refused.
        if (SpiritRootRerollRules.washableElements(data.getSpiritRoot()).isEmpty()) {
            return message("wash.nothing");
        }
        return null;
    }

    @Override
    protected boolean apply(ServerPlayer serverPlayer, CultivationData data, ItemStack stack) {
        return false;
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return 0;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                                @NotNull Player player,
                                                                @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Unlike the books, the capability is read on both sides, so the client can reach the same
        // refusal decision.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return InteractionResultHolder.m_19098_(held);
        }

        // Both sides return m_19100_ on refusal, but only the ServerPlayer sends the message
        // through refuseOnUse.
        Component refusal = refusal(player, data);
        if (refusal != null) {
            if (player instanceof ServerPlayer serverPlayer) {
                refuseOnUse(serverPlayer, refusal);
            }
            return InteractionResultHolder.m_19100_(held);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // A null session counts as failure and returns m_19100_ without the sound.
            if (SpiritRootWashSession.open(serverPlayer, hand) == null) {
                return InteractionResultHolder.m_19100_(held);
            }
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.8F, 1.3F);
        }

        // Reached on the client and on the server after a session opened; m_19092_ gets
        // level.f_46443_ to tell the sides apart.
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                                       @NotNull LivingEntity user) {
        // Returns the stack as given.
        return stack;
    }
}
