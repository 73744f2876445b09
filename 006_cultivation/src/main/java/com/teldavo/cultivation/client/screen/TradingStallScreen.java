/*
 * Client-side screen for a trading stall menu. It draws the stall's product, its stock and the
 * selected price or income entry, and turns clicks and edits into numbered action packets. Each
 * packet carries the menu's id and identity. The screen keeps its own selected index into
 * visible(), the last view it saw and whether the currency picker is open, and it re-clamps these
 * each tick against the menu, which accept updates from snapshot packets. Only owners get the
 * editing widgets, so quantity, saleQuantity and confirm stay null for other players. While the
 * currency picker is open it consumes all key and mouse input.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StallActionPacket;
import com.teldavo.cultivation.network.StallSnapshotPacket;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.trading.StallAmount;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.trading.TradingStallMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class TradingStallScreen extends AbstractContainerScreen<TradingStallMenu> {
    private static final ResourceLocation ATLAS = new ResourceLocation("teldavo_cultivation", "textures/block/stall_market_atlas.png");
    private EditBox quantity;
    private EditBox saleQuantity;
    /**
     * Position in f_97732_.visible(). It is clamped every tick because the list can shrink when a
     * snapshot arrives.
     */
    private int index;
    /**
     * The view value seen on the previous tick; when it changes, the quantity box is reloaded for
     * the new list.
     */
    private int lastView;
    private boolean choosingCurrency;
    /**
     * Holds the currency button and the eight step buttons, which are shown only while view is 0.
     */
    private final List<Button> priceControls = new ArrayList<>();
    private Button previous;
    private Button next;
    private Button confirm;

    /**
     * The order matters: picker row i draws entry i, and chooseCurrency sends i to the server.
     */
    private List<Item> currencies() {
        return List.of(ModItems.COPPER_COIN.get(), ModItems.LOW_SPIRIT_STONE.get(), ModItems.MID_SPIRIT_STONE.get(), ModItems.HIGH_SPIRIT_STONE.get(), ModItems.SUPREME_SPIRIT_STONE.get());
    }
    /**
     * An empty box counts as 1, and the result is clamped to 1..999,999,999. For example 5 + (-10)
     * gives 1, and 999,999,000 + 1000 gives 999,999,999. The box filter allows at most nine
     * digits, so the parse stays within range.
     */
    private void adjust(int amount) { long current = quantity.m_94155_().isEmpty() ? 1 : Long.parseLong(quantity.m_94155_()); quantity.m_94144_(Long.toString(Math.max(1, Math.min(999_999_999, current + amount)))); }
    /**
     * Sends action 7 with the picked row and resets the selection to entry 0. A box text that is
     * not 1..999,999,999 without a leading zero (such as "" or "0") is replaced by "1". The text
     * is then sent with action 2 for entry 0.
     */
    private void chooseCurrency(int currency) { send(7, currency, ""); index = 0; if (!quantity.m_94155_().matches("[1-9][0-9]{0,8}")) quantity.m_94144_("1"); send(2, 0, quantity.m_94155_()); choosingCurrency = false; }
    /**
     * The fixed 194 by 238 size is what frame and all the hard-coded offsets below assume.
     */
    public TradingStallScreen(TradingStallMenu menu, Inventory inv, Component title) { super(menu, inv, title); this.f_97726_ = 194; this.f_97727_ = 238; }
    /**
     * Applies a snapshot only when the player's open menu is a TradingStallMenu with the same id
     * and identity and the state is not null. Snapshots for a closed or different stall are
     * dropped.
     */
    public static void accept(StallSnapshotPacket packet) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null && client.f_91074_.f_36096_ instanceof TradingStallMenu m && m.f_38840_ == packet.menu() && m.identity.equals(packet.identity()) && packet.state() != null) m.accept(packet.state());
    }
    private Component text(String key, Object... args) { return TradingStallBlockEntity.text(key, args); }
    // Action codes are interpreted by the stall on the server side.
    private void send(int action, int selected, String number) { ModNetwork.CHANNEL.sendToServer(new StallActionPacket(f_97732_.f_38840_, f_97732_.identity, action, selected, number)); }

    /**
     * x and y are offsets from the panel's left and top, and the height is 17 unless a caller
     * changes it. The label is clipped to the width minus 6 and dimmed while the button is
     * inactive.
     */
    private Button button(Component label, int x, int y, int w, Runnable action) {
        return m_142416_(new Button(f_97735_ + x, f_97736_ + y, w, 17, label, b -> action.run(), s -> s.get()) {
            @Override public void m_87963_(GuiGraphics g, int mx, int my, float tick) {
                g.m_280411_(ATLAS, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 70, 375, 485, 165, 1254, 1254);
                if (m_198029_() && f_93623_) g.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), 0xffe2bd70);
                String label = TradingStallScreen.this.f_96547_.m_92834_(m_6035_().getString(), m_5711_() - 6);
                g.m_280137_(TradingStallScreen.this.f_96547_, label, m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xf2e6c9 : 0x887963);
            }
        });
    }
    /**
     * Owners in view 0 first send the box text for the old index with action 2, so an edit is not
     * lost when paging. With an empty list the clamp gives min(-1, ...) = -1 and then max(0, -1) =
     * 0.
     */
    private void select(int offset) { if (f_97732_.owner && f_97732_.view == 0) send(2, index, quantity.m_94155_()); index = Math.max(0, Math.min(f_97732_.visible().size() - 1, index + offset)); loadQuantity(); }
    /**
     * Falls back to "1" when index is past the list. The null check covers non-owners, who have no
     * quantity box.
     */
    private void loadQuantity() {
        if (quantity != null) quantity.m_94144_(index < f_97732_.visible().size() ? f_97732_.visible().get(index).count.toString() : "1");
    }

    @Override
    protected void m_7856_() {
        // Rebuilding the widgets resets the selection and closes the picker. priceControls is
        // cleared so old buttons don't linger.
        super.m_7856_(); index = 0; choosingCurrency = false; priceControls.clear();
        button(Component.m_237113_("×"), 168, 8, 16, () -> { this.m_7379_(); });
        previous = button(Component.m_237113_("‹"), 158, 68, 12, () -> select(-1)); next = button(Component.m_237113_("›"), 172, 68, 12, () -> select(1)); updatePager();
        // Non-owners get only the close and pager buttons.
        if (!f_97732_.owner) return;
        saleQuantity = new EditBox(f_96547_, f_97735_ + 48, f_97736_ + 41, 36, 12, text("sale_quantity"));
        // The nine-digit filter matches the 999,999,999 cap that adjust and the confirm check use.
        saleQuantity.m_94199_(9); saleQuantity.m_94153_(v -> v.matches("[0-9]{0,9}")); saleQuantity.m_94202_(0xf4dfac);
        saleQuantity.m_94144_(Integer.toString(f_97732_.draftSaleAmount)); saleQuantity.m_257544_(Tooltip.m_257550_(text("sale_quantity_hint"))); m_142416_(saleQuantity);
        quantity = new EditBox(f_96547_, f_97735_ + 48, f_97736_ + 71, 105, 15, text("quantity")); quantity.m_94199_(9); quantity.m_94153_(v -> v.matches("[0-9]{0,9}")); quantity.m_94202_(0xf4dfac); m_142416_(quantity); loadQuantity();
        Button currencyButton = button(Component.m_237113_("▾"), 158, 57, 22, () -> choosingCurrency = !choosingCurrency); currencyButton.setHeight(12); priceControls.add(currencyButton);
        int[] steps = {1, 10, 100, 1000};
        // Columns hold 1, 10, 100 and 1000; row 0 is negative and row 1 positive. For example c=2,
        // r=0 gives d=-100, labelled "-100", at x 98, y 92.
        for (int c = 0; c < 4; c++) for (int r = 0; r < 2; r++) { int d = steps[c] * (r == 0 ? -1 : 1); Button b = button(Component.m_237113_((d > 0 ? "+" : "") + d), 14 + c * 42, 92 + r * 14, 40, () -> adjust(d)); b.setHeight(13); priceControls.add(b); }
        // Saves the current price text in view 0 before sending action 6. The index goes back to 0
        // because the visible list changes.
        button(text("proceeds"), 14, 122, 63, () -> { if (f_97732_.view == 0) send(2, index, quantity.m_94155_()); send(6, 0, ""); index = 0; });
        button(text("pause"), 80, 122, 36, () -> send(8, 0, ""));
        // Sale quantity (12) and price (2) are sent before action 3, so both values reach the
        // stall before that action.
        confirm = button(text("confirm"), 119, 122, 61, () -> { send(12, 0, saleQuantity.m_94155_()); send(2, index, quantity.m_94155_()); send(3, 0, ""); });
    }

    @Override protected void m_181908_() {
        super.m_181908_(); index = Math.max(0, Math.min(index, f_97732_.visible().size() - 1));
        if (lastView != f_97732_.view) { lastView = f_97732_.view; loadQuantity(); }
        updatePager();
        for (Button b : priceControls) b.f_93624_ = f_97732_.view == 0;
        if (f_97732_.view != 0) choosingCurrency = false;
        // Confirm is active only in view 0 when both boxes hold 1..999,999,999 with no leading
        // zero; "" or "0" in either box disables it.
        if (quantity != null) { quantity.f_93624_ = f_97732_.view == 0; confirm.f_93623_ = f_97732_.view == 0 && quantity.m_94155_().matches("[1-9][0-9]{0,8}") && saleQuantity.m_94155_().matches("[1-9][0-9]{0,8}"); }
    }
    /**
     * The pager shows only with more than one entry. previous needs index > 0 and next needs index
     * + 1 < size. render calls this as well, so the state matches the latest index.
     */
    private void updatePager() { previous.f_93624_ = next.f_93624_ = f_97732_.visible().size() > 1; previous.f_93623_ = previous.f_93624_ && index > 0; next.f_93623_ = next.f_93624_ && index + 1 < f_97732_.visible().size(); }
    @Override protected void m_7286_(GuiGraphics g, float tick, int mx, int my) {
        frame(g); panel(g, 12, 27, 170, 28); panel(g, 12, 59, 170, 31); cell(g, 20, 33); cell(g, 20, 66);
        if (!f_97732_.stall.product.m_41619_()) g.m_280480_(f_97732_.stall.product, f_97735_ + 20, f_97736_ + 33);
        sectionLine(g, "section_product", f_97732_.stall.product.m_41619_() ? text("product") : f_97732_.stall.product.m_41786_(), 48, 30, 128);
        if (!f_97732_.owner) line(g, Component.m_237113_("x " + f_97732_.stall.saleAmount), 48, 43, 36, 0xe8c982);
        line(g, text("stock", f_97732_.stall.stock.toString()), 88, 43, 90, 0xd5c6a8); line(g, text(f_97732_.stall.active ? "active" : "draft"), 120, 14, 44, 0xccac69);
        // Non-owners and view 1 show the count as text. An owner in view 0 edits the count in the
        // quantity box.
        List<StallAmount> list = f_97732_.visible(); if (index < list.size()) { StallAmount price = list.get(index); g.m_280480_(price.item, f_97735_ + 20, f_97736_ + 66); sectionLine(g, f_97732_.view == 1 ? "section_income" : "section_price", price.item.m_41786_(), 48, 60, 106); if (!f_97732_.owner || f_97732_.view == 1) line(g, Component.m_237113_("x " + price.count), 48, 75, 106, 0xe8c982); }
        else sectionLine(g, f_97732_.view == 1 ? "section_income" : "section_price", Component.m_237119_(), 48, 60, 106);
        if (!f_97732_.owner) g.m_280554_(f_96547_, text("buy_hint"), f_97735_ + 15, f_97736_ + 95, 165, 0xd8c6a3);
        for (Slot s : f_97732_.f_38839_) cell(g, s.f_40220_, s.f_40221_);
    }
    /**
     * The name starts right after the label and is drawn only if the label leaves room, clipped to
     * the remaining width.
     */
    private void sectionLine(GuiGraphics g, String key, Component name, int x, int y, int width) {
        Component label = text(key); int labelWidth = f_96547_.m_92852_(label); line(g, label, x, y, width, 0xe8c982);
        if (labelWidth < width) line(g, name, x + labelWidth, y, width - labelWidth, 0xf4e5c8);
    }

    // Nine-slice frame drawn from the atlas.
    private void frame(GuiGraphics g) {
        // dx and dy cut the panel into 10-pixel corners and stretched middles, and sx and sy give
        // the matching source cuts. Each of the nine pieces is taken from the atlas starting at
        // column 627.
        int[] dx = {0, 10, f_97726_ - 10, f_97726_}, dy = {0, 10, f_97727_ - 10, f_97727_}, sx = {0, 85, 542, 627}, sy = {0, 85, 542, 627};
        for (int yy = 0; yy < 3; yy++) for (int xx = 0; xx < 3; xx++) g.m_280411_(ATLAS, f_97735_ + dx[xx], f_97736_ + dy[yy], dx[xx + 1] - dx[xx], dy[yy + 1] - dy[yy], 627 + sx[xx], sy[yy], sx[xx + 1] - sx[xx], sy[yy + 1] - sy[yy], 1254, 1254);
    }
    private void panel(GuiGraphics g, int x, int y, int w, int h) { g.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + w, f_97736_ + y + h, 0x99463220); g.m_280637_(f_97735_ + x, f_97736_ + y, w, h, 0xff715636); }
    /**
     * Draws an 18-pixel border square around a 16-pixel dark square at (x, y).
     */
    private void cell(GuiGraphics g, int x, int y) { g.m_280509_(f_97735_ + x - 1, f_97736_ + y - 1, f_97735_ + x + 17, f_97736_ + y + 17, 0xff8b6c3e); g.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + 16, f_97736_ + y + 16, 0xff21180f); }
    private void line(GuiGraphics g, Component t, int x, int y, int width, int color) { g.m_280056_(f_96547_, f_96547_.m_92834_(t.getString(), width), f_97735_ + x, f_97736_ + y, color, false); }
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) { g.m_280614_(f_96547_, f_96539_, 15, 12, 0xf2deaf, false); g.m_280614_(f_96547_, f_169604_, 16, 140, 0xcabb9f, false); }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float tick) {
        // updatePager runs again here so the pager matches an index changed since the last tick.
        updatePager(); m_280273_(g); super.m_88315_(g, mx, my, tick);
        if (choosingCurrency) {
            // The overlay is drawn between a pose push and pop with a z offset of 400. The early
            // return skips the tooltips, so nothing draws over the picker.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 400); g.m_280509_(f_97735_ + 43, f_97736_ + 86, f_97735_ + 182, f_97736_ + 180, 0xff281c11); g.m_280637_(f_97735_ + 43, f_97736_ + 86, 139, 94, 0xffd0ab64);
            // Rows are 18 pixels tall starting at y 88, the same grid the mouse handler uses to
            // pick a currency.
            for (int i = 0; i < 5; i++) { int y = 88 + i * 18; if (mx >= f_97735_ + 45 && mx < f_97735_ + 180 && my >= f_97736_ + y && my < f_97736_ + y + 18) g.m_280509_(f_97735_ + 45, f_97736_ + y, f_97735_ + 180, f_97736_ + y + 18, 0xff665030); ItemStack item = new ItemStack(currencies().get(i)); g.m_280480_(item, f_97735_ + 47, f_97736_ + y); line(g, item.m_41786_(), 68, y + 4, 109, 0xf3e1be); }
            g.m_280168_().m_85849_(); return;
        }
        m_280072_(g, mx, my);
        if (inside(mx, my, 20, 33)) { ArrayList<Component> tips = itemTips(f_97732_.stall.product); tips.add(text("sale_quantity_value", f_97732_.stall.saleAmount)); tips.add(text("stock", f_97732_.stall.stock.toString())); tips.add(text(f_97732_.owner ? "stock_hint" : "buy_hint")); g.m_280677_(f_96547_, tips, Optional.empty(), mx, my); }
        // The hint depends on the role: buy for non-owners, collect in view 1, price otherwise.
        if (inside(mx, my, 20, 66)) { var list = f_97732_.visible(); ArrayList<Component> tips = itemTips(index < list.size() ? list.get(index).item : ItemStack.f_41583_); if (index < list.size()) tips.add(text("quantity_value", list.get(index).count.toString())); tips.add(text(!f_97732_.owner ? "buy_hint" : f_97732_.view == 1 ? "collect_hint" : "price_hint")); g.m_280677_(f_96547_, tips, Optional.empty(), mx, my); }
    }
    /**
     * Returns a new mutable list, empty for an empty stack, so callers can append lines.
     */
    private ArrayList<Component> itemTips(ItemStack item) { return item.m_41619_() ? new ArrayList<>() : new ArrayList<>(item.m_41651_(f_96541_.f_91074_, f_96541_.f_91066_.f_92125_ ? TooltipFlag.Default.f_256730_ : TooltipFlag.Default.f_256752_)); }
    /**
     * A 16 by 16 hit box at panel-relative (dx, dy), matching the cells drawn in the background.
     */
    private boolean inside(double x, double y, int dx, int dy) { return x >= f_97735_ + dx && x < f_97735_ + dx + 16 && y >= f_97736_ + dy && y < f_97736_ + dy + 16; }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // The picker consumes every key; only key 256 closes it.
        if (choosingCurrency) { if (key == 256) choosingCurrency = false; return true; }
        // A focused box consumes any key it handles and any key other than 256, so typing doesn't
        // reach the base screen.
        if (saleQuantity != null && saleQuantity.m_93696_() && (saleQuantity.m_7933_(key, scan, modifiers) || key != 256)) return true;
        if (quantity != null && quantity.m_93696_() && quantity.f_93624_ && (quantity.m_7933_(key, scan, modifiers) || key != 256)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        if (choosingCurrency) {
            // Row = (y - top - 88) / 18. For example an offset of 125 gives 37 / 18 = 2, the third
            // currency. Only button 0 chooses, a click outside the rows closes the picker, and
            // every click is consumed.
            if (x >= f_97735_ + 45 && x < f_97735_ + 180 && y >= f_97736_ + 88 && y < f_97736_ + 178) { if (button == 0) chooseCurrency((int) (y - f_97736_ - 88) / 18); }
            else choosingCurrency = false; return true;
        }
        // Sends action 10 when m_96638_() holds, button is 0 and m_142621_() is empty; otherwise
        // it sends 0.
        if (f_97732_.owner && inside(x, y, 20, 33)) { send(m_96638_() && button == 0 && f_97732_.m_142621_().m_41619_() ? 10 : 0, 0, ""); return true; }
        if (f_97732_.owner && inside(x, y, 20, 66)) { if (f_97732_.view == 1) { send(m_96638_() && button == 0 ? 11 : 4, index, ""); return true; }
            // In view 0, a non-empty m_142621_() sends 9 and resets the selection and box. Button
            // 1 sends 1 for the current index. Any other click reloads the box from the entry.
            if (!f_97732_.m_142621_().m_41619_()) { send(9, 0, ""); index = 0; quantity.m_94144_("1"); } else if (button == 1) { send(1, index, ""); quantity.m_94144_("1"); } else loadQuantity(); return true; }
        return super.m_6375_(x, y, button);
    }
}
