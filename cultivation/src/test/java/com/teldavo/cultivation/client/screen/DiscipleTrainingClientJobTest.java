/*
 * Raises the player with a Golden Core token, summons a cultivator with morality 200, gives it
 * some intimacy and binds it as disciple. The test then reaches the disciple training screen
 * through the cultivator's dialog. It checks that the righteous art is listed and that switching
 * it off moves the enabled path from righteous to neutral. Finally closes the screens, undoes the
 * mentorship and intimacy, and returns the player.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.CompanionDialogs;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.companion.Mentorship;
import com.teldavo.cultivation.cultivation.faction.FactionMembership;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/**
 * A master's training screen lists the faction art his righteous disciple knows, and switching it off there takes
 * the disciple off the path.
 */
class DiscipleTrainingClientJobTest {
    @Test
    void aDisciplesFactionArtIsListedAndSwitchedOff() {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        // Left null until found, so the cleanup in finally is skipped when no cultivator was
        // found.
        WanderingCultivatorEntity npc = null;
        CompanionLedger social = CompanionLedger.get(host.server);
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("use teldavo_cultivation:realm_token_golden_core");
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            for (Entity entity : host.level.m_8583_()) {
                // The highest id picks the cultivator just summoned.
                if (entity instanceof WanderingCultivatorEntity found && (npc == null || found.m_19879_() > npc.m_19879_())) npc = found;
            }
            // Morality 200 puts the disciple on the righteous path, which is checked before the
            // switch.
            npc.setMorality(200);
            social.change(npc, host.player.m_20148_(), 20);
            // The bind must succeed, or the training screen is never offered.
            assertTrue(Mentorship.get(host.server).bind(host.player, npc));
            // Ten ticks pass before talking, so the dialog's cooldown does not hold the talk back.
            host.run("tick 10");
            host.run("interact " + npc.m_19879_());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.talk");
            host.run("tick 1");
            host.run("press disciple.teldavo_cultivation.title");
            host.run("tick 1");
            assertInstanceOf(DiscipleTrainingScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // The spells page is opened before the dump, so the listed art is on screen.
            host.run("press disciple.teldavo_cultivation.spells");
            host.run("screen");
            String shown = TestHost.output();
            assertTrue(shown.contains("spell.teldavo_cultivation.righteous_protection"), shown);
            assertEquals(MoralityHelper.Path.RIGHTEOUS, FactionMembership.enabled(npc));
            // The enabled control switches the art off; after a tick the enabled path must be
            // neutral.
            host.run("press disciple.teldavo_cultivation.enabled");
            host.run("tick 1");
            assertEquals(MoralityHelper.Path.NEUTRAL, FactionMembership.enabled(npc), TestHost.output());
        } finally {
            host.run("close");
            CompanionDialogs.clear();
            if (npc != null) {
                Mentorship.get(host.server).separate(host.server, host.player.m_20148_(), npc.m_20148_());
                // Subtracting the current intimacy returns it to zero.
                social.change(npc, host.player.m_20148_(), -social.intimacy(npc, host.player.m_20148_()));
                npc.m_146870_();
            }
            host.player.m_6021_(x, y, z);
        }
    }
}
