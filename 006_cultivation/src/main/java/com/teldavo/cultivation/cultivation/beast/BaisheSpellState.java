/*
 * A record that carries one Baishe spell cast's state and checks it for sanity. valid() needs the
 * spell to map to a BaisheArts entry, age and phase age in 0..1400, phase in 0..3, a finite yaw,
 * four finite, bounded points, and a limits array of the spell's fixed length with bounded values.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record BaisheSpellState(int entityId, UUID actor, long sequence, Spell spell,
        int age, int phase, int phaseAge, float yaw, boolean frozen,
        Vec3 source, Vec3 launch, Vec3 target, Vec3 point, float[] limits) {
    public boolean valid() {
        return BaisheArts.of(spell) != null && age >= 0 && age <= 1400
                && phase >= 0 && phase <= 3 && phaseAge >= 0
                && phaseAge <= 1400 && Float.isFinite(yaw) && finite(source)
                && finite(launch) && finite(target) && finite(point)
                && validLimits();
    }

    private boolean validLimits() {
        // Limits length must match a fixed size per spell. A null spell, or a spell not listed
        // here, expects length 0, and a null array always fails.
        if (limits == null || limits.length != (spell == null ? 0 : switch (spell) {
            case BAISHE_TIDAL_SURGE, BAISHE_FROST_TIDE -> 32;
            case BAISHE_ICE_LANCE -> 33;
            case BAISHE_FROST_PRISON -> 43;
            case BAISHE_FROST_WARD -> 51;
            case BAISHE_HOMING_RAIN -> 289;
            case BAISHE_FROSTFALL -> 896;
            case BAISHE_TEMPEST -> 360;
            default -> 0;
        })) return false;
        // Every limit must be finite and within ±2048.
        for (final float value : limits) {
            if (!Float.isFinite(value) || Math.abs(value) > 2048) return false;
        }
        // Tidal surge limits must also lie within 0..40.
        if (spell == Spell.BAISHE_TIDAL_SURGE) {
            for (final float value : limits) {
                if (value < 0 || value > 40) return false;
            }
        }
        return true;
    }

    /**
     * A null point fails, and each coordinate must be finite with magnitude below 3.1e7.
     */
    private static boolean finite(final Vec3 p) {
        return p != null && Double.isFinite(p.f_82479_)
                && Double.isFinite(p.f_82480_)
                && Double.isFinite(p.f_82481_)
                && Math.abs(p.f_82479_) < 3.1e7
                && Math.abs(p.f_82481_) < 3.1e7
                && Math.abs(p.f_82480_) < 3.1e7;
    }
}
