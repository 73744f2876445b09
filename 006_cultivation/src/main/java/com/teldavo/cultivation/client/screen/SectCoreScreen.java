/*
 * Shows a sect core's state, received as a server snapshot tag, as a 13 by 13 chunk map centred on
 * the core beside an overview column, with housing and labor pages that can replace the map. The
 * map draws one pixel per block from a shared terrain cache texture, then overlays a chunk grid,
 * claimed chunks, dome circles, the selected cell, the core and the player. Territory actions send
 * an edit packet carrying the snapshot's revision and the selected chunk, then lock the claim and
 * release buttons for 40 ticks. Each new snapshot arrives through open, which replaces the screen
 * and keeps the selection, page and typed name when the core is the same. Input and drawing work
 * in panel coordinates, scaled down to fit small windows.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.client.ClientDomeRegistry;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.client.screen.widget.PopupEditBox;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.network.EditSectTerritoryPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectCorePacket;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public final class SectCoreScreen extends StyledPopupScreen {
	/**
	 * MAP_SIZE is 13 chunks of 16 pixels, so each map pixel is one block column and each 16-pixel
	 * cell is one chunk.
	 */
	public static final int PANEL_W = 460, PANEL_H = 354, MAP_X = 14, MAP_Y = 54, MAP_SIZE = 208;
	private final CompoundTag snapshot;
	private PopupEditBox nameInput;
	private Button claimButton, releaseButton;
	/**
	 * Ticks left before another edit may be sent; while it is nonzero, claim and release stay
	 * disabled.
	 */
	private int pendingTicks;
	/**
	 * Keeps the typed name while widgets are rebuilt, since the edit box is recreated each time.
	 */
	private String draftName = "";
	/**
	 * At most one page flag is set, because each toggle clears the other.
	 */
	private boolean housingPage, laborPage;
	private final BlockPos core;
	/**
	 * Block coordinates of the map's north-west corner; for example, a core at x=100 is in chunk
	 * 6, so startX = (6 - 6) << 4 = 0.
	 */
	private final int startX, startZ;
	/**
	 * The selected cell runs from 0 to 12 on each axis, and 6,6 is the core's own chunk; age
	 * counts screen ticks.
	 */
	private int age, selectedX = 6, selectedZ = 6;
	private SectTerrainCache.Entry terrain;
	private DynamicTexture map;
	private ResourceLocation mapId;
	/**
	 * Panel scale, never above 1, and the panel's top-left corner in screen coordinates,
	 * recomputed on every widget rebuild.
	 */
	private float scale = 1.0f, left, top;

	// The map origin lies 6 chunks west and north of the core's chunk, so the core sits in the centre cell.
	public SectCoreScreen(CompoundTag snapshot) { super(Component.m_237115_("sect_core.title")); this.snapshot = snapshot.m_6426_(); core = BlockPos.m_122022_(snapshot.m_128454_("Pos")); startX = ((core.m_123341_() >> 4) - 6) << 4; startZ = ((core.m_123343_() >> 4) - 6) << 4; }

	/**
	 * Drops the snapshot when no world or player is loaded or it names another dimension, and a
	 * dissolved result closes whatever screen is open.
	 */
	public static void open(CompoundTag snapshot) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
				|| !minecraft.f_91073_.m_46472_().m_135782_().toString().equals(snapshot.m_128461_("Dimension"))) return;
		if (snapshot.m_128461_("Result").equals("dissolved")) { minecraft.m_91152_(null); return; }
		SectCoreScreen next = new SectCoreScreen(snapshot);
		// An open leadership popup may take the snapshot itself, and then the current screen is
		// left in place.
		if (minecraft.f_91080_ instanceof SectLeadershipPopup popup && popup.acceptCoreSnapshot(snapshot)) return;
		// On a refresh for the same core, the user's selection, page and unsent name carry over,
		// and text in a live edit box wins over the saved draft.
		if (minecraft.f_91080_ instanceof SectCoreScreen previous && previous.core.equals(next.core)) {
			next.selectedX = previous.selectedX; next.selectedZ = previous.selectedZ;
			next.housingPage = previous.housingPage; next.laborPage = previous.laborPage;
			next.draftName = previous.nameInput == null ? previous.draftName : previous.nameInput.m_94155_();
		}
		minecraft.m_91152_(next);
	}

	@Override protected void m_7856_() {
		// The name text is saved and the widget references are cleared before rebuilding, because
		// every widget is replaced and claim or release may not exist afterwards.
		if (nameInput != null) draftName = nameInput.m_94155_(); nameInput = null; claimButton = null; releaseButton = null;
		super.m_7856_();
		// Fits the panel inside the window less a 4-pixel margin on each side without enlarging
		// it; a 400x300 window gives min(392/460, 292/354) = 0.825 and left = (400 - 379.5) / 2 =
		// 10.25.
		scale = Math.min(1.0f, Math.min((f_96543_ - 8.0f) / PANEL_W, (f_96544_ - 8.0f) / PANEL_H));
		left = (f_96543_ - PANEL_W * scale) / 2.0f; top = (f_96544_ - PANEL_H * scale) / 2.0f;
		addClose(0, 0, PANEL_W);
		// The governance entry appears only for a bound sect in which the player holds a role.
		if (!snapshot.m_128461_("Id").isBlank() && SectRole.byId(snapshot.m_128461_("Role")) != SectRole.NONE) {
			m_142416_(PopupButton.secondary(Component.m_237115_("sect_governance.entry"),
					b -> SectGovernanceScreen.request(snapshot.m_128461_("Id"))).bounds(318, 5, 110, 18).build());
		}
		// Toggling a page rebuilds the widgets so the two labels switch between page titles and
		// the back label.
		m_142416_(PopupButton.secondary(tr(housingPage ? "housing_back" : "housing_title"), b -> {
			housingPage = !housingPage; laborPage = false; m_232761_();
		}).bounds(MAP_X, 324, 100, 22).build());
		m_142416_(PopupButton.secondary(tr(laborPage ? "housing_back" : "labor_title"), b -> {
			laborPage = !laborPage; housingPage = false; m_232761_();
		}).bounds(MAP_X + 104, 324, 104, 22).build());
		m_142416_(PopupButton.primary(tr("refresh"), b -> ModNetwork.CHANNEL.sendToServer(new RequestSectCorePacket(core)))
				.bounds(240, 324, 96, 22).build());
		m_142416_(PopupButton.secondary(tr("close"), b -> m_7379_()).bounds(344, 324, 102, 22).build());
		if (snapshot.m_128471_("Manage")) {
			m_142416_(PopupButton.secondary(Component.m_237115_("sect_dashboard.leadership.dissolve"),
					b -> f_96541_.m_91152_(new SectLeadershipPopup(this))).bounds(208, 5, 104, 18).build());
		}
		boolean bound = !snapshot.m_128461_("Id").isBlank(), active = snapshot.m_128471_("Active");
		// Unbound cores offer founding when allowed; bound cores with manage rights offer enable
		// while inactive, and claim, release and upgrade once active.
		if (!bound && snapshot.m_128471_("CanFound")) {
			nameInput = new PopupEditBox(f_96547_, 242, 196, 202, 22, tr("name_input")); nameInput.m_94199_(24);
			nameInput.m_94144_(draftName); m_142416_(nameInput);
			m_142416_(PopupButton.primary(tr("found"), b -> send("found")).bounds(242, 228, 202, 22).build());
		} else if (bound && snapshot.m_128471_("Manage")) {
			if (!active) m_142416_(PopupButton.primary(tr("enable"), b -> send("enable")).bounds(242, 228, 202, 22).build());
			else {
				claimButton = m_142416_(PopupButton.primary(tr("claim"), b -> send("claim")).bounds(242, 228, 98, 22).build());
				releaseButton = m_142416_(PopupButton.secondary(tr("release"), b -> send("release")).bounds(346, 228, 98, 22).build());
				PopupButton upgrade = m_142416_(PopupButton.primary(tr(snapshot.m_128451_("Cost") > 0 ? "upgrade" : "max_level"),
						b -> send("upgrade")).bounds(242, 256, 202, 22).build());
				// At maximum level the upgrade button still shows, but it is disabled whenever the
				// cost is zero or less.
				upgrade.f_93623_ = snapshot.m_128451_("Cost") > 0;
			}
		}
		// Button states depend on the selection and the lock, so they are set after the rebuild;
		// the terrain texture comes from the shared cache for this core.
		updateActions(); terrain = SectTerrainCache.acquire(f_96541_.f_91073_, core); mapId = terrain.texture();
	}

	private boolean selectedClaimed() {
		// Turns the selected cell into an absolute chunk key and scans the claimed keys for it.
		long key = ChunkPos.m_45589_((startX >> 4) + selectedX, (startZ >> 4) + selectedZ);
		for (long c : snapshot.m_128467_("Claims")) if (c == key) return true;
		return false;
	}

	// The core's own chunk (centre cell) can never be released.
	private void updateActions() {
		// Claim needs an unclaimed cell and room under capacity, so 5 claims against a capacity of
		// 5 disables it.
		if (claimButton != null) claimButton.f_93623_ = pendingTicks == 0 && !selectedClaimed() && snapshot.m_128467_("Claims").length < snapshot.m_128451_("Capacity");
		if (releaseButton != null) releaseButton.f_93623_ = pendingTicks == 0 && selectedClaimed() && (selectedX != 6 || selectedZ != 6);
	}

	void send(String action) {
		// Calls within the 40-tick lock are dropped, so a double click sends one packet.
		if (pendingTicks > 0) return; pendingTicks = 40; updateActions();
		// Sends the absolute chunk coordinates of the selected cell; the name is empty unless the
		// founding box exists.
		ModNetwork.CHANNEL.sendToServer(new EditSectTerritoryPacket(core, snapshot.m_128461_("Dimension"), snapshot.m_128461_("Id"),
				snapshot.m_128454_("Revision"), action, (startX >> 4) + selectedX, (startZ >> 4) + selectedZ,
				nameInput == null ? "" : nameInput.m_94155_()));
	}

	boolean waitingForEdit() { return pendingTicks > 0; }
	BlockPos corePos() { return core; }

	private void sectionHeading(GuiGraphics graphics, Component label, int x, int width) {
		// The heading is drawn at 1.5x size at y=30, and its width is divided by 1.5 so the scaled
		// heading spans the given width.
		graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(x, 30, 0); graphics.m_280168_().m_85841_(1.5f, 1.5f, 1);
		UnifiedPopupStyle.section(graphics, f_96547_, label, 0, 0, Math.round(width / 1.5f)); graphics.m_280262_(); graphics.m_280168_().m_85849_();
	}
	/**
	 * Returns the darker shade when (x + z) % 8 is below 2; Java's remainder is zero or negative
	 * for negative sums, so those always get the darker shade.
	 */
	private static int unknown(int x, int z) { return ((x + z) % 8) < 2 ? 0xff8b7f75 : 0xff958a80; }
	private static Component tr(String key, Object... args) { return Component.m_237110_("sect_core." + key, args); }

	@Override public void m_86600_() {
		// Counting the lock down re-evaluates the buttons each tick, so claim and release
		// re-enable once it reaches zero.
		age++; if (pendingTicks > 0) { pendingTicks--; updateActions(); } if (nameInput != null) nameInput.m_94120_();
		// The screen stays open only in the snapshot's dimension and within 8 blocks (squared
		// distance 64) of the point one block above the core's centre.
		if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91073_ != null
				&& f_96541_.f_91073_.m_46472_().m_135782_().toString().equals(snapshot.m_128461_("Dimension"))
				&& f_96541_.f_91074_.m_20275_(core.m_123341_() + .5, core.m_123342_() + 1, core.m_123343_() + .5) <= 64) {
			BlockState state = f_96541_.f_91073_.m_8055_(core);
			// Closes if the block is no longer a sect core or is its upper half; the housing and
			// labor pages ask for a fresh snapshot every 40 ticks.
			if (!state.m_60713_(ModBlocks.SECT_CORE.get()) || state.m_61143_(SectCoreBlock.UPPER)) m_7379_();
			else if ((housingPage || laborPage) && age % 40 == 0) ModNetwork.CHANNEL.sendToServer(new RequestSectCorePacket(core));
		} else m_7379_();
	}

	@Override public void m_88315_(GuiGraphics graphics, int mx, int my, float partial) {
		// Widgets and hit tests work in panel space, so the mouse is converted before anything is
		// drawn.
		m_280273_(graphics); int lx = (int) localX(mx), ly = (int) localY(my);
		graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(left, top, 0); graphics.m_280168_().m_85841_(scale, scale, 1);
		popup(graphics, 0, 0, PANEL_W, PANEL_H);
		sectionHeading(graphics, tr(laborPage ? "labor_title" : housingPage ? "housing_title" : "map_title"), MAP_X, MAP_SIZE);
		sectionHeading(graphics, tr("overview"), 240, 206);
		if (laborPage) renderLabor(graphics);
		else if (housingPage) renderHousing(graphics);
		else {
		// The texture is read again every frame because the cache entry can still be surveying.
		mapId = terrain.texture(); graphics.m_280163_(mapId, MAP_X, MAP_Y, 0, 0, MAP_SIZE, MAP_SIZE, MAP_SIZE, MAP_SIZE);
		// Fourteen lines at offsets 0 to 208 bound the 13 cells on each axis.
		for (int i = 0; i <= 13; i++) {
			PopupGeometry.fill(graphics, MAP_X + i * 16, MAP_Y, MAP_X + i * 16 + 1, MAP_Y + MAP_SIZE, 0x75677675);
			PopupGeometry.fill(graphics, MAP_X, MAP_Y + i * 16, MAP_X + MAP_SIZE, MAP_Y + i * 16 + 1, 0x75677675);
		}
		for (long c : snapshot.m_128467_("Claims")) {
			// Claims outside the 13x13 window are skipped, and each fill sits one pixel inside its
			// outline.
			int x = ChunkPos.m_45592_(c) - (startX >> 4), z = ChunkPos.m_45602_(c) - (startZ >> 4);
			if (x >= 0 && x < 13 && z >= 0 && z < 13) {
				PopupGeometry.fill(graphics, MAP_X + x * 16 + 1, MAP_Y + z * 16 + 1, MAP_X + x * 16 + 16, MAP_Y + z * 16 + 16, 0x653dab91);
				outline(graphics, MAP_X + x * 16, MAP_Y + z * 16, 16, 0xff55c0a3);
			}
		}
		renderDomeOutlines(graphics);
		outline(graphics, MAP_X + selectedX * 16, MAP_Y + selectedZ * 16, 16, 0xfff5d682);
		// Integer division snaps the hover outline to the cell under the mouse.
		if (insideMap(lx, ly)) outline(graphics, MAP_X + (lx - MAP_X) / 16 * 16, MAP_Y + (ly - MAP_Y) / 16 * 16, 16, 0xffdcf5f7);
		// The core marker sits at the core's block offset; with startX 0 and core x 100, cx = 14 +
		// 100 = 114.
		int cx = MAP_X + core.m_123341_() - startX, cz = MAP_Y + core.m_123343_() - startZ;
		PopupGeometry.fill(graphics, cx - 3, cz - 3, cx + 4, cz + 4, 0xff314c56); PopupGeometry.fill(graphics, cx - 1, cz - 2, cx + 2, cz + 3, 0xffffe4a4);
		if (f_96541_.f_91074_ != null) {
			// The player marker is clamped to 2..205, so a player outside the window shows on the
			// nearest edge.
			int px = Math.max(2, Math.min(MAP_SIZE - 3, f_96541_.f_91074_.m_146903_() - startX));
			int pz = Math.max(2, Math.min(MAP_SIZE - 3, f_96541_.f_91074_.m_146907_() - startZ));
			PopupGeometry.fill(graphics, MAP_X + px - 1, MAP_Y + pz - 2, MAP_X + px + 2, MAP_Y + pz + 3, 0xffffffff);
		}
		// Batched fills are flushed before the text labels are drawn.
		graphics.m_280262_(); graphics.m_280614_(f_96547_, tr("north"), MAP_X + 4, MAP_Y + 4, 0xffffffff, false);
		graphics.m_280614_(f_96547_, tr("territory_legend"), MAP_X, MAP_Y + MAP_SIZE + 7, 0xff2f4863, false);
		graphics.m_280614_(f_96547_, tr("dome_legend"), MAP_X, MAP_Y + MAP_SIZE + 20, 0xff2f4863, false);
		wrapped(graphics, tr(terrain.complete() ? "territory_hint" : "surveying"), MAP_X, MAP_Y + MAP_SIZE + 35, MAP_SIZE, 0xff607385);
		}
		// The overview column uses the snapshot alone, so it is drawn on every page.
		boolean bound = !snapshot.m_128461_("Id").isBlank();
		Component name = bound ? SectNameGenerator.display(snapshot.m_128461_("Name")) : tr("unbound");
		wrapped(graphics, name, 242, 57, 198, 0xff2f4863);
		row(graphics, "core_level", Component.m_237113_(Integer.toString(snapshot.m_128451_("Level"))), 87);
		row(graphics, "members", bound ? Component.m_237113_(Integer.toString(snapshot.m_128451_("Members"))) : tr("none"), 107);
		row(graphics, "alignment", bound ? tr("alignment_" + snapshot.m_128461_("Alignment")) : tr("none"), 127);
		row(graphics, "your_role", bound ? SectRole.byId(snapshot.m_128461_("Role")).displayName() : SectRole.NONE.displayName(), 147);
		if (bound) {
			row(graphics, "capacity_label", Component.m_237113_(snapshot.m_128467_("Claims").length + " / " + snapshot.m_128451_("Capacity")), 170);
			if (snapshot.m_128471_("Active")) row(graphics, "upgrade_cost", tr("low_stones", snapshot.m_128451_("Cost")), 187);
			else wrapped(graphics, tr("inactive_hint"), 244, 192, 196, 0xff607385);
		} else wrapped(graphics, tr(snapshot.m_128471_("CanFound") ? "name_input" : "unbound_hint"), 244, 171, 196, 0xff607385);
		if (snapshot.m_128471_("Active")) {
			int chunkX = (startX >> 4) + selectedX, chunkZ = (startZ >> 4) + selectedZ;
			graphics.m_280614_(f_96547_, tr("chunk", chunkX, chunkZ), 244, 209, 0xff2f4863, false);
		}
		String result = snapshot.m_128461_("Result");
		if (!result.isEmpty()) wrapped(graphics, tr("result_" + result), 244, 286, 196, 0xff2f4863);
		else if (bound && !snapshot.m_128471_("Manage")) wrapped(graphics, tr("manage_only"), 244, 256, 196, 0xff607385);
		// Widgets draw under the panel transform; tooltips come after the pose is popped, so they
		// use raw mouse coordinates at normal size.
		super.m_88315_(graphics, lx, ly, partial); graphics.m_280168_().m_85849_();
		if (housingPage && lx >= MAP_X && lx < MAP_X + MAP_SIZE && ly >= 208 && ly < 278)
			graphics.m_280245_(Minecraft.m_91087_().f_91062_,
					Minecraft.m_91087_().f_91062_.m_92923_(tr("housing_limits"), 240), mx, my);
		if (!housingPage && !laborPage && insideMap(lx, ly)) {
			int x = (startX >> 4) + (lx - MAP_X) / 16, z = (startZ >> 4) + (ly - MAP_Y) / 16;
			// The chunk is looked up without loading it; null means the client holds no data for
			// it, and the tooltip then says unknown instead of showing the select hint.
			LevelChunk chunk = f_96541_.f_91073_.m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, false);
			graphics.m_280666_(Minecraft.m_91087_().f_91062_,
					List.of(tr("chunk", x, z), tr(chunk == null ? "unknown" : "select_hint")), mx, my);
		}
	}

	private void renderDomeOutlines(GuiGraphics graphics) {
		// Asks only for domes touching the map's block rectangle.
		for (ClientDomeRegistry.MapCircle dome : ClientDomeRegistry.mapCircles(
				startX, startZ, startX + 13 * 16, startZ + 13 * 16)) {
			double cx = dome.x() - startX;
			double cz = dome.z() - startZ;
			double radius = dome.radius();
			double radius2 = radius * radius;
			// Each row's centre gives the circle's half-width there, which places the left and
			// right edge pixels; the column pass fills the steep parts that the row pass leaves as
			// gaps. With radius 10 at (50,50), row 50 has dz = 0.5 and half-width about 9.987,
			// which marks x = 40 and x = 59.
			for (int pixel = 0; pixel < 13 * 16; pixel++) {
				double dz = pixel + .5 - cz;
				double dx = pixel + .5 - cx;
				if (dz * dz <= radius2) {
					double width = Math.sqrt(radius2 - dz * dz);
					domePixel(graphics, (int) Math.floor(cx - width), pixel);
					domePixel(graphics, (int) Math.floor(cx + width), pixel);
				}
				if (dx * dx <= radius2) {
					double width = Math.sqrt(radius2 - dx * dx);
					domePixel(graphics, pixel, (int) Math.floor(cz - width));
					domePixel(graphics, pixel, (int) Math.floor(cz + width));
				}
			}
		}
	}

	private static void domePixel(GuiGraphics graphics, int x, int z) {
		// Points off the map are skipped, since circles can extend past the window.
		if (x >= 0 && x < MAP_SIZE && z >= 0 && z < MAP_SIZE)
			PopupGeometry.fill(graphics, MAP_X + x, MAP_Y + z, MAP_X + x + 1, MAP_Y + z + 1, 0xff8df4ff);
	}

	private void renderLabor(GuiGraphics graphics) {
		// Labor figures and costs come straight from the snapshot, and the last three lines are
		// fixed texts.
		wrapped(graphics, tr("labor_spent", snapshot.m_128454_("LaborSpent")), 16, 58, 202, 0xff2f4863);
		wrapped(graphics, tr("labor_batches", snapshot.m_128454_("LaborBatches")), 16, 85, 202, 0xff2f4863);
		wrapped(graphics, tr(snapshot.m_128471_("LaborUnpaid") ? "labor_unpaid" : "labor_ready"), 16, 112, 202, 0xff607385);
		wrapped(graphics, tr("labor_site_cost"), 16, 151, 202, 0xff607385);
		wrapped(graphics, tr("labor_house_cost"), 16, 199, 202, 0xff607385);
		wrapped(graphics, tr("labor_physical"), 16, 247, 202, 0xff607385);
	}

	private void renderHousing(GuiGraphics graphics) {
		// Housing numbers are shown only for an active core.
		if (!snapshot.m_128471_("Active")) { wrapped(graphics, tr("housing_inactive"), 16, 58, 202, 0xff607385); return; }
		int living = snapshot.m_128451_("HousingLiving"), capacity = snapshot.m_128451_("HousingCapacity");
		graphics.m_280614_(f_96547_, tr("housing_population", living, capacity), 16, 58, 0xff2f4863, false);
		graphics.m_280614_(f_96547_, tr("housing_seats", snapshot.m_128451_("HousingSeats")), 16, 82, 0xff2f4863, false);
		graphics.m_280614_(f_96547_, tr("housing_invalid", snapshot.m_128451_("HousingInvalid")), 16, 106, 0xff607385, false);
		wrapped(graphics,
				tr(snapshot.m_128471_("HousingPending") ? "housing_scanning" : "housing_ready"), 16, 132, 202, 0xff607385);
		wrapped(graphics,
				tr(snapshot.m_128471_("HousingCanAdmit") ? "housing_available" : "housing_full"), 16, 168, 202, 0xff2f4863);
		wrapped(graphics, tr("housing_rules"), 16, 208, 202, 0xff607385);
		int sleeping = snapshot.m_128451_("HousingSleeping");
		// A nonzero sleeping count takes priority over the overflow and loaded messages.
		wrapped(graphics, sleeping > 0 ? tr("housing_sleeping", sleeping)
				: tr(snapshot.m_128471_("HousingOverflow") ? "housing_overflow" : "housing_loaded"), 16, 282, 202, 0xff607385);
	}

	private void row(GuiGraphics graphics, String key, Component value, int y) {
		graphics.m_280614_(f_96547_, tr(key), 244, y, 0xff607385, false);
		// The value is right-aligned 14 pixels inside the panel's right edge.
		graphics.m_280614_(f_96547_, value, PANEL_W - 14 - f_96547_.m_92852_(value), y, 0xff2f4863, false);
	}
	private void wrapped(GuiGraphics graphics, Component c, int x, int y, int w, int color) {
		// Wraps to the given width and advances 12 pixels per line.
		for (FormattedCharSequence line : f_96547_.m_92923_(c, w)) { graphics.m_280649_(f_96547_, line, x, y, color, false); y += 12; }
	}
	private static void outline(GuiGraphics g, int x, int y, int size, int color) {
		// Draws four 1-pixel edges inside the given square.
		PopupGeometry.fill(g, x, y, x + size, y + 1, color); PopupGeometry.fill(g, x, y + size - 1, x + size, y + size, color);
		PopupGeometry.fill(g, x, y, x + 1, y + size, color); PopupGeometry.fill(g, x + size - 1, y, x + size, y + size, color);
	}
	/**
	 * The ranges are half-open, so x = MAP_X + 208 is already outside.
	 */
	private static boolean insideMap(double x, double y) { return x >= MAP_X && x < MAP_X + MAP_SIZE && y >= MAP_Y && y < MAP_Y + MAP_SIZE; }
	// Screen coordinates to panel coordinates, rounded to three decimals.
	private double localX(double x) { return Math.rint((x - left) / scale * 1000.0) / 1000.0; }
	private double localY(double y) { return Math.rint((y - top) / scale * 1000.0) / 1000.0; }
	@Override public boolean m_6375_(double x, double y, int button) {
		// On the map page a left click inside the map selects the cell and is consumed; the (int)
		// cast is applied before division by 16.
		double lx = localX(x), ly = localY(y); if (!housingPage && !laborPage && button == 0 && insideMap(lx, ly)) {
			selectedX = (int) (lx - MAP_X) / 16; selectedZ = (int) (ly - MAP_Y) / 16; updateActions(); return true;
		}
		// Other clicks reach the widgets in panel coordinates.
		return super.m_6375_(lx, ly, button);
	}
	@Override public boolean m_6348_(double x, double y, int b) { return super.m_6348_(localX(x), localY(y), b); }
	/**
	 * Drag deltas are also divided by the scale so widgets see movement in panel units.
	 */
	@Override public boolean m_7979_(double x, double y, int b, double dx, double dy) { return super.m_7979_(localX(x), localY(y), b, dx / scale, dy / scale); }
	@Override public boolean m_6050_(double x, double y, double delta) { return super.m_6050_(localX(x), localY(y), delta); }
	@Override public void m_7861_() { }
	/**
	 * Returning false keeps the game running while the screen is open.
	 */
	@Override public boolean m_7043_() { return false; }
}
