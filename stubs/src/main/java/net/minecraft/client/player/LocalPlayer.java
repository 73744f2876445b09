// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** input: this tick's movement keys */
    public final Input f_108618_ = new Input();

    /** connection: the client's link to the server */
    public net.minecraft.client.multiplayer.ClientPacketListener f_108617_;

    /** isLocalPlayer: yes, this is the client's own player */
    @Override
    public boolean m_7578_() {
        return true;
    }
}
