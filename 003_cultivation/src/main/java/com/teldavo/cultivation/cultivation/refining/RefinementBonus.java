/*
 * Lists every bonus kind that refinement can grant. id() gives the lowercase key used in stored
 * bonus data, and label() turns that key into a translatable name.
 */
package com.teldavo.cultivation.cultivation.refining;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum RefinementBonus {
    ATTACK,
    BURN,
    FREEZE,
    SPELL_DAMAGE,
    SPELL_RESIST,
    FIRE_RESIST,
    ICE_RESIST,
    DURABILITY,
    EFFECT_POWER,
    ARMOR,
    HEALTH,
    SPEED,
    ATTACK_SPEED,
    CRITICAL,
    LIFE_STEAL,
    REGEN,
    QI_REGEN,
    QI_COST,
    MINING,
    KNOCKBACK_RESIST,
    FIRE_DAMAGE,
    ICE_DAMAGE,
    LIGHTNING_DAMAGE,
    UNDEAD_DAMAGE,
    PROJECTILE_RESIST,
    HEALING,
    CLEANSING;

    public String id() {
        // Locale.ROOT keeps the key stable under any default locale; SPELL_DAMAGE becomes
        // "spell_damage".
        return name().toLowerCase(Locale.ROOT);
    }

    public Component label() {
        return Component.m_237115_(
                "refinement.teldavo_cultivation.bonus." + id()
        );
    }
}
