/*
 * Runs the client setup handler, checks that menu types have screen constructors registered, and
 * fetches the talisman drawing one through an unchecked cast. It then writes an opening payload by
 * hand and builds the menu with TalismanDrawingMenu.fromNetwork. It checks that the draft and the
 * nonce come back, and has the constructor make the screen.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.ClientSetup;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.registry.ModMenuTypes;
import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.Test;

/** The client setup pairs the talisman drawing menu with its screen, which opens on the draft the server sent. */
class TalismanDrawingScreenTest {
    @Test
    void theClientSetupOpensTheDrawingScreenOnTheMenuBuiltFromTheOpeningPayload() {
        host.Launcher host = TestHost.get();
        ClientSetup.onClientSetup(new FMLClientSetupEvent());
        // Two other menu types are checked first as a sign that setup registered screens at all,
        // before the drawing one is fetched.
        assertTrue(MenuScreens.screens().containsKey(ModMenuTypes.SECT_SHOP.get()));
        assertTrue(MenuScreens.screens().containsKey(ModMenuTypes.CULTIVATION_EQUIP.get()));
        // The cast is unchecked because the map returned by MenuScreens.screens() is not typed by
        // menu.
        @SuppressWarnings("unchecked")
        MenuScreens.ScreenConstructor<TalismanDrawingMenu, Screen> drawing =
                (MenuScreens.ScreenConstructor<TalismanDrawingMenu, Screen>) MenuScreens.screens().get(ModMenuTypes.TALISMAN_DRAWING.get());

        TalismanDraft draft = TalismanDraft.of(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.FIREBALL));
        // The write order, context, block position, the long nonce, an int 3 and the draft, has to
        // be the order fromNetwork reads in; reordering either side breaks the two equality checks
        // below.
        FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer());
        TalismanDrawingContext.TALISMAN.write(payload);
        payload.m_130064_(new BlockPos(4280, 70, 270));
        payload.writeLong(99L);
        payload.m_130130_(3);
        TalismanDraftCodec.write(payload, draft);
        TalismanDrawingMenu menu = TalismanDrawingMenu.fromNetwork(5, host.player.m_150109_(), payload);
        assertEquals(draft, menu.initialDraft());
        // The 99L written as a long must come back as the session nonce, showing the fields before
        // it were read in step.
        assertEquals(99L, menu.sessionNonce());
        Screen screen = drawing.create(menu, host.player.m_150109_(), Component.m_237113_("Talisman"));
        // The screen is built from the menu, not the raw payload, so it sees the draft decoded
        // above.
        assertTrue(screen instanceof TalismanDrawingScreen);
    }
}
