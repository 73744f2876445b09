/*
 * Game tests that equip a fake server player with armor from each set and check how the
 * equipment set service counts pieces, picks the lowest worn tier and chooses the active bonus
 * threshold. Expected values come from the same ArmorSetBonusScaling stats the game uses, so the
 * tests check agreement and ordering rather than fixed numbers. Tooltip checks compare the
 * translatable bonus rows from SetBonusTooltip, and one real item's hover text, against arguments
 * rebuilt here from those stats. Every test that equips a player strips its gear again in a
 * finally block, so a failed check does not leave armor behind.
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

/**
 * Armor set coverage on equipped fake players: piece thresholds, minimum worn tier,
 * retired Four-Symbols items, and tooltip arguments.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SetBonusM5GameTests {
   /**
    * Batch and template names, which the annotations below repeat as literals because annotation
    * values must be constants.
    */
   private static final String BATCH = "setBonusM5Batch";
   private static final String TEMPLATE = "sect_cleanup_empty";
   /**
    * Tolerance for float damage comparisons; values closer than 0.0001 count as equal.
    */
   private static final float EPSILON = 0.0001F;
   /**
    * Sets walked by the threshold test, in this order. Each entry needs a case in both families
    * and profileStrength, or those switches throw IllegalArgumentException.
    */
   private static final List<EquipmentSet> ARMOR_SETS = List.of(EquipmentSet.ORIGIN_RETURNING, EquipmentSet.FOUR_SYMBOLS, EquipmentSet.LIHUO, EquipmentSet.TAIXUAN, EquipmentSet.CANGMING, EquipmentSet.SHIHUN, EquipmentSet.TAISU, EquipmentSet.XUESHA, EquipmentSet.MAOSHAN, EquipmentSet.TIANJI, EquipmentSet.LINGHU);

   /**
    * Holder of static tests only; never instantiated.
    */
   private SetBonusM5GameTests() {
   }

   /**
    * For each set, equips the first one to four MID pieces in turn. It checks that piece count,
    * lowest tier and active threshold match, and that the summed profile strength is zero at one
    * piece and rises strictly at each further piece.
    */
   @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "setBonusM5Batch",
      m_177042_ = 100
   )
   public static void everyArmorSetActivatesIncreasingOneThroughFourPieceProfiles(GameTestHelper helper) {
      // The fake player is reused for every set; equip empties the armor slots before each
      // loadout.
      ServerPlayer wearer = player(helper.m_177100_(), "M5Thresholds", 17665L);
      try {
         for (EquipmentSet set : ARMOR_SETS) {
            // Reset per set so each set's two-piece profile is compared with zero, not with the
            // previous set's four-piece value.
            double previousStrength = 0.0;
            for (int pieces = 1; pieces <= 4; pieces++) {
               equip(wearer, set, ItemTier.MID, pieces);
               EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(wearer, set);
               // A single piece has no threshold (0); two, three and four pieces map to thresholds
               // 2, 3 and 4.
               int expectedThreshold = pieces == 1 ? 0 : pieces;
               double strength = profileStrength(set, ItemTier.MID, pieces);
               helper.m_246336_(loadout.pieceCount() == pieces
                     && loadout.lowestTier() == ItemTier.MID
                     && ArmorSetBonusScaling.activeThreshold(loadout.pieceCount()) == expectedThreshold,
                  set.id() + " must resolve the exact " + pieces + "-piece M5 threshold");
               if (pieces == 1) {
                  // Exact comparison: a one-piece profile must sum to precisely 0.0.
                  helper.m_246336_(strength == 0.0, set.id() + " one-piece profile must stay inactive");
               } else {
                  helper.m_246336_(strength > previousStrength,
                     set.id() + " " + pieces + "-piece profile must improve on the prior threshold");
               }
               previousStrength = strength;
            }
         }
         helper.m_177412_();
      } finally {
         // Runs even when a check throws, so later tests in the batch do not start with this
         // player's armor.
         clear(wearer);
      }
   }

   /**
    * Checks that a mixed-tier Lihuo set scales its damage by the lowest worn tier, and that
    * retired Four-Symbols items neither count as pieces nor change the resolved tier of formal
    * pieces worn beside them.
    */
   @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "setBonusM5Batch",
      m_177042_ = 100
   )
   public static void mixedArmorUsesMinimumTierAndLegacyFourSymbolsNeverContribute(GameTestHelper helper) {
      ServerLevel level = helper.m_177100_();
      ServerPlayer wearer = player(level, "M5MinimumTier", 17666L);
      // Used only as the target of the outgoing-damage call.
      Zombie target = new Zombie(level);
      try {
         // Tiers pair with families by index, so the cap is LOW and the boots IMMORTAL; LOW must
         // win as the minimum.
         equipTiers(wearer, EquipmentSet.LIHUO, List.of(ItemTier.LOW, ItemTier.MID, ItemTier.HIGH, ItemTier.IMMORTAL));
         EquipmentSetService.SetLoadout lowLoadout = EquipmentSetService.setLoadout(wearer, EquipmentSet.LIHUO);
         float lowActual = AdvancedArmorSetEffectService.modifyOutgoingDamage(wearer, target, level.m_269111_().m_269549_(), 20.0F);
         // Expected damage is the 20.0 base scaled up by the four-piece LOW fire-damage percent; a
         // percent of 15 would give 20 × 1.15 = 23.0.
         float lowExpected = scaledUp(20.0F, ArmorSetBonusScaling.lihuo(ItemTier.LOW, 4).fireDamagePercent());
         helper.m_246336_(lowLoadout.pieceCount() == 4
               && lowLoadout.lowestTier() == ItemTier.LOW
               && close(lowActual, lowExpected),
            "Mixed Lihuo runtime must use the single lowest worn tier");

         // Only the LOW cap is swapped for MID and the robe for SUPREME, so the new minimum is MID
         // from the cap, not SUPREME.
         equipTiers(wearer, EquipmentSet.LIHUO, List.of(ItemTier.MID, ItemTier.SUPREME, ItemTier.HIGH, ItemTier.IMMORTAL));
         EquipmentSetService.SetLoadout midLoadout = EquipmentSetService.setLoadout(wearer, EquipmentSet.LIHUO);
         float midActual = AdvancedArmorSetEffectService.modifyOutgoingDamage(wearer, target, level.m_269111_().m_269549_(), 20.0F);
         float midExpected = scaledUp(20.0F, ArmorSetBonusScaling.lihuo(ItemTier.MID, 4).fireDamagePercent());
         // The strict midActual > lowActual check also requires the MID fire-damage percent to
         // exceed the LOW one.
         helper.m_246336_(midLoadout.lowestTier() == ItemTier.MID
               && close(midActual, midExpected)
               && midActual > lowActual,
            "Replacing the lowest piece must predictably raise the resolved tier");
         // Clears the Lihuo pieces so the Four-Symbols checks start with no armor.
         clear(wearer);

         // Retired Four-Symbols items must neither count as set pieces nor lower the
         // resolved tier of the formal pieces worn beside them.
         equipFamily(wearer, "white_tiger_leggings", ItemTier.MID);
         // Retired items are placed straight into fixed slots instead of through equipFamily,
         // because they are not looked up by family and tier.
         wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.WHITE_TIGER_HELMET.get()));
         wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.VERMILION_BIRD_ARMOR.get()));
         wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.BLACK_TORTOISE_BOOTS.get()));
         wearer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
         EquipmentSetService.SetLoadout legacyLoadout = EquipmentSetService.setLoadout(wearer, EquipmentSet.FOUR_SYMBOLS);
         // Only the formal MID leggings may count: one piece gives threshold 0 and a minimum tier
         // of MID.
         helper.m_246336_(legacyLoadout.pieceCount() == 1
               && legacyLoadout.lowestTier() == ItemTier.MID
               && ArmorSetBonusScaling.activeThreshold(legacyLoadout.pieceCount()) == 0,
            "Retired Four-Symbols armor and blade must not count or alter minimum tier");

         clear(wearer);
         // Three formal IMMORTAL pieces; the fourth family, vermilion_bird_boots, is left out so
         // the feet slot can hold the retired boots.
         equipFamily(wearer, "azure_dragon_helm", ItemTier.IMMORTAL);
         equipFamily(wearer, "black_tortoise_armor", ItemTier.IMMORTAL);
         equipFamily(wearer, "white_tiger_leggings", ItemTier.IMMORTAL);
         wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.BLACK_TORTOISE_BOOTS.get()));
         wearer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
         EquipmentSetService.SetLoadout threeFormal = EquipmentSetService.setLoadout(wearer, EquipmentSet.FOUR_SYMBOLS);
         // Three formal pieces give threshold 3, and the retired boots and blade must not drag the
         // minimum below IMMORTAL.
         helper.m_246336_(threeFormal.pieceCount() == 3
               && threeFormal.lowestTier() == ItemTier.IMMORTAL
               && ArmorSetBonusScaling.activeThreshold(threeFormal.pieceCount()) == 3,
            "Legacy low-tier identities must neither complete nor lower three formal Immortal Four-Symbols pieces");
         helper.m_177412_();
      } finally {
         // The zombie and the player's gear are released in finally, whichever check fails.
         target.m_146870_();
         clear(wearer);
      }
   }

   /**
    * Checks that tooltip rows carry the same formatted arguments that the stats produce, for Lihuo
    * at every tier, Origin Returning and Maoshan at the extreme tiers, Xuesha at two morality
    * values, and one real item's rendered hover text.
    */
   @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "setBonusM5Batch",
      m_177042_ = 100
   )
   public static void concreteTooltipArgumentsShareTheProductionStatsAuthority(GameTestHelper helper) {
      for (ItemTier tier : ItemTier.values()) {
         for (int pieces = 2; pieces <= 4; pieces++) {
            assertTooltip(helper, EquipmentSet.LIHUO, tier, pieces, 0, lihuoArguments(tier, pieces));
         }
      }
      for (ItemTier tier : List.of(ItemTier.LOW, ItemTier.IMMORTAL)) {
         for (int pieces = 2; pieces <= 4; pieces++) {
            assertTooltip(helper, EquipmentSet.ORIGIN_RETURNING, tier, pieces, 0, originArguments(tier, pieces));
            // Maoshan is checked at morality 375 while its expected arguments ignore morality, so
            // a positive morality must not change its row.
            assertTooltip(helper, EquipmentSet.MAOSHAN, tier, pieces, 375, maoshanArguments(tier, pieces));
         }
      }
      // At morality -250 the four-piece IMMORTAL Xuesha row must hold the strings "24" and "12"
      // and then the raw Integer -250; deepEquals would reject a String "-250".
      Object[] halfEvil = SetBonusTooltip.bonusArguments(EquipmentSet.XUESHA, ItemTier.IMMORTAL, 4, -250);
      helper.m_246336_("24".equals(halfEvil[0]) && "12".equals(halfEvil[1]) && Integer.valueOf(-250).equals(halfEvil[2]),
         "Xuesha tooltip must show the full-evil potential beside the live half-depth value");
      Object[] righteous = SetBonusTooltip.bonusArguments(EquipmentSet.XUESHA, ItemTier.IMMORTAL, 4, 300);
      // Only the live bonus, the second argument, is checked here; it must be the string "0", not
      // an empty value.
      helper.m_246336_("0".equals(righteous[1]), "Xuesha tooltip must show a concrete zero bonus at positive morality");

      // The rendered tooltip path must use the same shared presenter rather than only
      // direct helper parity: Item.appendHoverText retrieves the concrete computed row.
      Item highLihuo = ModItems.ARTIFACT_ITEM_FAMILIES.get("lihuo_cap").get(ItemTier.HIGH).get();
      List<Component> actualTooltip = new ArrayList<>();
      highLihuo.m_7373_(new ItemStack(highLihuo), helper.m_177100_(), actualTooltip, TooltipFlag.Default.f_256752_);
      // A missing row yields null, and the && short-circuit then fails the check instead of
      // throwing.
      TranslatableContents actualThree = findTranslatable(actualTooltip, "set.teldavo_cultivation.lihuo.bonus3");
      helper.m_246336_(actualThree != null
            && Arrays.deepEquals(actualThree.m_237523_(), SetBonusTooltip.bonusArguments(EquipmentSet.LIHUO, ItemTier.HIGH, 3, 0)),
         "The real SetArmorItem tooltip pipeline must carry the shared High-tier args");
      helper.m_177412_();
   }

   /**
    * Returns the first line whose contents are translatable with the given key, or null when no
    * line matches.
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
    * Three equalities per row: the key is set.teldavo_cultivation.<id>.bonus<pieces>, the line's
    * arguments equal SetBonusTooltip.bonusArguments, and those equal the arguments rebuilt from
    * stats in this class.
    */
   private static void assertTooltip(GameTestHelper helper, EquipmentSet set, ItemTier tier,
                                     int pieces, int morality, Object[] expectedArgs) {
      Component line = SetBonusTooltip.bonusLine(set, tier, pieces, morality);
      helper.m_246336_(line.m_214077_() instanceof TranslatableContents,
         set.id() + " tooltip row must remain translatable");
      TranslatableContents translated = (TranslatableContents) line.m_214077_();
      // For an id of lihuo and three pieces this gives set.teldavo_cultivation.lihuo.bonus3.
      String expectedKey = "set.teldavo_cultivation." + set.id() + ".bonus" + pieces;
      Object[] serviceArgs = SetBonusTooltip.bonusArguments(set, tier, pieces, morality);
      helper.m_246336_(expectedKey.equals(translated.m_237508_())
            && Arrays.deepEquals(translated.m_237523_(), serviceArgs)
            && Arrays.deepEquals(serviceArgs, expectedArgs),
         set.id() + "/" + tier.id() + "/" + pieces + " tooltip raw args must equal production stats: "
            + Arrays.toString(serviceArgs) + " != " + Arrays.toString(expectedArgs));
   }

   /**
    * Two and three pieces give one argument, the recovery percent. Any other count gives the
    * four-piece ward arguments: restore percent, qi restore percent and the cooldown in seconds.
    */
   private static Object[] originArguments(ItemTier tier, int pieces) {
      ArmorSetBonusScaling.OriginStats stats = ArmorSetBonusScaling.origin(tier, pieces);
      return pieces < 4
         ? new Object[]{EquipmentStatTooltips.compact(stats.recoveryPercent())}
         : new Object[]{EquipmentStatTooltips.compact(stats.wardRestorePercent()),
            EquipmentStatTooltips.compact(stats.wardQiRestorePercent()),
            EquipmentStatTooltips.seconds(stats.wardCooldownTicks())};
   }

   /**
    * Two pieces show the fire-cost percent; three show fire damage and ignite time; any other
    * count shows fire resist with the ignite time.
    */
   private static Object[] lihuoArguments(ItemTier tier, int pieces) {
      ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(tier, pieces);
      if (pieces == 2) {
         return new Object[]{EquipmentStatTooltips.compact(stats.fireCostPercent())};
      }
      if (pieces == 3) {
         return new Object[]{EquipmentStatTooltips.compact(stats.fireDamagePercent()),
            EquipmentStatTooltips.seconds(stats.igniteTicks())};
      }
      return new Object[]{EquipmentStatTooltips.compact(stats.fireResistPercent()),
         EquipmentStatTooltips.seconds(stats.igniteTicks())};
   }

   /**
    * Two pieces show qi regen, three show the lightning cost, and any other count shows the
    * lightning and monster percents.
    */
   private static Object[] maoshanArguments(ItemTier tier, int pieces) {
      ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(tier, pieces);
      if (pieces == 2) {
         return new Object[]{EquipmentStatTooltips.compact(stats.qiRegenPercent())};
      }
      if (pieces == 3) {
         return new Object[]{EquipmentStatTooltips.compact(stats.lightningCostPercent())};
      }
      return new Object[]{EquipmentStatTooltips.compact(stats.lightningPercent()),
         EquipmentStatTooltips.compact(stats.monsterPercent())};
   }

   /**
    * Collapses a set's stats into one number that is only compared across piece counts. Percents
    * and tick counts add directly, a true flag adds 10, and a non-zero cooldown adds 1, so the
    * absolute scale has no meaning.
    */
   private static double profileStrength(EquipmentSet set, ItemTier tier, int pieces) {
      return switch (set) {
         case ORIGIN_RETURNING -> {
            ArmorSetBonusScaling.OriginStats stats = ArmorSetBonusScaling.origin(tier, pieces);
            yield stats.recoveryPercent() + (stats.purgesDecay() ? 10.0 : 0.0)
               + stats.wardRestorePercent() + (stats.wardCooldownTicks() > 0 ? 1.0 : 0.0);
         }
         case FOUR_SYMBOLS -> {
            ArmorSetBonusScaling.FourSymbolsStats stats = ArmorSetBonusScaling.fourSymbols(tier, pieces);
            // Critical damage percent enters offset by a constant 100, subtracted again at every
            // piece count, so it cannot affect the ordering.
            yield stats.criticalChancePercent() + stats.criticalDamagePercent() - 100.0
               + stats.guardTicks() + (stats.lethalCooldownTicks() > 0 ? 1.0 : 0.0)
               + stats.secondaryDamage() + stats.knockbackStrength()
               + stats.slowTicks() + stats.bleedTicks() + stats.burnTicks();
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
               + (stats.waterBreathing() ? 10.0 : 0.0);
         }
         case SHIHUN -> {
            ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(tier, pieces);
            yield stats.lifeStealPercent() + stats.killRestorePercent() + stats.executeDamagePercent();
         }
         case TAISU -> {
            ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(tier, pieces);
            yield stats.spellReductionPercent() + (stats.cleansesHarmfulEffect() ? 10.0 : 0.0)
               + stats.healingBonusPercent();
         }
         case XUESHA -> {
            // Xuesha is read at a fixed morality of -500, so every piece count is compared at the
            // same morality.
            ArmorSetBonusScaling.XueshaStats stats = ArmorSetBonusScaling.xuesha(tier, pieces, -500);
            yield stats.damagePercent() + stats.evilReductionPercent() + stats.evilDamagePercent();
         }
         case MAOSHAN -> {
            ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(tier, pieces);
            yield stats.qiRegenPercent() + stats.lightningCostPercent()
               + stats.lightningPercent() + stats.monsterPercent();
         }
         case TIANJI -> {
            ArmorSetBonusScaling.TianjiStats stats = ArmorSetBonusScaling.tianji(tier, pieces);
            yield stats.stealthRangePercent() + stats.escapeCostPercent()
               + stats.escapeInvisibleTicks() + stats.damageReductionPercent()
               + stats.shadowInvisibleTicks();
         }
         case LINGHU -> {
            ArmorSetBonusScaling.LinghuStats stats = ArmorSetBonusScaling.linghu(tier, pieces);
            yield stats.moveSpeedPercent() + stats.beastArtDamagePercent()
               + stats.beastArtCostPercent() + stats.phantomTicks();
         }
         default -> throw new IllegalArgumentException("not an M5 armor set: " + set);
      };
   }

   /**
    * Empties the armor first, then equips the first `pieces` families of the set in list order.
    * With pieces = 2 the counter passes 0 and 1, then reaches 2 and stops before the third family;
    * counts above four equip all four.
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

   private static void equipTiers(LivingEntity owner, EquipmentSet set, List<ItemTier> tiers) {
      List<String> families = families(set);
      // Guards the index pairing below; a short or long tier list would silently skip or misalign
      // slots.
      if (tiers.size() != families.size()) {
         throw new IllegalArgumentException("one tier is required for every armor slot");
      }
      clearArmor(owner);
      for (int index = 0; index < families.size(); index++) {
         equipFamily(owner, families.get(index), tiers.get(index));
      }
   }

   /**
    * The target slot comes from the armor item itself, so equipping a second family for the same
    * slot replaces the first. A family whose item is not an ArmorItem fails the cast.
    */
   private static void equipFamily(LivingEntity owner, String family, ItemTier tier) {
      Item item = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get();
      ArmorItem armor = (ArmorItem) item;
      owner.m_8061_(armor.m_266204_().m_266308_(), new ItemStack(item));
   }

   /**
    * Families are listed cap, robe, leggings, boots; equip and equipTiers depend on this order for
    * which pieces come first and which tier goes where.
    */
   private static List<String> families(EquipmentSet set) {
      return switch (set) {
         case ORIGIN_RETURNING -> List.of("guiyuan_cap", "origin_returning_robe",
            "guiyuan_leggings", "vital_qi_boots");
         // The formal Four-Symbols families; the retired items placed directly from ModItems in
         // the mixed-tier test are separate items.
         case FOUR_SYMBOLS -> List.of("azure_dragon_helm", "black_tortoise_armor",
            "white_tiger_leggings", "vermilion_bird_boots");
         case LIHUO -> List.of("lihuo_cap", "lihuo_robe", "lihuo_leggings", "lihuo_boots");
         case TAIXUAN -> List.of("taixuan_cap", "taixuan_robe", "taixuan_leggings", "taixuan_boots");
         case CANGMING -> List.of("cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots");
         case SHIHUN -> List.of("shihun_crown", "shihun_robe", "shihun_leggings", "shihun_boots");
         case TAISU -> List.of("taisu_cap", "taisu_robe", "taisu_leggings", "taisu_boots");
         case XUESHA -> List.of("xuesha_cap", "xuesha_robe", "xuesha_leggings", "xuesha_boots");
         case MAOSHAN -> List.of("maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots");
         case TIANJI -> List.of("tianji_cap", "tianji_robe", "tianji_leggings", "tianji_boots");
         case LINGHU -> List.of("linghu_mark", "linghu_robe", "linghu_leggings", "linghu_boots");
         default -> throw new IllegalArgumentException("not an M5 armor set: " + set);
      };
   }

   /**
    * The UUID's low bits come from the suffix, so each test gets its own fixed fake-player
    * identity; 17665 gives new UUID(0, 17665).
    */
   private static ServerPlayer player(ServerLevel level, String name, long suffix) {
      return FakePlayerFactory.get(level, new GameProfile(new UUID(0L, suffix), name));
   }

   /**
    * Empties the four armor slots and both hands, then makes two further calls on the player
    * before it is reused.
    */
   private static void clear(ServerPlayer player) {
      clearArmor(player);
      player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
      player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
      player.m_21219_();
      player.m_21153_(player.m_21233_());
   }

   /**
    * Empties only the four armor slots and leaves the hands alone.
    */
   private static void clearArmor(LivingEntity owner) {
      owner.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
      owner.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
      owner.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
      owner.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
   }

   /**
    * Converts a percent bonus into a multiplier: 20.0 with 25 percent becomes 20 × 1.25 = 25.0.
    */
   private static float scaledUp(float amount, double percent) {
      return amount * (float) (1.0 + percent / 100.0);
   }

   /**
    * Inclusive bound, so a difference of exactly 0.0001 still counts as close.
    */
   private static boolean close(float first, float second) {
      return Math.abs(first - second) <= EPSILON;
   }
}
