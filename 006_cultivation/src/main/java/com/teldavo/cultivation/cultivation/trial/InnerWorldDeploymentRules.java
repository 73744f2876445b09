/*
 * Decides whether a player may deploy a spell where they stand: six listed spells are refused in
 * the inner-world dimension and in any level TowerRuntime.isTower accepts, and all other spells
 * are allowed everywhere.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Spells that may not be deployed in the inner world or the tower. */
public final class InnerWorldDeploymentRules
{
    private static final EnumSet<Spell> FORBIDDEN_SPELLS = EnumSet.of(
            Spell.SPIRIT_ALTAR, Spell.RUNE_THUNDER_TRAP, Spell.KUNLUN_SACRED_TREE,
            Spell.GLACIER_BURIAL, Spell.GLACIAL_WALL, Spell.FIVE_PEAKS_SEAL);

    private InnerWorldDeploymentRules()
    {
    }

    public static boolean isInnerWorld(Level level)
    {
        return level != null && level.m_46472_().equals(ModDimensions.INNER_WORLD);
    }

    public static boolean isForbiddenSpell(Spell spell)
    {
        return spell != null && FORBIDDEN_SPELLS.contains(spell);
    }

    /** Forbidden spells are blocked in the inner world and the tower; all other spells are allowed. */
    public static boolean canDeploy(Level level, Spell spell)
    {
        // Outside both places anything passes; inside them, only spells not in FORBIDDEN_SPELLS
        // pass, and a null spell counts as allowed.
        return (!isInnerWorld(level) && !TowerRuntime.isTower(level)) || !isForbiddenSpell(spell);
    }

    public static boolean rejectPlayerIfForbidden(ServerPlayer player, Spell spell)
    {
        // The DongtianService build check comes first and applies to every spell; a true result
        // tells the caller to stop, and a null player is never rejected.
        if (player != null && !DongtianService.canBuild(player, player.m_20183_()))
        {
            DongtianService.message(player, "visit_only");
            return true;
        }
        if (player == null || canDeploy(player.m_9236_(), spell))
            return false;
        // Shown on the action bar rather than in chat.
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.inner_world.deployment_forbidden"), true);
        return true;
    }
}
