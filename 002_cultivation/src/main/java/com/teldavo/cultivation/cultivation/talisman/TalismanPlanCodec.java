/*
 * Turns a TalismanPlan into a self-checking compound tag and back. encode writes the schema
 * version, the use-mode name, the glyph id list and a SHA-256 hex digest of the plan. decode
 * rebuilds the plan only when every field is well formed and the stored digest equals one
 * recomputed from the rebuilt plan. Bad data comes back as issues in a DecodeResult, while plans
 * that encoding refuses make it throw IllegalArgumentException. The write and read overloads nest
 * the tag under a key in a parent, defaulting to TAG_PLAN.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class TalismanPlanCodec {
    public static final String TAG_PLAN = "TalismanPlan";

    private static final String TAG_SCHEMA = "SchemaVersion";
    private static final String TAG_MODE = "UseMode";
    private static final String TAG_GLYPHS = "Glyphs";
    private static final String TAG_HASH = "PlanHash";

    private TalismanPlanCodec() {
    }

    /**
     * Validation runs before any tag is built, so a rejected plan throws without leaving a
     * half-filled tag.
     */
    public static CompoundTag encode(TalismanPlan plan) {
        requireEncodable(plan);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_SCHEMA, plan.schemaVersion());
        tag.m_128359_(TAG_MODE, plan.useMode().serializedName());
        ListTag glyphs = new ListTag();
        for (ResourceLocation glyph : plan.glyphs()) {
            glyphs.add(StringTag.m_129297_(glyph.toString()));
        }
        tag.m_128365_(TAG_GLYPHS, glyphs);
        // The digest is computed from the plan object rather than the tag, so decode can repeat
        // the same computation on the plan it rebuilds.
        tag.m_128359_(TAG_HASH, TalismanPlanHasher.sha256Hex(plan));
        return tag;
    }

    public static void write(CompoundTag parent, String key, TalismanPlan plan) {
        Objects.requireNonNull(parent, "parent");
        requireContainerKey(key);
        parent.m_128365_(key, encode(plan));
    }

    public static void write(CompoundTag parent, TalismanPlan plan) {
        write(parent, TAG_PLAN, plan);
    }

    /**
     * Field checks collect every problem in one pass instead of stopping at the first. Example: a
     * tag with schema 2 and mode "dash" fails with both UNSUPPORTED_SCHEMA and UNKNOWN_MODE.
     */
    public static DecodeResult decode(CompoundTag tag) {
        if (tag == null) return DecodeResult.failure(DecodeIssue.global(DecodeError.MISSING_PLAN));

        List<DecodeIssue> issues = new ArrayList<>();
        if (!tag.m_128425_(TAG_SCHEMA, Tag.TAG_INT)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_SCHEMA_TAG));
        }
        int schema = tag.m_128451_(TAG_SCHEMA);
        // 1 is the only accepted version. The type test is repeated so that a wrong-typed entry
        // yields only INVALID_SCHEMA_TAG and not a second issue.
        if (tag.m_128425_(TAG_SCHEMA, Tag.TAG_INT) && schema != 1) {
            issues.add(DecodeIssue.global(DecodeError.UNSUPPORTED_SCHEMA));
        }

        TalismanUseMode mode = decodeMode(tag, issues);
        List<ResourceLocation> glyphs = decodeGlyphs(tag, issues);
        // Returns before the plan is built, because the mode may be null and the glyph list
        // partial here. A tag with field issues therefore never reports HASH_MISMATCH.
        if (!issues.isEmpty()) return DecodeResult.failure(issues);

        TalismanPlan plan = new TalismanPlan(schema, mode, glyphs);
        validateHash(tag, plan, issues);
        return issues.isEmpty() ? DecodeResult.success(plan) : DecodeResult.failure(issues);
    }

    /**
     * The first failing check returns one issue, in this order: null parent, bad key, absent entry
     * (MISSING_PLAN), then an entry that is not a compound (INVALID_PLAN_TAG). The key rule is the
     * same as in write, but here a bad key is reported instead of thrown.
     */
    public static DecodeResult read(CompoundTag parent, String key) {
        if (parent == null) return DecodeResult.failure(DecodeIssue.global(DecodeError.MISSING_PLAN));
        if (!isValidContainerKey(key)) {
            return DecodeResult.failure(DecodeIssue.global(DecodeError.INVALID_CONTAINER_KEY));
        }
        if (!parent.m_128441_(key)) {
            return DecodeResult.failure(DecodeIssue.global(DecodeError.MISSING_PLAN));
        }
        if (!parent.m_128425_(key, Tag.TAG_COMPOUND)) {
            return DecodeResult.failure(DecodeIssue.global(DecodeError.INVALID_PLAN_TAG));
        }
        return decode(parent.m_128469_(key));
    }

    public static DecodeResult read(CompoundTag parent) {
        return read(parent, TAG_PLAN);
    }

    /**
     * Each failure records one issue and returns null; decode never uses that null because it
     * stops on any issue.
     */
    private static TalismanUseMode decodeMode(CompoundTag tag, List<DecodeIssue> issues) {
        if (!tag.m_128425_(TAG_MODE, Tag.TAG_STRING)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_MODE_TAG));
            return null;
        }
        String serializedMode = tag.m_128461_(TAG_MODE);
        // No mode name is close to 16 characters, so longer text is rejected without a lookup.
        if (serializedMode.length() > 16) {
            issues.add(DecodeIssue.global(DecodeError.MODE_ID_TOO_LONG));
            return null;
        }
        Optional<TalismanUseMode> mode = TalismanUseMode.bySerializedName(serializedMode);
        if (mode.isEmpty()) {
            issues.add(DecodeIssue.global(DecodeError.UNKNOWN_MODE));
            return null;
        }
        return mode.get();
    }

    private static List<ResourceLocation> decodeGlyphs(CompoundTag tag, List<DecodeIssue> issues) {
        if (!tag.m_128425_(TAG_GLYPHS, Tag.TAG_LIST)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_GLYPH_LIST_TAG));
            return List.of();
        }

        Tag rawGlyphs = tag.m_128423_(TAG_GLYPHS);
        // A non-empty list must hold strings. An empty list passes whatever element type it
        // records and decodes to zero glyphs.
        if (!(rawGlyphs instanceof ListTag serializedGlyphs)
                || (!serializedGlyphs.isEmpty() && serializedGlyphs.m_7264_() != Tag.TAG_STRING)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_GLYPH_LIST_TAG));
            return List.of();
        }
        // Checking the count before the slots also keeps every slot index below 4, the bound that
        // DecodeIssue enforces.
        if (serializedGlyphs.size() > 4) {
            issues.add(DecodeIssue.global(DecodeError.TOO_MANY_GLYPHS));
            return List.of();
        }

        List<ResourceLocation> glyphs = new ArrayList<>(serializedGlyphs.size());
        // Bad slots are skipped rather than ending the loop, so each gets its own indexed issue.
        // For example, bad slots 1 and 3 give two atSlot issues.
        for (int slotIndex = 0; slotIndex < serializedGlyphs.size(); slotIndex++) {
            String serializedGlyph = serializedGlyphs.m_128778_(slotIndex);
            if (serializedGlyph.isBlank()) {
                issues.add(DecodeIssue.atSlot(DecodeError.MALFORMED_GLYPH_ID, slotIndex));
                continue;
            }
            // Same 128-character limit that requireEncodable applies when writing.
            if (serializedGlyph.length() > 128) {
                issues.add(DecodeIssue.atSlot(DecodeError.GLYPH_ID_TOO_LONG, slotIndex));
                continue;
            }
            ResourceLocation glyph = ResourceLocation.m_135820_(serializedGlyph);
            if (glyph == null) {
                issues.add(DecodeIssue.atSlot(DecodeError.MALFORMED_GLYPH_ID, slotIndex));
                continue;
            }
            glyphs.add(glyph);
        }
        return glyphs;
    }

    /**
     * A missing, wrong-typed or non-canonical hash gives INVALID_HASH_TAG, and a canonical digest
     * that differs gives HASH_MISMATCH. Example: changing the mode from "active" to "passive"
     * without recomputing the hash leaves every field valid but fails here.
     */
    private static void validateHash(CompoundTag tag, TalismanPlan plan, List<DecodeIssue> issues) {
        if (!tag.m_128425_(TAG_HASH, Tag.TAG_STRING)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_HASH_TAG));
            return;
        }
        String serializedHash = tag.m_128461_(TAG_HASH);
        if (!TalismanPlanHasher.isCanonicalHash(serializedHash)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_HASH_TAG));
            return;
        }
        if (!serializedHash.equals(TalismanPlanHasher.sha256Hex(plan))) {
            issues.add(DecodeIssue.global(DecodeError.HASH_MISMATCH));
        }
    }

    /**
     * Mirrors the decode limits so that written data stays decodable: schema 1, a mode present, at
     * most 4 glyphs, none null, and each id at most 128 characters as a string.
     */
    private static void requireEncodable(TalismanPlan plan) {
        Objects.requireNonNull(plan, "plan");
        if (plan.schemaVersion() != 1) {
            throw new IllegalArgumentException("Plan schema version is unsupported");
        }
        if (plan.useMode() == null) {
            throw new IllegalArgumentException("Plan use mode is required");
        }
        if (plan.glyphs().size() > 4) {
            throw new IllegalArgumentException("Plan exceeds the serialized glyph limit");
        }
        for (ResourceLocation glyph : plan.glyphs()) {
            if (glyph == null) throw new IllegalArgumentException("Plan contains a null glyph");
            if (glyph.toString().length() > 128) {
                throw new IllegalArgumentException("Plan contains an oversized glyph id");
            }
        }
    }

    private static void requireContainerKey(String key) {
        if (!isValidContainerKey(key)) {
            throw new IllegalArgumentException("NBT container key is missing or oversized");
        }
    }

    /**
     * write throws on a bad key and read reports INVALID_CONTAINER_KEY. A valid key is non-null,
     * not blank and at most 64 characters.
     */
    private static boolean isValidContainerKey(String key) {
        return key != null && !key.isBlank() && key.length() <= 64;
    }

    public enum DecodeError {
        MISSING_PLAN("missing_plan"),
        INVALID_CONTAINER_KEY("invalid_container_key"),
        INVALID_PLAN_TAG("invalid_plan_tag"),
        INVALID_SCHEMA_TAG("invalid_schema_tag"),
        UNSUPPORTED_SCHEMA("unsupported_schema"),
        INVALID_MODE_TAG("invalid_mode_tag"),
        MODE_ID_TOO_LONG("mode_id_too_long"),
        UNKNOWN_MODE("unknown_mode"),
        INVALID_GLYPH_LIST_TAG("invalid_glyph_list_tag"),
        TOO_MANY_GLYPHS("too_many_glyphs"),
        GLYPH_ID_TOO_LONG("glyph_id_too_long"),
        MALFORMED_GLYPH_ID("malformed_glyph_id"),
        INVALID_HASH_TAG("invalid_hash_tag"),
        HASH_MISMATCH("hash_mismatch");

        private final String translationKey;

        /**
         * Example: HASH_MISMATCH gives
         * "gui.teldavo_cultivation.talisman.decode_error.hash_mismatch".
         */
        DecodeError(String path) {
            this.translationKey = "gui.teldavo_cultivation.talisman.decode_error." + path;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    /**
     * The slot is NO_SLOT (-1) for whole-tag issues or 0 to 3 for a glyph slot, matching the
     * four-glyph limit; any other index throws.
     */
    public record DecodeIssue(DecodeError error, int slotIndex) {
        public static final int NO_SLOT = -1;

        public DecodeIssue {
            Objects.requireNonNull(error, "error");
            if (slotIndex < NO_SLOT || slotIndex >= 4) {
                throw new IllegalArgumentException("Decode issue slot is outside the talisman plan");
            }
        }

        public static DecodeIssue global(DecodeError error) {
            return new DecodeIssue(error, NO_SLOT);
        }

        public static DecodeIssue atSlot(DecodeError error, int slotIndex) {
            return new DecodeIssue(error, slotIndex);
        }

        public boolean hasSlot() {
            return slotIndex != NO_SLOT;
        }
    }

    /**
     * Holds exactly one outcome: a present plan with no issues, or no plan with at least one
     * issue. Any other mix throws.
     */
    public record DecodeResult(Optional<TalismanPlan> plan, List<DecodeIssue> issues) {
        public DecodeResult {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(issues, "issues");
            // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes
            // to the caller's list cannot alter the result.
            issues = List.copyOf(issues);
            if (plan.isPresent() == !issues.isEmpty()) {
                throw new IllegalArgumentException("Decode result must contain exactly one outcome");
            }
        }

        public static DecodeResult success(TalismanPlan plan) {
            return new DecodeResult(Optional.of(Objects.requireNonNull(plan)), List.of());
        }

        public static DecodeResult failure(DecodeIssue issue) {
            return failure(List.of(issue));
        }

        public static DecodeResult failure(List<DecodeIssue> issues) {
            if (issues == null || issues.isEmpty()) {
                throw new IllegalArgumentException("Decode failure requires at least one issue");
            }
            return new DecodeResult(Optional.empty(), issues);
        }

        public boolean isSuccess() {
            return plan.isPresent();
        }
    }
}
