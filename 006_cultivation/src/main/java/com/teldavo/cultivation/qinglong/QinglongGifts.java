/*
 * Applies azure dragon lineage bonuses. Static helpers return multipliers and bonuses for callers
 * to apply, and two event handlers act on their own. Lightning hurt events on lineage bodies are
 * halved at high priority. A staggered once-per-second tick lets a body bank up to 30 charges
 * while wet at near full health, and spend them as small heals when health falls below 80 percent.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Azure dragon bloodline bonuses: spell damage, lifespan, breakthrough, lightning resistance and rain breathing. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QinglongGifts {
    private QinglongGifts() {}
    /**
     * Needs non-null data, a body that is not in soul state, a race that carries beast bloodlines,
     * and the QINGLONG lineage.
     */
    public static boolean active(CultivationData data) {
        return data != null && !data.isSoulState() && data.getRace().hasBeastBloodline()
                && data.getBloodline() == BeastLineage.QINGLONG;
    }
    public static double damage(LivingEntity body, Spell art) {
        if (body == null || art == null || !QinglongPose.lineage(body)) return 1.0;
        // Water and lightning spells deal double and every other element deals 1.4; missing inputs
        // or non-lineage bodies stay at 1.0.
        return art.element() == SpellElement.WATER || art.element() == SpellElement.LIGHTNING ? 2.0 : 1.4;
    }
    public static long naturalLifespan(long years, BeastLineage lineage) {
        if (lineage != BeastLineage.QINGLONG || years <= 0L) return years;
        // Adds half again, with integer halving, and caps at Long.MAX_VALUE to avoid overflow; 100
        // years becomes 150, and values above about two thirds of the maximum clamp.
        return years > Long.MAX_VALUE - years / 2 ? Long.MAX_VALUE : years + years / 2;
    }
    public static int breakthrough(CultivationData data) { return active(data) ? 10 : 0; }
    @SubscribeEvent(priority=EventPriority.HIGH)
    public static void lightning(LivingHurtEvent event) {
        // Tribulation damage is exempt, so only ordinary lightning-element damage is halved.
        if (!TribulationHandler.isTribulationDamage(event.getSource())
                && SpellDamageSourceHelper.matchesElement(event.getSource(), SpellElement.LIGHTNING)
                && QinglongPose.lineage(event.getEntity())) {
            event.setAmount(event.getAmount() * 0.5F);
        }
    }
    @SubscribeEvent
    public static void rainBreathing(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.m_9236_().f_46443_
                || body.f_19797_ % 20 != Math.floorMod(body.m_19879_(), 20)
                || !body.m_6084_() || body.m_21224_() || !QinglongPose.lineage(body)
                || TimeStasisHandler.isEntityStopped(body)) {
            return;
        }
        CompoundTag data = body.getPersistentData();
        String key = "QinglongRainReserve278";
        // The stored reserve is clamped to 0..30, so an out-of-range tag cannot grant extra heals.
        int reserve = Mth.m_14045_(data.m_128451_(key), 0, 30);
        // Charging and healing exclude each other in one pass: a wet body at 98 percent health or
        // more only gains a charge.
        if (body.m_20071_() && body.m_21223_() >= body.m_21233_() * 0.98F) {
            if (reserve < 30) data.m_128405_(key, reserve + 1);
            return;
        }
        if (reserve > 0 && body.m_21223_() < body.m_21233_() * 0.8F) {
            float before = body.m_21223_();
            body.m_5634_(body.m_21233_() * 0.018F);
            // A charge is spent only if the heal actually raised health; at max health 100 each
            // charge heals 1.8.
            if (body.m_21223_() > before) data.m_128405_(key, reserve - 1);
        }
    }
}
