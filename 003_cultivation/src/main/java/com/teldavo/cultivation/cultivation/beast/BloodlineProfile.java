/*
 * Carries five bloodline point values with an element and a mechanic id, and points() returns them
 * as a new array, body first and qiSea last.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.QiElement;

public record BloodlineProfile(
        int body,
        int bone,
        int agility,
        int spell,
        int qiSea,
        QiElement element,
        String mechanicId) {

    public int[] points() {
        return new int[]{body, bone, agility, spell, qiSea};
    }
}
