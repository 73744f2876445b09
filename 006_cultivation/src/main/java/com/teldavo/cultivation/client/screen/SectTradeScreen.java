/*
 * Shows a sect's trade policy and trip ledger in a scaled popup, driven by a CompoundTag snapshot
 * from the server. request sends a view-only SectTradeActionPacket and keeps its UUID in the
 * static pending. receive accepts only the reply carrying that UUID, and either refreshes an open
 * screen or opens a new one if the player is still on the origin screen. Edits to mode, item,
 * target and paused stay local until send(true) sends them with the policy revision, and while a
 * reply is awaited, waiting disables every button made through button. Rendering and mouse input
 * share one transform, left, top and scale, which maps window coordinates into the 480x400 popup
 * space.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.client.screen.widget.PopupEditBox;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectTradeInventory;
import com.teldavo.cultivation.cultivation.sect.SectTradeSales;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectScreenPacket;
import com.teldavo.cultivation.network.SectTradeActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class SectTradeScreen extends StyledPopupScreen {
    /**
     * Static so that receive, which has no instance, can match a reply to the latest request; null
     * means no reply is accepted.
     */
    private static UUID pending;
    /**
     * The screen that was open when request ran; a reply opens this screen only if the player has
     * not moved on since.
     */
    private static Screen origin;
    private CompoundTag data;
    private String mode;
    private String item;
    private String target;
    private String query = "";
    private boolean paused;
    private boolean ledger;
    private int page;
    private int itemPage;
    /**
     * Counts down the calls to m_86600_ left before an unanswered request is dropped; nonzero
     * disables the buttons.
     */
    private int waiting;
    /**
     * scale, left and top map popup coordinates to window coordinates: window = left + popup *
     * scale.
     */
    private float scale;
    private float left;
    private float top;
    private List<ResourceLocation> matches = List.of();

    private SectTradeScreen(CompoundTag data) {
        super(tr("title"));
        accept(data);
    }

    /**
     * Copies the editable policy fields out of the snapshot, which discards any unsaved local
     * edits.
     */
    private void accept(CompoundTag next) {
        data = next;
        CompoundTag policy = next.m_128469_("Policy");
        mode = policy.m_128461_("Mode");
        item = policy.m_128461_("Item");
        target = policy.m_128461_("Target");
        paused = policy.m_128471_("Paused");
    }

    public static void request(String id) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        // Revision 0 and save false make this a plain fetch of the current state.
        ModNetwork.CHANNEL.sendToServer(new SectTradeActionPacket(pending, id, 0, false, "", "", "", false));
    }

    public static void receive(UUID request, CompoundTag data) {
        // Stale or unrelated replies are ignored, including any that arrive after a timeout has
        // cleared pending.
        if (!request.equals(pending)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof SectTradeScreen screen) {
            screen.waiting = 0;
            screen.accept(data);
            screen.m_232761_();
        } else if (mc.f_91080_ == origin && data.m_128471_("Member")) {
            mc.m_91152_(new SectTradeScreen(data));
        }
        pending = null;
    }

    private void send(boolean save) {
        pending = UUID.randomUUID();
        // 100 calls to m_86600_ before m_86600_ gives up on the reply and re-enables the buttons.
        waiting = 100;
        ModNetwork.CHANNEL.sendToServer(new SectTradeActionPacket(
                pending,
                data.m_128461_("Id"),
                data.m_128469_("Policy").m_128454_("Revision"),
                save,
                mode,
                item,
                target,
                paused));
        m_232761_();
    }

    private void button(int x, int y, int w, Component label, Runnable action, boolean enabled) {
        // Only the two tabs sit at y 34; the tab matching the current view (policy at x 14, ledger
        // at x 246) gets the primary style.
        PopupButton.PopupBuilder builder = y == 34 && (x == 14 ? !ledger : ledger)
                ? PopupButton.primary(label, b -> action.run())
                : PopupButton.secondary(label, b -> action.run());
        PopupButton b = builder.bounds(x, y, w, 20).build();
        // Every button stays disabled while a request is outstanding, on top of its own condition.
        b.f_93623_ = enabled && waiting == 0;
        m_142416_(b);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fit the 480x400 popup into the window, scaling up to at most 1.6x.
        scale = Math.min(1.6F, Math.min((f_96543_ - 16) / 480.0F, (f_96544_ - 16) / 400.0F));
        left = (f_96543_ - 480 * scale) / 2;
        top = (f_96544_ - 400 * scale) / 2;
        addClose(0, 0, 480);
        button(14, 34, 220, tr("sales.policy"), () -> {
            ledger = false;
            m_232761_();
        }, true);
        button(246, 34, 220, tr("ledger"), () -> {
            ledger = true;
            m_232761_();
        }, true);
        if (ledger) initLedger(); else initPolicy();
        button(14, 366, 140, tr("refresh"), () -> send(false), true);
        button(326, 366, 140, tr("back"), this::m_7379_, true);
    }

    private void initPolicy() {
        boolean manage = data.m_128471_("Manage");
        button(14, 88, 220, tr("mode." + mode), () -> {
            // A mode missing from MODES has index -1, so it wraps to the first entry.
            mode = SectTradeInventory.MODES.get((SectTradeInventory.MODES.indexOf(mode) + 1) % SectTradeInventory.MODES.size());
            m_232761_();
        }, manage);
        button(246, 88, 220, targetName(), this::cycleTarget, manage);
        button(14, 118, 220, tr(paused ? "paused" : "enabled"), () -> {
            paused = !paused;
            m_232761_();
        }, manage);
        button(246, 118, 220, tr("sales.save"), () -> send(true), manage);
        // The box is rebuilt on each rebuild, so the text is restored from query rather than kept
        // in the widget.
        PopupEditBox search = new PopupEditBox(f_96547_, 14, 205, 452, 20, tr("sales.search"));
        search.m_94199_(96);
        search.m_94144_(query);
        search.m_94186_(manage);
        search.m_94151_(value -> {
            query = value;
            itemPage = 0;
            filter();
        });
        m_142416_(search);
        filter();
        // The three row buttons have empty labels; renderPolicy draws the icon and name under them
        // from itemPage each frame.
        for (int i = 0; i < 3; i++) {
            int row = i;
            button(14, 233 + i * 27, 452, Component.m_237119_(), () -> {
                int index = itemPage * 3 + row;
                if (index < matches.size()) {
                    item = matches.get(index).toString();
                    // Choosing an item while a non-sales mode is active switches the mode to
                    // "item".
                    if (!SectTradeSales.mode(mode)) mode = "item";
                    m_232761_();
                }
            }, manage);
        }
        // These paging buttons don't rebuild, because the rows read itemPage when they are clicked
        // and when they are drawn. The upper clamp keeps the last page in range, for example 7
        // matches give pages 0 to 2, and no matches give page 0.
        button(14, 327, 106, tr("previous"), () -> itemPage = Math.max(0, itemPage - 1), true);
        button(126, 327, 108, tr("next"), () -> itemPage = Math.min(Math.max(0, (matches.size() - 1) / 3), itemPage + 1), true);
    }

    private void filter() {
        String text = query.strip().toLowerCase(Locale.ROOT);
        // Scans every registered item. In a sales mode it keeps those SectTradeSales.good accepts,
        // and otherwise those with a positive SectTradeInventory.value. It then matches the
        // lower-cased query against the id or the display name, so an empty query keeps them all,
        // and sorts by id.
        matches = ForgeRegistries.ITEMS.getKeys().stream()
                .filter(key -> {
                    ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(key));
                    return (SectTradeSales.mode(mode) ? SectTradeSales.good(stack) : SectTradeInventory.value(stack) > 0)
                            && (key.toString().contains(text)
                            || stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(text));
                }).sorted().toList();
    }

    private Component targetName() {
        // An empty target means any sect; a target missing from Others shows as unavailable.
        if (target.isEmpty()) return tr("any_target");
        for (Tag tag : data.m_128437_("Others", 10)) {
            CompoundTag row = (CompoundTag) tag;
            if (target.equals(row.m_128461_("Id"))) return SectNameGenerator.display(row.m_128461_("Name"));
        }
        return tr("unavailable_target");
    }

    private void cycleTarget() {
        ListTag others = data.m_128437_("Others", 10);
        int selected = -1;
        // Other sects are type-10 compounds in Others; if the current target is not among them,
        // selected stays -1.
        for (int i = 0; i < others.size(); i++) if (target.equals(others.m_128728_(i).m_128461_("Id"))) selected = i;
        // Steps to the next sect, wrapping to "" (any). With Others [A, B] the cycle is "" to A to
        // B to "".
        target = selected + 1 < others.size() ? others.m_128728_(selected + 1).m_128461_("Id") : "";
        m_232761_();
    }

    private List<CompoundTag> rows() {
        List<CompoundTag> rows = new ArrayList<>();
        // Active trips come first and the saved history follows, so one page index covers both
        // lists.
        for (Tag tag : data.m_128437_("Trips", 10)) rows.add((CompoundTag) tag);
        for (Tag tag : data.m_128469_("Policy").m_128437_("History", 10)) rows.add((CompoundTag) tag);
        return rows;
    }

    private void initLedger() {
        // Clamps page after the list shrinks, for example 9 rows give a last page of (9 - 1) / 4 =
        // 2.
        page = Math.min(page, Math.max(0, (rows().size() - 1) / 4));
        button(14, 327, 106, tr("previous"), () -> {
            page--;
            m_232761_();
        }, page > 0);
        button(126, 327, 108, tr("next"), () -> {
            page++;
            m_232761_();
        }, (page + 1) * 4 < rows().size());
    }

    @Override
    public void m_86600_() {
        // Only a pending send counts down; at zero, pending is cleared so a late reply is ignored,
        // and the rebuild re-enables the buttons.
        if (waiting > 0 && --waiting == 0) {
            pending = null;
            m_232761_();
        }
    }

    private void text(GuiGraphics g, Component text, int x, int y, int w) {
        // Shrinks the text to fit width w, never above 0.85, for example 600 px of text in w 452
        // gives 0.753. Math.max guards against empty text.
        float factor = Math.min(0.85F, w / (float) Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(factor, factor, 1);
        g.m_280614_(f_96547_, text, 0, 0, 0xFF2F4863, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        m_280273_(g);
        // The mouse is mapped into popup space before the widgets see it, since they are laid out
        // in popup coordinates.
        int x = (int) ((mouseX - left) / scale);
        int y = (int) ((mouseY - top) / scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        popup(g, 0, 0, 480, 400);
        super.m_88315_(g, x, y, pt);
        if (ledger) renderLedger(g); else renderPolicy(g);
        String result = data.m_128461_("Result");
        // An empty Result reads as "view", and "saved" uses the sales wording; any other value
        // becomes result.<value>.
        text(g, tr(result.equals("saved") ? "sales.result_saved" : "result." + (result.isEmpty() ? "view" : result)), 14, 353, 452);
        g.m_280168_().m_85849_();
        // Tooltips are drawn after the pose is popped, at raw window coordinates, so they stay
        // unscaled. This band covers the skills and hint lines.
        if (!ledger && x >= 14 && x < 466 && y >= 164 && y < 192) {
            g.m_280245_(Minecraft.m_91087_().f_91062_, Minecraft.m_91087_().f_91062_.m_92923_(tr("sales.quote_hint"), 300), mouseX, mouseY);
        }
        if (!ledger && x >= 14 && x < 466) for (int i = 0; i < 3; i++) {
            int index = itemPage * 3 + i;
            // The hover band matches each 20-high row button, for example row 1 spans y 260 to
            // 279.
            if (y >= 233 + i * 27 && y < 253 + i * 27 && index < matches.size()) {
                g.m_280153_(Minecraft.m_91087_().f_91062_, stack(matches.get(index).toString()), mouseX, mouseY);
            }
        }
    }

    private void renderPolicy(GuiGraphics g) {
        text(g, tr("sales.mode_label"), 14, 70, 220);
        text(g, tr("target_label"), 246, 70, 220);
        text(g, tr("selection", item.isEmpty() ? tr("none") : stack(item).m_41786_()), 14, 148, 452);
        text(g, tr("sales.skills"), 14, 164, 452);
        text(g, tr(SectTradeSales.mode(mode) ? "sales.hint" : "sales.purchase"), 14, 178, 452);
        text(g, tr("sales.search"), 14, 192, 452);
        for (int i = 0; i < 3; i++) {
            int index = itemPage * 3 + i;
            if (index >= matches.size()) break;
            ItemStack stack = stack(matches.get(index).toString());
            g.m_280480_(stack, 21, 235 + i * 27);
            text(g, stack.m_41786_(), 45, 240 + i * 27, 410);
        }
        // Shows the policy's StockCount next to the size of the Members list.
        text(g, tr("stock", data.m_128469_("Policy").m_128451_("StockCount"), data.m_128437_("Members", 10).size()), 246, 333, 220);
    }

    private void renderLedger(GuiGraphics g) {
        List<CompoundTag> rows = rows();
        if (rows.isEmpty()) text(g, tr("empty"), 14, 80, 452);
        for (int i = 0; i < 4 && page * 4 + i < rows.size(); i++) {
            CompoundTag row = rows.get(page * 4 + i);
            // Each entry takes 54 units for up to four lines at y, +14, +28 and +42.
            int y = 67 + i * 54;
            text(g, tr("route", CultivatorNames.displayStored(row.m_128461_("Name")), SectNameGenerator.display(row.m_128461_("TargetName")), tr("phase." + row.m_128461_("Phase"))), 14, y, 452);
            ItemStack paid = ItemStack.m_41712_(row.m_128469_("Paid"));
            ItemStack bought = ItemStack.m_41712_(row.m_128469_("Bought"));
            text(g, tr("exchange", paid.m_41786_(), paid.m_41613_(), bought.m_41786_(), bought.m_41613_()), 14, y + 14, 452);
            // Minecraft days are 24000 ticks, so Started 50000 shows day 50000 / 24000 + 1 = 3.
            text(g, tr("time", row.m_128454_("Started") / 24000L + 1, row.m_128471_("Exchanged") ? tr("exchanged") : tr("reserved")), 14, y + 28, 452);
            // The receipt line appears only on entries that have a SaleMode382 key.
            if (row.m_128441_("SaleMode382")) text(g, tr("sales.receipt", row.m_128451_("Business382"), row.m_128451_("Limit382"), row.m_128451_("Percent382")), 14, y + 42, 452);
        }
        // A rounded-up page count, at least 1, for example 9 rows give (9 + 3) / 4 = 3.
        text(g, tr("page", page + 1, Math.max(1, (rows.size() + 3) / 4)), 246, 333, 220);
    }

    private static ItemStack stack(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // An id that doesn't parse or isn't registered gives the empty stack instead of failing.
        return key != null && ForgeRegistries.ITEMS.containsKey(key) ? new ItemStack(ForgeRegistries.ITEMS.getValue(key)) : ItemStack.f_41583_;
    }

    /**
     * Clears both statics so no later reply can reopen this screen, then tells the server with a
     * RequestSectScreenPacket of -1.
     */
    @Override public void m_7379_() { pending = null; origin = null; Minecraft.m_91087_().m_91152_((Screen) null); ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(-1)); }
    /**
     * The click, release and drag overrides reverse the render transform so that hit tests use
     * popup coordinates; drag deltas are divided by scale as well.
     */
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_7979_(double x, double y, int b, double dx, double dy) { return super.m_7979_((x - left) / scale, (y - top) / scale, b, dx / scale, dy / scale); }
    @Override public boolean m_7043_() { return false; }
    private static Component tr(String key, Object... args) { return Component.m_237110_("sect_trade." + key, args); }
}
