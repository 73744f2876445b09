// Stand-in for Mojang's authlib MinecraftSessionService: looks up a profile's skin textures.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;

public interface MinecraftSessionService {
    /** The profile's textures by type (none known offline). */
    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);
}
