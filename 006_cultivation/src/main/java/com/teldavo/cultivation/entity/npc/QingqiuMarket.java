/*
 * Stocks, prices and labels the market stalls run by Qingqiu wandering cultivators. A settlement
 * tag holding Home and Core positions yields a floor (how far Home sits above Core) and a category
 * (which side of Core Home lies on in X and Z), and together they key a cached item catalog built
 * from the random loot pools. initializeStock seeds the NPC inventory once and labels nearby
 * signs. updateDailyStall first collects sale proceeds, then moves unsold stock back to the NPC
 * and, once the stall is empty, restocks it with one seeded catalog item and price, at most once
 * per game day per owner.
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

/** 青丘市集：按层数与方位决定货架目录，并处理每日进货。 */
public final class QingqiuMarket {
    /**
     * Boolean key in the settlement tag; once it is true, initializeStock no longer seeds the
     * inventory.
     */
    private static final String VERSION = "MarketStock1610";
    /**
     * Boolean key in a sign's persistent data; updateSigns skips any sign that carries it, so each
     * sign is labelled at most once.
     */
    private static final String SIGN_RECEIPT = "QingqiuMarketSign1610";
    /**
     * Order matches the category indices: 0 pills, 1 treasures, 2 techniques, 3 spells, and
     * loadLabels reads the keys in this order.
     */
    private static final String[] LABEL_KEYS = {"screen.teldavo_cultivation.sect.pavilion.category.alchemy",
        "screen.teldavo_cultivation.cultivator.detail.category.treasure",
        "screen.teldavo_cultivation.sect.pavilion.category.technique",
        "screen.teldavo_cultivation.tab.spells"};
    /**
     * Filled lazily by catalog under the key floor*4+category, and entries are never removed.
     */
    private static final Map<Integer, List<Item>> CATALOGS = new HashMap<>();
    /**
     * Loaded during class initialisation, so a missing language file makes the class fail to
     * initialise.
     */
    private static final List<List<String>> LABELS = loadLabels();

    private QingqiuMarket() {
    }

    public static int floor(CompoundTag settlement) {
        // Example: Home at Y 70 and Core at Y 40 gives depth 30 and floor 2, depth 10 gives floor
        // 1, and depth 4 or a Home below Core gives floor 0.
        int depth = BlockPos.of(settlement.getLong("Home")).getY()
            - BlockPos.of(settlement.getLong("Core")).getY();
        return depth >= 25 ? 2 : depth >= 5 ? 1 : 0;
    }

    public static int category(CompoundTag settlement) {
        BlockPos home = BlockPos.of(settlement.getLong("Home"));
        BlockPos core = BlockPos.of(settlement.getLong("Core"));
        // Smaller X adds 0, otherwise 2; smaller Z adds 0, otherwise 1, and equal coordinates
        // count as not smaller. Example: Home X below Core X with Home Z at or above Core Z gives
        // 1, treasures.
        return (home.getX() < core.getX() ? 0 : 2) + (home.getZ() < core.getZ() ? 0 : 1);
    }

    public static List<ItemTier> tiers(int floor) {
        return switch (floor) {
            // Any floor other than 0 or 1 falls to the default and offers only IMMORTAL items.
            case 0 -> List.of(ItemTier.LOW, ItemTier.MID);
            case 1 -> List.of(ItemTier.HIGH, ItemTier.SUPREME);
            default -> List.of(ItemTier.IMMORTAL);
        };
    }

    public static List<Item> catalog(int floor, int category) {
        // Floor 1, category 2 gives key 6; the catalog is built on first request and reused
        // afterwards.
        return CATALOGS.computeIfAbsent(floor * 4 + category, key -> buildCatalog(floor, category));
    }

    private static List<Item> buildCatalog(int floor, int category) {
        List<Item> result = new ArrayList<>();
        for (ItemTier tier : tiers(floor)) {
            switch (category) {
                // Maps tiers by ordinal, so PillTier must list its tiers in the same order as
                // ItemTier.
                case 0 -> result.addAll(CultivationRandomPools.pillsForTier(PillTier.values()[tier.ordinal()]));
                case 1 -> result.addAll(CultivationRandomPools.treasureItemsForTier(tier));
                // Keeps only beast-dao techniques offered to the demon race of the Qingqiu fox
                // lineage, and drops any technique without a book item.
                case 2 -> CultivationRandomPools
                        .techniquesForTier(tier, Race.DEMON, BeastLineage.QINGQIU_FOX).stream()
                        .filter(Technique::isBeastDao).map(ModItems::techniqueBookItem)
                        .filter(Objects::nonNull).forEach(result::add);
                // Any category above 2 lists this tier's spells, excluding demon-blood spells,
                // spells granted automatically by realm, and spells an NPC demon cannot learn.
                default -> {
                    for (Spell spell : Spell.values()) {
                        if (spell.tier() != tier || spell.isDemonBloodSpell()
                            || CultivationRandomPools.isRealmAutomaticSpell(spell)
                            || !NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, true)) {
                            continue;
                        }
                        Item item = ModItems.spellBookItem(spell);
                        if (item != null) {
                            result.add(item);
                        }
                    }
                }
            }
        }
        // Forbidden natural loot is removed last, so the catalog can be empty. toList returns an
        // unmodifiable list, which is what the cache holds.
        return result.stream().filter(item -> !CultivationRandomPools.isForbiddenNaturalLootItem(item)).toList();
    }

    public static StallAmount price(int floor, ItemStack product) {
        // Defaults to half of the computed value.
        return price(floor, product, 50);
    }

    /** 按交易物的灵石总值定价，再按百分比折算为铜钱（底层）或能整除的最高灵石。 */
    public static StallAmount price(int floor, ItemStack product, int percent) {
        long value = 0L;
        // Value is the sum, over each trade cost, of that coin's spirit-stone value times the
        // count adjusted by NpcRefinementRules.price.
        ItemStack[] costs = CultivatorTrades.priceForInvItem(product, false);
        if (costs != null) {
            for (ItemStack cost : costs) {
                value += (long) SectShopPricing.spiritStoneValue(cost.getItem())
                    * NpcRefinementRules.price(cost.getCount(), product);
            }
        }
        // With no trade costs, or a total of zero, the sect shop buy contribution stands in as the
        // value.
        if (value <= 0L) {
            value = SectShopPricing.quote(product).buyContribution();
        }
        // Scales by percent, rounding halves up, with a minimum of 1. Example: value 37 at 50%
        // gives (1850 + 50) / 100 = 19.
        value = Math.max(1L, (value * percent + 50L) / 100L);
        // The ground floor always charges copper coins, one per unit of value.
        if (floor == 0) {
            return new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), value);
        }
        // Supreme, high and mid stones are tried in turn, and the first whose value divides the
        // total evenly is used, giving an exact count; if none divides it, low stones are used
        // with the count rounded to the nearest whole stone, minimum 1.
        Item best = ModItems.LOW_SPIRIT_STONE.get();
        for (Item coin : List.of(ModItems.SUPREME_SPIRIT_STONE.get(), ModItems.HIGH_SPIRIT_STONE.get(),
            ModItems.MID_SPIRIT_STONE.get())) {
            if (value % SectShopPricing.spiritStoneValue(coin) == 0L) {
                best = coin;
                break;
            }
        }
        int unit = SectShopPricing.spiritStoneValue(best);
        return new StallAmount(new ItemStack(best), Math.max(1L, (value + unit / 2) / unit));
    }

    /**
     * Returns true if the stall or the NPC inventory changed, and false at once when the NPC does
     * not own the stall.
     */
    public static boolean updateDailyStall(WanderingCultivatorEntity npc, TradingStallBlockEntity stall) {
        if (stall.owner == null || !stall.owner.equals(npc.getUUID())) {
            return false;
        }
        boolean changed = collectProceeds(npc, stall);
        // Game day index; day time 50,000 gives day 2.
        long day = Math.floorDiv(npc.level().getDayTime(), 24_000L);
        CompoundTag receipt = stall.getPersistentData();
        // The receipt records the owner and day of the last restock. When the same owner has
        // already restocked today, only the proceeds are collected; a different owner can restock
        // on the same day.
        if (receipt.hasUUID("QingqiuDailyOwner1610")
            && receipt.getUUID("QingqiuDailyOwner1610").equals(npc.getUUID())
            && receipt.contains("QingqiuMarketDay1610") && day <= receipt.getLong("QingqiuMarketDay1610")) {
            return changed;
        }
        CompoundTag settlement = npc.getPersistentData().getCompound("QingqiuSettlement");
        // The cached list is unmodifiable, so it is copied before the current product is removed.
        // Removing it makes the restock pick a different item unless the catalog holds only one.
        List<Item> catalog = new ArrayList<>(catalog(floor(settlement), category(settlement)));
        if (catalog.size() > 1) {
            catalog.remove(stall.product.getItem());
        }
        int moved = 0;
        // Moves at most one full stack per pass, for at most 256 passes, and stops as soon as the
        // inventory takes less than it was offered.
        while (stall.stock.signum() > 0 && moved++ < 256) {
            // The BigInteger stock is clamped to the max stack size before intValue so the count
            // fits in an int.
            int room = stall.stock.min(BigInteger.valueOf(stall.product.getMaxStackSize())).intValue();
            if (room <= 0) {
                break;
            }
            ItemStack before = stall.product.copyWithCount(room);
            ItemStack rest = npc.getInventory().addItem(before);
            int added = room - rest.getCount();
            if (added <= 0) {
                break;
            }
            stall.withdraw(added);
            changed = true;
            if (added < room) {
                break;
            }
        }
        // Leftover stock means the inventory is full. No restock happens and no receipt is
        // written, so the next call tries again.
        if (stall.stock.signum() > 0) {
            return changed;
        }
        // The seed mixes the NPC UUID, the stall position and the day, so the same NPC, stall and
        // day always give the same item and price.
        long seed = npc.getUUID().getLeastSignificantBits() ^ stall.getBlockPos().asLong()
            ^ day * -7046029254386353131L;
        Random random = new Random(seed);
        Item item = catalog.get(random.nextInt(catalog.size()));
        stall.product = ItemStack.EMPTY;
        // Deposits eight items, or one full stack when the item stacks to fewer than eight.
        stall.deposit(new ItemStack(item, Math.min(8, item.getMaxStackSize())));
        stall.saleAmount = 1;
        stall.prices.clear();
        // The price percent falls between 45 and 55 inclusive, since nextInt(11) returns 0 to 10.
        stall.prices.add(price(floor(settlement), stall.product, 45 + random.nextInt(11)));
        stall.active = true;
        // The receipt is written only after a successful restock.
        receipt.putLong("QingqiuMarketDay1610", day);
        receipt.putUUID("QingqiuDailyOwner1610", npc.getUUID());
        stall.changed();
        return true;
    }

    /**
     * Pays out stored sale proceeds into the NPC inventory, at most one stack per entry per call.
     * Entries paid in full are removed and partly paid entries keep the remainder.
     */
    private static boolean collectProceeds(WanderingCultivatorEntity npc, TradingStallBlockEntity stall) {
        boolean changed = false;
        Iterator<StallAmount> sales = stall.proceeds.iterator();
        while (sales.hasNext()) {
            StallAmount sale = sales.next();
            int room = sale.count.min(BigInteger.valueOf(sale.item.getMaxStackSize())).intValue();
            ItemStack output = sale.item.copyWithCount(room);
            ItemStack rest = npc.getInventory().addItem(output);
            int added = room - rest.getCount();
            if (added > 0) {
                sale.count = sale.count.subtract(BigInteger.valueOf(added));
                changed = true;
            }
            if (sale.count.signum() == 0) {
                sales.remove();
            }
        }
        if (changed) {
            stall.changed();
        }
        return changed;
    }

    /**
     * True only when the item appears in the catalog for the NPC's own floor and category.
     */
    public static boolean accepts(WanderingCultivatorEntity npc, ItemStack item) {
        CompoundTag settlement = npc.getPersistentData().getCompound("QingqiuSettlement");
        return catalog(floor(settlement), category(settlement)).contains(item.getItem());
    }

    public static void initializeStock(WanderingCultivatorEntity npc) {
        CompoundTag settlement = npc.getPersistentData().getCompound("QingqiuSettlement");
        // NPCs without a Home position in their settlement tag are left untouched.
        if (!settlement.contains("Home")) {
            return;
        }
        // Seeding runs once per settlement tag. It adds up to eight random stacks, which may
        // repeat, and stops at the first stack that does not fit completely.
        if (!settlement.getBoolean(VERSION)) {
            List<Item> catalog = catalog(floor(settlement), category(settlement));
            if (catalog.isEmpty()) {
                throw new IllegalStateException("Empty Qingqiu market catalog");
            }
            for (int i = 0; i < 8; i++) {
                Item item = catalog.get(npc.getRandom().nextInt(catalog.size()));
                ItemStack stock = new ItemStack(item, Math.min(8, item.getMaxStackSize()));
                if (!npc.getInventory().addItem(stock).isEmpty()) {
                    break;
                }
            }
            settlement.putBoolean(VERSION, true);
        }
        // Writing the tag back keeps the version flag in the NPC's persistent data.
        npc.getPersistentData().put("QingqiuSettlement", settlement);
        npc.getInventory().setChanged();
        // Runs on every call, but the sign receipt limits each sign to a single labelling.
        updateSigns(npc, settlement);
    }

    private static void updateSigns(WanderingCultivatorEntity npc, CompoundTag settlement) {
        BlockPos home = BlockPos.of(settlement.getLong("Home"));
        // Scans a 7×7 layer two blocks above Home.
        for (BlockPos pos : BlockPos.betweenClosed(home.offset(-3, 2, -3), home.offset(3, 2, 3))) {
            // Skips positions ChunkResidency does not report as resident, blocks that are not
            // signs, and signs that are already labelled.
            if (!ChunkResidency.isResident((ServerLevel) npc.level(), pos)
                || !(npc.level().getBlockEntity(pos) instanceof SignBlockEntity sign)
                || sign.getPersistentData().getBoolean(SIGN_RECEIPT)) {
                continue;
            }
            boolean changed = false;
            // Each face is written only when its second and third lines are blank, so existing
            // text is kept.
            for (boolean front : new boolean[] {true, false}) {
                SignText text = sign.getText(front);
                if (text.getMessage(1, false).getString().isBlank()
                    && text.getMessage(2, false).getString().isBlank()) {
                    text = text.setColor(DyeColor.WHITE)
                        .setMessage(1, Component.literal(LABELS.get(0).get(category(settlement))))
                        .setMessage(2, Component.literal(LABELS.get(1).get(category(settlement))));
                    sign.setText(text, front);
                    changed = true;
                }
            }
            // The receipt is set even when no face changed, so a sign that already has text is
            // never checked again.
            sign.getPersistentData().putBoolean(SIGN_RECEIPT, true);
            sign.setChanged();
            if (changed) {
                npc.level().sendBlockUpdated(pos, sign.getBlockState(), sign.getBlockState(), 3);
            }
        }
    }

    /**
     * Builds one list per locale, zh_cn first and en_us second, each holding the LABEL_KEYS values
     * in order.
     */
    private static List<List<String>> loadLabels() {
        List<List<String>> result = new ArrayList<>();
        for (String locale : List.of("zh_cn", "en_us")) {
            String path = "/assets/teldavo_cultivation/lang/" + locale + ".json";
            try (InputStream input = QingqiuMarket.class.getResourceAsStream(path)) {
                if (input == null) {
                    throw new IllegalStateException(path);
                }
                JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                List<String> labels = new ArrayList<>();
                for (String key : LABEL_KEYS) {
                    labels.add(json.get(key).getAsString());
                }
                result.add(List.copyOf(labels));
            } catch (IOException exception) {
                throw new IllegalStateException(path, exception);
            }
        }
        return List.copyOf(result);
    }
}
