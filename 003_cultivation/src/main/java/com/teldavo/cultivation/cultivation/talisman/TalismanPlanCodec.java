/*
 * Converts talisman plans to and from NBT compounds, and reports each decoding problem as a typed
 * issue instead of throwing. Encoding first checks the plan against the same limits that decoding
 * enforces. It then writes the schema, mode, glyph strings and an optional transport destination,
 * and appends a hash computed by TalismanPlanHasher. Decoding gathers schema, mode and glyph
 * issues together, builds a plan only when none were found, then recomputes the hash and compares
 * it with the stored one. The write and read pairs wrap these around a named child key of a parent
 * compound, defaulting to TAG_PLAN.
 */
package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.transport.TransportDestination;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Strict canonical encoder/decoder for {@link TalismanPlan}. All reads treat
 * NBT as untrusted: they enforce tag types, the fixed four-slot maximum,
 * schema support, known use modes, and glyph resource-location syntax before
 * validating the plan hash. The codec performs no registry lookups and never
 * mutates the source tag.
 */
public final class TalismanPlanCodec {
    /**
     * Default child key used by the two-argument write and read overloads.
     */
    public static final String TAG_PLAN = "TalismanPlan";
    private static final String TAG_SCHEMA = "SchemaVersion";
    private static final String TAG_MODE = "UseMode";
    private static final String TAG_GLYPHS = "Glyphs";
    private static final String TAG_HASH = "PlanHash";

    private TalismanPlanCodec() {}

    public static CompoundTag encode(TalismanPlan plan) {
        // Throws before any tag is built when the plan breaks a rule that decode would report as
        // an issue.
        requireEncodable(plan);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_SCHEMA, plan.schemaVersion());
        tag.m_128359_(TAG_MODE, plan.useMode().serializedName());
        ListTag glyphs = new ListTag();
        for (ResourceLocation glyph : plan.glyphs()) {
            glyphs.add(StringTag.m_129297_(glyph.toString()));
        }
        tag.m_128365_(TAG_GLYPHS, glyphs);
        // A null destination leaves this key out entirely, and decode then rebuilds the plan with
        // a null destination.
        if (plan.transportDestination() != null) {
            tag.m_128365_("TransportDestination", plan.transportDestination().save());
        }
        // Written last because it is computed from the finished plan; decode recomputes it from
        // the decoded plan and compares the two strings.
        tag.m_128359_(TAG_HASH, TalismanPlanHasher.sha256Hex(plan));
        return tag;
    }

    public static void write(CompoundTag parent, String key, TalismanPlan plan) {
        Objects.requireNonNull(parent, "parent");
        // Uses the same key rule as read, but here a bad key throws instead of producing an
        // INVALID_CONTAINER_KEY issue.
        requireContainerKey(key);
        parent.m_128365_(key, encode(plan));
    }

    public static void write(CompoundTag parent, TalismanPlan plan) {
        write(parent, TAG_PLAN, plan);
    }

    // NBT type ids: 3 = int, 8 = string, 9 = list, 10 = compound
    public static DecodeResult decode(CompoundTag tag) {
        if (tag == null) {
            return DecodeResult.failure(DecodeIssue.global(DecodeError.MISSING_PLAN));
        }
        // Schema, mode and glyph checks all append to this list instead of returning early, so one
        // call reports every problem; for example, schema 2 with five glyphs yields
        // UNSUPPORTED_SCHEMA and TOO_MANY_GLYPHS together.
        List<DecodeIssue> issues = new ArrayList<>();
        if (!tag.m_128425_(TAG_SCHEMA, 3)) issues.add(DecodeIssue.global(DecodeError.INVALID_SCHEMA_TAG));
        int schema = tag.m_128451_(TAG_SCHEMA);
        // The type test is repeated so that a wrong-typed schema yields only INVALID_SCHEMA_TAG,
        // not UNSUPPORTED_SCHEMA as well.
        if (tag.m_128425_(TAG_SCHEMA, 3) && schema != 1) issues.add(DecodeIssue.global(DecodeError.UNSUPPORTED_SCHEMA));
        TalismanUseMode mode = decodeMode(tag, issues);
        List<ResourceLocation> glyphs = decodeGlyphs(tag, issues);
        // Stops before construction, so the plan never receives a null mode or a glyph list with
        // failed slots silently dropped.
        if (!issues.isEmpty()) return DecodeResult.failure(issues);
        TransportDestination destination = tag.m_128441_("TransportDestination")
                ? TransportDestination.load(tag.m_128469_("TransportDestination"))
                : null;
        // The destination is examined only after the other fields pass; a present destination that
        // fails to load ends decoding with one global issue and skips the hash check.
        if (tag.m_128441_("TransportDestination") && destination == null) {
            return DecodeResult.failure(DecodeIssue.global(DecodeError.HASH_MISMATCH));
        }
        TalismanPlan plan = new TalismanPlan(schema, mode, glyphs, destination);
        // Runs last because the expected hash is derived from the fully built plan.
        validateHash(tag, plan, issues);
        return issues.isEmpty() ? DecodeResult.success(plan) : DecodeResult.failure(issues);
    }

    public static DecodeResult read(CompoundTag parent, String key) {
        // A null parent and an absent key both give MISSING_PLAN, while a present key holding a
        // non-compound gives INVALID_PLAN_TAG.
        if (parent == null) return DecodeResult.failure(DecodeIssue.global(DecodeError.MISSING_PLAN));
        if (!isValidContainerKey(key)) {
            return DecodeResult.failure(DecodeIssue.global(DecodeError.INVALID_CONTAINER_KEY));
        }
        if (!parent.m_128441_(key)) return DecodeResult.failure(DecodeIssue.global(DecodeError.MISSING_PLAN));
        if (!parent.m_128425_(key, 10)) return DecodeResult.failure(DecodeIssue.global(DecodeError.INVALID_PLAN_TAG));
        return decode(parent.m_128469_(key));
    }

    public static DecodeResult read(CompoundTag parent) { return read(parent, TAG_PLAN); }

    private static TalismanUseMode decodeMode(CompoundTag tag, List<DecodeIssue> issues) {
        if (!tag.m_128425_(TAG_MODE, 8)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_MODE_TAG));
            return null;
        }
        String serialized = tag.m_128461_(TAG_MODE);
        // Over-long mode strings are rejected before the lookup is attempted.
        if (serialized.length() > 16) {
            issues.add(DecodeIssue.global(DecodeError.MODE_ID_TOO_LONG));
            return null;
        }
        Optional<TalismanUseMode> mode = TalismanUseMode.bySerializedName(serialized);
        if (mode.isEmpty()) {
            issues.add(DecodeIssue.global(DecodeError.UNKNOWN_MODE));
            return null;
        }
        return mode.get();
    }

    private static List<ResourceLocation> decodeGlyphs(CompoundTag tag, List<DecodeIssue> issues) {
        if (!tag.m_128425_(TAG_GLYPHS, 9)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_GLYPH_LIST_TAG));
            return List.of();
        }
        Tag raw = tag.m_128423_(TAG_GLYPHS);
        // An empty list passes whatever element type it reports, since it has no strings to check.
        if (!(raw instanceof ListTag list) || (!list.isEmpty() && list.m_7264_() != 8)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_GLYPH_LIST_TAG));
            return List.of();
        }
        // Checked before any slot is read: DecodeIssue rejects slot indexes of 4 or more, so a
        // per-slot issue for a fifth entry could not even be built.
        if (list.size() > 4) {
            issues.add(DecodeIssue.global(DecodeError.TOO_MANY_GLYPHS));
            return List.of();
        }
        List<ResourceLocation> glyphs = new ArrayList<>(list.size());
        // Bad slots are skipped and the loop goes on, so each one gets its own issue; for ["a:b",
        // " ", "c:d"] the result is one MALFORMED_GLYPH_ID at slot 1 and a two-element list that
        // decode then discards.
        for (int slotIndex = 0; slotIndex < list.size(); slotIndex++) {
            String value = list.m_128778_(slotIndex);
            if (value.isBlank()) {
                issues.add(DecodeIssue.atSlot(DecodeError.MALFORMED_GLYPH_ID, slotIndex));
                continue;
            }
            // Same 128-character limit that requireEncodable applies, so any glyph that encodes
            // also passes this check.
            if (value.length() > 128) {
                issues.add(DecodeIssue.atSlot(DecodeError.GLYPH_ID_TOO_LONG, slotIndex));
                continue;
            }
            ResourceLocation parsed = ResourceLocation.m_135820_(value);
            if (parsed == null) {
                issues.add(DecodeIssue.atSlot(DecodeError.MALFORMED_GLYPH_ID, slotIndex));
            } else {
                glyphs.add(parsed);
            }
        }
        return glyphs;
    }

    private static void validateHash(CompoundTag tag, TalismanPlan plan, List<DecodeIssue> issues) {
        // A wrong tag type and a non-canonical format both report INVALID_HASH_TAG; only a
        // well-formed hash that differs from the recomputed one counts as HASH_MISMATCH.
        if (!tag.m_128425_(TAG_HASH, 8)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_HASH_TAG));
            return;
        }
        String stored = tag.m_128461_(TAG_HASH);
        if (!TalismanPlanHasher.isCanonicalHash(stored)) {
            issues.add(DecodeIssue.global(DecodeError.INVALID_HASH_TAG));
            return;
        }
        if (!stored.equals(TalismanPlanHasher.sha256Hex(plan))) {
            issues.add(DecodeIssue.global(DecodeError.HASH_MISMATCH));
        }
    }

    /**
     * Each check mirrors a decode rule: schema must be 1, and there can be at most four glyphs,
     * each non-null and at most 128 characters, so encode fails loudly wherever decode would
     * reject the output.
     */
    private static void requireEncodable(TalismanPlan plan) {
        Objects.requireNonNull(plan, "plan");
        if (plan.schemaVersion() != 1) throw new IllegalArgumentException("Plan schema version is unsupported");
        if (plan.useMode() == null) throw new IllegalArgumentException("Plan use mode is required");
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
        if (!isValidContainerKey(key)) throw new IllegalArgumentException("NBT container key is missing or oversized");
    }

    private static boolean isValidContainerKey(String key) {
        // A 64-character key passes; a 65-character key fails, as do null and blank keys.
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

        DecodeError(String path) {
            // For example, MISSING_PLAN gives
            // "gui.teldavo_cultivation.talisman.decode_error.missing_plan".
            this.translationKey = "gui.teldavo_cultivation.talisman.decode_error." + path;
        }

        public String translationKey() { return translationKey; }
    }

    /**
     * slotIndex runs from NO_SLOT (-1, a plan-wide issue) to 3, the last of the four glyph slots;
     * any other value throws on construction.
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
     * Holds exactly one outcome: a present plan requires an empty issue list, and an empty plan
     * requires at least one issue; List.copyOf stores an unmodifiable copy and rejects null
     * elements.
     */
    public record DecodeResult(Optional<TalismanPlan> plan, List<DecodeIssue> issues) {
        public DecodeResult {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(issues, "issues");
            issues = List.copyOf(issues);
            if (plan.isPresent() != issues.isEmpty()) {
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
            // Rejected here with a specific message, before the constructor's generic one-outcome
            // check would catch an empty list.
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
