/*
 * Builds and caches per-site merchant catalogs, prices items as stall amounts, and runs a
 * merchant's daily trading-stall rotation. A site tag holding packed Home and Core positions
 * decides the catalog. The vertical gap between them picks a floor, which picks item tiers, and
 * the horizontal quadrant picks one of four categories, so floor and category together key one
 * cached catalog. updateDailyStall first pulls proceeds and leftover stock back into the
 * merchant's inventory. Only when the stall is empty does it deposit one item, drawn with a seed
 * from merchant, stall position and day, and price it at a rolled percentage. initializeStock
 * seeds the inventory once and labels nearby signs, using labels read from two language files when
 * the class loads.
 */
package com.teldavo.cultivation.entity.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.trading.StallAmount;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/** Catalogs, prices and daily stall rotation for Qingqiu settlement merchants. */
public final class QingqiuMarket {
    /**
     * Flag set on the site tag once initial stock has been given, so later calls skip the stocking
     * step.
     */
    private static final String VERSION = "MarketStock1610";
    /**
     * Marker put on a sign's persistent data once the sign has been visited, whether or not any
     * side was written, so signs that already had text are not revisited.
     */
    private static final String SIGN_RECEIPT = "QingqiuMarketSign1610";
    /**
     * Indexed by category: 0 alchemy, 1 treasure, 2 technique, 3 spells, matching the switch in
     * buildCatalog. Declared above LABELS so it is already set when loadLabels runs during static
     * initialization.
     */
    private static final String[] LABEL_KEYS = {
            "screen.teldavo_cultivation.sect.pavilion.category.alchemy",
            "screen.teldavo_cultivation.cultivator.detail.category.treasure",
            "screen.teldavo_cultivation.sect.pavilion.category.technique",
            "screen.teldavo_cultivation.tab.spells"
    };
    /**
     * Built catalogs keyed by floor * 4 + category; e.g. floor 1 with category 3 gives key 7. Each
     * list is built once and then shared by every caller.
     */
    private static final Map<Integer, List<Item>> CATALOGS = new HashMap<>();
    /**
     * Outer index is locale (0 for zh_cn, 1 for en_us), inner index is category.
     */
    private static final List<List<String>> LABELS = loadLabels();

    private QingqiuMarket() {}

    /** Height of home above the core: below 5 is floor 0, below 25 is floor 1, otherwise floor 2. */
    public static int floor(CompoundTag site) {
        // Both positions are stored as packed longs; e.g. Home at y 70 over Core at y 60 gives a
        // gap of 10, which is floor 1.
        int floors = BlockPos.m_122022_(site.m_128454_("Home")).m_123342_() - BlockPos.m_122022_(site.m_128454_("Core")).m_123342_();
        return floors >= 25 ? 2 : floors >= 5 ? 1 : 0;
    }
    /** Quadrant of home around the core picks one of the four catalog categories. */
    public static int category(CompoundTag site) {
        BlockPos home = BlockPos.m_122022_(site.m_128454_("Home")), core = BlockPos.m_122022_(site.m_128454_("Core"));
        // A smaller x adds 0, otherwise 2; a smaller z adds 0, otherwise 1. E.g. home at lower x
        // but equal or greater z gives 0 + 1 = 1, the treasure category.
        return (home.m_123341_() < core.m_123341_() ? 0 : 2) + (home.m_123343_() < core.m_123343_() ? 0 : 1);
    }
    /**
     * Floor 0 offers low and mid tiers, floor 1 high and supreme, and any other value immortal
     * only.
     */
    public static List<ItemTier> tiers(int floor) { return floor == 0 ? List.of(ItemTier.LOW, ItemTier.MID) : floor == 1 ? List.of(ItemTier.HIGH, ItemTier.SUPREME) : List.of(ItemTier.IMMORTAL); }
    /**
     * Returns the cached unmodifiable list, so callers that need to edit it must copy it first, as
     * updateDailyStall does.
     */
    public static List<Item> catalog(int floor, int category) { return CATALOGS.computeIfAbsent(floor * 4 + category, unused -> buildCatalog(floor, category)); }

    private static List<Item> buildCatalog(int floor, int category) {
        List<Item> items = new ArrayList<>();
        for (ItemTier tier : tiers(floor)) switch (category) {
            // Pill tiers are looked up by the item tier's ordinal, so both enums must keep
            // matching order.
            case 0 -> items.addAll(CultivationRandomPools.pillsForTier(PillTier.values()[tier.ordinal()]));
            case 1 -> items.addAll(CultivationRandomPools.treasureItemsForTier(tier));
            // Keeps only beast-dao techniques open to Qingqiu fox demons, and drops techniques
            // that have no book item.
            case 2 -> CultivationRandomPools.techniquesForTier(tier, Race.DEMON, BeastLineage.QINGQIU_FOX).stream()
                    .filter(Technique::isBeastDao).map(ModItems::techniqueBookItem).filter(Objects::nonNull).forEach(items::add);
            default -> {
                // Category 3 and any other value: spells of this tier that are not demon-blood
                // spells, not granted automatically by realm, and learnable by a demon NPC.
                for (Spell spell : Spell.values()) if (spell.tier() == tier && !spell.isDemonBloodSpell()
                        && !CultivationRandomPools.isRealmAutomaticSpell(spell)
                        && NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, true)) {
                    Item book = ModItems.spellBookItem(spell);
                    if (book != null) items.add(book);
                }
            }
        }
        // Forbidden loot is filtered out last for every category. Stream.toList yields an
        // unmodifiable list, and that list is what gets cached.
        return items.stream().filter(item -> !CultivationRandomPools.isForbiddenNaturalLootItem(item)).toList();
    }
    public static StallAmount price(int floor, ItemStack product) { return price(floor, product, 50); }
    public static StallAmount price(int floor, ItemStack product, int percent) {
        long contribution = 0;
        // Contribution comes from the trade cost stacks, each valued in spirit stones and scaled
        // by the refinement price rule. If the total is not positive, the sect shop buy quote is
        // used instead.
        ItemStack[] costs = CultivatorTrades.priceForInvItem(product, false);
        if (costs != null) for (ItemStack cost : costs) contribution += (long) SectShopPricing.spiritStoneValue(cost.m_41720_())
                * NpcRefinementRules.price(cost.m_41613_(), product);
        if (contribution <= 0) contribution = SectShopPricing.quote(product).buyContribution();
        // Applies the percentage with half-up rounding and a minimum of 1; e.g. contribution 7 at
        // 50 percent gives (350 + 50) / 100 = 4.
        contribution = Math.max(1, (contribution * percent + 50) / 100);
        // Floor 0 sells for copper coins, one coin per contribution point.
        if (floor == 0) return new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), contribution);
        Item unit = ModItems.LOW_SPIRIT_STONE.get();
        // Tries the largest stone first and takes the first whose value divides the contribution
        // exactly. If none divides it, low stones are used.
        for (Item candidate : List.of(ModItems.SUPREME_SPIRIT_STONE.get(), ModItems.HIGH_SPIRIT_STONE.get(), ModItems.MID_SPIRIT_STONE.get()))
            if (contribution % SectShopPricing.spiritStoneValue(candidate) == 0) { unit = candidate; break; }
        int value = SectShopPricing.spiritStoneValue(unit);
        // Count rounds half up with a minimum of 1; e.g. contribution 250 against a unit worth 100
        // gives (250 + 50) / 100 = 3.
        return new StallAmount(new ItemStack(unit), Math.max(1, (contribution + value / 2) / value));
    }

    /**
     * Returns whether the stall or the merchant's inventory changed. Stalls owned by anyone else
     * are left alone.
     */
    public static boolean updateDailyStall(WanderingCultivatorEntity merchant, TradingStallBlockEntity stall) {
        if (stall.owner == null || !stall.owner.equals(merchant.m_20148_())) return false;
        boolean changed = collectProceeds(merchant, stall);
        // Days are counted as 24000-tick blocks of the level time; e.g. 50000 gives day 2.
        long day = Math.floorDiv(merchant.m_9236_().m_46468_(), 24000L);
        CompoundTag data = stall.getPersistentData();
        // If this same merchant already rotated the stall today, only the proceeds collection
        // counts. A different recorded owner forces a new rotation.
        if (data.m_128403_("QingqiuDailyOwner1610") && data.m_128342_("QingqiuDailyOwner1610").equals(merchant.m_20148_())
                && data.m_128441_("QingqiuMarketDay1610") && day <= data.m_128454_("QingqiuMarketDay1610")) return changed;
        CompoundTag site = merchant.getPersistentData().m_128469_("QingqiuSettlement");
        // Copied because the cached catalog is unmodifiable. The current product is removed so the
        // next pick differs, unless it is the only offer.
        List<Item> offers = new ArrayList<>(catalog(floor(site), category(site)));
        if (offers.size() > 1) offers.remove(stall.product.m_41720_());

        // Returns unsold stock to the merchant one max stack at a time, capped at 256 moves. A
        // partial insert means the inventory is full, so the loop stops there.
        for (int transfer = 0; stall.stock.signum() > 0 && transfer++ < 256; ) {
            int amount = stall.stock.min(BigInteger.valueOf(stall.product.m_41741_())).intValue();
            if (amount <= 0) break;
            ItemStack remainder = merchant.m_35311_().m_19173_(stall.product.m_255036_(amount));
            int moved = amount - remainder.m_41613_();
            if (moved <= 0) break;
            stall.withdraw(moved);
            changed = true;
            if (moved < amount) break;
        }
        // Leftover stock blocks the rotation and the day is not recorded, so the next call tries
        // again.
        if (stall.stock.signum() > 0) return changed;

        // The seed mixes merchant id, packed stall position and day, so the same merchant, stall
        // and day always roll the same item and price.
        long seed = merchant.m_20148_().getLeastSignificantBits() ^ stall.m_58899_().m_121878_() ^ day * -7046029254386353131L;
        Random roll = new Random(seed);
        Item selected = offers.get(roll.nextInt(offers.size()));
        stall.product = ItemStack.f_41583_;
        // Deposits up to 8 items, or fewer if the item's max stack size is smaller.
        stall.deposit(new ItemStack(selected, Math.min(8, selected.m_41459_())));
        stall.prices.clear();
        // The price percentage is 45 plus 0 to 10, so it falls between 45 and 55 percent.
        stall.prices.add(price(floor(site), stall.product, 45 + roll.nextInt(11)));
        stall.active = true;
        // Day and owner are recorded only after a successful restock; this is what makes the check
        // above skip repeat calls on the same day.
        data.m_128356_("QingqiuMarketDay1610", day);
        data.m_128362_("QingqiuDailyOwner1610", merchant.m_20148_());
        stall.changed();
        return true;
    }

    /**
     * Moves each proceeds entry into the merchant's inventory, at most one max stack per entry per
     * call. Whatever does not fit stays on the stall, and entries that reach zero are removed.
     */
    private static boolean collectProceeds(WanderingCultivatorEntity merchant, TradingStallBlockEntity stall) {
        boolean changed = false;
        Iterator<StallAmount> iterator = stall.proceeds.iterator();
        while (iterator.hasNext()) {
            StallAmount amount = iterator.next();
            int requested = amount.count.min(BigInteger.valueOf(amount.item.m_41741_())).intValue();
            ItemStack remainder = merchant.m_35311_().m_19173_(amount.item.m_255036_(requested));
            int accepted = requested - remainder.m_41613_();
            if (accepted > 0) { amount.count = amount.count.subtract(BigInteger.valueOf(accepted)); changed = true; }
            if (amount.count.signum() == 0) iterator.remove();
        }
        if (changed) stall.changed();
        return changed;
    }
    /**
     * Checks membership in the merchant's own site catalog, so items from other floors or
     * categories are refused.
     */
    public static boolean accepts(WanderingCultivatorEntity merchant, ItemStack stack) { CompoundTag site = merchant.getPersistentData().m_128469_("QingqiuSettlement"); return catalog(floor(site), category(site)).contains(stack.m_41720_()); }

    /** Stocks the merchant's inventory once from its catalog and labels the nearby signs. */
    public static void initializeStock(WanderingCultivatorEntity elder) {
        CompoundTag site = elder.getPersistentData().m_128469_("QingqiuSettlement");
        // A site without Home has no floor or category, so nothing is stocked or labelled.
        if (!site.m_128441_("Home")) return;
        if (!site.m_128471_(VERSION)) {
            List<Item> items = catalog(floor(site), category(site));
            // An empty catalog would break the random pick below, so it fails with an exception
            // instead.
            if (items.isEmpty()) throw new IllegalStateException("Empty Qingqiu market catalog");
            // Makes eight random picks, with repeats allowed, and stops at the first stack that
            // does not fit fully.
            for (int i = 0; i < 8; ++i) {
                Item item = items.get(elder.m_217043_().m_188503_(items.size()));
                ItemStack remainder = elder.m_35311_().m_19173_(new ItemStack(item, Math.min(8, item.m_41459_())));
                if (!remainder.m_41619_()) break;
            }
            site.m_128379_(VERSION, true);
        }
        // Writes the tag back so the version flag stays on the merchant's data.
        elder.getPersistentData().m_128365_("QingqiuSettlement", site);
        elder.m_35311_().m_6596_();
        // Signs are checked on every call; each sign's own receipt keeps it from being relabelled.
        updateSigns(elder, site);
    }

    private static void updateSigns(WanderingCultivatorEntity any, CompoundTag site) {
        BlockPos home = BlockPos.m_122022_(site.m_128454_("Home"));
        for (BlockPos pos : BlockPos.m_121940_(home.m_7918_(-3, 2, -3), home.m_7918_(3, 2, 3)))
            if (!ChunkResidency.isResident((ServerLevel) any.m_9236_(), pos)) {
            } else if (any.m_9236_().m_7702_(pos) instanceof SignBlockEntity sign && !sign.getPersistentData().m_128471_(SIGN_RECEIPT)) {
                boolean changed = false;
                for (boolean front : new boolean[]{true, false}) {
                    SignText text = sign.m_277157_(front);
                    // A side with text on either middle line is left as it is.
                    if (text.m_277138_(1, false).getString().isBlank() && text.m_277138_(2, false).getString().isBlank()) {
                        text = text.m_276901_(DyeColor.WHITE).m_276913_(1, Component.m_237113_(LABELS.get(0).get(category(site))))
                                .m_276913_(2, Component.m_237113_(LABELS.get(1).get(category(site))));
                        sign.m_276956_(text, front);
                        changed = true;
                    }
                }
                sign.getPersistentData().m_128379_(SIGN_RECEIPT, true);
                sign.m_6596_();
                // Sends a block update with flag 3 only when text was written, so clients redraw
                // the sign.
                if (changed) any.m_9236_().m_7260_(pos, sign.m_58900_(), sign.m_58900_(), 3);
            }
    }

    /**
     * Reads both language files from the mod's resources when the class loads. A missing file or a
     * read error throws IllegalStateException, which aborts initialization of the class.
     */
    private static List<List<String>> loadLabels() {
        List<List<String>> result = new ArrayList<>();
        for (String locale : List.of("zh_cn", "en_us")) {
            String path = "/assets/teldavo_cultivation/lang/" + locale + ".json";
            try (InputStream input = QingqiuMarket.class.getResourceAsStream(path)) {
                if (input == null) throw new IllegalStateException(path);
                JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                List<String> row = new ArrayList<>();
                // Row order follows LABEL_KEYS, so each row's index equals the category.
                for (String key : LABEL_KEYS) row.add(json.get(key).getAsString());
                result.add(List.copyOf(row));
            } catch (IOException exception) {
                throw new IllegalStateException(path, exception);
            }
        }
        return List.copyOf(result);
    }
}
