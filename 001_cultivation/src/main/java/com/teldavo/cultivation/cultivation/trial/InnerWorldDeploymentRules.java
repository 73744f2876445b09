/*
 * Decides whether a spell may be deployed in the current dimension and, for players, refuses with
 * a message when it may not. Only the inner world restricts anything, and there only the spells in
 * the forbidden set.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Spell policy for the inner world: the listed spells may not be deployed there.
 */
public final class InnerWorldDeploymentRules {
    private static final EnumSet<Spell> FORBIDDEN_SPELLS = EnumSet.of(
            Spell.SPIRIT_ALTAR,
            Spell.RUNE_THUNDER_TRAP,
            Spell.KUNLUN_SACRED_TREE,
            Spell.GLACIER_BURIAL,
            Spell.GLACIAL_WALL,
            Spell.FIVE_PEAKS_SEAL);

    private InnerWorldDeploymentRules() {
    }

    public static boolean isInnerWorld(final Level level) {
        return level != null && level.m_46472_().equals(ModDimensions.INNER_WORLD);
    }

    public static boolean isForbiddenSpell(final Spell spell) {
        return spell != null && FORBIDDEN_SPELLS.contains(spell);
    }

    /**
     * False only when the level is the inner world and the spell is forbidden; a null level or a
     * null spell is allowed.
     */
    public static boolean canDeploy(final Level level, final Spell spell) {
        return !isInnerWorld(level) || !isForbiddenSpell(spell);
    }

    /**
     * Returns true when the deployment was refused and the message sent. A null player returns
     * false without any check.
     */
    public static boolean rejectPlayerIfForbidden(final ServerPlayer player, final Spell spell) {
        if (player == null || canDeploy(player.m_9236_(), spell)) {
            return false;
        }
        player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.inner_world.deployment_forbidden"), true);
        return true;
    }
}
