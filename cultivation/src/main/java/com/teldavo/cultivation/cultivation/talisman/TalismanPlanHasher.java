package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.transport.TransportDestination;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * The identity of a talisman plan: the SHA-256 of its canonical text, as 64 lower-case hex
 * digits. The canonical text names the schema version, the use mode, every glyph slot in order
 * (an empty slot is written as "-") and, for a bound plan, the transport destination it returns
 * to. Two plans get the same hash exactly when they carry the same content in the same order.
 */
public final class TalismanPlanHasher {
    /** Length of a canonical hash: 32 bytes as hex. */
    public static final int HASH_LENGTH = 64;

    private TalismanPlanHasher() {
    }

    /** The canonical hash of the plan. */
    public static String sha256Hex(TalismanPlan plan) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(canonicalText(plan).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** True when the id has the form of a canonical hash (64 lower-case hex digits). */
    public static boolean isCanonicalHash(String id) {
        if (id == null || id.length() != HASH_LENGTH) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f')) return false;
        }
        return true;
    }

    private static String canonicalText(TalismanPlan plan) {
        StringBuilder text = new StringBuilder();
        text.append("schema=").append(plan.schemaVersion()).append('\n');
        text.append("mode=").append(plan.useMode() == null ? "-" : plan.useMode().serializedName()).append('\n');
        for (ResourceLocation glyph : plan.glyphs()) {
            text.append("glyph=").append(glyph == null ? "-" : glyph.toString()).append('\n');
        }
        TransportDestination destination = plan.transportDestination();
        if (destination != null) {
            text.append("bind=").append(destination.id()).append('|').append(destination.dimension())
                    .append('|').append(destination.pos().m_121878_()).append('\n');
        }
        return text.toString();
    }
}
