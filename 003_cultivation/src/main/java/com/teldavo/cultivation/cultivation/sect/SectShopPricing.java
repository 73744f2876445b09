/*
 * Turns an item stack into a repeatable shop quote: a contribution buy price, a sell-back price,
 * and the spirit stone type and count that cover the buy price. basePrice sorts the item into a
 * category by item type, by a table of registry names or by rarity. quote then applies a floor of
 * 1, the sell percentage and the lifespan-pill cap, and stoneFor with divideRoundUp turns the buy
 * price into stones. The count-based helpers multiply a single-item quote and saturate instead of
 * overflowing.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.loot.LifespanPillLootRules;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.ForgeRegistries;

/** Deterministic contribution and spirit stone prices for the sect shop. */
public final class SectShopPricing {
    /** Percentage of the buy price paid out when selling back. */
    public static final int SELL_PERCENT = 60;

    private SectShopPricing() {}

    public record Quote(int buyContribution, int sellContribution,
                        Item spiritStone, int spiritStoneCount, String category) {}

    public static Quote quote(ItemStack sample) {
        // Null or empty stacks get an all-zero quote with a null stone item, so callers cannot
        // assume spiritStone is non-null.
        if (sample == null || sample.m_41619_()) return new Quote(0, 0, null, 0, "empty");
        Item item = sample.m_41720_();
        Price base = basePrice(item);
        int buy = Math.max(1, base.contribution);
        // Integer percentage rounds down, with a floor of 1. A buy price of 50 sells for 30, while
        // a buy price of 1 computes 0 and is raised to 1.
        int sell = Math.max(1, buy * SELL_PERCENT / 100);
        int lifespan = LifespanPillLootRules.payoutValue(item);
        // Lifespan pills sell for at most 60 percent of their loot payout value, even when their
        // buy price is higher.
        if (lifespan > 0) sell = Math.max(1, Math.min(sell, lifespan * SELL_PERCENT / 100));
        StoneUnit unit = stoneFor(buy);
        // The stone count rounds up: a buy price of 2_500 uses high stones worth 1_000 each and
        // needs 3 of them.
        return new Quote(buy, sell, unit.item, divideRoundUp(buy, unit.value), base.category);
    }

    /** Buyer price for count items, saturating at Integer.MAX_VALUE. */
    public static int buyContribution(ItemStack sample, int count) {
        return saturatedMultiply(quote(sample).buyContribution(), count);
    }

    /** Seller payout for count items, saturating at Integer.MAX_VALUE. */
    public static int sellContribution(ItemStack sample, int count) {
        return saturatedMultiply(quote(sample).sellContribution(), count);
    }

    public static boolean isSpiritStone(Item item) {
        return item instanceof SpiritStoneItem;
    }

    public static int spiritStoneValue(Item item) {
        if (item == ModItems.LOW_SPIRIT_STONE.get()) return 10;
        if (item == ModItems.MID_SPIRIT_STONE.get()) return 100;
        if (item == ModItems.HIGH_SPIRIT_STONE.get()) return 1000;
        if (item == ModItems.SUPREME_SPIRIT_STONE.get()) return 10000;
        // Any other item, including a SpiritStoneItem not listed here, is worth 0, which quote
        // raises to a buy price of 1.
        return 0;
    }

    private static Price basePrice(Item item) {
        if (item instanceof SpiritStoneItem) {
            int value = spiritStoneValue(item);
            return new Price(value, "spirit_stone");
        }
        if (item instanceof TechniqueBookItem book) {
            return new Price(tierPrice(book.technique().tier(), 100, 1_000, 10_000,
                    80_000, 320_000), "technique");
        }
        if (item instanceof SpellBookItem book) {
            return new Price(tierPrice(book.spell().tier(), 50, 500, 5_000,
                    30_000, 160_000), "spell");
        }
        if (item instanceof TieredWeapon weapon) {
            return new Price(tierPrice(weapon.tier(), 200, 1_000, 5_000,
                    40_000, 160_000), "weapon");
        }
        if (item instanceof StorageBagItem bag) {
            return new Price(tierPrice(bag.tier(), 80, 300, 2_000,
                    20_000, 120_000), "storage_bag");
        }
        // This is checked before the general PillItem case, so an item matching both is priced
        // from the lifespan contribution table.
        if (LifespanPillLootRules.isLifespanPill(item)) {
            int value = LifespanPillLootRules.sectContribution(((TieredPill) item).tier());
            return new Price(value, "pill");
        }
        if (item instanceof PillItem pill) {
            int value = switch (pill.tier()) {
                case LOW -> 50;
                case MID -> 100;
                case HIGH -> 1_000;
                case SUPREME -> 10_000;
                case IMMORTAL -> 80_000;
            };
            return new Price(value, "pill");
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // An item with no registry key gets an empty path. That path matches no special price and
        // falls through to vanilla material pricing.
        String path = id == null ? "" : id.m_135815_();
        Integer special = specialPrice(path);
        if (special != null) return new Price(special, "breakthrough");

        // Everything else is priced as material by rarity and whether it comes from this mod.
        ItemStack prototype = new ItemStack(item);
        Rarity rarity = prototype.m_41791_();
        // Only the teldavo_cultivation namespace counts as this mod's. A rare item from it costs
        // 120, and a rare item from elsewhere costs 30.
        boolean mine = id != null && "teldavo_cultivation".equals(id.m_135827_());
        int value = switch (rarity) {
            case COMMON -> mine ? 8 : 2;
            case UNCOMMON -> mine ? 30 : 8;
            case RARE -> mine ? 120 : 30;
            case EPIC -> mine ? 480 : 120;
        };
        return new Price(value, mine ? "cultivation_material" : "vanilla_material");
    }

    private static Integer specialPrice(String path) {
        // The prefix rule runs before the exact-name table, so every rune_insight_ item costs
        // 1_000. A null return means the item has no special price.
        if (path.startsWith("rune_insight_")) return 1_000;
        return switch (path) {
            case "zhuji_dan" -> 30;
            case "jiedan_pill" -> 300;
            case "foundation_secret" -> 100;
            case "blood_spirit_pill" -> 200;
            case "blood_transformation_talisman" -> 500;
            case "blood_jiedan_pill" -> 3_000;
            case "earth_evil_qi" -> 4_000;
            case "ningzhen_creation_fruit" -> 30_000;
            case "all_creatures_true_blood" -> 1_000;
            case "dao_foundation_fruit" -> 2_000;
            case "heaven_clear_qi" -> 20_000;
            default -> null;
        };
    }

    private static int tierPrice(ItemTier tier, int low, int mid, int high, int supreme, int immortal) {
        // Items without a tier are priced as the lowest tier.
        if (tier == null) return low;
        return switch (tier) {
            case LOW -> low;
            case MID -> mid;
            case HIGH -> high;
            case SUPREME -> supreme;
            case IMMORTAL -> immortal;
        };
    }

    /**
     * Picks the largest stone whose value does not exceed the contribution. Exactly 10_000 already
     * uses supreme stones, and anything under 100 uses low stones.
     */
    private static StoneUnit stoneFor(int contribution) {
        if (contribution >= 10_000) return new StoneUnit(ModItems.SUPREME_SPIRIT_STONE.get(), 10_000);
        if (contribution >= 1_000) return new StoneUnit(ModItems.HIGH_SPIRIT_STONE.get(), 1_000);
        if (contribution >= 100) return new StoneUnit(ModItems.MID_SPIRIT_STONE.get(), 100);
        return new StoneUnit(ModItems.LOW_SPIRIT_STONE.get(), 10);
    }

    private static int divideRoundUp(int numerator, int denominator) {
        // Ceiling division with a minimum of 1: 250 over 100 gives 349 / 100 = 3, and 8 over 10
        // gives 1.
        return Math.max(1, (numerator + denominator - 1) / denominator);
    }

    private static int saturatedMultiply(int left, int right) {
        // Negative prices or counts are clamped to 0 before multiplying in long. For example,
        // 320_000 times 10_000 exceeds the int range, so the result is Integer.MAX_VALUE.
        long product = (long) Math.max(0, left) * Math.max(0, right);
        return product >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) product;
    }

    /**
     * Holds the raw contribution before quote applies its floor of 1, plus the category label
     * passed through to Quote.
     */
    private record Price(int contribution, String category) {}

    private record StoneUnit(Item item, int value) {}
}
