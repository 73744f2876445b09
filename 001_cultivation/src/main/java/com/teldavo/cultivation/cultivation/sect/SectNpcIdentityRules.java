/*
 * Builds a sect NPC's display identity. An elder with a hall gets translatable text under
 * HALL_IDENTITY_KEY, with the hall's display name as the first argument and the role text as the
 * second. Everyone else keeps the role text unchanged.
 */
package com.teldavo.cultivation.cultivation.sect;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 司识殿名唯授长老。
 */
public final class SectNpcIdentityRules {

    public static final String HALL_IDENTITY_KEY =
        "sect.teldavo_cultivation.hall_identity";

    private SectNpcIdentityRules() {
    }

    /** 只有长老的职名带殿名。 */
    public static boolean carriesHall(@Nullable SectRole role) {
        return role == SectRole.ELDER;
    }

    /** 长老且有殿时返回殿名加职名；否则原样返回职名；职名为空时返回空文本。 */
    public static Component identity(
        Component roleText,
        @Nullable SectRole role,
        @Nullable SectHall hall
    ) {
        if (roleText == null) return Component.m_237119_();
        if (hall == null || !carriesHall(role)) return roleText;
        return Component.m_237110_(HALL_IDENTITY_KEY, hall.displayName(), roleText);
    }
}
