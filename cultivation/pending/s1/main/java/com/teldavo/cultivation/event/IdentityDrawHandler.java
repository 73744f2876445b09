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
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.draw.IdentityDrawSampler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenIdentityDrawPacket;
import com.teldavo.cultivation.network.OriginRandomizedPacket;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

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

    private static final Random RANDOM = new Random();

    /** The card each player was last shown in the draw screen (server side), until confirmed. */
    private static final Map<UUID, OriginRandomizedPacket> REVEALED = new ConcurrentHashMap<>();

    /**
     * The fate plate opens the identity draw for a player who has not chosen an identity yet
     * (forced-random servers included: the screen then offers only the draw). False when there is
     * nothing to choose.
     */
    public static boolean openReincarnationFatePlate(ServerPlayer player) {
        if (player == null) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.hasChosenIdentity()) return false;
        REVEALED.remove(player.m_20148_());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenIdentityDrawPacket(false, ModCommonConfig.forceRandomOrigin()));
        return true;
    }

    /** The reconfiguration token re-opens the draw for the player's own origin. */
    public static boolean openReconfiguration(ServerPlayer player) {
        if (player == null || !isHoldingOriginReconfigurationToken(player)) return false;
        if (CultivationCapability.get(player).orElse(null) == null) return false;
        REVEALED.remove(player.m_20148_());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenIdentityDrawPacket(true, ModCommonConfig.forceRandomOrigin()));
        return true;
    }

    /** Draws the next card (origin, spirit root, physique) for the player's race and shows it. */
    public static OriginRandomizedPacket revealNextCard(ServerPlayer player) {
        if (player == null) return null;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return null;
        Race race = data.getRace();
        OriginRandomizedPacket card;
        synchronized (RANDOM) {
            card = new OriginRandomizedPacket(IdentityDrawSampler.randomIdentity(RANDOM, race).id(),
                    IdentityDrawSampler.randomSpiritRoot(RANDOM).id(),
                    IdentityDrawSampler.randomPhysique(RANDOM, race).id());
        }
        REVEALED.put(player.m_20148_(), card);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), card);
        return card;
    }

    /**
     * Takes the card last revealed to the player. A first choice needs no identity yet; a
     * reconfiguration needs the token in hand. False when there is no card or it is not allowed.
     */
    public static boolean confirmRevealedCard(ServerPlayer player, boolean reconfigure) {
        if (player == null) return false;
        OriginRandomizedPacket card = REVEALED.get(player.m_20148_());
        if (card == null || !mayChoose(player, reconfigure)) return false;
        REVEALED.remove(player.m_20148_());
        return apply(player, null, Identity.byId(card.identityId()), SpiritRoot.byId(card.spiritRootId()),
                Physique.byId(card.physiqueId()), null, null);
    }

    /** The origin screen's choice, or (random) a draw made here. */
    public static boolean handleChooseOrigin(ServerPlayer player, boolean random, String identityId,
            String spiritRootId, String physiqueId, boolean reconfigure) {
        return handleChooseOriginV2(player, random, identityId, spiritRootId, physiqueId, reconfigure, "", "", "");
    }

    /**
     * As handleChooseOrigin, with the race, bloodline and innate origin the newer screen offers
     * (empty when it does not). While the server forces random origins, a custom choice is refused
     * (reconfiguration included); the draw always works.
     */
    public static boolean handleChooseOriginV2(ServerPlayer player, boolean random, String identityId,
            String spiritRootId, String physiqueId, boolean reconfigure, String raceId, String bloodlineId,
            String innateOriginId) {
        if (player == null || !mayChoose(player, reconfigure)) return false;
        if (!random && ModCommonConfig.forceRandomOrigin()) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Race race = raceId == null || raceId.isEmpty() ? data.getRace() : Race.fromId(raceId);
        Identity identity;
        SpiritRoot root;
        Physique physique;
        if (random) {
            synchronized (RANDOM) {
                identity = IdentityDrawSampler.randomIdentity(RANDOM, race);
                root = IdentityDrawSampler.randomSpiritRoot(RANDOM);
                physique = IdentityDrawSampler.randomPhysique(RANDOM, race);
            }
        } else {
            identity = Identity.byId(identityId);
            root = SpiritRoot.byId(spiritRootId);
            physique = Physique.byId(physiqueId);
            // A forged choice outside what the screen offers is refused.
            if (!Identity.selectableOrigins(race).contains(identity) || !root.isSelectableRoot()
                    || !Physique.selectableValues(race).contains(physique)) return false;
        }
        REVEALED.remove(player.m_20148_());
        return apply(player, raceId == null || raceId.isEmpty() ? null : race, identity, root, physique,
                bloodlineId, innateOriginId);
    }

    private static boolean mayChoose(ServerPlayer player, boolean reconfigure) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        return reconfigure ? isHoldingOriginReconfigurationToken(player) : !data.hasChosenIdentity();
    }

    private static boolean apply(ServerPlayer player, Race race, Identity identity, SpiritRoot root,
            Physique physique, String bloodlineId, String innateOriginId) {
        boolean applied = CultivationCapability.get(player).map(data -> {
            if (race != null) {
                data.setRace(race);
                data.setBloodline(race.hasBloodline() && bloodlineId != null && !bloodlineId.isEmpty()
                        ? BeastLineage.byId(bloodlineId) : null);
            }
            if (innateOriginId != null && !innateOriginId.isEmpty()) {
                data.setInnateOrigin(InnateOrigin.byId(innateOriginId));
            }
            data.setIdentityId(identity.id());
            data.setSpiritRoot(root);
            data.setPhysique(physique);
            return true;
        }).orElse(false);
        if (applied) CapabilityEvents.syncToClient(player);
        return applied;
    }
}
