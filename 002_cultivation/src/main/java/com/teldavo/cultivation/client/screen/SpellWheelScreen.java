/*
 * Shows a hold-to-select radial wheel of eight slots around the screen centre, listing either one
 * of five spell pages or the escape techniques in the player's escape wheel layout. Each render
 * reads the player's cultivation data, rebuilds the eight displayed entries, finds the hovered
 * slot from the mouse offset, and then draws the centre orb, pointer, slots, page tabs and labels.
 * On release, commitSelectionOnRelease applies the hovered slot to local data and sends it to the
 * server. In spell mode, a page-tab click or the keys 1–5 (main row or keypad) switch page, but
 * only while the wheel key is still physically held.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.client.ClientKeybindings;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.SpellWheelLayout;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.network.EquipEscapeTechniquePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import com.teldavo.cultivation.network.SelectSpellWheelPagePacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public class SpellWheelScreen extends HoldWheelScreen {

    /**
     * A null mode passed to the constructor is normalised to SPELL, so every mode check elsewhere
     * only needs to handle these two values.
     */
    public enum Mode {
        SPELL,
        ESCAPE_TECHNIQUE
    }

    private static final ResourceLocation SPELL_CENTER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/gui/spell_wheel_center.png"
    );

    private static final ResourceLocation ESCAPE_CENTER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/gui/escape_wheel_center.png"
    );

    private static final int SLOT_SIZE = 18;
    private static final int ICON_SIZE = 14;
    /**
     * CELL_SPACING is the preferred distance for each layout unit between the wheel centre and a
     * slot centre. m_7856_ clamps it between MIN_CELL_SPACING and this value.
     */
    private static final int CELL_SPACING = 32;
    private static final int MIN_CELL_SPACING = 22;

    private static final int CENTER_MEDALLION_SIZE = 24;
    private static final int CENTER_MEDALLION_TEXTURE_SIZE = 32;

    /**
     * The dead-zone radius is in GUI pixels and is passed unchanged to
     * SpellWheelLayout.closestSlot with the mouse offset from the wheel centre.
     */
    private static final double DEAD_ZONE = 12.0;

    private static final int NAME_GAP = 7;

    private static final int PAGE_TAB_WIDTH = 12;
    private static final int PAGE_TAB_HEIGHT = 10;
    private static final int PAGE_TAB_GAP = 1;
    private static final int PAGE_TAB_WHEEL_GAP = 6;

    private final Mode mode;

    /**
     * slotCenters holds the pixel centre of each of the eight slots and is recomputed whenever the
     * layout is rebuilt. displayedEntries is refilled on every render and every mouse refresh, so
     * it always reflects current player data.
     */
    private final int[][] slotCenters = new int[8][2];
    private final UnifiedSpellLoadout.Entry[] displayedEntries =
            new UnifiedSpellLoadout.Entry[8];
    /**
     * A value of -1 means nothing is hovered. Commit and name rendering both ignore any value
     * outside 0–7.
     */
    private int hoveredSlot = -1;

    private int wheelCenterX;
    private int wheelCenterY;
    private int cellSpacing = CELL_SPACING;
    private int displayedPage = 0;
    /**
     * pageInitialized makes the stored page be read from player data only once. This stops a later
     * re-layout or render from overwriting a page the user picked on this screen.
     */
    private boolean pageInitialized;

    public SpellWheelScreen() {
        this(Mode.SPELL);
    }

    public SpellWheelScreen(Mode mode) {
        // normalizeMode is repeated here because the super call must come first, before the
        // normalised mode can be stored in the field.
        super(Component.m_237115_(titleKey(normalizeMode(mode))), wheelKeyFor(normalizeMode(mode)));
        this.mode = normalizeMode(mode);
    }

    private static Mode normalizeMode(Mode mode) {
        return mode == null ? Mode.SPELL : mode;
    }

    private static KeyMapping wheelKeyFor(Mode mode) {
        return mode == Mode.ESCAPE_TECHNIQUE
                ? ClientKeybindings.OPEN_ESCAPE_TECHNIQUE_WHEEL
                : ClientKeybindings.OPEN_SPELL_WHEEL;
    }

    private static String titleKey(Mode mode) {
        return mode == Mode.ESCAPE_TECHNIQUE
                ? "screen.teldavo_cultivation.escape_wheel.title"
                : "screen.teldavo_cultivation.spell_wheel.title";
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the wheel at half of f_96543_ and f_96544_. Cell spacing must then fit both
        // ways. For example, 320 by 240 gives limits of (320-18-12)/2=145 and (240-18-48)/2=87, so
        // spacing stays at 32. A height of 80 gives (80-18-48)/2=7, which is raised to the floor
        // of 22.
        wheelCenterX = f_96543_ / 2;
        wheelCenterY = f_96544_ / 2;
        int horizontalLimit = Math.max(MIN_CELL_SPACING,
                (f_96543_ - SLOT_SIZE - PAGE_TAB_WIDTH) / 2);
        int verticalLimit = Math.max(MIN_CELL_SPACING,
                (f_96544_ - SLOT_SIZE - 48) / 2);
        cellSpacing = Math.max(MIN_CELL_SPACING, Math.min(CELL_SPACING,
                Math.min(horizontalLimit, verticalLimit)));

        for (int i = 0; i < 8; i++) {
            slotCenters[i][0] = wheelCenterX + SpellWheelLayout.offsetX(i) * cellSpacing;
            slotCenters[i][1] = wheelCenterY + SpellWheelLayout.offsetY(i) * cellSpacing;
        }

        // If the capability is not present yet, pageInitialized stays false, and the render method
        // tries again on a later frame.
        if (mode == Mode.SPELL && !pageInitialized) {
            var player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                CultivationCapability.get(player).ifPresent(data -> {
                    displayedPage = data.getSpellWheelPage();
                    pageInitialized = true;
                });
            }
        }
    }

    private KeyMapping wheelKey() {
        return holdKey();
    }

    @Override
    protected void commitSelectionOnRelease() {
        // Nothing is committed when the cursor sits in the dead zone or over the page tabs,
        // because hoveredSlot is -1 there.
        if (hoveredSlot < 0 || hoveredSlot >= 8) {
            return;
        }
        if (mode == Mode.ESCAPE_TECHNIQUE) {
            commitEscapeTechnique();
        } else {
            commitSpellSlot();
        }
    }

    /**
     * Primes the local keybinding state with the same page and slot before the server packet, so
     * the client can act on the choice without waiting for a reply.
     */
    private void commitSpellSlot() {
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            ClientKeybindings.primeSpellWheelSelection(player, displayedPage, hoveredSlot);
        }
        ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(displayedPage, hoveredSlot));
    }

    private void commitEscapeTechnique() {
        UnifiedSpellLoadout.Entry entry = displayedEntries[hoveredSlot];
        Spell spell = entry == null ? null : entry.ordinary();
        // Only an ordinary spell that is an escape technique can be equipped. Empty and custom
        // entries make release do nothing.
        if (spell == null || !spell.isEscapeTechnique()) {
            return;
        }
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // The equipped id is set locally first so that the wheel and any casting client-side see
        // it at once. The packet then tells the server.
        CultivationCapability.get(player).ifPresent(data ->
                data.setEquippedEscapeTechniqueId(spell.id()));
        ModNetwork.CHANNEL.sendToServer(new EquipEscapeTechniquePacket(spell.id()));
    }

    @Override
    public void m_280273_(@NotNull GuiGraphics graphics) {
        // Covers the whole screen with black at alpha 0x50, dimming the world behind the wheel.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x50000000);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a player or cultivation data, only the dimmed background is drawn, and the super
        // render is skipped as well.
        if (player == null) return;

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;

        if (mode == Mode.SPELL && !pageInitialized) {
            displayedPage = data.getSpellWheelPage();
            pageInitialized = true;
        }

        // Entries are rebuilt before hover and drawing so that slot contents follow data changes
        // within the same frame.
        populateDisplayedEntries(data);

        updateHoveredSlot(mouseX, mouseY);

        drawCenterOrb(graphics);

        if (hoveredSlot >= 0) {
            drawPointerLine(graphics, wheelCenterX, wheelCenterY,
                    slotCenters[hoveredSlot][0], slotCenters[hoveredSlot][1]);
        }

        for (int slot = 0; slot < 8; slot++) {
            // Blending is re-enabled before every slot because the slot drawing in between may
            // change render state. It is switched off once after the loop.
            RenderSystem.enableBlend();
            int x = slotCenters[slot][0] - SLOT_SIZE / 2;
            int y = slotCenters[slot][1] - SLOT_SIZE / 2;
            UnifiedSpellLoadout.Entry entry = displayedEntries[slot];
            // In escape mode, a slot counts as selected when its ordinary entry's id equals the
            // equipped escape technique id. In spell mode, the slot index is compared with the
            // selected spell slot.
            boolean selected = mode == Mode.ESCAPE_TECHNIQUE
                    ? entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY
                    && entry.id().equals(data.getEquippedEscapeTechniqueId())
                    : slot == data.getSelectedSpellSlot();
            drawSlot(graphics, x, y, entry, data, slot == hoveredSlot, selected, partialTick);
        }
        RenderSystem.disableBlend();

        renderPageTabs(graphics, mouseX, mouseY);
        renderPageTitle(graphics);

        renderHoveredName(graphics, data);

        // The hint text is formatted with the display names of the wheel key and the cast key for
        // the current mode.
        Component hint = Component.m_237110_(hintKey(), wheelKey().m_90863_(), castKey().m_90863_());
        graphics.m_280653_(this.f_96547_, hint, wheelCenterX, f_96544_ - 11, 0xFFC0C0C0);

        // The super render runs last, so anything it draws appears above the wheel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void populateDisplayedEntries(@NotNull CultivationData data) {
        for (int i = 0; i < displayedEntries.length; i++) {
            // Every slot is reset to empty first, so a slot that fails to resolve never shows a
            // stale entry.
            displayedEntries[i] = UnifiedSpellLoadout.Entry.empty();
        }
        if (mode == Mode.SPELL) {
            for (int slot = 0; slot < displayedEntries.length; slot++) {
                displayedEntries[slot] = UnifiedSpellLoadout.resolve(data, displayedPage, slot);
            }
            return;
        }
        String[] layout = data.getEscapeWheelLayout();
        // In escape mode, a layout shorter than eight leaves the remaining slots empty, and
        // entries past eight are ignored. An id is shown only if it resolves to an escape
        // technique the player owns.
        for (int slot = 0; slot < displayedEntries.length && slot < layout.length; slot++) {
            Spell spell = Spell.byId(layout[slot]);
            if (spell != null && spell.isEscapeTechnique() && data.hasSpell(spell)) {
                displayedEntries[slot] = UnifiedSpellLoadout.Entry.ordinary(spell);
            }
        }
    }

    @Override
    protected void refreshSelectionFromCurrentMouse() {
        Minecraft minecraft = Minecraft.m_91087_();
        int screenWidth = minecraft.m_91268_().m_85443_();
        int screenHeight = minecraft.m_91268_().m_85444_();
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        // Converts the raw window cursor position into GUI coordinates. For example, a window 1920
        // wide, an f_96543_ of 480 and a cursor at 960 give 960*480/1920 = 240. The guard above
        // skips the division when the window size is zero.
        double mouseX = minecraft.f_91067_.m_91589_() * f_96543_ / screenWidth;
        double mouseY = minecraft.f_91067_.m_91594_() * f_96544_ / screenHeight;
        updateHoveredSlot(mouseX, mouseY);

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        // Entries are refreshed after hover is updated, so a commit that follows reads current
        // slot contents.
        CultivationCapability.get(player).ifPresent(this::populateDisplayedEntries);
    }

    private void updateHoveredSlot(double mouseX, double mouseY) {
        // Over the page-tab column, hover is cleared so that releasing the key on a tab does not
        // also commit a slot.
        if (mode == Mode.SPELL && isOverPageTab(mouseX, mouseY)) {
            hoveredSlot = -1;
            return;
        }
        hoveredSlot = SpellWheelLayout.closestSlot(
                mouseX - wheelCenterX,
                mouseY - wheelCenterY,
                DEAD_ZONE);
    }

    private String hintKey() {
        return mode == Mode.ESCAPE_TECHNIQUE
                ? "screen.teldavo_cultivation.escape_wheel.hint"
                : "screen.teldavo_cultivation.spell_wheel.hint";
    }

    private KeyMapping castKey() {
        return mode == Mode.ESCAPE_TECHNIQUE
                ? ClientKeybindings.CAST_ESCAPE_TECHNIQUE
                : ClientKeybindings.CAST_SPELL;
    }

    private void renderHoveredName(GuiGraphics graphics, CultivationData data) {
        if (hoveredSlot < 0) {
            return;
        }
        UnifiedSpellLoadout.Entry entry = displayedEntries[hoveredSlot];
        Component label;
        if (entry.isEmpty()) {
            label = Component.m_237115_(mode == Mode.ESCAPE_TECHNIQUE
                    ? "screen.teldavo_cultivation.escape_wheel.empty_slot"
                    : "screen.teldavo_cultivation.spell_wheel.empty_slot")
                    .m_130940_(ChatFormatting.GRAY);
        } else if (entry.kind() == UnifiedSpellLoadout.Kind.CUSTOM) {
            label = entry.custom().displayName().m_6881_()
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        } else {
            label = entry.ordinary().displayNameForRealm(data.getRealm()).m_6881_()
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        }

        // Places the name one font line plus 2 pixels above the page title in spell mode, or at
        // the title's height in escape mode. For example, with spacing 32 and line height h, the
        // name sits at centreY-48-2h-2 and the title at centreY-48-h. The position is clamped to
        // at least 2 pixels from the top, and the width limit is at least 1.
        int y = wheelCenterY - cellSpacing - SLOT_SIZE / 2 - NAME_GAP - this.f_96547_.f_92713_
                * (mode == Mode.SPELL ? 2 : 1) - 2;
        drawFittedCenteredLabel(graphics, label, wheelCenterX, Math.max(2, y),
                Math.max(1, f_96543_ - 24));
    }

    private void renderPageTitle(GuiGraphics graphics) {
        if (mode != Mode.SPELL) {
            return;
        }
        // The page number shown is one-based, so displayedPage 0 reads as page 1 of 5.
        Component pageTitle = Component.m_237110_(
                "screen.teldavo_cultivation.spell_wheel.page_title",
                displayedPage + 1,
                5)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        int y = wheelCenterY - cellSpacing - SLOT_SIZE / 2 - NAME_GAP
                - this.f_96547_.f_92713_;
        drawFittedCenteredLabel(graphics, pageTitle, wheelCenterX, Math.max(2, y),
                Math.max(1, f_96543_ - 24));
    }

    /**
     * Draws five stacked tabs, each with a one-pixel border. The active page takes priority over
     * hover when choosing colours, and the digit is centred in each tab.
     */
    private void renderPageTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        if (mode != Mode.SPELL) {
            return;
        }
        int x = pageTabsX();
        int top = pageTabsTop();
        for (int page = 0; page < 5; page++) {
            int y = top + page * (PAGE_TAB_HEIGHT + PAGE_TAB_GAP);
            boolean active = page == displayedPage;
            boolean hovered = mouseX >= x - 1 && mouseX < x + PAGE_TAB_WIDTH + 1
                    && mouseY >= y - 1 && mouseY < y + PAGE_TAB_HEIGHT + 1;
            int border = active ? 0xFFFFD700 : hovered ? 0xFFE0B85A : 0xE01A1614;
            int fill = active ? 0xF0B83A3A : hovered ? 0xE05B4436 : 0xD02A211D;
            graphics.m_280509_(x - 1, y - 1, x + PAGE_TAB_WIDTH + 1,
                    y + PAGE_TAB_HEIGHT + 1, border);
            graphics.m_280509_(x, y, x + PAGE_TAB_WIDTH, y + PAGE_TAB_HEIGHT, fill);
            graphics.m_280137_(this.f_96547_, Integer.toString(page + 1), x + PAGE_TAB_WIDTH / 2,
                    y + 1, active ? 0xFFFFFFFF : 0xFFD8C9AE);
        }
    }

    private int pageTabsX() {
        // Puts the tab column to the left of the west slot. For example, with centreX 160 and
        // spacing 32, the slot's left edge is 160-32-9=119, so the tabs start at 119-6-12=101.
        int westSlotLeft = wheelCenterX - cellSpacing - SLOT_SIZE / 2;
        return westSlotLeft - PAGE_TAB_WHEEL_GAP - PAGE_TAB_WIDTH;
    }

    private int pageTabsTop() {
        // Five tabs of 10 pixels with four 1-pixel gaps make 54 pixels, so the column starts 27
        // pixels above the wheel centre.
        int totalHeight = 5 * PAGE_TAB_HEIGHT
                + (5 - 1) * PAGE_TAB_GAP;
        return wheelCenterY - totalHeight / 2;
    }

    private boolean isOverPageTab(double mouseX, double mouseY) {
        int x = pageTabsX();
        int top = pageTabsTop();
        int totalHeight = 5 * PAGE_TAB_HEIGHT
                + (5 - 1) * PAGE_TAB_GAP;
        // Tests the whole column including its border and the gaps between tabs. The click handler
        // instead tests each tab separately.
        return mouseX >= x - 1 && mouseX < x + PAGE_TAB_WIDTH + 1
                && mouseY >= top - 1 && mouseY < top + totalHeight + 1;
    }

    private boolean switchSpellPage(int page) {
        // Returning false leaves the input unconsumed. This happens outside spell mode, for an
        // invalid page, or when the wheel key is no longer held.
        if (mode != Mode.SPELL || !CultivationData.isValidSpellWheelPage(page)) {
            return false;
        }
        if (!ClientKeybindings.isKeyHeldRaw(wheelKey())) {
            return false;
        }
        pageInitialized = true;
        // Choosing the page already shown still consumes the input but sends nothing.
        if (displayedPage == page) {
            return true;
        }
        displayedPage = page;
        // Hover is cleared because the slot under the cursor now holds an entry from a different
        // page.
        hoveredSlot = -1;
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            ClientKeybindings.onSpellWheelPageChanged(player, page);
            // Local state and keybinding tracking are updated before the packet, so the next
            // render shows the new page straight away.
            CultivationCapability.get(player).ifPresent(data -> data.setSpellWheelPage(page));
        }
        ModNetwork.CHANNEL.sendToServer(new SelectSpellWheelPagePacket(page));
        return true;
    }

    private static int pageNumberForKey(int keyCode) {
        // GLFW numbers the digit keys 1–5 and the keypad keys 1–5 consecutively, so subtraction
        // maps them to 1–5. For example, GLFW_KEY_3 gives 3. Any other key gives -1.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_5) {
            return keyCode - GLFW.GLFW_KEY_1 + 1;
        }
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_5) {
            return keyCode - GLFW.GLFW_KEY_KP_1 + 1;
        }
        return -1;
    }

    private void drawFittedCenteredLabel(GuiGraphics graphics, Component label, int centerX,
                                         int y, int maxWidth) {
        int rawWidth = this.f_96547_.m_92852_(label);
        // An empty label is skipped, which also avoids dividing by a zero width.
        if (rawWidth <= 0) {
            return;
        }
        // Scales down to fit maxWidth but never scales up. For example, a label 300 wide with a
        // limit of 200 draws at about 0.67. Translating before scaling keeps the text centred on
        // centerX at any scale.
        float scale = Math.min(1.0F, (float) maxWidth / (float) rawWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(this.f_96547_, label, -rawWidth / 2, 0, 0xFFFFFFFF, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawCenterOrb(GuiGraphics graphics) {
        int cx = wheelCenterX;
        int cy = wheelCenterY;
        ResourceLocation texture = mode == Mode.ESCAPE_TECHNIQUE
                ? ESCAPE_CENTER_TEXTURE : SPELL_CENTER_TEXTURE;
        // The 32-pixel medallion texture is drawn scaled down to 24 by 24 and centred on the
        // wheel.
        int halfSize = CENTER_MEDALLION_SIZE / 2;

        RenderSystem.enableBlend();
        graphics.m_280411_(texture, cx - halfSize, cy - halfSize,
                CENTER_MEDALLION_SIZE, CENTER_MEDALLION_SIZE,
                0.0F, 0.0F,
                CENTER_MEDALLION_TEXTURE_SIZE, CENTER_MEDALLION_TEXTURE_SIZE,
                CENTER_MEDALLION_TEXTURE_SIZE, CENTER_MEDALLION_TEXTURE_SIZE);
        RenderSystem.disableBlend();
    }

    private void drawPointerLine(GuiGraphics graphics, int cx, int cy, int tx, int ty) {
        double dx = tx - cx;
        double dy = ty - cy;
        double length = Math.sqrt(dx * dx + dy * dy);
        // Targets closer than 3 pixels draw no pointer.
        if (length < 3) return;

        // Draws up to 50 single-pixel dots, starting from the eighth step so the area around the
        // centre stays clear. For example, a length of 32 gives dots from t=8/32 to 31/32. A
        // 3-by-3 gold marker is then drawn at 80% of the way.
        int steps = (int) Math.min(length, 50);
        for (int i = 8; i < steps; i++) {
            double t = (double) i / steps;
            int px = (int) (cx + dx * t);
            int py = (int) (cy + dy * t);
            graphics.m_280509_(px, py, px + 1, py + 1, 0xFFB83A3A);
        }

        int midX = (int) (cx + dx * 0.8);
        int midY = (int) (cy + dy * 0.8);
        graphics.m_280509_(midX - 1, midY - 1, midX + 2, midY + 2, 0xFFFFD700);
    }

    private void drawSlot(GuiGraphics graphics, int x, int y, @NotNull UnifiedSpellLoadout.Entry entry,
                          CultivationData data, boolean hovered, boolean selected, float partialTick) {
        // Hover takes priority over selection for the 2-pixel border. Selection also brightens the
        // gold strip along the top 2 pixels.
        int border = hovered ? 0xFFFFD700 : selected ? 0xFFB83A3A : 0xE01A1614;
        graphics.m_280509_(x - 2, y - 2, x + SLOT_SIZE + 2, y + SLOT_SIZE + 2, border);
        graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE,
                hovered ? 0xF0F4EAD8 : 0xD0F4EAD8);
        graphics.m_280509_(x, y, x + SLOT_SIZE, y + 2,
                selected ? 0xD0FFD700 : 0x80FFD700);

        if (entry.isEmpty()) {
            return;
        }

        int iconX = x + 2;
        int iconY = y + 2;
        // Custom entries are drawn as a composite icon with no cooldown overlay. Ordinary spells
        // get their icon, greyed when they are disabled passives, plus a cooldown overlay.
        if (entry.kind() == UnifiedSpellLoadout.Kind.CUSTOM) {
            CustomSpellIconRenderHelper.blitComposite(graphics, entry.custom(), iconX, iconY, ICON_SIZE);
            return;
        }

        Spell spell = entry.ordinary();
        boolean disabledPassive = spell.type() == SpellType.PASSIVE && !data.isSpellEnabled(spell);
        SpellIconRenderHelper.blitSpellIcon(graphics, spell, iconX, iconY, ICON_SIZE, disabledPassive);
        SpellIconRenderHelper.drawSpellCooldown(graphics, spell, iconX, iconY, ICON_SIZE, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click inside a tab's bordered area returns the result of the page switch
        // directly, so a rejected switch reports the click as unhandled.
        if (mode == Mode.SPELL && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int x = pageTabsX();
            int top = pageTabsTop();
            for (int page = 0; page < 5; page++) {
                int y = top + page * (PAGE_TAB_HEIGHT + PAGE_TAB_GAP);
                if (mouseX >= x - 1 && mouseX < x + PAGE_TAB_WIDTH + 1
                        && mouseY >= y - 1 && mouseY < y + PAGE_TAB_HEIGHT + 1) {
                    return switchSpellPage(page);
                }
            }
        }
        // Every other left click is consumed here and never reaches super. Other buttons fall
        // through to super.
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (mode == Mode.SPELL) {
            // Only a non-negative index from pageIndexForNumber switches page. Any other key is
            // passed on to super.
            int page = SelectSpellWheelPagePacket.pageIndexForNumber(pageNumberForKey(keyCode));
            if (page >= 0) {
                return switchSpellPage(page);
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
