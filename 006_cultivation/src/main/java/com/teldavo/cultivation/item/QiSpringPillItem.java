/*
 * Applies a timed Qi-recovery effect when the pill is consumed and works out how much Qi is
 * recovered each second from the active pill tiers. Consuming the pill on the server adds
 * DURATION_TICKS for this pill's tier to the player's CultivationData. It then syncs that data to
 * the client, tells the player the resulting time in seconds and plays a sound.
 * recoveryForActiveTiers and recoveryForTierActivity sum the per-mille and flat rates of every
 * active tier into one per-second amount. That amount never goes below 0 or above Long.MAX_VALUE.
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

public class QiSpringPillItem extends PillItem {
    /** 1 分钟，以服务端 tick 计。 */
    public static final long DURATION_TICKS = 1200L;
    /**
     * Indexed by PillTier ordinal, as is CANONICAL_FLAT, so any tier ordinal used must have an
     * entry in both arrays. Values are per mille: index 2 holds 3‰, which percentPerSecond turns
     * into 0.3 percent.
     */
    private static final int[] CANONICAL_PER_MILLE = {1, 2, 3, 4, 5};
    private static final int[] CANONICAL_FLAT = {1, 3, 8, 20, 40};

    private final double percentPerSecond;
    private final int flatPerSecond;

    /**
     * The base PillItem gets 0 as its third argument. Both rates are looked up once from the tier
     * and kept for the tooltip.
     */
    public QiSpringPillItem(Properties properties, PillTier tier) {
        super(properties, tier, 0);
        this.percentPerSecond = percentPerSecond(tier);
        this.flatPerSecond = flatPerSecond(tier);
    }

    public double percentPerSecond() {
        return percentPerSecond;
    }

    public int flatPerSecond() {
        return flatPerSecond;
    }

    /**
     * A null tier yields 0.0 instead of indexing the array.
     */
    public static double percentPerSecond(PillTier tier) {
        return tier == null ? 0.0D : CANONICAL_PER_MILLE[tier.ordinal()] / 10.0D;
    }

    public static int flatPerSecond(PillTier tier) {
        return tier == null ? 0 : CANONICAL_FLAT[tier.ordinal()];
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        // The stack comes back untouched unless level.f_46443_ is false and the user is a
        // ServerPlayer. It also comes back untouched, so the pill is not used up, when the player
        // has no cultivation data.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return stack;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return stack;
        }

        long extended = data.addQiSpringDuration(tier(), DURATION_TICKS);
        CapabilityEvents.syncToClient(player);
        // The returned tick count is rounded up to whole seconds, so 1210 ticks gives 60 + 1 = 61
        // seconds.
        long seconds = extended / 20L + (extended % 20L == 0L ? 0L : 1L);
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.pill.qi_spring.consumed",
                stack.m_41786_(),
                seconds
        ).m_130940_(ChatFormatting.AQUA), true);

        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.5f);

        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id())
                .m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.pill.qi_spring.effect",
                percentPerSecond,
                flatPerSecond)));
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.pill.qi_spring.stack")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.pill.hint")));
    }

    /**
     * Wraps the data as a predicate. Ordinals outside PillTier.values() count as inactive, and
     * null data means no recovery.
     */
    public static long recoveryForActiveTiers(CultivationData data, long maxQi) {
        if (data == null) {
            return 0L;
        }
        return recoveryForTierActivity(ordinal -> {
            PillTier[] tiers = PillTier.values();
            return ordinal >= 0 && ordinal < tiers.length && data.hasActiveQiSpringTier(tiers[ordinal]);
        }, maxQi);
    }

    public static long recoveryForTierActivity(IntPredicate activeTierOrdinal, long maxQi) {
        if (activeTierOrdinal == null) {
            return 0L;
        }
        // The rates of all active tiers stack. For example, active ordinals 0 and 2 give 1 + 3 =
        // 4‰ and 1 + 8 = 9 flat.
        int perMille = 0;
        long flat = 0L;
        for (PillTier tier : PillTier.values()) {
            if (activeTierOrdinal.test(tier.ordinal())) {
                perMille += CANONICAL_PER_MILLE[tier.ordinal()];
                flat = saturatedAdd(flat, flatPerSecond(tier));
            }
        }
        long safeMaxQi = Math.max(0L, maxQi);
        // 千分比分段计算，避免 maxQi * perMille 溢出
        long percentRecovery = safeMaxQi / 1000L * perMille + safeMaxQi % 1000L * perMille / 1000L;
        return saturatedAdd(percentRecovery, flat);
    }

    /**
     * Adds without wrapping: a sum past Long.MAX_VALUE stops there. If right is zero or negative
     * it is ignored, and a negative left becomes 0.
     */
    private static long saturatedAdd(long left, long right) {
        if (right <= 0L) {
            return Math.max(0L, left);
        }
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
