/*
 * Draws the sect overview page over a fixed 1258 by 735 reference artwork and makes it
 * interactive. Each render pass clears and rebuilds two lists, hit boxes carrying click actions
 * and tooltip boxes carrying text, while drawing the title, sidebar tabs and, on the overview tab,
 * the information, territory, notice and activity panels from the owner's dashboard tag. The click
 * and tooltip methods map screen coordinates into art space the same way and test them against the
 * boxes from the latest render, so render must run before either. All layout numbers are art
 * pixels, later scaled by ART_SCALE.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectScale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

final class SectOverviewReference {
    /**
     * 1258 art pixels times this factor is about 640 screen pixels, so the whole artwork fits a
     * 640-wide area.
     */
    static final float ART_SCALE = 0.50874406F;
    static final float ART_TOP = 6.5087442F;
    private static final ResourceLocation BACKGROUND = texture("background");
    private static final ResourceLocation REFERENCE = texture("reference_art");
    private static final ResourceLocation TITLE =
            new ResourceLocation("teldavo_cultivation", "sect_overview_title");
    private static final ResourceLocation BODY =
            new ResourceLocation("teldavo_cultivation", "sect_overview_body");
    /**
     * Packed ARGB colours given as signed ints; the high alpha byte makes them negative.
     */
    private static final int INK = -14467492;
    private static final int MUTED = -10456186;
    private final SectScreen owner;
    /**
     * Rebuilt on every render; click checks them in insertion order, so earlier entries win on
     * overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Also rebuilt on every render; tooltip scans from the end, so the last tip added for a spot
     * wins.
     */
    private final List<Tip> tips = new ArrayList<>();
    private Font font;
    /**
     * Mouse position in art coordinates, captured at the start of render for the hover checks.
     */
    private int mx;
    private int my;

    SectOverviewReference(SectScreen owner) {
        this.owner = owner;
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("teldavo_cultivation",
                "textures/gui/sect_overview/" + name + ".png");
    }

    /**
     * Builds a translatable component under the "sect_overview." key prefix, passing args through.
     */
    private static Component tr(String name, Object... args) {
        return Component.m_237110_("sect_overview." + name, args);
    }

    private static Component dash(String name, Object... args) {
        return SectDashboardView.tr(name, args);
    }

    private static Component old(String name, Object... args) {
        return Component.m_237110_("screen.teldavo_cultivation.sect." + name, args);
    }

    private Component name() {
        return SectNameGenerator.display(owner.snapshot().m_128461_("sectName"));
    }

    /**
     * The outer transform shifts by ART_TOP and scales by ART_SCALE, which localX and localY
     * invert. Every drawing helper must run inside it, or the stored boxes and the drawing would
     * disagree.
     */
    void render(GuiGraphics g, int x, int y) {
        mx = localX(x);
        my = localY(y);
        font = UnifiedPopupStyle.bodyFont();
        // Clearing here drops the previous frame's boxes, so a button that was hidden or disabled
        // last frame stops being clickable.
        hits.clear();
        tips.clear();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, ART_TOP, 0);
        g.m_280168_().m_85841_(ART_SCALE, ART_SCALE, 1);
        background(g);
        titleAndScale(g);
        label(g, tr("motto"), 144, 102, 900, INK, 1.75F, false);
        // The close glyph gets its own nested transform at three times scale. Its hit box is added
        // right after, in plain art coordinates.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(1209, 27, 0);
        g.m_280168_().m_85841_(3, 3, 1);
        CultivationReferenceStyle.close(g, 0, 0, 9, inside(1205, 20, 38, 40, mx, my));
        g.m_280168_().m_85849_();
        hits.add(new Hit(1205, 20, 38, 40, owner::m_7379_));
        // The extra refresh link appears only for members on tabs other than the overview, and it
        // is disabled while a request is pending.
        if (owner.currentTab() != SectScreen.Tab.OVERVIEW && owner.isMember()) {
            link(g, 1074, 100, 132, 30, dash("refresh"),
                    () -> owner.requestDashboard("view", ""), !owner.waiting());
        }
        sidebar(g);
        if (owner.currentTab() == SectScreen.Tab.OVERVIEW) {
            information(g);
            territory(g);
            notice(g);
            activity(g);
        }
        // An outcome message shows for any non-blank result except "view", and never on the
        // facilities tab.
        if (!owner.result().isBlank() && !owner.result().equals("view")
                && owner.currentTab() != SectScreen.Tab.FACILITIES) {
            label(g, dash("result." + owner.result()), 224, 714, 1005, MUTED, 1.1F, false);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Paints the full reference art, then copies same-position rectangles of the background
     * texture over it. Each entry is {x, y, width, height}, used both as the screen and the
     * texture position.
     */
    private void background(GuiGraphics g) {
        g.m_280163_(REFERENCE, 0, 0, 0, 0, 1258, 735, 1258, 735);
        int[][] clear = {{140, 34, 150, 65}, {140, 99, 400, 30}, {1208, 20, 36, 39},
                {9, 160, 196, 562}, {237, 168, 144, 35}, {368, 214, 310, 282},
                {237, 526, 144, 32}, {646, 524, 38, 34},
                {244, 585, 418, 120}, {714, 168, 150, 35}, {716, 211, 515, 193},
                {702, 433, 540, 284}};
        for (int[] r : clear) {
            g.m_280163_(BACKGROUND, r[0], r[1], r[0], r[1], r[2], r[3], 1258, 735);
        }
        // On tabs other than the overview, a 520 by 224 source region at (710,480) is stretched
        // over the 1027 by 557 content area.
        if (owner.currentTab() != SectScreen.Tab.OVERVIEW) {
            g.m_280411_(BACKGROUND, 215, 160, 1027, 557, 710, 480, 520, 224, 1258, 735);
        }
    }

    /**
     * Lays out one row per tab value. The first row starts at 169 and is 62 tall; row i after that
     * starts at 182 + i*56 and is 54 tall, so row 1 is at 238 and row 2 at 294.
     */
    private void sidebar(GuiGraphics g) {
        int i = 0;
        for (SectScreen.Tab tab : SectScreen.Tab.values()) {
            int y = i == 0 ? 169 : 182 + i * 56;
            boolean selected = tab == owner.currentTab();
            int height = i == 0 ? 62 : 54;
            // The selected row is built from slices of a 192 by 62 skin: a top and a bottom edge
            // of 10 pixels, two 6-pixel side strips, and one source row stretched to fill the
            // middle.
            if (selected) {
                ResourceLocation skin = texture("selection");
                g.m_280411_(skin, 12, y, 192, 10, 0, 0, 192, 10, 192, 62);
                g.m_280411_(skin, 12, y + height - 10, 192, 10, 0, 52, 192, 10, 192, 62);
                g.m_280411_(skin, 12, y + 10, 6, height - 20, 0, 10, 6, 42, 192, 62);
                g.m_280411_(skin, 198, y + 10, 6, height - 20, 186, 10, 6, 42, 192, 62);
                g.m_280411_(skin, 18, y + 6, 180, height - 12, 6, 8, 180, 1, 192, 62);
            } else if (inside(12, y, 192, 54, mx, my)) {
                g.m_280509_(15, y + 2, 202, y + 52, 810910123);
            }
            // ICON maps the tab index to an icon file, and ICON_HEIGHT gives that file's height
            // for vertical centring. For example, index 2 uses nav_3, which is 37 tall, giving an
            // offset of (54-37)/2 = 8.
            int icon = ICON[i];
            int ih = ICON_HEIGHT[icon];
            g.m_280163_(texture("nav_" + icon), 29, y + (height - ih) / 2,
                    0, 0, 37, ih, 37, ih);
            label(g, switch (tab) {
                case OVERVIEW -> tr("home");
                case TECHNIQUES -> dash("techniques");
                case FACILITIES -> dash("facilities");
                // The tasks tab label depends on board mode: a tasks title in board mode, the
                // board history title otherwise.
                case TASKS -> owner.boardMode()
                        ? tr("tab.tasks")
                        : Component.m_237115_(
                                "sect.teldavo_cultivation.board.history_title");
                case EVENTS -> dash("activity");
                default -> tr("tab." + tab.name().toLowerCase(Locale.ROOT));
            }, 77, y + (i == 0 ? 21 : 17), 116, selected ? -1 : INK, 1.85F, true);
            hits.add(new Hit(12, y, 192, height, () -> owner.selectTab(tab)));
            i++;
        }
        g.m_280509_(30, 634, 186, 635, 1434821817);
        // The four action links in the sidebar are enabled only for members; otherwise they are
        // drawn greyed and get no hit box.
        link(g, 22, 642, 82, 28, tr("governance"),
                () -> SectGovernanceScreen.request(owner.sectId()), owner.isMember());
        link(g, 112, 642, 82, 28, tr("diplomacy"),
                () -> SectDiplomacyScreen.request(owner.sectId()), owner.isMember());
        link(g, 22, 679, 82, 28, tr("trade"),
                () -> SectTradeScreen.request(owner.sectId()), owner.isMember());
        link(g, 112, 679, 82, 28, tr("wages"),
                () -> SectWorkforceScreen.request(owner.sectId()), owner.isMember());
    }

    private void heading(GuiGraphics g, Component text, int x, int y, int w) {
        label(g, text, x, y - 3, w, -1, 1.75F, true);
    }

    /**
     * Reads the scale level from "Scale" when that tag exists, otherwise from "Level", and maps it
     * to a SectScale badge.
     */
    private void titleAndScale(GuiGraphics g) {
        CompoundTag d = owner.dashboard();
        SectScale scale = SectScale.fromLevel(d.m_128441_("Scale")
                ? d.m_128451_("Scale") : d.m_128451_("Level"));
        Component badge = tr("scale." + scale.id());
        // The badge is at least 104 wide. The title is capped so that title, gap and badge stay
        // within 1045 art pixels, and an over-long name gets truncated by label.
        int badgeWidth = Math.max(104, textWidth(badge, 1.55F, false) + 24);
        int titleWidth = Math.min(textWidth(name(), 3.65F, true), 1045 - badgeWidth - 16);
        label(g, name(), 143, 39, titleWidth, INK, 3.65F, true);
        int x = 143 + titleWidth + 16;
        int y = 52;
        int h = 32;
        int color = switch (scale) {
            case TINY -> -8943469;
            case SMALL -> -12745352;
            case MEDIUM -> -8890464;
            case LARGE -> -12619618;
            case GRAND -> -5997515;
        };
        // Two overlapping fills, one narrowed and one shortened by 3 pixels, give the badge frame
        // cut corners. Inside it, a gradient runs from the scale colour to a darker shade, with a
        // lighter strip on top.
        g.m_280509_(x + 3, y, x + badgeWidth - 3, y + h, -5720381);
        g.m_280509_(x, y + 3, x + badgeWidth, y + h - 3, -5720381);
        g.m_280024_(x + 2, y + 3, x + badgeWidth - 2, y + h - 3, color, shade(color, .78F));
        g.m_280509_(x + 4, y + 1, x + badgeWidth - 4, y + 3, shade(color, 1.3F));
        label(g, badge, x + (badgeWidth - textWidth(badge, 1.55F, false)) / 2, y + 5,
                badgeWidth - 16, -1, 1.55F, false);
        // The tooltip passes the natural scale as at least 1.
        tips.add(new Tip(x, y, badgeWidth, h, tr("scale.explanation", badge,
                scale.level(), d.m_128451_("Level"),
                Math.max(1, d.m_128451_("NaturalScale")))));
    }

    /**
     * Multiplies each RGB channel by factor and clamps it at 255; the result is always opaque. For
     * example, a channel of 200 at 1.3 gives 255, and 100 at .78 gives 78.
     */
    private static int shade(int color, float factor) {
        int r = Math.min(255, (int) (((color >> 16) & 255) * factor));
        int g = Math.min(255, (int) (((color >> 8) & 255) * factor));
        int b = Math.min(255, (int) ((color & 255) * factor));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Draws the information panel: label and value rows, identity links, leadership links, and
     * several hover tips.
     */
    private void information(GuiGraphics g) {
        CompoundTag d = owner.dashboard();
        heading(g, dash("information"), 241, 174, 400);
        if (owner.isMember()) {
            // The refresh icon is grey while waiting, a hover colour under the mouse, and a
            // default colour otherwise.
            int color = owner.waiting() ? -7232078
                    : inside(646, 166, 37, 37, mx, my) ? -13542019 : -8480597;
            // 25 two-pixel dots on a radius-8 circle around (664,183), from 35 to 323 degrees in
            // 12-degree steps, form an open arc. The two fills after the loop add the arrow head.
            for (int n = 0; n < 25; n++) {
                double angle = Math.toRadians(35 + n * 12);
                int x = 664 + (int) Math.round(Math.cos(angle) * 8);
                int y = 183 + (int) Math.round(Math.sin(angle) * 8);
                PopupGeometry.fill(g, x, y, x + 2, y + 2, color);
            }
            PopupGeometry.fill(g, 668, 175, 674, 178, color);
            PopupGeometry.fill(g, 672, 175, 675, 181, color);
            g.m_280262_();
            // While a request is pending no hit box is added, but the tip still is, so hovering
            // still explains the icon.
            if (!owner.waiting()) {
                hits.add(new Hit(646, 166, 37, 37,
                        () -> owner.requestDashboard("view", "")));
            }
            tips.add(new Tip(646, 166, 37, 37, dash("refresh")));
        }
        row(g, "name", name(), 222);
        // The edit pencil sits 9 pixels after the name. The name width is capped at 158, the same
        // width row uses for the name when renaming is allowed.
        if (d.m_128471_("Rename270")) {
            int ex = 480 + Math.min(158, textWidth(name(), 1.4F, false)) + 9;
            int ey = 222;
            int color = inside(ex - 4, ey - 3, 24, 26, mx, my) ? -13542019 : INK;
            // Twelve stepped 3 by 3 fills draw a diagonal stroke rising to the right; the fill
            // after the loop adds the tip.
            for (int n = 0; n < 12; n++) {
                g.m_280509_(ex + n, ey + 14 - n, ex + n + 3, ey + 17 - n, color);
            }
            g.m_280509_(ex - 1, ey + 17, ex + 4, ey + 19, color);
            hits.add(new Hit(ex - 4, ey - 3, 24, 26,
                    () -> Minecraft.m_91087_().m_91152_(SectDashboardPopup.rename(owner))));
            tips.add(new Tip(ex - 4, ey - 3, 24, 26, Component.m_237115_("mentorship.rename")));
        }
        row(g, "level", tr("level_value", d.m_128451_("Level")), 255);
        row(g, "master", owner.master(), 288);
        row(g, "members", Component.m_237113_(
                d.m_128451_("Living") + " / " + d.m_128451_("Housing")), 321);
        row(g, "alignment", dash("alignment." + d.m_128461_("Alignment")), 354);
        // Government shows the governance key when "Government383" is present. Otherwise it shows
        // contribution or realm, depending on "ContributionOnly".
        row(g, "government", d.m_128441_("Government383")
                ? Component.m_237115_("sect_governance." + d.m_128461_("Government383"))
                : tr(d.m_128471_("ContributionOnly")
                ? "contribution" : "realm"), 387);
        row(g, "contribution_reputation", Component.m_237113_(
                owner.contribution() + " / " + d.m_128451_("PersonalReputation")),
                420);
        if (owner.isMember()) {
            // The token link is disabled while a token is held, so it can only request a
            // replacement.
            link(g, 241, 462, 126, 28, dash(d.m_128471_("Token")
                            ? "token.held" : "token.replace"),
                    () -> owner.requestDashboard("token", ""), !d.m_128471_("Token"));
        }
        link(g, 374, 462, 96, 28, tr("memorial"),
                () -> owner.overviewAction("MEMORIAL"), true);
        // Non-joinable viewers get the immunity and leave links in place of the wider join link.
        if (owner.canJoinSect()) {
            link(g, 480, 462, 176, 28, old("book.action.join"),
                    () -> owner.overviewAction("JOIN"), true);
        } else {
            link(g, 480, 462, 96, 28, tr(owner.immunity()
                            ? "friendly_on" : "friendly_off"),
                    () -> owner.overviewAction("IMMUNITY"), owner.isMember());
            link(g, 586, 462, 88, 28, tr("leave"),
                    () -> owner.overviewAction("LEAVE"), owner.canLeaveSect());
        }
        if (d.m_128471_("Manage")) {
            link(g, 374, 496, 142, 22,
                    Component.m_237115_("sect_dashboard.leadership.transfer"),
                    () -> Minecraft.m_91087_().m_91152_(new SectLeadershipPopup(owner, "transfer")),
                    d.m_128471_("Rename270") && !owner.waiting());
            link(g, 526, 496, 148, 22,
                    Component.m_237115_("sect_dashboard.leadership.dissolve"),
                    () -> Minecraft.m_91087_().m_91152_(new SectLeadershipPopup(owner, "dissolve")),
                    !owner.waiting());
            // When the manager cannot leave, a hint tip covers the disabled leave link. It comes
            // after that link's own tip, so tooltip shows the hint.
            if (!owner.canLeaveSect()) {
                tips.add(new Tip(586, 462, 88, 28,
                        old("overview.leave_master_hint")));
            }
        }
        tips.add(new Tip(374, 413, 300, 32, dash("identity",
                owner.memberRole(), owner.contribution()).m_6881_()
                .m_130946_("\n").m_7220_(dash("reputation.personal_hint",
                        d.m_128451_("PersonalReputation")))));
        // When housing is pending, the population tip shows the pending message instead of the
        // counts.
        tips.add(new Tip(374, 314, 300, 32, d.m_128471_("HousingPending")
                ? dash("housing.pending") : dash("population",
                d.m_128451_("Living"), d.m_128451_("Housing"))));
    }

    /**
     * Draws a label and value pair at a shared baseline. The value column starts at x 480 and is
     * 193 wide, or 158 for a renameable name so that the pencil fits.
     */
    private void row(GuiGraphics g, String key, Component value, int y) {
        label(g, tr(key), 374, y - 2, 100, INK, 1.4F, false);
        label(g, value, 480, y - 2, key.equals("name")
                && owner.dashboard().m_128471_("Rename270") ? 158 : 193,
                INK, 1.4F, false);
    }

    private void territory(GuiGraphics g) {
        CompoundTag d = owner.dashboard();
        heading(g, tr("territory_title"), 720, 174, 500);
        label(g, tr("core_level_title", d.m_128451_("Level"), name()),
                722, 218, 492, INK, 1.85F, true);
        Component amount = Component.m_237113_(
                d.m_128451_("Claims") + " / " + d.m_128451_("Capacity"));
        int right = 1228;
        int numberWidth = textWidth(amount, 1.35F, false);
        int barRight = right - numberWidth - 16;
        g.m_280509_(723, 250, barRight, 271, -4928556);
        g.m_280509_(724, 251, barRight - 1, 270, -12823959);
        // The fill width is the inner bar width times Claims over Capacity, clamped to 0..1, with
        // Capacity treated as at least 1. With barRight 1100, 3 claims and 12 capacity, that is
        // 371 * 0.25 = 92.75, truncated to 92.
        int fill = (int) ((barRight - 729)
                * Math.max(0D, Math.min(1D, (double) d.m_128451_("Claims")
                / Math.max(1, d.m_128451_("Capacity")))));
        if (fill > 0) {
            g.m_280024_(726, 253, 726 + fill, 268, -8138797, -12017753);
            g.m_280509_(726, 254, 726 + fill, 256, -5185052);
        }
        rightLabel(g, amount, right, 251, 490, INK, 1.35F, false);
        tips.add(new Tip(722, 247, 503, 27, dash("claims", d.m_128451_("Claims"),
                d.m_128451_("Capacity"), d.m_128451_("Conquered"))));
        label(g, tr("territory_status"), 722, 289, 265, INK, 1.65F, false);
        rightLabel(g, dash("reputation.sect", d.m_128451_("Reputation")),
                1228, 291, 224, INK, 1.3F, false);
        // Three status rows, 32 apart: active state, housing that covers the living count with
        // nothing pending, and level 5 treated as the maximum.
        status(g, d.m_128471_("Active"), d.m_128471_("Active")
                ? tr("active") : dash("inactive"), 320);
        status(g, d.m_128451_("Living") <= d.m_128451_("Housing")
                && !d.m_128471_("HousingPending"), dash("population",
                d.m_128451_("Living"), d.m_128451_("Housing")), 352);
        status(g, d.m_128451_("Level") >= 5,
                d.m_128451_("Level") >= 5 ? dash("max_level")
                        : dash("upgrade", d.m_128451_("Cost")), 384);
        tips.add(new Tip(716, 283, 515, 133, dash("core_hint")));
        tips.add(new Tip(990, 285, 240, 32, dash("reputation.sources327").m_6881_()
                .m_130946_("\n").m_7220_(dash("reputation.hint"))));
    }

    /**
     * Draws a 21 by 21 antialiased circle pixel by pixel. Coverage is 10.5 minus the distance from
     * the centre, clamped to 0..1, so a pixel at distance 10 gets alpha 128.
     */
    private void status(GuiGraphics g, boolean checked, Component value, int y) {
        int color = checked ? -12809869 : -8415833;
        for (int row = 0; row < 21; row++) {
            for (int col = 0; col < 21; col++) {
                double distance = Math.hypot(col - 10, row - 10);
                double coverage = Math.max(0, Math.min(1, 10.5 - distance));
                // An unchecked status also caps coverage at distance minus 7, which hollows the
                // disk into a ring. Distance 7.5 gives half alpha and 8 or more gives full.
                if (!checked) {
                    coverage = Math.min(coverage, Math.max(0, distance - 7));
                }
                int alpha = (int) Math.round(255 * coverage);
                if (alpha > 0) {
                    PopupGeometry.fill(g, 727 + col, y + row, 728 + col, y + row + 1,
                            alpha << 24 | color & 0xFFFFFF);
                }
            }
        }
        // A checked status gets a white tick: a 5-step down stroke followed by an 8-step up
        // stroke.
        if (checked) {
            for (int n = 0; n < 5; n++) {
                PopupGeometry.fill(g, 732 + n, y + 10 + n, 734 + n, y + 13 + n, -1);
            }
            for (int n = 0; n < 8; n++) {
                PopupGeometry.fill(g, 736 + n, y + 13 - n, 738 + n, y + 16 - n, -1);
            }
        }
        g.m_280262_();
        label(g, value, 761, y + 1, 462, INK, 1.45F, false);
    }

    /**
     * Only managers get the edit icon, three horizontal bars that open the notice editor.
     */
    private void notice(GuiGraphics g) {
        heading(g, dash("notice"), 241, 531, 400);
        if (owner.dashboard().m_128471_("Manage")) {
            boolean hover = inside(647, 524, 34, 35, mx, my);
            for (int i = 0; i < 3; i++) {
                g.m_280509_(653, 533 + i * 6, 674, 535 + i * 6,
                        hover ? -13542019 : -7625031);
            }
            hits.add(new Hit(647, 524, 34, 35,
                    () -> Minecraft.m_91087_().m_91152_(SectDashboardPopup.notice(owner))));
            tips.add(new Tip(647, 524, 34, 35, dash("edit")));
        }
        String value = owner.dashboard().m_128461_("Notice");
        Component notice = value.isBlank() ? dash("notice.empty")
                : Component.m_237113_(value);
        float size = 1.1F;
        // Wraps the notice at 403/1.1 = 366 unscaled pixels so that the scaled lines fill 403 art
        // pixels. At most three lines are drawn, 24 apart; the full text is always available in
        // the tip.
        List<FormattedCharSequence> lines = font.m_92923_(notice.m_6881_()
                .m_130938_(s -> s.m_131150_(BODY)), (int) (403 / size));
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(253, 593 + i * 24, 0);
            g.m_280168_().m_85841_(size, size, 1);
            g.m_280649_(font, lines.get(i), 0, 0, -12037015, false);
            g.m_280168_().m_85849_();
        }
        tips.add(new Tip(248, 581, 413, 78, notice));
        rightLabel(g, tr("notice_signature", name()), 660, 659, 400,
                -10918790, 1.3F, false);
        long at = owner.dashboard().m_128454_("NoticeAt");
        // A day label appears only for a positive timestamp, counting 24000 ticks per day from day
        // 1. For example, 50000 gives day 3.
        if (at > 0L) {
            rightLabel(g, dash("day", at / 24000L + 1L), 660, 686, 400,
                    -10918790, 1.35F, false);
        }
    }

    private void activity(GuiGraphics g) {
        ResourceLocation skin = texture("recent");
        // The frame is drawn from two slices of a 447 by 200 skin, a header strip and a body, each
        // stretched to 540 wide.
        g.m_280411_(skin, 702, 435, 540, 36, 7, 7, 433, 35, 447, 200);
        g.m_280411_(skin, 702, 471, 540, 246, 7, 42, 433, 152, 447, 200);
        heading(g, dash("recent"), 720, 444, 315);
        boolean hovered = inside(1110, 438, 122, 33, mx, my);
        rightLabel(g, dash("more"), 1212, 443, 102,
                hovered ? -14130804 : -11698782, 1.4F, false);
        // A 14-row triangle pointing right. Row width is 7 minus the distance from row 6, at least
        // 1, so it peaks at 7 on row 6.
        for (int row = 0; row < 14; row++) {
            PopupGeometry.fill(g, 1221, 447 + row, 1221 + Math.max(1, 7 - Math.abs(6 - row)),
                    448 + row, -11698782);
        }
        g.m_280262_();
        hits.add(new Hit(1110, 438, 122, 33, () -> owner.selectTab(SectScreen.Tab.EVENTS)));
        tips.add(new Tip(1110, 438, 122, 33, dash("more")));
        List<SectScreen.Activity> events = owner.activities();
        // With no events an empty message is drawn. At most five events are listed, 42 apart, each
        // with a tip that joins time, badge and description.
        if (events.isEmpty()) {
            label(g, dash("activity.empty"), 723, 494, 503, MUTED, 1.65F, false);
        }
        for (int i = 0; i < Math.min(5, events.size()); i++) {
            SectScreen.Activity e = events.get(i);
            int y = 493 + i * 42;
            label(g, e.time(), 724, y, 133, MUTED, 1.4F, false);
            label(g, e.description(), 868, y, 354, INK, 1.5F, false);
            tips.add(new Tip(720, y - 4, 509, 32,
                    e.time().m_6881_().m_130946_(" \u00b7 ").m_7220_(e.badge())
                            .m_130946_("\n").m_7220_(e.description())));
        }
    }

    /**
     * A disabled link is still drawn, in grey, and still gets a tip, but it gets no hover fill and
     * no hit box.
     */
    private void link(GuiGraphics g, int x, int y, int w, int h, Component value,
                      Runnable action, boolean enabled) {
        boolean hover = enabled && inside(x, y, w, h, mx, my);
        if (hover) {
            g.m_280509_(x, y, x + w, y + h, 945061788);
        }
        label(g, value, x + 4, y + 7, w - 8, enabled ? INK : -7298387, 1.4F, false);
        if (enabled) {
            hits.add(new Hit(x, y, w, h, action));
        }
        tips.add(new Tip(x, y, w, h, value));
    }

    private void label(GuiGraphics g, Component value, int x, int y, int w, int color,
                       float scale, boolean title) {
        // Every scale passed in is multiplied by 0.71, and textWidth does the same, so widths
        // measured there match what label draws.
        scale *= 0.71F;
        Component styled = value.m_6881_()
                .m_130938_(s -> s.m_131150_(title ? TITLE : BODY).m_131136_(false));
        // This first cut is replaced when the text overflows; otherwise the styled component is
        // drawn whole.
        FormattedText sequence = font.m_92854_(styled,
                Math.max(1, (int) (w / scale)));
        // When the scaled text is wider than w, the text is trimmed to leave room for an ellipsis,
        // which is appended, and a 25-tall tip with the full value is added. Since the tip is
        // added before the caller's own tips, those later tips take priority on overlap.
        if (font.m_92852_(styled) * scale > w) {
            sequence = font.m_92854_(styled,
                    Math.max(1, (int) (w / scale) - font.m_92895_("\u2026")));
            styled = Component.m_237113_(sequence.getString() + "\u2026")
                    .m_130948_(styled.m_7383_());
            tips.add(new Tip(x, y, w, 25, value));
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(font, styled, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Returns the scaled pixel width, rounded up, with the same font choice and non-bold style
     * that label draws with.
     */
    private int textWidth(Component value, float scale, boolean title) {
        return (int) Math.ceil(font.m_92852_(
                value.m_6881_().m_130938_(s -> s.m_131150_(title ? TITLE : BODY)
                        .m_131136_(false))) * scale * 0.71F);
    }

    /**
     * Right-aligns the text so it ends at right, with its width capped at maxWidth.
     */
    private void rightLabel(GuiGraphics g, Component value, int right, int y,
                            int maxWidth, int color, float scale, boolean title) {
        int width = Math.min(maxWidth, textWidth(value, scale, title));
        label(g, value, right - width, y, width, color, scale, title);
    }

    /**
     * Only the first matching hit box runs, and true tells the caller that the click was consumed.
     */
    boolean click(int x, int y) {
        x = localX(x);
        y = localY(y);
        for (Hit h : hits) {
            if (inside(h.x, h.y, h.w, h.h, x, y)) {
                h.action.run();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes both the screen coordinates, which are converted for hit testing, and the raw ones,
     * where the tooltip is drawn.
     */
    void tooltip(GuiGraphics g, int x, int y, int rawX, int rawY) {
        x = localX(x);
        y = localY(y);
        for (int i = tips.size() - 1; i >= 0; i--) {
            Tip t = tips.get(i);
            if (inside(t.x, t.y, t.w, t.h, x, y)) {
                SectTooltip.text(g, List.of(t.value), rawX, rawY);
                return;
            }
        }
    }

    /**
     * Inverts the outer scale, so screen x 100 becomes floor(100 / 0.50874406) = 196.
     */
    private static int localX(int x) {
        return (int) Math.floor(x / ART_SCALE);
    }

    /**
     * Removes ART_TOP before dividing, so screen y 100 becomes floor(93.49 / 0.5087) = 183.
     */
    private static int localY(int y) {
        return (int) Math.floor((y - ART_TOP) / ART_SCALE);
    }

    /**
     * Half-open test: the right and bottom edges lie outside the box.
     */
    private static boolean inside(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Indexed by tab position to pick an icon; the fourth and eighth tabs share icon 3.
     */
    private static final int[] ICON = {0, 1, 3, 2, 4, 5, 6, 3};
    private static final int[] ICON_HEIGHT = {40, 37, 39, 37, 41, 42, 42};

    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    private record Tip(int x, int y, int w, int h, Component value) {
    }
}
