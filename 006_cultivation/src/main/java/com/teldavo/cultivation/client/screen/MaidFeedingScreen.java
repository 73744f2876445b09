/*
 * Lets the player pick one slot of their own inventory and send that stack to the maid in a single
 * feed packet. Clicks on a 9x4 grid choose a slot: the bottom grid row maps to inventory slots 0-8
 * and the three rows above to 9-35. The confirm button remembers the menu's feed nonce once sent
 * and stays disabled until the menu reports a different nonce, so each nonce is sent once. The
 * book is drawn behind as a backdrop and closing returns to it.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.network.MaidFeedPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class MaidFeedingScreen extends StyledPopupScreen {
    private final CultivationScreen book;
    private final MaidCultivationMenu menu;

    private static final int W = 244;
    private static final int H = 184;

    private int left;
    private int top;
    /**
     * -1 means no slot is chosen.
     */
    private int selected = -1;
    /**
     * The nonce last sent; compared with the menu's current nonce to disable the button.
     */
    private UUID pending;
    private Button feed;

    public MaidFeedingScreen(
        CultivationScreen book,
        MaidCultivationMenu menu
    ) {
        super(tr("feed"));
        this.book = book;
        this.menu = menu;
    }

    private static Component tr(String key) {
        return Component.m_237115_(
            "maid.teldavo_cultivation.panel." + key
        );
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        book.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;
        addClose(left, top, W);
        feed = m_142416_(PopupButton.secondary(
                tr("feed_confirm"),
                b -> {
                    // Ignores clicks until a slot is chosen and the menu has a nonce.
                    if (selected < 0 || menu.feedNonce() == null) {
                        return;
                    }
                    pending = menu.feedNonce();
                    // Sends the slot index together with a copy of the stack as this client
                    // currently sees it.
                    ModNetwork.CHANNEL.sendToServer(
                        new MaidFeedPacket(
                            menu.entityId,
                            menu.entityUuid,
                            menu.f_38840_,
                            pending,
                            selected,
                            f_96541_.f_91074_
                                .m_150109_()
                                .m_8020_(selected)
                                .m_41777_()
                        )
                    );
                })
            .bounds(left + 72, top + 155, 100, 20)
            .build());
    }

    private int slot(double x, double y) {
        // Cells are 20 pixels on a 22-pixel pitch, so the 2-pixel gaps count toward the cell on
        // their left or above; a point 50 pixels right of the grid start gives col floor(50 / 22)
        // = 2, which on the bottom row is slot 2 and on the top row is slot 2 + 0 + 9 = 11.
        int col = (int) Math.floor((x - left - 23) / 22);
        int row = (int) Math.floor((y - top - 54) / 22);
        if (col < 0 || col >= 9 || row < 0 || row >= 4) {
            return -1;
        }
        // Bottom row shows the hotbar (inventory slots 0-8)
        return row == 3 ? col : col + row * 9 + 9;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        int slot = slot(x, y);
        // Only the left button selects; an empty slot can be selected but keeps the confirm button
        // disabled.
        if (button == 0 && slot >= 0) {
            selected = slot;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int x, int y, float partial) {
        book.m_88315_(
            graphics,
            (int) (f_96543_ / 2f - 101f * book.panelScale()),
            (int) (f_96544_ / 2f - 47f * book.panelScale()),
            partial
        );
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 400);
        popup(graphics, left, top, W, H);
        graphics.m_280554_(
            f_96547_,
            tr("feed_hint"),
            left + 12,
            top + 27,
            W - 24,
            0xFF607385
        );
        int hovered = slot(x, y);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // Same row-to-slot mapping as slot(x, y), so the highlight and click targets line
                // up.
                int slot = row == 3 ? col : col + row * 9 + 9;
                int sx = left + 23 + col * 22;
                int sy = top + 54 + row * 22;
                graphics.m_280509_(
                    sx,
                    sy,
                    sx + 20,
                    sy + 20,
                    slot == selected ? 0xAA527889 : 0x33343D45
                );
                ItemStack stack = f_96541_.f_91074_
                    .m_150109_()
                    .m_8020_(slot);
                graphics.m_280480_(stack, sx + 2, sy + 2);
                graphics.m_280370_(f_96547_, stack, sx + 2, sy + 2);
            }
        }
        // The label switches to the teaching text when the chosen stack is a technique book.
        feed.m_93666_(tr(
            selected >= 0
                && f_96541_.f_91074_
                    .m_150109_()
                    .m_8020_(selected)
                    .m_41720_() instanceof TechniqueBookItem
                ? "teach_confirm"
                : "feed_confirm"
        ));
        // Active only for a non-empty chosen slot and a nonce that exists and has not yet been
        // sent.
        feed.f_93623_ = selected >= 0
            && !f_96541_.f_91074_
                .m_150109_()
                .m_8020_(selected)
                .m_41619_()
            && menu.feedNonce() != null
            && !menu.feedNonce().equals(pending);

        super.m_88315_(graphics, x, y, partial);
        if (hovered >= 0) {
            ItemStack stack = f_96541_.f_91074_
                .m_150109_()
                .m_8020_(hovered);
            // Empty slots get no tooltip.
            if (!stack.m_41619_()) {
                graphics.m_280153_(f_96547_, stack, x, y);
            }
        }
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        // Closes when there is no player, the open container is not this menu, or the menu's check
        // fails.
        if (f_96541_.f_91074_ == null
            || f_96541_.f_91074_.f_36096_ != menu
            || !menu.m_6875_(f_96541_.f_91074_)) {
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_6915_();
            }
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Closing returns to the book instead of clearing the screen.
        f_96541_.m_91152_(book);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
