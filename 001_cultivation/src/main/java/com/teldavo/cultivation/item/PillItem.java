/*
 * Implements the general pill: holding right-click eats it, and on completion the pill's qi value,
 * passed through PillEffectSpecs, is added to the player's cultivation data and synced to the
 * client. Each instance carries a PillTier that colours its name and the first tooltip line. The
 * same PillEffectSpecs lookup drives both settlement and tooltip, so a negative result means a
 * full refill in both. LifeCreationPillItem reuses tier() and the name colouring while replacing
 * use and tooltip.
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
 * 通用丹药物品。
 *
 * <p>右键长按吞服，{@code m_8105_} = 20 tick（1 秒）。
 *
 * <p>结算：{@link #m_5922_} 中根据丹药的 qi 数值增加灵力。
 */
public class PillItem extends Item {

    /** 长按吞服时长（tick）。 */
    private static final int USE_TICKS = 20;

    /**
     * Read by tier(), the name colour in m_7626_ and the first tooltip line.
     */
    private final PillTier tier;
    /**
     * Base qi handed to PillEffectSpecs.qiAmount, which decides the effective value. A negative
     * effective value means refill to max.
     */
    private final int qiAmount;

    public PillItem(Properties props, PillTier tier, int qiAmount) {
        super(props);
        this.tier = tier;
        this.qiAmount = qiAmount;
    }

    public PillTier tier() { return tier; }
    public int qiAmount() { return qiAmount; }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                          @NotNull Player player,
                                                          @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack,
                                              @NotNull Level level,
                                              @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                // Looked up on every finished use, so the effect follows whatever PillEffectSpecs
                // returns at that moment.
                int effectiveQiAmount = PillEffectSpecs.qiAmount(this, qiAmount);
                int gained;
                if (effectiveQiAmount < 0) {
                    // 负值表示灵力恢复至满
                    long required = data.getMaxQi() - data.getCurrentQi();
                    gained = (int) Math.min(Integer.MAX_VALUE, required);
                    data.setCurrentQi(data.getMaxQi());
                } else {
                    // Gained is measured from the stored value afterward, not from
                    // effectiveQiAmount. If setCurrentQi caps at max (current 90, max 100, pill
                    // 50), the message reports 10.
                    long beforeQi = data.getCurrentQi();
                    data.setCurrentQi(beforeQi + effectiveQiAmount);
                    gained = (int) Math.min(Integer.MAX_VALUE, data.getCurrentQi() - beforeQi);
                }
                // Sync follows the change so the client shows the new qi. It happens inside
                // ifPresent, so a missing capability sends nothing.
                CapabilityEvents.syncToClient(player);
                player.m_5661_(
                        Component.m_237110_("message.teldavo_cultivation.pill.consumed", gained, tier.displayName()),
                        true
                );
            });
            // The sound plays on the server even when the capability is absent and no qi changed.
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.4F);
        }

        // This block is not gated by f_46443_, so it runs on both sides. It skips any Player whose
        // m_150110_().f_35937_ is set, and non-player users keep the stack.
        if (user instanceof Player player && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The name comes from the m_5671_ key and is styled with the tier colour, so every pill's
        // name shows its tier.
        return Component.m_237115_(m_5671_(stack))
                .m_6881_()
                .m_130940_(tier.color());
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier.id()).m_130940_(tier.color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        Component line;
        // Uses the same lookup as m_5922_, so the tooltip figure matches what eating grants before
        // any cap.
        int effectiveQiAmount = PillEffectSpecs.qiAmount(this, qiAmount);
        if (effectiveQiAmount < 0) {
            // 负值表示灵力恢复至满
            line = Component.m_237115_("tooltip.teldavo_cultivation.pill.refill_full");
        } else {
            // Shows the raw effective amount, e.g. 50, even when a player near max would gain
            // less.
            line = Component.m_237110_("tooltip.teldavo_cultivation.pill.qi_gain", effectiveQiAmount);
        }
        tooltip.add(TooltipUtils.positiveLine(line));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
