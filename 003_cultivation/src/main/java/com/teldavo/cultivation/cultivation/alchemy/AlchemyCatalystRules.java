/*
 * Supplies the alchemy version of CraftingCatalystRules through the single INSTANCE, deciding
 * which stacks count as catalysts and how much tier-up chance each adds. Demon cores take the
 * bonus of their own realm via DemonMaterialDropRules, while the four specialty items share one
 * fixed equivalent realm. Bonuses come from a realm-indexed percent table divided by 100;
 * toPermille and percentText turn a chance into display text capped at MAX_TIER_UP_CHANCE.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import com.teldavo.cultivation.cultivation.CraftingCatalystRules;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 炼丹催化材料规则：妖丹、凤凰火晶、深渊珠、鲛珠、玉琳心玉可提升丹药品阶概率；
 * 数值按境界以整数百分比给出。
 */
public final class AlchemyCatalystRules implements CraftingCatalystRules {
    public static final AlchemyCatalystRules INSTANCE = new AlchemyCatalystRules();

    /** 品阶提升概率的上限。 */
    public static final double MAX_TIER_UP_CHANCE = 0.75D;

    /** 按 Realm 序号索引的品阶提升百分比；越界为 0。 */
    private static final int[] TIER_UP_PERCENT_BY_REALM = {0, 3, 5, 7, 9, 12, 15, 18, 22, 26, 30, 0};

    private AlchemyCatalystRules() {}

    /** 凤凰火晶按元婴境界计算加成。 */
    public static final Realm PHOENIX_FLAME_CRYSTAL_EQUIVALENT_REALM = Realm.NASCENT_SOUL;
    /** 其余特产材料与凤凰火晶同档。 */
    public static final Realm ABYSS_PEARL_EQUIVALENT_REALM = PHOENIX_FLAME_CRYSTAL_EQUIVALENT_REALM;
    /**
     * Pointing at the phoenix constant keeps all four specialty items on one tier if that realm is
     * changed.
     */
    public static final Realm JIAO_PEARL_EQUIVALENT_REALM = PHOENIX_FLAME_CRYSTAL_EQUIVALENT_REALM;
    public static final Realm YULIN_HEART_JADE_EQUIVALENT_REALM = PHOENIX_FLAME_CRYSTAL_EQUIVALENT_REALM;

    public static boolean isPhoenixFlameCrystal(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_150930_(ModItems.PHOENIX_FLAME_CRYSTAL.get());
    }

    public static boolean isAbyssPearl(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_150930_(ModItems.ABYSS_PEARL.get());
    }

    public static boolean isJiaoPearl(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_150930_(ModItems.JIAO_PEARL.get());
    }

    public static boolean isYulinHeartJade(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_150930_(ModItems.YULIN_HEART_JADE.get());
    }

    @Override
    public boolean isCatalyst(ItemStack stack) {
        // Null and empty stacks are never catalysts; demon cores are matched by item alone.
        return stack != null && !stack.m_41619_()
                && (DemonMaterialDropRules.isDemonCore(stack.m_41720_())
                || isPhoenixFlameCrystal(stack) || isAbyssPearl(stack)
                || isJiaoPearl(stack) || isYulinHeartJade(stack));
    }

    @Override
    public double tierUpBonus(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0.0D;
        // Specialty items are checked before the demon-core lookup, and a stack matching none
        // returns 0 through the empty Optional.
        if (isPhoenixFlameCrystal(stack)) {
            return tierUpBonusForRealm(PHOENIX_FLAME_CRYSTAL_EQUIVALENT_REALM);
        }
        if (isAbyssPearl(stack)) return tierUpBonusForRealm(ABYSS_PEARL_EQUIVALENT_REALM);
        if (isJiaoPearl(stack)) return tierUpBonusForRealm(JIAO_PEARL_EQUIVALENT_REALM);
        if (isYulinHeartJade(stack)) return tierUpBonusForRealm(YULIN_HEART_JADE_EQUIVALENT_REALM);
        Optional<Realm> realm = DemonMaterialDropRules.demonCoreRealm(stack.m_41720_());
        return realm.map(AlchemyCatalystRules::tierUpBonusForRealm).orElse(0.0D);
    }

    @Override
    public double maxTierUpChance() {
        return MAX_TIER_UP_CHANCE;
    }

    /** 按境界返回整数百分比；null 或越界为 0。 */
    public static int tierUpPercentForRealm(Realm realm) {
        if (realm == null) return 0;
        int ordinal = realm.ordinal();
        // The table has twelve slots whose first and last are 0, and any ordinal past them also
        // gives 0 instead of throwing.
        return ordinal >= 0 && ordinal < TIER_UP_PERCENT_BY_REALM.length
                ? TIER_UP_PERCENT_BY_REALM[ordinal] : 0;
    }

    public static double tierUpBonusForRealm(Realm realm) {
        // Example: a table value of 12 gives 0.12.
        return tierUpPercentForRealm(realm) / 100.0D;
    }

    /** 以百分比展示的千分率，保留一位小数（如 7.5）。 */
    public static String percentText(int permille) {
        int safe = Math.max(0, permille);
        // Example: 123 gives "12.3", 120 gives "12", and negative input shows as "0".
        int whole = safe / 10;
        int tenth = safe % 10;
        return tenth == 0 ? Integer.toString(whole) : whole + "." + tenth;
    }

    /** 概率转千分率，钳制到上限；非有限值为 0。 */
    public static int toPermille(double chance) {
        if (!Double.isFinite(chance)) return 0;
        // Example: 0.3 gives 300, 0.9 is capped to 750, and 0.0449 rounds to 45.
        double clamped = Math.max(0.0D, Math.min(MAX_TIER_UP_CHANCE, chance));
        return (int) Math.round(clamped * 1000.0D);
    }
}
