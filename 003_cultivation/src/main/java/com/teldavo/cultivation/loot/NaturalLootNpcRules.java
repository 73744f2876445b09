/*
 * Builds a repeatable list of items an NPC carries, seeded from its UUID, and lists the items
 * those rolls can give. rollStock makes one RandomSource through randomFor, then runs a fixed
 * sequence of chance checks gated by realm and by race bloodline, each against a NaturalLootRarity
 * constant. A hit picks one item from a pool through addOne. Because every check reads the same
 * source, which checks run and in what order decide the values each later check sees.
 * candidateItems gathers those pools across every realm, tier and lineage.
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
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/** NPC/修士随身天然掉落稀有度规则，与箱子/遗迹分池。 */
public final class NaturalLootNpcRules {

    private NaturalLootNpcRules() {
    }

    /**
     * Mixed into the UUID seed so this stock sequence differs from the one LifespanPillLootRules
     * derives from the same UUID.
     */
    public static final long NPC_RANDOM_SALT = 0x1619B2C0FE4AL;

    /**
     * 按 NPC UUID 稳定生成随身库存 {@link ItemStack} 列表；{@code npcUuid} 或 {@code realm} 为 null 时返回空列表。
     */
    public static List<ItemStack> rollStock(@Nullable UUID npcUuid,
                                            @Nullable Realm realm,
                                            @Nullable Race race,
                                            @Nullable BeastLineage lineage,
                                            @Nullable Collection<Spell> knownSpells) {
        List<ItemStack> stock = new ArrayList<>();
        // A null UUID or realm returns the empty, mutable list without drawing.
        if (npcUuid == null || realm == null) return stock;
        RandomSource rng = randomFor(npcUuid);

        // ── 基础资源（仅凡人 NPC）─────────────────────────────
        if (realm == Realm.MORTAL) {
            // Only a MORTAL NPC makes these four draws; other realms skip them, so their later
            // checks read earlier values from the sequence.
            if (rng.m_188501_() < NaturalLootRarity.NPC_MORTAL_QI_GATHERING_PILL)
                stock.add(new ItemStack(ModItems.QI_GATHERING_PILL.get()));
            // A seed hit draws twice more: once to pick the seed type from SPIRIT_PLANT_SEEDS, and
            // once for the amount added to SEED_MIN_COUNT.
            if (rng.m_188501_() < NaturalLootRarity.NPC_MORTAL_SEEDS)
                stock.add(new ItemStack(ModItems.SPIRIT_PLANT_SEEDS.get(rng.m_188503_(ModItems.SPIRIT_PLANT_SEEDS.size())).get(), SEED_MIN_COUNT + rng.m_188503_(SEED_MAX_COUNT - 1)));
            if (rng.m_188501_() < NaturalLootRarity.NPC_MORTAL_COMPENDIUM)
                stock.add(new ItemStack(ModItems.CULTIVATION_COMPENDIUM.get()));
            if (rng.m_188501_() < NaturalLootRarity.NPC_MORTAL_WRITING_BRUSH)
                stock.add(new ItemStack(ModItems.WRITING_BRUSH.get()));
        }

        // ── 筑基及以上库存（阵旗 / 符笔）──────────────────────────────────────
        var tierForRealm = CultivationRandomPools.weaponTierForRealm(realm);
        // tierForRealm is computed for every realm but used only by the two draws in this block,
        // to pick array items and talisman brushes of the realm's weapon tier.
        if (realm.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()) {
            // On a hit, addOne adds one item from the pool. An empty pool adds nothing, but the
            // chance draw has already been used.
            if (rng.m_188501_() < NaturalLootRarity.NPC_FOUNDATION_ARRAY)
                addOne(stock, ArrayItemTiers.itemsForTier(tierForRealm), rng);
            if (rng.m_188501_() < NaturalLootRarity.NPC_FOUNDATION_TALISMAN_BRUSH)
                addOne(stock, talismanBrushesForTier(tierForRealm), rng);
        }

        if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
            // 金丹及以上的少数 NPC 带洗髓丹。
            if (rng.m_188501_() < NaturalLootRarity.NPC_GOLDEN_CORE_MARROW_CLEANSING_PILL)
                stock.add(new ItemStack(ModItems.MARROW_CLEANSING_PILL.get()));
        }

        // ── 本命血脉（仅有血脉的种族）──────────────────────────────────
        if (race != null && race.hasBloodline()) {
            // The manual pool is chosen by the realm's technique tier and by the NPC's lineage,
            // which may be null.
            if (rng.m_188501_() < NaturalLootRarity.NPC_DEMON_BEAST_MANUAL)
                addOne(stock, CultivationRandomPools.npcBeastManualItemsForTier(CultivationRandomPools.techniqueTierForRealm(realm), lineage), rng);
            // Blood books come only from spells the NPC already knows; with no qualifying spell
            // the pool is empty and a hit adds nothing.
            if (rng.m_188501_() < NaturalLootRarity.NPC_DEMON_BLOOD_BOOK)
                addOne(stock, knownDemonBloodBooks(knownSpells), rng);
        }

        // Drops stacks failing m_41619_ or the forbidden-loot check, so a successful roll can
        // still leave nothing.
        stock.removeIf(s -> s.m_41619_() || CultivationRandomPools.isForbiddenNaturalLootStack(s));
        return stock;
    }

    public static final int SEED_MIN_COUNT = 2;
    public static final int SEED_MAX_COUNT = 5;

    public static RandomSource randomFor(UUID npcUuid) {
        long seed = npcUuid.getMostSignificantBits()
                ^ npcUuid.getLeastSignificantBits()
                ^ NPC_RANDOM_SALT;
        return RandomSource.m_216335_(seed);
    }

    public static List<Item> knownDemonBloodBooks(@Nullable Collection<Spell> known) {
        List<Item> out = new ArrayList<>();
        if (known == null) return out;
        // Walks Spell.values() rather than the collection, so output follows enum order and
        // duplicates in known add nothing extra; spells with no book item are skipped.
        for (var spell : Spell.values()) {
            if (known.contains(spell) && CultivationRandomPools.isNaturalDemonBloodBookSpell(spell)) {
                var item = ModItems.spellBookItem(spell);
                if (item != null) out.add(item);
            }
        }
        return out;
    }

    public static List<Item> talismanBrushesForTier(@Nullable ItemTier tier) {
        List<Item> out = new ArrayList<>();
        if (tier == null) return out;
        // Scans the whole item registry on each call, keeping brushes whose tier equals the
        // argument, in registry iteration order.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof TalismanBrushItem brush && brush.tier() == tier) {
                out.add(item);
            }
        }
        return out;
    }

    public static Set<Item> candidateItems() {
        // The LinkedHashSet drops items shared between pools and keeps the order they were first
        // added.
        Set<Item> out = new LinkedHashSet<>();
        out.add(ModItems.QI_GATHERING_PILL.get());
        for (RegistryObject<Item> seed : ModItems.SPIRIT_PLANT_SEEDS) out.add(seed.get());
        out.add(ModItems.CULTIVATION_COMPENDIUM.get());
        out.add(ModItems.WRITING_BRUSH.get());
        out.add(ModItems.MARROW_CLEANSING_PILL.get());
        for (Realm realm : Realm.values()) {
            // Realms below FOUNDATION_BUILDING are skipped, matching the realm gate in rollStock.
            if (realm.ordinal() < Realm.FOUNDATION_BUILDING.ordinal()) continue;
            var tier = CultivationRandomPools.weaponTierForRealm(realm);
            out.addAll(ArrayItemTiers.itemsForTier(tier));
            out.addAll(talismanBrushesForTier(tier));
        }
        for (Realm realm : Realm.values()) {
            var tier = CultivationRandomPools.techniqueTierForRealm(realm);
            out.addAll(CultivationRandomPools.npcBeastManualItemsForTier(tier, null));
            // Each technique tier is added once with a null lineage and once per BeastLineage,
            // covering every lineage rollStock could pass.
            for (BeastLineage lin : BeastLineage.values()) out.addAll(CultivationRandomPools.npcBeastManualItemsForTier(tier, lin));
        }
        // Treating every spell as known gives every natural blood book.
        out.addAll(knownDemonBloodBooks(List.of(Spell.values())));
        out.removeIf(CultivationRandomPools::isForbiddenNaturalLootItem);
        return out;
    }

    private static void addOne(List<ItemStack> stock, List<Item> pool, RandomSource rng) {
        // Returns before drawing, so a null or empty pool uses no random value for the pick.
        if (pool == null || pool.isEmpty()) return;
        stock.add(new ItemStack(pool.get(rng.m_188503_(pool.size()))));
    }
}
