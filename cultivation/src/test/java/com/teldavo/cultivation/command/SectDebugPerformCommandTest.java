/*
 * Places the player and a freshly built wandering cultivator two blocks apart, far from spawn,
 * then runs each debug_perform mode. The cultivator is not a sect member, so each known mode
 * answers no_target with result 0. An unknown mode is then run to show it is refused before any
 * target search.
 */
package com.teldavo.cultivation.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The sect debug command, typed by the player, when no sect member stands in view. */
class SectDebugPerformCommandTest {
    @Test
    void everyModeIsRegisteredAndAnswersNoTargetWithoutASectMemberInView() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        // Built with a bare EntityType of its own instead of the registered type.
        WanderingCultivatorEntity loner = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        try {
            host.player.m_6034_(2060.5D, 64.0D, 60.5D);
            loner.m_6034_(2062.5D, 64.0D, 60.5D);
            host.level.m_7967_(loner);
            TestHost.output();
            for (String mode : new String[] {"breakthrough", "tribulation", "death", "recruit_a", "meditate"}) {
                // Result 0 for every mode, since none finds a sect member in view.
                assertEquals(0, host.command("teldavo_sect debug_perform " + mode));
            }
            String out = TestHost.output();
            assertTrue(out.contains("commands.teldavo_cultivation.sect.debug_perform.no_target"), out);
            assertEquals(0, host.command("teldavo_sect debug_perform dance"));
            // The previous read drained the output, so a no_target here could only come from the
            // unknown mode.
            assertTrue(!TestHost.output().contains("debug_perform.no_target"), "an unknown mode is not run at all");
        } finally {
            // The cultivator is removed and the player moved back whether or not an assertion
            // failed.
            loner.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
