/*
 * Defines a trident item that deals extra melee damage while its wielder is in water and shows
 * usage and obtain lines in its tooltip. The nested WaterBonus listener receives each living-hurt
 * event and filters it, on the server, down to direct melee hits from a living attacker. It passes
 * the amount to meleeDamageWithWaterBonus, which applies WATER_DAMAGE_MULTIPLIER only when the
 * attacker's main-hand item is this trident.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CanglanTridentItem extends TridentItem {
    public static final int DURABILITY = 500;
    public static final int WATER_DAMAGE_BONUS_PERCENT = 50;
    /**
     * 1 + 50 / 100 gives 1.5, so an 8-point hit becomes 12.
     */
    public static final float WATER_DAMAGE_MULTIPLIER = 1.0F + WATER_DAMAGE_BONUS_PERCENT / 100.0F;

    public CanglanTridentItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(final @NotNull ItemStack stack, final @Nullable Level level,
                        final @NotNull List<Component> tooltip, final @NotNull TooltipFlag flag) {
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        // Both text lines reuse the stack's description id plus a suffix, so the item needs its
        // own ".tooltip" and ".obtain" translation keys.
        tooltip.add(TooltipUtils.descriptionLine(Component.m_237115_(m_5671_(stack) + ".tooltip")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(m_5671_(stack) + ".obtain")));
    }

    public static float meleeDamageWithWaterBonus(final @Nullable LivingEntity attacker, final float amount) {
        // Null attackers and NaN, infinite or non-positive amounts pass through unchanged, so the
        // multiplier never scales them.
        if (attacker == null || !Float.isFinite(amount) || amount <= 0.0F) {
            return amount;
        }
        if (!(attacker.m_21205_().m_41720_() instanceof CanglanTridentItem)) {
            return amount;
        }
        return attacker.m_20069_() ? amount * WATER_DAMAGE_MULTIPLIER : amount;
    }

    public static boolean isMeleeSource(final DamageSource source) {
        // A null source counts as non-melee; otherwise the source must match one of the three
        // listed damage types.
        return source != null
                && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_));
    }

    @Mod.EventBusSubscriber(modid = "teldavo_cultivation")
    public static final class WaterBonus {
        private WaterBonus() {
        }

        @SubscribeEvent
        public static void onLivingHurt(final LivingHurtEvent event) {
            if (event.getEntity() == null || event.getEntity().m_9236_().f_46443_) {
                return;
            }
            // Requiring the direct entity to be the attacker itself rules out hits delivered by
            // something else, such as a thrown trident.
            if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                    || !isMeleeSource(event.getSource())
                    || event.getSource().m_7640_() != attacker) {
                return;
            }
            final float boosted = meleeDamageWithWaterBonus(attacker, event.getAmount());
            // The amount is written back only when the bonus actually raised it.
            if (boosted > event.getAmount()) {
                event.setAmount(boosted);
            }
        }
    }
}
