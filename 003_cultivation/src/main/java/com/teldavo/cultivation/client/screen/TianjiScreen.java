/*
 * Draws a fixed 558×378 panel of ranking boards from an NBT snapshot. It shows either a
 * three-column grid of every board or, when "Selected" is non-empty, one board paged ten rows at a
 * time, and it turns clicks into calls on the request callback. Each render recomputes scale and
 * origin, clears the hit list, and lets every button or card register a Hit in unscaled panel
 * coordinates. The click handler maps the mouse back through left, top and scale and runs the
 * first matching hit. receive swaps in a new snapshot, and a tick counter re-requests the selected
 * board every 100 ticks.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.tianji.TianjiBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class TianjiScreen extends Screen {
    /**
     * Half-open rectangle in unscaled panel units: a 20-wide button at x=526 accepts 526 up to,
     * but not including, 546.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private static final int W = 558, H = 378;
    private CompoundTag snapshot;
    private final BiConsumer<String, Integer> request;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * scroll is the grid's vertical offset in panel units; page is the zero-based page in the
     * single-board view.
     */
    private int scroll, page;
    /**
     * left, top and scale are written during render and read back by the click handler to undo the
     * transform; choosingProjection keeps the picker open across frames.
     */
    private float scale; private int left, top, ticks; private boolean choosingProjection;

    public TianjiScreen(CompoundTag snapshot, BiConsumer<String, Integer> request) {
        super(Component.m_237115_("tianji.title"));
        this.snapshot = snapshot.m_6426_(); this.request = request;
    }
    public UUID session() { return snapshot.m_128342_("Session"); }
    public void receive(CompoundTag next) {
        // Paging resets only when the selected board id changes, so the periodic refresh of the
        // same board keeps the reader's place.
        if (!snapshot.m_128461_("Selected").equals(next.m_128461_("Selected"))) { page = 0; scroll = 0; }
        snapshot = next.m_6426_();
    }
    @Override public boolean m_7043_() { return false; }
    /**
     * The counter is incremented before the test, so the first refresh is at tick 100; an empty id
     * asks for the overview.
     */
    @Override public void m_86600_() { if (++ticks % 100 == 0) request.accept(snapshot.m_128461_("Selected"), 0); }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g); hits.clear();
        // Fits the panel with an 8-unit margin per side, capped at 1.7; a 900×500 window gives
        // min(884/558=1.58, 484/378=1.28) = 1.28.
        scale = Math.min(1.7F, Math.min((f_96543_ - 16f) / W, (f_96544_ - 16f) / H));
        // Centres the scaled panel; for that window left = round(185.76/2) = 93 and top =
        // round(16.16/2) = 8.
        left = Math.round((f_96543_ - W * scale) / 2); top = Math.round((f_96544_ - H * scale) / 2);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1);
        FatePlateArt.shell(g, 0, 0, W, H);
        centered(g, f_96539_, 279, 16, 200, -7705825, 1.3F); FatePlateArt.titleRule(g, 279, 22, (int) Math.ceil(Math.min(200, f_96547_.m_92852_(f_96539_) * 1.3F) / 2f) + 9);
        centered(g, Component.m_237115_("tianji.subtitle"), 279, 37, 360, -9740471, .85F);
        button(g, 526, 12, 20, 20, Component.m_237113_("×"), this::m_7379_);
        ListTag boards = snapshot.m_128437_("Boards", 10); String selected = snapshot.m_128461_("Selected");
        // Only the first board in the list is shown in single-board mode, and nothing appears if
        // the list is empty.
        if (selected.isEmpty()) overview(g, boards); else if (!boards.isEmpty()) detail(g, boards.m_128728_(0));
        g.m_280509_(18, 335, 558-18, 336, -2042696);
        if (snapshot.m_128471_("Stele")) {
            // Cycles the projection value 0 → 1 → 2 → 0.
            button(g, 18, 344, 154, 23, Component.m_237115_("tianji.projection."+snapshot.m_128451_("Projection")), () -> request.accept("projection", (snapshot.m_128451_("Projection")+1)%3));
            String pin = snapshot.m_128461_("PinnedBoard");
            // Falls back to the "summit" title when the stored pin is not a known board.
            button(g, 180, 344, 360, 23, Component.m_237110_("tianji.projection.pinned", title(TianjiBoard.find(pin)==null?"summit":pin)), () -> choosingProjection = true);
        }
        else centered(g, Component.m_237115_("tianji.observed_only"), 371, 352, 300, -9740471, .75F);
        // Drawn last so it covers the panel; it clears hits, so only its buttons can be clicked
        // while it is open.
        if (choosingProjection) projectionPicker(g);
        g.m_280168_().m_85849_();
    }

    private void projectionPicker(GuiGraphics g) {
        hits.clear();
        g.m_280509_(12, 51, 558 - 12, 369, 0x993B4143);
        FatePlateArt.card(g, 64, 104, 430, 224, -7705825);
        centered(g, Component.m_237115_("tianji.projection.choose"), 279, 115, 400, -12756381, 1.1F);
        centered(g, Component.m_237115_("tianji.projection.hint"), 279, 136, 400, -9740471, .8F);
        TianjiBoard[] boards = TianjiBoard.values();
        for (int i = 0; i < boards.length; i++) { TianjiBoard board = boards[i];
            // Lays out three columns 138 apart and rows 30 apart; board index 4 lands at (214,
            // 185).
            button(g, 76 + i%3*138, 155 + i/3*30, 130, 25, board.title(), () -> { choosingProjection = false; request.accept("projection/"+board.id(), 0); });
        }
    }

    private void overview(GuiGraphics g, ListTag boards) {
        FatePlateArt.scissor(g, 15, 55, 558 - 15, 381 - 52);
        for (int i = 0; i < boards.size(); i++) {
            // Places cards in three 176-wide columns, with rows 177 apart, shifted up by scroll.
            int x = 18 + i%3*176, y = 59 + i/3*177 - scroll;
            // Skips cards lying wholly outside the visible band 55–329, so they are neither drawn
            // nor clickable.
            if (y + 170 < 55 || y > 329) continue; CompoundTag board = boards.m_128728_(i); String id = board.m_128461_("Board");
            FatePlateArt.card(g, x, y, 170, 169, -7705825);
            centered(g, title(id), x+85, y+12, 146, -12756381, 1F); g.m_280509_(x+12, y+27, x+158, y+28, -2042696);
            ListTag rows = board.m_128437_("Entries", 10);
            for (int j = 0; j < rows.size(); j++) { CompoundTag r = rows.m_128728_(j); int yy=y+36+j*11;
                text(g, Component.m_237113_(Integer.toString(r.m_128451_("Rank"))), x+11, yy, 22, -7705825, .75F);
                text(g, name(r), x+33, yy, 91, -13752296, .75F); text(g, status(r), x+128, yy, 34, -9740471, .62F);
            }
            if (rows.isEmpty()) centered(g, Component.m_237115_("tianji.empty"), x+85, y+79, 140, -9740471, .8F);
            centered(g, Component.m_237115_("tianji.more"), x+85, y+151, 145, -7705825, .8F);
            // The hit is clipped to the visible band: a card at y=300 gets height min(469, 329) −
            // 300 = 29.
            hits.add(new Hit(x, Math.max(y,55), 170, Math.max(0,Math.min(y+169,329)-Math.max(y,55)), () -> request.accept(id, 0)));
        }
        g.m_280618_(); int content = ((boards.size()+2)/3)*177;
        // The scrollbar appears only when content exceeds the 271-unit view; 7 boards give 531, a
        // thumb of 73441/531 = 138, and at the maximum scroll of 260 yy = 59 + 133 = 192.
        if (content > 271) { g.m_280509_(558-13,59,558-11,328,-2042696); int h=Math.max(22,271*271/content), yy=59+scroll*(271-h)/(content-271); g.m_280509_(558-14,yy,558-10,yy+h,-4940963); }
    }

    private void detail(GuiGraphics g, CompoundTag board) {
        button(g, 18, 56, 75, 21, Component.m_237115_("tianji.back"), () -> request.accept("", 0));
        centered(g, title(board.m_128461_("Board")), 279, 62, 260, -12756381, 1.1F);
        // Always at least one page; 25 entries give 3 pages, and page is clamped in case a refresh
        // shrank the list.
        ListTag entries = board.m_128437_("Entries", 10); int pages=Math.max(1,(entries.size()+9)/10); page=Math.min(page,pages-1);
        FatePlateArt.card(g, 18, 86, 522, 225, -7705825);
        for (int i=0;i<10 && page*10+i<entries.size();i++) { CompoundTag r=entries.m_128728_(page*10+i); int y=96+i*21;
            if (i%2==0) FatePlateArt.rounded(g,25,y-3,508,20,4,0xFFF5F1E6);
            text(g,Component.m_237113_(Integer.toString(r.m_128451_("Rank"))),32,y,28,-7705825,.95F);
            text(g,name(r),69,y,164,-13752296,.95F);
            text(g,status(r),242,y,66,-9740471,.8F);
            if (r.m_128441_("Race")) text(g,Component.m_237115_("race.teldavo_cultivation."+r.m_128461_("Race")),242,y+10,66,-9740471,.65F);
            text(g,parsed(r.m_128461_("Detail")),324,y,191,-12756381,.8F);
            if (board.m_128461_("Board").equals("prodigy")) text(g, Component.m_237110_("tianji.true_age", r.m_128454_("Age")), 324, y+10, 191, -9740471, .65F);
        }
        // A positive Self shows the player's rank; zero or below shows the unranked text.
        int self=board.m_128451_("Self"); text(g,Component.m_237110_(self>0?"tianji.self":"tianji.unranked",self),24,321,235,-7705825,.85F);
        button(g,421,317,28,20,Component.m_237113_("‹"),() -> page=Math.max(0,page-1)); centered(g,Component.m_237113_((page+1)+" / "+pages),475,323,49,-9740471,.8F);
        button(g,503,317,28,20,Component.m_237113_("›"),() -> page=Math.min(pages-1,page+1));
    }
    /**
     * Fallen takes priority; a row with no Player key gets empty status, otherwise it is online,
     * offline or npc.
     */
    private net.minecraft.network.chat.Component status(CompoundTag r){if(r.m_128471_("Fallen"))return Component.m_237115_("tianji.fallen");if(!r.m_128441_("Player"))return Component.m_237119_();return Component.m_237115_(r.m_128471_("Player")?(r.m_128471_("Online")?"tianji.online":"tianji.offline"):"tianji.npc");}

    private Component name(CompoundTag row) { return parsed(row.m_128461_("Name")); }
    /**
     * Text is stored as serialized components; null gives empty text, and a parse failure shows
     * the raw string literally.
     */
    private Component parsed(String value) { try { Component c = Component.Serializer.m_130701_(value); return c == null ? Component.m_237119_() : c; } catch (RuntimeException ignored) { return Component.m_237113_(value); } }
    private Component title(String id) { TianjiBoard board = TianjiBoard.find(id); return board == null ? Component.m_237119_() : board.title(); }
    /**
     * Shrinks text to fit width but never above maxScale; the divisor is at least 1, so empty text
     * cannot divide by zero.
     */
    private void text(GuiGraphics g, Component c, int x, int y, int width, int color, float maxScale) { float s=Math.min(maxScale,width/(float)Math.max(1,f_96547_.m_92852_(c))); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x,y,0); g.m_280168_().m_85841_(s,s,1); g.m_280614_(f_96547_,c,0,0,color,false); g.m_280168_().m_85849_(); }
    /**
     * Uses the same scale text will compute, to offset by half the scaled width.
     */
    private void centered(GuiGraphics g, Component c, int x, int y, int width, int color, float maxScale) { float s=Math.min(maxScale,width/(float)Math.max(1,f_96547_.m_92852_(c))); text(g,c,Math.round(x-f_96547_.m_92852_(c)*s/2),y,width,color,maxScale); }
    private void button(GuiGraphics g, int x, int y, int w, int h, Component c, Runnable action) { FatePlateArt.surface(g,x,y,w,h,7,-5,-2042696); centered(g,c,x+w/2,y+6,w-10,-12756381,.9F); hits.add(new Hit(x,y,w,h,action)); }
    /**
     * Only button 0 acts, and only the first hit found runs; the loop walks a copy, so an action
     * that alters hits cannot disturb it.
     */
    @Override public boolean m_6375_(double x, double y, int button) { if (button == 0) for (Hit hit : List.copyOf(hits)) if (hit.contains((x-left)/scale,(y-top)/scale)) { hit.action.run(); return true; }
        // With the picker open, a click outside its buttons just closes it and is consumed.
        if (choosingProjection) { choosingProjection = false; return true; } return super.m_6375_(x,y,button); }
    /**
     * Key code 256 closes only the picker; otherwise the default handling applies.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { if (key == 256 && choosingProjection) { choosingProjection = false; return true; } return super.m_7933_(key, scan, modifiers); }
    /**
     * In single-board view the wheel flips pages: positive delta goes back one; the upper bound is
     * clamped at the next render.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { if (choosingProjection) return true; if (!snapshot.m_128461_("Selected").isEmpty()) { page=Math.max(0,page-(int)Math.signum(delta)); return true; }
        // The grid scrolls 28 units per notch, clamped to 0..rows×177−271; 7 boards allow at most
        // 260.
        int rows=(snapshot.m_128437_("Boards",10).size()+2)/3; scroll=Math.max(0,Math.min(Math.max(0,rows*177-271),scroll-(int)(delta*28))); return true; }
}
