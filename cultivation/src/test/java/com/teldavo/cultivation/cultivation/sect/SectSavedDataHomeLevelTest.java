/*
 * Creates fresh sects in the overworld and the nether that share one center and register the same
 * core position, then checks core lookups with and without a level. A fake player built for the
 * nether joins the overworld sect. holdsTokenFor, which tests each slot with
 * SectTokenItem.isLinkedToCore, must find a token for the overworld core, none for the nether one,
 * and none after he leaves.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.item.SectTokenItem;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import org.junit.jupiter.api.Test;

/** A sect lives in its home level: its member's token opens the core there, and a core position shared by two levels names no sect. */
class SectSavedDataHomeLevelTest {
    @Test
    void aMemberStandingInTheNetherGetsAndGivesBackATokenForTheOverworldCore() {
        Launcher host = TestHost.get();
        ServerLevel overworld = host.level;
        ServerLevel nether = host.server.m_129880_(Level.f_46429_);
        SectSavedData data = SectSavedData.get(overworld);
        BlockPos center = new BlockPos(138_300, 70, 300);
        // Both sects use radius 1 and the array flag true; only the level and the seed differ
        // between home and twin.
        SectSavedData.SectRecord home = data.createFreshGeneratedSectForGameTest(overworld, 1_380_001L, center, true, 1);
        SectSavedData.SectRecord twin = data.createFreshGeneratedSectForGameTest(nether, 1_380_002L, center, true, 1);
        ServerPlayer member = FakePlayerFactory.get(nether,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000138001"), "NetherMember"));
        member.m_6034_(center.m_123341_() + 0.5, center.m_123342_() + 1, center.m_123343_() + 0.5);
        try {
            data.registerCore(home.id, center, 32);
            data.registerCore(twin.id, center, 32);
            assertSame(home, data.findGeneratedSectByCore(overworld, center));
            assertSame(twin, data.findGeneratedSectByCore(nether, center));
            // The level-free lookup sees two sects on one position and returns null rather than
            // choosing one.
            assertNull(data.findGeneratedSectByCore(center), "a core position in two levels is ambiguous");

            assertTrue(data.joinPlayer(member, home.id, SectRole.OUTER_DISCIPLE));
            assertTrue(holdsTokenFor(member, overworld, center), "the token opens the overworld core");
            assertFalse(holdsTokenFor(member, nether, center));
            data.leavePlayer(member, home.id);
            assertFalse(holdsTokenFor(member, overworld, center), "leaving takes the home token back");
        } finally {
            // The leave is repeated only while he is still registered, since a failure before the
            // earlier leave would otherwise keep him a member.
            if (data.isRegisteredMember(member)) data.leavePlayer(member, home.id);
            member.m_150109_().m_6211_();
            data.removeGeneratedSectRecordForGameTest(home.id);
            data.removeGeneratedSectRecordForGameTest(twin.id);
        }
    }

    /**
     * holdsTokenFor stops at the first linked slot and returns false when no slot matches.
     */
    private static boolean holdsTokenFor(ServerPlayer player, Level level, BlockPos core) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (SectTokenItem.isLinkedToCore(player.m_150109_().m_8020_(slot), level, core)) return true;
        }
        return false;
    }
}
