package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.event.BeastTechniqueBookDropHandler;
import com.teldavo.cultivation.event.JiaorenLootHandler;
import com.teldavo.cultivation.event.JinyuXuanhuangLootHandler;
import com.teldavo.cultivation.event.QingqiuFoxBookDropHandler;
import com.teldavo.cultivation.event.QingxiaoYulinLootHandler;
import com.teldavo.cultivation.event.ShuangyaXuelangLootHandler;
import com.teldavo.cultivation.event.TaibeiLingheLootHandler;
import com.teldavo.cultivation.event.XuantingBossLootHandler;
import com.teldavo.cultivation.event.XuanyuanLongguiLootHandler;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncCultivatorInventoryPacket;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Previews a beast's death drops. The drops are sampled over many seeded draws of the beast's loot
 * table, the demon-material rolls, its lineage handlers, the manual rolls and its blood essence;
 * each item shows how often it dropped and its count range.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastLootPreview {

    /** Seeded loot draws per preview. */
    public static final int SAMPLES = 128;
    /** Display cap: a single 27-slot container page. */
    public static final int MAX_ENTRIES = 27;

    /** Mixed into each draw's seed. */
    public static final long SEED_SALT = 3431299035975802424L;

    /**
     * Built previews keyed by beast UUID, reused while the beast's realm, baby state, blood age,
     * known techniques and void crystal state are unchanged.
     */
    private static final Map<UUID, CachedPreview> CACHE = new ConcurrentHashMap<>();

    /**
     * Cache key fields are compared in build; on a hit the same list and stack instances are
     * handed to every caller.
     */
    private record CachedPreview(int realmOrdinal, boolean baby, int age, List<Technique> books,
            boolean crystal, List<ItemStack> stacks) {
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Entries are keyed by entity UUID and would otherwise outlive the server that built them.
        CACHE.clear();
    }

    /** Clears all cached previews. */
    public static void clearCacheForGameTest() {
        CACHE.clear();
    }

    private BeastLootPreview() {
    }

    /** One row: an item, how many samples dropped it and its count range. */
    public static final class Stat {
        public final Item item;
        public int hits;
        /**
         * Starts at MAX_VALUE so the first record always lowers it; a Stat exists only after one
         * record, so this start value is never shown.
         */
        public int minCount = Integer.MAX_VALUE;
        public int maxCount;

        Stat(Item item) {
            this.item = item;
        }

        void record(int count) {
            hits++;
            minCount = Math.min(minCount, count);
            maxCount = Math.max(maxCount, count);
        }

        /** Drop chance rounded to the nearest 5% and clamped to 5..100; 0 when it never dropped. */
        public int chancePercent(int samples) {
            if (samples <= 0 || hits <= 0) {
                return 0;
            }
            // With 128 samples, 3 hits give 2.34 → 2 → 0, clamped up to 5. 125 hits give 97.66 →
            // 98 → 100, so 125 or more of 128 read as guaranteed.
            int raw = (int) Math.round(hits * 100.0 / samples);
            int rounded = (int) (Math.round(raw / 5.0) * 5L);
            return Math.max(5, Math.min(100, rounded));
        }
    }

    /**
     * Rolls every drop source {@link #SAMPLES} times with fixed seeds and tallies each item's hits
     * and count range, most frequent first.
     */
    public static List<Stat> sample(BeastCombatant beast, ServerLevel level) {
        // Insertion order keeps first-seen order, and the stable sort below preserves it for items
        // tied on hits and maximum count.
        Map<Item, Stat> stats = new LinkedHashMap<>();
        if (beast == null || level == null) {
            return List.of();
        }

        var be = beast.asEntity();
        // Entities without a loot table get the empty table, which is skipped below.
        var table = level.m_7654_().m_278653_().m_278676_(be.m_6095_().m_20677_());

        List<Technique> known = BeastTechniqueBookDropHandler.knownTechniques(beast);
        double manualChance = BeastTechniqueBookDropHandler.dropChanceFor(be);

        // Lineage-specific drops are rolled by their own handlers outside the loot table.
        BeastLineage lineage = beast.beastLineage();
        boolean xuantingBoss = lineage == BeastLineage.XUAN_TING;
        boolean baby = beast.asMob().m_6162_();
        // When death loot is capped in this dimension, only allowed items are counted.
        boolean capsDeathLoot = WorldNaturalLoot.capsDeathLoot(level.m_46472_(), be);
        // Every source feeds this sink, so the dimension's death-loot filter applies to all of
        // them, blood essence included.
        Consumer<ItemStack> sink = drop -> {
            if (capsDeathLoot && !WorldNaturalLoot.allowed(level.m_46472_(), drop)) {
                return;
            }
            record(stats, drop);
        };

        for (int i = 0; i < SAMPLES; i++) {
            // Seeds depend only on the entity UUID and the sample index, so the same beast always
            // yields the same chart. Using i + 1 keeps the first seed from being the bare UUID
            // bits.
            long seed = be.m_20148_().getLeastSignificantBits()
                    ^ (SEED_SALT * (i + 1));

            // Each roll contributes; the per-item minimum and maximum the runs produced are
            // what the tooltip reports as the range.
            if (table != LootTable.f_79105_) {
                LootParams params = new LootParams.Builder(level)
                        .m_287286_(LootContextParams.f_81455_, be)
                        .m_287286_(LootContextParams.f_81460_, be.m_20182_())
                        .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269264_())
                        .m_287235_(LootContextParamSets.f_81415_);
                table.m_287276_(params, seed, sink);
            }
            for (ItemStack stack : DemonMaterialDropRules.rollDeathRewards(be, 0,
                    net.minecraft.util.RandomSource.m_216335_(seed), false).drops()) {
                sink.accept(stack);
            }

            // Each roll below XORs the seed with its own constant so it draws a different stream
            // from the loot table and from the other sources.
            if (xuantingBoss) {
                for (ItemStack book : XuantingBossLootHandler.rollBooks(
                        net.minecraft.util.RandomSource.m_216335_(seed ^ 0x51L))) {
                    sink.accept(book);
                }
            }
            if (lineage == BeastLineage.SHUANG_YA) {
                for (ItemStack drop : ShuangyaXuelangLootHandler.rollBooks(baby,
                        net.minecraft.util.RandomSource.m_216335_(seed ^ 0x51A7E1512L))) {
                    sink.accept(drop);
                }
            }
            if (lineage == BeastLineage.JIN_YU) {
                for (ItemStack drop : JinyuXuanhuangLootHandler.rollDrops(baby, beast.getRealm(),
                        net.minecraft.util.RandomSource.m_216335_(seed ^ JinyuXuanhuangLootHandler.SEED_NONCE))) {
                    sink.accept(drop);
                }
            }
            if (lineage == BeastLineage.XUAN_YUAN) {
                // A held void crystal is added on every sample, so it lists at 100%.
                if (beast.asEntity() instanceof XuanyuanLongguiEntity turtle
                        && XuanyuanLongguiLootHandler.holdsVoidCrystal(turtle)) {
                    sink.accept(new ItemStack(ModItems.VOID_CRYSTAL.get()));
                }
                for (ItemStack drop : XuanyuanLongguiLootHandler.rollDrops(baby, beast.getRealm(),
                        net.minecraft.util.RandomSource.m_216335_(seed ^ XuanyuanLongguiLootHandler.SEED_NONCE))) {
                    sink.accept(drop);
                }
            }
            if (lineage == BeastLineage.JIAO_REN) {
                boolean male = beast instanceof JiaorenEntity jiaoren ? jiaoren.isGenderMale() : beast.isGenderMale();
                for (ItemStack drop : JiaorenLootHandler.rollDrops(baby, beast.getRealm(), male,
                        net.minecraft.util.RandomSource.m_216335_(seed ^ JiaorenLootHandler.SEED_NONCE))) {
                    sink.accept(drop);
                }
            }
            if (lineage == BeastLineage.QINGXIAO_YULIN) {
                for (ItemStack drop : QingxiaoYulinLootHandler.rollDrops(baby, beast.getRealm(),
                        net.minecraft.util.RandomSource.m_216335_(seed ^ QingxiaoYulinLootHandler.SEED_NONCE))) {
                    sink.accept(drop);
                }
            }
            if (lineage == BeastLineage.QINGQIU_FOX) {
                for (ItemStack drop : QingqiuFoxBookDropHandler.rollBooks(baby, beast.getRealm(),
                        net.minecraft.util.RandomSource.m_216335_(seed ^ QingqiuFoxBookDropHandler.SEED_NONCE))) {
                    sink.accept(drop);
                }
            }
            if (lineage == BeastLineage.TAI_BEI) {
                for (ItemStack drop : TaibeiLingheLootHandler.rollBooks(baby,
                        net.minecraft.util.RandomSource.m_216335_(seed ^ TaibeiLingheLootHandler.SEED_NONCE))) {
                    sink.accept(drop);
                }
            }

            // The known techniques and manual chance are computed once before the loop and reused
            // for every sample.
            for (ItemStack book : BeastTechniqueBookDropHandler.rollManuals(known, manualChance,
                    net.minecraft.util.RandomSource.m_216335_(seed ^ 0xB7L))) {
                sink.accept(book);
            }

            // Added once per sample; record skips a null or empty result.
            sink.accept(BloodEssenceRules.forBody(be));
        }

        List<Stat> result = new ArrayList<>(stats.values());
        // Most frequent first, ties broken by the larger maximum count. The grid is capped, so the
        // rarest items are the ones left out.
        result.sort((left, right) -> right.hits != left.hits
                ? Integer.compare(right.hits, left.hits)
                : Integer.compare(right.maxCount, left.maxCount));
        return result;
    }

    private static void record(Map<Item, Stat> stats, @Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // Stats are keyed by Item alone, so stacks that differ only in NBT merge into one row.
        stats.computeIfAbsent(stack.m_41720_(), Stat::new).record(stack.m_41613_());
    }

    /**
     * Renders the sample as display-only stacks for the 27-slot grid: the item with the drop chance
     * and count range as its lore, at most {@link #MAX_ENTRIES} of them, in the order given.
     */
    public static List<ItemStack> displayStacks(List<Stat> stats) {
        List<ItemStack> result = new ArrayList<>();
        if (stats == null) {
            return result;
        }
        for (Stat stat : stats) {
            if (result.size() >= MAX_ENTRIES) {
                break;
            }
            // The display count is the largest single drop, never below 1.
            ItemStack stack = new ItemStack(stat.item, Math.max(1, stat.maxCount));
            ListTag lore = new ListTag();

            // The drop rate over the sample that produced this chart: how often the item drops at
            // all, not the count of any one drop (which the count line reports below).
            int chance = stat.chancePercent(SAMPLES);
            // Because of rounding, this can show for items that missed a few samples; see
            // chancePercent.
            Component chanceLine = chance >= 100
                    ? Component.m_237115_("tooltip.teldavo_cultivation.beast_drop.guaranteed")
                    : Component.m_237110_("tooltip.teldavo_cultivation.beast_drop.chance", chance);
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    chanceLine.m_6881_().m_130938_(style -> style.m_131155_(false).m_131140_(ChatFormatting.AQUA)))));

            Component countLine = stat.minCount == stat.maxCount
                    ? Component.m_237110_("tooltip.teldavo_cultivation.beast_drop.count", stat.maxCount)
                    : Component.m_237110_("tooltip.teldavo_cultivation.beast_drop.count_range",
                            stat.minCount, stat.maxCount);
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    countLine.m_6881_().m_130938_(style -> style.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));

            // Lore is read from the stack's display tag, which this creates if absent.
            CompoundTag display = stack.m_41698_("display");
            display.m_128365_("Lore", lore);
            result.add(stack);
        }
        return result;
    }

    /**
     * Builds the preview stacks, stamping blood essence with the beast's current blood age, and
     * caches them per beast until its realm, baby state, blood age, known techniques or void
     * crystal state changes.
     */
    public static List<ItemStack> build(BeastCombatant beast, ServerLevel level) {
        if (beast == null || level == null) {
            return List.of();
        }
        UUID id = beast.asEntity().m_20148_();
        int realm = beast.getRealm().ordinal();
        boolean baby = beast.asEntity().m_6162_();
        int age = BloodEssenceRules.nativeAge(beast.asEntity());
        List<Technique> books = new ArrayList<>(BeastTechniqueBookDropHandler.knownTechniques(beast));
        boolean crystal = beast.asEntity() instanceof XuanyuanLongguiEntity turtle
                && XuanyuanLongguiLootHandler.holdsVoidCrystal(turtle);
        CachedPreview cached = CACHE.get(id);
        // Only realm, baby state, blood age, known techniques and void crystal state invalidate the
        // entry. Any other change to the beast reuses the old chart.
        if (cached != null && cached.realmOrdinal() == realm && cached.baby() == baby && cached.age() == age
                && cached.books().equals(books) && cached.crystal() == crystal) {
            return cached.stacks();
        }
        // List.copyOf fixes the list, but its stacks stay mutable; the stamping below changes them
        // before they are cached.
        List<ItemStack> built = List.copyOf(displayStacks(sample(beast, level)));
        // Stamp the beast's blood age onto the essence stack.
        for (ItemStack s : built) {
            if (s.m_41720_() instanceof BeastBloodEssenceItem) {
                // Age is part of the cache key, so a new age rebuilds the chart and restamps the
                // essence.
                s.m_41784_().m_128405_("BloodAge", age);
            }
        }
        CACHE.put(id, new CachedPreview(realm, baby, age, books, crystal, built));
        return built;
    }

    /** Sends the beast's loot preview to {@code player} for the given container. */
    public static void sendTo(BeastCombatant beast, ServerPlayer player, int containerId) {
        // Only a server-side beast is previewed; otherwise nothing is sent.
        if (beast == null || player == null
                || !(beast.asEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        List<ItemStack> stacks = build(beast, level);
        // Always a full 27-slot container; slots past the preview's size stay empty.
        SimpleContainer carrier = new SimpleContainer(MAX_ENTRIES);
        for (int i = 0; i < Math.min(MAX_ENTRIES, stacks.size()); i++) {
            carrier.m_6836_(i, stacks.get(i));
        }
        ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorInventoryPacket(containerId, SyncCultivatorInventoryPacket.toTag(carrier))
                        .asLootPreview());
    }
}
