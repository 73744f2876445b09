/*
 * Runs a petition exchange between a petitioning entity and a human responder, keeping each open
 * exchange as a Session in the static SESSIONS map under a random nonce. Sessions start in begin,
 * which castAtLook reaches for players and approach reaches for mobs. Player responders get a
 * WeaselDialogPacket and reply through answer, accepting with action 0 before choosing 1 to 4,
 * which settle applies. The server tick handler ends sessions that fail valid and, at expiry,
 * finishes player sessions or settles the rest with a random action. finish, reached directly or
 * through settle, writes the REST deadline that tickNative and approach respect.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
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
import net.minecraft.world.InteractionHand;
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

/** Server-authoritative petition. A weasel may petition a human—player or NPC—
 *  by approaching it or by an explicit cast. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WeaselPetition {
    /**
     * Static and unsynchronised; begin refuses any busy source or responder, so one entity is
     * never in two sessions at once.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Persistent-data key holding the m_46467_ value before which the source may not petition
     * again; finish and an abandoned approach set it 1200 ahead.
     */
    private static final String REST = "WeaselPetitionRestUntil";
    private WeaselPetition() {}

    /**
     * accepted flips once the responder sends action 0, and answer refuses outcomes before that.
     * expires is fixed at creation: 600 (20*30) past the current m_46467_ for a Player responder,
     * 60 (20*3) for any other.
     */
    private static final class Session {
        final UUID nonce = UUID.randomUUID();
        final LivingEntity source; final LivingEntity responder;
        final long expires; boolean accepted;
        Session(LivingEntity source, LivingEntity responder) {
            this.source = source; this.responder = responder;
            this.expires = source.m_9236_().m_46467_() + (responder instanceof Player ? 20L * 30 : 20L * 3);
        }
    }

    /**
     * Entities failing m_6084_ or passing m_5833_ never qualify. Players need HUMAN race outside
     * soul state, and a missing capability counts as false. Any Villager qualifies. Because &&
     * binds tighter than ||, the race and soul checks apply only to WanderingCultivatorEntity.
     */
    public static boolean human(LivingEntity target) {
        if (!target.m_6084_() || target.m_5833_()) return false;
        if (target instanceof Player p) return CultivationCapability.get(p)
                .map(d -> d.getRace() == Race.HUMAN && !d.isSoulState()).orElse(false);
        return target instanceof Villager || target instanceof WanderingCultivatorEntity n
                && (n.race() == Race.HUMAN && !n.isNpcSoulState());
    }

    /**
     * Checks run in order and the first matching type decides, after the shared WEASEL_PETITION
     * requirement. JiangshiRules.data sources need no MowuRules match, realm at most QI_REFINING
     * and canBreakthrough. Other BeastCombatants need realm at most QI_REFINING and canAdvance. A
     * cultivator needs full progress and no soul state, and anything else is not ready.
     */
    public static boolean ready(LivingEntity source) {
        if (!source.m_6084_() || !BeastDivineAccess.learned(source, Spell.WEASEL_PETITION)) return false;
        if (source instanceof HuangshulangEntity beast) return BeastCapability.get(beast)
                .map(BeastCultivationData::weaselReady).orElse(false);
        CultivationData data = JiangshiRules.data(source);
        if (data != null) return !MowuRules.applies(source) && data.getRealm().ordinal() <= Realm.QI_REFINING.ordinal() && data.canBreakthrough();
        if (source instanceof BeastCombatant) return BeastCapability.get(source).map(d -> d.getRealm().ordinal() <= Realm.QI_REFINING.ordinal() && d.canAdvance()).orElse(false);
        return source instanceof WanderingCultivatorEntity n && n.getRealm().ordinal() <= Realm.QI_REFINING.ordinal()
                && !n.isNpcSoulState() && n.getCultivationProgress() >= n.getMaxCultivation();
    }

    /**
     * Linear identity scan over every session, covering both roles.
     */
    public static boolean busy(LivingEntity entity) {
        return SESSIONS.values().stream().anyMatch(s -> s.source == entity || s.responder == entity);
    }

    /**
     * Returns null when the entity is responder in no session.
     */
    public static UUID pendingNonce(LivingEntity responder) {
        return SESSIONS.values().stream().filter(s -> s.responder == responder).map(s -> s.nonce).findFirst().orElse(null);
    }

    /**
     * Candidates are humans in a box inflated by 8; the ray runs from the eye 8 along m_20154_,
     * clipped against each candidate box grown by 0.25. nearest starts at 64, so a hit must lie
     * under that m_82557_ value and beat earlier hits, and m_142582_ must pass.
     */
    public static boolean castAtLook(ServerPlayer source) {
        if (SparRuntime.defersTribulation(source)) {
            source.m_5661_(Component.m_237115_("arena.spar.breakthrough_blocked"), true);
            return false;
        }
        if (!ready(source) || busy(source)) { tell(source, "not_ready"); return false; }
        Vec3 eye = source.m_146892_();
        Vec3 end = eye.m_82549_(source.m_20154_().m_82490_(8));
        LivingEntity target = null; double nearest = 64;
        for (LivingEntity e : source.m_9236_().m_6443_(LivingEntity.class,
                source.m_20191_().m_82400_(8), WeaselPetition::human)) {
            Optional<Vec3> hit = e.m_20191_().m_82400_(0.25).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < nearest && source.m_142582_(e)) {
                nearest = eye.m_82557_(hit.get()); target = e;
            }
        }
        // A refused begin is also reported as no_target, even when a target was found.
        if (target == null || !begin(source, target)) { tell(source, "no_target"); return false; }
        return true;
    }

    /**
     * Refuses on the client side, an unready source, a non-human responder, either side busy, the
     * same entity, different levels, m_20280_ above 100, no m_142582_, a stopped or locked source,
     * or a spar deferral on either side.
     */
    public static boolean begin(LivingEntity source, LivingEntity responder) {
        if (source.m_9236_().f_46443_ || !ready(source) || !human(responder) || busy(source) || busy(responder)
                || source == responder || source.m_9236_() != responder.m_9236_() || source.m_20280_(responder) > 100
                || !source.m_142582_(responder) || TimeStasisHandler.isEntityStopped(source)
                || SpiritLockHandler.isEntityLocked(source) || SparRuntime.defersTribulation(source)
                || SparRuntime.defersTribulation(responder)) return false;
        Session session = new Session(source, responder);
        SESSIONS.put(session.nonce, session);
        // The mob's navigation and target are cleared and it turns to the responder, so it stops
        // chasing during the exchange.
        if (source instanceof Mob mob) {
            mob.m_21573_().m_26573_(); mob.m_6710_(null);
            mob.m_21563_().m_24960_(responder, 180, 180);
        }
        // Track 11 is the petition animation also set by approach; finish resets it to 0.
        animate(source, 11);
        // Mode 0 opens the dialog; non-player responders never answer, so tick settles them at
        // expiry.
        if (responder instanceof ServerPlayer player) send(player, session, 0);
        if (source instanceof Player) WorldRealmPressure.successfulCast(source);
        tell(source, "waiting");
        return true;
    }

    /**
     * Ignores unknown nonces and packets from anyone but the session's responder. Action 0 accepts
     * once and sends mode 1; after that only 1 to 4 settle. A second 0, any action out of range,
     * or an outcome before acceptance closes the session, so 0 then 3 makes the source flee, but a
     * bare 3 just ends it.
     */
    public static void answer(ServerPlayer responder, UUID nonce, int action) {
        Session s = SESSIONS.get(nonce);
        if (s == null || s.responder != responder) return;
        if (!valid(s) || s.source.m_9236_().m_46467_() > s.expires) { finish(s); return; }
        if (action == 0 && !s.accepted) { s.accepted = true; send(responder, s, 1); return; }
        if (action < 1 || action > 4 || !s.accepted) { finish(s); return; }
        settle(s, action);
    }

    /**
     * Checked every tick and on each answer. The m_20280_ limit of 144 is looser than begin's 100,
     * so small movement after starting does not end it. A non-zero f_20916_ on either side ends
     * the petition.
     */
    private static boolean valid(Session s) {
        return !s.source.m_213877_() && !s.responder.m_213877_() && ready(s.source) && human(s.responder)
                && s.source.m_9236_() == s.responder.m_9236_() && s.source.m_20280_(s.responder) < 144
                && s.source.m_142582_(s.responder) && s.source.f_20916_ == 0 && s.responder.f_20916_ == 0;
    }

    /**
     * finish runs first, so the session is gone and REST is set before any outcome. 1 grants
     * HEAVEN and WeaselGratitude, 2 grants HUMAN, 4 wipes progress and turns a mob on the
     * responder, and 3, the only other value reaching here, makes the source flee.
     */
    private static void settle(Session s, int action) {
        finish(s);
        if (action == 1 || action == 2) {
            FoundationDao dao = action == 1 ? FoundationDao.HEAVEN : FoundationDao.HUMAN;
            grantFoundation(s.source, dao);
            if (action == 1) WeaselGratitude.grant(s.responder, s.source);
        } else if (action == 4) {
            clearProgress(s.source);
            if (s.source instanceof Mob mob) { mob.m_6703_(s.responder); mob.m_6710_(s.responder); }
        } else flee(s.source, s.responder);
        tell(s.source, "result." + action);
        tell(s.responder, "result." + action);
    }

    /**
     * Type order matters: HuangshulangEntity is tried before generic BeastCombatant, and
     * MowuEntity returns before the sound and particles. For players a pending breakthrough
     * animation blocks the grant, yet the client is still synced and effects still play. Types
     * matching no branch still get the effects.
     */
    public static void grantFoundation(LivingEntity source, FoundationDao dao) {
        if (source instanceof HuangshulangEntity beast) {
            BeastCapability.get(beast).ifPresent(d -> d.grantWeaselFoundation(dao));
            beast.syncCultivationMirror(false);
        } else if (source instanceof JiangshiEntity j) {
            j.data().grantWeaselFoundation(dao); JiangshiRules.reconcile(j.data()); j.refresh(false);
        } else if (source instanceof MowuEntity) return;
        else if (source instanceof BeastCombatant) BeastCapability.get(source).ifPresent(d -> d.grantWeaselFoundation(dao));
        else if (source instanceof ServerPlayer p) {
            CultivationCapability.get(p).ifPresent(d -> {
                if (BreakthroughAnimationHandler.pending(d)) return;
                BreakthroughAnimationHandler.begin(p, d, 4, false, false);
                d.progression().ascension().m_128359_("Dao", dao.id());
            });
            CapabilityEvents.syncToClient(p);
        }
        else if (source instanceof WanderingCultivatorEntity npc) npc.grantWeaselFoundation(dao);
        source.m_9236_().m_5594_(null, source.m_20183_(), SoundEvents.f_12275_, SoundSource.NEUTRAL, 1, .8f);
        if (source.m_9236_() instanceof ServerLevel level) level.m_8767_(ParticleTypes.f_123767_, source.m_20185_(),
                source.m_20186_() + .6, source.m_20189_(), 48, .5, .6, .5, .03);
    }

    /**
     * Follows grantFoundation's type order; generic BeastCombatants lose progress through
     * spendCultivation(Long.MAX_VALUE), while the player, jiangshi and cultivator branches set it
     * to 0.
     */
    public static void clearProgress(LivingEntity source) {
        if (source instanceof HuangshulangEntity beast) {
            BeastCapability.get(beast).ifPresent(BeastCultivationData::clearWeaselProgress);
            beast.syncCultivationMirror(false);
        } else if (source instanceof JiangshiEntity j) { j.data().setCultivationProgress(0L); j.refresh(false); }
        else if (source instanceof MowuEntity) return;
        else if (source instanceof BeastCombatant) BeastCapability.get(source).ifPresent(d -> d.spendCultivation(Long.MAX_VALUE));
        else if (source instanceof ServerPlayer p) {
            CultivationCapability.get(p).ifPresent(d -> d.setCultivationProgress(0L)); CapabilityEvents.syncToClient(p);
        }
        else if (source instanceof WanderingCultivatorEntity n) n.setCultivationProgress(0L);
    }

    /**
     * Animation resets only for a source still passing m_6084_. Clearing the approach timer means
     * the next approach starts counting fresh.
     */
    private static void finish(Session s) {
        SESSIONS.remove(s.nonce);
        if (s.source.m_6084_()) animate(s.source, 0);
        s.source.getPersistentData().m_128356_(REST, s.source.m_9236_().m_46467_() + 1200L);
        s.source.getPersistentData().m_128473_("WeaselPetitionApproachSince");
        if (s.responder instanceof ServerPlayer p) send(p, s, 3);
    }

    /**
     * For other entities only a non-zero track calls m_6674_, so resetting to 0 does nothing
     * there.
     */
    private static void animate(LivingEntity source, int track) {
        if (source instanceof HuangshulangEntity b) b.setTrack(track);
        else if (source instanceof Player p && CultivationCapability.get(p).map(d -> d.getBloodline() == BeastLineage.HUANGSHULANG).orElse(false)
                || source instanceof WanderingCultivatorEntity n && n.bloodline() == BeastLineage.HUANGSHULANG)
            BeastFormSyncHandler.startAnimation(source, track);
        else if (track != 0) source.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Target point: horizontal direction away from the other entity, normalised and scaled to 10,
     * added to the source position, navigated at 1.25. Non-mobs stay put.
     */
    private static void flee(LivingEntity source, LivingEntity from) {
        if (source instanceof Mob mob) {
            Vec3 away = source.m_20182_().m_82546_(from.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(10)
                    .m_82549_(source.m_20182_());
            mob.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.25);
        }
    }

    /**
     * The client must echo this nonce back to answer.
     */
    private static void send(ServerPlayer p, Session s, int mode) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new WeaselDialogPacket(mode, s.nonce, s.source.m_19879_(), s.source.m_5446_()));
    }

    /**
     * Only server players receive messages; the key gets the weasel.teldavo_cultivation. prefix.
     */
    public static void tell(LivingEntity entity, String key) {
        if (entity instanceof ServerPlayer p) p.m_213846_(Component.m_237115_("weasel.teldavo_cultivation." + key));
    }

    /**
     * Acts only every 10th f_19797_ value while idle, ready and past REST. When approach returns
     * false, the weasel advances normally and its track returns to 0.
     */
    public static void tickNative(HuangshulangEntity weasel) {
        if (busy(weasel) || !ready(weasel) || weasel.f_19797_ % 10 != 0) return;
        if (weasel.getPersistentData().m_128454_(REST) > weasel.m_9236_().m_46467_()) return;
        if (!approach(weasel)) { BeastCapability.get(weasel).ifPresent(BeastCultivationData::advanceWeaselNormally); weasel.setTrack(0); }
    }

    /**
     * true means occupied (busy, resting or pursuing), which blocks normal advancement in
     * tickNative. A beast with an m_5448_ target does not approach.
     */
    public static boolean approach(Mob beast) {
        if (busy(beast)) return true;
        if (!ready(beast) || beast.m_5448_() != null) return false;
        if (beast.getPersistentData().m_128454_(REST) > beast.m_9236_().m_46467_()) return true;
        // Keeps the closest eligible idle human server player under m_20280_ 576 (24*24).
        ServerPlayer target = null; double distance = 24 * 24;
        for (Player p : beast.m_9236_().m_6907_()) if (p instanceof ServerPlayer sp && human(sp)
                && !busy(sp) && beast.m_20280_(sp) < distance) { target = sp; distance = beast.m_20280_(sp); }
        if (target == null) { beast.getPersistentData().m_128473_("WeaselPetitionApproachSince"); return false; }
        CompoundTag data = beast.getPersistentData(); long now = beast.m_9236_().m_46467_();
        // The timer is set on the first call with a target and kept after that. Once older than
        // 600, the chase is dropped and a 1200 rest begins: a start at 1000 gives up at 1601 and
        // rests until 2801.
        if (!data.m_128441_("WeaselPetitionApproachSince")) data.m_128356_("WeaselPetitionApproachSince", now);
        if (now - data.m_128454_("WeaselPetitionApproachSince") > 20L * 30) {
            data.m_128473_("WeaselPetitionApproachSince"); data.m_128356_(REST, now + 1200L); return false;
        }
        // The track check avoids resetting track 11 on every call.
        if (distance < 16 && beast instanceof HuangshulangEntity weasel && weasel.animationTrackNetworkId() != 11) weasel.setTrack(11);
        // delta runs from the player's eye to 0.8 of the beast's m_20206_ above it. If the
        // distance is under 25, the player's m_20154_ dotted with it exceeds 0.92, and the player
        // can see the beast, the petition begins; the begin result is ignored. Otherwise the beast
        // heads to 2 ahead of the player horizontally, at 1.3.
        Vec3 delta = beast.m_20182_().m_82520_(0, beast.m_20206_() * .8, 0).m_82546_(target.m_146892_());
        if (distance < 25 && target.m_20154_().m_82526_(delta.m_82541_()) > .92 && target.m_142582_(beast))
            begin(beast, target);
        else beast.m_21573_().m_26519_(target.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(2).m_82549_(target.m_20182_()).f_82479_,
                target.m_20182_().f_82480_, target.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(2).m_82549_(target.m_20182_()).f_82481_, 1.3);
        return true;
    }

    /**
     * Iterates a copy because finish and settle remove entries. Non-player responders get a random
     * outcome of 1 + m_188503_(4).
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (!valid(s)) { finish(s); continue; }
            if (s.source.m_9236_().m_46467_() < s.expires) continue;
            if (s.responder instanceof Player) finish(s);
            else settle(s, 1 + s.source.m_217043_().m_188503_(4));
        }
    }

    /**
     * Calls no finish, so shutdown sets no REST key and sends no mode 3 packet.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}
