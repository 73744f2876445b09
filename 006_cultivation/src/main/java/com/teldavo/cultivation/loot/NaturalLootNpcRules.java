/*
 * Derives what an NPC carries from its UUID, realm, race, bloodline and known spells. Each random
 * source is seeded from the UUID, so the same inputs always give the same stock. rollStock takes
 * draws from one sequence in a fixed order, so adding or removing a draw shifts every later
 * result. Qi-gathering pills, the accessory and the beast-talisman reward use separately salted
 * seeds. candidateItems goes through the same pools for every realm, tier and lineage to list what
 * rollStock could produce. Both drop items that are forbidden from natural loot.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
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

/**
 * NPC 随身存货的派生规则：从其 UUID + 境界 + 种族/灵脉稳定派生。
 *
 * <p>概率取自 {@link NaturalLootRarity}。掷骰用 per-UUID 的 {@link #NPC_RANDOM_SALT} 混合种子，
 * 同一 NPC 每次派生结果都一样。
 */
public final class NaturalLootNpcRules {
    /** {@link #randomFor} 混入 UUID 的种子盐。 */
    public static final long NPC_RANDOM_SALT = 24_299_628_985_930L;
    /** 凡人随身灵植种子的数量范围（含端点）。 */
    public static final int SEED_MIN_COUNT = 2,SEED_MAX_COUNT = 5;

    private NaturalLootNpcRules() { }

    /** per-UUID 的派生随机源：稳定可复现，但不同档案独立。 */
    public static RandomSource randomFor(UUID uuid) {
        return RandomSource.m_216335_(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits() ^ NPC_RANDOM_SALT);
    }

    /** 凡人、练气、筑基 NPC 按概率携带 1-5 粒聚气丹；更高境界不带。 */
    public static int qiGatheringPillCount(@Nullable UUID uuid, @Nullable Realm realm) {
        // Missing identity or realm yields no pills.
        if (uuid == null || realm == null) return 0;
        float chance = switch (realm) {
            case MORTAL -> NaturalLootRarity.NPC_MORTAL_QI_GATHERING_PILL;
            case QI_REFINING -> NaturalLootRarity.NPC_QI_REFINING_QI_GATHERING_PILL;
            case FOUNDATION_BUILDING -> NaturalLootRarity.NPC_FOUNDATION_QI_GATHERING_PILL;
            default -> 0F;
        };
        if (chance <= 0F) return 0;
        // A separately salted seed keeps the pill count independent of rollStock's main draw
        // sequence.
        RandomSource random = RandomSource.m_216335_(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits() ^ 0x2_38C0_11EC_7L);
        // The second draw adds 0–4, so a carrier holds 1–5 pills.
        return random.m_188501_() < chance ? 1 + random.m_188503_(5) : 0;
    }

    /**
     * 决定 NPC 身上带什么。按档案 + 境界 + 种族/灵脉稳定派生。
     */
    public static List<ItemStack> rollStock(@Nullable UUID uuid,
                                             @Nullable Realm realm,
                                             @Nullable Race race,
                                             @Nullable BeastLineage bloodline,
                                             @Nullable Collection<Spell> knownSpells) {
        List<ItemStack> result = new ArrayList<>();
        // A missing UUID or realm yields an empty list.
        if (uuid == null || realm == null) return result;
        RandomSource random = randomFor(uuid);
        if (realm == Realm.MORTAL) {
            // 空掷一次，保持后续随机序列不变。
            random.m_188501_();
            if (random.m_188501_() < NaturalLootRarity.NPC_MORTAL_SEEDS)
                result.add(new ItemStack(ModItems.SPIRIT_PLANT_SEEDS.get(random.m_188503_(ModItems.SPIRIT_PLANT_SEEDS.size())).get(),
                        SEED_MIN_COUNT + random.m_188503_(SEED_MAX_COUNT - SEED_MIN_COUNT + 1)));
            if (random.m_188501_() < NaturalLootRarity.NPC_MORTAL_COMPENDIUM)
                result.add(new ItemStack(ModItems.CULTIVATION_COMPENDIUM.get()));
            if (random.m_188501_() < NaturalLootRarity.NPC_MORTAL_WRITING_BRUSH)
                result.add(new ItemStack(ModItems.WRITING_BRUSH.get()));
        }
        // The realm's weapon tier is shared by the array, talisman-brush and accessory pools.
        ItemTier gearTier = CultivationRandomPools.weaponTierForRealm(realm);
        // This relies on Realm's declaration order, so every realm from foundation building onward
        // qualifies.
        if (realm.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()) {
            if (random.m_188501_() < NaturalLootRarity.NPC_FOUNDATION_ARRAY)
                addOne(result, ArrayItemTiers.itemsForTier(gearTier), random);
            if (random.m_188501_() < NaturalLootRarity.NPC_FOUNDATION_TALISMAN_BRUSH)
                addOne(result, talismanBrushesForTier(gearTier), random);
        }
        // Because of short-circuiting, realms below golden core consume no draw here, which keeps
        // later draws aligned.
        if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()
                && random.m_188501_() < NaturalLootRarity.NPC_GOLDEN_CORE_MARROW_CLEANSING_PILL)
            result.add(new ItemStack(ModItems.MARROW_CLEANSING_PILL.get()));
        // 有血脉的种族可携带妖兽功法与已知的血脉神通书。
        if (race != null && race.hasBloodline()) {
            // These two draws happen only for races with a bloodline, so other races skip them in
            // the sequence.
            if (random.m_188501_() < NaturalLootRarity.NPC_DEMON_BEAST_MANUAL)
                addOne(result, CultivationRandomPools.npcBeastManualItemsForTier(CultivationRandomPools.techniqueTierForRealm(realm), bloodline), random);
            if (random.m_188501_() < NaturalLootRarity.NPC_DEMON_BLOOD_BOOK)
                addOne(result, knownDemonBloodBooks(knownSpells, race, bloodline), random);
        }
        int gatheringPills = qiGatheringPillCount(uuid, realm);
        // Inserted at index 0 so the pill stack leads the list.
        if (gatheringPills > 0) result.add(0, new ItemStack(ModItems.QI_GATHERING_PILL.get(), gatheringPills));
        // 饰品用独立的随机源掷骰。
        RandomSource accessoryRandom = RandomSource.m_216335_(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits() ^ 0x24_4ACC_355L);
        // 4% for mortals and 12% otherwise. The item pick uses the same accessory source, not the
        // main one.
        if (accessoryRandom.m_188501_() < (realm == Realm.MORTAL ? 0.04F : 0.12F))
            addOne(result, CultivationRandomPools.accessoryItemsForTier(gearTier), accessoryRandom);
        // 兽符奖励，可能为空，随后被滤除。
        result.add(BeastTalismanLoot.npc(uuid));
        // 剔除空物品与禁止自然掉落的物品。
        result.removeIf(s -> s.m_41619_() || CultivationRandomPools.isForbiddenNaturalLootStack(s));
        return result;
    }

    /**
     * NPC 随身物品可能出现的全部候选。
     */
    public static Set<Item> candidateItems() {
        // A LinkedHashSet removes items repeated across pools and keeps the order in which they
        // were first added.
        Set<Item> result = new LinkedHashSet<>();
        result.addAll(BeastTalismanLoot.candidates());
        for (ItemTier tier : ItemTier.values())
            result.addAll(CultivationRandomPools.accessoryItemsForTier(tier));
        result.add(ModItems.QI_GATHERING_PILL.get());
        for (RegistryObject<Item> seed : ModItems.SPIRIT_PLANT_SEEDS) result.add(seed.get());
        result.add(ModItems.CULTIVATION_COMPENDIUM.get());
        result.add(ModItems.WRITING_BRUSH.get());
        result.add(ModItems.MARROW_CLEANSING_PILL.get());
        // 与 rollStock 同源：筑基起的阵器与符笔。
        for (Realm realm : Realm.values()) {
            // Skips realms below foundation building, the same gate rollStock uses for arrays and
            // brushes.
            if (realm.ordinal() < Realm.FOUNDATION_BUILDING.ordinal()) continue;
            ItemTier tier = CultivationRandomPools.weaponTierForRealm(realm);
            result.addAll(ArrayItemTiers.itemsForTier(tier));
            result.addAll(talismanBrushesForTier(tier));
        }
        // 通用与各灵脉的妖兽功法。
        for (Realm realm : Realm.values()) {
            ItemTier tier = CultivationRandomPools.techniqueTierForRealm(realm);
            // A null lineage is included to collect the generic manual pool alongside each
            // lineage's pool.
            result.addAll(CultivationRandomPools.npcBeastManualItemsForTier(tier, null));
            for (BeastLineage lineage : BeastLineage.values())
                result.addAll(CultivationRandomPools.npcBeastManualItemsForTier(tier, lineage));
        }
        for (BeastLineage lineage : BeastLineage.values())
            result.addAll(knownDemonBloodBooks(List.of(Spell.values()), Race.DEMON, lineage));
        result.removeIf(CultivationRandomPools::isForbiddenNaturalLootItem);
        return result;
    }

    /** 从随机池抽一件加进结果；空池静默跳过。 */
    private static void addOne(List<ItemStack> result, List<Item> pool, RandomSource random) {
        // An empty or null pool consumes no draw, so later rolls from the same source shift
        // accordingly.
        if (pool == null || pool.isEmpty()) return;
        // 不检查重复。
        result.add(new ItemStack(pool.get(random.m_188503_(pool.size()))));
    }

    /** NPC 已知神通中可作为血脉神通书自然掉落的书。 */
    public static List<Item> knownDemonBloodBooks(@Nullable Collection<Spell> knownSpells) {
        // Passes null race and bloodline to TaotieArts.permits.
        return knownDemonBloodBooks(knownSpells, null, null);
    }

    /** 同上，另须经 {@link TaotieArts#permits} 判定该种族/灵脉可用。 */
    public static List<Item> knownDemonBloodBooks(@Nullable Collection<Spell> knownSpells,
                                                  @Nullable Race race, @Nullable BeastLineage bloodline) {
        List<Item> result = new ArrayList<>();
        // Null known spells give an empty list.
        if (knownSpells == null) return result;
        // Iterates the Spell enum rather than knownSpells, so results follow enum order and
        // repeated spells appear once.
        for (Spell spell : Spell.values()) {
            if (knownSpells.contains(spell) && CultivationRandomPools.isNaturalDemonBloodBookSpell(spell)
                    && TaotieArts.permits(spell, race, bloodline)) {
                Item book = ModItems.spellBookItem(spell);
                // Spells without a book item are skipped.
                if (book != null) result.add(book);
            }
        }
        return result;
    }

    /** 指定品阶的全部符笔。 */
    public static List<Item> talismanBrushesForTier(@Nullable ItemTier tier) {
        List<Item> result = new ArrayList<>();
        if (tier == null) return result;
        // Scans the whole item registry on every call; results follow registry iteration order.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof TalismanBrushItem brush && brush.tier() == tier) result.add(item);
        }
        return result;
    }
}
