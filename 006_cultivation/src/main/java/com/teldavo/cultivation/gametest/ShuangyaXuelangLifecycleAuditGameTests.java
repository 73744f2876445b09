/*
 * Kills real Frost Wolf entities in GameTests and checks what their deaths actually do: the items
 * dropped, which pack members pick a target, how many members a natural spawn group admits, and
 * whether the frost speed modifier survives death. Every test first calls floor, which clears
 * earlier fixtures and lays a 13 by 13 floor, and purges marked fixtures again in a finally block.
 * DeathDropsProbe listens on the Forge bus for LivingDropsEvent and records only the wolves it was
 * told to watch. It can also reseed a wolf's random source when its drop event fires, so material
 * rolls repeat between runs. committedDrops then requires exactly one accepted event per death,
 * and close unregisters the probe and removes every drop it recorded.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.event.BeastTechniqueBookDropHandler;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Real-entity lifecycle tests for the juvenile Frost Wolf.  Damage comes from a
 * genuine vanilla arrow, Pig or player, and the sole emitted LivingDropsEvent
 * of each death is captured and checked against the loot preview.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangLifecycleAuditGameTests {
    /**
     * Namespace for the annotations; the template and batch are shared by all four tests so they
     * run in the same batch.
     */
    private static final String MOD = "teldavo_cultivation";
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "shuangyaXuelangBatch";
    /**
     * Marker tag given to every spawned entity, player and captured drop so that purgeFixture can
     * remove them between tests.
     */
    private static final String TAG = "teldavo_gametest:shuangya_xuelang_fixture";
    /**
     * Far above any wolf health; prepareLethal also lowers health to one, so a hit with this
     * amount that the wolf accepts always kills it.
     */
    private static final float LETHAL_DAMAGE = 1_000_000F;

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private ShuangyaXuelangLifecycleAuditGameTests() {
    }

    /**
     * Kills two pups that share the same knowledge, one forced to drop a fang and one forced to
     * drop none. Each real drop is compared with the popup preview, and the union of both deaths'
     * items must equal the preview set.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void juvenileTrueDeathMatchesPreviewForBothFangOutcomes(
            GameTestHelper helper) {
        floor(helper);
        try (DeathDropsProbe probe = new DeathDropsProbe(helper)) {
            ServerLevel level = helper.m_177100_();
            // Only checks that the mob-loot game rule is on; it never changes the rule, because
            // other tests share it.
            helper.m_246336_(level.m_46469_().m_46207_(GameRules.f_46135_),
                    "The real-death fixture requires doMobLoot; it must not change the shared rule");
            Pig attacker = pig(helper, 11, 3);
            // Fixed seed, so the draws below repeat on every run. The same stream feeds
            // pupWithDeterministicManual and then both setDeathLootSeed calls, so reordering those
            // calls changes which seeds are picked.
            RandomSource seeds = RandomSource.m_216335_(353550607L);
            ShuangyaXuelangEntity first = pupWithDeterministicManual(helper, seeds);
            Set<Item> expectedItems = itemSet(BeastLootPreview.build(first, level));
            Set<Item> actualItems = new HashSet<>();
            for (boolean fangExpected : new boolean[]{true, false}) {
                // The second pup keeps the first pup's low UUID bits, which are the value
                // techniquesFor used to choose its knowledge. Adding one to the high bits only
                // makes the UUID distinct, and the preview equality check below confirms the
                // knowledge stayed the same.
                ShuangyaXuelangEntity pup = fangExpected
                        ? first
                        : wolf(helper, true, 6, 3, new UUID(
                        first.m_20148_().getMostSignificantBits() + 1L,
                        first.m_20148_().getLeastSignificantBits()));
                // Must run before the death, because the bone seed is applied inside the drop
                // event that the kill fires.
                probe.watchWithBoneSeed(pup);
                DamageSource source = level.m_269111_().m_269333_(attacker);
                // The preview is built after the loot seed is reloaded, so it reflects the same
                // entity state the real death will use.
                setDeathLootSeed(helper, pup, source, seeds, fangExpected);
                List<ItemStack> preview = BeastLootPreview.build(pup, level);
                helper.m_246336_(itemSet(preview).equals(expectedItems),
                        "Both distinct juvenile UUIDs must retain the same deterministic knowledge and popup items");
                helper.m_246336_(preview.stream().anyMatch(
                                s -> s.m_150930_(ModItems.FROST_WOLF_FANG.get()))
                                && preview.stream().noneMatch(
                                s -> s.m_150930_(ModItems.spellBookItem(Spell.FROST_HOWL))),
                        "The juvenile popup must offer its possible fang and exclude the adult book");
                lethalHurt(helper, pup, source);
                List<ItemEntity> actual = probe.committedDrops(pup);
                // Adds up stack counts rather than entries, so a single stack of two fangs makes
                // the count 2 and fails either outcome.
                int fangs = actual.stream().filter(
                        e -> e.m_32055_().m_150930_(ModItems.FROST_WOLF_FANG.get()))
                        .mapToInt(e -> e.m_32055_().m_41613_()).sum();
                helper.m_246336_(fangs == (fangExpected ? 1 : 0),
                        "Real juvenile death must execute the selected zero/one fang roll; actual=" + fangs);
                helper.m_246336_(actual.stream().noneMatch(
                                e -> e.m_32055_().m_150930_(
                                        ModItems.spellBookItem(Spell.FROST_HOWL)))
                                && actual.stream().anyMatch(
                                e -> e.m_32055_().m_150930_(ModItems.DEMON_CORES
                                        .get(Realm.QI_REFINING).get())),
                        "The actual Forge event must include the juvenile core and no Frost Howl book");
                // Blood essence is skipped here just as itemSet skips it, so both sides of the set
                // comparison leave out the same items.
                for (ItemEntity drop : actual) {
                    if (isBeastBloodEssence(drop.m_32055_().m_41720_())) {
                        continue;
                    }
                    actualItems.add(drop.m_32055_().m_41720_());
                    helper.m_246336_(preview.stream().anyMatch(
                                    s -> s.m_150930_(drop.m_32055_().m_41720_())),
                            "Every committed real item must have a matching popup entry: "
                                    + drop.m_32055_());
                }
                // A hit on a pup that is already dead must be refused instead of dying a second
                // time.
                helper.m_246336_(!pup.m_6469_(source, LETHAL_DAMAGE),
                        "An already dead pup rejects a second hit");
                // Run again to prove the refused hit did not emit a second drop event; the result
                // is discarded.
                probe.committedDrops(pup);
            }
            helper.m_246336_(actualItems.equals(expectedItems),
                    "The union of both true-death item sets must equal the popup set; actual="
                            + actualItems + ", preview=" + expectedItems);
            helper.m_177412_();
        } finally {
            // The probe is closed by try-with-resources before this finally block runs, so its
            // drops are gone before the purge.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Turns a list of stacks into the set of distinct item types, ignoring counts, empty stacks
     * and blood essence. Example: fang×1, fang×2 and a core give {fang, core}.
     */
    private static Set<Item> itemSet(List<ItemStack> stacks) {
        Set<Item> items = new HashSet<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_() && !isBeastBloodEssence(stack.m_41720_())) {
                items.add(stack.m_41720_());
            }
        }
        return items;
    }

    private static boolean isBeastBloodEssence(Item item) {
        return item instanceof BeastBloodEssenceItem;
    }

    /**
     * Draws up to 4096 low-bit values from the shared stream. For each, it rolls manuals for the
     * qi-refining knowledge those bits give, using a 0.03 chance and an RNG mixed from the bits,
     * the level's current game time and a constant. A candidate is accepted only if every known
     * technique produced a manual and the spawned pup's preview contains each manual item. Each
     * attempt uses up one draw from the caller's stream.
     */
    private static ShuangyaXuelangEntity pupWithDeterministicManual(
            GameTestHelper helper, RandomSource seeds) {
        for (int attempt = 0; attempt < 4_096; attempt++) {
            long lowBits = seeds.m_188505_();
            List<Technique> known = BeastKnowledgeRules.techniquesFor(Realm.QI_REFINING, lowBits);
            List<ItemStack> manuals = BeastTechniqueBookDropHandler.rollManuals(
                    known, 0.03D, RandomSource.m_216335_(
                            lowBits ^ helper.m_177100_().m_46467_() ^ 0x6B3A_9D1C_5E7F_2481L));
            // Rejects the draw unless the roll gave one manual per technique, so a pup with three
            // techniques needs all three manuals.
            if (manuals.size() != known.size()) {
                continue;
            }
            ShuangyaXuelangEntity pup = wolf(helper, true, 3, 3,
                    new UUID(353550592L, lowBits));
            if (itemSet(BeastLootPreview.build(pup, helper.m_177100_())).containsAll(itemSet(manuals))) {
                return pup;
            }
            pup.m_146870_();
        }
        throw new AssertionError(
                "Could not select deterministic real-death manual and popup coverage");
    }

    /**
     * Searches the shared stream for a loot seed whose roll of the wolf's own loot table matches
     * the wanted fang outcome. It then stores that seed through a save and reload of the pup's
     * NBT, so the real death uses it.
     */
    private static void setDeathLootSeed(GameTestHelper helper, ShuangyaXuelangEntity pup,
                                         DamageSource source, RandomSource seeds,
                                         boolean fangExpected) {
        LootTable table = helper.m_177100_().m_7654_().m_278653_()
                .m_278676_(pup.m_5743_());
        helper.m_246336_(table != LootTable.f_79105_,
                "Canonical wolf loot table must be present");
        // Supplies the same context a real death would have: the dying pup, its position and the
        // damage source, plus the optional killer entities taken from that source.
        LootParams params = new LootParams.Builder(helper.m_177100_())
                .m_287286_(LootContextParams.f_81455_, pup)
                .m_287286_(LootContextParams.f_81460_, pup.m_20182_())
                .m_287286_(LootContextParams.f_81457_, source)
                .m_287289_(LootContextParams.f_81458_, source.m_7639_())
                .m_287289_(LootContextParams.f_81459_, source.m_7640_())
                .m_287235_(LootContextParamSets.f_81415_);
        // Each attempt uses up one draw, and draws of zero are skipped. Any non-empty result from
        // this table counts as the fang outcome, and an empty result counts as no fang.
        for (int attempt = 0; attempt < 128; attempt++) {
            long seed = seeds.m_188505_();
            if (seed == 0L) {
                continue;
            }
            boolean rolledFang = !table.m_287214_(params, seed).isEmpty();
            if (rolledFang != fangExpected) {
                continue;
            }
            // The seed goes in through the entity's own saved data rather than a setter. Reading
            // it back checks that the reload path keeps it and that the pup is still a pup.
            CompoundTag saved = pup.m_20240_(new CompoundTag());
            saved.m_128359_("DeathLootTable", pup.m_5743_().toString());
            saved.m_128356_("DeathLootTableSeed", seed);
            pup.m_7378_(saved);
            helper.m_246336_(pup.m_287233_() == seed && pup.m_6162_(),
                    "Vanilla death RNG seed must reload");
            return;
        }
        throw new AssertionError(
                "No deterministic juvenile loot outcome found within 128 shared-RNG draws");
    }

    /**
     * A real player's arrow kills a pup. Both adults of its pack that are close enough must target
     * the shooter, while a different pack, a pack adult 30 blocks up and the dead pup stay without
     * targets. The control cases in assertNoAngerAndPackAlly follow.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void lethalArrowAlertsLastPupsPackAndRespectsThreatGuards(GameTestHelper helper) {
        floor(helper);
        ServerPlayer shooter = survivalShooter(helper);
        try (DeathDropsProbe probe = new DeathDropsProbe(helper)) {
            ShuangyaXuelangEntity pup = wolf(helper, true, 3, 3);
            ShuangyaXuelangEntity adult = wolf(helper, false, 5, 4);
            ShuangyaXuelangEntity otherAdult = wolf(helper, false, 7, 4);
            // Never given the pup's pack identity, so it stands for another pack.
            ShuangyaXuelangEntity outsider = wolf(helper, false, 9, 6);
            ShuangyaXuelangEntity distant = wolf(helper, false, 3, 3);
            // Moved 30 blocks above the pup while keeping the pup's pack, which puts it outside
            // the 24-block alert sphere given in the message below.
            distant.m_6034_(distant.m_20185_(), pup.m_20186_() + 30.0D, distant.m_20189_());
            pup.setPackIdentity(pup.getPackId(), adult.m_20148_());
            for (ShuangyaXuelangEntity member : List.of(adult, otherAdult, distant)) {
                member.setPackIdentity(pup.getPackId(), adult.m_20148_());
            }
            // The value compared with 16.0 is the square of the four-block guard named in the
            // message, so the shooter is kept out of that guard.
            helper.m_246336_(shooter.m_20280_(pup) > 16.0D,
                    "Shooter must be outside the four-block pup guard");
            helper.m_246336_(adult.m_6779_(shooter),
                    "A real survival ServerPlayer must be a valid combat target");
            probe.watch(pup);
            prepareLethal(pup);
            ImpactArrow arrow = new ImpactArrow(helper.m_177100_(), shooter);
            place(helper, arrow, 3, 3);
            arrow.m_36781_(1_000_000.0D);
            arrow.m_20256_(new Vec3(-1.0D, 0.0D, 0.0D));
            helper.m_246336_(helper.m_177100_().m_7967_(arrow),
                    "Real vanilla arrow must enter the level");
            // Reseeds the pup's random source just before the hit, so any random choice during its
            // death repeats.
            pup.m_217043_().m_188584_(0L);
            // Calls the arrow's hit handler directly, so the kill does not depend on flight,
            // collision or tick timing.
            arrow.impact(pup);
            helper.m_246336_(pup.m_21224_() && !pup.m_6084_(),
                    "The real arrow impact must kill the last pup");
            probe.committedDrops(pup);
            helper.m_246336_(adult.m_5448_() == shooter && otherAdult.m_5448_() == shooter,
                    "Both surviving nearby pack adults must target the lethal arrow owner immediately");
            helper.m_246336_(outsider.m_5448_() == null && distant.m_5448_() == null
                            && pup.m_5448_() == null,
                    "Other packs, adults beyond the 24-block sphere and dead pups must not acquire targets");
            // Targets are cleared so the control checks that follow detect only new alerts.
            adult.m_6710_(null);
            otherAdult.m_6710_(null);
            assertNoAngerAndPackAlly(helper, probe, adult, otherAdult, shooter);
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), shooter);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Two control deaths that must not alert the pack. One is a lethal hit with a source carrying
     * the no-anger tag, and the other is a lethal hit by the pack's own adult. After each one,
     * both adults must still have no target.
     */
    private static void assertNoAngerAndPackAlly(
            GameTestHelper helper, DeathDropsProbe probe, ShuangyaXuelangEntity adult,
            ShuangyaXuelangEntity otherAdult, ServerPlayer attacker) {
        ShuangyaXuelangEntity quietPup = wolf(helper, true, 3, 7);
        quietPup.setPackIdentity(adult.getPackId(), adult.m_20148_());
        probe.watch(quietPup);
        DamageSource noAnger = helper.m_177100_().m_269111_().m_269364_(attacker);
        helper.m_246336_(noAnger.m_269533_(DamageTypeTags.f_268718_),
                "Negative control must use the real NO_ANGER tag");
        quietPup.m_217043_().m_188584_(0L);
        lethalHurt(helper, quietPup, noAnger);
        helper.m_246336_(adult.m_5448_() == null && otherAdult.m_5448_() == null,
                "Accepted lethal NO_ANGER damage must not alert the pack");

        ShuangyaXuelangEntity alliedPup = wolf(helper, true, 3, 9);
        alliedPup.setPackIdentity(adult.getPackId(), adult.m_20148_());
        probe.watch(alliedPup);
        alliedPup.m_217043_().m_188584_(0L);
        lethalHurt(helper, alliedPup,
                helper.m_177100_().m_269111_().m_269333_(adult));
        helper.m_246336_(adult.m_5448_() == null && otherAdult.m_5448_() == null,
                "A fatal hit from the same pack must never create friendly targets");
    }

    /**
     * Builds the arrow owner as a fake server player with a fixed UUID, standing at (12, 2, 3). It
     * is marked as a fixture before preparation, so quarantine and purge can find it even if a
     * later check fails.
     */
    private static ServerPlayer survivalShooter(GameTestHelper helper) {
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, helper.m_177100_(), "00000000-0000-4000-8000-0000001512c2",
                "FrostPupArcher", new BlockPos(12, 2, 3), 90.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L);
        helper.m_246336_(!player.m_7500_() && !player.m_5833_() && !player.m_20147_(),
                "Arrow shooter must be an ordinary survival ServerPlayer, never a creative/spectator fixture");
        return player;
    }

    /**
     * Finalizes up to five wolves as a natural spawn, passing each call's returned group data into
     * the next call so that all of them join the first member's pack. The test expects Forge's cap
     * of five to admit two adults and three pups.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void forgeNaturalSpawnPackLimitAdmitsFiveMembers(GameTestHelper helper) {
        floor(helper);
        // Starts as null for the first member; every later finalize receives the group data
        // returned by the call before it.
        SpawnGroupData group = null;
        java.util.UUID pack = null;
        int admitted = 0;
        int adults = 0;
        try {
            for (int i = 0; i < 5; i++) {
                ShuangyaXuelangEntity member = ModEntities.SHUANGYA_XUELANG.get()
                        .m_20615_(helper.m_177100_());
                helper.m_246336_(member != null,
                        "Wolf factory must supply natural group member");
                // Members go at x = 2, 4, 6, 8 and 10 on row 3, all inside the 13 by 13 floor.
                place(helper, member, 2 + i * 2, 3);
                member.m_21557_(true);
                group = member.m_6518_(helper.m_177100_(),
                        helper.m_177100_().m_6436_(member.m_20183_()),
                        MobSpawnType.NATURAL, group, null);
                // Cleared after finalization and before joining the level, so the member added is
                // this same entity.
                member.clearPendingNaturalSpawnSubstitution();
                helper.m_246336_(helper.m_177100_().m_7967_(member),
                        "Natural member must join the level");
                if (pack == null) {
                    pack = member.getPackId();
                }
                helper.m_246336_(pack.equals(member.getPackId()),
                        "The admitted group must share its real pack identity");
                admitted++;
                if (!member.m_6162_()) {
                    adults++;
                }
                int limit = ForgeEventFactory.getMaxSpawnPackSize(member);
                helper.m_246336_(limit == 5, "Forge's unmodified natural cluster cap must be five; actual=" + limit);
                // Stops once the count reaches Forge's limit; with the limit at five, the loop
                // stops at the same point as its own bound.
                if (admitted >= limit) {
                    break;
                }
            }
            helper.m_246336_(admitted == 5 && adults == 2,
                    "Upstream cap must allow two adults and three pups");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Places a block under a living adult and applies the terrain bonus, then kills the adult with
     * a pig-owned source. The speed modifier must disappear at the moment of death and stay absent
     * through three later ticks on the same block.
     */
    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void deathImmediatelyRemovesFrostSpeedWithoutReaddingIt(GameTestHelper helper) {
        floor(helper);
        try (DeathDropsProbe probe = new DeathDropsProbe(helper)) {
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50127_);
            ShuangyaXuelangEntity wolf = wolf(helper, false, 3, 3);
            probe.watch(wolf);
            wolf.updateFrostTerrainBonus();
            AttributeInstance speed = wolf.m_21051_(Attributes.f_22279_);
            helper.m_246336_(speed != null && speed.m_22111_(
                            ShuangyaXuelangEntity.FROST_SPEED_UUID) != null,
                    "Living wolf must actually own its snow-speed modifier before the fatal hit");
            lethalHurt(helper, wolf, helper.m_177100_().m_269111_()
                    .m_269333_(pig(helper, 11, 3)));
            helper.m_246336_(speed.m_22111_(ShuangyaXuelangEntity.FROST_SPEED_UUID) == null,
                    "Accepted death must remove the modifier immediately, before another terrain tick");
            // Each pass steps the tick counter, runs one entity tick and re-applies the terrain
            // update, the path that would add the modifier back on a living wolf.
            for (int tick = 0; tick < 3; tick++) {
                wolf.f_19797_++;
                wolf.m_8119_();
                wolf.updateFrostTerrainBonus();
                helper.m_246336_(speed.m_22111_(ShuangyaXuelangEntity.FROST_SPEED_UUID) == null,
                        "Death animation ticks on the same snow must never re-add the modifier");
            }
            probe.committedDrops(wolf);
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Asks to drain Integer.MAX_VALUE qi, sets health to one and zeroes f_19802_, so the next hit
     * of LETHAL_DAMAGE that the wolf accepts always kills it.
     */
    private static void prepareLethal(ShuangyaXuelangEntity wolf) {
        wolf.drainQi(Integer.MAX_VALUE);
        wolf.m_21153_(1.0F);
        wolf.f_19802_ = 0;
    }

    /**
     * Prepares the wolf and then requires three things together: the hurt call accepted the
     * damage, the wolf is marked dead and it is no longer alive.
     */
    private static void lethalHurt(GameTestHelper helper, ShuangyaXuelangEntity wolf,
                                   DamageSource source) {
        prepareLethal(wolf);
        helper.m_246336_(wolf.m_6469_(source, LETHAL_DAMAGE)
                        && wolf.m_21224_() && !wolf.m_6084_(),
                "Production hurt must accept damage and commit a real wolf death");
    }

    /**
     * Purges first so that entities left by an earlier failed test cannot leak in. It then fills x
     * and z from 1 to 13 at height 1, so entities placed at height 2 stand on it.
     */
    private static void floor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Converts the cell-relative position to a world position and centers the entity on the block
     * by adding 0.5 on x and z. It also tags the entity so the purge removes it.
     */
    private static void place(GameTestHelper helper, Entity entity, int x, int z) {
        BlockPos pos = helper.m_177449_(new BlockPos(x, 2, z));
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        entity.m_6853_(true);
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    private static ShuangyaXuelangEntity wolf(GameTestHelper helper, boolean baby,
                                              int x, int z) {
        return wolf(helper, baby, x, z, null);
    }

    /**
     * A negative age value makes a pup and zero makes an adult. An explicit UUID is applied before
     * the wolf joins the level, because the tests derive knowledge from it.
     */
    private static ShuangyaXuelangEntity wolf(GameTestHelper helper, boolean baby,
                                              int x, int z, java.util.UUID uuid) {
        ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(helper.m_177100_());
        helper.m_246336_(wolf != null, "Wolf factory must return a fixture");
        if (uuid != null) {
            wolf.m_20084_(uuid);
        }
        wolf.m_146762_(baby ? -24_000 : 0);
        return addMob(helper, wolf, x, z);
    }

    private static net.minecraft.world.entity.animal.Pig pig(GameTestHelper helper,
                                                             int x, int z) {
        net.minecraft.world.entity.animal.Pig pig = EntityType.f_20510_
                .m_20615_(helper.m_177100_());
        helper.m_246336_(pig != null, "Pig factory must return the living damage owner");
        return addMob(helper, pig, x, z);
    }

    /**
     * Every mob fixture goes through here, so the placement, the tag and the check that it joined
     * the level apply to all of them.
     */
    private static <T extends Mob> T addMob(GameTestHelper helper, T mob,
                                            int x, int z) {
        place(helper, mob, x, z);
        mob.m_21557_(true);
        helper.m_246336_(helper.m_177100_().m_7967_(mob),
                "Fixture must enter its owning GameTest cell");
        return mob;
    }

    /**
     * Exposes the arrow's protected hit handler, so a test can deliver a real arrow hit to a
     * chosen target without the arrow flying.
     */
    private static final class ImpactArrow extends Arrow {
        private ImpactArrow(ServerLevel level, LivingEntity owner) {
            super(level, owner);
        }

        private void impact(LivingEntity target) {
            super.m_5790_(new EntityHitResult(target));
        }
    }

    /**
     * Records drop events for watched wolves by UUID and can reseed a watched wolf's random source
     * at death. It registers on the Forge bus in its constructor, so it must be closed to
     * unregister and remove the drops it collected.
     */
    private static final class DeathDropsProbe implements AutoCloseable {
        private final GameTestHelper helper;
        private final Set<java.util.UUID> watched = new HashSet<>();
        private final Map<java.util.UUID, Long> boneSeeds = new HashMap<>();
        private final List<LivingDropsEvent> events = new ArrayList<>();

        private DeathDropsProbe(GameTestHelper helper) {
            this.helper = helper;
            MinecraftForge.EVENT_BUS.register(this);
        }

        private void watch(ShuangyaXuelangEntity wolf) {
            watched.add(wolf.m_20148_());
        }

        /**
         * Searches a fixed seed sequence of up to 128 candidates for the first seed whose
         * rollDeathRewards result includes a demon bone, then stores that seed under the wolf's
         * UUID. observe later applies it to the wolf's own random source, so later drop listeners
         * that draw from that source start from the tested seed.
         */
        private void watchWithBoneSeed(ShuangyaXuelangEntity wolf) {
            watch(wolf);
            RandomSource seeds = RandomSource.m_216335_(353546414L);
            for (int attempt = 0; attempt < 128; attempt++) {
                long seed = seeds.m_188505_();
                if (DemonMaterialDropRules.rollDeathRewards(
                                wolf, 0, RandomSource.m_216335_(seed), false)
                        .drops().stream().anyMatch(
                                s -> s.m_150930_(ModItems.DEMON_BONE.get()))) {
                    boneSeeds.put(wolf.m_20148_(), seed);
                    return;
                }
            }
            throw new AssertionError(
                    "Could not select the material event's deterministic bone RNG");
        }

        /**
         * Highest priority reseeds the wolf before other listeners run. Receiving canceled events
         * lets committedDrops see a canceled or duplicate event and fail on it, rather than miss
         * it.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void observe(LivingDropsEvent event) {
            if (!watched.contains(event.getEntity().m_20148_())) {
                return;
            }
            events.add(event);
            Long seed = boneSeeds.get(event.getEntity().m_20148_());
            if (seed != null) {
                event.getEntity().m_217043_().m_188584_(seed);
            }
        }

        /**
         * Matches events by entity identity and requires exactly one accepted event for this wolf.
         * It snapshots that event's drops and marks each one for purge. It also checks that each
         * drop is still present and is the entity the level returns for its UUID.
         */
        private List<ItemEntity> committedDrops(ShuangyaXuelangEntity wolf) {
            List<LivingDropsEvent> own = events.stream().filter(
                            e -> e.getEntity() == wolf)
                    .toList();
            helper.m_246336_(own.size() == 1 && !own.get(0).isCanceled(),
                    "Each true death must emit exactly one accepted LivingDropsEvent; actual="
                            + own.size());
            List<ItemEntity> drops = List.copyOf(own.get(0).getDrops());
            for (ItemEntity drop : drops) {
                GameTestEntityIsolationHooks.markFixture(helper, drop, TAG);
                helper.m_246336_(!drop.m_213877_()
                        && helper.m_177100_().m_8791_(drop.m_20148_()) == drop,
                        "A captured drop must actually be added to the server world");
            }
            return drops;
        }

        @Override
        public void close() {
            // Unregisters first, so no event can arrive during cleanup, then removes every drop
            // from every recorded event, including drops the tests never checked.
            MinecraftForge.EVENT_BUS.unregister(this);
            for (LivingDropsEvent event : events) {
                for (ItemEntity drop : event.getDrops()) {
                    drop.m_146870_();
                }
            }
        }
    }
}
