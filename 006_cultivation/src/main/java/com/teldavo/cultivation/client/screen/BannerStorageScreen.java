/*
 * Client popup for managing the souls stored in a held banner, drawn from the CompoundTag the
 * server sends. It shows a 3x3 permanent grid whose unlocked count comes from
 * BannerStorage.capacity of Power, a scrollable 3x3 page of temporary rows, a details panel and
 * tooltips. Buttons, clicks and drags send action codes: 0 query, 1 store in a slot, 2 move to
 * temporary, 3 delete, 4 closing. receive swaps in a reply only when its Nonce matches. queryDelay
 * folds scroll, search and filter changes into one query sent from tick.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.network.BannerStorageActionPacket;
import com.teldavo.cultivation.network.BannerStoragePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianku.BannerLedger;
import com.teldavo.cultivation.tianku.BannerStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public final class BannerStorageScreen extends StyledPopupScreen {
    public static final int W = 320, H = 292;
    private CompoundTag data;
    private EditBox search;
    private Button filterButton, remove, store, temporary;
    /**
     * queryDelay counts ticks until an action-0 query goes out; while it is nonzero, receive keeps
     * the local offset.
     */
    private int left, top, filter, offset, queryDelay;
    private float scale = 1F;
    /**
     * dragging is the Id pressed with the left button; deleteConfirm holds the Id armed by a first
     * delete click.
     */
    private UUID selected, dragging, deleteConfirm;
    private boolean moved;
    /**
     * Only a real change of offset schedules a query, two ticks later.
     */
    private final PopupScrollBar bar = new PopupScrollBar(
            () -> offset, value -> { if (value != offset) { offset = value; queryDelay = 2; } });

    public BannerStorageScreen(CompoundTag data) { super(tr("title")); this.data = data; }

    public static Component tr(String key, Object... args) {
        return Component.m_237110_("wanhun.storage." + key, args);
    }

    public static void receive(BannerStoragePacket packet) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || packet.data() == null) return;
        // An open packet always builds a new screen; an update applies only to the open screen
        // with the same Nonce.
        if (packet.open()) minecraft.m_91152_(new BannerStorageScreen(packet.data()));
        else if (minecraft.f_91080_ instanceof BannerStorageScreen screen
                && screen.data.m_128342_("Nonce").equals(packet.data().m_128342_("Nonce"))) {
            screen.data = packet.data();
            // A pending query means the user scrolled after this reply was requested, so taking
            // the server's Offset would snap the page back.
            if (screen.queryDelay == 0) screen.offset = packet.data().m_128451_("Offset");
            HashSet<UUID> live = new HashSet<>();
            for (CompoundTag row : screen.rows()) live.add(row.m_128342_("Id"));
            // Cached models and failures are cut down to the Ids in the new data, so the cache
            // does not grow from page to page.
            screen.models.keySet().retainAll(live);
            screen.failed.retainAll(live);
        }
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Fits the popup inside the window with 6 pixels spare on each side and never enlarges it;
        // left and top are in scaled units. A 300x250 window gives scale 238/292, about 0.815, and
        // left (int)(368.07 - 320) / 2 = 24.
        scale = Math.min(1F, Math.min((f_96543_ - 12F) / W, (f_96544_ - 12F) / H));
        left = (int) (f_96543_ / scale - W) / 2;
        top = (int) (f_96544_ / scale - H) / 2;
        addClose(left, top, W);
        // Init runs again on resize and rebuilds every widget, so the old search text is carried
        // into the new box.
        String previous = search == null ? "" : search.m_94155_();
        search = m_142416_(new EditBox(f_96547_, left + 12, top + 30, 184, 18, tr("search")));
        search.m_94199_(64);
        search.m_257771_(tr("search"));
        search.m_94144_(previous);
        // Each keystroke restarts a six-tick wait and goes back to the first page.
        search.m_94151_(text -> { offset = 0; queryDelay = 6; });
        filterButton = m_142416_(PopupButton.secondary(tr("filter." + filter),
                        button -> { filter = (filter + 1) % 5; offset = 0; queryDelay = 1; button.m_93666_(tr("filter." + filter)); })
                .bounds(left + 206, top + 29, 101, 20).build());
        // Stores the selected row in the lowest free unlocked permanent slot; does nothing when
        // none is free.
        store = m_142416_(PopupButton.secondary(tr("store"), button -> { int index = freeSlot(); if (index >= 0) send(1, selected, index); })
                .bounds(left + 130, top + 207, 82, 20).build());
        temporary = m_142416_(PopupButton.secondary(tr("to_temp"), button -> send(2, selected, -1)).bounds(left + 219, top + 207, 88, 20).build());
        remove = m_142416_(PopupButton.secondary(tr("delete"), button -> {
            // Delete needs two clicks on the same selection: the first arms deleteConfirm, the
            // second sends action 3 and clears the selection.
            if (selected == null) return;
            if (selected.equals(deleteConfirm)) { send(3, selected, -1); deleteConfirm = null; selected = null; }
            else deleteConfirm = selected;
        }).bounds(left + 130, top + 233, 177, 20).build());
        bar.reset();
    }

    private List<CompoundTag> rows() {
        ArrayList<CompoundTag> rows = new ArrayList<>();
        for (String name : List.of("Permanent", "TemporaryRows"))
            for (Tag tag : data.m_128437_(name, 10)) rows.add((CompoundTag) tag);
        return rows;
    }

    private CompoundTag row(UUID id) {
        return id == null ? null : rows().stream().filter(row -> row.m_128342_("Id").equals(id)).findFirst().orElse(null);
    }

    /**
     * Rows are found by their Slot value, not their list position, so gaps in the permanent list
     * show as empty cells.
     */
    private CompoundTag permanent(int slot) {
        return data.m_128437_("Permanent", 10).stream().map(t -> (CompoundTag) t)
                .filter(t -> t.m_128451_("Slot") == slot).findFirst().orElse(null);
    }

    /**
     * Scans only the slots below the capacity for Power and returns -1 when every one is filled.
     */
    private int freeSlot() {
        for (int i = 0; i < BannerStorage.capacity(data.m_128454_("Power")); i++) if (permanent(i) == null) return i;
        return -1;
    }

    /**
     * Every action also carries the Nonce, Revision and the current search text, filter and
     * offset.
     */
    private void send(int action, UUID id, int slot) {
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new BannerStorageActionPacket(data.m_128342_("Nonce"),
                data.m_128454_("Revision"), action, id, slot, search == null ? "" : search.m_94155_(), filter, offset));
    }

    public static Component realm(CompoundTag row) {
        // Mortal beasts and loose immortals get their own labels, and other realms append the
        // sub-stage. An unknown Realm or Sub name falls back to the raw Realm string.
        try {
            Realm realm = Realm.valueOf(row.m_128461_("Realm"));
            if (realm == Realm.MORTAL && row.m_128471_("Beast")) return tr("mortal_beast");
            if (realm == Realm.LOOSE_IMMORTAL) return Realm.looseImmortalDisplayName(row.m_128451_("Loose"));
            return realm.displayName().m_6881_().m_7220_(realm == Realm.MORTAL ? Component.m_237119_()
                    : SubStage.valueOf(row.m_128461_("Sub")).displayName());
        } catch (IllegalArgumentException ignored) { return Component.m_237113_(row.m_128461_("Realm")); }
    }

    private final BannerSoulPortraits portraits = new BannerSoulPortraits();
    /**
     * These alias the portrait cache's sets so that receive can prune them.
     */
    private final Map<UUID, LivingEntity> models = portraits.models;
    private final Set<UUID> failed = portraits.failed;
    private LivingEntity model(CompoundTag row) { return portraits.model(row); }

    private void portrait(GuiGraphics graphics, CompoundTag row, int x, int y, int size) {
        portraits.portrait(graphics, row, x, y, size, scale);
    }

    private void cell(GuiGraphics graphics, CompoundTag row, int slot, int x, int y, boolean locked) {
        boolean active = row != null && row.m_128342_("Id").equals(selected);
        // A 29-pixel square: the border marks selection and the fill marks a locked slot.
        graphics.m_280509_(x, y, x + 29, y + 29, active ? 0xFF9A7059 : 0xFF596575);
        graphics.m_280509_(x + 1, y + 1, x + 28, y + 28, locked ? 0xFF777681 : 0xFFD5D3DC);
        if (row != null) {
            portrait(graphics, row, x + 1, y + 1, 27);
            // Only permanent rows (slot 0 and up) without Match get the grey overlay; temporary
            // cells pass -1 and never do.
            if (slot >= 0 && !row.m_128471_("Match"))
                graphics.m_280509_(x + 1, y + 1, x + 28, y + 28, 0xA5777681);
            if (row.m_128471_("Active")) graphics.m_280509_(x + 23, y + 2, x + 27, y + 5, 0xFF548472);
        } else if (locked) {
            graphics.m_280509_(x + 11, y + 13, x + 18, y + 21, 0xFF4C4F60);
            graphics.m_280509_(x + 12, y + 9, x + 17, y + 15, 0xFF4C4F60);
            graphics.m_280509_(x + 13, y + 10, x + 16, y + 13, 0xFF93929D);
        }
    }

    private int slotAt(double x, double y, boolean permanent) {
        // Cells are 29 pixels on a 31-pixel pitch, so the 2-pixel gaps return -1. For relative
        // (40, 70), 40 % 31 = 9 gives column 1 and 70 % 31 = 8 gives row 2, so the index is 7. A
        // relative x of 60 falls in a gap.
        int relativeX = (int) x - left - 12, relativeY = (int) y - top - (permanent ? 68 : 178);
        if (relativeX < 0 || relativeX >= 93 || relativeY < 0
                || relativeY >= 93 || relativeX % 31 >= 29 || relativeY % 31 >= 29) return -1;
        return relativeY / 31 * 3 + relativeX / 31;
    }

    private CompoundTag at(double x, double y) {
        // Permanent hits resolve by Slot value; temporary hits resolve by position in the current
        // page, bounds-checked for short pages.
        int index = slotAt(x, y, true);
        if (index >= 0) return permanent(index);
        index = slotAt(x, y, false);
        ListTag listed = data.m_128437_("TemporaryRows", 10);
        return index >= 0 && index < listed.size() ? listed.m_128728_(index) : null;
    }

    private void details(GuiGraphics graphics, CompoundTag row) {
        int x = left + 130, y = top + 66;
        if (row == null) { wrapped(graphics, tr("guide"), x, y, 176, 0xFF484351); return; }
        portrait(graphics, row, x + 57, y, 58);
        y += 62;
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(row.m_128461_("Name"), 174), x, y, 0xFF393342, false);
        y += 13;
        graphics.m_280614_(f_96547_, realm(row), x, y, 0xFF665675, false);
        y += 13;
        graphics.m_280614_(f_96547_, tr("stats", format(row.m_128457_("Health")), format(row.m_128457_("Attack")),
                format(row.m_128457_("Armor"))), x, y, 0xFF484351, false);
        y += 13;
        // A slot -1 row shows (Until - Now + 19) / 20, rounded up per 20 units and floored at 0,
        // so a difference of 21 gives 2. Slot -2 reads legacy, and any other slot reads forever.
        Component text = row.m_128451_("Slot") == -1 ? tr("remaining", Math.max(0L,
                (row.m_128454_("Until") - data.m_128454_("Now") + 19L) / 20L))
                : tr(row.m_128451_("Slot") == -2 ? "legacy" : "forever");
        wrapped(graphics, text, x, y, 176, 0xFF665675);
    }

    /**
     * Values of 1000 and up drop the decimal; Locale.ROOT keeps the decimal separator independent
     * of the user's locale.
     */
    private static String format(float value) { return String.format(Locale.ROOT, value >= 1000F ? "%.0f" : "%.1f", value); }

    private void wrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        for (FormattedCharSequence line : f_96547_.m_92923_(text, maxWidth)) {
            graphics.m_280649_(f_96547_, line, x, y, color, false);
            y += 12;
        }
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Mouse coordinates are brought into the layout's scaled space before any hit test.
        mouseX = (int) (mouseX / scale);
        mouseY = (int) (mouseY / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        popup(graphics, left, top, W, H);
        graphics.m_280509_(left + 4, top + 23, left + W - 4, top + H - 4, 0x70B6A7C0);
        graphics.m_280614_(f_96547_, tr("permanent", BannerStorage.capacity(data.m_128454_("Power"))), left + 12, top + 55, 0xFF57425E, false);
        graphics.m_280614_(f_96547_, tr("temporary", data.m_128451_("Temporary")), left + 12, top + 164, 0xFF57425E, false);
        for (int i = 0; i < 9; i++) cell(graphics, permanent(i), i, left + 12 + i % 3 * 31, top + 68 + i / 3 * 31,
                i >= BannerStorage.capacity(data.m_128454_("Power")));
        ListTag temporaryRows = data.m_128437_("TemporaryRows", 10);
        for (int i = 0; i < 9; i++) cell(graphics, i < temporaryRows.size() ? temporaryRows.m_128728_(i) : null, -1,
                left + 12 + i % 3 * 31, top + 178 + i / 3 * 31, false);
        bar.beginFrame();
        bar.render(graphics, left + 109, top + 178, 7, 91, 3, data.m_128451_("Maximum"));
        details(graphics, row(selected));
        graphics.m_280614_(f_96547_, tr("power", String.format(Locale.ROOT, "%,d", data.m_128454_("Power"))),
                left + 12, top + 275, 0xFF57425E, false);
        CompoundTag currentSelected = row(selected);
        // Button states are recomputed every frame from the selected row. Store needs a negative
        // Slot and a free slot; moving to temporary needs a row not already at slot -1 and fewer
        // than 100 temporary rows.
        store.f_93623_ = currentSelected != null && currentSelected.m_128451_("Slot") < 0 && freeSlot() >= 0;
        temporary.f_93623_ = currentSelected != null && currentSelected.m_128451_("Slot") != -1 && data.m_128451_("Temporary") < 100;
        remove.f_93623_ = currentSelected != null;
        remove.m_93666_(tr(selected != null && selected.equals(deleteConfirm) ? "confirm" : "delete"));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        CompoundTag hovered = at(mouseX, mouseY);
        if (hovered != null) {
            ArrayList<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.m_237113_(hovered.m_128461_("Name"))); tooltip.add(realm(hovered));
            tooltip.add(tr("stats", format(hovered.m_128457_("Health")), format(hovered.m_128457_("Attack")), format(hovered.m_128457_("Armor"))));
            tooltip.add(tr("value", hovered.m_128454_("Value")));
            graphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        } else {
            int locked = slotAt(mouseX, mouseY, true);
            // A locked slot's tooltip shows 10 to the power of its index, so slot 4 shows 10000.
            if (locked >= BannerStorage.capacity(data.m_128454_("Power")))
                graphics.m_280557_(f_96547_, tr("locked", (long) Math.pow(10D, locked)), mouseX, mouseY);
        }
        if (dragging != null && moved)
            graphics.m_280509_(mouseX - 3, mouseY - 3, mouseX + 4, mouseY + 4, 0xCC8C5975);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        x /= scale; y /= scale;
        if (bar.mouseClicked(x, y, button)) return true;
        CompoundTag row = at(x, y);
        // A left press on a row selects it, starts a possible drag and disarms any pending delete.
        if (row != null && button == 0) {
            selected = row.m_128342_("Id"); dragging = selected; deleteConfirm = null; moved = false; return true;
        }
        return super.m_6375_(x, y, button);
    }
    @Override public boolean m_7979_(double x, double y, int button, double deltaX, double deltaY) {
        x /= scale; y /= scale;
        if (bar.mouseDragged(x, y, button)) return true;
        // Any drag while a row is pressed counts as movement, with no distance threshold.
        if (dragging != null) { moved = true; return true; }
        return super.m_7979_(x, y, button, deltaX / scale, deltaY / scale);
    }
    @Override public boolean m_6348_(double x, double y, int button) {
        x /= scale; y /= scale;
        if (bar.mouseReleased(button)) return true;
        if (dragging != null) {
            // A moved drop on a permanent slot sends action 1 for that slot, and one on the
            // temporary grid sends action 2. A press without movement only selects.
            int slot = slotAt(x, y, true);
            if (moved && slot >= 0) send(1, dragging, slot);
            else if (moved && slotAt(x, y, false) >= 0) send(2, dragging, -1);
            dragging = null;
            return true;
        }
        return super.m_6348_(x, y, button);
    }
    @Override public boolean m_6050_(double x, double y, double delta) {
        x /= scale; y /= scale;
        // The wheel area spans the temporary grid and its bar. Each event moves offset by one,
        // with wheel-up toward 0, clamped to 0..Maximum.
        if (x >= left + 10 && x < left + 119 && y >= top + 178 && y < top + 271) {
            offset = Math.max(0, Math.min(data.m_128451_("Maximum"), offset - (int) Math.signum(delta)));
            queryDelay = 2; return true;
        }
        return super.m_6050_(x, y, delta);
    }
    @Override public void m_86600_() {
        // The screen closes when the player or level is gone, or when neither hand holds an item
        // whose ledger key equals Banner.
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) { m_7379_(); return; }
        boolean holding = false;
        for (InteractionHand hand : InteractionHand.values())
            if (data.m_128342_("Banner").equals(BannerLedger.key(f_96541_.f_91074_.m_21120_(hand)))) holding = true;
        if (!holding) { m_7379_(); return; }
        search.m_94120_();
        // The pending query fires on the tick the delay reaches zero, so a burst of changes sends
        // one request.
        if (queryDelay > 0 && --queryDelay == 0) send(0, null, -1);
    }
    /**
     * Action 4 is sent before the screen closes, including closes triggered from tick.
     */
    @Override public void m_7379_() { send(4, null, -1); super.m_7379_(); }
    @Override public boolean m_7043_() { return false; }
}
