/*
 * Immutable flight state for the network: the compact constructor enforces array length and value
 * ranges, and write and read encode the fields in one fixed order behind a version byte.
 */
package com.teldavo.cultivation.spell.water;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record FlyingWaterDragonSnapshot(long sequence, long serverTick, int elapsedTick, Vec3 anchor,
        float[] controls, boolean ended) {
    /**
     * Cloning before the checks keeps later changes to the caller's array from bypassing
     * validation; elapsedTick must lie in 0 to 261, each control finite with magnitude at most
     * 16384.
     */
    public FlyingWaterDragonSnapshot {
        controls = controls.clone();
        if (controls.length != 348
                || elapsedTick < 0
                || elapsedTick > 261) {
            throw new IllegalArgumentException("flight snapshot");
        }
        for (float value : controls) {
            if (!Float.isFinite(value) || Math.abs(value) > 16384.0F) {
                throw new IllegalArgumentException("flight control");
            }
        }
        if (!Double.isFinite(anchor.f_82479_) || !Double.isFinite(anchor.f_82480_)
                || !Double.isFinite(anchor.f_82481_)) {
            throw new IllegalArgumentException("anchor");
        }
    }

    @Override
    public float[] controls() {
        // Returns a copy so callers cannot alter the stored controls.
        return controls.clone();
    }

    public void write(FriendlyByteBuf out) {
        // Order must match read exactly: version byte, sequence, serverTick, elapsedTick, anchor
        // x, y, z, ended, then all 348 floats.
        out.writeByte(62);
        out.writeLong(sequence);
        out.writeLong(serverTick);
        out.m_130130_(elapsedTick);
        out.writeDouble(anchor.f_82479_);
        out.writeDouble(anchor.f_82480_);
        out.writeDouble(anchor.f_82481_);
        out.writeBoolean(ended);
        for (float value : controls) {
            out.writeFloat(value);
        }
    }

    public static FlyingWaterDragonSnapshot read(FriendlyByteBuf in) {
        if (in.readUnsignedByte() != 62) {
            throw new IllegalArgumentException("flight codec version");
        }
        long sequence = in.readLong();
        long serverTick = in.readLong();
        int elapsedTick = in.m_130242_();
        Vec3 anchor = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
        boolean ended = in.readBoolean();
        float[] controls = new float[348];
        for (int i = 0; i < controls.length; i++) {
            controls[i] = in.readFloat();
        }
        // Decoded data goes through the constructor, so a malformed packet fails with the same
        // IllegalArgumentException as bad local input.
        return new FlyingWaterDragonSnapshot(sequence, serverTick, elapsedTick, anchor, controls, ended);
    }
}
