/*
 * Game tests check how the hungry-ghost curse behaves when a player becomes a soul and goes to
 * Difu. The first test checks that the curse survives real fatal damage, the production transfer
 * queue and an intact return. The second checks that milk and Clear Mind cures stay cured through
 * soul state. The third checks that Meng Po soup clears both the curse and its pending
 * restoration. Each player comes from one factory that builds a real player, completes its
 * identity choice and registers cleanup. SoulArrivalFixture keeps a Difu landing chunk resident
 * and presets the queued job's landing spot, and CurseArrivalObservation logs reflective snapshots
 * of that job while the test waits.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.datafixers.util.Either;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.HungryGhostCurseHandler;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import com.teldavo.cultivation.event.ReincarnationManager;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoCurseLifecycle1642GameTests {
    /**
     * Batch name shared by all three tests, so they are grouped into the same run batch.
     */
    private static final String BATCH = "mengpo1642";
    /**
     * Persistent-data key for a boolean flag that the tests set by hand and then expect soul entry
     * or soup to remove.
     */
    private static final String RESTORE = "teldavo_cultivation:HungryGhostRestore";
    /**
     * Persistent-data key for a long game-time value at which the next curse damage is due; tests
     * write 0 to make it due at once and then read back the rescheduled value.
     */
    private static final String NEXT_DAMAGE = "teldavo_cultivation:HungryGhostNextDamage";

    /**
     * Records, for one actor only, each damage stage it sees as "stage=amount/cancel=flag" text.
     * It listens at LOWEST priority with receiveCanceled, so it sees the amount and cancel state
     * left after every other handler has run. The first test appends the recorded stages to its
     * failure message.
     */
    public static final class FatalDamageProbe {
        private final ServerPlayer actor;
        private final List<String> stages = new ArrayList<>();

        private FatalDamageProbe(ServerPlayer actor) {
            this.actor = actor;
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void attack(LivingAttackEvent event) {
            if (event.getEntity() == actor) {
                stages.add("attack=" + event.getAmount() + "/cancel=" + event.isCanceled());
            }
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void hurt(LivingHurtEvent event) {
            if (event.getEntity() == actor) {
                stages.add("hurt=" + event.getAmount() + "/cancel=" + event.isCanceled());
            }
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void damage(LivingDamageEvent event) {
            if (event.getEntity() == actor) {
                stages.add("damage=" + event.getAmount() + "/cancel=" + event.isCanceled());
            }
        }

        /**
         * The death stage also records whether the player is already in soul state and whether
         * CommittedDeathLedger counts this event as committed, both as seen after all other death
         * handlers.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void death(LivingDeathEvent event) {
            if (event.getEntity() == actor) {
                stages.add("death/cancel=" + event.isCanceled() + "/soul="
                        + CultivationCapability.get(actor).map(CultivationData::isSoulState).orElse(false)
                        + "/committed=" + CommittedDeathLedger.isCommitted(event, actor));
            }
        }
    }

    /**
     * Registers itself on the Forge bus when built, then logs one diagnostic snapshot when the
     * fixture reaches each age in SAMPLE_AGES, plus a final snapshot on close. After close no
     * further tick sample is taken.
     */
    public static final class CurseArrivalObservation implements AutoCloseable {
        private final ServerPlayer player;
        private final String label;
        private final long createdAt;
        private int sampleIndex;
        private boolean closed;
        /**
         * Ages in ticks measured from createdAt, in ascending order. At most one sample is taken
         * per server tick. If a tick arrives at age 800 with sampleIndex 1, that tick logs
         * "age-590" and the next tick logs "age-790".
         */
        private static final long[] SAMPLE_AGES = { 0L, 590L, 790L };

        private CurseArrivalObservation(ServerPlayer player, String label) {
            this.player = player;
            this.label = label;
            // Game time is read through the same expression that tick and sample use, so every age
            // is measured on one clock.
            this.createdAt = player.f_8924_.m_129783_().m_46467_();
            MinecraftForge.EVENT_BUS.register(this);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void tick(TickEvent.ServerTickEvent event) {
            // Skips start-phase ticks, ticks of any other server, and every tick after close or
            // after all three ages have been sampled.
            if (closed || event.phase != TickEvent.Phase.END || event.getServer() != player.f_8924_ || sampleIndex >= SAMPLE_AGES.length) {
                return;
            }
            long age = player.f_8924_.m_129783_().m_46467_() - createdAt;
            // Not yet old enough for the next scheduled age, so sampleIndex stays where it is and
            // the same age is tested again on the next tick.
            if (age < SAMPLE_AGES[sampleIndex]) {
                return;
            }
            sample("age-" + SAMPLE_AGES[sampleIndex++]);
        }

        /**
         * Reads a field declared directly on owner. A null target reads a static field.
         * getDeclaredField does not search superclasses. Any reflection failure becomes an
         * AssertionError, which fails the surrounding test with the class and field name.
         */
        private static Object field(Class<?> owner, Object target, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Cannot read curse arrival diagnostic field " + owner.getName() + "." + name, failure);
            }
        }

        /**
         * Looks the field up on the target's runtime class, so it only finds fields declared on
         * that exact class.
         */
        private static Object field(Object target, String name) {
            return field(target.getClass(), target, name);
        }

        /**
         * Resolved once when the class initializes and reused for every chunk lookup. It takes the
         * long chunk key built by ChunkPos.m_45589_.
         */
        private static final Method VISIBLE_HOLDER = ObfuscationReflectionHelper.findMethod(ChunkMap.class,
                "m_140327_", long.class);

        /**
         * Invokes the reflective handle on the level's chunk map (f_8325_). The returned holder
         * may be null, and every caller here handles null.
         */
        private static ChunkHolder visibleHolder(ServerLevel level, int x, int z) {
            try {
                return (ChunkHolder) VISIBLE_HOLDER.invoke(level.m_7726_().f_8325_,
                        ChunkPos.m_45589_(x, z));
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Cannot read existing visible chunk holder", failure);
            }
        }

        /**
         * Returns true only when the holder exists, its future for status f_62326_ has already
         * completed, and the left side of that result is a LevelChunk. getNow(null) never waits,
         * so a pending future or a failure yields false.
         */
        private static boolean fullPublished(ChunkHolder holder) {
            if (holder == null) {
                return false;
            }
            Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> completed =
                            holder.m_140080_(ChunkStatus.f_62326_).getNow(null);
            return completed != null && completed.left().orElse(null) instanceof LevelChunk;
        }

        /**
         * Non-null private currentlyLoading field is treated as "load in progress". A null holder
         * counts as not loading.
         */
        private static boolean currentlyLoading(ChunkHolder holder) {
            return holder != null && field(ChunkHolder.class, holder, "currentlyLoading") != null;
        }

        /**
         * One-line text summary of a chunk's holder, publication, loading and entity flags, used
         * both for the arrival chunk and for the emergency landing area.
         */
        private static String chunkState(ServerLevel level, int x, int z) {
            ChunkPos chunk = new ChunkPos(x, z);
            ChunkHolder holder = visibleHolder(level, x, z);
            return chunk + ":holder=" + (holder != null)
                    + ",fullPublished=" + fullPublished(holder)
                    + ",currentlyLoading=" + currentlyLoading(holder)
                    + ",entitiesLoaded=" + level.m_143319_(chunk.m_45588_())
                    + ",entityTicking=" + level.m_143340_(new BlockPos(x * 16, 0, z * 16));
        }

        /**
         * Builds an insertion-ordered map so every MENGPO_CURSE_ARRIVAL_DIAG line lists keys in
         * the same order. It reads the player's entry in the private PLAYER_TRANSFERS map and,
         * when a job exists, that job's private fields and its preparation's private fields.
         */
        private void sample(String phase) {
            long now = player.f_8924_.m_129783_().m_46467_();
            LinkedHashMap<String, Object> state = new LinkedHashMap<>();
            state.put("label", label);
            state.put("phase", phase);
            state.put("uuid", player.m_20148_());
            state.put("gameTime", now);
            state.put("fixtureAge", now - createdAt);
            state.put("dimension", player.m_9236_().m_46472_().m_135782_());
            state.put("position", player.m_20182_());
            state.put("removed", player.m_213877_());
            state.put("removalReason", player.m_146911_());
            state.put("alive", player.m_6084_());
            state.put("health", Float.valueOf(player.m_21223_()));
            CultivationData data = CultivationCapability.get(player).orElse(null);
            state.put("soul", data == null ? null : Boolean.valueOf(data.isSoulState()));
            Map<?, ?> queue = (Map<?, ?>) field(DifuDeathTransferQueue.class, null, "PLAYER_TRANSFERS");
            Object job = queue.get(player.m_20148_());
            state.put("queued", job != null);
            state.put("queueSize", queue.size());
            if (job != null) {
                // enqueuedAt is subtracted from the same clock used for createdAt, so jobAge is in
                // ticks on that clock.
                state.put("jobAge", now - ((Number) field(job, "enqueuedAt")).longValue());
                state.put("nextAttempt", field(job, "nextAttemptAt"));
                state.put("sourceDimension", field(job, "sourceDimension"));
                state.put("sameJobPlayer", field(job, "player") == player);
                Object arrival = field(job, "arrival");
                state.put("jobArrival", arrival);
                ServerLevel difu = player.f_8924_.m_129880_(ModDimensions.DIFU);
                state.put("difuAvailable", difu != null);
                // A right shift by 4 turns a block coordinate into a chunk coordinate and floors
                // negatives, so x = -17 maps to chunk -2 and x = 8232 maps to chunk 514.
                if (difu != null && arrival instanceof BlockPos pos) {
                    state.put("arrivalChunk", chunkState(difu, pos.m_123341_() >> 4, pos.m_123343_() >> 4));
                }
                Object preparation = field(job, "preparation");
                state.put("preparation", preparation != null);
                if (preparation != null) {
                    state.put("stage", field(preparation, "stage"));
                    state.put("visitIndex", field(preparation, "visitIndex"));
                    state.put("preparationArrival", field(preparation, "arrival"));
                    state.put("ticketRenewals", field(preparation, "ticketRenewals"));
                    state.put("lastTicketRenewGameTime", field(preparation, "lastTicketRenewGameTime"));
                    List<?> chunks = (List<?>) field(preparation, "chunks");
                    state.put("placementTotal", chunks.size());
                    if (difu != null) {
                        int resident = 0;
                        int published = 0;
                        int loading = 0;
                        // Each preparation chunk is checked in Difu and counted as published,
                        // loading, or both.
                        for (Object entry : chunks) {
                            ChunkPos chunk = (ChunkPos) entry;
                            ChunkHolder holder = visibleHolder(difu, chunk.f_45578_, chunk.f_45579_);
                            boolean full = fullPublished(holder);
                            boolean inLoad = currentlyLoading(holder);
                            published += full ? 1 : 0;
                            loading += inLoad ? 1 : 0;
                            // A chunk that is both published and loading counts once as resident.
                            // With 10 chunks of which 6 are published and 3 loading, one of them
                            // also published, resident is 8 and placementRemaining is 2.
                            resident += full || inLoad ? 1 : 0;
                        }
                        state.put("placementFullPublished", published);
                        state.put("placementCurrentlyLoading", loading);
                        state.put("placementResident", resident);
                        state.put("placementRemaining", chunks.size() - resident);
                        state.put("difuGameTime", difu.m_46467_());
                        // preparationAge uses Difu's own game time, not the clock that fixtureAge
                        // uses.
                        state.put("preparationAge",
                                difu.m_46467_() - ((Number) field(preparation, "startedGameTime")).longValue());
                        Object seed = field(preparation, "seed");
                        state.put("seed", seed);
                        if (seed != null) {
                            Class<?> builder = NaiheBridgeBuilder.class;
                            // The emergency landing centre is the seed position plus the builder's
                            // HEAD_CHEST_REL_X and HEAD_CHEST_REL_Z offsets, all read
                            // reflectively.
                            int x = ((Number) field(seed, "x")).intValue()
                                    + ((Number) field(builder, null, "HEAD_CHEST_REL_X")).intValue();
                            int z = ((Number) field(seed, "z")).intValue()
                                    + ((Number) field(builder, null, "HEAD_CHEST_REL_Z")).intValue();
                            int radius = ((Number) field(builder, null, "EMERGENCY_LANDING_RADIUS")).intValue();
                            ArrayList<String> emergency = new ArrayList<>();
                            // Covers every chunk touched by the square centre ± radius. With x =
                            // 100, z = 100 and radius 8, chunks 5..6 on each axis are listed, four
                            // summaries in all.
                            for (int cx = (x - radius) >> 4; cx <= ((x + radius) >> 4); cx++) {
                                for (int cz = (z - radius) >> 4; cz <= ((z + radius) >> 4); cz++) {
                                    emergency.add(chunkState(difu, cx, cz));
                                }
                            }
                            state.put("emergencyArrivalXZ", List.of(Integer.valueOf(x), Integer.valueOf(z)));
                            state.put("emergencyChunks", emergency);
                        }
                    }
                }
            }
            TeldavoCultivationMod.LOGGER.info("MENGPO_CURSE_ARRIVAL_DIAG {}", state);
        }

        /**
         * Safe to call more than once: only the first call unregisters and logs the terminal
         * sample. Unregistering first keeps a tick sample from landing after the terminal one.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
            sample("terminal-before-original-cancel");
        }
    }

    /**
     * Creates a real player at (x, 3, 3) and tracks it for cleanup. An arrival observation is
     * attached only for the three names used by the soul-transfer tests. It then proves identity
     * protection: an attack is cancelled before the first identity choice and allowed after race
     * and identity are set. It sets realm, technique and the "hungry_ghost" path, runs the final
     * player calls, and sets health to its maximum.
     */
    private static ServerPlayer player(GameTestHelper h, String name, int x) {
        ServerPlayer player = TalismanExpandedRuntimeGameTestSupport.realPlayer(h, name, new BlockPos(x, 3, 3));
        TalismanFixtureLifecycle.track(h, player);
        CurseArrivalObservation arrivalObservation =
                switch (name) {
                    case "curse-death-return", "curse-soul-milk", "curse-soul-clearmind" ->
                            new CurseArrivalObservation(player, name);
                    default -> null;
                };
        // Cleanup closes the observation first. The finally block still cancels the queue job and
        // removes this player's corpses and the player itself from every level even if closing
        // throws.
        TalismanFixtureLifecycle.onCleanup(player, () -> {
            try {
                if (arrivalObservation != null) {
                    arrivalObservation.close();
                }
            } finally {
                DifuDeathTransferQueue.cancelPlayer(player.m_20148_());
                for (ServerLevel level : h.m_177100_().m_7654_().m_129785_()) {
                    // Corpses are collected first and removed afterwards, so nothing is removed
                    // from the entity collection while it is being iterated.
                    List<Entity> corpses = new ArrayList<>();
                    level.m_8583_().forEach(entity -> {
                        if (entity instanceof CorpseEntity corpse
                                && player.m_20148_().equals(corpse.getOwnerUuid())) {
                            corpses.add(corpse);
                        }
                    });
                    corpses.forEach(Entity::m_146870_);
                    // The player is discarded only from levels that still list it, since by now it
                    // may have moved between dimensions.
                    if (level.m_6907_().contains(player)) {
                        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    }
                }
            }
        });
        CultivationData data = data(h, player);
        LivingAttackEvent beforeIdentity =
                new LivingAttackEvent(player, player.m_269291_().m_287172_(), 1.0F);
        IdentityDrawHandler.onLivingAttack(beforeIdentity);
        h.m_246336_(!data.hasChosenIdentity() && beforeIdentity.isCanceled(),
                "A new account is protected before its first identity choice");
        data.setRace(Race.HUMAN);
        data.setIdentityId(Identity.FARMER.id());
        LivingAttackEvent afterIdentity =
                new LivingAttackEvent(player, player.m_269291_().m_287172_(), 1.0F);
        IdentityDrawHandler.onLivingAttack(afterIdentity);
        h.m_246336_(data.hasChosenIdentity() && data.getRace() == Race.HUMAN && !afterIdentity.isCanceled(),
                "Completed human identity retires only this player's initial-origin protection");
        data.setRealm(Realm.GOLDEN_CORE);
        data.learnTechnique(Technique.BASIC_BODY.id());
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());
        data.setReincarnationPath("hungry_ghost");
        player.m_150109_().m_6211_();
        player.m_20242_(true);
        player.m_21153_(player.m_21233_());
        return player;
    }

    /**
     * Owns one Difu chunk offset 512 chunks on each axis from the test origin, so the landing
     * never touches the test structure. It holds that chunk with a private ticket keyed by a
     * random UUID, which lets close remove exactly this fixture's ticket. For example, origin
     * block x = 35 is chunk 2, which becomes chunk 514 with arrival x = 514*16+8 = 8232 and y =
     * 100.
     */
    private static final class SoulArrivalFixture {
        private final GameTestHelper helper;
        private final ServerLevel difu;
        private final BlockPos arrival;
        private final ChunkPos chunk;
        private final UUID ticketId = UUID.randomUUID();
        /**
         * A fresh ticket type whose comparator orders UUIDs by their string form, as the ticket
         * system needs a comparator for ticket values.
         */
        private final TicketType<UUID> ticket = TicketType.m_9462_(
                "teldavo_mengpo_curse_fixture", Comparator.comparing(UUID::toString));
        private final Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        /**
         * Set once the platform has been built, so repeated assertReady calls only recheck the
         * chunk.
         */
        private boolean platformReady;
        private boolean closed;

        private SoulArrivalFixture(GameTestHelper helper, ServerPlayer cleanupOwner) {
            this.helper = helper;
            this.difu = helper.m_177100_().m_7654_().m_129880_(ModDimensions.DIFU);
            helper.m_246336_(difu != null, "Curse fixture needs the real Difu dimension");
            BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
            this.chunk = new ChunkPos((origin.m_123341_() >> 4) + 512, (origin.m_123343_() >> 4) + 512);
            this.arrival = new BlockPos(chunk.m_45604_() + 8, 100, chunk.m_45605_() + 8);
            // Cleanup is registered before the ticket is added, and close removes the ticket in
            // its finally block.
            TalismanFixtureLifecycle.onCleanup(cleanupOwner, this::close);
            difu.m_7726_().m_8387_(ticket, chunk, 2, ticketId);
        }

        /**
         * First requires the destination chunk to be fully published with its entities loaded. On
         * the first success it records and replaces a 3x3 area over the four layers y-1..y+2
         * around arrival, 36 positions in all. Any block entity there fails the test before
         * anything is changed.
         */
        private void assertReady() {
            helper.m_246336_(CurseArrivalObservation.fullPublished(
                            CurseArrivalObservation.visibleHolder(difu, chunk.f_45578_, chunk.f_45579_))
                            && difu.m_143319_(chunk.m_45588_()),
                    "Curse fixture's exact destination must be published before real fatal damage");
            if (platformReady) {
                return;
            }
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    for (int y = -1; y <= 2; y++) {
                        BlockPos pos = arrival.m_7918_(x, y, z);
                        helper.m_246336_(!difu.m_8055_(pos).m_155947_(),
                                "Curse fixture never replaces block-entity data");
                        originals.put(pos, difu.m_8055_(pos));
                    }
                }
            }
            // Positions below arrival's y get one block state and the three layers at and above it
            // get another. Flag 2 is used here and again in close.
            originals.forEach((pos, previous) -> difu.m_7731_(pos,
                    (pos.m_123342_() < arrival.m_123342_() ? Blocks.f_50752_ : Blocks.f_50016_).m_49966_(),
                    2));
            platformReady = true;
        }

        /**
         * Snapshot of another player's queue entry. Record equality compares the job, arrival and
         * preparation with their own equals methods.
         */
        private record OtherJob(Object job, Object arrival, Object preparation) {
        }

        /**
         * Collects every queued entry except the owned UUID, in the map's iteration order.
         */
        private Map<UUID, OtherJob> otherJobs(UUID owned) {
            Map<?, ?> queue = (Map<?, ?>) CurseArrivalObservation.field(
                    DifuDeathTransferQueue.class, null, "PLAYER_TRANSFERS");
            LinkedHashMap<UUID, OtherJob> snapshot = new LinkedHashMap<>();
            queue.forEach((id, job) -> {
                if (!owned.equals(id)) {
                    snapshot.put((UUID) id, new OtherJob(job,
                            CurseArrivalObservation.field(job, "arrival"),
                            CurseArrivalObservation.field(job, "preparation")));
                }
            });
            return snapshot;
        }

        /**
         * Preconditions: the platform is built, the player is in soul state and queued, and its
         * job has neither a preparation nor an arrival yet, meaning the queue has not started on
         * it. It then adds an ordinary effect and runs the real preparation to check that effects
         * are cleared at the START_ORIGIN stage with zero ticket renewals, and that the curse is
         * kept or stays cured. Only after that does it set this UUID's landing to the fixture
         * arrival.
         */
        private void presetAfterRealPreparation(ServerPlayer player, boolean expectCurse) {
            helper.m_246336_(platformReady && MengPoCurseLifecycle1642GameTests.data(helper, player).isSoulState()
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                    "Only this genuinely queued soul receives a prepared fixture landing");
            ResourceKey<Level> beforeDimension = player.m_9236_().m_46472_();
            Vec3 beforePosition = player.m_20182_();
            Map<UUID, OtherJob> beforeOthers = otherJobs(player.m_20148_());
            Map<?, ?> queue = (Map<?, ?>) CurseArrivalObservation.field(
                    DifuDeathTransferQueue.class, null, "PLAYER_TRANSFERS");
            Object ownJob = queue.get(player.m_20148_());
            helper.m_246336_(CurseArrivalObservation.field(ownJob, "preparation") == null
                            && CurseArrivalObservation.field(ownJob, "arrival") == null,
                    "Fixture setup precedes the first production queue tick without replacing a live preparation");
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
            helper.m_246336_(player.m_21023_(MobEffects.f_19614_),
                    "Real preparation has an ordinary effect to clear");
            NaiheBridgeBuilder.ArrivalPreparation preparation = SoulStateHandler.beginDifuArrivalPreparation(player);
            try {
                helper.m_246336_(
                        preparation != null
                                && "START_ORIGIN".equals(preparation.stageNameForGameTest())
                                && preparation.ticketRenewalsForGameTest() == 0,
                        "Real arrival preparation clears effects before requesting any cold bridge chunks");
                helper.m_246336_(!player.m_21023_(MobEffects.f_19614_),
                        "Real Difu preparation clears ordinary effects");
                if (expectCurse) {
                    assertCurse(helper, player, "Real Difu preparation");
                } else {
                    helper.m_246336_(!HungryGhostCurseHandler.cursed(player)
                                    && !player.getPersistentData().m_128441_(RESTORE),
                            "Real Difu preparation cannot restore a milk- or Clear-Mind-cleansed curse");
                }
            } finally {
                // This preparation exists only for the checks, so its tickets are released even
                // when a check fails. Otherwise they could keep bridge chunks loaded past the
                // test.
                if (preparation != null) {
                    preparation.releaseTickets();
                }
            }
            DifuDeathTransferQueue.setPlayerArrivalForTest(player.m_20148_(), arrival);
            // The preset must not move the player or replace the job object. Teleporting is left
            // to the production queue.
            helper.m_246336_(player.m_9236_().m_46472_() == beforeDimension
                            && player.m_20182_().equals(beforePosition)
                            && DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_())
                            && queue.get(player.m_20148_()) == ownJob
                            && arrival.equals(CurseArrivalObservation.field(ownJob, "arrival")),
                    "Preset only supplies the same UUID's landing; the real queue must still perform teleportation");
            helper.m_246336_(beforeOthers.equals(otherJobs(player.m_20148_())),
                    "Prepared landing leaves every other queued UUID, job and arrival unchanged");
        }

        /**
         * Idempotent. Platform blocks are restored while the owned ticket still holds the chunk.
         * The ticket is removed in finally even if a restore check fails.
         */
        private void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (!originals.isEmpty()) {
                    helper.m_246336_(CurseArrivalObservation.fullPublished(
                                    CurseArrivalObservation.visibleHolder(difu, chunk.f_45578_, chunk.f_45579_)),
                            "Owned destination ticket keeps platform resident until exact restoration");
                    originals.forEach((pos, state) -> difu.m_7731_(pos, state, 2));
                    originals.forEach((pos, state) -> helper.m_246336_(
                            difu.m_8055_(pos).equals(state),
                            "Curse fixture restores each changed platform block"));
                    originals.clear();
                }
            } finally {
                difu.m_7726_().m_8438_(ticket, chunk, 2, ticketId);
            }
        }
    }

    /**
     * Fails the test when the capability is missing. Otherwise returns the player's live data
     * object, which later writes change in place.
     */
    private static CultivationData data(GameTestHelper h, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        h.m_246336_(data != null, "Real player has cultivation capability");
        return data;
    }

    /**
     * Applies the curse with infinite duration (-1), amplifier 2, ambient true, particles false
     * and icon true. assertCurse checks exactly these values.
     */
    private static void curse(ServerPlayer player) {
        player.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), -1, 2, true, false, true));
    }

    /**
     * Proves the same curse metadata survived a stage, not merely that some hungry-ghost effect is
     * present.
     */
    private static void assertCurse(GameTestHelper h, ServerPlayer player, String stage) {
        MobEffectInstance effect = player.m_21124_(ModEffects.HUNGRY_GHOST.get());
        h.m_246336_(effect != null && effect.m_19557_() == -1 && effect.m_19564_() == 2
                        && effect.m_19571_() && !effect.m_19572_() && effect.m_19575_(),
                stage + " preserves the actual curse instance metadata");
    }

    /**
     * Rounds the player's f_19797_ counter up to the next multiple of 20 that is strictly greater:
     * 37 becomes 40 and 40 becomes 60. It then calls the curse handler's end-phase tick directly.
     */
    private static void curseTick(ServerPlayer player) {
        player.f_19797_ = (player.f_19797_ / 20 + 1) * 20;
        HungryGhostCurseHandler.onTick(
                new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /**
     * Must be called only after the queue has placed the player in Difu. It prompts a return
     * through ReincarnationManager and resolves it with false, then checks the living player is
     * back in the level returned by m_129783_.
     */
    private static void returnIntact(GameTestHelper h, ServerPlayer player) {
        h.m_246336_(player.m_9236_().m_46472_() == ModDimensions.DIFU,
                "Return starts only after the real death queue reaches Difu");
        ReincarnationManager.prompt(player);
        h.m_246336_(data(h, player).isReincarnationPending(),
                "Production prompt creates return authority");
        ReincarnationManager.resolve(player, false);
        h.m_246336_(player.m_284548_() == h.m_177100_().m_7654_().m_129783_()
                        && !data(h, player).isSoulState()
                        && !data(h, player).isReincarnationPending(),
                "Production intact return restores the original living player in the overworld");
    }

    /**
     * Logs the marker before reporting success, so the log only shows markers for tests that
     * reached this point.
     */
    private static void pass(GameTestHelper h, String marker) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", marker);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 800)
    public static void mengpo1642CurseSurvivesSoulReturn(GameTestHelper h) {
        ServerPlayer player = player(h, "curse-death-return", 3);
        SoulArrivalFixture arrivalFixture = new SoulArrivalFixture(h, player);
        CultivationData data = data(h, player);
        curse(player);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200));
        // Suppression is started with argument 0 and its deadline saved, so the test can check
        // that death and return leave that deadline unchanged.
        HungryGhostCurseHandler.suppress(player, 0);
        long suppressionDeadline = data.getHungryGhostSuppressedUntil();
        player.getPersistentData().m_128379_(RESTORE, true);
        // Waits for the fixture chunk and platform, then applies real fatal damage. It then waits
        // for the queue to land the player in Difu, and finally returns the player and checks the
        // curse.
        h.m_177425_()
                .m_177552_(arrivalFixture::assertReady)
                .m_177562_(() -> {
                    // The wait may take many ticks, so the effects and restore flag are applied
                    // again to describe the state right before the damage.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200));
                    player.getPersistentData().m_128379_(RESTORE, true);
                    h.m_246336_(player.m_21023_(MobEffects.f_19614_)
                                    && player.m_21023_(MobEffects.f_19612_)
                                    && player.getPersistentData().m_128471_(RESTORE),
                            "Ordinary effects and prior restore token are present immediately before fatal damage");
                    DamageSource source = player.m_269291_().m_287172_();
                    // Private spawn-invulnerability value, read only for the failure diagnostics.
                    int spawnInvulnerability = (Integer) ObfuscationReflectionHelper.getPrivateValue(
                            ServerPlayer.class, player, "f_8921_");
                    String beforeDamage = "hp=" + player.m_21223_()
                            + "/max=" + player.m_21233_()
                            + "/alive=" + player.m_6084_()
                            + "/soul=" + data.isSoulState()
                            + "/tech=" + data.getEquippedTechniqueId()
                            + "/realm=" + data.getRealm()
                            + "/identity=" + data.getIdentityId()
                            + "/chosen=" + data.hasChosenIdentity()
                            + "/spawnInvuln=" + spawnInvulnerability
                            + "/invuln=" + player.m_6673_(source)
                            + "/bypassInvuln=" + source.m_269533_(DamageTypeTags.f_268738_)
                            + "/absorb=" + player.m_6103_();
                    FatalDamageProbe probe = new FatalDamageProbe(player);
                    // The probe is registered only around the single fatal call and unregistered
                    // in finally, so it records no other damage.
                    MinecraftForge.EVENT_BUS.register(probe);
                    final boolean hurt;
                    try {
                        // Float.MAX_VALUE ensures the damage is fatal whatever the player's health
                        // or absorption.
                        hurt = player.m_6469_(source, Float.MAX_VALUE);
                    } finally {
                        MinecraftForge.EVENT_BUS.unregister(probe);
                    }
                    h.m_246336_(hurt
                                    && player.m_6084_()
                                    && data.isSoulState()
                                    && DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                            "Actual fatal ServerPlayer damage enters soul state and queues Difu without vanilla respawn; before="
                                    + beforeDamage + "; after[hurt=" + hurt
                                    + ",hp=" + player.m_21223_()
                                    + ",max=" + player.m_21233_()
                                    + ",alive=" + player.m_6084_()
                                    + ",soul=" + data.isSoulState()
                                    + ",queued=" + DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_())
                                    + "]; events=" + probe.stages);
                    assertCurse(h, player, "Fatal damage");
                    h.m_246336_(!player.m_21023_(MobEffects.f_19614_)
                                    && !player.m_21023_(MobEffects.f_19612_)
                                    && !player.getPersistentData().m_128441_(RESTORE),
                            "Soul entry clears ordinary effects and vanilla-only restoration, keeping curse authority");
                    // Zero makes curse damage due at once. The expected result is no damage and
                    // the timer pushed to current time + 1200, i.e. the pain clock paused.
                    player.getPersistentData().m_128356_(NEXT_DAMAGE, 0L);
                    float health = player.m_21223_();
                    curseTick(player);
                    h.m_246336_(!HungryGhostCurseHandler.active(player)
                                    && player.m_21223_() == health
                                    && !player.m_21023_(MobEffects.f_19612_)
                                    && player.getPersistentData().m_128454_(NEXT_DAMAGE)
                                    == player.f_8924_.m_129783_().m_46467_() + 1200L,
                            "Living soul pauses curse damage, hunger and the pain clock");
                    // Runs after all soul-entry checks, while the player is still queued and
                    // before the queue has begun its own preparation.
                    arrivalFixture.presetAfterRealPreparation(player, true);
                })
                .m_177552_(() -> h.m_246336_(player.m_9236_().m_46472_() == ModDimensions.DIFU
                        && !DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                        "The production queue must finish real Difu arrival"))
                .m_177562_(() -> {
                    assertCurse(h, player, "Difu arrival preparation");
                    returnIntact(h, player);
                    assertCurse(h, player, "Intact return");
                    h.m_246336_(data.getHungryGhostSuppressedUntil() == suppressionDeadline
                                    && !HungryGhostCurseHandler.active(player),
                            "Death and return preserve the original world-clock suppression deadline");
                    // Moving the deadline one tick into the past must make the preserved curse
                    // active again.
                    data.setHungryGhostSuppressedUntil(player.f_8924_.m_129783_().m_46467_() - 1L);
                    h.m_246336_(HungryGhostCurseHandler.active(player),
                            "The preserved curse resumes when its unchanged world-clock deadline expires");
                    pass(h, "mengpo1642cursesurvivessoulreturn");
                });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 800)
    public static void mengpo1642SoulCleansersStayCured(GameTestHelper h) {
        // Two players are used so milk and Clear Mind are each checked as a separate cure. Only
        // the milk player owns the fixture's cleanup.
        ServerPlayer milk = player(h, "curse-soul-milk", 3);
        ServerPlayer clearMind = player(h, "curse-soul-clearmind", 7);
        SoulArrivalFixture arrivalFixture = new SoulArrivalFixture(h, milk);
        curse(milk);
        curse(clearMind);
        CultivationData clearMindData = data(h, clearMind);
        clearMindData.learnSpell(Spell.CLEAR_MIND);
        // Qi is set to 100 so the cast can be paid for, and the check requires some Qi to be
        // spent.
        clearMindData.setCurrentQi(100L);
        long qiBefore = clearMindData.getCurrentQi();
        h.m_246336_(CastSpellPacket.tryExecuteActiveSpell(clearMind, Spell.CLEAR_MIND)
                        && !HungryGhostCurseHandler.cursed(clearMind)
                        && clearMindData.getCurrentQi() < qiBefore,
                "A learned, paid Clear Mind cast cures the living player before soul restrictions apply");
        h.m_177425_()
                .m_177552_(arrivalFixture::assertReady)
                .m_177562_(() -> {
                    for (ServerPlayer player : List.of(milk, clearMind)) {
                        SoulStateHandler.enterSoulState(player, false, false);
                        h.m_246336_(data(h, player).isSoulState(),
                                "Production soul entry succeeds before cleansing");
                    }
                    assertCurse(h, milk, "Soul before drinking milk");
                    // The milk player is cursed and unsuppressed here (deadline 0), so this shows
                    // that soul state alone pauses damage.
                    milk.getPersistentData().m_128356_(NEXT_DAMAGE, 0L);
                    float soulHealth = milk.m_21223_();
                    curseTick(milk);
                    h.m_246336_(data(h, milk).getHungryGhostSuppressedUntil() == 0L
                                    && HungryGhostCurseHandler.cursed(milk)
                                    && !HungryGhostCurseHandler.active(milk)
                                    && milk.m_21223_() == soulHealth
                                    && !milk.m_21023_(MobEffects.f_19612_)
                                    && milk.getPersistentData().m_128454_(NEXT_DAMAGE)
                                    == milk.f_8924_.m_129783_().m_46467_() + 1200L,
                            "Soul state alone pauses an unsuppressed curse without damage, hunger or lost authority");
                    // Drinking uses a fresh stack for the milk player only. The loop that follows
                    // also rechecks the Clear Mind player, who was cured while still living.
                    Items.f_42455_.m_5922_(new ItemStack(Items.f_42455_), milk.m_9236_(), milk);
                    for (ServerPlayer player : List.of(milk, clearMind)) {
                        h.m_246336_(!HungryGhostCurseHandler.cursed(player)
                                        && !player.getPersistentData().m_128441_(RESTORE),
                                "A real soul cleanse leaves neither an effect nor a stale vanilla restore token");
                        curseTick(player);
                        h.m_246336_(!HungryGhostCurseHandler.cursed(player),
                                "Soul tick cannot recreate a cleansed curse");
                    }
                    for (ServerPlayer player : List.of(milk, clearMind)) {
                        // Both players share the fixture's single arrival platform.
                        arrivalFixture.presetAfterRealPreparation(player, false);
                    }
                })
                .m_177552_(() -> {
                    for (ServerPlayer player : List.of(milk, clearMind)) {
                        h.m_246336_(player.m_9236_().m_46472_() == ModDimensions.DIFU
                                        && !DifuDeathTransferQueue.isPlayerQueuedForTest(player.m_20148_()),
                                "Cleansed soul reaches Difu through the production queue");
                    }
                })
                .m_177562_(() -> {
                    for (ServerPlayer player : List.of(milk, clearMind)) {
                        returnIntact(h, player);
                        curseTick(player);
                        // The reincarnation path stays "hungry_ghost", which shows that the path
                        // alone does not bring the curse back.
                        h.m_246336_("hungry_ghost".equals(data(h, player).getReincarnationPath())
                                        && !HungryGhostCurseHandler.cursed(player),
                                "Difu preparation, intact return and living ticks never restore a cure from path identity");
                    }
                    pass(h, "mengpo1642soulcleansersstaycured");
                });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642SoupClearsCurseRestore(GameTestHelper h) {
        ServerPlayer player = player(h, "curse-soup-reset", 3);
        ServerPlayer clone = player(h, "curse-clone-recipient", 7);
        curse(player);
        // Sets up a restorable state with a suppressed curse, the restore flag and a nonzero timer
        // of 123. The clone check that follows confirms this state is restored while uncured.
        HungryGhostCurseHandler.suppress(player, 0);
        player.getPersistentData().m_128379_(RESTORE, true);
        player.getPersistentData().m_128356_(NEXT_DAMAGE, 123L);
        HungryGhostCurseHandler.onClone(new PlayerEvent.Clone(clone, player, true));
        HungryGhostCurseHandler.onRespawn(new PlayerEvent.PlayerRespawnEvent(clone, false));
        h.m_246336_(HungryGhostCurseHandler.cursed(clone),
                "Vanilla clone and respawn still restore an uncured curse");
        // The clone is cured with milk so that a curse seen on it later can only come from the
        // second clone.
        Items.f_42455_.m_5922_(new ItemStack(Items.f_42455_), clone.m_9236_(), clone);

        Vec3 before = player.m_20182_();
        // The soup stack is a fresh single item, and it must come back empty once consumed.
        ItemStack consumed = ModItems.MENG_PO_SOUP.get().m_5922_(
                new ItemStack(ModItems.MENG_PO_SOUP.get()), player.m_9236_(), player);
        h.m_246336_(consumed.m_41619_()
                        && player.m_20182_().equals(before)
                        && data(h, player).isMengPoSoupReady()
                        && !HungryGhostCurseHandler.cursed(player)
                        && data(h, player).getHungryGhostSuppressedUntil() == 0L
                        && !player.getPersistentData().m_128441_(RESTORE)
                        && !player.getPersistentData().m_128441_(NEXT_DAMAGE),
                "Drinking the real soup item clears curse, pending restoration and timer without teleporting");

        // Cloning again from the soup-cleared player must not restore anything, and the ticks that
        // follow must not recreate the curse on either player.
        HungryGhostCurseHandler.onClone(new PlayerEvent.Clone(clone, player, true));
        HungryGhostCurseHandler.onRespawn(new PlayerEvent.PlayerRespawnEvent(clone, false));
        curseTick(player);
        curseTick(clone);
        h.m_246336_(!HungryGhostCurseHandler.cursed(player)
                        && !HungryGhostCurseHandler.cursed(clone),
                "Old vanilla restoration cannot leak through soup into a later clone or player tick");
        pass(h, "mengpo1642soupclearscurserestore");
    }
}
