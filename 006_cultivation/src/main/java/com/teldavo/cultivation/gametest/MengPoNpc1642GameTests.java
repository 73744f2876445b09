/*
 * Game tests that drive the Meng Po guardian NPC through the production code on a live server.
 * They cover its persistent bridge ledger, wake tickets, cross-dimension pursuit and travel, soul
 * state, soup and reincarnation handlers, knowledge trade and the hungry ghost curse. Most tests
 * build a fixture with the shared player and npc helpers, act through the real handlers, and check
 * each result with the helper's condition-and-message assertions. Private production members
 * (dialogue sessions, WAKES, RETRY_AFTER, the ledger's bridges and order) are reached by
 * reflection, so renaming them breaks these tests at run time. Multi-tick tests attach their
 * teardown to a tracked owner through TalismanFixtureLifecycle, so listeners, entities, replaced
 * blocks and chunk tickets are undone at cleanup.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.mengpo.MengPoBridgeSavedData;
import com.teldavo.cultivation.cultivation.mengpo.ReincarnationPath;
import com.teldavo.cultivation.cultivation.mengpo.ReincarnationPathRules;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.MengPoTradeRules;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.event.HungryGhostCurseHandler;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import com.teldavo.cultivation.event.MengPoBridgeHandler;
import com.teldavo.cultivation.event.MengPoCombatHooks;
import com.teldavo.cultivation.event.MengPoReincarnationHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoNpc1642GameTests {
    private static final String BATCH = "mengpo1642";

    /**
     * Cancels the join of one UUID into one destination level and counts each cancellation. The
     * rejected-arrival test waits on this count to see that the real arrival was refused exactly
     * once. Joins into any other level, or by any other entity, pass through untouched.
     */
    public static final class RejectGuardianAdmission {
        private final UUID id;
        private final ServerLevel destination;
        private int rejected;

        private RejectGuardianAdmission(UUID id, ServerLevel destination) {
            this.id = id;
            this.destination = destination;
        }

        @SubscribeEvent
        public void onJoin(EntityJoinLevelEvent event) {
            // The level is compared by reference, so the same UUID joining another dimension is
            // not affected; the id compared is the UUID passed in at construction.
            if (event.getLevel() == destination && id.equals(event.getEntity().m_20148_())) {
                event.setCanceled(true);
                rejected++;
            }
        }
    }

    /**
     * Counts the outward departures of one guardian body from homeLevel to awayLevel and records
     * that body's Qi at each counted departure. The listener runs at LOWEST priority and with
     * receiveCanceled, so it sees the canceled flag as left by every earlier listener, and it then
     * ignores canceled trips itself. A return trip fails the home-level and destination checks, so
     * only outward moves are counted.
     */
    public static final class ObserveGuardianDeparture {
        private final UUID guardianId;
        private final ServerLevel homeLevel;
        private final ServerLevel awayLevel;
        /**
         * Stays null until the pursuit test spawns its guardian, so travel events that fire before
         * then are ignored.
         */
        private MengPoEntity source;
        private int departures;
        /**
         * -1 means no departure has been seen yet; the pursuit test requires sourceQi >= 0 before
         * comparing it with the starting Qi.
         */
        private long sourceQi = -1L;

        private ObserveGuardianDeparture(
                UUID guardianId, ServerLevel homeLevel, ServerLevel awayLevel) {
            this.guardianId = guardianId;
            this.homeLevel = homeLevel;
            this.awayLevel = awayLevel;
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onTravel(EntityTravelToDimensionEvent event) {
            if (source == null || event.getEntity() != source
                    || !guardianId.equals(source.m_20148_())
                    || source.m_9236_() != homeLevel
                    || !event.getDimension().equals(awayLevel.m_46472_())
                    || event.isCanceled()) return;
            departures++;
            sourceQi = source.getCurrentQi();
        }
    }

    /**
     * Returns the nonce of the server-side dialogue session for a player, or null when the handler
     * holds no session for that player's UUID. SESSIONS is read as a static map, and the session's
     * nonce() accessor is invoked reflectively. Tests use null as proof that no dialogue was
     * opened. Any reflective failure becomes an AssertionError, so a renamed member fails the test
     * instead of letting it pass.
     */
    public static UUID dialogueNonce(ServerPlayer player) {
        try {
            var field = MengPoReincarnationHandler.class.getDeclaredField("SESSIONS");
            field.setAccessible(true);
            Object session = ((Map<?, ?>) field.get(null)).get(player.m_20148_());
            if (session == null) return null;
            var nonce = session.getClass().getDeclaredMethod("nonce");
            nonce.setAccessible(true);
            return (UUID) nonce.invoke(session);
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError("Cannot inspect the server-created dialogue nonce", failure);
        }
    }

    /**
     * Logs the VERIFIED_TEST_PASS marker and then ends the test through the helper. The retried
     * multi-tick tests log the same marker inline instead.
     */
    private static void pass(GameTestHelper h, String marker) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", marker);
        h.m_177412_();
    }

    /**
     * Calls the handler's private static needsWake(Bridge, MinecraftServer) predicate, so the
     * tests check the production rule itself. The level argument only supplies its server.
     */
    private static boolean needsWake(MengPoBridgeSavedData.Bridge bridge, ServerLevel level) {
        try {
            var method = MengPoBridgeHandler.class.getDeclaredMethod(
                    "needsWake", MengPoBridgeSavedData.Bridge.class, MinecraftServer.class);
            method.setAccessible(true);
            return (Boolean) method.invoke(null, bridge, level.m_7654_());
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError("Cannot inspect the production wake predicate", failure);
        }
    }

    /**
     * Creates a detached fake player with a random UUID, so capability data and handler state
     * keyed by UUID never carry over between tests. The override answers false for every damage
     * source. The player starts at relative (2,3,2), the same block the npc helper uses as home,
     * so proximity-based checks between the two hold unless a test moves one of them.
     */
    private static FakePlayer player(GameTestHelper h, ServerLevel level) {
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "MengPo1642")) {
            @Override public boolean m_6673_(DamageSource source) { return false; }
        };
        p.m_20219_(h.m_177449_(new BlockPos(2, 3, 2)).m_252807_());
        p.m_21153_(p.m_21233_());
        p.m_150109_().m_6211_();
        return p;
    }

    /**
     * Fails the test when the cultivation capability is absent, so callers rely on that assertion
     * instead of checking the result for null themselves.
     */
    private static CultivationData data(GameTestHelper h, FakePlayer p) {
        CultivationData d = CultivationCapability.get(p).orElse(null);
        h.m_246336_(d != null, "Fixture must expose real cultivation capability");
        return d;
    }

    private static MengPoEntity npc(GameTestHelper h) {
        return npc(h, h.m_177100_());
    }

    /**
     * Creates a Meng Po at relative (2,3,2), binds its bridge to that home and an origin offset
     * from it, and runs the m_6518_ call with STRUCTURE spawn type. The entity is not added to the
     * level here; tests that need a level-owned body add it themselves.
     */
    private static MengPoEntity npc(GameTestHelper h, ServerLevel level) {
        MengPoEntity n = ModEntities.MENG_PO.get().m_20615_(level);
        h.m_246336_(n != null, "Registered Meng Po entity must be creatable");
        BlockPos home = h.m_177449_(new BlockPos(2, 3, 2));
        n.m_20219_(home.m_252807_());
        n.bindBridge(level, home.m_6625_(3), home);
        n.m_6518_(level, level.m_6436_(home), MobSpawnType.STRUCTURE,
                null, null);
        return n;
    }

    /**
     * Pursuit runs in three stages kept in stage[0], because the closure is re-entered on later
     * ticks while an Await check fails. In stage 0 the test prepares both arenas, puts a protected
     * husk in awayLevel and spawns the guardian with the ledger's UUID, then only remembers the
     * enemy. Stage 1 waits for production pursuit to carry the guardian across, checks identity,
     * cost and ledger, then kills the husk. The final part waits for the guardian's own return
     * trip home.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 800)
    public static void mengpo1642CrossDimensionPursuitAndReturn(GameTestHelper h) {
        ServerLevel homeLevel = h.m_177100_();
        ServerLevel awayLevel = homeLevel.m_7654_().m_129880_(Level.f_46429_);
        h.m_246336_(awayLevel != null && awayLevel != homeLevel,
                "Distinct real destination dimension is registered");
        BlockPos home = h.m_177449_(new BlockPos(5, 3, 5));
        BlockPos origin = home.m_6625_(2);
        // The away point is 320 blocks off on both x and z at y = 100, and the ticketed chunk is
        // taken from it.
        BlockPos away = new BlockPos(home.m_123341_() + 320, 100, home.m_123343_() + 320);

        // A test-only ticket type with UUID keys keeps the destination chunk area loaded. Cleanup
        // removes the ticket with the same type, chunk, radius 2 and key that were used to add it.
        TicketType<UUID> ticket = TicketType.m_9462_(
                "teldavo_mengpo_test_pursuit", Comparator.comparing(UUID::toString));
        UUID ticketId = UUID.randomUUID();
        ChunkPos chunk = new ChunkPos(away);
        awayLevel.m_7726_().m_8387_(ticket, chunk, 2, ticketId);
        // The original block states are captured before they are overwritten, so cleanup can put
        // them back; LinkedHashMap restores them in capture order.
        LinkedHashMap<BlockPos, BlockState> homeBlocks = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> awayBlocks = new LinkedHashMap<>();

        MengPoBridgeSavedData ledger = MengPoBridgeSavedData.get(homeLevel.m_7654_());
        // A throwaway ledger derives the row's key and actorId before any guardian exists. Stage 0
        // repeats the same registration on the server's ledger, and later checks look that row up
        // by row.key(), so the test depends on register giving the same key and actor for the same
        // arguments in any ledger.
        MengPoBridgeSavedData.Bridge row = new MengPoBridgeSavedData()
                .register(homeLevel.m_46472_().m_135782_().toString(), origin, home);
        UUID guardianId = row.actorId();
        // Cleanup callbacks are attached to this tracked fake player rather than to the guardian,
        // because the guardian's body is replaced when it changes dimension.
        FakePlayer cleanupOwner = player(h, homeLevel);
        TalismanFixtureLifecycle.track(h, cleanupOwner);
        ObserveGuardianDeparture departure =
                new ObserveGuardianDeparture(guardianId, homeLevel, awayLevel);
        TalismanFixtureLifecycle.onCleanup(cleanupOwner,
                () -> MinecraftForge.EVENT_BUS.unregister(departure));
        AtomicReference<Husk> enemy = new AtomicReference<>();
        // Cleanup searches every level for guardianId, since the body may end up in either
        // dimension. Any queued trip is canceled before the body is discarded, then both arenas
        // are restored and the chunk ticket is removed.
        TalismanFixtureLifecycle.onCleanup(cleanupOwner, () -> {
            for (ServerLevel level : homeLevel.m_7654_().m_129785_()) {
                Entity found = level.m_8791_(guardianId);
                if (found instanceof MengPoEntity guardian) {
                    MengPoTravelHandler.cancelForGameTest(guardian);
                    guardian.m_146870_();
                }
            }
            if (enemy.get() != null) enemy.get().m_146870_();
            homeBlocks.forEach((pos, state) ->
                    homeLevel.m_7731_(pos, state, 2));
            awayBlocks.forEach((pos, state) ->
                    awayLevel.m_7731_(pos, state, 2));
            awayLevel.m_7726_().m_8438_(ticket, chunk, 2, ticketId);
        });
        MinecraftForge.EVENT_BUS.register(departure);
        // Single-element arrays let the lambda keep the stage and the starting Qi across retries.
        int[] stage = {0};
        long[] initialQi = {0L};
        h.m_177361_(() -> {
            // Stage 0 sets stage[0] only at its end, so when the chunk check fails nothing has
            // been changed and the whole setup runs again on the next try.
            if (stage[0] == 0) {
                // All nine chunks in the 3x3 square around the ticketed chunk must pass the
                // readiness check before any block or entity is touched.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    h.m_246336_(awayLevel.m_143319_(
                            ChunkPos.m_45589_(chunk.f_45578_ + dx, chunk.f_45579_ + dz)),
                            "Await asynchronously warmed destination entities");
                }
                // Clears 13 x 13 columns five layers tall (dy -1..3), 845 positions in all: the dy
                // = -1 layer gets one block state and the four layers above get another. The home
                // arena below gets the same treatment over 3 x 3 columns, 45 positions.
                for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++)
                        for (int dy = -1; dy <= 3; dy++) {
                    BlockPos pos = away.m_7918_(dx, dy, dz);
                    awayBlocks.put(pos, awayLevel.m_8055_(pos));
                    awayLevel.m_7731_(pos, (dy == -1 ? Blocks.f_50752_
                            : Blocks.f_50016_).m_49966_(), 2);
                }
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                        for (int dy = -1; dy <= 3; dy++) {
                    BlockPos pos = home.m_7918_(dx, dy, dz);
                    homeBlocks.put(pos, homeLevel.m_8055_(pos));
                    homeLevel.m_7731_(pos, (dy == -1 ? Blocks.f_50752_
                            : Blocks.f_50016_).m_49966_(), 2);
                }

                // A flag set with m_20331_(true) keeps the husk alive while the guardian travels;
                // it is cleared just before the lethal hit in stage 1.
                Husk target = EntityType.f_20458_.m_20615_(awayLevel);
                h.m_246336_(target != null, "Real living target is creatable");
                target.m_20219_(Vec3.m_82539_(away));
                target.m_21557_(true);
                target.m_21530_();
                target.m_20331_(true);
                h.m_246336_(awayLevel.m_7967_(target),
                        "Target must be globally resolvable in another dimension");
                enemy.set(target);

                // The guardian is given the ledger's actorId before it is added, so the admitted
                // body, the ledger row and the departure listener all agree on its identity.
                MengPoEntity guardian = ModEntities.MENG_PO.get().m_20615_(homeLevel);
                h.m_246336_(guardian != null, "Guardian registry available");
                ledger.register(homeLevel.m_46472_().m_135782_().toString(), origin, home);
                guardian.m_20084_(guardianId);
                guardian.bindBridge(homeLevel, origin, home);
                guardian.m_20219_(Vec3.m_82539_(home));
                h.m_246336_(homeLevel.m_7967_(guardian),
                        "Canonical bridge guardian is admitted once");
                MengPoBridgeHandler.observe(guardian);
                // initialQi must equal the maximum and be positive, so the later sourceQi <
                // initialQi check can only pass if the departure actually paid something.
                initialQi[0] = guardian.getCurrentQi();
                h.m_246336_(initialQi[0] > 0L && initialQi[0] == guardian.getMaxQi(),
                        "Guardian starts with a full real Qi pool before pursuit");
                departure.source = guardian;
                // Remembering the enemy is the only trigger; the test never requests travel
                // itself, so stage 1 waits for the production pursuit logic to move the guardian.
                guardian.rememberEnemy(target.m_20148_());
                stage[0] = 1;
            }
            // Stage 0 falls through into this block on the same pass; the first lookup fails there
            // and the closure retries until the guardian appears in awayLevel.
            if (stage[0] == 1) {
                h.m_246336_(awayLevel.m_8791_(guardianId) instanceof MengPoEntity,
                        "Await real NPC changeDimension after production pursuit cast");
                MengPoEntity moved =
                        (MengPoEntity) awayLevel.m_8791_(guardianId);
                h.m_246336_(homeLevel.m_8791_(guardianId) == null && moved.getHomeDimension()
                                .equals(homeLevel.m_46472_())
                                && moved.getHomePosition().equals(home)
                                && moved.getBridgeOrigin().equals(origin)
                                && enemy.get().m_20148_().equals(moved.pursuedTargetId()),
                        "Cross-dimension replacement retains identity, home and hostile UUID without duplicate source actor");
                // Exactly one counted departure proves the move was neither duplicated nor
                // canceled, and its recorded Qi is the one compared with initialQi below.
                h.m_246336_(departure.departures == 1
                                && departure.sourceQi >= 0L,
                        "Exactly one uncanceled outward departure observes the canonical paid source body");
                h.m_246336_(departure.sourceQi < initialQi[0],
                        "Production pursuit pays its committed travel spell cost");
                h.m_246336_(ledger.find(row.key()).currentDimension().equals(
                        awayLevel.m_46472_().m_135782_().toString()),
                        "Persistent bridge observes the actual moved actor");

                enemy.get().m_20331_(false);
                // The Float.MAX_VALUE hit goes through the normal damage path; the death it causes
                // must then appear in the server ledger as a latestDeath of at least 0 for this
                // guardian and enemy.
                h.m_246336_(enemy.get().m_6469_(awayLevel.m_269111_().m_287172_(),
                        Float.MAX_VALUE),
                        "Enemy actually dies through the real damage and death event path");
                h.m_246336_(MengPoBridgeSavedData.latestDeath(homeLevel.m_7654_(),
                                guardianId, enemy.get().m_20148_()) >= 0L,
                        "Real death event leaves a durable completion for this bridge");
                stage[0] = 2;
            }
            // From stage 2 on, each retry only waits for the guardian to reappear in homeLevel;
            // the checks then require that no copy remains in awayLevel and that the returned body
            // is within the 0.36 threshold of home's centre.
            h.m_246336_(homeLevel.m_8791_(guardianId) instanceof MengPoEntity,
                    "Await return through a second real cross-dimension transfer");
            MengPoEntity returned = (MengPoEntity) homeLevel.m_8791_(guardianId);
            h.m_246336_(returned.pursuedTargetId() == null
                            && awayLevel.m_8791_(guardianId) == null
                            && returned.m_20182_().m_82557_(Vec3.m_82539_(home)) < 0.36D,
                    "Completed pursuit returns exactly one guardian to its own bridge centre");
            h.m_246336_(ledger.find(row.key()).pursuitTarget() == null,
                    "Settled return clears pursuit metadata so an idle bridge needs no wake ticket");
            // The count is still 1 after the return, which shows the return trip is filtered out
            // by the listener's direction checks.
            h.m_246336_(departure.departures == 1,
                    "Return transfer and other actors do not enter the outward payment observation");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS mengpo1642crossdimensionpursuitandreturn");
        });
    }

    /**
     * A queued air trip to another dimension is refused at arrival by the RejectGuardianAdmission
     * listener. The test then checks that the original level-owned body, its UUID and its
     * inventory are kept, and that the trip's refund balances its payment. Payment, refund and
     * ownership callbacks are handed to the travel queue, and plain counters record how often each
     * one runs.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 800)
    public static void mengpo1642RejectedArrivalPreservesCanonicalBody(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerLevel destination = level.m_7654_().m_129880_(Level.f_46429_);
        h.m_246336_(destination != null && destination != level,
                "Reject fixture requires a distinct real dimension");
        MengPoEntity n = npc(h);
        FakePlayer cleanupOwner = player(h, level);
        TalismanFixtureLifecycle.track(h, cleanupOwner);
        // The support block under home is replaced for the test, and cleanup puts back the state
        // captured in before.
        BlockPos support = n.getHomePosition().m_7495_();
        BlockState before = level.m_8055_(support);
        level.m_7731_(support, Blocks.f_50752_.m_49966_(), 2);
        n.m_20219_(Vec3.m_82539_(n.getHomePosition()));
        // Slot 0 gets a stack of two, and the final check requires exactly two, so any loss or
        // duplication during the failed trip is caught.
        n.m_35311_().m_6836_(0, new ItemStack(Items.f_42415_, 2));
        n.m_146922_(137.0F); n.f_20883_ = 137.0F; n.f_20885_ = 137.0F;
        RejectGuardianAdmission rejection =
                new RejectGuardianAdmission(n.m_20148_(), destination);
        MinecraftForge.EVENT_BUS.register(rejection);
        // Cleanup unregisters the listener first, cancels any trip, and then discards the body and
        // any copy left in the destination.
        TalismanFixtureLifecycle.onCleanup(cleanupOwner, () -> {
            MinecraftForge.EVENT_BUS.unregister(rejection);
            MengPoTravelHandler.cancel(n);
            n.m_146870_();
            Entity stale = destination.m_8791_(n.m_20148_());
            if (stale != null) stale.m_146870_();
            level.m_7731_(support, before, 2);
        });
        // Adding the body to the level must succeed and attach its level callback before any
        // travel is requested.
        h.m_246336_(level.m_7967_(n) && n.hasLevelCallbackAttached(),
                "Source canonical body is genuinely manager-owned");
        long qi = n.getCurrentQi();
        int[] paid = {0};
        int[] refunded = {0};
        int[] consumedOwnership = {0};
        // The target lies about 448 blocks away on x and z at a fractional height, so an exact air
        // placement is requested rather than a block-aligned one.
        Vec3 point = new Vec3(n.m_20185_() + 448.25D, 200.25D, n.m_20189_() + 448.75D);
        h.m_246336_(MengPoTravelHandler.requestExactAir(n, destination, point, false),
                "Production asynchronous travel queue accepts an initial destination request");
        // The payment callback deducts 1234 Qi and returns true, and the refund adds 1234 back.
        // One payment followed by one refund therefore restores the qi captured before the
        // request. A nonzero consumedOwnership would mean the arrival-owned step ran for a trip
        // that never arrived.
        h.m_246336_(MengPoTravelHandler.settlePending(n,
                () -> { paid[0]++; n.deductQi(1234L); return true; },
                () -> { refunded[0]++; n.addQi(1234L); },
                () -> consumedOwnership[0]++),
                "Actual queued trip owns the payment/refund and deferred ownership callback");

        h.m_177361_(() -> {
            // The check waits until exactly one rejection has been seen and the queue has no
            // pending trip left for this body.
            h.m_246336_(rejection.rejected == 1 && !MengPoTravelHandler.isPending(n),
                    "Await exactly one real rejected destination admission");
            h.m_246336_(level.m_8791_(n.m_20148_()) == n
                            && n.hasLevelCallbackAttached() && n.isAddedToWorld()
                            && n.m_6084_() && !n.m_213877_()
                            && destination.m_8791_(n.m_20148_()) == null,
                    "Canceled destination keeps the original canonical body and UUID without a detached success clone");
            h.m_246336_(paid[0] == 1 && refunded[0] == 1 && n.getCurrentQi() == qi
                            && consumedOwnership[0] == 0,
                    "Failed travel refunds exactly once and never consumes the arrival-owned transaction");
            h.m_246336_(n.m_35311_().m_18947_(Items.f_42415_) == 2,
                    "Source inventory ownership survives rejected cross-dimension travel exactly once");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS mengpo1642rejectedarrivalpreservescanonicalbody");
        });
    }

    /**
     * Runs entirely on a fresh ledger with no world. Bridge identity is keyed by dimension and
     * origin, so a second register with a different home returns the same row object, while an
     * origin 192 blocks away on x yields a separate row with its own actor, for a row count of 2.
     * Save and load are done by writing into a new CompoundTag and loading that tag.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642BridgeIdentityRoundTrip(GameTestHelper h) {
        MengPoBridgeSavedData d = new MengPoBridgeSavedData();
        BlockPos origin = new BlockPos(45, 70, 8);
        MengPoBridgeSavedData.Bridge a =
                d.register("teldavo_cultivation:difu", origin, origin.m_6630_(12));
        MengPoBridgeSavedData.Bridge again =
                d.register("teldavo_cultivation:difu", origin, origin.m_6630_(99));
        MengPoBridgeSavedData.Bridge b =
                d.register("teldavo_cultivation:difu", origin.m_7918_(192, 0, 0), origin.m_6630_(12));
        h.m_246336_(a == again && !a.actorId().equals(b.actorId()) && d.rowCount() == 2,
                "Same bridge is idempotent; distinct bridges have independent guardians");
        // Marks the guardian as away in another dimension at a distant position; after the reload
        // that row must still be spawned, show the away dimension, and keep its original home and
        // UUID.
        d.observe(a.key(), a.actorId(), "minecraft:the_nether",
                new BlockPos(7000, 55, -9000));
        MengPoBridgeSavedData copy = MengPoBridgeSavedData.load(d.m_7176_(new CompoundTag()));
        MengPoBridgeSavedData.Bridge row = copy.find(a.key());
        h.m_246336_(row.spawned() && row.currentDimension().equals("minecraft:the_nether")
                        && row.home().equals(a.home()) && row.actorId().equals(a.actorId()),
                "Away guardian stays admitted with original home and UUID after restart");
        // The pursuit starts at time 50 and the death is recorded at 80, and the death is still
        // reported after a reload. A new pursuit of the same UUID recorded at 80, the same time as
        // the death, makes latestDeath return -1 again.
        UUID enemy = UUID.randomUUID();
        copy.recordPursuit(a.key(), a.actorId(), enemy, 50L);
        copy.recordDeath(enemy, 80L);
        MengPoBridgeSavedData restart = MengPoBridgeSavedData.load(copy.m_7176_(new CompoundTag()));
        h.m_246336_(restart.latestDeath(enemy) == 80L,
                "Completed pursuit survives restart even when guardian was unloaded at death");
        restart.recordPursuit(a.key(), a.actorId(), enemy, 80L);
        h.m_246336_(restart.latestDeath(enemy) == -1L,
                "A resurrected UUID attacking again starts a fresh pursuit even in the same tick");
        pass(h, "mengpo1642bridgeidentityroundtrip");
    }

    /**
     * Drives the handler's private wake, updateWakes and releaseWake methods against a local
     * ledger while watching the static WAKES and RETRY_AFTER maps. The test first waits for WAKES
     * to be empty, so every lease it counts is its own. Twenty candidates yield only 16 leases.
     * The leases survive at now + 499 and all expire at now + 500. The first row is then refused
     * at now + 1699 and accepted at now + 1700, which is 1200 ticks after the expiry at now + 500.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 800)
    public static void mengpo1642WakeLeasesAreBoundedAndReleased(GameTestHelper h) {
        h.m_177361_(() -> {
            try {
                var wakesField = MengPoBridgeHandler.class.getDeclaredField("WAKES");
                wakesField.setAccessible(true);
                var retriesField = MengPoBridgeHandler.class.getDeclaredField("RETRY_AFTER");
                retriesField.setAccessible(true);
                Map<?, ?> wakes = (Map<?, ?>) wakesField.get(null);
                Map<?, ?> retries = (Map<?, ?>) retriesField.get(null);
                h.m_246336_(wakes.isEmpty(),
                        "Wait for unrelated production travel wake leases to finish");
                var wake = MengPoBridgeHandler.class.getDeclaredMethod("wake",
                        MengPoBridgeSavedData.Bridge.class, MinecraftServer.class, long.class);
                wake.setAccessible(true);
                var update = MengPoBridgeHandler.class.getDeclaredMethod("updateWakes",
                        MinecraftServer.class, MengPoBridgeSavedData.class, long.class);
                update.setAccessible(true);
                var release = MengPoBridgeHandler.class.getDeclaredMethod("releaseWake", String.class);
                release.setAccessible(true);

                MengPoBridgeSavedData local = new MengPoBridgeSavedData();
                MinecraftServer server = h.m_177100_().m_7654_();
                long now = server.m_129783_().m_46467_();
                BlockPos anchor = h.m_177449_(new BlockPos(2, 2, 2));
                try {
                    // Origins are offset by i on x, so the twenty rows have distinct keys; each is
                    // observed away from its anchor home and then offered to wake at the same
                    // time, now.
                    for (int i = 0; i < 20; i++) {
                        MengPoBridgeSavedData.Bridge row = local.register(
                                h.m_177100_().m_46472_().m_135782_().toString(),
                                anchor.m_7918_(i, -20, 0), anchor);
                        local.observe(row.key(), row.actorId(), row.dimension(),
                                anchor.m_6630_(8));
                        wake.invoke(null, local.find(row.key()), server, now);
                    }
                    h.m_246336_(wakes.size() == 16,
                            "Twenty wake candidates admit only sixteen real ticket leases");
                    update.invoke(null, server, local, now + 499L);
                    h.m_246336_(wakes.size() == 16,
                            "Leases remain alive strictly before the 500-tick deadline");
                    update.invoke(null, server, local, now + 500L);
                    h.m_246336_(wakes.isEmpty(),
                            "Every expired lease calls the production ticket-release path");

                    // rowAt(0) is the first registered row, whose lease expired in the update at
                    // now + 500 above.
                    MengPoBridgeSavedData.Bridge first = local.rowAt(0);
                    wake.invoke(null, first, server, now + 1699L);
                    h.m_246336_(!wakes.containsKey(first.key()),
                            "Expired bridge stays in backoff for the full 1200 ticks");
                    wake.invoke(null, first, server, now + 1700L);
                    h.m_246336_(wakes.containsKey(first.key()),
                            "Failed wake becomes retryable exactly at the bounded deadline");
                    release.invoke(null, first.key());
                    h.m_246336_(wakes.isEmpty(),
                            "Successful retirement releases its final wake lease");
                } finally {
                    for (MengPoBridgeSavedData.Bridge row : local.rows()) {
                        release.invoke(null, row.key());
                        retries.remove(row.key());
                    }
                }
                TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS mengpo1642wakeleasesareboundedandreleased");
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Cannot exercise the exact wake-ticket production lifecycle",
                        failure);
            }
        });
    }

    /**
     * After the fixture reports ready, begin retires any earlier state and ensures the bridge, and
     * after a delay of 3 the guardian must be admitted once. The first body is then discarded,
     * leaving a spawned row with no body. A second begin retires that row and must admit a new
     * body object that still carries the same name-based UUID.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void mengpo1642BridgeAdmissionOnce(GameTestHelper h) {
        BridgeAdmissionFixture fixture = new BridgeAdmissionFixture(h);
        h.m_177425_().m_177552_(fixture::assertReady).m_177562_(() -> {
            fixture.begin();
            h.m_177306_(3L, () -> {
                MengPoEntity first = fixture.assertAdmission();
                fixture.assertWrongUuidCannotRetire(first);
                // Discarding only the body leaves the ledger row marked spawned, which the
                // tombstone check right after confirms before the second begin.
                first.m_146870_();
                MengPoBridgeSavedData.Bridge tombstone = fixture.ledger.find(fixture.key);
                h.m_246336_(tombstone != null && tombstone.spawned()
                                && first.m_213877_()
                                && h.m_177100_().m_8791_(fixture.actorId) == null,
                        "Original teardown leaves an admitted bridge row without a physical guardian");
                fixture.begin();
                h.m_177306_(3L, () -> {
                    MengPoEntity second = fixture.assertAdmission();
                    h.m_246336_(second != first
                                    && second.m_20148_().equals(first.m_20148_()),
                            "A clean second invocation re-admits a new body with the same canonical bridge UUID");
                    fixture.close();
                    pass(h, "mengpo1642bridgeadmissiononce");
                });
            });
        });
    }

    /**
     * Owns exactly one bridge row, the one whose key comes from this test's dimension and origin,
     * and removes only that row's entries from the ledger's live collections and the handler's
     * static maps. Every destructive step is preceded by validateRow and validateBodies, which
     * refuse any row or body that does not match this fixture's exact idle state. armed keeps
     * close from retiring when begin never ran, and closed stops a second retire. A pig that is
     * never added to the level serves as the owner of the cleanup callback.
     */
    private static final class BridgeAdmissionFixture implements AutoCloseable {
        private final GameTestHelper h;
        private final ServerLevel level;
        private final MengPoBridgeSavedData ledger;
        private final BlockPos origin, middle, home;
        private final String dimension, key;
        private final UUID actorId;
        private final Map<String, MengPoBridgeSavedData.Bridge> rows;
        private final List<String> order;
        private final Map<String, ?> wakes, retries;
        private final Method releaseWake;
        /**
         * The set compares entities by reference, so two distinct body objects carrying the same
         * UUID are both kept and both retired.
         */
        private final Set<Entity> ownedBodies =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private boolean armed, closed;

        private BridgeAdmissionFixture(GameTestHelper h) {
            this.h = h;
            level = h.m_177100_();
            ledger = MengPoBridgeSavedData.get(level.m_7654_());
            origin = h.m_177449_(new BlockPos(1, 1, 1));
            // middle is offset by (3, 4, 3) from origin, and home is derived from middle;
            // assertAdmission requires the ledger's home to equal that same derived position.
            middle = origin.m_7918_(3, 4, 3);
            home = middle.m_7494_();
            dimension = level.m_46472_().m_135782_().toString();
            key = MengPoBridgeSavedData.key(dimension, origin);
            // The UUID is computed here independently as a name-based UUID of the mod prefix plus
            // key. assertAdmission then requires the admitted guardian to carry this exact value,
            // so any change to how the handler names its guardian fails the fixture.
            actorId = UUID.nameUUIDFromBytes(
                    ("teldavo_cultivation:mengpo:" + key).getBytes(StandardCharsets.UTF_8));
            try {
                var rowField = MengPoBridgeSavedData.class.getDeclaredField("bridges");
                rowField.setAccessible(true);
                var orderField = MengPoBridgeSavedData.class.getDeclaredField("order");
                orderField.setAccessible(true);
                var wakeField = MengPoBridgeHandler.class.getDeclaredField("WAKES");
                wakeField.setAccessible(true);
                var retryField = MengPoBridgeHandler.class.getDeclaredField("RETRY_AFTER");
                retryField.setAccessible(true);
                // These are the live collections rather than copies, so the removals in retire
                // change the server ledger and the handler maps directly.
                rows = (Map<String, MengPoBridgeSavedData.Bridge>) rowField.get(ledger);
                order = (List<String>) orderField.get(ledger);
                wakes = (Map<String, ?>) wakeField.get(null);
                retries = (Map<String, ?>) retryField.get(null);
                releaseWake = MengPoBridgeHandler.class.getDeclaredMethod("releaseWake", String.class);
                releaseWake.setAccessible(true);
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Cannot inspect the exact bridge fixture lifecycle", failure);
            }
            // A row left behind by some other owner fails here, before any cleanup callback is
            // registered.
            validateRow();

            Pig cleanupOwner = EntityType.f_20510_.m_20615_(level);
            h.m_246336_(cleanupOwner != null, "Detached fixture cleanup sentinel is creatable");
            TalismanFixtureLifecycle.track(h, cleanupOwner);
            TalismanFixtureLifecycle.onCleanup(cleanupOwner, this::close);
        }

        /**
         * Each of the three readiness conditions is reported separately in the message, so a
         * timeout shows which one was never met.
         */
        private void assertReady() {
            boolean resident = ChunkResidency.isResident(level, home);
            boolean loaded = level.m_143319_(new ChunkPos(home).m_45588_());
            boolean ticking = level.m_143340_(home);
            h.m_246336_(resident && loaded && ticking,
                    "Await bridge fixture chunk readiness: resident=" + resident
                            + ", entitiesLoaded=" + loaded
                            + ", entityTicking=" + ticking + ", key=" + key);
        }

        /**
         * A row counts as owned only if it matches this fixture's full idle shape: the current
         * position is home in its own dimension, there is no pursuit target, pursuitSince and
         * completedAt are -1, and no corpse is pending. Any difference means the row is not owned.
         */
        private boolean ownsRow(MengPoBridgeSavedData.Bridge row) {
            return row != null && key.equals(row.key()) && dimension.equals(row.dimension())
                    && origin.equals(row.origin()) && home.equals(row.home())
                    && actorId.equals(row.actorId())
                    && dimension.equals(row.currentDimension())
                    && home.equals(row.currentPosition())
                    && row.pursuitTarget() == null && row.pursuitSince() == -1L
                    && row.completedAt() == -1L && !row.pendingCorpse();
        }

        private void validateRow() {
            MengPoBridgeSavedData.Bridge row = rows.get(key);
            h.m_246336_(row == null || ownsRow(row),
                    "Refuse cleanup of an unproven bridge row: " + row);
            // The key must appear in order exactly once when its row exists and not at all when it
            // does not, so both duplicate and orphaned order entries fail.
            h.m_246336_(Collections.frequency(order, key) == (row == null ? 0 : 1),
                    "Exact bridge row and iteration-order membership agree before cleanup");
        }

        /**
         * Combines the bodies this fixture admitted with every loaded entity in any level that
         * carries actorId, then drops the bodies already removed, so a retired body counts as gone
         * even while a reference to it remains.
         */
        private List<Entity> matchingBodies() {
            Set<Entity> found = Collections.newSetFromMap(new IdentityHashMap<>());
            found.addAll(ownedBodies);
            for (ServerLevel candidate : level.m_7654_().m_129785_()) {
                for (Entity entity : GameTestEntityIsolationHooks.loadedEntitySnapshot(candidate)) {
                    if (actorId.equals(entity.m_20148_())) found.add(entity);
                }
            }
            return found.stream().filter(entity -> !entity.m_213877_()).toList();
        }

        /**
         * A body sharing the UUID is accepted only if it is a Meng Po in this level, standing on
         * the exact home block with this fixture's home and origin, idle, and not in soul state.
         */
        private void validateBodies(List<Entity> bodies) {
            for (Entity body : bodies) {
                h.m_246336_(body instanceof MengPoEntity && actorId.equals(body.m_20148_())
                                && body.m_9236_() == level,
                        "Refuse cleanup of a foreign body sharing the bridge UUID");
                MengPoEntity npc = (MengPoEntity) body;
                h.m_246336_(npc.getHomeDimension().equals(level.m_46472_())
                                && home.equals(npc.getHomePosition())
                                && origin.equals(npc.getBridgeOrigin())
                                && home.equals(npc.m_20183_())
                                && npc.pursuedTargetId() == null
                                && !npc.isNpcSoulState(),
                        "Refuse cleanup of a guardian outside this exact idle bridge fixture");
            }
        }

        /**
         * Copies the four collections in a fixed order, so List.equals compares them all at once;
         * excludeOwn removes this key so that only unrelated entries are compared.
         */
        private List<Object> snapshot(boolean excludeOwn) {
            var rowCopy = new LinkedHashMap<>(rows);
            var orderCopy = new ArrayList<>(order);
            var wakeCopy = new LinkedHashMap<>(wakes);
            var retryCopy = new LinkedHashMap<>(retries);
            if (excludeOwn) {
                rowCopy.remove(key);
                orderCopy.removeIf(key::equals);
                wakeCopy.remove(key);
                retryCopy.remove(key);
            }
            return List.of(rowCopy, orderCopy, wakeCopy, retryCopy);
        }

        /**
         * Checks readiness and ownership, then arms the fixture before the first retire, so close
         * can clean up even if later steps fail. It then places a block at middle, clears the 32
         * blocks above it, and asks the handler to build the bridge with the same numeric
         * arguments used everywhere in this fixture.
         */
        private void begin() {
            assertReady();
            validateRow();
            validateBodies(matchingBodies());
            armed = true;
            retire(actorId);
            level.m_7731_(middle, Blocks.f_50069_.m_49966_(), 3);
            for (int y = 1; y <= 32; y++) {
                level.m_7731_(middle.m_6630_(y), Blocks.f_50016_.m_49966_(), 3);
            }
            MengPoBridgeHandler.ensureBridge(level, origin, 6, 6, 2);
        }

        /**
         * The guardian is added to ownedBodies only after it passes validation, and the repeated
         * ensureBridge call must return the very same entity with no second body sharing its UUID.
         */
        private MengPoEntity assertAdmission() {
            MengPoBridgeHandler.ensureBridge(level, origin, 6, 6, 2);
            MengPoBridgeSavedData.Bridge row = ledger.find(key);
            h.m_246336_(row != null && row.home().equals(middle.m_7494_()),
                    "Bridge uses actual raised deck");
            Entity guardian = level.m_8791_(row.actorId());
            h.m_246336_(guardian instanceof MengPoEntity && row.spawned(),
                    "Bridge admits its canonical guardian");
            h.m_246336_(actorId.equals(guardian.m_20148_())
                            && guardian.m_6084_() && !guardian.m_213877_(),
                    "The admitted guardian is the live canonical UUID");
            validateRow();
            validateBodies(List.of(guardian));
            ownedBodies.add(guardian);

            MengPoBridgeHandler.ensureBridge(level, origin, 6, 6, 2);
            h.m_246336_(level.m_8791_(row.actorId()) == guardian,
                    "Repeated bridge arrival keeps the same physical entity");
            h.m_246336_(matchingBodies().size() == 1,
                    "No hidden second body shares the canonical UUID");
            return (MengPoEntity) guardian;
        }

        /**
         * The wrong UUID differs from actorId in one bit of its high half. retire must return
         * false before it validates or changes anything, and the before and after snapshots prove
         * that nothing changed. A copy of the stored row with the wrong UUID is then built only in
         * memory, to show that ownsRow rejects it.
         */
        private void assertWrongUuidCannotRetire(MengPoEntity guardian) {
            UUID wrong = new UUID(actorId.getMostSignificantBits() ^ 1L,
                    actorId.getLeastSignificantBits());
            List<Object> before = snapshot(false);
            h.m_246336_(!retire(wrong) && before.equals(snapshot(false))
                            && level.m_8791_(actorId) == guardian
                            && guardian.m_6084_() && !guardian.m_213877_(),
                    "Wrong UUID leaves the guardian and every bridge row, order, wake and retry unchanged");
            MengPoBridgeSavedData.Bridge row = rows.get(key);
            MengPoBridgeSavedData.Bridge foreign = new MengPoBridgeSavedData.Bridge(
                    row.key(), row.dimension(), row.origin(), row.home(), wrong,
                    row.spawned(), row.currentDimension(), row.currentPosition(),
                    row.pursuitTarget(), row.pursuitSince(), row.completedAt(), row.pendingCorpse());
            h.m_246336_(!ownsRow(foreign),
                    "A stored row with the wrong UUID cannot become cleanup-owned");
        }

        /**
         * Rejects any claimed id other than actorId, then validates and snapshots the unrelated
         * entries before touching anything. Its own bodies have their travel canceled and are then
         * discarded. The lease is released through the handler's own releaseWake rather than by
         * editing WAKES, and then the retry entry, the row and the order entry are removed and the
         * ledger is flagged through m_77762_. The unrelated snapshot taken before must equal the
         * one taken after.
         */
        private boolean retire(UUID claimedId) {
            if (!actorId.equals(claimedId)) return false;
            validateRow();
            List<Entity> bodies = matchingBodies();
            validateBodies(bodies);
            List<Object> unrelated = snapshot(true);
            int rowCount = rows.containsKey(key) ? 1 : 0;
            boolean hadWake = wakes.containsKey(key);
            boolean hadRetry = retries.containsKey(key);
            for (Entity body : bodies) {
                MengPoTravelHandler.cancel((MengPoEntity) body);
                body.m_146870_();
            }
            // The row is validated again after the bodies are discarded, so a discard that changed
            // the row into a state this fixture does not own is refused before anything is
            // removed.
            validateRow();
            try { releaseWake.invoke(null, key); } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Exact fixture wake release failed", failure);
            }
            retries.remove(key);
            rows.remove(key);
            order.removeIf(key::equals);
            ledger.m_77762_();

            h.m_246336_(unrelated.equals(snapshot(true)),
                    "Cleanup preserves every unrelated bridge record, order entry, wake and retry");
            h.m_246336_(!rows.containsKey(key) && !order.contains(key)
                            && !wakes.containsKey(key) && !retries.containsKey(key)
                            && matchingBodies().isEmpty(),
                    "Exact bridge cleanup removes only its owned row, order, lease, retry and canonical bodies");
            TeldavoCultivationMod.LOGGER.info(
                    "MENGPO_BRIDGE_FIXTURE_RETIRE key={} actor={} rows={} bodies={} wake={} retry={} unrelated={}",
                    key, actorId, rowCount, bodies.size(), hadWake, hadRetry, rows.size());
            return true;
        }

        /**
         * close does nothing when begin never armed the fixture or when it has already run, so the
         * cleanup callback and an explicit close can both call it safely.
         */
        @Override
        public void close() {
            if (closed || !armed) return;
            retire(actorId);
            closed = true;
        }
    }

    /**
     * The helper-made guardian must carry the authored realm, race, gender, ancestry, origin and
     * technique. Its saved tag is then loaded into a second body, b, that is never added to the
     * level, to check that pursuit, home, battle bonus, action phase and stage name survive. Both
     * bodies are discarded in finally.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642AuthoredRoleAndReload(GameTestHelper h) {
        MengPoEntity a = npc(h);
        MengPoEntity b = ModEntities.MENG_PO.get().m_20615_(h.m_177100_());
        try {
            h.m_246336_(a.getRealm() == Realm.QUASI_SAINT
                            && a.getSubStage() == SubStage.PEAK && a.race() == Race.WU
                            && a.getGender() == 2,
                    "Authored woman, Wu, Quasi Saint peak is independent of natural spawn pools");
            h.m_246336_(a.getWuBloodline() == WuBloodline.ANCESTRAL
                            && a.getInnateOrigin() == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE
                            && a.getMainTechnique().id().equals("eight_nine_mysterious_art"),
                    "Authored ancestry, origin and main technique are equipped");
            UUID target = UUID.randomUUID();
            a.rememberEnemy(target);
            // Only the first argument is checked after the reload, as mengPoAction() == 4.
            a.beginMengPoAction(4, 72);
            a.setWuBattleBonus(123);
            b.m_20258_(a.m_20240_(new CompoundTag()));
            h.m_246336_(target.equals(b.pursuedTargetId())
                            && b.getHomePosition().equals(a.getHomePosition())
                            && b.getHomeDimension().equals(a.getHomeDimension())
                            && b.getWuBattleBonus() == 123 && b.mengPoAction() == 4
                            && ((Object) b.stageDisplayName()).equals(SubStage.PEAK.displayName()),
                    "Reload preserves pursuit, home, battle points and animation phase");
        } finally {
            a.m_146870_();
            b.m_146870_();
        }
        pass(h, "mengpo1642authoredroleandreload");
    }

    /**
     * The remembered UUID matches no entity anywhere; after one combat tick the pursuit target
     * must still be set, because an absent target is not treated as dead.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642OfflineTargetRetained(GameTestHelper h) {
        MengPoEntity a = npc(h);
        try {
            UUID absent = UUID.randomUUID();
            a.rememberEnemy(absent);
            a.f_19797_ = 10;
            MengPoCombatHooks.tick(a);
            h.m_246336_(absent.equals(a.pursuedTargetId()),
                    "Unloaded or offline UUID is not evidence of death");
        } finally {
            a.m_146870_();
        }
        pass(h, "mengpo1642offlinetargetretained");
    }

    /**
     * Starts from an embodied guardian with a queued trip, then enters soul state, which must
     * clear the trip, busy state and action. Soup, dialogue and every attack entry point must then
     * refuse the soul. With an enemy remembered and the body moved 8 blocks away, a tick must keep
     * the pursuit without queuing a trip home. An air trip may still be queued, and entering soul
     * state again must not cancel it. Finally a separate ledger checks that the pending-corpse
     * flag survives a reload and drives needsWake.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642SoulCannotAttackTradeOrReturnHome(GameTestHelper h) {
        MengPoEntity n = npc(h);
        FakePlayer p = player(h, h.m_177100_());
        try {
            h.m_246336_(MengPoCombatHooks.beginMelee(n, p),
                    "Embodied actor can begin the authored melee action");
            h.m_246336_(MengPoTravelHandler.requestExact(n, h.m_177100_(), n.m_20182_(), false),
                    "Old body has a real queued trip before entering soul state");
            n.enterNpcSoulState();
            h.m_246336_(n.m_6084_() && n.isNpcSoulState()
                            && !MengPoTravelHandler.isPending(n)
                            && !MengPoCombatHooks.busy(n) && n.mengPoAction() == 0,
                    "Soul transition retires the previous body's travel, impact and animation");
            // Soup readiness is set on purpose, so the following refusal must come from the soul
            // check rather than from the player lacking qualification.
            data(h, p).setMengPoSoupReady(true);
            h.m_246336_(!MengPoReincarnationHandler.validNearby(n, p),
                    "A living NPC soul is not a physical soup server");
            MengPoReincarnationHandler.giveSoup(n, p);
            MengPoReincarnationHandler.interact(n, p);
            h.m_246336_(p.m_150109_().m_7983_() && dialogueNonce(p) == null,
                    "Forged direct soup/dialogue calls cannot interact with the soul");

            h.m_246336_(!n.m_7327_(p) && !MengPoCombatHooks.beginMelee(n, p)
                            && !n.beginMengPoAction(4, 72),
                    "All authored attack/action entrypoints reject souls");
            UUID enemy = UUID.randomUUID();
            n.rememberEnemy(enemy);
            // The guardian is moved 8 blocks along x from its home column, which would normally
            // give it a reason to travel back.
            n.m_6034_(n.m_20185_() + 8.0D, n.m_20186_(), n.m_20189_());
            n.f_19797_ = 10;
            MengPoCombatHooks.tick(n);
            n.m_8119_();
            h.m_246336_(!MengPoTravelHandler.isPending(n)
                            && enemy.equals(n.pursuedTargetId()),
                    "An away soul retains pursuit but does not return to the bridge before body recovery");
            h.m_246336_(MengPoTravelHandler.requestExactAir(n, h.m_177100_(), n.m_20182_(), false),
                    "Corpse recovery may still request a soul trip");
            n.enterNpcSoulState();
            h.m_246336_(MengPoTravelHandler.isPending(n),
                    "Idempotent soul entry does not cancel a later corpse recovery trip");

            // A local ledger registered from this guardian's origin and home is used, so the
            // server's ledger is left untouched; needsWake only draws its server from the level.
            MengPoBridgeSavedData ledger = new MengPoBridgeSavedData();
            MengPoBridgeSavedData.Bridge row =
                    ledger.register(h.m_177100_().m_46472_().m_135782_().toString(),
                            n.getBridgeOrigin(), n.getHomePosition());
            // The pending corpse marker must survive a restart until an observation says the body returned.
            ledger.observe(row.key(), row.actorId(), row.dimension(), row.home(), true);
            MengPoBridgeSavedData restart = MengPoBridgeSavedData.load(ledger.m_7176_(new CompoundTag()));
            h.m_246336_(restart.find(row.key()).pendingCorpse()
                            && needsWake(restart.find(row.key()), h.m_177100_()),
                    "Waiting corpse persists across restart and wakes even a home-column soul without an enemy");
            restart.observe(row.key(), row.actorId(), row.dimension(), row.home(), false);
            MengPoBridgeSavedData.Bridge restored =
                    MengPoBridgeSavedData.load(restart.m_7176_(new CompoundTag())).find(row.key());
            h.m_246336_(!restored.pendingCorpse() && !needsWake(restored, h.m_177100_()),
                    "Observed body recovery clears the durable wake reason for an idle home guardian");
        } finally {
            MengPoTravelHandler.cancel(n);
            n.m_146870_();
        }
        pass(h, "mengpo1642soulcannotattacktradeorreturnhome");
    }

    /**
     * Fills every place a life can hold: realm, a learned spell, an equipment slot, the inventory
     * (17 items), the m_36327_ container, the cursor and pending return rows. Drinking the soup
     * must empty all of them while keeping the entry count of 7 and soup readiness, and without
     * moving the player. The login grant and a forged origin choice must then leave the flags and
     * inventory as they were.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642SoupClearsOwnedLife(GameTestHelper h) {
        FakePlayer p = player(h, h.m_177100_());
        CultivationData d = data(h, p);
        d.setRealm(Realm.GOLDEN_CORE);
        d.learnSpell(Spell.QI_FLIGHT);
        d.setDifuReincarnationEntries(7);
        d.setEquipmentSlot(0, new ItemStack(Items.f_42415_));
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 17));
        p.m_36327_().m_6836_(0, new ItemStack(Items.f_42616_));
        p.f_36096_.m_142503_(new ItemStack(Items.f_42417_));
        PlayerItemReturn.addPendingRowsForGameTest(p, List.of(new ItemStack(Items.f_42416_)));
        Vec3 before = p.m_20182_();
        ResourceKey<Level> dimension = p.m_9236_().m_46472_();

        MengPoReincarnationHandler.drinkSoup(p);
        h.m_246336_(d.getRealm() == Realm.MORTAL && !d.hasSpell(Spell.QI_FLIGHT)
                        && d.getEquipmentSlot(0).m_41619_() && d.isMengPoSoupReady()
                        && !d.isMengPoPathPending() && d.getDifuReincarnationEntries() == 7,
                "Soup forgets life and preserves only route qualification/preferences");
        h.m_246336_(p.m_150109_().m_7983_() && p.m_36327_().m_7983_()
                        && p.f_36096_.m_142621_().m_41619_()
                        && PlayerItemReturn.pendingRowCountForGameTest(p) == 0,
                "Inventory, ender storage, equipment, cursor and delayed returns cannot restore erased items");
        h.m_246336_(p.m_20182_().equals(before) && p.m_9236_().m_46472_().equals(dimension),
                "Soup does not reincarnate or teleport");

        IdentityDrawHandler.tryOpenInitialOriginAfterAuth(p);
        IdentityDrawHandler.handleChooseOrigin(p, true, "", "", "", false);
        h.m_246336_(d.isMengPoSoupReady() && !d.isMengPoPathPending()
                        && p.m_150109_().m_7983_(),
                "Login grant and forged fate-plate flow do not bypass the physical Meng Po route");
        pass(h, "mengpo1642soupclearsownedlife");
    }

    /**
     * The deadline 998877 is an arbitrary nonzero value, so a field dropped in serialize,
     * deserialize or copyFrom shows up as 0. The reset must then return the path to "none" and the
     * deadline to 0.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642LifeFlagsRoundTripAndClone(GameTestHelper h) {
        CultivationData a = new CultivationData();
        a.setMengPoSoupReady(true);
        a.setMengPoPathPending(true);
        a.setReincarnationPath("hell");
        a.setHungryGhostSuppressedUntil(998877L);
        CultivationData b = new CultivationData();
        b.deserializeNBT(a.serializeNBT());
        CultivationData c = new CultivationData();
        c.copyFrom(b);
        h.m_246336_(c.isMengPoSoupReady() && c.isMengPoPathPending()
                        && "hell".equals(c.getReincarnationPath())
                        && c.getHungryGhostSuppressedUntil() == 998877L,
                "Save/load and death clone preserve qualifications, path and suppression deadline");
        c.resetForNewLifePreservingPreferences();
        h.m_246336_(!c.isMengPoSoupReady() && !c.isMengPoPathPending()
                        && "none".equals(c.getReincarnationPath())
                        && c.getHungryGhostSuppressedUntil() == 0L,
                "New-life reset retires previous route and curse suppression");
        pass(h, "mengpo1642lifeflagsroundtripandclone");
    }

    /**
     * The global force-random-origin setting is turned off for this test and restored in finally,
     * so other tests see the original value. The first call selects the first selectable Wu origin
     * with ancestral ancestry. The next two calls, one with a beast bloodline id and one with a
     * demon-only origin, must leave that Wu ancestry and origin in place.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642WuOriginPacketRoundTrip(GameTestHelper h) {
        FakePlayer p = player(h, h.m_177100_());
        CultivationData d = data(h, p);
        p.m_143403_(GameType.CREATIVE);
        boolean old = ModCommonConfig.forceRandomOrigin();
        ModCommonConfig.overrideForGameTest((ForgeConfigSpec.ConfigValue<Boolean>)
                ModCommonConfig.FORCE_RANDOM_ORIGIN, false);
        try {
            String identity = Identity.selectableOrigins(Race.WU).get(0).id();
            IdentityDrawHandler.handleChooseOriginV2(p, false, identity, "none", "mortal_body",
                    true, "wu", "ancestral", "earth_saint_benevolent_corpse");
            h.m_246336_(d.getRace() == Race.WU
                            && d.getWuBloodline() == WuBloodline.ANCESTRAL
                            && d.getBloodline() == null
                            && d.getInnateOrigin()
                            == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE,
                    "Existing origin packet decodes Wu ancestry independently of beast lineage");
            IdentityDrawHandler.handleChooseOriginV2(p, false, identity, "none", "mortal_body",
                    true, "wu", "qingqiu_fox", "earth_saint_benevolent_corpse");
            h.m_246336_(d.getWuBloodline() == WuBloodline.ANCESTRAL,
                    "Forged beast id cannot silently overwrite Wu ancestry");
            IdentityDrawHandler.handleChooseOriginV2(p, false, identity, "none", "mortal_body",
                    true, "wu", "great", "hollow_willow");
            h.m_246336_(d.getWuBloodline() == WuBloodline.ANCESTRAL
                            && d.getInnateOrigin()
                            == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE,
                    "Demon-only origin is rejected before any Wu identity mutation");
        } finally {
            ModCommonConfig.overrideForGameTest((ForgeConfigSpec.ConfigValue<Boolean>)
                    ModCommonConfig.FORCE_RANDOM_ORIGIN, old);
        }
        pass(h, "mengpo1642wuoriginpacketroundtrip");
    }

    /**
     * The seeded Random makes every run see the same sequence of rolls. Each of the 2000
     * iterations makes four rolls: human, animal, hell and heaven. Hell rolls are tallied by Race
     * ordinal into four buckets, and a uniform pick would put about 500 in each, so the bounds 350
     * to 650 allow random spread but reject a skewed weighting. An ordinal above 3 would throw out
     * of the array.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642SixPathConstraints(GameTestHelper h) {
        Random rng = new Random(1642L);
        int[] races = new int[4];
        for (int i = 0; i < 2000; i++) {
            h.m_246336_(ReincarnationPathRules.roll(ReincarnationPath.HUMAN, rng)
                            .m_128461_("Race").equals("human"),
                    "Human path fixes species");
            h.m_246336_(ReincarnationPathRules.roll(ReincarnationPath.ANIMAL, rng)
                            .m_128461_("Race").equals("demon"),
                    "Animal path fixes species");
            CompoundTag roll = ReincarnationPathRules.roll(ReincarnationPath.HELL, rng);
            races[Race.fromId(roll.m_128461_("Race")).ordinal()]++;
            CompoundTag heaven = ReincarnationPathRules.roll(ReincarnationPath.HEAVEN, rng);
            // Heaven rolls for other races are not checked; Wu and demon results must carry an
            // origin of grade 5, and Wu results also ancestral ancestry.
            if (heaven.m_128461_("Race").equals("wu")) {
                h.m_246336_(heaven.m_128461_("WuBloodline")
                                .equals("ancestral")
                                && InnateOrigin.byId(heaven.m_128461_("Origin")).grade() == 5,
                        "Heaven Wu receives highest origin and ancestry");
            }
            if (heaven.m_128461_("Race").equals("demon")) {
                h.m_246336_(InnateOrigin.byId(heaven.m_128461_("Origin")).grade() == 5,
                        "Heaven demons receive highest origin");
            }
        }
        for (int count : races) {
            h.m_246336_(count > 350 && count < 650,
                    "Unforced paths use all four species without a hidden weighting");
        }
        boolean blocked = false;
        // Asura must raise IllegalArgumentException; any other outcome leaves blocked false and
        // fails the check.
        try { ReincarnationPathRules.roll(ReincarnationPath.ASURA, rng); }
        catch (IllegalArgumentException expected) { blocked = true; }
        h.m_246336_(blocked, "Unavailable Asura cannot be rolled through the rule API");
        pass(h, "mengpo1642sixpathconstraints");
    }

    /**
     * The player is soup-ready and the guardian is in the level, yet a resolve with a random nonce
     * must change nothing. A real interact then creates a session whose nonce is read by
     * reflection. Even with that nonce, the disabled "asura" path is refused, and a "human" choice
     * is refused once the player is 20 blocks away from the guardian. Each refusal leaves soup
     * readiness set and no path pending.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642ForgedChoiceNoMutation(GameTestHelper h) {
        FakePlayer p = player(h, h.m_177100_());
        MengPoEntity n = npc(h);
        CultivationData d = data(h, p);
        d.setMengPoSoupReady(true);
        h.m_177100_().m_7967_(n);
        try {
            MengPoReincarnationHandler.resolve(p, n.m_19879_(), UUID.randomUUID(), "human");
            h.m_246336_(d.isMengPoSoupReady() && !d.isMengPoPathPending(),
                    "Forged nonce cannot start or consume reincarnation");

            MengPoReincarnationHandler.interact(n, p);
            UUID nonce = dialogueNonce(p);
            h.m_246336_(nonce != null, "Real nearby dialogue creates server session");
            MengPoReincarnationHandler.resolve(p, n.m_19879_(), nonce, "asura");
            h.m_246336_(!d.isMengPoPathPending() && d.isMengPoSoupReady(),
                    "Disabled path rejected even with a valid nonce");
            // The player is moved after the nonce was issued, so the refusal below shows that
            // distance is checked again when the choice is submitted.
            p.m_6027_(n.m_20185_() + 20.0D, n.m_20186_(), n.m_20189_());
            MengPoReincarnationHandler.resolve(p, n.m_19879_(), nonce, "human");
            h.m_246336_(!d.isMengPoPathPending() && d.isMengPoSoupReady(),
                    "Distance is revalidated at submission");
        } finally {
            n.m_146870_();
            // A logout event for the fake player is passed to the handler in finally, the same
            // signal it receives for a real player leaving.
            MengPoReincarnationHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(p));
        }
        pass(h, "mengpo1642forgedchoicenomutation");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642SoupDeliveryDeduplicates(GameTestHelper h) {
        FakePlayer p = player(h, h.m_177100_());
        MengPoEntity n = npc(h);
        try {
            // Two deliveries in the same tick must leave exactly one soup in the player's
            // inventory.
            MengPoReincarnationHandler.giveSoup(n, p);
            MengPoReincarnationHandler.giveSoup(n, p);
            h.m_246336_(p.m_150109_().m_18947_(ModItems.MENG_PO_SOUP.get()) == 1,
                    "Vanilla hit plus bowl packet gives one soup in the same tick");
        } finally {
            n.m_146870_();
            MengPoReincarnationHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(p));
        }
        pass(h, "mengpo1642soupdeliverydeduplicates");
    }

    /**
     * Runs in the Difu level with a quasi-saint survival player who has the merchant menu open on
     * this guardian. The offers must contain exactly one shrink earth book and none of the five
     * private arts. The player is given exactly the offer's two costs and trades once through the
     * same service the trade packet uses, passing the menu revision and offer fingerprint. Using
     * the book must teach the spell and consume the book, and direct learning of every private art
     * must fail.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642ProductionTeachingTrade(GameTestHelper h) {
        ServerLevel level = h.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        h.m_246336_(level != null, "Meng Po trades in the actual unrestricted Difu dimension");
        FakePlayer p = player(h, level);
        MengPoEntity n = npc(h, level);
        CultivationData d = data(h, p);
        d.setRealm(Realm.QUASI_SAINT);
        p.m_143403_(GameType.SURVIVAL);
        WanderingCultivatorMenu menu =
                new WanderingCultivatorMenu(1642, p.m_150109_(), n);
        p.f_36096_ = menu;
        n.m_7189_(p);
        try {
            n.regenerateOffers();
            MerchantOffers offers = n.m_6616_();
            int selected = -1;
            int shrinkBooks = 0;
            for (int i = 0; i < offers.size(); i++) {
                if (offers.get(i).m_45368_().m_41720_() instanceof SpellBookItem book) {
                    h.m_246336_(!Set.of(Spell.MENGPO_SOUP, Spell.POWER_LAW,
                                    Spell.EARTH_SUPPRESSION, Spell.EARTH_UPHEAVAL,
                                    Spell.SHATTER_VOID).contains(book.spell()),
                            "Five private Meng Po arts must never enter knowledge offers");
                    if (book.spell() == Spell.SHRINK_EARTH) {
                        selected = i;
                        shrinkBooks++;
                    }
                }
            }
            h.m_246336_(selected >= 0 && shrinkBooks == 1,
                    "Actual NPC knowledge catalogue sells the learnable movement art exactly once");
            MerchantOffer offer = offers.get(selected);
            // Each cost is copied, then split into stacks of at most 64 until it is empty; a cost
            // of 100 is added as 64 and then 36.
            ItemStack costA = MengPoTradeRules.costA(offer).m_41777_();
            ItemStack costB = MengPoTradeRules.costB(offer).m_41777_();
            while (!costA.m_41619_()) p.m_150109_().m_36054_(
                    costA.m_41620_(Math.min(64, costA.m_41613_())));
            while (!costB.m_41619_()) p.m_150109_().m_36054_(
                    costB.m_41620_(Math.min(64, costB.m_41613_())));
            long fingerprint = NpcFavorabilityEconomy.offerFingerprint(offer);
            CultivatorInteractionService.TradeBatchResult traded =
                    CultivatorInteractionService.tradeBatch(
                            p, menu, n, selected, CultivatorTradePaymentMode.ITEM,
                            menu.getOfferRevision(), fingerprint, 1);
            h.m_246336_(traded.succeeded(),
                    "The exact revision/fingerprint-authorized service used by the trade packet commits payment and book delivery");
            ItemStack learned = ItemStack.f_41583_;
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                if (p.m_150109_().m_8020_(i).m_41720_() instanceof SpellBookItem book
                        && book.spell() == Spell.SHRINK_EARTH) {
                    learned = p.m_150109_().m_8016_(i);
                    break;
                }
            }
            h.m_246336_(!learned.m_41619_(), "Knowledge trade returns a real consumable spell book");
            p.m_21008_(InteractionHand.MAIN_HAND, learned);
            learned.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND);
            h.m_246336_(d.hasSpell(Spell.SHRINK_EARTH) && p.m_21205_().m_41619_(),
                    "Using the purchased book teaches shrink earth and consumes it");
            for (Spell privateSpell : List.of(Spell.MENGPO_SOUP, Spell.POWER_LAW,
                    Spell.EARTH_SUPPRESSION, Spell.EARTH_UPHEAVAL, Spell.SHATTER_VOID)) {
                h.m_246336_(!d.learnSpellReporting(privateSpell),
                        "Private art cannot be injected through direct learning: " + privateSpell.id());
            }
        } finally {
            // finally clears the trading player and returns the player's menu to m_36095_, so the
            // guardian can be discarded without a menu still pointing at it.
            n.m_7189_(null);
            p.f_36096_ = p.f_36095_;
            n.m_146870_();
        }
        pass(h, "mengpo1642productionteachingtrade");
    }

    /**
     * Grade 0 essence must set the suppression deadline to the current game time plus 6000 ticks
     * while leaving the effect in place. Grades 1 and 2 map to 24000 ticks and grades 3 and 4 to
     * 120000, with grade 0 covered by the check above. After the effect is removed and the
     * deadline reset to 0, an end-phase player tick must not add the effect back for a
     * hungry_ghost path.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642CurseSuppressionIsNotCure(GameTestHelper h) {
        FakePlayer p = player(h, h.m_177100_());
        CultivationData d = data(h, p);
        d.setReincarnationPath("hungry_ghost");
        p.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), -1));
        h.m_246336_(HungryGhostCurseHandler.active(p), "Fresh permanent curse is active");
        HungryGhostCurseHandler.suppress(p, 0);
        long until = d.getHungryGhostSuppressedUntil();
        h.m_246336_(p.m_21023_(ModEffects.HUNGRY_GHOST.get())
                        && !HungryGhostCurseHandler.active(p)
                        && until == p.f_8924_.m_129783_().m_46467_() + 6000L,
                "Blood essence suppresses for five minutes without removing the curse");
        h.m_246336_(HungryGhostCurseHandler.suppressionTicks(1) == 24000
                        && HungryGhostCurseHandler.suppressionTicks(2) == 24000
                        && HungryGhostCurseHandler.suppressionTicks(3) == 120000
                        && HungryGhostCurseHandler.suppressionTicks(4) == 120000,
                "All five essence grades map to the specified durations");
        p.m_21195_(ModEffects.HUNGRY_GHOST.get());
        d.setHungryGhostSuppressedUntil(0L);
        HungryGhostCurseHandler.onTick(
                new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        h.m_246336_(!p.m_21023_(ModEffects.HUNGRY_GHOST.get()),
                "A removed curse is never recreated merely because the path is hungry ghost");
        pass(h, "mengpo1642cursesuppressionisnotcure");
    }

    /**
     * The player starts in Difu as a golden-core soul with a reincarnation pending and one item.
     * Resolving with the legacy true flag may only clear the pending flag; realm, soul state,
     * level and the item in slot 0 must all stay as they were.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642LegacyPacketDoesNotReincarnate(GameTestHelper h) {
        ServerLevel difu = h.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
        h.m_246336_(difu != null, "Difu registered");
        FakePlayer p = player(h, difu);
        CultivationData d = data(h, p);
        d.setRealm(Realm.GOLDEN_CORE);
        d.setSoulState(true);
        d.setReincarnationPending(true);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_));
        ReincarnationManager.resolve(p, true);
        h.m_246336_(d.getRealm() == Realm.GOLDEN_CORE && d.isSoulState()
                        && !d.isReincarnationPending() && p.m_284548_() == difu
                        && p.m_150109_().m_8020_(0).m_150930_(Items.f_42415_),
                "Legacy true is guidance only; it cannot clear, grant a fate plate, teleport, or create a new life");
        pass(h, "mengpo1642legacypacketdoesnotreincarnate");
    }
}
