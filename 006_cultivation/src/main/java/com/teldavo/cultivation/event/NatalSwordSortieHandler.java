/*
 * Runs automatic flying-sword strikes for players, wandering cultivator NPCs and maid companions.
 * Each of the three tick entry points works out whether the owner may strike this tick and hands
 * off to tickOwner. tickOwner staggers per-slot cooldowns, moves every in-flight Sortie along its
 * curve, sweeps each segment for hits, and on a 5-tick scan cadence picks a target and launches a
 * free slot once the qi payer agrees. Hits stack star marks on the aimed target, and the seventh
 * such hit clears them and summons a sweeping sword entity unless the bound sword is away.
 * Per-owner state lives only in the in-memory STATES map; damage events feed it, and logout, level
 * leave and server stop clear it.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordOwnerPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.inventory.NatalHand;
import com.teldavo.cultivation.network.NatalSwordSortiePacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** 仙剑出鞘点杀战斗层：出剑轨迹由确定性曲线生成，只广播事件；
 *  状态为 per-blade 冷却表 + 在途轨迹表，不持久化。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NatalSwordSortieHandler {

    /** 单次出剑轨迹。launch 出剑快照、target 落点快照；tick 自增，超过 32 自移除。 */
    public static final class Sortie {
        /**
         * Slot index this sortie occupies; readySlot and bladeAway count a slot as busy while any
         * active sortie carries this index.
         */
        public final int blade;
        /**
         * Game time at launch; onStartTracking resends this value, not the current tick, so a late
         * viewer receives the original start.
         */
        public final long launchTick;
        public final Vec3 launch;
        public final Vec3 target;
        /**
         * Either +1 or -1, chosen in launch from slot parity plus active count, and passed to
         * sortiePoint and to the packets.
         */
        public final int side;
        @Nullable public final UUID targetId; // 该次出剑瞄准（可能不命中）
        /**
         * Starts empty; launch replaces it with a one-item copy of the owner's sword.
         */
        ItemStack sword = ItemStack.f_41583_;       // 单次出剑携剑快照，供广播
        /** 本次出剑独立的命中免疫表。 */
        final Map<UUID, Integer> hitTable = new HashMap<>();
        Vec3 prev;          // 上一 tick 轨迹点（起点=launch），供逐段 clip
        int tick;           // 已存活 tick；>32 自移除
        boolean blocked;    // 已被方块/护盾挡下，不再 clip

        /**
         * prev starts at launch so the first clip segment runs from the dock point.
         */
        Sortie(int blade, long launchTick, Vec3 launch, Vec3 target, int side, @Nullable UUID targetId) {
            this.blade = blade;
            this.launchTick = launchTick;
            this.launch = launch;
            this.target = target;
            this.side = side;
            this.targetId = targetId;
            this.prev = launch;
        }
    }

    /** 星序层数与最后点亮时刻；240 tick 无新命中即弃。 */
    private record StarLedger(int count, long lastTick) {}

    /** 单持有者热表：冷却槽/在途轨迹/焦点/星序/被伤时戳。 */
    public static final class OwnerState {
        /** per-blade 下次允许出剑的 gameTime；共 5 槽。 */
        final long[] readyAt = new long[5];
        /**
         * In-flight sorties in launch order; advanceSorties drops expired ones in place through
         * its iterator, and recallForCommand clears the list.
         */
        final List<Sortie> active = new ArrayList<>();
        /** 星序表：靶→层数。 */
        final Map<UUID, StarLedger> stars = new HashMap<>();
        /** 谁伤过我→截止 gameTime。 */
        final Map<UUID, Long> hurtBy = new HashMap<>();
        /**
         * Paired with focusUntil; priorityOf honours it only while the id matches and now is not
         * past focusUntil.
         */
        @Nullable UUID focus;
        /**
         * Long.MIN_VALUE means no focus window is set.
         */
        long focusUntil = Long.MIN_VALUE;
        /** 上次灌表时的剑数；变化时重排 readyAt。 */
        int lastBlades = -1;
        /** 上次扫描的 gameTime；MIN_VALUE 表示下次立即扫描。 */
        long lastScan = Long.MIN_VALUE;

        public List<Sortie> activeSorties() {
            return List.copyOf(active); // 拷贝：调用方不直接持有内部列表
        }
        /** 指定靶当前星序层数；0=未印。 */
        public int starsOn(UUID target) {
            // A ledger older than 240 ticks that expireStars has not yet dropped still reports its
            // count here.
            StarLedger l = stars.get(target);
            return l == null ? 0 : l.count;
        }

        /** 当前焦点。 */
        @Nullable
        public UUID focus() {
            return focus;
        }
    }

    /**
     * Keyed by owner UUID; stateFor adds entries lazily, and the logout, leave-level and
     * server-stop handlers remove them.
     */
    private static final Map<UUID, OwnerState> STATES = new ConcurrentHashMap<>();

    private NatalSwordSortieHandler() {
    }

    /** 取态；无则返 null。 */
    @Nullable
    public static OwnerState state(UUID ownerId) {
        // Lookup only, never creates state, unlike stateFor.
        return STATES.get(ownerId);
    }

    /** 取态，无则惰建。 */
    public static OwnerState stateFor(LivingEntity owner) {
        // computeIfAbsent, so repeated calls for one owner return the same OwnerState.
        return STATES.computeIfAbsent(owner.m_20148_(), id -> new OwnerState());
    }

    /** 查询该剑槽是否已出鞘。 */
    public static boolean bladeAway(LivingEntity owner, int blade) {
        // False when the owner has no state; otherwise a linear scan of active sorties.
        OwnerState s = STATES.get(owner.m_20148_());
        if (s == null) return false;
        for (Sortie t : s.active) if (t.blade == blade) return true;
        return false;
    }

    /** 将目标设为焦点 100 tick。 */
    public static void focus(LivingEntity owner, @Nullable LivingEntity target) {
        // Goes through stateFor, so focusing creates state for an owner that has none yet.
        if (owner == null || target == null) return;
        OwnerState s = stateFor(owner);
        s.focus = target.m_20148_();
        // A later call overwrites both fields, so refocusing restarts the 100-tick window from
        // now.
        s.focusUntil = owner.m_9236_().m_46467_() + 100L;
    }

    /** 宿主命中目标时：若目标为敌对、正以宿主为目标或近期伤过宿主，则设为焦点。 */
    public static void onOwnerHit(LivingEntity owner, LivingEntity target) {
        if (owner == null || target == null) return;
        // May be null; then the hurtBy test is skipped, but focus() below still creates state.
        OwnerState s = STATES.get(owner.m_20148_());
        long now = owner.m_9236_().m_46467_();
        // Any one test suffices: target is an Enemy, a Mob targeting the owner, the entity
        // returned by owner.m_21188_(), or listed in hurtBy with its deadline not yet passed.
        boolean engaged = target instanceof Enemy
                || (target instanceof Mob mob && mob.m_5448_() == owner)
                || owner.m_21188_() == target
                || (s != null && s.hurtBy.containsKey(target.m_20148_())
                && now <= s.hurtBy.get(target.m_20148_()));
        if (engaged) focus(owner, target);
    }

    /**
     * Player entry point; state is created only on a tick where striking is allowed, but an
     * existing state keeps ticking while disabled so launched sorties finish.
     */
    public static void tickPlayer(ServerPlayer player, CultivationData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel server)) return;
        OwnerState s = STATES.get(player.m_20148_());
        // Every gate must pass: no NatalHand use, spell known and usable, not creative or
        // spectator per the two player checks, no bond cast denial, and none of the lock, prison,
        // hook, shell or stasis effects.
        boolean enabled = !NatalHand.active(player)
                && data.hasSpell(Spell.NATAL_SWORD_RESONANCE)
                && data.isSpellUsable(Spell.NATAL_SWORD_RESONANCE)
                && !player.m_7500_() && !player.m_5833_()
                && NatalSwordBondService.castDenial(player, data, Spell.NATAL_SWORD_RESONANCE) == NatalSwordRules.CastDenial.NONE
                && !SpiritLockHandler.isEntityLocked(player) && !WaterPrisonHandler.isImprisoned(player)
                && !SoulHookHandler.isActionLocked(player) && !IceShellRestraintHandler.isRestrained(player)
                && !TimeStasisHandler.isEntityStopped(player);
        ItemStack sword = data.getNatalTreasure();
        // ImmortalForce.canUse on the natal treasure can still veto an otherwise enabled tick.
        if (!ImmortalForce.canUse(player, sword)) enabled = false;
        // 无态且本帧不可用：跳过惰建与每 tick 工作
        if (s == null) {
            if (!enabled) return;
            s = stateFor(player);
        }
        // Blade count and damage are recomputed each tick from the current tier and sword.
        int blades = NatalSwordArtRules.bladeCount(NatalSwordTechnique.tier(data));
        float damage = hitDamage(player, sword);
        // Payer needs at least 20 qi and spends 3, then syncs the client; with 22 qi one launch
        // leaves 19, and the next call fails because 19 < 20.
        tickOwner(server, player, s, now, enabled, blades, damage, () -> {
            if (data.getCurrentQi() < 20) return false;
            data.setCurrentQi(data.getCurrentQi() - 3);
            CapabilityEvents.syncToClient(player);
            return true;
        }, sword, NatalSwordTechnique.tier(data).ordinal(), data.getNatalSwordBondId());
    }

    /**
     * NPC entry point; uses the level's game time and requires a current attack target.
     */
    public static void tickNpc(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel server)) return;
        long now = server.m_46467_();
        OwnerState s = STATES.get(npc.m_20148_());
        boolean enabled = NatalSwordNpcRules.hasTechnique(npc)
                && NpcSpellCaster.knows(npc, Spell.NATAL_SWORD_RESONANCE)
                && !npc.isNpcSoulState() && npc.m_5448_() != null
                && !SpiritLockHandler.isEntityLocked(npc)
                && !WaterPrisonHandler.isImprisoned(npc)
                && !IceShellRestraintHandler.isRestrained(npc)
                && !TimeStasisHandler.isEntityStopped(npc);
        ItemStack sword = NatalSwordNpcRules.resolveSword(npc);
        // An empty resolved sword disables striking just like a failed canUse.
        if (sword.m_41619_() || !ImmortalForce.canUse(npc, sword)) enabled = false;
        if (s == null) {
            if (!enabled) return; // 闲置 NPC 零工作
            s = stateFor(npc);
        }
        // 目标即焦点
        if (enabled && npc.m_5448_() != null) focus(npc, npc.m_5448_());
        int blades = NatalSwordArtRules.bladeCount(NatalSwordNpcRules.tier(npc));
        float damage = hitDamage(npc, sword);
        // NPC payer keeps the same 20-qi floor and 3-qi cost but does no client sync.
        tickOwner(server, npc, s, now, enabled, blades, damage, () -> {
            if (npc.getCurrentQi() < 20) return false;
            npc.deductQi(3);
            return true;
        }, sword, NatalSwordNpcRules.tier(npc).ordinal(), npc.m_20148_());
    }

    /** 持剑女仆与道侣同构的出剑：对其当前目标自动索敌/出剑。 */
    public static void tickMaid(LivingEntity maid) {
        // Entities without maid cultivation state are ignored entirely.
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || !(maid.m_9236_() instanceof ServerLevel server)) return;
        CultivationData data = state.data();
        ItemStack sword = NatalSwordArtHandler.maidSword(maid);
        // Non-Mob maids get a null target, which fails the enabled test.
        LivingEntity target = maid instanceof Mob mob ? mob.m_5448_() : null;
        // The maid must be alive, have the spell enabled and usable with the technique active,
        // hold a sword, and face a living, non-friendly target while free of every lock effect.
        boolean enabled = maid.m_6084_()
                && state.spellEnabled(Spell.NATAL_SWORD_RESONANCE)
                && data.isSpellUsable(Spell.NATAL_SWORD_RESONANCE)
                && NatalSwordRules.techniqueActive(data) && !sword.m_41619_() && target != null && target.m_6084_()
                && !MaidCultivationAccess.friendly(maid, target)
                && !SpiritLockHandler.isEntityLocked(maid)
                && !WaterPrisonHandler.isImprisoned(maid)
                && !SoulHookHandler.isActionLocked(maid)
                && !IceShellRestraintHandler.isRestrained(maid)
                && !TimeStasisHandler.isEntityStopped(maid)
                && ImmortalForce.canUse(maid, sword);
        OwnerState s = STATES.get(maid.m_20148_());
        if (s == null) {
            if (!enabled) return; // 与 tickPlayer/tickNpc 对称
            s = stateFor(maid);
        }
        // Runs every enabled tick, so the focus window keeps resetting to now + 100 while the
        // target is held.
        if (enabled) focus(maid, target);
        int tier = NatalSwordTechnique.tier(data).ordinal();
        int blades = NatalSwordArtRules.bladeCount(tier);
        float damage = hitDamage(maid, sword);
        // The maid's own UUID stands in as bond id, as with NPCs.
        tickOwner(server, maid, s, server.m_46467_(), enabled, blades, damage, () -> {
            if (data.getCurrentQi() < 20) return false;
            data.setCurrentQi(data.getCurrentQi() - 3);
            MaidCultivationAccess.sync(maid);
            return true;
        }, sword, tier, maid.m_20148_());
    }

    /* ===== 统一节拍 ===== */

    private static void tickOwner(ServerLevel server, LivingEntity owner, OwnerState s,
                                  long now, boolean enabled, int blades, float damage,
                                  BooleanSupplier payer, ItemStack sword,
                                  int tier, @Nullable UUID bondId) {
        // 首见或剑数变化时，按剑数错峰重排 readyAt
        if (s.lastBlades != blades) {
            // All MAX_BLADES entries are rewritten, spaced by 100 / blades ticks; with blades = 4
            // and now = 1000 the slots open at 1000, 1025, 1050, 1075, 1100, and blades = 0 is
            // treated as 1, giving 100-tick spacing.
            for (int i = 0; i < NatalSwordArtRules.MAX_BLADES; i++) s.readyAt[i] = now + (long) (i * (100.0 / Math.max(1, blades)));
            s.lastBlades = blades;
        }
        // 飞行轨迹每 tick 推进，与扫描节拍无关
        advanceSorties(server, owner, s, damage);
        // Runs before the enabled check so marks, focus and hurtBy still expire while the owner
        // cannot strike.
        expireStars(s, now);
        if (!enabled) return;
        // 每 5 tick 扫描一次；首扫（lastScan 未初始化）无条件执行
        if (s.lastScan != Long.MIN_VALUE && !GameTimeSentinel.due(s.lastScan, now, 5L)) return;
        // Stamped before the slot and target checks, so a scan that finds nothing still waits a
        // full interval.
        s.lastScan = now;
        // Slot, then target, then payer: qi is charged only when a launch is certain to follow.
        int slot = readySlot(owner, s, blades, now);
        if (slot < 0) return; // 无就绪槽
        LivingEntity target = pickTarget(server, owner, s, now);
        if (target == null) return; // 无靶不出
        if (!payer.getAsBoolean()) return; // 灵气不足不出
        launch(server, owner, s, slot, target, now, blades, sword);
    }

    /** 收回所有在途出剑并通知追踪者。 */
    public static void recallForCommand(ServerPlayer player) {
        // Clears active sorties but leaves readyAt, so recalled slots stay on cooldown.
        OwnerState s = STATES.get(player.m_20148_());
        if (s == null || s.active.isEmpty()) return;
        s.active.clear();
        NatalSwordSortiePacket.sendToTrackers(player, NatalSwordSortiePacket.recall(player));
    }

    /* ===== 出鞘/轨迹/落点 ===== */

    private static int readySlot(LivingEntity owner, OwnerState s, int blades, long now) {
        // 命令态本命剑在外时不出剑；主剑在外时跳过 0 号槽
        NatalSwordEntity active = NatalSwordBondService.activeStrike(owner);
        // A COMMAND-mode strike blocks all slots; any other active strike only blocks slot 0.
        if (active != null && active.serverMode() == NatalSwordEntity.Mode.COMMAND) return -1;
        boolean mainAway = active != null;
        // Lowest free slot wins; with 3 blades, the main strike away, slot 1 busy and slot 2 past
        // its readyAt, this returns 2.
        for (int i = 0; i < blades; i++) {
            if (i == 0 && mainAway) continue;
            if (now < s.readyAt[i]) continue;
            boolean busy = false;
            for (Sortie t : s.active) if (t.blade == i) { busy = true; break; }
            if (!busy) return i;
        }
        return -1;
    }

    /**
     * Records a sortie, puts its slot on cooldown, notifies trackers and plays a launch sound.
     */
    private static void launch(ServerLevel server, LivingEntity owner, OwnerState s, int slot,
                               LivingEntity target, long now, int blades, ItemStack sword) {
        // 出鞘点=该剑停靠点
        Vec3 launch = NatalSwordChoreography.dockPoint(owner.m_20182_(), owner.f_20883_, slot, blades, true,
                NatalSwordOwnerPose.extraBack(owner));
        // 瞄靶胸口（0.55 身高），并按水平速度×6 预判
        Vec3 lead = target.m_20184_().m_82490_(6.0);
        // Aim point is 0.55 of target height plus six ticks of horizontal velocity; a 1.8-tall
        // target moving (0.1, 0, -0.2) is aimed 0.99 up and shifted (0.6, 0, -1.2).
        Vec3 point = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0).m_82520_(lead.f_82479_, 0.0, lead.f_82481_);
        // Slot 1 launched with 2 sorties already active gives (1 + 2) % 2 = 1, so side = -1.
        int side = (slot + s.active.size()) % 2 == 0 ? 1 : -1;
        Sortie sortie = new Sortie(slot, now, launch, point, side, target.m_20148_());
        // 携剑快照（单件拷贝）
        sortie.sword = sword == null ? ItemStack.f_41583_ : sword.m_255036_(1);
        s.active.add(sortie);
        // Overwrites the staggered value; each slot then waits 100 ticks after its own launch.
        s.readyAt[slot] = now + 100L; // 单柄冷却 100 tick
        NatalSwordSortiePacket.sendToTrackers(owner, NatalSwordSortiePacket.sortie(owner, slot, (int) now, launch, point, side, sortie.sword));
        // Pitch rises with slot: slot 0 plays at 1.5, slot 4 at 1.9.
        server.m_6263_(null, launch.f_82479_, launch.f_82480_, launch.f_82481_, SoundEvents.f_12520_, SoundSource.PLAYERS, 0.5F, 1.5F + 0.1F * slot);
    }

    /**
     * Runs every tick: moves each sortie, clips its new segment against blocks and barriers,
     * sweeps entities, and lights stars on landed hits.
     */
    private static void advanceSorties(ServerLevel server, LivingEntity owner, OwnerState s, float damage) {
        if (s.active.isEmpty()) return;
        // lastBlades is -1 until tickOwner first rebuilds readyAt; the floor keeps the blade count
        // at least 1.
        int blades = Math.max(1, s.lastBlades);
        Iterator<Sortie> it = s.active.iterator();
        while (it.hasNext()) {
            Sortie sortie = it.next();
            // Incremented before the expiry check, so a sortie is evaluated at ticks 1 through
            // SORTIE_TOTAL.
            sortie.tick++;
            if (sortie.tick > NatalSwordArtRules.SORTIE_TOTAL) { it.remove(); continue; } // 自然回鞘
            // Dock point is recomputed from the owner's current position and body yaw, not the
            // launch snapshot.
            Vec3 dockNow = NatalSwordChoreography.dockPoint(owner.m_20182_(), owner.f_20883_, sortie.blade, blades,
                    true, NatalSwordOwnerPose.extraBack(owner));
            Vec3 point = NatalSwordChoreography.sortiePoint(sortie.launch, sortie.target, dockNow, sortie.side, sortie.tick);
            // 逐段检测方块与护盾阻挡，被挡则止步
            if (!sortie.blocked && NatalSwordChoreography.sortieStrikes(sortie.tick)
                    && ChunkResidency.isResident(server, BlockPos.m_274446_(point))) {
                Vec3 end = point;
                // Blocks are clipped first and may shorten end; the barrier search then uses the
                // shortened segment, so a barrier is only found before the wall.
                BlockHitResult block = ChunkResidency.residentClip(server, sortie.prev, point,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
                if (block.m_6662_() != HitResult.Type.MISS) {
                    end = block.m_82450_();
                    sortie.blocked = true;
                }
                SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
                        server, owner, sortie.prev, end);
                if (barrier != null) {
                    end = barrier.hitPos();
                    sortie.blocked = true;
                }
                if (sortie.blocked) {
                    server.m_8767_(ParticleTypes.f_123808_,
                            end.f_82479_, end.f_82480_, end.f_82481_, 6, 0.2, 0.2, 0.2, 0.05);
                }
                // Entities are swept only up to end, so nothing past a wall or barrier is struck;
                // the per-sortie hitTable is shared across this sortie's ticks.
                NatalSwordHitBeams.Result result = NatalSwordHitBeams.sweep(
                        server, owner, null, sortie.prev, end, damage, sortie.hitTable, sortie.tick, true, 2);
                // landed may count any entity, yet the star always goes to the aimed target, and
                // only if that entity is still loaded and living.
                if (result.landed() > 0 && sortie.targetId != null) {
                    Entity t = server.m_8791_(sortie.targetId);
                    if (t instanceof LivingEntity living) lightStar(server, owner, s, living);
                }
            }
            // Updated on every path so the next segment starts where this tick's point ended.
            sortie.prev = point;
        }
    }

    /* ===== 索敌/星序/北斗 ===== */

    /** 10 格内按优先级（同级取最近）选可伤害、有视线的目标。 */
    @Nullable
    private static LivingEntity pickTarget(ServerLevel server, LivingEntity owner, OwnerState s, long now) {
        // Candidate box grown by 10 around the owner; dead entities, spectators and the owner are
        // excluded up front.
        AABB box = owner.m_20191_().m_82400_(10.0);
        List<LivingEntity> cands = server.m_6443_(LivingEntity.class, box,
                e -> e != owner && e.m_6084_() && !e.m_5833_());
        LivingEntity best = null;
        int bestPrio = Integer.MAX_VALUE;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : cands) {
            int prio = priorityOf(owner, s, e, now);
            // Entities with no priority are skipped before residency, homing, harm and
            // line-of-sight checks.
            if (prio == Integer.MAX_VALUE || !ChunkResidency.isResident(server, e.m_20183_())) continue;
            if (!TalismanProjectileEntity.canAcquireHomingTarget(owner, e)) continue;
            if (!NatalSwordHitBeams.canHarm(server, owner, e)
                    || !NatalSwordArtHandler.hasLineOfSight(server, owner, owner.m_146892_(), e)) continue;
            double d = e.m_20280_(owner);
            // Lower priority number wins; on equal priority the smaller m_20280_ value, the nearer
            // entity, wins.
            if (prio < bestPrio || (prio == bestPrio && d < bestDist)) {
                best = e;
                bestPrio = prio;
                bestDist = d;
            }
        }
        return best;
    }

    /** 优先级数小即先；非敌对目标返 Integer.MAX_VALUE。 */
    private static int priorityOf(LivingEntity owner, OwnerState s, LivingEntity e, long now) {
        // State may be null; only the focus and hurtBy tests need it.
        UUID id = e.m_20148_();
        if (s != null && id.equals(s.focus) && s.focusUntil != Long.MIN_VALUE && now <= s.focusUntil) return 0; // 焦点
        Long hurtUntil = s == null ? null : s.hurtBy.get(id);
        // hurtBy is tested before the owner's recent attack target, so an entity matching both
        // ranks 1, not 0.
        if (hurtUntil != null && now <= hurtUntil) return 1; // 近期伤过宿主
        // Both recency tests compare the owner's tickCount against a stored timestamp within 100
        // ticks.
        if (owner.m_21188_() == e && owner.f_19797_ - owner.m_21213_() <= 100) return 1;
        if (owner.m_21214_() == e && owner.f_19797_ - owner.m_21215_() <= 100) return 0; // 宿主近期攻击的目标
        if (e instanceof Mob mob && mob.m_5448_() == owner) return 2;                  // 正以宿主为目标
        return Integer.MAX_VALUE;
    }

    /** 当前会选中的出剑目标。 */
    @Nullable
    public static LivingEntity currentTarget(ServerLevel server, LivingEntity owner) {
        // No state yields null; this never creates state.
        OwnerState s = STATES.get(owner.m_20148_());
        if (s == null) return null;
        return pickTarget(server, owner, s, server.m_46467_());
    }

    /** 单次出剑伤害：基准 8 按法术缩放，再乘剑的伤害倍率。 */
    public static float hitDamage(LivingEntity owner, ItemStack sword) {
        // If scaling turns 8 into 10 and the sword's multiplier is 1.5, each hit deals 15.
        return SpellScalingHelper.scaledDamageFloat(owner, Spell.NATAL_SWORD_RESONANCE, 8.0F)
                * (float) NatalSwordItemData.damageMultiplier(sword);
    }

    /** 目标是否为可出剑的敌对目标。 */
    public static boolean isHostileTarget(ServerLevel server, LivingEntity owner, LivingEntity target) {
        // Same filters as pickTarget except line of sight; priorityOf accepts the null state an
        // owner may have.
        return target != owner && target.m_6084_() && !target.m_5833_()
                && priorityOf(owner, STATES.get(owner.m_20148_()), target, server.m_46467_()) != Integer.MAX_VALUE
                && ChunkResidency.isResident(server, target.m_20183_())
                && TalismanProjectileEntity.canAcquireHomingTarget(owner, target)
                && NatalSwordHitBeams.canHarm(server, owner, target);
    }

    /** 出剑命中：点亮星序，满 7 层触发北斗横扫。 */
    private static void lightStar(ServerLevel server, LivingEntity owner, OwnerState s, LivingEntity target) {
        // Counts consecutive hits on one target, each within 240 ticks of the previous.
        long now = server.m_46467_();
        StarLedger ledger = s.stars.get(target.m_20148_());
        // A ledger at 6 last lit 100 ticks ago becomes 7; one last lit 300 ticks ago restarts at
        // 1.
        int count = (ledger != null && GameTimeSentinel.withinInterval(ledger.lastTick, now, 240)) ? ledger.count + 1 : 1;
        if (count >= 7 && NatalSwordBondService.isAway(owner)) {
            // 本命剑在外：封顶 6 层，不触发北斗
            count = 6;
        } else if (count >= 7) {
            // The ledger is removed and clients told to clear before the sweep is attempted; if
            // bigDipperSweep then bails out, the stacks are still gone.
            s.stars.remove(target.m_20148_());
            NatalSwordSortiePacket.sendToTrackers(owner, NatalSwordSortiePacket.starsClear(owner, target));
            bigDipperSweep(server, owner, target);
            return;
        }
        // Stored with now, so each hit restarts the 240-tick window.
        s.stars.put(target.m_20148_(), new StarLedger(count, now));
        NatalSwordSortiePacket.sendToTrackers(owner, NatalSwordSortiePacket.star(owner, target, count));
        // Pitch climbs with count: one star plays at 1.12, six at 1.72.
        server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6F, 1.0F + 0.12F * count);
    }

    /** 清理过期的星序、焦点与被伤记录。 */
    private static void expireStars(OwnerState s, long now) {
        // Returns early when both tables are empty.
        if (s.stars.isEmpty() && s.hurtBy.isEmpty()) return;
        // Focus expiry below is skipped while no stars or hurtBy entries exist, so a stale focus
        // can linger. Readers still compare focusUntil against now, so a lingering focus never
        // counts.
        s.stars.entrySet().removeIf(e -> !GameTimeSentinel.withinInterval(e.getValue().lastTick, now, 240));
        // Clears an elapsed focus and resets focusUntil to the no-focus marker.
        if (s.focusUntil != Long.MIN_VALUE && now > s.focusUntil) { s.focus = null; s.focusUntil = Long.MIN_VALUE; }
        // Drops attackers whose 100-tick deadline has passed.
        s.hurtBy.entrySet().removeIf(e -> now > e.getValue());
    }

    /** 北斗横扫：以基准 24 的缩放伤害召出一柄横扫本命剑。 */
    private static void bigDipperSweep(ServerLevel server, LivingEntity owner, LivingEntity target) {
        // Re-checked here because lightStar's away check and this call can be reached separately.
        if (NatalSwordBondService.isAway(owner)) return;
        ItemStack sword;
        int tier;
        UUID bondId;
        // Sword, tier and bond id are resolved by owner kind: player capability data, NPC rules,
        // or maid state; any other owner gets no sweep.
        if (owner instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) return;
            sword = data.getNatalTreasure();
            tier = NatalSwordTechnique.tier(data).ordinal();
            bondId = data.getNatalSwordBondId();
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            sword = NatalSwordNpcRules.resolveSword(npc);
            tier = NatalSwordNpcRules.tier(npc).ordinal();
            bondId = npc.m_20148_();
        } else if (MaidCultivationAccess.find(owner) != null) {
            MaidCultivationState state = MaidCultivationAccess.find(owner);
            sword = NatalSwordArtHandler.maidSword(owner);
            tier = NatalSwordTechnique.tier(state.data()).ordinal();
            bondId = owner.m_20148_();
        } else return;
        // An empty sword or missing bond id aborts before any entity is built.
        if (sword.m_41619_() || bondId == null) return;
        // Same formula as hitDamage with base 24, so the sweep is three times a single hit before
        // scaling.
        float damage = SpellScalingHelper.scaledDamageFloat(owner, Spell.NATAL_SWORD_RESONANCE, 24.0F)
                * (float) NatalSwordItemData.damageMultiplier(sword);
        // Spawns from the owner's back anchor rather than a slot dock point.
        Vec3 origin = NatalSwordChoreography.backAnchor(owner.m_20182_(), owner.f_20883_, NatalSwordOwnerPose.extraBack(owner));
        NatalSwordEntity sweep = NatalSwordEntity.dipper(server, owner, bondId, sword, tier,
                NatalSwordArtRules.bladeCount(tier), origin, target, damage);
        sweep.markPassiveCredit(true);
        // If the level refuses the entity, it is not registered and no sound or message follows.
        if (!server.m_7967_(sweep)) return;
        NatalSwordBondService.registerStrike(owner, sweep);
        server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.4F, 0.6F);
        server.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12518_, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.natal_sword.big_dipper").m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** 受伤后登记：攻方（非本命剑命中时）以受害者为焦点 100 tick；受害方记录攻方 100 tick。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // LOWEST priority lets other handlers cancel or change the amount first; canceled or
        // non-positive damage records nothing.
        if (event.isCanceled() || event.getAmount() <= 0) return;
        LivingEntity victim = event.getEntity();
        // Client-side levels are ignored.
        if (victim == null || victim.m_9236_().f_46443_) return;
        Entity causer = event.getSource() == null ? null : event.getSource().m_7639_();
        // Natal-sword hits do not retarget the attacker, so a sortie's own hits cannot steal
        // focus.
        boolean natalHit = SpellDamageSourceHelper.isNatalSword(event.getSource());
        long now = victim.m_9236_().m_46467_();
        if (causer instanceof LivingEntity attacker) {
            OwnerState attackerState = STATES.get(attacker.m_20148_());
            // Only attackers that already have state get focus; no state is created here.
            if (attackerState != null && victim != attacker && !natalHit) {
                attackerState.focus = victim.m_20148_();
                attackerState.focusUntil = now + 100L;
            }
            // 只有已有持主态的宿主才记录 hurtBy，避免无界热表
            OwnerState victimState = STATES.get(victim.m_20148_());
            // Only victims that already have state record the attacker, keeping hurtBy bounded.
            if (victimState != null && victim != attacker) {
                victimState.hurtBy.put(attacker.m_20148_(), now + 100L);
            }
        }
    }

    /** 新追踪者补发在途出剑。 */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only living targets with state have sorties to replay.
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof LivingEntity owner)) return;
        OwnerState s = STATES.get(owner.m_20148_());
        if (s == null) return;
        for (Sortie sortie : s.active) {
            // Sent to the new viewer only, with each sortie's original launch tick and snapshot
            // sword.
            NatalSwordSortiePacket.sendTo(viewer, NatalSwordSortiePacket.sortie(owner, sortie.blade, (int) sortie.launchTick, sortie.launch, sortie.target, sortie.side, sortie.sword));
        }
    }

    /* ===== 生命周期：宿主卸载清热态 ===== */

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Player state is dropped on logout; NPCs and maids are handled by onMaidLeave.
        Player player = event.getEntity();
        if (player != null) STATES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // State is not persisted, so stopping the server drops everything.
        STATES.clear();
    }

    /** 女仆或游方修士离开世界时清热态，避免下次现身继承旧 hurtBy/focus/sorties。 */
    @SubscribeEvent
    public static void onMaidLeave(EntityLeaveLevelEvent event) {
        // Client-side levels are ignored.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof LivingEntity maid
                && (maid instanceof WanderingCultivatorEntity || MaidCultivationAccess.find(maid) != null)) {
            // Only wandering cultivators and maids are dropped here.
            STATES.remove(maid.m_20148_());
        }
    }

    /* ===== Test hooks ===== */

    public static void forgetForGameTest(UUID id) { STATES.remove(id); }

    /** 跳过冷却门。 */
    public static void forceReadyForGameTest(LivingEntity owner, int blade) {
        OwnerState s = stateFor(owner);
        // Long.MIN_VALUE + 1 is below any real game time, so readySlot treats the slot as ready;
        // out-of-range indices leave readyAt untouched.
        if (blade >= 0 && blade < s.readyAt.length) s.readyAt[blade] = Long.MIN_VALUE + 1;
        // Resets to the first-scan marker so tickOwner skips the 5-tick gate next tick.
        s.lastScan = Long.MIN_VALUE; // 下一 tick 立即扫描
    }

    /**
     * Zero for owners without state.
     */
    public static int activeSortieCount(LivingEntity owner) {
        OwnerState s = STATES.get(owner.m_20148_());
        return s == null ? 0 : s.active.size();
    }

    /** 各剑槽剩余冷却 tick（快照）。 */
    public static int[] cooldownsForHud(LivingEntity owner, int blades, long now) {
        // One entry per requested blade; with no state every entry is 0.
        int[] out = new int[blades];
        OwnerState s = STATES.get(owner.m_20148_());
        // Remaining ticks clamp at zero; readyAt 1100 at now 1040 reports 60.
        for (int i = 0; i < blades; i++) out[i] = s == null ? 0 : (int) Math.max(0, s.readyAt[i] - now);
        return out;
    }


    /**
     * Sorts a copy by blade index, leaving the order of active unchanged.
     */
    static List<Sortie> sortedForClient(OwnerState s) {
        List<Sortie> out = new ArrayList<>(s.active);
        out.sort(Comparator.comparingInt(a -> a.blade));
        return out;
    }
}
