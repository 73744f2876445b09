/*
 * Shows a two-tab popup for a disciple: techniques with equipment slots, and spells with enable
 * toggles. It draws everything from the server's DiscipleTrainingSnapshotPacket. Each action sends
 * the snapshot's nonce and revision, and sets pending, which disables every button until receive
 * installs a newer revision. init rebuilds the entry list and all buttons from the current
 * snapshot, tab, page and slot. render then draws the same page of entries in popup space, scaled
 * and centred. Closing the screen sends action 0.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.companion.DiscipleTraining;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.network.DiscipleTrainingActionPacket;
import com.teldavo.cultivation.network.DiscipleTrainingSnapshotPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Compact dedicated screen for teaching, removing, and assigning disciple equipment. */
public final class DiscipleTrainingScreen extends StyledPopupScreen {
    private static final int W = 480;
    private static final int H = 350;
    private static final int ROWS = 7;

    /**
     * Replaced only by a snapshot with the same nonce and a higher revision.
     */
    private DiscipleTrainingSnapshotPacket snapshot;
    private boolean spells;
    /**
     * True from submit until a newer snapshot arrives. While it is set, no further action is sent
     * and every button built by button is inactive.
     */
    private boolean pending;
    private int page;
    /**
     * Selected equipment slot index, clamped in init to the current capacity.
     */
    private int slot;
    private float scale;
    private float left;
    private float top;
    /**
     * Rows for the active tab, rebuilt on every init; render pages through the same list.
     */
    private List<Entry> entries = List.of();

    private record Entry(String id, Component name, ItemStack book,
            Technique technique, Spell spell, CustomSpellDefinition custom) {}

    public DiscipleTrainingScreen(DiscipleTrainingSnapshotPacket snapshot) {
        super(DiscipleTraining.text("title"));
        this.snapshot = snapshot;
    }

    public static void receive(DiscipleTrainingSnapshotPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A negative revision never opens a screen. For the open screen with a matching nonce, it
        // closes it instead.
        if (packet.open() && packet.revision() >= 0) {
            minecraft.m_91152_(new DiscipleTrainingScreen(packet));
        } else if (minecraft.f_91080_ instanceof DiscipleTrainingScreen current
                && current.snapshot.nonce().equals(packet.nonce())) {
            if (packet.revision() < 0) {
                minecraft.m_91152_(null);
            } else if (packet.revision() > current.snapshot.revision()) {
                current.snapshot = packet;
                current.pending = false;
                current.m_232761_();
            }
        }
    }

    private Component t(String key, Object... args) {
        return DiscipleTraining.text(key, args);
    }

    private static ItemStack book(Technique technique) {
        Item item = WanderingCultivatorEntity.techniqueBookItem(technique);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    private static ItemStack book(Spell spell) {
        Item item = WanderingCultivatorEntity.spellBookItem(spell);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    private List<String> strings(String key) {
        // Reads a list of string tags (type 8) under key; a missing key gives an empty list.
        return snapshot.data().m_128437_(key, 8).stream()
                .map(Tag::m_7916_).toList();
    }

    private boolean enabled(String id) {
        return !strings("Disabled").contains(id);
    }

    /**
     * The code sends action 1 for both unequip (empty id) and equip, 2 for a spell toggle, 3 for
     * teach and 4 for auto. It sends 0 on close. The current slot and revision go along with each.
     */
    private void submit(int action, String id) {
        if (pending) {
            return;
        }
        pending = true;
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new DiscipleTrainingActionPacket(
                snapshot.nonce(), snapshot.revision(), action, slot, id));
        // Rebuilds so all buttons pick up pending and turn inactive.
        m_232761_();
    }

    private void button(int x, int y, int w, Component label, boolean active,
            Runnable action) {
        PopupButton b = PopupButton.secondary(label, button -> action.run())
                .bounds(x, y, w, 20).build();
        b.f_93623_ = active && !pending;
        m_142416_(b);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fills up to 94% of the window, scaling up to 1.5x. For 1000x600, min(940/480, 564/350) =
        // min(1.96, 1.61) is capped at 1.5.
        scale = Math.min(1.5F, Math.min(f_96543_ * 0.94F / W, f_96544_ * 0.94F / H));
        left = (f_96543_ - W * scale) / 2.0F;
        top = (f_96544_ - H * scale) / 2.0F;
        addClose(0, 0, W);
        // Switching tabs resets to the first page and rebuilds the lists.
        m_142416_(new PopupButton(12, 47, 96, 20, t("techniques"),
                button -> { spells = false; page = 0; m_232761_(); }, !spells));
        m_142416_(new PopupButton(112, 47, 96, 20, t("spells"),
                button -> { spells = true; page = 0; m_232761_(); }, spells));

        List<Entry> newEntries = new ArrayList<>();
        if (!spells) {
            for (String id : strings("Techniques")) {
                Technique technique = Technique.byId(id);
                if (technique != null) {
                    newEntries.add(new Entry(id, technique.displayName(),
                            book(technique), technique, null, null));
                }
            }
            // At most nine slots are shown. The slot is clamped into 0..capacity-1, or to 0 when
            // capacity is 0.
            int capacity = Math.min(9, snapshot.data().m_128451_("Capacity"));
            slot = Math.max(0, Math.min(slot, Math.max(0, capacity - 1)));
            for (int index = 0; index < capacity; index++) {
                int selectedSlot = index;
                button(12 + index * 50, 92, 46,
                        index == 0 ? t("main") : t("aux", index), true,
                        () -> { slot = selectedSlot; m_232761_(); });
            }
            button(216, 47, 120, t("unequip"), capacity > 0, () -> submit(1, ""));
            // The auto button is only active while the snapshot reports "Manual".
            button(340, 47, 128, t("auto"), snapshot.data().m_128471_("Manual"),
                    () -> submit(4, ""));
        } else {
            for (String id : strings("Spells")) {
                Spell spell = Spell.byId(id);
                if (spell != null) {
                    newEntries.add(new Entry(id, spell.displayName(),
                            book(spell), null, spell, null));
                }
            }
            // Custom spells come from compound rows. Rows that fail to decode are skipped.
            for (Tag row : snapshot.data().m_128437_("Custom", 10)) {
                CustomSpellBook.decodeDefinition((CompoundTag) row).ifPresent(definition ->
                        newEntries.add(new Entry(definition.id(), definition.displayName(),
                                CustomSpellBookItem.create(definition, ""), null, null, definition)));
            }
        }
        entries = List.copyOf(newEntries);
        // Keeps page within the last full or partial page. With 15 entries the highest page is
        // (15-1)/7 = 2; with none it is 0.
        page = Math.max(0, Math.min(page, Math.max(0, (entries.size() - 1) / ROWS)));
        for (int index = page * ROWS;
                index < Math.min(entries.size(), (page + 1) * ROWS); index++) {
            Entry entry = entries.get(index);
            // Row position is index % ROWS, so each page fills rows 0..6 from y=143 in 22px steps.
            int yy = 143 + (index % ROWS) * 22;
            // On the spell tab the row button toggles enabled state. On the technique tab it
            // equips into the selected slot and needs a capacity above 0.
            button(372, yy, 94, spells ? t(enabled(entry.id) ? "enabled" : "disabled") : t("equip"),
                    spells || snapshot.data().m_128451_("Capacity") > 0,
                    () -> submit(spells ? 2 : 1, entry.id));
        }
        button(12, 312, 46, Component.m_237113_("<"), page > 0,
                () -> { page--; m_232761_(); });
        button(118, 312, 46, Component.m_237113_(">"), (page + 1) * ROWS < entries.size(),
                () -> { page++; m_232761_(); });
        button(284, 312, 184, t("teach"), true, () -> submit(3, ""));
    }

    private void icon(GuiGraphics graphics, Entry entry, int x, int y) {
        if (entry.technique != null) {
            // Technique icons draw the whole square texture scaled down to 18x18.
            int size = entry.technique.iconTextureSize();
            graphics.m_280411_(entry.technique.iconTexture(), x, y, 18, 18,
                    0, 0, size, size, size, size);
        } else if (entry.spell != null) {
            // Passes whether the spell is disabled to the icon helper.
            SpellIconRenderHelper.blitSpellIcon(graphics, entry.spell, x, y, 18, !enabled(entry.id));
        } else if (entry.custom != null) {
            CustomSpellIconRenderHelper.blitComposite(graphics, entry.custom, x, y, 18);
        }
    }

    private void line(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // Cuts the text to width and draws a single line, with no wrapping.
        graphics.m_280649_(f_96547_, Language.m_128107_().m_5536_(
                f_96547_.m_92854_(text, width)), x, y, color, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        int scaledMouseX = (int) ((mouseX - left) / scale);
        int scaledMouseY = (int) ((mouseY - top) / scale);
        ItemStack tooltip = ItemStack.f_41583_;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        popup(graphics, 0, 0, W, H);
        line(graphics, snapshot.name(), 14, 30, W - 30, 0xFF2F4863);
        line(graphics, t(spells ? "spell_hint" : "technique_hint"), 14, 75, W - 30, 0xFF607385);
        if (!spells) {
            List<String> slots = strings("Slots");
            for (int index = 0; index < Math.min(9, snapshot.data().m_128451_("Capacity")); index++) {
                int xx = 12 + index * 50;
                // The selected slot gets the stronger highlight; empty slots still draw their box.
                graphics.m_280509_(xx, 114, xx + 46, 137, index == slot ? 0x885C9FD2 : 0x22648198);
                // Slot ids beyond the "Slots" list, or ids Technique.byId cannot resolve, leave
                // the slot with no icon.
                Technique technique = index < slots.size() ? Technique.byId(slots.get(index)) : null;
                if (technique != null) {
                    Entry entry = new Entry(technique.id(), technique.displayName(), book(technique),
                            technique, null, null);
                    icon(graphics, entry, xx + 14, 116);
                    if (scaledMouseX >= xx && scaledMouseX < xx + 46
                            && scaledMouseY >= 114 && scaledMouseY < 137) {
                        tooltip = entry.book;
                    }
                }
            }
        } else {
            // Only the first wrapped line of the detail text fits here
            for (FormattedCharSequence line : f_96547_.m_92923_(t("spell_detail"), W - 34)) {
                graphics.m_280649_(f_96547_, line, 14, 99, 0xFF607385, false);
                break;
            }
        }
        for (int index = page * ROWS; index < Math.min(entries.size(), (page + 1) * ROWS); index++) {
            Entry entry = entries.get(index);
            int yy = 143 + (index % ROWS) * 22;
            // Alternate rows use two shades of the same tint.
            graphics.m_280509_(12, yy, W - 12, yy + 21, index % 2 == 0 ? 0x187995A8 : 0x087995A8);
            icon(graphics, entry, 16, yy + 1);
            line(graphics, entry.name, 42, yy + 6, 320,
                    spells && !enabled(entry.id) ? 0xFF607385 : 0xFF2F4863);
            // The row hover area stops at x=368, before the row button at 372, so hovering the
            // button shows no book tooltip.
            if (scaledMouseX >= 12 && scaledMouseX < 368
                    && scaledMouseY >= yy && scaledMouseY < yy + 22) {
                tooltip = entry.book;
            }
        }
        if (entries.isEmpty()) {
            line(graphics, t("empty"), 16, 152, W - 40, 0xFF607385);
        }
        // Page count is rounded up and is at least 1. For example, 15 entries give (15+6)/7 = 3.
        graphics.m_280653_(f_96547_, Component.m_237113_((page + 1) + " / "
                + Math.max(1, (entries.size() + ROWS - 1) / ROWS)), 88, 319, 0xFF2F4863);
        String message = snapshot.data().m_128461_("Message");
        if (pending || !message.isEmpty()) {
            // While pending, the pending text replaces the server message. Otherwise a non-empty
            // "Message" is used as a translation key.
            line(graphics, t(pending ? "pending" : message), 14, 337, W - 30, 0xFF607385);
        }
        super.m_88315_(graphics, scaledMouseX, scaledMouseY, partial);
        graphics.m_280168_().m_85849_();
        if (!tooltip.m_41619_()) {
            graphics.m_280153_(f_96547_, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Mouse events are converted into popup space, the same mapping render uses for widgets.
        return super.m_6375_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button,
                dx / scale, dy / scale);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling outside the scaled popup is not consumed.
        if (mouseX < left || mouseX >= left + W * scale
                || mouseY < top || mouseY >= top + H * scale) {
            return false;
        }
        // Scrolling down moves to the next page and up to the previous one, clamped like init.
        page = Math.max(0, Math.min(Math.max(0, (entries.size() - 1) / ROWS),
                page + (delta < 0 ? 1 : -1)));
        m_232761_();
        return true;
    }

    @Override
    public void m_7379_() {
        // Tells the server the screen closed (action 0, slot 0, empty id) before the screen goes
        // away.
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new DiscipleTrainingActionPacket(
                snapshot.nonce(), snapshot.revision(), 0, 0, ""));
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while the screen is open.
        return false;
    }
}
