/*
 * Shows a scaled settings plate over the identity-draw screen, where the local player picks a
 * cultivation difficulty and toggles realm-learning restrictions and death realm loss. The setup
 * override lays out every widget in unscaled plate coordinates. Each render pass rereads the
 * player's capability data and RealmLearningRestrictionClient to set labels, tooltips and which
 * buttons are active, so the shown selection always comes from that data. Presses only send
 * packets or toggle the client flag, and the plate reflects the change once that data updates.
 * Mouse input is divided by the same scale as drawing so hit tests line up with the plate.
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
    /**
     * Drawn beneath the plate every frame and shown again on close; during setup it is first given
     * the same client and screen size.
     */
    private final IdentityDrawScreen parent;
    /**
     * One button per difficulty, filled during setup and read each render to enable and highlight
     * them.
     */
    private final EnumMap<CultivationDifficulty, FatePlateArt.JadeButton> choices =
            new EnumMap<>(CultivationDifficulty.class);
    private Button realm;
    private Button deathRealmLoss;
    /**
     * Plate top-left in unscaled space, before the render scale is applied.
     */
    private int x;
    private int y;
    /**
     * Plate size in unscaled units; the same bounds decide whether a click falls outside and
     * closes the screen.
     */
    private static final int W = 218;
    private static final int H = 224;

    public FateSettingsScreen(IdentityDrawScreen parent) {
        super(Component.m_237115_("screen.teldavo_cultivation.fate_settings"));
        this.parent = parent;
    }

    /**
     * Shrinks the plate when either screen dimension minus 12 falls below 480 or 368, and never
     * enlarges past 1. Example: a 400x300 screen gives min(388/480, 288/368) = min(0.808, 0.783),
     * about 0.783.
     */
    private float scale() {
        return Math.min(1F, Math.min((f_96543_ - 12F) / 480F, (f_96544_ - 12F) / 368F));
    }

    /**
     * Falls back to HARD when there is no player or no capability data; render compares each
     * choice with this to pick the highlighted one.
     */
    public static CultivationDifficulty selected() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? CultivationDifficulty.HARD :
                CultivationCapability.get(player)
                        .map(data -> data.getCultivationDifficulty())
                        .orElse(CultivationDifficulty.HARD);
    }

    @Override
    protected void m_7856_() {
        parent.m_6574_(f_96541_, f_96543_, f_96544_);
        // Centres a 480x368 area in unscaled space, then offsets the plate 12 and 25 into it; the
        // cast happens before the integer halving. Example: width 400 at scale 0.783 gives
        // (int)(511.1 - 480) = 31, 31 / 2 = 15, plus 12 = 27.
        x = (int) (f_96543_ / scale() - 480F) / 2 + 12;
        y = (int) (f_96544_ / scale() - 368F) / 2 + 25;
        // Cleared so a repeated setup rebuilds the map against the newly added buttons.
        this.choices.clear();
        m_142416_(new FatePlateArt.CloseButton(x + W - 25, y + 5, 18, 16, Component.m_237115_("gui.close"),
                button -> m_7379_()));
        this.realm = m_142416_(new FatePlateArt.JadeButton(x + 10, y + 29, 198, 19, Component.m_237119_(),
                button -> RealmLearningRestrictionClient.toggle()));
        // Asks the server for the inverse of the current flag; without a player or capability
        // nothing is sent.
        this.deathRealmLoss = m_142416_(new FatePlateArt.JadeButton(x + 10, y + 168, 198, 20, Component.m_237119_(),
                button -> {
                    if (f_96541_.f_91074_ != null) {
                        CultivationCapability.get(f_96541_.f_91074_)
                                .ifPresent(data -> ModNetwork.CHANNEL.sendToServer(
                                        new SetDeathRealmLossPacket(!data.isDeathRealmLossEnabled())));
                    }
                }));
        // Buttons are 48 wide and spaced 50 apart by ordinal, so they follow enum declaration
        // order; the second starts at x + 60.
        for (CultivationDifficulty difficulty : CultivationDifficulty.values()) {
            FatePlateArt.JadeButton button = m_142416_(new FatePlateArt.JadeButton(x + 10 + difficulty.ordinal() * 50, y + 75,
                    48, 20, difficulty.label(), value -> {
                        if (f_96541_.f_91074_ != null) {
                            ModNetwork.CHANNEL.sendToServer(new SetCultivationDifficultyPacket(difficulty.id()));
                        }
                    }));
            button.m_257544_(Tooltip.m_257550_(difficulty.description()));
            choices.put(difficulty, button);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent gets a cursor at -100,-100 instead of the real one, so its widgets are not
        // driven by the cursor over the plate.
        this.parent.m_88315_(graphics, -100, -100, partialTick);
        CultivationData data = f_96541_.f_91074_ == null ? null :
                CultivationCapability.get(f_96541_.f_91074_).orElse(null);
        // Missing data counts as forced, which disables every difficulty button and draws the
        // locked line.
        boolean forced = data == null || data.isCultivationDifficultyForced();
        deathRealmLoss.f_93623_ = data != null && !data.isDeathRealmLossForced();
        deathRealmLoss.m_93666_(Component.m_237115_(data != null && data.isDeathRealmLossEnabled()
                ? "screen.teldavo_cultivation.death_realm_loss.enabled"
                : "screen.teldavo_cultivation.death_realm_loss.disabled"));
        deathRealmLoss.m_257544_(Tooltip.m_257550_(Component.m_237115_(data != null && data.isDeathRealmLossForced()
                ? "screen.teldavo_cultivation.death_realm_loss.locked"
                : "screen.teldavo_cultivation.death_realm_loss.hint")));
        realm.f_93623_ = RealmLearningRestrictionClient.isAvailable() && !RealmLearningRestrictionClient.isForced();
        realm.m_93666_(Component.m_237115_(RealmLearningRestrictionClient.isEnabled()
                ? "screen.teldavo_cultivation.realm_learning_restrictions.enabled"
                : "screen.teldavo_cultivation.realm_learning_restrictions.disabled"));
        realm.m_257544_(Tooltip.m_257550_(Component.m_237115_(RealmLearningRestrictionClient.isForced()
                ? "screen.teldavo_cultivation.realm_learning_restrictions.locked"
                : "screen.teldavo_cultivation.realm_learning_restrictions.hint")));
        // The current difficulty's button is disabled and marked selected; the rest are enabled
        // only when difficulty is not forced.
        for (Map.Entry<CultivationDifficulty, FatePlateArt.JadeButton> entry : choices.entrySet()) {
            entry.getValue().f_93623_ = !forced && entry.getKey() != selected();
            entry.getValue().selected(entry.getKey() == selected());
        }
        // Scales everything after this by scale() and moves it 200 units in depth so the plate
        // covers the parent; it is undone after the widgets draw, keeping the setup positions in
        // the same scaled space.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale(), scale(), 1F);
        graphics.m_280168_().m_252880_(0F, 0F, 200F);
        FatePlateArt.rounded(graphics, x + 2, y + 3, W, H, 8, 0x33000000);
        FatePlateArt.surface(graphics, x, y, W, H, 8, 0xFFFCF8EF, 0xFFE0D4B8);
        graphics.m_280614_(f_96547_, f_96539_, x + 10, y + 10, 0xFF8A6B1F, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.difficulty"), x + 10, y + 59,
                0xFF2E2818, false);
        // Wraps the selected description to W - 22 = 196 units and steps down 11 per line from y +
        // 104.
        int line = y + 104;
        for (FormattedCharSequence sequence : f_96547_.m_92923_(selected().description(), W - 22)) {
            graphics.m_280649_(f_96547_, sequence, x + 11, line, 0xFF6B5F49, false);
            line += 11;
        }
        if (forced) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.difficulty_locked"), x + 11,
                    y + 149, 0xFF8A6B1F, false);
        }
        int deathLine = y + 195;
        for (FormattedCharSequence sequence : f_96547_.m_92923_(Component.m_237115_(
                "screen.teldavo_cultivation.death_realm_loss.breakthrough"), W - 22)) {
            graphics.m_280649_(f_96547_, sequence, x + 11, deathLine, 0xFF6B5F49, false);
            deathLine += 11;
        }
        // Cursor is divided by the scale so widget hover matches the scaled layout.
        super.m_88315_(graphics, (int) (mouseX / scale()), (int) (mouseY / scale()), partialTick);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Converts to plate space; a click outside the W x H plate closes the screen and is
        // reported handled, so widgets never see it.
        mouseX /= scale();
        mouseY /= scale();
        if (mouseX < x || mouseX >= x + W || mouseY < y || mouseY >= y + H) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mouseX / scale(), mouseY / scale(), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are scaled as well as the position.
        return super.m_7979_(mouseX / scale(), mouseY / scale(), button, dragX / scale(), dragY / scale());
    }

    @Override
    public void m_7379_() {
        // Closing shows the parent again instead of leaving the screen empty.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
