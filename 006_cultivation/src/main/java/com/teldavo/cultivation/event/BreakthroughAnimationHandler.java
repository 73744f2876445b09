/*
 * Runs a breakthrough as a timed animation kept in the player's ascension tag: begin or
 * beginFailure writes the mode, outcome flags, a snapshot of realm, sub-stage, qi layer and
 * loose-immortal count, and a Duration and Remaining countdown. The server player tick counts
 * Remaining down, broadcasts lotus visuals every tenth tick and emits one burst at four fifths of
 * the way through. It cancels if the snapshot no longer matches. At the end, commit applies the
 * outcome for the stored mode. Until then, pending blocks any new breakthrough.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.HongmengSwordBody;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.EternalQiTechnique;
import com.teldavo.cultivation.network.LotusVisualPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays the breakthrough animation, broadcasts its visuals and commits the result once it finishes. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BreakthroughAnimationHandler {
    /**
     * Values stored under the tag's Mode key, and commit dispatches on them; a Mode of zero means
     * no animation is pending.
     */
    public static final int QI_LAYER = 1;
    public static final int NORMAL = 2;
    public static final int LOOSE_IMMORTAL = 3;
    public static final int PETITION = 4;
    /**
     * Animation lengths in ticks: minor runs last 40 ticks and major runs 90.
     */
    public static final int MINOR_TICKS = 40;
    public static final int MAJOR_TICKS = 90;

    private BreakthroughAnimationHandler() {
    }

    /**
     * Mode above zero is the sole marker of a running animation, so clearing the ascension tag
     * ends it.
     */
    public static boolean pending(CultivationData data) {
        return data != null && data.progression().ascension().m_128451_("Mode") > 0;
    }

    /**
     * Entry point for successful breakthroughs; failed and endless are always false here.
     */
    public static void begin(
            ServerPlayer player,
            CultivationData data,
            int mode,
            boolean tribulation,
            boolean waitForReturn
    ) {
        begin(player, data, mode, tribulation, waitForReturn, false, false);
    }

    public static void beginFailure(ServerPlayer player, CultivationData data, boolean endless) {
        // A failure plays as a qi-layer step only while refining below layer 13 or in endless
        // mode; for example, layer 13 without endless plays as NORMAL.
        int failedMode = data.getRealm() == Realm.QI_REFINING
                && (data.getQiLayer() < 13L || endless) ? QI_LAYER : NORMAL;
        begin(player, data, failedMode, false, false, true, endless);
    }

    private static void begin(
            ServerPlayer player,
            CultivationData data,
            int mode,
            boolean tribulation,
            boolean waitForReturn,
            boolean failed,
            boolean endless
    ) {
        // A second begin while one is pending is ignored, so an active countdown is never
        // overwritten.
        if (pending(data) || !player.m_6084_()) return;
        // Only QI_LAYER is always minor; NORMAL is major from MORTAL or at PEAK, and
        // LOOSE_IMMORTAL and PETITION are always major.
        boolean major = mode != QI_LAYER
                && (mode != NORMAL || data.getRealm() == Realm.MORTAL || data.getSubStage() == SubStage.PEAK);
        CompoundTag tag = data.progression().ascension();
        tag.m_128405_("Mode", mode);
        tag.m_128379_("Failed", failed);
        tag.m_128379_("Endless", endless);
        tag.m_128379_("BurstEmitted", false);
        // Snapshot compared every tick; any change to these four values cancels the animation.
        tag.m_128405_("Realm", data.getRealm().ordinal());
        tag.m_128405_("Stage", data.getSubStage().ordinal());
        tag.m_128356_("Layer", data.getQiLayer());
        tag.m_128405_("Loose", data.getLooseImmortalTribulations());
        tag.m_128405_("Duration", major ? MAJOR_TICKS : MINOR_TICKS);
        // Remaining starts equal to Duration, so the first broadcast reports zero elapsed ticks.
        tag.m_128405_("Remaining", tag.m_128451_("Duration"));
        tag.m_128379_("Major", major);
        tag.m_128379_("Tribulation", tribulation);
        tag.m_128379_("WaitReturn", waitForReturn);
        data.clearTribulation();
        // With waitForReturn the tag is stored silently and the countdown stays paused until
        // resumeAfterTrial announces it.
        if (!waitForReturn) announce(player, data);
        CapabilityEvents.syncToClient(player);
    }

    public static void resumeAfterTrial(ServerPlayer player, CultivationData data) {
        // Does nothing unless an animation is pending and still waiting, so repeated calls
        // announce at most once.
        if (!pending(data) || !data.progression().ascension().m_128471_("WaitReturn")) return;
        data.progression().ascension().m_128379_("WaitReturn", false);
        announce(player, data);
    }

    private static void announce(ServerPlayer player, CultivationData data) {
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.ascension.gathering"), true);
        player.m_284548_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7F, 0.75F);
        broadcast(player, data);
    }

    private static void broadcast(ServerPlayer player, CultivationData data) {
        CompoundTag tag = data.progression().ascension();
        // Qi refining maps technique tier ordinals to odd values (ordinal 0 gives 1, ordinal 1
        // gives 3); other realms send their own ordinal.
        int tier = data.getRealm() == Realm.QI_REFINING
                ? 1 + EternalQiTechnique.tier(data).ordinal() * 2
                : data.getRealm().ordinal();
        // visual style: 8 failed major, 7 failed minor, 3 major, 2 minor
        int style = tag.m_128471_("Failed")
                ? (tag.m_128471_("Major") ? 8 : 7)
                : (tag.m_128471_("Major") ? 3 : 2);
        // Sends elapsed ticks and total duration, e.g. Remaining 50 of 90 sends 40 of 90.
        LotusVisualPacket.send(player, style, tier,
                tag.m_128451_("Duration") - tag.m_128451_("Remaining"), tag.m_128451_("Duration"));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (!pending(data)) return;
        CompoundTag tag = data.progression().ascension();
        // Any snapshot change, soul state or a failed player check drops the animation instead of
        // committing against changed data.
        if (!player.m_6084_() || data.isSoulState()
                || data.getRealm().ordinal() != tag.m_128451_("Realm")
                || data.getSubStage().ordinal() != tag.m_128451_("Stage")
                || data.getQiLayer() != tag.m_128454_("Layer")
                || data.getLooseImmortalTribulations() != tag.m_128451_("Loose")) {
            cancel(player, data);
            return;
        }
        // While waiting for a return or frozen by time stasis, Remaining is not decremented, so
        // the animation resumes where it stopped.
        if (tag.m_128471_("WaitReturn") || TimeStasisHandler.isEntityStopped(player)) return;

        int remaining = tag.m_128451_("Remaining");
        int duration = tag.m_128451_("Duration");
        // Burst fires once, when elapsed reaches duration*4/5: for 90 ticks at elapsed 72
        // (Remaining 18), for 40 ticks at elapsed 32 (Remaining 8).
        boolean burst = !tag.m_128471_("BurstEmitted") && duration - remaining >= duration * 4 / 5;
        if (burst) tag.m_128379_("BurstEmitted", true);
        // Broadcasts when Remaining is a multiple of ten, plus the burst tick so the client sees
        // that moment.
        if (remaining % 10 == 0 || burst) broadcast(player, data);
        if (burst) {
            if (tag.m_128471_("Failed")) {
                // On failure the m_21223_ value drops by 1 but not below 1, e.g. 1.5 becomes 1,
                // and a value of 1 or less is left alone.
                if (player.m_21223_() > 1.0F) {
                    player.m_21153_(Math.max(1.0F, player.m_21223_() - 1.0F));
                }
                player.m_284548_().m_5594_(null, player.m_20183_(),
                        SoundEvents.f_11937_, SoundSource.PLAYERS, 0.65F, 0.65F);
            } else {
                TribulationHandler.sendBreakthroughParticles(player);
            }
        }
        // Counts Remaining down to 1; the tick that sees 1 commits, so an animation runs Duration
        // ticks in total.
        if (remaining > 1) {
            tag.m_128405_("Remaining", remaining - 1);
            return;
        }
        commit(player, data, tag.m_6426_());
    }

    private static void commit(ServerPlayer player, CultivationData data, CompoundTag intent) {
        int mode = intent.m_128451_("Mode");
        // Cleared before applying the outcome, so every branch, including the early return for
        // missing pills, ends the animation.
        data.progression().clearAscension();
        if (intent.m_128471_("Failed")) {
            BreakthroughAdmission.completeFailedRoll(player, data, intent.m_128471_("Endless"));
        } else if (mode == QI_LAYER) {
            // First entry past layer 13 costs 14 qi_gathering_pill credits once, recorded as
            // eternal_qi_admitted; without them the layer is not advanced.
            if (data.getQiLayer() == 13L && data.progression().credit("eternal_qi_admitted") == 0L) {
                if (!data.progression().spendCredit("qi_gathering_pill", 14L)) {
                    BreakthroughAdmission.message(player, "endless_missing");
                    CapabilityEvents.syncToClient(player);
                    return;
                }
                data.progression().addCredit("eternal_qi_admitted", 1L);
            }
            ItemTier previous = EternalQiTechnique.tier(data);
            long previousLayer = data.getQiLayer();
            data.advanceQiLayer();
            // Breakthrough rewards are granted only if advanceQiLayer actually raised the layer.
            if (data.getQiLayer() > previousLayer) {
                HongmengSwordBody.grantAfterBreakthrough(player, data);
                PhysiqueBonusHelper.grantChaosBodyBreakthroughSpell(player, data, false);
                PhysiqueBonusHelper.grantChaosBodyBreakthroughTechnique(player, data);
            }
            // Mastery message only when the technique tier changed across the advance and
            // eternal_qi_refining is learned.
            if (previous != EternalQiTechnique.tier(data)
                    && data.getLearnedTechniques().contains("eternal_qi_refining")) {
                player.m_213846_(Component.m_237110_(
                        "progression.teldavo_cultivation.mastery.advanced",
                        new Object[]{EternalQiTechnique.tier(data).displayName()}));
            }
            player.m_213846_(Component.m_237110_(
                    "progression.teldavo_cultivation.layer_success",
                    new Object[]{QiLayerText.number(data.getQiLayer())}));
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else if (mode == NORMAL) {
            TribulationHandler.commitAnimatedBreakthrough(
                    player, data, intent.m_128471_("Tribulation"));
        } else if (mode == LOOSE_IMMORTAL) {
            LooseImmortalHandler.completeTribulationSuccess(player, data);
        } else if (mode == PETITION) {
            Realm previousRealm = data.getRealm();
            data.grantWeaselFoundation(FoundationDao.byId(intent.m_128461_("Dao")));
            // The sword body grant follows only if granting the foundation changed the realm.
            if (data.getRealm() != previousRealm) {
                HongmengSwordBody.grantAfterBreakthrough(player, data);
            }
            TribulationHandler.sendBreakthroughCelebration(
                    player, data.getRealm(), data.getSubStage(), false);
        }
        CapabilityEvents.syncToClient(player);
    }

    private static void cancel(ServerPlayer player, CultivationData data) {
        data.progression().clearAscension();
        // Style 4 with zero tier and timings tells the client to stop the visual.
        LotusVisualPacket.send(player, 4, 0, 0, 0);
        CapabilityEvents.syncToClient(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cloned(PlayerEvent.Clone event) {
        // Only death clones drop a pending animation; other clones keep the tag.
        if (!event.isWasDeath()) return;
        CultivationCapability.get(event.getEntity()).ifPresent(data -> data.progression().clearAscension());
    }
}
