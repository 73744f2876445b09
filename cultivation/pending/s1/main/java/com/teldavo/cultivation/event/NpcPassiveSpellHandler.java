package com.teldavo.cultivation.event;

import net.minecraft.world.entity.LivingEntity;

/**
 * Passive spells of cultivator NPCs. Their technique-given health follows the same rule as a
 * player's (see {@link TechniqueEffectHandler}).
 */
public final class NpcPassiveSpellHandler {
    private NpcPassiveSpellHandler() {}

    public static void refreshTechniqueHealth(LivingEntity npc) {
        TechniqueEffectHandler.refreshRaceFormMaxHealth(npc);
    }
}
