/*
 * Runs a petition exchange in which a ready Huangshulang-line demon (beast, player or wandering
 * cultivator) asks a human to grant it a foundation. Sessions live in a static map keyed by a
 * random nonce. begin or castAtLook opens a session, the responding player's dialog replies arrive
 * through answer, and the server tick ends invalid sessions or settles expired NPC ones. Every
 * ending path goes through finish, which removes the session, resets the animation and stores a
 * rest deadline on the source. approach and tickNative steer native beasts toward a human player
 * until that player looks at them.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.WeaselDialogPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WeaselPetition {
    /**
     * Open sessions keyed by their nonce. busy scans the values, so begin's busy checks keep each
     * entity in at most one session it creates.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Persistent-data key holding the time before which the source may not petition or approach
     * again; finish and the approach timeout set it to now plus 1200.
     */
    private static final String REST = "WeaselPetitionRestUntil";

    private WeaselPetition() {
    }

    /**
     * One petition between a source and a responder. The random nonce is what the client sends
     * back, so replies can only target a session that exists.
     */
    private static final class Session {
        final UUID nonce = UUID.randomUUID();
        final LivingEntity source, responder;
        final long expires;
        /**
         * Set once by answer on action 0; the outcome actions 1-4 are refused until it is true.
         */
        boolean accepted;

        Session(LivingEntity source, LivingEntity responder) {
            this.source = source;
            this.responder = responder;
            // Players get longer to answer than NPC responders
            expires = source.m_9236_().m_46467_() + (responder instanceof Player ? 600 : 60);
        }
    }

    /**
     * Players count only if their capability says HUMAN and not soul state, and a missing
     * capability counts as false. Villagers always pass the type test, while wandering cultivators
     * need HUMAN race and no soul state.
     */
    public static boolean human(LivingEntity target) {
        if (!target.m_6084_() || target.m_5833_()) return false;
        if (target instanceof Player p)
            return CultivationCapability.get(p).map(d -> d.getRace() == Race.HUMAN && !d.isSoulState()).orElse(false);
        return target instanceof Villager || target instanceof WanderingCultivatorEntity n && n.race() == Race.HUMAN && !n.isNpcSoulState();
    }

    /**
     * Each source kind has its own readiness rule. Beasts defer to weaselReady. Players must be
     * DEMON of the HUANGSHULANG bloodline, at or below QI_REFINING, and able to break through.
     * NPCs need the same race, bloodline and realm, no soul state, and progress at or above their
     * maximum.
     */
    public static boolean ready(LivingEntity source) {
        if (!source.m_6084_()) return false;
        if (source instanceof HuangshulangEntity beast)
            return BeastCapability.get(beast).map(BeastCultivationData::weaselReady).orElse(false);
        if (source instanceof Player p) return CultivationCapability.get(p)
                .map(d -> d.getRace() == Race.DEMON && d.getBloodline() == BeastLineage.HUANGSHULANG
                        && d.getRealm().ordinal() <= Realm.QI_REFINING.ordinal() && d.canBreakthrough())
                .orElse(false);
        return source instanceof WanderingCultivatorEntity n && n.race() == Race.DEMON
                && n.bloodline() == BeastLineage.HUANGSHULANG && n.getRealm().ordinal() <= Realm.QI_REFINING.ordinal()
                && !n.isNpcSoulState() && n.getCultivationProgress() >= n.getMaxCultivation();
    }

    /**
     * Compares by reference, so an entity counts as busy while any open session holds it on either
     * side.
     */
    public static boolean busy(LivingEntity entity) {
        return SESSIONS.values().stream().anyMatch(s -> s.source == entity || s.responder == entity);
    }

    /**
     * Returns null when the entity is not a responder in any session.
     */
    public static UUID pendingNonce(LivingEntity responder) {
        return SESSIONS.values().stream().filter(s -> s.responder == responder).map(s -> s.nonce).findFirst().orElse(null);
    }

    /**
     * Only candidates that pass human are tested. nearest starts at 64, so a hit must be closer
     * than that value to be chosen. When two hits tie, the earlier one is kept.
     */
    public static boolean castAtLook(ServerPlayer source) {
        if (!ready(source) || busy(source)) {
            tell(source, "not_ready");
            return false;
        }
        Vec3 eye = source.m_146892_();
        Vec3 end = eye.m_82549_(source.m_20154_().m_82490_(8.0));
        LivingEntity target = null;
        double nearest = 64.0;
        // Pick the closest human whose bounding box the look ray hits
        for (LivingEntity e : source.m_9236_().m_6443_(LivingEntity.class,
                source.m_20191_().m_82400_(8.0), WeaselPetition::human)) {
            Optional<Vec3> hit = e.m_20191_().m_82400_(0.25).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < nearest && source.m_142582_(e)) {
                nearest = eye.m_82557_(hit.get());
                target = e;
            }
        }
        // A found target that begin then refuses also reports no_target.
        if (target == null || !begin(source, target)) {
            tell(source, "no_target");
            return false;
        }
        return true;
    }

    public static boolean begin(LivingEntity source, LivingEntity responder) {
        // Each guard below rejects the petition outright, before any state changes. The cap of 100
        // here is tighter than the 144 that valid allows later, so a small drift after opening
        // does not cancel the session.
        if (source.m_9236_().f_46443_ || !ready(source) || !human(responder)
                || busy(source) || busy(responder) || source == responder
                || source.m_9236_() != responder.m_9236_() || source.m_20280_(responder) > 100.0
                || !source.m_142582_(responder) || TimeStasisHandler.isEntityStopped(source)
                || SpiritLockHandler.isEntityLocked(source)) return false;
        Session session = new Session(source, responder);
        SESSIONS.put(session.nonce, session);
        // A mob source stops its navigation, drops its current target and turns to face the
        // responder, so it stays put for the exchange.
        if (source instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
            mob.m_21563_().m_24960_(responder, 180.0F, 180.0F);
        }
        animate(source, 11);
        // Mode 0 opens the dialog on the player's client; the answer comes back through answer
        // with the same nonce.
        if (responder instanceof ServerPlayer p) send(p, session, 0);
        tell(source, "waiting");
        return true;
    }

    public static void answer(ServerPlayer responder, UUID nonce, int action) {
        Session s = SESSIONS.get(nonce);
        // Unknown nonces and replies from any player other than the session's responder are
        // ignored silently.
        if (s == null || s.responder != responder) return;
        if (!valid(s) || s.source.m_9236_().m_46467_() > s.expires) {
            finish(s);
            return;
        }
        // Action 0 accepts the petition; 1-4 choose an outcome once accepted
        if (action == 0 && !s.accepted) {
            s.accepted = true;
            send(responder, s, 1);
        } else if (action >= 1 && action <= 4 && s.accepted) settle(s, action);
        else finish(s);
    }

    /**
     * valid is checked both on every reply and every server tick. The source must still be ready,
     * the responder still human, both in the same level, closer than 144, within line of sight,
     * and both must have a zero f_20916_.
     */
    private static boolean valid(Session s) {
        return !s.source.m_213877_() && !s.responder.m_213877_()
                && ready(s.source) && human(s.responder) && s.source.m_9236_() == s.responder.m_9236_()
                && s.source.m_20280_(s.responder) < 144.0 && s.source.m_142582_(s.responder)
                && s.source.f_20916_ == 0 && s.responder.f_20916_ == 0;
    }

    private static void settle(Session s, int action) {
        // finish runs first, so the session is already gone and the rest deadline set before the
        // outcome's effects apply. For example, action 3 removes the session and then calls flee.
        finish(s);
        // 1: heaven foundation plus gratitude, 2: human foundation, 4: progress lost and hostility, otherwise flee
        if (action == 1 || action == 2) {
            FoundationDao dao = action == 1 ? FoundationDao.HEAVEN : FoundationDao.HUMAN;
            grantFoundation(s.source, dao);
            if (action == 1) WeaselGratitude.grant(s.responder, s.source);
        } else if (action == 4) {
            clearProgress(s.source);
            if (s.source instanceof Mob mob) {
                mob.m_6703_(s.responder);
                mob.m_6710_(s.responder);
            }
        } else flee(s.source, s.responder);
        tell(s.source, "result." + action);
        tell(s.responder, "result." + action);
    }

    /**
     * The player branch skips the grant if a breakthrough animation is already pending. It still
     * syncs the client, and the sound and particles below play for every source type.
     */
    public static void grantFoundation(LivingEntity source, FoundationDao dao) {
        if (source instanceof HuangshulangEntity beast) {
            BeastCapability.get(beast).ifPresent(d -> d.grantWeaselFoundation(dao));
            beast.syncCultivationMirror(false);
        } else if (source instanceof ServerPlayer p) {
            CultivationCapability.get(p).ifPresent(d -> {
                if (BreakthroughAnimationHandler.pending(d)) return;
                BreakthroughAnimationHandler.begin(p, d, 4, false, false);
                // The chosen dao's id is written under "Dao" in the ascension tag after the
                // animation begins.
                d.progression().ascension().m_128359_("Dao", dao.id());
            });
            CapabilityEvents.syncToClient(p);
        } else if (source instanceof WanderingCultivatorEntity npc) npc.grantWeaselFoundation(dao);
        source.m_9236_().m_5594_(null, source.m_20183_(), SoundEvents.f_12275_, SoundSource.NEUTRAL, 1.0F, 0.8F);
        if (source.m_9236_() instanceof ServerLevel level)
            level.m_8767_(ParticleTypes.f_123767_, source.m_20185_(), source.m_20186_() + 0.6, source.m_20189_(), 48, 0.5, 0.6, 0.5, 0.03);
    }

    /**
     * Resets progress to zero for each source kind; beasts clear only their weasel progress
     * through the capability.
     */
    public static void clearProgress(LivingEntity source) {
        if (source instanceof HuangshulangEntity beast) {
            BeastCapability.get(beast).ifPresent(BeastCultivationData::clearWeaselProgress);
            beast.syncCultivationMirror(false);
        } else if (source instanceof ServerPlayer p) {
            CultivationCapability.get(p).ifPresent(d -> d.setCultivationProgress(0L));
            CapabilityEvents.syncToClient(p);
        } else if (source instanceof WanderingCultivatorEntity n) n.setCultivationProgress(0L);
    }

    private static void finish(Session s) {
        SESSIONS.remove(s.nonce);
        // The animation resets to track 0 only if the source passes m_6084_.
        if (s.source.m_6084_()) animate(s.source, 0);
        s.source.getPersistentData().m_128356_(REST, s.source.m_9236_().m_46467_() + 1200L);
        // Clearing the approach timestamp means the next approach after the rest starts a fresh
        // 600-step timeout.
        s.source.getPersistentData().m_128473_("WeaselPetitionApproachSince");
        // Mode 3 tells the player's client that the session has ended.
        if (s.responder instanceof ServerPlayer p) send(p, s, 3);
    }

    private static void animate(LivingEntity source, int track) {
        if (source instanceof HuangshulangEntity b) b.setTrack(track);
        else BeastFormSyncHandler.startAnimation(source, track);
    }

    /**
     * Heads 10 blocks directly away from the responder along the horizontal plane, at speed 1.25.
     * Sources that are not mobs, such as players, do not move.
     */
    private static void flee(LivingEntity source, LivingEntity from) {
        if (source instanceof Mob mob) {
            Vec3 away = source.m_20182_().m_82546_(from.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(10.0)
                    .m_82549_(source.m_20182_());
            mob.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.25);
        }
    }

    /**
     * Every dialog message carries the nonce, so the client's reply can find this session in
     * answer.
     */
    private static void send(ServerPlayer p, Session s, int mode) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new WeaselDialogPacket(mode, s.nonce, s.source.m_19879_(), s.source.m_5446_()));
    }

    /**
     * Non-player entities receive nothing.
     */
    public static void tell(LivingEntity entity, String key) {
        if (entity instanceof ServerPlayer p)
            p.m_213846_(Component.m_237115_("weasel.teldavo_cultivation." + key));
    }

    public static void tickNative(HuangshulangEntity beast) {
        // Runs only every tenth value of f_19797_, and only for a ready beast that is not in a
        // session and not resting.
        if (busy(beast) || !ready(beast) || beast.f_19797_ % 10 != 0) return;
        if (beast.getPersistentData().m_128454_(REST) > beast.m_9236_().m_46467_()) return;
        // When approach has nothing to do, the beast advances its weasel progress normally and
        // drops back to animation track 0.
        if (!approach(beast)) {
            BeastCapability.get(beast).ifPresent(BeastCultivationData::advanceWeaselNormally);
            beast.setTrack(0);
        }
    }

    /**
     * A true result means the petition is handling this mob, including while it is in a session or
     * resting. A false result means it has no human player to pursue.
     */
    public static boolean approach(Mob beast) {
        if (busy(beast)) return true;
        if (!ready(beast) || beast.m_5448_() != null) return false;
        if (beast.getPersistentData().m_128454_(REST) > beast.m_9236_().m_46467_()) return true;
        ServerPlayer target = null;
        // Only players below 576 are considered, and the loop keeps the closest one that is human
        // and not busy.
        double distance = 576.0;
        for (Player p : beast.m_9236_().m_6907_()) {
            if (p instanceof ServerPlayer sp && human(sp) && !busy(sp) && beast.m_20280_(sp) < distance) {
                target = sp;
                distance = beast.m_20280_(sp);
            }
        }
        if (target == null) {
            beast.getPersistentData().m_128473_("WeaselPetitionApproachSince");
            return false;
        }
        CompoundTag data = beast.getPersistentData();
        long now = beast.m_9236_().m_46467_();
        if (!data.m_128441_("WeaselPetitionApproachSince")) data.m_128356_("WeaselPetitionApproachSince", now);
        // Give up and rest after chasing the same approach for too long
        if (now - data.m_128454_("WeaselPetitionApproachSince") > 600L) {
            data.m_128473_("WeaselPetitionApproachSince");
            data.m_128356_(REST, now + 1200L);
            return false;
        }
        if (distance < 16.0 && beast instanceof HuangshulangEntity weasel &&
                weasel.animationTrackNetworkId() != 11) weasel.setTrack(11);
        Vec3 delta = beast.m_20182_().m_82520_(0.0, beast.m_20206_() * 0.8, 0.0).m_82546_(target.m_146892_());
        // Petition only once the player is looking at the beast; otherwise move in front of them
        if (distance < 25.0 && target.m_20154_().m_82526_(delta.m_82541_()) > 0.92 && target.m_142582_(beast))
            begin(beast, target);
        else {
            // Otherwise the beast walks to a spot 2 blocks ahead of the player along their
            // horizontal facing, at speed 1.3, so it ends up in their view.
            Vec3 ahead = target.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(2.0).m_82549_(target.m_20182_());
            beast.m_21573_().m_26519_(ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, 1.3);
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The loop runs over a copy because finish and settle remove entries from SESSIONS during
        // iteration.
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (!valid(s)) {
                finish(s);
                continue;
            }
            if (s.source.m_9236_().m_46467_() >= s.expires) {
                // Players who don't answer in time end the session; NPC responders pick a random outcome
                if (s.responder instanceof Player) finish(s);
                else settle(s, 1 + s.source.m_217043_().m_188503_(4));
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the map stops sessions and their entity references from carrying over into the
        // next server run.
        SESSIONS.clear();
    }
}
