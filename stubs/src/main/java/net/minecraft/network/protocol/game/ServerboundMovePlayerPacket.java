// Stand-in for Minecraft's ServerboundMovePlayerPacket: the client's new position (axes it does not send keep the current value).
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    private final boolean hasPos;
    private final double x, y, z;

    public ServerboundMovePlayerPacket(boolean hasPos, double x, double y, double z) {
        this.hasPos = hasPos;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX(current): the sent x, or the current one when the packet carries no position */
    public double m_134129_(double current) {
        return hasPos ? x : current;
    }

    /** getY(current) */
    public double m_134140_(double current) {
        return hasPos ? y : current;
    }

    /** getZ(current) */
    public double m_134146_(double current) {
        return hasPos ? z : current;
    }
}
