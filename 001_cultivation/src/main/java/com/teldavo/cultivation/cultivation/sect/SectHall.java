/*
 * Lists the sect's halls, each with a lowercase string id that is used for lookup and to build its
 * translation key and display component.
 */
package com.teldavo.cultivation.cultivation.sect;

import net.minecraft.network.chat.Component;

public enum SectHall {
    RECRUITMENT("recruitment"),
    CONSTRUCTION("construction"),
    EXTERNAL_AFFAIRS("external_affairs"),
    PATROL("patrol"),
    STUDY("study"),
    ENFORCEMENT("enforcement"),
    ALCHEMY("alchemy"),
    REFINING("refining"),
    HERBAL("herbal"),
    MINING("mining"),
    TREASURY("treasury");

    private final String id;

    SectHall(String id) {
        this.id = id;
    }

    /**
     * The id is the constant's name in lowercase, and SectDepartmentType.byHallId compares against
     * it.
     */
    public String id() {
        return id;
    }

    public String translationKey() {
        // For example, ALCHEMY gives "sect.teldavo_cultivation.hall.alchemy".
        return "sect.teldavo_cultivation.hall." + id;
    }

    public Component displayName() {
        return Component.m_237115_(translationKey());
    }

    public static SectHall byId(String id) {
        // Null, blank or unmatched ids give null; the lookup scans the halls in declaration order.
        if (id == null || id.isBlank()) {
            return null;
        }
        for (SectHall hall : values()) {
            if (hall.id.equals(id)) {
                return hall;
            }
        }
        return null;
    }
}
