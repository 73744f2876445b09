package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Read-only observer of the deferred sect NPC spawner's state for the one chunk containing
     * center, logged as SECT_N_READONLY_* lines. It listens on the Forge event bus from
     * construction until the test ends, and it never writes to the spawner or the saved data.
     */
    public static final class SectNReadOnlyDiagnostic {
        private final ServerLevel level;
        private final SectSavedData data;
        private final ChunkPos chunk;
        private final BlockPos center;
        private final BlockPos npcPos;
        private final String scenario;
        private final String sectId;
        private final String prefix;
        private final Object location;
        private final Map<String, Field> fields = new LinkedHashMap<>();
        private final Set<UUID> ids = new LinkedHashSet<>();
        private final Set<String> keys = new LinkedHashSet<>();
        // Identity-based so distinct entity objects that share a UUID are all kept.
        private final Set<Entity> references = Collections.newSetFromMap(new IdentityHashMap<>());
        private ChunkAccess lastChunk;
        private int events;
        private int saveBefore;
        private int saveAfter;
        private int unloadBefore;
        private int unloadAfter;
        private int joins;
        private int leaves;
        private boolean closed;

        private SectNReadOnlyDiagnostic(GameTestHelper helper, SectSavedData data, String scenario, BlockPos center,
                BlockPos npcPos) {
            this.level = helper.m_177100_();
            this.data = data;
            this.scenario = scenario;
            this.center = center;
            this.npcPos = npcPos;
            this.chunk = new ChunkPos(center);
            this.sectId = sectIdFor(this.level, center);
            this.prefix = this.sectId + "|";
            try {
                // The key is rebuilt reflectively from the dimension key and the packed chunk
                // long, so lookups only hit if it compares equal to the keys the spawner stores.
                // Every listed field must exist, or construction fails with an AssertionError.
                Class<?> owner = SectSettlementFeature.DeferredSectNpcSpawner.class;
                Class<?> locationType = Arrays.stream(owner.getDeclaredClasses())
                        .filter(type -> type.getSimpleName().equals("ChunkIntentLocation"))
                        .findFirst().orElseThrow();
                Constructor<?> constructor = locationType.getDeclaredConstructor(ResourceKey.class, long.class);
                constructor.setAccessible(true);
                this.location = constructor.newInstance(this.level.m_46472_(), this.chunk.m_45588_());
                for (String name : List.of("CHUNK_INTENTS", "CHUNK_INTENTS_AWAITING_FINAL_SAVE",
                        "CHUNK_INTENTS_SAVED_FOR_EVICTION", "UNLOAD_SAVE_IMAGES_FOR_GAME_TEST",
                        "PENDING_PUBLICATION_ACK_KEYS", "PENDING_KEYS", "PENDING_VALIDATION_KEYS",
                        "VALIDATED_KEYS_THIS_PROCESS", "MISSING_CONFIRMATION_TICKS",
                        "NPCS_WAITING_FOR_ENTITY_VISIBILITY")) {
                    Field field = owner.getDeclaredField(name);
                    field.setAccessible(true);
                    this.fields.put(name, field);
                }
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Cannot install read-only Sect-N observation", failure);
            }
            GameTestInfo testInfo;
            try {
                // Takes the first declared field whose type is GameTestInfo. If there is none,
                // orElseThrow throws NoSuchElementException, which the IllegalAccessException
                // catch does not turn into an AssertionError.
                Field infoField = Arrays.stream(GameTestHelper.class.getDeclaredFields())
                        .filter(candidateField -> candidateField.getType() == GameTestInfo.class)
                        .findFirst().orElseThrow();
                infoField.setAccessible(true);
                testInfo = ((GameTestInfo) infoField.get(helper));
            } catch (IllegalAccessException failure) {
                throw new AssertionError("Cannot attach Sect-N diagnostic cleanup", failure);
            }
            // Two of the callbacks call close, and the third does nothing. Because close returns
            // early once closed is set, a second call logs and unregisters nothing extra.
            testInfo.m_127624_(new GameTestListener() {
                @Override
                public void m_8073_(GameTestInfo info) {
                }

                @Override
                public void m_142378_(GameTestInfo info) {
                    close();
                }

                @Override
                public void m_8066_(GameTestInfo info) {
                    close();
                }
            });
            // Registration comes last, so no handler can run before location, fields and the
            // listener are in place.
            MinecraftForge.EVENT_BUS.register(this);
        }

        private Object read(String name) {
            try {
                // The spawner fields are static, hence the null receiver.
                return this.fields.get(name).get(null);
            } catch (IllegalAccessException failure) {
                throw new AssertionError("Cannot read Sect-N field " + name, failure);
            }
        }

        private void watch(UUID id, String... workKeys) {
            this.ids.add(id);
            this.keys.addAll(List.of(workKeys));
        }

        /**
         * Reports only entries for this chunk's location and the watched ids and keys, not whole
         * spawner tables. NPCS_WAITING_FOR_ENTITY_VISIBILITY is probed with entity ids and the
         * rest with work keys. MISSING_CONFIRMATION_TICKS reports the stored value ("null" when
         * absent), and the others report membership. A field that is neither a Set nor a Map
         * yields an empty map.
         */
        private Map<String, Object> runtime() {
            Map<String, Object> result = new LinkedHashMap<>();
            Object intents = ((Map<?, ?>) read("CHUNK_INTENTS")).get(this.location);
            // No intent entry for the location gives an empty list. The key set is copied so the
            // log does not hold the live map.
            result.put("intentKeys", intents instanceof Map<?, ?> map ? List.copyOf(map.keySet()) : List.of());
            for (String name : List.of("CHUNK_INTENTS_AWAITING_FINAL_SAVE", "CHUNK_INTENTS_SAVED_FOR_EVICTION")) {
                result.put(name, ((Set<?>) read(name)).contains(this.location));
            }
            result.put("unloadImage", ((Map<?, ?>) read("UNLOAD_SAVE_IMAGES_FOR_GAME_TEST")).containsKey(this.location));
            for (String name : List.of("PENDING_PUBLICATION_ACK_KEYS", "PENDING_KEYS", "PENDING_VALIDATION_KEYS",
                    "VALIDATED_KEYS_THIS_PROCESS", "MISSING_CONFIRMATION_TICKS", "NPCS_WAITING_FOR_ENTITY_VISIBILITY")) {
                Object value = read(name);
                Map<Object, Object> scoped = new LinkedHashMap<>();
                for (Object key : name.equals("NPCS_WAITING_FOR_ENTITY_VISIBILITY") ? this.ids : this.keys) {
                    if (value instanceof Set<?> set) {
                        scoped.put(key, set.contains(key));
                    } else if (value instanceof Map<?, ?> map) {
                        scoped.put(key, name.equals("MISSING_CONFIRMATION_TICKS")
                                ? String.valueOf(map.get(key)) : map.containsKey(key));
                    }
                }
                result.put(name, scoped);
            }
            return result;
        }

        /**
         * dist2 is the squared distance to the centre of npcPos, so a body 3 blocks east of that
         * centre shows 9.0. inQuery tells whether its bounding box meets the same 8-block-inflated
         * box that sample queries, which separates "not in the query area" from "not returned by
         * the query".
         */
        private String body(Entity entity) {
            if (entity == null) {
                return "null";
            }
            String text = "{uuid=" + entity.m_20148_() + ", ref=" + System.identityHashCode(entity)
                    + ", type=" + entity.m_6095_()
                    + ", dimension=" + entity.m_9236_().m_46472_().m_135782_()
                    + ", pos=" + entity.m_20182_() + ", delta=" + entity.m_20184_()
                    + ", dist2=" + entity.m_20182_().m_82557_(Vec3.m_82512_(this.npcPos))
                    + ", age=" + entity.f_19797_ + ", alive=" + entity.m_6084_()
                    + ", removed=" + entity.m_213877_() + ", removal=" + entity.m_146911_()
                    + ", added=" + entity.isAddedToWorld()
                    + ", inQuery=" + new AABB(this.npcPos).m_82400_(8.0)
                            .m_82381_(entity.m_20191_());
            // Index, residency and chunk-status fields are only available for bodies in a
            // ServerLevel.
            if (entity.m_9236_() instanceof ServerLevel actorLevel) {
                text += ", indexed=" + (actorLevel.m_8791_(entity.m_20148_()) == entity)
                        + ", resident=" + ChunkResidency.isResident(actorLevel, entity.m_20183_())
                        + ", entitiesLoaded=" + actorLevel.m_143319_(
                                new ChunkPos(entity.m_20183_()).m_45588_())
                        + ", entityTicking=" + actorLevel.m_143340_(entity.m_20183_());
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                text += ", sect=" + npc.getSectId() + ", health=" + npc.m_21223_()
                        + ", soul=" + npc.isNpcSoulState() + ", noAi=" + npc.m_21525_()
                        + ", persistence=" + npc.m_21532_();
            }
            return text + "}";
        }

        /**
         * Matches either a watched UUID or any wandering cultivator carrying this sect id, so
         * bodies with unexpected UUIDs are caught too.
         */
        private boolean matches(Entity entity) {
            return this.ids.contains(entity.m_20148_())
                    || entity instanceof WanderingCultivatorEntity npc && this.sectId.equals(npc.getSectId());
        }

        private void sample(String phase) {
            sample(phase, true);
        }

        /**
         * Increments sequence on every call, from any thread. World, chunk and saved-data reads
         * happen only on the server thread; other threads log just the runtime tables and
         * counters.
         */
        private void sample(String phase, boolean includeBodies) {
            boolean mainThread = this.level.m_7654_().m_18695_();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("scenario", this.scenario);
            result.put("phase", phase);
            result.put("sequence", ++this.events);
            result.put("thread", Thread.currentThread().getName());
            result.put("mainThread", mainThread);
            result.put("gameTime", this.level.m_46467_());
            result.put("dimension", this.level.m_46472_().m_135782_().toString());
            result.put("center", this.center);
            result.put("chunk", this.chunk);
            result.put("sect", this.sectId);
            result.put("runtime", runtime());
            result.put("eventCounts", List.of(this.saveBefore, this.saveAfter, this.unloadBefore,
                    this.unloadAfter, this.joins, this.leaves));
            if (mainThread) {
                // Null unless the chunk is fully loaded. lastChunk keeps the last non-null chunk,
                // so the unsaved flag can still be reported after it stops being visible.
                LevelChunk current = this.level.m_7726_().m_7131_(this.chunk.f_45578_, this.chunk.f_45579_);
                if (current != null) {
                    this.lastChunk = current;
                }
                result.put("visibleFull", current != null);
                result.put("lastChunkUnsaved", this.lastChunk == null ? "unknown" : this.lastChunk.m_6344_());
                result.put("entitiesLoaded", this.level.m_143319_(this.chunk.m_45588_()));
                result.put("entityTicking", this.level.m_143340_(this.center));
                result.put("replayCount", SectSettlementFeature.DeferredSectNpcSpawner
                        .replayCountForGameTest(this.prefix));
                Map<String, Object> journals = new LinkedHashMap<>();
                for (String key : this.keys) {
                    SectSavedData.DeferredSectWorkSnapshot row = this.data.deferredSectWorkSnapshot(key);
                    journals.put(key, row == null ? "null" :
                            "{state=" + row.state() + ", attempts=" + row.attempts()
                                    + ", last=" + row.lastAttemptTick() + ", next="
                                    + row.nextEligibleTick() + ", payloadKeys="
                                    + row.payload().m_128431_() + ", steps=" + row.completedSteps() + "}");
                }
                result.put("journals", journals);
                result.put("compactClaim", this.data.hasSpawnClaim(this.sectId, "sect_n_durable_compact"));
                Map<UUID, String> membership = new LinkedHashMap<>();
                for (UUID id : this.ids) {
                    membership.put(id, "registered=" + this.data.isRegisteredNpcMember(this.sectId, id)
                            + ", expedition=" + this.data.isMemberOnExpedition(this.sectId, id));
                }
                result.put("members", membership);
                // Chunk events and heartbeats pass false to avoid scanning every entity in every
                // level. The terminal sample passes true.
                if (includeBodies) {
                    // Every level is scanned because a matching body may sit in another dimension.
                    // References are only added and never removed, so observedBodies also lists
                    // bodies that have since left.
                    for (ServerLevel candidate : this.level.m_7654_().m_129785_()) {
                        for (Entity entity : GameTestEntityIsolationHooks.loadedEntitySnapshot(candidate)) {
                            if (matches(entity)) {
                                this.references.add(entity);
                            }
                        }
                    }
                    Map<String, String> indexed = new LinkedHashMap<>();
                    for (ServerLevel candidate : this.level.m_7654_().m_129785_()) {
                        for (UUID id : this.ids) {
                            indexed.put(candidate.m_46472_().m_135782_() + "/" + id,
                                    body(candidate.m_8791_(id)));
                        }
                    }
                    result.put("directLookups", indexed);
                    result.put("observedBodies", this.references.stream().map(this::body).toList());
                    List<WanderingCultivatorEntity> nearby = this.level.m_6443_(WanderingCultivatorEntity.class,
                            new AABB(this.npcPos).m_82400_(8.0),
                            npc -> this.sectId.equals(npc.getSectId()));
                    result.put("queryAabb", new AABB(this.npcPos).m_82400_(8.0));
                    result.put("queryCount", nearby.size());
                    result.put("queryBodies", nearby.stream().map(this::body).toList());
                }
            }
            TeldavoCultivationMod.LOGGER.info("SECT_N_READONLY_DIAGNOSTIC {}", result);
        }

        private void chunkEvent(String phase, ChunkEvent event, CompoundTag image) {
            // Bus events arrive for every level and chunk. Only this level and chunk are logged,
            // and nothing is logged once closed.
            if (this.closed || event.getLevel() != this.level || !event.getChunk().m_7697_().equals(this.chunk)) {
                return;
            }
            this.lastChunk = event.getChunk();
            List<String> journals = new ArrayList<>();
            if (image != null) {
                // 10 is the compound tag type id
                for (Tag raw : image.m_128437_("teldavoSectDeferredWork", 10)) {
                    CompoundTag row = (CompoundTag) raw;
                    // Keeps only deferred-work rows whose key carries this sect's "sectId|"
                    // prefix.
                    if (row.m_128461_("key").startsWith(this.prefix)) {
                        journals.add("{key=" + row.m_128461_("key") + ", state=" + row.m_128461_("state")
                                + ", attempts=" + row.m_128451_("attempts") + ", next="
                                + row.m_128454_("nextEligibleTick") + ", payloadKeys="
                                + row.m_128469_("payload").m_128431_() + "}");
                    }
                }
            }
            TeldavoCultivationMod.LOGGER.info(
                    "SECT_N_READONLY_CHUNK scenario={} phase={} chunk={} dirty={} journals={}",
                    this.scenario, phase, this.chunk, event.getChunk().m_6344_(), journals);
            sample(phase, false);
        }

        /**
         * The HIGHEST and LOWEST listeners for the same event bracket all other listeners, so
         * comparing before and after shows what other handlers changed. Counters track only this
         * chunk.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void saveBefore(ChunkDataEvent.Save event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.saveBefore++;
            }
            // Save events carry the NBT being written, and unload and load events have none. That
            // is why only save phases list journal rows.
            chunkEvent("save-before", event, event.getData());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void saveAfter(ChunkDataEvent.Save event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.saveAfter++;
            }
            chunkEvent("save-after", event, event.getData());
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void unloadBefore(ChunkEvent.Unload event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.unloadBefore++;
            }
            chunkEvent("unload-before", event, null);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void unloadAfter(ChunkEvent.Unload event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.unloadAfter++;
            }
            chunkEvent("unload-after", event, null);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void load(ChunkEvent.Load event) {
            chunkEvent("load", event, null);
        }

        /**
         * receiveCanceled lets joins that another listener cancelled still be counted and logged,
         * with the canceled flag. Events off the server thread are ignored.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void join(EntityJoinLevelEvent event) {
            if (this.closed || !this.level.m_7654_().m_18695_() || !matches(event.getEntity())) {
                return;
            }
            this.joins++;
            this.references.add(event.getEntity());
            TeldavoCultivationMod.LOGGER.info(
                    "SECT_N_READONLY_ENTITY scenario={} event=join canceled={} body={}",
                    this.scenario, event.isCanceled(), body(event.getEntity()));
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void leave(EntityLeaveLevelEvent event) {
            if (this.closed || !this.level.m_7654_().m_18695_() || !matches(event.getEntity())) {
                return;
            }
            this.leaves++;
            this.references.add(event.getEntity());
            TeldavoCultivationMod.LOGGER.info(
                    "SECT_N_READONLY_ENTITY scenario={} event=leave body={}", this.scenario, body(event.getEntity()));
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void tick(TickEvent.ServerTickEvent event) {
            // Fires when game time is a multiple of 100, at the END phase, which is every 5
            // seconds at 20 ticks per second. A tick whose time skips past such a multiple logs no
            // heartbeat.
            if (!this.closed && event.getServer() == this.level.m_7654_()
                    && event.phase == TickEvent.Phase.END && this.level.m_46467_() % 100L == 0L) {
                sample("heartbeat", false);
            }
        }

        /**
         * Unregisters before the final sample, so the terminal log is the last line this instance
         * writes and includes bodies.
         */
        private void close() {
            if (this.closed) {
                return;
            }
            this.closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
            sample("test-terminal");
        }
    }

    /**
     * Collects non-removed wandering cultivators in every loaded level that carry sectId or have
     * expectedId. A null expectedId matches on sect only.
     */
    private static List<WanderingCultivatorEntity> loadedSectProbeBodies(ServerLevel level,
            String sectId, UUID expectedId) {
        List<WanderingCultivatorEntity> bodies = new ArrayList<>();
        for (ServerLevel loadedLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : GameTestEntityIsolationHooks.loadedEntitySnapshot(loadedLevel)) {
                if (entity instanceof WanderingCultivatorEntity npc
                        && !npc.m_213877_()
                        && (sectId.equals(npc.getSectId())
                                || expectedId != null && expectedId.equals(npc.m_20148_()))) {
                    bodies.add(npc);
                }
            }
        }
        return bodies;
    }

    /**
     * Passes only for the exact object the level's UUID index returns: alive, not removed, not in
     * soul state, in level, with the expected id and sect, and registered as a member. A different
     * body with the same UUID fails. expectedId must be non-null whenever expectedBody is.
     */
    private static void assertCanonicalSectProbeBody(GameTestHelper helper, ServerLevel level,
            SectSavedData data, String sectId, UUID expectedId,
            WanderingCultivatorEntity expectedBody) {
        helper.m_246336_(expectedBody != null && expectedBody.m_6084_()
                && !expectedBody.m_213877_() && !expectedBody.isNpcSoulState()
                && expectedBody.m_9236_() == level && expectedId.equals(expectedBody.m_20148_())
                && sectId.equals(expectedBody.getSectId())
                && level.m_8791_(expectedId) == expectedBody
                && data.isRegisteredNpcMember(sectId, expectedId),
                "Sect-N uniqueness requires the original live, indexed, registered body for "
                        + expectedId + "; expected=" + expectedBody
                        + "; indexed=" + level.m_8791_(expectedId));
    }

    private static String describeSectProbeBodies(List<WanderingCultivatorEntity> bodies) {
        return bodies.stream()
                .map(npc -> "{uuid=" + npc.m_20148_() + ", ref=" + System.identityHashCode(npc)
                        + ", dimension=" + npc.m_9236_().m_46472_().m_135782_()
                        + ", pos=" + npc.m_20182_() + ", sect=" + npc.getSectId()
                        + ", alive=" + npc.m_6084_() + ", removed=" + npc.m_213877_() + "}")
                .toList().toString();
    }

    /**
     * Resets spawner runtime and releases the work chunk even when probe is null, so a probe that
     * failed to start still leaves no forced chunk behind.
     */
    private static void cleanupSectNDurableProbe(ServerLevel level, SectSavedData data,
            SectSettlementFeature.SectNDurableWorkProbe probe, ChunkPos workChunk) {
        if (probe != null) {
            if (level.m_8791_(probe.npcId()) instanceof WanderingCultivatorEntity npc) {
                npc.m_146870_();
            }
            // Uses the same "sectId|" prefix form as probeSectPrefix, so only this sect's deferred
            // work is cleared.
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        }
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
    }

    /**
     * The id is the dimension id plus the block x and z. For example, minecraft:overworld at x=16,
     * z=-32 gives "minecraft:overworld:16,-32". Y is ignored, so centres that differ only in
     * height share an id.
     */
    private static String sectIdFor(ServerLevel level, BlockPos center) {
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    private static String probeSectPrefix(ServerLevel level, BlockPos center) {
        return sectIdFor(level, center) + "|";
    }

    /**
     * Moves the point to 4 blocks inside its chunk's minimum corner on x and z, keeping y. For
     * example, absolute x=37 gives 36 (chunk min 32), and x=-5 gives -12 (chunk min -16).
     */
    private static BlockPos chunkInterior(GameTestHelper helper, BlockPos relative) {
        BlockPos raw = helper.m_177449_(relative);
        ChunkPos chunk = new ChunkPos(raw);
        return new BlockPos(chunk.m_45604_() + 4, raw.m_123342_(), chunk.m_45605_() + 4);
    }

    /**
     * Tries the level's UUID index first and falls back to an 8-block box search around center
     * when the index misses. At most one of the two paths runs.
     */
    private static void discardExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
            npc.m_146870_();
            return;
        }
        level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(center).m_82400_(8.0),
                npc -> id.equals(npc.m_20148_()))
                .forEach(Entity::m_146870_);
    }

    /**
     * Uses the same two-step lookup as discardExistingSectNDurableNpc, so the two agree on what
     * counts as existing.
     */
    private static boolean hasExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        return level.m_8791_(id) instanceof WanderingCultivatorEntity
                || !level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(center).m_82400_(8.0),
                npc -> id.equals(npc.m_20148_())).isEmpty();
    }

}
