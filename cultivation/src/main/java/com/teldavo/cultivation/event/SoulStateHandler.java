package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.ChatFormatting;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SoulStatePacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * The soul state: a body that died as a cultivator and walks on as a soul. Souls live apart from
 * the ordinary world; ordinary harm and help do not cross between the two.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SoulStateHandler {
    /** How far from the dead player mobs let go of it. */
    static final double DEATH_AGGRO_RANGE = 128.0D;

    private SoulStateHandler() {
    }

    /** Whether the entity is in the soul realm: a player whose data is in soul state, or an NPC soul. */
    public static boolean isSoulRealmEntity(Entity entity) {
        return isNpcSoul(entity)
                || CultivationCapability.get(entity).map(CultivationData::isSoulState).orElse(false);
    }

    /** Whether the entity is a wandering cultivator walking as a soul. */
    public static boolean isNpcSoul(Entity entity) {
        return entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState();
    }

    /** Whether the entity is a player walking as a soul. */
    public static boolean isSoulPlayer(Entity entity) {
        return entity instanceof Player && isSoulRealmEntity(entity);
    }

    /**
     * Whether the actor's ordinary effects reach the target: only from the living to the living; a
     * soul acts on nothing ordinary, itself included. No actor counts as the ordinary world.
     */
    public static boolean canOrdinaryAffect(Entity actor, Entity target) {
        return !isSoulRealmEntity(actor) && !isSoulRealmEntity(target);
    }

    /**
     * The entity that answers for a hit: the one responsible (the shooter of a projectile, the
     * caster of a spell), or else the one that struck directly. Null for hits nobody dealt.
     */
    public static Entity resolveDamageActor(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity responsible = source.m_7639_();
        return responsible != null ? responsible : source.m_7640_();
    }

    /**
     * After the player's death, the loaded mobs around it let go of it: a mob targeting it or
     * last hurt by it forgets that, and a wandering cultivator drops its personal hostility; a
     * remembered-target lease on it from before now is void, even on an NPC not loaded, and the
     * sects' defense incidents against it close. What the sects hold against the player (enemy
     * marks, feuds) stays.
     */
    public static void clearTransientDeathAggro(Player player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        WanderingCultivatorEntity.grantCombatTargetAmnesty(player.m_20148_(), level.m_46467_());
        com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).closeDefenseIncidentsOf(level, player.m_20148_());
        for (Mob mob : level.m_45976_(Mob.class, player.m_20191_().m_82400_(DEATH_AGGRO_RANGE))) {
            if (mob.m_5448_() == player) {
                mob.m_6710_(null);
            }
            if (mob.m_21188_() == player) {
                mob.m_6703_(null);
            }
            if (mob instanceof WanderingCultivatorEntity npc) {
                npc.clearHostilityTowardPlayer(player.m_20148_());
            }
        }
    }

    /**
     * The player's life ends and it walks on as a soul. A player already in soul state is left as
     * it is, so the transition never replays.
     */
    public static void enterSoulState(ServerPlayer player) {
        enterSoulState(player, false, false);
    }

    /**
     * Enters soul state. With showDeathSequence the player sees the 40-tick death title (timing,
     * title, subtitle, in that order) before anything else happens. Every new soul is queued for
     * the bounded transfer to Difu (its game tests queue one entered with both flags false; what
     * the third flag selects no caller tells). A player already in soul state is left as it is, so
     * neither replays.
     */
    public static void enterSoulState(ServerPlayer player, boolean showDeathSequence, boolean queueDifuTransfer) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState()) {
            return;
        }
        if (showDeathSequence) {
            sendDeathTitle(player);
        }
        // The human techniques lie dormant in their slots while the soul walks.
        data.setSoulState(true);
        // A soul whose lifespan ran out stays barred from an earth-origin revival (its flag outlasts a restored lifespan).
        EarthOriginRevivalHandler.rememberLifespanDeath(player, data);
        // Of the body's effects the soul keeps only the Hungry Ghost curse.
        HungryGhostCurseHandler.clearEffectsForSoulLifecycle(player);
        DifuDeathTransferQueue.enqueuePlayer(player);
        // Whatever held the living body does not hold the soul.
        TimeStasisHandler.clearEntityRuntime(player);
        SpiritLockHandler.clearEntityLockEverywhere(player);
        SoulHookHandler.clearEntityRuntime(player);
    }

    /** Tells every player which players walk as souls (one SoulStatePacket per player on the server). */
    public static void broadcastSouls(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new SoulStatePacket(player.m_19879_(), isSoulPlayer(player)));
        }
    }

    /** A reincarnated player starts clean: the mobs around it let go of it, as after its death. */
    public static void clearReincarnationHostility(ServerPlayer player) {
        clearTransientDeathAggro(player);
    }

    /**
     * Starts preparing the player's arrival on the Naihe bridge in Difu (the bridge is built over
     * several ticks); null when Difu is not loaded. The soul's ordinary effects go first (the curse
     * stays).
     */
    public static NaiheBridgeBuilder.ArrivalPreparation beginDifuArrivalPreparation(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return null;
        }
        ServerLevel difu = player.m_20194_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            return null;
        }
        HungryGhostCurseHandler.clearEffectsForSoulLifecycle(player);
        return NaiheBridgeBuilder.beginArrivalPreparation(difu, player);
    }

    /** Moves the soul to Difu, standing on the arrival block; false when Difu or the arrival is missing. */
    public static boolean sendToDifuAt(ServerPlayer player, BlockPos arrival) {
        if (player == null || arrival == null || player.m_20194_() == null) {
            return false;
        }
        ServerLevel difu = player.m_20194_().m_129880_(ModDimensions.DIFU);
        if (difu == null) {
            return false;
        }
        player.m_8999_(difu, arrival.m_123341_() + 0.5D, arrival.m_123342_(), arrival.m_123343_() + 0.5D,
                player.m_146908_(), player.m_146909_());
        player.f_19789_ = 0.0F;
        return true;
    }

    /** Timing of the death title: fade in, stay, fade out (ticks); 40 in all. */
    static final int DEATH_TITLE_FADE_IN = 2;
    static final int DEATH_TITLE_STAY = 30;
    static final int DEATH_TITLE_FADE_OUT = 8;

    private static void sendDeathTitle(ServerPlayer player) {
        if (player.f_8906_ == null) {
            return;
        }
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                DEATH_TITLE_FADE_IN, DEATH_TITLE_STAY, DEATH_TITLE_FADE_OUT));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("screen.teldavo_cultivation.death.title")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("screen.teldavo_cultivation.death.difu_subtitle")
                        .m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * A player's death. Every death that is not already a soul's leaves the universal corpse. A
     * player with an equipped technique does not die: the death is cancelled and it walks on as a
     * soul, on its way to Difu. A soul's death is cancelled too, without replaying anything. A
     * mortal keeps the vanilla death.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Dying mid-tribulation fails it on every death route, so a respawn never resumes it.
        if (data != null && data.isInTribulation() && !data.isLooseImmortalTribulationActive()) {
            TribulationHandler.failTribulation(player, data);
        }
        // Killed by another (rules permitting), a cultivator loses one step of its realm; any
        // other death of the living body costs a year of lifespan.
        CombatDeathPenalty.Plan combat = CombatDeathPenalty.capture(event, player, data);
        CombatDeathPenalty.apply(combat, player, data);
        if (combat == null && data != null && !data.isSoulState()) LifespanHelper.applyOrdinaryDeathPenalty(data);
        boolean alreadySoul = data != null && data.isSoulState();
        if (!alreadySoul) {
            CorpseDeathHandler.spawnForPlayerDeath(player);
        }
        if (data == null || !alreadySoul && !data.hasEquippedTechnique()) {
            return;
        }
        event.setCanceled(true);
        player.m_21153_(player.m_21233_());
        if (!alreadySoul) {
            enterSoulState(player, true, true);
            clearTransientDeathAggro(player);
        }
    }

    /**
     * A dimension change is a lifecycle boundary: the flight abilities are replayed to the client. A
     * soul arriving in Difu takes off at once on its Ghost Flight, and its reincarnation is due: it
     * is asked to choose (ReincarnationManager.prompt).
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            boolean soulInDifu = data != null && data.isSoulState() && event.getTo() == ModDimensions.DIFU;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, soulInDifu, true);
            if (soulInDifu) {
                ReincarnationManager.prompt(player);
            }
        }
    }

    /** Respawn resets the server flags: the flight lease restores what it owns and resends. */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PassiveSpellHandler.reconcileAfterLifecycleReset(player,
                    CultivationCapability.get(player).orElse(null));
        }
    }

    /** An explosion set off from one realm spares the entities of the other. */
    @SubscribeEvent
    public static void onSpellExplosionDetonate(ExplosionEvent.Detonate event) {
        Entity actor = resolveDamageActor(event.getExplosion().m_46077_());
        if (actor == null) {
            actor = event.getExplosion().m_253049_();
        }
        if (actor == null) {
            return;
        }
        Entity source = actor;
        event.getAffectedEntities().removeIf(entity -> entity != source && !canOrdinaryAffect(source, entity));
    }
}
