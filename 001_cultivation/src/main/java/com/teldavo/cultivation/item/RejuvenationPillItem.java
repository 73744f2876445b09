/*
 * Pill that, when consumed on the server, heals the player by an amount PillEffectSpecs derives
 * from this item, its tier and the player's max health. It may then add regeneration and
 * absorption effects, whose lengths and levels also come from PillEffectSpecs. It plays a sound,
 * reports the health actually restored, and removes one pill unless the player's
 * m_150110_().f_35937_ flag is set. The tooltip reads the same PillEffectSpecs values, so the
 * effects it lists follow the tier.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 还阳丹：恢复气血，部分品阶可恢复满血并附带额外增益。
 */
public class RejuvenationPillItem extends PillItem {

    public RejuvenationPillItem(Item.Properties props, PillTier tier) {
        super(props, tier, 0);
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            // The player's max health (m_21233_) is an input here, while the tooltip below calls
            // the same method with 0.0F.
            float healAmount = PillEffectSpecs.rejuvenationHeal(this, tier(), player.m_21233_());
            float beforeHp = player.m_21223_();
            player.m_5634_(healAmount);
            // Measured as the change in current health rather than taken from healAmount, because
            // healing stops at max health: at 18 of 20 with healAmount 8, actualHealed is 2.
            float actualHealed = player.m_21223_() - beforeHp;

            int regenTicks = PillEffectSpecs.regenerationTicks(this, tier());
            // Each bonus effect is added only for a positive tick count, so a tier that gets 0
            // from PillEffectSpecs receives only the heal.
            if (regenTicks > 0) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, regenTicks,
                        PillEffectSpecs.regenerationAmplifier(this, tier())));
            }
            int absorptionTicks = PillEffectSpecs.absorptionTicks(this, tier());
            if (absorptionTicks > 0) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, absorptionTicks,
                        PillEffectSpecs.absorptionAmplifier(this, tier())));
            }

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.4F, 1.6F);
            // The healed figure is cast to int, which truncates it: 3.7 restored is shown as 3.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.pill.rejuvenation.consumed",
                    tier().displayName(), (int) actualHealed)
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        // This sits outside the server check, so the pill is removed on both sides. Any Player
        // without the m_150110_().f_35937_ flag loses one, while a user that is not a Player keeps
        // the stack.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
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
        // Tiers flagged by rejuvenationHealFull show a fixed line; the others show a number.
        if (PillEffectSpecs.rejuvenationHealFull(this, tier())) {
            tooltip.add(TooltipUtils.positiveLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.pill.rejuvenation.heal_full")));
        } else {
            // Called with 0.0F as max health because no player is at hand in a tooltip, then
            // rounded: a spec of 6.5 shows as 7.
            int healAmount = Math.round(PillEffectSpecs.rejuvenationHeal(this, tier(), 0.0F));
            tooltip.add(TooltipUtils.positiveLine(
                    Component.m_237110_("tooltip.teldavo_cultivation.pill.rejuvenation.heal_amount",
                            healAmount)));
        }
        // One shared line covers both bonus effects and appears if either of them has a positive
        // duration.
        if (PillEffectSpecs.regenerationTicks(this, tier()) > 0
                || PillEffectSpecs.absorptionTicks(this, tier()) > 0) {
            tooltip.add(TooltipUtils.effectLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.pill.rejuvenation.supreme_buff")));
        }
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
