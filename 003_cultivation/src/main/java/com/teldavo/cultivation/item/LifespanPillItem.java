/*
 * Provides shared use handling for tiered lifespan pills and leaves the refusal check and the
 * effect to subclasses. When a use starts, refusal is asked first; a refused server player gets a
 * yellow message, a sound and a cooldown of REFUSAL_COOLDOWN_TICKS, and the use fails. When the
 * use finishes on a server player, refusal is asked again, and only a true return from apply leads
 * to the client sync and the stack change. refuse, burst and the tooltip helpers are there for
 * subclasses to reuse for their own feedback and tooltips.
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

/**
 * Common use/refusal plumbing for lifespan pills; concrete pills add their own refusal check,
 * application and tooltip.
 */
public abstract class LifespanPillItem extends Item implements TieredPill {
    protected static final String MOD = "teldavo_cultivation";

    /** Cooldown applied after a refused use. */
    public static final int REFUSAL_COOLDOWN_TICKS = 20;

    private final PillTier tier;

    protected LifespanPillItem(Properties properties, PillTier tier) {
        super(properties);
        // A tier is required because the name colour, tier() and addTierLine all read it without a
        // null check.
        if (tier == null) throw new IllegalArgumentException("Lifespan pills need a tier");
        this.tier = tier;
    }

    @Override
    public PillTier tier() { return tier; }

    /**
     * Subclasses receive null when the player has no cultivation data and must handle it; a null
     * return means the pill may be used.
     */
    @Nullable protected abstract LifespanPillRules.Refusal refusal(@Nullable CultivationData data);
    /**
     * A false return skips the client sync and the stack change in the finish method.
     */
    protected abstract boolean apply(ServerPlayer player, CultivationData data, ItemStack stack);

    @Override public int m_8105_(@NotNull ItemStack stack) { return 32; }
    @Override @NotNull public UseAnim m_6164_(@NotNull ItemStack stack) { return UseAnim.EAT; }

    @Override @NotNull public Component m_7626_(@NotNull ItemStack stack) {
        // The translated name is restyled with the tier colour, so every lifespan pill shows its
        // tier in its name.
        return Component.m_237115_(m_5671_(stack)).m_6881_().m_130940_(tier.color());
    }

    @Override @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        var data = CultivationCapability.get(player).orElse(null);
        // The check runs on both sides, but only a ServerPlayer receives the message and the
        // cooldown.
        var refusal = refusal(data);
        if (refusal != null) {
            if (player instanceof ServerPlayer serverPlayer) {
                refuse(serverPlayer, refusal, stack);
                serverPlayer.m_36335_().m_41524_(this, REFUSAL_COOLDOWN_TICKS);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // The use only begins here; the effect waits for the finish method.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                             @NotNull LivingEntity user) {
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) return stack;
        var data = CultivationCapability.get(player).orElse(null);
        // Refusal is checked again at finish because the player's state can change while the use
        // is in progress.
        var refusal = refusal(data);
        if (data == null || refusal != null) {
            // With null data and a null refusal from the subclass, NO_IDENTITY is reported, so
            // refuse never receives null.
            refuse(player, refusal == null ? LifespanPillRules.Refusal.NO_IDENTITY : refusal, stack);
            return stack;
        }
        if (!apply(player, data, stack)) return stack;
        CapabilityEvents.syncToClient(player);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return stack;
    }

    protected static void refuse(ServerPlayer player, LifespanPillRules.Refusal refusal,
                                 ItemStack stack) {
        Component name = stack.m_41786_();
        // The switch expression covers every Refusal constant with no default, so adding a
        // constant means adding a case here before the class compiles.
        Component message = switch (refusal) {
            case NO_IDENTITY -> Component.m_237110_(
                    "message.teldavo_cultivation.lifespan_pill.no_identity", name);
            case SOUL_STATE -> Component.m_237110_(
                    "message.teldavo_cultivation.lifespan_pill.soul_state", name);
            case TOO_YOUNG -> Component.m_237110_(
                    "message.teldavo_cultivation.youth_pill.too_young", 17, name);
            case TOLERANCE_FULL -> Component.m_237110_(
                    "message.teldavo_cultivation.pill.tolerance_max", name);
        };
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.YELLOW), true);
        player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    protected static void burst(ServerPlayer player, ParticleOptions particle, int count,
                                SoundEvent sound, float volume, float pitch) {
        // Produces no particles or sound unless the player's level is a ServerLevel.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double y = player.m_20186_() + player.m_20206_() * 0.55D;
        level.m_8767_(particle, player.m_20185_(), y, player.m_20189_(), count,
                0.45D, 0.75D, 0.45D, 0.03D);
        level.m_6263_(null, player.m_20185_(), y, player.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Adds the coloured tier line, a blank line and the effect section header, so subclasses
     * append their effect lines right after calling it.
     */
    protected void addTierLine(List<Component> tooltip) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier.id()).m_130940_(tier.color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
    }

    /**
     * Ends the tooltip with a blank line and the usage hint, so call it after the effect lines.
     */
    protected static void addHint(List<Component> tooltip) {
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
