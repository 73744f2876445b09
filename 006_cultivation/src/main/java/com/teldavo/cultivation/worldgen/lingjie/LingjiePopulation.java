/*
 * Keeps the lingjie dimension populated with native wandering cultivators. Every 100 ticks on the
 * server, it picks one player in rotation and rolls a surface spot within ±72 blocks per axis but
 * at least 32 blocks away. If the spot passes its checks, it first tries a white lady through
 * BaisheEcology and otherwise spawns a cultivator. roll picks a realm, sub-stage and tribulation
 * count, and spawn turns them into forced fields for the entity's initialization. Each spawned
 * entity is tagged with NATIVE, and the tick caps natives at 16 near a player.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BaisheEcology;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**生境人口：按境界分层随机生成原住散修与妖修，偶尔生成白娘子。*/
public final class LingjiePopulation {
    /**
     * Persistent-data flag on cultivators spawned here. The tick's cap counts only entities
     * carrying it.
     */
    public static final String NATIVE = "LingjieNativeV1";
    /**
     * Demon bloodlines drawn uniformly for beast spawns. BAISHE is one of the nine and triggers
     * the form rule in spawn.
     */
    private static final BeastLineage[] BEASTS = {BeastLineage.XUAN_WU, BeastLineage.XUAN_TING, BeastLineage.SHUANG_YA,
            BeastLineage.TAI_BEI, BeastLineage.QINGXIAO_YULIN, BeastLineage.QINGQIU_FOX, BeastLineage.HUANGSHULANG,
            BeastLineage.MAOYAO, BeastLineage.BAISHE};

    public record Population(Realm realm, SubStage stage, int tribulations) {}

    public static Population roll(RandomSource random) {
        // Cumulative thresholds over 0 to 999. For example, roll 450 lands in 400..569 and gives
        // FOUNDATION_BUILDING. Mortal takes 18%, true immortal only 989 to 991 (0.3%), and loose
        // immortal the last eight values (0.8%).
        int roll = random.m_188503_(1000);
        Realm realm = roll < 180 ? Realm.MORTAL : roll < 400 ? Realm.QI_REFINING :
                roll < 570 ? Realm.FOUNDATION_BUILDING : roll < 710 ? Realm.GOLDEN_CORE :
                roll < 810 ? Realm.NASCENT_SOUL : roll < 880 ? Realm.SOUL_FORMATION :
                roll < 930 ? Realm.VOID_REFINING : roll < 960 ? Realm.BODY_INTEGRATION :
                roll < 978 ? Realm.MAHAYANA : roll < 989 ? Realm.TRIBULATION_TRANSCENDENCE :
                roll < 992 ? Realm.TRUE_IMMORTAL : Realm.LOOSE_IMMORTAL;
        // Mortal and true immortal are fixed at EARLY. Other realms take one of the first four
        // SubStage constants.
        SubStage stage = realm == Realm.TRUE_IMMORTAL || realm == Realm.MORTAL ? SubStage.EARLY
                : SubStage.values()[random.m_188503_(4)];
        // Only loose immortals get tribulations, from 1 to 81.
        int tribulations = realm == Realm.LOOSE_IMMORTAL ? 1 + random.m_188503_(81) : 0;
        return new Population(realm, stage, tribulations);
    }

    /**
     * Returns null without spawning when the position is outside the lingjie dimension, fails the
     * halo residency test, lies in a volcanic zone or stands on a physical barrier. It also
     * returns null when creation, the placement checks or the add fails.
     */
    public static WanderingCultivatorEntity spawn(ServerLevel level, BlockPos pos, Population data, boolean beast) {
        if (!level.m_46472_().equals(LingjieContent.WORLD) || !ChunkResidency.isHaloResident(level, pos, 8)
                || LingjieVolcanicRules.contains(level, pos)
                || SpellTerrainDestructionHelper.isPhysicalBarrier(level.m_8055_(pos.m_7495_()))) {
            return null;
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            return null;
        }
        // Centred on the block, facing a random yaw from the level's random.
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        CompoundTag init = new CompoundTag();
        init.m_128359_("forcedRealmId", data.realm.id());
        init.m_128359_("forcedSubStageId", data.stage.id());
        init.m_128405_("forcedLooseImmortalTribulations", data.tribulations);
        // Humans are forced into human form. Beasts default to non-human form unless the Baishe
        // rule below overrides it.
        init.m_128359_("forcedRaceId", beast ? "demon" : "human");
        init.m_128379_("forcedHumanForm", !beast);
        if (beast) {
            BeastLineage lineage = BEASTS[level.f_46441_.m_188503_(BEASTS.length)];
            init.m_128359_("forcedBloodlineId", lineage.id());
            // Baishe of Nascent Soul power or above take human form when the lowest UUID bit is 0,
            // about half the time. The form is tied to the entity's identity rather than to the
            // level random.
            if (lineage == BeastLineage.BAISHE && data.realm.powerIndex() >= Realm.NASCENT_SOUL.powerIndex()) {
                boolean humanForm = (npc.m_20148_().getLeastSignificantBits() & 1L) == 0L;
                init.m_128379_("forcedHumanForm", humanForm);
            }
        }
        npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, init);
        // Tagged before the add, so the entity counts toward the cap as soon as it is in the
        // world.
        npc.getPersistentData().m_128379_(NATIVE, true);
        // Both level checks on the entity and its box must pass. Otherwise the entity is dropped
        // without being added.
        if (!level.m_45786_(npc) || level.m_46855_(npc.m_20191_())) {
            return null;
        }
        return level.m_7967_(npc) ? npc : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only at the end phase, on the lingjie server level, every 100 game ticks, and only
        // while the checked game rule is on.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(LingjieContent.WORLD) || level.m_46467_() % 100L != 0L
                || !level.m_46469_().m_46207_(GameRules.f_46134_)) {
            return;
        }
        var players = level.m_6907_();
        if (players.isEmpty()) {
            return;
        }
        // Player selection rotates as (time / 100) mod count. With three players, ticks 100, 200
        // and 300 pick players 1, 2 and 0. floorMod keeps the index non-negative.
        var player = players.get(Math.floorMod(level.m_46467_() / 100L, players.size()));
        // Spectators are skipped, as is any player who already has 16 or more natives within 128
        // blocks of their box.
        if (player.m_5833_() || level.m_6443_(WanderingCultivatorEntity.class, player.m_20191_().m_82400_(128.0),
                npc -> npc.getPersistentData().m_128471_(NATIVE)).size() >= 16) {
            return;
        }
        int x = player.m_146903_() + level.f_46441_.m_188503_(145) - 72;
        int z = player.m_146907_() + level.f_46441_.m_188503_(145) - 72;
        // Residency is checked before the heightmap lookup.
        if (!ChunkResidency.isResident(level, new BlockPos(x, 64, z))) {
            return;
        }
        BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        // 1024 is 32 squared, so spots within 32 blocks are refused. So are barrier floors, floors
        // that fail the state check and spawn cells that are not air.
        if (player.m_20238_(Vec3.m_82512_(pos)) < 1024.0
                || SpellTerrainDestructionHelper.isPhysicalBarrier(level.m_8055_(pos.m_7495_()))
                || !level.m_8055_(pos.m_7495_()).m_280296_() || !level.m_8055_(pos).m_60795_()) {
            return;
        }
        // One tick in 100 tries the white lady first. Only a null result from that attempt falls
        // through to a regular cultivator.
        if (level.f_46441_.m_188503_(100) == 0 && BaisheEcology.spawnWhiteLady(level, pos) != null) {
            return;
        }
        spawn(level, pos, roll(level.f_46441_), level.f_46441_.m_188499_());
    }
}
