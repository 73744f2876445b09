/*
 * Groups each artifact into a family of five items, one per tier, and answers lookups on that
 * grouping. It reports which tier an item is, which item is next, whether an N to N+1 upgrade is
 * valid, which stone and how many pay for it, and the effect ratio against a family's historical
 * anchor tier. FAMILIES is built once at class load from the ModItems tables. The Item-to-family
 * index is built lazily under a lock on the first lookup, because it calls RegistryObject.get on
 * every entry. An item missing from that index is treated as a non-artifact: empty Optional, null,
 * or multiplier 1.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * 法宝家族注册表。
 *
 * <p>家族数据取自 ModItems 的法宝家族表与历史锚点表。</p>
 *
 * <p>注册项延迟解析：物品到家族的索引在首次查询时才构建。</p>
 */
public final class ArtifactUpgradeRegistry {
    /**
     * Built during class initialisation. If the family count is not 76, the IllegalStateException
     * surfaces as an ExceptionInInitializerError on first use of the class.
     */
    private static final List<Family> FAMILIES = buildFamilies();
    /**
     * Volatile so the double-checked read in index sees a fully built map. It stays null until the
     * first lookup.
     */
    private static volatile Map<Item, IndexedItem> itemIndex;

    private ArtifactUpgradeRegistry() {
    }

    public static List<Family> families() {
        return FAMILIES;
    }

    /** 同家族内只存在 N→N+1；不存在跨家族与跨阶跳升。 */
    public static Optional<FamilyMatch> matchUpgrade(Item source, ItemTier targetTier) {
        // LOW is never a valid target because no tier lies below it.
        if (source == null || targetTier == null || targetTier == ItemTier.LOW) {
            return Optional.empty();
        }
        IndexedItem indexed = index().get(source);
        if (indexed == null) {
            return Optional.empty();
        }
        // Example: a MID source has ordinal 1, so only HIGH (ordinal 2) matches. An IMMORTAL
        // source would need ordinal 5, which no tier has, so it always gets empty.
        int nextOrdinal = indexed.tier().ordinal() + 1;
        if (targetTier.ordinal() != nextOrdinal) {
            return Optional.empty();
        }
        Item target = indexed.family().item(targetTier);
        return Optional.of(new FamilyMatch(indexed.family().id(), indexed.tier(), target));
    }

    @Nullable
    public static ItemTier tierOf(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        return indexed == null ? null : indexed.tier();
    }

    /** 下一阶 Item；IMMORTAL 或非法物品返回 null。 */
    @Nullable
    public static Item nextItem(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        if (indexed == null || indexed.tier() == ItemTier.IMMORTAL) {
            return null;
        }
        // The IMMORTAL check above keeps ordinal + 1 within ItemTier.values().
        return indexed.family().item(ItemTier.values()[indexed.tier().ordinal() + 1]);
    }

    /** 物品所属法宝家族的 id；非法宝物品返回空。 */
    public static Optional<String> familyId(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        return indexed == null ? Optional.empty() : Optional.of(indexed.family().id());
    }

    /** 返回源法宝同一家族中目标阶的物品。 */
    public static Optional<Item> targetItem(Item source, ItemTier targetTier) {
        // Unlike matchUpgrade, no adjacency check is made. Any tier of the same family is
        // returned, including the source's own tier or a lower one.
        if (source == null || targetTier == null) {
            return Optional.empty();
        }
        IndexedItem indexed = index().get(source);
        return indexed == null ? Optional.empty() : Optional.of(indexed.family().item(targetTier));
    }

    /** 当前阶相对历史锚点的倍率；非法宝或无锚点时返回中性 1。 */
    public static double effectMultiplier(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        // Example: an item at HIGH in a family anchored at MID gets 1.25 / 1.00 = 1.25.
        return indexed != null && indexed.family().historicalAnchorTier() != null
                ? ArtifactTierScaling.effectMultiplier(indexed.tier(),
                indexed.family().historicalAnchorTier())
                : 1d;
    }

    @Nullable
    public static ItemTier historicalAnchorTier(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        return indexed == null ? null : indexed.family().historicalAnchorTier();
    }

    public static Item stoneForTarget(ItemTier targetTier) {
        // The stone paid is one tier below the target; for example, reaching SUPREME costs high
        // spirit stones.
        return switch (requireUpgradeTarget(targetTier)) {
            case MID -> ModItems.LOW_SPIRIT_STONE.get();
            case HIGH -> ModItems.MID_SPIRIT_STONE.get();
            case SUPREME -> ModItems.HIGH_SPIRIT_STONE.get();
            case IMMORTAL -> ModItems.SUPREME_SPIRIT_STONE.get();
            // requireUpgradeTarget has already thrown for LOW. The case exists only because the
            // switch expression must cover every constant.
            case LOW -> throw new IllegalStateException("unreachable LOW upgrade target");
        };
    }

    public static int stoneCostForTarget(ItemTier targetTier) {
        return switch (requireUpgradeTarget(targetTier)) {
            // Stone counts fall as the target tier rises: 64, then 32, then 16 for both SUPREME
            // and IMMORTAL.
            case MID -> 64;
            case HIGH -> 32;
            case SUPREME, IMMORTAL -> 16;
            case LOW -> throw new IllegalStateException("unreachable LOW upgrade target");
        };
    }

    private static ItemTier requireUpgradeTarget(ItemTier targetTier) {
        if (targetTier == null || targetTier == ItemTier.LOW) {
            throw new IllegalArgumentException("target tier has no artifact upgrade payment");
        }
        return targetTier;
    }

    private static List<Family> buildFamilies() {
        List<Family> result = new ArrayList<>();
        // Families keep the iteration order of ModItems.ARTIFACT_ITEM_FAMILIES. A family without a
        // historical anchor entry gets a null anchor tier.
        for (var entry : ModItems.ARTIFACT_ITEM_FAMILIES.entrySet()) {
            result.add(new Family(entry.getKey(), entry.getValue(),
                    ModItems.ARTIFACT_HISTORICAL_ANCHORS.get(entry.getKey())));
        }
        if (result.size() != 76) {
            throw new IllegalStateException("artifact registry must expose exactly 76 families");
        }
        // The copy is unmodifiable, so families() can return it directly.
        return List.copyOf(result);
    }

    private static Map<Item, IndexedItem> index() {
        // Once the map is published, this fast path returns it without locking. The second null
        // check inside the lock stops two threads from both building it.
        Map<Item, IndexedItem> existing = itemIndex;
        if (existing != null) {
            return existing;
        }
        synchronized (ArtifactUpgradeRegistry.class) {
            if (itemIndex != null) {
                return itemIndex;
            }
            // IdentityHashMap compares items by reference rather than by equals.
            IdentityHashMap<Item, IndexedItem> built = new IdentityHashMap<>();
            for (Family family : FAMILIES) {
                for (ItemTier tier : ItemTier.values()) {
                    Item item = family.item(tier);
                    // A duplicate means one Item appears under two tiers or two families. Building
                    // fails rather than letting the later entry overwrite the earlier one.
                    IndexedItem previous = built.put(item, new IndexedItem(family, tier));
                    if (previous != null) {
                        throw new IllegalStateException("artifact item belongs to multiple tiers: " + family.id());
                    }
                }
            }
            // Assigned only after the map is complete, so no thread can see a partly filled index.
            itemIndex = Collections.unmodifiableMap(built);
            return itemIndex;
        }
    }

    /**
     * One artifact family: an id, one RegistryObject per tier and an optional historical anchor
     * tier. item(tier) resolves the registry entry on each call.
     */
    public static final class Family {
        private final String id;
        private final Map<ItemTier, RegistryObject<Item>> registryItems;
        @Nullable
        private final ItemTier historicalAnchorTier;

        private Family(String id,
                       Map<ItemTier, RegistryObject<Item>> registryItems,
                       @Nullable ItemTier historicalAnchorTier) {
            // A map with the right number of entries may still hold a null value; the loop below
            // catches that per tier.
            if (id == null || id.isBlank() || registryItems == null
                    || registryItems.size() != ItemTier.values().length) {
                throw new IllegalArgumentException("incomplete artifact family");
            }
            // Copying into an EnumMap keeps entries in tier order and detaches the family from the
            // caller's map.
            EnumMap<ItemTier, RegistryObject<Item>> copy = new EnumMap<>(ItemTier.class);
            for (ItemTier tier : ItemTier.values()) {
                RegistryObject<Item> item = registryItems.get(tier);
                if (item == null) {
                    throw new IllegalArgumentException("missing " + tier.id()
                            + " item in artifact family " + id);
                }
                copy.put(tier, item);
            }
            this.id = id;
            this.registryItems = Collections.unmodifiableMap(copy);
            this.historicalAnchorTier = historicalAnchorTier;
        }

        public String id() {
            return id;
        }

        public Map<ItemTier, RegistryObject<Item>> registryItems() {
            return registryItems;
        }

        @Nullable
        public ItemTier historicalAnchorTier() {
            return historicalAnchorTier;
        }

        public RegistryObject<Item> registryItem(ItemTier tier) {
            RegistryObject<Item> item = registryItems.get(tier);
            // Reached only for a null tier, since the constructor guarantees an entry for every
            // tier.
            if (item == null) {
                throw new IllegalArgumentException("unknown artifact tier");
            }
            return item;
        }

        public Item item(ItemTier tier) {
            return registryItem(tier).get();
        }
    }

    /**
     * Result of matchUpgrade: the family id, the tier being upgraded from and the item it becomes.
     * The compact constructor rejects blank or null parts.
     */
    public record FamilyMatch(String familyId, ItemTier sourceTier, Item targetItem) {
        public FamilyMatch {
            if (familyId == null || familyId.isBlank() || sourceTier == null || targetItem == null) {
                throw new IllegalArgumentException("invalid artifact upgrade match");
            }
        }
    }

    /**
     * Index value holding an item's family and its tier within that family.
     */
    private record IndexedItem(Family family, ItemTier tier) {
    }
}
