package com.teldavo.cultivation.util;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Messages for terrain that spells and tools build (formation runes, carved patterns) when the
 * place refuses the work.
 */
public final class SpellTerrainConstructionHelper {
    private SpellTerrainConstructionHelper() {
    }

    /** Tells a player on the action bar that carving a rune here is not allowed; others are ignored. */
    public static void notifyRuneDenied(@Nullable Entity entity) {
        if (entity instanceof Player player && !player.m_9236_().f_46443_) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.rune_denied"), true);
        }
    }
}
