/*
 * Simulates on the server, tick by tick, the 108 blades of a natal sword's myriad flight. tick
 * refreshes up to 32 hostile candidates on a staggered schedule, steps each blade inside its
 * 44-tick flight window, then packs the live blades' offsets from the cast and passes them to
 * syncMyriadFlight. step follows NatalMyriadPath for the first 5 ticks of a blade's age, then may
 * lock a target and steer toward it. A blade stops on failed position checks, on contact, on a
 * sect barrier, or when its move is cut short. Per-blade position, velocity and target live in the
 * State that the cast owns.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sword.NatalMyriadPath;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.NatalSwordImpactPacket;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NatalMyriadFlight {
    private NatalMyriadFlight() {}

    /**
     * Arrays indexed 0 to 107. A null entry means the blade has no recorded position, has never
     * steered, or has no target.
     */
    public static final class State {
        public final Vec3[] positions = new Vec3[108];
        final Vec3[] velocity = new Vec3[108];
        final UUID[] targets = new UUID[108];
        /**
         * Replaced in tick and shared by all blades when they pick a target.
         */
        List<LivingEntity> candidates = List.of();
    }

    public static void tick(ServerLevel level, LivingEntity owner, NatalSwordEntity cast,
                            int time, float damage) {
        if (time == 32) {
            level.m_5594_(null, cast.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 0.9f, 1.35f);
        }
        State state = cast.myriadFlight();
        // Staggered by m_19879_ mod 5, so casts scan on different ticks; an id of 12 refreshes
        // when time % 5 is 2. Results are hostile entities sorted ascending by m_20280_ to the
        // cast and capped at 32.
        if (time % 5 == Math.floorMod(cast.m_19879_(), 5)) {
            state.candidates = level.m_6443_(LivingEntity.class, cast.m_20191_().m_82400_(96.0),
                            entity -> NatalSwordSortieHandler.isHostileTarget(level, owner, entity))
                    .stream().sorted(Comparator.comparingDouble(entity -> entity.m_20280_(cast)))
                    .limit(32).toList();
        }
        // The condition is re-read before each blade, because step can end the cast or the owner
        // mid-loop.
        for (int i = 0; i < 108 && !cast.m_213877_() && !cast.isReturning()
                && owner.m_6084_(); i++) {
            // A blade steps on ticks after launch up to launch + 44 inclusive; with launch 10 that
            // is time 11 through 54.
            if (cast.isMyriadStopped(i) || time <= NatalMyriadPath.launch(i)
                    || time > NatalMyriadPath.launch(i) + 44.0) {
                continue;
            }
            step(level, owner, cast, i, time, damage);
        }

        // Per live blade: index, then its offset from the cast in 1/4096 blocks.
        ArrayList<Integer> values = new ArrayList<>();
        // Blades that have never stepped have a null position and are skipped.
        for (int i = 0; i < 108; i++) {
            if (cast.isMyriadStopped(i) || state.positions[i] == null
                    || time > NatalMyriadPath.launch(i) + 44.0) {
                continue;
            }
            Vec3 position = state.positions[i].m_82546_(cast.m_20182_());
            values.add(i);
            // Offsets become fixed-point ints: 1.5 blocks is sent as 6144.
            values.add((int) Math.round(position.f_82479_ * 4096.0));
            values.add((int) Math.round(position.f_82480_ * 4096.0));
            values.add((int) Math.round(position.f_82481_ * 4096.0));
        }
        CompoundTag frame = new CompoundTag();
        frame.m_128405_("Tick", time);
        frame.m_128408_("P", values);
        cast.syncMyriadFlight(frame);
    }

    private static void step(ServerLevel level, LivingEntity owner, NatalSwordEntity cast,
                             int index, int time, float damage) {
        Vec3 axis = cast.myriadAxis();
        State state = cast.myriadFlight();
        // On its first step a blade starts from the path point one tick earlier.
        Vec3 from = state.positions[index] == null
                ? cast.m_20182_().m_82549_(NatalMyriadPath.point(axis, index, time - 1))
                : state.positions[index];
        Vec3 proposed = cast.m_20182_().m_82549_(NatalMyriadPath.point(axis, index, time));
        double age = time - NatalMyriadPath.launch(index);
        // For the first 5 ticks of age the blade follows the path exactly. Homing is only
        // considered after that.
        if (age > 5.0) {
            LivingEntity target = state.targets[index] == null ? null
                    : level.m_8791_(state.targets[index]) instanceof LivingEntity living ? living : null;
            // A stored target is dropped if it no longer resolves to a LivingEntity, is no longer
            // hostile, or is beyond 96 blocks (compared squared, 9216).
            if (target == null || !NatalSwordSortieHandler.isHostileTarget(level, owner, target)
                    || target.m_20238_(from) > 96.0 * 96.0) {
                target = null;
                // A new target is sought on the first homing tick or when (time + index) mod 5 is
                // 0, which spreads searches across blades. The pick is the closest candidate with
                // line of sight from the blade.
                if (time - (int) NatalMyriadPath.launch(index) == 6
                        || Math.floorMod(time + index, 5) == 0) {
                    target = state.candidates.stream()
                            .filter(entity -> NatalSwordSortieHandler.isHostileTarget(level, owner, entity)
                                    && entity.m_20238_(from) < 96.0 * 96.0
                                    && NatalSwordArtHandler.hasLineOfSight(level, owner, from, entity))
                            .min(Comparator.comparingDouble(entity -> entity.m_20238_(from)))
                            .orElse(null);
                }
                state.targets[index] = target == null ? null : target.m_20148_();
            }
            // Once a blade has steered it keeps its own velocity even without a target, and no
            // longer returns to the path.
            if (target != null || state.velocity[index] != null) {
                Vec3 previous = state.velocity[index] == null ? proposed.m_82546_(from)
                        : state.velocity[index];
                Vec3 desired = target == null ? previous
                        : target.m_20191_().m_82399_().m_82546_(from);
                // Speed is the last step's length plus 0.18, clamped to 0.7 through 2.7: a 1.0
                // step becomes 1.18, and 2.6 becomes 2.7.
                double speed = Math.min(
                        2.7,
                        Math.max(0.7, previous.m_82553_()
                                + 0.18));
                // The previous heading is combined with the desired one by m_165921_ at 0.28.
                // normalizeOr falls back to the axis.
                Vec3 direction = NatalSwordSteering.normalizeOr(
                        previous.m_82541_()
                                .m_165921_(desired.m_82541_(), 0.28),
                        axis);
                proposed = from.m_82549_(direction.m_82490_(speed));
                state.velocity[index] = proposed.m_82546_(from);
            }
        }
        // Stops if the start block is not resident or fails the m_151570_ or m_6857_ checks.
        BlockPos start = BlockPos.m_274446_(from);
        if (!ChunkResidency.isResident(level, start)
                || level.m_151570_(start) || !level.m_6857_().m_61937_(start)) {
            cast.stopMyriadBlade(index);
            return;
        }
        VoxelShape shape = level.m_8055_(start).m_60812_(level, start);
        // Also stops if the blade starts inside the collision boxes of its own block.
        if (!shape.m_83281_() && shape.m_83299_().stream().anyMatch(box -> box.m_82338_(start).m_82390_(from))) {
            cast.stopMyriadBlade(index);
            return;
        }
        Vec3 safe = DharmaSwordCollision.safeMotionEnd(level, from, proposed);
        // bounded means safeMotionEnd cut the move short. The blade still reaches safe this tick
        // and is stopped afterwards.
        boolean bounded = safe.m_82557_(proposed) > 1.0e-10;
        // Less than 1e-6 blocks of progress stops the blade.
        if (from.m_82557_(safe) < 1.0e-12) {
            cast.stopMyriadBlade(index);
            return;
        }
        DharmaSwordCollision.Contact contact = DharmaSwordCollision.firstContact(
                level, owner, cast, from, safe, 0.22);
        // The blade's stored position ends at the first contact when there is one.
        Vec3 end = contact == null ? safe : contact.point();
        state.positions[index] = end;
        HitResult terminalHit = contact == null ? null
                : contact.block() != null ? contact.block()
                : new EntityHitResult(contact.target(), contact.point());
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler
                .touchProjectileBarrier(level, cast, from, end, owner, damage,
                        0.22, terminalHit);
        // Barrier handling may have ended the cast or the owner; if so, nothing more is done.
        if (cast.m_213877_() || cast.isReturning() || !owner.m_6084_()) {
            return;
        }
        if (barrier != null || contact != null || bounded) {
            cast.stopMyriadBlade(index);
        }
        if (barrier != null) {
            NatalSwordImpactPacket.send(level, barrier.hitPos(), axis, (byte) 1);
        } else if (contact != null) {
            // Only a hostile entity is hurt, using this tick's travel vector. A block contact
            // sends an impact packet facing back along the axis. A non-hostile entity contact only
            // stops the blade.
            if (contact.target() != null
                    && NatalSwordSortieHandler.isHostileTarget(level, owner, contact.target())) {
                NatalSwordHitBeams.hurt(level, owner, cast, contact.target(), end,
                        proposed.m_82546_(from), damage, false);
            } else if (contact.block() != null) {
                NatalSwordImpactPacket.send(level, end, axis.m_82490_(-1.0), (byte) 1);
            }
        }
    }
}
