/*
 * Lets teleport hooks recognise a teleport started by a command source that passes m_6761_(2). The
 * entity is held in a thread-local marker for the length of the m_264318_ call, and permits checks
 * against that marker.
 */
package com.teldavo.cultivation.util;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

/** Marks the entity being teleported by a permitted command source so teleport hooks can let it through. */
public final class CommandTeleportScope {
    /**
     * The marker is per thread, so a marker set on one thread is invisible to the others.
     */
    private static final java.lang.ThreadLocal<Entity> TARGET = new java.lang.ThreadLocal<>();

    private CommandTeleportScope() {
    }

    public static boolean permits(Entity entity) {
        return TARGET.get() == entity;
    }

    public static boolean teleport(CommandSourceStack source, Entity entity,
                                   ServerLevel level, double x, double y, double z,
                                   Set<RelativeMovement> relative,
                                   float yaw, float pitch) {
        // Sources that fail the check teleport without a marker, so permits stays false for their
        // entity.
        if (!source.m_6761_(2)) {
            return entity.m_264318_(level, x, y, z, relative, yaw, pitch);
        }

        Entity previous = TARGET.get();
        TARGET.set(entity);
        try {
            return entity.m_264318_(level, x, y, z, relative, yaw, pitch);
        } finally {
            // Restoring the previous entity lets nested calls unwind: after an inner teleport of B
            // inside an outer one of A, A is marked again. With no outer call, the thread-local is
            // removed.
            if (previous == null) {
                TARGET.remove();
            } else {
                TARGET.set(previous);
            }
        }
    }
}
