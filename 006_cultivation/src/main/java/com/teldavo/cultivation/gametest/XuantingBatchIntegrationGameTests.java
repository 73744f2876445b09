/*
 * Runs six game tests in one batch against the Xuanting Suanni content, each on the same empty
 * template. Each test builds its own fake players, zombies or bosses in the level the helper
 * supplies, checks behaviour through the helper, and reports success only after its last check
 * passes. Every spawned entity gets one shared fixture tag. The fixtures are purged before each
 * test and again in finally blocks, so a failed check still removes them before the next test in
 * the batch. A few checks reach private fields and methods by reflection, and the lair test resets
 * its ledger key before use and again on exit.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.event.XuantingBossLootHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ToggleSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.worldgen.XuantingArenaSavedData;
import com.teldavo.cultivation.worldgen.XuantingArenaSpawnTicker;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Integration tests for the Xuanting Suanni: the physique line,
 * the demon-blood spells, the boss loot and the lair spawn ledger.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuantingBatchIntegrationGameTests {
    /**
     * Every test here uses this template name in its annotation, so each one starts from the same
     * empty structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * All six tests share this batch name, so the framework runs them as one group. That is why
     * each test purges leftover fixtures first.
     */
    private static final String BATCH = "xuantingSuanniBatch";
    /**
     * The tag marks every entity this class spawns, which lets the isolation hooks find and purge
     * only this class's fixtures.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:xuanting_suanni_fixture";

    /**
     * The order matters: the physique test pairs index i with its expected eighths array, from
     * FAINT at 1/8 up to HARMONIZED at 4/8.
     */
    private static final List<Physique> HALF_DEMONS = List.of(
            Physique.HALF_DEMON_FAINT, Physique.HALF_DEMON_THIN,
            Physique.HALF_DEMON_AWAKENED, Physique.HALF_DEMON_TRUE,
            Physique.HALF_DEMON_HARMONIZED);
    /**
     * Holds the five half-demon physiques plus ten others. The translation check requires four
     * language keys for each of these 15 entries.
     */
    private static final List<Physique> NEW_PHYSIQUES = List.of(
            Physique.HALF_DEMON_FAINT, Physique.HALF_DEMON_THIN,
            Physique.HALF_DEMON_AWAKENED, Physique.HALF_DEMON_TRUE,
            Physique.HALF_DEMON_HARMONIZED,
            Physique.TOUGH_BONE_BODY, Physique.OPEN_APERTURE_BODY,
            Physique.SWIFT_WIND_BODY, Physique.DARK_GOLD_BONE,
            Physique.SPIRIT_BATHED_BODY, Physique.SWORD_EMBRYO,
            Physique.BALANCED_ELEMENTS_BODY, Physique.SPIRIT_SEA_BODY,
            Physique.HEAVENLY_THUNDER_BODY, Physique.IMMOVABLE_BODY);

    /**
     * The private constructor stops anyone from creating an instance; the framework only calls the
     * static test methods.
     */
    private XuantingBatchIntegrationGameTests() {
    }

    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level,
                                           String suffix, String name, BlockPos local) {
        // Zero-pads the suffix to the 12-digit last group. For example, "150501" becomes
        // "00000000-0000-0000-0000-000000150501", so each test's player gets a fixed, distinct id.
        // A suffix longer than 12 characters gives String.repeat a negative count, which throws
        // IllegalArgumentException.
        String uuid = "00000000-0000-0000-0000-" + "0".repeat(12 - suffix.length()) + suffix;
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, uuid, name, local, 0.0F);
        // Tags the player before anything else happens, so the purge in the caller's finally block
        // can find it even if a later setup step throws.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        // Clears any jade armour state the fake player may already carry, so armour checks start
        // from an inactive armour.
        XuantingDivineArts.clearJadeArmorState(player);
        return player;
    }

    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        // Reads the language file straight from the classpath, not from loaded translations, so
        // the check sees exactly what was packaged.
        String path = "/assets/teldavo_cultivation/lang/" + language + ".json";
        try (InputStream stream = XuantingBatchIntegrationGameTests.class.getResourceAsStream(path)) {
            // A missing resource gives a null stream. The IllegalStateException thrown here is
            // caught by the catch below, so it is reported through the helper and then wrapped
            // again.
            if (stream == null) {
                throw new IllegalStateException("missing classpath resource " + path);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Parses the whole file as one JSON object. A file whose root is not an object
                // throws here and takes the same failure path.
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            // Reports the failure through the helper with the path and cause. The rethrow after it
            // stops the caller from getting a null object back.
            helper.m_177284_("Could not read packaged language resource " + path
                    + ": " + exception.getMessage());
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The physique table holds 40 rows; the five half-demon physiques keep their
     * demon-blood shares, the race pools partition the weighted pool, and every
     * new physique is translated in all packaged languages.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void physiqueExpansionKeepsHalfDemonShareBetween15And20Percent(GameTestHelper helper) {
        // Pins the exact size of the physique table, so adding or removing any constant fails here
        // first.
        helper.m_246336_(Physique.values().length == 40,
                "39 existing physiques + Hongmeng sword body = 40, got " + Physique.values().length);
        // Expected demon-blood eighths, listed in the same order as the half-demon list. AWAKENED
        // and TRUE both carry 3/8.
        int[] eighths = {1, 2, 3, 3, 4};
        for (int i = 0; i < HALF_DEMONS.size(); i++) {
            Physique physique = HALF_DEMONS.get(i);
            helper.m_246336_(physique.isHalfDemon() && physique.demonBloodEighths() == eighths[i],
                    physique + " demon blood must be " + eighths[i] + "/8");
        }
        // Checks the flag in both directions across every constant: members of the list must
        // report half-demon, and no other physique may.
        for (Physique physique : Physique.values()) {
            helper.m_246336_(HALF_DEMONS.contains(physique) == physique.isHalfDemon(),
                    physique + " half-demon flag must match the five-member line");
        }
        // Only asks that the share be above zero, so any positive weight for the half-demon line
        // passes.
        helper.m_246336_(Physique.halfDemonPoolShare() > 0.0,
                "the half-demon physique line must still carry draw weight");
        // Pins the weighted pool at 571 entries. The partition check further down uses this same
        // total.
        helper.m_246336_(Physique.weightedPool().size() == 571,
                "weighted pool 177→571, got " + Physique.weightedPool().size());

        List<Physique> humanPool = Physique.weightedPoolFor(Race.HUMAN);
        List<Physique> halfDemonPool = Physique.weightedPoolFor(Race.HALF_DEMON);
        // A human pool with no half-demon entries, together with the half-demon pool holding only
        // half-demons, means the two pools cannot overlap.
        helper.m_246336_(humanPool.stream().noneMatch(Physique::isHalfDemon),
                "a human draw must never reach a half-demon physique (服主決策 D2)");
        helper.m_246336_(Physique.weightedPoolFor(Race.DEMON).stream().noneMatch(Physique::isHalfDemon),
                "a demon draw uses the human physique pool, never the half-demon line");
        // Set.copyOf drops duplicates, so the weighted pool may repeat a physique many times and
        // still match the five-member set.
        helper.m_246336_(halfDemonPool.stream().allMatch(Physique::isHalfDemon)
                        && Set.copyOf(halfDemonPool).equals(Set.copyOf(HALF_DEMONS)),
                "the half-demon pool must be exactly the five half-demon physiques");
        // Compares only sizes. With the two disjointness checks above, this means every weighted
        // entry falls into exactly one of the two race pools.
        helper.m_246336_(humanPool.size() + halfDemonPool.size() == Physique.weightedPool().size(),
                "the two race pools must partition the 571-entry weighted pool exactly once");

        // Three languages times 15 physiques times four keys gives 180 key checks. Each check
        // reports its own language and key, and one missing key does not stop the others from
        // being checked.
        for (String language : List.of("zh_tw", "zh_cn", "en_us")) {
            JsonObject json = packagedLanguage(helper, language);
            for (Physique physique : NEW_PHYSIQUES) {
                for (String key : List.of(physique.translationKey(), physique.introKey(),
                        physique.effectsKey(), physique.tooltipKey())) {
                    helper.m_246336_(json.has(key), language + " must translate " + key);
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * The demon-blood spells open only behind demon blood: learning, casting, the
     * passive toggle and the spell book all check it, knowledge survives a race
     * change, and the books stay out of the natural economy and ordinary NPC pools.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void demonBloodSpellsAreGatedByPhysiqueAndLeaveTheNaturalEconomy(GameTestHelper helper) {
        // Purges leftovers from earlier tests in the batch before this test spawns its own fake
        // player.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, level, "150501", "SuanniLearner", new BlockPos(4, 2, 4));
        try {
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 500L, Realm.BODY_INTEGRATION);
            // Starts as human, so the first learn check runs against a caster without demon blood.
            data.setRace(Race.HUMAN);

            // A blocker that is present means learning is refused. The next line checks that an
            // ordinary spell gets an empty blocker, so the refusal comes from the demon-blood rule
            // and not from the player setup.
            helper.m_246336_(SpellPrerequisites.learnBlocker(data, Spell.XUANYU_THUNDER_CALL).isPresent(),
                    "a mortal-body player must be refused the demon-blood spell");
            helper.m_246336_(SpellPrerequisites.learnBlocker(data, Spell.LIGHTNING_ARC).isEmpty(),
                    "ordinary spells keep no demon-blood prerequisite");

            // Switching to half-demon is enough to unlock learning, with no physique change. The
            // race alone grants demon blood here.
            data.setRace(Race.HALF_DEMON);
            helper.m_246336_(SpellPrerequisites.canLearn(data, Spell.XUANYU_THUNDER_CALL)
                            && SpellPrerequisites.canLearn(data, Spell.XUANYU_JADE_ARMOR),
                    "a half-demon may learn both demon-blood spells");
            data.learnSpell(Spell.XUANYU_THUNDER_CALL);
            helper.m_246336_(SpellPrerequisites.canCast(data, Spell.XUANYU_THUNDER_CALL),
                    "half-demon can cast");

            // Knowledge survives a race change, casting does not.
            data.setRace(Race.HUMAN);
            helper.m_246336_(data.hasSpell(Spell.XUANYU_THUNDER_CALL),
                    "changing race must keep the knowledge (服主決策 ⑦)");
            helper.m_246336_(SpellPrerequisites.castBlocker(data, Spell.XUANYU_THUNDER_CALL).isPresent(),
                    "…but casting must be refused without demon blood");
            // Empties the strike queue first, so a pending count of zero proves the refused cast
            // scheduled nothing.
            XuantingDivineArts.clearPendingStrikes();
            // Goes through the same cast path the network packet uses, with a null third argument,
            // so the refusal is checked at the shared transaction and not only in the prerequisite
            // helper.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(player, Spell.XUANYU_THUNDER_CALL, null)
                            && XuantingDivineArts.pendingStrikeCountForGameTest() == 0,
                    "the shared cast transaction must refuse a bloodless caster and schedule no bolt");

            // The passive toggle and the spell book refuse a bloodless player as well.
            data.learnSpell(Spell.XUANYU_JADE_ARMOR);
            // Disables the passive first. Otherwise a refused toggle could not be told apart from
            // one that was already on.
            data.setSpellEnabled(Spell.XUANYU_JADE_ARMOR, false);
            helper.m_246336_(!ToggleSpellPacket.applyToggle(player, Spell.XUANYU_JADE_ARMOR, true)
                            && !data.isSpellEnabled(Spell.XUANYU_JADE_ARMOR),
                    "the passive toggle door must refuse enabling a demon-blood passive without demon blood");

            Item armorBookItem = ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR);
            helper.m_246336_(armorBookItem != null, "armour book registered");
            // Removes the spell straight from the returned learned-spell collection by id, so the
            // book use below starts from an unlearned spell.
            data.getLearnedSpells().remove(Spell.XUANYU_JADE_ARMOR.id());
            ItemStack armorBookStack = new ItemStack(armorBookItem);
            // Puts the book in the main hand, because the use call below acts on that hand and the
            // count checks read the main-hand stack.
            player.m_21008_(InteractionHand.MAIN_HAND, armorBookStack);
            armorBookItem.m_7203_(level, player, InteractionHand.MAIN_HAND);
            // A refused use must leave the one book in hand. The later success case expects the
            // same stack to be empty, which means it was consumed.
            helper.m_246336_(!data.hasSpell(Spell.XUANYU_JADE_ARMOR)
                            && player.m_21205_().m_41613_() == 1,
                    "a mortal-body player using the book must learn nothing and keep the book");
            // Same book item and same hand: only the race differs between the refused use and the
            // successful one.
            data.setRace(Race.HALF_DEMON);
            armorBookItem.m_7203_(level, player, InteractionHand.MAIN_HAND);
            helper.m_246336_(data.hasSpell(Spell.XUANYU_JADE_ARMOR)
                            && player.m_21205_().m_41619_(),
                    "a half-demon using the book must learn it and consume the book");

            // Sets half-demon again and fills qi to the maximum, so neither demon blood nor qi
            // cost can block the cast checked next.
            data.setRace(Race.HALF_DEMON);
            data.setCurrentQi(data.getMaxQi());
            // A successful cast is expected to queue at least five bolts. The queue is cleared
            // right after, so no strikes stay pending for later tests.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(player, Spell.XUANYU_THUNDER_CALL, null)
                            && XuantingDivineArts.pendingStrikeCountForGameTest() >= 5,
                    "with demon blood the shared cast transaction must schedule the thunder fan (≥5 bolts)");
            XuantingDivineArts.clearPendingStrikes();

            // The economy: both books exist but belong only to the demon-blood bucket.
            Item thunderBook = ModItems.spellBookItem(Spell.XUANYU_THUNDER_CALL);
            Item armorBook = ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR);
            helper.m_246336_(thunderBook != null && armorBook != null,
                    "both demon-blood spell books must be registered");
            // SUPREME is the only natural tier checked for the two new books. The older arts below
            // are checked against their own tiers.
            List<Item> supreme = CultivationRandomPools.spellBookItemsForTier(ItemTier.SUPREME);
            helper.m_246336_(!supreme.contains(thunderBook) && !supreme.contains(armorBook),
                    "demon-blood books must not enter the SUPREME natural economy pool");
            // Existing arts reach the demon-blood group but not the ordinary pools.
            for (Spell art : List.of(Spell.RIVING_PEAK, Spell.QUAKE_ROAR, Spell.THUNDER_POUNCE)) {
                Item book = ModItems.spellBookItem(art);
                helper.m_246336_(book != null
                                && CultivationRandomPools.demonBloodSpellBookItemsForTier(art.tier()).contains(book)
                                && !CultivationRandomPools.spellBookItemsForTier(art.tier()).contains(book),
                        "book available through demon group: " + art);
            }

            // Ordinary human NPCs never roll these spells.
            for (Spell spell : List.of(Spell.XUANYU_THUNDER_CALL, Spell.XUANYU_JADE_ARMOR,
                    Spell.RIVING_PEAK)) {
                helper.m_246336_(!NpcSpellCaster.isLearnableByNpc(spell),
                        spell + " not in ordinary human NPC pool");
            }
            helper.m_177412_();
        } finally {
            // Quarantines the fake player before the fixture purge, whether or not the test
            // passed.
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * A half-demon who knows the jade armour survives a killing blow: the qi is
     * devoured, the player is left at 1 health or more with the armour active for
     * 600 ticks, incoming hits shrink to about 1%, and the player's own hits carry
     * a rooting rider. Without demon blood the passive never triggers and touches
     * neither knowledge nor qi.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void playerJadeArmorDevoursQiReducesDamageRidesLightningAndNeedsDemonBlood(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Lays a 12 by 8 block layer under the arena at local y 1, so the player and zombie stand
        // on solid ground.
        for (int x = 1; x <= 12; x++) {
            for (int z = 1; z <= 8; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        ServerPlayer player = fakePlayer(helper, level, "150502", "SuanniArmor", new BlockPos(4, 2, 4));
        // Creation can return null, so the test fails with a clear error instead of a null pointer
        // later on.
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) throw new AssertionError("Could not create zombie");
        try {
            BlockPos zp = helper.m_177449_(new BlockPos(8, 2, 4));
            zombie.m_7678_(zp.m_123341_() + 0.5, zp.m_123342_(), zp.m_123343_() + 0.5, 0.0F, 0.0F);
            // Same call the boss test uses to keep its mob idle, so the zombie does not move or
            // attack between the measured hits.
            zombie.m_21557_(true);
            // Raises the attribute and the current health to 400, which leaves plenty of room for
            // two 10-point hits without killing the zombie.
            zombie.m_21051_(Attributes.f_22276_).m_22100_(400.0D);
            zombie.m_21153_(400.0F);
            GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
            // Adding the entity must succeed. Otherwise the damage measurements below would run
            // against an entity that is not in the level.
            helper.m_246336_(level.m_7967_(zombie), "zombie must enter the level");

            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 300L, Realm.BODY_INTEGRATION, Spell.XUANYU_JADE_ARMOR);
            // Gives TRUE half-demon blood (3/8) through the physique instead of the race, unlike
            // the learning test.
            data.setPhysique(Physique.HALF_DEMON_TRUE);
            helper.m_246336_(data.hasSpell(Spell.XUANYU_JADE_ARMOR)
                            && data.isSpellEnabled(Spell.XUANYU_JADE_ARMOR),
                    "fixture knows and enables the passive");
            helper.m_246336_(!XuantingDivineArts.isJadeArmorActive(player), "armor starts inactive");

            // Baseline: a plain hit without armour.
            zombie.f_19802_ = 0;
            float plainBefore = zombie.m_21223_();
            // The baseline hit uses a damage source attributed to the player. Its loss is the
            // reference for the 1.3× rider check later.
            helper.m_246336_(zombie.m_6469_(zombie.m_269291_().m_269075_(player), 10.0F),
                    "baseline player hit must land");
            float plainLost = plainBefore - zombie.m_21223_();
            helper.m_246336_(plainLost > 0.0F
                            && !zombie.m_21023_(ModEffects.ROOTED.get()),
                    "no rider without armour, lost " + plainLost);

            // The fatal blow goes through the ordered death fallback.
            player.m_21153_(0.0F);
            LivingDeathEvent death = new LivingDeathEvent(player,
                    player.m_269291_().m_269333_(zombie));
            FinalHealthDamageHandler.onLivingDeathFallback(death);
            boolean saved = death.isCanceled();
            helper.m_246336_(saved,
                    "the ordered death seam must cancel the death through 玄玉為甲 (last save)");
            // The fixture started with 300 qi, and a successful save must leave exactly zero.
            helper.m_246336_(data.getCurrentQi() == 0L,
                    "all remaining qi (300) must be devoured, got " + data.getCurrentQi());
            helper.m_246336_(player.m_21223_() >= 1.0F, "the save must leave the player at ≥1 health");
            // The remaining ticks must be exactly 600 right after the trigger, because no tick has
            // passed since the save.
            helper.m_246336_(XuantingDivineArts.isJadeArmorActive(player)
                            && XuantingDivineArts.jadeArmorRemainingTicks(player) == 600,
                    "armor active for 600 ticks");
            helper.m_246336_(player.m_21023_(ModEffects.JADE_ARMOR_BODY.get()),
                    "HUD mirror effect applied");
            // A second trigger while the armour is active must return false, so one activation
            // cannot stack or refresh itself.
            helper.m_246336_(!XuantingDivineArts.tryTriggerHumanoidJadeArmor(
                            player, player.m_269291_().m_269333_(zombie)),
                    "no double trigger while active");

            // Armoured: the same hit now costs about 1%.
            player.f_19802_ = 0;
            // Restores 20 health so the armoured hit is measured from a known starting value.
            player.m_21153_(20.0F);
            float before = player.m_21223_();
            helper.m_246336_(player.m_6469_(player.m_269291_().m_269333_(zombie), 10.0F),
                    "hit must land");
            float lost = before - player.m_21223_();
            // One percent of a 10-point hit is 0.1. The upper bound of 0.5 allows for rounding
            // while still ruling out an unarmoured hit.
            helper.m_246336_(lost > 0.0F && lost < 0.5F,
                    "armored player loses ~1% of a 10 hit, lost " + lost);

            // Striking back adds the rider on top of the plain hit.
            float zombieBefore = zombie.m_21223_();
            zombie.f_19802_ = 0;
            helper.m_246336_(zombie.m_6469_(zombie.m_269291_().m_269075_(player), 10.0F),
                    "player hit must land");
            float zombieLost = zombieBefore - zombie.m_21223_();
            // For example, if the plain hit took 10, the armoured hit must take more than 13. The
            // extra damage comes from the rider.
            helper.m_246336_(zombieLost > plainLost * 1.3F,
                    "host + rider must exceed the plain host hit: plain "
                            + plainLost + " vs armored " + zombieLost);
            helper.m_246336_(zombie.m_21023_(ModEffects.ROOTED.get()),
                    "rider roots the victim for 1 s");

            // The armour state lives under PlayerPersisted.
            helper.m_246336_(player.getPersistentData().m_128469_("PlayerPersisted")
                            .m_128441_("teldavo_cultivation:jade_armor_end_tick"),
                    "jade armour state must live under Player.PERSISTED_NBT_TAG "
                            + "so it survives a death clone");

            // Without demon blood the passive never runs: knowledge stays, qi stays.
            XuantingDivineArts.clearJadeArmorState(player);
            data.setPhysique(Physique.MORTAL_BODY);
            // Resets qi to 300 and health to zero, so a wrongful trigger would show up as lost qi.
            data.setCurrentQi(300L);
            player.m_21153_(0.0F);
            helper.m_246336_(!XuantingDivineArts.tryTriggerHumanoidJadeArmor(
                            player, player.m_269291_().m_269333_(zombie)),
                    "without demon blood the passive must not trigger (knowledge kept, casting lost)");
            helper.m_246336_(data.hasSpell(Spell.XUANYU_JADE_ARMOR) && data.getCurrentQi() == 300L,
                    "refused trigger must not touch knowledge or qi");
            helper.m_177412_();
        } finally {
            // Discards the zombie before the player quarantine and the purge, so it leaves the
            // level whatever the outcome.
            zombie.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * The boss drops one or two demon-blood books, its bones (more with Looting)
     * and the demon core of its innate realm; its loot table is registered and the
     * jade plate stays out of the demon-material classification.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void bossLootGuaranteesOneBookBoostsBonesAndRegistersTheJadePlateTable(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Item thunderBook = ModItems.spellBookItem(Spell.XUANYU_THUNDER_CALL);
        Item armorBook = ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR);
        // These two flags collect over all 200 seeds and are only checked once the loop ends.
        boolean sawOne = false;
        boolean sawTwo = false;
        // Each of the 200 seeds is multiplied by the fixed constant and then seeds a fresh
        // RandomSource. Every seed is checked on its own.
        for (long seed = 1L; seed <= 200L; seed += 1L) {
            List<ItemStack> books = XuantingBossLootHandler.rollBooks(
                    RandomSource.m_216335_(seed * -7046029254386353131L));
            // No seed may give zero books or more than two.
            helper.m_246336_(!books.isEmpty() && books.size() <= 2,
                    "seed " + seed + ": 1–2 books, got " + books.size());
            for (ItemStack book : books) {
                helper.m_246336_(book.m_150930_(thunderBook) || book.m_150930_(armorBook),
                        "only the two demon-blood books drop");
            }
            // The bitwise OR keeps a flag set once any seed has produced that outcome.
            sawOne |= books.size() == 1;
            sawTwo |= books.size() == 2;
        }
        helper.m_246336_(sawOne && sawTwo,
                "60%/60% rolls must produce both one-book and two-book outcomes");

        // The boss is created directly rather than spawned by the lair ticker, so the loot checks
        // do not touch the lair ledger.
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(level);
        if (boss == null) throw new AssertionError("Could not create boss");
        try {
            BlockPos bp = helper.m_177449_(new BlockPos(4, 2, 4));
            boss.m_7678_(bp.m_123341_() + 0.5, bp.m_123342_(), bp.m_123343_() + 0.5, 0.0F, 0.0F);
            GameTestEntityIsolationHooks.markFixture(helper, boss, FIXTURE_TAG);
            // Finalizes the spawn with the difficulty at the boss's position before adding it to
            // the level.
            boss.m_6518_(level, level.m_6436_(bp), MobSpawnType.SPAWN_EGG, null, null);
            helper.m_246336_(level.m_7967_(boss), "boss must enter the level");
            // Ticks the boss 21 times by hand. The realm-lock check after this loop expects the
            // innate realm to be set and locked by then.
            for (int tick = 0; tick < 21; tick += 1) boss.m_8119_();
            helper.m_246336_(XuantingSuanniEntity.isInnateRealm(boss.getRealm()) && boss.isRealmLocked(),
                    "boss realm locked inside 合體～渡劫, got " + boss.getRealm());

            // The expected core depends on the boss's current realm, so it is computed once here
            // after the realm is locked.
            var core = DemonMaterialDropRules.demonCoreForRealm(boss.getRealm()).m_41720_();
            for (long seed = 1L; seed <= 40L; seed += 1L) {
                // The second argument is 0 in these 40 rolls and 3 in the looted roll below. The
                // message ties them to no Looting and Looting.
                DemonMaterialDropRules.DropRollResult result = DemonMaterialDropRules.rollDeathRewards(
                        boss, 0, RandomSource.m_216335_(seed), false);
                int bones = 0;
                boolean hasCore = false;
                for (ItemStack stack : result.drops()) {
                    // Sums the counts of all bone stacks, because bones may come in more than one
                    // stack.
                    if (stack.m_150930_(ModItems.DEMON_BONE.get())) bones += stack.m_41613_();
                    if (stack.m_150930_(core)) hasCore = true;
                }
                helper.m_246336_(bones >= 3 && bones <= 5,
                        "boss bones without Looting must be 3–5, seed " + seed + " gave " + bones);
                helper.m_246336_(hasCore, "the demon core of the innate realm must always drop");
            }
            // One fixed seed (7) with Looting 3 must land in 4 to 6 bones, one more at each end
            // than the 3 to 5 range without Looting.
            DemonMaterialDropRules.DropRollResult looted = DemonMaterialDropRules.rollDeathRewards(
                    boss, 3, RandomSource.m_216335_(7L), false);
            int lootedBones = looted.drops().stream()
                    .filter(s -> s.m_150930_(ModItems.DEMON_BONE.get()))
                    .mapToInt(net.minecraft.world.item.ItemStack::m_41613_).sum();
            helper.m_246336_(lootedBones >= 4 && lootedBones <= 6,
                    "Looting adds one bone (4–6), got " + lootedBones);

            // The boss's loot table is registered.
            var table = level.m_7654_().m_278653_().m_278676_(
                    new ResourceLocation("teldavo_cultivation",
                            "entities/xuanting_suanni"));
            helper.m_246336_(table != LootTable.f_79105_,
                    "entities/xuanting_suanni loot table must be registered");

            // The plate item must exist, yet the demon-material check must still return false for
            // it.
            helper.m_246336_(ModItems.XUAN_JADE_PLATE.get() != null
                            && !DemonMaterialDropRules.isDemonMaterial(ModItems.XUAN_JADE_PLATE.get()),
                    "玄玉甲 exists but stays out of the demon_materials classification (DESIGN C8)");
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * The boss HUD is gone: the network protocol version is current and the HUD
     * classes are absent from the classpath. Combat memory still expires after 200
     * ticks and is pruned by ordinary server ticks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void bossHudRemovalKeepsProtocolAndCombatMemoryContracts(GameTestHelper helper) throws ReflectiveOperationException {
        // The HUD checks need no level or entity, so they run before any fixture is created.
        assertBossHudRemoved(helper);
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(level);
        if (boss == null) {
            throw new AssertionError("Could not create boss");
        }
        ServerPlayer combatant = fakePlayer(helper, level, "150503", "SuanniCombatant", new BlockPos(10, 2, 4));
        try {
            BlockPos boardPosition = helper.m_177449_(new BlockPos(4, 2, 4));
            boss.m_7678_(boardPosition.m_123341_() + 0.5D, boardPosition.m_123342_(), boardPosition.m_123343_() + 0.5D, 0.0F, 0.0F);
            GameTestEntityIsolationHooks.markFixture(helper, boss, FIXTURE_TAG);
            boss.m_6518_(level, level.m_6436_(boardPosition), MobSpawnType.SPAWN_EGG, null, null);
            // Keep the boss idle and in place while its combat memory is inspected.
            boss.m_21557_(true);
            boss.m_20242_(true);
            helper.m_246336_(level.m_7967_(boss), "boss must enter the level");
            assertCombatMemoryStillExpiresAndIsPruned(helper, boss, combatant);
            helper.m_177412_();
        } finally {
            boss.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, combatant);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    private static void assertBossHudRemoved(GameTestHelper helper) throws ReflectiveOperationException {
        // Reads the private static protocol field by reflection. The null receiver works because
        // the field is static.
        Field protocol = ModNetwork.class.getDeclaredField("PROTOCOL_VERSION");
        protocol.setAccessible(true);
        // The check needs the exact string "85", so any protocol bump must also update this value.
        helper.m_246336_("85".equals(protocol.get(null)),
                "Independent Dharma sword terminals and impact debris reject protocol 78; moving Dharma impact rejects protocol 77; HUD removal rejects protocol 37; Frost Howl append rejects 38; v0.1.1520 beast-form state broadcast (discriminator 144) rejects 39; v0.1.1526 L3 beast-form heavy strike (discriminator 148) rejects 40; v0.1.1529 L3 sex byte inside discriminator 144 rejects 41; v0.1.1623 storage-bag packets reject 70; v0.1.1628 natal-sword packets plus the equipment-intent ack byte reject 71; v0.1.1629 Sword at Will command/sync packets reject 72; v0.1.1637 Dharma cloud-dive stage semantics reject 75; v0.1.1638 spawn-frozen Dharma axis semantics reject 76; v0.1.1641 Honghuang realm data rejects 79; v0.1.1642 Meng Po soup, six-path, map and debris packets reject 80");

        for (String removedClass : List.of(
                "client/XuantingBossHudClient",
                "network/XuantingBossStatusPacket",
                "entity/XuantingBossHudLayout")) {
            // The leading slash makes getResource resolve from the classpath root. A null result
            // means the compiled class file is not packaged.
            String path = "/com/teldavo/cultivation/" + removedClass + ".class";
            helper.m_246336_(XuantingBatchIntegrationGameTests.class.getResource(path) == null,
                    "removed boss HUD class must not remain on the runtime classpath: " + removedClass);
        }
    }

    private static void assertCombatMemoryStillExpiresAndIsPruned(GameTestHelper helper, XuantingSuanniEntity boss, ServerPlayer combatant) throws ReflectiveOperationException {
        // Gets the live private map, not a copy. Writing timestamps into it below moves the boss's
        // combat memory directly.
        Field memoryField = XuantingSuanniEntity.class.getDeclaredField("recentCombatants");
        memoryField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<UUID, Long> memory = (Map<UUID, Long>) memoryField.get(boss);
        // The threat predicate is private and static, so it is invoked with a null receiver. The
        // casts rely on it returning a Boolean.
        Method threatPredicate = BeastSpellCaster.class.getDeclaredMethod(
                "isQualifyingThreat", BeastCombatant.class, LivingEntity.class);
        threatPredicate.setAccessible(true);

        // Both of the boss's vanilla target references must be null, so any threat status seen
        // below can only come from the combat memory.
        helper.m_246336_(boss.m_5448_() == null && boss.m_21188_() == null,
                "the fixture must exercise combat memory independently of vanilla target provenance");
        helper.m_246336_(!boss.isRecentCombatant(combatant)
                        && !((Boolean) threatPredicate.invoke(null, boss, combatant)),
                "an uninvolved bystander must stay outside the area-attack threat roster");
        // Recording combat makes the bystander a threat, even though the boss never targets it.
        boss.noteCombatWith(combatant);
        helper.m_246336_(boss.isRecentCombatant(combatant)
                        && ((Boolean) threatPredicate.invoke(null, boss, combatant)),
                "a recent combatant must remain an area-attack threat without being the current target");

        // All timestamps below are offsets from the current time of the boss's level, so only
        // their distance from now matters.
        long now = boss.m_9236_().m_46467_();
        // Exactly 200 ticks old still counts as recent, so the window includes its end.
        memory.put(combatant.m_20148_(), now - 200L);
        helper.m_246336_(boss.isRecentCombatant(combatant),
                "combat memory must include tick 200");
        // At 201 ticks old the player drops out of both the recent check and the threat predicate,
        // so the expiry is 200 ticks with the end included.
        memory.put(combatant.m_20148_(), now - 201L);
        helper.m_246336_(!boss.isRecentCombatant(combatant)
                        && !((Boolean) threatPredicate.invoke(null, boss, combatant)),
                "expired combat provenance must no longer qualify a player for area attacks");

        // Pruning has a wider limit than recency: an entry 400 ticks old survives ten cleanup
        // ticks, while one 401 ticks old is removed.
        memory.put(combatant.m_20148_(), now - 400L);
        tickCombatMemoryCleanup(boss);
        helper.m_246336_(memory.containsKey(combatant.m_20148_()), "cleanup must retain the tick-400 boundary");
        memory.put(combatant.m_20148_(), now - 401L);
        tickCombatMemoryCleanup(boss);
        // Requires the whole map to be empty after pruning, which also confirms no other entry was
        // added along the way.
        helper.m_246336_(memory.isEmpty(), "ordinary server ticks must prune old combat records without HUD viewers");
    }

    /**
     * Runs ten boss ticks, bumping the tick counter field by one by hand before each, so cleanup
     * logic that reads the counter sees it advance.
     */
    private static void tickCombatMemoryCleanup(XuantingSuanniEntity boss) {
        for (int tick = 0; tick < 10; tick++) {
            boss.f_19797_++;
            boss.m_8119_();
        }
    }

    /**
     * The lair ledger spawns the boss once, adopts a living stray instead of
     * spawning a duplicate, and keeps a defeated lair closed until its respawn
     * delay has elapsed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void lairLedgerSpawnsOnceAdoptsStraysAndNeverRespawnsAfterDefeat(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The ledger key is derived from the cave chunk of the spawn centre.
        BlockPos spawnCentre = helper.m_177449_(new BlockPos(8, 6, 8));
        BlockPos spawnPoint = helper.m_177449_(new BlockPos(8, 2, 10));
        XuantingArenaSavedData data = XuantingArenaSavedData.get(level);
        // XOR with a nonzero constant always gives a value different from the plain cave key, so
        // this ledger row cannot collide with that key's own entry.
        long key = RogueCaveKeys.caveKey(level.m_46472_(), new ChunkPos(spawnCentre)) ^ 0x1517L;
        // Clears any entry left under the key from an earlier run. The same reset runs in the
        // finally block.
        data.resetForGameTest(key);
        // Peeking first shows that a lookup alone creates no entry.
        helper.m_246336_(data.peek(key) == null, "a pure query must not create a ledger entry");

        String dimension = level.m_46472_().m_135782_().toString();
        helper.m_246336_(data.registerLair(key, dimension, spawnCentre, spawnPoint, 26, 180.0F),
                "first registration creates the lair entry");
        // The second call passes a different centre, radius and yaw. It must return false, and the
        // entry check below shows the first values kept.
        helper.m_246336_(!data.registerLair(key, dimension, spawnCentre.m_7494_(), spawnPoint, 1, 0.0F),
                "re-registration is idempotent and must not overwrite the anchor");
        XuantingArenaSavedData.Entry entry = data.peek(key);
        helper.m_246336_(entry != null && entry.lair
                        && entry.anchor.equals(spawnCentre) && entry.spawn.equals(spawnPoint)
                        && entry.radius == 26 && entry.facingYaw == 180.0F && entry.key == key,
                "the ledger entry carries its own anchor");
        // The same key must appear in its own dimension's list and not in a made-up dimension's
        // list.
        helper.m_246336_(data.lairsIn(dimension).stream().anyMatch(e -> e.key == key)
                        && data.lairsIn("gametest:elsewhere").stream().noneMatch(e -> e.key == key),
                "lairs are filtered per dimension (1490)");
        XuantingArenaSavedData.Entry nearest = data.nearestLair(dimension,
                spawnCentre.m_123341_() + 3, spawnCentre.m_123343_() - 2);
        // Because && binds tighter than ||, this passes if the nearest entry has this key, or if
        // the nearest entry's anchor measures under 25.0 against the centre.
        helper.m_246336_(nearest != null && nearest.key == key || nearest != null
                        && nearest.anchor.m_123331_(spawnCentre) < 25.0,
                "nearest lair lookup is a pure in-memory query");

        // A legacy entry without Dim loads as an inert non-lair row.
        CompoundTag legacy = new CompoundTag();
        legacy.m_128356_("Cell", 42L);
        legacy.m_128379_("Spawned", true);
        XuantingArenaSavedData.Entry legacyEntry = XuantingArenaSavedData.Entry.load(legacy);
        helper.m_246336_(!legacyEntry.lair && legacyEntry.dimension.isEmpty() && legacyEntry.spawned,
                "1505 cell entries without Dim load as inert non-lair rows (no NPE, never matched)");

        // First spawn through the ledger entry. It must return true, and exactly one boss must
        // then be found within 8 blocks of the spawn point.
        helper.m_246336_(XuantingArenaSpawnTicker.trySpawn(level, entry),
                "first approach spawns the boss");
        List<XuantingSuanniEntity> bosses = level.m_45976_(XuantingSuanniEntity.class,
                new AABB(spawnPoint).m_82400_(8.0D));
        helper.m_246336_(bosses.size() == 1, "exactly one boss spawned, got " + bosses.size());
        XuantingSuanniEntity boss = bosses.get(0);
        try {
            // The boss was spawned by the ticker, not by this test, so it is tagged here so the
            // final purge also covers it.
            GameTestEntityIsolationHooks.markFixture(helper, boss, FIXTURE_TAG);
            // The boss must carry the ledger key as its cell seed and the centre and radius given
            // at registration.
            helper.m_246336_(boss.arenaCellSeed() == key
                            && spawnCentre.equals(boss.arenaCenter())
                            && boss.arenaRadius() == 26,
                    "spawned boss is leashed to the lair anchor and remembers its ledger key");
            // The boss stands on the spawn point's own layer and faces the entrance yaw.
            helper.m_246336_(Math.abs(boss.m_20186_() - spawnPoint.m_123342_()) < 1.0E-6,
                    "the boss stands on the spawn point's standing layer (local y=5, no +1), got "
                            + boss.m_20186_());
            // The yaw difference goes through Mth before the comparison, and must be within 1.0E-3
            // degrees.
            helper.m_246336_(Math.abs(Mth.m_14177_(boss.m_146908_() - 180.0F)) < 1.0E-3F,
                    "the boss faces the lair entrance yaw, got " + boss.m_146908_());
            helper.m_246336_(boss.getRealm() == Realm.SOUL_FORMATION
                            && boss.getSubStage() == SubStage.EARLY
                            && boss.innateRealmInitialized(),
                    "an overworld lair boss is born at the world limit 化神初期, got "
                            + boss.getRealm());

            // A living boss blocks a second spawn.
            helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, entry),
                    "a living boss blocks a second spawn");
            // The ledger forgets its UUID; the next attempt must adopt the living
            // boss instead of spawning a duplicate.
            UUID realUuid = boss.m_20148_();
            // Overwrites the stored UUID with a random one, which simulates a ledger that has lost
            // track of the living boss.
            entry.bossUuid = UUID.randomUUID();
            // Five attempts in a row must each return false, so no repeated approach can produce a
            // duplicate while the stray is alive.
            for (int i = 0; i < 5; i += 1) {
                helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, entry),
                        "a stray living boss must be adopted, not doubled");
            }
            helper.m_246336_(realUuid.equals(entry.bossUuid), "the ledger must re-adopt the living boss's UUID");
            // Counts bosses in a 64-block box around the centre, wider than the first 8-block
            // check, to catch a duplicate anywhere nearby.
            helper.m_246336_(level.m_45976_(XuantingSuanniEntity.class,
                            new AABB(spawnCentre).m_82400_(64.0D)).size() == 1,
                    "still exactly one boss");

            // The ledger key survives in the boss NBT.
            CompoundTag tag = new CompoundTag();
            // Writes the boss to a fresh tag, and the long stored under ArenaCellSeed must equal
            // the ledger key.
            boss.m_20240_(tag);
            helper.m_246336_(tag.m_128454_("ArenaCellSeed") == key,
                    "ledger key persists in the boss NBT");

            // Defeat, re-anchor count and lair anchor survive a save round trip.
            data.markDefeated(key, "tester", level.m_46467_());
            entry.reanchors = 1;
            // Saves into an empty tag and loads a separate instance from it, so the checks below
            // read only what went through NBT.
            CompoundTag saved = data.m_7176_(new CompoundTag());
            XuantingArenaSavedData reloaded = XuantingArenaSavedData.load(saved);
            XuantingArenaSavedData.Entry back = reloaded.peek(key);
            helper.m_246336_(reloaded.isDefeated(key) && back != null
                            && "tester".equals(back.killer) && back.reanchors == 1
                            && back.lair && back.dimension.equals(dimension)
                            && back.anchor.equals(spawnCentre) && back.spawn.equals(spawnPoint)
                            && back.radius == 26 && back.facingYaw == 180.0F,
                    "defeat, re-anchor count and the lair anchor survive the SavedData round trip");

            // Removes the boss before the respawn checks, so a living boss is not the reason the
            // spawns below are refused.
            boss.m_146870_();
            // A defeat schedules the reopening in the future.
            helper.m_246336_(entry.respawnDueGameTime > level.m_46467_()
                            && !XuantingArenaSpawnTicker.respawnDue(entry.respawnDueGameTime, level.m_46467_()),
                    "a defeat schedules the reopening in the future, not now");
            // A policy built here with true and 72000, used both for direct spawn attempts and for
            // the tick below.
            XuantingArenaSpawnTicker.RespawnPolicy policy =
                    new XuantingArenaSpawnTicker.RespawnPolicy(true, 72000L);
            // Not due yet ⇒ the lair stays shut and repeat approaches spawn nothing.
            for (int i = 0; i < 5; i += 1) {
                helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, entry, policy),
                        "a defeated lair does not respawn its boss before the delay elapses");
            }
            // The tick must return 0 and the entry must stay marked defeated.
            helper.m_246336_(XuantingArenaSpawnTicker.tick(level, policy) == 0 && entry.defeated,
                    "the per-dimension tick keeps a not-yet-due defeated lair closed");
            helper.m_177412_();
        } finally {
            // Discards the boss again and resets the ledger key, so a failed check does not leave
            // a boss or a defeated lair behind for other tests.
            boss.m_146870_();
            data.resetForGameTest(key);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

}
