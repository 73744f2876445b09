/*
 * Groups artifact items into families that hold exactly one registered item per ItemTier, and
 * answers upgrade questions about them: what tier an item is, what it becomes at the next tier,
 * and which spirit stone and how many of it an upgrade costs. FAMILIES is built once when the
 * class loads and holds only RegistryObject handles. The reverse item-to-family index is built
 * lazily on the first lookup, because building it calls RegistryObject.get() on every item. Every
 * public lookup returns empty, null or 1 for items outside any family.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.technology.TechContent;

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

/** Immutable artifact families plus fixed reverse indexes for artifact equipment upgrades. */
public final class ArtifactUpgradeRegistry {
    /**
     * Built during class initialisation, so an incomplete family or a missing tech item makes
     * loading this class fail.
     */
    private static final List<Family> FAMILIES = buildFamilies();
    /**
     * Volatile so that a thread reading a non-null map also sees the fully built contents that
     * were published under the lock in index().
     */
    private static volatile Map<Item, IndexedItem> itemIndex;

    private ArtifactUpgradeRegistry() {
    }

    public static List<Family> families() {
        return FAMILIES;
    }

    /**
     * Only a target exactly one ordinal above the source's tier matches, so a source at ordinal 1
     * accepts ordinal 2 and rejects both 1 and 3. LOW is rejected early because no source can sit
     * below it.
     */
    public static Optional<FamilyMatch> matchUpgrade(Item source, ItemTier targetTier) {
        if (source == null || targetTier == null || targetTier == ItemTier.LOW) return Optional.empty();
        IndexedItem indexed = index().get(source);
        if (indexed == null || targetTier.ordinal() != indexed.tier().ordinal() + 1) return Optional.empty();
        Item target = indexed.family().item(targetTier);
        return Optional.of(new FamilyMatch(indexed.family().id(), indexed.tier(), target));
    }

    /** Returns a constant tier for an artifact item; this method maintains no player/runtime state. */
    public static @Nullable ItemTier tierOf(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        return indexed == null ? null : indexed.tier();
    }

    public static @Nullable Item nextItem(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        // IMMORTAL is treated as the top of the chain, so ordinal + 1 is only computed below it.
        if (indexed == null || indexed.tier() == ItemTier.IMMORTAL) return null;
        return indexed.family().item(ItemTier.values()[indexed.tier().ordinal() + 1]);
    }

    public static Optional<String> familyId(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        return indexed == null ? Optional.empty() : Optional.of(indexed.family().id());
    }

    /** Resolves exactly the registry target item; materials and existing equipment are ignored. */
    public static Optional<Item> targetItem(Item source, ItemTier targetTier) {
        if (source == null || targetTier == null) return Optional.empty();
        IndexedItem indexed = index().get(source);
        return indexed == null ? Optional.empty() : Optional.of(indexed.family().item(targetTier));
    }

    public static double effectMultiplier(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        // Falls back to 1 when the item is unknown or its family has no anchor tier, so only
        // anchored families get scaled by ArtifactTierScaling.
        return indexed == null || indexed.family().historicalAnchorTier() == null ? 1D
                : ArtifactTierScaling.effectMultiplier(indexed.tier(), indexed.family().historicalAnchorTier());
    }

    public static @Nullable ItemTier historicalAnchorTier(Item item) {
        IndexedItem indexed = item == null ? null : index().get(item);
        return indexed == null ? null : indexed.family().historicalAnchorTier();
    }

    /**
     * The payment stone is keyed by the target tier: an upgrade to MID pays in low spirit stones,
     * and so on one step below the target.
     */
    public static Item stoneForTarget(ItemTier targetTier) {
        return switch (requireUpgradeTarget(targetTier)) {
            case MID -> ModItems.LOW_SPIRIT_STONE.get();
            case HIGH -> ModItems.MID_SPIRIT_STONE.get();
            case SUPREME -> ModItems.HIGH_SPIRIT_STONE.get();
            case IMMORTAL -> ModItems.SUPREME_SPIRIT_STONE.get();
            // Never reached, because requireUpgradeTarget has already thrown for LOW. The case
            // exists only to keep the switch exhaustive.
            case LOW -> throw new IllegalStateException("unreachable LOW upgrade target");
        };
    }

    /**
     * Cost falls as the target tier rises: 64 stones for MID, 32 for HIGH and 16 for both SUPREME
     * and IMMORTAL.
     */
    public static int stoneCostForTarget(ItemTier targetTier) {
        return switch (requireUpgradeTarget(targetTier)) {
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
        for (Map.Entry<String, Map<ItemTier, RegistryObject<Item>>> entry : ModItems.ARTIFACT_ITEM_FAMILIES.entrySet()) {
            result.add(new Family(entry.getKey(), entry.getValue(),
                    ModItems.ARTIFACT_HISTORICAL_ANCHORS.get(entry.getKey())));
        }
        if (result.size() != ModItems.ARTIFACT_ITEM_FAMILIES.size()) {
            throw new IllegalStateException("artifact registry must expose all registered families");
        }
        // The secret compass family is added with no historical anchor, so effectMultiplier is
        // always 1 for its items.
        result.add(new Family("secret_compass", ModItems.SECRET_COMPASSES, null));
        for (String family : List.of("qiankun_reservoir", "xuanwen_mechanism", "lingqi_furnace",
                "tiangong_fabricator", "cangwu_jade")) {
            EnumMap<ItemTier, RegistryObject<Item>> items = new EnumMap<>(ItemTier.class);
            for (ItemTier tier : ItemTier.values()) {
                // Looks up each tech item by registry path. cangwu_jade uses the pattern
                // family_tierid, while the other four families use tierid_family, so each name is
                // built as the tier id and the family joined by an underscore in that order.
                String name = family.equals("cangwu_jade")
                        ? family + "_" + tier.id() : tier.id() + "_" + family;
                items.put(tier, TechContent.ITEMS.stream()
                        .filter(i -> i.getId().m_135815_().equals(name)).findFirst().orElseThrow());
            }
            result.add(new Family(family, items, null));
        }
        // Returns an immutable copy, so callers of families() cannot add to or remove from the
        // families.
        return List.copyOf(result);
    }

    /**
     * Double-checked locking: the unsynchronised read serves every call after the first, and the
     * second read inside the lock stops two threads from both building the map.
     */
    private static Map<Item, IndexedItem> index() {
        Map<Item, IndexedItem> existing = itemIndex;
        if (existing != null) return existing;
        synchronized (ArtifactUpgradeRegistry.class) {
            existing = itemIndex;
            if (existing != null) return existing;
            // Uses identity keys because Item instances are registry singletons.
            IdentityHashMap<Item, IndexedItem> built = new IdentityHashMap<>();
            for (Family family : FAMILIES) {
                for (ItemTier tier : ItemTier.values()) {
                    Item item = family.item(tier);
                    IndexedItem previous = built.put(item, new IndexedItem(family, tier));
                    // Any Item appearing twice, whether in another tier or in another family,
                    // fails the build, so tier and family lookups are never ambiguous.
                    if (previous != null) {
                        throw new IllegalStateException("artifact item belongs to multiple tiers: " + family.id());
                    }
                }
            }
            // Published only after the whole map has been built and checked, so readers never see
            // a partial index.
            itemIndex = Collections.unmodifiableMap(built);
            return itemIndex;
        }
    }

    /** Immutable family mapping; missing or extra tiers fail before the index is published. */
    public static final class Family {
        private final String id;
        private final Map<ItemTier, RegistryObject<Item>> registryItems;
        private final @Nullable ItemTier historicalAnchorTier;

        private Family(String id, Map<ItemTier, RegistryObject<Item>> registryItems,
                       @Nullable ItemTier historicalAnchorTier) {
            // The size check alone cannot prove each tier is present, because the map could hold a
            // null key. The per-tier loop below catches that case.
            if (id == null || id.isBlank() || registryItems == null
                    || registryItems.size() != ItemTier.values().length) {
                throw new IllegalArgumentException("incomplete artifact family");
            }
            // Copies into an EnumMap, so later changes to the caller's map do not reach this
            // family.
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

        public @Nullable ItemTier historicalAnchorTier() {
            return historicalAnchorTier;
        }

        public RegistryObject<Item> registryItem(ItemTier tier) {
            // A null tier also ends up here, because EnumMap.get returns null for a null key.
            RegistryObject<Item> item = registryItems.get(tier);
            if (item == null) throw new IllegalArgumentException("unknown artifact tier");
            return item;
        }

        public Item item(ItemTier tier) {
            return registryItem(tier).get();
        }
    }

    /**
     * Produced only by matchUpgrade. The constructor rejects blank or missing parts.
     */
    public record FamilyMatch(String familyId, ItemTier sourceTier, Item targetItem) {
        public FamilyMatch {
            if (familyId == null || familyId.isBlank() || sourceTier == null || targetItem == null) {
                throw new IllegalArgumentException("invalid artifact upgrade match");
            }
        }
    }

    private record IndexedItem(Family family, ItemTier tier) {
    }
}
