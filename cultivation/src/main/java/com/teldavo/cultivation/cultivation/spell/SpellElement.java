package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.QiElement;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Element a spell belongs to; keys "spell_element.teldavo_cultivation.&lt;id&gt;". */
public enum SpellElement {
    NONE(null),
    FIRE(QiElement.FIRE),
    WATER(QiElement.WATER),
    WOOD(QiElement.WOOD),
    METAL(QiElement.METAL),
    EARTH(QiElement.EARTH),
    ICE(QiElement.ICE),
    LIGHTNING(QiElement.LIGHTNING),
    WOOD_FIRE(null),
    SPACE(null);

    private final String id = name().toLowerCase(Locale.ROOT);
    private final QiElement matchingQi;

    SpellElement(QiElement matchingQi) {
        this.matchingQi = matchingQi;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.m_237115_("spell_element.teldavo_cultivation." + id);
    }

    /**
     * The qi element of the same name, or null for NONE, WOOD_FIRE and SPACE, which have no
     * single matching qi (WeaponBonusHelper treats NONE and WOOD_FIRE itself).
     */
    public QiElement matchingQi() {
        return matchingQi;
    }
}
