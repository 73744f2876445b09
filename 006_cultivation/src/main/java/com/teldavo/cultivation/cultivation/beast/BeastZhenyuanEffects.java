/*
 * Sets a beast's max-health, attack and speed modifiers on the server only. For realm beasts other
 * than ShiyuanGuyanEntity it first sets the realm health bonus and rescales current health to keep
 * the same fraction. It then sets the zhenyuan bonuses derived from the st array, with attack
 * scaled by the melee realm factor. Each value goes through set, which replaces the modifier
 * stored under a fixed UUID, so repeated calls update the values instead of stacking them.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.RealmVitalityCurve;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies a beast's realm health and zhenyuan attribute modifiers. */
public final class BeastZhenyuanEffects {
    private BeastZhenyuanEffects() {
    }

    /**
     * Kept separate from HP_UUID so the realm and zhenyuan health bonuses add together on max
     * health.
     */
    private static final UUID REALM_HP = UUID.fromString("faed5038-b52d-4651-a38b-e321335f44dd");

    /**
     * Name-based UUIDs come out identical on every run, so set can find and replace the modifier
     * it added earlier.
     */
    public static final UUID HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.zhenyuan.hp".getBytes());
    public static final UUID ATTACK_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.zhenyuan.attack".getBytes());
    public static final UUID SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.zhenyuan.speed".getBytes());

    public static void apply(LivingEntity beast, int[] st) {
        // Client-side levels return here, so modifiers are only changed on the server.
        if (beast == null || beast.m_9236_().f_46443_) {
            return;
        }
        if (beast instanceof BeastCombatant realmBeast
                && !(beast instanceof ShiyuanGuyanEntity)) {
            // Keep the current health fraction when the realm bonus changes max health.
            double oldMax = beast.m_21233_();
            // For example, 30 health of 40 max gives 0.75; if the bonus raises max to 60, health
            // becomes 45. A zero max gives ratio 0.
            float healthRatio = oldMax <= 0.0D ? 0.0F : (float) (beast.m_21223_() / oldMax);
            double hpBonus = RealmVitalityCurve.healthBonus(
                    realmBeast.getRealm(), realmBeast.getSubStage(), realmBeast.combatQiLayer(),
                    realmBeast.getLooseImmortalTribulations());
            set(beast, Attributes.f_22276_, REALM_HP, "teldavo_beast_realm_hp", hpBonus,
                    AttributeModifier.Operation.ADDITION);
            // Health is only rescaled when max health actually changed.
            if (oldMax != beast.m_21233_()) {
                beast.m_21153_(healthRatio * beast.m_21233_());
            }
        }
        set(beast, Attributes.f_22276_, HP_UUID, "teldavo_beast_zhenyuan_hp",
                BeastZhenyuanRules.maxHealthBonus(st), AttributeModifier.Operation.ADDITION);
        set(beast, Attributes.f_22281_, ATTACK_UUID, "teldavo_beast_zhenyuan_attack",
                BeastZhenyuanRules.attackBonus(st)
                        * SpellBalanceTable.meleeRealmFactor(beast),
                AttributeModifier.Operation.ADDITION);
        set(beast, Attributes.f_22279_, SPEED_UUID, "teldavo_beast_zhenyuan_speed",
                BeastZhenyuanRules.moveSpeedMultiplyTotal(st), AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private static void set(LivingEntity beast, Attribute attribute, UUID uuid, String name,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = beast.m_21051_(attribute);
        if (inst == null) {
            return;
        }
        var existing = inst.m_22111_(uuid);
        // An unchanged amount, within 1e-9, leaves the modifier alone and avoids removing and
        // re-adding it.
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1e-9) {
            return; // already set to this amount; leave the modifier in place
        }
        if (existing != null) {
            // The old modifier must go first, because adding one whose UUID is already present
            // throws.
            inst.m_22120_(uuid);
        }
        // A zero amount leaves the attribute without this modifier instead of adding one that does
        // nothing.
        if (amount != 0.0D) {
            inst.m_22125_(new AttributeModifier(uuid, name, amount, op));
        }
        // If a smaller max-health modifier dropped the maximum below current health, health is
        // clamped down to the new maximum.
        if (attribute == Attributes.f_22276_ && beast.m_21223_() > beast.m_21233_()) {
            beast.m_21153_(beast.m_21233_());
        }
    }
}
