/*
 * Applies Moyuan armor effects to living entities. pieces counts worn qualifying pieces and gates
 * most bonuses. refresh keeps a max-health modifier in step with a full set every tick. The same
 * tick handler heals and restores qi once every 20 ticks, and protect scales incoming damage by
 * piece count.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 墨渊套装续航、防御与武器增幅规则。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoyuanArmorRules {
    public static final int SIGNATURE_DAMAGE_PERCENT = 10;
    public static final int SAVE_HEALTH_PERCENT = 5;
    public static final int DUANCHEN_SAVE_HEALTH_PERCENT = 10;
    /**
     * A fixed id lets refresh find and remove the single modifier it adds instead of stacking
     * copies.
     */
    private static final UUID HEALTH = UUID.fromString("ae399f60-38ef-4b5a-88bb-573b94200113");
    private MoyuanArmorRules() {}

    public static int pieces(LivingEntity entity) {
        if (!entity.m_6084_() || !ImmortalForce.holds(entity) || SoulStateHandler.isSoulRealmEntity(entity)) return 0;
        int count = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.m_6844_(slot);
            // A piece counts only if it is original and its own slot matches the slot it is worn
            // in.
            if (stack.m_41720_() instanceof MoyuanArmorItem armor && armor.original() && armor.m_40402_() == slot) count++;
        }
        return count;
    }

    public static boolean steadfast(LivingEntity entity) { return pieces(entity) == 4; }

    /** 胸甲为墨渊且集齐四件时的续航品阶（取各件最低品阶）；否则返回 null。 */
    public static ItemTier fullSetTier(LivingEntity wearer) {
        if (!(wearer.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof MoyuanArmorItem) || SoulStateHandler.isSoulRealmEntity(wearer)) return null;
        var worn = EquipmentSetService.setLoadout(wearer, EquipmentSet.MOYUAN);
        // The tier comes from EquipmentSetService rather than pieces(), so tick checks steadfast
        // separately before healing.
        return worn.pieceCount() == 4 ? worn.lowestTier() : null;
    }

    public static double qiPercent(ItemTier tier) {
        // These are percents of max qi per restore, not fractions.
        return switch (tier) { case LOW -> .5; case MID -> .6; case HIGH -> .75; case SUPREME -> .9; case IMMORTAL -> 1.0; };
    }

    public static boolean wieldsDuanchen(LivingEntity wearer) {
        var stack = wearer.m_21205_();
        return stack.m_41720_() instanceof DuanchenItem && ImmortalForce.canUse(wearer, stack);
    }

    public static void refresh(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_); if (health == null) return;
        if (steadfast(entity)) {
            // MULTIPLY_TOTAL with amount 1 doubles max health; the null check keeps one copy.
            if (health.m_22111_(HEALTH) == null) health.m_22125_(new AttributeModifier(HEALTH, "Moyuan black vestments", 1, AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (health.m_22111_(HEALTH) != null) {
            // After removal, current health above the new maximum is lowered to it.
            health.m_22120_(HEALTH); if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // refresh runs before the throttle, so losing a piece removes the health bonus on the next
        // tick.
        LivingEntity entity = event.getEntity(); if (entity.m_9236_().f_46443_) return; refresh(entity);
        // The remaining upkeep runs once per 20 counts of the entity's tick counter and pauses
        // while stopped or locked.
        if (entity.f_19797_ % 20 != 0 || !entity.m_6084_()
                || TimeStasisHandler.isEntityStopped(entity) || SpiritLockHandler.isEntityLocked(entity)) return;
        ItemTier tier = fullSetTier(entity);
        if (tier == null) return;
        if (steadfast(entity)) entity.m_5634_(entity.m_21233_() * .01F);
        long max = EquipmentQiRestorationHelper.maxQi(entity);
        // For example, max 1000 at HIGH restores 1000 × 0.75 / 100 = 7.5, truncated to 7; tiny
        // pools still get at least 1.
        EquipmentQiRestorationHelper.restoreExact(entity, Math.max(1, (long) (max * qiPercent(tier) / 100D)));
    }

    /**
     * LOW priority lets this scale the amount after normal-priority handlers have adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void protect(LivingHurtEvent event) {
        if (JiangshiDrainDamage.bypasses(event.getSource())) return;
        LivingEntity entity = event.getEntity(); if (entity.m_9236_().f_46443_ || event.getAmount() <= 0
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || event.getSource().m_7639_() == null && !SpellDamageSourceHelper.isModSpell(event.getSource())) return;
        // Two or three pieces let 70% of the damage through and a full set 40%, so 10 damage
        // becomes 7 or 4; one piece changes nothing.
        int pieces = pieces(entity); if (pieces >= 2) event.setAmount(event.getAmount() * (pieces == 4 ? .40F : .70F));
    }
}
