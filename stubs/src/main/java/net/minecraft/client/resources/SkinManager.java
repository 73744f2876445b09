// Stand-in for Minecraft's SkinManager: the skin texture of a player profile (the default skin here: nothing is downloaded).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /** getInsecureSkinLocation */
    public ResourceLocation m_240306_(GameProfile profile) {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }

    /** registerTexture(texture, type): the id the texture is known by, from its hash (nothing is downloaded here) */
    public ResourceLocation m_118825_(com.mojang.authlib.minecraft.MinecraftProfileTexture texture,
            com.mojang.authlib.minecraft.MinecraftProfileTexture.Type type) {
        return new ResourceLocation("minecraft", "skins/" + texture.getHash());
    }
}
