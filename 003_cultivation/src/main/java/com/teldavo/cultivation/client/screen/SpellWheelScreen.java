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
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public class SpellWheelScreen extends HoldWheelScreen {
    public enum Mode {
        SPELL,
        ESCAPE_TECHNIQUE
    }

    private static final ResourceLocation SPELL_CENTER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/gui/spell_wheel_center.png");
    private static final ResourceLocation ESCAPE_CENTER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/gui/escape_wheel_center.png");
    private static final int SLOT_SIZE = 18;
    private static final int ICON_SIZE = 14;
    /**
     * Default distance from the center to each slot.
     */
    private static final int CELL_SPACING = 32;
    private static final int MIN_CELL_SPACING = 22;
    private static final int CENTER_MEDALLION_SIZE = 24;
    private static final int CENTER_MEDALLION_TEXTURE_SIZE = 32;
    private static final double DEAD_ZONE = 12.0;
    private static final int NAME_GAP = 7;
    // Page tabs occupy the free space left of the westmost slot.
    private static final int PAGE_TAB_WIDTH = 12;
    private static final int PAGE_TAB_HEIGHT = 10;
    private static final int PAGE_TAB_GAP = 1;
    private static final int PAGE_TAB_WHEEL_GAP = 6;
    // Distance past which the scroll pin is released back to plain mouse
    // hovering.
    private static final double SCROLL_PIN_RELEASE_DISTANCE = 8.0;

    private final Mode mode;
    /**
     * Both arrays hold 16 entries, so every slot index used with them must stay below 16.
     */
    private final int[][] slotCenters = new int[16][2];
    private final UnifiedSpellLoadout.Entry[] displayedEntries =
            new UnifiedSpellLoadout.Entry[16];
    private int slotCount = SpellWheelLayout.SLOT_COUNT;
    private int slotSize = SLOT_SIZE;
    private int iconSize = ICON_SIZE;
    // Outer extents of the slot cells above and left of the center; they
    // position the labels and the page tabs.
    private int topExtent = CELL_SPACING;
    private int leftExtent = CELL_SPACING;

    private int hoveredSlot = -1;
    /**
     * Slot selected by mouse-wheel scrolling. While pinned, hit-testing keeps
     * the pinned slot until the pointer moves more than
     * {@link #SCROLL_PIN_RELEASE_DISTANCE} away from where the scroll happened.
     */
    private int pinnedSlot = -1;
    private double pinMouseX;
    private double pinMouseY;
    private int wheelCenterX;
    private int wheelCenterY;
    // Slot-to-center distance. Defaults to CELL_SPACING and shrinks when
    // the viewport is too small.
    private int cellSpacing = CELL_SPACING;
    // Which of the five pages this wheel displays. Page changes are
    // persisted immediately; the GUI never closes on page changes.
    private int displayedPage = 0;
    private boolean pageInitialized;

    public SpellWheelScreen() {
        this(Mode.SPELL);
    }

    public SpellWheelScreen(Mode mode) {
        // normalizeMode is repeated because the superclass call must come first.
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
        wheelCenterX = this.f_96543_ / 2;
        wheelCenterY = this.f_96544_ / 2;

        // Shrink the ring when the viewport can't accommodate it at full
        // CELL_SPACING, reserving room for a slot plus the page tabs
        // horizontally and for the labels and hints vertically.
        int availableX = Math.max(MIN_CELL_SPACING,
                (this.f_96543_ - SLOT_SIZE - PAGE_TAB_WIDTH) / 2);
        // The 48 px reserve covers the labels above the ring and the two hint lines at the bottom.
        // With a 200 × 120 screen, availableX is 85 and availableY is 27, so cellSpacing becomes
        // 27.
        int availableY = Math.max(MIN_CELL_SPACING, (this.f_96544_ - SLOT_SIZE - 48) / 2);
        // The result always stays within 22..32, even on a screen too small to fit it.
        cellSpacing = Math.max(MIN_CELL_SPACING, Math.min(CELL_SPACING, Math.min(availableX, availableY)));

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        CultivationData data = player == null ? null : CultivationCapability.get(player).orElse(null);
        // Initialize the displayed page once from the persisted page.
        if (mode == Mode.SPELL && !pageInitialized && data != null) {
            // Initialization can run more than once; the flag keeps a page chosen later from being
            // replaced by the persisted one.
            displayedPage = data.getSpellWheelPage();
            pageInitialized = true;
        }
        layoutSlots(data);
    }

    /**
     * Positions every slot and tracks the outer extents used by the labels
     * and page tabs.
     */
    private void layoutSlots(CultivationData data) {
        // Escape mode always uses 8 slots.
        int count = mode == Mode.SPELL && data != null
                ? SpellWheelLayout.clampCount(data.getSpellWheelSlotCount(displayedPage))
                : 8;
        slotCount = count;
        // Only the slot and icon size scale with the count; the center
        // medallion keeps its size.
        float scale = SpellWheelLayout.slotScale(count);
        // Slots never shrink below 10 px and icons never below 8 px.
        slotSize = Math.max(10, Math.round(SLOT_SIZE * scale));
        iconSize = Math.max(8, Math.round(ICON_SIZE * scale));
        topExtent = 0;
        leftExtent = 0;
        if (count <= 8) {
            // Up to 8 slots use the fixed octagon grid.
            for (int i = 0; i < count; i++) {
                slotCenters[i][0] = wheelCenterX + SpellWheelLayout.offsetX(i) * cellSpacing;
                slotCenters[i][1] = wheelCenterY + SpellWheelLayout.offsetY(i) * cellSpacing;
            }
            topExtent = cellSpacing;
            leftExtent = cellSpacing;
            return;
        }
        // Larger counts are placed on a ring.
        double radius = SpellWheelLayout.ringRadiusPx(
                count, cellSpacing, slotSize + 4, 3.0);
        for (int i = 0; i < count; i++) {
            double a = SpellWheelLayout.ringAngle(count, i);
            slotCenters[i][0] = wheelCenterX + (int) Math.round(Math.cos(a) * radius);
            slotCenters[i][1] = wheelCenterY + (int) Math.round(Math.sin(a) * radius);
            // The extents start at 0 and keep the largest reach above and left of center. A ring
            // with no slot above center leaves topExtent at 0.
            topExtent = Math.max(topExtent, wheelCenterY - slotCenters[i][1]);
            leftExtent = Math.max(leftExtent, wheelCenterX - slotCenters[i][0]);
        }
    }

    private KeyMapping wheelKey() {
        return holdKey();
    }

    @Override
    protected void commitSelectionOnRelease() {
        // The range check drops a hover index left over from a layout with more slots.
        if (hoveredSlot >= 0 && hoveredSlot < slotCount) {
            if (mode == Mode.ESCAPE_TECHNIQUE) {
                commitEscapeTechnique();
            } else {
                commitSpellSlot();
            }
        }
    }

    private void commitSpellSlot() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // The local selection is primed before the packet is sent.
            ClientKeybindings.primeSpellWheelSelection(player, displayedPage, hoveredSlot);
        }
        ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(displayedPage, hoveredSlot));
    }

    private void commitEscapeTechnique() {
        UnifiedSpellLoadout.Entry entry = displayedEntries[hoveredSlot];
        Spell spell = entry == null ? null : entry.ordinary();
        if (spell == null || !spell.isEscapeTechnique()) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // The local copy is updated at once, in addition to the server request.
        CultivationCapability.get(player).ifPresent(data -> data.setEquippedEscapeTechniqueId(spell.id()));
        ModNetwork.CHANNEL.sendToServer(new EquipEscapeTechniquePacket(spell.id()));
    }

    @Override
    public void m_280273_(@NotNull GuiGraphics graphics) {
        // A translucent black overlay over the whole screen.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x50000000);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        // Covers the case where data was not yet available during initialization.
        if (mode == Mode.SPELL && !pageInitialized) {
            displayedPage = data.getSpellWheelPage();
            pageInitialized = true;
        }
        // Re-layout when the page's slot count changed, e.g. after a server
        // update while the screen is open.
        if (mode == Mode.SPELL && data.getSpellWheelSlotCount(displayedPage) != slotCount) {
            layoutSlots(data);
        }
        populateDisplayedEntries(data);
        updateHoveredSlot(mouseX, mouseY);

        drawCenterOrb(graphics);

        if (hoveredSlot >= 0) {
            drawPointerLine(graphics, wheelCenterX, wheelCenterY,
                    slotCenters[hoveredSlot][0], slotCenters[hoveredSlot][1]);
        }

        for (int i = 0; i < slotCount; i++) {
            RenderSystem.enableBlend();
            int x = slotCenters[i][0] - slotSize / 2;
            int y = slotCenters[i][1] - slotSize / 2;
            UnifiedSpellLoadout.Entry entry = displayedEntries[i];
            // In escape mode a slot counts as selected when its ordinary spell is the equipped
            // escape technique. In spell mode it is the selected slot index.
            boolean selected = mode == Mode.ESCAPE_TECHNIQUE
                    ? entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY
                            && entry.id().equals(data.getEquippedEscapeTechniqueId())
                    : i == data.getSelectedSpellSlot();
            drawSlot(graphics, x, y, entry, data, i == hoveredSlot, selected, partialTick);
        }
        RenderSystem.disableBlend();

        renderPageTabs(graphics, mouseX, mouseY);

        renderPageTitle(graphics);
        renderHoveredName(graphics, data);

        Component hint = Component.m_237110_(hintKey(), wheelKey().m_90863_(), castKey().m_90863_());
        // The hint names the key that opens this wheel and the matching cast key.
        graphics.m_280653_(this.f_96547_, hint, wheelCenterX, f_96544_ - 11, 0xFFC0C0C0);
        if (mode == Mode.SPELL) {
            // Second line: the mouse-wheel hint.
            Component scrollHint = Component.m_237110_(
                    "screen.teldavo_cultivation.spell_wheel.scroll_hint", slotCount);
            graphics.m_280653_(this.f_96547_, scrollHint, wheelCenterX, f_96544_ - 22, 0xFF9AA0AD);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void populateDisplayedEntries(CultivationData data) {
        // Every entry is reset first, so slots past the count, or not filled below, show empty
        // instead of stale data. Later reads rely on the entries never being null.
        for (int i = 0; i < displayedEntries.length; i++) {
            displayedEntries[i] = UnifiedSpellLoadout.Entry.empty();
        }
        if (mode == Mode.SPELL) {
            for (int i = 0; i < slotCount; i++) {
                displayedEntries[i] = UnifiedSpellLoadout.resolve(data, displayedPage, i);
            }
            return;
        }
        String[] layout = data.getEscapeWheelLayout();
        // The saved layout may be shorter than the slot count. Entries that are not an escape
        // technique the player owns stay empty.
        for (int i = 0; i < slotCount && i < layout.length; i++) {
            Spell spell = Spell.byId(layout[i]);
            if (spell != null && spell.isEscapeTechnique() && data.hasSpell(spell)) {
                displayedEntries[i] = UnifiedSpellLoadout.Entry.ordinary(spell);
            }
        }
    }

    @Override
    protected void refreshSelectionFromCurrentMouse() {
        Minecraft minecraft = Minecraft.m_91087_();
        int sw = minecraft.m_91268_().m_85443_();
        int sh = minecraft.m_91268_().m_85444_();
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // Scales the cursor from window pixels to this screen's coordinates by the size ratio.
        // With a 1920-wide window and a 480-wide screen, a cursor at 960 maps to 240.
        double mx = minecraft.f_91067_.m_91589_() * this.f_96543_ / sw;
        double my = minecraft.f_91067_.m_91594_() * this.f_96544_ / sh;
        updateHoveredSlot(mx, my);
        // Refresh the entries so the selection resolves against current data.
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        CultivationCapability.get(player).ifPresent(this::populateDisplayedEntries);
    }

    private void updateHoveredSlot(double mouseX, double mouseY) {
        // Hovering the page tabs must never select the nearest slot.
        if (mode == Mode.SPELL && isOverPageTab(mouseX, mouseY)) {
            hoveredSlot = -1;
            pinnedSlot = -1;
            return;
        }
        // A pin set by wheel scrolling holds until the pointer moves away.
        if (pinnedSlot >= 0) {
            double dx = mouseX - pinMouseX;
            double dy = mouseY - pinMouseY;
            // Compares squared distances, so the 8 px release radius becomes 64. The pin is also
            // dropped if its slot no longer exists after the count shrank.
            if (dx * dx + dy * dy <= SCROLL_PIN_RELEASE_DISTANCE * SCROLL_PIN_RELEASE_DISTANCE
                    && pinnedSlot < slotCount) {
                hoveredSlot = pinnedSlot;
                return;
            }
            pinnedSlot = -1;
        }
        hoveredSlot = SpellWheelLayout.closestSlot(mouseX - wheelCenterX, mouseY - wheelCenterY,
                DEAD_ZONE, slotCount);
    }

    /**
     * Mouse-wheel navigation: scrolling down steps one slot forward, up one
     * slot back, starting from the pinned or hovered slot. In spell mode the
     * step may cross into another page, which is persisted immediately.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // A zero delta carries no direction and is left to the parent.
        if (delta == 0.0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Scrolling down steps forward.
        int direction = delta < 0.0 ? 1 : -1;
        int base = pinnedSlot >= 0 ? pinnedSlot : hoveredSlot;
        LocalPlayer scrollPlayer = Minecraft.m_91087_().f_91074_;
        CultivationData scrollData = scrollPlayer == null
                ? null : CultivationCapability.get(scrollPlayer).orElse(null);
        int[] next;
        if (mode == Mode.SPELL) {
            // The five per-page counts let a step cross page boundaries. Without data, every page
            // is assumed to have the current slot count.
            int[] counts = new int[5];
            for (int p = 0; p < counts.length; p++) {
                counts[p] = scrollData == null
                        ? slotCount : scrollData.getSpellWheelSlotCount(p);
            }
            next = SpellWheelLayout.stepSlot(displayedPage, base, direction, counts);
        } else {
            // Escape mode is treated as a single page of slotCount slots.
            next = SpellWheelLayout.stepSlot(0, base, direction, slotCount, 1);
        }
        if (mode == Mode.SPELL && next[0] != displayedPage) {
            if (!switchSpellPage(next[0])) {
                // The page switch was refused, e.g. the wheel key is no
                // longer held.
                return true;
            }
            // Recompute the geometry for the new page before pinning the slot.
            layoutSlots(scrollData);
        }
        // switchSpellPage cleared the hover and pin; they are set again here to the stepped slot.
        pinnedSlot = next[1];
        pinMouseX = mouseX;
        pinMouseY = mouseY;
        // Instant feedback without waiting for the next render pass.
        hoveredSlot = pinnedSlot;
        // Click sound, pitched by slot.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12019_,
                1.6F + 0.02F * pinnedSlot));
        return true;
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
        Component name;
        if (entry.isEmpty()) {
            name = Component.m_237115_(mode == Mode.ESCAPE_TECHNIQUE
                    ? "screen.teldavo_cultivation.escape_wheel.empty_slot"
                    : "screen.teldavo_cultivation.spell_wheel.empty_slot")
                    .m_130940_(ChatFormatting.GRAY);
        } else if (entry.kind() == UnifiedSpellLoadout.Kind.CUSTOM) {
            var customSpell = entry.custom();
            name = customSpell.displayName().m_6881_()
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        } else {
            Spell spell = entry.ordinary();
            name = spell.displayNameForRealm(data.getRealm()).m_6881_()
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        }
        // Stacks upward from the top cell: half a slot, the gap, then one font line per label.
        // Spell mode reserves two lines so the page title fits below the name. With center 120,
        // topExtent 32, slotSize 18 and font height 9, the name lands at y 52 and the page title
        // at y 63.
        int nameY = wheelCenterY - topExtent - slotSize / 2 - NAME_GAP
                - this.f_96547_.f_92714_ * (mode == Mode.SPELL ? 2 : 1) - 2;
        drawFittedCenteredLabel(graphics, name, wheelCenterX,
                Math.max(2, nameY), Math.max(1, f_96543_ - 24));
    }

    // Shows the displayed page number above the hovered name.
    private void renderPageTitle(GuiGraphics graphics) {
        if (mode != Mode.SPELL) {
            return;
        }
        Component page = Component.m_237110_("screen.teldavo_cultivation.spell_wheel.page_title",
                displayedPage + 1, 5)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        int pageY = wheelCenterY - topExtent - slotSize / 2 - NAME_GAP - this.f_96547_.f_92714_;
        drawFittedCenteredLabel(graphics, page, wheelCenterX,
                Math.max(2, pageY), Math.max(1, f_96543_ - 24));
    }

    /**
     * Vertical page tab list in the free space left of the westmost slot
     * cell. The X origin tracks {@link #leftExtent} so the tabs sit a fixed
     * gap left of the wheel's edge; the Y position is independent of the
     * slot count.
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
            // The hover area includes the 1 px border drawn around each tab.
            boolean hovered = mouseX >= x - 1 && mouseX < x + PAGE_TAB_WIDTH + 1
                    && mouseY >= y - 1 && mouseY < y + PAGE_TAB_HEIGHT + 1;
            int border = active ? 0xFFFFD700 : hovered ? 0xFFE0B85A : 0xE01A1614;
            int fill = active ? 0xF0B83A3A : hovered ? 0xE05B4436 : 0xD02A211D;
            graphics.m_280509_(x - 1, y - 1, x + PAGE_TAB_WIDTH + 1, y + PAGE_TAB_HEIGHT + 1, border);
            graphics.m_280509_(x, y, x + PAGE_TAB_WIDTH, y + PAGE_TAB_HEIGHT, fill);
            graphics.m_280137_(this.f_96547_, Integer.toString(page + 1), x + PAGE_TAB_WIDTH / 2,
                    y + 1, active ? 0xFFFFFFFF : 0xFFD8C9AE);
        }
    }

    private int pageTabsX() {
        // leftExtent tracks the furthest cell distance from center in the
        // left direction; the half-slot subtracts to the cell's near edge.
        int westSlotLeft = wheelCenterX - leftExtent - slotSize / 2;
        return westSlotLeft - PAGE_TAB_WHEEL_GAP - PAGE_TAB_WIDTH;
    }

    private int pageTabsTop() {
        // 5 tabs × 11 px minus the last gap gives 54 px, centered on the wheel (top = centerY −
        // 27).
        int totalHeight = 5
                * (PAGE_TAB_HEIGHT + PAGE_TAB_GAP) - PAGE_TAB_GAP;
        return wheelCenterY - totalHeight / 2;
    }

    private boolean isOverPageTab(double mouseX, double mouseY) {
        int x = pageTabsX();
        int top = pageTabsTop();
        int totalHeight = 5
                * (PAGE_TAB_HEIGHT + PAGE_TAB_GAP) - PAGE_TAB_GAP;
        // Unlike the per-tab click test, this covers the whole column including the 1 px gaps, so
        // pointing between tabs still selects no slot.
        return mouseX >= x - 1 && mouseX < x + PAGE_TAB_WIDTH + 1
                && mouseY >= top - 1 && mouseY < top + totalHeight + 1;
    }

    /**
     * Switches the displayed page locally, persists it and syncs it to the
     * server. Refused while the wheel key is not held.
     * @return true when the switch was accepted
     */
    private boolean switchSpellPage(int page) {
        if (mode != Mode.SPELL || !CultivationData.isValidSpellWheelPage(page)) {
            return false;
        }
        // Checks the raw key state of the hold key used to open this wheel.
        if (!ClientKeybindings.isKeyHeldRaw(wheelKey())) {
            return false;
        }
        // This is marked even when the page is unchanged, so a later initialization never
        // overwrites a page chosen here.
        pageInitialized = true;
        if (displayedPage == page) {
            return true;
        }
        displayedPage = page;
        // A page change invalidates the slot index (different layout) and
        // any scroll pin.
        hoveredSlot = -1;
        pinnedSlot = -1;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // Update the local state before syncing to the server.
            ClientKeybindings.onSpellWheelPageChanged(player, page);
            CultivationCapability.get(player).ifPresent(data -> data.setSpellWheelPage(page));
        }
        ModNetwork.CHANNEL.sendToServer(new SelectSpellWheelPagePacket(page));
        return true;
    }

    /** GLFW keycode → page number routing for the numbered-tab keyboard axis. */
    private static int pageNumberForKey(int keyCode) {
        // GLFW numbers the digits 1..5 and keypad 1..5 consecutively, so a subtraction maps each
        // range to 1..5. Any other key returns -1.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_5) {
            return keyCode - GLFW.GLFW_KEY_1 + 1;
        }
        if (keyCode >= GLFW.GLFW_KEY_KP_1 && keyCode <= GLFW.GLFW_KEY_KP_5) {
            return keyCode - GLFW.GLFW_KEY_KP_1 + 1;
        }
        return -1;
    }

    /**
     * Draws {@code label} centered on {@code centerX}, shrinking only enough
     * to fit {@code maxWidth}.
     */
    private void drawFittedCenteredLabel(GuiGraphics graphics, Component label,
                                         int centerX, int y, int maxWidth) {
        int rawWidth = this.f_96547_.m_92852_(label);
        // Skipping empty text also avoids dividing by zero in the scale below.
        if (rawWidth <= 0) {
            return;
        }
        // The label only shrinks, never grows. A 300 px label in 200 px is drawn at 0.667.
        float scale = Math.min(1.0F, (float) maxWidth / rawWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Drawing at minus half the unscaled width inside the scaled pose keeps the label centered
        // on centerX.
        graphics.m_280614_(this.f_96547_, label, -rawWidth / 2, 0, 0xFFFFFFFF, false);
        graphics.m_280168_().m_85849_();
    }

    // Draws the center medallion texture at a fixed 24 × 24 size.
    private void drawCenterOrb(GuiGraphics graphics) {
        int cx = wheelCenterX;
        int cy = wheelCenterY;
        ResourceLocation texture = mode == Mode.ESCAPE_TECHNIQUE
                ? ESCAPE_CENTER_TEXTURE : SPELL_CENTER_TEXTURE;
        RenderSystem.enableBlend();
        // The whole 32 × 32 texture is drawn scaled down into the 24 × 24 medallion.
        graphics.m_280411_(texture,
                cx - CENTER_MEDALLION_SIZE / 2,
                cy - CENTER_MEDALLION_SIZE / 2,
                CENTER_MEDALLION_SIZE, CENTER_MEDALLION_SIZE,
                0, 0, CENTER_MEDALLION_TEXTURE_SIZE, CENTER_MEDALLION_TEXTURE_SIZE,
                CENTER_MEDALLION_TEXTURE_SIZE, CENTER_MEDALLION_TEXTURE_SIZE);
        RenderSystem.disableBlend();
    }

    // Dotted line from the center (past the orb) to the hovered slot, with a
    // marker at 80% of the way.
    private void drawPointerLine(GuiGraphics graphics, int cx, int cy, int tx, int ty) {
        double dx = tx - cx;
        double dy = ty - cy;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 3) {
            return;
        }
        // The dotted line takes at most 50 samples and starts at sample 8, so the gap nearest the
        // center scales with length. At len 32 the dots run from 8 px to 31 px out; at len 100
        // they start at t = 0.16, 16 px out.
        int stepsCount = (int) Math.min(len, 50);
        for (int s = 8; s < stepsCount; s++) {
            double t = (double) s / stepsCount;
            int px = (int) (cx + dx * t);
            int py = (int) (cy + dy * t);
            graphics.m_280509_(px, py, px + 1, py + 1, 0xFFB83A3A);
        }
        int ax = (int) (cx + dx * 0.8);
        int ay = (int) (cy + dy * 0.8);
        graphics.m_280509_(ax - 1, ay - 1, ax + 2, ay + 2, 0xFFFFD700);
    }

    private void drawSlot(GuiGraphics graphics, int x, int y, UnifiedSpellLoadout.Entry entry,
                          CultivationData data, boolean hovered, boolean selected, float partialTick) {
        // The hover border takes precedence over the selected border.
        int border = hovered ? 0xFFFFD700 : selected ? 0xFFB83A3A : 0xE01A1614;
        graphics.m_280509_(x - 2, y - 2, x + slotSize + 2, y + slotSize + 2, border);
        graphics.m_280509_(x, y, x + slotSize, y + slotSize, hovered ? 0xF0F4EAD8 : 0xD0F4EAD8);
        // A 2 px strip along the top edge, brighter on the selected slot.
        graphics.m_280509_(x, y, x + slotSize, y + 2, selected ? 0xD0FFD700 : 0x80FFD700);
        if (entry.isEmpty()) {
            return;
        }

        // Center the icon inside the slot.
        int inset = (slotSize - iconSize) / 2;
        int iconX = x + inset;
        int iconY = y + inset;
        if (entry.kind() == UnifiedSpellLoadout.Kind.CUSTOM) {
            CustomSpellIconRenderHelper.blitComposite(
                    graphics, entry.custom(), iconX, iconY, iconSize);
            return;
        }

        Spell spell = entry.ordinary();
        // Only passive spells that are switched off are drawn as disabled.
        boolean disabledPassive = spell.type() == SpellType.PASSIVE
                && !data.isSpellEnabled(spell);
        SpellIconRenderHelper.blitSpellIcon(
                graphics, spell, iconX, iconY, iconSize, disabledPassive);
        SpellIconRenderHelper.drawSpellCooldown(
                graphics, spell, iconX, iconY, iconSize, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left-clicking a page tab switches directly; other left clicks are
        // absorbed.
        if (mode == Mode.SPELL && button == 0) {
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
        // Left clicks always return true, so they never reach the parent; other buttons are passed
        // on.
        return button == 0 || super.m_6375_(mouseX, mouseY, button);
    }

    /** Numbered-tab keyboard axis: 1-5 switch the displayed page directly. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (mode == Mode.SPELL) {
            // A negative result means the key is not one of the page number keys.
            int page = SelectSpellWheelPagePacket.pageIndexForNumber(pageNumberForKey(keyCode));
            if (page >= 0) {
                return switchSpellPage(page);
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
