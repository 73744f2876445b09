/*
 * Keeps city residents in step with the saved city records. When a chunk is generated, its city
 * site is registered in CitySavedData and the chunk is marked ready. Once every 20 ticks, the
 * level tick walks the population slots from a per-level cursor and spawns missing residents where
 * their station chunk is ready and resident. It then heals one bucket of mortals and refreshes the
 * monster guard. Spawned NPCs carry their city id, slot, role, name, seed and station in
 * persistent data, and joined uses these to confirm or strip the identity when the entity loads
 * again.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.siege.SiegeBlock;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeContent;
import com.teldavo.cultivation.siege.SiegeDuty;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeStructure;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityPopulation {
    /**
     * Round-robin position into each level's population slot list, kept between passes. Weak keys
     * let a level be collected without an explicit removal, and stop clears every entry.
     */
    private static final Map<ServerLevel, Integer> CURSORS = new WeakHashMap<>();
    public static final int MORTAL_REGEN_TICKS = 600;
    private static final int REGEN_PASS_TICKS = 20;
    /**
     * 600 / 20 = 30 buckets, so one pass runs every 20 ticks and each resident is visited once
     * every 600 ticks.
     */
    private static final int REGEN_BUCKETS = MORTAL_REGEN_TICKS / REGEN_PASS_TICKS;

    private CityPopulation() {
    }

    public static String cityId(Entity entity) {
        return entity.getPersistentData().m_128461_("City355Id");
    }

    /**
     * The city id is the owning dimension, then '/', then the rest. The record is read from that
     * dimension's saved data rather than from the entity's current level. The result is null on a
     * client level, when there is no slash or nothing before it, or when the dimension cannot be
     * resolved.
     */
    private static CitySavedData.Record city(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel currentLevel)) {
            return null;
        }
        String id = cityId(entity);
        int split = id.indexOf('/');
        if (split < 1) {
            return null;
        }
        ResourceLocation dimensionId = ResourceLocation.m_135820_(id.substring(0, split));
        if (dimensionId == null) {
            return null;
        }
        ServerLevel owner = currentLevel.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        return owner == null ? null : CitySavedData.get(owner).record(id);
    }

    /**
     * A slot is returned only while it still names this entity's UUID. Another entity carrying the
     * same tags but a different UUID gets null.
     */
    private static CitySavedData.Slot slot(Entity entity) {
        CitySavedData.Record record = city(entity);
        if (record == null) {
            return null;
        }
        CitySavedData.Slot slot = record.slots.get(entity.getPersistentData().m_128461_("City355Slot"));
        return slot == null || !slot.uuid.equals(entity.m_20148_()) ? null : slot;
    }

    /**
     * Client levels answer from the synced tag. Server levels answer from the saved slot, with
     * "none" for unregistered entities.
     */
    public static String role(Entity entity) {
        if (entity.m_9236_().m_5776_()) {
            return entity.getPersistentData().m_128461_("City355Role");
        }
        CitySavedData.Slot slot = slot(entity);
        return slot == null ? "none" : slot.occupation;
    }

    public static String nameToken(Entity entity) {
        return entity.getPersistentData().m_128461_("City355Name");
    }

    public static long seed(Entity entity) {
        return entity.getPersistentData().m_128454_("City355Seed");
    }

    /**
     * Decodes the packed long that spawn writes from the anchor position.
     */
    public static BlockPos station(WanderingCultivatorEntity npc) {
        return BlockPos.m_122022_(npc.getPersistentData().m_128454_("City355Station"));
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        CityDefense.installAccess(CitySavedData.ACCESS);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        CURSORS.clear();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only server-side wandering cultivators that carry a city id are handled.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof WanderingCultivatorEntity npc) || cityId(npc).isEmpty()) {
            return;
        }
        CitySavedData.Slot slot = slot(npc);
        // If the saved data no longer owns this UUID, the id, role and name tags are removed and a
        // NONE role is synced. The slot, seed and station tags stay as they are.
        if (slot == null) {
            npc.getPersistentData().m_128473_("City355Id");
            npc.getPersistentData().m_128473_("City355Role");
            npc.getPersistentData().m_128473_("City355Name");
            npc.syncCityIdentity(CityRole.NONE, "");
            return;
        }
        CitySavedData.Record record = city(npc);
        // Role and name are rewritten from the saved record, so the entity tags follow the record
        // rather than what was stored on the entity.
        npc.getPersistentData().m_128359_("City355Role", slot.occupation);
        npc.getPersistentData().m_128359_("City355Name", record.name);
        npc.syncCityIdentity(CityRole.byId(slot.occupation), record.name);
        npc.initializeCityMortalProfile(seed(npc));
    }

    /**
     * Registers the site and marks the generated chunk ready. tickPopulation refuses to spawn into
     * any chunk not marked this way.
     */
    public static void onGeneratedChunk(ServerLevel level, CityFeature.Site site, ChunkPos generated) {
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("City population registration must run on server thread");
        }
        CityDefense.installAccess(CitySavedData.ACCESS);
        CitySavedData data = CitySavedData.get(level);
        data.ready(data.register(level, site), generated);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Only the END phase on server levels is handled, and only when game time is a multiple of
        // 20. Spawning runs first, then healing, then the guard refresh.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46467_() % 20L != 0L) {
            return;
        }
        tickPopulation(level);
        regenerateMortals(level);
        CityVanillaMonsterGuard.refresh(level);
    }

    public static void regenerateMortals(ServerLevel level) {
        List<CitySavedData.PopulationSlot> all = CitySavedData.get(level).populationSlots();
        if (all.isEmpty()) {
            return;
        }
        // Each pass heals only the residents whose UUID falls into the current bucket.
        int bucket = Math.floorMod(level.m_46467_() / REGEN_PASS_TICKS, REGEN_BUCKETS);
        for (CitySavedData.PopulationSlot populationSlot : all) {
            CitySavedData.Slot slot = populationSlot.slot();
            // Skips dead slots, other buckets and UUIDs not found in this level. Also skips
            // non-mortal realms, stopped entities, full health, non-members of the city defense
            // and the other entity-state checks.
            if (slot.dead || Math.floorMod(slot.uuid.hashCode(), REGEN_BUCKETS) != bucket
                    || !(level.m_8791_(slot.uuid) instanceof WanderingCultivatorEntity npc)
                    || !npc.m_6084_()
                    || npc.isNpcSoulState()
                    || npc.m_21525_()
                    || npc.getRealm() != Realm.MORTAL
                    || TimeStasisHandler.isEntityStopped(npc)
                    || npc.m_21223_() >= npc.m_21233_()
                    || CityDefense.member(npc) == null) {
                continue;
            }
            // Each eligible mortal gains one health point per 600-tick cycle.
            npc.m_5634_(1.0F);
        }
    }

    public static void tickPopulation(ServerLevel level) {
        CitySavedData data = CitySavedData.get(level);
        data.upgradePierPosts();
        List<CitySavedData.PopulationSlot> all = data.populationSlots();
        if (all.isEmpty()) {
            return;
        }
        // floorMod keeps the cursor valid if the slot list shrank. For example, a saved cursor of
        // 10 with 7 slots gives index 3.
        int index = Math.floorMod(CURSORS.getOrDefault(level, 0), all.size());
        int spawned = 0;
        // A pass checks at most 128 slots and stops after 4 spawns. With 300 slots, a full sweep
        // takes at least three passes.
        for (int checked = 0; checked < Math.min(128, all.size()) && spawned < 4; checked++) {
            CitySavedData.PopulationSlot populationSlot = all.get(index);
            index = (index + 1) % all.size();
            CitySavedData.Record record = populationSlot.city();
            CitySavedData.Slot slot = populationSlot.slot();
            if (slot.spawned || slot.dead) {
                continue;
            }
            BlockPos spawnAt = slot.member.station();
            // Stations in chunks that are not yet ready, or not resident, are skipped and retried
            // on a later sweep.
            if (!record.readyChunks.contains(new ChunkPos(spawnAt).m_45588_())
                    || !ChunkResidency.isResident(level, spawnAt)) {
                continue;
            }
            Entity existing = level.m_8791_(slot.uuid);
            // An entity with the slot's UUID already exists, so the slot is only marked spawned
            // and no second copy is created.
            if (existing != null) {
                slot.spawned = true;
                data.m_77762_();
                continue;
            }
            if (spawn(level, record, slot)) {
                slot.spawned = true;
                data.m_77762_();
                spawned++;
            }
        }
        // The next pass resumes at the slot after the last one checked.
        CURSORS.put(level, index);
    }

    /**
     * The realm and stage are fixed by the city seed, so the same seed always yields the same lord
     * profile. A level whose dimension equals Level.f_46428_ draws from the first three realms
     * only; any other level draws from all seven.
     */
    public static WorldRealmRules.Profile lordProfile(ServerLevel level, long seed) {
        Random random = new Random(seed ^ 0x4c4f52445245414dL);
        Realm[] values = level.m_46472_().equals(Level.f_46428_)
                ? new Realm[]{Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION}
                : new Realm[]{Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION, Realm.VOID_REFINING,
                Realm.BODY_INTEGRATION, Realm.MAHAYANA, Realm.TRIBULATION_TRANSCENDENCE};
        return WorldRealmRules.natural(level.m_46472_(), values[random.nextInt(values.length)], SubStage.values()[random.nextInt(SubStage.values().length)], 0);
    }

    /**
     * Returns false before any world change when a check fails, so tickPopulation leaves the slot
     * unspawned and retries it later.
     */
    private static boolean spawn(ServerLevel level, CitySavedData.Record record, CitySavedData.Slot slot) {
        BlockPos anchor = slot.member.station();
        // Pier slots need a support face pointing up below the anchor at offsets -1, 0 and 1 along
        // slot.facing.m_122427_(), all resident.
        if (slot.id.startsWith("pier_")) {
            for (int pier = -1; pier <= 1; pier++) {
                BlockPos deckSupport = anchor.m_7495_().m_5484_(slot.facing.m_122427_(), pier);
                if (!ChunkResidency.isResident(level, deckSupport)
                        || !level.m_8055_(deckSupport).m_60783_(level, deckSupport, Direction.UP)) {
                    return false;
                }
            }
        }
        // Piers and machine crews must stand exactly at the anchor (radius 0). Other residents may
        // shift within a 5×5 area (radius 2).
        BlockPos ground = safeFloor(level, anchor, slot.id.startsWith("pier_") || slot.member.machine() != null ? 0 : 2);
        // The standing box, 0.6 wide and 1.95 tall, centred on the block, must be free of
        // collisions.
        if (ground == null || !level.m_45772_(new AABB(ground.m_123341_() + 0.2, ground.m_123342_(), ground.m_123343_() + 0.2,
                ground.m_123341_() + 0.8, ground.m_123342_() + 1.95, ground.m_123343_() + 0.8))) {
            return false;
        }
        // Any machineKind other than "cannon" yields a ballista.
        SiegeKind kind = slot.machineKind.equals("cannon") ? SiegeKind.CANNON : SiegeKind.BALLISTA;
        BlockState machine = slot.member.machine() == null ? null
                : SiegeContent.BLOCKS.get(kind.blockId(0)).get().m_49966_().m_61124_(SiegeBlock.FACING, slot.facing);
        // A machine needs its 3×3×3 space above the anchor empty, and SiegeStructure must accept
        // the placement.
        if (machine != null && (!clearMachine(level, anchor) || !SiegeStructure.canPlace(level, anchor, machine, null))) {
            return false;
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            return false;
        }
        npc.m_20084_(slot.uuid);
        // The random source is seeded with the same value stored as City355Seed, so the mortal
        // profile, stock and pier weapon repeat for the same city and slot.
        npc.m_217043_().m_188584_(record.seed ^ slot.uuid.getLeastSignificantBits());
        npc.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, slot.facing.m_122435_(), 0.0F);
        boolean lord = slot.member.role() == CityDefenseAccess.Role.LORD;
        WorldRealmRules.Profile profile = lord ? lordProfile(level, record.seed) : new WorldRealmRules.Profile(Realm.MORTAL, SubStage.EARLY, 0);
        CompoundTag spawn = new CompoundTag();
        spawn.m_128359_("forcedRealmId", profile.realm().id());
        spawn.m_128359_("forcedSubStageId", profile.stage().id());
        spawn.m_128359_("forcedRaceId", "human");
        spawn.m_128379_("forcedHumanForm", true);
        npc.m_6518_(level, level.m_6436_(ground), MobSpawnType.STRUCTURE, null, spawn);
        CompoundTag data = npc.getPersistentData();
        data.m_128359_("City355Id", record.id);
        data.m_128359_("City355Slot", slot.id);
        data.m_128359_("City355Role", slot.occupation);
        data.m_128359_("City355Name", record.name);
        data.m_128356_("City355Seed", record.seed ^ slot.uuid.getLeastSignificantBits());
        data.m_128356_("City355Station", anchor.m_121878_());
        npc.syncCityIdentity(CityRole.byId(slot.occupation), record.name);
        npc.setMorality(0);
        npc.m_21530_();
        // Home radius is 24 for the lord, 64 for guard roles and 10 for everyone else.
        npc.m_21446_(anchor, lord ? 24 : slot.member.role().guard() ? 64 : 10);
        if (!lord) {
            npc.initializeCityMortalProfile(seed(npc));
            // Inventory and equipment are emptied first, so only what is added below remains on
            // the mortal.
            npc.m_35311_().m_6211_();
            for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
                npc.m_8061_(equipmentSlot, ItemStack.f_41583_);
            }
            for (ItemStack stock : CityTrades.initialStock(CityRole.byId(slot.occupation), seed(npc))) {
                npc.m_35311_().m_19173_(stock);
            }
            CityDefense.configureGuard(npc, slot.member.role());
            if (slot.id.startsWith("pier_")) {
                npc.m_8061_(EquipmentSlot.MAINHAND,
                        new ItemStack(npc.m_217043_().m_188499_()
                        ? Items.f_42411_
                        : Items.f_42717_));
            }
            npc.regenerateOffers();
        }
        // Health is set after all profile setup, so it matches the final maximum.
        npc.m_21153_(npc.m_21233_());
        // If the entity cannot be added, it is discarded. No machine has been placed yet, so
        // nothing is left behind.
        if (!level.m_45786_(npc) || !level.m_7967_(npc)) {
            npc.m_146870_();
            return false;
        }
        // The machine is placed only once its owner is in the world. It records the NPC's UUID as
        // owner, and the NPC is moved to the machine's station and assigned to it.
        if (machine != null) {
            level.m_7731_(anchor, machine, 3);
            SiegeStructure.place(level, anchor, machine);
            if (level.m_7702_(anchor) instanceof SiegeBlockEntity siege) {
                siege.markFrontier();
                siege.setTerrainDamage(false);
                siege.owner = npc.m_20148_();
                siege.yaw = slot.facing.m_122435_();
                siege.mode = 5;
                siege.changed();
                Vec3 station = siege.station();
                npc.m_7678_(station.f_82479_, station.f_82480_, station.f_82481_, siege.yaw, 0.0F);
                SiegeDuty.assign(npc, siege);
            }
        }
        return true;
    }

    /**
     * All 27 cells, 3 wide, 3 deep and 3 high from the anchor level up, must be resident and pass
     * the empty-state check. Otherwise placement is refused.
     */
    private static boolean clearMachine(ServerLevel level, BlockPos anchor) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos cell = anchor.m_7918_(dx, dy, dz);
                    if (!ChunkResidency.isResident(level, cell) || !level.m_8055_(cell).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Searches square rings at the anchor's Y only, in dx-then-dz order. Wave 0 checks the anchor
     * alone, and each larger wave re-checks the inner cells. A cell qualifies when feet and head
     * have no collision shape, the block below has an upward support face, and the feet cell holds
     * no fluid. Returns null if nothing qualifies.
     */
    private static BlockPos safeFloor(ServerLevel level, BlockPos anchor, int radius) {
        for (int wave = 0; wave <= radius; wave++) {
            for (int dx = -wave; dx <= wave; dx++) {
                for (int dz = -wave; dz <= wave; dz++) {
                    BlockPos feet = anchor.m_7918_(dx, 0, dz);
                    if (ChunkResidency.isResident(level, feet)
                            && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                            && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                            && level.m_6425_(feet).m_76178_()) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }
}
