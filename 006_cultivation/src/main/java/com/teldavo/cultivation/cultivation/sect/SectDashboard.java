/*
 * Decides which technique a sect NPC may use as its sect's main technique. validMain rejects null,
 * FRAGMENT, ghost-only techniques and any without a technique book item, and mainFor applies it
 * only after the NPC's level, membership, state and living-member checks pass.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class SectDashboard {
    private SectDashboard() {}

    public static boolean validMain(@Nullable Technique technique) {
        return technique != null && technique != Technique.FRAGMENT && !technique.isGhostOnly()
                && ModItems.techniqueBookItem(technique) != null;
    }

    /** The sect's main technique, if the NPC is a living sect member allowed to use it. */
    @Nullable public static Technique mainFor(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.hasSectMembership()
                || npc.isNpcSoulState() || npc.isHeartDemonTrial() || npc.isDifuReaper()) return null;
        SectSavedData data = SectSavedData.get(level);
        // The membership flag alone is not enough; the saved data must also list this UUID as a
        // living labor member of that sect.
        if (!data.laborMemberLiving(npc.getSectId(), npc.m_20148_())) return null;
        Technique main = data.mainTechniqueOf(npc.getSectId());
        return validMain(main) && npc.canUseSectMainTechnique(main) ? main : null;
    }
}
