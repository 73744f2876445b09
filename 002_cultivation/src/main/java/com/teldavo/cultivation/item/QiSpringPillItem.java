/*
 * Defines a pill item bound to fixed Qi regeneration rates for its tier, and turns whichever tiers
 * are active into one per-second Qi recovery amount. Consuming a pill on the server adds one
 * minute to that tier's Qi Spring duration in CultivationData, syncs the capability to the client
 * and reports the remaining time. The static helpers then sum the rates of all active tiers
 * against max Qi. The rate tables are indexed by PillTier ordinal and feed the constructor check,
 * the tooltip and the recovery sum, so those three use the same numbers.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Per-tier Qi regeneration pill. Each active tier recovers a percentage of max Qi plus a flat amount per second: 1% + 1, 2% + 10, 3% + 100, 4% + 1000, 5% + 10000. */
public class QiSpringPillItem extends PillItem {
    /** One minute = 1200 game ticks. */
    public static final long DURATION_TICKS = 20L * 60L;
    /**
     * Indexed by PillTier.ordinal(); a tier whose ordinal is 5 or more makes the static lookups
     * throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] CANONICAL_PERCENT = {1, 2, 3, 4, 5};
    private static final int[] CANONICAL_FLAT = {1, 10, 100, 1000, 10_000};

    private final int percentPerSecond;
    private final int flatPerSecond;

    /**
     * Rejects any rates that differ from the table entries for the tier, so a registered pill
     * cannot disagree with the recovery math; a null tier accepts only 0 and 0.
     */
    public QiSpringPillItem(Properties properties, PillTier tier, int percentPerSecond, int flatPerSecond) {
        super(properties, tier, 0);
        int expectedPercent = percentPerSecond(tier);
        int expectedFlat = flatPerSecond(tier);
        if (percentPerSecond != expectedPercent || flatPerSecond != expectedFlat) {
            throw new IllegalArgumentException(
                "Qi Spring values for " + tier + " must be " + expectedPercent + "% + " + expectedFlat);
        }
        this.percentPerSecond = percentPerSecond;
        this.flatPerSecond = flatPerSecond;
    }

    public int percentPerSecond() {
        return percentPerSecond;
    }

    public int flatPerSecond() {
        return flatPerSecond;
    }

    /**
     * Null yields 0; otherwise the table entry at the tier's ordinal, e.g. the third constant
     * gives 3.
     */
    public static int percentPerSecond(PillTier tier) {
        return tier == null ? 0 : CANONICAL_PERCENT[tier.ordinal()];
    }

    public static int flatPerSecond(PillTier tier) {
        return tier == null ? 0 : CANONICAL_FLAT[tier.ordinal()];
    }

    @NotNull
    @Override
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // All work happens only when f_46443_ is false and the user is a ServerPlayer; every other
        // case returns the stack unchanged.
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // Without cultivation data the pill is not consumed and no message or sound is
            // produced.
            if (data == null) {
                return stack;
            }
            // addQiSpringDuration returns the tier's remaining duration after adding one minute,
            // and that value feeds the message. The sync comes after the change so the client sees
            // the new timer.
            long remaining = data.addQiSpringDuration(tier(), DURATION_TICKS);
            CapabilityEvents.syncToClient(player);
            // Rounds ticks up to whole seconds: 1200 gives 60, and 1201 gives 60 + 1 = 61.
            long seconds = remaining / 20L + (remaining % 20L == 0L ? 0L : 1L);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.pill.qi_spring.consumed",
                    stack.m_41786_(), seconds).m_130940_(ChatFormatting.AQUA), true);
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.5F, 1.5F);
            // The stack goes through m_41774_(1) only when the f_35937_ flag is false.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            return stack;
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id()).m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
            "tooltip.teldavo_cultivation.pill.qi_spring.effect", percentPerSecond, flatPerSecond)));
        tooltip.add(TooltipUtils.effectLine(
            Component.m_237115_("tooltip.teldavo_cultivation.pill.qi_spring.stack")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
            Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }

    /** Sums every distinct active regeneration tier independently. */
    public static long recoveryForActiveTiers(CultivationData data, long maxQi) {
        if (data == null) {
            return 0L;
        }
        // Checks the ordinal range before indexing values(), so an out-of-range ordinal makes the
        // predicate return false instead of throwing.
        return recoveryForTierActivity(ordinal -> ordinal >= 0
            && ordinal < PillTier.values().length
            && data.hasActiveQiSpringTier(PillTier.values()[ordinal]), maxQi);
    }

    /**
     * Sums the percents and flats of every tier the predicate accepts, kept separate. With the
     * first and third tiers active, that gives 1 + 3 = 4 percent and 1 + 100 = 101 flat. If no
     * tier is active, both sums stay 0 and the result is 0.
     */
    public static long recoveryForTierActivity(IntPredicate activeTierOrdinal, long maxQi) {
        if (activeTierOrdinal == null) {
            return 0L;
        }
        int percent = 0;
        long flat = 0L;
        for (PillTier tier : PillTier.values()) {
            if (!activeTierOrdinal.test(tier.ordinal())) {
                continue;
            }
            percent += percentPerSecond(tier);
            flat = saturatedAdd(flat, flatPerSecond(tier));
        }
        // Negative max Qi is treated as 0, which leaves only the flat part.
        long safeMaxQi = Math.max(0L, maxQi);
        // Splits maxQi into hundreds and a remainder so maxQi * percent never has to be formed,
        // while still flooring the whole product: 12345 at 4% is 123*4 + 45*4/100 = 492 + 1 = 493.
        long percentRecovery = (safeMaxQi / 100L) * percent + (safeMaxQi % 100L) * percent / 100L;
        return saturatedAdd(percentRecovery, flat);
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping; a non-positive right is ignored and left is
     * raised to at least 0.
     */
    private static long saturatedAdd(long left, long right) {
        if (right <= 0L) {
            return Math.max(0L, left);
        }
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
