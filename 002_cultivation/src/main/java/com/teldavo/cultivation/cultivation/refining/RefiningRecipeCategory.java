/*
 * Fixed set of recipe filter categories. Each has a string id that builds its translation key and
 * can be parsed back with requireById.
 */
package com.teldavo.cultivation.cultivation.refining;

import net.minecraft.network.chat.Component;

/**
 * 炼器配方的筛选分类。这里只持有稳定 id；展示文本通过翻译键本地化。
 */
public enum RefiningRecipeCategory {
    MATERIAL("material"),
    WEAPON("weapon"),
    TREASURE("treasure"),
    ACCESSORY("accessory"),
    OTHER("other"),
    ARMOR("armor");

    private final String id;

    RefiningRecipeCategory(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.m_237115_("screen.teldavo_cultivation.refining.category." + id);
    }

    /**
     * Linear search over all constants; an unknown or null id throws IllegalArgumentException.
     */
    public static RefiningRecipeCategory requireById(String id) {
        for (RefiningRecipeCategory category : values()) {
            if (category.id.equals(id)) {
                return category;
            }
        }
        throw new IllegalArgumentException("unknown refining recipe category " + id);
    }
}
