/*
 * Decides what an NPC carries, using only its UUID, realm, race, bloodline and known spells, so
 * the same inputs replay the same draws. rollStock drives one UUID-seeded random through a fixed
 * sequence of chance rolls: mortal goods, then foundation-tier arrays and talisman brushes, then
 * the golden-core pill, then bloodline books. The Qi-gathering pill count and the accessory roll
 * each use their own separately salted seed, so they stay independent of that sequence.
 * candidateItems builds the union of every item those rolls can produce, filtered by the
 * item-level forbidden check rather than the stack-level one rollStock uses.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

public final class NaturalLootNpcRules {
    public static final long NPC_RANDOM_SALT      = 0x1619B2C0FE4AL;
    public static final int  SEED_MIN_COUNT = 2;
    public static final int  SEED_MAX_COUNT = 5;

    private NaturalLootNpcRules() {
    }

    /** Seeded from the NPC UUID, so the same NPC always rolls the same stock. */
    public static RandomSource randomFor(UUID uuid) {
        // Both UUID halves are XORed with the salt. Swapping the two halves of a UUID gives the
        // same seed, because XOR is order-independent.
        return RandomSource.m_216335_(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits() ^ NPC_RANDOM_SALT);
    }

    /**
     * Returns 0 for a null UUID or realm, and for any realm other than the three listed. The
     * chance constants are two thirds of their base values; for example, mortal is 0.25 × 2/3 ≈
     * 0.167.
     */
    public static int qiGatheringPillCount(@Nullable UUID uuid, @Nullable Realm realm) {
        if (uuid == null || realm == null) {
            return 0;
        }
        float chance = switch (realm) {
            case MORTAL -> NaturalLootRarity.NPC_MORTAL_QI_GATHERING_PILL;
            case QI_REFINING -> NaturalLootRarity.NPC_QI_REFINING_QI_GATHERING_PILL;
            case FOUNDATION_BUILDING -> NaturalLootRarity.NPC_FOUNDATION_QI_GATHERING_PILL;
            default -> 0.0f;
        };
        if (chance <= 0.0f) {
            return 0;
        }
        // A separate salt keeps the pill roll out of the main stock sequence. This lets rollStock
        // call this method after its other rolls without shifting them.
        RandomSource random = RandomSource.m_216335_(uuid.getMostSignificantBits()
                ^ uuid.getLeastSignificantBits() ^ 0x238c011ec7L);
        // The count is drawn only when the chance draw passes. A failed roll consumes one draw and
        // returns 0.
        return random.m_188501_() < chance ? 1 + random.m_188503_(5) : 0;
    }

    /**
     * Returns an empty list when the UUID or realm is null. Every chance roll below consumes the
     * next value of one shared random, so adding, removing or reordering a roll changes the
     * outcome of every later roll for existing NPCs.
     */
    public static List<ItemStack> rollStock(@Nullable UUID uuid, @Nullable Realm realm, @Nullable Race race,
                                            @Nullable BeastLineage bloodline,
                                            @Nullable Collection<Spell> knownSpells) {
        List<ItemStack> result = new ArrayList<>();
        if (uuid == null || realm == null) {
            return result;
        }

        RandomSource random = randomFor(uuid);
        if (realm == Realm.MORTAL) {
            // The result is discarded. The call only advances the sequence, and removing it would
            // shift every mortal draw after it.
            random.m_188501_();
            if (random.m_188501_() < NaturalLootRarity.NPC_MORTAL_SEEDS) {
                Item seed = ModItems.SPIRIT_PLANT_SEEDS
                        .get(random.m_188503_(ModItems.SPIRIT_PLANT_SEEDS.size()))
                        .get();
                result.add(new ItemStack(seed, SEED_MIN_COUNT + random.m_188503_(SEED_MAX_COUNT - SEED_MIN_COUNT + 1)));
            }
            if (random.m_188501_() < NaturalLootRarity.NPC_MORTAL_COMPENDIUM) {
                result.add(new ItemStack((ItemLike) ModItems.CULTIVATION_COMPENDIUM.get()));
            }
            if (random.m_188501_() < NaturalLootRarity.NPC_MORTAL_WRITING_BRUSH) {
                result.add(new ItemStack((ItemLike) ModItems.WRITING_BRUSH.get()));
            }
        }

        // The gear tier picks the pool for arrays, brushes and accessories. Beast manuals use the
        // technique tier instead.
        ItemTier gearTier = CultivationRandomPools.weaponTierForRealm(realm);
        // Relies on the declaration order of Realm. Every realm from FOUNDATION_BUILDING onward
        // rolls both checks.
        if (realm.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()) {
            if (random.m_188501_() < NaturalLootRarity.NPC_FOUNDATION_ARRAY) {
                addOne(result, ArrayItemTiers.itemsForTier(gearTier), random);
            }
            if (random.m_188501_() < NaturalLootRarity.NPC_FOUNDATION_TALISMAN_BRUSH) {
                addOne(result, talismanBrushesForTier(gearTier), random);
            }
        }
        // The && short-circuits, so realms below GOLDEN_CORE consume no draw here. That changes
        // which random values the bloodline rolls see.
        if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()
                && random.m_188501_() < NaturalLootRarity.NPC_GOLDEN_CORE_MARROW_CLEANSING_PILL) {
            result.add(new ItemStack((ItemLike) ModItems.MARROW_CLEANSING_PILL.get()));
        }
        // With a null race, or one without a bloodline, both rolls are skipped and no draws are
        // consumed.
        if (race != null && race.hasBloodline()) {
            if (random.m_188501_() < NaturalLootRarity.NPC_DEMON_BEAST_MANUAL) {
                // The bloodline may be null here. candidateItems covers that by also querying a
                // null lineage.
                addOne(result, CultivationRandomPools.npcBeastManualItemsForTier(
                        CultivationRandomPools.techniqueTierForRealm(realm), bloodline), random);
            }
            if (random.m_188501_() < NaturalLootRarity.NPC_DEMON_BLOOD_BOOK) {
                // The pool holds only books for spells the NPC already knows. If it is empty, the
                // chance draw is still spent but nothing is added.
                addOne(result, knownDemonBloodBooks(knownSpells), random);
            }
        }

        int gatheringPills = qiGatheringPillCount(uuid, realm);
        if (gatheringPills > 0) {
            // Inserted at index 0, so the pill stack always leads the list whenever it is present.
            result.add(0, new ItemStack((ItemLike) ModItems.QI_GATHERING_PILL.get(), gatheringPills));
        }

        // A separate seed keeps the accessory roll fixed for a UUID no matter how many
        // main-sequence rolls ran. Mortals pass at 0.04 and all other realms at 0.12.
        RandomSource accessoryRandom = RandomSource.m_216335_(uuid.getMostSignificantBits()
                ^ uuid.getLeastSignificantBits() ^ 0x244acc355L);
        if (accessoryRandom.m_188501_() < (realm == Realm.MORTAL ? 0.04f : 0.12f)) {
            addOne(result, CultivationRandomPools.accessoryItemsForTier(gearTier), accessoryRandom);
        }
        // Filtering runs after every roll, so removing a forbidden stack here does not change any
        // draw.
        result.removeIf(stack -> stack.m_41619_()
                || CultivationRandomPools.isForbiddenNaturalLootStack(stack));
        return result;
    }

    /**
     * The result follows Spell declaration order, not the order of knownSpells. Duplicates in the
     * input add nothing, and spells with no book item are skipped.
     */
    public static List<Item> knownDemonBloodBooks(@Nullable Collection<Spell> knownSpells) {
        List<Item> result = new ArrayList<>();
        if (knownSpells == null) {
            return result;
        }
        for (Spell spell : Spell.values()) {
            if (!knownSpells.contains(spell) || !CultivationRandomPools.isNaturalDemonBloodBookSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                result.add(book);
            }
        }
        return result;
    }

    /**
     * Scans the whole item registry on every call and keeps brushes whose tier matches exactly. A
     * null tier returns an empty list.
     */
    public static List<Item> talismanBrushesForTier(@Nullable ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) {
            return result;
        }
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof TalismanBrushItem brush && brush.tier() == tier) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The LinkedHashSet removes duplicates shared between pools while keeping insertion order.
     * Accessories are added for every ItemTier, not only the tiers that realms map to.
     */
    public static Set<Item> candidateItems() {
        Set<Item> result = new LinkedHashSet<>();
        for (ItemTier tier : ItemTier.values()) {
            result.addAll(CultivationRandomPools.accessoryItemsForTier(tier));
        }
        result.add((Item) ModItems.QI_GATHERING_PILL.get());
        for (RegistryObject<Item> seed : ModItems.SPIRIT_PLANT_SEEDS) {
            result.add(seed.get());
        }
        result.add((Item) ModItems.CULTIVATION_COMPENDIUM.get());
        result.add((Item) ModItems.WRITING_BRUSH.get());
        result.add((Item) ModItems.MARROW_CLEANSING_PILL.get());
        for (Realm realm : Realm.values()) {
            // Mirrors the foundation-building threshold in rollStock, so arrays and brushes come
            // only from tiers that rollStock can reach.
            if (realm.ordinal() < Realm.FOUNDATION_BUILDING.ordinal()) {
                continue;
            }
            ItemTier tier = CultivationRandomPools.weaponTierForRealm(realm);
            result.addAll(ArrayItemTiers.itemsForTier(tier));
            result.addAll(talismanBrushesForTier(tier));
        }
        for (Realm realm : Realm.values()) {
            ItemTier tier = CultivationRandomPools.techniqueTierForRealm(realm);
            // The null lineage matches rollStock's case of a bloodline race with no lineage set.
            result.addAll(CultivationRandomPools.npcBeastManualItemsForTier(tier, null));
            for (BeastLineage lineage : BeastLineage.values()) {
                result.addAll(CultivationRandomPools.npcBeastManualItemsForTier(tier, lineage));
            }
        }
        // Passing every spell yields each book that any NPC could know.
        result.addAll(knownDemonBloodBooks(List.of(Spell.values())));
        result.removeIf(CultivationRandomPools::isForbiddenNaturalLootItem);
        return result;
    }

    /**
     * A null or empty pool adds nothing and consumes no draw. Otherwise one draw picks a single
     * item for a stack of one.
     */
    private static void addOne(List<ItemStack> result, List<Item> pool, RandomSource random) {
        if (pool != null && !pool.isEmpty()) {
            result.add(new ItemStack(pool.get(random.m_188503_(pool.size()))));
        }
    }

}
