/*
 * Resolves the hits of Hantian moves and carves terrain over several server ticks. strike traces a
 * short ray, damages up to three targets along it and, on a block hit, queues a small crater job;
 * radial damages an area at once and queues a crater; wave only queues a travelling job whose
 * damage and digging happen step by step. All jobs share the static JOBS queue, capped at 32
 * entries. tick drains up to four jobs per server tick, runs one slice through breakSlice and
 * re-queues the job with the next step until its sweep is done.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.network.HantianStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HantianImpact {
    /**
     * One pending slice of work. level is the level at enqueue time, so a job is dropped once its
     * caster is elsewhere. depth is the number of block layers per column, and step counts slices
     * already done: the wave's travel or the crater's current x column.
     */
    private record Job(LivingEntity player, ServerLevel level, long cast, HantianAction action, Vec3 center,
                       Vec3 direction, double radius, int depth, boolean wave, int step) {}

    /**
     * Shared by every caster on the server; a job that is missing from it simply stops.
     */
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();

    private HantianImpact() {
    }

    static void strike(LivingEntity player, HantianCombat.State state) {
        Vec3 eye = player.m_146892_();
        Vec3 direction = player.m_20154_().m_82541_();
        double reach = state.action == HantianAction.KICK ? 3.3 : 2.8;
        Vec3 end = eye.m_82549_(direction.m_82490_(reach));
        // Nothing happens unless HantianGrip.loaded accepts the box around the ray, which is 3.3
        // long for KICK and 2.8 otherwise.
        if (!HantianGrip.loaded(player, new AABB(eye, end).m_82400_(0.4))) {
            return;
        }
        BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 stop = wall.m_6662_() == HitResult.Type.MISS ? end : wall.m_82450_();
        // Candidates pass HantianRules.canHit and have a box, inflated by 0.35, that passes
        // m_82390_ at eye or has an m_82371_ point between eye and stop, so the ray is cut short
        // at the first colliding block.
        List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, stop).m_82400_(0.4), e -> HantianRules.canHit(player, e)
                        && (e.m_20191_().m_82400_(0.35).m_82390_(eye)
                        || e.m_20191_().m_82400_(0.35).m_82371_(eye, stop).isPresent()));
        // Ascending by m_82557_ from eye to each box's m_82371_ point; boxes passing m_82390_ are
        // keyed 0 and come first.
        targets.sort(Comparator.comparingDouble(e -> e.m_20191_().m_82400_(0.35).m_82390_(eye)
                ? 0.0 : e.m_20191_().m_82400_(0.35).m_82371_(eye, stop).orElse(stop).m_82557_(eye)));
        Vec3 impact = stop;
        int hit = 0;
        // Targets failing m_142582_ are skipped without using a slot. The fourth counted target
        // ends the loop, so at most three get a damage attempt, landed or not.
        for (LivingEntity target : targets) {
            if (!player.m_142582_(target)) {
                continue;
            }
            if (hit++ >= 3) {
                break;
            }
            // Only accepted damage moves impact and pushes the target: 1.6 horizontal for KICK,
            // 0.65 otherwise, and 0.25 vertical in both cases.
            if (target.m_6469_(HantianRules.source(player, state.action),
                    HantianRules.damage(player, state.action))) {
                impact = target.m_20191_().m_82399_();
                knock(target, direction, state.action == HantianAction.KICK ? 1.6 : 0.65, 0.25);
            }
        }
        HantianCombat.event(player, state, 1, impact, 0);
        // A block hit queues a two-layer crater of radius 0.45 times HantianRules.radius, centred
        // 0.02 along direction past the hit location.
        if (wall.m_6662_() == HitResult.Type.BLOCK) {
            enqueue(new Job(player, (ServerLevel) player.m_9236_(), state.cast, state.action,
                    wall.m_82450_().m_82549_(direction.m_82490_(0.02)), direction,
                    HantianRules.radius(player) * 0.45, 2, false, 0));
        }
    }

    static void radial(LivingEntity player, HantianCombat.State state, Vec3 center, double radius, boolean deep) {
        hurtArea(player, state.action, center, radius);
        HantianCombat.effect(player, state, 1, center, 0, radius);
        // The crater matches the area radius; deep makes it three layers instead of one.
        enqueue(new Job(player, (ServerLevel) player.m_9236_(), state.cast, state.action, center,
                state.direction, radius, deep ? 3 : 1, false, 0));
    }

    static void wave(LivingEntity player, HantianCombat.State state) {
        Vec3 origin = player.m_20182_();
        double radius = HantianRules.radius(player);
        HantianCombat.effect(player, state, 1, origin, 0, radius);
        // Steps 0 to 9 follow, ten in all, each dealing its own damage in tick.
        enqueue(new Job(player, (ServerLevel) player.m_9236_(), state.cast, state.action, origin,
                state.direction, radius, 2, true, 0));
    }

    private static void enqueue(Job job) {
        // When 32 jobs are queued the new one is dropped, and this also ends a job trying to
        // re-queue its next step.
        if (JOBS.size() < 32) {
            JOBS.add(job);
        }
    }

    /**
     * At most 32 entities are hit, because the 33rd qualifying one breaks the loop. Entities
     * qualify only when their m_165924_ distance is within radius and they pass m_142582_.
     */
    private static void hurtArea(LivingEntity player, HantianAction action, Vec3 center, double radius) {
        int limit = 32;
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(radius, 4.0, radius), e -> HantianRules.canHit(player, e))) {
            double distance = entity.m_20182_().m_82546_(center).m_165924_();
            if (distance > radius || !player.m_142582_(entity)) {
                continue;
            }
            if (--limit < 0) {
                break;
            }
            // Damage fades linearly to 65% at the edge: with radius 4 and distance 2, 1 - 0.35 * 2
            // / 4 = 0.825.
            double falloff = 1.0 - 0.35 * distance / radius;
            if (entity.m_6469_(HantianRules.source(player, action), HantianRules.damage(player, action) * (float) falloff)) {
                knock(entity, entity.m_20182_().m_82546_(center).m_82542_(1, 0, 1).m_82541_(), 1.2, 0.65);
            }
        }
    }

    private static void knock(LivingEntity target, Vec3 direction, double horizontal, double vertical) {
        if (HantianLastStand.active(target)) {
            return;
        }
        // The f_22278_ value is clamped to [0, 1] and inverted: 0.4 keeps 60% of the push, and 1.0
        // or more cancels it. Targets in an active last stand are never pushed.
        double scaled = 1.0 - Math.max(0.0, Math.min(1.0, target.m_21133_(Attributes.f_22278_)));
        target.m_20256_(target.m_20184_().m_82549_(direction.m_82490_(horizontal * scaled)).m_82520_(0.0, vertical * scaled, 0.0));
        target.f_19864_ = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The count is fixed before the loop, so jobs re-queued during it wait for the next tick.
        // With 32 queued, each job advances once every eight ticks.
        int limit = Math.min(4, JOBS.size());
        for (int index = 0; index < limit; index++) {
            Job job = JOBS.remove();
            LivingEntity player = job.player;
            // A dead, removed, moved or ineligible caster drops the job for good.
            if (!player.m_6084_() || player.m_213877_() || player.m_9236_() != job.level
                    || !HantianRules.eligible(player)) {
                continue;
            }
            if (job.wave) {
                // Step s sits (s + 1) * 1.4 along direction, with radius 1.5 + 0.35 * s capped at
                // the job radius. Step 0 is 1.4 out at radius 1.5; step 9 is 14 out at up to 4.65.
                Vec3 center = job.center.m_82549_(job.direction.m_82490_((job.step + 1) * 1.4));
                double radius = Math.min(job.radius, 1.5 + job.step * 0.35);
                hurtArea(player, job.action, center, radius);
                breakSlice(job, center, radius, 0);
                if (job.step < 9) {
                    enqueue(new Job(player, job.level, job.cast, job.action, job.center,
                            job.direction, job.radius, job.depth, true, job.step + 1));
                }
            } else {
                // A crater sweeps one column per step: radius 2.3 gives ceil 3, so 7 steps over
                // columns -3 to 3.
                int maximum = (int) Math.ceil(job.radius) * 2 + 1;
                breakSlice(job, job.center, job.radius, job.step);
                if (job.step < maximum - 1) {
                    enqueue(new Job(player, job.level, job.cast, job.action, job.center,
                            job.direction, job.radius, job.depth, false, job.step + 1));
                }
            }
        }
    }

    /**
     * Visits each z in [-ceil(radius), ceil(radius)] times each depth layer and stops after 64
     * visits, skipped ones included. Non-player casters also need the mob griefing event.
     */
    private static void breakSlice(Job job, Vec3 center, double radius, int step) {
        LivingEntity player = job.player;
        ServerLevel level = (ServerLevel) player.m_9236_();
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, player)
                || !(player instanceof ServerPlayer) && !ForgeEventFactory.getMobGriefingEvent(level, player)) {
            return;
        }
        int limit = (int) Math.ceil(radius);
        int budget = 64;
        int displayed = 0;
        int axisX = job.wave ? 0 : step - limit;
        for (int z = -limit; z <= limit; z++) {
            for (int depth = 0; depth < job.depth; depth++) {
                if (--budget < 0) {
                    return;
                }
                double distance = Math.hypot(axisX, z);
                double angle = Math.atan2(z, axisX);
                // The outline is jagged with five lobes, at 0.87 to 0.97 of radius, and job.cast
                // shifts their phase. SKY craters keep their centre column.
                if (distance > radius * (0.87 + 0.1 * Math.sin(angle * 5 + job.cast))
                        || !job.wave && distance < 0.5 && job.action == HantianAction.SKY) {
                    continue;
                }
                Vec3 horizontal = job.wave ? new Vec3(job.direction.f_82481_, 0.0, -job.direction.f_82479_)
                        .m_82490_(z) : new Vec3(axisX, 0.0, z);
                BlockPos pos;
                // PUNCH and KICK dig into the struck face on side and up axes taken from
                // direction, with depth advancing along direction. (0, 0, 1) replaces (0, 1, 0) as
                // the reference when the f_82480_ component exceeds 0.95 in magnitude.
                if (job.action == HantianAction.PUNCH || job.action == HantianAction.KICK) {
                    Vec3 side = job.direction.m_82537_(Math.abs(job.direction.f_82480_) > 0.95
                            ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0)).m_82541_();
                    Vec3 up = side.m_82537_(job.direction).m_82541_();
                    horizontal = side.m_82490_(axisX).m_82549_(up.m_82490_(z))
                            .m_82549_(job.direction.m_82490_(depth));
                    pos = BlockPos.m_274446_(center.m_82549_(horizontal));
                    // Blocks overlapping the caster's box, inflated by 0.1, are kept.
                    if (new AABB(pos).m_82381_(player.m_20191_().m_82400_(0.1))) {
                        continue;
                    }
                } else {
                    // Other actions dig each layer 1 + depth through m_6625_ from the centre
                    // block.
                    pos = BlockPos.m_274446_(center.m_82549_(horizontal)).m_6625_(1 + depth);
                }
                if (!SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos)
                        || player instanceof ServerPlayer serverPlayer && !level.m_7966_(serverPlayer, pos)) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                if (!state.m_60819_().m_76178_() || !state.canEntityDestroy(level, pos, player)) {
                    continue;
                }
                if (player instanceof ServerPlayer breaker) {
                    // A cancelled Forge BreakEvent keeps the block for players; other casters need
                    // SectTerritoryProtection.allowsBuild instead.
                    if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, breaker))) {
                        continue;
                    }
                } else if (!SectTerritoryProtection.allowsBuild(level, pos, player)) {
                    continue;
                }
                // displayed advances only after a successful destroy, so at most six debris
                // packets go out per call. Their velocity is horizontal times 0.08 plus 0.35 and
                // 0.2 times a draw from level.f_46441_.
                if (SpellTerrainDestructionHelper.destroyBlock(level, pos, false, player) && displayed++ < 6) {
                    Vec3 velocity = horizontal.m_82490_(0.08).m_82520_(0.0, 0.35 + level.f_46441_.m_188500_() * 0.2, 0.0);
                    ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                            new HantianStatePacket(player.m_19879_(), player.m_20148_(), job.cast,
                                    job.action.ordinal(), 3, 0, velocity, Vec3.m_82512_(pos), radius,
                                    Block.m_49956_(state)));
                }
            }
        }
    }

    /**
     * Drops every pending job; later ticks find nothing to run.
     */
    public static void clear() {
        JOBS.clear();
    }
}
