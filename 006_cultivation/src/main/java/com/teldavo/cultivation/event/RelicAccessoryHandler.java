/*
 * Gives living entities stat bonuses from the formal accessories they wear. refresh sets four
 * attribute modifiers under fixed UUIDs, scaled by innate origin rules. A once-per-second tick
 * runs refresh and, outside combat, heals and restores Qi, carrying fractional Qi over between
 * pulses. Damage records a combat time in persistent data for both victim and attacker, which
 * holds off that regen. Heal and break-speed events are multiplied by relic bonuses.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.equipment.RelicStat;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RelicAccessoryHandler {
    /**
     * Persistent-data keys for the last combat time, the last regen pulse time and the carried Qi
     * fraction.
     */
    private static final String COMBAT = "RelicLastCombat0244";
    private static final String PULSE = "RelicLastPulse0244";
    private static final String FRACTION = "RelicQiFraction0244";
    /**
     * Each stat has a fixed modifier id, so refresh replaces its own modifier instead of stacking
     * a new one.
     */
    private static final UUID HEALTH = UUID.fromString("ab838b7f-9f03-4388-9d64-c20139bb5511");
    private static final UUID SPEED = UUID.fromString("ab838b7f-9f03-4388-9d64-c20139bb5512");
    private static final UUID ARMOR = UUID.fromString("ab838b7f-9f03-4388-9d64-c20139bb5513");
    private static final UUID KNOCKBACK = UUID.fromString("ab838b7f-9f03-4388-9d64-c20139bb5514");

    /**
     * If there is no modifier and the value is 0, or the same amount and operation are already
     * present, nothing changes. Otherwise the old modifier is removed and re-added only when the
     * value is nonzero, so 0 clears it. A missing attribute makes this do nothing.
     */
    private static void modifier(LivingEntity e, Attribute attr, UUID id, double value,
                                 AttributeModifier.Operation op) {
        AttributeInstance instance = e.m_21051_(attr);
        if (instance == null) {
            return;
        }
        AttributeModifier current = instance.m_22111_(id);
        if ((current == null && value == 0.0)
                || (current != null && current.m_22218_() == value && current.m_22217_() == op)) {
            return;
        }
        instance.m_22120_(id);
        if (value != 0.0) {
            instance.m_22118_(new AttributeModifier(id, "teldavo_relic", value, op));
        }
    }

    public static void refresh(LivingEntity entity) {
        // Entities that can't use ordinary equipment get an empty map, so all four values become 0
        // and their modifiers are removed.
        Map<RelicStat, Double> values = EquipmentOwnerRules.canUseOrdinaryEquipment(entity)
                ? RelicAccessoryRules.snapshot(EquipmentLoadoutView.formalAccessories(entity))
                : Map.of();
        // MULTIPLY_BASE scales base health: a relic value of 0.1 at scale 1 on base 20 adds 2
        // health.
        modifier(entity, Attributes.f_22276_, HEALTH,
                values.getOrDefault(RelicStat.MAX_HEALTH, 0.0)
                        * InnateOriginRules.scale(entity,
                        CultivationBonusCategory.MAX_HEALTH),
                AttributeModifier.Operation.MULTIPLY_BASE);
        modifier(entity, Attributes.f_22279_, SPEED,
                values.getOrDefault(RelicStat.MOVE_SPEED, 0.0)
                        * InnateOriginRules.scale(entity,
                        CultivationBonusCategory.MOVEMENT_SPEED),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        modifier(entity, Attributes.f_22284_, ARMOR,
                values.getOrDefault(RelicStat.ARMOR, 0.0)
                        * InnateOriginRules.scale(entity,
                        CultivationBonusCategory.BODY_DEFENSE),
                AttributeModifier.Operation.ADDITION);
        modifier(entity, Attributes.f_22278_, KNOCKBACK,
                values.getOrDefault(RelicStat.KNOCKBACK, 0.0)
                        * InnateOriginRules.scale(entity,
                        CultivationBonusCategory.BODY_DEFENSE),
                AttributeModifier.Operation.ADDITION);
        // Lowering max health does not lower current health by itself, so it is clamped here.
        if (entity.m_21223_() > entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs server-side for living entities only, on tick 1 and then every 20 ticks.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_()
                || entity.f_19797_ % 20 != 0 && entity.f_19797_ != 1) {
            return;
        }
        // refresh runs before the eligibility check, so ineligible entities still lose their
        // modifiers.
        refresh(entity);
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(entity)
                || TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        long now = InnateOriginHandler.time(entity);
        // A pulse within the last 20 time units is skipped. If the clock reads earlier than the
        // stored pulse, the pulse goes ahead and is restamped.
        if (tag.m_128441_(PULSE)
                && now >= tag.m_128454_(PULSE)
                && now - tag.m_128454_(PULSE) < 20L) {
            return;
        }
        tag.m_128356_(PULSE, now);
        // The pulse is stamped before this check, so time in combat still uses up pulses. Damage
        // within the last 100 units blocks both health and Qi regen.
        if (tag.m_128441_(COMBAT)
                && now - tag.m_128454_(COMBAT) < 100L) {
            return;
        }
        double heal = RelicAccessoryRules.value(entity, RelicStat.HEALTH_REGEN);
        if (heal > 0.0) {
            // Heals a share of max health: 0.02 on 20 max health gives 0.4. Forge fires
            // LivingHealEvent for this heal, so heal() below also applies the HEALING bonus.
            entity.m_5634_((float) (entity.m_21233_() * heal));
        }
        // A spirit lock or frozen meridians stop Qi regen but not the health regen above.
        if (SpiritLockHandler.isEntityLocked(entity)
                || entity.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            return;
        }
        double qiRate = RelicAccessoryRules.value(entity, RelicStat.QI_REGEN)
                * InnateOriginRules.scale(entity,
                CultivationBonusCategory.QI_RECOVERY);
        long max = EquipmentQiRestorationHelper.maxQi(entity);
        long current = EquipmentQiRestorationHelper.currentQi(entity);
        if (qiRate <= 0.0 || current >= max) {
            // The carried fraction is dropped when no rate applies or Qi is full, so stale
            // remainders never add up.
            tag.m_128473_(FRACTION);
            return;
        }
        // Fractional Qi is carried over between pulses so small rates still add up.
        double amount = Math.min(max - current,
                max * qiRate + tag.m_128459_(FRACTION));
        long whole = (long) Math.floor(amount);
        tag.m_128347_(FRACTION, amount - whole);
        if (whole > 0L) {
            EquipmentQiRestorationHelper.restore(entity, whole);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity entity = event.getEntity();
        long now = InnateOriginHandler.time(entity);
        entity.getPersistentData().m_128356_(COMBAT, now);
        LivingEntity attacker = CombatAttackerResolver.resolve((ServerLevel) entity.m_9236_(), event.getSource());
        if (attacker != null) {
            attacker.getPersistentData().m_128356_(COMBAT, now);
        }
    }

    @SubscribeEvent
    public static void heal(LivingHealEvent event) {
        // A HEALING value of 0.25 turns a heal of 4 into 5.
        if (!event.getEntity().m_9236_().f_46443_ && event.getAmount() > 0.0F) {
            event.setAmount((float) (event.getAmount()
                    * (1.0 + RelicAccessoryRules.value(event.getEntity(),
                    RelicStat.HEALING))));
        }
    }

    @SubscribeEvent
    public static void mine(PlayerEvent.BreakSpeed event) {
        // This has no side check and multiplies the speed on whichever side fires the event:
        // MINING 0.5 at scale 1 makes speed 1.5 times as fast.
        event.setNewSpeed((float) (event.getNewSpeed()
                * (1.0 + RelicAccessoryRules.value(event.getEntity(),
                RelicStat.MINING)
                * InnateOriginRules.scale(event.getEntity(),
                CultivationBonusCategory.MINING_SPEED))));
    }
}
