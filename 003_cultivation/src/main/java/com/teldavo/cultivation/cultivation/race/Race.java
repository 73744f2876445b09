/*
 * Lists the four races with stable string ids and answers what each one has: spirit root,
 * bloodline, beast bloodline, innate origin, bloodline share and realm naming. fromId parses
 * stored ids back and defaults to HUMAN.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.network.chat.Component;

public enum Race {
    HUMAN("human"),
    HALF_DEMON("half_demon"),
    DEMON("demon"),
    WU("wu");

    private final String id;

    Race(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean hasSpiritRoot() {
        return this == HUMAN || this == HALF_DEMON;
    }

    public boolean hasBloodline() {
        // Also true for WU, unlike hasBeastBloodline, even though WU's bloodline share is 0.
        return this != HUMAN;
    }

    /** 是否拥有兽血脉；只有半妖与妖族。 */
    public boolean hasBeastBloodline() {
        return this == HALF_DEMON || this == DEMON;
    }

    /** 是否拥有先天来历；只有妖族与巫族。 */
    public boolean hasInnateOrigin() {
        return this == DEMON || this == WU;
    }

    /** 血脉属性折算份额：半妖 1/2、妖族 1、人族与巫族 0。 */
    public double bloodlineShare() {
        return switch (this) {
            case HALF_DEMON -> 0.5D;
            case DEMON -> 1.0D;
            case HUMAN, WU -> 0.0D;
        };
    }

    /** 目前没有种族允许半妖体质。 */
    public boolean allowsHalfDemonPhysique() {
        return false;
    }

    public Component realmDisplayName(Realm realm) {
        // Only DEMON uses beast-style realm names.
        return this == DEMON ? BeastProgressionRules.beastDisplayName(realm) : realm.displayName();
    }

    public String translationKey() {
        // For example, HALF_DEMON gives race.teldavo_cultivation.half_demon.
        return "race.teldavo_cultivation." + id;
    }

    public static Race fromId(String id) {
        // Null, empty, unknown or differently cased ids all become HUMAN.
        if (id == null || id.isEmpty()) {
            return HUMAN;
        }
        for (Race race : values()) {
            if (race.id.equals(id)) {
                return race;
            }
        }
        return HUMAN;
    }
}
