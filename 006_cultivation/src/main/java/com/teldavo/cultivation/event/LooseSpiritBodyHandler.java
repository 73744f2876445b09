/*
 * Bridges Forge living-entity events to LooseSpiritEffects, AgilityEvasion and HantianLastStand,
 * holding no state of its own. Attacks pass through two listeners: onAttack at HIGHEST may cancel
 * them, and afterAttack at LOWEST then sees the outcome whether cancelled or not. Effect
 * applicability is also decided twice, with a HIGHEST listener denying and a LOWEST listener
 * allowing.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.AgilityEvasion;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 散灵之体的事件钩子。
 *
 * <ul>
 *   <li>HIGHEST 的 {@link #onAttack}：散灵闪避或身法闪避成立时，取消这次攻击；</li>
 *   <li>LOWEST 的 {@link #afterAttack}：连已被取消的攻击也接收，交给 {@link LooseSpiritEffects#afterAttack} 处理；</li>
 *   <li>HIGHEST 的 {@link #refuseImmune}：持有者拒绝中毒与流血效果；</li>
 *   <li>LOWEST 的 {@link #admitOwnSlow}：正在施压的实体强制允许缓慢效果，寒天绝境生效时除外。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LooseSpiritBodyHandler {

    private LooseSpiritBodyHandler() {}

    // 只在服务端判定闪避，任一闪避成立即取消攻击。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(final LivingAttackEvent event) {
        // Returns early whenever f_46443_ of the entity's m_9236_() is true, so nothing is rolled
        // or cancelled then.
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Because && short-circuits, AgilityEvasion.evades is called only when
        // LooseSpiritEffects.evades returns false.
        if (!LooseSpiritEffects.evades(event) && !AgilityEvasion.evades(event)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true) // 被取消了也要处理
    public static void afterAttack(final LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Running last and with receiveCanceled, this sees the final cancellation state from
        // onAttack or any other listener.
        LooseSpiritEffects.afterAttack(event);
    }

    // 持有者挂不上中毒与流血。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void refuseImmune(final MobEffectEvent.Applicable event) {
        final LivingEntity holder = event.getEntity();
        final MobEffect immunity = event.getEffectInstance().m_19544_();
        // Only f_19614_ and the registered BLEEDING are checked against holders; any other effect
        // keeps its result untouched.
        if (immunity != MobEffects.f_19614_ && immunity != ModEffects.BLEEDING.get()) return;
        if (!LooseSpiritEffects.holds(holder)) return;
        // Set at HIGHEST, this DENY can still be overwritten by a later listener.
        event.setResult(Event.Result.DENY);
    }

    // 正在施压的实体强制挂上缓慢，寒天绝境生效时不管。
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void admitOwnSlow(final MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() != MobEffects.f_19597_) return;
        if (HantianLastStand.active(event.getEntity())) return;
        if (!LooseSpiritEffects.isImposing(event.getEntity())) return;
        // At LOWEST, this ALLOW is set after higher-priority listeners, so it replaces an earlier
        // DENY on f_19597_.
        event.setResult(Event.Result.ALLOW);
    }
}
