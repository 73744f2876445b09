/*
 * Base pill item with a one-second eating action that restores qi to the server player who takes
 * it. The stored qi amount is passed through PillEffectSpecs before use, and a negative effective
 * amount means refill to full. Both the consume path and the tooltip use that effective amount, so
 * the tooltip matches what a pill actually grants. The pill's tier supplies the display colour and
 * the tier line in the tooltip.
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
 * 丹药基类。
 * 使用 {@value #USE_TICKS} 刻（1 秒）的"吞服"动作，回复 [qiAmount] 点真元。
 */
public class PillItem extends Item implements TieredPill {

    private static final int USE_TICKS = 20; // 1 秒

    private final PillTier tier;
    /**
     * This is the base value only; PillEffectSpecs.qiAmount may change it at consume time and in
     * the tooltip.
     */
    private final int qiAmount; // 负数 = 补满

    public PillItem(Properties props, PillTier tier, int qiAmount) {
        super(props);
        this.tier = tier;
        this.qiAmount = qiAmount;
    }

    @Override
    public PillTier tier() {
        return tier;
    }

    public int qiAmount() {
        return qiAmount;
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    @NotNull
    public UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
            @NotNull InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
            @NotNull LivingEntity user) {
        // Qi is restored only on the server, and only for a ServerPlayer.
        if (!level.f_46443_ && user instanceof ServerPlayer sp) {
            int effectiveQiAmount = PillEffectSpecs.qiAmount(this, qiAmount);
            // For a refill, the gap between maximum and current qi is computed, clamped at zero.
            // For example, max 500 and current 320 gives 180, and current 520 gives 0.
            long baseRecovery = effectiveQiAmount < 0
                    ? Math.max(0L, EquipmentQiRestorationHelper.maxQi(sp)
                            - EquipmentQiRestorationHelper.currentQi(sp))
                    : effectiveQiAmount;
            // The message shows the amount restore reports as gained, which can differ from the
            // requested baseRecovery.
            long gained = EquipmentQiRestorationHelper.restore(sp, baseRecovery);
            sp.m_5661_(
                    Component.m_237110_("message.teldavo_cultivation.pill.consumed", gained, tier.displayName()),
                    true);
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        // Removing one pill from the stack runs on both sides for any player, and is skipped in
        // creative mode.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        // The name is copied before styling, so the tier colour is applied to a fresh component.
        return Component.m_237115_(m_5671_(stack)).m_6881_().m_130940_(tier.color());
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier.id()).m_130940_(tier.color()));
        TooltipUtils.addBlank(tooltip);

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // Uses the same effective amount as the consume path, so the tooltip reads refill-full
        // exactly when consuming would refill.
        int effectiveQiAmount = PillEffectSpecs.qiAmount(this, qiAmount);
        Component line = effectiveQiAmount < 0 ? Component.m_237115_("tooltip.teldavo_cultivation.pill.refill_full")
                : Component.m_237110_("tooltip.teldavo_cultivation.pill.qi_gain", effectiveQiAmount);
        tooltip.add(TooltipUtils.positiveLine(line));

        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
