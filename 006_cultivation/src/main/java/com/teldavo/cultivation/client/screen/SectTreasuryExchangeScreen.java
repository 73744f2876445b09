/*
 * Client popup for a sect's treasury exchange: a paged list of items with price, stock and an
 * allow or deny switch, the sect's flags with their radius, the exchange bonus and the last
 * receipt. The static request and receive pair accept only the reply that matches the pending id;
 * that reply replaces the screen and carries over the chosen flag and, on the same page, the
 * chosen item. Every action goes through send, which packs the chosen item id, the chosen flag's
 * position and radius, a value and the page. View requests leave the buttons enabled, while
 * changes lock them for up to 80 ticks.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectTreasuryExchangePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class SectTreasuryExchangeScreen extends StyledPopupScreen {
    /**
     * Private copy of the server's reply; every list, flag and receipt drawn below is read from
     * it.
     */
    private final CompoundTag data;
    /**
     * Index into the current page's Items list, kept by receive only when the new reply is for the
     * same page.
     */
    private int selected;
    /**
     * Index into Flags; receive keeps it across every reply, and init clamps it to the list's last
     * index.
     */
    private int flag;
    /**
     * Ticks left before the buttons re-enable; only changes set it, because view requests leave it
     * at zero.
     */
    private int waiting;
    private int age;
    private float scale;
    private float left;
    private float top;

    public SectTreasuryExchangeScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
    }

    /**
     * Id of the only request whose reply receive accepts; it is static so the check still works
     * after a reply has replaced the screen, and it is cleared on success or close.
     */
    private static UUID pending;
    private static Screen origin;

    /**
     * Records the screen to return to and asks the server for a view of the first page.
     */
    public static void request(String id, String key) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectTreasuryExchangePacket(
                pending, id, key, "view", "", 0L, 0, 0, 0L, 0));
    }

    public static void receive(UUID id, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Ignores the reply unless it matches the latest request, a player and level exist, and
        // the user is still on this screen or on the one it was opened from.
        if (!id.equals(pending) || minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91080_ instanceof SectTreasuryExchangeScreen || minecraft.f_91080_ == origin)) {
            return;
        }
        SectTreasuryExchangeScreen screen = new SectTreasuryExchangeScreen(data);
        if (minecraft.f_91080_ instanceof SectTreasuryExchangeScreen old) {
            if (old.data.m_128451_("Page") == data.m_128451_("Page")) {
                screen.selected = old.selected;
            }
            // The flag choice is kept even when the page changes, unlike the item choice.
            screen.flag = old.flag;
        }
        pending = null;
        minecraft.m_91152_(screen);
    }

    private ListTag items() {
        // Tag type 10 selects compound entries; a missing list reads as empty.
        return data.m_128437_("Items", 10);
    }

    private ListTag flags() {
        return data.m_128437_("Flags", 10);
    }

    private CompoundTag item() {
        // With no items this returns an empty tag, so the item id that send reads from it is
        // empty.
        return items().isEmpty() ? new CompoundTag() : items().m_128728_(selected);
    }

    private CompoundTag flag() {
        // With no flags this returns an empty tag, so send reads 0 for Pos and Radius.
        return flags().isEmpty() ? new CompoundTag() : flags().m_128728_(flag);
    }

    private static ItemStack stack(String id) {
        // Turns a registry id string into a one-item stack for icons and names; a malformed id or
        // no matching item gives the empty stack.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Item item = location == null ? null : ForgeRegistries.ITEMS.getValue(location);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    private void button(int x, int y, int width, int height,
            Component label, Runnable action, boolean enabled, boolean active) {
        PopupButton button = m_142416_(new PopupButton(x, y, width, height, label, ignored -> action.run(), active));
        // A button is clickable only when its own condition holds and no change reply is awaited.
        button.f_93623_ = enabled && waiting == 0;
    }

    private void send(String verb, int value, int page) {
        // Viewing and paging never lock the buttons; allow, deny and radius changes lock them for
        // up to 80 ticks, or less if receive builds a new screen first.
        waiting = verb.equals("view") ? 0 : 80;
        pending = UUID.randomUUID();
        // Sends the current item and flag selections and the data's Revision with every verb.
        ModNetwork.CHANNEL.sendToServer(new SectTreasuryExchangePacket(
                pending, data.m_128461_("Id"), data.m_128461_("Key"), verb,
                item().m_128461_("Item"), flag().m_128454_("Pos"), value,
                flag().m_128451_("Radius"), data.m_128454_("Revision"), page));
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Shrinks the 620 by 400 panel to fit with a 4-pixel margin on each side but never
        // enlarges it; left and top centre it.
        scale = Math.min(1.0f, Math.min((f_96543_ - 8.0f) / 620.0f, (f_96544_ - 8.0f) / 400.0f));
        left = (f_96543_ - 620.0f * scale) / 2.0f;
        top = (f_96544_ - 400.0f * scale) / 2.0f;
        addClose(0, 0, 620);
        selected = Math.min(selected, Math.max(0, items().size() - 1));
        // Clamps the carried-over flag index to the new Flags list, or to 0 if the list is empty.
        flag = Math.min(flag, Math.max(0, flags().size() - 1));
        for (int index = 0; index < items().size(); index++) {
            int current = index;
            button(14, 60 + index * 32, 292, 29, Component.m_237119_(),
                    () -> {
                        selected = current;
                        m_232761_();
                    }, true, index == selected);
        }

        button(14, 258, 86, 22, tr("previous"), () -> send("view", 0, data.m_128451_("Page") - 1),
                data.m_128451_("Page") > 0, false);
        button(108, 258, 86, 22, tr("next"),
                () -> send("view", 0, data.m_128451_("Page") + 1),
                data.m_128451_("Page") + 1 < data.m_128451_("Pages"), false);
        // Changes need both Manage and Valid.
        boolean manage = data.m_128471_("Manage") && data.m_128471_("Valid");
        // The label, the verb and the highlighted state all follow the selected item's Allowed
        // flag, so this one button switches it both ways.
        button(14, 294, 292, 24, tr(item().m_128471_("Allowed") ? "disable" : "enable"),
                () -> send(item().m_128471_("Allowed") ? "deny" : "allow", 0, data.m_128451_("Page")),
                manage && !items().isEmpty(), item().m_128471_("Allowed"));

        // Cycles through the flags locally without asking the server; it is enabled only with two
        // or more flags, so the modulo never sees zero.
        button(320, 114, 286, 22, tr("next_flag"), () -> {
            flag = (flag + 1) % flags().size();
            m_232761_();
        }, flags().size() > 1, false);
        // Radius steps stay within 1 to 255: −1 needs more than 1, +1 and +8 need less than 255,
        // and +8 is capped, so 250 + 8 sends 255.
        button(320, 143, 88, 24, Component.m_237113_("−1"),
                () -> send("radius", flag().m_128451_("Radius") - 1, data.m_128451_("Page")),
                manage && !flags().isEmpty() && flag().m_128451_("Radius") > 1, false);
        button(414, 143, 88, 24, Component.m_237113_("+1"),
                () -> send("radius", flag().m_128451_("Radius") + 1, data.m_128451_("Page")),
                manage && !flags().isEmpty() && flag().m_128451_("Radius") < 255, false);
        button(508, 143, 98, 24, Component.m_237113_("+8"),
                () -> send("radius", Math.min(255, flag().m_128451_("Radius") + 8), data.m_128451_("Page")),
                manage && !flags().isEmpty() && flag().m_128451_("Radius") < 255, false);
        button(14, 366, 292, 22, tr("refresh"), () -> send("view", 0, data.m_128451_("Page")),
                data.m_128471_("Member"), false);
        button(320, 366, 286, 22, tr("back"), this::m_7379_, true, false);
    }

    private void text(GuiGraphics graphics, Component component,
            int x, int y, int width, float requested, int color) {
        float applied = Math.min(requested, (float) width / Math.max(1, f_96547_.m_92852_(component)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        graphics.m_280168_().m_85841_(applied, applied, 1.0f);
        graphics.m_280614_(f_96547_, component, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void text(GuiGraphics graphics, Component component,
            int x, int y, int width, float scale) {
        text(graphics, component, x, y, width, scale, 0xFF2F4863);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        // Mouse position in panel units for the widgets; the tooltips below use the raw position.
        int logicalX = (int) ((mouseX - left) / scale);
        int logicalY = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0f);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        popup(graphics, 0, 0, 620, 400);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("list"), 14, 32, 292);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("storage"), 320, 32, 286);
        super.m_88315_(graphics, logicalX, logicalY, partial);

        for (int index = 0; index < items().size(); index++) {
            CompoundTag entry = items().m_128728_(index);
            ItemStack item = stack(entry.m_128461_("Item"));
            int y = 64 + index * 32;
            // The selected row loses its highlight color while a change is awaited.
            int color = index == selected && waiting == 0 ? 0xFFF2F5FF : 0xFF2F4863;
            // The item icon sits at the left of the row, and the text starts at 41 so it clears
            // the icon.
            graphics.m_280480_(item, 20, y + 2);
            text(graphics, item.m_41786_(), 41, y, 257, 0.84f, color);
            text(graphics, tr("row", entry.m_128451_("Price"), entry.m_128451_("Stock"),
                            tr(entry.m_128471_("Allowed") ? "allowed" : "blocked")),
                    41, y + 14, 257, 0.67f, color);
        }
        text(graphics, tr("page", data.m_128451_("Page") + 1, data.m_128451_("Pages")), 208, 265, 98, 0.70f);

        if (flags().isEmpty()) {
            text(graphics, tr("no_array"), 320, 65, 286, 0.80f);
        } else {
            // Pos holds a packed block position, which is unpacked here to show x, y and z.
            BlockPos position = BlockPos.m_122022_(flag().m_128454_("Pos"));
            text(graphics, tr("flag", flag + 1, flags().size()), 320, 61, 286, 0.90f);
            text(graphics, tr("position", position.m_123341_(), position.m_123342_(), position.m_123343_()),
                    320, 78, 286, 0.80f);
            text(graphics, tr("radius", flag().m_128451_("Radius")), 320, 95, 286, 0.80f);
        }
        text(graphics, tr("range_hint"), 320, 180, 286, 0.70f);
        text(graphics, tr("bonus", data.m_128451_("Chance")), 320, 205, 286, 0.80f);
        text(graphics, tr("facility", Component.m_237115_("sect_facilities.status."
                + (data.m_128461_("Facility").isEmpty() ? "missing" : data.m_128461_("Facility")))),
                320, 224, 286, 0.75f);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("receipt"), 320, 245, 286);
        CompoundTag receipt = data.m_128469_("Receipt");
        // An empty Receipt tag means no exchange has been recorded, so only the placeholder line
        // is shown.
        if (receipt.m_128456_()) {
            text(graphics, tr("no_receipt"), 320, 273, 286, 0.80f);
        } else {
            ItemStack item = stack(receipt.m_128461_("Item"));
            // LastDay is shown counting from one, so a stored 0 reads as 1.
            text(graphics, tr("last_item", receipt.m_128454_("LastDay") + 1L, item.m_41786_()),
                    320, 273, 286, 0.80f);
            text(graphics, tr("last_cost", receipt.m_128451_("Price"),
                    tr(receipt.m_128471_("Saved") ? "saved_item" : "bought")), 320, 292, 286, 0.75f);
        }
        text(graphics, tr(data.m_128461_("Result").isEmpty() ? "hint" : data.m_128461_("Result")),
                14, 333, 592, 0.75f);
        text(graphics, tr("limits"), 14, 349, 592, 0.70f);
        // Pops the panel transform before the tooltips, which are drawn at real screen
        // coordinates.
        graphics.m_280168_().m_85849_();

        if (logicalX >= 14 && logicalX <= 306 && logicalY >= 60 && logicalY < 252) {
            // Finds the hovered row from panel y: rows are 32 tall starting at 60, so y 130 gives
            // (130 − 60) / 32 = 2; the range ends at 252, the bottom of a sixth row, and the index
            // is checked against the list size.
            int index = (logicalY - 60) / 32;
            if (index < items().size()) {
                graphics.m_280153_(Minecraft.m_91087_().f_91062_,
                        stack(items().m_128728_(index).m_128461_("Item")), mouseX, mouseY);
            }
        }
        // The bonus tooltip covers the range hint, bonus and facility lines between 173 and 240.
        if (logicalX >= 320 && logicalY >= 173 && logicalY <= 240) {
            graphics.m_280245_(Minecraft.m_91087_().f_91062_,
                    Minecraft.m_91087_().f_91062_.m_92923_(tr("bonus_hint"), 310), mouseX, mouseY);
        }
        // The limits tooltip covers both the result line and the limits line.
        if (logicalX >= 14 && logicalY >= 327 && logicalY <= 360) {
            graphics.m_280245_(Minecraft.m_91087_().f_91062_,
                    Minecraft.m_91087_().f_91062_.m_92923_(tr("limits"), 310), mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        // Counts the lockout down and rebuilds once when it ends so the buttons become clickable
        // again.
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
        // Auto-refresh every 100 ticks while idle; a view request here sets no lockout.
        if (++age >= 100 && waiting == 0) {
            age = 0;
            send("view", 0, data.m_128451_("Page"));
        }
    }

    @Override
    public void m_7379_() {
        // Clearing pending makes any reply still in flight be ignored, then the screen recorded by
        // request is restored.
        pending = null;
        Screen parent = origin;
        origin = null;
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Widgets live in panel units, so pointer positions go through the inverse of the render
        // transform, and drag deltas are divided by the scale as well.
        return super.m_6375_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return super.m_7979_((x - left) / scale, (y - top) / scale,
                button, dx / scale, dy / scale);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component tr(String path, Object... args) {
        // Every text key, including Result values used as paths, is looked up under sect_treasury.
        return Component.m_237110_("sect_treasury." + path, args);
    }
}
