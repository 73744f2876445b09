/*
 * Game tests for the demon grudge and siege code. Each test builds a Fixture, which holds a fake
 * human player and demon fox NPCs placed in the test structure. The test then calls
 * DemonGrudgeHandler or DemonSiegeLocator directly and checks the grudges, leaders and campaigns
 * in the server-wide DemonSiegeData. Because that data outlives a single test, each Fixture
 * registers close with TalismanFixtureLifecycle. close searches every level for the fixture NPCs
 * and their corpses and removes them, clears the siege records keyed by them, and drops the
 * player's grudge.
 */
package com.teldavo.cultivation.gametest;

import com.google.common.collect.Lists;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeLocator;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DemonGrudgeHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonGrudge1643GameTests {
    /**
     * All four tests share this batch name, so they run against the same server-wide
     * DemonSiegeData; the per-fixture cleanup keeps one test's records out of the next.
     */
    private static final String BATCH = "demonSiege1643";
    /**
     * Passed to markFixture for the player and every NPC a fixture creates.
     */
    private static final String TAG = "teldavo_gametest:demon_grudge_1643";

    /**
     * Logs the VERIFIED_TEST_PASS marker with the test name before calling m_177412_ on the
     * helper; the cross-dimension test logs the same marker inline instead.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Shared setup for one test: the helper, its level, the server's DemonSiegeData, one fake
     * player, every NPC spawned for the test, and extra cleanup actions that tests append.
     */
    private static final class Fixture {
        final GameTestHelper h; final ServerLevel level; final DemonSiegeData data; final FakePlayer player;
        final List<WanderingCultivatorEntity> npcs = new ArrayList<>(); final List<Runnable> cleanup = new ArrayList<>();
        Fixture(GameTestHelper h) { this.h = h; level = h.m_177100_(); data = DemonSiegeData.get(level.m_7654_());
            // The anonymous subclass overrides m_6673_ to return false for every damage source;
            // the player starts at relative position (2, 3, 2).
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DemonGrudge1643")) { @Override public boolean m_6673_(DamageSource s) { return false; } };
            player.m_20219_(h.m_177449_(new BlockPos(2, 3, 2)).m_252807_());
            // The player is set to HUMAN with soul state off. The eligibility test shows that only
            // a human aggressor starts a grudge, so the other tests depend on this race.
            CultivationData cultivation = CultivationCapability.get(player).orElseThrow(() -> new AssertionError("Player capability")); cultivation.setRace(Race.HUMAN); cultivation.setSoulState(false);
            // Registering close through onCleanup ties the removal of NPCs and siege records to
            // the player's fixture lifecycle.
            GameTestEntityIsolationHooks.markFixture(h, player, TAG); TalismanFixtureLifecycle.track(h, player); TalismanFixtureLifecycle.onCleanup(player, this::close); }
        WanderingCultivatorEntity npc(int x, QingqiuRole role) {
            // The NPC is added to npcs right after creation, before any later check can fail, so
            // close still removes it if setup aborts midway.
            WanderingCultivatorEntity e = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level); h.m_246336_(e != null, "Registered NPC exists"); npcs.add(e);
            TalismanFixtureLifecycle.track(h, e); BlockPos pos = h.m_177449_(new BlockPos(x, 3, 5)); e.m_20219_(pos.m_252807_());
            // The forced spawn settings make every fixture NPC a Foundation Building demon of the
            // qingqiu_fox bloodline in human form. The eligibility test shows that leaving human
            // form disqualifies the commander.
            CompoundTag settings = new CompoundTag(); settings.m_128359_("forcedRealmId", Realm.FOUNDATION_BUILDING.id());
            settings.m_128359_("forcedRaceId", "demon"); settings.m_128359_("forcedBloodlineId", "qingqiu_fox"); settings.m_128379_("forcedHumanForm", true);
            // Spawn finalisation uses the settings tag, and the role is applied afterwards; every
            // NPC starts in role NONE unless the caller passes MISTRESS or DAUGHTER.
            e.m_6518_(level, level.m_6436_(pos), MobSpawnType.COMMAND, null, settings); e.setQingqiuRole(role); e.m_21557_(true); e.makeEphemeralForGameTest();
            // Every equipment slot is emptied, m_35311_ is cleared and health is set to its
            // maximum, so equipment and health checks start from a known state.
            for (EquipmentSlot slot : EquipmentSlot.values()) e.m_8061_(slot, ItemStack.f_41583_); e.m_35311_().m_6211_(); e.m_21153_(e.m_21233_());
            // The result of m_7967_ is asserted, so a level that refuses the entity fails the test
            // here instead of leaving an orphan.
            GameTestEntityIsolationHooks.markFixture(h, e, TAG); h.m_246336_(level.m_7967_(e), "Exact fixture NPC admitted"); return e;
        }
        void close() {
            // Iterates a copy, so a cleanup action that touches the list cannot break the loop.
            // These actions run first, which unregisters the rejection listener and restores the
            // changed blocks before the NPCs are removed.
            for (Runnable r : List.copyOf(cleanup)) r.run();
            for (WanderingCultivatorEntity original : npcs) {
                // Name reservations are snapshotted from the original entity before it is
                // discarded, so they can be released afterwards.
                UUID uuid = original.m_20148_(); Set<String> reservations = CultivatorNameSavedData.reservationKeysSnapshot(original);
                // Every server level is searched by UUID because a commander may have changed
                // dimension; the moved copy then lives in another level under the same UUID.
                for (ServerLevel world : level.m_7654_().m_129785_()) {
                    Entity live = world.m_8791_(uuid);
                    // A pending death receipt left by a live copy is removed from
                    // NpcDeathReceiptSavedData before that copy is discarded.
                    if (live instanceof WanderingCultivatorEntity cultivator) { UUID receiptId = cultivator.getPendingNpcDeathReceiptId();
                        if (receiptId != null) NpcDeathReceiptSavedData.get(level.m_7654_()).removeForGameTest(receiptId);
                        cultivator.setQingqiuRole(QingqiuRole.NONE); cultivator.m_146870_(); }
                    // The level's entity iterable is copied before corpses owned by this UUID are
                    // discarded, so removal does not happen while it is being iterated.
                    for (Entity e : List.copyOf(Lists.newArrayList(world.m_8583_())))
                        if (e instanceof CorpseEntity c && uuid.equals(c.getOwnerUuid())) c.m_146870_();
                }
                // The original body is already removed after a successful transfer, so it is only
                // reset and discarded when it is not yet removed.
                if (!original.m_213877_()) { original.setQingqiuRole(QingqiuRole.NONE); original.m_146870_(); }
                // Locator entry, leader and campaign are keyed by the NPC UUID; units are matched
                // by their leaderId instead.
                DemonSiegeLocator.release(level.m_7654_(), uuid); data.leaders.remove(uuid); data.campaigns.remove(uuid);
                data.units.entrySet().removeIf(e -> uuid.equals(e.getValue().leaderId));
                CultivatorNameSavedData.get(level).releaseProvisionalReservations(level.m_7654_(), reservations);
            }
            // The player's grudge is dropped last, after all NPC-keyed records are cleared.
            data.grudges.remove(player.m_20148_()); data.m_77762_(); }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void demon1643_escape_requires_distance_and_quiet(GameTestHelper h) {
        // The commander stands at relative x = 5, z = 5; the final position check depends on this.
        Fixture fx = new Fixture(h); WanderingCultivatorEntity commander = fx.npc(5, QingqiuRole.NONE);
        // The first attack creates a grudge entry for the player with a negative earnedAt, meaning
        // the hatred is armed but not yet awarded.
        DemonGrudgeHandler.attacked(fx.player, commander); DemonSiegeData.Grudge grudge = fx.data.grudges.get(fx.player.m_20148_());
        h.m_246336_(grudge != null && grudge.earnedAt < 0L, "Attack arms but does not immediately award hatred");
        // now is read once from the server; every lastCombat value below is written relative to
        // it.
        long now = fx.level.m_7654_().m_129783_().m_46467_();
        // The distance rule is met at exactly 96 blocks on x, but the quiet time is one tick
        // short: 599 < 600.
        fx.player.m_20219_(commander.m_20183_().m_252807_().m_82520_(96.0, 0.0, 0.0)); grudge.lastCombat = now - 599L;
        DemonGrudgeHandler.checkEscape(fx.player); h.m_246336_(grudge.earnedAt < 0L, "599 quiet ticks cannot award");
        // Now the quiet time is exactly 600 ticks, but 95.99 blocks is inside the radius. Together
        // with the line above, this shows both conditions are required.
        grudge.lastCombat = now - 600L; fx.player.m_20219_(commander.m_20183_().m_252807_().m_82520_(95.99, 0.0, 0.0));
        DemonGrudgeHandler.checkEscape(fx.player); h.m_246336_(grudge.earnedAt < 0L, "Inside 96 blocks cannot award");
        // At exactly 96 blocks and 600 quiet ticks, both boundaries count as met.
        fx.player.m_20219_(commander.m_20183_().m_252807_().m_82520_(96.0, 0.0, 0.0)); DemonGrudgeHandler.checkEscape(fx.player);
        // The award lasts 72000 ticks, which is one hour at the standard 20 ticks per second, so
        // expiresAt = now + 72000.
        h.m_246336_(grudge.earnedAt == now && grudge.expiresAt == now + 72_000L, "Exact boundary awards one hour");
        h.m_246336_(commander.m_20183_().equals(h.m_177449_(new BlockPos(5, 3, 5))), "Award never moves commander");
        pass(h, "demon1643_escape_requires_distance_and_quiet");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void demon1643_counterattack_refreshes_same_grudge(GameTestHelper h) {
        Fixture fx = new Fixture(h); WanderingCultivatorEntity commander = fx.npc(5, QingqiuRole.NONE);
        // The retainer at x = 8 is a second ordinary demon with no link to this grudge.
        WanderingCultivatorEntity retainer = fx.npc(8, QingqiuRole.NONE); DemonGrudgeHandler.attacked(fx.player, commander);
        DemonSiegeData.Grudge grudge = fx.data.grudges.get(fx.player.m_20148_()); long now = fx.level.m_7654_().m_129783_().m_46467_();
        // lastCombat is pushed back 600 ticks first, so any reset by a damage event shows up as
        // lastCombat == now.
        grudge.lastCombat = now - 600L; DemonGrudgeHandler.damaged(new LivingDamageEvent(fx.player, fx.level.m_269111_().m_269333_(retainer), 1.0F));
        h.m_246336_(grudge.lastCombat == now - 600L, "Unrelated demon does not reset this pursuit");
        // Only damage whose source is the grudge's own commander refreshes the quiet clock of the
        // existing grudge.
        DemonGrudgeHandler.damaged(new LivingDamageEvent(fx.player, fx.level.m_269111_().m_269333_(commander), 1.0F));
        h.m_246336_(grudge.lastCombat == now, "Commander counterattack resets quiet clock");
        // 120 blocks is well past the 96 block radius, yet lastCombat == now leaves zero quiet
        // ticks, so no award follows.
        fx.player.m_20219_(commander.m_20182_().m_82520_(120.0, 0.0, 0.0)); DemonGrudgeHandler.checkEscape(fx.player);
        h.m_246336_(grudge.earnedAt < 0L, "Distance alone cannot bypass renewed combat");
        pass(h, "demon1643_counterattack_refreshes_same_grudge");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void demon1643_ordinary_eligibility_and_original_identity(GameTestHelper h) {
        Fixture fx = new Fixture(h); WanderingCultivatorEntity commander = fx.npc(5, QingqiuRole.NONE);
        // Attacking an NPC with the DAUGHTER role must not create any grudge entry.
        WanderingCultivatorEntity daughter = fx.npc(8, QingqiuRole.DAUGHTER); DemonGrudgeHandler.attacked(fx.player, daughter);
        h.m_246336_(!fx.data.grudges.containsKey(fx.player.m_20148_()), "Daughter is not ordinary commander");
        // The same commander stops qualifying once taken out of human form.
        commander.setNpcHumanForm(false); DemonGrudgeHandler.attacked(fx.player, commander);
        h.m_246336_(!fx.data.grudges.containsKey(fx.player.m_20148_()), "Beast form does not qualify");
        // With the commander back in human form, a HALF_DEMON attacker is still rejected. The race
        // is restored to HUMAN before the real attack.
        commander.setNpcHumanForm(true); CultivationCapability.get(fx.player).orElseThrow(() -> new AssertionError("Player capability")).setRace(Race.HALF_DEMON);
        DemonGrudgeHandler.attacked(fx.player, commander); h.m_246336_(!fx.data.grudges.containsKey(fx.player.m_20148_()), "Half demon is not a human aggressor");
        CultivationCapability.get(fx.player).orElseThrow(() -> new AssertionError("Player capability")).setRace(Race.HUMAN);
        DemonGrudgeHandler.attacked(fx.player, commander); DemonSiegeData.Grudge grudge = fx.data.grudges.get(fx.player.m_20148_());
        // earnedAt and expiresAt are set by hand to make the grudge count as earned, without going
        // through the escape path.
        long now = fx.level.m_7654_().m_129783_().m_46467_(); grudge.earnedAt = now; grudge.expiresAt = now + 72_000L;
        // An attack on a new commander at x = 11 must keep the earned grudge's leaderId and must
        // not create a leader record for the new NPC.
        WanderingCultivatorEntity other = fx.npc(11, QingqiuRole.NONE); DemonGrudgeHandler.attacked(fx.player, other);
        h.m_246336_(grudge.leaderId.equals(commander.m_20148_()) && !fx.data.leaders.containsKey(other.m_20148_()), "Earned hatred retains original commander");
        // Serialises the data into a fresh tag and loads a separate DemonSiegeData from it, so the
        // checks below read only what survived the tag.
        DemonSiegeData restored = DemonSiegeData.load(fx.data.m_7176_(new CompoundTag()));
        h.m_246336_(restored.grudges.get(fx.player.m_20148_()).leaderId.equals(commander.m_20148_()) && restored.leaders.get(commander.m_20148_()).position.equals(commander.m_20183_()), "Save roundtrip retains exact identity and location");
        pass(h, "demon1643_ordinary_eligibility_and_original_identity");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 160)
    public static void demon1643_daughter_true_death_promotes_same_mother(GameTestHelper h) {
        // Mother at x = 5 as MISTRESS, daughter at x = 8 as DAUGHTER.
        Fixture fx = new Fixture(h); WanderingCultivatorEntity mother = fx.npc(5, QingqiuRole.MISTRESS); WanderingCultivatorEntity daughter = fx.npc(8, QingqiuRole.DAUGHTER);
        // The settlement tag links the daughter to the mother by UUID and stores the mother's
        // block position as a long under Site.
        CompoundTag settlement = new CompoundTag(); settlement.m_128362_("Mother", mother.m_20148_()); settlement.m_128356_("Site", mother.m_20183_().m_121878_());
        // observe registers the mother with the locator, which the final find check relies on.
        daughter.getPersistentData().m_128365_("QingqiuSettlement", settlement); DemonSiegeLocator.observe(mother);
        // An ordinary, non-max campaign in the WAVES phase is stored under the mother's UUID; its
        // battleId is kept to prove promotion reuses the same battle.
        DemonSiegeData.Campaign ordinary = new DemonSiegeData.Campaign(mother.m_20148_(), false); ordinary.phase = DemonSiegeData.Phase.WAVES; fx.data.campaigns.put(mother.m_20148_(), ordinary); UUID battle = ordinary.battleId;
        // A canceled death event is passed straight to the handler; a canceled death must leave
        // ordinary.max false.
        LivingDeathEvent canceled = new LivingDeathEvent(daughter, fx.level.m_269111_().m_269075_(fx.player)); canceled.setCanceled(true); DemonGrudgeHandler.died(canceled);
        h.m_246336_(!ordinary.max, "Canceled survival never promotes campaign");
        // A real hit with the player as attacker and Float.MAX_VALUE damage drives the full death
        // path, after which the daughter must be in soul state.
        DamageSource fatal = new DamageSource(fx.level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_286979_), fx.player); daughter.m_6469_(fatal, Float.MAX_VALUE); h.m_246336_(daughter.isNpcSoulState(), "Actual lethal hit commits daughter corpse and soul");
        // The campaign checks run in a deferred block given 3L, after the death handling has had
        // time to update the campaign.
        h.m_177306_(3L, () -> { DemonSiegeData.Campaign campaign = fx.data.campaigns.get(mother.m_20148_());
            // Reference equality with ordinary proves the stored campaign object was promoted in
            // place, not replaced.
            h.m_246336_(campaign == ordinary && campaign.max && campaign.battleId.equals(battle), "Promotion keeps original campaign and battle");
            h.m_246336_(campaign.killers.contains(fx.player.m_20148_()), "Human killing player is persistently identified");
            h.m_246336_(DemonSiegeLocator.find(fx.level.m_7654_(), mother.m_20148_()) == mother, "Mother remains the exact living body"); pass(h, "demon1643_daughter_true_death_promotes_same_mother"); });
    }

    /**
     * Event bus listener that cancels EntityJoinLevelEvent for one UUID in one destination level
     * and counts each cancellation, so a transfer can be refused on purpose.
     */
    public static final class RejectArrival {
        final UUID id; final ServerLevel destination; int rejected;
        RejectArrival(UUID id, ServerLevel destination) { this.id = id; this.destination = destination; }
        @SubscribeEvent public void join(EntityJoinLevelEvent event) {
            if (event.getLevel() == destination && id.equals(event.getEntity().m_20148_())) { event.setCanceled(true); rejected++; }
        }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 800)
    public static void demon1643_cross_dimension_admission_preserves_commander(GameTestHelper h) {
        // The source commander is created at x = 5 and m_20242_(true) is called on it before the
        // locator observes it.
        Fixture fx = new Fixture(h); WanderingCultivatorEntity source = fx.npc(5, QingqiuRole.NONE); source.m_20242_(true);
        // The destination must be a different real level from the test level, which the next line
        // asserts.
        DemonSiegeLocator.observe(source); ServerLevel destination = fx.level.m_7654_().m_129880_(Level.f_46429_);
        h.m_246336_(destination != null && destination != fx.level, "Separate real destination dimension");
        // The landing point is 16384 blocks away on both x and z at y = 100, so its chunk is not
        // already loaded and the first move must wait for the destination to be prepared.
        BlockPos landing = new BlockPos(source.m_146903_() + 16384, 100, source.m_146907_() + 16384);
        // changed records the original destination block states; putIfAbsent below keeps the first
        // state seen for each position, so cleanup restores the real original.
        Map<BlockPos, BlockState> changed = new LinkedHashMap<>(); ItemStack sword = new ItemStack(Items.f_42388_);
        // A random SiegeIdentity string in the sword's tag makes the equality checks detect any
        // substitute item.
        sword.m_41784_().m_128359_("SiegeIdentity", UUID.randomUUID().toString()); source.m_8061_(EquipmentSlot.MAINHAND, sword);
        UUID id = source.m_20148_(); RejectArrival rejection = new RejectArrival(id, destination); MinecraftForge.EVENT_BUS.register(rejection);
        // Cleanup unregisters the listener and writes the recorded states back with flag 2, even
        // if the test fails before the explicit unregister.
        fx.cleanup.add(() -> { MinecraftForge.EVENT_BUS.unregister(rejection); changed.forEach((p, s) -> destination.m_7731_(p, s, 2)); });
        // This first move call's result is ignored; the sequence below waits until the entity
        // storage of the landing chunk reports ready.
        DemonSiegeLocator.move(source, destination, landing);
        h.m_177425_().m_177552_(() -> h.m_246336_(destination.m_143319_(new ChunkPos(landing).m_45588_()), "Wait for actual destination entity storage")).m_177562_(() -> {
            h.m_246336_(source.m_6084_() && !source.isNpcSoulState(), "Source survives asynchronous destination preparation");
            h.m_246336_(ItemStack.m_41728_(source.m_21205_(), sword), "Departure still owns exact equipped sword after chunk preparation: expected=" + sword.m_41739_(new CompoundTag()) + " actual=" + source.m_21205_().m_41739_(new CompoundTag()));
            ItemStack originalSword = source.m_21205_().m_41777_(); CompoundTag originalTag = originalSword.m_41739_(new CompoundTag());
            // The sword's tag is copied and reloaded, and the reloaded item must equal the copy;
            // this isolates item serialisation from the entity transfer.
            h.m_246336_(ItemStack.m_41728_(originalSword, ItemStack.m_41712_(originalTag.m_6426_())), "Marked equipment passes native ItemStack save/load before entity transfer: " + originalTag);
            // A +37 ADDITION modifier with a fresh UUID is added to the attribute, and its
            // transfer is checked later.
            UUID transientHealthId = UUID.randomUUID(); source.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(transientHealthId, "demon1643_transfer_transient_health", 37.0, AttributeModifier.Operation.ADDITION));
            // Health is set to 73% of max and Qi is cut by a third, for example 900 Qi minus 300
            // leaves 600, so later checks compare non-default values.
            source.m_21153_(source.m_21233_() * 0.73F); source.deductQi(source.getCurrentQi() / 3L);
            String originalName = source.getCultivatorNameStorage(); long originalQi = source.getCurrentQi(); float originalHealth = source.m_21223_();
            long originalMaxQi = source.getMaxQi(); float originalMaxHealth = source.m_21233_();
            // Rewrites a 3 by 5 by 3 box of 45 positions around landing: the y = -1 layer gets one
            // block state and y = 0 to 3 another.
            for (int y = -1; y <= 3; ++y) for (int x = -1; x <= 1; ++x) for (int z = -1; z <= 1; ++z) {
                BlockPos p = landing.m_7918_(x, y, z); changed.putIfAbsent(p, destination.m_8055_(p));
                destination.m_7731_(p, y < 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2); }
            // With the listener still registered, move must return null and the listener must have
            // canceled at least one join.
            h.m_246336_(DemonSiegeLocator.move(source, destination, landing) == null && rejection.rejected > 0, "Rejected destination is not success");
            h.m_246336_(!source.m_213877_() && fx.level.m_8791_(id) == source, "Rejected clone leaves original body canonical");
            h.m_246336_(source.getCurrentQi() == originalQi && source.getMaxQi() == originalMaxQi && source.m_21223_() == originalHealth && source.m_21233_() == originalMaxHealth && source.m_21051_(Attributes.f_22276_).m_22111_(transientHealthId) != null, "Rejected admission does not mutate source Qi, health or transient modifier");
            h.m_246336_(ItemStack.m_41728_(source.m_21205_(), originalSword), "Rejected destination preserves original equipment: before=" + originalTag + " after=" + source.m_21205_().m_41739_(new CompoundTag()));
            // After unregistering, the same call must admit the entity. The moved copy is added to
            // npcs, so close also finds and discards it.
            MinecraftForge.EVENT_BUS.unregister(rejection); WanderingCultivatorEntity moved = DemonSiegeLocator.move(source, destination, landing);
            h.m_246336_(moved != null, "Prepared destination admits real transfer after rejection is removed"); fx.npcs.add(moved); TalismanFixtureLifecycle.track(h, moved);
            h.m_246336_(moved != source && source.m_213877_() && moved.m_20148_().equals(id), "One exact UUID changes dimension"); h.m_246336_(moved.m_9236_() == destination && moved.hasLevelCallbackAttached(), "Admitted body has destination entity storage callback");
            AttributeModifier movedTransientHealth = moved.m_21051_(Attributes.f_22276_).m_22111_(transientHealthId); h.m_246336_(movedTransientHealth != null && movedTransientHealth.m_22218_() == 37.0, "Authorized transfer retains exact transient HP modifier");
            // Each compound in the serialised Modifiers list is checked, and none may carry the
            // transient modifier's UUID.
            ListTag serializedAttributes = moved.m_21051_(Attributes.f_22276_).m_22136_().m_128437_("Modifiers", 10); for (int i = 0; i < serializedAttributes.size(); ++i) h.m_246336_(!transientHealthId.equals(serializedAttributes.m_128728_(i).m_128342_("UUID")), "Live transfer does not turn a transient modifier into a permanent save modifier");
            h.m_246336_(moved.getCultivatorNameStorage().equals(originalName), "Commander name preserved: " + originalName + " -> " + moved.getCultivatorNameStorage());
            h.m_246336_(moved.getCurrentQi() == originalQi && moved.getMaxQi() == originalMaxQi, "Commander Qi preserved: " + originalQi + "/" + originalMaxQi + " -> " + moved.getCurrentQi() + "/" + moved.getMaxQi());
            h.m_246336_(Math.abs(moved.m_21223_() - originalHealth) < 0.001F && Math.abs(moved.m_21233_() - originalMaxHealth) < 0.001F, "Commander health preserved: " + originalHealth + "/" + originalMaxHealth + " -> " + moved.m_21223_() + "/" + moved.m_21233_());
            h.m_246336_(ItemStack.m_41728_(moved.m_21205_(), originalSword), "Commander real equipment and custom item NBT preserved: before=" + originalTag + " after=" + moved.m_21205_().m_41739_(new CompoundTag()) + " caps=" + moved.m_21205_().areCapsCompatible(originalSword));
            // The pass marker is logged directly because the body runs inside the sequence started
            // with m_177543_.
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS demon1643_cross_dimension_admission_preserves_commander"); }).m_177543_();
    }
}
