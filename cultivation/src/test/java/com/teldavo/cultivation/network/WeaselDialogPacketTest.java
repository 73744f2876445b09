/*
 * Installs a fresh client level and local player in the game instance and switches the environment
 * to the client side, so messages sent to the host's player open screens here. Dialogue messages
 * are sent by mode and conversation id: mode 0 opens the weasel screen, a second offer or a close
 * for another id leaves it, a mode 3 close for its own id clears it, and mode 1 opens the
 * sect-join screen. An accepted offer keeps its screen until it is closed. The finally block
 * clears the screen and puts back the dist, level and player.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.client.screen.WeaselDialogueScreen;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The weasel's dialogue on the player's screen: an offer opens it, the server's close ends only that conversation. */
class WeaselDialogPacketTest {
    /**
     * Every dialogue message goes to the host's player, looked up at send time.
     */
    private static void toClient(Object message) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), message);
    }

    @Test
    void anOfferOpensTheDialogueAndOnlyItsOwnCloseEndsIt() {
        TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // The previous level, player and dist are kept so the finally block can restore them even
        // if an assertion fails.
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        // The new level and player give the screens a level and a player to read.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
        // Set after the level and player are in place.
        FMLEnvironment.dist = Dist.CLIENT;
        UUID offer = UUID.randomUUID();
        try {
            // No screen is open at the start, so the first offer is not declined because of an
            // earlier one.
            mc.m_91152_(null);
            toClient(new WeaselDialogPacket(0, offer, 12, Component.m_237113_("Huang")));
            // The returned screen is kept for the identity checks that follow.
            Screen open = assertInstanceOf(WeaselDialogueScreen.class, mc.f_91080_);
            // A second conversation while this one is open is declined, not shown.
            toClient(new WeaselDialogPacket(0, UUID.randomUUID(), 13, Component.m_237113_("Other")));
            assertSame(open, mc.f_91080_);
            // A mode 3 close with a different id.
            toClient(new WeaselDialogPacket(3, UUID.randomUUID(), 13, Component.m_237113_("Other")));
            assertSame(open, mc.f_91080_, "another conversation's close leaves this one");
            // Same id as the opening offer.
            toClient(new WeaselDialogPacket(3, offer, 12, Component.m_237113_("Huang")));
            assertNull(mc.f_91080_);
            // A question (mode 1) is asked in the NPC dialogue screen.
            toClient(new WeaselDialogPacket(1, UUID.randomUUID(), 12, Component.m_237113_("Huang")));
            // The screen is already empty here after the close above.
            assertInstanceOf(SectJoinDialogueScreen.class, mc.f_91080_);
            // An accepted plain offer waits for the server's follow-up, and escape still leaves it.
            mc.m_91152_(null);
            toClient(new WeaselDialogPacket(0, UUID.randomUUID(), 12, Component.m_237113_("Huang")));
            // A new offer id, so this conversation is unrelated to the closed one.
            Screen accepted = assertInstanceOf(WeaselDialogueScreen.class, mc.f_91080_);
            // The accept button is found by its translation key, not by its position in the
            // screen's children.
            accepted.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                    .filter(b -> b.m_6035_().m_214077_() instanceof TranslatableContents t
                            && t.m_237508_().equals("weasel.teldavo_cultivation.accept"))
                    .findFirst().orElseThrow().onPress();
            // The very same instance, not a replacement screen.
            assertSame(accepted, mc.f_91080_);
            // Closing the screen leaves the game with no current screen.
            accepted.m_7379_();
            assertNull(mc.f_91080_);
        } finally {
            // Cleared first, while the client dist and the installed level are still in place.
            mc.m_91152_(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
        }
    }
}
