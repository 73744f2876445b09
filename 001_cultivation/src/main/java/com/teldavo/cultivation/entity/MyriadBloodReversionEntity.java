/*
 * Defines a domain entity whose hooks each forward to Blood03DomainHandler: controller sightings,
 * active-tick work with the current age, and expiry cleanup with reason EXPIRED. The entity itself
 * only supplies fixed timing: no natural expiry, a wrapping active age and a 30-tick outro.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.Blood03DomainHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 万象归一 Domain. Core mode rules remain in Blood03DomainHandler.
 */
public final class MyriadBloodReversionEntity extends AbstractBloodDomainEntity {
    /**
     * Evaluates to about 21.33 (16 × 4 / 3).
     */
    public static final double RADIUS = 16D * 4D / 3D;
    public static final int MAX_ACTIVE_TICKS = Integer.MAX_VALUE;
    public static final int ACTIVE_AGE_WRAP_TICKS = 16_000_000;
    public static final int ACTIVE_AGE_RESTART_TICKS = 10_240;
    public static final int OUTRO_TICKS = 30;

    public MyriadBloodReversionEntity(EntityType<? extends MyriadBloodReversionEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected void controllerSeen(ServerLevel level) {
        Blood03DomainHandler.onMyriadControllerSeen(level, this);
    }

    @Override protected boolean runActiveTick(ServerLevel level, int age) {
        return Blood03DomainHandler.onMyriadActiveTick(level, this, age);
    }

    @Override protected void finishExpired() {
        Blood03DomainHandler.finishMyriad(this, AbstractBloodDomainEntity.ReleaseReason.EXPIRED);
    }

    @Override protected int maxActiveTicks() { return MAX_ACTIVE_TICKS; }
    @Override protected boolean expiresNaturally() { return false; }
    /**
     * Counts up by one until the age reaches ACTIVE_AGE_WRAP_TICKS, then jumps to 10,241 instead
     * of zero, so the int never overflows: 15,999,999 → 16,000,000 → 10,241 → 10,242.
     */
    @Override protected int nextActiveAge(int age) {
        return age >= ACTIVE_AGE_WRAP_TICKS ? ACTIVE_AGE_RESTART_TICKS + 1 : age + 1;
    }
    @Override protected int outroTicks() { return OUTRO_TICKS; }
}
