/*
 * Keeps the manifestation world's population under this class's control: its natural and
 * chunk-generation spawns are cancelled, and natives are placed by a periodic level tick near
 * players standing in an open event. spawn builds either a Mowu or a wandering cultivator for a
 * grade and tags it with the NATIVE flag, plus the BEAST flag when it is a beast not in human
 * form. tick uses NATIVE to cap how many natives are nearby, and join gives BEAST-tagged mobs a
 * targeting goal whose filter also skips NATIVE mobs.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Native life and beast hostility inside the secret realm. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SecretPopulation {
    /**
     * Persistent-data flag set on every mob spawn creates, before it is added to the level.
     */
    public static final String NATIVE = "SecretRealmNative250";
    /**
     * Persistent-data flag that is true only for a beast-race native whose final human-form value
     * is false; join reads it.
     */
    public static final String BEAST = "SecretRealmBeast250";
    /**
     * Pool for the uniform lineage roll in spawn.
     */
    private static final BeastLineage[] BEASTS = { BeastLineage.XUAN_WU, BeastLineage.XUAN_TING, BeastLineage.SHUANG_YA, BeastLineage.TAI_BEI,
            BeastLineage.JIN_YU, BeastLineage.QINGXIAO_YULIN, BeastLineage.QINGQIU_FOX, BeastLineage.HUANGSHULANG, BeastLineage.MAOYAO, BeastLineage.BAISHE };

    /** Cancels natural and chunk-generation spawns in the manifestation dimension. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void natural(MobSpawnEvent.FinalizeSpawn event) {
        // Spawns in any other dimension are left alone.
        if (!event.getLevel().m_6018_().m_46472_().equals(ManifestationContent.WORLD))
            return;
        MobSpawnType type = event.getSpawnType();
        // Other spawn types pass, including EVENT, which spawn uses, so this class's own spawns
        // are not cancelled.
        if (type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION)
            event.setSpawnCancelled(true);
    }

    /** Spawns a native for the grade at the given position; returns null if it does not fit or could not be added. */
    public static Mob spawn(ServerLevel level, BlockPos support, SecretGrade grade, boolean forceBeast) {
        // One roll of realm, stage and tribulations feeds both branches.
        SecretGrade.Population data = grade.population(level.f_46441_);
        Mob mob;
        // Corrupted grades yield a Mowu, which gets no BEAST flag and so never receives the goal
        // from join.
        if (grade == SecretGrade.CORRUPTED) {
            mob = MowuArts.create(level, Vec3.m_82539_(support), new MowuArts.DeathRealm(data.realm(), data.stage(), data.tribulations()), null);
        } else {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            if (npc == null)
                return null;
            // Centres the mob on the block and gives it a random yaw from 0 to 360.
            npc.m_7678_(support.m_123341_() + 0.5, support.m_123342_(), support.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360F, 0F);
            // Forced or WILD spawns are always beasts; otherwise nextInt(3) != 0 makes two in
            // three beasts.
            boolean beast = forceBeast || grade == SecretGrade.WILD || level.f_46441_.m_188503_(3) != 0;
            CompoundTag spawn = new CompoundTag();
            spawn.m_128359_("forcedRealmId", data.realm().id());
            spawn.m_128359_("forcedSubStageId", data.stage().id());
            spawn.m_128405_("forcedLooseImmortalTribulations", data.tribulations());
            spawn.m_128359_("forcedRaceId", beast ? "demon" : "human");
            spawn.m_128379_("forcedHumanForm", !beast);
            if (beast) {
                BeastLineage lineage = BEASTS[level.f_46441_.m_188503_(BEASTS.length)];
                spawn.m_128359_("forcedBloodlineId", lineage.id());
                // A BAISHE may take human form only if it was neither forced nor WILD, its realm
                // is NASCENT_SOUL or above, and its UUID's lowest bit is even, so the outcome is
                // fixed per entity.
                if (lineage == BeastLineage.BAISHE && !forceBeast && grade != SecretGrade.WILD
                        && data.realm().powerIndex() >= Realm.NASCENT_SOUL.powerIndex()
                        && (npc.m_20148_().getLeastSignificantBits() & 1L) == 0L)
                    spawn.m_128379_("forcedHumanForm", true);
            }
            // Read after the BAISHE override, so a BAISHE in human form gets BEAST = false.
            npc.getPersistentData().m_128379_(BEAST, beast && !spawn.m_128471_("forcedHumanForm"));
            // The tag is handed to the spawn finalizer with the EVENT type, which natural() does
            // not cancel.
            npc.m_6518_(level, level.m_6436_(support), MobSpawnType.EVENT, null, spawn);
            mob = npc;
        }
        if (mob == null)
            return null;
        mob.getPersistentData().m_128379_(NATIVE, true);
        // The three checks short-circuit: the mob is added only if the first two pass, and null is
        // returned if any check or the add fails.
        return level.m_45786_(mob) && !level.m_46855_(mob.m_20191_()) && level.m_7967_(mob) ? mob : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once every 100 game ticks, at the end of the tick, server side, off peaceful and
        // only while the game rule holds.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(ManifestationContent.WORLD) || level.m_46467_() % 100L != 0L
                || level.m_46791_() == Difficulty.PEACEFUL || !level.m_46469_().m_46207_(GameRules.f_46134_))
            return;
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty())
            return;
        int size = players.size();
        // Rotates a window of up to four players per pass; with 10 players, time 2000 starts at 80
        // mod 10 = 0 and time 2100 at 84 mod 10 = 4.
        int first = Math.floorMod(level.m_46467_() / 100L * 4L, size);
        for (int i = 0; i < Math.min(4, size); i++) {
            ServerPlayer player = players.get((first + i) % size);
            if (player.m_5833_())
                continue;
            SecretGeometry.Cell key = SecretGeometry.at(level.m_7328_(), player.m_146903_(), player.m_146907_());
            ManifestationData.Event event2 = ManifestationData.get(level.m_7654_()).at(key.slot());
            // Spawns only where the player's cell slot has an event that is open now.
            if (event2 == null || !event2.open(ManifestationEvents.now(level.m_7654_())))
                continue;
            // Caps density at 20 natives or Mowu inside a box inflated by 96 around the player.
            if (level.m_6443_(Mob.class, player.m_20191_().m_82400_(96D),
                    mob -> mob.getPersistentData().m_128471_(NATIVE) || mob instanceof MowuEntity).size() >= 20)
                continue;
            // nextInt(113) - 56 gives an offset from -56 to 56 inclusive on each axis.
            int x = player.m_146903_() + level.f_46441_.m_188503_(113) - 56;
            int z = player.m_146907_() + level.f_46441_.m_188503_(113) - 56;
            SecretGeometry.Column cell = SecretGeometry.column(level.m_7328_(), x, z);
            BlockPos pos = new BlockPos(x, cell.floor() + 1, z);
            // Needs a cavern column at least 16 tall, resident chunks within a halo of 8, a spot
            // at least 24 blocks away (576 squared), and block-state checks below and at the
            // position.
            if (!cell.cavern() || cell.ceiling() - cell.floor() < 16 || !ChunkResidency.isHaloResident(level, pos, 8)
                    || player.m_20238_(Vec3.m_82512_(pos)) < 576D || !level.m_8055_(pos.m_7495_()).m_280296_()
                    || !level.m_8055_(pos).m_60795_())
                continue;
            // A failed spawn returns null, and this pass simply moves on.
            spawn(level, pos, event2.grade, false);
        }
    }

    /** Gives secret-realm beasts a goal to target nearby non-native living entities while they have no owner. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob
                && mob.getPersistentData().m_128471_(BEAST)) {
            // Priority 0 puts this goal ahead of higher-numbered target goals.
            mob.f_21346_.m_25352_(0, new net.minecraft.world.entity.ai.goal.Goal() {
                LivingEntity target;
                int nextScan;

                { m_7021_(EnumSet.of(Goal.Flag.TARGET)); }

                // Any target is dropped once the beast gains a pact owner; 2304 is 48 squared,
                // wider than the 40-block scan, so a chosen target is kept a little farther away
                // than it could be found.
                private boolean valid(LivingEntity candidate) {
                    return BeastPacts.owner(mob) == null && candidate != null && candidate.m_6084_()
                            && !candidate.m_5833_() && !(candidate instanceof ManifestationEntity)
                            && !candidate.getPersistentData().m_128471_(NATIVE)
                            && (!(candidate instanceof Player player) || !player.m_7500_()) && mob.m_20280_(candidate) < 2304D;
                }

                @Override
                public boolean m_8036_() {
                    // Rescans at most once every 20 ticks of the mob's age.
                    if (mob.f_19797_ < nextScan) return false;
                    nextScan = mob.f_19797_ + 20;
                    // Picks the nearest valid entity by squared distance; a wandering cultivator
                    // also needs canUseCombatTarget to accept it.
                    target = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(40D),
                            candidate -> valid(candidate)
                                    && (!(mob instanceof WanderingCultivatorEntity npc) || npc.canUseCombatTarget(candidate)))
                            .stream().min(Comparator.comparingDouble(mob::m_20280_)).orElse(null);
                    return target != null;
                }

                @Override public boolean m_8045_() { return valid(target); }

                @Override public void m_8056_() { mob.m_6710_(target); }

                @Override public void m_8037_() { mob.m_6710_(target); }

                @Override
                public void m_8041_() {
                    // Clears the mob's target only if it is still this goal's own, so another
                    // goal's choice is left intact.
                    if (mob.m_5448_() == target)
                        mob.m_6710_(null);
                    target = null;
                }
            });
        }
    }
}
