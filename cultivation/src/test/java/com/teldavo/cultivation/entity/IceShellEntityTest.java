package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An ice shell holds its prisoner's body but not its hands: milk can still be drunk inside it. */
class IceShellEntityTest {

    @Test
    void aShelledPlayerDrinksMilkToTheEndAndIsCuredOfTheFrost() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        IceShellEntity shell = new IceShellEntity(host.level, host.player);
        try {
            host.player.m_6034_(118010.5D, 61.0D, 10.5D);
            host.level.m_7967_(shell);
            host.tick(1);
            assertTrue(IceShellRestraintHandler.isRestrained(host.player) && host.player.m_21023_(ModEffects.FROZEN.get()));
            host.use("minecraft:f_42455_");
            host.tick(5);
            assertTrue(host.player.m_6117_(), "the drink starts and goes on inside the shell");
            host.tick(30);
            assertFalse(IceShellRestraintHandler.isRestrained(host.player) || host.player.m_21023_(ModEffects.FROZEN.get()),
                    "the finished drink cures the frost and the shell lets go");
            assertFalse(shell.m_6084_(), "the shell breaks with it");
        } finally {
            shell.m_146870_();
            host.player.m_5810_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
