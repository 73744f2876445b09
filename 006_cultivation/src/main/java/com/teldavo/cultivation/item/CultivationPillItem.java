/*
 * A pill that applies a cultivation-food grant to whoever consumes it. The amount is always
 * PillEffectSpecs.qiAmount of this item and the base qiAmount from PillItem, so the use path and
 * the tooltip report the same figure. A ServerPlayer user gets the grant, a client sync, a message
 * and a sound. A MowuEntity user gets the grant and a refresh. The static helper and the tooltip
 * both read a negative amount as filling to full.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.entity.MowuEntity;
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
 * 修为丹：直接填充修为储备。
 */
public class CultivationPillItem extends PillItem {

    public CultivationPillItem(Properties props, PillTier tier, int cultivationAmount) {
        super(props, tier, cultivationAmount);
    }

    /**
     * Two branches run only when level.f_46443_ is false, each chosen by the user's type. A player
     * stack decrement then runs without that check. The same stack is shrunk in place and
     * returned.
     */
    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                                      @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer sp) {
            // If the capability is absent nothing is granted, but the sound below still plays and
            // the player's stack is still shrunk.
            CultivationCapability.get(sp).ifPresent(data -> {
                int amount = PillEffectSpecs.qiAmount(this, qiAmount());
                // The message shows gained, the value grantCultivationFood reports, rather than
                // the requested amount. The sync follows the change so the client receives the
                // updated data.
                long gained = data.grantCultivationFood(amount);
                CapabilityEvents.syncToClient(sp);
                sp.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.cultivation_pill.consumed",
                        gained, tier().displayName()), true);
            });
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.25F);
        }
        // A MowuEntity always loses one item here, with no ability check, and refresh(false) runs
        // only after the grant.
        if (!level.f_46443_ && user instanceof MowuEntity monster) {
            monster.data().grantCultivationFood(PillEffectSpecs.qiAmount(this, qiAmount()));
            monster.refresh(false);
            stack.m_41774_(1);
        }
        // Players lose one pill on both sides of the f_46443_ check unless their
        // m_150110_().f_35937_ flag is set.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Clamps maximum to at least 0 and current into 0..maximum, then adds the amount without
     * passing the maximum. A negative amount means fill to maximum. For example, current 80,
     * maximum 100 and amount 50 give room 20 and a result of 100. A current of 150 is clamped to
     * 100 first, so the result stays 100. An amount of -1 returns 100.
     */
    public static long progressAfterConsumption(long current, long maximum, int effectiveAmount) {
        long safeMaximum = Math.max(0L, maximum);
        long safeCurrent = Math.max(0L, Math.min(current, safeMaximum));
        if (effectiveAmount < 0) {
            return safeMaximum;
        }
        long room = safeMaximum - safeCurrent;
        return safeCurrent + Math.min(room, Math.max(0L, effectiveAmount));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id())
                .m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // Uses the same qiAmount call as the use path, so the shown gain matches what is granted.
        // A negative value shows the fill-full line instead of a number.
        int effectiveAmount = PillEffectSpecs.qiAmount(this, qiAmount());
        Component statLine = effectiveAmount < 0
                ? Component.m_237115_("tooltip.teldavo_cultivation.cultivation_pill.fill_full")
                : Component.m_237110_("tooltip.teldavo_cultivation.cultivation_pill.gain",
                        effectiveAmount);
        tooltip.add(TooltipUtils.positiveLine(statLine));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.cultivation_food.limits")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
