/*
 * Draws the sect dashboard's technique and facility pages and turns the player's clicks, scrolls
 * and hovers into changes of local page state or dashboard requests to the owning screen. Each
 * render first lets the SectOverviewReference draw. It then rebuilds two lists: Hit regions with
 * actions and Tip regions with tooltip content, both read from the owner's dashboard tag. click,
 * scroll and tooltip then act on the regions left by the most recent render, so they depend on
 * render having run first. Local state such as the page numbers, the pending technique choice, the
 * selected facility key and warehouse mode lives here, and page numbers are clamped again on every
 * render.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.cultivation.sect.SectMiningPlan;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectTerritory;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Compact dashboard pages: main technique, facilities and warehouse. */
final class SectDashboardView {
    /**
     * The technique grid is 6 columns by 4 rows, so a page holds 24 choices, and cells sit on a
     * 41-pixel pitch (36-pixel cell plus 5-pixel gap).
     */
    private static final int TECH_COLS = 6;
    private static final int TECH_ROWS = 4;
    private static final int TECH_CELL = 36;
    private static final int TECH_GAP = 5;
    private static final int TECH_PAGE_SIZE = TECH_COLS * TECH_ROWS;
    private final SectScreen owner;
    /**
     * Both lists are cleared and refilled on each render, so they only ever describe the frame
     * that was drawn last.
     */
    private final List<Hit> hits = new ArrayList<>(); private final List<Tip> tips = new ArrayList<>();
    /**
     * mx and my hold the mouse position from the last render for hover styling. selected holds a
     * technique picked in the grid but not yet applied, and an empty string means no pending pick.
     * facilityKey names the facility whose detail is shown.
     */
    private int mx, my, facilityPage, techniquePage; private String selected = ""; private String facilityKey = "";
    /**
     * Number of facility rows listed per page in the left column.
     */
    private static final int FACILITY_ROWS = 7;

    // Structure arts: assets/teldavo_cultivation/textures/gui/sect_facility/<key>.png
    private static final Map<String, Boolean> FACILITY_ART = new HashMap<>();
    /**
     * While warehouseSelection is true, the facilities tab shows the warehouse chooser instead of
     * the site list. It stays that way until the Back button clears it.
     */
    private boolean warehouseSelection; private int warehouseChoicePage;
    private Font font; private final SectOverviewReference reference;
    /**
     * The reference view shares the same owner, so both read the same snapshot and tab.
     */
    SectDashboardView(SectScreen owner) { this.owner = owner; reference = new SectOverviewReference(owner); }

    /**
     * When this is true, the reference view draws the whole page, and render and tooltip return
     * before doing any drawing of their own.
     */
    boolean referenceOverview() {
        return owner.snapshot().m_128471_("hasSect")
                && owner.currentTab() == SectScreen.Tab.OVERVIEW;
    }

    /**
     * Dashboard translations all share the "sect_dashboard." prefix. For example, tr("page", 2, 5)
     * resolves the key "sect_dashboard.page" with those two arguments.
     */
    static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_dashboard." + key, args);
    }

    /**
     * Falls back to the "unselected" label when the id matches no technique, which includes the
     * empty id used for an empty slot.
     */
    static Component techniqueName(String id) {
        Technique technique = Technique.byId(id);
        return technique == null ? tr("unselected") : technique.displayName();
    }

    /**
     * Older sect-screen keys live under a separate prefix. Only the no-sect title uses them here.
     */
    private static Component old(String key, Object... args) { return Component.m_237110_("screen.teldavo_cultivation.sect." + key, args); }

    /**
     * True when there is no sect, or when the current tab is one of the five listed tabs. For
     * every other tab it is false.
     */
    boolean legacy() {
        if (!owner.snapshot().m_128471_("hasSect")) return true;
        return switch (owner.currentTab()) {
            case MEMBERS, TASKS, WAREHOUSE, EVENTS, BLUEPRINTS -> true;
            default -> false;
        };
    }
    void render(GuiGraphics g, int mouseX, int mouseY) {
        // The hit and tip lists are reset and the body font is restored before anything is drawn.
        // Stale regions from a different tab would otherwise stay clickable.
        mx = mouseX; my = mouseY; font = UnifiedPopupStyle.bodyFont(); hits.clear(); tips.clear();
        if (owner.snapshot().m_128471_("hasSect")) {
            // The reference view draws first, so the technique and facility panels drawn below sit
            // on top of it.
            reference.render(g, mouseX, mouseY); if (referenceOverview()) return;
            font = SectPageStyle.dashboardFont();
            switch (owner.currentTab()) { case TECHNIQUES -> techniques(g); case FACILITIES -> facilities(g); default -> {} }
        } else {
            // Without a sect, only a bare panel with a title and a close button is shown.
            UnifiedPopupStyle.panel(g, 0, 0, 640, 386); UnifiedPopupStyle.mainTitle(g, font, old("none_title"), 24, 24, 570);
            CultivationReferenceStyle.close(g, 612, 14, 14, inside(612, 14, 14, 14, mx, my));
            // The close hit box spans 608 to 630 horizontally, which is wider than the 14-pixel
            // icon at 612 to 626, so clicks near the edge still count.
            hits.add(new Hit(608, 10, 22, 22, owner::m_7379_));
        }
    }

    private void techniques(GuiGraphics g) {
        // "Main" holds the id of the current main technique. An empty or unknown id yields an
        // empty book stack and the "unselected" name.
        CompoundTag d = owner.dashboard(); String main = d.m_128461_("Main");
        card(g, 114, 88, 232, 282, tr("main_technique")); ItemStack stack = book(main);
        // The book is drawn at double scale from (210,124), so it covers 32×32 pixels. The 36×36
        // tip region at (208,122) pads that by 2 pixels on each side.
        if (!stack.m_41619_()) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(210, 124, 0); g.m_280168_().m_85841_(2, 2, 1); g.m_280480_(stack, 0, 0); g.m_280168_().m_85849_(); tips.add(new Tip(208, 122, 36, 36, Component.m_237119_(), stack)); }
        text(g, techniqueName(main), 132, 173, 200, 0xFF314C62, 1); wrapped(g, tr("main.explanation"), 132, 199, 200, 6, 0xFF516C82); wrapped(g, tr("welcome.explanation"), 132, 279, 200, 6, 0xFF516C82);
        // Choices is read as a list of string tags (NBT type 8). Manage decides whether grid cells
        // can be clicked at all.
        card(g, 356, 88, 272, 282, tr("main.choose")); ListTag choices = d.m_128437_("Choices", 8); boolean manage = d.m_128471_("Manage");
        text(g, tr(manage ? "main.known_only" : "main.manager_only"), 370, 119, 244, 0xFF516C82, 1);
        // This is the zero-based index of the last page. With 24 choices, (24-1)/24 gives 0, so
        // there is one page. With 25 choices it gives 1. With none, (0-1)/24 is 0 in integer
        // division, and max keeps it at 0.
        int pages = Math.max(0, (choices.size() - 1) / TECH_PAGE_SIZE);
        // Clamping here absorbs any overshoot from the page buttons or the scroll wheel before the
        // page is used.
        techniquePage = Math.max(0, Math.min(techniquePage, pages));
        for (int i = 0; i < TECH_PAGE_SIZE; i++) {
            int index = techniquePage * TECH_PAGE_SIZE + i;
            // Example for slot i=7: 7%6 gives column 1 and 7/6 gives row 1, so x = 370+41 = 411
            // and y = 141+41 = 182.
            int x = 370 + i % TECH_COLS * (TECH_CELL + TECH_GAP);
            int y = 141 + i / TECH_COLS * (TECH_CELL + TECH_GAP);
            // Slots beyond the list get the empty id. They still draw an empty frame but take no
            // icon, hit or tip.
            String id = index < choices.size() ? choices.m_128778_(index) : ""; Technique tech = Technique.byId(id);
            // The highlight follows the pending pick when there is one, and the current main
            // technique otherwise.
            boolean selectedTechnique = !id.isEmpty() && id.equals(selected.isEmpty() ? main : selected);
            CultivationReferenceStyle.slot(g, x, y, TECH_CELL, TECH_CELL, selectedTechnique);
            if (tech != null) {
                RenderSystem.enableBlend();
                int texSize = tech.iconTextureSize();
                // The whole icon texture, assumed square at iconTextureSize, is scaled into the
                // cell with a 2-pixel inset.
                g.m_280411_(tech.iconTexture(), x + 2, y + 2, TECH_CELL - 4, TECH_CELL - 4, 0, 0, texSize, texSize, texSize, texSize);
                RenderSystem.disableBlend();
                if (selectedTechnique) CultivationReferenceStyle.skillSelection(g, x, y, TECH_CELL, TECH_CELL);
                // A 6×6 red tag in the cell's top-right corner, with white pixel bars drawn over
                // it, marks the technique that is currently main.
                if (id.equals(main)) { int tx = x + TECH_CELL - 8, ty = y + 2; g.m_280509_(tx, ty, tx + 6, ty + 6, 0xFFAA342C); g.m_280509_(tx + 1, ty + 2, tx + 2, ty + 4, 0xFFFFFFFF); g.m_280509_(tx + 2, ty + 4, tx + 3, ty + 5, 0xFFFFFFFF); g.m_280509_(tx + 3, ty + 1, tx + 4, ty + 4, 0xFFFFFFFF); }
                // A click only records the pick locally. Nothing is sent until the apply button is
                // pressed.
                if (manage && !owner.waiting()) hits.add(new Hit(x, y, TECH_CELL, TECH_CELL, () -> selected = id));
                tips.add(new Tip(x, y, TECH_CELL, TECH_CELL, Component.m_237119_(), book(id)));
            }
        }
        if (choices.isEmpty()) wrapped(g, tr(manage ? "main.no_choices" : "main.current_only"), 370, 160, 244, 4, 0xFF748999);
        // The page label's total is the ceiling of size/24 with a minimum of 1. For example, 25
        // choices show "1/2". Next stays enabled while a further page holds at least one choice.
        button(g, 370, 311, 48, 18, tr("previous"), () -> techniquePage--, techniquePage > 0, false); button(g, 424, 311, 48, 18, tr("next"), () -> techniquePage++, (techniquePage + 1) * TECH_PAGE_SIZE < choices.size(), false); text(g, tr("page", techniquePage + 1, Math.max(1, (choices.size() + TECH_PAGE_SIZE - 1) / TECH_PAGE_SIZE)), 484, 316, 130, 0xFF748999, .75F);
        // Apply sends a "main" request carrying the pending id and clears the pick. It is enabled
        // only for managers, while not waiting, and when the pick differs from the current main
        // technique.
        button(g, 370, 341, 244, 20, tr("main.apply", techniqueName(selected.isEmpty() ? main : selected)), () -> { owner.requestDashboard("main", selected); selected = ""; }, manage && !selected.isEmpty() && !selected.equals(main) && !owner.waiting(), false);
    }

    private void facilities(GuiGraphics g) {
        // Warehouse mode takes over the whole tab until its Back button is pressed.
        if (warehouseSelection) { warehouses(g); return; }
        // Sites272 is read as a list of compound tags (NBT type 10), one for each facility row.
        CompoundTag d = owner.dashboard(); ListTag r = d.m_128437_("Sites272", 10);
        card(g, 114, 88, 214, 282, tr("facility272.list", r.size()));
        // There is always at least one page. Example: 15 sites give (15+6)/7 = 3 pages, so
        // facilityPage is clamped to 0..2.
        int pages = Math.max(1, (r.size() + FACILITY_ROWS - 1) / FACILITY_ROWS); facilityPage = Math.max(0, Math.min(facilityPage, pages - 1));
        CompoundTag selectedRow = null;
        // The selected site is looked up by key rather than by index, so the selection survives
        // paging. If keys repeat, the last matching row wins.
        for (int i = 0; i < r.size(); i++) if (r.m_128728_(i).m_128461_("Key").equals(facilityKey)) selectedRow = r.m_128728_(i);
        // If nothing matches, for instance on first open or after the site disappears, the first
        // row of the current page is chosen. Example: on page 2 with 15 sites the index is min(14,
        // 14), which is 14.
        if (selectedRow == null && !r.isEmpty()) { selectedRow = r.m_128728_(Math.min(r.size() - 1, facilityPage * FACILITY_ROWS)); facilityKey = selectedRow.m_128461_("Key"); }
        for (int i = 0; i < FACILITY_ROWS; i++) {
            int row = facilityPage * FACILITY_ROWS + i;
            // The last page may be partly filled, so the loop stops at the end of the list.
            if (row >= r.size()) break; CompoundTag site = r.m_128728_(row);
            int y = 112 + i * 29;
            boolean active = site.m_128461_("Key").equals(facilityKey);
            boolean rowHover = inside(120, y, 202, 26, mx, my);
            // Fill colours, in order: opaque blue for the selected row, semi-transparent for
            // hover, and fainter still otherwise.
            PopupGeometry.fill(g, 120, y, 322, y + 26, active ? 0xFFDCE8F3
                    : rowHover ? 0xCCEFF5FA : 0x88F4F8FB);
            if (active) PopupGeometry.fill(g, 120, y, 122, y + 26, 0xFF3E6E9E);
            SectPageStyle.outline(g, 120, y, 202, 26);
            statusDot(g, 127, y + 6, site.m_128461_("Status"));
            // Leveled rows narrow the name so it leaves room for the level chip; the others keep the full width.
            text(g, facilityName(site), 135, y + 4, site.m_128471_("Leveled") ? 138 : 180,
                    0xFF2F4863, .82f);
            text(g, statusText(site), 135, y + 16, 180, 0xFF607385, .62f);
            // The chip appears only for leveled sites that have reached at least level 1.
            if (site.m_128471_("Leveled") && site.m_128451_("Level") > 0)
                levelChip(g, 286, y + 5, site.m_128451_("Level"));
            String key = site.m_128461_("Key");
            // Clicking a row only changes the key. The detail panel picks it up on the next
            // render.
            hits.add(new Hit(120, y, 202, 26, () -> facilityKey = key));
        }
        if (r.isEmpty()) wrapped(g, tr("facilities.empty"), 126, 120, 190, 4, 0xFF607385);
        button(g, 120, 318, 50, 16, tr("previous"), () -> facilityPage--, facilityPage > 0, false);
        button(g, 272, 318, 50, 16, tr("next"), () -> facilityPage++, facilityPage + 1 < pages, false);
        text(g, tr("page", facilityPage + 1, pages), 190, 322, 76, 0xFF607385, .7f);
        // Three action buttons split the narrow column evenly.
        button(g, 120, 342, 64, 20, tr("facility272.assign"), () -> SectFacilitiesScreen.request(owner.sectId()), owner.isMember(), false);
        button(g, 189, 342, 64, 20, Component.m_237115_("sect_skills.title"), () -> SectWorkSkillsScreen.request(owner.sectId()), owner.isMember(), false);
        // This switches the tab into warehouse mode, handled in warehouses.
        button(g, 258, 342, 64, 20, tr("warehouse263.choose"), () -> warehouseSelection = true, owner.isMember(), false);
        // selectedRow is null only when the site list is empty.
        facilityDetail(g, selectedRow, d);
    }

    private void facilityDetail(GuiGraphics g, CompoundTag site, CompoundTag d) {
        // This empty case draws a placeholder card and skips every detail row.
        if (site == null) { card(g, 334, 88, 294, 282, tr("facility272.none")); wrapped(g, tr("facilities.empty"), 346, 120, 270, 4, 0xFF607385); return; }
        card(g, 334, 88, 294, 282, facilityName(site));
        String kind = site.m_128461_("Kind"); int level = site.m_128451_("Level"); int max = site.m_128451_("MaxLevel"); boolean leveled = site.m_128471_("Leveled");

        // Shared line height for the detail rows.
        final int lineH = 11; int x = 344, y = 112, w = 274;

        // --- Illustration: the structure art for blueprint referents, otherwise the item the structure is
        //     built from.
        int ax = x, ay = y, aw = w, ah = 110;
        PopupGeometry.fill(g, ax, ay, ax + aw, ay + ah, 0xFFE4EDF4);
        SectPageStyle.outline(g, ax, ay, aw, ah);
        // Cores and mines never look up structure art and always fall through to the item branch.
        ResourceLocation art = kind.equals("core") || kind.equals("mine") ? null : art(site);
        if (art != null) {
            drawStructure(g, art, ax, ay, aw, ah);
        } else if (kind.equals("core") || kind.equals("mine")
                || site.m_128461_("Type").equals("construction")) {
            // Cores, mining markers and constructions without art show their item instead.
            Item placeholder = kind.equals("core")
                    ? ModItems.SECT_CORE.get()
                    : kind.equals("mine")
                    ? ModItems.SECT_MINING_MARKER.get()
                    : ModItems.SECT_STRUCTURE_CORE.get();
            ItemStack book = new ItemStack(placeholder);
            // A 16-pixel item at triple scale covers 48 pixels, so offsetting by 24 centres it in
            // the 274×110 area.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(ax + aw / 2f - 24, ay + ah / 2f - 24, 0);
            g.m_280168_().m_85841_(3, 3, 1); g.m_280480_(book, 0, 0); g.m_280168_().m_85849_();
        } else {
            text(g, tr("facility272.no_art"), ax + 8, ay + ah / 2 - 4, aw - 16, 0xFF607385, .8F);
        }
        // Each section advances y below the previous one. The order of the blocks below is
        // therefore the order they appear on screen.
        y += ah + 6;

        // --- Level + a row of pips.
        if (leveled && level > 0) {
            text(g, tr("facility272.level", level, max), x, y, 150, 0xFF2F4863, .9F);
            // Pips start at x=520 with a 9-pixel pitch. A maximum of 10 would reach x=607, which
            // is still inside the card.
            levelPips(g, 520, y + 1, level, max);
        } else if (leveled) {
            // A leveled site still at level 0 shows the cold-state text instead of a level.
            text(g, tr("facility272.cold"), x, y, w, 0xFF607385, .84F);
        } else if (kind.equals("formation")) {
            Component role = tr("facility369.formation_type",
                    Component.m_237115_("formation.teldavo_cultivation." + site.m_128461_("Type")));
            text(g, role, x, y, w, 0xFF2F4863, .84F);
        } else {
            text(g, tr("facility272.no_level"), x, y, w, 0xFF607385, .84F);
        }
        y += lineH + 2;

        // --- Effect: the gain at the current level and what the next one adds.
        Component effect = effectText(site);
        // y only advances when an effect line was drawn, so sites without an effect don't leave a
        // blank gap.
        if (effect != null) { text(g, effect, x, y, w, 0xFF3E6E9E, .78F); y += lineH + 1; }

        // --- Position, with the footprint where known.
        BlockPos position = BlockPos.m_122022_(site.m_128454_("Pos"));
        // The footprint is added only when Width is present and the site is not a mine. Otherwise
        // only the coordinates are shown.
        Component place = site.m_128441_("Width") && !kind.equals("mine")
                ? tr("facility272.place", tr("position", position.m_123341_(), position.m_123342_(), position.m_123343_()),
                site.m_128451_("Width"), site.m_128451_("Depth"))
                : tr("position", position.m_123341_(), position.m_123342_(), position.m_123343_());
        // Without a "Pos" entry, only the status line is shown and the decoded position is
        // ignored.
        text(g, site.m_128441_("Pos") ? tr("facility272.state", statusText(site), place) : statusText(site), x, y, w, 0xFF607385, .72F);
        y += lineH + 3;

        // --- Staff: a count, then up to three members, all of them listed in a single tooltip.
        ListTag staff = site.m_128437_("Staff", 10);
        if (kind.equals("core")) {
            text(g, tr("facility272.claims", site.m_128451_("Claims"), site.m_128451_("Capacity")), x, y, w, 0xFF2F4863, .78F);
        } else if (kind.equals("formation")) {
            text(g, tr("facility369.formation_size", site.m_128451_("Radius"),
                    Component.m_237115_("item_tier.teldavo_cultivation." + site.m_128461_("Tier"))), x, y, w, 0xFF2F4863, .78F);
            y += lineH + 2;
            text(g, tr(site.m_128471_("Natural") ? "facility369.natural" : "facility369.additional"), x, y, w, 0xFF607385, .78F);
            y += lineH + 2;
            text(g, Component.m_237115_("sect_facilities.status.token_linked327"), x, y, w, 0xFF3E6E9E, .78F);
        } else if (site.m_128441_("Seats")) {
            // While a housing survey is running, zero seats shows as pending.
            boolean surveying = site.m_128451_("Seats") == 0 && d.m_128471_("HousingSurvey272");
            text(g, surveying ? tr("facility272.seats_pending")
                            : tr("facility272.seats", site.m_128451_("Seats")),
                    x, y, w, 0xFF2F4863, .78F);
        } else {
            text(g, tr("facility272.staff", staff.size()), x, y, w, 0xFF2F4863, .78F); y += lineH;
            if (staff.isEmpty()) text(g, tr(site.m_128441_("Department")
                            ? "facility272.staff_auto_none" : "facility272.staff_none"),
                    x + 8, y, w - 8, 0xFF607385, .72F);
            // At most three staff lines are drawn. The full list is joined line by line into a
            // single component for the tooltip.
            int shown = 3; Component all = Component.m_237119_();
            for (int i = 0; i < staff.size(); i++) {
                CompoundTag s = staff.m_128728_(i); Component line = staffLine(s, site.m_128461_("Skill"));
                // Lines are joined with newline characters, and the first line starts the
                // component.
                all = i == 0 ? line : all.m_6881_().m_130946_("\n").m_7220_(line);
                if (i < shown) text(g, line, x + 8, y + i * lineH, w - 8, 0xFF2F4863, .72F);
            }
            // The overflow note sits in the fourth line slot. Example: 5 staff members show three
            // lines and then "+2".
            if (staff.size() > shown) text(g, tr("facility272.staff_more", staff.size() - shown), x + 8, y + shown * lineH, w - 8, 0xFF607385, .68F);
            // The tip begins one line higher so that it covers the count line too. Its height is
            // min(4, staff+1) lines, for example 2 lines for a single member.
            if (!staff.isEmpty()) tips.add(new Tip(x, y - lineH, w, Math.min(shown + 1, staff.size() + 1) * lineH, all, ItemStack.f_41583_));
        }

        // --- Upgrade: a cost strip (icon + cost + the warehouse figure stacked), then the button.
        int ux = x, uy = 316, uw = w, uh = 46;
        // The upgrade strip is pinned at y=316 no matter how far the rows above have advanced.
        SectPageStyle.card(g, ux, uy, uw, uh);
        int cost = site.m_128451_("Cost"); int stored = d.m_128451_("WarehouseStones272"); int bag = d.m_128451_("BagStones272");
        // A stored count below zero means the warehouse figure is unavailable. Only a sleeping
        // mine counts as unloaded for the upgrade.
        String status = site.m_128461_("Status"); boolean permitted = d.m_128471_("Upgrade272"); boolean unloaded = status.equals("sleeping") && kind.equals("mine");

        // Sites that are not leveled get an explanatory line here and return before any button or
        // result line is drawn.
        if (!leveled) { text(g, tr("facility272.upgrade_none"), ux + 8, uy + 11, uw - 84, 0xFF607385, .76F); return; }
        // Max is shown only when the cost is zero or less and a real level at or above the maximum
        // has been reached.
        if (cost <= 0 && level >= max && level > 0) { text(g, tr("facility272.upgrade_max"), ux + 8, uy + 11, uw - 84, 0xFF607385, .76F); }
        else {
            g.m_280480_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get()), ux + 6, uy + 6);
            text(g, tr("facility272.cost", cost), ux + 26, uy + 7, uw - 104, 0xFF2F4863, .82F);
            // A negative stored value is shown as the unloaded label instead of a number. Bag
            // stones are always shown.
            text(g, tr("facility272.stock", stored < 0 ? tr("facility272.unloaded") : Component.m_237113_(Integer.toString(stored)), bag),
                    ux + 26, uy + 19, uw - 104, 0xFF607385, .66F);
        }
        // The sum is done in long so that two large counts cannot wrap around. A negative stored
        // count adds nothing.
        boolean affordable = cost > 0 && (long) Math.max(0, stored) + bag >= cost;
        // Only the first failing check is reported, in this order: permission, max, unloaded mine,
        // inactive, missing, then stones. An empty reason enables the button.
        String reason = !permitted ? "permission" : cost <= 0 ? "max" : unloaded ? "unloaded"
                : status.equals("inactive") ? "inactive" : status.equals("missing") ? "missing"
                : !affordable ? "stones" : "";
        // The level is sent along with the key, for example "Key|3". This ties the request to the
        // level the player was looking at.
        String token = site.m_128461_("Key") + "|" + level;
        button(g, 546, uy + 6, 66, 22, tr("facility272.upgrade"), () -> owner.requestDashboard("upgrade", token), reason.isEmpty() && !owner.waiting(), true);
        if (!reason.isEmpty()) tips.add(new Tip(546, uy + 6, 66, 22, tr("facility272.reason." + reason), ItemStack.f_41583_));
        String result = owner.result();
        // A result line is drawn only for codes in this set or codes that start with "upgraded".
        // Any other result string is ignored.
        if (result.startsWith("upgraded") || Set.of("resources", "max_level", "stale", "unloaded", "missing", "inactive", "denied").contains(result)) text(g, Component.m_237115_("sect_dashboard.result." + result), ux + 8, uy + 33, uw - 84, 0xFF3E6E9E, .66F);
    }

    private Component staffLine(CompoundTag staff, String skill) {
        // Staff entries store the name raw, and CultivatorNames turns it into a display component.
        Component name = CultivatorNames.displayStored(staff.m_128461_("Name"));
        Component role = Component.m_237115_("sect.teldavo_cultivation.role." + staff.m_128461_("Role"));
        Component provenance = tr(staff.m_128471_("Assigned") ? "facility272.assigned" : "facility272.auto");
        // The skill variant is used only when the site names a department skill and this staff
        // entry carries a Skill level.
        if (!skill.isEmpty() && staff.m_128441_("Skill"))
            // Name, role, department skill with its level, and how the slot was filled.
            return tr("facility272.staff_line", name, role, Component.m_237115_("sect_skills.skill." + skill),
                    staff.m_128451_("Skill"), provenance);
        // Without a skill, the line holds only the name, the role and how the slot was filled.
        return tr("facility272.staff_line_plain", name, role, provenance);
    }

    /** The bonus the structure produces at its current level, plus what the next level adds, or null when
     *  there is none to show. */
    private Component effectText(CompoundTag site) {
        String kind = site.m_128461_("Kind");
        int level = site.m_128451_("Level");
        int max = site.m_128451_("MaxLevel");
        boolean atMax = level >= max;
        if (kind.equals("core")) {
            // The current level is mapped to a capacity index clamped to 0..4. Example: level 3
            // below max shows CAPACITY[2] now and CAPACITY[3] next. Level 0 also maps to index 0.
            int cap = SectTerritory.CAPACITY[Math.max(0, Math.min(4, level - 1))];
            return atMax ? tr("facility272.effect.core", cap)
                    : tr("facility272.effect.core_next", cap, SectTerritory.CAPACITY[Math.min(4, level)]);
        }
        if (kind.equals("mine")) {
            if (level <= 0) return null;
            // The mine width uses the same clamped level-1 index into WIDTHS, and the next index
            // is clamped to the last entry.
            int width = SectMiningPlan.WIDTHS.get(Math.max(0, Math.min(SectMiningPlan.WIDTHS.size() - 1, level - 1)));
            return atMax ? tr("facility272.effect.mine", width)
                    : tr("facility272.effect.mine_next", width, SectMiningPlan.WIDTHS.get(Math.min(SectMiningPlan.WIDTHS.size() - 1, level)));
        }
        // Any other kind needs to be leveled and at least level 1 to show an effect.
        if (!site.m_128471_("Leveled") || level <= 0) return null;
        // Departments choose the effect category, with treasury and external affairs sharing
        // "business". Sites without a listed department fall back to their type, and then to
        // "rest".
        String category = switch (site.m_128461_("Department")) {
            case "herbal" -> "herbal"; case "mining" -> "mining"; case "alchemy" -> "alchemy";
            case "refining" -> "refining"; case "treasury", "external_affairs" -> "business";
            default -> switch (site.m_128461_("Type")) {
                case "training_hall" -> "training";
                case "tower_gate_courtyard" -> "tower";
                default -> "rest";
            };
        };
        int speed = site.m_128451_("Speed");
        Component now = tr("facility272.effect." + category, speed);
        // The next level is always shown as 20 more than the current speed. Example: speed 40
        // shows 60 next, and no next part is added at max.
        return atMax ? now : now.m_6881_().m_7220_(tr("facility272.next", speed + 20));
    }

    private Component statusText(CompoundTag site) {
        return Component.m_237115_("sect_facilities.status." + site.m_128461_("Status"));
    }

    /** A small filled status dot. */
    private static void statusDot(GuiGraphics g, int x, int y, String status) {
        // Green means active and amber covers the waiting states. Red is used for missing, and
        // grey for anything unrecognised.
        int color = switch (status) {
            case "active" -> 0xFF4E9A5B;
            case "sleeping", "survey", "formation_unloaded369" -> 0xFFC9A13B;
            case "missing" -> 0xFFB5523B;
            default -> 0xFF8A97A3;
        };
        // Two overlapping bars give the dot clipped corners.
        PopupGeometry.fill(g, x, y + 1, x + 5, y + 4, color);
        PopupGeometry.fill(g, x + 1, y, x + 4, y + 5, color);
    }

    /** A filled chip carrying the level number. */
    private void levelChip(GuiGraphics g, int x, int y, int level) {
        PopupGeometry.fill(g, x, y, x + 30, y + 14, 0xFF3E6E9E);
        Component label = tr("facility272.chip", level);
        float scale = .7F;
        // The width is measured at full size and then scaled, so that (30 - width)/2 centres the
        // scaled label in the 30-pixel chip.
        int width = (int) (font.m_92852_(label) * scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + (30 - width) / 2f, y + 4, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(font, label, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /** Pips showing how many levels have been built of the maximum. */
    private static void levelPips(GuiGraphics g, int x, int y, int level, int max) {
        // One pip is drawn per level up to max, and filled pips count the levels built. No pips
        // are drawn when max is 0 or less.
        for (int i = 0; i < max; i++) {
            int px = x + i * 9;
            boolean filled = i < level;
            PopupGeometry.fill(g, px, y, px + 7, y + 7, filled ? 0xFF3E6E9E : 0xFFD3DEE8);
            if (!filled) SectPageStyle.outline(g, px, y, 7, 7);
        }
    }

    private static ResourceLocation art(CompoundTag site) {
        String key = site.m_128461_("Key"), type = site.m_128461_("Type");
        // Work-hall keys take their art name from the department. Unknown departments, and all
        // other sites, use the site type directly.
        String art = key.startsWith("work:") ? switch (site.m_128461_("Department")) {
            case "herbal" -> "spirit_herb_garden";
            case "mining" -> "mining_hall";
            case "alchemy" -> "brand_new_alchemy_furnace";
            case "refining" -> "brand_new_weapon_forging_furnace";
            case "treasury" -> "treasure_pavilion";
            case "external_affairs" -> "external_affairs_hall";
            default -> type;
        } : type;
        return structureArt(art);
    }

    /** The structure illustration for a blueprint output key, or null when there is no art for it. */
    static ResourceLocation structureArt(String key) {
        ResourceLocation texture = new ResourceLocation("teldavo_cultivation",
                "textures/gui/sect_facility/" + key + ".png");
        // Presence is cached per key in a static map. Each texture path is therefore checked once,
        // and later calls for a missing one return null straight away.
        return FACILITY_ART.computeIfAbsent(key, ignored ->
                Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent()) ? texture : null;
    }

    /** Draws a blueprint referent illustration, scaled to fit and centred in the area. */
    static void drawStructure(GuiGraphics g, ResourceLocation art, int x, int y, int w, int h) {
        // The 512×208 art is fit into the area with 2 pixels of margin on each side. For the
        // 274×110 detail area: min(270/512, 106/208) ≈ 0.51, which gives 261×106 drawn at offset
        // (6,2).
        float scale = Math.min((w - 4f) / 512f, (h - 4f) / 208f);
        int width = Math.round(512 * scale), height = Math.round(208 * scale);
        RenderSystem.enableBlend();
        g.m_280411_(art, x + (w - width) / 2, y + (h - height) / 2, width, height, 0, 0, 512, 208, 512, 208);
        RenderSystem.disableBlend();
    }

    /** The display name of a facility type: the dashboard building key first, then the hall key. */
    static Component facilityTypeName(String kind) {
        // The key "mining_marker" here maps to the same name that facilityName uses for kind
        // "mine".
        if (kind.equals("core")) return tr("facility272.core");
        // Each fallback is tried only if the earlier translation key is missing. The last resort
        // is the generic "facility.named" text with the raw key.
        if (kind.equals("mining_marker")) return tr("facility272.mine");
        String gui = "sect_dashboard.building." + kind;
        if (I18n.m_118936_(gui)) return Component.m_237115_(gui);
        String item = "sect.teldavo_cultivation.hall." + kind;
        return I18n.m_118936_(item) ? Component.m_237115_(item) : tr("facility.named", kind);
    }

    private Component facilityName(CompoundTag site) {
        // A formation shows its custom name when one is set, and its formation type name
        // otherwise.
        if (site.m_128461_("Kind").equals("formation"))
            return site.m_128461_("Name").isBlank()
                    ? Component.m_237115_("formation.teldavo_cultivation." + site.m_128461_("Type"))
                    : SectNameGenerator.display(site.m_128461_("Name"));
        String kind = site.m_128461_("Kind"), key = site.m_128461_("Key"), type = site.m_128461_("Type");
        if (kind.equals("core")) return tr("facility272.core");
        if (kind.equals("mine")) return tr("facility272.mine");
        // Work halls are named by their department when a translation exists.
        if (key.startsWith("work:")) {
            // When the department translation is missing, work halls fall through to naming by
            // type like any other building.
            String work = "sect.teldavo_cultivation.hall." + site.m_128461_("Department");
            if (I18n.m_118936_(work)) return Component.m_237115_(work);
        }
        String building = "sect_dashboard.building." + type;
        if (I18n.m_118936_(building)) return Component.m_237115_(building);
        return tr("facility.named", type);
    }

    private void warehouses(GuiGraphics g) {
        card(g, 114, 88, 512, 282, tr("warehouse263.title")); text(g, tr("warehouse263.hint"), 130, 117, 484, 0xFF607385, .78f);
        ListTag rows = owner.dashboard().m_128437_("Warehouses263", 10);
        // Five warehouse rows fit on a page. (size+4)/5 is the ceiling, so 6 warehouses give 2
        // pages, with a minimum of 1.
        int pages = Math.max(1, (rows.size() + 4) / 5); warehouseChoicePage = Math.max(0, Math.min(warehouseChoicePage, pages - 1));
        // For each row, the select button sends the packed block position as a decimal string. It
        // is enabled only when the row is not current, the player may manage warehouses, the row
        // isn't sleeping and no request is pending. The tip covers the left 370 pixels and leaves
        // the button area alone.
        for (int i = 0; i < 5; i++) { int row = warehouseChoicePage * 5 + i; if (row >= rows.size()) break; CompoundTag w = rows.m_128728_(row); BlockPos p = BlockPos.m_122022_(w.m_128454_("Pos")); int y = 141 + i * 38; SectPageStyle.card(g, 130, y, 484, 33); Component title = tr(w.m_128471_("Tech") ? "warehouse263.tech" : "warehouse263.array"); text(g, title, 140, y + 4, 240, 0xFF2F4863, .92f); text(g, tr("position", p.m_123341_(), p.m_123342_(), p.m_123343_()), 140, y + 19, 260, 0xFF607385, .78f); text(g, tr("warehouse263." + w.m_128461_("Status")), 402, y + 12, 92, 0xFF607385, .82f); boolean active = w.m_128471_("Selected"); button(g, 504, y + 6, 99, 21, tr(active ? "warehouse263.current" : "warehouse263.select"), () -> owner.requestDashboard("warehouse", Long.toString(p.m_121878_())), !active && owner.dashboard().m_128471_("ManageWarehouse263") && !w.m_128461_("Status").equals("sleeping") && !owner.waiting(), active); tips.add(new Tip(130, y, 370, 33, tr("warehouse263.details"), ItemStack.f_41583_)); }
        if (rows.isEmpty()) text(g, tr("warehouse263.empty"), 140, 170, 464, 0xFF607385, .92f);
        // Back is always enabled, so the player can always leave warehouse mode.
        button(g, 130, 344, 70, 18, tr("previous"), () -> warehouseChoicePage--, warehouseChoicePage > 0, false); button(g, 206, 344, 70, 18, tr("next"), () -> warehouseChoicePage++, warehouseChoicePage + 1 < pages, false); text(g, tr("page", warehouseChoicePage + 1, pages), 290, 349, 120, 0xFF607385, .8f); button(g, 504, 344, 110, 18, tr("warehouse263.back"), () -> warehouseSelection = false, true, false);
    }

    /**
     * An unknown id, or a technique that has no book item, gives the empty stack, which callers
     * treat as "nothing to draw".
     */
    private static ItemStack book(String id) { Technique technique = Technique.byId(id); Item item = technique == null ? null : ModItems.techniqueBookItem(technique); return item == null ? ItemStack.f_41583_ : new ItemStack(item); }
    private void card(GuiGraphics g, int x, int y, int w, int h, Component title) { SectPageStyle.panel(g, font, x, y, w, h, title, 18); }
    /**
     * A disabled button still gets a tooltip but no hit. Clicking it does nothing, yet hovering
     * still shows its label.
     */
    private void button(GuiGraphics g, int x, int y, int w, int h, Component label, Runnable action, boolean enabled, boolean selected) { UnifiedPopupStyle.button(g, font, x, y, w, h, label, enabled, selected, inside(x, y, w, h, mx, my), .85f); if (enabled) hits.add(new Hit(x, y, w, h, action)); tips.add(new Tip(x, y, w, h, label, ItemStack.f_41583_)); }
    /**
     * The fit width is w/scale in unscaled pixels. Example: w=200 at scale .5 gives a budget of
     * 400. On truncation, space for "…" is held back and a tip with the full text is added.
     */
    private void text(GuiGraphics g, Component value, int x, int y, int w, int color, float scale) { String fitted = font.m_92834_(value.getString(), Math.max(1, (int) (w / scale))); if (!fitted.equals(value.getString())) { fitted = font.m_92834_(fitted, Math.max(1, (int) (w / scale) - font.m_92895_("…"))) + "…"; tips.add(new Tip(x, y, w, 12, value, ItemStack.f_41583_)); } g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(scale, scale, 1); g.m_280056_(font, fitted, 0, 0, color, false); g.m_280168_().m_85849_(); }
    /**
     * At most the given number of wrapped lines are drawn, 12 pixels apart. Any lines beyond that
     * are dropped without a tooltip.
     */
    private void wrapped(GuiGraphics g, Component value, int x, int y, int w, int lines, int color) { var rows = font.m_92923_(value, w); for (int i = 0; i < Math.min(lines, rows.size()); i++) g.m_280649_(font, rows.get(i), x, y + i * 12, color, false); }
    /**
     * The reference view gets the first chance at a click. After that, hits are tried in the order
     * they were added, and only the first match runs.
     */
    boolean click(int x, int y) { if (owner.snapshot().m_128471_("hasSect") && reference.click(x, y)) return true; for (Hit hit : hits) if (inside(hit.x, hit.y, hit.w, hit.h, x, y)) { hit.action.run(); return true; } return false; }
    /**
     * Scrolling acts only inside the content rectangle. Scrolling up (a positive delta) moves back
     * a page. Pages are not bounded here and are clamped on the next render.
     */
    boolean scroll(int x, int y, double delta) { if (x < 116 || x > 628 || y < 88 || y > 370) return false; if (owner.currentTab() == SectScreen.Tab.FACILITIES) { if (warehouseSelection) warehouseChoicePage -= Integer.signum((int) delta); else facilityPage -= Integer.signum((int) delta); return true; } if (owner.currentTab() == SectScreen.Tab.TECHNIQUES) { techniquePage -= Integer.signum((int) delta); return true; } return false; }
    void tooltip(GuiGraphics g, int x, int y, int rawX, int rawY) { if (owner.snapshot().m_128471_("hasSect")) reference.tooltip(g, x, y, rawX, rawY); if (referenceOverview()) return;
        // Tips are searched newest first, so the region drawn last, which is on top, wins. A
        // non-empty stack shows an item tooltip, and otherwise the text is shown.
        for (int i = tips.size() - 1; i >= 0; i--) { Tip tip = tips.get(i); if (!inside(tip.x, tip.y, tip.w, tip.h, x, y)) continue; if (!tip.stack.m_41619_()) SectTooltip.item(g, tip.stack, rawX, rawY); else SectTooltip.text(g, List.of(tip.text), rawX, rawY); return; } }
    /**
     * The bounds are half-open: the left and top edges are inside, while the right and bottom
     * edges are not.
     */
    private static boolean inside(int x, int y, int w, int h, double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    /**
     * Hit pairs a rectangle with an action to run on click. Tip pairs a rectangle with either text
     * or an item stack, where an empty stack means the text is used.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {} private record Tip(int x, int y, int w, int h, Component text, ItemStack stack) {}
}
