/*
 * Checks that using a Tianji jade slip opens a TianjiScreen and that each opening carries a new
 * session. The server-side test player uses the item, so the test fakes a client around it. It
 * installs a fresh ClientLevel and LocalPlayer on the Minecraft instance and sets
 * FMLEnvironment.dist to CLIENT. The finally block restores all three along with the player's
 * main-hand item. An unknown board name passed to TianjiSessions.open leaves no screen open.
 */
package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.TianjiScreen;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** A Tianji jade slip opens its board on the player's screen, each use with a fresh session. */
class TianjiJadeItemTest {
    @Test
    void usingAJadeSlipOpensItsBoardWithAFreshSession() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // The client's level, player and dist are saved first because the test overwrites global
        // state that other tests share.
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        ClientLevel level = new ClientLevel(Level.f_46428_);
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
        // With the dist set to CLIENT, code that checks FMLEnvironment.dist takes its client path.
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // Clearing the screen first makes the next assertion see only a screen this use
            // opened.
            mc.m_91152_(null);
            host.use("teldavo_cultivation:tianji_jade_summit");
            TianjiScreen first = assertInstanceOf(TianjiScreen.class, mc.f_91080_);
            // A slip of another board is used second; the test compares the two sessions, not the
            // boards.
            host.use("teldavo_cultivation:tianji_jade_all");
            TianjiScreen second = assertInstanceOf(TianjiScreen.class, mc.f_91080_);
            assertNotEquals(first.session(), second.session(), "opening again starts a new session");
            // The screen is closed again so the null check below reflects only the unknown board.
            mc.m_91152_(null);
            // A slip of no known board opens nothing.
            TianjiSessions.open(host.player, "no_such_board", null);
            assertNull(mc.f_91080_);
        } finally {
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
            // The main-hand item saved before the uses is put back.
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
