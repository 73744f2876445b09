/*
 * Computes, on the client, where each of a surging wave projectile's four wave bodies is drawn for
 * a frame and whether the camera may see each one. resolveFrame turns the entity's state into one
 * unified age. For waves 1 to 3 it then replays travel, and in the impact state also the approach
 * toward the entity position, in small ground-following substeps through advanceTerrain. A replay
 * stops at the first wall reported by the center probe or by one of the edge probes. Whole-tick
 * travel prefixes are memoized per entity and wave for the current game time. The first collision
 * each wave reports is latched per entity, so later frames keep that contact. Both maps are weakly
 * keyed by the entity and guarded by synchronizing on the map itself. The camera checks hide a
 * wave from its first-person owner until its presentation age reaches the reveal age.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.SurgingWaveGrounding;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side presentation resolver for terrestrial surging waves.
 *
 * <p>The resolver replays the travel of each wave over the terrain and clips it against the first
 * visual solid surface it meets.</p>
 */
public final class SurgingWaveVisualResolver {
    /**
     * Longest horizontal move per grounding probe; advanceTerrain splits a 2.0-block move into
     * ceil(2.0 / 0.66) = 4 substeps of 0.5.
     */
    private static final double MAX_HORIZONTAL_SUBSTEP = 0.66D;
    /** Local wave age a wave must reach before the first-person owner is shown it. */
    private static final float LOCAL_FIRST_PERSON_REVEAL_AGE = 4.0F;
    /**
     * Tolerance added to ages before comparing them, so an age equal to a contact or reveal age up
     * to float rounding counts as having reached it.
     */
    private static final float AGE_EPSILON = 1.0E-4F;
    /**
     * First collision reported for each wave of an entity, indexed by wave number 0 to 3; weak
     * keys let an entry go once the entity is no longer referenced elsewhere.
     */
    private static final Map<SurgingWaveProjectileEntity, Collision[]> COLLISION_LATCHES = new WeakHashMap<>();
    /**
     * Last whole-tick travel prefix for each wave, reused only while game time, whole age, anchor
     * and direction all match.
     */
    private static final Map<SurgingWaveProjectileEntity, TravelOutputMemo[]> TRAVEL_OUTPUT_CACHE =
            new WeakHashMap<>();

    /**
     * Cache entry whose key fields are compared one by one in integerTravelOutput.
     */
    private record TravelOutputMemo(
            long gameTime,
            int wholeAge,
            Vec3 anchor,
            Vec3 direction,
            ReplayResult output
    ) {
    }

    private SurgingWaveVisualResolver() {
    }

    /**
     * Wall hit: unifiedAge is the interpolated age at contact, contact lies on the wall face at
     * the carrier's height, and normal points against the travel direction.
     */
    public record Collision(float unifiedAge, Vec3 contact, Vec3 normal) {
    }

    public record Frame(float stateAge, float unifiedAge, Vec3 entityPosition, WaveSample[] waves) {
        public WaveSample wave(int index) {
            // The index is clamped into the array, so an out-of-range wave number reads the first
            // or last wave instead of throwing.
            return this.waves[Mth.m_14045_(index, 0, this.waves.length - 1)];
        }

        /** Vertical offset of each wave's carrier relative to the entity position. */
        public float[] groundOffsets() {
            float[] offsets = new float[this.waves.length];
            for (int index = 0; index < this.waves.length; index++) {
                // Carrier height minus the grounding carrier height, made relative to the entity,
                // plus a fixed 0.018.
                offsets[index] = (float) (this.waves[index].carrier().f_82480_ - SurgingWaveGrounding.CARRIER_HEIGHT
                        - this.entityPosition.f_82480_ + 0.018D);
            }
            return offsets;
        }

        /** Distance of each wave from the entity position along the launch direction. */
        public float[] localZs() {
            float[] localZs = new float[this.waves.length];
            for (int index = 0; index < this.waves.length; index++) {
                localZs[index] = this.waves[index].localZ();
            }
            return localZs;
        }
    }

    /**
     * born is false while the wave's local age is still negative; a collision, when present, may
     * lie ahead of the frame's age.
     */
    public record WaveSample(Vec3 carrier, float localZ, boolean born, @Nullable Collision collision) {
        public boolean collided(float unifiedAge) {
            // Counts as collided once the queried age reaches the contact age, within the epsilon.
            return this.collision != null && unifiedAge + AGE_EPSILON >= this.collision.unifiedAge();
        }

        public boolean bodyVisible(float unifiedAge) {
            return this.born && !this.collided(unifiedAge);
        }
    }

    private record ReplayResult(Vec3 carrier, boolean born, @Nullable Collision collision) {
    }

    private record AdvanceResult(Vec3 carrier, @Nullable Collision collision) {
    }

    /** Resolves every wave for this frame, latching the first collision found for each wave. */
    public static Frame resolveFrame(SurgingWaveProjectileEntity entity, float rawStateAge, Vec3 entityPosition) {
        // Negative raw ages are treated as zero.
        float stateAge = Math.max(0.0F, rawStateAge);
        float unifiedAge = unifiedAge(entity, stateAge);
        Vec3 forward = horizontalDirection(entity.launchDirection());
        // Index 0 is the entity's own body, pinned to the entity position with no terrain replay.
        WaveSample[] waves = new WaveSample[4];
        waves[0] = new WaveSample(entityPosition, 0.0F, true, null);
        for (int wave = 1; wave < waves.length; wave++) {
            Collision latched = collisionLatch(entity, wave);
            // A latched contact the frame has already reached wins over any replay and freezes the
            // wave at the contact point.
            if (latched != null && unifiedAge + AGE_EPSILON >= latched.unifiedAge()) {
                // localZ is the signed distance from the entity to the carrier along the
                // horizontal launch direction, taken as the offset projected onto forward.
                float localZ = (float) latched.contact().m_82546_(entityPosition).m_82526_(forward);
                waves[wave] = new WaveSample(latched.contact(), localZ, true, latched);
                continue;
            }
            // Dissipating waves replay travel at a fixed age of 52, the same constant unifiedAge
            // adds for this state.
            ReplayResult replay = switch (entity.state()) {
                case TRAVEL -> replayTravel(entity, wave, stateAge);
                case IMPACT -> replayImpact(entity, wave, stateAge, entityPosition);
                case DISSIPATE -> replayTravel(entity, wave, 52.0F);
            };
            Collision collision = replay.collision();
            if (collision != null) {
                // If a collision was latched earlier, the earlier one is kept and replaces this
                // candidate.
                collision = latchCollision(entity, wave, collision);
            }
            // The carrier snaps to the contact only once the frame's age reaches the contact age;
            // before that the replayed position is used.
            Vec3 carrier = collision != null && unifiedAge + AGE_EPSILON >= collision.unifiedAge()
                    ? collision.contact() : replay.carrier();
            float localZ = (float) carrier.m_82546_(entityPosition).m_82526_(forward);
            waves[wave] = new WaveSample(carrier, localZ, replay.born(), collision);
        }
        return new Frame(stateAge, unifiedAge, entityPosition, waves);
    }

    /**
     * A wave is shown while it is born and has not collided. For the local first-person owner it must
     * additionally have reached the reveal age.
     */
    public static boolean visibleForCamera(SurgingWaveProjectileEntity entity, int wave, Frame frame) {
        WaveSample sample = frame.wave(wave);
        return sample.bodyVisible(frame.unifiedAge()) && cameraPresentationVisible(entity, wave, frame);
    }

    /** Whether the viewpoint may see this wave, ignoring collisions. */
    public static boolean cameraPresentationVisible(SurgingWaveProjectileEntity entity, int wave, Frame frame) {
        // The reveal delay applies only to the owner viewing in first person; for any other view
        // the wave is shown whenever it is present.
        if (!isLocalFirstPersonOwner(entity)) {
            return true;
        }
        // In travel the presentation age is the wave's local age, so a wave at local age 3.5 stays
        // hidden from its owner until it reaches 4.
        return presentationAge(entity, wave, frame.stateAge()) + AGE_EPSILON >= LOCAL_FIRST_PERSON_REVEAL_AGE;
    }

    /**
     * Whether a terrain impact is visible for the camera, judged by the wave's presentation age at the
     * moment of the collision.
     */
    public static boolean terrainImpactVisibleForCamera(
            SurgingWaveProjectileEntity entity, int wave, Collision collision) {
        if (!isLocalFirstPersonOwner(entity)) {
            return true;
        }
        // During impact, a contact after the captured travel age uses the wave's local age at
        // capture (floored at zero) plus the time since capture. For example, local age 2 at
        // capture and a contact 3 ticks later gives 5, which passes the reveal age. Otherwise the
        // local age at the contact's unified age is used.
        float capturedTravelAge = entity.travelTicksAtImpact();
        float presentationAge = entity.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                && collision.unifiedAge() > capturedTravelAge
                ? Math.max(0.0F, SurgingWaveVfxTimeline.localAge(capturedTravelAge, wave))
                + collision.unifiedAge() - capturedTravelAge
                : SurgingWaveVfxTimeline.localAge(collision.unifiedAge(), wave);
        return presentationAge + AGE_EPSILON >= LOCAL_FIRST_PERSON_REVEAL_AGE;
    }

    private static float presentationAge(SurgingWaveProjectileEntity entity, int wave, float stateAge) {
        return switch (entity.state()) {
            case TRAVEL -> SurgingWaveVfxTimeline.localAge(stateAge, wave);
            // Impact continues from the wave's local age at capture, floored at zero, and adds the
            // time spent in impact.
            case IMPACT -> Math.max(0.0F,
                    SurgingWaveVfxTimeline.localAge(entity.travelTicksAtImpact(), wave)) + stateAge;
            // Dissipating waves always pass the reveal check.
            case DISSIPATE -> LOCAL_FIRST_PERSON_REVEAL_AGE;
        };
    }

    public static boolean isLocalFirstPersonOwner(SurgingWaveProjectileEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // True only when a local player exists, owns the projectile, is the camera entity, and the
        // camera is in first person.
        return minecraft.f_91074_ != null
                && entity.m_19749_() == minecraft.f_91074_
                && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
    }

    private static ReplayResult replayTravel(
            SurgingWaveProjectileEntity entity, int wave, float travelAge) {
        // Local age is derived from the travel age and the wave index; a negative value means the
        // wave is not yet born, so it is returned at the launch anchor with no collision.
        float localAge = SurgingWaveVfxTimeline.localAge(travelAge, wave);
        Vec3 origin = entity.visualLaunchAnchor();
        if (localAge < 0.0F) {
            return new ReplayResult(origin, false, null);
        }
        // Example: local age 3.4 takes three whole ticks from the memo, then one partial advance
        // covering the remaining 0.4.
        int wholeAge = Mth.m_14143_(localAge);
        ReplayResult whole = integerTravelOutput(entity, wave, wholeAge);
        // Keep a collision found in the whole-tick prefix; otherwise continue to the fractional age.
        if (whole.collision() != null) {
            return whole;
        }
        float fraction = localAge - wholeAge;
        // No partial step is taken when the fraction is within the epsilon of zero.
        if (fraction <= AGE_EPSILON) {
            return whole;
        }
        Vec3 forward = horizontalDirection(entity.launchDirection());
        // Horizontal perpendicular of forward; for example, forward (0,0,1) gives (-1,0,0). It
        // offsets the edge probes.
        Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The target is the launch anchor moved forward by the travel distance at the fractional
        // local age. The advance runs from the whole-tick carrier, with contact ages spanning
        // birth tick plus whole age to birth tick plus local age.
        Vec3 desired = origin.m_82549_(forward.m_82490_(SurgingWaveVfxTimeline.waveTravelDistance(localAge, wave)));
        AdvanceResult advanced = advanceTerrain(entity, whole.carrier(), desired, forward, lateral,
                SurgingWaveVfxTimeline.width(wave), SurgingWaveVfxTimeline.birthTick(wave) + wholeAge,
                SurgingWaveVfxTimeline.birthTick(wave) + localAge);
        return new ReplayResult(advanced.carrier(), true, advanced.collision());
    }

    /**
     * Returns the whole-tick travel prefix, memoized per wave for the current game time, anchor and
     * direction.
     */
    private static ReplayResult integerTravelOutput(
            SurgingWaveProjectileEntity entity, int wave, int wholeAge) {
        // Game time is the tick counter, so every frame within one tick reuses the same prefix
        // instead of replaying from the anchor.
        long gameTime = entity.m_9236_().m_46467_();
        Vec3 anchor = entity.visualLaunchAnchor();
        Vec3 direction = horizontalDirection(entity.launchDirection());
        // The lookup and the store lock the map separately; the replay between them runs without
        // the lock.
        synchronized (TRAVEL_OUTPUT_CACHE) {
            TravelOutputMemo[] memos = TRAVEL_OUTPUT_CACHE.get(entity);
            TravelOutputMemo memo = memos == null ? null : memos[wave];
            if (memo != null
                    && memo.gameTime() == gameTime
                    && memo.wholeAge() == wholeAge
                    && memo.anchor().equals(anchor)
                    && memo.direction().equals(direction)) {
                return memo.output();
            }
        }
        // The replay uses the anchor and direction read above, the same values stored as the memo
        // key.
        ReplayResult output = replayWholeTravelPrefix(entity, wave, wholeAge, anchor, direction);
        synchronized (TRAVEL_OUTPUT_CACHE) {
            TravelOutputMemo[] memos = TRAVEL_OUTPUT_CACHE.computeIfAbsent(
                    entity, ignored -> new TravelOutputMemo[4]);
            memos[wave] = new TravelOutputMemo(gameTime, wholeAge, anchor, direction, output);
        }
        return output;
    }

    private static ReplayResult replayWholeTravelPrefix(
            SurgingWaveProjectileEntity entity,
            int wave,
            int wholeAge,
            Vec3 origin,
            Vec3 forward) {
        Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 current = origin;
        // Advances one tick at a time toward the anchor plus the travel distance at the next age;
        // contact ages run from birth tick plus cursor age to birth tick plus next age.
        for (int cursorAge = 0; cursorAge < wholeAge; cursorAge++) {
            int nextAge = cursorAge + 1;
            Vec3 desired = origin.m_82549_(forward.m_82490_(SurgingWaveVfxTimeline.waveTravelDistance(nextAge, wave)));
            AdvanceResult advanced = advanceTerrain(entity, current, desired, forward, lateral,
                    SurgingWaveVfxTimeline.width(wave), SurgingWaveVfxTimeline.birthTick(wave) + cursorAge,
                    SurgingWaveVfxTimeline.birthTick(wave) + nextAge);
            // The first wall ends the prefix; later ticks are not replayed.
            if (advanced.collision() != null) {
                return new ReplayResult(advanced.carrier(), true, advanced.collision());
            }
            current = advanced.carrier();
        }
        return new ReplayResult(current, true, null);
    }

    private static ReplayResult replayImpact(
            SurgingWaveProjectileEntity entity, int wave, float stateAge, Vec3 entityPosition) {
        float travelAge = entity.travelTicksAtImpact();
        // Impact first replays travel up to the captured travel age; a wave that already hit a
        // wall stays at that wall.
        ReplayResult travel = replayTravel(entity, wave, travelAge);
        if (travel.collision() != null) {
            return travel;
        }
        float delay = entity.impactWaveDelayTicks(wave);
        // Without a positive delay the wave holds where travel left it.
        if (delay <= 0.0F) {
            return new ReplayResult(travel.carrier(), true, null);
        }
        Vec3 forward = horizontalDirection(entity.launchDirection());
        Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Approach targets are measured from the entity position. The first advance aligns the
        // carrier with the approach-age-0 target, using the travel age as both start and end age,
        // so a wall found here is stamped with that age.
        float initialLocalZ = SurgingWaveVfxTimeline.impactApproachLocalZ(travelAge, 0.0F, wave, delay);
        Vec3 initialDesired = entityPosition.m_82549_(forward.m_82490_(initialLocalZ));
        AdvanceResult aligned = advanceTerrain(entity, travel.carrier(), initialDesired, forward, lateral,
                SurgingWaveVfxTimeline.width(wave), travelAge, travelAge);
        if (aligned.collision() != null) {
            return new ReplayResult(aligned.carrier(), true, aligned.collision());
        }
        Vec3 current = aligned.carrier();
        // Steps of at most one tick up to the state age capped at the delay. For example, state
        // age 2.5 with delay 4 steps 0 to 1, 1 to 2, then 2 to 2.5. The epsilon in the loop test
        // skips a final sliver step.
        float probeAge = Math.min(Math.max(0.0F, stateAge), delay);
        for (float cursorAge = 0.0F; cursorAge + AGE_EPSILON < probeAge;) {
            float nextAge = Math.min(probeAge, cursorAge + 1.0F);
            float localZ = SurgingWaveVfxTimeline.impactApproachLocalZ(travelAge, nextAge, wave, delay);
            Vec3 desired = entityPosition.m_82549_(forward.m_82490_(localZ));
            AdvanceResult advanced = advanceTerrain(entity, current, desired, forward, lateral,
                    SurgingWaveVfxTimeline.width(wave), travelAge + cursorAge, travelAge + nextAge);
            if (advanced.collision() != null) {
                return new ReplayResult(advanced.carrier(), true, advanced.collision());
            }
            current = advanced.carrier();
            cursorAge = nextAge;
        }
        return new ReplayResult(current, true, null);
    }

    private static AdvanceResult advanceTerrain(SurgingWaveProjectileEntity entity,
            Vec3 start, Vec3 desired, Vec3 forward, Vec3 lateral, float width,
            float unifiedStartAge, float unifiedEndAge) {
        // The substep count is ceil(distance / 0.66) with a minimum of 1, so a zero-length move
        // still probes the ground once.
        double horizontalDistance = Math.hypot(desired.f_82479_ - start.f_82479_, desired.f_82481_ - start.f_82481_);
        int steps = Math.max(1, Mth.m_14165_(horizontalDistance / MAX_HORIZONTAL_SUBSTEP));
        // Limits how far the carrier may sink during one call, to two blocks below the start.
        double minimumCarrierY = start.f_82480_ - 2.0D;
        Vec3 current = start;
        for (int step = 1; step <= steps; step++) {
            double distribution = step / (double) steps;
            // Each target keeps the current height; the grounding step decides the new height.
            Vec3 target = new Vec3(Mth.m_14139_(distribution, start.f_82479_, desired.f_82479_), current.f_82480_,
                    Mth.m_14139_(distribution, start.f_82481_, desired.f_82481_));
            // Copy of current for the pass-through predicate, because current is reassigned and
            // the lambda needs an effectively final value.
            Vec3 authorizationOrigin = current;
            SurgingWaveGrounding.GroundingResult center = SurgingWaveGrounding.resolveStep(
                    entity.m_9236_(), current, target, entity,
                    pos -> isAuthorizedPassThroughBarrier(entity, pos, authorizationOrigin));
            // Edge probes run only when the center probe is not already blocked.
            SurgingWaveGrounding.GroundingResult blocked = center.blockedByWall()
                    ? center : visualEdgeWall(entity, current, target, lateral, width);
            if (blocked != null && blocked.blockedByWall() && blocked.wallBlock() != null) {
                // Contact age is interpolated by substep fraction. With 4 substeps across ages 10
                // to 11, a wall at substep 2 gives 10.5.
                float contactAge = Mth.m_14179_((float) distribution, unifiedStartAge, unifiedEndAge);
                Collision collision = new Collision(
                        contactAge,
                        wallFaceContact(blocked.wallBlock(), forward, current.f_82480_),
                        forward.m_82490_(-1.0D));
                // The carrier stays at the last unblocked position, while the contact point lies
                // on the wall face.
                return new AdvanceResult(current, collision);
            }
            Vec3 resolved = center.carrierPosition();
            if (resolved.f_82480_ < minimumCarrierY) {
                resolved = new Vec3(resolved.f_82479_, minimumCarrierY, resolved.f_82481_);
            }
            current = resolved;
        }
        return new AdvanceResult(current, null);
    }

    @Nullable
    private static SurgingWaveGrounding.GroundingResult visualEdgeWall(SurgingWaveProjectileEntity entity,
            Vec3 current, Vec3 target, Vec3 lateral, float width) {
        // Probes sit at 0.42 of the width on each side of the center line, so width 2 gives
        // offsets of 0.84. The negative side is tried first, and the first blocked result is
        // returned.
        double edge = width * 0.42D;
        for (double side : new double[] {-edge, edge}) {
            Vec3 offset = lateral.m_82490_(side);
            SurgingWaveGrounding.GroundingResult result = SurgingWaveGrounding.resolveStep(
                    entity.m_9236_(), current.m_82549_(offset), target.m_82549_(offset), entity,
                    pos -> isAuthorizedPassThroughBarrier(entity, pos, current));
            if (result.blockedByWall()) {
                return result;
            }
        }
        return null;
    }

    private static Collision latchCollision(SurgingWaveProjectileEntity entity, int wave, Collision candidate) {
        synchronized (COLLISION_LATCHES) {
            // Only the first candidate per wave is stored; later candidates are ignored and the
            // stored one is returned.
            Collision[] latches = COLLISION_LATCHES.computeIfAbsent(entity, ignored -> new Collision[4]);
            if (latches[wave] == null) {
                latches[wave] = candidate;
            }
            return latches[wave];
        }
    }

    @Nullable
    private static Collision collisionLatch(SurgingWaveProjectileEntity entity, int wave) {
        synchronized (COLLISION_LATCHES) {
            Collision[] latches = COLLISION_LATCHES.get(entity);
            return latches == null ? null : latches[wave];
        }
    }

    private static float unifiedAge(SurgingWaveProjectileEntity entity, float stateAge) {
        // Puts ages on one scale. Travel counts from launch, impact continues from the captured
        // travel ticks (30 + 2.5 = 32.5), and dissipate starts at a fixed 52.
        return switch (entity.state()) {
            case TRAVEL -> stateAge;
            case IMPACT -> entity.travelTicksAtImpact() + stateAge;
            case DISSIPATE -> 52.0F + stateAge;
        };
    }

    private static boolean isAuthorizedPassThroughBarrier(
            SurgingWaveProjectileEntity entity, BlockPos pos, Vec3 sweepOrigin) {
        // Passes if either the personal shield handler or the dome handler lets this projectile
        // through.
        if (PersonalSpiritShieldHandler.projectileMayPassPersonalShield(entity.m_9236_(), pos, entity)
                || SectProtectionDomeHandler.projectileMayPassBarrierOutwardFrom(
                entity.m_9236_(), pos, entity, sweepOrigin)) {
            return true;
        }
        Entity owner = entity.m_19749_();
        // The fallbacks below need an owner and a client-side level.
        if (owner == null || !entity.m_9236_().f_46443_) {
            return false;
        }
        // A personal shield barrier block passes when the owner's status is active and the block
        // center is within 6.5 blocks of the owner (squared distance 42.25).
        if (entity.m_9236_().m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                && PersonalSpiritShieldStatusClient.hasActiveStatus(owner.m_19879_())
                && Vec3.m_82512_(pos).m_82557_(owner.m_20182_()) <= 42.25D) {
            return true;
        }
        // The dome fallback needs the sweep origin to be inside a dome whose core the owner holds
        // a token for.
        BlockPos originCore = ClientDomeRegistry.domeContaining(
                sweepOrigin.f_82479_, sweepOrigin.f_82480_, sweepOrigin.f_82481_);
        if (originCore == null
                || !SectTokenItem.entityHasTokenForCore(owner, entity.m_9236_(), originCore)) {
            return false;
        }
        BlockPos barrierCore = ClientDomeRegistry.domeContaining(pos.m_123341_() + 0.5D,
                pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        // From inside a dome the owner holds a token for, pass only that dome's barrier, or a block
        // outside any resolved dome that lies near a shell.
        return originCore.equals(barrierCore)
                || barrierCore == null && ClientDomeRegistry.isNearShell(pos, 0.90D);
    }

    private static Vec3 wallFaceContact(BlockPos blockPos, Vec3 direction, double y) {
        // Starts at the block center, then moves only along the axis the direction leans on most,
        // onto the face entered first.
        double x = blockPos.m_123341_() + 0.5D;
        double z = blockPos.m_123343_() + 0.5D;
        // Example: direction (0.8, 0, 0.6) into a block at x 10 gives x 10, the lower-x face, with
        // z at the block center; ties go to the x axis.
        if (Math.abs(direction.f_82479_) >= Math.abs(direction.f_82481_)) {
            x = direction.f_82479_ >= 0.0D ? blockPos.m_123341_() : blockPos.m_123341_() + 1.0D;
        } else {
            z = direction.f_82481_ >= 0.0D ? blockPos.m_123343_() : blockPos.m_123343_() + 1.0D;
        }
        return new Vec3(x, y, z);
    }

    private static Vec3 horizontalDirection(Vec3 rawDirection) {
        Vec3 horizontal = new Vec3(rawDirection.f_82479_, 0.0D, rawDirection.f_82481_);
        // A direction with no horizontal part (squared length under 1e-8, such as straight up)
        // falls back to +Z rather than normalizing a zero vector.
        return horizontal.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
    }
}
