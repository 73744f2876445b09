/*
 * Runs one siege campaign on each call, moving it from assembly through numbered raider waves to a
 * final assault while timing shield breaches and checking for conquest. tick is the entry point
 * and hands off to assemble or waves according to campaign.phase. Chunk tickets are leased under
 * "camp:" and "front:" keys tied to the battle id. Units are recorded in data.units through
 * register, and remaining counts the live raiders in them to decide when a wave is over. Campaign
 * timers (age, waveAge, breachTicks) each advance by 10 per call.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DemonHatredHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * 攻城战推进：集结、分波出兵、破阵计时与总攻。
 */
public final class DemonSiegeBattle {
    public static final int MAX_WAVES = 10;
    public static final int ORDINARY_WAVES = 5;
    public static final int WAVE_TIMEOUT = 2400;
    public static final int ORDINARY_BREACH_TIMEOUT = 3600;
    public static final int BETWEEN_WAVES = 100;
    public static final int TROOPS_PER_STEP = 2;
    private static final int ASSEMBLY_TIMEOUT = 2400;

    private DemonSiegeBattle() {}

    public static void tick(MinecraftServer server, DemonSiegeData data, DemonSiegeData.Campaign campaign) {
        var target = DemonSiegeTarget.load(campaign.target);
        if (target == null) return;
        var level = DemonSiegeController.level(server, target.dimension());
        // With no loaded level or no nearby player, only the front lease is dropped and nothing
        // advances. The camp lease stays held.
        if (level == null || !hasAudience(level, target)) {
            DemonSiegeTickets.release(server, "front:" + campaign.battleId);
            return;
        }
        var committedLeader = data.leaders.get(campaign.leaderId);
        // A recorded dead leader ends the campaign before any timer moves.
        if (committedLeader != null && committedLeader.dead) {
            DemonSiegeController.commanderDied(server, campaign.leaderId);
            return;
        }
        campaign.age += 10;
        data.m_77762_();
        // Census and defense run in every phase, including assembly.
        DemonSiegeCensus.tick(level, campaign, target);
        DemonSiegeDefense.mobilize(level, campaign, target);
        if (campaign.phase == DemonSiegeData.Phase.ASSEMBLING) {
            assemble(level, data, campaign, target);
            return;
        }
        DemonSiegeTickets.request(level, new net.minecraft.world.level.ChunkPos(campaign.camp), "camp:" + campaign.battleId);
        followFront(level, data, campaign, target);
        DemonSiegeBreach.update(level, campaign, target);
        // breachTicks measures one continuous shielded stretch, because losing the shield resets
        // it to 0. Only ordinary campaigns fail this way: at 10 per call, 360 shielded calls reach
        // 3600. Max campaigns never time out here.
        if (DemonSiegeBreach.hasActiveShield(level, campaign)) {
            if (!campaign.max) {
                campaign.breachTicks += 10;
                if (campaign.breachTicks >= ORDINARY_BREACH_TIMEOUT) {
                    DemonSiegeController.breachFailed(server, campaign);
                    return;
                }
            }
        } else campaign.breachTicks = 0;
        // The conquest check comes after the breach timeout, so a breach failure on the same call
        // wins.
        if (DemonSiegeCensus.conquered(server, campaign)) {
            DemonSiegeController.conquered(server, campaign);
            return;
        }
        if (campaign.phase == DemonSiegeData.Phase.WAVES) waves(level, data, campaign, target);
    }

    /**
     * Keeps a 3x3 block of ticking chunks under the "front:" lease around the most advanced unit.
     * Raiders count in every phase, and other roles count only in FINAL_ASSAULT. The chosen unit
     * is the one nearest its census anchor, or the target center when the census has none. The
     * front point lies up to 16 blocks from that unit toward its anchor. For example, a unit 40
     * blocks away gets a point 16 blocks along the line, while one 10 blocks away gets the anchor
     * itself.
     */
    private static void followFront(
        ServerLevel level, DemonSiegeData data, DemonSiegeData.Campaign campaign, DemonSiegeTarget target
    ) {
        net.minecraft.world.phys.Vec3 front = null;
        double bestDistance = Double.MAX_VALUE;
        for (var unit : data.units.values()) {
            if (unit.retreat || !unit.battleId.equals(campaign.battleId)
                || !unit.dimension.equals(target.dimension())) continue;
            if (unit.role != DemonSiegeData.Role.RAIDER
                && campaign.phase != DemonSiegeData.Phase.FINAL_ASSAULT) continue;
            var position = net.minecraft.world.phys.Vec3.m_82539_(unit.position);
            var anchor = DemonSiegeCensus.closestPosition(level.m_7654_(), campaign, position);
            if (anchor == null) anchor = net.minecraft.world.phys.Vec3.m_82539_(target.center());
            double distance = position.m_82557_(anchor);
            if (distance < bestDistance) {
                bestDistance = distance;
                var toward = anchor.m_82546_(position);
                front = position.m_82549_(toward.m_82553_() > 16.0 ? toward.m_82541_().m_82490_(16.0) : toward);
            }
        }
        String lease = "front:" + campaign.battleId;
        // With no qualifying unit, the lease is released so no front chunks stay loaded.
        if (front == null) DemonSiegeTickets.release(level.m_7654_(), lease);
        else DemonSiegeTickets.requestTicking3x3(
            level, new net.minecraft.world.level.ChunkPos(net.minecraft.core.BlockPos.m_274446_(front)), lease
        );
    }

    /**
     * Only horizontal distance matters, so height is ignored. A target radius of 40 gives a
     * 200-block circle, compared against 200² = 40000.
     */
    public static boolean hasAudience(ServerLevel level, DemonSiegeTarget target) {
        double radius = target.radius() + 160.0;
        for (var player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_()
                && horizontalSquared(player.m_20182_(), net.minecraft.world.phys.Vec3.m_82512_(target.center())) <= radius * radius) return true;
        }
        return false;
    }

    private static void assemble(
        ServerLevel level, DemonSiegeData data, DemonSiegeData.Campaign campaign, DemonSiegeTarget target
    ) {
        // Assembly gives up once age passes 2400. Ordinary campaigns are then dropped from
        // data.campaigns, while max campaigns stay as WAITING with a retry time 200 ahead. Both
        // leases and the census state are cleared either way.
        if (campaign.age > ASSEMBLY_TIMEOUT) {
            campaign.phase = DemonSiegeData.Phase.WAITING;
            campaign.nextAttempt = level.m_7654_().m_129783_().m_46467_() + 200L;
            if (!campaign.max) data.campaigns.remove(campaign.leaderId);
            DemonSiegeTickets.release(level.m_7654_(), "camp:" + campaign.battleId);
            DemonSiegeTickets.release(level.m_7654_(), "front:" + campaign.battleId);
            DemonSiegeCensus.forget(campaign);
            data.m_77762_();
            return;
        }
        var commander = DemonSiegeLocator.find(level.m_7654_(), campaign.leaderId);
        // An unlocated commander is woken and looked for again on the next call.
        if (commander == null) {
            DemonSiegeLocator.wake(level.m_7654_(), campaign.leaderId);
            return;
        }
        var camp = new net.minecraft.world.level.ChunkPos(campaign.camp);
        // The camp chunk must be ticketed and its 3x3 area ready before the commander is moved
        // there.
        if (!DemonSiegeTickets.request(level, camp, "camp:" + campaign.battleId)
            || !DemonSiegeTickets.ready3x3(level, camp)) return;
        var safeCamp = MengPoTravelHandler.safeSurface(
            level, commander, net.minecraft.world.phys.Vec3.m_82539_(campaign.camp));
        if (safeCamp == null) return;
        commander = DemonSiegeLocator.move(
            commander, level, net.minecraft.core.BlockPos.m_274446_(safeCamp));
        if (commander == null) return;
        // The camp becomes the commander's actual landing position, which later tickets and troop
        // formations build on.
        campaign.camp = commander.m_20183_();
        register(data, campaign, commander, DemonSiegeData.Role.COMMANDER);
        campaign.phase = DemonSiegeData.Phase.WAVES;
        // Starting at -100 delays the first wave by 10 calls before waves can call startWave.
        campaign.waveAge = -BETWEEN_WAVES;
        if (!campaign.max) {
            // For ordinary campaigns, grudges tied to this leader are cleared and each player's
            // hatred state is refreshed.
            data.grudges.entrySet().removeIf(entry -> entry.getValue().leaderId.equals(campaign.leaderId));
            for (var player : level.m_7654_().m_6846_().m_11314_()) {
                DemonHatredHandler.refresh(player);
            }
        }
        data.m_77762_();
        DemonSiegeHud.announceStart(level.m_7654_(), campaign, target);
    }

    private static void waves(
        ServerLevel level, DemonSiegeData data, DemonSiegeData.Campaign campaign, DemonSiegeTarget target
    ) {
        if (!DemonSiegeTickets.ready3x3(level, new net.minecraft.world.level.ChunkPos(campaign.camp))) return;
        // At most one guard is placed per call. A failed spawn leaves guardsSpawned unchanged, so
        // the same slot is retried.
        if (campaign.guardsSpawned < campaign.guardQuota) {
            var spawn = troopPosition(campaign, target, true, campaign.guardsSpawned, level.m_46467_());
            var guard = DemonSiegeArmy.spawn(level, campaign, spawn, true);
            if (guard != null) {
                register(data, campaign, guard, DemonSiegeData.Role.GUARD);
                campaign.guardsSpawned++;
                data.m_77762_();
            }
        }
        // The quota never drops below what the wave has already spawned, so spawnedInWave can
        // never end up above waveQuota.
        if (campaign.wave > 0) campaign.waveQuota = Math.max(
            campaign.spawnedInWave, waveSize(campaign.max, campaign.wave));
        campaign.waveAge += 10;
        if (campaign.wave == 0 && campaign.waveAge >= 0) startWave(level, campaign);
        // During the inter-wave delay (waveAge < 0) nothing else is spawned.
        if (campaign.wave == 0 || campaign.waveAge < 0) return;
        if (campaign.spawnedInWave < campaign.waveQuota) {
            for (int step = 0; step < TROOPS_PER_STEP && campaign.spawnedInWave < campaign.waveQuota; step++) {
                var spawn = troopPosition(campaign, target, false, campaign.spawnedInWave, level.m_46467_());
                var raider = DemonSiegeArmy.spawn(level, campaign, spawn, false);
                // A failed spawn stops this call's batch, and the rest of the quota is retried
                // next call.
                if (raider == null) break;
                register(data, campaign, raider, DemonSiegeData.Role.RAIDER);
                campaign.spawnedInWave++;
                data.m_77762_();
            }
            if (campaign.spawnedInWave < campaign.waveQuota) return;
        }
        // The next wave waits until no raider from any wave is still alive and not retreating.
        if (remaining(data, campaign, -1) > 0) return;
        int max = campaign.max ? MAX_WAVES : ORDINARY_WAVES;
        if (campaign.wave >= max) {
            campaign.phase = DemonSiegeData.Phase.FINAL_ASSAULT;
            DemonSiegeHud.announceAssault(level.m_7654_(), campaign, target);
        } else {
            startWave(level, campaign);
            // Overrides startWave's waveAge of 0 so the 100-unit delay comes before the new wave's
            // first spawn.
            campaign.waveAge = -BETWEEN_WAVES;
        }
        data.m_77762_();
    }

    /**
     * The wave number increases right away, so units registered from now on carry the new wave.
     */
    private static void startWave(ServerLevel level, DemonSiegeData.Campaign campaign) {
        campaign.wave++;
        campaign.waveAge = 0;
        campaign.spawnedInWave = 0;
        campaign.waveQuota = waveSize(campaign.max, campaign.wave);
    }

    /**
     * 每波兵力：普通攻城首波三人、逐波加一；
     * 全力攻城由五人逐波递增至十五人。
     */
    public static int waveSize(boolean max, int wave) {
        // Waves past the last are clamped to the last size. Ordinary waves 1..5 give 3..7. Max
        // waves use rounding: wave 5 gives offset 4, so 5 + round(4.44) = 9, and wave 10 gives 5 +
        // 10 = 15.
        int total = max ? MAX_WAVES : ORDINARY_WAVES;
        int offset = Math.max(0, Math.min(total - 1, wave - 1));
        if (!max) return 3 + offset;
        return 5 + Math.round((float) offset * 10.0f / 9.0f);
    }

    /**
     * A negative wave counts raiders from every wave.
     */
    public static long remaining(DemonSiegeData data, DemonSiegeData.Campaign campaign, int wave) {
        return data.units.values().stream().filter(unit -> unit.battleId.equals(campaign.battleId)
            && unit.role == DemonSiegeData.Role.RAIDER && !unit.retreat
            && (wave < 0 || unit.wave == wave)).count();
    }

    /**
     * Records the NPC under its entity id, so re-registering the same entity replaces the old
     * entry. The unit is tagged with the campaign's current wave, its dimension key and its
     * position.
     */
    public static void register(
        DemonSiegeData data, DemonSiegeData.Campaign campaign,
        WanderingCultivatorEntity npc, DemonSiegeData.Role role
    ) {
        var unit = new DemonSiegeData.Unit(
            npc.m_20148_(), campaign.leaderId, campaign.battleId,
            role, npc.m_9236_().m_46472_().m_135782_().toString(), npc.m_20183_());
        unit.wave = campaign.wave;
        data.units.put(unit.id, unit);
        DemonSiegeAlliance.stamp(npc, unit);
        data.m_77762_();
    }

    /**
     * Formations are built on the horizontal direction from camp to target (forward) and its
     * perpendicular (side). Guards stand 2 blocks behind the camp, alternating sides and widening
     * each pair: index 0 at +3, 1 at -3, 2 at +4, 3 at -4. Raiders stand 5 to 8 blocks ahead,
     * cycling by index % 4, with a sideways stagger of -4..4 that shifts with the tick. For
     * example, index 3 at tick 100 gives floorMod(13, 5) - 2 = 1, which puts it 8 ahead and 2 to
     * the side.
     */
    private static net.minecraft.core.BlockPos troopPosition(
        DemonSiegeData.Campaign campaign, DemonSiegeTarget target,
        boolean guard, int index, long tick
    ) {
        var forward = net.minecraft.world.phys.Vec3.m_82512_(target.center())
            .m_82546_(net.minecraft.world.phys.Vec3.m_82512_(campaign.camp))
            .m_82542_(1.0, 0.0, 1.0).m_82541_();
        var side = new net.minecraft.world.phys.Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        int stagger = Math.floorMod(tick / 10L + index, 5) - 2;
        var offset = guard
            ? side.m_82490_((index % 2 == 0 ? 1 : -1) * (3 + index / 2)).m_82546_(forward.m_82490_(2.0))
            : forward.m_82490_(5 + (index % 4)).m_82549_(side.m_82490_(stagger * 2.0));
        return net.minecraft.core.BlockPos.m_274446_(
            net.minecraft.world.phys.Vec3.m_82539_(campaign.camp).m_82549_(offset));
    }

    private static double horizontalSquared(net.minecraft.world.phys.Vec3 first, net.minecraft.world.phys.Vec3 second) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return dx * dx + dz * dz;
    }
}
