/*
 * Builds deterministic trade data for city residents from their role, a long seed and what they
 * carry. initialStock fills a starting inventory from the role's sale pool, a coin purse and a
 * rare roll. generateOffers turns whatever the inventory and equipment later hold into
 * copper-priced sell offers, then adds role-based buy offers capped by the coins on hand. Every
 * random choice comes from a java.util.Random seeded by the caller's seed XORed with a salt
 * constant. Prices also mix in the item's registry key, so the same seed and inventory repeat the
 * same offers.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Inventory-driven trade rules for city residents. Merchant offers are generated
 * from an NPC's current SimpleContainer and equipment.
 */
public final class CityTrades {
    /**
     * Each salt separates one random stream (stock, prices, techniques, rare stock), so that one
     * stream's draws don't shift with another's for the same seed.
     */
    private static final long STOCK_SALT = 0x4349545953544F43L;
    private static final long PRICE_SALT = 0x4349545950524943L;
    private static final long TECHNIQUE_SALT = 0x4349545954454348L;
    private static final long RARE_SALT = 0x4349545952415245L;
    /**
     * Only these techniques can be rolled by initialTechnique or offered as books in
     * generateOffers.
     */
    private static final List<Technique> BEGINNER_TECHNIQUES = List.of(
        Technique.BASIC_BODY, Technique.BASIC_MIND, Technique.IRON_SKIN);

    /**
     * stockMin and stockMax form an inclusive range of stack sizes, and minimumPrice is the lowest
     * copper sale price before the random markup in salePrice.
     */
    private record Product(Item item, int minimumPrice, int stockMin, int stockMax) {}
    /**
     * quantity is how many of the item the resident buys per trade, and minimumCoins to
     * maximumCoins is the inclusive range that buyPrice picks the payment from.
     */
    private record Demand(Item item, int quantity, int minimumCoins, int maximumCoins) {}

    /**
     * findProduct searches this list before the rare list and returns the first match. Pool items
     * need an entry here or in rareProducts, because initialStock uses findProduct's result
     * without a null check.
     */
    private static final List<Product> PRODUCTS = List.of(
        product(Items.f_42410_, 4, 4, 12), product(Items.f_42406_, 7, 4, 10),
        product(Items.f_42620_, 3, 6, 16), product(Items.f_42619_, 3, 6, 16),
        product(Items.f_42405_, 3, 6, 16), product(Items.f_42521_, 3, 4, 12),
        product(Items.f_41837_, 8, 4, 12), product(Items.f_41838_, 8, 4, 12),
        product(Items.f_42594_, 2, 12, 24), product(Items.f_41870_, 8, 2, 6),
        product(Items.f_42454_, 6, 2, 6), product(Items.f_42401_, 3, 4, 12),
        product(Items.f_42572_, 3, 8, 20), product(Items.f_42687_, 10, 3, 8),
        product(Items.f_42674_, 5, 6, 16), product(Items.f_42780_, 3, 6, 16),
        product(Items.f_42399_, 3, 4, 8), product(Items.f_42787_, 12, 2, 6),
        product(Items.f_42590_, 3, 4, 12), product(Items.f_42501_, 3, 6, 16),
        product(Items.f_42768_, 20, 1, 3), product(Items.f_41904_, 6, 6, 16),
        product(Items.f_42413_, 5, 4, 12), product(Items.f_42414_, 5, 4, 12),
        product(Items.f_42416_, 18, 2, 6), product(Items.f_151052_, 10, 4, 12),
        product(Items.f_42385_, 56, 1, 1), product(Items.f_42386_, 56, 1, 1),
        product(Items.f_42384_, 24, 1, 1), product(Items.f_42387_, 40, 1, 1),
        product(Items.f_42574_, 40, 1, 1), product(Items.f_42446_, 56, 1, 1),
        product(Items.f_42409_, 24, 1, 1), product(Items.f_42412_, 2, 8, 16),
        product(Items.f_42000_, 2, 8, 16), product(Items.f_42404_, 1, 8, 20),
        product(Items.f_42733_, 1, 6, 16), product(Items.f_42577_, 2, 4, 12),
        product(Items.f_42578_, 2, 4, 12), product(Items.f_42732_, 3, 6, 16),
        product(Items.f_42129_, 27, 1, 3), product(Items.f_42499_, 2, 6, 16),
        product(Items.f_42429_, 12, 1, 1), product(Items.f_42649_, 2, 4, 8),
        product(Items.f_42648_, 18, 1, 2), product(Items.f_42402_, 2, 4, 12),
        product(Items.f_42500_, 4, 4, 10), product(Items.f_42697_, 5, 3, 8),
        product(Items.f_42581_, 5, 3, 8), product(Items.f_42579_, 6, 3, 8),
        product(Items.f_42411_, 48, 1, 1), product(Items.f_42526_, 4, 4, 12),
        product(Items.f_42527_, 5, 4, 10), product(Items.f_42530_, 6, 3, 8),
        product(Items.f_42531_, 7, 3, 8), product(Items.f_42523_, 18, 1, 1),
        product(Items.f_42094_, 3, 3, 8), product(Items.f_41839_, 8, 4, 12),
        product(Items.f_41842_, 8, 4, 12), product(Items.f_42799_, 4, 2, 6),
        product(Items.f_42800_, 4, 2, 6), product(Items.f_42398_, 1, 8, 24),
        product(Items.f_42428_, 12, 1, 1), product(Items.f_151050_, 12, 2, 6),
        product(Items.f_151051_, 10, 4, 12), product(Items.f_42484_, 3, 4, 12),
        product(Items.f_42427_, 12, 1, 1)
    );

    private CityTrades() {}

    private static Product product(Item item, int price, int min, int max) {
        return new Product(item, price, min, max);
    }

    /**
     * Builds a new list on each call from the ModItems suppliers. rareProducts(CityRole) picks
     * from it by index, so reordering this list changes which rare goods each role gets.
     */
    private static List<Product> rareProducts() {
        return List.of(
            product(ModItems.REFINED_IRON_ORE.get(), 30, 1, 2),
            product(ModItems.CINNABAR_ORE.get(), 20, 1, 2),
            product(ModItems.LOW_SPIRIT_STONE.get(), 48, 1, 2),
            product(ModItems.REFINED_IRON.get(), 24, 1, 2),
            product(ModItems.CINNABAR.get(), 12, 1, 3),
            product(ModItems.DEMON_BONE.get(), 18, 1, 2)
        );
    }

    public static boolean isRareStock(Item item) {
        // Matches by item identity, so any stack of one of these items counts as rare whatever its
        // count or tag.
        return rareProducts().stream().anyMatch(entry -> entry.item == item);
    }

    private static List<Product> rareProducts(CityRole role) {
        List<Product> rare = rareProducts();
        // The indexes refer to positions in the rare list. Roles not named here fall back to the
        // single entry at index 2.
        return switch (role) {
            case MINER -> List.of(rare.get(0), rare.get(1), rare.get(2));
            case SMITH -> List.of(rare.get(0), rare.get(3), rare.get(4));
            case HUNTER, GUARD -> List.of(rare.get(2), rare.get(5));
            case COMMONER -> rare;
            default -> List.of(rare.get(2));
        };
    }

    public static Technique initialTechnique(long seed) {
        // The seed goes through CityGrid.mix before use, unlike the stock seed in initialStock.
        Random rng = new Random(CityGrid.mix(seed ^ TECHNIQUE_SALT));
        // Seven draws in eight return null, so roughly one resident in eight starts with a
        // technique.
        if (rng.nextInt(8) != 0) return null;
        return BEGINNER_TECHNIQUES.get(rng.nextInt(BEGINNER_TECHNIQUES.size()));
    }

    public static boolean isBeginnerTechnique(Technique technique) {
        // The tier check comes on top of list membership, so a beginner technique must also report
        // ItemTier.LOW to count.
        return technique != null && technique.tier() == ItemTier.LOW
            && BEGINNER_TECHNIQUES.contains(technique);
    }

    /**
     * Each item here is looked up with findProduct when stock is rolled. Roles without a case get
     * an empty pool.
     */
    private static List<Item> salePool(CityRole role) {
        return switch (role) {
            case FARMER -> List.of(Items.f_42405_, Items.f_42404_, Items.f_42733_, Items.f_42577_,
                Items.f_42578_, Items.f_42619_, Items.f_42620_, Items.f_42732_, Items.f_42129_,
                Items.f_42499_, Items.f_42429_);
            case FISHER -> List.of(Items.f_42526_, Items.f_42527_, Items.f_42530_,
                Items.f_42531_, Items.f_42523_, Items.f_42401_, Items.f_42446_, Items.f_42094_);
            case WOODCUTTER -> List.of(Items.f_41837_, Items.f_41838_, Items.f_41839_,
                Items.f_41842_, Items.f_42799_, Items.f_42800_, Items.f_42398_,
                Items.f_42414_, Items.f_42428_);
            case HUNTER -> List.of(Items.f_42454_, Items.f_42649_, Items.f_42648_, Items.f_42402_,
                Items.f_42401_, Items.f_42500_, Items.f_42697_, Items.f_42581_, Items.f_42579_,
                Items.f_42412_, Items.f_42411_);
            case MINER -> List.of(Items.f_42594_, Items.f_42413_, Items.f_151050_,
                Items.f_151051_, Items.f_42484_, Items.f_42000_, Items.f_42427_, Items.f_42385_);
            case SMITH -> List.of(Items.f_42413_, Items.f_42414_, Items.f_42416_, Items.f_151052_,
                Items.f_42385_, Items.f_42386_, Items.f_42384_, Items.f_42387_,
                Items.f_42574_, Items.f_42446_, Items.f_42409_);
            case TEA_KEEPER -> List.of(Items.f_42406_, Items.f_42572_, Items.f_42687_,
                Items.f_42674_, Items.f_42410_, Items.f_42780_, Items.f_42399_, Items.f_42787_);
            case BREWER -> List.of(Items.f_42787_, Items.f_42590_, Items.f_42501_,
                Items.f_42768_, Items.f_41904_, Items.f_42405_);
            case GUARD -> List.of(Items.f_42406_, Items.f_42410_, Items.f_42412_, Items.f_42000_);
            case COMMONER -> List.of(Items.f_42410_, Items.f_42406_, Items.f_42620_, Items.f_42619_,
                Items.f_42405_, Items.f_42521_, Items.f_41837_, Items.f_41838_,
                Items.f_42594_, Items.f_41870_, Items.f_42454_, Items.f_42401_);
            default -> List.of();
        };
    }

    /**
     * Roles without a case get no demands, and selectedDemands then returns only its fixed extra
     * demand.
     */
    private static List<Demand> demandPool(CityRole role) {
        return switch (role) {
            case FARMER -> List.of(new Demand(Items.f_42404_, 8, 1, 2),
                new Demand(Items.f_42733_, 8, 1, 2), new Demand(Items.f_42499_, 6, 1, 2),
                new Demand(Items.f_42405_, 4, 1, 2), new Demand(Items.f_42619_, 4, 1, 2),
                new Demand(Items.f_42620_, 4, 1, 2));
            case FISHER -> List.of(new Demand(Items.f_42401_, 6, 1, 2),
                new Demand(Items.f_42398_, 8, 1, 2), new Demand(Items.f_42526_, 4, 1, 2),
                new Demand(Items.f_42527_, 4, 1, 2), new Demand(Items.f_42413_, 3, 2, 3));
            case WOODCUTTER -> List.of(new Demand(Items.f_41837_, 2, 2, 4),
                new Demand(Items.f_41838_, 2, 2, 4), new Demand(Items.f_41839_, 2, 2, 4),
                new Demand(Items.f_41842_, 2, 2, 4), new Demand(Items.f_42799_, 4, 1, 2),
                new Demand(Items.f_42800_, 4, 1, 2));
            case HUNTER -> List.of(new Demand(Items.f_42484_, 4, 1, 2),
                new Demand(Items.f_42401_, 6, 1, 2), new Demand(Items.f_42402_, 6, 1, 2),
                new Demand(Items.f_42454_, 2, 1, 2), new Demand(Items.f_42649_, 4, 1, 2),
                new Demand(Items.f_42500_, 4, 1, 2));
            case MINER -> List.of(new Demand(Items.f_151050_, 2, 3, 4),
                new Demand(Items.f_151051_, 3, 2, 4), new Demand(Items.f_42413_, 3, 2, 3),
                new Demand(Items.f_42484_, 4, 1, 2), new Demand(Items.f_42000_, 8, 1, 2),
                new Demand(Items.f_42406_, 4, 2, 3));
            case SMITH -> List.of(new Demand(Items.f_42413_, 3, 2, 3),
                new Demand(Items.f_42414_, 3, 2, 3), new Demand(Items.f_151050_, 2, 3, 4),
                new Demand(Items.f_42416_, 2, 4, 6), new Demand(Items.f_151052_, 3, 2, 4),
                new Demand(Items.f_42484_, 4, 1, 2));
            case TEA_KEEPER -> List.of(new Demand(Items.f_42405_, 4, 1, 2),
                new Demand(Items.f_42501_, 6, 1, 2), new Demand(Items.f_42046_, 2, 1, 2),
                new Demand(Items.f_42780_, 6, 1, 2), new Demand(Items.f_42521_, 4, 1, 2));
            case BREWER -> List.of(new Demand(Items.f_42405_, 4, 1, 2),
                new Demand(Items.f_41909_, 8, 1, 2), new Demand(Items.f_42590_, 4, 1, 2),
                new Demand(Items.f_42784_, 3, 1, 2), new Demand(Items.f_42501_, 6, 1, 2));
            case GUARD -> List.of(new Demand(Items.f_42406_, 4, 2, 3),
                new Demand(Items.f_42412_, 8, 1, 2), new Demand(Items.f_42413_, 3, 2, 3));
            case COMMONER -> List.of(new Demand(Items.f_42405_, 4, 1, 2),
                new Demand(Items.f_42620_, 4, 1, 2), new Demand(Items.f_42619_, 4, 1, 2),
                new Demand(Items.f_41837_, 2, 2, 4), new Demand(Items.f_41838_, 2, 2, 4),
                new Demand(Items.f_42594_, 8, 1, 2), new Demand(Items.f_41870_, 2, 2, 4),
                new Demand(Items.f_42454_, 2, 1, 2));
            default -> List.of();
        };
    }

    public static List<ItemStack> initialStock(CityRole role, long seed) {
        // Roles that aren't mortal residents, and a null role, get no stock at all.
        if (role == null || !role.isMortalResident()) return List.of();
        Random rng = new Random(seed ^ STOCK_SALT);
        List<Item> items = new ArrayList<>(salePool(role));
        // Shuffling and then taking a prefix picks distinct items with no repeats.
        Collections.shuffle(items, rng);
        // Guards always take 2 items. Commoners take 3 to 5 and other roles 4 to 6, capped by pool
        // size: a farmer's 11-item pool gives 4, 5 or 6.
        int count = role == CityRole.GUARD ? 2 : Math.min(items.size(),
            (role == CityRole.COMMONER ? 3 : 4) + rng.nextInt(3));
        List<ItemStack> stock = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Product product = findProduct(items.get(i));
            // rng.nextInt(max - min + 1) makes the range inclusive. For stockMin 4 and stockMax 12
            // the amount is 4 to 12, then limited by the item's m_41459_ value.
            int amount = product.stockMin + rng.nextInt(product.stockMax - product.stockMin + 1);
            stock.add(new ItemStack(product.item, Math.min(amount, product.item.m_41459_())));
        }
        // Every stocked resident gets a purse of 24 to 48 copper coins, and generateOffers counts
        // this purse when deciding which buy offers to show.
        stock.add(new ItemStack(ModItems.COPPER_COIN.get(), 24 + rng.nextInt(25)));
        // The rare roll has its own generator, so a 1-in-10 hit doesn't depend on how many draws
        // the ordinary stock consumed.
        Random rareRng = new Random(CityGrid.mix(seed ^ RARE_SALT));
        if (rareRng.nextInt(10) == 0) {
            List<Product> rare = rareProducts(role);
            Product product = rare.get(rareRng.nextInt(rare.size()));
            stock.add(new ItemStack(product.item,
                product.stockMin + rareRng.nextInt(product.stockMax - product.stockMin + 1)));
        }
        return List.copyOf(stock);
    }

    public static MerchantOffers generateOffers(WanderingCultivatorEntity viewer,
                                                CityRole role, long seed) {
        List<ItemStack> equipped = new ArrayList<>();
        // The viewer's vanilla EquipmentSlot stacks and its 14 cultivation slots (0 to 13) are
        // gathered, so equipped items are offered for sale alongside the inventory.
        for (EquipmentSlot slot : EquipmentSlot.values()) equipped.add(viewer.m_6844_(slot));
        for (int slot = 0; slot <= 13; slot++) equipped.add(viewer.getCultivationEquipmentSlot(slot));
        MerchantOffers offers = generateOffers(viewer.m_35311_(), role, seed, equipped);
        // Non-mortal roles get only the (empty) offers from the inner call, with no technique
        // books.
        if (role == null || !role.isMortalResident()) return offers;
        for (String id : viewer.getEquippedTechniqueSlots()) {
            Technique technique = Technique.byId(id);
            if (!isBeginnerTechnique(technique)) continue;
            Item book = WanderingCultivatorEntity.techniqueBookItem(technique);
            if (book == null) continue;
            // Book prices run from 96 to 120 coppers. That stays within copperOffer's 128 limit,
            // so they are paid in plain coins.
            int price = 96 + priceRandom(book, seed).nextInt(25);
            // Integer.MAX_VALUE uses means a book can be bought without running out, since the
            // technique stays equipped.
            offers.add(copperOffer(new ItemStack(book), price, Integer.MAX_VALUE));
        }
        return offers;
    }

    /**
     * Offers from the inventory alone, with no equipment merged in and no technique books.
     */
    public static MerchantOffers generateOffers(SimpleContainer inventory,
                                                CityRole role, long seed) {
        return generateOffers(inventory, role, seed, List.of());
    }

    private static MerchantOffers generateOffers(SimpleContainer inventory,
            CityRole role, long seed, List<ItemStack> equipped) {
        MerchantOffers offers = new MerchantOffers();
        if (inventory == null || role == null || !role.isMortalResident()) return offers;
        var coin = ModItems.COPPER_COIN.get();

        List<ItemStack> goods = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            // Merging first means each item type gets one offer whose use count covers all the
            // matching stacks.
            mergeGoods(goods, inventory.m_8020_(i));
        }
        for (ItemStack stack : equipped) mergeGoods(goods, stack);
        for (ItemStack good : goods) {
            // Copper coin stacks are skipped unless m_41782_ is true, so the resident's own purse
            // isn't put up for sale.
            if (good.m_150930_(coin) && !good.m_41782_()) continue;
            // Each offer sells one item, and its max uses come from the merged stack's m_41613_
            // value.
            offers.add(copperOffer(good.m_255036_(1), price(good, seed), good.m_41613_()));
        }

        // exactCount counts only stacks that ItemStack.m_150942_ matches against a fresh coin
        // stack, so tagged coins aren't included in the buying budget.
        int coins = exactCount(inventory, new ItemStack(coin));
        for (Demand demand : selectedDemands(role, seed)) {
            int price = buyPrice(demand, seed);
            // Demands the resident can't afford even once are dropped.
            if (coins < price) continue;
            // Each demand's max uses is computed from the full coin total, not from what earlier
            // demands would spend. With 20 coins and a price of 6 the offer allows 3 uses.
            offers.add(new MerchantOffer(new ItemStack(demand.item, demand.quantity),
                new ItemStack(coin, price), coins / price, 0, 0.0F));
        }
        return offers;
    }

    private static List<Demand> selectedDemands(CityRole role, long seed) {
        List<Demand> pool = new ArrayList<>(demandPool(role));
        // The extra XOR constant keeps this shuffle from using the same sequence as initialStock's
        // shuffle for the same seed.
        Collections.shuffle(pool, new Random(seed ^ STOCK_SALT ^ 0x425559L));
        List<Demand> demands = new ArrayList<>(pool.subList(0,
            Math.min(role == CityRole.GUARD ? 1 : 3, pool.size())));
        // This fixed demand is appended for every role, priced 6 to 9 coins by buyPrice.
        demands.add(new Demand(Items.f_42616_, 1, 6, 9));
        return demands;
    }

    private static MerchantOffer copperOffer(ItemStack result, int price, int maxUses) {
        var coin = ModItems.COPPER_COIN.get();
        // Up to 128 coppers are split into two coin stacks of at most 64 each. For example, 100
        // becomes 64 plus 36.
        if (price <= 128) {
            ItemStack cost = new ItemStack(coin, Math.min(64, price));
            ItemStack rest = price > 64 ? new ItemStack(coin, price - 64) : ItemStack.f_41583_;
            return new MerchantOffer(cost, rest, result, maxUses, 0, 0.0F);
        }
        // Larger prices are paid in coin strings of nine coppers each
        int bundles = price / 9;
        int copper = price % 9;
        // Once the strings exceed 64 they are rounded up and the loose copper is dropped, so the
        // payment still fits in two stacks. For example, 600 becomes ceil(600/9) = 67 strings,
        // split as 64 plus 3.
        if (bundles > 64) {
            bundles = (price + 8) / 9;
            copper = 0;
        }
        ItemStack bundleStack = new ItemStack(ModItems.COIN_STRING.get(), Math.min(64, bundles));
        ItemStack rest = bundles > 64 ? new ItemStack(ModItems.COIN_STRING.get(), bundles - 64)
                : (copper > 0 ? new ItemStack(coin, copper) : ItemStack.f_41583_);
        return new MerchantOffer(bundleStack, rest, result, maxUses, 0, 0.0F);
    }

    private static Product findProduct(Item item) {
        for (Product product : PRODUCTS) if (product.item == item) return product;
        for (Product product : rareProducts()) if (product.item == item) return product;
        // Returns null for items in neither list, and price then falls back to its value-based
        // formula.
        return null;
    }

    private static void mergeGoods(List<ItemStack> goods, ItemStack candidate) {
        // m_41619_ stacks are ignored, so empty slots add no goods.
        if (candidate.m_41619_()) return;
        for (ItemStack existing : goods) {
            if (ItemStack.m_150942_(existing, candidate)) {
                // The candidate's m_41613_ is added onto the first existing stack that m_150942_
                // matches.
                existing.m_41769_(candidate.m_41613_());
                return;
            }
        }
        // A copy is stored, so growing it in later merges doesn't change the inventory's own
        // stack.
        goods.add(candidate.m_41777_());
    }

    private static int price(ItemStack stack, long seed) {
        Product product = findProduct(stack.m_41720_());
        if (product != null) return salePrice(product, seed);

        // Items without a Product are priced from their favorability value, clamped to 16 to 512.
        // The floors below can only raise that base.
        int base = Math.max(16, Math.min(512, NpcFavorabilityEconomy.baseUnitValue(stack)));
        if (stack.m_41720_() instanceof ArmorItem armor) {
            // Armor gets at least 24 plus 8 per point of m_40404_. A value of 3 gives a floor of
            // 48.
            base = Math.max(base, 24 + armor.m_40404_() * 8);
        }
        if (stack.m_150930_(Items.f_42740_) || stack.m_150930_(Items.f_42411_)) {
            base = Math.max(base, 48);
        }
        if (stack.m_150930_(Items.f_42717_) || stack.m_150930_(Items.f_42383_)) {
            base = Math.max(base, 56);
        }
        if (stack.m_150930_(Items.f_151051_)) base = Math.max(base, 10);
        if (stack.m_150930_(Items.f_150965_) || stack.m_150930_(Items.f_150966_)) {
            base = Math.max(base, 200);
        }
        if (List.of(Items.f_151000_, Items.f_151001_, Items.f_151002_,
            Items.f_151003_, Items.f_150977_, Items.f_150978_, Items.f_150979_,
            Items.f_150980_, Items.f_150996_).contains(stack.m_41720_())) {
            base = Math.max(base, 90);
        }
        if (stack.m_150930_(ModItems.COIN_STRING.get())) base = Math.max(base, 10);
        if (stack.m_150930_(ModItems.COIN_GUAN.get())) base = Math.max(base, 82);
        // The markup is 0 to base/4, so a base of 16 sells for 16 to 20 coppers.
        return base + priceRandom(stack.m_41720_(), seed).nextInt(Math.max(1, base / 4 + 1));
    }

    private static int salePrice(Product product, long seed) {
        // Same markup as the fallback price: a minimum of 8 gives 8 to 10 coppers.
        return product.minimumPrice + priceRandom(product.item, seed)
            .nextInt(Math.max(1, product.minimumPrice / 4 + 1));
    }

    private static int buyPrice(Demand demand, long seed) {
        // The buy side XORs the seed with its own constant, so one item's buy and sell prices come
        // from different draws.
        return demand.minimumCoins + priceRandom(demand.item, seed ^ 0x425559L)
            .nextInt(demand.maximumCoins - demand.minimumCoins + 1);
    }

    private static Random priceRandom(Item item, long seed) {
        // A new Random per call, seeded by the string form of the item's key from
        // BuiltInRegistries.f_257033_. Pricing one item therefore doesn't depend on which items
        // were priced before it.
        return new Random(seed ^ PRICE_SALT
            ^ BuiltInRegistries.f_257033_.m_7981_(item).toString().hashCode());
    }

    private static int exactCount(SimpleContainer inventory, ItemStack wanted) {
        int count = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack candidate = inventory.m_8020_(i);
            // Sums m_41613_ over all matching slots, so coins split across several slots add up
            // together.
            if (ItemStack.m_150942_(candidate, wanted)) count += candidate.m_41613_();
        }
        return count;
    }
}
