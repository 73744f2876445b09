/*
 * Runs the server-side world rules for jiangshi and their graves. Chunk loads queue flagged
 * containers, and a level tick fills at most four of them per tick through fillLoot. The same tick
 * event drives a night spawn pass near players. Grave setup, going home, daylight roaming and
 * breaking through blocks are called by the coffin and jiangshi code, and they share state through
 * persistent NBT keys on entities and block entities.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.block.JiangshiCoffinBlockEntity;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.loot.JiangshiGuideLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Jiangshi world rules: lazy grave loot filling, daylight roaming, grave occupants, returning home and natural night spawns. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiWorld {
    /**
     * Pending grave-loot positions for each server level. The map holds its levels weakly, so an
     * unloaded level's queue can be dropped. It is only changed from server tasks and level ticks.
     */
    private static final Map<ServerLevel, ArrayDeque<BlockPos>> LOOT = new WeakHashMap<>();

    @SubscribeEvent
    public static void chunk(ChunkEvent.Load event) {
        // Only server-side, fully built chunks are scanned. Proto-chunks and client levels are
        // skipped.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        ArrayList<BlockPos> found = new ArrayList<>();
        for (BlockEntity entity : chunk.m_62954_().values()) if (entity.getPersistentData().m_128471_("JiangshiGraveLoot173")) found.add(entity.m_58899_());
        // The queue is changed in a task sent to the server, not inside the load event. A position
        // can be queued again on a later load, because its flag stays until fillLoot clears it.
        if (!found.isEmpty()) level.m_7654_().execute(() -> LOOT.computeIfAbsent(level, ignored -> new ArrayDeque<>()).addAll(found));
    }

    public static void fillLoot(ServerLevel level, BlockPos position) {
        // Returns without clearing the flag, so the container can be filled on a later chunk load.
        if (!ChunkResidency.isHaloResident(level, position, 1)) return;
        BlockEntity entity = level.m_7702_(position);
        if (entity instanceof RandomizableContainerBlockEntity box && entity.getPersistentData().m_128471_("JiangshiGraveLoot173")) {
            box.getPersistentData().m_128379_("JiangshiGuideGrave344", true);
            // The seed is the world seed XOR the packed position, so each container always gets
            // the same loot. The built-in fill runs only when the compat prepare returns false.
            if (!LootrCompat.prepare(level, box, LootrCompat.Profile.SECT, level.m_7328_() ^ position.m_121878_(), false)) {
                RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ position.m_121878_());
                CultivationChestLoot.fillFloatingSectContainer(box, random, false);
                JiangshiGuideLoot.fill(box, random, true);
            }
            // Looks the block entity up again and clears the flag on whatever is at the position
            // now. This keeps a filled container from being queued again.
            BlockEntity current = level.m_7702_(position);
            if (current != null) {
                current.getPersistentData().m_128473_("JiangshiGraveLoot173");
                current.m_6596_();
            }
        }
    }

    @SubscribeEvent
    public static void lootTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        ArrayDeque<BlockPos> queue = LOOT.get(level);
        if (queue == null) return;
        // Limits the work to four positions per tick. With 10 queued, this tick takes 4 and leaves
        // 6.
        int count = Math.min(4, queue.size());
        for (int i = 0; i < count; i++) {
            BlockPos pos = queue.removeFirst();
            // A loaded position without a resident halo goes to the back of the queue. Any other
            // position goes to fillLoot and is not requeued. So positions in unloaded chunks leave
            // the queue until their chunk loads again.
            if (level.m_46805_(pos) && !ChunkResidency.isHaloResident(level, pos, 1)) {
                queue.addLast(pos);
                continue;
            }
            fillLoot(level, pos);
        }
    }

    public static boolean daylightRoam(ServerLevel level, CompoundTag data, int stage) {
        // Whole in-game days, for example day time 50000 / 24000 = day 2.
        long day = level.m_46468_() / 24000L;
        // Rolls once per day for each entity. Within the same day the stored result is reused.
        if (!data.m_128441_("JiangshiDay173") || data.m_128454_("JiangshiDay173") != day) {
            data.m_128356_("JiangshiDay173", day);
            // Only stage 3 or higher can roam, with a 30% chance for that day.
            data.m_128379_("JiangshiDayRoam173", stage >= 3 && level.f_46441_.m_188501_() < 0.30F);
        }
        // The current stage is checked again, so an entity whose stage dropped below 3 stops
        // roaming even if today's flag is set.
        return stage >= 3 && data.m_128471_("JiangshiDayRoam173");
    }

    public static void initializeGrave(JiangshiCoffinBlockEntity grave) {
        if (grave.initialized || !grave.grave || !(grave.m_58904_() instanceof ServerLevel level)) return;
        // Set before the rolls, so a grave is filled at most once even when the rolls leave it
        // empty.
        grave.initialized = true;
        RandomSource random = level.f_46441_;
        // Roll 0–99: 20–99 gives a jiangshi (80%), 15–19 a breakthrough material, 10–14 bones plus
        // an item, 5–9 a cultivator corpse, and 0–4 leaves the grave empty.
        int roll = random.m_188503_(100);
        if (roll >= 20) {
            // The index 0–7 picks from the realm list below, and it is also stored as
            // occupantStage.
            int stage = random.m_188503_(8);
            Realm[] realms = {Realm.MORTAL, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION, Realm.BODY_INTEGRATION, Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL};
            JiangshiEntity jiangshi = ModEntities.JIANGSHI.get().m_20615_(level);
            jiangshi.initialize(realms[stage], SubStage.values()[random.m_188503_(4)], 0);
            NaturalSedimentation.initialize(jiangshi);
            // Rolls 20–39 (20% of all graves) seal the occupant with an attached corpse-sealing
            // talisman, stored in its NBT.
            if (roll < 40) {
                ItemStack paper = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(TalismanGlyphCatalog.SEAL_CORPSE)));
                jiangshi.getPersistentData().m_128365_("JiangshiPaper173", paper.m_41739_(new CompoundTag()));
                jiangshi.getPersistentData().m_128379_("JiangshiSealed173", true);
            }
            // The occupant is kept in storage as a token instead of being spawned into the world.
            grave.token = JiangshiStorage.get(level).storeUnspawned(jiangshi);
            grave.occupantStage = stage;
            grave.ageTicks = JiangshiCoffinBlockEntity.baseAgeTicks(jiangshi);
        } else if (roll >= 15) {
            BreakthroughMaterialLoot[] materials = BreakthroughMaterialLoot.values();
            grave.items.set(0, new ItemStack(materials[random.m_188503_(materials.length)].item()));
        } else if (roll >= 10) {
            grave.items.set(0, new ItemStack(ModItems.BONE_BLOCK.get()));
            grave.items.set(1, new ItemStack(Items.f_42678_));
        } else if (roll >= 5) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
            if (npc != null && corpse != null) {
                corpse.setupNpcCorpse(npc);
                grave.token = JiangshiStorage.get(level).storeUnspawned(corpse);
                // -1 marks an occupant that is a corpse, not a jiangshi.
                grave.occupantStage = -1;
            }
        }
        grave.changed();
    }

    public static void breakSoftExit(JiangshiEntity jiangshi) {
        // Runs only when the jiangshi has hit something sideways, has a home grave, is on a server
        // level, and the checked game rule is on.
        if (!jiangshi.f_19862_ || !jiangshi.getPersistentData().m_128441_("JiangshiHome173") || !(jiangshi.m_9236_() instanceof ServerLevel level) || !level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        // A point 0.9 blocks ahead along the flattened horizontal look direction.
        Vec3 ahead = jiangshi.m_20182_().m_82549_(jiangshi.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(0.9));
        // Checks the three blocks upward from foot height at that point and breaks only the first
        // eligible one.
        for (int y = 0; y < 3; y++) {
            BlockPos target = BlockPos.m_274446_(ahead).m_6630_(y);
            if (!ChunkResidency.isHaloResident(level, target, 1)) continue;
            BlockState state = level.m_8055_(target);
            // Skips blocks outside the tag, blocks with a block entity, and blocks protected by
            // sect territory, spawn protection or a sect dome.
            if (!state.m_204336_(BlockTags.f_144274_) || state.m_155947_() || !SectTerritoryProtection.allowsBuild(level, target, jiangshi) || SpellTerrainDestructionHelper.isSpawnProtected(level, target) || SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(level, target)) continue;
            level.m_46953_(target, true, jiangshi);
            return;
        }
    }

    public static boolean home(JiangshiEntity jiangshi) {
        // Returns true while it is steering the jiangshi home or has put it into its grave, and
        // false when normal behaviour should run. Owned jiangshi never go home.
        if (JiangshiOrders.owner(jiangshi) != null || !jiangshi.getPersistentData().m_128441_("JiangshiHome173")) return false;
        ServerLevel level = (ServerLevel) jiangshi.m_9236_();
        BlockPos home = BlockPos.m_122022_(jiangshi.getPersistentData().m_128454_("JiangshiHome173"));
        // An unloaded home keeps the stored position. A home that is no longer a coffin is
        // forgotten.
        if (!level.m_46805_(home)) return false;
        if (!(level.m_7702_(home) instanceof JiangshiCoffinBlockEntity grave)) {
            jiangshi.getPersistentData().m_128473_("JiangshiHome173");
            return false;
        }
        // Jiangshi stay out at night, and on days when they roam.
        if (level.m_46462_() || daylightRoam(level, jiangshi.getPersistentData(), jiangshi.stage())) return false;
        jiangshi.m_6710_(null);
        JiangshiArts.stop(jiangshi, true);
        // A squared distance under 16 means within 4 blocks. The jiangshi enters only an empty
        // grave. A full grave or a failed store leaves it walking to the block above home.
        if (jiangshi.m_20238_(Vec3.m_82512_(home)) < 16 && grave.token == null) {
            grave.token = JiangshiStorage.get(level).storeUnspawned(jiangshi);
            if (grave.token != null) {
                grave.away = null;
                grave.occupantStage = jiangshi.stage();
                grave.ageTicks = JiangshiCoffinBlockEntity.baseAgeTicks(jiangshi);
                grave.open = false;
                grave.animate("close");
                // Removed from the world only after it is safely stored in the grave.
                jiangshi.m_146870_();
                return true;
            }
        }
        JiangshiOrders.move(jiangshi, Vec3.m_82539_(home.m_7494_()));
        return true;
    }

    @SubscribeEvent
    public static void spawn(TickEvent.LevelTickEvent event) {
        // Runs once every 1200 game ticks, only in the overworld at night, not on Peaceful, and
        // only when the checked game rule allows it.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_ || level.m_46467_() % 1200L != 0L || !level.m_46462_() || level.m_46791_() == Difficulty.PEACEFUL || !level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        int checked = 0;
        for (ServerPlayer player : level.m_6907_()) {
            // At most four players per pass are considered, in list order.
            if (checked++ >= 4) break;
            // Each player has a 1-in-4 chance per pass. Spectators are skipped, and so is any
            // player with 12 or more live jiangshi within 128 blocks.
            if (player.m_5833_() || level.f_46441_.m_188503_(4) != 0 || level.m_6443_(JiangshiEntity.class, player.m_20191_().m_82400_(128), LivingEntity::m_6084_).size() >= 12) continue;
            // The column offset on each horizontal axis is nextInt(97) - 48, which gives -48 to
            // 48.
            BlockPos column = player.m_20183_().m_7918_(level.f_46441_.m_188503_(97) - 48, 0, level.f_46441_.m_188503_(97) - 48);
            if (!ChunkResidency.isHaloResident(level, column, 2)) continue;
            BlockPos position = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // A squared distance under 576 means closer than 24 blocks, so the spawn is rejected.
            // The spawn needs a solid block below and air at the spot.
            if (player.m_20238_(Vec3.m_82512_(position)) < 576 || !level.m_8055_(position.m_7495_()).m_280296_() || !level.m_8055_(position).m_60795_()) continue;
            JiangshiEntity jiangshi = ModEntities.JIANGSHI.get().m_20615_(level);
            if (jiangshi == null) continue;
            // Rolls 0–5 give Mortal (60%), 6–8 give Qi Refining (30%), and 9 gives Foundation
            // Building (10%), always at the early sub-stage.
            int difficulty = level.f_46441_.m_188503_(10);
            jiangshi.initialize(difficulty < 6 ? Realm.MORTAL : difficulty < 9 ? Realm.QI_REFINING : Realm.FOUNDATION_BUILDING, SubStage.EARLY, 0);
            jiangshi.m_20219_(Vec3.m_82539_(position));
            NaturalSedimentation.mark(jiangshi, MobSpawnType.NATURAL);
            // Added only if the entity has room at that spot.
            if (level.m_45786_(jiangshi)) level.m_7967_(jiangshi);
        }
    }
}
