/*
 * Places spell slots on a wheel inside a square box. Eight slots use fixed octagon grid tables
 * scaled by 19 px. Any other count goes on a circle, with the largest cell size from 18 down to 6
 * whose slots do not overlap. insertionBand tests whether a point lies in a square ring around the
 * box edge without touching any slot.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.spell.SpellWheelLayout;

public record SpellBookWheelLayout(int left, int top, int count, int box, int cell, double radius) {
    public static final int BASE_BOX = 56;
    public static final int MAX_BOX = 72;
    public static final int INSERT_BAND = 12;

    public static SpellBookWheelLayout create(int left, int top, int requestedCount) {
        int count = SpellWheelLayout.clampCount(requestedCount);
        // The box grows 4 px per slot above eight and is capped at 72; ten slots give 64.
        int box = Math.min(MAX_BOX, BASE_BOX + (count - 8) * 4);
        if (count == 8) return new SpellBookWheelLayout(left, top, count, box, 18, 0.0D);
        for (int cell = 18; cell >= 6; cell--) {
            // The radius keeps each cell fully inside the box.
            SpellBookWheelLayout candidate = new SpellBookWheelLayout(left, top, count, box, cell, (box - cell) / 2.0D);
            boolean fits = true;
            for (int a = 0; a < count && fits; a++) for (int b = a + 1; b < count; b++) {
                // Two slots clash when they come within cell + 1 px of each other on both axes,
                // which leaves at least a 1 px gap between cells.
                if (Math.abs(candidate.x(a) - candidate.x(b)) < cell + 1 &&
                        Math.abs(candidate.y(a) - candidate.y(b)) < cell + 1) { fits = false; break; }
            }
            if (fits) return candidate;
        }
        throw new IllegalStateException("Spell wheel cannot fit " + count);
    }

    public double centerX() { return left + box / 2.0D; }
    public double centerY() { return top + box / 2.0D; }

    public int x(int slot) {
        return count == 8
                ? left + SpellWheelLayout.OCT_X[slot] * 19
                : (int) Math.round(centerX() + Math.cos(SpellWheelLayout.ringAngle(count, slot)) * radius - cell / 2.0D);
    }

    public int y(int slot) {
        return count == 8
                ? top + SpellWheelLayout.OCT_Y[slot] * 19
                : (int) Math.round(centerY() + Math.sin(SpellWheelLayout.ringAngle(count, slot)) * radius - cell / 2.0D);
    }

    public boolean insertionBand(double px, double py) {
        // Quick rejection against the largest possible box plus the band, whatever the current box
        // size.
        if (px < left || px >= left + MAX_BOX + INSERT_BAND ||
                py < top || py >= top + MAX_BOX + 4) return false;
        // Uses the larger axis distance, so the band is square; for box 56 it covers distances 25
        // to 40 from the centre.
        double distance = Math.max(Math.abs(px - centerX()), Math.abs(py - centerY()));
        if (distance < box / 2.0D - 3.0D || distance > box / 2.0D + 12.0D) return false;
        // Points on a slot belong to that slot, not to the insertion band.
        for (int slot = 0; slot < count; slot++) {
            if (px >= x(slot) && px < x(slot) + cell && py >= y(slot) && py < y(slot) + cell) return false;
        }
        return true;
    }
}
