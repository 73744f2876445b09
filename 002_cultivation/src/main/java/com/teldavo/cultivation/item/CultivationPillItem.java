/*
 * Consumes a tiered pill to raise the user's cultivation progress toward the maximum, using the
 * amount from PillEffectSpecs.qiAmount, where a negative amount fills progress to the maximum. The
 * consume override changes data only when f_46443_ is false and the user is a ServerPlayer; it
 * then syncs the capability to the client and reports the gain it actually made.
 * progressAfterConsumption holds the clamping math, and the tooltip looks up the same effective
 * amount so the text matches what consuming does.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 修为丹药（按品级）：服用后按品级表（{@link PillEffectSpecs}）增加修为进度，
 * 负数数值表示直接补满。
 */
public class CultivationPillItem extends PillItem {

    /**
     * Hands the tier and base amount to PillItem; tier() and qiAmount() read them back later.
     */
    public CultivationPillItem(Item.Properties props, PillTier tier, int cultivationAmount) {
        super(props, tier, cultivationAmount);
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // Other living entities and the client side make no progress change; if the capability is
        // absent, ifPresent skips the update but the sound below still plays.
        if (!level.f_46443_ && user instanceof ServerPlayer sp) {
            CultivationCapability.get(sp).ifPresent(data -> {
                // The tier table may replace the base amount, and a negative result means fill to
                // the maximum.
                int effectiveAmount = PillEffectSpecs.qiAmount(this, qiAmount());
                long before = data.getCultivationProgress();
                data.setCultivationProgress(progressAfterConsumption(
                        before, data.getMaxCultivation(), effectiveAmount));
                // Gain is measured after clamping, so the message shows what was really added, for
                // example 0 when progress was already at the maximum.
                long gained = data.getCultivationProgress() - before;
                CapabilityEvents.syncToClient(sp);
                sp.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.cultivation_pill.consumed",
                        gained, tier().displayName()), true);
            });
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.25f);
        }
        // This runs on both sides for any Player whose f_35937_ flag is false; a non-player user
        // keeps the stack unchanged.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Maximum below 0 counts as 0 and current is clamped into [0, maximum]. Examples: current 90,
     * max 100, amount 25 gives room 10 and returns 100; current 150, max 100 returns 100 for any
     * non-negative amount; amount -1 returns 100 whatever current is.
     */
    public static long progressAfterConsumption(long current, long maximum, int effectiveAmount) {
        long safeMaximum = Math.max(0, maximum);
        long safeCurrent = Math.max(0, Math.min(current, safeMaximum));
        if (effectiveAmount < 0) {
            return safeMaximum;
        }
        long room = safeMaximum - safeCurrent;
        return safeCurrent + Math.min(room, Math.max(0, effectiveAmount));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Builds the tier line's translation key from the tier id and colours it with the tier
        // colour.
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id())
                .m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        int effectiveAmount = PillEffectSpecs.qiAmount(this, qiAmount());
        Component statLine = effectiveAmount < 0
                ? Component.m_237115_("tooltip.teldavo_cultivation.cultivation_pill.fill_full")
                : Component.m_237110_("tooltip.teldavo_cultivation.cultivation_pill.gain",
                        effectiveAmount);
        tooltip.add(TooltipUtils.positiveLine(statLine));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
