/*
 * A tiered qi pill. Use either returns an immediate result from VoraciousGulp or starts a 20-tick
 * eating use, and finishing that use restores qi on the server. The amount comes from
 * PillEffectSpecs applied to the base qi amount, where a negative result means refilling up to the
 * maximum that EquipmentQiRestorationHelper reports. The server then shows the gained amount and
 * tier name in the action bar and plays a sound, and one pill is consumed outside creative mode.
 * The tier colours the display name and the tooltip's tier line.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 按品阶划分的回灵丹药物品。
 */
public class PillItem extends Item implements TieredPill {
    /** 吞服耗时（20 tick）。 */
    private static final int USE_TICKS = 20;

    /**
     * The tier supplies the colour, id and display name used by the name, tooltip and message.
     */
    private final PillTier tier;
    /**
     * The base amount before PillEffectSpecs adjusts it; a negative value means refill to full.
     */
    private final int qiAmount;

    public PillItem(Properties props, PillTier tier, int qiAmount) {
        super(props);
        this.tier = tier;
        this.qiAmount = qiAmount;
    }

    @Override
    public PillTier tier() { return tier; }

    public int qiAmount() { return qiAmount; }

    @Override
    public int m_8105_(@NotNull ItemStack stack) { return USE_TICKS; }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) { return UseAnim.EAT; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        // A non-null result from VoraciousGulp ends the use at once and skips the eating use. Null
        // falls through to normal eating.
        InteractionResultHolder<ItemStack> instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) { return instant; }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** 下一次服用的灵气恢复量；负的灵气量表示补满至上限。 */
    public long nextQiRecovery(ServerPlayer player) {
        // Example: an amount of 50 returns 50 regardless of room. An amount of -1 with max 100 and
        // current 30 returns 70. Room never drops below zero, even if current exceeds max.
        int amount = PillEffectSpecs.qiAmount(this, qiAmount);
        long room = Math.max(0L, EquipmentQiRestorationHelper.maxQi(player)
                - EquipmentQiRestorationHelper.currentQi(player));
        return amount < 0 ? room : Math.max(0L, amount);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            long baseRecovery = nextQiRecovery(player);
            // The message shows the value restore returns, not baseRecovery.
            long gained = EquipmentQiRestorationHelper
                    .restore(player, baseRecovery);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.pill.consumed",
                    gained, tier.displayName()), true);
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.4F);
        }
        // This runs on client and server alike, outside the server-only block. Creative players
        // keep the pill.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The translated description id is copied and coloured with the tier colour.
        return Component.m_237115_(m_5671_(stack)).m_6881_().m_130940_(tier.color());
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier.id())
                .m_130940_(tier.color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // The same PillEffectSpecs amount as nextQiRecovery is used. A negative value shows the
        // refill-full line instead of a number.
        int effectiveQiAmount = PillEffectSpecs.qiAmount(
                this, qiAmount);
        Component statLine = effectiveQiAmount < 0
                ? Component.m_237115_("tooltip.teldavo_cultivation.pill.refill_full")
                : Component.m_237110_("tooltip.teldavo_cultivation.pill.qi_gain", effectiveQiAmount);
        tooltip.add(TooltipUtils.positiveLine(statLine));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
