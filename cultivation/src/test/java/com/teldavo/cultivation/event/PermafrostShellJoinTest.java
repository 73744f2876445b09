/*
 * Two permafrost ice shells are built around the same mob and spawned one after the other. The
 * first must join the level, while the second must end up discarded. The restraint handler must
 * still see exactly one controller shell and report the mob as restrained. Domain and restraint
 * state are keyed to the mob, so the finally block clears both and discards all three entities,
 * leaving the shared host clean for later tests.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.IceShellEntity;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** A second permafrost shell closing on a body one already holds is dropped: one controller stays. */
class PermafrostShellJoinTest {
    @Test
    void aLatePermafrostShellOnTheSameBodyCollapsesIntoTheFirst() {
        Launcher host = TestHost.get();
        Mob target = new Mob(new EntityType<Mob>(), host.level) {
        };
        target.m_6034_(102040.5, 64.0, 30.5);
        host.level.m_7967_(target);
        PermafrostDomainHandler.setTargetStateForGameTest(target, 0, 0, 40);
        IceShellEntity first = IceShellEntity.createPermafrost(host.level, target, 40);
        IceShellEntity second = IceShellEntity.createPermafrost(host.level, target, 40);
        try {
            assertTrue(host.level.m_7967_(first));
            // The second spawn's return value is not checked; the test only needs to know that the
            // shell ended up discarded.
            host.level.m_7967_(second);
            assertTrue(second.m_213877_(), "the duplicate is discarded");
            assertEquals(1, IceShellRestraintHandler.controllerShellsForTarget(host.level, target).size());
            assertTrue(IceShellRestraintHandler.isRestrained(target));
        } finally {
            PermafrostDomainHandler.clearTargetForGameTest(target);
            IceShellRestraintHandler.clearTargetRuntime(host.level, target);
            first.m_146870_();
            second.m_146870_();
            target.m_146870_();
        }
    }
}
