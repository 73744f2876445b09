/*
 * Checks the cultivation tab that is added to Touhou Little Maid's maid screen. Posting the
 * screen-init event must add the teldavo_cultivation:open button only when the screen's menu
 * carries a maid. Pressing the button must then leave the player in a MaidCultivationMenu for that
 * same maid. The extension is built with its casting animation registered, and maidScreen builds a
 * minimal screen over an anonymous maid menu for the event to read. The finally block restores the
 * player, the maid, the bridge and the provider.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.magic.MagicCastingAnimationManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import host.Launcher;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** The cultivation tab on Touhou Little Maid's maid screen: it is added for a maid's screen and opens her cultivation panel. */
class MaidCultivationClientButtonTest {
    @Test
    void aMaidsScreenGetsTheCultivationTabWhichOpensHerPanel() {
        Launcher host = TestHost.get();
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        MaidCultivationExtension extension = new MaidCultivationExtension();
        extension.registerMagicCastingAnimation(new MagicCastingAnimationManager()); // as the client loads the extension
        // This is the same census guard as in the other maid tests. If the next tick is a multiple
        // of 1200, it is taken now, before the maid is added.
        if ((host.level.m_46467_() + 1) % 1_200 == 0) host.tick(1);
        EntityMaid maid = new EntityMaid(host.level);
        maid.m_6034_(40_060.5, 70, 60.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
        Vec3 home = host.player.m_20182_();
        try {
            // The player stands two blocks from the maid while the tab is pressed.
            host.player.m_6034_(40_062.5, 70, 60.5);
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            // A screen whose menu holds a null maid, to show the handler adds nothing there.
            MaidContainerGuiEvent.Init strays = new MaidContainerGuiEvent.Init(maidScreen(host, null), 100, 50);
            MinecraftForge.EVENT_BUS.post(strays);
            assertFalse(strays.getButtons().containsKey("teldavo_cultivation:open"), "a screen without a maid gets no tab");
            MaidContainerGuiEvent.Init init = new MaidContainerGuiEvent.Init(maidScreen(host, maid), 100, 50);
            MinecraftForge.EVENT_BUS.post(init);
            ((Button) init.getButtons().get("teldavo_cultivation:open")).onPress();
            MaidCultivationMenu panel = assertInstanceOf(MaidCultivationMenu.class, host.player.f_36096_);
            // The panel must hold the very maid the screen was built for, not a copy.
            assertSame(maid, panel.maid());
        } finally {
            host.player.m_6915_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            maid.m_146870_();
            host.level.entities().remove(maid);
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }

    /** Touhou Little Maid's own screen on a maid's menu (its stand-in: the tab only reads the menu's maid). */
    private static AbstractContainerScreen<AbstractMaidContainer> maidScreen(Launcher host, EntityMaid maid) {
        // An anonymous subclass wraps the given maid, or null for the stray case. Its two
        // overrides fill the abstract members with an empty stack and true.
        AbstractMaidContainer menu = new AbstractMaidContainer(null, 1, maid) {
            @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
            @Override public boolean m_6875_(Player player) { return true; }
        };
        // The only override has an empty body, so the screen draws nothing; the tab reads nothing
        // but the menu.
        return new AbstractContainerScreen<>(menu, host.player.m_150109_(), Component.m_237119_()) {
            @Override protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { }
        };
    }
}
