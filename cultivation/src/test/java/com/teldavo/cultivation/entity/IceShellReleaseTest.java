/*
 * Shells a zombie standing on a single stone block and ticks past the Ice Lance shell's duration.
 * It then checks that the restraint is gone while slowness and blindness remain. finally discards
 * both entities and turns the block back to air.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An Ice Lance shell lets go of its body on its own after four seconds and leaves it slowed and blinded. */
class IceShellReleaseTest {
    @Test
    void aShellThatRunsOutLeavesTheSlowAndBlindLingerOnItsBody() {
        Launcher host = TestHost.get();
        BlockPos ground = new BlockPos(138_600, 69, 50);
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        // Left null until built, so finally can skip a shell that was never made.
        IceShellEntity shell = null;
        try {
            // The stone block sits under the zombie at 138600.5, 70, 50.5, giving it ground for
            // the whole duration.
            host.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
            zombie.m_7678_(138_600.5, 70, 50.5, 0.0F, 0.0F);
            zombie.m_21557_(true);
            host.level.m_7967_(zombie);
            shell = new IceShellEntity(host.level, zombie);
            host.level.m_7967_(shell);
            // Ten ticks beyond the duration give the shell room to let go on its own.
            host.tick(IceShellEntity.ICE_LANCE_DURATION_TICKS + 10);
            assertFalse(IceShellRestraintHandler.isRestrained(zombie), "the shell has let go");
            assertTrue(zombie.m_21023_(MobEffects.f_19597_), "still slowed");
            assertTrue(zombie.m_21023_(MobEffects.f_19610_), "still blinded");
        } finally {
            if (shell != null) shell.m_146870_();
            zombie.m_146870_();
            host.level.m_7731_(ground, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
