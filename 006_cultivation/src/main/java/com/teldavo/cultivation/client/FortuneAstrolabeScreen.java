/*
 * Draws a scaled fortune board for an open FortuneAstrolabeMenu: a light/dark ratio bar, then
 * either two ranking columns filtered by the selected tab or a table of per-realm losses. receive
 * attaches an incoming FortuneBoardPacket to the menu, and each frame m_88315_ reads that board
 * and draws inside one pose transform. While drawing, column and detail collect hover lines, which
 * are shown as a tooltip after the transform is popped. The layout uses fixed 400×246 units, and
 * m_7856_ computes the scale and origin that both drawing and m_6375_ click tests use to map
 * screen pixels into those units.
 */
package com.teldavo.cultivation.client;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.faction.FactionFortune;
import com.teldavo.cultivation.cultivation.faction.FortuneMerit;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.NpcSkinPool;
import com.teldavo.cultivation.inventory.FortuneAstrolabeMenu;
import com.teldavo.cultivation.network.FortuneBoardPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** 命象盘的客户端专用界面。 */
public final class FortuneAstrolabeScreen extends AbstractContainerScreen<FortuneAstrolabeMenu> {
	/**
	 * Panel size in layout units, plus ARGB fill and text colors; every coordinate below is in
	 * this 400×246 space.
	 */
	private static final int W = 400, H = 246, PAPER = -659745, INK = -13619920, MUTED = -10002855,
			GOLD = -5469868, BLUE = -14463101, DEEP_RED = -8901320;
	/**
	 * Translation key suffixes for the tabs; tab indexes this array, and index 3 replaces the
	 * columns with the rules page.
	 */
	private static final String[] TABS = { "all", "players", "npcs", "rules" };
	private static final ResourceLocation LANDSCAPE = new ResourceLocation("teldavo_cultivation",
			"textures/gui/fate_landscape.png"),
			LIGHT_SEAL = new ResourceLocation("teldavo_cultivation", "textures/gui/spell_righteous_protection.png"),
			DARK_SEAL = new ResourceLocation("teldavo_cultivation", "textures/gui/spell_senluo_favor.png");
	/**
	 * Face textures cached by portrait string, so a hash or path is resolved once instead of every
	 * frame; player hashes and NPC paths share this map.
	 */
	private final Map<String, ResourceLocation> portraits = new HashMap<>();
	private int tab;
	/**
	 * scale and the origin x0,y0 map layout units to screen pixels; set in m_7856_ and read by
	 * drawing and by click tests alike.
	 */
	private float scale;
	private int x0, y0;
	/**
	 * Tooltip lines for the row under the mouse; cleared at the start of each frame and filled by
	 * detail.
	 */
	private List<Component> hover;

	public FortuneAstrolabeScreen(FortuneAstrolabeMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
	}

	/**
	 * Attaches the packet only when the local player's open menu is a FortuneAstrolabeMenu whose
	 * f_38840_ equals packet.menu(), so a packet for a closed or different menu is dropped; until
	 * one lands, board stays null and the loading text shows.
	 */
	public static void receive(FortuneBoardPacket packet) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null && player.f_36096_ instanceof FortuneAstrolabeMenu menu
				&& menu.f_38840_ == packet.menu())
			menu.board = packet;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Fits the panel with a 3-pixel margin per side but never enlarges it: f_96543_ 306 and
		// f_96544_ 500 give min(300/400, 494/246) = 0.75, under the 1.0 cap.
		scale = Math.min(1.0f, Math.min((f_96543_ - 6.0f) / W, (f_96544_ - 6.0f) / H));
		// Centers the scaled panel; width 306 at scale 0.75 gives x0 = round((306 - 300) / 2) = 3.
		x0 = Math.round((f_96543_ - W * scale) / 2.0f);
		y0 = Math.round((f_96544_ - H * scale) / 2.0f);
	}

	private static Component tr(String key, Object... args) {
		return Component.m_237110_("fortune_board." + key, args);
	}

	/**
	 * Fitting text is drawn as is; longer text is cut to the width left after the ellipsis (at
	 * least 1) and the ellipsis appended, keeping it within width.
	 */
	private void fit(GuiGraphics g, Component text, int x, int y, int width, int color) {
		int size = f_96547_.m_92852_(text);
		if (size <= width)
			g.m_280614_(f_96547_, text, x, y, color, false);
		else
			g.m_280056_(f_96547_,
					f_96547_.m_92854_(text, Math.max(1, width - f_96547_.m_92895_("…"))).getString() + "…",
					x, y, color, false);
	}

	private void center(GuiGraphics g, Component text, int x, int y, int color) {
		g.m_280614_(f_96547_, text, x - f_96547_.m_92852_(text) / 2, y, color, false);
	}

	@Override
	protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		m_280273_(g);
		hover = null;
		// Mouse is converted with the same origin and scale as the pose below, so hit tests in
		// column compare against the coordinates it draws with.
		int x = (int) Math.floor((mx - x0) / scale), y = (int) Math.floor((my - y0) / scale);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x0, y0, 0.0f);
		g.m_280168_().m_85841_(scale, scale, 1.0f);
		g.m_280509_(0, 0, W, H, -12499896);
		g.m_280509_(2, 2, W - 2, H - 2, GOLD);
		g.m_280509_(3, 3, W - 3, H - 3, PAPER);
		g.m_280411_(LANDSCAPE, 3, 3, W - 6, H - 6, 0, 0, 1024, 683, 1024, 683);
		g.m_280509_(3, 3, W - 3, H - 3, -1459948572);
		// The two gold rules stop 9 units short of the title on each side, using half the title's
		// width around the center x = 200.
		int half = f_96547_.m_92852_(f_96539_) / 2;
		g.m_280509_(73, 14, 200 - half - 9, 15, GOLD);
		g.m_280509_(200 + half + 9, 14, 327, 15, GOLD);
		center(g, f_96539_, 200, 10, INK);
		// The glyph sits inside the 375–396 × 4–24 region that m_6375_ treats as the close button.
		g.m_280056_(f_96547_, "×", 383, 9, MUTED, false);

		FortuneBoardPacket board = f_97732_.board;
		if (board == null)
			center(g, tr("loading"), 200, 37, MUTED);
		else {
			// righteous is a share out of 10,000 and the dark share is its complement.
			int righteous = board.righteous(), evil = 10_000 - righteous;
			fit(g, tr("ratio_light", FactionFortune.percent(righteous)), 14, 29, 175, BLUE);
			Component dark = tr("ratio_dark", FactionFortune.percent(evil));
			g.m_280614_(f_96547_, dark, 386 - f_96547_.m_92852_(dark), 29, DEEP_RED, false);
			// Boundary on the 372-unit track from x = 14: righteous 2,500 gives 14 + round(93.0) =
			// 107, blue to its left and red to its right.
			int split = 14 + Math.round(372 * righteous / 10_000.0f);
			g.m_280509_(13, 42, 387, 50, -3555929);
			g.m_280509_(14, 43, split, 49, BLUE);
			g.m_280509_(split, 43, 386, 49, DEEP_RED);

			if (tab == 3)
				rules(g);
			else {
				column(g, board, MoralityHelper.Path.RIGHTEOUS, 12, x, y);
				column(g, board, MoralityHelper.Path.EVIL, 204, x, y);
			}
		}

		// Tabs are 82 units wide on an 86-unit pitch from x = 28, matching the hit ranges in
		// m_6375_; each icon-plus-label block is centered in its tab.
		for (int i = 0; i < TABS.length; i++) {
			int left = 28 + 86 * i;
			g.m_280509_(left, 221, left + 82, 238, i == tab ? -12430245 : -1515828);
			int start = left + (82 - f_96547_.m_92852_(tr(TABS[i])) - 15) / 2;
			// With no local player, tab 1 falls through to the item icon branch instead of a face.
			if (i == 1 && f_96541_.f_91074_ != null)
				PlayerFaceRenderer.m_280354_(g, f_96541_.f_91074_.m_108560_(), start, 224, 11);
			else if (i == 2) {
				PlayerFaceRenderer.m_280354_(g, NpcSkinPool.texture(1), start, 224, 8);
				PlayerFaceRenderer.m_280354_(g, NpcSkinPool.texture(25), start + 5, 227, 8);
			} else
				itemIcon(g, i == 0 ? Items.f_42614_ : Items.f_42522_, start, 224, 12);
			g.m_280614_(f_96547_, tr(TABS[i]), start + 16, 226, i == tab ? 0xFFFFFFFF : INK, false);
		}
		// The tooltip comes after the pop, so it is drawn unscaled at the raw mouse position.
		g.m_280168_().m_85849_();
		if (hover != null)
			g.m_280666_(f_96547_, hover, mx, my);
	}

	/**
	 * mx and my arrive in layout units. Tab 0 keeps every row of the side, tab 1 only players, tab
	 * 2 only NPCs, since player() is compared with tab == 1; rows are ordered by
	 * FortuneMerit.ORDER and cut to five.
	 */
	private void column(GuiGraphics g, FortuneBoardPacket board, MoralityHelper.Path side, int x, int mx, int my) {
		boolean light = side == MoralityHelper.Path.RIGHTEOUS;
		int accent = light ? BLUE : DEEP_RED;
		List<FortuneMerit.Row> rows = board.rows().stream()
				.filter(r -> r.actor().side() == side && (tab == 0 || r.actor().player() == (tab == 1)))
				.sorted(FortuneMerit.ORDER).limit(5).toList();
		int w = 184;
		g.m_280509_(x, 57, x + w, 216, -1446265435);
		g.m_280509_(x + 1, 58, x + w - 1, 215, -301991445);
		g.m_280509_(x, 57, x + w, 74, accent);
		Component banner = tr(light ? "righteous" : "evil");
		int start = x + (w - f_96547_.m_92852_(banner) - 16) / 2;
		g.m_280411_(light ? LIGHT_SEAL : DARK_SEAL, start, 59, 13, 13, 0, 0, 32, 32, 32, 32);
		g.m_280614_(f_96547_, banner, start + 17, 62, 0xFFFFFFFF, false);
		// With nothing left after filtering, only the header and an empty note are drawn, and no
		// hover can be set.
		if (rows.isEmpty()) {
			center(g, tr("empty"), x + w / 2, 121, MUTED);
			return;
		}

		// The first sorted row is the leader and gets the large card.
		FortuneMerit.Row leader = rows.get(0);
		Component type = tr(leader.actor().player() ? "player" : "npc");
		g.m_280509_(x + 6, 80, x + 36, 110, GOLD);
		g.m_280509_(x + 7, 81, x + 35, 109, -1976899);
		portrait(g, leader.actor(), x + 8, 82, 26);
		fit(g, tr("first", leader.actor().name()), x + 41, 83, w - 47, accent);
		fit(g, tr("profile", type, leader.actor().realm()), x + 41, 98, w - 47, MUTED);
		itemIcon(g, Items.f_42383_, x + 7, 111, 10);
		fit(g, tr("combat", leader.kills(), leader.wards()), x + 21, 113, w - 26, INK);
		g.m_280411_(light ? LIGHT_SEAL : DARK_SEAL, x + 8, 124, 9, 9, 0, 0, 32, 32, 32, 32);
		fit(g, tr("gained", FactionFortune.percent(leader.points())), x + 21, 125, w - 26, accent);
		g.m_280509_(x + 6, 136, x + w - 6, 137, -3228514);
		// Hovering anywhere over the leader card, y 76 to 135, shows its detail.
		if (mx >= x && mx < x + w && my >= 76 && my < 136)
			detail(leader);

		for (int i = 1; i < rows.size(); i++) {
			FortuneMerit.Row row = rows.get(i);
			// Ranks 2 to 5 sit at y 142, 159, 176 and 193; each hover band runs from 2 units above
			// the row to 12 below.
			int y = 142 + (i - 1) * 17;
			if (mx >= x && mx < x + w && my >= y - 2 && my < y + 12) {
				g.m_280509_(x + 3, y - 2, x + w - 3, y + 12, -1120812);
				detail(row);
			}
			String earned = "+" + FactionFortune.percent(row.points());
			g.m_280056_(f_96547_, Integer.toString(i + 1), x + 7, y, MUTED, false);
			g.m_280509_(x + 20, y - 3, x + 34, y + 11, -3820130);
			portrait(g, row.actor(), x + 21, y - 2, 12);
			// Name width leaves room for the right-aligned earned share so the two do not overlap.
			fit(g, row.actor().name(), x + 38, y, w - 47 - f_96547_.m_92895_(earned), INK);
			g.m_280056_(f_96547_, earned, x + w - 7 - f_96547_.m_92895_(earned), y, accent, false);
		}
	}

	/**
	 * Scales the 16-unit item render down to size inside its own push/pop, leaving the outer pose
	 * untouched.
	 */
	private void itemIcon(GuiGraphics g, Item item, int x, int y, int size) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(x, y, 0.0f);
		g.m_280168_().m_85841_(size / 16.0f, size / 16.0f, 1.0f);
		g.m_280480_(item.m_7968_(), 0, 0);
		g.m_280168_().m_85849_();
	}

	/**
	 * For players, picks the local player's own skin when the id matches, then the connection's
	 * player info for that id, then the id's default skin if no portrait is set, else a texture
	 * loaded from the public Minecraft texture service when the portrait is 40 to 64 lowercase hex
	 * characters. NPC portraits must parse as a teldavo_cultivation resource under
	 * textures/entity/, else pool texture 0 is used.
	 */
	private void portrait(GuiGraphics g, FortuneMerit.Actor actor, int x, int y, int size) {
		ResourceLocation skin;
		if (actor.player()) {
			PlayerInfo info = f_96541_.m_91403_() == null ? null
					: f_96541_.m_91403_().m_104949_(actor.id());
			if (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20148_().equals(actor.id()))
				skin = f_96541_.f_91074_.m_108560_();
			else if (info != null)
				skin = info.m_105337_();
			else if (actor.portrait().isEmpty())
				skin = DefaultPlayerSkin.m_118627_(actor.id());
			else
				skin = portraits.computeIfAbsent(actor.portrait(),
						hash -> hash.matches("[0-9a-f]{40,64}") ? f_96541_.m_91109_()
								.m_118825_(new MinecraftProfileTexture(
										"https://textures.minecraft.net/texture/" + hash, Map.of()),
										MinecraftProfileTexture.Type.SKIN)
								: DefaultPlayerSkin.m_118627_(actor.id()));
		} else
			skin = portraits.computeIfAbsent(actor.portrait(), path -> {
				// An unparseable path yields null and falls back like any path outside the mod's
				// entity textures.
				ResourceLocation loc = ResourceLocation.m_135820_(path);
				return loc != null && loc.m_135827_().equals("teldavo_cultivation")
						&& loc.m_135815_().startsWith("textures/entity/") ? loc
								: NpcSkinPool.texture(0);
			});
		PlayerFaceRenderer.m_280354_(g, skin, x, y, size);
	}

	/**
	 * When two rows are hovered in one frame, the later call's lines win.
	 */
	private void detail(FortuneMerit.Row r) {
		hover = List.of(r.actor().name(),
				tr("profile", tr(r.actor().player() ? "player" : "npc"), r.actor().realm()),
				tr("combat", r.kills(), r.wards()),
				tr("gained", FactionFortune.percent(r.points())));
	}

	private void rules(GuiGraphics g) {
		itemIcon(g, Items.f_42383_, 14, 58, 12);
		itemIcon(g, Items.f_42740_, 27, 58, 12);
		fit(g, tr("rules_hint"), 44, 60, 342, INK);
		Realm[] realms = { Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL,
				Realm.SOUL_FORMATION, Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
				Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL };
		for (int i = 0; i < realms.length; i++) {
			// Two columns of five: i = 7 lands at x 207, y 84 + 21 × 2 = 126; each row shows loss
			// for true, then for false.
			int x = i < 5 ? 14 : 207, y = 84 + 21 * (i % 5);
			Realm realm = realms[i];
			// First and last rows use their own labels instead of the realm's display name.
			Component label = i == 0 ? tr("mortals_qi") : i == 9 ? tr("immortals") : realm.displayName();
			fit(g, label, x, y, 89, INK);
			String values = FactionFortune.percent(FactionFortune.loss(realm, true)) + " / "
					+ FactionFortune.percent(FactionFortune.loss(realm, false));
			g.m_280056_(f_96547_, values, x + 99, y, INK, false);
		}
		int y = 194;
		// Note wraps at 370 units, one line every 10 units from y = 194.
		for (FormattedCharSequence line : f_96547_.m_92923_(tr("rules_note"), 370)) {
			g.m_280649_(f_96547_, line, 15, y, MUTED, false);
			y += 10;
		}
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// Same conversion as in m_88315_, so click regions line up with what was drawn.
		double x = (mx - x0) / scale, y = (my - y0) / scale;
		if (button == 0 && x >= 375 && x < 396 && y >= 4 && y < 24) {
			m_7379_();
			return true;
		}
		// Picks the tab whose 82-unit span holds x; clicks in the 4-unit gaps fall through to the
		// superclass.
		if (button == 0 && y >= 221 && y < 238)
			for (int i = 0; i < TABS.length; i++)
				if (x >= 28 + 86 * i && x < 110 + 86 * i) {
					tab = i;
					return true;
				}
		return super.m_6375_(mx, my, button);
	}
}
