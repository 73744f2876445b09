package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraft.core.BlockPos;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.BuddhaFireLotusFlashPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * The Buddha fire lotus bursts in stages: each pending burst waits for its tick and then goes
 * off at its point, setting everything within its radius alight and, when its caster is known,
 * burning them with the lotus's fire. Pending bursts can be dropped for an area, so one that was
 * scheduled before a place was reset never reaches it afterwards.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class BuddhaFireLotusExplosionHandler {
    private BuddhaFireLotusExplosionHandler() {}

    private record Burst(ResourceKey<Level> dimension, Vec3 center, float radius, float damage,
                         @Nullable UUID owner, long dueTick) {}

    private static final List<Burst> PENDING = new ArrayList<>();

    public static synchronized void schedule(ServerLevel level, Vec3 center, float radius, float damage,
                                             @Nullable LivingEntity owner, int delayTicks) {
        PENDING.add(new Burst(level.m_46472_(), center, radius, damage, owner == null ? null : owner.m_20148_(),
                level.m_46467_() + Math.max(0, delayTicks)));
    }

    /** Drops every pending burst within radius of center in this level; returns how many. */
    public static synchronized int clearRuntimeInArea(ServerLevel level, Vec3 center, double radius) {
        int before = PENDING.size() + CRATER_JOBS.size();
        PENDING.removeIf(b -> b.dimension().equals(level.m_46472_()) && b.center().m_82557_(center) <= radius * radius);
        CRATER_JOBS.removeIf(j -> j.dimension.equals(level.m_46472_()) && j.center.m_82557_(center) <= radius * radius);
        return before - PENDING.size() - CRATER_JOBS.size();
    }

    public static synchronized int pendingCount() {
        return PENDING.size();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        List<Burst> due = new ArrayList<>();
        synchronized (BuddhaFireLotusExplosionHandler.class) {
            PENDING.removeIf(b -> {
                boolean ready = b.dimension().equals(level.m_46472_()) && b.dueTick() <= level.m_46467_();
                if (ready) due.add(b);
                return ready;
            });
        }
        for (Burst b : due) burst(level, b);
    }

    private static void burst(ServerLevel level, Burst b) {
        Entity ownerEntity = b.owner() == null ? null : level.m_8791_(b.owner());
        LivingEntity owner = ownerEntity instanceof LivingEntity living ? living : null;
        AABB area = new AABB(b.center(), b.center()).m_82400_(b.radius());
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (target == owner || target.m_20182_().m_82557_(b.center()) > (double) b.radius() * b.radius()) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) continue;
            target.m_20254_(5);
            if (owner != null && SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                target.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.fireDirectSpell(owner),
                        Spell.BUDDHA_FIRE_LOTUS), b.damage());
            }
        }
        level.m_8767_(ParticleTypes.f_123777_, b.center().f_82479_, b.center().f_82480_, b.center().f_82481_, 30,
                b.radius() * 0.4D, b.radius() * 0.4D, b.radius() * 0.4D, 0.05D);
        sendFlash(level, b.center());
    }

    /** Blocks around a lotus flash within which clients see it. */
    static final double FLASH_RANGE = 64.0D;

    /** The lotus flashes (its bloom or a staged burst): the clients near the point show it. */
    public static void sendFlash(ServerLevel level, Vec3 at) {
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, FLASH_RANGE, level.m_46472_())),
                new BuddhaFireLotusFlashPacket(at.f_82479_, at.f_82480_, at.f_82481_));
    }

    /** Ticks the water-root meridian seal of the lotus keeps a body's meridians frozen. */
    static final int WATER_ROOT_SEAL_TICKS = 100;

    /**
     * The lotus of a water-root caster seals the meridians of a body it burns; a body under an
     * unbinding ward is refused. True when the seal took.
     */
    public static boolean applyWaterRootMeridianSeal(LivingEntity target) {
        if (target == null || !target.m_6084_() || SpiritUnbindingHandler.isWarded(target)) return false;
        return target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get(), WATER_ROOT_SEAL_TICKS));
    }

    // ---------------------------------------------------------------------------------------
    // The lotus's explosion and its crater
    // ---------------------------------------------------------------------------------------

    /** The crater reaches this many times the blast radius to the sides (its depth is the radius). */
    static final float CRATER_WIDTH_FACTOR = 1.5F;
    /** Craters with at most this many cells are carved at once; bigger ones go in budgeted slices. */
    static final long CRATER_SYNC_CELL_LIMIT = 32_768L;
    /** Cells one crater slice inspects. */
    static final int CRATER_SLICE_CELLS = 32_768;

    /**
     * The lotus goes off at {@code center}: every living thing within {@code radius} that the
     * owner may harm (not an ally, not one its own dome shelters) takes the damage, falling off to
     * half at the edge, and catches fire; the ground is carved into a crater (see
     * {@link #carveCoreCrater}). A small crater is carved at once, a big one over later ticks in
     * budgeted slices. The charge and the caster's spirit roots (a bit per element) ride along
     * for the effects that read them. Returns how many were struck.
     */
    public static int explode(ServerLevel level, Entity source, @Nullable LivingEntity owner, Vec3 center, float damage,
                              float radius, int charge, int spiritRoots, boolean fromTalisman, boolean keepTerrain) {
        int struck = 0;
        AABB area = new AABB(center, center).m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            double distanceSq = target.m_20182_().m_82557_(center);
            if (target == owner || target == source || distanceSq > (double) radius * radius) continue;
            if (owner != null && com.teldavo.cultivation.entity.summon.SummonOwnerRules.isFriendlyTo(owner, target)) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) continue;
            if (owner != null && !SectCombatHandler.canApplyOffensiveEffect(owner, target)) continue;
            float falloff = (float) (1.0D - 0.5D * Math.sqrt(distanceSq) / radius);
            if (owner != null) {
                target.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.fireDirectSpell(owner),
                        Spell.BUDDHA_FIRE_LOTUS), damage * falloff);
            }
            target.m_20254_(5);
            struck++;
        }
        if (!keepTerrain) {
            float horizontal = radius * CRATER_WIDTH_FACTOR;
            if (craterCellCount(horizontal, radius) <= CRATER_SYNC_CELL_LIMIT) {
                carveCoreCrater(level, center, horizontal, radius, owner, true);
            } else {
                synchronized (BuddhaFireLotusExplosionHandler.class) {
                    CRATER_JOBS.add(new CraterJob(level.m_46472_(), center, horizontal, radius,
                            owner == null ? null : owner.m_20148_()));
                }
            }
        }
        level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_, center.f_82481_, 30,
                radius * 0.4D, radius * 0.4D, radius * 0.4D, 0.05D);
        return struck;
    }

    public static int explode(ServerLevel level, Entity source, @Nullable LivingEntity owner, Vec3 center, float damage,
                              float radius, int charge, int spiritRoots, boolean fromTalisman) {
        return explode(level, source, owner, center, damage, radius, charge, spiritRoots, fromTalisman, false);
    }

    /** One crater still being carved: the cursor runs through the crater's bounding box. */
    private static final class CraterJob {
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final float horizontal;
        final float vertical;
        @Nullable final UUID owner;
        long cursor;

        CraterJob(ResourceKey<Level> dimension, Vec3 center, float horizontal, float vertical, @Nullable UUID owner) {
            this.dimension = dimension;
            this.center = center;
            this.horizontal = horizontal;
            this.vertical = vertical;
            this.owner = owner;
        }

        long cells() {
            return craterCellCount(horizontal, vertical);
        }
    }

    private static final List<CraterJob> CRATER_JOBS = new ArrayList<>();
    private static long craterSlices;
    private static long maxCraterSliceCpuNanos;
    private static long maxLevelTickNanos;

    private static long craterCellCount(float horizontal, float vertical) {
        long h = (long) Math.ceil(horizontal);
        long v = (long) Math.ceil(vertical);
        return (2L * h + 1L) * (2L * h + 1L) * (2L * v + 1L);
    }

    /**
     * Carves the cells from {@code start} on (at most {@code budget} of them) of the crater's box:
     * a cell inside the ellipsoid (the horizontal radius to the sides, the vertical one up and
     * down) that holds a block becomes air, through the spell terrain rules (the caster's terrain
     * switch, spawn protection, barriers). A cell whose neighbourhood reaches an unloaded chunk is
     * left, so carving never loads terrain. Returns how many cells changed.
     */
    private static int carveRange(ServerLevel level, Vec3 center, float horizontal, float vertical,
                                  @Nullable Entity actor, long start, long budget) {
        int h = (int) Math.ceil(horizontal);
        int v = (int) Math.ceil(vertical);
        long width = 2L * h + 1L;
        long total = craterCellCount(horizontal, vertical);
        BlockPos middle = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        int changed = 0;
        for (long index = start; index < Math.min(total, start + budget); index++) {
            int dx = (int) (index % width) - h;
            int dz = (int) ((index / width) % width) - h;
            int dy = (int) (index / (width * width)) - v;
            double shape = (dx * dx + dz * dz) / ((double) horizontal * horizontal) + (dy * dy) / ((double) vertical * vertical);
            if (shape > 1.0D) continue;
            BlockPos pos = middle.m_7918_(dx, dy, dz);
            if (!craterNeighbourhoodLoaded(level, pos) || level.m_8055_(pos).m_60795_()
                    || com.teldavo.cultivation.util.SpellTerrainDestructionHelper.isPhysicalBarrier(level.m_8055_(pos))) continue;
            if (com.teldavo.cultivation.util.SpellTerrainDestructionHelper.setBlock(level, pos,
                    net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2, actor)) {
                changed++;
            }
        }
        return changed;
    }

    private static boolean craterNeighbourhoodLoaded(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!level.m_46805_(pos.m_7918_(dx, 0, dz))) return false;
        }
        return true;
    }

    /**
     * Carves the whole crater now, either in one go or slice by slice. Returns [changed cells,
     * slices, longest slice wall time ns, longest slice CPU time ns].
     */
    static long[] carveCoreCrater(ServerLevel level, Vec3 center, float horizontal, float vertical,
                                  @Nullable Entity actor, boolean singleTick) {
        java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        long total = craterCellCount(horizontal, vertical);
        long budget = singleTick ? total : CRATER_SLICE_CELLS;
        long changed = 0L, slices = 0L, maxWall = 0L, maxCpu = 0L;
        for (long start = 0L; start < total; start += budget) {
            long wall = System.nanoTime();
            long cpu = threads.getCurrentThreadCpuTime();
            changed += carveRange(level, center, horizontal, vertical, actor, start, budget);
            maxWall = Math.max(maxWall, System.nanoTime() - wall);
            maxCpu = Math.max(maxCpu, threads.getCurrentThreadCpuTime() - cpu);
            slices++;
        }
        return new long[] {changed, slices, maxWall, maxCpu};
    }

    public static long[] carveCoreCraterForGameTest(ServerLevel level, Vec3 center, float horizontal, float vertical,
                                                    @Nullable Entity actor, boolean singleTick) {
        return carveCoreCrater(level, center, horizontal, vertical, actor, singleTick);
    }

    /** One slice of each pending crater in this level, at the end of its tick. */
    @SubscribeEvent
    public static void onLevelTickCraters(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        List<CraterJob> jobs;
        synchronized (BuddhaFireLotusExplosionHandler.class) {
            if (CRATER_JOBS.isEmpty()) return;
            jobs = new ArrayList<>(CRATER_JOBS);
        }
        java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        long tickStart = System.nanoTime();
        for (CraterJob job : jobs) {
            if (!job.dimension.equals(level.m_46472_())) continue;
            Entity owner = job.owner == null ? null : level.m_8791_(job.owner);
            long cpu = threads.getCurrentThreadCpuTime();
            carveRange(level, job.center, job.horizontal, job.vertical, owner, job.cursor, CRATER_SLICE_CELLS);
            job.cursor += CRATER_SLICE_CELLS;
            synchronized (BuddhaFireLotusExplosionHandler.class) {
                craterSlices++;
                maxCraterSliceCpuNanos = Math.max(maxCraterSliceCpuNanos, threads.getCurrentThreadCpuTime() - cpu);
                if (job.cursor >= job.cells()) CRATER_JOBS.remove(job);
            }
        }
        synchronized (BuddhaFireLotusExplosionHandler.class) {
            maxLevelTickNanos = Math.max(maxLevelTickNanos, System.nanoTime() - tickStart);
        }
    }

    /** Crater jobs still pending within radius of center in this level. */
    public static synchronized int pendingCraterJobsForGameTest(ServerLevel level, Vec3 center, double radius) {
        int pending = 0;
        for (CraterJob job : CRATER_JOBS) {
            if (job.dimension.equals(level.m_46472_()) && job.center.m_82557_(center) <= radius * radius) pending++;
        }
        return pending;
    }

    /** [slices run, longest slice CPU ns] since the last call; resets both. */
    public static synchronized long[] takeCraterSliceStatsForGameTest() {
        long[] stats = {craterSlices, maxCraterSliceCpuNanos};
        craterSlices = 0L;
        maxCraterSliceCpuNanos = 0L;
        return stats;
    }

    /** The longest time crater slices took in one level tick since the last call; resets it. */
    public static synchronized long takeMaxLevelTickNanosForGameTest() {
        long nanos = maxLevelTickNanos;
        maxLevelTickNanos = 0L;
        return nanos;
    }
}
