package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.registry.ModItems;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The identity a new life is drawn with. A Meng Po reincarnation plan (rolled by
 * ReincarnationPathRules: Race, Identity, Root, Physique, Origin, Bloodline, WuBloodline as ids)
 * is written onto the arriving player's cultivation data; an interrupted reincarnation cancels
 * the pending origin flow. Holding an origin reconfiguration token lets a player re-edit their
 * own origin.
 */
public final class IdentityDrawHandler {
    private IdentityDrawHandler() {}

    /** Players whose Meng Po origin is being applied. */
    private static final Set<UUID> ORIGIN_FLOW = ConcurrentHashMap.newKeySet();

    public static boolean applyMengPoReincarnationOrigin(ServerPlayer player, CompoundTag plan) {
        if (player == null || plan == null) return false;
        ORIGIN_FLOW.add(player.m_20148_());
        boolean applied = CultivationCapability.get(player).map(data -> {
            Race race = Race.fromId(plan.m_128461_("Race"));
            data.setRace(race);
            data.setIdentityId(Identity.byId(plan.m_128461_("Identity")).id());
            data.setSpiritRoot(SpiritRoot.byId(plan.m_128461_("Root")));
            data.setPhysique(Physique.byId(plan.m_128461_("Physique")));
            data.setInnateOrigin(InnateOrigin.byId(plan.m_128461_("Origin")));
            data.setBloodline(race.hasBloodline() ? BeastLineage.byId(plan.m_128461_("Bloodline")) : null);
            data.setWuBloodline(WuBloodline.byId(plan.m_128461_("WuBloodline")));
            return true;
        }).orElse(false);
        ORIGIN_FLOW.remove(player.m_20148_());
        if (applied) CapabilityEvents.syncToClient(player);
        return applied;
    }

    public static boolean isOriginFlowActive(Player player) {
        return player != null && ORIGIN_FLOW.contains(player.m_20148_());
    }

    public static void cancelMengPoOriginFlow(ServerPlayer player) {
        if (player != null) ORIGIN_FLOW.remove(player.m_20148_());
    }

    public static boolean isHoldingOriginReconfigurationToken(Player player) {
        return player != null && (player.m_21205_().m_150930_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get())
                || player.m_21206_().m_150930_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()));
    }
}
