package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.CompanionDialogs;
import com.teldavo.cultivation.network.CompanionAnswerPacket;
import com.teldavo.cultivation.network.CompanionDialogPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The conversation a companion opened ({@link CompanionDialogs#current()}): the speaker, the text
 * and one button per choice, each answering with its 1-based position (CompanionAnswerPacket); a
 * choice with a reason is shown unavailable, its reason drawn beside it. Close answers -1, which
 * ends the conversation.
 */
public class CompanionDialogScreen extends Screen {
    private static final int WIDTH = 240;
    private static final int ROW = 18;

    /** The page the buttons were laid out for. */
    private CompanionDialogPacket shown;

    public CompanionDialogScreen() {
        super(Component.m_237115_("screen.teldavo_cultivation.companion.title"));
    }

    @Override
    protected void m_7856_() {
        shown = CompanionDialogs.current();
        if (shown == null) return;
        int left = (f_96543_ - WIDTH) / 2;
        int top = f_96544_ / 2 - 40;
        for (int i = 0; i < shown.choices().size(); i++) {
            int answer = i + 1;
            Button button = Button.m_253074_(shown.choices().get(i), b -> answer(answer))
                    .m_252987_(left, top + i * ROW, WIDTH, ROW - 2).m_253136_();
            button.f_93623_ = shown.reasons().get(i).getString().isEmpty();
            m_142416_(button);
        }
        m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.companion.close"), b -> m_7379_())
                .m_252987_(left, top + shown.choices().size() * ROW, WIDTH, ROW - 2).m_253136_());
    }

    private void answer(int answer) {
        if (shown != null) {
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new CompanionAnswerPacket(shown.nonce(), shown.revision(), answer));
        }
    }

    /** The next page replaces the buttons. */
    @Override
    public void m_86600_() {
        if (CompanionDialogs.current() != shown) {
            m_232761_();
        }
    }

    /** Closing ends the conversation on the server too. */
    @Override
    public void m_7379_() {
        answer(-1);
        CompanionDialogs.clear();
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        if (shown != null) {
            int left = (f_96543_ - WIDTH) / 2;
            int top = f_96544_ / 2 - 40;
            graphics.m_280614_(f_96547_, shown.name(), left, top - 36, 0xFFE8D6A8, false);
            graphics.m_280554_(f_96547_, shown.body(), left, top - 24, WIDTH, 0xFFD0D0D0);
            for (int i = 0; i < shown.reasons().size(); i++) {
                Component reason = shown.reasons().get(i);
                if (!reason.getString().isEmpty()) {
                    graphics.m_280614_(f_96547_, reason, left + WIDTH + 4, top + i * ROW + 4, 0xFF8A2A1E, false);
                }
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
