/*
 * Runs a client job end to end. A generated sect is created, and a freshly summoned wandering
 * cultivator is made its master on both the saved-data side and the entity side. The player then
 * interacts with him, presses the sect button and clicks the sect screen's Join by pointer
 * coordinates. Two screen-type assertions bracket the click, so a failure tells whether the sect
 * screen never opened or the click missed the join dialogue. The finally block moves the pointer
 * away, closes the screen and removes both memberships from the sect data.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The sect screen's drawn Join link, clicked with the pointer, asks for the join dialogue. */
class SectOverviewJoinClientJobTest {
    @Test
    void theOverviewsJoinLinkIsClicked() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 14033L, BlockPos.f_121853_, false, 32);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        WanderingCultivatorEntity master = null;
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            // The cultivator with the largest m_19879_ value is taken as the one just summoned, so
            // cultivators already in the level are passed over; master stays null if none is
            // found, which the finally block checks.
            for (Entity entity : host.level.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity found && (master == null || found.m_19879_() > master.m_19879_())) master = found;
            }
            // The membership is written twice, into the saved data and onto the entity, before the
            // tick, so the screen opened below sees him as this sect's master.
            sects.registerNpcMember(master, sect.id, SectRole.MASTER, BlockPos.f_121853_, null, null, null);
            master.assignSectMembership(sect.id, sect.name, SectRole.MASTER, null, null, null, null, false);
            host.run("tick 1");
            host.run("interact " + master.m_19879_());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.sect");
            host.run("tick 1");
            // The click coordinates below only mean anything on the sect screen. The Join's centre
            // is 229,176 in design units, and 229 × 0.967 + 30 ≈ 251 and 176 × 0.967 + 4 ≈ 174
            // give the pointer point.
            assertInstanceOf(SectScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // Join is drawn at 198,166 (62x20) of the 380x240 design, shown at 0.967 from 30,4 on the 427x240 screen.
            host.run("mouse 251 174 click");
            host.run("tick 1");
            assertInstanceOf(SectJoinDialogueScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            sects.removeMember(host.player.m_20148_());
            if (master != null) sects.removeMember(master.m_20148_());
            host.player.m_6021_(x, y, z);
        }
    }
}
