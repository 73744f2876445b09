/*
 * Draws a chest-style grid sized to the menu's row count by blitting two slices of one background
 * texture: the container rows, then the player inventory. It also adds a 20-pixel button left of
 * the panel that swaps to CorpseAptitudeScreen, passing this screen as parent and the menu's
 * stored snapshot as fallback. m_181908_ re-evaluates the button's enabled state on each call from
 * f_97732_.m_142621_().m_41619_(). openAptitude repeats that test, so a click while the test is
 * false does nothing.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.inventory.CorpseLootMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/** Chest-style corpse loot grid with a compact button that opens the aptitude sheet. */
@OnlyIn(Dist.CLIENT)
public class CorpseLootScreen extends AbstractContainerScreen<CorpseLootMenu> {

    private static final ResourceLocation CONTAINER_BACKGROUND =
            new ResourceLocation("textures/gui/container/generic_54.png");
    static final int BUTTON_SIZE = 20;
    static final int BUTTON_GAP = 2;

    /**
     * The row count is read once from the menu and drives both the panel height and the two
     * background slices.
     */
    private final int containerRows;
    private AptitudeButton aptitudeButton;

    public CorpseLootScreen(CorpseLootMenu menu, Inventory playerInventory,
                            Component title) {
        super(menu, playerInventory, title);
        this.containerRows = menu.m_39265_();
        // The height grows 18 pixels per row. For example, 3 rows give 114 + 54 = 168, and
        // f_97731_ = 168 - 94 = 74.
        this.f_97727_ = 114 + containerRows * 18;
        this.f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Place the button left of the panel, clamped to the screen edge.
        int x = Math.max(BUTTON_GAP, f_97735_ - BUTTON_SIZE - BUTTON_GAP);
        int y = f_97736_ + BUTTON_GAP;
        aptitudeButton = m_142416_(new AptitudeButton(
                x, y, button -> openAptitude()));
        aptitudeButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                "screen.teldavo_cultivation.corpse.aptitude.button")));
        refreshButtonState();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        refreshButtonState();
    }

    private void refreshButtonState() {
        if (aptitudeButton != null) {
            // The button is enabled only while m_142621_() is empty, the same condition
            // openAptitude checks.
            aptitudeButton.f_93623_ = f_97732_.m_142621_().m_41619_();
        }
    }

    private void openAptitude() {
        if (f_96541_ == null || !f_97732_.m_142621_().m_41619_()) return;
        // Pass the menu's stored snapshot as a fallback for when the corpse
        // entity is no longer available.
        f_96541_.m_91152_(new CorpseAptitudeScreen(
                this, f_97732_.corpseEntityId(), f_97732_.storedSnapshot));
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY,
                       float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick,
                            int mouseX, int mouseY) {
        int left = (f_96543_ - f_97726_) / 2;
        int top = (f_96544_ - f_97727_) / 2;
        graphics.m_280218_(CONTAINER_BACKGROUND, left, top, 0, 0,
                f_97726_, containerRows * 18 + 17);
        graphics.m_280218_(CONTAINER_BACKGROUND, left, top + containerRows * 18 + 17,
                0, 126, f_97726_, 96);
    }

    static final class AptitudeButton extends Button {

        AptitudeButton(int x, int y, OnPress onPress) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.m_237119_(), onPress,
                    f_252438_);
        }

        @Override
        protected void m_87963_(@NotNull GuiGraphics graphics, int mouseX,
                                    int mouseY, float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            // A compact figure silhouette drawn inside the fixed icon box.
            int color = !f_93623_ ? 0xFF8B8B8B
                    : m_198029_() ? 0xFF7A1E1E : 0xFF3A2A22;
            drawSilhouette(graphics, m_252754_(), m_252907_(), color);
        }

        /**
         * Each rectangle is offset by the button's current position, so the figure follows the
         * button wherever it is placed.
         */
        static void drawSilhouette(GuiGraphics graphics, int x, int y, int color) {
            for (int[] rect : SILHOUETTE) {
                graphics.m_280509_(x + rect[0], y + rect[1], x + rect[2], y + rect[3], color);
            }
        }

        /** {left, top, right, bottom} in the button's 20-pixel coordinate space. */
        static final int[][] SILHOUETTE = {
                {8, 3, 12, 4},     // crown
                {7, 4, 13, 8},     // hair and brow
                {9, 8, 11, 9},     // neck
                {6, 9, 14, 10},    // shoulders
                {5, 10, 15, 14},   // robe and sash
                {7, 14, 13, 15},   // lower robe
                {7, 15, 9, 18},    // left footwear
                {11, 15, 13, 18},  // right footwear
        };
    }
}
