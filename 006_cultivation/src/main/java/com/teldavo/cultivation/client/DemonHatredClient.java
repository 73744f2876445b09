/*
 * Collects name lists for the hatred effect on the client and shows them in the inventory effect
 * panel. accept stores lists completed by the shared assembly. Each frame, Renderer draws the
 * effect row's title and detail line and records the row's screen, position and height. The screen
 * handlers then use that record to draw a paged tooltip on hover, to turn pages on scroll, and to
 * replace the compact-mode tooltip. resetFrame clears the record before every render, so a row
 * that stopped drawing is no longer hit-tested.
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DemonHatredClient {
	/**
	 * Builds complete name lists from packets; only a true result from accept changes the stored
	 * owner and names.
	 */
	private static final DemonHatredNameAssembly ASSEMBLY = new DemonHatredNameAssembly();
	private static final int PAGE_SIZE = 6;
	private static final int TEXT_WIDTH = 88;
	private static UUID owner;
	private static List<Component> mothers = List.of();
	/**
	 * May go below zero or past the last page; tooltip() wraps it back into range before use.
	 */
	private static int page;
	private static Screen rowScreen;
	private static int rowX;
	private static int rowY;
	/**
	 * Hover height of the recorded row, which shrinks when effect rows overlap.
	 */
	private static int rowHeight = 32;
	private static boolean compact;

	private DemonHatredClient() {
	}

	public static void accept(DemonHatredNamesPacket packet) {
		if (!ASSEMBLY.accept(packet))
			return;
		// Goes back to the first page only when the owner or the list changed, so an identical
		// resend keeps the reader's place.
		if (!ASSEMBLY.owner().equals(owner) || !mothers.equals(ASSEMBLY.names()))
			page = 0;
		owner = ASSEMBLY.owner();
		mothers = ASSEMBLY.names();
	}

	// Names only apply when they were sent for the local player.
	private static List<Component> currentNames() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		return player != null && player.m_20148_().equals(owner) ? mothers : List.of();
	}

	private static Component named(Component mother) {
		return Component.m_237110_("effect.teldavo_cultivation.tianhu_hatred.named", mother);
	}

	public static List<Component> tooltip() {
		List<Component> names = currentNames();
		if (names.isEmpty())
			return List.of(Component.m_237115_("effect.teldavo_cultivation.tianhu_hatred"));
		// Rounds up, so 13 names give (13 + 5) / 6 = 3 pages; names is non-empty here, so there is
		// at least one page.
		int pages = (names.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		// Wraps scrolling, so page -1 with 3 pages becomes page 2 and page 3 becomes page 0.
		page = Math.floorMod(page, pages);
		List<Component> lines = new ArrayList<>();
		// On page 2 of 13 names, i runs from 12 up to min(13, 18), so the page shows one name.
		for (int i = page * PAGE_SIZE; i < Math.min(names.size(), (page + 1) * PAGE_SIZE); i++)
			lines.add(named(names.get(i)));
		lines.add(Component.m_237115_("siege.hatred.permanent"));
		if (pages > 1)
			lines.add(Component.m_237110_("siege.hatred.page", page + 1, pages));
		return List.copyOf(lines);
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
		// Only full-size rows get this tooltip; compact rows get their lines through
		// compactTooltip instead.
		if (!compact && rowScreen == event.getScreen() && hovered(event.getMouseX(), event.getMouseY()))
			event.getGuiGraphics().m_280677_(Minecraft.m_91087_().f_91062_, tooltip(), Optional.empty(),
					event.getMouseX(), event.getMouseY());
	}

	private static boolean hovered(double x, double y) {
		// Half-open box, 32 wide in compact mode and 120 otherwise, starting at the recorded row
		// corner.
		return rowScreen != null && x >= rowX && x < rowX + (compact ? 32 : 120) && y >= rowY
				&& y < rowY + rowHeight;
	}

	// Rows overlap when many effects are shown, so the hover area shrinks to the spacing of the next row.
	private static int visibleRowHeight(MobEffectInstance effect) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null)
			return 32;
		Collection<MobEffectInstance> active = player.m_21220_();
		// With more than five effects the rows share 132 pixels, so 7 effects give a pitch of 132
		// / 6 = 22.
		int pitch = active.size() > 5 ? 132 / (active.size() - 1) : 33;
		boolean found = false;
		// Walks the rendered effects in sorted order; a row followed by another is capped at the
		// pitch, and the last row keeps 32.
		for (MobEffectInstance row : active.stream()
				.filter(ForgeHooksClient::shouldRenderEffect).sorted().toList()) {
			if (found)
				return Math.min(32, pitch);
			if (row.m_19544_() == effect.m_19544_())
				found = true;
		}
		return 32;
	}

	@SubscribeEvent
	public static void scroll(ScreenEvent.MouseScrolled.Pre event) {
		// Paging only happens when there is more than one page and the pointer is over the
		// recorded row.
		if (event.getScreen() == rowScreen && currentNames().size() > PAGE_SIZE
				&& hovered(event.getMouseX(), event.getMouseY())) {
			// Scrolling up goes back one page. Cancelling the event stops the screen from also
			// handling the scroll.
			page += event.getScrollDelta() > 0 ? -1 : 1;
			event.setCanceled(true);
		}
	}

	// Replaces the compact-mode effect tooltip with the named list.
	@SubscribeEvent
	public static void compactTooltip(RenderTooltipEvent.GatherComponents event) {
		// Needs at least one element, and passes only when the stack check holds.
		if (!event.getItemStack().m_41619_() || event.getTooltipElements().isEmpty())
			return;
		var first = event.getTooltipElements().get(0).left().orElse(null);
		// Matches the plain effect key, the same text tooltip() returns when no names apply.
		if (first instanceof Component component && component.m_214077_() instanceof TranslatableContents contents
				&& contents.m_237508_().equals("effect.teldavo_cultivation.tianhu_hatred")) {
			// Clears the gathered elements and refills them with every line of tooltip().
			event.getTooltipElements().clear();
			for (Component line : tooltip())
				event.getTooltipElements().add(Either.left(line));
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Drops the partial assembly and all stored names and row state, so nothing carries over
		// to the next connection.
		ASSEMBLY.clear();
		owner = null;
		mothers = List.of();
		page = 0;
		rowScreen = null;
	}

	public static final class Renderer implements IClientMobEffectExtensions {
		@Override
		public boolean renderInventoryIcon(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen,
				GuiGraphics graphics, int x, int y, int blitOffset) {
			// Returning false keeps the default icon drawing; this method only records where the
			// row is.
			if (effect.m_19544_() != ModEffects.TIANHU_HATRED.get())
				return false;
			// Remember where the row was drawn for hover and scroll handling.
			rowScreen = screen;
			// Moves the hover box left of the given x, by 7 in compact mode and by 6 otherwise.
			rowX = x - (compact ? 7 : 6);
			rowY = y;
			rowHeight = visibleRowHeight(effect);
			return false;
		}

		@Override
		public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen,
				GuiGraphics graphics, int x, int y, int blitOffset) {
			if (effect.m_19544_() != ModEffects.TIANHU_HATRED.get())
				return false;
			List<Component> names = currentNames();
			// Shows the first name as the title, or the effect's own name when no names apply.
			Component title = names.isEmpty() ? effect.m_19544_().m_19482_() : named(names.get(0));
			Font font = Minecraft.m_91087_().f_91062_;
			int titleWidth = font.m_92852_(title);
			// Shrink long titles down to a minimum scale, then cut them with an ellipsis.
			float scale = Math.max(0.7F, Math.min(1.0F, TEXT_WIDTH / (float) Math.max(1, titleWidth)));
			FormattedText shown = title;
			if (titleWidth * scale > TEXT_WIDTH) {
				// At scale 0.7, 88 / 0.7 floors to 125 unscaled pixels; the ellipsis width is
				// taken from that before trimming.
				int budget = (int) Math.floor((double) TEXT_WIDTH / scale);
				Component ellipsis = CommonComponents.f_238772_.m_6881_().m_130948_(title.m_7383_());
				shown = FormattedText.m_130773_(
						font.m_92854_(title, Math.max(0, budget - font.m_92852_(ellipsis))), ellipsis);
			}
			// Clips the title to a 90-by-12 box and scales it in its own pose, so the detail line
			// below keeps normal size.
			graphics.m_280588_(x + 28, y + 4, x + 118, y + 16);
			graphics.m_280168_().m_85836_();
			graphics.m_280168_().m_252880_(x + 28, y + 6, 0);
			graphics.m_280168_().m_85841_(scale, scale, 1);
			graphics.m_280649_(font, Language.m_128107_().m_5536_(shown), 0, 0, 0xFFF1E8, false);
			graphics.m_280168_().m_85849_();
			graphics.m_280618_();
			// With 4 names this reports 3 more; with one name or none it shows the permanent line.
			Component detail = Component.m_237110_(
					names.size() > 1 ? "siege.hatred.more" : "siege.hatred.permanent",
					Math.max(0, names.size() - 1));
			graphics.m_280614_(font, detail, x + 28, y + 17, 0xDD899B, false);
			// Returning true means the text drawn here stands in place of the default effect text.
			return true;
		}
	}
}
