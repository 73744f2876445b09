/*
 * Checks armor set bonuses at runtime by putting artifact armor on a fake server player and
 * comparing the results with the numbers from ArmorSetBonusScaling. The equip helpers look up each
 * piece by family name and tier and fill slots on a shared wearer. EquipmentSetService then
 * reports the piece count and lowest tier, which drive the bonus threshold, outgoing fire damage
 * and tooltip arguments. Each test that equips the wearer clears it in a finally block, so the
 * next test in the batch starts with empty slots. Tooltip checks rebuild the expected arguments
 * locally from the same stats records, formatted through EquipmentStatTooltips, and compare them
 * with SetBonusTooltip.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime tests for the armor set bonuses. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SetBonusM5GameTests {
    /**
     * All three tests share this batch name and run in the named structure template as their
     * arena.
     */
    private static final String BATCH = "setBonusM5Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for the float damage comparisons in close(), so that 20 times a scaled factor can
     * match the service result despite rounding.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * Sets walked by the threshold test. Each entry also needs a case in families() and
     * profileStrength(), or those switches throw IllegalArgumentException.
     */
    private static final List<EquipmentSet> ARMOR_SETS = List.of(
            EquipmentSet.ORIGIN_RETURNING,
            EquipmentSet.FOUR_SYMBOLS,
            EquipmentSet.LIHUO,
            EquipmentSet.TAIXUAN,
            EquipmentSet.CANGMING,
            EquipmentSet.SHIHUN,
            EquipmentSet.TAISU,
            EquipmentSet.XUESHA,
            EquipmentSet.MAOSHAN);

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private SetBonusM5GameTests() {}

    /** Exercises the authoritative 1/2/3/4-piece activation boundary for every set in ARMOR_SETS. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void everyArmorSetActivatesIncreasingOneThroughFourPieceProfiles(GameTestHelper helper) {
        // Each test builds its fake player with its own name and UUID low bits, which keeps the
        // wearers of tests in the same batch apart.
        ServerPlayer wearer = player(helper.m_177100_(), "M5Thresholds", 17665L);
        try {
            for (EquipmentSet set : ARMOR_SETS) {
                // Starts at zero so that the two-piece profile must score above the one-piece
                // profile, which is itself required to be exactly zero.
                double previousStrength = 0.0D;
                for (int pieces = 1; pieces <= 4; pieces++) {
                    // equip() clears the armor first, so each pass wears exactly the first pieces
                    // families of the set. For example, pieces = 2 equips the cap and the robe
                    // only.
                    equip(wearer, set, ItemTier.MID, pieces);
                    EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(wearer, set);
                    // One piece maps to threshold 0 (no bonus), while 2, 3 and 4 pieces map to
                    // themselves. For example, 3 pieces gives 3.
                    int expectedThreshold = pieces == 1 ? 0 : pieces;
                    double strength = profileStrength(set, ItemTier.MID, pieces);
                    // Every piece is MID here, so the lowest tier must come back as MID. The count
                    // must match exactly what equip() placed.
                    helper.m_246336_(loadout.pieceCount() == pieces
                            && loadout.lowestTier() == ItemTier.MID
                            && ArmorSetBonusScaling.activeThreshold(loadout.pieceCount()) == expectedThreshold,
                            set.id() + " must resolve the exact " + pieces + "-piece M5 threshold");
                    // The strength score is a single number from profileStrength() and only needs
                    // to rise strictly from one threshold to the next, never to match a game
                    // value.
                    if (pieces == 1) {
                        helper.m_246336_(strength == 0.0D,
                                set.id() + " one-piece profile must stay inactive");
                    } else {
                        helper.m_246336_(strength > previousStrength,
                                set.id() + " " + pieces + "-piece profile must improve on the prior threshold");
                    }
                    previousStrength = strength;
                }
            }
            // Success is reported only after every set and piece count has passed its assertions.
            helper.m_177412_();
        } finally {
            // Runs even when an assertion fails, so the shared wearer never carries armor into
            // another test.
            clear(wearer);
        }
    }

    /** Mixing tiers resolves one active bonus from the lowest worn piece; legacy four-symbols never contributes. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void mixedArmorUsesMinimumTierAndLegacyFourSymbolsNeverContribute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "M5MinimumTier", 17666L);
        // The zombie is only built here to serve as the damage target and is discarded in the
        // finally block.
        Zombie target = new Zombie(level);
        try {
            // Tiers pair by index with the Lihuo family order: cap LOW, robe MID, leggings HIGH,
            // boots IMMORTAL. The resolved tier must therefore be LOW.
            equipTiers(wearer, EquipmentSet.LIHUO,
                    List.of(ItemTier.LOW, ItemTier.MID, ItemTier.HIGH, ItemTier.IMMORTAL));
            EquipmentSetService.SetLoadout lowLoadout = EquipmentSetService.setLoadout(wearer, EquipmentSet.LIHUO);
            // Outgoing damage of 20 must scale by the 4-piece LOW fire damage percent. For
            // example, a 25 percent stat gives 20 × 1.25 = 25.0.
            float lowActual = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, target, level.m_269111_().m_269549_(), 20.0F);
            float lowExpected = scaledUp(20.0F, ArmorSetBonusScaling.lihuo(ItemTier.LOW, 4).fireDamagePercent());
            helper.m_246336_(lowLoadout.pieceCount() == 4
                    && lowLoadout.lowestTier() == ItemTier.LOW
                    && close(lowActual, lowExpected),
                    "Mixed Lihuo runtime must use the single lowest worn tier");

            // Only the LOW cap is raised to MID, with SUPREME, HIGH and IMMORTAL elsewhere. The
            // lowest tier becomes MID, so the damage must now exceed the LOW result.
            equipTiers(wearer, EquipmentSet.LIHUO,
                    List.of(ItemTier.MID, ItemTier.SUPREME, ItemTier.HIGH, ItemTier.IMMORTAL));
            EquipmentSetService.SetLoadout midLoadout = EquipmentSetService.setLoadout(wearer, EquipmentSet.LIHUO);
            float midActual = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, target, level.m_269111_().m_269549_(), 20.0F);
            float midExpected = scaledUp(20.0F, ArmorSetBonusScaling.lihuo(ItemTier.MID, 4).fireDamagePercent());
            helper.m_246336_(midLoadout.lowestTier() == ItemTier.MID
                            && close(midActual, midExpected)
                            && midActual > lowActual,
                    "Replacing the lowest piece must predictably raise the resolved tier");

            // Only the leggings come from a tiered family. The helmet, chest, boots and blade are
            // plain registry items, and the expected count of 1 at MID shows they must neither
            // count toward the set nor lower its tier.
            clear(wearer);
            equipFamily(wearer, "white_tiger_leggings", ItemTier.MID);
            wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.WHITE_TIGER_HELMET.get()));
            wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.VERMILION_BIRD_ARMOR.get()));
            wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.BLACK_TORTOISE_BOOTS.get()));
            wearer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
            EquipmentSetService.SetLoadout legacyLoadout = EquipmentSetService.setLoadout(
                    wearer, EquipmentSet.FOUR_SYMBOLS);
            helper.m_246336_(legacyLoadout.pieceCount() == 1
                            && legacyLoadout.lowestTier() == ItemTier.MID
                            && ArmorSetBonusScaling.activeThreshold(legacyLoadout.pieceCount()) == 0,
                    "Retired Four-Symbols armor and blade must not count or alter minimum tier");

            // Three formal IMMORTAL pieces plus the plain boots and blade must give exactly 3
            // pieces at IMMORTAL, reaching the three-piece threshold.
            clear(wearer);
            equipFamily(wearer, "azure_dragon_helm", ItemTier.IMMORTAL);
            equipFamily(wearer, "black_tortoise_armor", ItemTier.IMMORTAL);
            equipFamily(wearer, "white_tiger_leggings", ItemTier.IMMORTAL);
            wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.BLACK_TORTOISE_BOOTS.get()));
            wearer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
            EquipmentSetService.SetLoadout threeFormal = EquipmentSetService.setLoadout(
                    wearer, EquipmentSet.FOUR_SYMBOLS);
            helper.m_246336_(threeFormal.pieceCount() == 3
                            && threeFormal.lowestTier() == ItemTier.IMMORTAL
                            && ArmorSetBonusScaling.activeThreshold(threeFormal.pieceCount()) == 3,
                    "Legacy low-tier identities must neither complete nor lower three formal Immortal Four-Symbols pieces");
            helper.m_177412_();
        } finally {
            // Cleanup order does not matter for the assertions; both steps run even if a check
            // above failed.
            target.m_146870_();
            clear(wearer);
        }
    }

    /** The tooltip rows carry the same stat arguments as the production tooltip helper. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void concreteTooltipArgumentsShareTheProductionStatsAuthority(GameTestHelper helper) {
        // Lihuo is checked at every tier for 2 to 4 pieces with morality 0, so its key and
        // arguments are covered across the whole tier range.
        for (ItemTier tier : ItemTier.values()) {
            for (int pieces = 2; pieces <= 4; pieces++) {
                assertTooltip(helper, EquipmentSet.LIHUO, tier, pieces, 0, lihuoArguments(tier, pieces));
            }
        }
        // Origin and Maoshan are checked only at the two ends, LOW and IMMORTAL. Maoshan is given
        // a positive morality of 375.
        for (ItemTier tier : List.of(ItemTier.LOW, ItemTier.IMMORTAL)) {
            for (int pieces = 2; pieces <= 4; pieces++) {
                assertTooltip(helper, EquipmentSet.ORIGIN_RETURNING, tier, pieces, 0,
                        originArguments(tier, pieces));
                assertTooltip(helper, EquipmentSet.MAOSHAN, tier, pieces, 375,
                        maoshanArguments(tier, pieces));
            }
        }
        // At IMMORTAL with 4 pieces and morality -250, the arguments must be the full potential
        // "24", the live value "12" and the raw morality itself.
        Object[] halfEvil = SetBonusTooltip.bonusArguments(EquipmentSet.XUESHA, ItemTier.IMMORTAL, 4, -250);
        helper.m_246336_("24".equals(halfEvil[0]) && "12".equals(halfEvil[1]) && Integer.valueOf(-250).equals(halfEvil[2]),
                "Xuesha tooltip must show the full-evil potential beside the live half-depth value");
        // With positive morality 300, the live Xuesha bonus argument must be the string "0" rather
        // than being left out.
        Object[] righteous = SetBonusTooltip.bonusArguments(EquipmentSet.XUESHA, ItemTier.IMMORTAL, 4, 300);
        helper.m_246336_("0".equals(righteous[1]), "Xuesha tooltip must show a concrete zero bonus at positive morality");
        // Builds the actual hover text of a HIGH Lihuo cap with the default tooltip flag. Its
        // three-piece row must carry the same arguments that bonusArguments() produces at morality
        // 0.
        Item highLihuo = ModItems.ARTIFACT_ITEM_FAMILIES.get("lihuo_cap").get(ItemTier.HIGH).get();
        List<Component> actualTooltip = new ArrayList<>();
        highLihuo.m_7373_(new ItemStack(highLihuo), helper.m_177100_(), actualTooltip, TooltipFlag.Default.f_256752_);
        TranslatableContents actualThree = findTranslatable(actualTooltip,
                "set.teldavo_cultivation.lihuo.bonus3");
        helper.m_246336_(actualThree != null && Arrays.deepEquals(
                        actualThree.m_237523_(), SetBonusTooltip.bonusArguments(EquipmentSet.LIHUO, ItemTier.HIGH, 3, 0)),
                "The real SetArmorItem tooltip pipeline must carry the shared High-tier args");
        helper.m_177412_();
    }

    /**
     * Returns the first line whose contents are translatable with the given key, or null when none
     * match. A null result makes the caller's assertion fail through its null check.
     */
    private static TranslatableContents findTranslatable(List<Component> lines, String key) {
        for (Component line : lines) {
            if (line.m_214077_() instanceof TranslatableContents translated && key.equals(translated.m_237508_())) {
                return translated;
            }
        }
        return null;
    }

    /**
     * Enforces a three-way match: the key follows "set.teldavo_cultivation.<id>.bonus<pieces>"
     * (for example lihuo.bonus3), the line's arguments equal bonusArguments(), and those equal the
     * locally rebuilt expectation.
     */
    private static void assertTooltip(GameTestHelper helper, EquipmentSet set, ItemTier tier, int pieces,
            int morality, Object[] expectedArgs) {
        Component line = SetBonusTooltip.bonusLine(set, tier, pieces, morality);
        helper.m_246336_(line.m_214077_() instanceof TranslatableContents, set.id() + " tooltip row must remain translatable");
        TranslatableContents translated = (TranslatableContents) line.m_214077_();
        String expectedKey = "set.teldavo_cultivation." + set.id() + ".bonus" + pieces;
        Object[] serviceArgs = SetBonusTooltip.bonusArguments(set, tier, pieces, morality);
        helper.m_246336_(expectedKey.equals(translated.m_237508_())
                        && Arrays.deepEquals(translated.m_237523_(), serviceArgs)
                        && Arrays.deepEquals(serviceArgs, expectedArgs),
                set.id() + "/" + tier.id() + "/" + pieces + " tooltip raw args must equal production stats: "
                        + Arrays.toString(serviceArgs) + " != " + Arrays.toString(expectedArgs));
    }

    /**
     * Two and three pieces show only the recovery percent. Four pieces show the ward restore
     * percent plus the ward cooldown converted from ticks to seconds.
     */
    private static Object[] originArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.OriginStats stats = ArmorSetBonusScaling.origin(tier, pieces);
        return pieces < 4
                ? new Object[] {EquipmentStatTooltips.compact(stats.recoveryPercent())}
                : new Object[] {EquipmentStatTooltips.compact(stats.wardRestorePercent()),
                        EquipmentStatTooltips.seconds(stats.wardCooldownTicks())};
    }

    /**
     * The arguments change per threshold: 2 pieces show fire cost, 3 pieces show fire damage with
     * ignite time, and 4 pieces show fire resistance with ignite time.
     */
    private static Object[] lihuoArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(tier, pieces);
        if (pieces == 2) {
            return new Object[] {EquipmentStatTooltips.compact(stats.fireCostPercent())};
        }
        if (pieces == 3) {
            return new Object[] {EquipmentStatTooltips.compact(stats.fireDamagePercent()),
                    EquipmentStatTooltips.seconds(stats.igniteTicks())};
        }
        return new Object[] {EquipmentStatTooltips.compact(stats.fireResistPercent()),
                EquipmentStatTooltips.seconds(stats.igniteTicks())};
    }

    /**
     * Two pieces show qi regen, three pieces show lightning cost, and four pieces show lightning
     * and monster percents.
     */
    private static Object[] maoshanArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(tier, pieces);
        if (pieces == 2) {
            return new Object[] {EquipmentStatTooltips.compact(stats.qiRegenPercent())};
        }
        if (pieces == 3) {
            return new Object[] {EquipmentStatTooltips.compact(stats.lightningCostPercent())};
        }
        return new Object[] {EquipmentStatTooltips.compact(stats.lightningPercent()),
                EquipmentStatTooltips.compact(stats.monsterPercent())};
    }

    /**
     * Collapses a set's stats record into one comparable number by summing its numeric fields.
     * Boolean perks add a fixed 10 and a nonzero cooldown adds 1, so gaining a perk always raises
     * the score.
     */
    private static double profileStrength(EquipmentSet set, ItemTier tier, int pieces) {
        return switch (set) {
            case ORIGIN_RETURNING -> {
                ArmorSetBonusScaling.OriginStats stats = ArmorSetBonusScaling.origin(tier, pieces);
                yield stats.recoveryPercent()
                        + (stats.purgesDecay() ? 10.0D : 0.0D)
                        + stats.wardRestorePercent()
                        + (stats.wardCooldownTicks() > 0 ? 1.0D : 0.0D);
            }
            case FOUR_SYMBOLS -> {
                ArmorSetBonusScaling.FourSymbolsStats stats = ArmorSetBonusScaling.fourSymbols(tier, pieces);
                // Critical damage is counted only above 100, and all tick and strength fields add
                // directly.
                yield stats.criticalChancePercent() + stats.criticalDamagePercent() - 100.0D
                        + stats.guardTicks()
                        + (stats.lethalCooldownTicks() > 0 ? 1.0D : 0.0D)
                        + stats.secondaryDamage()
                        + stats.knockbackStrength()
                        + stats.slowTicks()
                        + stats.bleedTicks()
                        + stats.burnTicks();
            }
            case LIHUO -> {
                ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(tier, pieces);
                yield stats.fireCostPercent() + stats.fireDamagePercent()
                        + stats.igniteTicks() + stats.fireResistPercent();
            }
            case TAIXUAN -> {
                ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(tier, pieces);
                yield stats.spellDamagePercent() + stats.spellCostPercent() + stats.qiVampPercent();
            }
            case CANGMING -> {
                ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(tier, pieces);
                yield stats.fireReductionPercent() + stats.projectileReductionPercent()
                        + stats.attackerSlowTicks() + stats.healthRegenPercent()
                        + (stats.waterBreathing() ? 10.0D : 0.0D);
            }
            case SHIHUN -> {
                ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(tier, pieces);
                yield stats.lifeStealPercent() + stats.killRestorePercent()
                        + stats.executeDamagePercent();
            }
            case TAISU -> {
                ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(tier, pieces);
                yield stats.spellReductionPercent()
                        + (stats.cleansesHarmfulEffect() ? 10.0D : 0.0D)
                        + stats.healingBonusPercent();
            }
            case XUESHA -> {
                // Xuesha stats depend on morality and are scored at -500, so the evil-scaled
                // fields take part in the ordering.
                ArmorSetBonusScaling.XueshaStats stats = ArmorSetBonusScaling.xuesha(tier, pieces, -500);
                yield stats.damagePercent() + stats.evilReductionPercent()
                        + stats.evilDamagePercent();
            }
            case MAOSHAN -> {
                ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(tier, pieces);
                yield stats.qiRegenPercent() + stats.lightningCostPercent()
                        + stats.lightningPercent() + stats.monsterPercent();
            }
            default -> throw new IllegalArgumentException("not an M5 armor set: " + set);
        };
    }

    /**
     * The post-increment check stops after pieces families. For pieces = 2: equipped 0 equips,
     * equipped 1 equips, and 2 >= 2 breaks.
     */
    private static void equip(LivingEntity owner, EquipmentSet set, ItemTier tier, int pieces) {
        clearArmor(owner);
        int equipped = 0;
        for (String family : families(set)) {
            if (equipped++ >= pieces) {
                break;
            }
            equipFamily(owner, family, tier);
        }
    }

    /**
     * Exactly one tier per family is required. A size mismatch throws before any armor is cleared.
     */
    private static void equipTiers(LivingEntity owner, EquipmentSet set, List<ItemTier> tiers) {
        List<String> families = families(set);
        if (tiers.size() != families.size()) {
            throw new IllegalArgumentException("one tier is required for every armor slot");
        }
        clearArmor(owner);
        for (int index = 0; index < families.size(); index++) {
            equipFamily(owner, families.get(index), tiers.get(index));
        }
    }

    private static void equipFamily(LivingEntity owner, String family, ItemTier tier) {
        // The chained lookup assumes both the family name and the tier exist in the registry map.
        Item item = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get();
        ArmorItem armor = (ArmorItem) item;
        // The target slot comes from the item's own armor type, not from the family's position in
        // the list.
        owner.m_8061_(armor.m_266204_().m_266308_(), new ItemStack(item));
    }

    /**
     * The order of each list sets which families equip() wears first and which tier index
     * equipTiers() pairs with each family.
     */
    private static List<String> families(EquipmentSet set) {
        return switch (set) {
            case ORIGIN_RETURNING -> List.of(
                    "guiyuan_cap", "origin_returning_robe", "guiyuan_leggings", "vital_qi_boots");
            case FOUR_SYMBOLS -> List.of(
                    "azure_dragon_helm", "black_tortoise_armor",
                    "white_tiger_leggings", "vermilion_bird_boots");
            case LIHUO -> List.of("lihuo_cap", "lihuo_robe", "lihuo_leggings", "lihuo_boots");
            case TAIXUAN -> List.of("taixuan_cap", "taixuan_robe", "taixuan_leggings", "taixuan_boots");
            case CANGMING -> List.of("cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots");
            case SHIHUN -> List.of("shihun_crown", "shihun_robe", "shihun_leggings", "shihun_boots");
            case TAISU -> List.of("taisu_cap", "taisu_robe", "taisu_leggings", "taisu_boots");
            case XUESHA -> List.of("xuesha_cap", "xuesha_robe", "xuesha_leggings", "xuesha_boots");
            case MAOSHAN -> List.of("maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots");
            default -> throw new IllegalArgumentException("not an M5 armor set: " + set);
        };
    }

    /**
     * The UUID keeps zero high bits and uses the suffix as its low bits, so each distinct suffix
     * yields a distinct profile.
     */
    private static ServerPlayer player(ServerLevel level, String name, long suffix) {
        return FakePlayerFactory.get(level, new GameProfile(new UUID(0L, suffix), name));
    }

    /**
     * Empties all four armor slots and both hands, then calls m_21219_() and sets health to the
     * value of m_21233_(), resetting the wearer between tests.
     */
    private static void clear(ServerPlayer player) {
        clearArmor(player);
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        player.m_21219_();
        player.m_21153_(player.m_21233_());
    }

    private static void clearArmor(LivingEntity owner) {
        owner.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
    }

    /**
     * Applies a percent bonus multiplicatively. For example, 20 with 25 percent gives 20 × (1 +
     * 0.25) = 25.0.
     */
    private static float scaledUp(float amount, double percent) {
        return amount * (float) (1.0D + percent / 100.0D);
    }

    /**
     * Two floats count as equal when they differ by at most EPSILON, so 25.0 and 25.00005 match.
     */
    private static boolean close(float first, float second) {
        return Math.abs(first - second) <= EPSILON;
    }
}
