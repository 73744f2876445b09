package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraft.world.item.ItemStack;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import java.util.List;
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
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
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
            rollMortalLifespan(player, data, Identity.byId(plan.m_128461_("Identity")));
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
        if (ModCommonConfig.forceRandomOrigin()) {
            // A forced draw keeps the player's race, bloodline and innate origin.
            raceId = "";
            bloodlineId = "";
            innateOriginId = "";
        }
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
            // With no race on the screen, the chosen physique decides it (a half-demon body makes a half-demon).
            if (raceId == null || raceId.isEmpty()) race = Physique.raceForPhysique(data.getRace(), physique);
            // A forged choice outside what the screen offers is refused (a body without a root sends none).
            if (!Identity.selectableOrigins(race).contains(identity) || !(root.isSelectableRoot() || root == SpiritRoot.NONE)
                    || !Physique.selectableValues(race).contains(physique)) return false;
        }
        // A Wu's bloodline field names its ancestry; an origin the race cannot hold is forged too.
        if (race == Race.WU && bloodlineId != null && !bloodlineId.isEmpty() && !WuBloodline.byId(bloodlineId).id().equals(bloodlineId)
                || innateOriginId != null && !innateOriginId.isEmpty()
                && !InnateOrigin.selectableFor(race).contains(InnateOrigin.byId(innateOriginId))) return false;
        REVEALED.remove(player.m_20148_());
        Race before = data.getRace();
        boolean applied = apply(player, raceId == null || raceId.isEmpty() ? null : race, identity, root, physique,
                bloodlineId, innateOriginId);
        if (applied && !random && (raceId == null || raceId.isEmpty())) {
            // The derived race converts as the race command does (bloodline, spirit root); a race
            // kept keeps its form, and a rootless race stays rootless.
            if (race != before || race == Race.HUMAN && root == SpiritRoot.NONE) {
                com.teldavo.cultivation.command.RaceCommand.applyRace(player, data, race, null);
            } else if (!race.hasSpiritRoot() || race.hasBeastBloodline()) {
                data.setSpiritRoot(SpiritRoot.NONE);
            }
        }
        return applied;
    }

    private static boolean mayChoose(ServerPlayer player, boolean reconfigure) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // Reshaping takes the token, or the creative ability (as the stats editor lets it through).
        return reconfigure ? player.m_150110_().f_35937_ || isHoldingOriginReconfigurationToken(player)
                : !data.hasChosenIdentity();
    }

    /** A mortal's own lifespan, rolled in his origin's range as he takes it (LifespanHelper reads it while he is mortal). */
    private static void rollMortalLifespan(ServerPlayer player, CultivationData data, Identity identity) {
        int[] span = identity.lifespanRange();
        data.setMortalLifespan(span[0] + player.m_217043_().m_188503_(span[1] - span[0] + 1));
    }

    private static boolean apply(ServerPlayer player, Race race, Identity identity, SpiritRoot root,
            Physique physique, String bloodlineId, String innateOriginId) {
        boolean applied = CultivationCapability.get(player).map(data -> {
            if (race != null) {
                data.setRace(race);
                data.setBloodline(race.hasBloodline() && bloodlineId != null && !bloodlineId.isEmpty()
                        ? BeastLineage.byId(bloodlineId) : null);
                if (race == Race.WU && bloodlineId != null && !bloodlineId.isEmpty()) data.setWuBloodline(WuBloodline.byId(bloodlineId));
            }
            if (innateOriginId != null && !innateOriginId.isEmpty()) {
                data.setInnateOrigin(InnateOrigin.byId(innateOriginId));
            }
            data.setIdentityId(identity.id());
            rollMortalLifespan(player, data, identity);
            // An outer disciple carries his sect's pending token until the next generated sect claims him.
            if (identity == Identity.QINGYUN_OUTER_DISCIPLE && data.getPendingOriginSectId().isEmpty()) {
                data.markPendingOriginSectClaim(identity.defaultSectId(), player.m_9236_().m_46467_());
                com.teldavo.cultivation.inventory.PlayerItemReturn.deliverOrQueue(player,
                        com.teldavo.cultivation.item.SectTokenItem.createPendingOriginToken(identity.defaultSectId()));
            }
            data.setSpiritRoot(root);
            data.setPhysique(physique);
            return true;
        }).orElse(false);
        if (applied) CapabilityEvents.syncToClient(player);
        return applied;
    }

    // ---------------------------------------------------------------------------------------
    // A newcomer's first login: the fate plate and the origin protection
    // ---------------------------------------------------------------------------------------

    /** How long a newcomer who has not chosen an origin is kept from harm, ticks of game time. */
    static final long ORIGIN_PROTECTION_TICKS = 6_000L;
    /** When the origin protection began (kept across respawn, in PlayerPersisted). */
    static final String PROTECTION_START_KEY = "teldavoCultivationOriginProtectionStart";
    /** The invulnerability the player had before the protection raised it: the receipt on disk. */
    static final String PROTECTION_RECEIPT_KEY = "teldavoCultivationOriginProtectionPreviousInvulnerable";
    /** Set once a stuck invulnerability left by an older version has been taken away. */
    static final String LEGACY_REPAIRED_KEY = "teldavoCultivationOriginProtectionLegacyRepaired";

    /** Players whose invulnerability the protection raised in this run (runtime only). */
    private static final Set<UUID> PROTECTED = ConcurrentHashMap.newKeySet();

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(Player.PERSISTED_NBT_TAG, 10)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    public static void setOriginProtectionStartForGameTest(ServerPlayer player, long gameTime) {
        persisted(player).m_128356_(PROTECTION_START_KEY, gameTime);
    }

    /** A player who has not chosen an origin, within the protection window (or before it starts). */
    static boolean isOriginProtected(ServerPlayer player, CultivationData data) {
        if (data == null || data.hasChosenIdentity() || data.isMengPoSoupReady() || data.isMengPoPathPending()) {
            return false;
        }
        CompoundTag persisted = persisted(player);
        if (!persisted.m_128441_(PROTECTION_START_KEY)) return true;
        return player.m_9236_().m_46467_() - persisted.m_128454_(PROTECTION_START_KEY) < ORIGIN_PROTECTION_TICKS;
    }

    /** Gives back the invulnerability the receipt holds; true when there was a receipt. */
    private static boolean lowerProtection(ServerPlayer player) {
        PROTECTED.remove(player.m_20148_());
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(PROTECTION_RECEIPT_KEY)) return false;
        player.m_20331_(root.m_128471_(PROTECTION_RECEIPT_KEY));
        root.m_128473_(PROTECTION_RECEIPT_KEY);
        return true;
    }

    /**
     * Each tick: a protected newcomer with a recorded start is invulnerable, and what it had before
     * is written as a receipt; once the window ends or an origin is chosen, the receipt is handed back.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        boolean active = persisted(player).m_128441_(PROTECTION_START_KEY) && isOriginProtected(player, data);
        CompoundTag root = player.getPersistentData();
        if (active) {
            if (!root.m_128441_(PROTECTION_RECEIPT_KEY)) {
                root.m_128379_(PROTECTION_RECEIPT_KEY, player.m_20147_());
            }
            PROTECTED.add(player.m_20148_());
            if (!player.m_20147_()) player.m_20331_(true);
        } else if (root.m_128441_(PROTECTION_RECEIPT_KEY)) {
            lowerProtection(player);
        }
    }

    /** A newcomer without an origin is not harmed by attacks while protected. */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && isOriginProtected(player, data)) event.setCanceled(true);
    }

    /** Drops the runtime record only: what an unclean stop leaves (the receipt stays on disk). */
    public static void simulateCrashForGameTest(ServerPlayer player) {
        if (player != null) PROTECTED.remove(player.m_20148_());
    }

    /** Before the final save every receipt is handed back; a window not over is raised again next tick. */
    public static int lowerAllForServerStopping(List<ServerPlayer> players) {
        int lowered = 0;
        for (ServerPlayer player : players) {
            if (lowerProtection(player)) lowered++;
        }
        return lowered;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        lowerAllForServerStopping(event.getServer().m_6846_().m_11314_());
    }

    /**
     * Versions before the receipt left some players invulnerable for good: a recorded protection
     * start, no receipt, invulnerable. That is taken away once; later invulnerability set on
     * purpose by anything else is left alone. True when the repair ran.
     */
    public static boolean repairLegacyStuckInvulnerability(ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        if (persisted.m_128471_(LEGACY_REPAIRED_KEY)) return false;
        persisted.m_128379_(LEGACY_REPAIRED_KEY, true);
        if (!persisted.m_128441_(PROTECTION_START_KEY)
                || player.getPersistentData().m_128441_(PROTECTION_RECEIPT_KEY) || !player.m_20147_()) {
            return false;
        }
        player.m_20331_(false);
        return true;
    }

    /**
     * After a newcomer is authenticated: the one initial fate plate is issued (into the inventory,
     * or pending when it cannot be handed over; a pending plate from before counts as issued), the
     * protection window starts and the fate plate screen opens. Nothing happens for a player who
     * has an origin or is on the Meng Po route. True when the screen was opened.
     */
    public static boolean tryOpenInitialOriginAfterAuth(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.hasChosenIdentity() || data.isMengPoSoupReady() || data.isMengPoPathPending()) {
            return false;
        }
        PlayerItemReturn.retryPending(player);
        if (!data.isInitialFatePlateIssued()) {
            boolean pending = PlayerItemReturn.hasPending(player,
                    stack -> stack.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get()));
            data.markInitialFatePlateIssued();
            if (!pending) {
                PlayerItemReturn.deliverOrQueue(player, new ItemStack(ModItems.REINCARNATION_FATE_PLATE.get()));
            }
        }
        CompoundTag persisted = persisted(player);
        if (!persisted.m_128441_(PROTECTION_START_KEY)) {
            persisted.m_128356_(PROTECTION_START_KEY, player.m_9236_().m_46467_());
        }
        return openReincarnationFatePlate(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        repairLegacyStuckInvulnerability(player);
        tryOpenInitialOriginAfterAuth(player);
    }
}
