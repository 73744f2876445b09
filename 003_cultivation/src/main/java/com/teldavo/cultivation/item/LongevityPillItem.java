/*
 * Implements the longevity pill, which extends lifespan by a number of years that depends on the
 * pill's tier. The decision to refuse is delegated to LifespanPillRules. On the server, apply
 * records the dose through the player's CultivationData, then reports the result and plays
 * effects. The tooltip combines fixed tier values with client-only readings of the local player's
 * dose count and lifespan, and these readings are skipped when not on the client.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.LifespanPillRules;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 丹药：增寿丹，延长寿元，受服用耐受次数限制。 */
public class LongevityPillItem extends LifespanPillItem {

    public LongevityPillItem(Item.Properties props, PillTier tier) {
        super(props, tier);
    }

    /**
     * Years come from LifespanPillRules for this tier, so the consume message and the tooltip
     * always show the same figure.
     */
    public int years() {
        return LifespanPillRules.longevityYears(tier());
    }

    /**
     * Passes possibly null data straight to LifespanPillRules together with this pill's tier; a
     * null result means no refusal.
     */
    @Override
    protected @Nullable LifespanPillRules.Refusal refusal(@Nullable CultivationData data) {
        return LifespanPillRules.longevityRefusal(data, tier());
    }

    @Override
    protected boolean apply(ServerPlayer player, CultivationData data, ItemStack stack) {
        Component name = stack.m_41786_();
        // tryApplyLongevityPill both checks the dose limit and records the dose, so a false result
        // is reported as a full tolerance and nothing else changes.
        if (!data.tryApplyLongevityPill(tier())) {
            refuse(player, LifespanPillRules.Refusal.TOLERANCE_FULL, stack);
            return false;
        }
        // The message arguments are the pill name, the years added, the cap read after the dose
        // was applied, and the new dose count for this tier; it goes to the action bar.
        player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.longevity_pill.consumed",
                                name, years(), LifespanHelper.lifespanCap(data), data.getLongevityPillDoses(tier()))
                        .m_130940_(ChatFormatting.GREEN),
                true);
        // The immortal tier gets a larger burst of a different particle, 40 particles at pitch
        // 0.8, while every other tier gets 16 particles at pitch 1.2.
        if (tier() == PillTier.IMMORTAL) {
            burst(player, ParticleTypes.f_123767_, 40, SoundEvents.f_12275_, 0.8f, 0.8f);
        } else {
            burst(player, ParticleTypes.f_123748_, 16, SoundEvents.f_12275_, 0.6f, 1.2f);
        }
        return true;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                                @NotNull TooltipFlag flag) {
        addTierLine(tooltip); // 第一行：品阶
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.longevity_pill.effect", years())));
        // Shows the local dose count against a fixed limit of 5.
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.pill.tolerance", liveDoseCount(), 5)));
        // On a dedicated server this call returns null, so the lifespan line is left out; when
        // present, snapshot index 2 fills the first placeholder and index 0 fills the second.
        int[] snapshot = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> ClientPillTooltipHooks::localLifespanSnapshot);
        if (snapshot != null) {
            tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                    "tooltip.teldavo_cultivation.lifespan_pill.current_cap", snapshot[2], snapshot[0])));
        }
        addHint(tooltip);
    }

    private int liveDoseCount() {
        Integer doses = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientPillTooltipHooks.localLongevityPillDoses(tier()));
        // A null count (not on the client) and a negative count both read as 0.
        return doses == null ? 0 : Math.max(0, doses);
    }
}
