/*
 * Exposes a summon's owner UUID, an owner death epoch, and its living owner resolved within a
 * server level.
 */
package com.teldavo.cultivation.entity.summon;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public interface OwnedSummon {
    @Nullable
    UUID ownerUuid();

    long ownerDeathEpoch();

    @Nullable
    LivingEntity owner(ServerLevel level);
}
