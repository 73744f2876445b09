/*
 * Implements the youth pill, which lowers a player's bone age while leaving chronological age
 * untouched. refusal passes the eligibility check to LifespanPillRules.youthRefusal. apply
 * rewrites bone age with the rule's rejuvenated value for this pill's tier, then sends a green
 * status message and a particle-and-sound burst, with a larger burst for tiers that reset to the
 * floor. The tooltip follows the same reset-or-years split as apply.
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

/**
 * 返老还童丹：回退骨龄，不改变真实年龄。详见 {@link LifespanPillRules}。
 */
public class YouthPillItem extends LifespanPillItem {

    public YouthPillItem(Item.Properties properties, PillTier tier) {
        super(properties, tier);
    }

    @Override
    @Nullable
    protected LifespanPillRules.Refusal refusal(@Nullable CultivationData data) {
        return LifespanPillRules.youthRefusal(data);
    }

    @Override
    protected boolean apply(ServerPlayer player, CultivationData cd, ItemStack stack) {
        Component pillName = stack.m_41786_();
        int oldBone = LifespanHelper.displayBoneAge(cd);
        // oldBone is read before the bone age is changed, because the "used" message reports
        // oldBone - newBone as the years gained.
        cd.setBoneAge(LifespanPillRules.rejuvenatedBoneAge(cd.getBoneAge(), tier()));
        int newBone = LifespanHelper.displayBoneAge(cd);
        // Chronological age is clamped at zero and floored for display, so 23.7 shows as 23 and a
        // negative value shows as 0.
        int real = (int) Math.floor(Math.max(0.0, cd.getChronologicalAge()));
        // Floor-resetting tiers send the reset message, which has no years-gained count, and a
        // 40-particle burst. Other tiers fall through to the 18-particle one.
        if (LifespanPillRules.resetsToFloor(tier())) {
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.youth_pill.reset",
                    pillName, newBone, real).m_130940_(ChatFormatting.GREEN), true);
            burst(player, ParticleTypes.f_123767_, 40, SoundEvents.f_276532_, 1.0F, 1.2F);
            return true;
        }
        // For example, with an old bone age of 60 and a new one of 50, the message shows 10 years
        // gained, then 50, then the real age.
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.youth_pill.used",
                pillName, oldBone - newBone, newBone, real).m_130940_(ChatFormatting.GREEN), true);
        burst(player, ParticleTypes.f_276452_, 18, SoundEvents.f_144243_, 1.0F, 1.1F);
        return true;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        addTierLine(tooltip);
        // Uses the same tier test as apply, so the tooltip promises what the pill actually does.
        if (LifespanPillRules.resetsToFloor(tier())) {
            tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                    "tooltip.teldavo_cultivation.youth_pill.reset", 17)));
        } else {
            tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                    "tooltip.teldavo_cultivation.youth_pill", LifespanPillRules.youthYears(tier()),
                    17)));
        }
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.lifespan_pill.no_tolerance")));
        // DistExecutor returns null off the client, so the current-age line appears only
        // client-side, filled with the two snapshot values.
        int[] snap = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> ClientPillTooltipHooks::localLifespanSnapshot);
        if (snap != null) {
            tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                    "tooltip.teldavo_cultivation.lifespan_pill.current_age", snap[0], snap[1])));
        }
        addHint(tooltip);
    }
}
