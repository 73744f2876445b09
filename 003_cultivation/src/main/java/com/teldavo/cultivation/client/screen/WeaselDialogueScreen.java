/*
 * Client side of a server-driven weasel conversation. receive decides, from the packet's mode and
 * the screen already open, whether to close a matching conversation, decline at once, hand a
 * four-answer question to SectJoinDialogueScreen, or open this two-button offer screen. Each
 * answer is sent as a WeaselAnswerPacket tagged with the dialog's nonce, and the sent flag limits
 * this screen to a single answer.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.WeaselAnswerPacket;
import com.teldavo.cultivation.network.WeaselDialogPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class WeaselDialogueScreen extends Screen {
    private final WeaselDialogPacket dialog;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Set by the first answer; later clicks and the close handler then send nothing more.
     */
    private boolean sent;

    public WeaselDialogueScreen(WeaselDialogPacket dialog) {
        // Mode 2 is a rescue offer with its own title, accept label and prompt; other modes use
        // the plain keys.
        super(text(dialog.mode() == 2
                ? "rescue_title" : "title"));
        this.dialog = dialog;
    }

    private static Component text(String key) {
        return Component.m_237115_("weasel.teldavo_cultivation." + key);
    }

    public static void receive(WeaselDialogPacket dialog) {
        var mc = Minecraft.m_91087_();
        // A conversation counts as matching when the open screen is this one with the same nonce,
        // or an NPC dialogue screen that reports the same conversation.
        boolean matching = (mc.f_91080_ instanceof WeaselDialogueScreen s
                && s.dialog.nonce().equals(dialog.nonce()))
                || (mc.f_91080_ instanceof SectJoinDialogueScreen npcScreen
                && npcScreen.matchesConversation(dialog.nonce()));
        // mode 3: the server closes the conversation
        if (dialog.mode() == 3) {
            if (matching) mc.m_91152_(null);
            return;
        }
        // another screen is open: decline right away
        if (mc.f_91080_ != null && !matching) {
            ModNetwork.CHANNEL.sendToServer(new WeaselAnswerPacket(dialog.nonce(), -1));
            return;
        }
        // mode 1: question with four answers shown in the NPC dialogue screen
        if (dialog.mode() == 1) {
            // Labels come from keys answer.1 to answer.4, and the NPC screen's callback forwards
            // the picked action under the same nonce.
            List<Component> choices = java.util.stream.IntStream.rangeClosed(1, 4)
                    .mapToObj(i -> text("answer." + i)).toList();
            mc.m_91152_(new SectJoinDialogueScreen(dialog.entityId(),
                    new SectJoinDialogueScreen.Conversation(dialog.nonce(), dialog.name(),
                            text("title"), text("question"), choices,
                            action -> ModNetwork.CHANNEL.sendToServer(
                                    new WeaselAnswerPacket(dialog.nonce(), action)))));
            return;
        }
        // Modes 0 and 2, and any other code besides 1 and 3, reach this offer screen.
        mc.m_91152_(new WeaselDialogueScreen(dialog));
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 340 wide, 12 pixels from each side on narrow screens, with a fixed
        // height of 128. The two buttons split w - 40 evenly, so w of 340 gives 150-wide buttons
        // at x + 16 and x + 174.
        w = Math.min(340, f_96543_ - 24);
        h = 128;
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        // Accepting sends 1 for a rescue offer and 0 otherwise; declining sends -1.
        m_142416_(new FatePlateArt.JadeButton(x + 16, y + h - 35, (w - 40) / 2,
                22, text(dialog.mode() == 2
                ? "rescue_accept" : "accept"),
                b -> answer(dialog.mode() == 2
                        ? 1 : 0)));
        m_142416_(new FatePlateArt.JadeButton(x + 24 + (w - 40) / 2, y + h - 35,
                (w - 40) / 2, 22, text("decline"),
                b -> answer(-1)));
        m_142416_(new FatePlateArt.CloseButton(x + w - 23, y + 8, 16, 16,
                Component.m_237115_("gui.close"), b -> m_7379_()));
    }

    private void answer(int action) {
        // The flag makes every later answer, including the one from the close path, send nothing.
        if (sent) return;
        sent = true;
        ModNetwork.CHANNEL.sendToServer(new WeaselAnswerPacket(dialog.nonce(), action));
        // a plain offer that was accepted keeps the screen open for the server's follow-up
        if (dialog.mode() != 0
                || action < 0) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7379_() {
        // Once an answer has gone out, closing just clears the screen; before that, closing counts
        // as a decline.
        if (sent) {
            f_96541_.m_91152_(null);
            return;
        }
        answer(-1);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        // Drawn back to front: offset shadow, light panel, outline, title, a divider under the
        // title and the wrapped prompt text, with the buttons drawn last by super.m_88315_.
        g.m_280509_(x + 3, y + 4, x + w + 3, y + h + 4, 0x55000000);
        g.m_280509_(x, y, x + w, y + h, 0xfff7f0df);
        g.m_280637_(x, y, w, h, 0xffceba85);
        g.m_280614_(f_96547_, f_96539_, x + 16, y + 13, 0xff876c2b, false);
        g.m_280509_(x + 16, y + 31, x + w - 16, y + 32, 0xffd8caaa);
        g.m_280554_(f_96547_, text(dialog.mode() == 2
                ? "rescue_prompt" : "invite"), x + 18, y + 45, w - 36, 0xff5e5544);
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
