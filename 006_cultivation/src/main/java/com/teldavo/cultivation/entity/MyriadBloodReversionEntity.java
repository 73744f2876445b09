package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Blood domain that never expires on its own and keeps its active age bounded by wrapping it.
 */
public final class MyriadBloodReversionEntity extends AbstractBloodDomainEntity implements SpellOriginCarrier {
    /**
     * About 21.33 blocks.
     */
    public static final double RADIUS = 64.0 / 3.0;
    /** Effectively unlimited; the domain does not expire on its own. */
    public static final int MAX_ACTIVE_TICKS = Integer.MAX_VALUE;
    /** Active age at which the age counter wraps back. */
    public static final int ACTIVE_AGE_WRAP_TICKS = 16_000_000;
    /** Active age the counter resumes just after when it wraps. */
    public static final int ACTIVE_AGE_RESTART_TICKS = 10_240;
    public static final int OUTRO_TICKS = 30;

    @Override
    public Spell originatingSpell() {
        return Spell.MYRIAD_BLOOD_REVERSION;
    }

    public MyriadBloodReversionEntity(EntityType<? extends MyriadBloodReversionEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void controllerSeen(ServerLevel level) {
        Blood03DomainHandler.onMyriadControllerSeen(level, this);
    }
    @Override
    protected boolean runActiveTick(ServerLevel level, int age) {
        return Blood03DomainHandler.onMyriadActiveTick(level, this, age);
    }
    @Override
    protected void finishExpired() {
        Blood03DomainHandler.finishMyriad(this, ReleaseReason.EXPIRED);
    }
    @Override
    protected int maxActiveTicks() {
        return MAX_ACTIVE_TICKS;
    }
    @Override
    protected boolean expiresNaturally() {
        return false;
    }
    /** Wraps to just past the restart tick instead of counting up without bound. */
    @Override
    protected int nextActiveAge(int currentAge) {
        // At 16,000,000, the next age is 10,241. The counter never nears int overflow and never
        // returns to the early ages below the restart tick.
        return currentAge >= ACTIVE_AGE_WRAP_TICKS ? ACTIVE_AGE_RESTART_TICKS + 1 : currentAge + 1;
    }
    @Override
    protected int outroTicks() {
        return OUTRO_TICKS;
    }
}
