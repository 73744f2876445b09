/*
 * Tests how ice shells restrain a mob: every shell admitted for a target is recorded, the target's
 * AI stays off while any shell holds it, and it comes back only when the last holder lets go. Both
 * shells and targets are bare anonymous Mob subclasses added to the shared test level. Further
 * cases cover a shell that is discarded and a target also stopped by time stasis. They also cover
 * a holder record restored from saved persistent data with no live shell, and a shell removed by
 * chunk unload, which must keep holding until the target is cleared.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class IceShellRestraintHandlerTest {
    /**
     * Builds a plain mob from an anonymous subclass and adds it to the host level, so it can serve
     * as either a target or a shell.
     */
    private static Mob mob(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void theTargetIsRestrainedUntilItsLastShellLetsGoAndThenGetsItsAiBack() {
        Launcher host = TestHost.get();
        Mob target = mob(host);
        Entity first = mob(host);
        Entity second = mob(host);
        assertTrue(IceShellRestraintHandler.admitOnJoin(first, target));
        assertTrue(IceShellRestraintHandler.admitOnJoin(second, target));
        // The AI check follows maintain, not admission alone.
        IceShellRestraintHandler.maintain(first, target);
        assertTrue(target.m_21525_());
        // With two shells admitted, releasing one leaves the other still holding the target.
        IceShellRestraintHandler.release(first, target);
        assertTrue(IceShellRestraintHandler.isRestrained(target));
        IceShellRestraintHandler.release(second, target);
        assertFalse(IceShellRestraintHandler.isRestrained(target));
        assertFalse(target.m_21525_());
    }

    @Test
    void aShellThatVanishesStopsRestraining() {
        Launcher host = TestHost.get();
        Mob target = mob(host);
        Entity shell = mob(host);
        IceShellRestraintHandler.admitOnJoin(shell, target);
        shell.m_146870_();
        // One tick lets the level act on the discarded shell, after which its hold is gone.
        host.tick(1);
        assertFalse(IceShellRestraintHandler.isRestrained(target));
    }

    @Test
    void releasingAFrozenTargetHandsItsAiToTheStasisThaw() {
        Launcher host = TestHost.get();
        Mob target = mob(host);
        Entity shell = mob(host);
        IceShellRestraintHandler.admitOnJoin(shell, target);
        IceShellRestraintHandler.maintain(shell, target);
        // Stasis for 100 ticks also keeps the target's AI off, so after the shell's release the AI
        // stays off until the stasis state is cleared.
        TimeStasisHandler.stopEntity(target, 100);
        IceShellRestraintHandler.release(shell, target);
        assertTrue(target.m_21525_(), "still frozen in time");
        TimeStasisHandler.clearEntityRuntime(target);
        assertFalse(target.m_21525_());
    }

    @Test
    void aSavedControllerWhoseShellIsNotLoadedHoldsUntilTheTargetIsCleared() {
        Launcher host = TestHost.get();
        Mob target = mob(host);
        // Places the target far from where the shell stands.
        target.m_6034_(200100.5, 64.0, 10.5);
        Entity shell = mob(host);
        IceShellRestraintHandler.admitOnJoin(shell, target);
        // Copy of the target's persistent data taken while the shell is recorded as its holder;
        // writing it back after release brings the record back without a live shell to release it.
        CompoundTag saved = target.getPersistentData().m_6426_();
        IceShellRestraintHandler.release(shell, target);
        target.getPersistentData().m_128391_(saved);
        assertTrue(IceShellRestraintHandler.isRestrained(target) && target.m_21525_(), "the unloaded controller still holds");
        // Clearing the target's runtime state drops the restored holder and turns the AI back on.
        IceShellRestraintHandler.clearTargetRuntime(host.level, target);
        assertFalse(IceShellRestraintHandler.isRestrained(target) || target.m_21525_());
    }

    @Test
    void aShellUnloadedWithItsChunkStillHoldsItsTarget() {
        Launcher host = TestHost.get();
        Mob target = mob(host);
        Entity shell = mob(host);
        IceShellRestraintHandler.admitOnJoin(shell, target);
        IceShellRestraintHandler.maintain(shell, target);
        // Removed with the chunk-unload reason instead of being discarded as in the
        // vanishing-shell test, and here the hold must survive.
        shell.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        host.tick(1);
        assertTrue(IceShellRestraintHandler.isRestrained(target) && target.m_21525_(), "the shell saved in its chunk still holds");
        // Clears the hold so the shared level is not left with a restrained mob.
        IceShellRestraintHandler.clearTargetRuntime(host.level, target);
    }
}
