/*
 * Keeps a player's learned custom spells keyed by canonical plan hash in learn order, and converts
 * them to and from a versioned CompoundTag. learn adds a definition only when its id is new and
 * the book holds fewer entries than the clamped capacity; forget, clear and copyFrom change the
 * map directly. serializeNBT writes a schema number and one row per definition through
 * encodeDefinition. deserializeNBT rebuilds the map through decodeDefinition and drops rows that
 * fail validation. Both directions stop at ABSOLUTE_MAX_DEFINITIONS entries.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * 玩家已学的自定义法术，以版本化 CompoundTag 序列化。容量在这里统一裁剪到
 * 绝对上限，避免旧存档数据超容。
 */
public final class CustomSpellBook {
    /**
     * deserializeNBT discards the whole tag when its stored schema number differs from this value,
     * so raising it makes older data load as an empty book.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Hard ceiling applied in learn, serializeNBT and deserializeNBT whatever capacity a caller
     * passes.
     */
    public static final int ABSOLUTE_MAX_DEFINITIONS = 16;

    private static final String TAG_SCHEMA = "SchemaVersion";
    private static final String TAG_DEFINITIONS = "Definitions";
    private static final String TAG_ID = "Id";
    private static final String TAG_NAME = "Name";
    private static final String TAG_CREATOR = "Creator";
    private static final String TAG_CREATED_GAME_TIME = "CreatedGameTime";
    private static final String TAG_PLAN = "Plan";

    public enum LearnResult {
        LEARNED,
        ALREADY_KNOWN,
        LIMIT_REACHED
    }

    /**
     * LinkedHashMap keeps learn order, which fixes the order of definitions() and of the
     * serialized rows, and so which rows fall inside the first-16 cut on load.
     */
    private final Map<String, CustomSpellDefinition> definitions = new LinkedHashMap<>();

    public int size() {
        return definitions.size();
    }

    public boolean isEmpty() {
        return definitions.isEmpty();
    }

    public boolean contains(String canonicalHash) {
        return canonicalHash != null && definitions.containsKey(canonicalHash);
    }

    public Optional<CustomSpellDefinition> find(String canonicalHash) {
        return Optional.ofNullable(canonicalHash == null ? null : definitions.get(canonicalHash));
    }

    /**
     * Returns a List.copyOf snapshot, so callers cannot add or remove entries through it.
     */
    public List<CustomSpellDefinition> definitions() {
        return List.copyOf(definitions.values());
    }

    public LearnResult learn(CustomSpellDefinition definition, int capacity) {
        Objects.requireNonNull(definition, "definition");
        // The duplicate check runs before the capacity check, so relearning a known spell reports
        // ALREADY_KNOWN even when the book is full.
        if (definitions.containsKey(definition.id())) {
            return LearnResult.ALREADY_KNOWN;
        }
        // Clamps capacity to 0..16: a capacity of 20 becomes 16, and -3 becomes 0, which makes
        // every new learn return LIMIT_REACHED.
        int boundedCapacity = Math.max(0, Math.min(ABSOLUTE_MAX_DEFINITIONS, capacity));
        if (definitions.size() >= boundedCapacity) {
            return LearnResult.LIMIT_REACHED;
        }
        definitions.put(definition.id(), definition);
        return LearnResult.LEARNED;
    }

    public boolean forget(String canonicalHash) {
        return canonicalHash != null && definitions.remove(canonicalHash) != null;
    }

    public void clear() {
        definitions.clear();
    }

    /**
     * Clears first, then takes every entry of other; passing null leaves this book empty.
     */
    public void copyFrom(CustomSpellBook other) {
        definitions.clear();
        if (other != null) {
            definitions.putAll(other.definitions);
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        root.m_128405_(TAG_SCHEMA, CURRENT_SCHEMA_VERSION);
        ListTag rows = new ListTag();
        // This limit matches the load-side cap, so a book never writes more rows than
        // deserializeNBT would read back.
        definitions.values().stream()
                .limit(ABSOLUTE_MAX_DEFINITIONS)
                .map(CustomSpellBook::encodeDefinition)
                .forEach(rows::add);
        root.m_128365_(TAG_DEFINITIONS, rows);
        return root;
    }

    public void deserializeNBT(CompoundTag root) {
        // Clearing first means a null root, wrong schema or missing list leaves the book empty
        // rather than keeping earlier entries.
        definitions.clear();
        // 标签类型：3 = int，9 = list，10 = compound
        if (root == null
                || !root.m_128425_(TAG_SCHEMA, 3)
                || root.m_128451_(TAG_SCHEMA) != CURRENT_SCHEMA_VERSION
                || !root.m_128425_(TAG_DEFINITIONS, 9)) {
            return;
        }
        ListTag rows = root.m_128437_(TAG_DEFINITIONS, 10);
        // The cap counts rows, not valid definitions: an invalid row among the first 16 still uses
        // one slot, so fewer than 16 may load even when later rows are valid.
        int limit = Math.min(rows.size(), ABSOLUTE_MAX_DEFINITIONS);
        for (int index = 0; index < limit; index++) {
            // putIfAbsent keeps the earlier row when two rows carry the same id.
            decodeDefinition(rows.m_128728_(index)).ifPresent(definition ->
                    definitions.putIfAbsent(definition.id(), definition));
        }
    }

    /**
     * Writes the exact keys decodeDefinition checks for, with the plan stored under Plan by
     * TalismanPlanCodec.
     */
    public static CompoundTag encodeDefinition(CustomSpellDefinition definition) {
        CompoundTag row = new CompoundTag();
        row.m_128359_(TAG_ID, definition.id());
        row.m_128359_(TAG_NAME, definition.name());
        row.m_128362_(TAG_CREATOR, definition.creatorId());
        row.m_128356_(TAG_CREATED_GAME_TIME, definition.createdGameTime());
        TalismanPlanCodec.write(row, TAG_PLAN, definition.plan());
        return row;
    }

    public static Optional<CustomSpellDefinition> decodeDefinition(CompoundTag row) {
        // 标签类型：8 = string，4 = long
        if (row == null
                || !row.m_128425_(TAG_ID, 8)
                || !row.m_128425_(TAG_NAME, 8)
                || !row.m_128403_(TAG_CREATOR)
                || !row.m_128425_(TAG_CREATED_GAME_TIME, 4)) {
            return Optional.empty();
        }
        String id = row.m_128461_(TAG_ID);
        String name = row.m_128461_(TAG_NAME);
        // Beyond the tag type checks, the id must pass isCanonicalHash and the name must be at
        // most MAX_NAME_LENGTH (32) characters before the plan is decoded.
        if (!TalismanPlanHasher.isCanonicalHash(id) || name.length() > CustomSpellDefinition.MAX_NAME_LENGTH) {
            return Optional.empty();
        }
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.read(row, TAG_PLAN);
        TalismanPlan plan = decoded.plan().orElse(null);
        if (plan == null) {
            return Optional.empty();
        }
        UUID creator = row.m_128342_(TAG_CREATOR);
        long created = row.m_128454_(TAG_CREATED_GAME_TIME);
        // The constructor recompiles the plan and rechecks id, time, use mode and complexity; its
        // IllegalArgumentException or NullPointerException turns this row into an empty result
        // instead of failing the whole load.
        try {
            return Optional.of(new CustomSpellDefinition(id, name, plan, creator, created));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Optional.empty();
        }
    }
}
