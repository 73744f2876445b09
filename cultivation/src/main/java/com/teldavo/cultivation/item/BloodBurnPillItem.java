package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The blood-burning pill: burns the eater's blood for spell power. Eating one gives the Blood
 * Burn effect for {@link #DURATION_TICKS} ticks at the pill's tier (amplifier = tier ordinal);
 * while it lasts the bearer's spells deal {@link #BONUS_PER_LEVEL} more per effect level.
 */
public class BloodBurnPillItem extends Item {
    public static final int DURATION_TICKS = 600;
    public static final double BONUS_PER_LEVEL = 0.10D;

    private final PillTier tier;

    public BloodBurnPillItem(Item.Properties properties, PillTier tier) {
        super(properties);
        this.tier = tier == null ? PillTier.values()[0] : tier;
    }

    public PillTier tier() {
        return tier;
    }

    /** Eaten like the other pills (20 ticks). */
    @Override
    public int m_8105_(ItemStack stack) {
        return 20;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** Eaten: Blood Burn of this tier on the server; one pill is used up unless the eater is in creative. */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (!level.f_46443_) applyToLiving(user, tier);
        if (!(user instanceof Player player && player.m_150110_().f_35937_)) stack.m_41774_(1);
        return stack;
    }

    /** Gives the Blood Burn effect of this tier; false when nothing was applied. */
    public static boolean applyToLiving(LivingEntity entity, PillTier tier) {
        if (entity == null || tier == null) return false;
        return entity.m_7292_(new MobEffectInstance(ModEffects.BLOOD_BURN.get(), DURATION_TICKS, tier.ordinal()));
    }

    /** 1 without Blood Burn; 1 + 10% per effect level while it lasts. */
    public static double spellDamageMultiplier(LivingEntity entity) {
        if (entity == null || !entity.m_21023_(ModEffects.BLOOD_BURN.get())) return 1.0D;
        MobEffectInstance effect = entity.m_21124_(ModEffects.BLOOD_BURN.get());
        int level = effect == null ? 0 : effect.m_19564_();
        return 1.0D + BONUS_PER_LEVEL * (level + 1);
    }
}
