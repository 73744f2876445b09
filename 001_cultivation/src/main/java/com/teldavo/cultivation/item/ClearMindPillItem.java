/*
 * Pill item whose use clears harmful mob effects from a ServerPlayer and, at higher tiers, adds a
 * lasting CLEAR_MIND effect. The strength comes from the ordinal of the PillTier given to the
 * constructor. The use override first collects and removes harmful effects, then adds the timed
 * buff, plays a sound and sends a message with the removal count, and last shrinks the stack. The
 * tooltip override repeats the same ordinal thresholds, so changing a tier rule in one method
 * means changing it in the other.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 清心散 - Pill whose effect scales with the pill's PillTier.
 */
public class ClearMindPillItem extends PillItem {

    public ClearMindPillItem(Item.Properties props, PillTier tier) {
        // The third argument is 0 because this pill reads only tier(), never qiAmount().
        super(props, tier, 0);
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                             @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            int tierIndex = tier().ordinal();

            int removed = 0;
            // Effect types are gathered into a separate list first so that m_21195_ is not called
            // while the loop over m_21220_() is still walking that collection.
            List<MobEffect> harmful = new ArrayList<>();
            for (MobEffectInstance inst : player.m_21220_()) {
                if (inst.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                    harmful.add(inst.m_19544_());
                }
            }

            if (!harmful.isEmpty()) {
                // Ordinal 0 removes one harmful effect picked at a random index below
                // harmful.size(), so with three harmful effects removed becomes 1. Every higher
                // ordinal removes them all and reports the full count. With no harmful effects,
                // removed stays 0.
                if (tierIndex == 0) {
                    MobEffect chosen = harmful.get(player.m_217043_().m_188503_(harmful.size()));
                    player.m_21195_(chosen);
                    removed = 1;
                } else {
                    for (MobEffect effect : harmful) {
                        player.m_21195_(effect);
                    }
                    removed = harmful.size();
                }
            }

            // At 20 ticks per second, ordinal 2 gives 1200 ticks and ordinal 3 gives 3600. Ordinal
            // 4 uses Integer.MAX_VALUE so the buff practically never ends, and ordinals 0 and 1
            // fall to the default of 0.
            int durationTicks = switch (tierIndex) {
                case 2 -> 20 * 60;          // 1 min
                case 3 -> 20 * 60 * 3;      // 3 min
                case 4 -> Integer.MAX_VALUE; // permanent
                default -> 0;                // no lingering buff
            };

            // A zero duration skips m_7292_ rather than adding a zero-length effect.
            if (durationTicks > 0) {
                player.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(), durationTicks, 0));
            }

            // The sound and message fire even when nothing was cleansed, and the message then
            // reports 0.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7f, 1.5f);
            player.m_5661_(
                    Component.m_237110_("message.teldavo_cultivation.pill.clear_mind.consumed",
                            tier().displayName(),
                            removed).m_130940_(ChatFormatting.AQUA),
                    false);
        }
        // This shrink sits outside the server check, so it runs on both sides for any Player whose
        // f_35937_ is false. The same stack object is returned.
        if (user instanceof Player player && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id())
                .m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // This mirrors the use logic: ordinal 0 gets the random-cleanse line and every other
        // ordinal gets the cleanse-all line.
        String cleanseKey = tier().ordinal() == 0
                ? "tooltip.teldavo_cultivation.pill.clear_mind.cleanse_random"
                : "tooltip.teldavo_cultivation.pill.clear_mind.cleanse_all";
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_(cleanseKey)));
        int tierIndex = tier().ordinal();
        // The buff line appears only from ordinal 2 up, matching durationTicks. Minutes go in as
        // the text "1" or "3", and ordinal 4 passes the translated permanent string instead.
        if (tierIndex >= 2) {
            String dur = switch (tierIndex) {
                case 2 -> "1";
                case 3 -> "3";
                case 4 -> Component.m_237115_("tooltip.teldavo_cultivation.pill.clear_mind.permanent").getString();
                default -> "";
            };
            tooltip.add(TooltipUtils.effectLine(
                    Component.m_237110_("tooltip.teldavo_cultivation.pill.clear_mind.buff", dur)));
        }
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
