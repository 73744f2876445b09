package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The divine stride pill: grants Divine Stride (swift movement); its strength follows the pill's tier. Eaten, it gives
 * what MaidConsumables gives a maid: Speed (3,600, 9,600, 12,000, 36,000 or 36,000 ticks by tier; amplifier the tier,
 * at most 3), Jump Boost for the two lowest tiers, and Divine Stride of the tier, for the same time.
 */
public class DivineStridePillItem extends Item {
    private final PillTier tier;

    public DivineStridePillItem(Item.Properties properties, PillTier tier) {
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

    /** Eaten: the tier's stride effects on the server; one pill is used up unless the eater is in creative. */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (!level.f_46443_) {
            int index = tier.ordinal();
            int duration = new int[] {3600, 9600, 12000, 36000, 36000}[index];
            user.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, index < 2 ? index : 3));
            if (index < 2) user.m_7292_(new MobEffectInstance(MobEffects.f_19603_, duration, index));
            user.m_7292_(new MobEffectInstance(ModEffects.DIVINE_STRIDE.get(), duration, index));
        }
        if (!(user instanceof Player player && player.m_150110_().f_35937_)) stack.m_41774_(1);
        return stack;
    }
}
