/*
 * Drives the blood domain controller variant with a 64-block radius and hands each lifecycle hook
 * the base class calls (controller seen, active tick, release tick, expiry, structure broken) to
 * Blood03DomainHandler. It also fixes the timing of the closing finale wave and keeps the latest
 * pulse-timing snapshot that the handler can record.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.Blood03DomainHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Blood 03 domain controller. */
public final class SeaOfOverwhelmingBloodEntity extends AbstractBloodDomainEntity {
    public static final double RADIUS = 64.0D;
    public static final float MAX_STRUCTURE_HEALTH = 100_000.0F;
    public static final int MAX_BLEEDING_LEVEL = 255;
    public static final int MAX_ACTIVE_TICKS = 5_100;
    public static final int FINALE_TICKS = 60;
    /**
     * The finale covers the last 60 active ticks, from 5100 − 60 = 5040 to the end.
     */
    public static final int FINALE_START_AGE = MAX_ACTIVE_TICKS - 60;
    public static final int OUTRO_TICKS = 80;
    public static final double FINALE_WAVE_HEIGHT = 64.0D;

    /**
     * Replaced rather than changed on each recordPulseProfile call, and starts as an all-zero
     * profile.
     */
    private FormationPulseProfile lastPulseProfile = FormationPulseProfile.EMPTY;

    public SeaOfOverwhelmingBloodEntity(EntityType<? extends SeaOfOverwhelmingBloodEntity> type, Level level) {
        super(type, level);
    }

    /** Diagnostic snapshot of the last formation pulse. */
    public record FormationPulseProfile(
            int activeAge,
            int targetCount,
            int deterministicWorkUnits,
            long elapsedNanos) {
        private static final FormationPulseProfile EMPTY = new FormationPulseProfile(0, 0, 0, 0L);
    }

    /**
     * Negative target counts and durations are stored as 0, and the work-unit count is the targets
     * plus one, so recordPulseProfile(age, -3, -5) stores 0 targets, 1 unit and 0 nanos.
     */
    public void recordPulseProfile(int activeAge, int targetCount, long elapsedNanos) {
        int safeTargets = Math.max(0, targetCount);
        this.lastPulseProfile = new FormationPulseProfile(
                activeAge,
                safeTargets,
                1 + safeTargets,
                Math.max(0L, elapsedNanos));
    }

    public FormationPulseProfile lastPulseProfile() {
        return this.lastPulseProfile;
    }

    /** Finale wave radius, growing linearly from 0 to RADIUS over the finale ticks. */
    public double finalWaveRadius(int activeAge) {
        if (activeAge <= FINALE_START_AGE) {
            return 0.0D;
        }
        // Example: at age 5070 the progress is (5070 − 5040) / 60 = 0.5, giving a radius of 32.
        // Past age 5100 the progress is held at 1, so the radius stays at 64.
        double progress = (activeAge - FINALE_START_AGE) / (double) FINALE_TICKS;
        return RADIUS * Math.max(0.0D, Math.min(1.0D, progress));
    }

    @Override
    protected void controllerSeen(ServerLevel level) {
        Blood03DomainHandler.onSeaControllerSeen(level, this);
    }

    @Override
    protected boolean runActiveTick(ServerLevel level, int nextActiveAge) {
        return Blood03DomainHandler.onSeaActiveTick(level, this, nextActiveAge);
    }

    @Override
    protected void finishExpired() {
        Blood03DomainHandler.finishSea(this, ReleaseReason.EXPIRED);
    }

    @Override
    protected int maxActiveTicks() {
        return MAX_ACTIVE_TICKS;
    }

    @Override
    protected int outroTicks() {
        // A cancelled domain winds down in 20 ticks, and every other release reason uses the
        // 80-tick outro.
        return this.releaseReason() == ReleaseReason.CANCELLED ? 20 : OUTRO_TICKS;
    }

    @Override
    protected void onReleaseTick(ServerLevel level, int nextReleaseAge) {
        Blood03DomainHandler.onSeaReleaseTick(level, this, nextReleaseAge);
    }

    @Override
    protected float maxStructureHealth() {
        return MAX_STRUCTURE_HEALTH;
    }

    @Override
    protected void onStructureBroken() {
        Blood03DomainHandler.finishSea(this, ReleaseReason.BROKEN);
    }

}
