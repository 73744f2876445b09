package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/**
 * A player outside any sect opens a sect master's sect screen from the cultivator screen and joins through its dialogue;
 * the join offer from a talk reads the sect's and the cultivator's names.
 */
class SectJoinClientJobTest {
    private interface AtMaster {
        void accept(Launcher host, SectSavedData sects, SectSavedData.SectRecord sect, WanderingCultivatorEntity master);
    }

    /**
     * A cultivator summoned beside the player is made master of a new sect from seed; the player interacts with him after
     * the ticks given and presses button on his screen. After the body the screen closes, both leave the sect and the
     * player goes back.
     */
    private static void withSectMaster(long seed, int ticks, String button, AtMaster body) {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, seed, BlockPos.f_121853_, false, 32);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        WanderingCultivatorEntity master = null;
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            for (Entity entity : host.level.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity found && (master == null || found.m_19879_() > master.m_19879_())) master = found;
            }
            sects.registerNpcMember(master, sect.id, SectRole.MASTER, BlockPos.f_121853_, null, null, null);
            master.assignSectMembership(sect.id, sect.name, SectRole.MASTER, null, null, null, null, false);
            host.run("tick " + ticks);
            host.run("interact " + master.m_19879_());
            host.run("press " + button);
            host.run("tick 1");
            body.accept(host, sects, sect, master);
        } finally {
            host.run("close");
            sects.removeMember(host.player.m_20148_());
            if (master != null) sects.removeMember(master.m_20148_());
            host.player.m_6021_(x, y, z);
        }
    }

    @Test
    void aNonMemberReachesTheJoinDialogueFromTheCultivatorAndJoins() {
        withSectMaster(14032L, 1, "screen.teldavo_cultivation.wandering_cultivator.sect", (host, sects, sect, master) -> {
            try {
                SectScreen ledger = assertInstanceOf(SectScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());

                // The sect screen's join (drawn, not a widget, so clicked through its action) asks for the join dialogue
                // and closes the ledger; the dialogue comes on the client's next tick and stays open.
                ledger.overviewAction("JOIN");
                host.run("tick 1");
                assertInstanceOf(SectJoinDialogueScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
                host.run("tick 1");
                assertInstanceOf(SectJoinDialogueScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
                assertFalse(sects.isRegisteredMember(host.player));
                host.run("press sect_join.teldavo_cultivation.join");
                assertTrue(sects.isRegisteredMemberOfSect(sect.id, host.player), TestHost.output());
            } finally {
                // What the join sends the client (the new member's ledger) arrives, and is closed with the dialogue.
                host.run("tick 1");
            }
        });
    }

    @Test
    void theJoinOfferFromATalkReadsTheSectsAndTheCultivatorsNames() {
        // A talk opens at most once in 10 ticks.
        withSectMaster(14033L, 10, "screen.teldavo_cultivation.wandering_cultivator.talk", (host, sects, sect, master) -> {
            host.run("press companion.action.sect");
            host.run("tick 1");
            assertInstanceOf(SectJoinDialogueScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            host.run("screen");
            String shown = TestHost.output();
            assertTrue(shown.contains("text " + StoredNameResolver.display(master.getCultivatorNameStorage()).getString())
                    && shown.contains(StoredNameResolver.display(sect.name).getString()) && !shown.contains("$"), shown);
        });
    }
}
