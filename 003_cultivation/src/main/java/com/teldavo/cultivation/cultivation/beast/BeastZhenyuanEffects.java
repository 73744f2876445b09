/*
 * Turns a beast's five zhenyuan points into live attribute modifiers. The health bonus and the
 * realm-scaled attack bonus are added, and the agility-derived speed value uses MULTIPLY_TOTAL.
 * This runs only on a non-null entity whose level's f_46443_ flag is false. Each modifier has a
 * fixed UUID, so repeated apply calls replace the previous modifier instead of stacking. set skips
 * unchanged values, omits zero values and re-clamps the health-related value afterwards.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 妖兽真元属性实际生效层。
 */
public final class BeastZhenyuanEffects {

    /**
     * UUID.nameUUIDFromBytes derives these ids from fixed strings, so they are identical on every
     * run and a modifier added earlier can be found and replaced.
     */
    public static final UUID HP_UUID = UUID.nameUUIDFromBytes("teldavo.beast.zhenyuan.hp".getBytes());
    public static final UUID ATTACK_UUID = UUID.nameUUIDFromBytes("teldavo.beast.zhenyuan.attack".getBytes());
    public static final UUID SPEED_UUID = UUID.nameUUIDFromBytes("teldavo.beast.zhenyuan.speed".getBytes());

    private BeastZhenyuanEffects() {
    }

    public static void apply(LivingEntity entity, int[] zhenyuanAttrs) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        set(entity, Attributes.f_22276_, HP_UUID, "teldavo_beast_zhenyuan_hp",
                BeastZhenyuanRules.maxHealthBonus(zhenyuanAttrs), AttributeModifier.Operation.ADDITION);
        // The raw physique bonus is multiplied by SpellBalanceTable.meleeRealmFactor for this
        // entity, so the same points give different attack at different realms.
        double rawAttack = BeastZhenyuanRules.attackBonus(zhenyuanAttrs);
        set(entity, Attributes.f_22281_, ATTACK_UUID, "teldavo_beast_zhenyuan_attack",
                rawAttack * SpellBalanceTable.meleeRealmFactor(entity), AttributeModifier.Operation.ADDITION);
        set(entity, Attributes.f_22279_, SPEED_UUID, "teldavo_beast_zhenyuan_speed",
                BeastZhenyuanRules.moveSpeedMultiplyTotal(zhenyuanAttrs), AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private static void set(LivingEntity entity, Attribute attribute,
                            UUID id, String name, double value, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // An entity without this attribute is left untouched.
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.m_22111_(id);
        // If the existing modifier already holds this value within a 1e-9 tolerance, set returns
        // early instead of removing and re-adding the modifier on every call.
        if (existing != null && Math.abs(existing.m_22218_() - value) < 1.0e-9) {
            return;
        }
        if (existing != null) {
            instance.m_22120_(id);
        }
        // A zero value leaves no modifier behind, so a bonus that drops to zero disappears
        // entirely.
        if (value != 0.0) {
            instance.m_22125_(new AttributeModifier(id, name, value, operation));
        }
        // After the HP-bonus attribute changes, the m_21223_ value is lowered to m_21233_ if it
        // exceeds it. This keeps the current value within the cap when the bonus shrinks.
        if (attribute == Attributes.f_22276_ && entity.m_21223_() > entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }
}
