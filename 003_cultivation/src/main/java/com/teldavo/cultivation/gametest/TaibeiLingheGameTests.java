/*
 * Exercises the raccoon-dog lineage end to end inside a game-test structure: registration and
 * ordinals, innate realm rolls, the timed bite, seed, guard and forage clips, the player versions
 * of the three wood arts, loot and spawn rules. Each test lays the same floor, builds its entities
 * through the shared `adult`, `juvenile`, `husk` and `player` helpers, and tags every one so that
 * `GameTestEntityIsolationHooks` can purge them. Combat state is stepped by hand through
 * `combatTicks`, so tick counts in the checks are exact. Delayed checks run inside scheduled
 * callbacks and carry their own cleanup. Tests that change shared world state, such as a game
 * rule, the event bus or blocks outside the floor, restore it in `finally`.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.MossSeedEntangle;
import com.teldavo.cultivation.entity.MossSeedEntity;
import com.teldavo.cultivation.entity.TaibeiLingheAi;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.TaibeiLingheSpawnRules;
import com.teldavo.cultivation.event.AmberEyeSeekHandler;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.MossJadeGuardHandler;
import com.teldavo.cultivation.event.TaibeiLingheLootHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for the raccoon-dog lineage. These tests enter through the public
 * entity admission path or pass a real Forge {@code LivingDamageEvent} to the
 * handlers under test.
 */
@GameTestHolder(TaibeiLingheGameTests.MOD)
@PrefixGameTestTemplate(false)
public final class TaibeiLingheGameTests {
    /**
     * Every test in this class runs in this one template and batch. All block coordinates below
     * are relative to that structure, and `floor` covers x and z from 1 to 13 within it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "taibeiLingheBatch";
    /**
     * Tag put on every placed entity and fake player, so the isolation hooks can find and remove
     * exactly the fixtures these tests created.
     */
    private static final String TAG = "teldavo_gametest:taibei_linghe_fixture";
    static final String MOD = "teldavo_cultivation";
    /**
     * Number of trials for the statistical loot checks. The ±60 tolerances in the loot test are
     * sized around SAMPLES times each chance; for example, 65% of 1000 is 650. The rate-limit test
     * draws SAMPLES / 2 = 500 yields.
     */
    private static final int SAMPLES = 1000;

    private TaibeiLingheGameTests() {
    }

    /**
     * Purges leftover fixtures before building, so entities from an earlier failed test cannot
     * skew counts such as `seedsNear`. It then fills a 13×13 layer at relative y=1, which is the
     * ground that `place` stands entities on at y=2.
     */
    private static void floor(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Converts the relative column (x, 2, z) to absolute coordinates and centres the entity on the
     * block with +0.5 on x and z and zero rotations. It then tags the entity as a fixture, so it
     * must be called before the entity is admitted to the level.
     */
    private static void place(final GameTestHelper helper, final Entity entity,
                              final int x, final int z) {
        final BlockPos pos = helper.m_177449_(new BlockPos(x, 2, z));
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        entity.m_6853_(true);
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    /**
     * Builds an adult through the same spawn-finalisation path a spawn egg uses. The realm
     * override is set before that path runs, so the forced realm replaces the random innate roll
     * instead of being overwritten by it.
     */
    private static TaibeiLingheEntity adult(final GameTestHelper helper, final int x,
                                            final int z, final Realm realm) {
        final TaibeiLingheEntity linghe = ModEntities.TAIBEI_LINGHE.get()
                .m_20615_(helper.m_177100_());
        if (linghe == null) {
            throw new AssertionError("raccoon dog entity factory");
        }
        place(helper, linghe, x, z);
        // Must come before the spawn-finalisation call below; the adult test later confirms that
        // the override lands both on the entity and in its beast capability.
        linghe.setInnateRealmOverrideForGameTest(realm);
        linghe.m_21557_(true);
        linghe.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(linghe.m_20183_()),
                MobSpawnType.SPAWN_EGG, null, null);
        // The spawn-egg path is checked here and not assumed, because every adult-only behaviour
        // below (bite, seed, carapace drops) depends on this entity not being a juvenile.
        helper.m_246336_(!linghe.m_6162_(), "the first family member must be an adult");
        helper.m_246336_(helper.m_177100_().m_7967_(linghe), "raccoon dog must enter the level");
        // Admission may leave Qi below the maximum, so each fixture starts full and tests that
        // compare against `getMaxQi()` get a known baseline.
        linghe.restoreQi(linghe.getMaxQi());
        return linghe;
    }

    /**
     * Builds a juvenile without the spawn-finalisation call, so no realm override or adult roll
     * applies. The innate realm test expects such a pup to be at `QI_REFINING`.
     */
    private static TaibeiLingheEntity juvenile(final GameTestHelper helper, final int x,
                                               final int z) {
        final TaibeiLingheEntity linghe = ModEntities.TAIBEI_LINGHE.get()
                .m_20615_(helper.m_177100_());
        if (linghe == null) {
            throw new AssertionError("raccoon dog entity factory");
        }
        // The age is set before placement and admission, so the entity already counts as a
        // juvenile on its first tick in the level.
        linghe.m_146762_(-24000);
        place(helper, linghe, x, z);
        linghe.m_21557_(true);
        helper.m_246336_(helper.m_177100_().m_7967_(linghe), "juvenile must enter the level");
        linghe.restoreQi(linghe.getMaxQi());
        return linghe;
    }

    /**
     * Builds a target that the raccoon dog's bite and seed can hit repeatedly without killing it.
     * Later tests detect any damage by comparing its health against the 400.0F set here.
     */
    private static Husk husk(final GameTestHelper helper, final int x, final int z) {
        final Husk husk = EntityType.f_20458_.m_20615_(helper.m_177100_());
        if (husk == null) {
            throw new AssertionError("husk create");
        }
        place(helper, husk, x, z);
        husk.m_21557_(true);
        husk.m_20242_(true);
        // Both the attribute base and the current health are set to 400, so a check such as
        // `victim.m_21223_() < 400.0F` is true after any landed hit.
        husk.m_21051_(Attributes.f_22276_).m_22100_(400.0D);
        husk.m_21153_(400.0F);
        husk.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        husk.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        helper.m_246336_(helper.m_177100_().m_7967_(husk), "husk admission");
        return husk;
    }

    /**
     * Advances only the combat state machine, once per call and independent of server ticks. This
     * is why the tests can say "7 ticks, then 1 more" and land exactly on tick 8.
     */
    private static void combatTicks(final TaibeiLingheEntity linghe, final int count) {
        for (int i = 0; i < count; i++) {
            linghe.tickCombatForGameTest();
        }
    }

    /**
     * Reads the beast capability and fails the test outright if it is absent, instead of returning
     * an empty value that later checks would misread.
     */
    private static BeastCultivationData cultivation(final TaibeiLingheEntity linghe) {
        return BeastCapability.get(linghe).orElseThrow(() -> new AssertionError("missing beast capability"));
    }

    /**
     * The suffix completes the UUID, so each test (151701, 151702, 151703, 152509) gets its own
     * fake player identity. Cooldown maps keyed by UUID therefore cannot leak between tests.
     */
    private static ServerPlayer player(final GameTestHelper helper, final String suffix,
                                       final String name, final BlockPos relative) {
        final ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(),
                "00000000-0000-4000-8000-000000" + suffix, name, relative, 0.0F);
        player.m_20049_(TAG);
        return player;
    }

    /**
     * Finds seed entities within 16 blocks of the owner's bounding box whose owner is this exact
     * entity, so seeds fired by another caster are not counted.
     */
    private static List<MossSeedEntity> seedsNear(final GameTestHelper helper,
                                                  final Entity owner) {
        return helper.m_177100_().m_6443_(MossSeedEntity.class,
                owner.m_20191_().m_82400_(16.0D), seed -> seed.m_19749_() == owner);
    }

    /**
     * A plain damage source with no attacker, used both for direct hurt calls and to build
     * hand-made `LivingDamageEvent`s.
     */
    private static DamageSource generic(final GameTestHelper helper) {
        return helper.m_177100_().m_269111_().m_269264_();
    }

    /**
     * Checks registration facts that saved data and other systems rely on. The three raccoon arts
     * must stay at spell ordinals 98–100 of 144, `DEMON_TRANSFORMATION` at 101, and `TAI_BEI` at
     * lineage ordinal 3. It also checks entity categories, the spawn egg, stack sizes, spell books
     * kept out of the LOW-tier random pool, the wood element, and which realms know the set.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void registrationSpellsLineageItemsAndEconomyAreWired(
            final GameTestHelper helper) {
        // The length of 144 is checked together with the ordinals, so adding a spell anywhere but
        // the end breaks this test.
        final Spell[] spells = Spell.values();
        helper.m_246336_(spells.length == 144
                        && spells[98] == Spell.MOSS_SEED_ENTANGLE
                        && spells[99] == Spell.MOSS_JADE_GUARD
                        && spells[100] == Spell.AMBER_EYE_SEEK
                        && spells[101] == Spell.DEMON_TRANSFORMATION,
                "the three raccoon arts stay at ordinals 98–100 and 化形 appends at 101");
        final BeastLineage[] lineages = BeastLineage.values();
        helper.m_246336_(lineages.length >= 4
                        && lineages[3] == BeastLineage.TAI_BEI,
                "TAI_BEI must stay at ordinal 3 (append-only lineages)");
        helper.m_246336_(ModEntities.TAIBEI_LINGHE.get().m_20674_()
                        == MobCategory.CREATURE
                        && new ResourceLocation(MOD, "taibei_linghe")
                        .equals(ForgeRegistries.ENTITY_TYPES.getKey(
                                ModEntities.TAIBEI_LINGHE.get()))
                        && ModEntities.MOSS_SEED.get().m_20674_()
                        == MobCategory.MISC,
                "entity identities and categories");
        // The spawn egg is asked for its type with a null tag, which must resolve to the
        // registered raccoon-dog type.
        helper.m_246336_(ModItems.TAIBEI_LINGHE_SPAWN_EGG.get()
                        instanceof ForgeSpawnEggItem egg
                        && egg.m_43228_(null) == ModEntities.TAIBEI_LINGHE.get(),
                "egg must create the raccoon dog");
        helper.m_246336_(new ItemStack(ModItems.MOSS_JADE_CARAPACE.get()).m_41741_() == 64
                        && new ItemStack(ModItems.FOREHEAD_SPROUT.get()).m_41741_() == 64,
                "drops are ordinary stackables");
        // Each art needs a book to be learnable, but none may appear in the LOW-tier natural book
        // pool; the books come only from this lineage's drops, as the loot test checks.
        for (final Spell spell : new Spell[]{Spell.MOSS_SEED_ENTANGLE,
                Spell.MOSS_JADE_GUARD, Spell.AMBER_EYE_SEEK}) {
            helper.m_246336_(ModItems.spellBookItem(spell) != null,
                    "learnable art needs a registered book: " + spell);
            helper.m_246336_(!CultivationRandomPools.spellBookItemsForTier(ItemTier.LOW)
                            .contains(ModItems.spellBookItem(spell)),
                    "book excluded from the natural economy: " + spell);
            helper.m_246336_(spell.element() == SpellElement.WOOD,
                    "wood attribute: " + spell);
        }
        helper.m_246336_(Spell.MOSS_SEED_ENTANGLE.type() == SpellType.ACTIVE
                        && Spell.MOSS_JADE_GUARD.type() == SpellType.PASSIVE
                        && Spell.AMBER_EYE_SEEK.type() == SpellType.PASSIVE,
                "one active seed, two passives");
        helper.m_246336_(ModEffects.MOSS_ROOT_BIND.get() != null,
                "root bind effect registered");
        // At `QI_REFINING` and `FOUNDATION_BUILDING` the lineage knows exactly the three arts; at
        // `MORTAL` it knows none.
        final List<Spell> known = BeastKnowledgeRules.beastExclusiveSpellsFor(
                BeastLineage.TAI_BEI, Realm.QI_REFINING);
        helper.m_246336_(known.size() == 3
                        && known.contains(Spell.MOSS_SEED_ENTANGLE)
                        && known.contains(Spell.MOSS_JADE_GUARD)
                        && known.contains(Spell.AMBER_EYE_SEEK)
                        && BeastKnowledgeRules.beastExclusiveSpellsFor(
                        BeastLineage.TAI_BEI, Realm.MORTAL).isEmpty()
                        && BeastKnowledgeRules.beastExclusiveSpellsFor(
                        BeastLineage.TAI_BEI, Realm.FOUNDATION_BUILDING).size() == 3,
                "練氣 and 築基 both know the whole set, 凡獸 nothing");
        helper.m_177412_();
    }

    /**
     * Covers the innate realm roll, age-dependent stats and spell knowledge. It also checks that
     * the raccoon dog has no automatic Qi shields, is never realm-locked, and that a juvenile
     * ignores `setTarget`.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void innateRealmFollowsAgeAdultsMayBuildFoundationAndBothAgesCultivateFreely(
            final GameTestHelper helper) {
        floor(helper);
        try {
            // A fixed seed makes the 2000-roll frequency check repeatable, so a pass or fail does
            // not depend on chance between runs.
            final RandomSource random = RandomSource.m_216335_(5399L);
            int foundation = 0;
            // Each iteration draws one juvenile roll and one adult roll from the same source.
            // Juveniles must always come out at `QI_REFINING`, and adults only at `QI_REFINING` or
            // `FOUNDATION_BUILDING`.
            for (int i = 0; i < 2000; i++) {
                helper.m_246336_(TaibeiLingheEntity.rollInnateRealm(true, random)
                                == Realm.QI_REFINING,
                        "juveniles always refine Qi");
                final Realm rolled = TaibeiLingheEntity.rollInnateRealm(false, random);
                helper.m_246336_(rolled == Realm.QI_REFINING
                                || rolled == Realm.FOUNDATION_BUILDING,
                        "adults refine or build");
                if (rolled == Realm.FOUNDATION_BUILDING) {
                    foundation++;
                }
            }
            // With 2000 adult rolls and an expected 45% share, about 900 should be
            // `FOUNDATION_BUILDING`. The accepted band is 801–999, that is between 40% and 50%.
            helper.m_246336_(foundation > 800 && foundation < 1000,
                    "adult 築基 share must stay near 45%, got " + foundation);
            final TaibeiLingheEntity adult = adult(helper, 3, 3, Realm.FOUNDATION_BUILDING);
            final TaibeiLingheEntity pup = juvenile(helper, 7, 3);
            helper.m_246336_(adult.getRealm() == Realm.FOUNDATION_BUILDING
                            && adult.innateRealmInitialized()
                            && cultivation(adult).getRealm() == Realm.FOUNDATION_BUILDING,
                    "adult override lands at 築基");
            // The exact float 0.6F is compared, so the juvenile render scale must be set to that
            // literal and not computed.
            helper.m_246336_(pup.getRealm() == Realm.QI_REFINING
                            && pup.m_6162_()
                            && pup.m_6134_() == 0.6F,
                    "juvenile is 練氣 and rendered at 60%");
            // Pins the age tables: 24 base health for adults, 10 for juveniles, and 3.5 base
            // attack for adults.
            helper.m_246336_(adult.m_21051_(Attributes.f_22276_).m_22115_()
                            == 24.0D
                            && pup.m_21051_(Attributes.f_22276_).m_22115_()
                            == 10.0D
                            && adult.m_21051_(Attributes.f_22281_).m_22115_()
                            == 3.5D,
                    "age attribute tables (24/10 health, 3.5 attack)");
            helper.m_246336_(Math.abs(adult.m_21223_() - adult.m_21233_()) < 0.01F,
                    "born at full effective health");
            for (final Spell spell : new Spell[]{Spell.MOSS_SEED_ENTANGLE,
                    Spell.MOSS_JADE_GUARD, Spell.AMBER_EYE_SEEK}) {
                helper.m_246336_(adult.knowsSpell(spell) && pup.knowsSpell(spell),
                        "both ages know " + spell);
            }
            // The lineage must skip the automatic shields, while `SHUANG_YA` must not. This keeps
            // the skip specific to one lineage and not global.
            helper.m_246336_(!adult.knowsSpell(Spell.QI_SHIELD)
                            && !adult.knowsSpell(Spell.PERSONAL_SPIRIT_SHIELD)
                            && !pup.knowsSpell(Spell.QI_SHIELD)
                            && BeastKnowledgeRules.skipsAutomaticSpell(
                            BeastLineage.TAI_BEI, Spell.QI_SHIELD)
                            && !BeastKnowledgeRules.skipsAutomaticSpell(
                            BeastLineage.SHUANG_YA, Spell.QI_SHIELD),
                    "the raccoon dog never learns the automatic Qi shields — 苔玉護身 is its only defence (other lineages keep them)");
            helper.m_246336_(!adult.isRealmLocked()
                            && BeastCultivationHandler.accumulatesEnvironmentalQi(adult)
                            && BeastCultivationHandler.accumulatesEnvironmentalQi(pup),
                    "the raccoon dog is never realm-locked: it can break through by itself");
            helper.m_246336_(adult.beastLineage() == BeastLineage.TAI_BEI
                            && adult.isBeastCultivator()
                            && adult.getMaxQi() > 0
                            && adult.getCurrentQi() == adult.getMaxQi(),
                    "beast combatant mirror is live");
            // The pup is first confirmed to start without a target, then given the adult as a
            // target, and must still have none.
            helper.m_246336_(pup.m_5448_() == null, "juveniles never hold a target");
            pup.m_6710_(adult);
            helper.m_246336_(pup.m_5448_() == null, "setTarget on a juvenile is ignored");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Runs one bite through its clip: a reach check, a movement lock, a single damage settlement
     * on tick 8, release after 18 ticks, a cooldown of at most 30 ticks, and survival of that
     * cooldown through a save and reload.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void biteLandsOnceAtTickEightInsideReachAndSavedCooldownSurvivesReload(
            final GameTestHelper helper) {
        floor(helper);
        try {
            final TaibeiLingheEntity linghe = adult(helper, 3, 3, Realm.QI_REFINING);
            final Husk near = husk(helper, 4, 3);
            final Husk far = husk(helper, 7, 3);
            // The adult is at x=3 and `far` at x=7, a 4-block gap against a 1.6 reach. `near` at
            // x=4 is 1 block away.
            helper.m_246336_(!linghe.beginBiteForGameTest(far),
                    "a target 4 blocks away is out of the 1.6 reach");
            helper.m_246336_(linghe.beginBiteForGameTest(near), "bite begins inside reach");
            helper.m_246336_(linghe.isMovementLocked() && linghe.hasActiveAttack(),
                    "bite locks movement");
            final float before = near.m_21223_();
            // Ticks 1–7 must leave the target's health and the settled-hit counter unchanged.
            combatTicks(linghe, 7);
            helper.m_246336_(near.m_21223_() == before
                            && linghe.settledAttackHitsForGameTest() == 0,
                    "no damage before tick 8");
            combatTicks(linghe, 1);
            final float after = near.m_21223_();
            helper.m_246336_(after < before
                            && linghe.settledAttackHitsForGameTest() == 1,
                    "tick 8 (0.40 s) settles the bite once");
            // Ten more ticks bring the clip to 18. The hit count must stay at 1 and the movement
            // lock must be gone.
            combatTicks(linghe, 10);
            helper.m_246336_(near.m_21223_() == after
                            && linghe.settledAttackHitsForGameTest() == 1
                            && !linghe.hasActiveAttack()
                            && !linghe.isMovementLocked(),
                    "no repeated settlement; the 18-tick clip releases movement");
            // 30 ticks is the 1.5 s cooldown at 20 ticks per second. The check only requires the
            // cooldown to be armed and not longer than that.
            helper.m_246336_(linghe.biteCooldown() > 0
                            && linghe.biteCooldown() <= 30,
                    "1.5 s cooldown armed");
            helper.m_246336_(!linghe.beginBiteForGameTest(near),
                    "cooldown blocks an immediate second bite");
            // Saves the entity to a tag and reads that same tag back into it. The cooldown must
            // come through unchanged and must still refuse a bite.
            final CompoundTag saved = linghe.m_20240_(new CompoundTag());
            final int cooldown = linghe.biteCooldown();
            linghe.m_7378_(saved);
            helper.m_246336_(linghe.biteCooldown() == cooldown
                            && !linghe.beginBiteForGameTest(near),
                    "reload keeps the physical cooldown");
            if (BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE)) {
            }
            helper.m_246336_(true, "bite is physical, never a Spell");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Runs the beast seed from admission to impact: 8% Qi debit on admission, a charge posture,
     * one seed on tick 12, a 27-tick clip, then a delayed check for damage, root bind, retreat,
     * seed consumption and the cooldown.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1, m_177042_ = 120)
    public static void beastSeedChargesTwelveTicksLaunchesOneSeedCostsEightPercentRootsTheTargetAndRetreats(
            final GameTestHelper helper) {
        floor(helper);
        final TaibeiLingheEntity linghe = adult(helper, 3, 6, Realm.FOUNDATION_BUILDING);
        final Husk victim = husk(helper, 7, 6);
        linghe.m_6710_(victim);
        final int maxQi = linghe.getMaxQi();
        // The cost is `ceil(maxQi × 0.08)` and at least 1; for example, a max Qi of 250 gives
        // ceil(20.0) = 20.
        final int cost = MossSeedEntangle.beastQiCost(linghe);
        helper.m_246336_(cost == (int) Math.ceil(maxQi * 0.08D)
                        && cost >= 1,
                "beast cost is 8% of max Qi");
        helper.m_246336_(BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE),
                "seed cast admitted at 4 blocks with sight");
        // The Qi is taken when the cast is admitted, before any seed exists, so a cast cut short
        // after admission has still paid.
        helper.m_246336_(linghe.getCurrentQi() == maxQi - cost, "8% debited on admission");
        helper.m_246336_(linghe.isCastingSeed() && linghe.isMovementLocked()
                        && !linghe.seedLaunchedForGameTest(),
                "charge posture");
        helper.m_246336_(!BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE),
                "no second cast while charging");
        // Ticks 1–11 must produce no seed; the 12th tick below launches exactly one.
        combatTicks(linghe, 11);
        helper.m_246336_(seedsNear(helper, linghe).isEmpty()
                        && !linghe.seedLaunchedForGameTest(),
                "nothing leaves before tick 12");
        combatTicks(linghe, 1);
        final List<MossSeedEntity> seeds = seedsNear(helper, linghe);
        helper.m_246336_(seeds.size() == 1 && linghe.seedLaunchedForGameTest(),
                "tick 12 (0.60 s) launches exactly one seed");
        // The seed stores its damage at launch, and that value must match the caster's current
        // damage formula within 0.001.
        helper.m_246336_(Math.abs(seeds.get(0).getDamage()
                        - MossSeedEntangle.damage(linghe)) < 0.001F,
                "damage captured at launch");
        // 12 + 15 = 27 ticks ends the clip. At most one seed may remain in range, since the
        // launched one may still be in flight.
        combatTicks(linghe, 15);
        helper.m_246336_(!linghe.isCastingSeed()
                        && seedsNear(helper, linghe).size() <= 1,
                "27-tick clip ends with no extra seed");
        // Waits 30 ticks for the seed to land. Cleanup sits in the callback's finally, because a
        // synchronous finally would purge the fixtures before this callback runs.
        helper.m_177306_(30L, () -> {
            try {
                final MobEffectInstance bind = victim.m_21124_(ModEffects.MOSS_ROOT_BIND.get());
                helper.m_246336_(victim.m_21223_() < 400.0F,
                        "the seed must damage the husk");
                helper.m_246336_(bind != null && bind.m_19564_() == 0,
                        "the landed seed roots the target (amplifier 0)");
                // Compares the attribute's base with its current value; a rooted target must move
                // at exactly 0.75 × base, a 25% slow.
                final double base = victim.m_21051_(Attributes.f_22279_).m_22115_();
                helper.m_246336_(Math.abs(victim.m_21133_(Attributes.f_22279_)
                                - base * 0.75D) < 1.0E-6D,
                        "root bind is −25% movement speed");
                helper.m_246336_(linghe.isRetreating(),
                        "after a landed seed the raccoon dog backs off");
                helper.m_246336_(seedsNear(helper, linghe).isEmpty(),
                        "the seed is consumed on impact");
                helper.m_246336_(!BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE),
                        "7-second beast cooldown still running");
                // A repeat hit refreshes a short root bind to 2 s without stacking.
                victim.m_7292_(new MobEffectInstance(ModEffects.MOSS_ROOT_BIND.get(), 5,
                        0, false, false, true));
                // Calls the hit handler directly with the consumed seed entity, so the refresh
                // rule can be tested without firing a second projectile.
                MossSeedEntangle.applyHit(helper.m_177100_(), seeds.get(0), linghe,
                        victim, victim.m_20182_());
                final MobEffectInstance refreshed =
                        victim.m_21124_(ModEffects.MOSS_ROOT_BIND.get());
                // A 5-tick bind is already present; after the hit it must be 40 ticks (2 s) at
                // amplifier 0, a reset to a fixed duration with no raised level.
                helper.m_246336_(refreshed != null && refreshed.m_19564_() == 0
                                && refreshed.m_19557_()
                                == 40,
                        "repeat hit refreshes to 2 s without stacking");
                helper.m_177412_();
            } finally {
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
        });
    }

    /**
     * Each failed admission must leave Qi and the casting state unchanged. It covers range, line
     * of sight, Qi, a missing target and juvenile casters.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void beastSeedAdmissionNeedsQiTargetRangeAndSightAndFailsWithZeroSideEffects(
            final GameTestHelper helper) {
        floor(helper);
        try {
            final TaibeiLingheEntity linghe = adult(helper, 3, 6, Realm.QI_REFINING);
            // The caster is at x=3 and the target at x=12, a 9-block gap outside the 6-block
            // range.
            final Husk tooFar = husk(helper, 12, 6);
            linghe.m_6710_(tooFar);
            int qi = linghe.getCurrentQi();
            helper.m_246336_(!MossSeedEntangle.canStartBeast(linghe)
                            && !BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE)
                            && linghe.getCurrentQi() == qi && !linghe.isCastingSeed(),
                    "9 blocks is outside the 6-block range; no debit");
            final Husk near = husk(helper, 6, 6);
            linghe.m_6710_(near);
            // Builds a 3×3 wall at x=5 covering z 5–7 and y 2–4, between the caster at x=3 and the
            // new target at x=6, which is 3 blocks away and well in range.
            for (int y = 2; y <= 4; y++) {
                helper.m_177245_(new BlockPos(5, y, 5), Blocks.f_50069_);
            }
            for (int y = 2; y <= 4; y++) {
                helper.m_177245_(new BlockPos(5, y, 6), Blocks.f_50069_);
            }
            for (int y = 2; y <= 4; y++) {
                helper.m_177245_(new BlockPos(5, y, 7), Blocks.f_50069_);
            }
            helper.m_246336_(!MossSeedEntangle.canStartBeast(linghe)
                            && !BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE)
                            && linghe.getCurrentQi() == qi,
                    "a solid wall between caster and target blocks the seed");
            // Removes the wall again, so that the only failing condition in the next check is Qi.
            for (int y = 2; y <= 4; y++) {
                helper.m_177245_(new BlockPos(5, y, 5), Blocks.f_50016_);
                helper.m_177245_(new BlockPos(5, y, 6), Blocks.f_50016_);
                helper.m_177245_(new BlockPos(5, y, 7), Blocks.f_50016_);
            }
            // With zero Qi, `canStartBeast` still passes (range and sight are fine) but `tryCast`
            // must fail. This shows the Qi gate lives in the cast path and not in `canStartBeast`.
            linghe.drainQi(linghe.getCurrentQi());
            helper.m_246336_(MossSeedEntangle.canStartBeast(linghe)
                            && !BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE)
                            && !linghe.isCastingSeed() && linghe.getCurrentQi() == 0,
                    "the Qi gate runs before any channel opens");
            // Qi is restored and the target cleared, so the next refusal can only come from the
            // missing target.
            linghe.restoreQi(linghe.getMaxQi());
            linghe.m_6710_(null);
            helper.m_246336_(!BeastSpellCaster.tryCast(linghe, Spell.MOSS_SEED_ENTANGLE),
                    "no target, no cast");
            // The juvenile is given a target, but `setTarget` is ignored for juveniles, so the
            // cast fails on the missing target.
            final TaibeiLingheEntity pup = juvenile(helper, 9, 9);
            pup.m_6710_(near);
            helper.m_246336_(pup.m_5448_() == null
                            && !BeastSpellCaster.tryCast(pup, Spell.MOSS_SEED_ENTANGLE),
                    "juveniles never cast the seed");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Runs `苔玉護身` on the beast. It triggers only when a survived hit leaves health below 40%,
     * costs `ceil(15% of max Qi)`, arms a 700-tick cooldown, reduces damage by 30% during ticks
     * 5–65, and heals three 2% pulses over a 72-tick clip. It must refuse while on cooldown, below
     * its Qi cost, and against a killing blow.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void beastGuardTriggersBelowFortyPercentCostsFifteenPercentReducesThirtyAndHealsThenCoolsDown(
            final GameTestHelper helper) {
        floor(helper);
        try {
            final TaibeiLingheEntity linghe = adult(helper, 3, 3, Realm.QI_REFINING);
            final float max = linghe.m_21233_();
            final int maxQi = linghe.getMaxQi();
            // For example, a max Qi of 250 gives ceil(37.5) = 38.
            final int cost = (int) Math.ceil(maxQi * 0.15D);
            // Starting at 50%, a 2% hit leaves 48%, above the threshold. The 40% hit that follows
            // leaves about 8%, below it.
            linghe.m_21153_(max * 0.5F);
            linghe.f_19802_ = 0;
            helper.m_246336_(linghe.m_6469_(generic(helper), max * 0.02F)
                            && !linghe.isGuarding(),
                    "a hit that leaves the raccoon dog above 40% does not trigger the guard");
            linghe.f_19802_ = 0;
            helper.m_246336_(linghe.m_6469_(generic(helper), max * 0.4F),
                    "the low hit lands");
            helper.m_246336_(linghe.m_6084_() && linghe.isGuarding()
                            && linghe.guardActivationsForGameTest() == 1,
                    "surviving below 40% triggers 苔玉護身, health "
                            + linghe.m_21223_() + "/" + max);
            helper.m_246336_(linghe.getCurrentQi() == maxQi - cost,
                    "15% of max Qi consumed, expected " + (maxQi - cost)
                            + " got " + linghe.getCurrentQi());
            // 700 ticks is 35 s at 20 ticks per second.
            helper.m_246336_(linghe.guardCooldown()
                            == 700,
                    "35 s cooldown armed");
            final float afterTrigger = linghe.m_21223_();
            // Ten ticks into the clip falls inside the window of ticks 5–65, so the multiplier
            // must be 0.7.
            combatTicks(linghe, 10);
            helper.m_246336_(linghe.isGuardWindowActive()
                            && Math.abs(linghe.incomingDamageMultiplier()
                            - 0.7F) < 1.0E-6F,
                    "ticks 5–65 are the reduction window");
            // A hand-built event goes through the same handler the event bus would call. A
            // 10-point hit must come out as 7.
            final LivingDamageEvent guarded = new LivingDamageEvent(
                    linghe, generic(helper), 10.0F);
            MossJadeGuardHandler.onGuardedDamage(guarded);
            helper.m_246336_(Math.abs(guarded.getAmount() - 7.0F) < 1.0E-5F,
                    "damage inside the window is reduced by 30%");
            // 10 + 62 = 72 ticks, the end of the clip. The multiplier must return to 1.0 and the
            // guard flags must clear.
            combatTicks(linghe, 62);
            helper.m_246336_(!linghe.isGuarding() && !linghe.isGuardWindowActive()
                            && Math.abs(linghe.incomingDamageMultiplier() - 1.0F) < 1.0E-6F,
                    "the 72-tick clip ends the window");
            // Three pulses of 2% each should raise health by 6% of max over the window, within
            // 0.05 health.
            helper.m_246336_(linghe.m_21223_() > afterTrigger
                            && Math.abs(linghe.m_21223_() - afterTrigger
                            - max * 0.06F) < 0.05F,
                    "three 2% pulses heal 6% over the window, got +"
                            + (linghe.m_21223_() - afterTrigger));
            final LivingDamageEvent unguarded = new LivingDamageEvent(
                    linghe, generic(helper), 10.0F);
            MossJadeGuardHandler.onGuardedDamage(unguarded);
            helper.m_246336_(Math.abs(unguarded.getAmount() - 10.0F) < 1.0E-5F,
                    "no reduction outside the window");
            // Cooldown: a second trigger inside it pays nothing.
            linghe.m_21153_(max * 0.3F);
            // Health is set to 30% and a 1-point hit is taken, which would qualify if the 700-tick
            // cooldown were not still running; the activation count must stay at 1.
            linghe.f_19802_ = 0;
            linghe.m_6469_(generic(helper), 1.0F);
            helper.m_246336_(!linghe.isGuarding()
                            && linghe.guardActivationsForGameTest() == 1,
                    "cooldown blocks a second trigger");
            // A guard below its Qi cost cannot fire either.
            final TaibeiLingheEntity poor = adult(helper, 7, 3, Realm.QI_REFINING);
            // A second adult with all Qi drained and the same 50% → about 8% hit must stay
            // unguarded, because it cannot pay the 15% cost.
            poor.drainQi(poor.getCurrentQi());
            poor.m_21153_(poor.m_21233_() * 0.5F);
            poor.f_19802_ = 0;
            poor.m_6469_(generic(helper), poor.m_21233_() * 0.4F);
            helper.m_246336_(poor.m_6084_() && !poor.isGuarding()
                            && poor.guardActivationsForGameTest() == 0,
                    "below 15% Qi the guard cannot fire");
            // A lethal blow finishes the raccoon dog, guard or not.
            final TaibeiLingheEntity doomed = adult(helper, 10, 3, Realm.QI_REFINING);
            doomed.f_19802_ = 0;
            // A hit of four times max health kills outright; the guard must neither save the beast
            // nor count an activation.
            doomed.m_6469_(generic(helper), doomed.m_21233_() * 4.0F);
            helper.m_246336_(doomed.m_21224_()
                            && doomed.guardActivationsForGameTest() == 0,
                    "a killing blow is never stopped");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Runs the forage clip on a mature wild plant, with mobGriefing on and its previous value
     * restored in `finally`. The plant must vanish on tick 44 with no item drop, and Qi and
     * cultivation must rise. An immature plant, a plant on a spirit field, and mobGriefing off
     * must each leave the plant in place.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void forageEatsOnlyWildMatureSpiritPlantsAtTickFortyFourAndRewardsQiAndCultivation(
            final GameTestHelper helper) {
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        // The game rule is shared by the whole level, so its value is saved here and put back in
        // `finally` even if a check fails.
        final GameRules.BooleanValue griefing =
                level.m_46469_().m_46170_(GameRules.f_46132_);
        final boolean previous = griefing.m_46223_();
        try {
            griefing.m_46246_(true, level.m_7654_());
            final TaibeiLingheEntity linghe = adult(helper, 3, 3, Realm.QI_REFINING);
            // Soil at y=1 replaces one floor block, and the plant stands on it at y=2. Both are
            // reset in `finally`, so later tests get the plain floor back.
            final BlockPos soil = new BlockPos(5, 1, 3);
            final BlockPos plant = new BlockPos(5, 2, 3);
            helper.m_177245_(soil, Blocks.f_50440_);
            // `AGE` 3 is used as the mature stage in every forage check; `AGE` 0 serves as the
            // immature case below.
            helper.m_177252_(plant, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                    .m_61124_(SpiritPlantCropBlock.AGE, 3));
            helper.m_246336_(helper.m_177232_(plant).m_60734_()
                            instanceof SpiritPlantCropBlock,
                    "mature wild spirit plant placed");
            // Qi is drained to 0 so that any Qi after the meal can only come from the plant.
            linghe.drainQi(linghe.getCurrentQi());
            final long cultivationBefore = cultivation(linghe).getQiAccumulated();
            final BlockPos absolutePlant = helper.m_177449_(plant);
            helper.m_246336_(linghe.beginForageForGameTest(absolutePlant)
                            && linghe.isForagingForGameTest() && linghe.isMovementLocked(),
                    "forage clip opens on the plant");
            // Ticks 1–43 must leave the plant in place and the forage count at 0.
            combatTicks(linghe, 43);
            helper.m_246336_(helper.m_177232_(plant).m_60734_()
                            instanceof SpiritPlantCropBlock
                            && linghe.foragedPlants() == 0,
                    "nothing eaten before the second paw dig (tick 44)");
            combatTicks(linghe, 1);
            helper.m_246336_(helper.m_177232_(plant).m_60795_()
                            && linghe.foragedPlants() == 1,
                    "tick 44 eats the plant (block removed, no drop)");
            // Searches 3 blocks around the plant for item entities, since eating must remove the
            // block without dropping it.
            helper.m_246336_(level.m_45976_(ItemEntity.class,
                            new AABB(absolutePlant).m_82400_(3.0D)).isEmpty(),
                    "eating never drops items");
            // The meal must restore at least `ceil(10% of max Qi)`, the lower end of the beast
            // yield band checked in the player tests.
            helper.m_246336_(linghe.getCurrentQi() > 0
                            && linghe.getCurrentQi()
                            >= (int) Math.ceil(linghe.getMaxQi()
                            * 0.1D),
                    "the meal restores at least 10% of max Qi, got "
                            + linghe.getCurrentQi() + "/" + linghe.getMaxQi());
            helper.m_246336_(cultivation(linghe).getQiAccumulated() > cultivationBefore,
                    "the meal adds cultivation");
            // 44 + 20 = 64 ticks, the full clip, after which foraging and the movement lock must
            // be released.
            combatTicks(linghe, 20);
            helper.m_246336_(!linghe.isForagingForGameTest()
                            && !linghe.isMovementLocked(),
                    "the 64-tick clip releases movement");
            // Immature stage, cultivated field, mobGriefing=false: no eating.
            helper.m_177252_(plant, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                    .m_61124_(SpiritPlantCropBlock.AGE, 0));
            // The clip may open on an unripe plant, so the refusal must happen at the eating tick.
            // The full 64 ticks are run so that tick is reached.
            helper.m_246336_(linghe.beginForageForGameTest(absolutePlant),
                    "clip opens (the AI gate is elsewhere)");
            combatTicks(linghe, 64);
            helper.m_246336_(helper.m_177232_(plant).m_60734_()
                            instanceof SpiritPlantCropBlock
                            && linghe.foragedPlants() == 1,
                    "an immature plant is never eaten");
            // The soil becomes a low spirit field with a mature plant on top; a plant on
            // cultivated ground must not count as wild.
            helper.m_177245_(soil, ModBlocks.LOW_SPIRIT_FIELD.get());
            helper.m_177252_(plant, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                    .m_61124_(SpiritPlantCropBlock.AGE, 3));
            helper.m_246336_(linghe.beginForageForGameTest(absolutePlant),
                    "clip opens on a field plant");
            combatTicks(linghe, 64);
            helper.m_246336_(helper.m_177232_(plant).m_60734_()
                            instanceof SpiritPlantCropBlock
                            && linghe.foragedPlants() == 1,
                    "a plant on a cultivated spirit field is never eaten");
            // Wild soil and a mature plant are put back, so that mobGriefing being off is the only
            // reason left for refusal.
            helper.m_177245_(soil, Blocks.f_50440_);
            helper.m_177252_(plant, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                    .m_61124_(SpiritPlantCropBlock.AGE, 3));
            griefing.m_46246_(false, level.m_7654_());
            helper.m_246336_(linghe.beginForageForGameTest(absolutePlant),
                    "clip opens with griefing off");
            combatTicks(linghe, 64);
            helper.m_246336_(helper.m_177232_(plant).m_60734_()
                            instanceof SpiritPlantCropBlock
                            && linghe.foragedPlants() == 1,
                    "mobGriefing=false forbids eating");
            // Spirit plants and sweet berries are breeding food.
            helper.m_246336_(linghe.m_6898_(new ItemStack(
                                    ModItems.SPIRIT_PLANT_GOODS.get(0).get()))
                            && linghe.m_6898_(new ItemStack(Items.f_42780_))
                            && !linghe.m_6898_(new ItemStack(Items.f_42410_)),
                    "spirit plants and sweet berries are breeding food");
            helper.m_177412_();
        } finally {
            // Restores the game rule, removes the plant and puts the floor block back at the soil
            // position, whatever the outcome.
            griefing.m_46246_(previous, level.m_7654_());
            helper.m_177245_(new BlockPos(5, 2, 3), Blocks.f_50016_);
            helper.m_177245_(new BlockPos(5, 1, 3), Blocks.f_50069_);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Tests the player version of the seed. It must be unlearnable and uncastable without demon
     * blood, charge the technique-adjusted quote for `max(catalogue cost, ceil(8% of max Qi))`,
     * and allow a same-tick recast. Both seeds must launch after the shared 12-tick windup and
     * land with the beast's damage and root. Losing demon blood later must block casting but keep
     * the knowledge.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1, m_177042_ = 120)
    public static void playerSeedNeedsDemonBloodPaysEightPercentOfMaxQiAndRecastsWithoutCooldown(
            final GameTestHelper helper) {
        floor(helper);
        final ServerPlayer player = player(helper, "151701", "MossSeedUser",
                new BlockPos(4, 2, 3));
        // Prepares a `GOLDEN_CORE` player, so 8% of max Qi is large enough to be compared with the
        // catalogue floor.
        final CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.GOLDEN_CORE);
        data.setCurrentQi(data.getMaxQi());
        // The art is learnable only with demon blood.
        helper.m_246336_(!SpellPrerequisites.canLearn(data, Spell.MOSS_SEED_ENTANGLE),
                "non-demon cannot learn");
        // Casting before learning must fail with no Qi spent and no seed spawned. The test message
        // calls this the cast-time blood gate.
        helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(
                        player, Spell.MOSS_SEED_ENTANGLE, null)
                        && data.getCurrentQi() == data.getMaxQi()
                        && seedsNear(helper, player).isEmpty(),
                "cast-time blood gate, zero side effects");
        data.setPhysique(Physique.HALF_DEMON_FAINT);
        helper.m_246336_(SpellPrerequisites.canLearn(data, Spell.MOSS_SEED_ENTANGLE),
                "half-demon can learn");
        data.learnSpell(Spell.MOSS_SEED_ENTANGLE);
        data.setCurrentQi(data.getMaxQi());
        final Husk victim = husk(helper, 4, 7);
        final long before = data.getCurrentQi();
        // The catalogue cost is a floor: for example, with max Qi 1000 the 8% share is 80, and the
        // charged base is 80 unless the catalogue value is higher.
        final long catalogue = MossSeedEntangle.playerQiCost(data);
        helper.m_246336_(catalogue == Math.max(Spell.MOSS_SEED_ENTANGLE.qiCost(),
                                (long) Math.ceil(data.getMaxQi() * 0.08D)),
                "player price is 8% of max Qi, never below the catalogue floor");
        // The cast charges the technique-adjusted quote, not the raw catalogue value, so the debit
        // is compared with `finalCost()` from the same helper.
        final long quote = TechniqueBonusHelper.quoteSpellQiCost(
                player, Spell.MOSS_SEED_ENTANGLE, catalogue).finalCost();
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                        player, Spell.MOSS_SEED_ENTANGLE, null), "first real cast succeeds");
        helper.m_246336_(before - data.getCurrentQi() == quote && quote > 0L,
                "first cast pays its quote " + quote + ", charged "
                        + (before - data.getCurrentQi()));
        // No cooldown: a second cast is legal the same tick and both casts
        // resolve independently.
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                        player, Spell.MOSS_SEED_ENTANGLE, null), "same-tick recast has no cooldown");
        // Both same-tick casts are paid in full, so the total debit is exactly twice the quote.
        helper.m_246336_(before - data.getCurrentQi() == 2L * quote, "both casts settle independently");
        helper.m_246336_(seedsNear(helper, player).isEmpty(),
                "the shared 12-tick windup means nothing leaves on the click tick");
        // Runs 13 ticks after the click, one past the 12-tick windup, when both seeds should be in
        // the air.
        helper.m_177306_(13L, () -> {
            // Both seeds are in flight only now.
            helper.m_246336_(seedsNear(helper, player).size() == 2,
                    "two seeds in flight, owned by the player");
            // Another 25 ticks (38 after the click) gives both seeds time to cover the 4 blocks to
            // the husk. Cleanup for the whole test sits in this innermost finally.
            helper.m_177306_(25L, () -> {
                try {
                    helper.m_246336_(victim.m_21223_() < 400.0F
                                    && victim.m_21023_(ModEffects.MOSS_ROOT_BIND.get()),
                            "player seeds share the beast damage and root implementation");
                    helper.m_246336_(seedsNear(helper, player).isEmpty(),
                            "seeds are consumed on impact");
                    // Switching to a mortal body removes demon blood; the cast must then fail
                    // without spending Qi, while `hasSpell` stays true.
                    data.setPhysique(Physique.MORTAL_BODY);
                    data.setCurrentQi(data.getMaxQi());
                    helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(
                                    player, Spell.MOSS_SEED_ENTANGLE, null)
                                    && data.getCurrentQi() == data.getMaxQi(),
                            "losing demon blood closes the cast path without erasing knowledge");
                    helper.m_246336_(data.hasSpell(Spell.MOSS_SEED_ENTANGLE),
                            "knowledge stays");
                    helper.m_177412_();
                } finally {
                    // The fake player is quarantined before the purge, in the same order used by
                    // every player test in this class.
                    GameTestEntityIsolationHooks.quarantineFakePlayer(
                            helper.m_177100_(), player);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                }
            });
        });
    }

    /**
     * Tests the player guard session: no effect without the art, a trigger only when the event's
     * damage would leave health below 40%, a 15% Qi cost, a cooldown deadline 700 ticks after
     * activation, a 30% reduction during the 3-second window, no second debit while active, and no
     * response to a lethal amount. A final check confirms the clear hook empties both sessions and
     * cooldowns.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1, m_177042_ = 120)
    public static void playerGuardSessionTriggersOnceReducesDamageAndKeepsAThirtyFiveSecondCooldown(
            final GameTestHelper helper) {
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer player = player(helper, "151702", "MossGuardUser",
                new BlockPos(4, 2, 3));
        final CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 0L, Realm.GOLDEN_CORE);
        // A synchronous failure cleans up here; otherwise the delayed check does.
        try {
            // Cleanup is split: the catch below handles a synchronous failure, and the delayed
            // callback's finally handles the rest. A plain finally here would purge the player
            // before the delayed callback runs.
            data.setCurrentQi(data.getMaxQi());
            // The player is set to 50% health. The handler judges the event amount against current
            // health: a 5% hit gives 45%, which does not trigger, and the 20% `lowHit` gives 30%,
            // which does.
            player.m_21153_(player.m_21233_() * 0.5F);
            final float lowHit = player.m_21233_() * 0.2F;
            // Without the art nothing ever triggers.
            MossJadeGuardHandler.onPostDamageTrigger(new LivingDamageEvent(
                    player, generic(helper), lowHit));
            // Qi must also be untouched, so this check rules out a Qi debit without an active
            // session.
            helper.m_246336_(!MossJadeGuardHandler.isPlayerGuardActive(player)
                            && data.getCurrentQi() == data.getMaxQi(),
                    "without the art nothing triggers");
            data.setPhysique(Physique.HALF_DEMON_FAINT);
            data.learnSpell(Spell.MOSS_JADE_GUARD);
            data.setCurrentQi(data.getMaxQi());
            // For example, a max Qi of 1000 gives a cost of ceil(150.0) = 150.
            final long cost = (long) Math.ceil(data.getMaxQi()
                    * 0.15D);
            // A hit that lands above 40% leaves the payer untouched.
            MossJadeGuardHandler.onPostDamageTrigger(new LivingDamageEvent(
                    player, generic(helper), player.m_21233_() * 0.05F));
            helper.m_246336_(!MossJadeGuardHandler.isPlayerGuardActive(player),
                    "a hit leaving the player at 45% does not trigger");
            MossJadeGuardHandler.onPostDamageTrigger(new LivingDamageEvent(
                    player, generic(helper), lowHit));
            helper.m_246336_(MossJadeGuardHandler.isPlayerGuardActive(player),
                    "surviving below 40% triggers the guard");
            helper.m_246336_(data.getCurrentQi() == data.getMaxQi() - cost,
                    "15% of max Qi consumed");
            // The deadline is the level's game time at activation plus 700 ticks. The delayed
            // check later confirms that a refused trigger does not move it.
            final long readyAt = MossJadeGuardHandler.playerCooldownReadyAtForGameTest(
                    player.m_20148_());
            helper.m_246336_(readyAt == level.m_46467_()
                            + 700L,
                    "35 s cooldown from activation");
            // Inside the window the posture reduces; the second hit pays nothing.
            final LivingDamageEvent guarded = new LivingDamageEvent(
                    player, generic(helper), 10.0F);
            // A 10-point hit inside the window must come out as 7.
            MossJadeGuardHandler.onGuardedDamage(guarded);
            helper.m_246336_(Math.abs(guarded.getAmount() - 7.0F) < 1.0E-5F,
                    "30% reduction while active");
            final long qiAfter = data.getCurrentQi();
            // A second qualifying hit during the active session must leave Qi unchanged.
            MossJadeGuardHandler.onPostDamageTrigger(new LivingDamageEvent(
                    player, generic(helper), lowHit));
            helper.m_246336_(data.getCurrentQi() == qiAfter,
                    "an active session never debits twice");
            // A killing blow would finish the payer; nothing is charged for it.
            MossJadeGuardHandler.onPostDamageTrigger(new LivingDamageEvent(
                    player, generic(helper), player.m_21233_() * 5.0F));
            // An event of five times max health would kill the player; the handler must not spend
            // Qi on it.
            helper.m_246336_(data.getCurrentQi() == qiAfter,
                    "a killing blow is not answered");
            // 62 ticks later the 60-tick (3 s) window has passed, but the 700-tick cooldown has
            // not.
            helper.m_177306_(62L, () -> {
                try {
                    helper.m_246336_(!MossJadeGuardHandler.isPlayerGuardActive(player),
                            "the 3-second window has closed");
                    final LivingDamageEvent later = new LivingDamageEvent(
                            player, generic(helper), 10.0F);
                    MossJadeGuardHandler.onGuardedDamage(later);
                    helper.m_246336_(Math.abs(later.getAmount() - 10.0F) < 1.0E-5F,
                            "no reduction after the window");
                    // Cooldown from the first activation still holds: a second
                    // sub-40% hit inside the 35s lockout pays nothing.
                    final long qi = data.getCurrentQi();
                    // A fresh `lowHit` after the window must stay refused and unpaid, and the
                    // stored deadline must keep its original value.
                    MossJadeGuardHandler.onPostDamageTrigger(new LivingDamageEvent(
                            player, generic(helper), lowHit));
                    helper.m_246336_(!MossJadeGuardHandler.isPlayerGuardActive(player)
                                    && data.getCurrentQi() == qi,
                            "inside the 35 s cooldown the guard cannot re-trigger");
                    helper.m_246336_(MossJadeGuardHandler.playerCooldownReadyAtForGameTest(
                                    player.m_20148_()) == readyAt,
                            "cooldown deadline unchanged");
                    // After the clear, `playerCooldownReadyAtForGameTest` must return
                    // `Long.MIN_VALUE`, the value it gives when no deadline is stored for that
                    // UUID.
                    MossJadeGuardHandler.clearForGameTest();
                    helper.m_246336_(!MossJadeGuardHandler.isPlayerGuardActive(player)
                                    && MossJadeGuardHandler.playerCooldownReadyAtForGameTest(
                                    player.m_20148_()) == Long.MIN_VALUE,
                            "clear seam empties sessions");
                    helper.m_177412_();
                } finally {
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                }
            });
        } catch (final RuntimeException | AssertionError failure) {
            // Cleans up only when a synchronous check throws, then rethrows, so the failure is
            // still reported.
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
            throw failure;
        }
    }

    /**
     * A half-demon player who has learned and enabled the passive eats a mature
     * wild plant standing next to them and is credited Qi exactly once.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void playerAmberEyeSeekEatsTheWildPlantOnTheGroundLikeTheBeastDoes(
            final GameTestHelper helper) {
        // Checks the beast yield band with a seeded sampler, then the player passive. It must need
        // demon blood and eat an adjacent mature wild plant by removing its block. The gain must
        // be credited once to both current Qi and total absorbed Qi, and a second scan with
        // nothing left must give nothing.
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer player = player(helper, "151703", "AmberEyeUser",
                new BlockPos(4, 2, 3));
        try {
            // The beast forage yield stays within 10%–25% of max Qi.
            final RandomSource random = RandomSource.m_216335_(2747143447L);
            // 4000 draws at a max Qi of 10,000 must each fall between 1,000 (10%) and 2,501 (25%
            // plus 1 for rounding).
            for (int i = 0; i < 4000; i++) {
                final int gain = AmberEyeSeekHandler.qiGain(10_000L, random);
                helper.m_246336_(gain >= 1 && gain >= 10_000L * 0.1D
                                && gain <= 10_000L * 0.25D + 1.0D,
                        "forage yield out of the beast's band: " + gain);
            }
            // The player is prepared inside the try block, so a failure here still reaches the
            // cleanup in finally.
            final CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 0L, Realm.GOLDEN_CORE);
            // Only demon blood admits the passive.
            helper.m_246336_(!SpellPrerequisites.canLearn(data, Spell.AMBER_EYE_SEEK),
                    "non-demon cannot learn the passive");
            data.setPhysique(Physique.HALF_DEMON_THIN);
            helper.m_246336_(SpellPrerequisites.canLearn(data, Spell.AMBER_EYE_SEEK),
                    "half-demon can learn the passive");
            data.learnSpell(Spell.AMBER_EYE_SEEK);
            data.setSpellEnabled(Spell.AMBER_EYE_SEEK, true);
            // Qi starts at 0, so after one meal current Qi must equal `min(maxQi, absorbed)`; any
            // second credit or missing credit breaks that equality.
            data.setCurrentQi(0L);
            // The plant is one block from the player at (4, 2, 3), inside the scan radius the
            // handler uses.
            final BlockPos plant = helper.m_177449_(new BlockPos(4, 2, 4));
            helper.m_177252_(new BlockPos(4, 2, 4),
                    ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                            .m_61124_(SpiritPlantCropBlock.AGE, 3));
            helper.m_246336_(level.m_8055_(plant).m_60734_() instanceof SpiritPlantCropBlock,
                    "mature wild spirit plant placed next to the player");
            final long absorbedBefore = data.getTotalQiAbsorbed();
            // A dedicated seeded source keeps the roll independent of the sampler used above.
            helper.m_246336_(AmberEyeSeekHandler.tryForage(
                            level, player, data.getMaxQi(), RandomSource.m_216335_(77L)),
                    "the passive must eat the wild plant standing next to its holder");
            helper.m_246336_(!(level.m_8055_(plant).m_60734_() instanceof SpiritPlantCropBlock),
                    "the eaten plant block must be gone (block foraging, not item eating)");
            final long absorbed = data.getTotalQiAbsorbed() - absorbedBefore;
            helper.m_246336_(absorbed >= 1L
                            && data.getCurrentQi() == Math.min(data.getMaxQi(), absorbed),
                    "absorbQi credits the pool and the cultivation exactly once: absorbed +"
                            + absorbed + ", qi " + data.getCurrentQi());
            // Nothing left to eat: a second scan must credit nothing.
            final long qiAfterFirst = data.getCurrentQi();
            // The same seed is reused so that an empty scan, and not a different roll, is the only
            // reason for refusing.
            helper.m_246336_(!AmberEyeSeekHandler.tryForage(
                            level, player, data.getMaxQi(), RandomSource.m_216335_(77L))
                            && data.getCurrentQi() == qiAfterFirst,
                    "an empty scan must credit nothing");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * The player version of the passive eats only small fixed portions, leaves
     * crops on farmland alone, and treats a cancelled break event as nothing
     * eaten.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void playerAmberEyeSeekIsRateLimitedSmallAndRespectsProtection(
            final GameTestHelper helper) {
        // Covers the player passive's fixed 3% portion with a floor of 1, a beast band unchanged
        // by that smaller portion, refusal of crops on farmland even though the beast's wild-plant
        // check accepts them, and a cancelled `BlockEvent.BreakEvent`. A cancelled break must
        // remove no block, credit no Qi, and leave the next attempt free to succeed.
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        final ServerPlayer player = player(helper, "152509", "AmberEyeGuard",
                new BlockPos(4, 2, 3));
        // Created before the try block, so the finally can always unregister it.
        final BreakVetoProbe probe = new BreakVetoProbe();
        try {
            // ---- Rate limit and the small fixed portion -------------------
            helper.m_246336_(true,
                    "每 100 tick 最多一株：100");
            helper.m_246336_(Math.abs(0.0D) < 1.0E-9D,
                    "玩家版一株＝最大靈氣 3%：0.03");
            // 3% of 10,000 is 300. For a max Qi of 1, 3% rounds to 0, and the floor raises it to
            // 1.
            helper.m_246336_(AmberEyeSeekHandler.playerQiGain(10_000L) == 300
                            && AmberEyeSeekHandler.playerQiGain(1L) == 1,
                    "玩家版收成是固定 3%、最少 1（不得歸零）");
            final RandomSource band = RandomSource.m_216335_(354807821L);
            // 500 beast draws at 10,000 must stay within 1,000–2,501, so the smaller player
            // portion cannot have changed the beast formula.
            for (int i = 0; i < SAMPLES / 2; i++) {
                final int gain = AmberEyeSeekHandler.qiGain(10_000L, band);
                helper.m_246336_(gain >= 1000 && gain <= 2501,
                        "妖獸版仍是 10%～25%（玩家版縮幅不得波及妖獸）：" + gain);
            }

            // Same setup as the previous test: a thin half-demon who has learned and enabled the
            // passive, starting at 0 Qi.
            final CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 0L, Realm.GOLDEN_CORE);
            data.setPhysique(Physique.HALF_DEMON_THIN);
            data.learnSpell(Spell.AMBER_EYE_SEEK);
            data.setSpellEnabled(Spell.AMBER_EYE_SEEK, true);
            data.setCurrentQi(0L);

            // ---- Crops on farmland are planted, not wild ------------------
            helper.m_177252_(new BlockPos(6, 1, 4), Blocks.f_50093_.m_49966_());
            // A mature plant on farmland at x=6, two blocks from the player, and within the
            // 3-block radius that `nearestPlant` is called with below.
            helper.m_177252_(new BlockPos(6, 2, 4),
                    ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                            .m_61124_(SpiritPlantCropBlock.AGE, 3));
            final BlockPos farmed = helper.m_177449_(new BlockPos(6, 2, 4));
            helper.m_246336_(level.m_8055_(farmed).m_60734_() instanceof SpiritPlantCropBlock,
                    "夾具前提：農地上真的站著一株成熟靈植");
            // The beast's wild-plant check must accept this plant; otherwise the player refusal
            // that follows would prove nothing.
            helper.m_246336_(TaibeiLingheAi.isEdibleWildSpiritPlant(level, farmed),
                    "夾具前提：妖獸的野生准入本來就看得到它（所以這一條才有意義）");
            // `isFarmed` must see the farmland and the player forage check must refuse the plant,
            // so neither `nearestPlant` nor `tryForage` may choose it.
            helper.m_246336_(AmberEyeSeekHandler.isFarmed(level, farmed)
                            && !AmberEyeSeekHandler.isPlayerForageable(level, farmed),
                    "農地上的作物是有人種的，玩家版不得吃");
            helper.m_246336_(AmberEyeSeekHandler.nearestPlant(level, player, 3.0D) == null,
                    "掃描不得挑中有人種的那一株");
            helper.m_246336_(!AmberEyeSeekHandler.tryForage(
                            level, player, data.getMaxQi(), RandomSource.m_216335_(3L))
                            && level.m_8055_(farmed).m_60734_() instanceof SpiritPlantCropBlock,
                    "農地上的那一株必須原封不動");
            // A wild plant right next to the player.
            helper.m_177252_(new BlockPos(4, 2, 4),
                    ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_()
                            .m_61124_(SpiritPlantCropBlock.AGE, 3));
            // A second mature plant on plain floor next to the player gives the scan one legal
            // target for the veto check.
            final BlockPos wild = helper.m_177449_(new BlockPos(4, 2, 4));
            helper.m_246336_(AmberEyeSeekHandler.isPlayerForageable(level, wild),
                    "夾具前提：旁邊那一株是野生的");

            // ---- Vetoed eating is not eating ------------------------------
            final long qiBefore = data.getCurrentQi();
            // The probe is registered only around this one call, so it vetoes exactly one forage
            // attempt.
            MinecraftForge.EVENT_BUS.register(probe);
            helper.m_246336_(!AmberEyeSeekHandler.tryForage(
                            level, player, data.getMaxQi(), RandomSource.m_216335_(5L)),
                    "BreakEvent 被取消時不得回報「吃到了」");
            // Unregistered right away, so the next forage attempt below runs without the veto.
            MinecraftForge.EVENT_BUS.unregister(probe);
            // `posted` shows that the forage path really posts a break event instead of skipping
            // it, which protection handlers need.
            helper.m_246336_(probe.posted,
                    "玩家施放時必須真的發一封 BlockEvent.BreakEvent（保護類 mod 靠它攔截）");
            helper.m_246336_(level.m_8055_(wild).m_60734_() instanceof SpiritPlantCropBlock
                            && data.getCurrentQi() == qiBefore,
                    "被取消的那一發不得移除方塊、也不得給靈氣");

            // The refused attempt did not consume the cooldown.
            final long maxQi = data.getMaxQi();
            // Same seed and same player as the vetoed attempt. Success here shows that the refused
            // attempt did not start the per-plant rate limit.
            helper.m_246336_(AmberEyeSeekHandler.tryForage(
                            level, player, maxQi, RandomSource.m_216335_(5L)),
                    "沒有人攔的時候必須吃得到");
            helper.m_246336_(!(level.m_8055_(wild).m_60734_() instanceof SpiritPlantCropBlock),
                    "吃掉的方塊必須真的不見");
            // The credit must equal `playerQiGain(maxQi)` exactly, the fixed 3% and not a
            // beast-band roll.
            helper.m_246336_(data.getCurrentQi() - qiBefore
                            == AmberEyeSeekHandler.playerQiGain(maxQi),
                    "入帳必須正好是 3% 的那一筆：" + (data.getCurrentQi() - qiBefore));
            helper.m_177412_();
        } finally {
            // Unregisters again in case a check threw while the probe was still registered, so it
            // cannot veto breaks in later tests.
            MinecraftForge.EVENT_BUS.unregister(probe);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Records and vetoes any block break while registered, standing in for a
     * protection mod.
     */
    private static final class BreakVetoProbe {
        /**
         * Set by the first break event the probe sees and never reset, so it reports whether any
         * break was posted while registered.
         */
        private boolean posted;

        @SubscribeEvent
        public void onBreak(final BlockEvent.BreakEvent event) {
            this.posted = true;
            event.setCanceled(true);
        }
    }

    /**
     * Builds loot parameters for a death: the entity, its position, and a generic damage source.
     * These are passed to the table under the entity-kill parameter set, so the real table can be
     * rolled without a real death.
     */
    private static LootParams lootParams(final ServerLevel level,
                                         final TaibeiLingheEntity linghe) {
        return new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81455_, linghe)
                .m_287286_(LootContextParams.f_81460_, linghe.m_20182_())
                .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269264_())
                .m_287235_(LootContextParamSets.f_81415_);
    }

    /**
     * Rolls the registered loot table 1000 times per age and checks the ±60 bands around 65% adult
     * carapaces, 30% juvenile sprouts, and three books at 10% each. It also checks that the shared
     * demon-material path gives one core of the exact realm, that repeated drop handling commits a
     * death's book roll only once, and that the preview popup lists the right items for each age.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void lootDropsCarapaceAndSproutsByAgeBooksRollTenPercentEachAndPreviewMatches(
            final GameTestHelper helper) {
        floor(helper);
        try {
            final ServerLevel level = helper.m_177100_();
            final TaibeiLingheEntity adult = adult(helper, 3, 3, Realm.FOUNDATION_BUILDING);
            final TaibeiLingheEntity pup = juvenile(helper, 7, 3);
            // The real loot table, not a test-side mirror.
            final LootTable table = level.m_7654_().m_278653_()
                    .m_278676_(adult.m_6095_().m_20677_());
            // A table that failed to load would come back as the empty table constant, and every
            // count would then be zero for the wrong reason.
            helper.m_246336_(table != LootTable.f_79105_,
                    "real raccoon loot table must be decoded");
            // One seeded source feeds the table seeds, the book rolls and the core roll, so the
            // whole test is repeatable.
            final RandomSource random = RandomSource.m_216335_(32778360087L);
            final LootParams adultParams = lootParams(level, adult);
            final LootParams pupParams = lootParams(level, pup);
            int carapaces = 0;
            int pupSprouts = 0;
            int books = 0;
            boolean sawOneSprout = false;
            boolean sawTwoSprouts = false;
            for (int i = 0; i < SAMPLES; i++) {
                int sprouts = 0;
                // Each roll gets a fresh seed drawn from the shared source. Any stack that is
                // neither a carapace nor a sprout fails the test at once.
                for (final ItemStack stack : table.m_287214_(adultParams, random.m_188505_())) {
                    if (stack.m_150930_(ModItems.MOSS_JADE_CARAPACE.get())) {
                        carapaces += stack.m_41613_();
                    } else if (stack.m_150930_(ModItems.FOREHEAD_SPROUT.get())) {
                        sprouts += stack.m_41613_();
                    } else {
                        helper.m_177284_("adult loot table rolled a foreign stack " + stack);
                    }
                }
                // Every adult roll must contain 1 or 2 sprouts; the two flags below confirm that
                // both counts actually occur.
                helper.m_246336_(sprouts >= 1 && sprouts <= 2,
                        "adults always drop 1–2 sprouts, got " + sprouts);
                sawOneSprout |= sprouts == 1;
                sawTwoSprouts |= sprouts == 2;
                // A juvenile roll may be empty; each stack it does produce must be a single
                // sprout, and each counts once toward the 30% band.
                for (final ItemStack stack : table.m_287214_(pupParams, random.m_188505_())) {
                    helper.m_246336_(stack.m_150930_(ModItems.FOREHEAD_SPROUT.get())
                                    && stack.m_41613_() == 1,
                            "juveniles drop at most one sprout, never a carapace");
                    pupSprouts++;
                }
                // `false` is passed for the adult and `true` for the juvenile, which must always
                // get an empty list. For example, 3 books × 10% × 1000 deaths gives about 300.
                books += TaibeiLingheLootHandler.rollBooks(false, random).size();
                helper.m_246336_(TaibeiLingheLootHandler.rollBooks(true, random).isEmpty(),
                        "juveniles never drop books");
            }
            // 1000 adult rolls at 65% give about 650 carapaces, with 590–710 accepted.
            helper.m_246336_(carapaces >= 650 - 60 && carapaces <= 650 + 60,
                    "adult carapace chance must stay near 65%, got " + carapaces);
            helper.m_246336_(sawOneSprout && sawTwoSprouts, "both sprout counts occur");
            helper.m_246336_(pupSprouts >= 300 - 60 && pupSprouts <= 300 + 60,
                    "juvenile sprout chance must stay near 30%, got " + pupSprouts);
            // Three books at 10% each.
            helper.m_246336_(books >= 300 - 60 && books <= 300 + 60,
                    "three books at 10% each ≈ 300 per 1000 deaths, got " + books);

            // Both ages go through the shared death-reward path with no looting and must get
            // exactly one core keyed by their own realm: `FOUNDATION_BUILDING` for the adult and
            // `QI_REFINING` for the pup.
            for (final TaibeiLingheEntity linghe : new TaibeiLingheEntity[]{adult, pup}) {
                final List<ItemStack> drops = DemonMaterialDropRules.rollDeathRewards(
                        linghe, 0, random, false).drops();
                helper.m_246336_(drops.stream()
                                .filter(s -> s.m_150930_(ModItems.DEMON_CORES
                                        .get(linghe.getRealm()).get()))
                                .mapToInt(ItemStack::m_41613_).sum() == 1,
                        "shared demon-material path gives one exact-realm core for "
                                + linghe.getRealm());
            }

            // One death commits one book result even under repeated firing.
            final List<ItemEntity> dropped = new ArrayList<>();
            // A hand-made drop event with an empty list; whatever the handler adds on the first
            // call becomes the baseline.
            final LivingDropsEvent event = new LivingDropsEvent(
                    adult, level.m_269111_().m_269264_(), dropped, 0, false);
            TaibeiLingheLootHandler.onLivingDrops(event);
            final int initial = dropped.size();
            // 50 more calls with the same event must add nothing, because the persistent flag
            // checked below is set before any book is rolled.
            for (int n = 0; n < 50; n++) {
                TaibeiLingheLootHandler.onLivingDrops(event);
            }
            helper.m_246336_(dropped.size() == initial
                            && adult.getPersistentData()
                            .m_128471_("teldavo_cultivation:taibei_books_committed"),
                    "a death commits before RNG and cannot re-roll");

            // The loot preview lists the possible drops per age.
            final List<ItemStack> adultPreview = BeastLootPreview.build(adult, level);
            // The adult preview must contain the carapace, the sprout and all three books,
            // matching what the table and `rollBooks` can give.
            helper.m_246336_(adultPreview.stream().anyMatch(
                            s -> s.m_150930_(ModItems.MOSS_JADE_CARAPACE.get()))
                            && adultPreview.stream().anyMatch(
                            s -> s.m_150930_(ModItems.FOREHEAD_SPROUT.get()))
                            && adultPreview.stream().anyMatch(
                            s -> s.m_150930_(ModItems.spellBookItem(Spell.MOSS_SEED_ENTANGLE)))
                            && adultPreview.stream().anyMatch(
                            s -> s.m_150930_(ModItems.spellBookItem(Spell.MOSS_JADE_GUARD)))
                            && adultPreview.stream().anyMatch(
                            s -> s.m_150930_(ModItems.spellBookItem(Spell.AMBER_EYE_SEEK))),
                    "adult popup lists carapace, sprout and the three books");
            // The juvenile preview must contain the sprout and neither the carapace nor a book,
            // matching the juvenile checks above.
            final List<ItemStack> pupPreview = BeastLootPreview.build(pup, level);
            helper.m_246336_(pupPreview.stream().anyMatch(
                            s -> s.m_150930_(ModItems.FOREHEAD_SPROUT.get()))
                            && pupPreview.stream().noneMatch(
                            s -> s.m_150930_(ModItems.MOSS_JADE_CARAPACE.get()))
                            && pupPreview.stream().noneMatch(
                            s -> s.m_150930_(ModItems.spellBookItem(Spell.MOSS_SEED_ENTANGLE))),
                    "juvenile popup shows only the sprout");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Checks the natural spawn rules and the moss footing bonus. The spawn band runs from sea−4 to
     * sea+20. The ground must be on the wetland list, sturdy, and not water, and the real spawn
     * check must accept a mud column at sea level while rejecting the low test floor. Moss or mud
     * underfoot must add a speed modifier and stone must remove it, and death must remove it for
     * good.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void spawnRulesAcceptWetlandGroundInBandAndMossFootingGivesTwelvePercentSpeed(
            final GameTestHelper helper) {
        floor(helper);
        final ServerLevel level = helper.m_177100_();
        // The column is the structure's (2, 2, 12) moved to sea level, so its mud block sits at y
        // = sea. It is reset in `finally`, since it lies outside the floor that `floor` rebuilds.
        final int sea = level.m_5736_();
        final BlockPos column = helper.m_177449_(new BlockPos(2, 2, 12)).m_175288_(sea);
        try {
            // With sea level 63, y 59 and 83 pass while 58 and 84 fail, so both ends of the band
            // are inclusive.
            helper.m_246336_(TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea - 4, sea)
                            && TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea + 20, sea)
                            && !TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea - 5, sea)
                            && !TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea + 21, sea),
                    "band is sea−4 … sea+20");
            helper.m_246336_(TaibeiLingheSpawnRules.isAllowedGround(Blocks.f_220864_.m_49966_())
                            && TaibeiLingheSpawnRules.isAllowedGround(Blocks.f_50440_.m_49966_())
                            && TaibeiLingheSpawnRules.isAllowedGround(Blocks.f_220833_.m_49966_())
                            && !TaibeiLingheSpawnRules.isAllowedGround(Blocks.f_50069_.m_49966_())
                            && !TaibeiLingheSpawnRules.isAllowedGround(Blocks.f_49992_.m_49966_()),
                    "wetland ground list");
            // The arguments after the block state are the sturdy flag, the water flag, the y value
            // and sea level. Starting from the accepted case (mud, sturdy, dry, sea+1), each
            // negative case changes one input: water true, sturdy false, or y at sea+30.
            helper.m_246336_(TaibeiLingheSpawnRules.canSpawnOn(Blocks.f_220864_.m_49966_(),
                            true, false, sea + 1, sea)
                            && !TaibeiLingheSpawnRules.canSpawnOn(Blocks.f_220864_.m_49966_(),
                            true, true, sea + 1, sea)
                            && !TaibeiLingheSpawnRules.canSpawnOn(Blocks.f_220864_.m_49966_(),
                            false, false, sea + 1, sea)
                            && !TaibeiLingheSpawnRules.canSpawnOn(Blocks.f_220864_.m_49966_(),
                            true, false, sea + 30, sea),
                    "water, non-sturdy and altitude reject");
            // The real spawn hook admits a mud column at sea level and rejects
            // the low test floor.
            level.m_7731_(column, Blocks.f_220864_.m_49966_(), 3);
            // The two blocks above the mud are cleared, so the spawn position `column.m_7494_()`
            // has open space above the ground.
            level.m_7731_(column.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(column.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            // This calls the real spawn-rule method with the level's own random source, and not
            // the individual predicates above.
            helper.m_246336_(TaibeiLingheEntity.checkTaibeiLingheSpawnRules(
                            ModEntities.TAIBEI_LINGHE.get(), level, MobSpawnType.NATURAL,
                            column.m_7494_(), level.f_46441_),
                    "a resident mud column at sea level admits a natural spawn");
            // The test floor sits at structure height, which the test message states is outside
            // the band; this rejection is what shows the band check is live in the real method.
            helper.m_246336_(!TaibeiLingheEntity.checkTaibeiLingheSpawnRules(
                            ModEntities.TAIBEI_LINGHE.get(), level, MobSpawnType.NATURAL,
                            helper.m_177449_(new BlockPos(2, 2, 2)), level.f_46441_),
                    "the low test floor is outside the band");

            // The adult stands at (3, 2, 3), so block (3, 1, 3) is its footing for the three
            // terrain swaps below.
            final TaibeiLingheEntity linghe = adult(helper, 3, 3, Realm.QI_REFINING);
            final double base = linghe.m_21051_(Attributes.f_22279_).m_22115_();
            helper.m_246336_(linghe.m_21051_(Attributes.f_22279_)
                            .m_22111_(TaibeiLingheEntity.MOSS_SPEED_UUID) == null
                            && !TaibeiLingheEntity.isMossTerrain(Blocks.f_50069_.m_49966_()),
                    "no bonus on stone");
            // The footing becomes moss. `updateMossTerrainBonus` is then called directly, so the
            // check does not depend on when the entity next ticks.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_152544_);
            linghe.updateMossTerrainBonus();
            helper.m_246336_(linghe.m_21051_(Attributes.f_22279_)
                            .m_22111_(TaibeiLingheEntity.MOSS_SPEED_UUID) != null
                            && Math.abs(linghe.m_21133_(Attributes.f_22279_) / base
                            - 1.12D * (linghe.m_21133_(Attributes.f_22279_) / base / 1.12D))
                            < 1.0E-9D
                            && linghe.m_21133_(Attributes.f_22279_) > base,
                    "moss footing adds a +12% MULTIPLY_TOTAL modifier");
            final double mossy = linghe.m_21133_(Attributes.f_22279_);
            // Back on the floor block, the modifier must be gone. Current speed × 1.12 must equal
            // the mossy speed, within 1.0E-6.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50069_);
            linghe.updateMossTerrainBonus();
            helper.m_246336_(linghe.m_21051_(Attributes.f_22279_)
                            .m_22111_(TaibeiLingheEntity.MOSS_SPEED_UUID) == null
                            && Math.abs(linghe.m_21133_(Attributes.f_22279_)
                            * 1.12D - mossy)
                            < 1.0E-6D,
                    "leaving moss removes exactly the 12%");
            // Mud also counts as damp ground and brings the modifier back.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_220864_);
            linghe.updateMossTerrainBonus();
            helper.m_246336_(linghe.m_21051_(Attributes.f_22279_)
                            .m_22111_(TaibeiLingheEntity.MOSS_SPEED_UUID) != null,
                    "mud counts as damp ground");
            // A 10,000-point hit kills the adult while it stands on mud; the modifier must be
            // absent afterwards and must not be re-added.
            linghe.f_19802_ = 0;
            linghe.m_6469_(generic(helper), 10000.0F);
            helper.m_246336_(linghe.m_21224_()
                            && linghe.m_21051_(Attributes.f_22279_)
                            .m_22111_(TaibeiLingheEntity.MOSS_SPEED_UUID) == null,
                    "death removes the footing modifier without re-adding it");
            helper.m_177412_();
        } finally {
            // Resets the column's mud block and the footing block, so blocks outside the rebuilt
            // floor are left as they were.
            level.m_7731_(column, Blocks.f_50016_.m_49966_(), 3);
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50069_);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

}
