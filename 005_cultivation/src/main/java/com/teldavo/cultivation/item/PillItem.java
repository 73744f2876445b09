/*
 * A tiered pill that restores qi. Use first tries VoraciousGulp, otherwise starts a 20-tick eating
 * use. On completion, the server turns the base amount into an effective amount through
 * PillEffectSpecs, treats a negative value as refilling to maximum, restores through
 * EquipmentQiRestorationHelper and reports the qi actually gained. The tooltip runs the same
 * PillEffectSpecs call, so the stat it shows matches what a finished use restores.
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

public class PillItem extends Item implements TieredPill {

    private static final int USE_TICKS = 20;
    private final PillTier tier;
    /**
     * Base qi per pill; a negative value, after PillEffectSpecs adjusts it, means a full refill.
     */
    private final int qiAmount;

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
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        // VoraciousGulp may eat the pill instantly.
        var instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) return instant;
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            // The effective amount can differ from the stored field, so both finish and tooltip
            // read it from PillEffectSpecs.
            int effectiveQiAmount = PillEffectSpecs.qiAmount(this, qiAmount);
            // A negative amount means a full qi refill
            long baseRecovery = effectiveQiAmount < 0
                    ? Math.max(0L, EquipmentQiRestorationHelper.maxQi(player) - EquipmentQiRestorationHelper.currentQi(player))
                    : effectiveQiAmount;
            // The message reports what restore returns, not the requested amount, since the two
            // can differ.
            long gained = EquipmentQiRestorationHelper.restore(player, baseRecovery);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.pill.consumed",
                    gained, tier.displayName()), true);
            // The sound plays at the user's position with volume 0.5 and pitch 1.4.
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        // Runs on both sides for any player, unlike the effect, which is server-only; the pill is
        // kept when this ability flag is set.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        return Component.m_237115_(m_5671_(stack)).m_6881_().m_130940_(tier.color());
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier.id())
                .m_130940_(tier.color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        int effectiveQiAmount = PillEffectSpecs.qiAmount(this, qiAmount);
        // Negative effective amounts show the full-refill line instead of a number.
        Component stat = effectiveQiAmount < 0
                ? Component.m_237115_("tooltip.teldavo_cultivation.pill.refill_full")
                : Component.m_237110_("tooltip.teldavo_cultivation.pill.qi_gain", effectiveQiAmount);
        tooltip.add(TooltipUtils.positiveLine(stat));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
