/*
 * Holds the factories that create talisman projectile and attachment entities, which must be
 * installed before any carrier can be made. Each create method returns null while no factory is
 * installed or when the level is null, so callers treat null as a soft failure.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** Runtime factories for talisman carriers. */
public final class TalismanRuntimeHooks {
    /**
     * These fields are volatile so an installed factory is visible to every thread. Each create
     * method reads its field once into a local, so the null check and the call use the same
     * factory.
     */
    private static volatile ProjectileFactory projectileFactory;
    private static volatile AttachmentFactory attachmentFactory;

    private TalismanRuntimeHooks() {
    }

    public static void installProjectileFactory(ProjectileFactory factory) {
        // Passing null throws with the message "factory", and installing again replaces the
        // previous factory.
        projectileFactory = Objects.requireNonNull(factory, "factory");
    }

    public static void installAttachmentFactory(AttachmentFactory factory) {
        attachmentFactory = Objects.requireNonNull(factory, "factory");
    }

    @Nullable
    public static TalismanProjectileEntity createProjectile(ServerLevel level) {
        ProjectileFactory factory = projectileFactory;
        return factory == null || level == null ? null : factory.create(level);
    }

    @Nullable
    public static TalismanAttachmentEntity createAttachment(ServerLevel level) {
        AttachmentFactory factory = attachmentFactory;
        return factory == null || level == null ? null : factory.create(level);
    }

    @FunctionalInterface
    public interface ProjectileFactory {
        @Nullable
        TalismanProjectileEntity create(ServerLevel level);
    }

    @FunctionalInterface
    public interface AttachmentFactory {
        @Nullable
        TalismanAttachmentEntity create(ServerLevel level);
    }
}
