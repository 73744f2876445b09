package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 洗髓丹基类。 */
public abstract class RerollPillItem extends Item {
    /**
     * Translation key prefix for pill messages; message(key) appends the key to it.
     */
    protected static final String MESSAGE = "message.teldavo_cultivation.reroll_pill.";

    private final String id;

    protected RerollPillItem(Properties properties, String id) {
        super(properties);
        this.id = id;
    }

    /**
     * Return null to allow eating. A non-null message blocks both starting the use and finishing
     * it.
     */
    protected abstract @Nullable Component refusal(Player player, CultivationData data);

    /**
     * Return true only when the pill took effect. The stack shrinks only on true.
     */
    protected abstract boolean apply(ServerPlayer player, CultivationData data, ItemStack stack);

    @Override public int m_8105_(@NotNull ItemStack stack) { return 32; }
    @Override public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) { return UseAnim.EAT; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Without cultivation data the use fails quietly, with no message and no cooldown.
        if (data == null) return InteractionResultHolder.m_19098_(stack);
        Component refusal = refusal(player, data);
        if (refusal != null) {
            // The refusal check runs on both sides, but only the server instance sends the message
            // and sets the cooldown.
            if (player instanceof ServerPlayer server) refuseOnUse(server, refusal);
            return InteractionResultHolder.m_19100_(stack);
        }
        // This runs after the refusal check, so a refused pill is never gulped. When the gulp
        // applies, its result replaces the normal eat.
        InteractionResultHolder<ItemStack> gulp = VoraciousGulp.use(level, player, hand);
        if (gulp != null) return gulp;
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity entity) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return stack;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return stack;
        // Checked again on finish because the player's state may change during the 32-tick eat.
        Component refusal = refusal(player, data);
        if (refusal != null) {
            refuse(player, refusal);
            return stack;
        }
        // A creative-style ability flag (f_35937_) keeps the stack whole. A failed apply also
        // keeps it.
        if (apply(player, data, stack) && !player.m_150110_().f_35937_) stack.m_41774_(1);
        return stack;
    }

    /**
     * The 20-tick cooldown on this item only applies when use is refused at the start, to stop
     * repeated clicks. A refusal on finish gets no cooldown.
     */
    protected void refuseOnUse(ServerPlayer player, Component reason) {
        refuse(player, reason);
        player.m_36335_().m_41524_(this, 20);
    }

    protected static void refuse(ServerPlayer player, Component reason) {
        player.m_5661_(reason.m_6881_().m_130940_(ChatFormatting.YELLOW), true);
        player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    protected static MutableComponent message(String key, Object... args) {
        return Component.m_237110_(MESSAGE + key, args);
    }

    protected static void burst(ServerPlayer player, ParticleOptions particle, int count, SoundEvent sound, float volume, float pitch) {
        if (!(player.m_9236_() instanceof ServerLevel server)) return;
        // Effects start at 55% of the player's height. For example, a height of 1.8 gives y +
        // 0.99.
        double x = player.m_20185_(), y = player.m_20186_() + player.m_20206_() * 0.55D, z = player.m_20189_();
        server.m_8767_(particle, x, y, z, count, 0.45D, 0.75D, 0.45D, 0.03D);
        server.m_6263_(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Per-pill keys come from id. For id "x" they are tooltip.teldavo_cultivation.x,
        // .x.limit and .x.cost. The obtain line is shared by all pills.
        String base = "tooltip.teldavo_cultivation." + id;
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(base)));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(base + ".limit")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.warning");
        tooltip.add(TooltipUtils.warningLine(Component.m_237115_(base + ".cost")));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.reroll_pill.obtain")));
    }
}
