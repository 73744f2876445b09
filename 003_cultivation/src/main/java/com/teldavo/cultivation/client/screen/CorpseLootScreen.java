/*
 * Client-only container screen for a corpse loot menu. It sizes itself from the menu's row count
 * and draws the shared 54-slot chest texture in two slices, so the container part matches that
 * count. It also adds a square button left of the panel that switches to a CorpseAptitudeScreen
 * for the same corpse entity. The button's enabled flag is set when the widgets are built and
 * again on every m_181908_ call. openAptitude repeats the held-item check itself, so a stale
 * enabled flag cannot switch screens while a stack is held.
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

@OnlyIn(Dist.CLIENT)
public class CorpseLootScreen extends AbstractContainerScreen<CorpseLootMenu> {
    private static final ResourceLocation CONTAINER_BACKGROUND =
            new ResourceLocation("textures/gui/container/generic_54.png");

    static final int BUTTON_SIZE = 20;
    static final int BUTTON_GAP = 2;

    /** Rows of the corpse container. */
    private final int containerRows;
    private AptitudeButton aptitudeButton;

    public CorpseLootScreen(CorpseLootMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.containerRows = menu.m_39265_();
        // Height is 114 fixed pixels plus 18 per container row, e.g. 3 rows gives 114 + 54 = 168.
        this.f_97727_ = 114 + this.containerRows * 18;
        // f_97731_ is kept 94 below the height, so it moves down with each added row: 168 - 94 =
        // 74 for three rows.
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Puts the button left of f_97735_ with a 2 px gap. Math.max keeps it at least 2 px from
        // the screen edge when there is no room, e.g. f_97735_ = 10 gives max(2, -12) = 2.
        int buttonX = Math.max(BUTTON_GAP, this.f_97735_ - BUTTON_SIZE - BUTTON_GAP);
        int buttonY = this.f_97736_ + 2;
        // Kept in a field so refreshButtonState can toggle it later.
        this.aptitudeButton = this.m_142416_(new AptitudeButton(
                buttonX, buttonY, button -> openAptitude()));
        this.aptitudeButton.m_257544_(
                Tooltip.m_257550_(Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.button")));
        // Sets the initial state right away instead of waiting for the first m_181908_ call.
        refreshButtonState();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Re-evaluated on every m_181908_ call, so picking up or putting down a stack updates the
        // button without a click.
        refreshButtonState();
    }

    /** Enabled only while no item is held on the cursor. */
    private void refreshButtonState() {
        // Null until m_7856_ has created the button.
        if (this.aptitudeButton != null) {
            this.aptitudeButton.f_93623_ = this.f_97732_.m_142621_().m_41619_();
        }
    }

    private void openAptitude() {
        if (this.f_96541_ == null) {
            return;
        }
        // Checked again because the enabled flag only changes in refreshButtonState and can lag
        // behind the held stack.
        if (!this.f_97732_.m_142621_().m_41619_()) {
            return;
        }
        // Hands this screen and the menu's corpseEntityId() to the new CorpseAptitudeScreen.
        this.f_96541_.m_91152_(new CorpseAptitudeScreen(this, this.f_97732_.corpseEntityId()));
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before super and m_280072_ after it, so their output sits below and above
        // everything super draws.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Centers the panel by halving the spare width and height left around f_97726_ and
        // f_97727_.
        int left = (this.f_96543_ - this.f_97726_) / 2;
        int top = (this.f_96544_ - this.f_97727_) / 2;
        // Top: container rows.
        graphics.m_280218_(CONTAINER_BACKGROUND, left, top, 0, 0, this.f_97726_, this.containerRows * 18 + 17);
        // Bottom: the player's inventory and hotbar.
        graphics.m_280218_(CONTAINER_BACKGROUND, left, top + this.containerRows * 18 + 17, 0, 126, this.f_97726_, 96);
    }

    /** Button drawn as a small figure silhouette. */
    static final class AptitudeButton extends Button {
        /**
         * The message is empty because the silhouette drawn in m_87963_ takes the place of a
         * label.
         */
        AptitudeButton(int x, int y, OnPress onPress) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.m_237119_(), onPress,
                    Button.f_252438_);
        }

        @Override
        protected void m_87963_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // super draws first so the figure lands on top of its frame.
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            int x = this.m_252754_();
            int y = this.m_252907_();
            // Grey when disabled, dark red while m_198029_() is true, otherwise dark brown, all
            // ARGB with full alpha.
            int body = !this.f_93623_ ? 0xFF8B8B8B : this.m_198029_() ? 0xFF7A1E1E : 0xFF3A2A22;
            drawSilhouette(graphics, x, y, body);
        }

        /** A 20x20 silhouette: round head over shoulders, square base. */
        static void drawSilhouette(GuiGraphics graphics, int x, int y, int color) {
            // Each entry is offset from the button's corner and fits inside 20x20, e.g. the
            // widest, {5, 10, 15, 14}, covers columns 5 to 14.
            for (int[] r : SILHOUETTE) {
                graphics.m_280509_(x + r[0], y + r[1], x + r[2], y + r[3], color);
            }
        }

        // [x0, y0, x1, y1) rectangles composing the figure on the 20px grid.
        static final int[][] SILHOUETTE = {
                {8, 3, 12, 4},
                {7, 4, 13, 8},
                {9, 8, 11, 9},
                {6, 9, 14, 10},
                {5, 10, 15, 14},
                {7, 14, 13, 15},
                {7, 15, 9, 18},
                {11, 15, 13, 18},
        };
    }
}
