/*
 * Fills a box of stone around CENTER, 11 by 4 by 11 (x and z from -5 to 5, y from -3 to 0), then
 * throws a fireball talisman downward from 5 blocks above it. With the mob griefing rule off, the
 * stone count must stay the same. With it on, the count must drop, the centre block must be gone,
 * and TalismanTerrainCarveSavedData must report no remaining work for the player. The rule's
 * earlier value is read first and written back, and the box is filled with air at the end.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A talisman fireball that bursts on the ground carves a crater (worked off by the server ticks), when mob griefing is on. */
class TalismanTerrainCarveSavedDataTest {
    private static final BlockPos CENTER = new BlockPos(34_900, 63, 100);

    /**
     * Counts stone over the same box that fill covers, so a fully filled box gives 11 × 4 × 11 =
     * 484.
     */
    private static int stone(Launcher host) {
        int count = 0;
        for (int dx = -5; dx <= 5; dx++) for (int dy = -3; dy <= 0; dy++) for (int dz = -5; dz <= 5; dz++) {
            if (host.level.m_8055_(CENTER.m_7918_(dx, dy, dz)).m_60713_(Blocks.f_50069_)) count++;
        }
        return count;
    }

    private static void fill(Launcher host, net.minecraft.world.level.block.Block block) {
        for (int dx = -5; dx <= 5; dx++) for (int dy = -3; dy <= 0; dy++) for (int dz = -5; dz <= 5; dz++) {
            host.level.m_7731_(CENTER.m_7918_(dx, dy, dz), block.m_49966_(), 3);
        }
    }

    private static void throwDown(Launcher host) {
        // The player stands at y 68, five above CENTER's y of 63, over the centre of that block,
        // with pitch 89.
        host.player.m_7678_(CENTER.m_123341_() + 0.5D, 68.0D, CENTER.m_123343_() + 0.5D, 0.0F, 89.0F);
        ItemStack fireball = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL)));
        host.player.m_21008_(InteractionHand.MAIN_HAND, fireball);
        fireball.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
        // Twenty ticks give the fireball time to land and give the carving worked off by the
        // server ticks time to finish before the count is taken.
        host.tick(20);
    }

    @Test
    void aFireballBurstingOnTheGroundCarvesACraterUnlessMobGriefingIsOff() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        float yaw = host.player.m_146908_(), pitch = host.player.m_146909_();
        fill(host, Blocks.f_50069_);
        // The count is measured after the fill rather than assumed to be 484, so the comparisons
        // below still hold if some positions did not become stone.
        int whole = stone(host);
        boolean griefing = host.level.m_46469_().m_46207_(GameRules.f_46132_);
        try {
            // The off run comes first, while the box is still whole; after the on run the ground
            // stays carved and is never refilled.
            host.level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, host.server);
            throwDown(host);
            assertEquals(whole, stone(host), "no griefing, no crater");

            host.level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, host.server);
            throwDown(host);
            assertTrue(stone(host) < whole, "the ground is carved");
            assertTrue(host.level.m_8055_(CENTER).m_60795_(), "right where it burst");
            assertEquals(0, TalismanTerrainCarveSavedData.remainingForOwnerForGameTest(host.server, host.player.m_20148_()), "the journal is worked off");
        } finally {
            host.level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(griefing, host.server);
            fill(host, Blocks.f_50016_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
        }
    }
}
