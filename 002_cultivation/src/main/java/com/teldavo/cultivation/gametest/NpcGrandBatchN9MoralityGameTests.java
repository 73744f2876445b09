/*
 * Game tests for the cultivation morality rules: morality changes from deaths, trades, sect
 * storage and container breaking, and how evil cultivators and monsters target each other. Each
 * test removes leftover fixtures first, then builds players and NPCs that use only this batch's
 * own UUIDs, sect seeds and container ids. It drives the real handlers (MoralityEventHandler,
 * MobTargetEvents, SectSavedData) directly or through the Forge event bus. Morality and
 * favorability are read only after the handler's settlement step. Where a test touches
 * MoralityEventHandler runtime state, it clears that state before starting and again in its
 * finally block. This stops queued deaths or storage sessions from one test leaking into the next
 * test in the same batch.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.IntentionalSelfDeathGuard;
import com.teldavo.cultivation.event.MobTargetEvents;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are not given a class-based prefix, so every test resolves TEMPLATE directly in
 * the holder's namespace.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcGrandBatchN9MoralityGameTests {
    /**
     * Batch name shared by every test here, so the whole group is scheduled together on the same
     * empty template.
     */
    private static final String BATCH = "npcGrandBatchN9Batch";
    /**
     * Empty structure used by every test; fixtures are placed into it at runtime, so the template
     * carries no state.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to markFixture for every living fixture this class spawns into the level.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:n9_fixture";

    /**
     * Holds only static test methods and is never instantiated.
     */
    private NpcGrandBatchN9MoralityGameTests() {
    }

    /**
     * Checks three sources that must leave morality at zero: an animal death, a vanilla villager
     * trade, and successful trades with both a righteous and an evil wandering cultivator.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void removedAnimalAndBothTradeKindsStayAtZero(GameTestHelper helper) {
        // Purging comes before anything is created, so entities left behind by an earlier test in
        // the batch cannot be picked up as attackers, victims or trade partners.
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "N9Removed", 2305L);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Collects every entity the test creates but does not spawn itself, so the finally block
        // can discard each one even after an assertion fails.
        List<Entity> cleanup = new ArrayList<>();
        // Drops any queued deaths or sessions from other tests, so settlement below can only see
        // this test's events.
        MoralityEventHandler.clearRuntimeStateForGameTest();
        try {
            data.setMorality(0);
            Cow animal = new Cow(EntityType.f_20557_, level);
            // Health is zeroed first so the death event describes an entity that has actually
            // died, as in a real kill.
            animal.m_21153_(0.0F);
            MoralityEventHandler.onLivingDeath(new LivingDeathEvent(
                    animal,
                    level.m_269111_().m_269075_(player)));
            // onLivingDeath only queues the death; morality changes only when the queue is
            // settled, so every check of morality must come after this call.
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(data.getMorality() == 0, "Animal deaths must no longer change morality");

            Villager villager = EntityType.f_20492_.m_20615_(level);
            helper.m_246336_(villager != null, "Villager trade fixture must be creatable");
            MerchantOffer vanillaOffer = new MerchantOffer(
                    new ItemStack(Items.f_42616_), new ItemStack(Items.f_42406_), 1, 0, 0.0F);
            // Posted on the full Forge bus rather than to one handler, so a morality change from
            // any registered subscriber would break the zero check.
            MinecraftForge.EVENT_BUS.post(new TradeWithVillagerEvent(player, vanillaOffer, villager));
            helper.m_246336_(data.getMorality() == 0, "Vanilla villager trades must no longer add morality");
            // Added to cleanup after the trade because the assertion above records a null villager
            // without the event post depending on cleanup.
            if (villager != null) {
                cleanup.add(villager);
            }

            // Runs the NPC trade twice, with morality 120 and -120, to cover both signs. Each run
            // gets its own container id (901, 902) so the two menus never share an id.
            assertNpcTradeMoralityStaysZero(helper, player, data, level, 120, 901, cleanup);
            assertNpcTradeMoralityStaysZero(helper, player, data, level, -120, 902, cleanup);
            // Success is declared only after all four zero checks have passed.
            helper.m_177412_();
        } finally {
            // Discards the villager and both trade NPCs, then resets the player's menu and
            // inventory, then clears runtime state. Clearing comes last so nothing left by cleanup
            // stays queued.
            cleanup.forEach(Entity::m_146870_);
            clearPlayer(player);
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Pins the exact kill deltas for every victim kind the rules keep: hostile mob, villager, NPC
     * cultivators and players of each morality sign. Also checks the Loose Immortal scale cap and
     * that one death event settles only once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void retainedKillMatrixAndRealmScaleRemainExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        FakePlayer killer = player(level, "N9Matrix", 2306L);
        CultivationData killerData = CultivationCapability.get(killer).orElseThrow();
        // Victim NPCs are built but never added to the level, because killMoralityDeltaFor only
        // reads the victim's morality and realm.
        WanderingCultivatorEntity righteous = npc(helper, level, 120, Realm.TRUE_IMMORTAL);
        WanderingCultivatorEntity evil = npc(helper, level, -120, Realm.FOUNDATION_BUILDING);
        WanderingCultivatorEntity neutral = npc(helper, level, 0, Realm.TRUE_IMMORTAL);
        FakePlayer positiveVictim = player(level, "N9Positive", 2307L);
        FakePlayer negativeVictim = player(level, "N9Negative", 2308L);
        FakePlayer zeroVictim = player(level, "N9Zero", 2309L);
        try {
            // Player victims mirror the NPC cases: positive at True Immortal, negative at
            // Foundation Building, zero at True Immortal. This lets the two branches be compared
            // directly.
            setPlayerVictim(positiveVictim, 100, Realm.TRUE_IMMORTAL);
            setPlayerVictim(negativeVictim, -100, Realm.FOUNDATION_BUILDING);
            setPlayerVictim(zeroVictim, 0, Realm.TRUE_IMMORTAL);

            // The zombie is never spawned; only its kind decides the +1.
            helper.m_246336_(
                    MoralityEventHandler.killMoralityDeltaFor(new Zombie(level)) == 1,
                    "Hostile mob kill must retain +1");
            helper.m_246336_(
                    MoralityEventHandler.killMoralityDeltaFor((LivingEntity) EntityType.f_20492_.m_20615_(level)) == -10,
                    "Villager kill must retain -10 without a realm multiplier");
            // Worked values: righteous 120 at True Immortal gives -100, evil -120 at Foundation
            // Building gives +20, and neutral 0 gives -10. Realm scaling comes from the victim
            // alone, since the killer's realm is never set.
            helper.m_246336_(
                    MoralityEventHandler.killMoralityDeltaFor(righteous) == -100
                            && MoralityEventHandler.killMoralityDeltaFor(evil) == 20
                            && MoralityEventHandler.killMoralityDeltaFor(neutral) == -10,
                    "NPC morality signs and victim-only realm scaling must remain exact");
            // Unlike the neutral NPC, which yields -10, a zero-morality player victim must yield
            // exactly 0, so the player and NPC branches differ on zero.
            helper.m_246336_(
                    MoralityEventHandler.killMoralityDeltaFor(positiveVictim) == -100
                            && MoralityEventHandler.killMoralityDeltaFor(negativeVictim) == 20
                            && MoralityEventHandler.killMoralityDeltaFor(zeroVictim) == 0,
                    "Player positive/negative/zero branches must remain exact");
            // Input 99 at Loose Immortal must come out as 19, the cap named in the message.
            helper.m_246336_(
                    MoralityEventHandler.killMoralityScaleForRealm(Realm.LOOSE_IMMORTAL, 99) == 19,
                    "Loose Immortal scale must remain capped at nineteen");

            // The killer's baseline is reset here because the earlier assertions only computed
            // deltas and applied nothing.
            killerData.setMorality(0);
            Villager mortal = EntityType.f_20492_.m_20615_(level);
            helper.m_246336_(mortal != null, "Committed villager fixture must be creatable");
            if (mortal == null) {
                throw new IllegalStateException("Missing villager fixture");
            }
            mortal.m_21153_(0.0F);
            LivingDeathEvent death = new LivingDeathEvent(mortal, level.m_269111_().m_269075_(killer));
            // The same event object is delivered twice, as it would be to two observers.
            // Settlement must count it once, giving -10 rather than -20.
            MoralityEventHandler.onLivingDeath(death);
            MoralityEventHandler.onLivingDeath(death);
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(killerData.getMorality() == -10,
                    "One committed event identity must settle exactly once at tick end");
            helper.m_177412_();
        } finally {
            righteous.m_146870_();
            evil.m_146870_();
            neutral.m_146870_();
            clearPlayer(killer);
            clearPlayer(positiveVictim);
            clearPlayer(negativeVictim);
            clearPlayer(zeroVictim);
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Covers two kinds of canceled death: one the handler is told was committed, which must still
     * apply once, and one with no commit, which must apply nothing. It then checks that a kill by
     * a summoned guardian is credited to the guardian's owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void soulCommitAndSummonOwnerAreExactlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        FakePlayer owner = player(level, "N9Owner", 2310L);
        CultivationData data = CultivationCapability.get(owner).orElseThrow();
        // Evil NPC at Foundation Building, so a committed kill is worth +20, as pinned by the
        // kill-matrix test.
        WanderingCultivatorEntity victim = npc(helper, level, -120, Realm.FOUNDATION_BUILDING);
        WoodenGuardianEntity guardian = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        MoralityEventHandler.clearRuntimeStateForGameTest();
        try {
            data.setMorality(0);
            LivingDeathEvent soulDeath = new LivingDeathEvent(victim, level.m_269111_().m_269075_(owner));
            // Cancellation alone would normally suppress the death. The commit calls below are
            // what make it count.
            soulDeath.setCanceled(true);
            MoralityEventHandler.onLivingDeath(soulDeath);
            // Commit is marked twice after the observer saw the event. The total must still be
            // +20, not +40.
            MoralityEventHandler.markAuthoritativeDeathCommitted(soulDeath);
            MoralityEventHandler.markAuthoritativeDeathCommitted(soulDeath);
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(data.getMorality() == 20,
                    "A committed canceled NPC soul death must apply once regardless of observer order");

            data.setMorality(0);
            // Righteous True Immortal victim, worth -100 if it were wrongly applied, so any leak
            // shows up clearly against the zero expectation.
            WanderingCultivatorEntity revived = npc(helper, level, 120, Realm.TRUE_IMMORTAL);
            LivingDeathEvent rejected = new LivingDeathEvent(revived, level.m_269111_().m_269075_(owner));
            rejected.setCanceled(true);
            MoralityEventHandler.onLivingDeath(rejected);
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(data.getMorality() == 0,
                    "A canceled revive/infrastructure rejection without semantic commit must add zero");
            // Discarded here rather than in finally because it is created mid-test and only this
            // stage needs it.
            revived.m_146870_();

            helper.m_246336_(guardian != null, "True summon fixture must be creatable");
            if (guardian == null) {
                throw new IllegalStateException("Missing guardian fixture");
            }
            // Binds the guardian to owner. The two numeric arguments are passed through as given.
            guardian.configure(owner, 1L, 591361);
            Villager mortal = EntityType.f_20492_.m_20615_(level);
            helper.m_246336_(mortal != null, "Summon victim fixture must be creatable");
            if (mortal == null) {
                throw new IllegalStateException("Missing summon victim");
            }
            mortal.m_21153_(0.0F);
            // The damage source names the guardian as the attacking mob, not the player. The -10
            // villager delta can only reach the owner through summon-owner resolution.
            MoralityEventHandler.onLivingDeath(new LivingDeathEvent(
                    mortal, level.m_269111_().m_269333_(guardian)));
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(data.getMorality() == -10,
                    "A true summon kill must resolve to its ruling owner immediately at settlement");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            if (guardian != null) {
                guardian.m_146870_();
            }
            clearPlayer(owner);
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Checks that a death run inside IntentionalSelfDeathGuard gives no credit to a recorded
     * recent attacker. An unmarked death from the same kind of source must still credit that
     * attacker.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void intentionalSelfDeathRejectsStaleKillCredit(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        FakePlayer attacker = player(level, "N9Stale", 2311L);
        CultivationData data = CultivationCapability.get(attacker).orElseThrow();
        MoralityEventHandler.clearRuntimeStateForGameTest();
        try {
            Villager suicide = EntityType.f_20492_.m_20615_(level);
            helper.m_246336_(suicide != null, "Intentional self-death fixture must be creatable");
            if (suicide == null) {
                throw new IllegalStateException("Missing suicide fixture");
            }
            // Records the player as the villager's last attacker, so a recent-attacker path would
            // credit this player if nothing blocked it.
            suicide.m_6703_(attacker);
            data.setMorality(0);
            // The health change and the death event both happen inside runMarked, so the handler
            // sees the entity as marked while it queues the death.
            IntentionalSelfDeathGuard.runMarked(suicide, () -> {
                suicide.m_21153_(0.0F);
                MoralityEventHandler.onLivingDeath(
                        new LivingDeathEvent(suicide, level.m_269111_().m_269425_()));
            });
            // Settlement happens after runMarked has returned, so the result depends on what the
            // handler captured while the mark was active, not on the mark still being present.
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(data.getMorality() == 0,
                    "Marked self-death must never award a stale recent attacker");

            Villager environment = EntityType.f_20492_.m_20615_(level);
            helper.m_246336_(environment != null, "Environmental control must be creatable");
            if (environment == null) {
                throw new IllegalStateException("Missing environment fixture");
            }
            // Same setup as the marked case but without the guard. The -10 villager delta here
            // shows that the earlier zero came from the mark, not from a missing attacker.
            environment.m_6703_(attacker);
            environment.m_21153_(0.0F);
            MoralityEventHandler.onLivingDeath(
                    new LivingDeathEvent(environment, level.m_269111_().m_269425_()));
            MoralityEventHandler.settlePendingDeathsForGameTest();
            helper.m_246336_(data.getMorality() == -10,
                    "Unmarked genuine environment death must preserve vanilla recent-attacker credit");
            helper.m_177412_();
        } finally {
            clearPlayer(attacker);
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Checks that a storage session charges the player only when the menu that was opened is
     * closed, only for items the player actually gained, and only once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void sectStorageRequiresExactMenuAndPlayerGain(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        // Fixture coordinates are relative to the test structure, so they are converted to
        // absolute level positions before a block is placed.
        BlockPos pos = helper.m_177449_(new BlockPos(8, 2, 8));
        StorageFixture fixture = storageFixture(helper, level, pos, "N9Storage", 2312L, 908);
        try {
            // Container starts with 16 items in slot 0 before the session opens, so the opening
            // snapshot includes them.
            fixture.container.m_6836_(0, new ItemStack(Items.f_42415_, 16));
            openStorageSession(fixture, pos);
            // Closes with the player's own inventory menu, which is not the menu that was opened.
            // If a mismatched close ended the session, the exact close below would find nothing to
            // settle and the -7 check would fail.
            MoralityEventHandler.onContainerClose(
                    new PlayerContainerEvent.Close(fixture.player, fixture.player.f_36095_));
            // Moving 7 of the 16 items into the player's inventory makes the container loss and
            // the player's gain match: 16 becomes 9, 0 becomes 7, so the charge is -7, one per
            // item.
            ItemStack taken = fixture.container.m_7407_(0, 7);
            fixture.player.m_150109_().m_6836_(0, taken);
            MoralityEventHandler.onContainerClose(
                    new PlayerContainerEvent.Close(fixture.player, fixture.menu));
            helper.m_246336_(fixture.data.getMorality() == -7,
                    "Only the exact opened menu may settle exact container loss gained by the player");
            // A second close of the same menu after settlement must leave morality at -7.
            MoralityEventHandler.onContainerClose(
                    new PlayerContainerEvent.Close(fixture.player, fixture.menu));
            helper.m_246336_(fixture.data.getMorality() == -7,
                    "A duplicate close must not settle the same extraction twice");
            helper.m_177412_();
        } finally {
            fixture.close();
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Two players open the same storage position at once. Checks that items leaving the container
     * without reaching a player charge no one, and that a real extraction charges only the player
     * who took the items.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void concurrentStorageDoesNotChargeObserverOrDuplicate(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(8, 2, 8));
        StorageFixture first = storageFixture(helper, level, pos, "N9First", 2313L, 909);
        // Second fixture uses its own name, UUID suffix and container id (910), so the two
        // sessions can be told apart.
        StorageFixture second = storageFixture(helper, level, pos, "N9Second", 2320L, 910);
        try {
            first.container.m_6836_(0, new ItemStack(Items.f_42616_, 20));
            openStorageSession(first, pos);
            openStorageSession(second, pos);
            // Three items are removed without being given to anyone. The first player's close sees
            // a container loss but no matching gain in their own inventory, so the charge is 0.
            first.container.m_7407_(0, 3);
            MoralityEventHandler.onContainerClose(
                    new PlayerContainerEvent.Close(first.player, first.menu));
            helper.m_246336_(first.data.getMorality() == 0,
                    "External or another-player removal must not charge an observer");

            // Worked case: four items go into the second player's inventory, so the second player
            // alone is charged -4 and the first player stays at 0.
            ItemStack taken = second.container.m_7407_(0, 4);
            second.player.m_150109_().m_6836_(0, taken);
            MoralityEventHandler.onContainerClose(
                    new PlayerContainerEvent.Close(second.player, second.menu));
            helper.m_246336_(second.data.getMorality() == -4
                            && first.data.getMorality() == 0,
                    "Concurrent snapshots must charge only the actual player's matching net gain once");
            helper.m_177412_();
        } finally {
            first.close();
            second.close();
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Checks that breaking a generated-sect container in survival costs exactly 5 morality and
     * does not cancel the break. Also checks that creative mode and a registered treasury
     * container are both exempt from that penalty.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void breakingSectStorageCostsFiveAndSkipsCreativeAndTreasury(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(8, 2, 8));
        StorageFixture fixture = storageFixture(helper, level, pos, "N9Break", 2321L, 911);
        try {
            BlockEvent.BreakEvent survivalBreak =
                    new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), fixture.player);
            // Posted on the full bus so the real break subscribers run. The penalty must not come
            // from cancelling the break, which the assertion also checks.
            MinecraftForge.EVENT_BUS.post(survivalBreak);
            helper.m_246336_(!survivalBreak.isCanceled() && fixture.data.getMorality() == -5,
                    "Breaking one generated-sect container must cost exactly five morality");

            // Resets to 0 so each later stage is measured from a clean baseline.
            fixture.data.setMorality(0);
            fixture.player.m_143403_(GameType.CREATIVE);
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                    level, pos, level.m_8055_(pos), fixture.player));
            helper.m_246336_(fixture.data.getMorality() == 0,
                    "Creative container breaking must not change morality");
            // Survival is restored before the treasury stage, so a zero there can only come from
            // the treasury rule and not from the creative exemption.
            fixture.player.m_143403_(GameType.SURVIVAL);

            // Registers the same barrel position as the fixture sect's treasury. The assertion
            // checks that the registration was accepted before the break is judged.
            helper.m_246336_(
                    SectSavedData.get(level).registerTreasuryContainer(fixture.sectId, pos),
                    "N9 treasury control must register the physical barrel");
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                    level, pos, level.m_8055_(pos), fixture.player));
            helper.m_246336_(fixture.data.getMorality() == 0,
                    "Treasury breaking must retain its dedicated semantics without ordinary penalty");
            helper.m_177412_();
        } finally {
            fixture.close();
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Checks that breaking a sect container owned by an NPC member charges that owner's
     * favorability toward the player by exactly -5, and leaves the player's morality unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void breakingOwnedSectContainerChargesOwnerFavorability(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Cleared before setup as well as in finally, because this test makes no other call that
        // would reset leftover state.
        MoralityEventHandler.clearRuntimeStateForGameTest();

        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(8, 2, 8));
        SectSavedData sectData = SectSavedData.get(level);
        FakePlayer player = player(level, "N9OwnerBreak", 2322L);
        CultivationData playerData = CultivationCapability.get(player).orElseThrow();
        WanderingCultivatorEntity owner = npc(helper, level, 0, Realm.QI_REFINING);
        try {
            // Built with seed 2322, matching the player's UUID suffix, so this sect cannot collide
            // with sects from the other storage tests.
            SectSavedData.SectRecord sect = sectData.createIsolatedGeneratedSectForGameTest(
                    level, 2322L, pos, false, 12);
            helper.m_246336_(sect != null, "Owned storage fixture needs a generated sect");
            if (sect == null) {
                throw new IllegalStateException("Missing owned storage sect");
            }
            // With the building origin one block back on x and z and a 3 by 3 footprint, the
            // barrel at pos sits one block in from the origin on both axes.
            BlockPos buildingOrigin = pos.m_7918_(-1, 0, -1);
            // Owner's home is one block along x from the barrel.
            BlockPos ownerHome = pos.m_7918_(1, 0, 0);
            sectData.registerBuilding(sect.id, "storage_test_hall", buildingOrigin, 3, 3);
            // The barrel is placed after the building is registered. The assertion confirms it
            // created a real Container block entity.
            level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
            helper.m_246336_(level.m_7702_(pos) instanceof Container,
                    "Owned storage fixture needs a real Container block entity");
            // The owner NPC is built with morality 0 at Qi Refining. Its membership uses the
            // storage test hall position data given here.
            owner.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE,
                    ownerHome, null, null, pos, false);
            Vec3 ownerCenter = Vec3.m_82539_(ownerHome);
            // Moves the owner to the bottom centre of its home block before it is spawned.
            owner.m_7678_(ownerCenter.f_82479_, ownerCenter.f_82480_, ownerCenter.f_82481_, 0.0F, 0.0F);
            add(helper, level, owner);
            // Membership is recorded both on the entity and in sect saved data, so
            // findContainerOwner can resolve the barrel through saved data.
            sectData.registerNpcMember(owner, sect.id, SectRole.OUTER_DISCIPLE,
                    ownerHome, null, null, pos);
            // Baseline favorability of 0 makes the expected -5 exact.
            sectData.setMemberFavorabilityToward(sect.id, owner.m_20148_(), player, 0);
            playerData.setMorality(0);

            // Checked before the break so that a failure of owner lookup is reported separately
            // from a failure of the charge itself.
            SectSavedData.ContainerOwner resolved = sectData.findContainerOwner(level, pos);
            helper.m_246336_(resolved != null && owner.m_20148_().equals(resolved.ownerId()),
                    "The barrel must resolve to the registered NPC owner before break");
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(
                    level, pos, level.m_8055_(pos), player);
            MinecraftForge.EVENT_BUS.post(event);
            // Worked result: favorability goes from 0 to -5, and morality stays 0. Charging the
            // owner replaces the -5 morality cost that an unowned container carries in the
            // previous test.
            helper.m_246336_(!event.isCanceled()
                            && owner.getFavorabilityToward(player) == -5
                            && playerData.getMorality() == 0,
                    "Owned sect container break must charge owner favorability exactly -5 only");
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            clearPlayer(player);
            // Replaces the barrel with air so no container is left at the shared position for
            // later tests.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            MoralityEventHandler.clearRuntimeStateForGameTest();
        }
    }

    /**
     * Evil cultivators and monsters must refuse to target each other, while neutral and righteous
     * cultivators keep hunting monsters. A cultivator that crosses into evil must drop existing
     * targets in both directions at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void evilCultivatorAndMonsterRefuseAndClearTargets(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        // Morality -51, -50 and 51 place the three NPCs just inside evil, at the neutral edge, and
        // just inside righteous. This pins the boundary between -50 and -51.
        WanderingCultivatorEntity evil = npc(helper, level, -51, Realm.QI_REFINING);
        WanderingCultivatorEntity neutral = npc(helper, level, -50, Realm.QI_REFINING);
        WanderingCultivatorEntity righteous = npc(helper, level, 51, Realm.QI_REFINING);
        // Each cultivator is paired with its own zombie a block away along x, so targeting between
        // the pairs cannot interfere.
        Zombie evilMonster = markedZombie(helper, level, new BlockPos(10, 2, 10));
        Zombie neutralMonster = markedZombie(helper, level, new BlockPos(14, 2, 10));
        Zombie righteousMonster = markedZombie(helper, level, new BlockPos(18, 2, 10));
        try {
            move(helper, evil, new BlockPos(9, 2, 10));
            move(helper, neutral, new BlockPos(13, 2, 10));
            move(helper, righteous, new BlockPos(17, 2, 10));
            add(helper, level, evil);
            add(helper, level, neutral);
            add(helper, level, righteous);

            evil.m_6710_(evilMonster);
            // Health is read before the direct attack attempt, so an unchanged value proves the
            // attack did nothing.
            float health = evilMonster.m_21223_();
            helper.m_246336_(evil.m_5448_() == null
                            && !evil.m_7327_(evilMonster)
                            && evilMonster.m_21223_() == health,
                    "Evil cultivator must neither target nor directly attack a Monster");
            neutral.m_6710_(neutralMonster);
            righteous.m_6710_(righteousMonster);
            helper.m_246336_(neutral.m_5448_() == neutralMonster
                            && righteous.m_5448_() == righteousMonster,
                    "Neutral and righteous cultivators must retain Monster targeting");

            // Simulates the evil cultivator's monster trying to target it. The handler must clear
            // the new target for evil cultivators only, which the neutral control event shows.
            LivingChangeTargetEvent blocked = new LivingChangeTargetEvent(
                    evilMonster, evil, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
            MobTargetEvents.onLivingChangeTarget(blocked);
            LivingChangeTargetEvent neutralControl = new LivingChangeTargetEvent(
                    neutralMonster, neutral, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
            MobTargetEvents.onLivingChangeTarget(neutralControl);
            helper.m_246336_(blocked.getNewTarget() == null && neutralControl.getNewTarget() == neutral,
                    "Monster target event must reject only evil cultivators");

            // Sets up targeting in both directions between neutral and its monster before the
            // morality drop. The cultivator already targets the monster from the earlier stage.
            neutralMonster.m_6710_(neutral);
            // -50 to -51 is the crossing into evil. The assertion right after, with no tick in
            // between, shows the targets are cleared inside setMorality itself.
            neutral.setMorality(-51);
            helper.m_246336_(neutral.m_5448_() == null && neutralMonster.m_5448_() == null,
                    "Crossing -50 to -51 must clear both already-active target directions immediately");
            helper.m_177412_();
        } finally {
            evil.m_146870_();
            neutral.m_146870_();
            righteous.m_146870_();
            evilMonster.m_146870_();
            neutralMonster.m_146870_();
            righteousMonster.m_146870_();
        }
    }

    /**
     * An evil sect guard must keep refusing monsters that have not provoked it. A monster recorded
     * as a sect enemy, or one that actually hurt the guard, must still be fought.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void evilCultivatorStillAnswersProvenMonsterHostility(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        BlockPos sectCenter = helper.m_177449_(new BlockPos(8, 2, 8));
        WanderingCultivatorEntity guard = npc(helper, level, -120, Realm.SOUL_FORMATION);
        Zombie saboteur = markedZombie(helper, level, new BlockPos(10, 2, 10));
        Zombie bystander = markedZombie(helper, level, new BlockPos(12, 2, 10));
        try {
            SectSavedData data = SectSavedData.get(level);
            // Sect seed 2321 and a size of 24 come from this test alone. They share no runtime
            // state with the storage test that uses the same seed.
            SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                    level, 2321L, sectCenter, false, 24);
            helper.m_246336_(sect != null, "N9 provoked-hostility fixture needs a generated sect");
            if (sect == null) {
                throw new IllegalStateException("Missing N9 sect fixture");
            }
            move(helper, guard, new BlockPos(9, 2, 10));
            guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE,
                    sectCenter, null, null, sectCenter, false);
            // Morality is set again after sect membership is assigned, so the guard is evil when
            // it joins the level. The assertion below fails the test if it is not.
            guard.setMorality(-120);
            add(helper, level, guard);
            data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, sectCenter, null, null, sectCenter);

            helper.m_246336_(MoralityHelper.isEvil(guard.getMorality()),
                    "Guard must stay evil, or this gate would not exercise the truce at all");
            // Bystander has done nothing, so the truce must refuse it.
            guard.m_6710_(bystander);
            helper.m_246336_(guard.m_5448_() == null,
                    "An unprovoked Monster must still be refused by the evil-cultivator truce");

            // Records the saboteur as a sect enemy and triggers retaliation by guard-role members.
            // The next assertions check both the enemy record and that the guard now targets the
            // saboteur.
            data.markEnemyAndRetaliate(level, sect, saboteur, SectRole.GUARD_DISCIPLE, true);
            helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                    "Array sabotage must record the Monster as a sect enemy");
            helper.m_246336_(guard.m_5448_() == saboteur,
                    "A recorded sect enemy outranks the truce even when it is a Monster");
            // Only the saboteur may target the guard back. The bystander stays barred, so enemy
            // status lifts the truce for one monster only.
            helper.m_246336_(MobTargetEvents.canMonsterTargetCultivator(saboteur, guard)
                            && !MobTargetEvents.canMonsterTargetCultivator(bystander, guard),
                    "Only the engaged Monster may fight back; uninvolved Monsters stay under truce");

            // Clears the target, then records the bystander as the guard's last attacker before
            // retargeting. Without that hurt record, this same call was refused earlier.
            guard.m_6710_(null);
            guard.m_6703_(bystander);
            guard.m_6710_(bystander);
            helper.m_246336_(guard.m_5448_() == bystander,
                    "A Monster that actually hurt the evil cultivator is provoked, not ambient");
            helper.m_177412_();
        } finally {
            guard.m_146870_();
            saboteur.m_146870_();
            bystander.m_146870_();
        }
    }

    /**
     * Checks target clearing near an evil cultivator on two kinds of mob. On a goal-driven monster
     * whose brain lacks the ATTACK_TARGET memory, clearing and ticking must leave the monster
     * alive with no target. On a brain-driven mob that has ATTACK_TARGET, the real memory must
     * still be erased.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void monsterTickNearEvilCultivatorNeverFetchesUnregisteredMemory(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);

        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity evil = npc(helper, level, -120, Realm.QI_REFINING);
        Zombie goalAi = markedZombie(helper, level, new BlockPos(10, 2, 10));
        Piglin brainAi = EntityType.f_20511_.m_20615_(level);
        try {
            move(helper, evil, new BlockPos(9, 2, 10));
            add(helper, level, evil);
            goalAi.m_21557_(true);
            // If the zombie's brain had ATTACK_TARGET registered, the unregistered path below
            // would never be exercised.
            helper.m_246336_(!goalAi.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED),
                    "Goal-AI fixture must leave ATTACK_TARGET unregistered, or this gate proves nothing");
            helper.m_246336_(goalAi.m_5448_() == null,
                    "Goal-AI fixture must start with an empty target slot, the exact crashing shape");

            // Tick handler, direct clear, a full entity tick, then the tick handler again. Every
            // path that might touch the memory runs on a monster with an empty target slot and no
            // registered ATTACK_TARGET.
            MobTargetEvents.onLivingTick(new LivingEvent.LivingTickEvent(goalAi));
            MobTargetEvents.clearCultivatorTarget(goalAi, evil);
            goalAi.m_8119_();
            MobTargetEvents.onLivingTick(new LivingEvent.LivingTickEvent(goalAi));
            helper.m_246336_(goalAi.m_5448_() == null && goalAi.m_6084_(),
                    "A ticked goal-AI monster beside an evil cultivator must survive with no target");

            helper.m_246336_(brainAi != null, "Brain-AI fixture must be creatable");
            if (brainAi == null) {
                throw new IllegalStateException("Missing brain-AI fixture");
            }
            // The piglin must have ATTACK_TARGET registered, otherwise the erase check below would
            // pass trivially.
            helper.m_246336_(brainAi.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED),
                    "Brain-AI fixture must register ATTACK_TARGET, or the positive path is vacuous");
            // Puts the evil cultivator into the memory directly, so clearCultivatorTarget has a
            // real value to remove.
            brainAi.m_6274_().m_21879_(MemoryModuleType.f_26372_, evil);
            MobTargetEvents.clearCultivatorTarget(brainAi, evil);
            helper.m_246336_(brainAi.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.VALUE_ABSENT),
                    "Registration guarding must not stop a real brain-AI ATTACK_TARGET from being erased");
            helper.m_177412_();
        } finally {
            evil.m_146870_();
            goalAi.m_146870_();
            // The piglin may be null if creation failed, so it is discarded only when present.
            if (brainAi != null) {
                brainAi.m_146870_();
            }
        }
    }

    /**
     * Runs one successful item-paid trade with a new wandering cultivator at the given morality,
     * and asserts that the player's morality stays at zero. The NPC is added to cleanup as soon as
     * it exists, so a later failure still discards it.
     */
    private static void assertNpcTradeMoralityStaysZero(
            GameTestHelper helper,
            FakePlayer player,
            CultivationData data,
            ServerLevel level,
            int npcMorality,
            int containerId,
            List<Entity> cleanup) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "NPC trade fixture must be creatable");
        if (npc == null) {
            throw new IllegalStateException("Missing NPC trade fixture");
        }
        cleanup.add(npc);
        // The NPC is never spawned into the level. It is marked ephemeral and configured here only
        // as a trade partner.
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.setMorality(npcMorality);
        // Clears the NPC's own inventory, then puts two of the sold item in slot 0, so the NPC
        // holds exactly what the single offer sells.
        npc.m_35311_().m_6211_();
        npc.m_35311_().m_6836_(0, new ItemStack(Items.f_42415_, 2));
        MerchantOffers offers = npc.m_6616_();
        // Replaces all generated offers with one known offer, so index 0 passed to trade below
        // always refers to it.
        offers.clear();
        MerchantOffer offer = new MerchantOffer(
                new ItemStack(Items.f_42616_), new ItemStack(Items.f_42415_), 2, 0, 0.0F);
        offers.add(offer);

        player.m_150109_().m_6211_();
        // Gives the player exactly one of the cost item, so the trade is affordable and leaves no
        // other items to confuse the result.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_));
        WanderingCultivatorMenu menu =
                new WanderingCultivatorMenu(containerId, player.m_150109_(), npc);
        // The player's open menu, the NPC's trading player and the menu's offer revision must all
        // line up for trade to accept the call. Morality is reset last, just before the trade.
        player.f_36096_ = menu;
        npc.m_7189_(player);
        data.setMorality(0);
        // Passes the menu's current offer revision and the offer fingerprint, so the service can
        // check that the offer has not changed since the menu was built.
        CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(
                player, menu, npc, 0, CultivatorTradePaymentMode.ITEM,
                menu.getOfferRevision(), NpcFavorabilityEconomy.offerFingerprint(offer));
        helper.m_246336_(result.succeeded() && data.getMorality() == 0,
                "A successful righteous or evil NPC trade must change morality by zero");
        // Unlinks the trading player and returns the player to its inventory menu, so the next
        // call or test starts without an open trade.
        npc.m_7189_(null);
        player.f_36096_ = player.f_36095_;
    }

    /**
     * Builds a cultivator with the given morality and realm but does not spawn it; callers that
     * need it in the level call add. Throws if the entity type cannot be created, so callers never
     * receive null.
     */
    private static WanderingCultivatorEntity npc(
            GameTestHelper helper, ServerLevel level, int morality, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "N9 cultivator fixture must be creatable");
        if (npc == null) {
            throw new IllegalStateException("Missing N9 cultivator fixture");
        }
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.setMorality(morality);
        npc.setRealmForGameTest(realm);
        return npc;
    }

    private static Zombie markedZombie(GameTestHelper helper, ServerLevel level, BlockPos relative) {
        // Unlike npc, this spawns the zombie at once, because every caller needs the monster
        // present in the level.
        Zombie zombie = new Zombie(level);
        move(helper, zombie, relative);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), "N9 monster fixture must enter the level");
        return zombie;
    }

    /**
     * Tags the entity as a fixture before it enters the level, so the purge at the start of a
     * later test can find it. Failing to add it fails the test.
     */
    private static void add(GameTestHelper helper, ServerLevel level, LivingEntity entity) {
        GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(entity), "N9 living fixture must enter the level");
    }

    /**
     * Converts a structure-relative block to an absolute position and moves the entity to that
     * block's bottom centre, with zero rotation.
     */
    private static void move(GameTestHelper helper, Entity entity, BlockPos relative) {
        Vec3 center = Vec3.m_82539_(helper.m_177449_(relative));
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
    }

    /**
     * Sets up a player only for use as a kill victim; realm matters because kill deltas scale by
     * the victim's realm.
     */
    private static void setPlayerVictim(FakePlayer player, int morality, Realm realm) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setMorality(morality);
        data.setRealm(realm);
    }

    /**
     * Places a barrel at pos, creates an isolated generated sect there seeded by suffix, and
     * creates a player at zero morality standing at the block centre. It then opens a chest menu
     * on the container under containerId. The suffix doubles as the player's UUID low half, which
     * keeps fixtures from different tests apart.
     */
    private static StorageFixture storageFixture(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos pos,
            String name,
            long suffix,
            int containerId) {
        // Flag 3 is passed through on every block placement in this class.
        level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof Container,
                "N9 storage fixture requires a real server container");
        if (blockEntity instanceof Container container) {
            SectSavedData.SectRecord sect = SectSavedData.get(level)
                    .createIsolatedGeneratedSectForGameTest(level, suffix, pos, false, 12);
            FakePlayer player = player(level, name, suffix);
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setMorality(0);
            Vec3 center = Vec3.m_82512_(pos);
            player.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
            ChestMenu menu = ChestMenu.m_39237_(containerId, player.m_150109_(), container);
            return new StorageFixture(player, data, container, menu, sect.id);
        }
        // Reached only if the placed block has no Container block entity, after the assertion
        // above has recorded it.
        throw new IllegalStateException("Missing N9 storage container");
    }

    /**
     * Posts the right-click before the open event, the same order a real interaction follows, so
     * the handler sees the clicked position before the menu opens. The player's open menu is set
     * between the two calls so the open event and later closes refer to the same menu.
     */
    private static void openStorageSession(StorageFixture fixture, BlockPos pos) {
        BlockHitResult hit =
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        MoralityEventHandler.onRightClickBlock(new PlayerInteractEvent.RightClickBlock(
                fixture.player, InteractionHand.MAIN_HAND, pos, hit));
        fixture.player.f_36096_ = fixture.menu;
        MoralityEventHandler.onContainerOpen(
                new PlayerContainerEvent.Open(fixture.player, fixture.menu));
    }

    private static FakePlayer player(ServerLevel level, String name, long suffix) {
        // Fixed high half with a per-test suffix, so every player here gets a distinct UUID. The
        // suffixes used by this class run from 2305 to 2322.
        UUID id = new UUID(0x4E39000000000000L, suffix);
        FakePlayer player = new FakePlayer(level, new GameProfile(id, name));
        // Survival is set explicitly, so gamemode-based exemptions such as the creative break rule
        // stay off unless a test turns them on.
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Null-safe reset that closes any open menu back to the inventory menu and empties the
     * inventory, so a reused identity starts clean.
     */
    private static void clearPlayer(FakePlayer player) {
        if (player == null) {
            return;
        }
        player.f_36096_ = player.f_36095_;
        player.m_150109_().m_6211_();
    }

    /**
     * Bundles everything a storage test needs from one placement, so the tests can refer to the
     * player, data, container, menu and sect id together.
     */
    private record StorageFixture(
            FakePlayer player,
            CultivationData data,
            Container container,
            ChestMenu menu,
            String sectId) {
        /**
         * Resets the player like clearPlayer, and also empties the container, so items left in the
         * shared barrel position cannot carry into a later storage test.
         */
        private void close() {
            player.f_36096_ = player.f_36095_;
            player.m_150109_().m_6211_();
            container.m_6211_();
        }
    }
}
