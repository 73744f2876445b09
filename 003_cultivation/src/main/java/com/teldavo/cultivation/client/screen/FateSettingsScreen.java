/*
 * Settings panel drawn over an IdentityDrawScreen: each frame it redraws the parent underneath,
 * then draws a scaled panel with a realm-learning toggle and one button per CultivationDifficulty.
 * The difficulty buttons only send a SetCultivationDifficultyPacket. The screen never changes the
 * difficulty locally; instead it rereads the player's capability on every m_88315_ call and
 * updates each button's enabled and selected state from it. All mouse input is divided by the same
 * scale used for drawing, so hit tests match what is on screen. A click outside the panel or
 * m_7379_ returns to the parent.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.RealmLearningRestrictionClient;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetCultivationDifficultyPacket;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class FateSettingsScreen extends Screen {
    private final IdentityDrawScreen parent;
    /**
     * Cleared at the start of m_7856_, so a rerun replaces the entries instead of keeping buttons
     * from an earlier layout.
     */
    private final EnumMap<CultivationDifficulty, FatePlateArt.JadeButton> choices = new EnumMap<>(CultivationDifficulty.class);
    private Button realm;
    private int x, y;
    /**
     * Panel size in layout units, before scale() is applied.
     */
    private static final int W = 218, H = 164;

    public FateSettingsScreen(IdentityDrawScreen parent) {
        super(Component.m_237115_("screen.teldavo_cultivation.fate_settings"));
        this.parent = parent;
    }

    /**
     * Shrinks the layout when the window is smaller than 480x368 plus a 12 px margin, never
     * enlarges it. For example, width 372 and height 500 give min(1, 0.75, 1.33) = 0.75.
     */
    private float scale() { return Math.min(1, Math.min((f_96543_ - 12) / 480.0F, (f_96544_ - 12) / 368.0F)); }

    /**
     * Falls back to HARD when there is no local player or no capability.
     */
    public static CultivationDifficulty selected() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? CultivationDifficulty.HARD :
                CultivationCapability.get(player).map(CultivationData::getCultivationDifficulty).orElse(CultivationDifficulty.HARD);
    }

    @Override
    protected void m_7856_() {
        // The parent gets the current size too, since this screen draws it as a backdrop every
        // frame.
        parent.m_6574_(this.f_96541_, this.f_96543_, this.f_96544_);
        // Centers the 480x368 layout in scaled space, then shifts by 12 and 25, e.g. width 600 at
        // scale 1 gives 60 + 12 = 72.
        x = (int) (f_96543_ / scale() - 480) / 2 + 12;
        y = (int) (f_96544_ / scale() - 368) / 2 + 25;
        choices.clear();
        m_142416_(new FatePlateArt.CloseButton(x + W - 25, y + 5, 18, 16, Component.m_237115_("gui.close"), b -> m_7379_()));
        realm = m_142416_(new FatePlateArt.JadeButton(x + 10, y + 29, 198, 19, Component.m_237119_(),
                b -> RealmLearningRestrictionClient.toggle()));
        for (var mode : CultivationDifficulty.values()) {
            // Buttons are spaced 50 apart by ordinal and are 48 wide, leaving 2 px gaps.
            var button = m_142416_(new FatePlateArt.JadeButton(x + 10 + mode.ordinal() * 50, y + 75, 48, 20,
                    mode.label(), b -> {
                // Only the mode id is sent; the highlighted choice comes from the capability read
                // in m_88315_.
                if (f_96541_.f_91074_ != null) {
                    ModNetwork.CHANNEL.sendToServer(new SetCultivationDifficultyPacket(mode.id()));
                }
            }));
            button.m_257544_(Tooltip.m_257550_(mode.description()));
            choices.put(mode, button);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The parent gets a mouse position of (-100, -100), so its hover checks see a point
        // off-screen.
        parent.m_88315_(g, -100, -100, partial);
        var data = f_96541_.f_91074_ == null ? null : CultivationCapability.get(f_96541_.f_91074_).orElse(null);
        // Missing capability data counts as forced, which disables every difficulty button.
        boolean forced = data == null || data.isCultivationDifficultyForced();
        // Enabled only while the restriction is available and not forced. The label and tooltip
        // are rebuilt every frame from the current client state.
        realm.f_93623_ = RealmLearningRestrictionClient.isAvailable() && !RealmLearningRestrictionClient.isForced();
        realm.m_93666_(Component.m_237115_(RealmLearningRestrictionClient.isEnabled()
                ? "screen.teldavo_cultivation.realm_learning_restrictions.enabled"
                : "screen.teldavo_cultivation.realm_learning_restrictions.disabled"));
        realm.m_257544_(Tooltip.m_257550_(Component.m_237115_(RealmLearningRestrictionClient.isForced()
                ? "screen.teldavo_cultivation.realm_learning_restrictions.locked"
                : "screen.teldavo_cultivation.realm_learning_restrictions.hint")));
        for (Map.Entry<CultivationDifficulty, FatePlateArt.JadeButton> entry : choices.entrySet()) {
            // The current mode is disabled as well as marked selected, so it cannot be sent again.
            entry.getValue().f_93623_ = !forced && entry.getKey() != selected();
            entry.getValue().selected(entry.getKey() == selected());
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale(), scale(), 1);
        // The z offset of 200 lifts the panel above the parent drawn earlier.
        g.m_280168_().m_252880_(0, 0, 200);
        FatePlateArt.rounded(g, x + 2, y + 3, W, H, 8, 0x33000000);
        FatePlateArt.surface(g, x, y, W, H, 8, 0xFFFCF8EF, FatePlateArt.EDGE);
        g.m_280614_(f_96547_, this.f_96539_, x + 10, y + 10, FatePlateArt.GOLD, false);
        g.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.difficulty"), x + 10, y + 59, FatePlateArt.TEXT, false);
        int lineY = y + 104;
        // Wraps the selected mode's description to 196 px, with 11 px per line.
        for (FormattedCharSequence line : f_96547_.m_92923_(selected().description(), 196)) {
            g.m_280649_(f_96547_, line, x + 11, lineY, FatePlateArt.SECONDARY, false);
            lineY += 11;
        }
        if (forced) g.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.difficulty_locked"), x + 11, y + 149, FatePlateArt.GOLD, false);
        // Mouse coordinates are mapped into scaled space so widget hover checks line up with the
        // drawn layout.
        super.m_88315_(g, (int)(mx / scale()), (int)(my / scale()), partial);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Converted once here and passed on already scaled, so super's hit tests use layout
        // coordinates.
        mx /= scale(); my /= scale();
        // A click outside the panel closes back to the parent and is consumed.
        if (mx < x || mx >= x + W || my < y || my >= y + H) { m_7379_(); return true; }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) { return super.m_6348_(mx / scale(), my / scale(), button); }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Drag deltas are divided too, so movement matches the scaled layout.
        return super.m_7979_(mx / scale(), my / scale(), button, dx / scale(), dy / scale());
    }

    @Override
    public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override
    public boolean m_7043_() { return false; }
}
