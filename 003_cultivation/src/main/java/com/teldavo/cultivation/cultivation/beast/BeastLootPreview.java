/*
 * Estimates what a beast drops by simulating SAMPLES kills and turning the tally into labelled
 * display stacks. sample rolls the beast's loot table plus its lineage-specific routines with
 * seeds derived from the beast's UUID, so one beast gives the same estimate every time.
 * displayStacks converts the per-item Stat tallies into stacks with chance and count lore, build
 * caches that result per UUID in a shared concurrent map, and sendTo packs it into a 27-slot
 * container sent to one player. The cache is emptied on server stop and through the game-test
 * hook.
 */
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
import net.minecraft.util.RandomSource;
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
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Loot preview for beasts: rolls the beast's loot table and lineage-specific drop routines a
 * fixed number of times with seeds derived from its UUID, and shows each item's estimated chance
 * and count on a single kill.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastLootPreview {

    /** Number of simulated kills per preview. */
    public static final int SAMPLES = 128;
    /**
     * Cap on display stacks; it equals the 27 slots sendTo fills, so every built stack gets a
     * slot.
     */
    public static final int MAX_ENTRIES = 27;

    /** Salt mixed into each sample's seed. */
    public static final long SEED_SALT = 3431299035975802424L;

    /** Built previews per beast UUID, reused while the sampled inputs are unchanged. */
    private static final Map<UUID, CachedPreview> CACHE = new ConcurrentHashMap<>();

    /**
     * An entry is reused only while realm ordinal, baby state, blood age, known techniques and
     * void crystal state all equal the beast's current values.
     */
    private record CachedPreview(int realmOrdinal, boolean baby, int age, List<Technique> books,
            boolean crystal, List<ItemStack> stacks) {}

    private BeastLootPreview() {
    }

    /** Empties the preview cache for game tests. */
    public static void clearCacheForGameTest() {
        CACHE.clear();
    }

    /** Drops all cached previews when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CACHE.clear();
    }

    /** One aggregated drop line: how often this item shows up, and how many. */
    public static final class Stat {
        public final Item item;
        public int hits;
        /**
         * Starts at Integer.MAX_VALUE so the first recorded count replaces it, just as maxCount
         * starts at zero.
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

        /** Chance of appearing on one kill, rounded to 5% and clamped to 5..100. */
        public int chancePercent(int samples) {
            // No samples or no hits report 0, the only way to fall under the 5% floor.
            if (samples <= 0 || hits <= 0) return 0;
            // Worked example with 128 samples: 13 hits give 10.16, so raw 10 and rounded 10; 1 hit
            // gives raw 1, which rounds to 0 and is lifted to 5; 126 hits give raw 98, rounded to
            // 100.
            int raw = (int) Math.round(hits * 100.0 / samples);
            int rounded = (int) (Math.round(raw / 5.0) * 5);
            return Math.max(5, Math.min(100, rounded));
        }
    }

    /** Rolls every drop source of the beast SAMPLES times and aggregates the results, most frequent first. */
    public static List<Stat> sample(BeastCombatant src, ServerLevel level) {
        // Insertion order is kept, and the stable sort below preserves it among items tied on hits
        // and max count.
        Map<Item, Stat> stats = new LinkedHashMap<>();
        if (src == null || level == null) return List.of();

        var entity = src.asEntity();
        // Loot table registered for the entity's type; this and the other per-beast values here
        // are read once, outside the sampling loop.
        LootTable lootTable = level.m_7654_().m_278653_().m_278676_(entity.m_6095_().m_20677_());
        List<Technique> knownBooks = BeastTechniqueBookDropHandler.knownTechniques(src);
        double bookChance = BeastTechniqueBookDropHandler.dropChanceFor(entity);
        BeastLineage lineage = src.beastLineage();
        boolean shadowBoss = lineage == BeastLineage.XUAN_TING;
        boolean baby = src.asMob().m_6162_();

        for (int i = 0; i < SAMPLES; i++) {
            // Multiplication binds first, so the seed is the UUID's low bits XORed with SEED_SALT
            // times the sample number; each sample gets its own seed and repeated previews of one
            // beast roll identically.
            long seed = entity.m_20148_().getLeastSignificantBits() ^ SEED_SALT * (i + 1);

            Consumer<ItemStack> add = stack -> record(stats, stack);

            // The table roll is skipped when the lookup gave LootTable.f_79105_; the other drop
            // sources still roll.
            if (lootTable != LootTable.f_79105_) {
                // Context is the beast itself, its position and a damage source from the level.
                LootParams params = new LootParams.Builder(level)
                        .m_287286_(LootContextParams.f_81455_, entity)
                        .m_287286_(LootContextParams.f_81460_, entity.m_20182_())
                        .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269264_())
                        .m_287235_(LootContextParamSets.f_81415_);
                lootTable.m_287276_(params, seed, add);
            }

            // Each source below gets its own RandomSource from the sample seed XORed with a
            // distinct constant, so sources do not share one random stream yet stay reproducible.
            for (ItemStack reward : DemonMaterialDropRules.rollDeathRewards(
                    entity, 0, RandomSource.m_216335_(seed), false).drops()) {
                add.accept(reward);
            }
            // The lineage checks are separate ifs on distinct constants, so only the branch for
            // the beast's own lineage adds drops.
            if (shadowBoss) {
                for (ItemStack book : XuantingBossLootHandler.rollBooks(RandomSource.m_216335_(seed ^ 0x51L))) {
                    add.accept(book);
                }
            }
            if (lineage == BeastLineage.SHUANG_YA) {
                for (ItemStack book : ShuangyaXuelangLootHandler.rollBooks(
                        baby, RandomSource.m_216335_(seed ^ 0x51a7e1512L))) {
                    add.accept(book);
                }
            }
            if (lineage == BeastLineage.JIN_YU) {
                for (ItemStack drop : JinyuXuanhuangLootHandler.rollDrops(
                        baby, src.getRealm(), RandomSource.m_216335_(seed ^ 0x3117e9f0ad5L))) {
                    add.accept(drop);
                }
            }
            if (lineage == BeastLineage.XUAN_YUAN) {
                // A held void crystal is added once per sample, so it lists as guaranteed; it
                // counts only when the entity is a XuanyuanLongguiEntity.
                if (src.asEntity() instanceof XuanyuanLongguiEntity turtle
                        && XuanyuanLongguiLootHandler.holdsVoidCrystal(turtle)) {
                    add.accept(new ItemStack(ModItems.VOID_CRYSTAL.get()));
                }
                for (ItemStack drop : XuanyuanLongguiLootHandler.rollDrops(
                        baby, src.getRealm(), RandomSource.m_216335_(seed ^ 0x5c7a11e60d3L))) {
                    add.accept(drop);
                }
            }
            if (lineage == BeastLineage.JIAO_REN) {
                // A JiaorenEntity answers through its own gender method; any other combatant falls
                // back to the BeastCombatant one.
                boolean male = src instanceof JiaorenEntity jiaoren
                        ? jiaoren.isGenderMale() : src.isGenderMale();
                for (ItemStack drop : JiaorenLootHandler.rollDrops(
                        baby, src.getRealm(), male, RandomSource.m_216335_(seed ^ 0x31a09e7c5d2L))) {
                    add.accept(drop);
                }
            }
            if (lineage == BeastLineage.QINGXIAO_YULIN) {
                for (ItemStack drop : QingxiaoYulinLootHandler.rollDrops(
                        baby, src.getRealm(), RandomSource.m_216335_(seed ^ 0x15a30c7e9b4L))) {
                    add.accept(drop);
                }
            }
            if (lineage == BeastLineage.QINGQIU_FOX) {
                for (ItemStack drop : QingqiuFoxBookDropHandler.rollBooks(
                        baby, src.getRealm(), RandomSource.m_216335_(seed ^ 0x1619f0c5b00cL))) {
                    add.accept(drop);
                }
            }
            if (lineage == BeastLineage.TAI_BEI) {
                for (ItemStack drop : TaibeiLingheLootHandler.rollBooks(
                        baby, RandomSource.m_216335_(seed ^ 0x7a1be1517L))) {
                    add.accept(drop);
                }
            }

            // The generic manual roll runs for every lineage, using the known techniques and drop
            // chance read before the loop.
            for (ItemStack manual : BeastTechniqueBookDropHandler.rollManuals(
                    knownBooks, bookChance, RandomSource.m_216335_(seed ^ 0xb7L))) {
                add.accept(manual);
            }

            // Added once per sample, so a non-empty blood essence stack reaches 128 hits and shows
            // as guaranteed.
            add.accept(BloodEssenceRules.forBody(entity));
        }

        List<Stat> ordered = new ArrayList<>(stats.values());
        // Most hits first; ties go to the larger maximum count.
        ordered.sort((a, b) -> a.hits != b.hits
                ? Integer.compare(b.hits, a.hits)
                : Integer.compare(b.maxCount, a.maxCount));
        return ordered;
    }

    /** Tallies a non-empty stack under its item. */
    private static void record(Map<Item, Stat> stats, @Nullable ItemStack stack) {
        // Null and empty stacks are dropped so they never create a Stat.
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // Keyed by item alone, so stacks that differ only in tags are tallied together.
        stats.computeIfAbsent(stack.m_41720_(), Stat::new).record(stack.m_41613_());
    }

    /**
     * Turns aggregated stats into at most MAX_ENTRIES display stacks carrying chance and count lore.
     */
    public static List<ItemStack> displayStacks(List<Stat> stats) {
        List<ItemStack> out = new ArrayList<>();
        if (stats == null) {
            return out;
        }
        for (Stat stat : stats) {
            // Input order decides which items survive the cap, so pass the sorted list from
            // sample.
            if (out.size() >= MAX_ENTRIES) break;
            // The icon shows the largest count seen, and at least 1.
            ItemStack display = new ItemStack(stat.item, Math.max(1, stat.maxCount));
            ListTag lore = new ListTag();
            int chance = stat.chancePercent(SAMPLES);
            // Items at 100% get the guaranteed line instead of a percentage.
            Component chanceLine = chance >= 100
                    ? Component.m_237115_("tooltip.teldavo_cultivation.beast_drop.guaranteed")
                    : Component.m_237110_("tooltip.teldavo_cultivation.beast_drop.chance", chance);
            // The component is copied before styling, then stored as JSON text, non-italic and
            // aqua, as one lore line.
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(chanceLine.m_6881_()
                    .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.AQUA)))));
            // Equal min and max show a single count; otherwise a range, for example 1 and 3 give
            // the range line.
            Component countLine = stat.minCount == stat.maxCount
                    ? Component.m_237110_("tooltip.teldavo_cultivation.beast_drop.count", stat.maxCount)
                    : Component.m_237110_("tooltip.teldavo_cultivation.beast_drop.count_range",
                            stat.minCount, stat.maxCount);
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(countLine.m_6881_()
                    .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
            // Lore goes under the stack's display tag, created when absent.
            CompoundTag display2 = display.m_41698_("display");
            display2.m_128365_("Lore", lore);
            out.add(display);
        }
        return out;
    }

    /**
     * The stacks the panel shows, cached per beast and rebuilt only when its realm, baby state,
     * blood age, known techniques or void crystal state changes.
     */
    public static List<ItemStack> build(BeastCombatant src, ServerLevel level) {
        if (src == null || level == null) return List.of();
        UUID body = src.asEntity().m_20148_();
        // These five values form the cache key; a change to any of them rebuilds the preview.
        int realmOrdinal = src.getRealm().ordinal();
        boolean baby = src.asEntity().m_6162_();
        int age = BloodEssenceRules.nativeAge(src.asEntity());
        // Copied so the cached key is a snapshot of the known techniques at build time.
        List<Technique> books = new ArrayList<>(BeastTechniqueBookDropHandler.knownTechniques(src));
        boolean crystal = src.asEntity() instanceof XuanyuanLongguiEntity turtle
                && XuanyuanLongguiLootHandler.holdsVoidCrystal(turtle);

        CachedPreview hit = CACHE.get(body);
        // A hit returns the same list and stack instances as the earlier build.
        if (hit != null && hit.realmOrdinal() == realmOrdinal && hit.baby() == baby
                && hit.age() == age && hit.books().equals(books) && hit.crystal() == crystal) {
            return hit.stacks();
        }

        // List.copyOf makes the list unmodifiable, but the stacks inside stay mutable, which the
        // loop below relies on.
        List<ItemStack> stacks = List.copyOf(displayStacks(sample(src, level)));
        // Blood essence stacks show the beast's current blood age.
        for (ItemStack stack : stacks) {
            if (stack.m_41720_() instanceof BeastBloodEssenceItem) {
                // Stamped after building; since age is part of the cache key, a cached list always
                // carries the current age.
                stack.m_41784_().m_128405_("BloodAge", age);
            }
        }
        // Replaces any older entry for this UUID.
        CACHE.put(body, new CachedPreview(realmOrdinal, baby, age, books, crystal, stacks));
        return stacks;
    }

    /**
     * Sends the beast's loot preview to the viewer as the contents of the given container.
     */
    public static void sendTo(BeastCombatant src, ServerPlayer viewer, int windowId) {
        // Needs a server-side level; with null input or a client level nothing is sent.
        if (src == null || viewer == null || !(src.asEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        List<ItemStack> stacks = build(src, level);
        // Sized to match MAX_ENTRIES, and the min guard keeps the loop inside the container.
        SimpleContainer view = new SimpleContainer(27);
        for (int i = 0; i < Math.min(27, stacks.size()); i++) {
            view.m_6836_(i, stacks.get(i));
        }
        // Sent only to the viewer, marked as a loot preview for the given window id.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new SyncCultivatorInventoryPacket(windowId,
                        SyncCultivatorInventoryPacket.toTag(view)).asLootPreview());
    }
}
