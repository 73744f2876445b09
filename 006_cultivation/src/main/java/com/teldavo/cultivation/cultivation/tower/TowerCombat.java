/*
 * Runs one server-side tower fight per player. It selects a floor, writes a fight record into the
 * player's ledger combat tag, and spawns that floor's enemies in small batches. It also limits
 * damage so marked enemies fight only their owner, counts kills, and then either settles a reward
 * or aborts. The fight's Phase goes from preparing to warmup to active, and ends as cleared or
 * aborted; floor 10 hands its waves to TowerEndless. ACTIVE lists the players whose fights are
 * advanced, up to four per tick in round-robin order through cursor. MISSING records when an enemy
 * was first seen absent, so the fight can be aborted once ABSENCE_TIMEOUT has passed.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class TowerCombat
{
    /**
     * Floor 10 is the endless floor, and floors 1 to 9 are the ordinary fights; several checks
     * below compare against this value or against 9 directly.
     */
    private static final int TOTAL_FLOORS = 10;
    /**
     * Delay in ticks between the last enemy being placed (ReadyAt is set) and the fight being
     * allowed to turn active.
     */
    private static final int WARMUP_TICKS = 60;
    /**
     * A fight still preparing this many ticks after its Born tick is aborted rather than retried
     * forever.
     */
    private static final int PREPARE_TIMEOUT = 400;
    /**
     * Grace period in ticks for enemies that cannot be found, used both after ReadyAt in warmup
     * and against the MISSING timestamp while active.
     */
    private static final int ABSENCE_TIMEOUT = 200;
    /**
     * X and Z are offsets from the ledger's arena center, while Y is an absolute height shared by
     * every spawn position.
     */
    private static final double ARENA_CENTER_X = 0.5;
    private static final double ARENA_CENTER_Y = 80.0;
    private static final double ARENA_CENTER_Z = 0.5;
    /**
     * Radius of the ring on which every enemy after the first is placed.
     */
    private static final double ARENA_RADIUS = 15.0;
    /**
     * Checked separately on X and Z, so a mob may stand up to 30 blocks away on each axis; past
     * that on either axis the fight is aborted.
     */
    private static final double LEASH_RADIUS = 30.0;
    /**
     * Each advance call while preparing places at most this many enemies, so a 16-enemy fight
     * needs at least 8 advance calls.
     */
    private static final int PLACEMENTS_PER_ACTIVATION = 2;
    private static final int UPDATES_PER_TICK = 4;
    /**
     * Insertion order keeps the round-robin in tick() stable; start() refuses new fights once 32
     * players are listed.
     */
    private static final Set<UUID> ACTIVE = new LinkedHashSet<>();
    /**
     * Maps a player's id to the server tick at which a listed enemy was first found missing during
     * the active phase.
     */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();
    /**
     * Only ever incremented; Math.floorMod in tick() keeps the index in range even after it
     * overflows to negative values.
     */
    private static int cursor;

    private TowerCombat()
    {
    }

    public static int available(final ServerPlayer player)
    {
        // The highest floor offered is one past the last completed floor, capped at 9, or at 10
        // once TowerEndless reports the combat tag as known. For example, 3 completed floors give
        // 4, and 9 completed with endless known give 10.
        final CompoundTag combat = TowerRuntime.ledger(player.f_8924_).combat(player.m_20148_());
        return Math.min(TowerEndless.known(combat) ? TOTAL_FLOORS : 9,
            TowerRuntime.ledger(player.f_8924_).completed(player.m_20148_()) + 1);
    }

    public static int selected(final ServerPlayer player)
    {
        // Clamps the stored selection into 1..available and falls back to the highest available
        // floor when nothing is stored. For example, a stored 7 with 4 available yields 4.
        final CompoundTag combat = TowerRuntime.ledger(player.f_8924_).combat(player.m_20148_());
        return Math.max(1, Math.min(available(player),
            combat.m_128441_("Selected") ? combat.m_128451_("Selected") : available(player)));
    }

    public static boolean running(final CompoundTag record)
    {
        // Cleared, aborted and any other phase count as not running, which lets a new fight start
        // or the selection change.
        final String phase = record.m_128469_("Fight").m_128461_("Phase");
        return Set.of("preparing", "warmup", "active", "intermission", "reward_wait").contains(phase);
    }

    public static boolean select(final ServerPlayer player, final int floor)
    {
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        final CompoundTag combat = ledger.combat(player.m_20148_());
        // The selection cannot change while a fight is live; the tag is written back through the
        // ledger because editing the fetched compound alone is not relied on to persist.
        if (!ledger.knownCombatSchema() || floor < 1 || floor > available(player) || running(combat))
        {
            return false;
        }
        combat.m_128405_("Selected", floor);
        ledger.combat(player.m_20148_(), combat);
        return true;
    }

    private static boolean participant(final ServerPlayer player)
    {
        // A null player fails here, as do dead, spectator and creative players, players outside
        // the tower level or with a pending transfer, and players without a chosen identity or in
        // soul state.
        return player != null
            && player.m_6084_()
            && !player.m_5833_()
            && !player.m_7500_()
            && TowerRuntime.isTower(player.m_9236_())
            && !TowerRuntime.pending(player.m_20148_())
            && CultivationCapability.get(player).map(data -> data.hasChosenIdentity()
                && !data.isSoulState()).orElse(false);
    }

    public static boolean start(final ServerPlayer player)
    {
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        final CompoundTag combat = ledger.combat(player.m_20148_());
        final CompoundTag session = ledger.session(player.m_20148_());
        final int floor = selected(player);
        // Every check must pass: a known schema, an eligible player, an active session, no live
        // fight, no unclaimed reward, fewer than 32 running fights, and the player within 8 blocks
        // (64 squared) of the arena exit.
        if (!ledger.knownCombatSchema()
            || !participant(player)
            || !session.m_128403_("Session")
            || !session.m_128461_("Phase").equals("active")
            || running(combat)
            || TowerRewards.pending(combat)
            || ACTIVE.size() >= 32
            || player.m_20238_(Vec3.m_82512_(TowerArena.exit(ledger.center(player.m_20148_())))) > 64.0)
        {
            TowerRuntime.message(player, "fight_unavailable");
            return false;
        }
        final UUID sessionId = session.m_128342_("Session");
        // Floors cleared during the current visit, kept as a bitmask indexed by floor number.
        int cleared = combat.m_128403_("Visit") && combat.m_128342_("Visit").equals(sessionId)
            ? combat.m_128451_("Cleared")
            : 0;
        if ((cleared & 1 << floor) != 0)
        {
            TowerRuntime.message(player, "floor_already_cleared");
            return false;
        }
        // Must run before the Fight tag is replaced, because it reads the previous fight's enemy
        // list to find that fight's bodies.
        discardBodies(player, combat);
        combat.m_128362_("Visit", sessionId);
        combat.m_128405_("Cleared", cleared);
        CompoundTag fight = new CompoundTag();
        final UUID fightId = UUID.randomUUID();
        // The fight id seeds everything rolled below, so the enemy count, stage and prize depend
        // only on that id.
        final long seed = fightId.getLeastSignificantBits();
        final RandomSource random = RandomSource.m_216335_(seed);
        fight.m_128362_("Id", fightId);
        fight.m_128362_("Session", sessionId);
        fight.m_128405_("Floor", floor);
        // Yields 11 to 16 enemies; advance() and settle() abort or refuse any count outside that
        // range on ordinary floors.
        fight.m_128405_("Count", 11 + random.m_188503_(6));
        // Stage is 0, 1 or 2 and later picks the SubStage passed to enemy creation.
        fight.m_128405_("Stage", random.m_188503_(3));
        fight.m_128359_("Phase", "preparing");
        fight.m_128405_("Born", player.f_8924_.m_129921_());
        fight.m_128365_("Enemies", new ListTag());
        if (floor < TOTAL_FLOORS)
        {
            final CultivationData data = CultivationCapability.get(player).orElseThrow();
            fight.m_128365_("Prize", TowerRewards.roll(data, floor, seed ^ 0x386ABCL));
        }
        if (floor == TOTAL_FLOORS)
        {
            // For floor 10 the whole record built above is replaced by TowerEndless's first-wave
            // tag, so Count, Stage and Prize from this method do not apply.
            fight = TowerEndless.first(player, sessionId);
        }
        combat.m_128365_("Fight", fight);
        ledger.combat(player.m_20148_(), combat);
        // Adding to ACTIVE is what makes tick() start advancing the fight; any stale missing-enemy
        // timer is dropped.
        ACTIVE.add(player.m_20148_());
        MISSING.remove(player.m_20148_());
        TowerRuntime.message(player, "fight_preparing", floor);
        return true;
    }

    public static boolean action(final ServerPlayer player, final String action)
    {
        if (action.equals("start"))
        {
            return start(player);
        }
        if (action.equals("claim"))
        {
            return TowerRewards.claim(player);
        }
        // The prefix is 7 characters, so "select:4" selects floor 4; a non-numeric suffix returns
        // false instead of throwing.
        if (action.startsWith("select:"))
        {
            try
            {
                return select(player, Integer.parseInt(action.substring(7)));
            }
            catch (final NumberFormatException ignored)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the status tag for display; when the schema is unknown only CombatReady=false is
     * written and the other keys are left out.
     */
    public static void snapshot(final ServerPlayer player, final CompoundTag root)
    {
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        if (!ledger.knownCombatSchema())
        {
            root.m_128379_("CombatReady", false);
            return;
        }
        final CompoundTag combat = ledger.combat(player.m_20148_());
        final CompoundTag fight = combat.m_128469_("Fight");
        root.m_128379_("CombatReady", ledger.knownCombatSchema());
        root.m_128405_("Selected", selected(player));
        root.m_128405_("Available", available(player));
        root.m_128359_("FightPhase", fight.m_128461_("Phase"));
        root.m_128405_("FightFloor", fight.m_128451_("Floor"));
        root.m_128405_("EnemyCount", fight.m_128451_("Count"));
        root.m_128405_("Defeated", defeated(fight));
        root.m_128379_("Running", running(combat));
        // The reward item list is copied, so edits to the snapshot do not reach the ledger's tag.
        root.m_128365_("RewardItems", combat.m_128469_("Reward")
            .m_128437_("Items", 10).m_6426_());
        TowerEndless.snapshot(player, root, combat);
        final CompoundTag session = ledger.session(player.m_20148_());
        final int selected = selected(player);
        // Reports whether the currently selected floor is already cleared in this same session,
        // using the same bitmask check as start().
        root.m_128379_("ClearedVisit",
            session.m_128403_("Session")
            && combat.m_128403_("Visit")
            && session.m_128342_("Session").equals(combat.m_128342_("Visit"))
            && (combat.m_128451_("Cleared") & 1 << selected) != 0);
    }

    private static int defeated(final CompoundTag fight)
    {
        // Counts Killed entries among at most the first 16 enemies, matching the 16-enemy cap used
        // elsewhere.
        int count = 0;
        final ListTag enemies = fight.m_128437_("Enemies", 10);
        for (int index = 0; index < Math.min(16, enemies.size()); index++)
        {
            count += enemies.m_128728_(index).m_128471_("Killed") ? 1 : 0;
        }
        return count;
    }

    public static boolean valid(final Entity entity)
    {
        // An entity is a live enemy of the current fight only if every link holds: binding schema
        // 1, an online owner in the same level, a matching active session, a matching fight id
        // that is not aborted, and the enemy entry at its Index naming this entity's UUID. Enemies
        // left over from an earlier fight or session fail these checks.
        if (!TowerEnemyRules.marked(entity) || !(entity.m_9236_() instanceof ServerLevel level)
            || !TowerRuntime.isTower(level))
        {
            return false;
        }
        final CompoundTag binding = TowerEnemyRules.binding(entity);
        if (binding.m_128451_("Schema") != 1
            || !binding.m_128403_("Owner")
            || !binding.m_128403_("Session")
            || !binding.m_128403_("Fight"))
        {
            return false;
        }
        final ServerPlayer player = level.m_7654_().m_6846_().m_11259_(binding.m_128342_("Owner"));
        if (player == null || player.m_9236_() != level)
        {
            return false;
        }
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        if (!ledger.knownCombatSchema())
        {
            return false;
        }
        final CompoundTag session = ledger.session(player.m_20148_());
        final CompoundTag fight = ledger.combat(player.m_20148_()).m_128469_("Fight");
        if (!session.m_128403_("Session")
            || !session.m_128342_("Session").equals(binding.m_128342_("Session"))
            || !session.m_128461_("Phase").equals("active")
            || !fight.m_128403_("Id")
            || !fight.m_128342_("Id").equals(binding.m_128342_("Fight"))
            || fight.m_128461_("Phase").equals("aborted"))
        {
            return false;
        }
        final ListTag enemies = fight.m_128437_("Enemies", 10);
        final int index = binding.m_128451_("Index");
        return index >= 0 && index < enemies.size() && index < 16
            && enemies.m_128728_(index).m_128403_("Id")
            && enemies.m_128728_(index).m_128342_("Id").equals(entity.m_20148_());
    }

    public static boolean damageAllowed(final LivingEntity victim, final DamageSource source)
    {
        // The attacker is first resolved through soul-state rules and then through summon
        // ownership, so a player's summon counts as that player.
        Entity attacker = SoulStateHandler.resolveDamageActor(source);
        if (victim.m_9236_() instanceof ServerLevel level)
        {
            attacker = SummonOwnerRules.rulingActor(attacker, level);
        }
        // A marked enemy takes damage only while its fight is active, and only from its owner or
        // from a source with no actor; it cannot be hit during warmup.
        if (TowerEnemyRules.marked(victim))
        {
            if (!fighting(victim))
            {
                return false;
            }
            return attacker == null
                || attacker.m_20148_().equals(TowerEnemyRules.binding(victim).m_128342_("Owner"));
        }
        // A marked enemy may hurt only its own owner, and only during the active phase; damage
        // between two unmarked entities is not restricted here.
        if (TowerEnemyRules.marked(attacker))
        {
            return fighting(attacker)
                && victim.m_20148_().equals(TowerEnemyRules.binding(attacker).m_128342_("Owner"));
        }
        return true;
    }

    private static boolean fighting(final Entity entity)
    {
        // The cast depends on valid() having already confirmed that the entity sits in a
        // ServerLevel, through short-circuit evaluation.
        return valid(entity) && TowerRuntime.ledger(((ServerLevel) entity.m_9236_()).m_7654_())
            .combat(TowerEnemyRules.binding(entity).m_128342_("Owner"))
            .m_128469_("Fight").m_128461_("Phase").equals("active");
    }

    public static void died(final LivingEntity entity, final DamageSource source)
    {
        if (!valid(entity))
        {
            return;
        }
        final CompoundTag binding = TowerEnemyRules.binding(entity);
        final ServerPlayer player = ((ServerLevel) entity.m_9236_()).m_7654_().m_6846_()
            .m_11259_(binding.m_128342_("Owner"));
        // A kill that is not credited to the owner, or that happens while the owner cannot take
        // part, aborts the whole fight instead of being counted.
        if (!participant(player))
        {
            abort(player, "fight_interrupted");
            return;
        }
        final LivingEntity attacker = SummonOwnerRules.rulingActor(
            SoulStateHandler.resolveDamageActor(source), (ServerLevel) entity.m_9236_());
        if (attacker == null || !attacker.m_20148_().equals(player.m_20148_()))
        {
            abort(player, "fight_interrupted");
            return;
        }
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        final CompoundTag combat = ledger.combat(player.m_20148_());
        final CompoundTag fight = combat.m_128469_("Fight");
        if (!fight.m_128461_("Phase").equals("active"))
        {
            return;
        }
        final ListTag enemies = fight.m_128437_("Enemies", 10);
        final CompoundTag enemy = enemies.m_128728_(binding.m_128451_("Index"));
        // A repeated death event for the same enemy is ignored, so the Killed count cannot go past
        // Count.
        if (enemy.m_128471_("Killed"))
        {
            return;
        }
        enemy.m_128379_("Killed", true);
        fight.m_128365_("Enemies", enemies);
        combat.m_128365_("Fight", fight);
        ledger.combat(player.m_20148_(), combat);
        // For example, with Count 12 and 5 killed this reports 7 remaining; the last kill settles
        // the fight instead.
        if (defeated(fight) == fight.m_128451_("Count"))
        {
            settle(player, combat);
        }
        else
        {
            TowerRuntime.message(player, "fight_remaining", fight.m_128451_("Count") - defeated(fight));
        }
    }

    private static void settle(final ServerPlayer player, final CompoundTag combat)
    {
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        final CompoundTag fight = combat.m_128469_("Fight");
        final int floor = fight.m_128451_("Floor");
        if (floor == TOTAL_FLOORS)
        {
            // The endless floor always holds a single enemy; after TowerEndless.settle the fight
            // may still be running (for example in intermission), so the player stays in ACTIVE in
            // that case.
            if (!fight.m_128461_("Phase").equals("active") || defeated(fight) != 1
                || fight.m_128451_("Count") != 1 || !TowerEndless.settle(player, combat))
            {
                abort(player, "fight_interrupted");
                return;
            }
            if (!running(combat))
            {
                ACTIVE.remove(player.m_20148_());
            }
            MISSING.remove(player.m_20148_());
            return;
        }
        // Ordinary floors re-check every invariant and return quietly when one fails, which also
        // stops a second settlement of a floor already marked cleared.
        if (!fight.m_128461_("Phase").equals("active")
            || floor < 1
            || floor > 9
            || defeated(fight) != fight.m_128451_("Count")
            || fight.m_128451_("Count") < 11
            || fight.m_128451_("Count") > 16
            || (combat.m_128451_("Cleared") & 1 << floor) != 0)
        {
            return;
        }
        // The next sequence number continues from the higher of the stored value and the delivered
        // value, so reward sequence numbers only increase; Long.MAX_VALUE is rejected because
        // adding 1 would overflow.
        final long sequence = Math.max(combat.m_128454_("Sequence"), TowerRewards.deliveredSequence(player));
        if (sequence == Long.MAX_VALUE)
        {
            abort(player, "fight_interrupted");
            return;
        }
        fight.m_128359_("Phase", "cleared");
        combat.m_128365_("Fight", fight);
        // Marks the floor cleared for this visit, so start() refuses it until the session changes.
        combat.m_128405_("Cleared", combat.m_128451_("Cleared") | 1 << floor);
        combat.m_128356_("Sequence", sequence + 1L);
        final CompoundTag reward = new CompoundTag();
        reward.m_128356_("Sequence", sequence + 1L);
        reward.m_128362_("Fight", fight.m_128342_("Id"));
        // The prize list is copied into the pending Reward together with the sequence number and
        // fight id, and TowerRewards.pending then blocks new fights until it is claimed.
        reward.m_128365_("Items", fight.m_128437_("Prize", 10).m_6426_());
        combat.m_128365_("Reward", reward);
        ledger.combat(player.m_20148_(), combat);
        ledger.completed(player.m_20148_(), floor);
        SectSavedData.get(player.f_8924_).recordTowerReputation(player, combat);
        ACTIVE.remove(player.m_20148_());
        MISSING.remove(player.m_20148_());
        TowerRuntime.message(player, "fight_cleared", floor);
    }

    public static void tick(final MinecraftServer server)
    {
        // Iterates over a copy because advance() and abort() remove entries from ACTIVE during the
        // loop.
        final ArrayList<UUID> ids = new ArrayList<>(ACTIVE);
        if (ids.isEmpty())
        {
            return;
        }
        // At most four players are advanced per tick. For example, with 6 active and cursor 4 the
        // indices visited are 4, 5, 0 and 1; offline players are simply dropped.
        for (int step = 0, budget = Math.min(UPDATES_PER_TICK, ids.size()); step < budget; step++)
        {
            final UUID id = ids.get(Math.floorMod(cursor++, ids.size()));
            final ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null)
            {
                ACTIVE.remove(id);
                continue;
            }
            advance(player);
        }
    }

    private static void advance(final ServerPlayer player)
    {
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        final CompoundTag combat = ledger.combat(player.m_20148_());
        final CompoundTag fight = combat.m_128469_("Fight");
        final CompoundTag session = ledger.session(player.m_20148_());
        // Any loss of eligibility, a fight that is no longer running, or a session id that differs
        // from the one stored in the fight aborts the fight.
        if (!participant(player)
            || !running(combat)
            || !session.m_128403_("Session")
            || !fight.m_128403_("Session")
            || !session.m_128342_("Session").equals(fight.m_128342_("Session")))
        {
            abort(player, "fight_interrupted");
            return;
        }
        // When TowerEndless prepares the next endless wave, that uses up this advance call.
        if (TowerEndless.isEndless(fight) && TowerEndless.prepareNext(player, combat))
        {
            return;
        }
        final ServerLevel level = player.m_284548_();
        final BlockPos arenaCenter = ledger.center(player.m_20148_());
        final ListTag enemies = fight.m_128437_("Enemies", 10);
        final int expected = fight.m_128451_("Count");
        final boolean endless = TowerEndless.isEndless(fight);
        // Endless fights must hold exactly one enemy with a Wave387 of at least 1 and a Chain387
        // tag, and ordinary fights 11 to 16; a list longer than Count also aborts.
        if (!(endless
            ? TowerEndless.known(combat) && expected == 1
                && fight.m_128454_("Wave387") >= 1L
                && fight.m_128403_("Chain387")
            : expected >= 11 && expected <= 16)
            || enemies.size() > expected)
        {
            abort(player, "fight_interrupted");
            return;
        }
        // If placement stalls because chunks are not ready, the next call retries, until
        // PREPARE_TIMEOUT ticks after Born.
        if (fight.m_128461_("Phase").equals("preparing"))
        {
            if (player.f_8924_.m_129921_() - fight.m_128451_("Born") > PREPARE_TIMEOUT)
            {
                abort(player, "fight_interrupted");
                return;
            }
            for (int budget = PLACEMENTS_PER_ACTIVATION; budget-- > 0 && enemies.size() < expected;)
            {
                final int index = enemies.size();
                // The first enemy stands in front; the rest are spread evenly around the ring.
                final double angle = 2.0 * Math.PI * Math.max(0, index - 1)
                    / Math.max(1, expected - 1);
                final Vec3 position = index == 0
                    ? new Vec3(arenaCenter.m_123341_() + ARENA_CENTER_X, ARENA_CENTER_Y,
                        arenaCenter.m_123343_() + 12.5)
                    : new Vec3(arenaCenter.m_123341_() + ARENA_CENTER_X + ARENA_RADIUS * Math.sin(angle),
                        ARENA_CENTER_Y,
                        arenaCenter.m_123343_() + ARENA_CENTER_Z + ARENA_RADIUS * Math.cos(angle));
                final BlockPos place = BlockPos.m_274446_(position);
                // The chunk must already be loaded and entity-ticking; otherwise placement simply
                // pauses without aborting.
                if (level.m_7726_().m_7131_(place.m_123341_() >> 4, place.m_123343_() >> 4) == null
                        || !level.m_143319_(new ChunkPos(place).m_45588_())
                        || !level.m_143340_(place))
                {
                    return;
                }
                final Mob enemy = endless
                    ? TowerEnemyRules.createEndless(level, player.m_20148_(), session.m_128342_("Session"),
                        fight.m_128342_("Id"), fight.m_128451_("Rank387"),
                        fight.m_128454_("Wave387"), position)
                    : TowerEnemyRules.create(level, player.m_20148_(), session.m_128342_("Session"),
                    fight.m_128342_("Id"), fight.m_128451_("Floor"), index,
                    SubStage.values()[Math.max(0, Math.min(2, fight.m_128451_("Stage")))],
                    position);
                // A failed creation, or a failed level check on the new mob, aborts the fight
                // rather than leaving a gap in the enemy indices.
                if (enemy == null || !level.m_45786_(enemy))
                {
                    abort(player, "fight_interrupted");
                    return;
                }
                // The enemy's UUID is listed and saved before the mob joins the world, so valid()
                // can already match it by Index once it exists.
                final CompoundTag entry = new CompoundTag();
                entry.m_128362_("Id", enemy.m_20148_());
                enemies.add(entry);
                fight.m_128365_("Enemies", enemies);
                combat.m_128365_("Fight", fight);
                ledger.combat(player.m_20148_(), combat);
                if (!level.m_7967_(enemy))
                {
                    abort(player, "fight_interrupted");
                    return;
                }
            }
            // The phase only moves on once every enemy is listed, and ReadyAt then fixes the end
            // of the warmup.
            if (enemies.size() == expected)
            {
                fight.m_128359_("Phase", "warmup");
                fight.m_128405_("ReadyAt", player.f_8924_.m_129921_() + WARMUP_TICKS);
                combat.m_128365_("Fight", fight);
                ledger.combat(player.m_20148_(), combat);
            }
            return;
        }
        if (fight.m_128461_("Phase").equals("warmup"))
        {
            if (player.f_8924_.m_129921_() < fight.m_128451_("ReadyAt"))
            {
                return;
            }
            // Every listed enemy must be a live, valid Mob in an entity-ticking position before
            // the fight turns active; otherwise it waits, and aborts once ABSENCE_TIMEOUT has
            // passed after ReadyAt.
            for (int index = 0; index < enemies.size(); index++)
            {
                final CompoundTag entry = enemies.m_128728_(index);
                final Entity enemy = entry.m_128403_("Id") ? level.m_8791_(entry.m_128342_("Id")) : null;
                if (!(enemy instanceof Mob mob) || !mob.m_6084_() || !valid(enemy)
                        || !level.m_143340_(enemy.m_20183_()))
                {
                    if (player.f_8924_.m_129921_() - fight.m_128451_("ReadyAt") > ABSENCE_TIMEOUT)
                    {
                        abort(player, "fight_interrupted");
                    }
                    return;
                }
            }
            // There is no return after this, so the same call goes straight on to the active-phase
            // checks below.
            fight.m_128359_("Phase", "active");
            combat.m_128365_("Fight", fight);
            ledger.combat(player.m_20148_(), combat);
            TowerRuntime.message(player, "fight_started", fight.m_128451_("Floor"));
        }
        boolean missingActive = false;
        for (int index = 0; index < enemies.size(); index++)
        {
            final CompoundTag entry = enemies.m_128728_(index);
            if (entry.m_128471_("Killed"))
            {
                continue;
            }
            final Entity enemy = entry.m_128403_("Id") ? level.m_8791_(entry.m_128342_("Id")) : null;
            // An enemy that cannot be found or fails valid() starts the MISSING timer, while one
            // that is dead but not yet marked Killed is skipped.
            if (!(enemy instanceof Mob mob) || !valid(enemy))
            {
                missingActive = true;
                continue;
            }
            if (!mob.m_6084_())
            {
                continue;
            }
            // Enemies beyond the leash on either horizontal axis, below y 77 or above y 192 abort
            // the fight.
            if (Math.abs(mob.m_20185_() - arenaCenter.m_123341_()) > LEASH_RADIUS
                    || Math.abs(mob.m_20189_() - arenaCenter.m_123343_()) > LEASH_RADIUS
                    || mob.m_20186_() < 77.0
                    || mob.m_20186_() > 192.0)
            {
                abort(player, "fight_interrupted");
                return;
            }
            // AI is switched back on and the mob is pointed at the owner on every pass, so enemies
            // stay hostile only to their owner.
            mob.m_21557_(false);
            if (mob.m_5448_() != player)
            {
                mob.m_6710_(player);
            }
        }
        if (missingActive)
        {
            // The first tick at which an enemy was missed is kept until every enemy is present
            // again, so brief gaps do not add up across separate absences.
            final int since = MISSING.computeIfAbsent(player.m_20148_(), id -> player.f_8924_.m_129921_());
            if (player.f_8924_.m_129921_() - since > ABSENCE_TIMEOUT)
            {
                abort(player, "fight_interrupted");
            }
        }
        else
        {
            MISSING.remove(player.m_20148_());
        }
    }

    /**
     * Removes the owner's enemies of the stored fight from the battle-history level, not from the
     * tower level; nothing happens if that level does not exist.
     */
    static void discardBodies(final ServerPlayer player, final CompoundTag combat)
    {
        final ServerLevel history = player.f_8924_.m_129880_(ModDimensions.BATTLE_HISTORY);
        if (history == null)
        {
            return;
        }
        final CompoundTag fight = combat.m_128469_("Fight");
        final ListTag enemies = fight.m_128437_("Enemies", 10);
        for (int index = 0; index < Math.min(16, enemies.size()); index++)
        {
            final CompoundTag entry = enemies.m_128728_(index);
            if (!entry.m_128403_("Id"))
            {
                continue;
            }
            final Entity entity = history.m_8791_(entry.m_128342_("Id"));
            // Only entities that are still marked and bound to this player are discarded, so
            // unrelated entities with a listed UUID are left alone.
            if (entity != null && TowerEnemyRules.marked(entity)
                    && TowerEnemyRules.binding(entity).m_128403_("Owner")
                    && TowerEnemyRules.binding(entity).m_128342_("Owner").equals(player.m_20148_()))
            {
                entity.m_146870_();
            }
        }
    }

    public static void abort(final ServerPlayer player, final String reason)
    {
        // The player leaves the tick rotation even when the schema is unknown and nothing else
        // changes.
        ACTIVE.remove(player.m_20148_());
        MISSING.remove(player.m_20148_());
        final TowerLedger ledger = TowerRuntime.ledger(player.f_8924_);
        if (!ledger.knownCombatSchema())
        {
            return;
        }
        final CompoundTag combat = ledger.combat(player.m_20148_());
        final boolean wasRunning = running(combat);
        discardBodies(player, combat);
        // Only a running fight is marked aborted and reported, so a cleared fight keeps its phase;
        // a null reason suppresses the message.
        if (wasRunning)
        {
            final CompoundTag fight = combat.m_128469_("Fight");
            fight.m_128359_("Phase", "aborted");
            combat.m_128365_("Fight", fight);
            ledger.combat(player.m_20148_(), combat);
            if (reason != null)
            {
                TowerRuntime.message(player, reason);
            }
        }
    }

    /**
     * Resets all shared static state, including the round-robin cursor.
     */
    public static void clear()
    {
        ACTIVE.clear();
        MISSING.clear();
        cursor = 0;
    }
}
