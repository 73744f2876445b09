/*
 * Shows the Tianhu hatred effect's hated names in the inventory effect list. Name packets are
 * merged by the shared assembly, and the local player sees the names only when the assembled owner
 * matches their UUID. On each screen frame the recorded row is cleared, the effect renderer
 * records where the hatred row is drawn, and the post-render and scroll handlers test the mouse
 * against that row to show the paged tooltip or turn the page. In compact mode, the existing
 * tooltip headed by the effect name is replaced instead. Logging out clears all state.
 */
package com.teldavo.cultivation.client;

import com.mojang.datafixers.util.Either;
import com.teldavo.cultivation.network.DemonHatredNameAssembly;
import com.teldavo.cultivation.network.DemonHatredNamesPacket;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client presentation for the Tianhu hatred effect: shows the hated mothers' names in the
 * effect row and its tooltip, paged by mouse scroll.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DemonHatredClient {
    private static final DemonHatredNameAssembly ASSEMBLY = new DemonHatredNameAssembly();
    private static final int PAGE_SIZE = 6;
    private static final int TEXT_WIDTH = 88;
    /**
     * The owner UUID and name list are only replaced together, and only once the assembly reports
     * a complete set.
     */
    private static UUID owner;
    private static List<Component> mothers = List.of();
    /**
     * This index can run past either end while scrolling; tooltip() wraps it back into range
     * before use.
     */
    private static int page;
    /**
     * Set only by renderInventoryIcon during the current frame, so a stale row from an earlier
     * frame or another screen never counts as hovered.
     */
    private static Screen rowScreen;
    private static int rowX;
    private static int rowY;
    private static int rowHeight = 32;
    private static boolean compact;

    private DemonHatredClient() {}

    public static void accept(DemonHatredNamesPacket packet) {
        if (!ASSEMBLY.accept(packet)) return;
        // The page resets to the first page only when the owner or the names change, so a resend
        // of the same list keeps the page the player is on. A null owner never equals the
        // assembled one, so the first packet also starts at page 0.
        if (!ASSEMBLY.owner().equals(owner) || !mothers.equals(ASSEMBLY.names())) page = 0;
        owner = ASSEMBLY.owner();
        mothers = ASSEMBLY.names();
    }

    private static List<Component> currentNames() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // Names sent for another player are never shown to this client.
        return me != null && me.m_20148_().equals(owner) ? mothers : List.of();
    }

    private static Component named(Component mother) {
        return Component.m_237110_("effect.teldavo_cultivation.tianhu_hatred.named", mother);
    }

    public static List<Component> tooltip() {
        var names = currentNames();
        if (names.isEmpty()) return List.of(Component.m_237115_("effect.teldavo_cultivation.tianhu_hatred"));
        // This is ceiling division. For example, 13 names with 6 per page give 3 pages, and
        // floorMod turns page -1 into 2 and page 3 into 0.
        var pages = (names.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        page = Math.floorMod(page, pages);
        List<Component> out = new ArrayList<>();
        for (int index = page * PAGE_SIZE; index < Math.min(names.size(), (page + 1) * PAGE_SIZE); index++) {
            out.add(named(names.get(index)));
        }
        out.add(Component.m_237115_("siege.hatred.permanent"));
        if (pages > 1) out.add(Component.m_237110_("siege.hatred.page", page + 1, pages));
        return List.copyOf(out);
    }

    @SubscribeEvent
    public static void resetFrame(ScreenEvent.Render.Pre event) {
        rowScreen = null;
    }

    @SubscribeEvent
    public static void inventoryMode(ScreenEvent.RenderInventoryMobEffects event) {
        compact = event.isCompact();
    }

    @SubscribeEvent
    public static void renderHover(ScreenEvent.Render.Post event) {
        // Only the wide layout is handled here; compact rows get their lines through
        // compactTooltip.
        if (!compact && rowScreen == event.getScreen() && hovered(event.getMouseX(), event.getMouseY())) {
            event.getGuiGraphics().m_280677_(Minecraft.m_91087_().f_91062_, tooltip(), Optional.empty(), event.getMouseX(), event.getMouseY());
        }
    }

    private static boolean hovered(double x, double y) {
        return rowScreen != null && x >= rowX && x < rowX + (compact ? 32 : 120)
                && y >= rowY && y < rowY + rowHeight;
    }

    private static int visibleRowHeight(MobEffectInstance effect) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 32;
        Collection<MobEffectInstance> active = player.m_21220_();
        // With more than five active effects the rows squeeze together. For example, 7 effects
        // give 132/6 = 22 pixels per row, while 3 effects keep 33.
        int stride = active.size() > 5 ? 132 / (active.size() - 1) : 33;
        var rendered = active.stream().filter(ForgeHooksClient::shouldRenderEffect).sorted().toList();
        boolean found = false;
        for (var instance : rendered) {
            // When another rendered row follows, it overlaps this one, so the hover height is
            // capped at the stride. A last row, or an effect not found among the rendered ones,
            // keeps the full 32.
            if (found) return Math.min(32, stride);
            if (instance.m_19544_() == effect.m_19544_()) found = true;
        }
        return 32;
    }

    @SubscribeEvent
    public static void scroll(ScreenEvent.MouseScrolled.Pre event) {
        if (event.getScreen() == rowScreen && currentNames().size() > PAGE_SIZE
                && hovered(event.getMouseX(), event.getMouseY())) {
            // Scrolling up goes to the previous page and scrolling down to the next. Cancelling
            // stops the screen from also handling the scroll.
            page += event.getScrollDelta() > 0 ? -1 : 1;
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void compactTooltip(RenderTooltipEvent.GatherComponents event) {
        // Only tooltips with no item behind them, like the compact effect tooltip, are checked.
        if (!event.getItemStack().m_41619_() || event.getTooltipElements().isEmpty()) return;
        var first = event.getTooltipElements().get(0).left().orElse(null);
        if (!(first instanceof Component component) || !(component.m_214077_() instanceof TranslatableContents contents)
                || !contents.m_237508_().equals("effect.teldavo_cultivation.tianhu_hatred")) return;
        event.getTooltipElements().clear();
        // The whole tooltip is replaced with the current page of names.
        for (Component line : tooltip()) event.getTooltipElements().add(Either.left(line));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ASSEMBLY.clear();
        owner = null;
        mothers = List.of();
        page = 0;
        rowScreen = null;
    }

    public static final class Renderer implements IClientMobEffectExtensions {
        @Override
        public boolean renderInventoryIcon(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
            // It returns false so the default icon still draws; the call is used only to record
            // where the hatred row sits this frame.
            if (effect.m_19544_() != ModEffects.TIANHU_HATRED.get()) return false;
            rowScreen = screen;
            rowX = x - (compact ? 7 : 6);
            rowY = y;
            rowHeight = visibleRowHeight(effect);
            return false;
        }

        @Override
        public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
            if (effect.m_19544_() != ModEffects.TIANHU_HATRED.get()) return false;
            List<Component> names = currentNames();
            Component source = names.isEmpty() ? effect.m_19544_().m_19482_() : named(names.get(0));
            Font font = Minecraft.m_91087_().f_91062_;
            int sourceWidth = font.m_92852_(source);
            // The scale is the width budget over the text width, clamped to 0.7 through 1. For
            // example, a 110-pixel name scales to 0.8 and just fits, while a 150-pixel name stays
            // at 0.7, which is 105 pixels, too wide.
            float scale = Math.max(0.7F, Math.min(1.0F, TEXT_WIDTH / (float) Math.max(1, sourceWidth)));
            FormattedText title = source;
            if (sourceWidth * scale > TEXT_WIDTH) {
                // In the 150-pixel case the unscaled budget is floor(88/0.7) = 125. The ellipsis
                // width, styled like the name, is taken off that before cutting the text.
                int plainBudget = (int) Math.floor(TEXT_WIDTH / (double) scale);
                Component ellipsis = CommonComponents.f_238772_.m_6881_().m_130948_(source.m_7383_());
                title = FormattedText.m_130773_(font.m_92854_(source, Math.max(0, plainBudget - font.m_92852_(ellipsis))), ellipsis);
            }
            graphics.m_280588_(x + 28, y + 4, x + 118, y + 16);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 28, y + 6, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            graphics.m_280649_(font, Language.m_128107_().m_5536_(title), 0, 0, 16773608, false);
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
            // The second line shows how many other names exist, or the permanent notice when there
            // is at most one name.
            graphics.m_280614_(font, Component.m_237110_(names.size() > 1 ? "siege.hatred.more" : "siege.hatred.permanent", Math.max(0, names.size() - 1)), x + 28, y + 17, 0xDD899B, false);
            return true;
        }
    }
}
