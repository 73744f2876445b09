package com.teldavo.cultivation.event;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Public facade over the personal barrier's swept-capsule hit settlement.
 */
public final class PersonalSpiritShieldVolumeResolver {
    private PersonalSpiritShieldVolumeResolver() {
    }

    /**
     * Settles personal barriers hit by a capsule swept from start to end. Invalid input yields an
     * empty set.
     */
    public static Set<UUID> settleSweptCapsule(ServerLevel level, Vec3 start, Vec3 end,
                                               double radius, Entity attacker,
                                               float damageEquivalent,
                                               Predicate<LivingEntity> eligibleOwner) {
        // Any null argument, or a non-positive radius or damage, returns an immutable empty set
        // without calling the handler.
        if (level == null || start == null || end == null || attacker == null
                || radius <= 0.0D || damageEquivalent <= 0.0F || eligibleOwner == null) {
            return Set.of();
        }
        return PersonalSpiritShieldHandler.settlePersonalBarrierSweptCapsuleHits(
                level, start, end, radius, attacker, damageEquivalent, eligibleOwner);
    }
}
