/*
 * Pill item that adds cultivation progress to the player's CultivationCapability data, using the
 * amount that PillEffectSpecs.qiAmount resolves from this item and its qiAmount(). On the server
 * side it updates progress, syncs the capability to the client, sends a message with the amount
 * actually gained and plays a sound. The stack is then shrunk for players whose f_35937_ is false.
 * The tooltip calls the same resolver, so it shows the amount the use path applies.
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

/** Pill that directly adds cultivation progress points. */
public class CultivationPillItem extends PillItem {

    public CultivationPillItem(Item.Properties props, PillTier tier, int cultivationAmount) {
        super(props, tier, cultivationAmount);
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                             @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                long before = data.getCultivationProgress();
                // A negative resolved amount means fill to getMaxCultivation(); zero or any
                // positive amount is added to the current progress.
                int effectiveAmount = PillEffectSpecs.qiAmount(this, qiAmount());
                if (effectiveAmount < 0) {
                    data.setCultivationProgress(data.getMaxCultivation());
                } else {
                    data.setCultivationProgress(before + effectiveAmount);
                }
                // The gain is read back from the stored value, not taken from effectiveAmount. For
                // example, with progress 900 and getMaxCultivation() 1000, the fill case reports
                // 100 if the setter keeps the value it is given.
                long gained = data.getCultivationProgress() - before;
                // The sync comes after the change so the client receives the updated progress.
                CapabilityEvents.syncToClient(player);
                player.m_5661_(
                        Component.m_237110_("message.teldavo_cultivation.cultivation_pill.consumed",
                                gained,
                                tier().displayName()),
                        true);
            });
            // If the capability is absent, ifPresent skips the update and message, but the sound
            // still plays.
            level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.25f);
        }
        // This shrink runs on both sides for any Player whose f_35937_ is false.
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
        // The amount is resolved exactly as in the use path: a negative value shows the
        // fill-to-full line, and any other value shows the numeric gain.
        int effectiveAmount = PillEffectSpecs.qiAmount(this, qiAmount());
        Component line = effectiveAmount < 0
                ? Component.m_237115_("tooltip.teldavo_cultivation.cultivation_pill.fill_full")
                : Component.m_237110_("tooltip.teldavo_cultivation.cultivation_pill.gain", effectiveAmount);
        tooltip.add(TooltipUtils.positiveLine(line));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
