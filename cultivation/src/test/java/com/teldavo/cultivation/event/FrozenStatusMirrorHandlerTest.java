/*
 * Spawns a bare mob and closes an ice shell on it. The restraint handler must then report it
 * restrained and FROZEN must be present on it. Removing FROZEN must, within two ticks, end the
 * restraint, remove the shell and clear the mob's AI flag. The finally block clears the handler's
 * runtime for the mob and discards both entities.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** An ice shell that closes on a body mirrors FROZEN onto it; curing FROZEN breaks the shell and frees the body. */
class FrozenStatusMirrorHandlerTest {
    @Test
    void theShellMirrorsFrozenAndCuringItReleasesTheBody() {
        Launcher host = TestHost.get();
        // An empty anonymous subclass gives a plain mob for the shell to close on.
        Mob target = new Mob(new EntityType<Mob>(), host.level) {
        };
        target.m_6034_(80000.5, 64.0, 10.5);
        host.level.m_7967_(target);
        IceShellEntity shell = new IceShellEntity(host.level, target);
        try {
            // Adding the shell to the level must succeed; that is what starts the restraint and
            // mirrors FROZEN.
            assertTrue(host.level.m_7967_(shell));
            assertTrue(IceShellRestraintHandler.isRestrained(target));
            assertTrue(target.m_21023_(ModEffects.FROZEN.get()), "the restraint shows as FROZEN");
            // Removal must return true, proving the effect was really there to cure.
            assertTrue(target.m_21195_(ModEffects.FROZEN.get()));
            // Two ticks give the handler time to notice the cure and break the shell.
            host.tick(2);
            assertFalse(IceShellRestraintHandler.isRestrained(target), "the cure breaks the restraint");
            assertTrue(shell.m_213877_());
            assertFalse(target.m_21525_(), "the mob gets its AI back");
        } finally {
            // Drops the handler's runtime record for the mob before the entities are discarded.
            IceShellRestraintHandler.clearTargetRuntime(host.level, target);
            shell.m_146870_();
            target.m_146870_();
        }
    }
}
