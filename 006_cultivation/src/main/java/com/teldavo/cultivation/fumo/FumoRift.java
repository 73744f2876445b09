package com.teldavo.cultivation.fumo;

import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** Opens rift entities. */
public final class FumoRift {
    private FumoRift() {}

    /**
     * Spawns a rift configured with the given passage points, but only when the chunk at the first
     * point is resident. Returns whether the rift was added to the level.
     */
    public static boolean open(ServerLevel source, Vec3 firstExit, Vec3 secondExit) {
        // Only the first point's chunk is checked. The second exit may lie in a chunk that is not
        // resident and the rift still opens.
        if (!ChunkResidency.isResident(source, BlockPos.m_274446_(firstExit))) {
            return false;
        }
        MengPoPowerEntity rift = ModEntities.MENGPO_POWER.get().m_20615_(source);
        // The factory can yield null; report false instead of configuring nothing.
        if (rift == null) {
            return false;
        }
        // Exits are set before the rift joins the level, so it is never in the world without its
        // passage.
        rift.configurePassage(firstExit, secondExit);
        return source.m_7967_(rift);
    }
}
