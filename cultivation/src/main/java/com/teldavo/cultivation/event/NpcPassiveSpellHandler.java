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

    /** Ticks between two automatic Sword Aura strikes of one NPC. */
    public static final int SWORD_AURA_CADENCE_TICKS = 24;
    /** Persistent-data key: game time from which the NPC's next Sword Aura may fire. */
    private static final String SWORD_AURA_READY_KEY = "TeldavoNpcSwordAuraReady";

    /**
     * One passive-spell pass of the NPC (from its server tick). Nothing runs while it is dead, a
     * soul, imprisoned, spirit-locked or time-stopped. Slow Regeneration heals one point every 100
     * ticks for its qi; Sword Aura, while a sword is held, strikes a usable visible target within
     * 48 blocks on its cadence, the qi paid only once the aura is in the world.
     */
    public static void tick(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
        if (npc == null || !npc.m_6084_() || npc.isNpcSoulState() || npc.m_9236_() == null || npc.m_9236_().f_46443_) return;
        if (WaterPrisonHandler.isImprisoned(npc) || SpiritLockHandler.isEntityLocked(npc)
                || TimeStasisHandler.isEntityStopped(npc) || npc.isCombatActionSuppressedByControl()) return;
        com.teldavo.cultivation.cultivation.spell.Spell regen = com.teldavo.cultivation.cultivation.spell.Spell.SLOW_REGEN;
        if (npc.f_19797_ % 100 == 0 && npc.knowsSpell(regen) && npc.m_21223_() < npc.m_21233_()) {
            long cost = com.teldavo.cultivation.entity.npc.NpcSpellCaster.channelQiCost(npc, regen, 3L);
            if (npc.deductQi(cost)) npc.m_5634_(1.0F);
        }
        tickSwordAura(npc);
    }

    private static void tickSwordAura(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
        com.teldavo.cultivation.cultivation.spell.Spell aura = com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA;
        if (!npc.knowsSpell(aura) || !(npc.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem) || npc.m_6117_()) return;
        if (!swordAuraDue(npc)) return;
        LivingEntity target = npc.m_5448_();
        if (target == null || !target.m_6084_() || !npc.canAttackCombatTarget(target)
                || npc.m_20280_(target) > 48.0D * 48.0D || !npc.m_142582_(target)) return;
        net.minecraft.world.phys.Vec3 direction = target.m_146892_().m_82546_(npc.m_146892_()).m_82541_();
        fireSwordAura(npc, npc.m_146892_().m_82549_(direction.m_82490_(0.8D)), direction);
    }

    /** Whether the NPC's next Sword Aura is due (its cadence has run). */
    public static boolean swordAuraDue(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
        net.minecraft.nbt.CompoundTag data = npc.getPersistentData();
        return !data.m_128441_(SWORD_AURA_READY_KEY) || npc.m_9236_().m_46467_() >= data.m_128454_(SWORD_AURA_READY_KEY);
    }

    /**
     * One Sword Aura strike of the NPC from the origin along the direction: its cadence starts again
     * and the qi is paid only once the aura is in the world. Null when the qi is short or the world
     * refuses the aura.
     */
    @org.jetbrains.annotations.Nullable
    public static com.teldavo.cultivation.entity.SwordAuraEntity fireSwordAura(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc,
                                                                               net.minecraft.world.phys.Vec3 origin,
                                                                               net.minecraft.world.phys.Vec3 direction) {
        com.teldavo.cultivation.cultivation.spell.Spell aura = com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA;
        long cost = com.teldavo.cultivation.entity.npc.NpcSpellCaster.channelQiCost(npc, aura, 2L);
        if (npc.getCurrentQi() < cost) return null;
        com.teldavo.cultivation.entity.SwordAuraEntity strike = new com.teldavo.cultivation.entity.SwordAuraEntity(npc.m_9236_(), npc,
                origin, direction, com.teldavo.cultivation.cultivation.QiElement.METAL);
        npc.getPersistentData().m_128356_(SWORD_AURA_READY_KEY, npc.m_9236_().m_46467_() + SWORD_AURA_CADENCE_TICKS);
        if (!npc.m_9236_().m_7967_(strike) || strike.m_213877_()) return null;
        npc.deductQi(cost);
        return strike;
    }

    /** Makes the NPC's next Sword Aura due at once. */
    public static void armSwordAuraCadenceForGameTest(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
        if (npc != null) npc.getPersistentData().m_128473_(SWORD_AURA_READY_KEY);
    }
}
