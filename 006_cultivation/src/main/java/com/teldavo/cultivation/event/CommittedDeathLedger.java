/*
 * Holds the state of each death event so that rewards granted on death run only if the death
 * really went through. Callers record a death-time snapshot and defer reward Runnables here during
 * the death event. At the end of every server tick, settle runs the queued rewards whose deaths
 * are committed, transfers faction fortune loss, and expires old entries. State is static and
 * keyed by event identity, so every accessor for one event shares one Entry. It is created lazily
 * by entry() and kept until a later tick's settle.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.KillRealmValue;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuWeakness;
import com.teldavo.cultivation.cultivation.faction.FactionFortune;
import com.teldavo.cultivation.cultivation.faction.FortuneMerit;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordKillExperience;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.tianku.BannerLedger;
import com.teldavo.cultivation.tianku.BannerNatal;
import com.teldavo.cultivation.tianku.BannerProjections;
import com.teldavo.cultivation.tianku.BannerStorage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * 死亡事务的外部收益提交账本。
 *
 * <p>死亡收益先挂入本账本，等服务器 tick 结束时再按死亡是否最终提交来结算。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CommittedDeathLedger {
    /** 死亡事件的记录至少保留到当前 tick 结束。 */
    private static final Map<LivingDeathEvent, Entry> ENTRIES = new IdentityHashMap<>();
    /**
     * Rewards queued since the last settle; settle empties it each time.
     */
    private static final List<Deferred> DEFERRED = new ArrayList<>();
    /**
     * Caps the queue between settles; rewards beyond it are dropped with a warning, not queued.
     */
    public static final int MAX_DEFERRED_PER_TICK = 4096;

    private CommittedDeathLedger() {}

    /** 返回死亡一刻记录的境界；没有记录时读取实体当前状态。 */
    public static MowuArts.DeathRealm exactRealm(LivingDeathEvent event) {
        Entry entry = ENTRIES.get(event);
        return entry == null || entry.exactRealm == null
                ? MowuArts.snapshot(event.getEntity()) : entry.exactRealm;
    }

    /** 死亡一刻的 MOWU_BODY 资格。 */
    public static boolean mowuBody(LivingDeathEvent event) {
        // Ensures the snapshot exists so the flag reflects the moment of death rather than later
        // state.
        recordDeathTimeSnapshot(event, event.getEntity());
        return entry(event).mowuBody;
    }

    /** 死亡一刻的 MOWU_SPLIT 资格（被动生效且未被弱点封住）。 */
    public static boolean mowuSplit(LivingDeathEvent event) {
        recordDeathTimeSnapshot(event, event.getEntity());
        return entry(event).mowuSplit;
    }

    /**
     * 登记死亡事件已经提交；投影实体不登记。
     */
    public static void markCommitted(@Nullable LivingDeathEvent event) {
        if (event == null) return;
        if (BannerProjections.isProjection(event.getEntity())) return;
        Entry entry = entry(event);
        // Idempotent: the committed-death hook fires at most once per event.
        if (entry.committed) return;
        entry.committed = true;
        MengPoCombatHooks.committedDeath(event.getEntity());
    }

    /** 在延迟收益执行前记录死亡一刻的输入，每个事件只记录一次。 */
    public static void recordDeathTimeSnapshot(@Nullable LivingDeathEvent event,
                                               @Nullable LivingEntity victim) {
        // Runs on the server side only, and the NaN maxHealth sentinel makes every later call
        // return early. The first call therefore fixes all snapshot fields.
        if (event == null || victim == null || victim.m_9236_().f_46443_) return;
        Entry entry = entry(event);
        if (!Double.isNaN(entry.maxHealth)) return;
        entry.maxHealth = Math.max(0.0D, victim.m_21233_());
        // Soul-realm and projection entities leave fortuneSide null, which later disables the
        // fortune transfer in settle.
        if (!SoulStateHandler.isSoulRealmEntity(victim) && !BannerProjections.isProjection(victim)) {
            entry.fortuneSide = FactionFortune.path(victim);
        }
        if (entry.fortuneSide != null
                && entry.fortuneSide != MoralityHelper.Path.NEUTRAL
                && victim.m_9236_() instanceof ServerLevel level) {
            entry.fortuneOpponent = FortuneMerit.opponent(
                    level, event.getSource(), victim, entry.fortuneSide);
        }
        // A soul is only captured when the killer's collector reports non-empty, and never for
        // owned summons or projections.
        if (event.getSource().m_7639_() instanceof LivingEntity killer
                && !BannerNatal.collector(killer).m_41619_()
                && !(victim instanceof OwnedSummon)
                && !BannerProjections.isProjection(victim)) {
            entry.bannerSoul = BannerStorage.capture(victim);
        }
        entry.mowuBody = MowuRules.applies(victim);
        entry.mowuSplit = MowuRules.passive(victim, Spell.MOWU_SPLIT)
                && !MowuWeakness.splitBlocked(victim, event.getSource());
        entry.realm = KillRealmValue.snapshot(victim);
        entry.exactRealm = MowuArts.snapshot(victim);
        entry.natalSwordExperienceHalf = NatalSwordKillExperience.snapshotHalf(victim);
        entry.killCredit = victim.m_21232_();
    }

    /**
     * 死亡事件是否已被显式登记为提交。
     */
    public static boolean isMarkedCommitted(@Nullable LivingDeathEvent event) {
        if (event == null) return false;
        Entry entry = ENTRIES.get(event);
        return entry != null && entry.committed;
    }

    /** 死亡一刻记录的魂魄；没有记录时按实体当前状态捕获。 */
    public static BannerLedger.Soul bannerSoul(LivingDeathEvent event) {
        recordDeathTimeSnapshot(event, event.getEntity());
        Entry entry = ENTRIES.get(event);
        // Falls back to a live capture when no soul was stored at death time.
        return entry.bannerSoul != null ? entry.bannerSoul
                : BannerStorage.capture(event.getEntity());
    }

    /** 未取消的事件仍可提交；已取消的事件只有在已登记提交时才算。 */
    public static boolean mayStillCommit(@Nullable LivingDeathEvent event) {
        // Unlike isCommitted, this does not check whether the victim is still alive. It only asks
        // whether commitment is still possible.
        return event != null
                && !BannerProjections.isProjection(event.getEntity())
                && (!event.isCanceled() || isMarkedCommitted(event));
    }

    /**
     * 死亡事件是否最终提交。
     *
     * <p>显式登记的事件直接算提交；否则要求事件未取消且实体已不再存活。</p>
     */
    public static boolean isCommitted(@Nullable LivingDeathEvent event,
                                      @Nullable LivingEntity victim) {
        // 投影实体不产生独立的死亡收益。
        if (event == null || victim == null) return false;
        if (BannerProjections.isProjection(victim)) return false;
        if (isMarkedCommitted(event)) return true;
        // Without an explicit mark, the death counts only if the event was not cancelled and the
        // victim's m_6084_ is false.
        return !event.isCanceled() && !victim.m_6084_();
    }

    public static double deathTimeMaxHealth(@Nullable LivingDeathEvent event,
                                            LivingEntity victim) {
        Entry entry = event == null ? null : ENTRIES.get(event);
        // With no entry or no recorded health, the current maximum health is used, clamped at 0.
        return entry == null || Double.isNaN(entry.maxHealth)
                ? Math.max(0.0D, victim.m_21233_()) : entry.maxHealth;
    }

    public static KillRealmValue.Snapshot deathTimeRealm(@Nullable LivingDeathEvent event,
                                                         LivingEntity victim) {
        Entry entry = event == null ? null : ENTRIES.get(event);
        return entry == null || entry.realm == null
                ? KillRealmValue.snapshot(victim) : entry.realm;
    }

    /** 领取死亡一刻记录的本命剑经验；每个已提交的事件只能领取一次。 */
    public static int claimNatalSwordExperienceHalf(LivingDeathEvent event,
                                                    LivingEntity victim) {
        // The commit check runs first, so an uncommitted death neither consumes the claim nor
        // records a snapshot.
        if (!isCommitted(event, victim)) return 0;
        recordDeathTimeSnapshot(event, victim);
        Entry entry = entry(event);
        // A second claim for the same event returns 0, which keeps the experience from being paid
        // twice.
        if (entry.natalSwordRewardClaimed) return 0;
        entry.natalSwordRewardClaimed = true;
        return entry.natalSwordExperienceHalf;
    }

    /** 死亡一刻记录的击杀信用。 */
    @Nullable
    public static LivingEntity deathTimeKillCredit(@Nullable LivingDeathEvent event) {
        Entry entry = event == null ? null : ENTRIES.get(event);
        return entry == null ? null : entry.killCredit;
    }

    /**
     * 把一个死亡收益延迟到 tick 结算；结算时只执行已提交死亡的收益。
     */
    public static void deferReward(@Nullable LivingDeathEvent event,
                                   @Nullable LivingEntity victim,
                                   @Nullable Runnable reward) {
        // Client-side victims and null arguments are ignored silently.
        if (event == null || victim == null || reward == null
                || victim.m_9236_().f_46443_) return;
        if (DEFERRED.size() >= MAX_DEFERRED_PER_TICK) {
            TeldavoCultivationMod.LOGGER.warn(
                    "[teldavo_cultivation] committed-death reward queue full ({}); "
                            + "dropping a reward for {}",
                    MAX_DEFERRED_PER_TICK, victim.m_7755_().getString());
            return;
        }
        DEFERRED.add(new Deferred(event, victim, reward));
    }

    /**
     * Lowest priority lets other end-of-tick handlers finish first, so commitment state is as
     * final as it gets before settling.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // With no server the tick is 0, and then no entry is old enough to expire.
        settle(event.getServer() == null ? 0L : event.getServer().m_129921_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the static state so nothing carries over to a later server in the same process.
        DEFERRED.clear();
        ENTRIES.clear();
    }

    /**
     * Lets tests check whether an entry still exists for an event.
     */
    public static boolean hasEntryForGameTest(LivingDeathEvent event) {
        return event != null && ENTRIES.containsKey(event);
    }

    public static void settleForGameTest(long tick) {
        // Settling by hand is refused outside a GameTest server.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        settle(tick);
    }

    private static Entry entry(LivingDeathEvent event) {
        // New entries are stamped with the server's current tick, or 0 if none can be reached.
        return ENTRIES.computeIfAbsent(event, ignored -> new Entry(currentTick(event.getEntity())));
    }

    private static long currentTick(@Nullable LivingEntity entity) {
        MinecraftServer server = entity == null ? null : entity.m_9236_().m_7654_();
        return server == null ? 0L : server.m_129921_();
    }

    private static void settle(long tick) {
        if (!DEFERRED.isEmpty()) {
            // The queue is copied and cleared first, so rewards deferred while these run are kept
            // for the next settle rather than lost or run now. Rewards for uncommitted deaths are
            // discarded without running.
            List<Deferred> pending = List.copyOf(DEFERRED);
            DEFERRED.clear();
            for (Deferred deferred : pending) {
                if (!isCommitted(deferred.event(), deferred.victim())) continue;
                try {
                    deferred.reward().run();
                } catch (RuntimeException exception) {
                    // 单条收益失败只记录，不能打断服务器 tick。
                    TeldavoCultivationMod.LOGGER.error(
                            "[teldavo_cultivation] committed-death reward for {} failed",
                            deferred.victim().m_7755_().getString(), exception);
                }
            }
        }
        // Fortune loss is transferred once per committed death, and clearing fortuneSide
        // afterwards prevents a repeat on a later settle.
        ENTRIES.entrySet().removeIf(row -> {
            Entry entry = row.getValue();
            LivingDeathEvent event = row.getKey();
            LivingEntity victim = event.getEntity();
            if (entry.fortuneSide != null
                    && entry.fortuneSide != MoralityHelper.Path.NEUTRAL
                    && victim.m_9236_() instanceof ServerLevel level
                    && isCommitted(event, victim)) {
                FactionFortune.transferLoss(
                        level, entry.fortuneSide, entry.exactRealm.realm(),
                        true, entry.fortuneOpponent);
                entry.fortuneSide = null;
            }
            // An entry made at tick T survives the settle at T and is removed at the next settle
            // with a larger tick. Its snapshot therefore remains readable through the following
            // tick.
            return entry.tick < tick;
        });
    }

    /**
     * One queued reward together with the event and victim used to re-check commitment at settle
     * time.
     */
    private record Deferred(LivingDeathEvent event, LivingEntity victim, Runnable reward) {}

    private static final class Entry {
        private final long tick;
        private boolean committed;
        private MoralityHelper.Path fortuneSide;
        private boolean mowuBody;
        private boolean mowuSplit;
        private int natalSwordExperienceHalf;
        private boolean natalSwordRewardClaimed;
        /**
         * NaN marks "snapshot not yet recorded"; any real value means recordDeathTimeSnapshot has
         * run.
         */
        private double maxHealth = Double.NaN;
        private BannerLedger.Soul bannerSoul;
        @Nullable private KillRealmValue.Snapshot realm;
        private MowuArts.DeathRealm exactRealm;
        @Nullable private FortuneMerit.Actor fortuneOpponent;
        @Nullable private LivingEntity killCredit;

        private Entry(long tick) {
            this.tick = tick;
        }
    }
}
