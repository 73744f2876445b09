/*
 * Shows a settings panel over IdentityDrawScreen for the player's cultivation difficulty, the
 * realm learning restriction and death realm loss. Buttons only send requests, to the server
 * through ModNetwork or to RealmLearningRestrictionClient. Each frame the render method reads the
 * current state back from the player's CultivationData and from RealmLearningRestrictionClient to
 * set labels, tooltips and which buttons are active. Everything is drawn in a scaled pose, so the
 * mouse handlers divide incoming coordinates by the same scale before passing them on. The parent
 * is drawn underneath, and the screen returns to it when closed.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.RealmLearningRestrictionClient;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetCultivationDifficultyPacket;
import com.teldavo.cultivation.network.SetDeathRealmLossPacket;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FateSettingsScreen extends Screen {
    private final IdentityDrawScreen parent;
    private final EnumMap<CultivationDifficulty, FatePlateArt.JadeButton> choices = new EnumMap<>(CultivationDifficulty.class);
    private Button realm;
    private Button deathRealmLoss;
    /**
     * The panel origin, in the scaled coordinate space, set during widget setup.
     */
    private int x, y;
    private static final int W = 218;
    private static final int H = 224;
    /**
     * Extra height in scaled units from description lines past the fourth. It is set while
     * rendering and also read by the click handler to size the panel.
     */
    private int extraDescriptionHeight;

    public FateSettingsScreen(IdentityDrawScreen parent) {
        super(Component.m_237115_("screen.teldavo_cultivation.fate_settings"));
        this.parent = parent;
    }

    private float scale() {
        // Fits a 480 by 368 layout into the window minus 12 pixels each way and never enlarges it.
        // Example: a 360 by 400 window gives min(348/480, 388/368) = 0.725.
        return Math.min(1, Math.min((f_96543_ - 12F) / 480F, (f_96544_ - 12F) / 368F));
    }

    public static CultivationDifficulty selected() {
        var player = Minecraft.m_91087_().f_91074_;
        // Falls back to HARD when there is no player or no capability data.
        return player == null ? CultivationDifficulty.HARD
            : CultivationCapability.get(player).map(d -> d.getCultivationDifficulty())
                .orElse(CultivationDifficulty.HARD);
    }

    @Override
    protected void m_7856_() {
        // Gives the parent the current window size, since it is drawn underneath.
        parent.m_6574_(f_96541_, f_96543_, f_96544_);
        // Centres the 480 by 368 layout within the window size divided by scale, then offsets the
        // panel by 12 and 25.
        x = (int) (f_96543_ / scale() - 480F) / 2 + 12;
        y = (int) (f_96544_ / scale() - 368F) / 2 + 25;
        choices.clear();
        m_142416_(new FatePlateArt.CloseButton(x + W - 25, y + 5, 18, 16,
            Component.m_237115_("gui.close"), b -> m_7379_()));
        realm = m_142416_(new FatePlateArt.JadeButton(x + 10, y + 29, 198, 19, Component.m_237119_(),
            b -> RealmLearningRestrictionClient.toggle()));
        deathRealmLoss = m_142416_(new FatePlateArt.JadeButton(x + 10, y + 168, 198, 20,
            Component.m_237119_(), b -> {
                if (f_96541_.f_91074_ != null) {
                    CultivationCapability.get(f_96541_.f_91074_).ifPresent(data ->
                        ModNetwork.CHANNEL.sendToServer(new SetDeathRealmLossPacket(!data.isDeathRealmLossEnabled())));
                }
            }));
        for (CultivationDifficulty difficulty : CultivationDifficulty.values()) {
            // Difficulty buttons are laid out 50 units apart by ordinal.
            var button = m_142416_(new FatePlateArt.JadeButton(x + 10 + difficulty.ordinal() * 50, y + 75, 48, 20,
                difficulty.label(), b -> {
                    if (f_96541_.f_91074_ != null) {
                        // Only the id is sent; the highlighted choice changes once the player's
                        // data reflects the change.
                        ModNetwork.CHANNEL.sendToServer(new SetCultivationDifficultyPacket(difficulty.id()));
                    }
                }));
            button.m_257544_(Tooltip.m_257550_(difficulty.description()));
            choices.put(difficulty, button);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The parent is drawn with the mouse placed off-screen at -100, -100.
        parent.m_88315_(g, -100, -100, partial);
        CultivationData data = f_96541_.f_91074_ == null ? null
            : CultivationCapability.get(f_96541_.f_91074_).orElse(null);
        var lines = f_96547_.m_92923_(selected().description(), 196);
        // Each wrapped line past the fourth adds 11 units. For example, six lines give 22, which
        // moves the death realm loss button, its hint and the panel's bottom edge down.
        extraDescriptionHeight = Math.max(0, lines.size() - 4) * 11;
        deathRealmLoss.m_253211_(y + 168 + extraDescriptionHeight);
        // Without data the difficulty counts as forced, so every difficulty button stays inactive.
        boolean forced = data == null || data.isCultivationDifficultyForced();
        deathRealmLoss.f_93623_ = data != null && !data.isDeathRealmLossForced();
        deathRealmLoss.m_93666_(Component.m_237115_(data != null && data.isDeathRealmLossEnabled()
            ? "screen.teldavo_cultivation.death_realm_loss.enabled"
            : "screen.teldavo_cultivation.death_realm_loss.disabled"));
        deathRealmLoss.m_257544_(Tooltip.m_257550_(Component.m_237115_(
            data != null && data.isDeathRealmLossForced()
                ? "screen.teldavo_cultivation.death_realm_loss.locked"
                : "screen.teldavo_cultivation.death_realm_loss.hint")));
        realm.f_93623_ = RealmLearningRestrictionClient.isAvailable() && !RealmLearningRestrictionClient.isForced();
        realm.m_93666_(Component.m_237115_(RealmLearningRestrictionClient.isEnabled()
            ? "screen.teldavo_cultivation.realm_learning_restrictions.enabled"
            : "screen.teldavo_cultivation.realm_learning_restrictions.disabled"));
        realm.m_257544_(Tooltip.m_257550_(Component.m_237115_(RealmLearningRestrictionClient.isForced()
            ? "screen.teldavo_cultivation.realm_learning_restrictions.locked"
            : "screen.teldavo_cultivation.realm_learning_restrictions.hint")));
        for (var entry : choices.entrySet()) {
            // A difficulty button is clickable only when the choice is not forced and the button
            // is not already the current difficulty.
            entry.getValue().f_93623_ = !forced && entry.getKey() != selected();
            entry.getValue().selected(entry.getKey() == selected());
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale(), scale(), 1);
        // Raises z by 200 so the panel is drawn in front of the parent's content.
        g.m_280168_().m_252880_(0, 0, 200);
        FatePlateArt.rounded(g, x + 2, y + 3, W, H + extraDescriptionHeight, 8, 0x33000000);
        FatePlateArt.surface(g, x, y, W, H + extraDescriptionHeight, 8, 0xFFFCF8EF, 0xFFE0D4B8);
        g.m_280614_(f_96547_, f_96539_, x + 10, y + 10, 0xFF8A6B1F, false);
        g.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.difficulty"), x + 10, y + 59, 0xFF2E2818, false);
        int lineY = y + 104;
        for (var line : lines) {
            g.m_280649_(f_96547_, line, x + 11, lineY, 0xFF6B5F49, false);
            lineY += 11;
        }
        if (forced) {
            g.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.difficulty_locked"), x + 11,
                y + 149 + extraDescriptionHeight, 0xFF8A6B1F, false);
        }
        int deathHintY = y + 195 + extraDescriptionHeight;
        for (var line : f_96547_.m_92923_(Component.m_237115_(
            "screen.teldavo_cultivation.death_realm_loss.breakthrough"), 196)) {
            g.m_280649_(f_96547_, line, x + 11, deathHintY, 0xFF6B5F49, false);
            deathHintY += 11;
        }
        // Widgets are placed in scaled units, so the mouse position is divided by scale for hover
        // checks.
        super.m_88315_(g, (int) (mx / scale()), (int) (my / scale()), partial);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        mx /= scale();
        my /= scale();
        // A press outside the panel closes the screen and is consumed. The bound uses the extra
        // height from the last render.
        if (mx < x || mx >= x + W || my < y || my >= y + H + extraDescriptionHeight) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        return super.m_6348_(mx / scale(), my / scale(), button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Drag deltas are divided by scale as well, so drag distances match the scaled layout.
        return super.m_7979_(mx / scale(), my / scale(), button, dx / scale(), dy / scale());
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent screen instead of leaving the screen empty.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
