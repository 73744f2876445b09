/*
 * Prices an item stack for a sect stall as a buy price in contribution, a sell price, and an
 * equivalent count of one spirit-stone denomination. basePrice picks a base value and category
 * from the item's kind, from special registry names, or from its rarity. quote turns that value
 * into the buy price through NpcRefinementRules, derives the sell price, and chooses the stone
 * denomination. The count-based helpers multiply a quote with saturation.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.entity.npc.NpcRefinementRules;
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

/** Prices sect stall items in contribution and spirit stones. */
public final class SectShopPricing {
    /**
     * The stall buys items back at this percentage of its selling price, rounded down with a
     * minimum of 1.
     */
    public static final int SELL_PERCENT = 60;

    private SectShopPricing() {}

    public record Quote(int buyContribution, int sellContribution, Item spiritStone,
            int spiritStoneCount, String category) {
    }

    public static Quote quote(ItemStack stack) {
        // A null or empty stack gets an all-zero quote with no stone item and the category
        // "empty".
        if (stack == null || stack.m_41619_()) {
            return new Quote(0, 0, null, 0, "empty");
        }
        Item item = stack.m_41720_();
        Price base = basePrice(item);
        // The base is raised to at least 1 before NpcRefinementRules.price turns it into the buy
        // price for this particular stack.
        int buy = NpcRefinementRules.price(Math.max(1, base.contribution), stack);
        int sell = Math.max(1, buy * SELL_PERCENT / 100);
        // Lifespan pills never sell for more than the sell percentage of their fixed payout value.
        int lifespanValue = LifespanPillLootRules.payoutValue(item);
        if (lifespanValue > 0) sell = Math.max(1, Math.min(sell, lifespanValue * SELL_PERCENT / 100));
        StoneUnit unit = stoneFor(buy);
        // The stone count rounds up in the chosen denomination. For example, a buy price of 250
        // uses mid stones of value 100, so it costs 3 stones and sells for 150.
        return new Quote(buy, sell, unit.item, divideRoundUp(buy, unit.value), base.category);
    }

    public static int buyContribution(ItemStack stack, int count) {
        // The per-item quote is multiplied by count without overflow, and a negative count gives
        // 0.
        return saturatedMultiply(quote(stack).buyContribution(), count);
    }

    public static int sellContribution(ItemStack stack, int count) {
        return saturatedMultiply(quote(stack).sellContribution(), count);
    }

    public static boolean isSpiritStone(Item item) {
        return item instanceof SpiritStoneItem;
    }

    public static int spiritStoneValue(Item item) {
        // Each denomination is worth ten times the one below, and any non-stone item returns 0.
        if (item == ModItems.LOW_SPIRIT_STONE.get()) return 10;
        if (item == ModItems.MID_SPIRIT_STONE.get()) return 100;
        if (item == ModItems.HIGH_SPIRIT_STONE.get()) return 1000;
        if (item == ModItems.SUPREME_SPIRIT_STONE.get()) return 10000;
        return 0;
    }

    private static Price basePrice(Item item) {
        // Checks run in order. Lifespan pills must be caught before the generic PillItem branch so
        // that they use their sect contribution value. That branch casts them to TieredPill.
        if (item instanceof SpiritStoneItem) return new Price(spiritStoneValue(item), "spirit_stone");
        if (item instanceof TechniqueBookItem book) return new Price(tierPrice(book.technique().tier(),
                100, 1000, 10000, 80000, 320000), "technique");
        if (item instanceof SpellBookItem book) return new Price(tierPrice(book.spell().tier(),
                50, 500, 5000, 30000, 160000), "spell");
        if (item instanceof TieredWeapon weapon) return new Price(tierPrice(weapon.tier(),
                200, 1000, 5000, 40000, 160000), "weapon");
        if (item instanceof StorageBagItem bag) return new Price(tierPrice(bag.tier(),
                80, 300, 2000, 20000, 120000), "storage_bag");
        if (LifespanPillLootRules.isLifespanPill(item)) {
            return new Price(LifespanPillLootRules.sectContribution(((TieredPill) item).tier()), "pill");
        }
        if (item instanceof PillItem pill) return new Price(switch (pill.tier()) {
            case LOW -> 50;
            case MID -> 100;
            case HIGH -> 1000;
            case SUPREME -> 10000;
            case IMMORTAL -> 80000;
        }, "pill");

        // Items matching no type fall back to their registry path. A special name wins over rarity
        // pricing.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        String path = key == null ? "" : key.m_135815_();
        Integer special = specialPrice(path);
        if (special != null) return new Price(special, "breakthrough");
        Rarity rarity = new ItemStack(item).m_41791_();
        // Items from the mod's own namespace are priced above vanilla items of the same rarity.
        // For example, a common one is 8 instead of 2.
        boolean mod = key != null && "teldavo_cultivation".equals(key.m_135827_());
        int value = switch (rarity) {
            case COMMON -> mod ? 8 : 2;
            case UNCOMMON -> mod ? 30 : 8;
            case RARE -> mod ? 120 : 30;
            case EPIC -> mod ? 480 : 120;
        };
        return new Price(value, mod ? "cultivation_material" : "vanilla_material");
    }

    private static Integer specialPrice(String path) {
        // Every path starting with this prefix costs 1000 before the exact-name table is
        // consulted. A null result means no special price.
        if (path.startsWith("rune_insight_")) return 1000;
        return switch (path) {
            case "zhuji_dan" -> 30;
            case "foundation_secret" -> 100;
            case "blood_spirit_pill" -> 200;
            case "dao_foundation_fruit" -> 2000;
            case "jiedan_pill" -> 300;
            case "all_creatures_true_blood" -> 1000;
            case "blood_transformation_talisman" -> 500;
            case "blood_jiedan_pill" -> 3000;
            case "earth_evil_qi" -> 4000;
            case "heaven_clear_qi" -> 20000;
            case "ningzhen_creation_fruit" -> 30000;
            default -> null;
        };
    }

    private static int tierPrice(ItemTier tier, int low, int mid, int high, int supreme, int immortal) {
        // A null tier is priced as the lowest tier.
        if (tier == null) return low;
        return switch (tier) {
            case LOW -> low;
            case MID -> mid;
            case HIGH -> high;
            case SUPREME -> supreme;
            case IMMORTAL -> immortal;
        };
    }

    private static StoneUnit stoneFor(int contribution) {
        // The largest denomination whose value does not exceed the buy price is chosen, with low
        // stones below 100.
        if (contribution >= 10000) return new StoneUnit(ModItems.SUPREME_SPIRIT_STONE.get(), 10000);
        if (contribution >= 1000) return new StoneUnit(ModItems.HIGH_SPIRIT_STONE.get(), 1000);
        if (contribution >= 100) return new StoneUnit(ModItems.MID_SPIRIT_STONE.get(), 100);
        return new StoneUnit(ModItems.LOW_SPIRIT_STONE.get(), 10);
    }

    private static int divideRoundUp(int value, int divisor) {
        // This is ceiling division with a floor of one stone.
        return Math.max(1, (value + divisor - 1) / divisor);
    }

    private static int saturatedMultiply(int value, int count) {
        long result = (long) Math.max(0, value) * Math.max(0, count);
        // The product is computed in long and capped at Integer.MAX_VALUE, with negative inputs
        // treated as zero.
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private record Price(int contribution, String category) {
    }

    private record StoneUnit(Item item, int value) {
    }
}
