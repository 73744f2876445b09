/*
 * Shows a hold-to-open wheel of nine banner soul slots in a 3x3 grid, built from a tag the screen
 * receives when it opens. Each frame the cursor picks a slot, and the layout is scaled so the grid
 * and its text fit the window. On release, a qualifying slot is sent to the server as action 1
 * with the tag's nonce. Closing without that send reports action 2 instead. Each tick closes the
 * screen once the recorded hand no longer holds the banner.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.Window;
import com.teldavo.cultivation.client.BannerWheelInput;
import com.teldavo.cultivation.network.BannerWheelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianku.BannerLedger;
import com.teldavo.cultivation.tianku.BannerStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

public final class BannerWheelScreen extends HoldWheelScreen {
    private final CompoundTag data;
    private final BannerSoulPortraits portraits = new BannerSoulPortraits();
    private int selected = -1, left, top;
    private boolean moved, submitted;
    private float scale = 1;

    public BannerWheelScreen(CompoundTag data) {
        super(tr("title"), Minecraft.m_91087_().f_91066_.f_92096_);
        this.data = data;
    }

    public static Component tr(String key, Object... args) {
        return Component.m_237110_("wanhun.wheel." + key, args);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Shrinks the layout to fit a 270x248 area inside a 6px margin, never enlarging it. For
        // example, a width of 200 gives 188/270 ≈ 0.70.
        scale = Math.min(1, Math.min((f_96543_ - 12) / 270f, (f_96544_ - 12) / 248f));
        // Centres the 174px grid (three 54px cells and two gaps) in scaled coordinates. At scale 1
        // and width 400, left is (400 - 174) / 2 = 113.
        left = (int)(f_96543_ / scale - 174) / 2;
        top = (int)(f_96544_ / scale - 174) / 2;
    }

    private CompoundTag row(int slot) {
        // Returns the first soul whose Slot matches, or null if none does, which includes slot -1.
        return data.m_128437_("Souls", 10).stream().map(x -> (CompoundTag) x)
                .filter(x -> x.m_128451_("Slot") == slot).findFirst().orElse(null);
    }

    private int cost() {
        // Defaults to 5 when the tag has no cost and never returns less than 1.
        return data.m_128441_("Cost") ? Math.max(1, data.m_128451_("Cost")) : 5;
    }

    // 3x3 grid of 54px cells with 4px gaps; nothing is selected until the cursor has left the centre
    private void select(double mx, double my) {
        mx /= scale;
        my /= scale;
        // Latches once the cursor is more than 8 scaled pixels from the centre and is never
        // cleared, so returning to the centre keeps selection active.
        if (Math.abs(mx - f_96543_ / scale / 2) > 8 || Math.abs(my - f_96544_ / scale / 2) > 8) moved = true;
        int x = (int)mx - left, y = (int)my - top;
        // The modulo test rejects the gaps. With x = 120 and y = 10, 120 % 58 = 4 gives column 2,
        // row 0, slot 2. With x = 56 the cursor is in a gap, so the result is -1.
        selected = moved && x >= 0 && y >= 0 && x < 174 && y < 174 && x % 58 < 54 && y % 58 < 54
                ? y / 58 * 3 + x / 58 : -1;
    }

    @Override
    protected void refreshSelectionFromCurrentMouse() {
        double[] x = {0}, y = {0};
        Window window = f_96541_.m_91268_();
        GLFW.glfwGetCursorPos(window.m_85439_(), x, y);
        // Converts raw window cursor coordinates into GUI coordinates by the ratio of GUI size to
        // window size.
        select(x[0] * f_96543_ / window.m_85443_(), y[0] * f_96544_ / window.m_85444_());
    }

    @Override
    protected void commitSelectionOnRelease() {
        CompoundTag row = row(selected);
        // Sends only for an occupied, inactive slot the current power can pay for; otherwise
        // nothing is sent and removal reports a cancel.
        if (row != null && !row.m_128471_("Active") && data.m_128454_("Power") >= cost()) {
            submitted = true;
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new BannerWheelActionPacket(
                    data.m_128342_("Nonce"), 1, selected, row.m_128342_("Id")));
        }
    }

    @Override
    public void m_7861_() {
        // Marking the screen as submitted stops the cancel action from following a commit.
        if (!submitted) ModNetwork.TAOTIE_CHANNEL.sendToServer(new BannerWheelActionPacket(
                data.m_128342_("Nonce"), 2, -1, null));
        BannerWheelInput.cancelGesture(); super.m_7861_();
    }

    @Override
    public void m_86600_() {
        // Cancels if the player is gone or the item in the recorded hand no longer matches the
        // banner key.
        if (f_96541_.f_91074_ == null || !data.m_128342_("Banner").equals(BannerLedger.key(
                f_96541_.f_91074_.m_21120_(InteractionHand.values()[data.m_128451_("Hand")])))) cancelWithoutCommit();
        else super.m_86600_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A right click cancels, and every click is consumed.
        if (button == 1) cancelWithoutCommit();
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Selection is recomputed every frame from the render-time mouse position.
        select(mx, my);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x880B0813);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280653_(f_96547_, tr("title"), (int)(f_96543_ / scale / 2), top - 31, 0xFFE2D6F0);
        g.m_280653_(f_96547_, tr("guide"), (int)(f_96543_ / scale / 2), top - 17, 0xFFC5B6CF);
        for (int slot = 0; slot < 9; slot++) {
            int x = left + slot % 3 * 58, y = top + slot / 3 * 58;
            CompoundTag row = row(slot);
            // Only empty slots at or beyond capacity count as locked, so occupied slots past
            // capacity still show their soul.
            boolean locked = slot >= BannerStorage.capacity(data.m_128454_("Power")) && row == null, chosen = slot == selected;
            g.m_280509_(x, y, x + 54, y + 54, chosen ? 0xFFC5A0E7 : 0xFF55425F);
            g.m_280509_(x + 1, y + 1, x + 53, y + 53, chosen ? 0xE04A315A : 0xD0231C30);
            g.m_280056_(f_96547_, Integer.toString(slot + 1), x + 3, y + 3, 0xFFA48EAF, false);
            if (row != null) {
                portraits.portrait(g, row, x + 6, y + 3, 42, scale);
                String name = f_96547_.m_92834_(row.m_128461_("Name"), 48);
                g.m_280137_(f_96547_, name, x + 27, y + 43, 0xFFEEE4F4);
                if (row.m_128471_("Active")) g.m_280509_(x + 45, y + 4, x + 50, y + 9, 0xFF7FC7A4);
            } else g.m_280137_(f_96547_, locked ? "\u00d7" : "\u2014", x + 27, y + 22, 0xFF8A7899);
        }
        g.m_280653_(f_96547_, tr("cancel"), (int)(f_96543_ / scale / 2), top + 179, 0xFFC5B6CF);
        g.m_280653_(f_96547_, tr("power", String.format(Locale.ROOT, "%,d", data.m_128454_("Power")), cost()),
                (int)(f_96543_ / scale / 2), top + 193, 0xFFAA94BD);
        if (selected >= 0) {
            CompoundTag row = row(selected);
            List<Component> lines = new ArrayList<>();
            if (row == null) lines.add(tr(selected >= BannerStorage.capacity(data.m_128454_("Power")) ? "locked" : "empty"));
            else {
                lines.add(Component.m_237113_(row.m_128461_("Name")));
                lines.add(BannerStorageScreen.realm(row));
                if (row.m_128471_("Active")) lines.add(tr("active"));
                else if (data.m_128454_("Power") < cost()) lines.add(tr("poor"));
            }
            // The tooltip is placed at the mouse, divided by scale to match the scaled pose.
            g.m_280666_(f_96547_, lines, (int)(mx / scale), (int)(my / scale));
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }
}
