// Stand-in for Mojang's authlib MinecraftSessionService: looks up a profile's skin textures.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;

public interface MinecraftSessionService {
    /** The profile's textures by type (none known offline). */
    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);

    /** Fills the profile's properties from the session server; offline there is nothing to add, so the profile comes back as it is. */
    default GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
        return profile;
    }
}
