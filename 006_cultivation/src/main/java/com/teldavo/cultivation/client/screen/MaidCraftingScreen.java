/*
 * Lets the player choose a crafting job for a maid and send start or stop actions to the server,
 * in alchemy or refining mode depending on the flag passed in. The constructor and setup read the
 * maid's job profile to restore the last selection and requested count. Setup then builds one
 * entry list: a "random" entry first, then (for refining) each single eligible item in the maid's
 * backpack keyed "refine:<slot>", then the recipes. A fixed 7x6 grid of buttons is reused for
 * whichever page of the search-filtered list the scroll offset points at, so a button's meaning
 * depends on scroll, search text and its index together. Drawing happens above the book screen
 * kept behind it, with a preview pane for the chosen entry and its materials.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCraftingJobs;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class MaidCraftingScreen extends StyledPopupScreen {
    private final CultivationScreen book;
    private final MaidCultivationMenu menu;
    /**
     * Chooses the branch everywhere: title key, recipe source, packet action names, and which
     * profile is read.
     */
    private final boolean alchemy;
    private static final int W = 420;
    private static final int H = 282;
    private static final int ROWS = 6;
    private static final int COLS = 7;

    private int left;
    private int top;
    /**
     * Counted in grid rows, not pixels; clamped to 0..maxScroll() while drawing and on wheel
     * input.
     */
    private int scroll;

    /**
     * Holds an Entry id; "random" is always the first entry, which is also what selectedEntry()
     * falls back to.
     */
    private String selected = "random";
    private EditBox search;
    private EditBox count;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Button i sits at column i % COLS and row i / COLS of the grid.
     */
    private final Button[] rows = new Button[ROWS * COLS];
    private Button start;
    /**
     * The scrollbar reads and writes this screen's scroll field through these lambdas, so dragging
     * and wheel scrolling move the same offset.
     */
    private final PopupScrollBar scrollbar = new PopupScrollBar(() -> scroll, value -> scroll = value);

    /**
     * Rebuilt from menu state on every call, so status and counts drawn each frame follow the
     * latest menu state.
     */
    private CompoundTag profile() {
        return MaidCraftingJobs.profile(menu.state(), alchemy);
    }

    public MaidCraftingScreen(
        CultivationScreen book,
        MaidCultivationMenu menu,
        boolean alchemy
    ) {
        super(tr(alchemy ? "alchemy" : "refining"));
        this.book = book;
        this.menu = menu;
        this.alchemy = alchemy;
        var data = profile();
        // The saved selection is restored only when the profile's "Alchemy" flag matches this
        // screen's mode.
        if (data.m_128441_("Selection")
            && data.m_128471_("Alchemy") == alchemy) {
            selected = data.m_128461_("Selection");
        }
    }

    public static Component tr(String key) {
        return Component.m_237115_(
            "maid.teldavo_cultivation.craft." + key
        );
    }

    private record Entry(String id, Component name, ItemStack icon) {}

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The book is given the same size so it can be drawn as the backdrop behind this popup.
        book.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
        // Centers the popup; for a width of 854, left = (854 - 420) / 2 = 217.
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;
        addClose(left, top, W);

        search = m_142416_(new EditBox(
            f_96547_,
            left + 10,
            top + 27,
            210,
            17,
            tr("search")
        ));
        search.m_257771_(tr("search"));
        // Any edit jumps back to the first row, since the filtered list may now be shorter than
        // the current offset.
        search.m_94151_(value -> scroll = 0);
        scrollbar.reset();

        // Clearing first keeps a repeated setup from duplicating entries.
        entries.clear();
        entries.add(new Entry(
            "random",
            tr("random"),
            new ItemStack(Items.f_42009_)
        ));
        if (alchemy) {
            for (var recipe : AlchemyRecipes.all(f_96541_.f_91073_)) {
                entries.add(new Entry(
                    recipe.id(),
                    recipe.displayName(),
                    new ItemStack(recipe.iconItem())
                ));
            }
        } else {
            // Single refinable items in the maid's inventory, keyed by their slot index
            for (int i = 0; i < menu.backpackSlots(); i++) {
                ItemStack item = menu.craftingInventoryStack(i);
                // Only stacks of exactly one eligible item qualify; the id records the backpack
                // slot index, and this list is rebuilt only when setup runs again.
                if (!item.m_41619_()
                    && item.m_41613_() == 1
                    && RefinementData.eligible(item)) {
                    entries.add(new Entry(
                        "refine:" + i,
                        Component.m_237110_(
                            "maid.teldavo_cultivation.craft.refine_target",
                            item.m_41786_()
                        ),
                        item.m_41777_()
                    ));
                }
            }
            for (var recipe : RefiningRecipes.all(f_96541_.f_91073_)) {
                entries.add(new Entry(
                    recipe.id(),
                    recipe.displayName(),
                    new ItemStack(recipe.iconItem())
                ));
            }
        }

        for (int i = 0; i < rows.length; i++) {
            // Effectively final copy of the index for the click lambda.
            final int cell = i;
            rows[i] = m_142416_(PopupButton.secondary(
                    Component.m_237119_(),
                    b -> {
                        List<Entry> list = filtered();
                        // Maps the button to the visible page; with scroll 2 and cell 9, at = 2 *
                        // 7 + 9 = 23, the 24th filtered entry, and a click past the list end does
                        // nothing.
                        int at = scroll * COLS + cell;
                        if (at < list.size()) {
                            selected = list.get(at).id;
                        }
                    }
                )
                .bounds(left + 10 + i % COLS * 28, top + 50 + i / COLS * 28, 26, 26)
                .build());
        }

        count = m_142416_(new EditBox(f_96547_, left + 145, top + 237, 55, 16, tr("count")));
        // Six digits at most and a digits-only filter, so the value always fits an int and parsing
        // can only fail on empty text.
        count.m_94199_(6);
        count.m_94153_(value -> value.matches("[0-9]*"));
        // Prefills the last requested amount from the profile, or 1 if none was stored.
        count.m_94144_(Integer.toString(
            profile().m_128441_("Requested") ? profile().m_128451_("Requested") : 1
        ));
        start = m_142416_(PopupButton.secondary(
                tr("start"),
                b -> {
                    int amount;
                    // An empty field throws here and the click is dropped; zero is sent as typed.
                    try {
                        amount = Integer.parseInt(count.m_94155_());
                    } catch (NumberFormatException ex) {
                        return;
                    }
                    send(alchemy ? "craft_alchemy" : "craft_refining", selected, amount);
                })
            .bounds(left + 270, top + 237, 60, 16)
            .build());
        // Stop sends the mode name as its value and a count of 0.
        m_142416_(PopupButton.secondary(
                tr("stop"),
                b -> send("craft_stop", alchemy ? "alchemy" : "refining", 0))
            .bounds(left + 340, top + 237, 68, 16)
            .build());
    }

    /**
     * Matches the lowercased display name or the raw id against the lowercased query; an empty
     * query keeps every entry because contains("") is true.
     */
    private List<Entry> filtered() {
        String query = search.m_94155_().toLowerCase(Locale.ROOT);
        return entries.stream()
            .filter(entry -> entry.name.getString().toLowerCase(Locale.ROOT).contains(query)
                || entry.id.contains(query))
            .toList();
    }

    /**
     * Every action carries the menu's entity id, entity UUID and its f_38840_ value alongside the
     * action name, value and count.
     */
    private void send(String action, String value, int n) {
        ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(
            menu.entityId, menu.entityUuid, menu.f_38840_, action, value, n
        ));
    }

    private Entry selectedEntry() {
        // Falls back to the "random" entry when no entry has the selected id.
        return entries.stream()
            .filter(entry -> entry.id.equals(selected))
            .findFirst()
            .orElse(entries.get(0));
    }

    /**
     * Builds the material stacks shown in the preview: none for "random", one material for a
     * refine target, otherwise one stack per recipe ingredient.
     */
    private List<ItemStack> ingredients(Entry entry) {
        List<ItemStack> result = new ArrayList<>();
        if (entry.id.equals("random")) return result;
        if (entry.id.startsWith("refine:")) {
            var stack = entry.icon;
            // First registered material that supports the target item
            for (var item : RefinementMaterials.catalog().entrySet()) {
                if (item.getValue().supports(stack)) {
                    var material = ForgeRegistries.ITEMS.getValue(item.getKey());
                    if (material != null) {
                        result.add(new ItemStack(material));
                        break;
                    }
                }
            }
            return result;
        }
        if (alchemy) {
            AlchemyRecipes.byId(f_96541_.f_91073_, entry.id).ifPresent(recipe -> {
                for (var item : recipe.ingredientList()) {
                    var matches = item.ingredient().m_43908_();
                    if (matches.length > 0) {
                        // Cycles through an ingredient's matching stacks: m_46467_() / 40 modulo
                        // the number of matches, e.g. 130 / 40 = 3 and 3 % 3 = 0 picks the first
                        // of three, switching every 40 units; the stack is sized to the recipe
                        // count.
                        result.add(matches[(int) (f_96541_.f_91073_.m_46467_() / 40L % matches.length)]
                            .m_255036_(item.count()));
                    }
                }
            });
        } else {
            RefiningRecipes.byId(f_96541_.f_91073_, entry.id).ifPresent(recipe -> {
                for (var item : recipe.ingredientList()) {
                    var matches = item.ingredient().m_43908_();
                    if (matches.length > 0) {
                        result.add(matches[(int) (f_96541_.f_91073_.m_46467_() / 40L % matches.length)]
                            .m_255036_(item.count()));
                    }
                }
            });
        }
        return result;
    }

    private void slot(GuiGraphics graphics, ItemStack item, int x, int y) {
        // A 22-pixel outer frame, a 20-pixel inner fill, then the item and its decorations inset
        // by 3.
        graphics.m_280509_(x, y, x + 22, y + 22, 0xFF8198A8);
        graphics.m_280509_(x + 1, y + 1, x + 21, y + 21, 0xFFDBE5EB);
        graphics.m_280480_(item, x + 3, y + 3);
        graphics.m_280370_(f_96541_.f_91062_, item, x + 3, y + 3);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
        // Draws the book first as the backdrop, passing a computed point from its panel scale
        // instead of the cursor position.
        book.m_88315_(
            graphics,
            (int) (f_96543_ / 2f - 101f * book.panelScale()),
            (int) (f_96544_ / 2f - 47f * book.panelScale()),
            partial
        );
        graphics.m_280168_().m_85836_();
        // Pushes everything after this 400 units forward in depth so the popup draws over the
        // book.
        graphics.m_280168_().m_252880_(0, 0, 400);
        popup(graphics, left, top, W, H);

        var list = filtered();
        // Clamps here because the filter may have shrunk the list since the last frame.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        for (int i = 0; i < rows.length; i++) {
            int at = scroll * COLS + i;
            // Buttons past the end of the list are hidden; labels stay empty because icons are
            // drawn by hand further down.
            rows[i].f_93624_ = at < list.size();
            rows[i].m_93666_(Component.m_237119_());
        }
        start.f_93623_ = true;
        scrollbar.beginFrame();
        // The scrollbar spans the grid's right edge with ROWS visible rows.
        scrollbar.render(graphics, left + 213, top + 50, 7, 166, ROWS, maxScroll());
        graphics.m_280509_(left + 229, top + 29, left + 230, top + 226, 0xFFA3B4BF);
        graphics.m_280614_(f_96547_, tr("count"), left + 10, top + 241, 0xFF2F4863, false);
        var data = profile();
        // An empty status string shows as "idle".
        String status = data.m_128461_("Status");
        var progress = Component.m_237110_(
            "maid.teldavo_cultivation.craft.progress",
            tr(status.isEmpty() ? "idle" : status),
            data.m_128451_("Completed")
        );
        graphics.m_280056_(
            f_96547_,
            f_96547_.m_92834_(progress.getString(), W - 20),
            left + 10,
            top + 262,
            0xFF2F4863,
            false
        );

        // Widgets are drawn before the highlights and icons below, so those land on top of the
        // buttons.
        super.m_88315_(graphics, x, y, partial);
        ItemStack hovered = ItemStack.f_41583_;
        Component labelHover = null;
        for (int i = 0; i < rows.length; i++) {
            int at = scroll * COLS + i;
            if (at < list.size()) {
                var entry = list.get(at);
                int xx = left + 10 + i % COLS * 28;
                int yy = top + 50 + i / COLS * 28;
                if (entry.id.equals(selected)) {
                    graphics.m_280509_(xx + 2, yy + 2, xx + 24, yy + 24, 0xFF83B9C5);
                }
                graphics.m_280480_(entry.icon, xx + 5, yy + 5);
                if (x >= xx && x < xx + 26 && y >= yy && y < yy + 26) {
                    hovered = entry.icon;
                    labelHover = entry.name;
                }
            }
        }

        Entry chosen = selectedEntry();
        int dx = left + 242;
        graphics.m_280614_(f_96547_, tr("preview"), dx, top + 30, 0xFF2F4863, false);
        slot(graphics, chosen.icon, dx, top + 46);
        int ty = top + 48;
        // Wraps the name to 132 pixels and stops once y passes top + 78: lines at 48, 59 and 70
        // are drawn, the next at 81 is not, so three lines at most.
        for (var line : f_96547_.m_92923_(chosen.name, 132)) {
            if (ty > top + 78) break;
            graphics.m_280649_(f_96547_, line, dx + 28, ty, 0xFF2F4863, false);
            ty += 11;
        }
        if (x >= dx && x < dx + 22 && y >= top + 46 && y < top + 68) hovered = chosen.icon;

        graphics.m_280614_(f_96547_, tr("materials"), dx, top + 94, 0xFF2F4863, false);
        var mats = ingredients(chosen);
        for (int i = 0; i < mats.size(); i++) {
            // Materials go five per row, 31 pixels apart across and 28 down.
            int sx = dx + (i % 5) * 31;
            int sy = top + 111 + (i / 5) * 28;
            slot(graphics, mats.get(i), sx, sy);
            if (x >= sx && x < sx + 22 && y >= sy && y < sy + 22) hovered = mats.get(i);
        }
        if (chosen.id.equals("random") || chosen.id.startsWith("refine:")) {
            // The refine hint starts lower, at 154, to leave room for the material slot row that
            // starts at 111; the random entry has no materials so its hint starts at 112.
            int yy = top + (chosen.id.equals("random") ? 112 : 154);
            for (var line : f_96547_.m_92923_(
                tr(chosen.id.equals("random") ? "random_hint" : "refine_hint"),
                162
            )) {
                graphics.m_280649_(f_96547_, line, dx, yy, 0xFF2F4863, false);
                yy += 12;
            }
        }
        // An item tooltip takes priority over a plain name label.
        if (!hovered.m_41619_()) {
            graphics.m_280153_(f_96541_.f_91062_, hovered, x, y);
        } else if (labelHover != null) {
            graphics.m_280557_(f_96541_.f_91062_, labelHover, x, y);
        }
        graphics.m_280262_();
        // Pops the depth offset pushed at the start of drawing.
        graphics.m_280168_().m_85849_();
    }

    private int maxScroll() {
        // Rows needed minus visible rows, rounded up; 50 entries gives (50 + 6) / 7 = 8 rows, so
        // maxScroll is 8 - 6 = 2.
        return Math.max(0, (filtered().size() + COLS - 1) / COLS - ROWS);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Only the grid area scrolls, one row per wheel notch whatever the delta size.
        if (x >= left + 10 && x < left + 222 && y >= top + 50 && y < top + 220) {
            scroll = Math.max(0, Math.min(
                maxScroll(),
                scroll - (int) Math.signum(delta)
            ));
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The scrollbar gets first chance at the click before the buttons.
        return scrollbar.mouseClicked(x, y, button)
            || super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_7979_(
        double x,
        double y,
        int button,
        double dx,
        double dy
    ) {
        return scrollbar.mouseDragged(x, y, button)
            || super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return scrollbar.mouseReleased(button)
            || super.m_6348_(x, y, button);
    }

    @Override
    public void m_86600_() {
        // Closes when there is no player, the player's open container is not this menu, or the
        // menu's check on the player fails; the player side is told via m_6915_ before the screen
        // is cleared.
        if (f_96541_.f_91074_ == null
            || f_96541_.f_91074_.f_36096_ != menu
            || !menu.m_6875_(f_96541_.f_91074_)) {
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_6915_();
            }
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Returns to the book instead of clearing the screen.
        f_96541_.m_91152_(book);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
