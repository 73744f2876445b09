// Stand-in for Minecraft's BufferVertexConsumer: a vertex consumer writing into a byte buffer; here only its normal packing helper.
package com.mojang.blaze3d.vertex;

public interface BufferVertexConsumer extends VertexConsumer {
    /** normalIntValue: a normal component in -1..1 as a signed byte value */
    static byte m_85774_(float value) {
        float clamped = Math.max(-1.0F, Math.min(1.0F, value));
        return (byte) ((int) (clamped * 127.0F) & 255);
    }
}
