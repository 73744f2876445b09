// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player id falls back to (wide or slim, by the id).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    /** getDefaultSkin(id) */
    public static ResourceLocation m_118627_(UUID id) {
        return slim(id) ? new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png")
                : new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }

    /** getSkinModelName(id): "default" or "slim" */
    public static String m_118629_(UUID id) {
        return slim(id) ? "slim" : "default";
    }
}
