/*
 * Gives the point a spell is cast from. Entities outside the Baishe forms fall back to a point in
 * front of the eyes, and the full human form uses a fixed chest point. The other forms use
 * interpolated samples from a bundled binary table, with one map of 11 clips per form, loaded once
 * when the class is initialised. Those samples are placed in the world by BaisheFrame.socket using
 * the entity's position, the given yaw and BaisheCombat.scale.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.BaisheCombat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Per-form, per-clip spell socket samples loaded from a bundled binary table. */
public final class BaisheSpellSockets {
    /**
     * List index 0 is used for actors where BaisheForms.half is false and index 1 where it is
     * true.
     */
    private static final List<Map<String, float[]>> TABLE = load();
    private BaisheSpellSockets() { }

    private static List<Map<String, float[]>> load() {
        try (InputStream stream = BaisheSpellSockets.class.getResourceAsStream(
                "/data/teldavo_cultivation/baishe_spell_sockets.bin")) {
            if (stream == null) throw new IOException("Missing Baishe socket table");
            final DataInputStream in = new DataInputStream(stream);
            // The header must carry the expected magic number and a form count of exactly 2.
            if (in.readInt() != 0x42535331 || in.readInt() != 2) {
                throw new IOException("Baishe socket format");
            }
            final List<Map<String, float[]>> forms = new ArrayList<>();
            for (int form = 0; form < 2; form++) {
                // Each form block must declare exactly 11 spells, each with 2 to 1401 samples of
                // three floats.
                if (in.readInt() != 11) throw new IOException("Baishe spell count");
                final Map<String, float[]> table = new HashMap<>();
                for (int i = 0; i < 11; i++) {
                    final String name = in.readUTF();
                    final int samples = in.readInt();
                    if (samples < 2 || samples > 1401) {
                        throw new IOException("Baishe socket sample count");
                    }
                    final float[] values = new float[samples * 3];
                    for (int j = 0; j < values.length; j++) {
                        values[j] = in.readFloat();
                        if (!Float.isFinite(values[j])) {
                            throw new IOException("Nonfinite socket");
                        }
                    }
                    if (table.put(name, values) != null) {
                        throw new IOException("Duplicate socket");
                    }
                }
                // Each form map is copied into an immutable map, and the list is copied as well.
                forms.add(Map.copyOf(table));
            }
            if (in.read() != -1) throw new IOException("Trailing socket bytes");
            return List.copyOf(forms);
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** Spell source point; the full human form uses a chest-level point in front of the body. */
    public static Vec3 origin(LivingEntity actor, String clip, double tick,
            float yaw) {
        // The fallback distance is half the entity's width but never less than 0.5; a width of 0.6
        // gives 0.3, which is raised to 0.5.
        if (!BaisheForms.applies(actor)) {
            return actor.m_146892_().m_82549_(actor.m_20154_()
                    .m_82490_(Math.max(.5, actor.m_20205_() * .5)));
        }
        if (BaisheForms.human(actor) && !BaisheForms.half(actor)) {
            return actor.m_20182_().m_82520_(0, actor.m_20206_() * .65, 0)
                    .m_82549_(actor.m_20154_().m_82490_(.5));
        }
        // A clip name missing from the chosen form's map throws IllegalArgumentException.
        final float[] values = TABLE.get(BaisheForms.half(actor) ? 1 : 0)
                .get(clip);
        if (values == null) throw new IllegalArgumentException(clip);
        // Same clamp-and-lerp as the seat table: the tick is clamped to the sample range, then
        // adjacent samples are blended by its fraction.
        final double clamped = Math.max(0,
                Math.min(values.length / 3 - 1, tick));
        final int i = (int) clamped;
        final int j = Math.min(i + 1, values.length / 3 - 1);
        final double[] raw = new double[3];
        for (int k = 0; k < 3; k++) {
            raw[k] = values[i * 3 + k] +
                    (values[j * 3 + k] - values[i * 3 + k]) * (clamped - i);
        }
        return BaisheFrame.socket(actor.m_20182_(), yaw, raw,
                BaisheCombat.scale(actor));
    }
}
