// Stand-in for Minecraft's PlayerInfo: a player-list entry with the player's profile and skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** pendingTextures: whether the skin lookup has started */
    private boolean f_105302_;

    /** getSkinLocation: starts the skin lookup once; the default skin for the player's id (no skin downloads here) */
    public ResourceLocation m_105337_() {
        f_105302_ = true;
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }

    /** getModelName: "default" or "slim" */
    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(profile.getId());
    }

    /** getProfile */
    public GameProfile m_105312_() {
        return profile;
    }
}
