/*
 * Draws the screen and handles its input for a siege machine menu, in one of two layouts picked by
 * machine.kind().spirit. The non-spirit layout is a UnifiedPopupStyle panel with a close button
 * and one toggle that sends id 50. The spirit layout has a nine-slice frame cut from ATLAS, a qi
 * bar, stats, six target-mode buttons, a candidate picker and four stone cells. Every action
 * leaves through send as a small integer id. The ids are 4 for the toggle, 10 to 15 for the modes,
 * 20 for refresh, 30 plus the index for a candidate, and 0 to 3 for a stone click. Labels and the
 * selection are re-read from menu state on each background pass, so m_7856_ must have created
 * toggle first.
 */
package com.teldavo.cultivation.client.siege;

import com.teldavo.cultivation.client.screen.UnifiedPopupStyle;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeMenu;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SiegeScreen extends AbstractContainerScreen<SiegeMenu> {
    /**
     * Sampled as a 1254x1254 sheet, both for the custom button background and for the spirit
     * frame.
     */
    private static final ResourceLocation ATLAS = new ResourceLocation("teldavo_cultivation",
            "textures/block/stall_market_atlas.png");
    /**
     * toggle is reassigned on every m_7856_ call. selected indexes f_97732_.candidates and is kept
     * in range by floorMod in choose and by clamping in m_7286_.
     */
    private Button toggle; private int selected;

    public SiegeScreen(SiegeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The spirit size is 194x240 and the other is 260x148. The offsets hard-coded in m_7856_
        // and m_7286_ assume these sizes; for example, the close button at x 171 with width 12
        // ends at 183, inside 194.
        f_97726_ = menu.machine.kind().spirit ? 194 : 260;
        f_97727_ = menu.machine.kind().spirit ? 240 : 148;
    }
    /**
     * Passes the menu's f_38840_ with the id, so the receiver can tell which open menu the click
     * belongs to.
     */
    private void send(int id) { f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id); }
    /**
     * Creates a 16-pixel-tall button at an offset from f_97735_/f_97736_ and registers it through
     * m_142416_. It draws the 485x165 atlas region at (70, 375) stretched to the button's size,
     * outlines it only when hovered and f_93623_, and greys the label when f_93623_ is false.
     */
    private Button button(Component text, int x, int y, int w, Runnable action) {
        return m_142416_(new Button(f_97735_ + x, f_97736_ + y, w, 16, text, b -> action.run(), s -> s.get()) {
            @Override public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
                g.m_280411_(ATLAS, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 70.0F, 375.0F, 485, 165, 1254, 1254);
                if (m_198029_() && f_93623_) g.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), 0xFFE2BD70);
                // The label is cut to width minus 4, which leaves 2 pixels each side to match the
                // x + 2 start.
                g.m_280056_(f_96547_, f_96547_.m_92834_(m_6035_().getString(), m_5711_() - 4), m_252754_() + 2, m_252907_() + 4,
                        f_93623_ ? 0xF2E6C9 : 0x887963, false);
            }
        });
    }
    @Override protected void m_7856_() {
        super.m_7856_();
        // The non-spirit branch returns early, so none of the spirit buttons below exist in that
        // layout.
        if (!f_97732_.machine.kind().spirit) {
            m_142416_(PopupButton.close(f_97735_ + f_97726_ - 19, f_97736_ + 5,
                    button -> m_7379_()));
            // This label is only a starting value; m_7286_ overwrites it from terrainDamage every
            // frame.
            toggle = m_142416_(new PopupButton(f_97735_ + 16, f_97736_ + 99, f_97726_ - 32, 22,
                    SiegeBlockEntity.text("terrain_on"), button -> send(50)));
            toggle.m_257544_(Tooltip.m_257550_(SiegeBlockEntity.text("terrain_hint")));
            return;
        }
        button(Component.m_237113_("×"), 171, 8, 12, this::m_7379_);
        toggle = button(SiegeBlockEntity.text("enabled"), 131, 28, 48, () -> send(4));
        // The buttons form a 3x2 grid with a 56/18 pitch. For example, i = 4 gives column 1, row
        // 1, so x = 70, y = 84, and it sends 14. The highlight in m_7286_ uses the same pitch from
        // machine.mode.
        for (int i = 0; i < 6; i++) {
            int mode = i;
            button(SiegeBlockEntity.text("target_" + i), 14 + (i % 3) * 56, 66 + (i / 3) * 18, 54, () -> send(10 + mode));
        }
        button(Component.m_237113_("‹"), 14, 104, 14, () -> choose(-1));
        button(Component.m_237113_("›"), 142, 104, 14, () -> choose(1));
        button(SiegeBlockEntity.text("refresh"), 158, 104, 22, () -> send(20));
    }
    /**
     * Steps the local selection with wrap-around and sends 30 plus the new index. The empty-list
     * check is required because floorMod by zero throws. With 3 candidates and selected 0, delta
     * -1 gives 2 and sends 32.
     */
    private void choose(int delta) {
        if (f_97732_.candidates.isEmpty()) return;
        selected = Math.floorMod(selected + delta, f_97732_.candidates.size());
        send(30 + selected);
    }
    /**
     * Coordinates are relative to the panel origin, and the text is cut to w pixels.
     */
    private void line(GuiGraphics g, Component text, int x, int y, int w, int c) {
        g.m_280056_(f_96547_, f_96547_.m_92834_(text.getString(), w), f_97735_ + x, f_97736_ + y, c, false);
    }
    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        if (!f_97732_.machine.kind().spirit) {
            UnifiedPopupStyle.panel(g, f_97735_, f_97736_, f_97726_, f_97727_);
            UnifiedPopupStyle.header(g, f_96547_, f_96539_, f_97735_, f_97736_, f_97726_);
            g.m_280480_(new ItemStack(f_97732_.machine.m_58900_().m_60734_()), f_97735_ + 16, f_97736_ + 35);
            g.m_280614_(UnifiedPopupStyle.bodyFont(), SiegeBlockEntity.text("terrain_title"),
                    f_97735_ + 39, f_97736_ + 39, 0xFF2F4863, false);
            int textY = f_97736_ + 62;
            for (var line : UnifiedPopupStyle.bodyFont().m_92923_(
                    SiegeBlockEntity.text("terrain_description"), f_97726_ - 32)) {
                g.m_280649_(UnifiedPopupStyle.bodyFont(), line, f_97735_ + 16, textY,
                        0xFF607385, false);
                textY += 11;
            }
            // The toggle label tracks terrainDamage each frame, so it follows changes made after a
            // click.
            toggle.m_93666_(SiegeBlockEntity.text(f_97732_.machine.terrainDamage ? "terrain_on" : "terrain_off"));
            return;
        }
        // Nine-slice panel frame from the atlas
        int[] xCuts = {0, 10, f_97726_ - 10, f_97726_}, uCuts = {627, 712, 1169, 1254};
        int[] yCuts = {0, 10, f_97727_ - 10, f_97727_}, vCuts = {0, 85, 542, 627};
        // Each of the 9 cells maps screen span [cut[i], cut[i+1]) onto atlas span [uv[i],
        // uv[i+1]).
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++)
            g.m_280411_(ATLAS, f_97735_ + xCuts[x], f_97736_ + yCuts[y], xCuts[x + 1] - xCuts[x],
                    yCuts[y + 1] - yCuts[y], uCuts[x], vCuts[y],
                    uCuts[x + 1] - uCuts[x], vCuts[y + 1] - vCuts[y], 1254, 1254);
        var machine = f_97732_.machine;
        toggle.m_93666_(SiegeBlockEntity.text(machine.enabled ? "enabled" : "paused"));
        line(g, SiegeBlockEntity.text("qi", machine.qi, machine.getMaxQi()), 14, 28, 114, 0xC4E7F0);
        g.m_280509_(f_97735_ + 14, f_97736_ + 42, f_97735_ + 179, f_97736_ + 47, 0xFF21180F);
        // The fill is 165 * qi / max pixels, truncated. The Math.max(1L, ...) keeps a zero max
        // from dividing by zero. For example, qi 50 of 200 gives 41 pixels.
        g.m_280509_(f_97735_ + 14, f_97736_ + 42, f_97735_ + 14 + (int) (165.0 * machine.qi / Math.max(1L, machine.getMaxQi())),
                f_97736_ + 47, 0xFF57B4C4);
        // reload is divided by 20F, so a reload of 30 shows as 1.5.
        line(g, SiegeBlockEntity.text("stats", machine.kind().damage(machine.tier()),
                machine.kind().range(machine.tier()), machine.kind().reload(machine.tier()) / 20F),
                14, 52, 166, 0xD8C6A3);
        // Outlines the current mode's button, starting 1 pixel up-left of it at the same 56/18
        // grid pitch.
        g.m_280637_(f_97735_ + 13 + (machine.mode % 3) * 56, f_97736_ + 65 + (machine.mode / 3) * 18,
                56, 18, 0xFFE2BD70);
        // selected is clamped to the last name, so a list that shrank since the last click still
        // yields a name.
        String target = f_97732_.candidateNames.isEmpty() ? SiegeBlockEntity.text("no_target").getString()
                : f_97732_.candidateNames.get(Math.min(selected, f_97732_.candidateNames.size() - 1));
        // When the machine's specified entry is in candidates, selected snaps to its index, so the
        // arrows step from the machine's choice. An index of -1 keeps the local selection.
        if (machine.specified != null) {
            int canonicalSelection = f_97732_.candidates.indexOf(machine.specified);
            if (canonicalSelection >= 0) {
                selected = canonicalSelection;
                target = f_97732_.candidateNames.get(canonicalSelection);
            }
        }
        line(g, Component.m_237113_(target), 31, 108, 108, 0xF4E5C8);
        for (int i = 0; i < 4; i++) {
            int x = 16 + i * 42; cell(g, x, 125);
            g.m_280480_(new ItemStack(SiegeBlockEntity.stone(i)), f_97735_ + x, f_97736_ + 125);
            String count = machine.stones[i].toString();
            // Counts longer than 4 characters become 3 characters plus an ellipsis; for example,
            // "12345" shows as "123…".
            line(g, Component.m_237113_(count.length() > 4 ? count.substring(0, 3) + "…" : count), x + 19, 130, 23, 0xE8C982);
        }
        // Draws a cell frame behind each menu slot at the slot's own position.
        for (Slot slot : f_97732_.f_38839_) cell(g, slot.f_40220_, slot.f_40221_);
    }
    /**
     * Draws an 18x18 border and then a 16x16 fill inset by 1, framing a 16-pixel item.
     */
    private void cell(GuiGraphics g, int x, int y) {
        g.m_280509_(f_97735_ + x - 1, f_97736_ + y - 1, f_97735_ + x + 17, f_97736_ + y + 17, 0xFF8B6C3E);
        g.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + 16, f_97736_ + y + 16, 0xFF21180F);
    }
    /**
     * Only the spirit layout draws labels here. These coordinates carry no f_97735_/f_97736_
     * offset, unlike the background pass.
     */
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {
        if (!f_97732_.machine.kind().spirit) return;
        g.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), 152), 14, 12, 0xF2DEAF, false);
        g.m_280614_(f_96547_, f_169604_, 16, 144, 0xCABB9F, false);
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // m_280273_ runs first, then super, then m_280072_, so the tooltips below draw after the
        // rest of the screen.
        m_280273_(g); super.m_88315_(g, mx, my, pt); m_280072_(g, mx, my);
        if (f_97732_.machine.kind().spirit) {
        // The hover band covers the stats line and shows stats plus energy cost and blast.
        if (mx >= f_97735_ + 14 && mx <= f_97735_ + 180 && my >= f_97736_ + 50 && my <= f_97736_ + 63)
            g.m_280677_(f_96547_, List.of(SiegeBlockEntity.text("stats", f_97732_.machine.kind().damage(f_97732_.machine.tier()),
                            f_97732_.machine.kind().range(f_97732_.machine.tier()), f_97732_.machine.kind().reload(f_97732_.machine.tier()) / 20F),
                    SiegeBlockEntity.text("energy", f_97732_.machine.kind().cost(f_97732_.machine.tier()),
                            f_97732_.machine.kind().blast(f_97732_.machine.tier()))), Optional.empty(), mx, my);
        // Each hover box is 38 pixels wide, spanning the icon and its count text.
        for (int i = 0; i < 4; i++) if (mx >= f_97735_ + 16 + i * 42 && mx < f_97735_ + 54 + i * 42
                && my >= f_97736_ + 124 && my < f_97736_ + 142)
            g.m_280677_(f_96547_, List.of(SiegeBlockEntity.text("stone_count", f_97732_.machine.stones[i].toString()), SiegeBlockEntity.text("stone_hint")), Optional.empty(), mx, my);
        }
    }
    @Override public boolean m_6375_(double mx, double my, int button) {
        // The non-spirit layout has no click areas of its own.
        if (!f_97732_.machine.kind().spirit) return super.m_6375_(mx, my, button);
        // Only the 16x16 icon responds, which is narrower than the tooltip box. A left click sends
        // the stone index 0 to 3 and consumes the event.
        if (button == 0) for (int i = 0; i < 4; i++) if (mx >= f_97735_ + 16 + i * 42 && mx < f_97735_ + 32 + i * 42
                && my >= f_97736_ + 125 && my < f_97736_ + 141) { send(i); return true; }
        return super.m_6375_(mx, my, button);
    }
}
