/*
 * Loads a table of rider seat positions for 11 named spell clips once, when the class is
 * initialised, and looks up interpolated seats by clip name and tick.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Per-clip rider seat samples loaded from a bundled binary table. */
public final class BaisheSpellSeats {
    /**
     * Any read or format error becomes an ExceptionInInitializerError, so the class cannot be used
     * at all if the table is bad.
     */
    private static final Map<String, float[]> TABLE = load();
    private BaisheSpellSeats() { }

    private static Map<String, float[]> load() {
        try (InputStream stream = BaisheSpellSeats.class.getResourceAsStream(
                "/data/teldavo_cultivation/baishe_spell_seats.bin")) {
            if (stream == null) throw new IOException("Missing Baishe seat table");
            final DataInputStream in = new DataInputStream(stream);
            // The header must carry the expected magic number and a clip count of exactly 11.
            if (in.readInt() != 0x42535332 || in.readInt() != 11) {
                throw new IOException("Baishe seat format");
            }
            final Map<String, float[]> out = new HashMap<>();
            for (int i = 0; i < 11; i++) {
                final String name = in.readUTF();
                final int samples = in.readInt();
                // At least two samples are needed for interpolation; counts above 1401 are
                // rejected.
                if (samples < 2 || samples > 1401) {
                    throw new IOException("Baishe seat sample count");
                }
                // Each sample is three floats, x, y and z, stored flat.
                final float[] values = new float[samples * 3];
                for (int j = 0; j < values.length; j++) {
                    values[j] = in.readFloat();
                    if (!Float.isFinite(values[j])) {
                        throw new IOException("Nonfinite seat");
                    }
                }
                // Duplicate clip names are rejected, so the map ends up with 11 distinct clips.
                if (out.put(name, values) != null) {
                    throw new IOException("Duplicate seat");
                }
            }
            // The stream must end right after the last clip.
            if (in.read() != -1) throw new IOException("Trailing seat data");
            return Map.copyOf(out);
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** Interpolates the seat sample at the given tick and converts it to block units. */
    public static Vec3 local(String clip, double tick) {
        final float[] values = TABLE.get(clip);
        if (values == null) throw new IllegalArgumentException(clip);
        // The tick is clamped to 0..samples-1, and the fraction is linearly interpolated. With 5
        // samples, tick 2.25 uses samples 2 and 3 at 0.25; tick 10 clamps to 4 and uses sample 4
        // twice.
        final double clamped = Math.max(0,
                Math.min(values.length / 3 - 1, tick));
        final int i = (int) clamped;
        final int j = Math.min(i + 1, values.length / 3 - 1);
        final double x = values[i * 3] +
                (values[j * 3] - values[i * 3]) * (clamped - i);
        final double y = values[i * 3 + 1] +
                (values[j * 3 + 1] - values[i * 3 + 1]) * (clamped - i);
        final double z = values[i * 3 + 2] +
                (values[j * 3 + 2] - values[i * 3 + 2]) * (clamped - i);
        // X and Z are negated, Z is shifted by 31 units, and all three are divided by 16.
        return new Vec3(-x / 16, y / 16, -(z + 31) / 16);
    }
}
