/*
 * Shows a sect workshop's recipe catalogue and order state as a scaled popup, built entirely from
 * an NBT snapshot sent by the server. request() remembers the screen it was opened from, then
 * sends a "view" packet tagged with a fresh UUID. receive() replaces the screen only for the
 * newest UUID, so late replies are dropped. Buttons go through send(), which issues a new UUID and
 * locks every button for 80 ticks; tick() counts that down and rebuilds to unlock them. Drawing
 * and widgets use a fixed 620x400 layout, and render and the mouse handlers map screen coordinates
 * into that space.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectWorkshopOrderPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class SectWorkshopOrderScreen extends StyledPopupScreen {
    private final CompoundTag data;
    private int selected = -1;
    private int waiting;
    private float scale;
    private float left;
    private float top;
    /**
     * Static so the reply handler can match it without an instance; only the most recently issued
     * request id is accepted.
     */
    private static UUID pending;
    /**
     * Screen to return to on close, shared by every page of the popup that request() opened.
     */
    private static Screen origin;

    public SectWorkshopOrderScreen(CompoundTag data) {
        // The Kind tag switches every label set between refining and ordinary workshop wording.
        super(tr(data.getString("Kind").equals("refining") ? "refining_title" : "title"));
        this.data = data.copy();
    }

    public static void request(String facility, String key) {
        origin = Minecraft.getInstance().screen;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectWorkshopOrderPacket(pending, facility, key, 0L, "view", "", 0));
    }

    public static void receive(UUID request, CompoundTag data) {
        Minecraft client = Minecraft.getInstance();
        // Rejects stale or foreign replies, and replies that arrive after the player has moved to
        // an unrelated screen.
        if (!request.equals(pending) || client.player == null || client.level == null ||
                !(client.screen instanceof SectWorkshopOrderScreen || client.screen == origin)) return;
        SectWorkshopOrderScreen next = new SectWorkshopOrderScreen(data);
        // Selection is an index into the page's recipe list, so it is kept only when the reply
        // shows the same page.
        if (client.screen instanceof SectWorkshopOrderScreen old && old.data.getInt("Page") == data.getInt("Page")) {
            next.selected = old.selected;
        }
        // Clearing the id makes a duplicate reply to the same request fail the check above.
        pending = null;
        client.setScreen(next);
    }

    private ListTag recipes() { return data.getList("Recipes", Tag.TAG_COMPOUND); }

    private CompoundTag selected() {
        // Falls back to the facility's Current recipe when nothing valid is selected, so details
        // and the repeat button still have a subject.
        return selected >= 0 && selected < recipes().size() ? recipes().getCompound(selected) : data.getCompound("Current");
    }

    /**
     * Name holds a JSON text component; unparsable or null text shows the "none" label instead of
     * failing the render.
     */
    private static Component name(CompoundTag tag) {
        try {
            Component parsed = Component.Serializer.fromJson(tag.getString("Name"));
            if (parsed != null) return parsed;
        } catch (Exception ignored) { }
        return tr("none");
    }

    private void button(int bx, int by, int w, Component label, Runnable action, boolean enabled, boolean active) {
        PopupButton button = addRenderableWidget(new PopupButton(bx, by, w, 22, label, b -> action.run(), active));
        // Any button is disabled while a sent request is still waiting for its reply.
        button.active = enabled && waiting == 0;
    }

    private void send(String op, int page) {
        // Also replaces pending, so a reply to an earlier click is ignored once a newer one is
        // sent.
        waiting = 80;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectWorkshopOrderPacket(pending, data.getString("Id"), data.getString("Key"),
                data.getLong("Revision"), op, selected().getString("Id"), page));
        // Rebuilding at once applies the waiting lock to the buttons already on screen.
        rebuildWidgets();
    }

    @Override protected void init() {
        super.init();
        // Fits the popup inside the window with 4 px to spare on each side, never enlarging; a
        // 500x300 window gives min(492/620, 292/400) = 0.73.
        scale = Math.min(1F, Math.min((width - 8F) / 620F, (height - 8F) / 400F));
        // Centres the scaled popup; with the example above, left = (500 - 452.6) / 2 ≈ 23.7 and
        // top = 4.
        left = (width - 620F * scale) / 2F;
        top = (height - 400F * scale) / 2F;
        addClose(0, 0, 620);
        // A reply can carry fewer recipes than before, so an out-of-range selection is dropped.
        if (selected >= recipes().size()) selected = -1;
        for (int i = 0; i < recipes().size(); i++) {
            int index = i;
            int bx = 14;
            int by = 63 + i * 35;
            // Rows sit 35 px apart; render draws each row's icon and text at the matching offset,
            // 4 px lower.
            PopupButton button = addRenderableWidget(new PopupButton(bx, by, 292, 31, Component.empty(), b -> { selected = index; rebuildWidgets(); }, selected == index));
            button.active = waiting == 0;
        }
        // Previous and next stay within pages 0 to Pages - 1.
        button(14, 279, 92, tr("previous"), () -> send("view", data.getInt("Page") - 1), data.getInt("Page") > 0, false);
        button(112, 279, 92, tr("next"), () -> send("view", data.getInt("Page") + 1), data.getInt("Page") + 1 < data.getInt("Pages"), false);
        // Mode changes need both management rights and a valid facility; repeat also needs a
        // recipe from selected().
        boolean manager = data.getBoolean("Manage") && data.getBoolean("Valid");
        // The last argument highlights whichever button matches the current Mode.
        button(14, 312, 188, tr("repeat"), () -> send("repeat", data.getInt("Page")), manager && !selected().isEmpty(), data.getString("Mode").equals("repeat"));
        button(216, 312, 188, tr("auto"), () -> send("auto", data.getInt("Page")), manager, data.getString("Mode").equals("auto"));
        button(418, 312, 188, tr("paused"), () -> send("paused", data.getInt("Page")), manager, data.getString("Mode").equals("paused"));
        button(14, 366, 292, tr("refresh"), () -> send("view", data.getInt("Page")), data.getBoolean("Member"), false);
        button(320, 366, 286, tr("back"), this::onClose, true, false);
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int width, float maxScale, int color) {
        // Text shrinks to fit its width but never grows past maxScale; a 400 px label in 254 px at
        // .82 draws at 0.635. Max(1, ...) avoids dividing by zero for empty text.
        float fit = Math.min(maxScale, (float) width / Math.max(1, font.width(value)));
        graphics.pose().pushPose(); graphics.pose().translate(x, y, 0); graphics.pose().scale(fit, fit, 1);
        graphics.drawString(font, value, 0, 0, color, false); graphics.pose().popPose();
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int width, float maxScale) {
        text(graphics, value, x, y, width, maxScale, 0xFF2F4863);
    }

    @Override public void render(GuiGraphics graphics, int rawX, int rawY, float delta) {
        renderBackground(graphics);
        // Converts the raw mouse position into popup space so the widgets, placed in that space,
        // hover correctly.
        int mx = (int) ((rawX - left) / scale), my = (int) ((rawY - top) / scale);
        graphics.pose().pushPose(); graphics.pose().translate(left, top, 0); graphics.pose().scale(scale, scale, 1);
        popup(graphics, 0, 0, 620, 400);
        UnifiedPopupStyle.section(graphics, font, tr(data.getString("Kind").equals("refining") ? "refining_catalogue" : "catalogue"), 14, 32, 292);
        UnifiedPopupStyle.section(graphics, font, tr("details"), 320, 32, 286);
        super.render(graphics, mx, my, delta);
        for (int i = 0; i < recipes().size(); i++) {
            CompoundTag entry = recipes().getCompound(i);
            int ry = 67 + i * 35;
            graphics.renderItem(ItemStack.of(entry.getCompound("Icon")), 20, ry + 2);
            int color = i == selected ? 0xFFF2F5FF : 0xFF2F4863;
            text(graphics, name(entry), 42, ry + 1, 254, .82F, color);
            text(graphics, tr(data.getString("Kind").equals("refining") ? "refining_qi" : "qi", entry.getInt("Qi")), 42, ry + 13, 254, .66F, color);
        }
        text(graphics, tr("page", data.getInt("Page") + 1, data.getInt("Pages")), 216, 286, 90, .70F);

        CompoundTag current = selected();
        text(graphics, name(current), 320, 65, 286, .95F);
        text(graphics, tr(data.getString("Kind").equals("refining") ? "refining_ingredients" : "ingredients"), 320, 86, 286, .80F);
        ListTag needs = current.getList("Needs", Tag.TAG_COMPOUND);
        // At most six ingredient rows, 19 px apart from y = 102.
        for (int i = 0; i < Math.min(6, needs.size()); i++) {
            CompoundTag need = needs.getCompound(i);
            ItemStack stack = ItemStack.of(need.getCompound("Icon"));
            int ry = 102 + i * 19;
            graphics.renderItem(stack, 320, ry);
            // Blood age is appended only when it is positive.
            Component age = need.getInt("BloodAge") > 0 ? tr("blood_age", need.getInt("BloodAge")) : Component.empty();
            text(graphics, tr("ingredient", stack.getHoverName(), need.getInt("Count"),
                    need.getBoolean("Alternatives") ? tr("alternative") : Component.empty(), age), 342, ry + 5, 264, .72F);
        }
        // An empty Mode is shown as paused.
        text(graphics, tr("current", tr(data.getString("Mode").isEmpty() ? "paused" : data.getString("Mode")), name(data.getCompound("Current"))), 320, 223, 286, .75F);
        text(graphics, Component.translatable("sect_facilities.status." + (data.getString("Status").isEmpty() ? "missing" : data.getString("Status"))), 320, 238, 286, .75F);
        ListTag batches = data.getList("Batches", Tag.TAG_COMPOUND);
        // With no batch queued, the worker's phase is shown if the server sent one.
        if (batches.isEmpty()) {
            text(graphics, tr("no_batch"), 320, 255, 286, .72F);
            String phase = data.getString("WorkerPhase");
            if (!phase.isEmpty()) text(graphics, Component.translatable("sect_labor.phase." + phase), 320, 270, 286, .72F);
        } else {
            CompoundTag batch = batches.getCompound(0);
            text(graphics, tr("batch", name(batch), batch.getInt("Ticks"), batch.getInt("Total")), 320, 255, 286, .72F);
            // Shows the first batch's skill with 100 + 20 per level (skill 3 gives 160) and the
            // number of queued batches.
            text(graphics, tr(data.getString("Kind").equals("refining") ? "refining_skill" : "skill", batch.getInt("Skill"), 100 + 20 * batch.getInt("Skill"), batches.size()), 320, 270, 286, .72F);
        }
        if (!batches.isEmpty()) {
            CompoundTag batch = batches.getCompound(0);
            // Crafting takes precedence over Complete.
            Component state = batch.getBoolean("Crafting") ? tr("batch_crafting") : batch.getBoolean("Complete") ? tr("batch_finished") : tr("batch_preparing");
            text(graphics, state, 320, 285, 286, .72F);
        }
        // RecipeMissing overrides everything; otherwise a non-empty Result is itself used as the
        // translation key suffix.
        Component result = tr(data.getBoolean("RecipeMissing") ? "recipe_missing" : data.getString("Result").isEmpty() ? "hint" : data.getString("Result"));
        text(graphics, result, 14, 341, 592, .72F);
        graphics.pose().popPose();
        // Tooltips are drawn after the pose is popped, at raw coordinates, so they appear
        // unscaled.
        if (mx >= 14 && mx < 606 && my >= 337 && my < 359) graphics.renderTooltip(minecraft.font, minecraft.font.split(tr("hint"), 280), rawX, rawY);
        if (mx >= 320 && mx < 606 && my >= 102 && my < 216) {
            // The 114 px area holds exactly six 19 px rows; my = 140 gives row (140 - 102) / 19 =
            // 2.
            int row = (my - 102) / 19;
            if (row < needs.size()) graphics.renderTooltip(minecraft.font, ItemStack.of(needs.getCompound(row).getCompound("Icon")), rawX, rawY);
        }
    }

    /**
     * Unlocks the buttons once the 80-tick wait runs out without a reply.
     */
    @Override public void tick() { if (waiting > 0 && --waiting == 0) rebuildWidgets(); }
    /**
     * Clears both statics so a reply still in flight cannot reopen the popup after closing.
     */
    @Override public void onClose() { pending = null; Screen to = origin; origin = null; Minecraft.getInstance().setScreen(to); }
    // Mouse input is mapped into the unscaled popup coordinate space.
    @Override public boolean mouseClicked(double x, double y, int b) { return super.mouseClicked((x - left) / scale, (y - top) / scale, b); }
    @Override public boolean mouseReleased(double x, double y, int b) { return super.mouseReleased((x - left) / scale, (y - top) / scale, b); }
    /**
     * Drag deltas are scaled as well, so movement matches the unscaled layout.
     */
    @Override public boolean mouseDragged(double x, double y, int b, double dx, double dy) { return super.mouseDragged((x - left) / scale, (y - top) / scale, b, dx / scale, dy / scale); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Every label key lives under the sect_orders prefix.
     */
    private static Component tr(String key, Object... args) { return Component.translatable("sect_orders." + key, args); }
}
