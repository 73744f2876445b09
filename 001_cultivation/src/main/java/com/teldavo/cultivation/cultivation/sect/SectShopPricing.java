/*
 * Prices an item stack for the sect shop in contribution points and converts the buy price into a
 * count of one spirit-stone denomination. quote is the entry point. basePrice tries type checks in
 * a fixed order (spirit stones, technique books, spell books, tiered weapons, storage bags,
 * pills), then a registry-path table, then rarity. quote then floors the buy price at 1, derives
 * the 60% sell price, and picks a stone through stoneFor and divideRoundUp. buyContribution and
 * sellContribution rerun quote on each call and multiply by a count with saturation.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 宗门商店定价：按物品种类、阶级或稀有度给出贡献点买入价，卖出价为买入价的
 * {@link #SELL_PERCENT}%，并折算成合适面额的灵石数量（向上取整）。
 *
 * <p>买入价来源依次为：灵石面值、功法/法术/武器/储物袋/丹药的阶级价、
 * 突破类素材的特定价，最后按稀有度（本模组物品价更高）。
 */
public final class SectShopPricing {

    /** 卖出价占买入价的百分比。 */
    public static final int SELL_PERCENT = 60;

    private SectShopPricing() {
    }

    /** 报价：买入/卖出贡献点、折算的灵石种类与数量、价格分类。 */
    public record Quote(int buyContribution, int sellContribution, Item spiritStone,
            int spiritStoneCount, String category) {
    }

    /** 计算报价；空物品返回全 0 报价，分类为 "empty"。 */
    public static Quote quote(ItemStack stack) {
        // A null stack, or one for which m_41619_ returns true, returns before any registry
        // lookup.
        if (stack == null || stack.m_41619_()) {
            return new Quote(0, 0, null, 0, "empty");
        }

        Item item = stack.m_41720_();
        Price price = basePrice(item);
        // Both floors of 1 keep priced items from being free: a 0-valued spirit stone still buys
        // for 1, and a buy price of 1 sells for 1, although 1·60/100 rounds down to 0.
        int buy = Math.max(1, price.contribution());
        int sell = Math.max(1, buy * SELL_PERCENT / 100);
        // For example, buy 50 sells for 30 and uses the 10-point stone with count ceil(50/10) = 5;
        // buy 1500 uses the 1000-point stone with count 2.
        StoneUnit stone = stoneFor(buy);
        return new Quote(buy, sell, stone.item(), divideRoundUp(buy, stone.value()),
                price.category());
    }

    /** count 件的总买入贡献点；负数按 0 计，溢出时封顶为 Integer.MAX_VALUE。 */
    public static int buyContribution(ItemStack stack, int count) {
        return saturatedMultiply(quote(stack).buyContribution(), count);
    }

    /** count 件的总卖出贡献点；负数按 0 计，溢出时封顶为 Integer.MAX_VALUE。 */
    public static int sellContribution(ItemStack stack, int count) {
        return saturatedMultiply(quote(stack).sellContribution(), count);
    }

    /** 是否为灵石物品。 */
    public static boolean isSpiritStone(Item item) {
        return item instanceof SpiritStoneItem;
    }

    /** 各阶灵石折合的贡献点；其他物品为 0。 */
    public static int spiritStoneValue(Item item) {
        // Only these four stones have a value; any other SpiritStoneItem gets 0 here, which quote
        // raises to 1.
        if (item == ModItems.LOW_SPIRIT_STONE.get()) {
            return 10;
        }
        if (item == ModItems.MID_SPIRIT_STONE.get()) {
            return 100;
        }
        if (item == ModItems.HIGH_SPIRIT_STONE.get()) {
            return 1000;
        }
        if (item == ModItems.SUPREME_SPIRIT_STONE.get()) {
            return 10_000;
        }
        return 0;
    }

    private static Price basePrice(Item item) {
        // Type checks run first, so an item matching one of them is never priced by the
        // special-path table or by rarity.
        if (item instanceof SpiritStoneItem) {
            return new Price(spiritStoneValue(item), "spirit_stone");
        }
        if (item instanceof TechniqueBookItem techniqueBook) {
            return new Price(tierPrice(techniqueBook.technique().tier(), 100, 1000, 10_000, 80_000, 320_000),
                    "technique");
        }
        if (item instanceof SpellBookItem spellBook) {
            return new Price(tierPrice(spellBook.spell().tier(), 50, 500, 5_000, 30_000, 160_000),
                    "spell");
        }
        if (item instanceof TieredWeapon weapon) {
            return new Price(tierPrice(weapon.tier(), 200, 1000, 5_000, 40_000, 160_000),
                    "weapon");
        }
        if (item instanceof StorageBagItem bag) {
            return new Price(tierPrice(bag.tier(), 80, 300, 2_000, 20_000, 120_000),
                    "storage_bag");
        }
        if (item instanceof PillItem pill) {
            // Pill tiers use their own ladder rather than tierPrice; for example, LOW pills cost
            // 50, where LOW technique books cost 100.
            int price = switch (pill.tier()) {
                case LOW -> 50;
                case MID -> 100;
                case HIGH -> 1000;
                case SUPREME -> 10_000;
                case IMMORTAL -> 80_000;
            };
            return new Price(price, "pill");
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // Special prices key on the registry path alone, whatever the namespace. An unregistered
        // item gets an empty path, matches no case and falls through to rarity.
        String path = id == null ? "" : id.m_135815_();
        Integer special = specialPrice(path);
        if (special != null) {
            return new Price(special, "breakthrough");
        }

        Rarity rarity = new ItemStack(item).m_41791_();
        // Items in the teldavo_cultivation namespace cost four times the rate for other items, for
        // example 120 versus 30 at RARE.
        boolean modItem = id != null && "teldavo_cultivation".equals(id.m_135827_());
        int value = switch (rarity) {
            case COMMON -> modItem ? 8 : 2;
            case UNCOMMON -> modItem ? 30 : 8;
            case RARE -> modItem ? 120 : 30;
            case EPIC -> modItem ? 480 : 120;
        };
        return new Price(value, modItem ? "cultivation_material" : "vanilla_material");
    }

    private static Integer specialPrice(String path) {
        return switch (path) {
            case "zhuji_dan" -> 30;
            case "foundation_secret" -> 100;
            case "blood_spirit_pill" -> 200;
            case "dao_foundation_fruit" -> 2_000;
            case "jiedan_pill" -> 300;
            case "all_creatures_true_blood" -> 1_000;
            case "blood_transformation_talisman" -> 500;
            case "blood_jiedan_pill" -> 3_000;
            case "earth_evil_qi" -> 4_000;
            case "heaven_clear_qi" -> 20_000;
            case "ningzhen_creation_fruit" -> 30_000;
            default -> null;
        };
    }

    private static int tierPrice(ItemTier tier, int low, int mid, int high, int supreme, int immortal) {
        // A missing tier is priced as LOW.
        if (tier == null) {
            return low;
        }
        return switch (tier) {
            case LOW -> low;
            case MID -> mid;
            case HIGH -> high;
            case SUPREME -> supreme;
            case IMMORTAL -> immortal;
        };
    }

    private static StoneUnit stoneFor(int contribution) {
        // Picks the largest denomination not above the price, which keeps the stone count small:
        // 9,999 uses ten 1000-point stones, while 10,000 uses one supreme stone.
        if (contribution >= 10_000) {
            return new StoneUnit(ModItems.SUPREME_SPIRIT_STONE.get(), 10_000);
        }
        if (contribution >= 1000) {
            return new StoneUnit(ModItems.HIGH_SPIRIT_STONE.get(), 1000);
        }
        if (contribution >= 100) {
            return new StoneUnit(ModItems.MID_SPIRIT_STONE.get(), 100);
        }
        return new StoneUnit(ModItems.LOW_SPIRIT_STONE.get(), 10);
    }

    private static int divideRoundUp(int value, int divisor) {
        // Rounds up so the stones cover the full price, and max(1, ...) keeps at least one stone.
        return Math.max(1, (value + divisor - 1) / divisor);
    }

    private static int saturatedMultiply(int value, int count) {
        // A negative price or count counts as 0. The long product avoids int overflow before
        // clamping: for example, 80,000 × 30,000 = 2.4 billion is capped at Integer.MAX_VALUE.
        long product = (long) Math.max(0, value) * (long) Math.max(0, count);
        return product >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) product;
    }

    private record Price(int contribution, String category) {
    }

    private record StoneUnit(Item item, int value) {
    }
}
