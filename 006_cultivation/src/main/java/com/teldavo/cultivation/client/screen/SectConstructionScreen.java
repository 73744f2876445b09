/*
 * Shows a scaled popup for planning and running a sect construction project from an NBT snapshot
 * sent by the server, and turns button presses into action packets. open routes each incoming
 * snapshot. Scene and ghost-preview snapshots go elsewhere, a snapshot without a request id opens
 * a fresh screen, and a reply carrying the pending request's id refreshes the open screen in
 * place. send allows one request at a time. Its id disables the buttons until the reply arrives or
 * the tick countdown expires. Layout uses a fixed 410 by 286 canvas, which render and the mouse
 * handlers scale and offset to fit the window.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.ConstructionScene;
import com.teldavo.cultivation.client.SectConstructionGhostRenderer;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectConstructionPlan;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class SectConstructionScreen extends StyledPopupScreen {
	private static final int W = 410;
	private static final int H = 286;
	private static final int RIGHT = 144;
	private static final int DETAIL = 254;
	private static final int PAGE_SIZE = 4;
	private CompoundTag data;
	private SectConstructionPlan.Kind preview;
	/**
	 * Id of the request in flight, echoed back by the server's reply; while non-null, send does
	 * nothing and buttons made through button are inactive.
	 */
	private UUID pending;
	/**
	 * Ticks left before an unanswered request is abandoned; set to 100 by send.
	 */
	private int wait;
	private int layer;
	private int page;
	private int refreshTicks;
	private int kindPage;
	/**
	 * Canvas-to-screen factor and top-left offset, computed in init and shared by render and all
	 * mouse handlers.
	 */
	private float scale;
	private float left;
	private float top;

	public SectConstructionScreen(CompoundTag snapshot) {
		super(tr("title"));
		apply(snapshot);
	}

	private static Component tr(String key, Object... args) {
		return Component.m_237110_("sect_construction." + key, args);
	}

	private void apply(CompoundTag snapshot) {
		// The snapshot is copied, so the caller's tag and this screen's data stay independent.
		data = snapshot.m_6426_();
		// A selected kind always wins for the preview; with no selection the previous preview
		// stays, or RESIDENCE on first open, and the layer and page return to zero.
		SectConstructionPlan.Kind selected = selected();
		if (selected != null)
			preview = selected;
		if (preview == null)
			preview = SectConstructionPlan.Kind.RESIDENCE;
		if (selected == null) {
			page = 0;
			layer = 0;
		}
		// Clamps the page after the material list shrinks, e.g. page 2 with 5 materials becomes
		// page 1.
		page = Math.min(page, pages() - 1);
	}
	public static void open(CompoundTag snapshot) {
		Minecraft mc = Minecraft.m_91087_();
		// Checks run in order: scene snapshots first, then snapshots for another dimension are
		// dropped, then the ghost renderer may consume it.
		if (snapshot.m_128471_("Scene")) {
			ConstructionScene.receive(snapshot);
			return;
		}
		if (mc.f_91073_ == null
				|| !mc.f_91073_.m_46472_().m_135782_().toString().equals(snapshot.m_128461_("Dimension")))
			return;
		if (SectConstructionGhostRenderer.receive(snapshot))
			return;
		if (snapshot.m_128471_("Palm")) {
			// Palm snapshots open their own screen, but a Palm reply to a request is dropped.
			if (!snapshot.m_128403_("Request"))
				PalmAbodeScreen.open(snapshot);
			return;
		}
		if (!snapshot.m_128403_("Request")) {
			mc.m_91152_(new SectConstructionScreen(snapshot));
		} else if (mc.f_91080_ instanceof SectConstructionScreen screen
				&& snapshot.m_128342_("Request").equals(screen.pending)) {
			screen.apply(snapshot);
			screen.pending = null;
			screen.wait = 0;
			// Rebuilds the widgets so enabled states reflect the new data and the cleared pending
			// id.
			screen.m_232761_();
		}
	}

	private SectConstructionPlan.Kind selected() {
		return SectConstructionPlan.Kind.byId(data.m_128461_("Kind"));
	}

	private ListTag materials() {
		return data.m_128437_("Materials", 10);
	}

	private int pages() {
		// Ceiling division with at least one page: 9 materials give (9+3)/4 = 3 pages, and 0 give
		// 1.
		return Math.max(1, (materials().size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private void send(String action, String value) {
		// Drops the click while an earlier request is unanswered, so one action is in flight at a
		// time.
		if (pending != null)
			return;
		pending = UUID.randomUUID();
		wait = 100;
		// Position, identity and revision come from the last snapshot, so the server can tell
		// which site and state the action refers to.
		ModNetwork.CHANNEL.sendToServer(new SectConstructionActionPacket(BlockPos.m_122022_(data.m_128454_("Pos")),
				data.m_128342_("Identity"), data.m_128454_("Revision"), action, value, pending));
		// Rebuilding here disables every button made through button until the reply or the
		// timeout.
		m_232761_();
	}

	private void button(int x, int y, int w, int h, Component label, boolean enabled, boolean primary,
			Runnable onClick) {
		PopupButton widget = m_142416_(new PopupButton(x, y, w, h, label, b -> onClick.run(), primary));
		widget.f_93623_ = enabled && pending == null;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Shrinks the canvas to fit the window with a 4-pixel margin but never enlarges it: a
		// 330-wide window gives 322/410 and a left offset of 4.
		scale = Math.min(1F, Math.min((f_96543_ - 8F) / W, (f_96544_ - 8F) / H));
		left = (f_96543_ - W * scale) / 2F;
		top = (f_96544_ - H * scale) / 2F;
		addClose(0, 0, W);
		SectConstructionPlan.Kind selected = selected();
		boolean manage = data.m_128471_("Manage");
		// Shows nine kinds per page, stopping early on the last page.
		for (int i = 0; i < 9 && kindPage * 9 + i < SectConstructionPlan.Kind.values().length; i++) {
			SectConstructionPlan.Kind kind = SectConstructionPlan.Kind.values()[kindPage * 9 + i];
			// With no kind chosen, every kind can be previewed; once one is chosen, only that kind
			// stays clickable.
			button(12, 30 + i * 19, 124, 18, tr("kind." + kind.id), selected == null || kind == selected,
					preview == kind, () -> {
						preview = kind;
						m_232761_();
					});
		}
		button(12, 204, 58, 19, Component.m_237113_("<"), kindPage > 0, false, () -> {
			kindPage--;
			m_232761_();
		});
		button(76, 204, 60, 19, Component.m_237113_(">"),
				(kindPage + 1) * 9 < SectConstructionPlan.Kind.values().length, false, () -> {
					kindPage++;
					m_232761_();
				});
		// Without a selection, only the kind list and the site-choice button appear.
		if (selected == null) {
			button(RIGHT, 204, DETAIL, 21, tr("choose"), manage, true, () -> editSite());
			return;
		}
		button(334, 99, 29, 15, Component.m_237113_("<"), page > 0, false, () -> changePage(-1));
		button(369, 99, 29, 15, Component.m_237113_(">"), page + 1 < pages(), false, () -> changePage(1));
		button(RIGHT, 204, 118, 21, tr(data.m_128471_("Building") ? "building" : "build"),
				manage && data.m_128471_("CanBuild"), true,
				() -> send("build", Integer.toString(data.m_128451_("StonesNeeded"))));
		button(266, 204, 132, 21, Component.m_237115_("palm_abode.input"),
				manage && !data.m_128471_("Building") && !data.m_128471_("Complete"), false, () -> send("capsule", ""));
		button(314, 181, 84, 18, tr("refresh_short"), true, false, () -> send("view", ""));
		int height = SectConstructionPlan.get(selected).height;
		button(12, 232, 25, 19, Component.m_237113_("\u2212"), layer > 0, false, () -> {
			layer--;
			m_232761_();
		});
		button(94, 232, 25, 19, Component.m_237113_("+"), layer + 1 < height, false, () -> {
			layer++;
			m_232761_();
		});
		button(124, 232, 94, 19, tr("project"), true, false, () -> {
			SectConstructionGhostRenderer.show(BlockPos.m_122022_(data.m_128454_("Pos")), data.m_128342_("Identity"),
					layer);
			// Closes the screen so the projected layer is visible in the world.
			m_7379_();
		});
		// Moving the site is offered only to managers before building starts; otherwise the slot
		// hides the ghost instead.
		if (manage && !data.m_128471_("Building") && !data.m_128471_("Complete"))
			button(223, 232, 73, 19, tr("move_site"), true, false, this::editSite);
		else
			button(223, 232, 73, 19, tr("hide"), true, false, SectConstructionGhostRenderer::clear);
		button(301, 232, 97, 19, tr("cancel_short"), manage, false, () -> {
			SectConstructionGhostRenderer.clear();
			send("cancel", "");
		});
	}

	private void editSite() {
		SectConstructionGhostRenderer.edit(data, preview, layer);
	}

	private void changePage(int delta) {
		page = Math.max(0, Math.min(page + delta, pages() - 1));
		m_232761_();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_280273_(graphics);
		// Everything below is drawn in canvas units inside this pushed transform, matching the
		// coordinates used in init.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(left, top, 0);
		graphics.m_280168_().m_85841_(scale, scale, 1);
		popup(graphics, 0, 0, W, H);
		boolean chosen = selected() != null;
		// The art panel is half as tall once a kind is chosen, to leave room for the material
		// rows.
		int artHeight = chosen ? 66 : 132;
		graphics.m_280509_(RIGHT, 30, RIGHT + DETAIL, 30 + artHeight, 0xFFE4EDF4);
		SectPageStyle.outline(graphics, RIGHT, 30, DETAIL, artHeight);
		ResourceLocation art = SectDashboardView
				.structureArt(preview.id.startsWith("sky_") ? preview.id : preview.building);
		if (art != null)
			SectDashboardView.drawStructure(graphics, art, RIGHT, 30, DETAIL, artHeight);
		if (chosen) {
			label(graphics, tr("materials", page + 1, pages()), RIGHT, 102, 183);
			ListTag rows = materials();
			// Draws up to four rows of the current page, e.g. page 1 shows entries 4 to 7.
			for (int i = 0; i < PAGE_SIZE && page * PAGE_SIZE + i < rows.size(); i++) {
				CompoundTag row = rows.m_128728_(page * PAGE_SIZE + i);
				Block block = BuiltInRegistries.f_256975_
						.m_7745_(new ResourceLocation(row.m_128461_("Block")));
				int y = 116 + 16 * i;
				graphics.m_280480_(block.m_5456_().m_7968_(), RIGHT, y - 2);
				label(graphics, block.m_49954_(), RIGHT + 20, y + 2, 130);
				label(graphics, Component.m_237113_(
						row.m_128451_("Total") + " / " + row.m_128451_("Need") + " / " + row.m_128451_("Available")),
						299, y + 2, 99);
			}
			Component payment = data.m_128471_("Building") ? tr("funded", data.m_128451_("Remaining"),
					data.m_128451_("Workers"))
					: tr("cost", data.m_128451_("StonesNeeded"), data.m_128451_("StonesAvailable"),
							data.m_128451_("Workers"));
			label(graphics, payment, RIGHT, 188, 166);
			label(graphics, tr("layer", layer + 1), 41, 238, 50);
		} else {
			label(graphics, tr("kind." + preview.id), RIGHT, 172, DETAIL);
			label(graphics, tr("footprint", SectConstructionPlan.get(preview).width,
					SectConstructionPlan.get(preview).depth), RIGHT, 187, DETAIL);
		}
		String result = data.m_128461_("Result");
		String reason = data.m_128461_("BuildReason");
		// An explicit result other than "selected" takes priority; otherwise a build reason is
		// shown unless it is "busy" or the project is complete, else the progress line or the
		// hint.
		Component status = (result.isEmpty() || result.equals("selected"))
				? (!reason.isEmpty() && !reason.equals("busy") && !data.m_128461_("Status").equals("complete")
						? tr("result." + reason)
						: (chosen ? tr("status", tr("state." + data.m_128461_("Status")), data.m_128451_("Matched"),
								data.m_128451_("Total")) : tr("hint")))
				: tr("result." + result);
		label(graphics, status, 12, chosen ? 259 : 238, 386);
		// The blocking coordinates are shown only when the reason is site_blocked and a position
		// was sent.
		if (data.m_128441_("BlockedPos") && reason.equals("site_blocked")) {
			BlockPos p = BlockPos.m_122022_(data.m_128454_("BlockedPos"));
			label(graphics,
					Component.m_237110_("sect_dashboard.position",
							p.m_123341_(), p.m_123342_(), p.m_123343_()),
					12, 271, 386);
		} else if (chosen)
			label(graphics, tr("substitute"), 12, 271, 386);
		// Widgets are drawn inside the scaled popup, so the mouse is mapped into the same space
		super.m_88315_(graphics, (int) Math.floor((mouseX - left) / scale), (int) Math.floor((mouseY - top) / scale),
				partialTick);
		// Pops the transform pushed at the start of render.
		graphics.m_280168_().m_85849_();
	}

	private void label(GuiGraphics graphics, Component text, int x, int y, int width) {
		// Scales text down to fit its width, capped at 0.92: a 200-pixel text in 130 gives 0.65,
		// and a 100-pixel one stays at 0.92.
		float factor = Math.min(0.92F, width / (float) Math.max(1, f_96547_.m_92852_(text)));
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(x, y, 0);
		graphics.m_280168_().m_85841_(factor, factor, 1);
		graphics.m_280614_(f_96547_, text, 0, 0, 0xFF2F4863, false);
		graphics.m_280168_().m_85849_();
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Mouse events are converted to canvas units so clicks hit the widgets laid out in init.
		return super.m_6375_((mouseX - left) / scale, (mouseY - top) / scale, button);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Drag distances are scaled too, not just the position.
		return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button, dragX / scale, dragY / scale);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		double localX = (mouseX - left) / scale;
		double localY = (mouseY - top) / scale;
		// Scrolling over the material area flips pages when there is more than one page; scrolling
		// down moves forward.
		if (localX >= RIGHT && localX < RIGHT + DETAIL && localY >= 99 && localY < 183 && pages() > 1) {
			changePage(delta < 0 ? 1 : -1);
			return true;
		}
		return super.m_6050_(localX, localY, delta);
	}

	@Override
	public void m_86600_() {
		// When the countdown reaches zero, the request is abandoned so buttons work again.
		if (wait > 0 && --wait == 0) {
			pending = null;
			m_232761_();
		}
		// While building, a view request is sent every 60 ticks, counted only while no request is
		// pending.
		if (data.m_128471_("Building") && pending == null && ++refreshTicks >= 60) {
			refreshTicks = 0;
			send("view", "");
		}
	}

	@Override
	public void m_7379_() {
		// Clearing pending makes any late reply fail the id match in open.
		pending = null;
		ConstructionScene.close();
		super.m_7379_();
	}

	@Override
	public boolean m_7043_() {
		// The game keeps running while this screen is open.
		return false;
	}
}
