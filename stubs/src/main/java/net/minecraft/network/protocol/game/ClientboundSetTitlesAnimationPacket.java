// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: how long the title fades in, stays and fades out (ticks).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public int fadeIn() {
        return fadeIn;
    }

    public int stay() {
        return stay;
    }

    public int fadeOut() {
        return fadeOut;
    }

    /** getFadeIn */
    public int m_179415_() {
        return fadeIn;
    }

    /** getStay */
    public int m_179416_() {
        return stay;
    }

    /** getFadeOut */
    public int m_179417_() {
        return fadeOut;
    }
}
