/*
 * Resolves which entity actually acts for a summon by walking owner links, then applies faction
 * and harm rules to those resolved actors. sameFaction and canHarm both resolve each side through
 * rulingActor first, so a summon shares its owner's identity and sect. canHarm also requires the
 * soul-state and sect-combat checks to pass.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class SummonOwnerRules {
    private static final int MAX_OWNER_CHAIN = 8;

    private SummonOwnerRules() {
    }

    /**
     * Follows owner links for at most MAX_OWNER_CHAIN steps. It stops at a non-summon, at a
     * missing or self owner, or at an already visited UUID. For A owned by B owned by A, the walk
     * goes A, then B, then meets A again and returns A. Non-living entities or a null level give
     * null.
     */
    @Nullable
    public static LivingEntity rulingActor(@Nullable Entity entity, @Nullable ServerLevel level) {
        if (!(entity instanceof LivingEntity living) || level == null) {
            return null;
        }
        LivingEntity current = living;
        Set<UUID> visited = new HashSet<>();
        for (int depth = 0; depth < MAX_OWNER_CHAIN; depth++) {
            if (!visited.add(current.m_20148_()) || !(current instanceof OwnedSummon summon)) {
                return current;
            }
            LivingEntity owner = summon.owner(level);
            if (owner == null || owner == current) {
                return current;
            }
            current = owner;
        }
        return current;
    }

    /**
     * True when both resolve to the same ruling actor by UUID, such as an owner and its summon or
     * two summons of one owner, or when the actors share a sect.
     */
    public static boolean sameFaction(ServerLevel level, LivingEntity first, LivingEntity second) {
        if (level == null || first == null || second == null) {
            return false;
        }
        LivingEntity firstActor = rulingActor(first, level);
        LivingEntity secondActor = rulingActor(second, level);
        if (firstActor == null || secondActor == null) {
            return false;
        }
        if (firstActor.m_20148_().equals(secondActor.m_20148_())) {
            return true;
        }
        return SectSavedData.get(level).sameSect(firstActor, secondActor);
    }

    /**
     * A summon cannot harm its owner or a fellow summon, because an identical ruling actor or a
     * shared sect refuses before the soul-state and sect-combat checks run.
     */
    public static boolean canHarm(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        if (level == null || attacker == null || target == null || attacker == target) {
            return false;
        }
        LivingEntity actor = rulingActor(attacker, level);
        LivingEntity victim = rulingActor(target, level);
        if (actor == null || victim == null || actor.m_20148_().equals(victim.m_20148_())) {
            return false;
        }
        if (SectSavedData.get(level).sameSect(actor, victim)) {
            return false;
        }
        return SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }
}
