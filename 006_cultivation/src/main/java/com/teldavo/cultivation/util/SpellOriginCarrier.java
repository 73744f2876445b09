/*
 * Lets an entity report the spell, tier, treasure and blood-path origin behind its hits; each
 * default reports nothing, so an implementer overrides only what applies.
 */
package com.teldavo.cultivation.util;

/**
 * 携带来源信息的实体实现此接口，{@link SpellDamageSourceHelper} 据此为其造成的伤害补上来源标记。
 */
public interface SpellOriginCarrier {

    /** 来源招式；缺省为 {@code null}。 */
    default com.teldavo.cultivation.cultivation.spell.Spell originatingSpell() {
        return null;
    }

    /** 是否为法宝来源。 */
    default boolean treasureOrigin() {
        return false;
    }

    /** 是否为灭神级来源。 */
    default boolean immortalTierOrigin() {
        return false;
    }

    /** 是否为血道来源。 */
    default boolean bloodPathOrigin() {
        return false;
    }
}
