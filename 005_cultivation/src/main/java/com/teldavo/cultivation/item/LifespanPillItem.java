/*
 * Provides the shared use flow for tiered pills whose effect comes from subclasses, which supply a
 * refusal check and an apply step. On use, the player's cultivation data is passed to refusal; a
 * refusal is announced on the server, puts the item on a cooldown and leaves the stack unconsumed,
 * otherwise VoraciousGulp may finish the use at once or a timed eating use begins. When the use
 * completes, the server asks refusal again, and only a successful apply syncs the data to the
 * client and removes one pill. The refuse, burst and tooltip helpers give subclasses shared
 * feedback and tooltip layout.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanPillRules;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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

public abstract class LifespanPillItem extends Item implements TieredPill {
    /**
     * Prefix for every translation key this class builds, so messages and tooltip keys stay in one
     * namespace.
     */
    protected static final String MOD = "teldavo_cultivation";

    /** Item cooldown applied after a refusal. */
    public static final int REFUSAL_COOLDOWN_TICKS = 20;

    /**
     * Never null, because the constructor throws first, so tier() and the colored name can rely on
     * it.
     */
    private final PillTier tier;

    protected LifespanPillItem(Properties properties, PillTier tier) {
        super(properties);
        if (tier == null) {
            throw new IllegalArgumentException("Lifespan pills need a tier");
        }
        this.tier = tier;
    }

    @Override
    public PillTier tier() {
        return tier;
    }

    /** Null when digestion may proceed, otherwise the refusal to announce. */
    @Nullable
    protected abstract LifespanPillRules.Refusal refusal(@Nullable CultivationData data);

    /**
     * Called only after data is non-null and refusal returned null; returning true is what leads
     * to a client sync and one pill being removed, while false leaves the stack and data unsynced.
     */
    protected abstract boolean apply(ServerPlayer player, CultivationData data, ItemStack pill);

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return 32;
    }

    @Override
    @NotNull
    public UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        // The name text is recolored with the tier color.
        return Component.m_237115_(m_5671_(stack)).m_6881_().m_130940_(tier.color());
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Data is null when the capability is absent; refusal still receives it, so each subclass
        // decides how to treat a missing identity.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        LifespanPillRules.Refusal refusal = refusal(data);

        if (refusal != null) {
            // Only the server sends the message and sets the cooldown; the client returns the same
            // unconsumed result without either.
            if (player instanceof ServerPlayer serverPlayer) {
                refuse(serverPlayer, refusal, held);
                serverPlayer.m_36335_().m_41524_(this, REFUSAL_COOLDOWN_TICKS);
            }
            // Not consumed.
            return InteractionResultHolder.m_19100_(held);
        }

        // A non-null result from VoraciousGulp ends the use here; null falls through to the normal
        // timed eating use.
        InteractionResultHolder<ItemStack> instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) {
            return instant;
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(held);
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // Client side, or a user that is not a server player, gets the stack back unchanged.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return stack;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        LifespanPillRules.Refusal refusal = refusal(data);
        // The server re-checks the refusal before digesting the pill.
        if (data == null || refusal != null) {
            refuse(player, refusal == null ? LifespanPillRules.Refusal.NO_IDENTITY : refusal, stack);
            return stack;
        }
        if (apply(player, data, stack)) {
            CapabilityEvents.syncToClient(player);
            // When this player ability flag is set the pill is not removed, though its effect
            // still applies.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return stack;
    }

    /**
     * The switch expression must cover all four Refusal constants, so adding a constant without a
     * case here stops compilation.
     */
    protected static void refuse(ServerPlayer player, LifespanPillRules.Refusal refusal, ItemStack pill) {
        Component name = pill.m_41786_();
        Component message = switch (refusal) {
            case NO_IDENTITY -> Component.m_237110_("message." + MOD + ".lifespan_pill.no_identity", name);
            case TOO_YOUNG -> Component.m_237110_("message." + MOD + ".youth_pill.too_young",
                    17, name);
            case TOLERANCE_FULL -> Component.m_237110_("message." + MOD + ".pill.tolerance_max", name);
            case SOUL_STATE -> Component.m_237110_("message." + MOD + ".lifespan_pill.soul_state", name);
        };
        // Message is shown in yellow to this player only, followed by a low-pitched sound at
        // volume 0.7 and pitch 0.6.
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.YELLOW), true);
        player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.7f, 0.6f);
    }

    protected static void burst(ServerPlayer player, ParticleOptions particle, int count,
                                SoundEvent sound, float volume, float pitch) {
        // Does nothing unless the player's level is a ServerLevel, since particles are sent from
        // there.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double x = player.m_20185_();
        // The emit point is raised by 0.55 of the player's height, e.g. 0.99 above the feet for a
        // height of 1.8.
        double y = player.m_20186_() + player.m_20206_() * 0.55;
        double z = player.m_20189_();
        // Particles spread 0.45 sideways and 0.75 vertically with speed 0.03 around that point.
        level.m_8767_(particle, x, y, z, count, 0.45, 0.75, 0.45, 0.03);
        level.m_6263_(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Adds the tier line, a blank and the effect section header; subclasses append their effect
     * lines after this call.
     */
    protected void addTierLine(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("pill_tier." + MOD + "." + tier.id())
                .m_130940_(tier.color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip." + MOD + ".section.effect");
    }

    /**
     * Meant to close a tooltip: a blank line, then the shared pill hint.
     */
    protected static void addHint(List<Component> tooltip) {
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip." + MOD + ".pill.hint")));
    }
}
