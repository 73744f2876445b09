package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Han Bing (cold ice) sword: the ice spirit sword. Every hit freezes the target in place for
 * four seconds (a crippling slow), at every tier.
 */
public class HanBingSwordItem extends SpiritSwordItem {
    /** How long the on-hit freeze lasts, in seconds. */
    public static final int FREEZE_SECONDS = 4;
    /** Slowness amplifier strong enough to hold the target in place. */
    private static final int FREEZE_AMPLIFIER = 6;

    public HanBingSwordItem(ItemTier tier) {
        super(tier, QiElement.ICE, ArtifactTierScaling.matureAttack(tier), ArtifactTierScaling.matureSpellBonus(tier));
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, FREEZE_SECONDS * 20, FREEZE_AMPLIFIER), attacker);
        return true;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.on_hit.freeze",
                FREEZE_SECONDS)));
    }
}
