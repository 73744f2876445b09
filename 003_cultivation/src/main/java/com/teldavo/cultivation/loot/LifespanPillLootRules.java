/*
 * Holds the chances, prices and values for youth and longevity pills, and turns a uniform roll
 * into a pill. Chest rolls walk CHEST_CHANCES and chestItems() in step, raising a cumulative edge
 * until the roll falls under it. NPC rolls do the same over npcTable(), but skip rows whose
 * minimum realm is above the NPC's. The per-UUID overload seeds a RandomSource from the UUID
 * halves and NPC_RANDOM_SALT, so one NPC always gets the same draw. Every chance constant passes a
 * NaturalLootRarity band check during class initialization, so an out-of-band value stops the
 * class from loading.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.LongevityPillItem;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.item.YouthPillItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * 寿命丹（抗老还童 / 续寿）的天然掉落 / NPC 赠礼 / 价格体系总表。
 *
 * <p>稀有度由 {@link NaturalLootRarity} 定义。箱子与 NPC 都用一次 [0,1) 掷骰，
 * 按各档概率累积出的区间映射到具体寿丹，见 {@link #rollChestPill} 与 {@link #rollNpcPill(double, Realm)}。
 */
public final class LifespanPillLootRules {

    private LifespanPillLootRules() {
    }

    // =====================================================================
    // 箱子掷骰 — 下品至上品为 VeryRare，极品/仙品为 Legendary
    // =====================================================================

    /** 下品续寿丹 1%。 */
    public static final double CHEST_LONGEVITY_LOW = NaturalLootRarity.VERY_RARE.singleRoll(0.01);

    /** 中品抗老还童丹 0.6%。 */
    public static final double CHEST_YOUTH_MID = NaturalLootRarity.VERY_RARE.singleRoll(0.006);

    /** 中品续寿丹 0.6%。 */
    public static final double CHEST_LONGEVITY_MID = NaturalLootRarity.VERY_RARE.singleRoll(0.006);

    /** 上品抗老还童丹 0.3%。 */
    public static final double CHEST_YOUTH_HIGH = NaturalLootRarity.VERY_RARE.singleRoll(0.003);

    /** 上品续寿丹 0.3%。 */
    public static final double CHEST_LONGEVITY_HIGH = NaturalLootRarity.VERY_RARE.singleRoll(0.003);

    /** 极品抗老还童丹 0.05%。 */
    public static final double CHEST_YOUTH_SUPREME = NaturalLootRarity.LEGENDARY.singleRoll(0.0005);

    /** 极品续寿丹 0.05%。 */
    public static final double CHEST_LONGEVITY_SUPREME = NaturalLootRarity.LEGENDARY.singleRoll(0.0005);

    /** 仙品抗老还童丹 0.01%。 */
    public static final double CHEST_YOUTH_IMMORTAL = NaturalLootRarity.LEGENDARY.singleRoll(0.0001);

    /** 仙品续寿丹 0.01%。 */
    public static final double CHEST_LONGEVITY_IMMORTAL = NaturalLootRarity.LEGENDARY.singleRoll(0.0001);

    /** 上述各档概率，顺序与 {@link #chestItems()} 对齐，作为掷骰区间宽度。 */
    private static final double[] CHEST_CHANCES = {
            CHEST_LONGEVITY_LOW,
            CHEST_YOUTH_MID, CHEST_LONGEVITY_MID,
            CHEST_YOUTH_HIGH, CHEST_LONGEVITY_HIGH,
            CHEST_YOUTH_SUPREME, CHEST_LONGEVITY_SUPREME,
            CHEST_YOUTH_IMMORTAL, CHEST_LONGEVITY_IMMORTAL
    };

    /** 箱内寿丹总概率（各档之和）。 */
    public static final double CHEST_TOTAL_CHANCE = sum(CHEST_CHANCES);

    // =====================================================================
    // NPC 赠礼 — 全部 VeryRare，无极品/仙品 NPC 通道
    // =====================================================================

    /**
     * NPC 掉落各档概率。极品/仙品不进入 NPC 来源；各档的最低境界见 {@link #npcTable}。
     */
    public static final float NPC_LONGEVITY_LOW = NaturalLootRarity.VERY_RARE.npcChance(0.012f);     // 筑基
    /**
     * Like the row above, these must fall in VERY_RARE's NPC band of 0.004 to 0.012, or class
     * initialization throws; the realm notes match the minimum realms set in npcTable().
     */
    public static final float NPC_YOUTH_MID = NaturalLootRarity.VERY_RARE.npcChance(0.008f);     // 筑基
    public static final float NPC_LONGEVITY_MID = NaturalLootRarity.VERY_RARE.npcChance(0.008f);     // 金丹
    public static final float NPC_YOUTH_HIGH = NaturalLootRarity.VERY_RARE.npcChance(0.004f);     // 元婴
    public static final float NPC_LONGEVITY_HIGH = NaturalLootRarity.VERY_RARE.npcChance(0.004f);     // 元婴

    // =====================================================================
    // 价格
    // =====================================================================

    /** 下品价格（上品灵石）。 */
    public static final int LOW_PRICE_HIGH_STONES = 1;

    /** 中品价格 = 1 极品灵石。 */
    public static final int MID_PRICE_SUPREME_STONES = 1;

    /** 上品价格 = 8 极品灵石。 */
    public static final int HIGH_PRICE_SUPREME_STONES = 8;

    /** 极品价格 = 32 极品灵石。 */
    public static final int SUPREME_PRICE_SUPREME_STONES = 32;

    /** 仙品价格 = 64 极品灵石。 */
    public static final int IMMORTAL_PRICE_SUPREME_STONES = 64;

    // =====================================================================
    // 箱子掉落表
    // =====================================================================

    /** 箱子可掉落的全部寿丹，顺序与 {@link #CHEST_CHANCES} 对齐。 */
    public static List<Item> chestItems() {
        // Builds a fresh immutable list on each call from the registry entries. Its nine entries
        // must keep the same order and count as CHEST_CHANCES, because rollChestPill pairs the two
        // by index.
        return List.of(
                ModItems.PILL_LONGEVITY_LOW.get(),
                ModItems.YOUTH_PILL_MID.get(), ModItems.PILL_LONGEVITY_MID.get(),
                ModItems.YOUTH_PILL_HIGH.get(), ModItems.PILL_LONGEVITY_HIGH.get(),
                ModItems.YOUTH_PILL_SUPREME.get(), ModItems.PILL_LONGEVITY_SUPREME.get(),
                ModItems.YOUTH_PILL_IMMORTAL.get(), ModItems.PILL_LONGEVITY_IMMORTAL.get()
        );
    }

    /**
     * 在 [0,1) 区间内按权重映射到对应寿丹。返回 null 表示未命中。
     * 顺序与 {@link #chestItems()} 对齐，必须和 {@link #CHEST_CHANCES} 同步。
     */
    public static @Nullable Item rollChestPill(double roll) {
        // The negated test rejects negative rolls and also NaN, since every comparison with NaN is
        // false.
        if (!(roll >= 0.0)) return null;
        List<Item> items = chestItems();
        // edge is the running upper bound of the current slot: pill i owns [sum of earlier
        // chances, that sum plus chance i). With roll 0.015 the first slot ends at 0.01 and the
        // second at 0.016, so the mid youth pill is returned.
        double edge = 0.0;
        for (int i = 0; i < items.size(); i++) {
            // CHEST_CHANCES is indexed by item position, so chestItems() must not be longer than
            // it, or this line throws ArrayIndexOutOfBoundsException.
            edge += CHEST_CHANCES[i];
            if (roll < edge) return items.get(i);
        }
        // Reached when roll is at or above CHEST_TOTAL_CHANCE, which is 0.01 + 2×0.006 + 2×0.003 +
        // 2×0.0005 + 2×0.0001 = 0.0292, so most rolls end here.
        return null;
    }

    // =====================================================================
    // NPC 掉落
    // =====================================================================

    /**
     * NPC 掉落表的一行 — 最低境界 + 命中概率 + 给出物品。
     */
    private record NpcEntry(Realm minRealm, float chance, Item item) {}

    /**
     * 按最低境界分档：筑基起可得下品续寿丹 / 中品还童丹，金丹起可得中品续寿丹，
     * 元婴起可得上品还童丹 / 上品续寿丹。
     */
    private static List<NpcEntry> npcTable() {
        // Rows are read in this order by rollNpcPill and npcTotalChance, and copied by
        // npcCandidateItems. The list is rebuilt on every call.
        return List.of(
                new NpcEntry(Realm.FOUNDATION_BUILDING, NPC_LONGEVITY_LOW, ModItems.PILL_LONGEVITY_LOW.get()),   // 筑基 下品续寿
                new NpcEntry(Realm.FOUNDATION_BUILDING, NPC_YOUTH_MID,     ModItems.YOUTH_PILL_MID.get()),          // 筑基 中品还童
                new NpcEntry(Realm.GOLDEN_CORE,         NPC_LONGEVITY_MID, ModItems.PILL_LONGEVITY_MID.get()),      // 金丹 中品续寿
                new NpcEntry(Realm.NASCENT_SOUL,        NPC_YOUTH_HIGH,    ModItems.YOUTH_PILL_HIGH.get()),          // 元婴 上品还童
                new NpcEntry(Realm.NASCENT_SOUL,        NPC_LONGEVITY_HIGH, ModItems.PILL_LONGEVITY_HIGH.get())       // 元婴 上品续寿
        );
    }

    /**
     * 在 [0,1) 区间内投骰，对境界已达门槛的各档按累积区间映射到对应寿丹。{@code realm} 为 null 返回 null。
     */
    public static @Nullable Item rollNpcPill(double roll, @Nullable Realm realm) {
        // A negative or NaN roll, or a missing realm, gives no pill before the table is read.
        if (!(roll >= 0.0)) return null;
        if (realm == null) return null;
        double edge = 0.0;
        for (NpcEntry e : npcTable()) {
            // Rows above the NPC's realm are skipped without raising edge, so the admitted rows
            // pack together from zero. If only the two FOUNDATION_BUILDING rows pass, the range is
            // 0.012 + 0.008 = 0.02, and roll 0.015 lands in the second row's slot [0.012, 0.02).
            if (realm.ordinal() < e.minRealm().ordinal()) continue;
            edge += e.chance();
            if (roll < edge) return e.item();
        }
        // No pill when roll is past the admitted total; with all five rows admitted that total is
        // 0.036.
        return null;
    }

    /**
     * 按 NPC UUID 稳定投骰并落品级 — 同一 NPC 同一境界每次结果一致（种子 = UUID XOR {@link #NPC_RANDOM_SALT}）。
     */
    public static @Nullable Item rollNpcPill(@Nullable UUID npcUuid, @Nullable Realm realm) {
        if (npcUuid == null || realm == null) return null;
        // Folds the 128-bit UUID into 64 bits by XOR of both halves, then XORs the salt, so this
        // seed differs from the one NaturalLootNpcRules.randomFor makes for the same NPC.
        long seed = npcUuid.getMostSignificantBits() ^ npcUuid.getLeastSignificantBits() ^ NPC_RANDOM_SALT;
        RandomSource rng = RandomSource.m_216335_(seed);
        // One value is drawn from a fresh source, so the result depends only on the UUID and on
        // which rows the realm admits. A higher realm can change the pill, because more rows join
        // the cumulative range.
        return rollNpcPill(rng.m_188500_(), realm);
    }

    /** 诊断用：指定境界 NPC 的累计总概率。 */
    public static double npcTotalChance(@Nullable Realm realm) {
        // Sums the same rows rollNpcPill admits, so it equals the chance that rollNpcPill returns
        // a pill for a uniform roll; a null realm counts as zero.
        if (realm == null) return 0.0;
        double sum = 0.0;
        for (NpcEntry e : npcTable()) {
            if (realm.ordinal() >= e.minRealm().ordinal()) {
                sum += e.chance();
            }
        }
        return sum;
    }

    /** NPC 候选寿丹列表，与 {@link #npcTable} 同步。 */
    public static List<Item> npcCandidateItems() {
        // Returns a new mutable list in table order, one entry per row, so callers may change it
        // without affecting the table.
        List<Item> items = new ArrayList<>();
        for (NpcEntry e : npcTable()) items.add(e.item());
        return items;
    }

    // =====================================================================
    // 判定 helpers
    // =====================================================================

    /** 物品是否为寿丹（抗老还童 / 续寿）。 */
    public static boolean isLifespanPill(@Nullable Item item) {
        return item instanceof YouthPillItem
                || item instanceof LongevityPillItem;
    }

    /**
     * 寿丹需要的极品灵石数量。
     *
     * <ul>
     *   <li>下品 = 0</li>
     *   <li>中品 = 1</li>
     *   <li>上品 = 8</li>
     *   <li>极品 = 32</li>
     *   <li>仙品 = 64</li>
     * </ul>
     */
    public static int supremeStonePrice(PillTier tier) {
        // The switch expression has no default, so adding a PillTier constant without a case here
        // stops compilation. LOW gives 0 here because LOW_PRICE_HIGH_STONES prices it in another
        // stone unit.
        return switch (tier) {
            case LOW -> 0;
            case MID -> MID_PRICE_SUPREME_STONES;
            case HIGH -> HIGH_PRICE_SUPREME_STONES;
            case SUPREME -> SUPREME_PRICE_SUPREME_STONES;
            case IMMORTAL -> IMMORTAL_PRICE_SUPREME_STONES;
        };
    }

    /**
     * 宗门贡献点 — 1 极品灵石 = 1 万贡献。
     *
     * <ul>
     *   <li>下品 = 1,000</li>
     *   <li>中品 = 10,000</li>
     *   <li>上品 = 80,000</li>
     *   <li>极品 = 320,000</li>
     *   <li>仙品 = 640,000</li>
     * </ul>
     */
    public static int sectContribution(PillTier tier) {
        // LOW 的极品灵石价为 0，单独给基准 1000
        if (tier == PillTier.LOW) return 1_000;
        // Other tiers scale the stone price by 10,000: HIGH gives 8 × 10,000 = 80,000 and IMMORTAL
        // gives 64 × 10,000 = 640,000.
        return supremeStonePrice(tier) * 10_000;
    }

    /**
     * 寿丹按品级的折算价值：下品 50、中品 100、上品 1000、极品 10000、仙品 80000。
     */
    public static int craftedValue(PillTier tier) {
        // A fixed per-tier table, not derived from the stone prices; like supremeStonePrice, it
        // must cover every PillTier.
        return switch (tier) {
            case LOW -> 50;
            case MID -> 100;
            case HIGH -> 1_000;
            case SUPREME -> 10_000;
            case IMMORTAL -> 80_000;
        };
    }

    // =====================================================================
    // payout 与内部工具
    // =====================================================================

    /**
     * 寿丹的 payout 价值（按品级取 {@link #craftedValue}）；非寿丹返回 -1。
     */
    public static int payoutValue(@Nullable Item item) {
        // The cast relies on YouthPillItem and LongevityPillItem both being TieredPill. A pill
        // class that was not would throw ClassCastException here.
        if (isLifespanPill(item)) {
            return craftedValue(((TieredPill) item).tier());
        }
        // -1 marks a non-pill, including null, and cannot be confused with a real value, since the
        // lowest is 50.
        return -1;
    }

    /**
     * Plain left-to-right addition. It runs during static initialization, so CHEST_CHANCES must be
     * declared before CHEST_TOTAL_CHANCE.
     */
    private static double sum(double[] values) {
        double s = 0;
        for (double v : values) s += v;
        return s;
    }

    /** NPC 抽签 seed 的盐值（与 NaturalLootNpcRules 的不同，避免撞种）。 */
    public static final long NPC_RANDOM_SALT = 0x1622_10F6_EA6EL;
}
