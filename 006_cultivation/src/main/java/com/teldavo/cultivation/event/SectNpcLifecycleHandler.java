/*
 * Decides whether a WanderingCultivatorEntity may join a server level. Duplicate uuids are
 * cancelled first. For sect members whose isDifuReaper is false, the body is reconciled against
 * dissolved sects and diplomatic succession. The roster state then decides whether the join is
 * cancelled and the entity discarded.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 实体入服生命周期适配器。
 *
 * <p>取消重复 uuid 或已失效（旧魂、已亡故）的宗门 NPC 入服，并按需丢弃对应实体。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectNpcLifecycleHandler {
    private SectNpcLifecycleHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        boolean occupiedHere = SectSavedData.isEntityUuidKnown(level, npc.m_20148_());
        boolean occupiedAcrossLevels = SectSavedData.isEntityUuidKnownAcrossLevels(level.m_7654_(), npc.m_20148_());
        // A uuid already known in this level is always refused. A uuid known only in another level
        // is let through when the npc holds an authorized dimension transfer admission.
        if (occupiedHere || (occupiedAcrossLevels && !npc.hasAuthorizedDimensionTransferAdmission())) {
            event.setCanceled(true);
            // m_146870_ runs only when no level callback is attached; otherwise cancelling the
            // event is the only action taken.
            if (!npc.hasLevelCallbackAttached()) {
                npc.m_146870_();
            }
            return;
        }
        if (npc.isDifuReaper() || !npc.hasSectMembership()) {
            return;
        }
        SectSavedData saved = SectSavedData.get(level);
        // When reconcileDissolvedBody returns true the handler stops here: the event stays
        // uncancelled and neither succession nor the roster check runs.
        if (saved.reconcileDissolvedBody(npc)) {
            return;
        }
        // 所属宗门已被继承时，按继承后的宗门校正实体。
        if (!saved.diplomacy.successor(npc.getSectId()).equals(npc.getSectId())) {saved.reconcileDiplomaticBody(npc);}
        SectSavedData.NpcRosterLifeState state = SectSavedData.resolveNpcRosterAdmission(level.m_7654_(), npc);
        // Example: roster state SOUL with a body whose isNpcSoulState is false cancels the join,
        // while SOUL with a soul-state body passes.
        boolean staleSoulBody = state == SectSavedData.NpcRosterLifeState.SOUL && !npc.isNpcSoulState();
        boolean terminalEntity = state == SectSavedData.NpcRosterLifeState.DECEASED;
        if (staleSoulBody || terminalEntity) {
            event.setCanceled(true);
            discardStaleEntity(npc);
        }
    }

    /**
     * Clears the npc's entries in TimeStasisHandler, SoulHookHandler and the soul tracking before
     * calling m_146870_. A null npc returns without effect.
     */
    public static void discardStaleEntity(WanderingCultivatorEntity npc) {
        if (npc == null) {
            return;
        }
        TimeStasisHandler.clearEntityRuntime(npc);
        SoulHookHandler.clearEntityRuntime(npc);
        WanderingCultivatorEntity.untrackNpcSoul(npc);
        npc.m_146870_();
    }
}
