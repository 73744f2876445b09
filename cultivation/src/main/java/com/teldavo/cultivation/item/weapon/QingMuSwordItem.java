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
 * Qing Mu (green wood) sword: the wood spirit sword. Every hit poisons the target; the poison's
 * level rises with the tier (LOW gives Poison I, the fifth tier Poison V) and lasts ten seconds.
 */
public class QingMuSwordItem extends SpiritSwordItem {
    /** How long the on-hit poison lasts, in seconds. */
    public static final int POISON_SECONDS = 10;
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

    public QingMuSwordItem(ItemTier tier) {
        super(tier, QiElement.WOOD, ArtifactTierScaling.matureAttack(tier), ArtifactTierScaling.matureSpellBonus(tier));
    }

    /** Poison amplifier of this tier: 0 (Poison I) at LOW, one more per tier. */
    public int poisonAmplifier() {
        return Math.min(tier().ordinal(), ROMAN.length - 1);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, POISON_SECONDS * 20, poisonAmplifier()), attacker);
        return true;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.weapon.on_hit.poison",
                ROMAN[poisonAmplifier()], POISON_SECONDS)));
    }
}
