/*
 * Shows a centred 300-by-220 popup with six command choices; clicking one sends its index to the
 * server on the taotie channel and closes the screen. The mode given to the constructor or to
 * open() only decides which button is drawn highlighted. Init stores the popup corner in left and
 * top so that render draws the frame and hint text where the buttons sit.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TaotieCommandChoicePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class TaotieCommandScreen extends StyledPopupScreen {
	private final int mode;
	private int left;
	private int top;

	public TaotieCommandScreen(int mode) {
		super(Component.m_237115_("taotie.teldavo_cultivation.command.title"));
		this.mode = mode;
	}

	public static void open(int mode) {
		Minecraft.m_91087_().m_91152_(new TaotieCommandScreen(mode));
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		left = (this.f_96543_ - 300) / 2;
		top = (this.f_96544_ - 220) / 2;
		addClose(left, top, 300);
		// Six command choices laid out in two columns; the current mode is highlighted
		for (int i = 0; i < 6; i++) {
			int choice = i;
			// Index i maps to column i % 2 and row i / 2: for i = 3, x = left + 154 and y = top +
			// 104; buttons are 128 wide, so the two columns leave an 8-pixel gap.
			PopupButton b = new PopupButton(left + 18 + i % 2 * 136, top + 64 + i / 2 * 40, 128, 28,
					Component.m_237115_("taotie.teldavo_cultivation.command." + i),
					v -> {
						ModNetwork.TAOTIE_CHANNEL.sendToServer(new TaotieCommandChoicePacket(choice));
						m_7379_();
					}, i == mode);
			b.m_257544_(Tooltip.m_257550_(Component.m_237115_("taotie.teldavo_cultivation.command." + i + ".desc")));
			m_142416_(b);
		}
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		this.m_280273_(g);
		popup(g, left, top, 300, 220);
		g.m_280554_(f_96547_, Component.m_237115_("taotie.teldavo_cultivation.command.hint"), left + 18, top + 34, 264, -13678493);
		super.m_88315_(g, mx, my, pt);
	}

	@Override
	public boolean m_7043_() {
		// Returning false keeps the game from pausing while this popup is open.
		return false;
	}
}
