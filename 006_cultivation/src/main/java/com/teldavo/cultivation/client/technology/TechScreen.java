/*
 * Client screen for the technology machine menu, sized from the menu's layout and varied by
 * machine kind. m_7856_ rebuilds the buttons, and m_7286_ draws the panel, the filter card with
 * progress arrow, the slot frames and a status line that depends on the kind. renderContent adds a
 * filter help tooltip. Button clicks send small integer ids to the menu, and the gauge and toggle
 * labels are refreshed from menu data on every frame.
 */
package com.teldavo.cultivation.client.technology;

import com.teldavo.cultivation.client.screen.ResponsiveMachineScreen;
import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.technology.TechKind;
import com.teldavo.cultivation.technology.TechMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class TechScreen extends ResponsiveMachineScreen<TechMenu> {
    /**
     * Each is created only for the kinds that use it and is null otherwise. m_7286_ relies on this
     * to decide what to refresh and how wide the qi label may be.
     */
    private PopupButton toggle, gaugeMode, less, more;

    public TechScreen(TechMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The screen size comes from the menu layout, and every offset below is relative to
        // f_97735_ and f_97736_ within that size.
        this.f_97726_ = menu.layout.width();
        this.f_97727_ = menu.layout.height();
    }

    /**
     * Keys resolve under gui.teldavo_cultivation.tech.; for example, text("filter") looks up
     * gui.teldavo_cultivation.tech.filter, and args fill its placeholders.
     */
    private static Component text(String key, Object... args) {
        return Component.m_237110_("gui.teldavo_cultivation.tech." + key, args);
    }

    @Override
    protected void m_7856_() {
        // Set before the superclass setup; label() later measures and draws text with this font.
        this.f_96547_ = UnifiedPopupStyle.bodyFont();
        super.m_7856_();
        // Cleared on each rebuild so that a button from an earlier setup is never refreshed or
        // checked again.
        toggle = gaugeMode = less = more = null;
        // Close button placed 22 px in from the right edge and 6 px down.
        m_142416_(PopupButton.close(f_97735_ + f_97726_ - 22, f_97736_ + 6, button -> m_7379_()));
        // Button ids sent to the menu: 0 toggle, 1 less, 2 more, 3 gauge mode
        if (f_97732_.machine.kind() == TechKind.MECHANISM) {
            gaugeMode = gaugeButton(12, 131, text("gauge.high"), 3);
            // The less and more labels show the machine's step size with a sign in front.
            less = gaugeButton(161, 24, Component.m_237113_("\u2212" + f_97732_.machine.gaugeStep()), 1);
            more = gaugeButton(248, 24, Component.m_237113_("+" + f_97732_.machine.gaugeStep()), 2);
        }
        if (f_97732_.machine.kind() == TechKind.FURNACE || f_97732_.machine.kind() == TechKind.FABRICATOR) {
            // The toggle sits 78 px in from the right edge, is 66 px wide, and sits just above the
            // status line. m_7286_ rewrites its label every frame.
            toggle = m_142416_(new PopupButton(f_97735_ + f_97726_ - 78,
                    f_97736_ + f_97732_.layout.statusY() - 5, 66, 16,
                    text("enabled"), btn -> f_96541_.f_91072_
                            .m_105208_(f_97732_.f_38840_, 0)));
        }
    }

    /**
     * All gauge buttons share one row at y 68 with height 18. A click sends the id along the same
     * path as the toggle, together with the menu's f_38840_.
     */
    private PopupButton gaugeButton(int x, int width, Component label, int id) {
        return m_142416_(PopupButton.secondary(label,
                button -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id))
                .bounds(f_97735_ + x, f_97736_ + 68, width, 18).build());
    }

    private void label(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        // Shrinks text that would overflow maxWidth and never enlarges it: a 124 px label with
        // maxWidth 62 draws at scale 0.5. Math.max keeps empty text from dividing by zero.
        float scale = Math.min(1f, (float) maxWidth / Math.max(1, f_96547_.m_92852_(text)));
        graphics.m_280168_().m_85836_();
        // Translating before scaling keeps the text anchored at its top-left point.
        graphics.m_280168_().m_252880_(f_97735_ + x, f_97736_ + y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280614_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float part, int mouseX, int mouseY) {
        UnifiedPopupStyle.panel(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        UnifiedPopupStyle.header(graphics, f_96547_, f_96539_, f_97735_, f_97736_, f_97726_);
        TechKind kind = f_97732_.machine.kind();
        boolean wide = kind == TechKind.FABRICATOR;
        // The filter card, column labels and arrow appear only while the menu has a non-empty
        // ghost range. Fabricators use a wider card and shifted positions.
        if (f_97732_.ghostEnd > f_97732_.ghostStart) {
            int panelWidth = wide ? 70 : 64;
            UnifiedPopupStyle.card(graphics, f_97735_ + 12, f_97736_ + 27,
                    panelWidth, wide ? 76 : 48, false);
            label(graphics, text("filter"), 17, 32, panelWidth - 10, -13678493);
            label(graphics, text("input"), wide ? 101 : 87, 32, wide ? 60 : 62,
                    -13678493);
            label(graphics, text("output"), wide ? 199 : 164, wide ? 46 : 32, 34,
                    -13678493);
            int ax = wide ? 171 : 130;
            int ay = wide ? 68 : 59;
            int aw = wide ? 27 : 31;
            graphics.m_280509_(f_97735_ + ax, f_97736_ + ay,
                    f_97735_ + ax + aw, f_97736_ + ay + 4, -7034700);
            // Scales progress to the bar: progress 50 of duration 100 on a 31 px bar fills 15 px.
            // A duration of 0 is treated as 1, and min caps any overshoot.
            int filled = Math.min(aw, f_97732_.machine.progress * aw / Math.max(1, f_97732_.machine.duration));
            graphics.m_280509_(f_97735_ + ax, f_97736_ + ay,
                    f_97735_ + ax + filled, f_97736_ + ay + 4, -10174521);
            // Arrow head
            for (int i = 0; i < 5; i++) {
                // Five one-pixel columns that shrink by two pixels each step, from 10 px tall to 2
                // px, centred on the 4 px bar.
                graphics.m_280509_(f_97735_ + ax + aw + i, f_97736_ + ay - 3 + i,
                        f_97735_ + ax + aw + i + 1, f_97736_ + ay + 7 - i, -7034700);
            }
        }
        // Every slot gets an 18 px frame around a 16 px fill, in other colours for list indexes
        // inside the ghost range.
        for (int i = 0; i < f_97732_.f_38839_.size(); i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            boolean ghost = i >= f_97732_.ghostStart && i < f_97732_.ghostEnd;
            graphics.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1,
                    f_97735_ + slot.f_40220_ + 17, f_97736_ + slot.f_40221_ + 17,
                    ghost ? -7159867 : -7891300);
            graphics.m_280509_(f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_,
                    f_97735_ + slot.f_40220_ + 16, f_97736_ + slot.f_40221_ + 16,
                    ghost ? -2494737 : -2432287);
        }
        if (kind == TechKind.CABINET) {
            label(graphics, text("disks"), 12, 26, f_97726_ - 24, -13678493);
        }
        // When realEnd is 0, the kind's description is wrapped to the panel width and drawn line
        // by line, 11 px apart. It starts at y 28 for mechanisms and y 48 otherwise.
        if (f_97732_.realEnd == 0) {
            int y = f_97736_ + (kind == TechKind.MECHANISM ? 28 : 48);
            for (var line : f_96547_.m_92923_(kind.description(), f_97726_ - 40)) {
                graphics.m_280649_(f_96547_, line, f_97735_ + 20, y, -13678493, false);
                y += 11;
            }
        }
        if (kind == TechKind.MECHANISM) {
            gaugeMode.m_93666_(text(f_97732_.gaugeBelow() ? "gauge.low" : "gauge.high"));
            // less is flagged off through f_93623_ at a threshold of 0, and more at 100.
            less.f_93623_ = f_97732_.gaugeThreshold() > 0;
            more.f_93623_ = f_97732_.gaugeThreshold() < 100;
            label(graphics, text("gauge.percent", f_97732_.gaugeThreshold()), 193, 74, 52,
                    -13678493);
            int reading = f_97732_.gaugeReading();
            // Negative readings are status codes; otherwise tenths of a percent
            var status = switch (reading) {
                case -1 -> text("gauge.offline");
                case -2 -> text("gauge.no_reservoir");
                case -3 -> text("gauge.incomplete");
                // A reading of 537 shows as 53.7; Locale.ROOT keeps the decimal point the same in
                // every locale.
                default -> text("gauge.reading", String.format(Locale.ROOT, "%.1f", reading / 10.0));
            };
            label(graphics, status, 12, 99, f_97726_ - 24, -13678493);
            // Shows 15 or 0 from the boolean state property BlockStateProperties.f_61448_.
            boolean signal = f_97732_.machine.m_58900_().m_61143_(
                    BlockStateProperties.f_61448_);
            label(graphics, text("gauge.signal", signal ? 15 : 0), 12, f_97732_.layout.statusY(),
                    f_97726_ - 24, -13678493);
        } else if (kind == TechKind.CONDUIT || kind == TechKind.SLAB) {
            label(graphics, text(f_97732_.gatheringPowered() ? "array.active" : "gauge.offline"), 12,
                    f_97732_.layout.statusY(), f_97726_ - 24, -13678493);
        } else if (kind != TechKind.CABINET) {
            // Leaves 98 px instead of 24 when the toggle takes the right end of the status row.
            label(graphics, text("qi", f_97732_.machine.qi(), f_97732_.machine.maxQi()), 12,
                    f_97732_.layout.statusY(),
                    toggle != null ? f_97726_ - 98 : f_97726_ - 24, -13678493);
        } else {
            // Cabinets show a 1 px divider at y 135 instead of a status line.
            graphics.m_280509_(f_97735_ + 12, f_97736_ + 135,
                    f_97735_ + f_97726_ - 12, f_97736_ + 136, -4338731);
        }
        label(graphics, f_169604_, f_97732_.layout.inventoryX(), f_97732_.layout.inventoryY() - 11,
                f_97726_ - 24, -10456187);
        if (toggle != null) {
            // Follows machine.enabled on every frame, so the label changes once the menu data
            // does.
            toggle.m_93666_(text(f_97732_.machine.enabled ? "enabled" : "paused"));
        }
    }

    @Override
    protected boolean isFilterSlot(Slot slot) {
        // Compares the slot's own f_40219_ index with the ghost range.
        return slot.f_40219_ >= f_97732_.ghostStart && slot.f_40219_ < f_97732_.ghostEnd;
    }

    /**
     * Draws nothing here; the title goes through UnifiedPopupStyle.header and the inventory
     * caption through label() in m_7286_.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int x, int y) {
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // m_280273_ is drawn before the superclass content and m_280072_ after it.
        m_280273_(graphics);
        super.renderContent(graphics, mouseX, mouseY, partial);
        m_280072_(graphics, mouseX, mouseY);
        // The hover area is 70 × 16 px over the top of the filter card and is active only while a
        // ghost range exists. The help text wraps at 220 px.
        if (mouseX >= f_97735_ + 12 && mouseX < f_97735_ + 82 && mouseY >= f_97736_ + 27
                && mouseY < f_97736_ + 43 && f_97732_.ghostEnd > f_97732_.ghostStart) {
            graphics.m_280245_(f_96541_.f_91062_,
                    f_96541_.f_91062_.m_92923_(text("filter_help"), 220), mouseX, mouseY);
        }
    }
}
