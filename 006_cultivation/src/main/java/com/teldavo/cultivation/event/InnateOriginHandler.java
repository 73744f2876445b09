/*
 * Applies innate-origin bonuses and passive effects to living entities on the server. The tick
 * handler refreshes attribute modifiers. Every 20 ticks, or when a damage event has left a pending
 * flag, it also runs the origin's pulse: an emergency heal, a slow heal or qi recovery. The damage
 * handler stamps combat times, queues the emergency check for the target and lets the attacker
 * leech health. Both handlers share one compound per entity from state, with timestamps taken from
 * time and keys reset by boundState when the origin changes.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InnateOriginHandler {
    private static final UUID HEALTH = UUID.fromString("a5d53002-a9dd-43b9-9ef8-49890f439944");
    private static final UUID KNOCKBACK = UUID.fromString("b55b36f0-0e73-4864-aac9-e51f3650b2d0");
    private static final String KEY = "TeldavoInnateOriginEffects";
    private static final String PENDING = "TeldavoOriginEmergencyPending";
    private InnateOriginHandler() {}

    /**
     * On the server, every timestamp comes from the level that m_129783_ returns, so stamps
     * written in different levels share one clock.
     */
    public static long time(LivingEntity entity) {
        return entity.m_9236_() instanceof ServerLevel level
                ? level.m_7654_().m_129783_().m_46467_()
                : entity.m_9236_().m_46467_();
    }

    /**
     * Uses the cultivation data's own compound when the entity has data. Otherwise it uses a
     * compound under KEY in persistent data, created if missing.
     */
    public static CompoundTag state(LivingEntity entity) {
        CultivationData data = InnateOriginRules.data(entity);
        if (data != null) return data.getInnateOriginState();
        CompoundTag tag = entity.getPersistentData();
        // 10 is the compound tag type
        if (!tag.m_128425_(KEY, 10)) tag.m_128365_(KEY, new CompoundTag());
        return tag.m_128469_(KEY);
    }

    /**
     * Leaves the attribute alone when the modifier already has this amount and operation, or when
     * it is absent and the amount is 0. Otherwise it removes the modifier and adds it back, unless
     * the amount is 0.
     */
    private static void modifier(LivingEntity e, Attribute attribute, UUID id, double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance instance = e.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        if (old == null && amount == 0) return;
        if (old != null && old.m_22218_() == amount && old.m_22217_() == op) return;
        instance.m_22120_(id);
        if (amount != 0) instance.m_22118_(
                new AttributeModifier(id, "teldavo_innate_origin", amount, op));
    }

    /**
     * Each bonus is multiplied by the origin scale: the health bonus multiplies the base value and
     * the knockback bonus adds a flat amount. The method is called again and again, and modifier
     * makes calls with unchanged values do nothing.
     */
    public static void refreshAttributes(LivingEntity entity) {
        InnateOriginRules.Bonus bonus = InnateOriginRules.bonus(InnateOriginRules.origin(entity));
        modifier(entity, Attributes.f_22276_, HEALTH,
                bonus.health() * InnateOriginRules.scale(entity, CultivationBonusCategory.MAX_HEALTH),
                AttributeModifier.Operation.MULTIPLY_BASE);
        modifier(entity, Attributes.f_22278_, KNOCKBACK,
                bonus.knockback() * InnateOriginRules.scale(entity, CultivationBonusCategory.BODY_DEFENSE),
                AttributeModifier.Operation.ADDITION);
        // After the health modifier changes, the m_21223_ value is clamped to m_21233_, so a
        // smaller bonus leaves no excess.
        if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel) || !entity.m_6084_()) return;
        // Attributes are refreshed on tick 1 and every 20th tick; the rest of the method runs only
        // on those pulse ticks or when onDamage has set PENDING.
        boolean pulse = entity.f_19797_ % 20 == 0;
        if (pulse || entity.f_19797_ == 1) refreshAttributes(entity);
        if (!pulse && !entity.getPersistentData().m_128471_(PENDING)) return;
        InnateOrigin origin = InnateOriginRules.origin(entity);
        // Returning before PENDING is removed keeps the flag set while time stasis holds the
        // entity, although the 20-unit window below may run out in the meantime.
        if (TimeStasisHandler.isEntityStopped(entity)) return;
        boolean pending = entity.getPersistentData().m_128471_(PENDING);
        entity.getPersistentData().m_128473_(PENDING);
        if (origin == null) return;
        CompoundTag state = boundState(entity, origin);
        long now = time(entity);

        if (pending && origin == InnateOrigin.HEAVEN_MENDING_STONE
                && state.m_128441_("EmergencyHit")) {
            long hit = state.m_128454_("EmergencyHit");
            state.m_128473_("EmergencyHit");
            // The hit must be at most 20 units old and the cooldown past, and health must be above
            // 0 and at most 30% of m_21233_. Example: at 40 max and 10 health the entity heals 2
            // and cannot trigger again for 600 units.
            if (now >= hit && now - hit <= 20
                    && now >= state.m_128454_("EmergencyReady")
                    && entity.m_21223_() > 0 && entity.m_21223_() <= entity.m_21233_() * .30) {
                state.m_128356_("EmergencyReady", now + 600L);
                entity.m_5634_((float) (entity.m_21233_() * 0.05));
            }
        }
        if (!pulse) return;
        // Skips a second pulse less than 20 units after the last one; if the clock has gone
        // backwards the guard is ignored and the pulse runs.
        if (state.m_128441_("LastPulse") && now - state.m_128454_("LastPulse") < 20 && now >= state.m_128454_("LastPulse")) return;
        state.m_128356_("LastPulse", now);
        // Resting means no combat is recorded, or at least 100 units have passed since the last
        // stamp from either side of onDamage.
        boolean rest = !state.m_128441_("LastCombat") || now - state.m_128454_("LastCombat") >= 100;

        if (origin == InnateOrigin.DEW_FORM && rest
                && ChunkResidency.isResident((ServerLevel) entity.m_9236_(), entity.m_20183_())
                && entity.m_20070_()) {
            // Heals 0.2% of m_21233_ per pulse, e.g. 0.04 at 20.
            entity.m_5634_((float) (entity.m_21233_() * 0.002));
        }

        if (origin == InnateOrigin.SPIRIT_SPRING && rest
                && !SpiritLockHandler.isEntityLocked(entity)
                && !entity.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            long max = EquipmentQiRestorationHelper.maxQi(entity);
            long current = EquipmentQiRestorationHelper.currentQi(entity);
            double rate = InnateOriginRules.scale(entity, CultivationBonusCategory.QI_RECOVERY);
            // At full qi, or with no recovery scale, the carried fraction is dropped, so a later
            // refill starts from zero.
            if (current >= max || rate <= 0) {
                state.m_128473_("QiFraction");
                return;
            }
            // Fraction carry, traced: max 300 at rate 1 gives 0.6 per pulse, and pulses yield 0.6,
            // then 1.2 (restore 1, keep 0.2), then 0.8. So rates below one unit still restore over
            // time, and never more than max minus current.
            double exact = Math.min(max - current, max * 0.002 * rate
                    + state.m_128459_("QiFraction"));
            long whole = (long) Math.floor(exact);
            state.m_128347_("QiFraction", exact - whole);
            if (whole > 0) EquipmentQiRestorationHelper.restore(entity, whole);
        }
    }

    private static CompoundTag boundState(LivingEntity entity, InnateOrigin origin) {
        CompoundTag state = state(entity);
        // LastCombat, LastPulse, EmergencyReady and the leech window survive an origin change;
        // only the two keys below are reset.
        if (!origin.id().equals(state.m_128461_("Origin"))) {
            state.m_128359_("Origin", origin.id()); // never reuse state across origins
            state.m_128473_("QiFraction");
            state.m_128473_("EmergencyHit");
        }
        return state;
    }

    /**
     * LOWEST priority runs after listeners of higher priority, so the amount read here is what
     * they left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (event.isCanceled() || event.getAmount() <= 0
                || !Float.isFinite(event.getAmount())
                || !(target.m_9236_() instanceof ServerLevel level) || !target.m_6084_()) return;
        long now = time(target);
        InnateOrigin targetOrigin = InnateOriginRules.origin(target);
        // Any target with an origin is marked as in combat, which pauses its resting effects for
        // 100 units.
        if (targetOrigin != null) {
            boundState(target, targetOrigin).m_128356_("LastCombat", now);
            // Only hits smaller than current health, from sources LethalSaveDamageRules can
            // prevent, queue the emergency heal.
            if (targetOrigin == InnateOrigin.HEAVEN_MENDING_STONE
                    && event.getAmount() < target.m_21223_()
                    && LethalSaveDamageRules.canPrevent(event.getSource())) {
                // Health is checked on the next tick, after the damage has been applied.
                state(target).m_128356_("EmergencyHit", now);
                target.getPersistentData().m_128379_(PENDING, true);
            }
        }
        DamageSource source = event.getSource();
        // Only these two damage types and mod spells count on the attacker side; other sources
        // neither mark the attacker as in combat nor leech.
        if (!source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_)
                && !SpellDamageSourceHelper.isModSpell(source)) return;
        LivingEntity attacker = CombatAttackerResolver.resolve(level, source);
        InnateOrigin origin = InnateOriginRules.origin(attacker);
        if (origin == null || attacker == target || !attacker.m_6084_()) return;
        CompoundTag state = boundState(attacker, origin);
        state.m_128356_("LastCombat", now);
        if (origin != InnateOrigin.BLOOD_SEA_PLACENTA
                || !MaidSpellService.canHarm(attacker, target)) return;
        // The leech window lasts 20 units; it restarts, zeroing the amount used, when it has
        // expired or the clock has run backwards.
        if (!state.m_128441_("LeechStart") || now - state.m_128454_("LeechStart") >= 20
                || now < state.m_128454_("LeechStart")) {
            state.m_128356_("LeechStart", now);
            state.m_128347_("LeechUsed", 0);
        }
        // Per window the attacker may gain at most 1% of its m_21233_, and each hit offers 2% of
        // the damage, capped by the target's health. Example: max 100 gives room 1, and 30 damage
        // on a target at 20 health offers 0.4.
        double room = Math.max(0, attacker.m_21233_()
                * 0.01 - state.m_128459_("LeechUsed"));
        double heal = Math.min(room, Math.min(event.getAmount(), target.m_21223_())
                * 0.02);
        if (heal <= 0) return;
        float before = attacker.m_21223_();
        attacker.m_5634_((float) heal);
        // Only health actually gained is charged, so healing at full health uses none of the room.
        state.m_128347_("LeechUsed", state.m_128459_("LeechUsed")
                + Math.max(0.0F, attacker.m_21223_() - before));
    }
}
