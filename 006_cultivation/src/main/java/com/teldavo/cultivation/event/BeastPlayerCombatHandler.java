/*
 * Runs the server-side timelines of beast-form players: melee swings, pounces and surges, the
 * plain controlled leap, heavy arts and the Xuanting roar channel. Each tryStart method first
 * checks the player through admit, its realm gates and cooldown stamps, then stores a session
 * object in a UUID-keyed map and starts a client animation. Presence in any of those maps marks
 * the player as busy. On every player tick, tickSessions advances the sessions in a fixed order:
 * it sets the player's velocity, and at hit ticks it deals damage through hurtWithBeastMultiplier,
 * which exposes a per-hit multiplier to other code while the hurt call runs. Sessions end on
 * expiry, death, restraint, logout or server stop, and refusals produce a rate-limited message.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BaisheSpells;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.BeastStrikeKinds;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenCombatController;
import com.teldavo.cultivation.entity.JinyuXuanhuangSpiralRamMotion;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.PlayerBeastCombatant;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.SharedBeastCombat;
import com.teldavo.cultivation.entity.ShuangyaXuelangLungeMotion;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.YulinMotionRules;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.network.BeastLeapMotionPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.qinglong.QinglongPose;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Runs dedicated player beast melee/pounce/heavy art timelines. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastPlayerCombatHandler {

    /** Minimum gap between two refusal messages shown to the same player. */
    private static final int REFUSAL_MESSAGE_INTERVAL_TICKS = 60;
    /**
     * Ticks after a non-leap pounce starts before touching the ground counts as
     * landing, so the take-off frame itself does not settle the pounce.
     */
    private static final int POUNCE_LIFTOFF_GRACE_TICKS = 3;

    /**
     * Translation key of the empty-hand refusal, used by tryStartMelee and tryStartHeavy with the
     * art's display name as its argument.
     */
    static final String KEY_NEEDS_EMPTY_HAND =
            "message.teldavo_cultivation.beast_form.melee_needs_empty_hand";
    /**
     * Sent only by castBeastExclusive, when a tidal shockwave would find no qualifying threat.
     */
    static final String KEY_NO_TARGET =
            "message.teldavo_cultivation.beast_form.no_target";
    /**
     * Shared cooling-down refusal for melee, pounce and heavy; the argument names the art that is
     * still cooling.
     */
    static final String KEY_COOLING_DOWN =
            "message.teldavo_cultivation.beast_form.cooling_down";
    /**
     * Display name of the bare-hand melee for every lineage except Xuan Ting, resolved by
     * meleeName.
     */
    static final String KEY_BEAST_BARE_HAND =
            "message.teldavo_cultivation.beast_form.bare_hand_art";
    /**
     * Used both as a refusal argument and as the art name in the heavy realm-lock message.
     */
    static final String KEY_BEAST_HEAVY_ART =
            "message.teldavo_cultivation.beast_form.heavy_art";
    /**
     * Refusal for a Jiao Ren pounce when surgeWaterClear reports no water in or ahead of the
     * player.
     */
    static final String KEY_DASH_NEEDS_WATER =
            "message.teldavo_cultivation.beast_form.dash_needs_water";
    /**
     * Refusal for lineages whose pounce must start on land, checked through
     * BloodlineGiftRules.onLand.
     */
    static final String KEY_LEAP_NEEDS_LAND =
            "message.teldavo_cultivation.beast_form.leap_needs_land";

    /**
     * All state is static and keyed by player UUID, so the class is never instantiated.
     */
    private BeastPlayerCombatHandler() {
    }

    /**
     * The controlled ordinary leap of a beast-form player. It consumes no essence
     * and its distance and height scale with Agility. Snake beasts may only use
     * the plain (non-attack) leap, and only when their jump is allowed.
     */
    public static boolean tryStartBasicLeap(ServerPlayer player, String lineageId,
                                            boolean attack) {
        // A Spectator or a dead player never leaps.
        if (player == null || player.m_5833_() || !player.m_6084_()) return false;
        // Computed once because it is used twice: it gates the leap here and later suppresses the
        // leap animation for snakes.
        boolean snakeLineage = BaisheForms.applies(player);
        // Every refusal in this method returns false silently; unlike tryStartMelee it never calls
        // refuse.
        if (QinglongPose.beast(player) || (snakeLineage
                && (attack || !BaisheMovement.jumpAllowed(player)))) return false;
        // The running-session lookup must come before admit, because admit rejects any player
        // whose UUID is already in POUNCE, which would block arming a running leap.
        PlayerBeastCombatant current = PlayerBeastCombatant.of(player);
        // The lineage id must match exactly, so a null id fails here, while admit accepts a null
        // or empty declared id.
        if (current == null || !current.beastLineage().id().equals(lineageId)
                || BeastSpellCaster.isRestrained(current)
                || TimeStasisHandler.isEntityStopped(player)
                || current.data().isSoulState()) {
            return false;
        }
        // The leap is only available when the matching spell is usable.
        if (!current.data().isSpellUsable(attack ? Spell.BEAST_LEAP_ATTACK : Spell.BEAST_LEAP)) {
            return false;
        }
        // The attack variant uses the same main-hand check that tryStartMelee refuses with
        // KEY_NEEDS_EMPTY_HAND, but here it fails without a message.
        if (attack && !player.m_21205_().m_41619_()) {
            return false;
        }
        // Only one pounce session per player can exist; plain leaps, pounces and surges all share
        // the POUNCE map.
        PounceSession existing = POUNCE.get(player.m_20148_());
        if (existing != null) {
            if (attack && existing.basic && !existing.attackEnabled && !existing.settled) {
                // An attack press during a running plain leap arms that same leap's
                // strike instead of starting a second one.
                existing.attackEnabled = true;
                // Arming swings the main arm just as a fresh attack leap does at the end of this
                // method.
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                return true;
            }
            // A running pounce, surge, armed leap or settled leap blocks any new leap request.
            return false;
        }
        // Because no pounce is running at this point, admit's busy check can only fail on melee,
        // heavy, roar or another combat system.
        PlayerBeastCombatant beast = admit(player, lineageId);
        // The block under the player must be in a resident chunk, and the player must be out of
        // water and lava; tickBasicLeap re-checks both conditions each tick.
        if (beast == null
                || !ChunkResidency.isResident(player.m_284548_(), player.m_20183_())
                || player.m_20072_() || player.m_20077_()) return false;
        // A plain leap starts from the ground or while still rising.
        if (!attack && !player.m_20096_()
                && (player.m_20184_().f_82480_ <= 0.0 || player.f_19789_ > 0.0F)) {
            // A player who is falling, or who has gathered fall distance while airborne, cannot
            // start the plain leap.
            return false;
        }
        if (!attack && !player.m_20142_()) return false;
        // One leap per aerial period; tickSessions clears this mark only once the player is on the
        // ground with no pounce running.
        if (AIR_POUNCE_USED.contains(player.m_20148_())) return false;
        long now = player.m_9236_().m_46467_();
        // Rejects a repeat press within 24 ticks of the previous leap.
        Long previousLeap = POUNCE_READY.get(player.m_20148_());
        // A stamp later than now never blocks. Example: a leap at tick 1000 rejects presses
        // through tick 1023 and allows tick 1024, when the 24-tick session has also ended.
        if (previousLeap != null && now >= previousLeap
                && now - previousLeap < 24L) {
            return false;
        }
        // The leap travels horizontally, so pitch is dropped. When the player looks straight up or
        // down the flattened vector is nearly zero, and the direction is rebuilt from yaw alone.
        Vec3 look = player.m_20154_();
        Vec3 direction = new Vec3(look.f_82479_, 0.0D, look.f_82481_).m_82541_();
        if (direction.m_82556_() < 1.0E-8D) {
            direction = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        // The plain leap uses a fixed timeline instead of the lineage's pounce timeline; its reach
        // feeds tickBasicLeap's victim probe and its multiplier feeds settlePounce.
        PounceSession session = new PounceSession(beast.beastLineage(),
                new BeastPlayerAttackRules.Timeline(24, 2, 1.5D, 24, 1.5F),
                direction, player.m_20186_(), BeastPlayerAttackRules.isMale(player));
        // basic routes every tick of this session to tickBasicLeap; attackEnabled decides whether
        // the leap settles any damage.
        session.basic = true;
        session.attackEnabled = attack;
        // Distance and height are fixed at start from total Agility, so Agility changes mid-leap
        // do not alter this leap.
        int agility = ZhenyuanBonusHelper.totalAgility(beast.data());
        session.basicLeapDistance = BeastPlayerAttackRules.basicLeapDistance(agility);
        session.basicLeapHeight = BeastPlayerAttackRules.basicLeapHeight(agility);
        // Tells the client the direction, distance and height of the leap.
        sendBasicMotion(player, new BeastLeapMotionPacket(direction,
                session.basicLeapDistance, session.basicLeapHeight, false));
        // Stamping POUNCE_READY means a plain leap also starts the pounce cooldown that
        // tryStartPounce reads, and the reverse also holds.
        POUNCE.put(player.m_20148_(), session);
        POUNCE_READY.put(player.m_20148_(), now);
        AIR_POUNCE_USED.add(player.m_20148_());
        // Snakes get no leap animation track; the client still receives the motion packet sent
        // above.
        if (!snakeLineage) {
            BeastFormSyncHandler.startAnimation(player,
                    BeastFormAnimationRules.basicLeapTrack(beast.beastLineage()));
        }
        // Only the attack variant swings the arm at start; a plain leap armed later swings it when
        // arming.
        if (attack) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        return true;
    }

    /**
     * One melee swing: tickMelee counts elapsed ticks, and settled ensures the cone damage is
     * dealt only once, on the first tick at or past the hit tick.
     */
    private static final class MeleeSession {
        private final BeastLineage lineage;
        private final BeastPlayerAttackRules.Timeline timeline;
        private int elapsed;
        private boolean settled;

        private MeleeSession(BeastLineage lineage,
                             BeastPlayerAttackRules.Timeline timeline) {
            this.lineage = lineage;
            this.timeline = timeline;
        }
    }

    /**
     * State of one POUNCE entry, which is one of four kinds: plain leap (basic), Jiao Ren surge,
     * integrated leap or plain velocity pounce. tickPounce tests the kinds in that order.
     */
    private static final class PounceSession {
        private final BeastLineage lineage;
        private final BeastPlayerAttackRules.Timeline timeline;
        private final Vec3 direction;
        private final double startY;
        private final boolean male;
        /**
         * Entity ids already struck by this surge; settleSurge uses it so each victim is hit once
         * across the whole dash window.
         */
        private final Set<Integer> hits = ConcurrentHashMap.newKeySet();
        // Last timeline tick whose displacement is already committed.
        private int leapAppliedTick;
        // Displacement already committed to this leap.
        private double leapAppliedBlocks;
        // Agility-scaled distance and height of the plain leap.
        private double basicLeapDistance = 8.0D;
        private double basicLeapHeight = 1.6D;
        // True for the plain controlled leap started by tryStartBasicLeap.
        private boolean basic;
        /**
         * Only tickBasicLeap reads this flag; pounces and surges ignore it and settle through
         * their own rules.
         */
        private boolean attackEnabled = true;
        /**
         * Incremented at the start of each tickPounce, so the first tick handled sees elapsed
         * equal to 1.
         */
        private int elapsed;
        private boolean settled;

        private PounceSession(BeastLineage lineage,
                              BeastPlayerAttackRules.Timeline timeline,
                              Vec3 direction, double startY, boolean male) {
            this.lineage = lineage;
            this.timeline = timeline;
            this.direction = direction;
            this.startY = startY;
            this.male = male;
        }

        /**
         * The answer depends only on the lineage. It decides both whether tryStartPounce applies a
         * single velocity kick and whether driveLeap steers the session each tick.
         */
        private boolean leap() {
            return BeastPlayerAttackRules.pounceIsIntegratedLeap(lineage);
        }

        /**
         * Checked before leap() in tickPounce, so a Jiao Ren session is always driven as a surge.
         */
        private boolean surge() {
            return lineage == BeastLineage.JIAO_REN;
        }
    }

    /**
     * One heavy art. direction holds the full 3D aim, entry is derived for the spiral ram, and
     * origin is the start position from which the ram's absolute path is measured; hits removes
     * repeat victims in sweeps and the ram.
     */
    private static final class HeavySession {
        private final BeastPlayerAttackRules.Heavy heavy;
        private final Vec3 direction;
        private final Vec3 entry;
        private final Vec3 origin;
        private final Set<Integer> hits = ConcurrentHashMap.newKeySet();
        private final boolean male;
        private int elapsed;
        private boolean settled;

        private HeavySession(BeastPlayerAttackRules.Heavy heavy,
                             Vec3 direction, Vec3 entry, Vec3 origin,
                             boolean male) {
            this.heavy = heavy;
            this.direction = direction;
            this.entry = entry;
            this.origin = origin;
            this.male = male;
        }
    }

    /** Server-side channel of the Xuanting roar, keyed by the player's UUID. */
    private static final class RoarSession {
        /**
         * Opaque roar state from XuantingDivineArts, advanced once per tick by tickRoar until
         * elapsed reaches durationTicks, which comes from the roar animation track.
         */
        private final XuantingDivineArts.Session session;
        private final int durationTicks;
        private int elapsed;

        private RoarSession(XuantingDivineArts.Session session, int durationTicks) {
            this.session = session;
            this.durationTicks = durationTicks;
        }
    }

    /**
     * A key in any of these four maps means that session is running; isActionBusy reads all four,
     * and tickSessions advances them.
     */
    private static final Map<UUID, MeleeSession> MELEE = new ConcurrentHashMap<>();
    private static final Map<UUID, PounceSession> POUNCE = new ConcurrentHashMap<>();
    private static final Map<UUID, HeavySession> HEAVY = new ConcurrentHashMap<>();
    private static final Map<UUID, RoarSession> ROARS = new ConcurrentHashMap<>();
    // Also holds the stamp of heavy moves that share the melee cooldown.
    private static final Map<UUID, Long> MELEE_READY = new ConcurrentHashMap<>();
    /**
     * Start tick of the last pounce or plain leap. Both kinds write it, so each kind delays the
     * other.
     */
    private static final Map<UUID, Long> POUNCE_READY = new ConcurrentHashMap<>();
    // Per-player cooldown stamps of each heavy move.
    private static final Map<UUID, Map<BeastPlayerAttackRules.HeavyMove, Long>> HEAVY_READY =
            new ConcurrentHashMap<>();
    /**
     * Tick at which each player last saw a refusal message; refuse compares against it to
     * rate-limit messages.
     */
    private static final Map<UUID, Long> LAST_REFUSAL = new ConcurrentHashMap<>();
    /**
     * Key of each player's most recent refusal, recorded even when the message
     * itself was suppressed by the rate limit.
     */
    private static final Map<UUID, String> LAST_REFUSAL_KEY = new ConcurrentHashMap<>();
    /**
     * Present only while hurtWithBeastMultiplier's hurt call is running, which is what
     * isDedicatedDamage and pendingHitMultiplier rely on.
     */
    private static final Map<UUID, Float> PENDING_HIT_MULTIPLIER = new ConcurrentHashMap<>();
    /** UUIDs whose one allowed leap in the current aerial period has already been spent. */
    private static final Set<UUID> AIR_POUNCE_USED = ConcurrentHashMap.newKeySet();

    /**
     * True if any shared beast, Baishe, Qingqiu or Mowu system reports activity, or if this class
     * holds a session of any kind for the entity. A null entity is never busy. admit uses this so
     * that only one action runs at a time.
     */
    public static boolean isActionBusy(@Nullable LivingEntity entity) {
        if (entity == null) return false;
        UUID id = entity.m_20148_();
        return SharedBeastCombat.busy(entity) || BaisheSpells.busy(entity) || BaisheCombat.active(entity)
                || QingqiuDivineArts.busy(entity) || MowuPlayerArts.busy(entity) || MowuArts.busy(entity)
                || MELEE.containsKey(id) || POUNCE.containsKey(id) || HEAVY.containsKey(id)
                || ROARS.containsKey(id);
    }

    /**
     * Gate order: admit, the realm and form rule (silent), the empty main hand (refused with a
     * message), a melee timeline for this bloodline and sex (silent), then the cooldown (refused
     * with a message).
     */
    public static boolean tryStartMelee(@Nullable ServerPlayer player,
                                        @Nullable String declaredLineageId) {
        PlayerBeastCombatant beast = admit(player, declaredLineageId);
        if (beast == null) return false;
        CultivationData data = beast.data();
        if (!BeastPlayerAttackRules.canMelee(data.getRace(), data.isHumanForm(),
                data.getBloodline(), data.getRealm())) return false;
        if (!player.m_21205_().m_41619_()) {
            refuse(player, KEY_NEEDS_EMPTY_HAND, meleeName(data.getBloodline()));
            return false;
        }
        BeastPlayerAttackRules.Timeline timeline =
                BeastPlayerAttackRules.melee(data.getBloodline(),
                        BeastPlayerAttackRules.isMale(player));
        // A bloodline with no melee timeline cannot swing.
        if (timeline == null) return false;
        long now = player.m_9236_().m_46467_();
        Long ready = MELEE_READY.get(player.m_20148_());
        if (GameTimeSentinel.withinInterval(ready == null ? Long.MIN_VALUE : ready, now,
                timeline.cooldownTicks())) {
            refuse(player, KEY_COOLING_DOWN, meleeName(data.getBloodline()));
            return false;
        }
        // The cooldown is stamped at the press, not at the hit, so the cooldown runs alongside the
        // swing.
        MELEE.put(player.m_20148_(), new MeleeSession(data.getBloodline(), timeline));
        MELEE_READY.put(player.m_20148_(), now);
        // admit already guarantees a ServerLevel; the pattern match only binds it for the effect.
        if (player.m_9236_() instanceof ServerLevel level) {
            BeastSpellVfx.cast(level, player).atSocket(Spell.RIVING_PEAK)
                    .run(BeastSpellVfx.Program.RIVING_PEAK_SWING);
        }
        // The client animation starts on the same tick as the session, so the hit tick lines up
        // with the track.
        BeastFormSyncHandler.startAnimation(player,
                BeastFormAnimationRules.FormTrack.MELEE);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /**
     * Gate order: admit, realm gate (refused with the realm-lock message), cooldown, then water
     * for Jiao Ren or land for land-bound lineages, then the air budget. This path has no
     * empty-hand check; tryStartHeavy adds one before delegating for Xuanting.
     */
    public static boolean tryStartPounce(@Nullable ServerPlayer player,
                                         @Nullable String declaredLineageId) {
        PlayerBeastCombatant beast = admit(player, declaredLineageId);
        if (beast == null) return false;
        CultivationData data = beast.data();
        BeastLineage lineage = data.getBloodline();
        if (!BeastPlayerAttackRules.canPounce(data.getRace(), data.isHumanForm(),
                lineage, data.getRealm())) {
            refuseWithRealm(player);
            return false;
        }
        boolean male = BeastPlayerAttackRules.isMale(player);
        BeastPlayerAttackRules.Timeline timeline =
                BeastPlayerAttackRules.pounce(lineage, male, player);
        // The cooldown length comes from this pounce's own timeline and is compared with the stamp
        // shared with plain leaps.
        long now = player.m_9236_().m_46467_();
        Long ready = POUNCE_READY.get(player.m_20148_());
        if (GameTimeSentinel.withinInterval(ready == null ? Long.MIN_VALUE : ready, now,
                timeline.cooldownTicks())) {
            refuse(player, KEY_COOLING_DOWN, Spell.THUNDER_POUNCE.displayName());
            return false;
        }
        // Jiao Ren's surge must start in water with water ahead along the look direction.
        if (lineage == BeastLineage.JIAO_REN && !surgeWaterClear(player)) {
            refuse(player, KEY_DASH_NEEDS_WATER);
            return false;
        }
        if (BeastPlayerAttackRules.pounceNeedsLand(lineage)
                && !BloodlineGiftRules.onLand(player)) {
            refuse(player, KEY_LEAP_NEEDS_LAND);
            return false;
        }
        // Every lineage except Jiao Ren gets one pounce per aerial period when
        // starting off the ground.
        boolean airBudget = lineage != BeastLineage.JIAO_REN;
        // An airborne start with the aerial budget already spent is refused silently.
        if (airBudget && !player.m_20096_()
                && AIR_POUNCE_USED.contains(player.m_20148_())) return false;
        // A pounce from the ground spends nothing, since tickSessions clears the mark while
        // grounded. Only airborne starts consume the single aerial pounce.
        if (airBudget && !player.m_20096_()) {
            AIR_POUNCE_USED.add(player.m_20148_());
        }
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Jiao Ren's surge follows the full look vector, pitch included; other
        // lineages move horizontally.
        Vec3 direction = lineage == BeastLineage.JIAO_REN && look.m_82556_() >= 1.0E-8D
                ? look.m_82541_()
                : flat.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D)
                : flat.m_82541_();
        // startY anchors driveLeap's vertical arc, so the leap height is measured from the
        // take-off Y rather than from the current position.
        PounceSession session = new PounceSession(lineage, timeline, direction,
                player.m_20186_(), male);
        // A non-leap pounce gets one velocity kick here and then flies freely; leap and surge
        // sessions are instead steered each tick by driveLeap or driveSurge. Clearing f_19789_
        // prevents fall damage, as in settlePounce.
        if (!session.leap()) {
            player.m_20256_(BeastPlayerAttackRules.pounceVelocity(look));
            player.f_19864_ = true;
            player.f_19789_ = 0.0F;
        }
        // The session and the cooldown stamp are written together, only after every check has
        // passed.
        POUNCE.put(player.m_20148_(), session);
        POUNCE_READY.put(player.m_20148_(), now);
        if (player.m_9236_() instanceof ServerLevel level) {
            BeastSpellVfx.cast(level, player).atFeet()
                    .run(BeastSpellVfx.Program.THUNDER_POUNCE_LEAP);
        }
        BeastFormSyncHandler.startAnimation(player,
                BeastFormAnimationRules.FormTrack.POUNCE);
        return true;
    }

    /** Starts the resolved bloodline's heavy art that fits the current situation. */
    public static boolean tryStartHeavy(@Nullable ServerPlayer player,
                                        @Nullable String declaredLineageId) {
        PlayerBeastCombatant beast = admit(player, declaredLineageId);
        if (beast == null) return false;
        CultivationData data = beast.data();
        BeastLineage lineage = data.getBloodline();
        if (!BeastPlayerAttackRules.canHeavy(data.getRace(), data.isHumanForm(),
                lineage, data.getRealm())) {
            refuseWithHeavyRealm(player);
            return false;
        }
        // The empty-hand check comes before the Xuanting branch, so a Xuanting heavy needs an
        // empty hand even though a direct pounce does not.
        if (!player.m_21205_().m_41619_()) {
            refuse(player, KEY_NEEDS_EMPTY_HAND,
                    Component.m_237115_(KEY_BEAST_HEAVY_ART));
            return false;
        }
        if (lineage == BeastLineage.XUAN_TING) {
            // Xuanting's heavy art is its pounce.
            return tryStartPounce(player, declaredLineageId);
        }
        long now = player.m_9236_().m_46467_();
        boolean male = BeastPlayerAttackRules.isMale(player);
        // The fallback is the variant chosen with neither charge nor sweep preferred; its
        // readiness counts toward the rule that refuses only when every variant is cooling.
        BeastPlayerAttackRules.Heavy fallback =
                BeastPlayerAttackRules.heavy(lineage, false, false, male);
        if (fallback == null || fallback.timeline() == null) return false;
        // The three readiness flags read the cooldown ledger each move uses, so a bite that shares
        // the melee stamp can be blocked by a recent melee swing.
        boolean fallbackReady = !onHeavyCooldown(player.m_20148_(), fallback.move(),
                fallback.timeline().cooldownTicks(), now);
        boolean chargeOffCooldown = chargeOffCooldown(player, lineage, now);
        boolean sweepOffCooldown = sweepOffCooldown(player, lineage, data.getRealm(), male, now);
        // Refuse only when no variant of the heavy art is ready.
        if (!fallbackReady && !chargeOffCooldown && !sweepOffCooldown) {
            refuse(player, KEY_COOLING_DOWN, Component.m_237115_(KEY_BEAST_HEAVY_ART));
            return false;
        }
        // Charge is preferred when a victim stands in the cone; the sweep when a
        // threat is behind.
        boolean preferCharge = chargeOffCooldown
                && chargeVictimInCone(player, lineage);
        // The variant is chosen from the preferences. It can still land on one that is cooling.
        // Example: fallback cooling, sweep ready but no threat behind, so heavy(lineage, false,
        // false, male) returns the fallback and the check below refuses.
        BeastPlayerAttackRules.Heavy heavy =
                BeastPlayerAttackRules.heavy(lineage, preferCharge,
                        sweepOffCooldown && sweepThreatBehind(player, lineage), male);
        if (heavy == null || heavy.timeline() == null) return false;
        if (onHeavyCooldown(player.m_20148_(), heavy.move(),
                heavy.timeline().cooldownTicks(), now)) {
            refuse(player, KEY_COOLING_DOWN, Component.m_237115_(KEY_BEAST_HEAVY_ART));
            return false;
        }
        // direction is the flattened look, with +Z used when the player looks straight up or down.
        // The ram's entry is derived from both the 3D aim and this flat direction.
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        Vec3 direction = flat.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : flat.m_82541_();
        // The spiral ram moves along the full 3D look direction.
        Vec3 aim = look.m_82556_() < 1.0E-8D ? direction : look.m_82541_();
        // origin captures the start position; driveHeavy later steers the spiral ram toward origin
        // plus the path displacement for each elapsed tick.
        HeavySession session = new HeavySession(heavy, aim,
                JinyuXuanhuangSpiralRamMotion.entryDirection(aim, direction),
                player.m_20182_(), male);
        HEAVY.put(player.m_20148_(), session);
        // Only the chosen move is stamped; the other variants keep their own cooldowns.
        markHeavyCooldown(player.m_20148_(), heavy.move(), now);
        if (player.m_9236_() instanceof ServerLevel level) {
            BeastSpellVfx.cast(level, player).atFeet()
                    .run(BeastSpellVfx.Program.THUNDER_POUNCE_LEAP);
        }
        // The animation track depends on both lineage and move, so each heavy variant plays its
        // own track.
        BeastFormSyncHandler.startAnimation(player,
                BeastFormAnimationRules.heavyTrackId(lineage, heavy.move()));
        return true;
    }

    /**
     * Only Xuan Wu has a charge variant; this uses the two-argument heavy overload to look up its
     * timeline.
     */
    private static boolean chargeOffCooldown(ServerPlayer player,
                                             @Nullable BeastLineage lineage, long now) {
        if (lineage != BeastLineage.XUAN_WU) return false;
        BeastPlayerAttackRules.Heavy charge =
                BeastPlayerAttackRules.heavy(lineage, true);
        return charge != null && charge.timeline() != null && !onHeavyCooldown(
                player.m_20148_(), charge.move(), charge.timeline().cooldownTicks(), now);
    }

    /**
     * The realm and lineage check comes first, so lineages without a tail sweep never query its
     * timeline.
     */
    private static boolean sweepOffCooldown(ServerPlayer player,
                                            @Nullable BeastLineage lineage,
                                            @Nullable Realm realm, boolean male, long now) {
        if (!BeastPlayerAttackRules.canTailSweep(lineage, realm)) return false;
        BeastPlayerAttackRules.Heavy sweep =
                BeastPlayerAttackRules.heavy(lineage, false, true, male);
        return sweep != null && sweep.timeline() != null && !onHeavyCooldown(
                player.m_20148_(), sweep.move(), sweep.timeline().cooldownTicks(), now);
    }

    /**
     * A reach of 0 or less means the lineage has no sweep, so no threat search is run.
     */
    private static boolean sweepThreatBehind(ServerPlayer player,
                                             @Nullable BeastLineage lineage) {
        double reach = BeastPlayerAttackRules.tailSweepReach(lineage);
        return reach > 0.0D && BeastPlayerAttackRules.hasThreatBehind(player, reach,
                BeastPlayerAttackRules.tailSweepHalfArc(lineage));
    }

    /**
     * Only the nearest cone victim within 10 blocks is tested; chargeEligible decides from the
     * distance to it.
     */
    private static boolean chargeVictimInCone(ServerPlayer player,
                                              @Nullable BeastLineage lineage) {
        if (lineage != BeastLineage.XUAN_WU) return false;
        LivingEntity target = nearestConeVictim(player, 10.0D);
        return target != null && BeastPlayerAttackRules.chargeEligible(
                player.m_20270_(target), true);
    }

    /**
     * Moves that share the melee cooldown stamp MELEE_READY, so using one also puts tryStartMelee
     * on cooldown, and a melee swing puts the move on cooldown too.
     */
    private static boolean sharesMeleeCooldown(
            @Nullable BeastPlayerAttackRules.HeavyMove move) {
        // These heavy moves use the melee cooldown stamp instead of their own.
        return move == BeastPlayerAttackRules.HeavyMove.LINGHE_BITE
                || move == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE;
    }

    /** Whether the move's cooldown, read from the ledger it uses, is still running. */
    private static boolean onHeavyCooldown(UUID id, BeastPlayerAttackRules.HeavyMove move,
                                           int cooldownTicks, long now) {
        // A player with no heavy stamps reads an empty map, so the move counts as never used.
        Long ready = sharesMeleeCooldown(move) ? MELEE_READY.get(id)
                : HEAVY_READY.getOrDefault(id, Map.of()).get(move);
        return GameTimeSentinel.withinInterval(
                ready == null ? Long.MIN_VALUE : ready, now, cooldownTicks);
    }

    /**
     * The per-player move map is created lazily, on the first stamp of a move that does not share
     * the melee ledger.
     */
    private static void markHeavyCooldown(UUID id, BeastPlayerAttackRules.HeavyMove move,
                                          long now) {
        if (sharesMeleeCooldown(move)) {
            MELEE_READY.put(id, now);
        } else {
            HEAVY_READY.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()).put(move, now);
        }
    }

    /**
     * Routes a beast-exclusive cast: melee and pounce spells start the player
     * timelines, everything else goes to the shared beast spell caster.
     */
    public static boolean castBeastExclusive(@Nullable ServerPlayer player,
                                             @Nullable Spell spell) {
        // castBeastExclusive passes the player's own lineage id, so admit's lineage match inside
        // the tryStart methods always passes.
        if (player == null || spell == null) return false;
        PlayerBeastCombatant beast = PlayerBeastCombatant.of(player);
        if (beast == null) return false;
        if (spell == Spell.RIVING_PEAK) return tryStartMelee(player, beast.beastLineage().id());
        if (spell == Spell.THUNDER_POUNCE) return tryStartPounce(player, beast.beastLineage().id());
        if (spell == Spell.TIDAL_SHOCKWAVE && BeastSpellCaster.qualifyingThreatCount(beast) == 0) {
            // Nothing to hit: refuse before the cast is paid.
            refuse(player, KEY_NO_TARGET, spell.displayName());
            return false;
        }
        // All remaining spells go to the shared caster; this method neither animates them nor
        // stamps any cooldown.
        return BeastSpellCaster.tryCastExternallyPaid(beast, spell);
    }

    /** Opens the Xuanting roar channel for a player caster unless one is already running. */
    public static boolean beginRoarChannel(@Nullable BeastCombatant caster) {
        // Only player casters can channel, and no admit check is made here: the only refusal is a
        // roar that is already running.
        if (!(caster instanceof PlayerBeastCombatant beast)) return false;
        UUID id = beast.player().m_20148_();
        if (ROARS.containsKey(id)) return false;
        // The channel's length is the roar animation's duration, so the effect and the track end
        // together.
        ROARS.put(id, new RoarSession(XuantingDivineArts.openRoarSession(beast),
                XuantingSuanniEntity.AnimationTrack.ROAR.durationTicks()));
        return true;
    }

    /** Plays the animation that belongs to a spell cast by a player. */
    public static void onPlayerSpellCast(@Nullable ServerPlayer player,
                                         @Nullable Spell spell) {
        // Qingqiu arts drive their own animation tracks.
        if (QingqiuDivineArts.isArt(spell)) return;
        if (player == null || spell == null) return;
        // With no cultivation data there is nothing to animate.
        CultivationData data = CultivationCapability.get(player)
                .orElse(null);
        if (data == null) return;
        // In beast form the spell plays its beast track, if it has one.
        if (BeastPlayerAttackRules.inBeastForm(data.getRace(), data.isHumanForm(),
                data.getBloodline())) {
            // A negative id means the bloodline has no track for this spell; the method still
            // returns, so beast form never swings the arm.
            int track = BeastFormAnimationRules.spellTrackId(
                    data.getBloodline(), spell);
            if (track >= 0) BeastFormSyncHandler.startAnimation(player, track);
            return;
        }
        // Outside beast form a beast-exclusive spell swings the main arm.
        if (spell.isBeastOrDemonBloodExclusive()) {
            // Other spells cast in human form get no animation from here.
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
    }

    /**
     * Runs only in the END phase and only for server players, so sessions advance once per server
     * tick, after the player's own movement update.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        tickSessions(player);
    }

    /**
     * Death, loss of beast form or soul state drops everything, cooldowns included, through
     * forget. Restraint or time stasis cancels the four sessions but keeps cooldowns.
     * stopBasicMotion is called first because it looks up the POUNCE entry.
     */
    private static void tickSessions(ServerPlayer player) {
        UUID id = player.m_20148_();
        PlayerBeastCombatant body = PlayerBeastCombatant.of(player);
        if (!player.m_6084_() || body == null || body.data().isSoulState()) {
            stopBasicMotion(player);
            forget(id); return;
        }
        // body is always non-null here, because the previous branch returned when it was null.
        if (body != null && (BeastSpellCaster.isRestrained(body)
                || TimeStasisHandler.isEntityStopped(player))) {
            stopBasicMotion(player);
            MELEE.remove(id); POUNCE.remove(id); HEAVY.remove(id); ROARS.remove(id);
            return;
        }
        // Requiring no pounce session keeps the take-off tick, when the player may still be on the
        // ground, from refunding the aerial budget.
        if (player.m_20096_() && !POUNCE.containsKey(id)) AIR_POUNCE_USED.remove(id);
        // The fixed order is melee, pounce, heavy, roar; admit normally keeps only one of these
        // running per player.
        tickMelee(player, id);
        tickPounce(player, id);
        tickHeavy(player, id);
        tickRoar(player, id);
    }

    /** Advances a running heavy art: movement, then settlement, then expiry. */
    private static void tickHeavy(ServerPlayer player, UUID id) {
        // elapsed is incremented before driving and settling, so tick 1 is the first tick that
        // moves or hits.
        HeavySession session = HEAVY.get(id);
        if (session == null) return;
        session.elapsed++;
        driveHeavy(player, session);
        settleHeavy(player, session);
        // On the final tick the move is still driven and settled before the session is removed.
        if (session.elapsed >= session.heavy.timeline().durationTicks()) {
            HEAVY.remove(id);
        }
    }

    /**
     * Three moves steer the player through velocity. All others return null and leave velocity
     * untouched. Because the switch expression on the enum must cover every constant, a new
     * HeavyMove needs a case here.
     */
    private static void driveHeavy(ServerPlayer player, HeavySession session) {
        BeastPlayerAttackRules.Timeline timeline = session.heavy.timeline();
        Vec3 step = switch (session.heavy.move()) {
            // The tortoise charge moves horizontally until its hit tick, keeping
            // the current vertical speed.
            case TORTOISE_CHARGE -> session.elapsed <= timeline.hitTick()
                    ? new Vec3(session.direction.f_82479_, 0.0D,
                            session.direction.f_82481_).m_82541_().m_82490_(0.55D)
                    .m_82520_(0.0D, player.m_20184_().f_82480_, 0.0D) : null;
            case WOLF_LUNGE_BITE -> lungeStep(player, session);
            // The step is the target point on the ram's path minus the current position, so drift
            // from collisions or gravity is corrected on the next tick.
            case PHOENIX_SPIRAL_RAM -> session.origin
                    .m_82549_(JinyuXuanhuangSpiralRamMotion.displacement(session.entry,
                            session.direction, session.elapsed))
                    .m_82546_(player.m_20182_());
            case TORTOISE_SLAM, LINGHE_BITE, SUANNI_POUNCE, LONGGUI_HEAVY_STOMP,
                 LONGGUI_TAIL_SWEEP, JIAOREN_TAIL_SWEEP, JIAOREN_HEAVY_STRIKE,
                 YULIN_REAR_STOMP, YULIN_TAIL_SWEEP, FOX_TAIL_SWEEP ->
                    null;
        };
        if (step == null) return;
        // Every non-null step passes through clampHeavyStep, and fall distance is cleared, as in
        // the pounce drivers.
        player.m_20256_(BeastPlayerAttackRules.clampHeavyStep(step));
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
    }

    /**
     * Per-tick velocity of the wolf lunge: nothing before tick 5, a vertical kick
     * on tick 5, then the forward profile's per-tick increase.
     */
    @Nullable
    private static Vec3 lungeStep(ServerPlayer player, HeavySession session) {
        // The lunge profile is cumulative, and the per-tick step is its rise over one tick scaled
        // to 4 blocks. Example: if the fraction goes from 0.3 to 0.5, the step is 0.8 blocks.
        int tick = session.elapsed;
        if (tick < 5) return null;
        double forward = (ShuangyaXuelangLungeMotion.forwardFraction(tick)
                - ShuangyaXuelangLungeMotion.forwardFraction(tick - 1)) * 4.0D;
        // Only tick 5 sets the 0.35 upward kick; later ticks keep the current vertical speed, so
        // gravity shapes the arc.
        double vertical = tick == 5 ? 0.35D : player.m_20184_().f_82480_;
        Vec3 flat = new Vec3(session.direction.f_82479_, 0.0D, session.direction.f_82481_);
        if (flat.m_82556_() < 1.0E-8D) return new Vec3(0.0D, vertical, 0.0D);
        // A negative difference is clamped to 0, so the lunge never pulls the player backward.
        return flat.m_82541_().m_82490_(Math.max(0.0D, forward)).m_82520_(0.0D, vertical, 0.0D);
    }

    /**
     * Tail sweeps and the spiral ram may hit on several ticks inside their windows and rely on
     * their hits set; every other move hits once and relies on settled.
     */
    private static void settleHeavy(ServerPlayer player, HeavySession session) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        BeastPlayerAttackRules.Timeline timeline = session.heavy.timeline();
        double knockback = BeastPlayerAttackRules.heavyKnockback(session.heavy.move());
        // A tail mask of 0 means no tails, so nothing is hit. The window includes both ends: with
        // a hit tick of 10, ticks 10 through 15 can hit.
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.FOX_TAIL_SWEEP) {
            // The fox sweep needs at least one tail and hits during a five-tick window.
            if (QingqiuTailState.mask(player) == 0
                    || session.elapsed < timeline.hitTick()
                    || session.elapsed > timeline.hitTick() + 5) return;
            // Each sweep passes its own half arc: 150 degrees for the fox, 90 for Longgui, 135 for
            // Jiao Ren and 125 for Yulin.
            settleTailSweep(player, level, timeline, knockback, session.hits, 150.0D);
            return;
        }
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP) {
            if (!LongguiAquaticRules.inTailSweepWindow(session.elapsed)) return;
            settleTailSweep(player, level, timeline, knockback, session.hits, 90.0D);
            return;
        }
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP) {
            if (!JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP,
                    session.male).inWindow(session.elapsed)) return;
            settleTailSweep(player, level, timeline, knockback, session.hits, 135.0D);
            return;
        }
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP) {
            if (!YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP)
                    .inWindow(session.elapsed)) return;
            settleTailSweep(player, level, timeline, knockback, session.hits, 125.0D);
            return;
        }
        // The ram can strike from its hit tick through CONTACT_TICK inclusive, and each entity
        // only once.
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.PHOENIX_SPIRAL_RAM) {
            if (session.elapsed < timeline.hitTick()
                    || session.elapsed > JinyuXuanhuangSpiralRamMotion.CONTACT_TICK) return;
            settleRadiusOnce(player, level, timeline, knockback, session.hits);
            return;
        }
        // From here on, every move hits once; settled blocks any repeat.
        if (session.settled) return;
        // The stomp is marked settled before dealing damage, so it never repeats even if it hits
        // nobody.
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP) {
            if (session.elapsed < timeline.hitTick()) return;
            session.settled = true;
            settleStompOnce(player, level, timeline, knockback);
            return;
        }
        if (session.heavy.move() == BeastPlayerAttackRules.HeavyMove.WOLF_LUNGE_BITE) {
            // The wolf bite may land on any tick from 13 to 15.
            if (session.elapsed < 13 || session.elapsed > 15) return;
        } else if (session.elapsed < timeline.hitTick()) {
            return;
        }
        // blunt depends on the move and the player's sex; settleConeOnce reports how many victims
        // were actually hurt.
        int hits = settleConeOnce(player, level, timeline, knockback,
                BeastStrikeKinds.heavyBlunt(session.heavy.move(), session.male));
        // A wolf bite that hit nothing retries on the next tick of its window.
        if (hits > 0 || session.heavy.move()
                != BeastPlayerAttackRules.HeavyMove.WOLF_LUNGE_BITE) session.settled = true;
    }

    /** Hits up to three victims in the melee cone, nearest first. */
    private static int settleConeOnce(ServerPlayer player, ServerLevel level,
                                      BeastPlayerAttackRules.Timeline timeline,
                                      double knockback, boolean blunt) {
        // Base damage is taken with a multiplier of 1; the timeline's multiplier reaches damage
        // code only through PENDING_HIT_MULTIPLIER during each hurt call.
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        int hits = 0;
        for (LivingEntity victim : coneVictims(player, timeline.reach())) {
            // At most three victims are hit, nearest first, and a hurt call that returns false
            // does not count toward the three.
            if (hits >= 3) break;
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    timeline.damageMultiplier(), blunt)) continue;
            hits++;
            applyHeavyKnockback(player, victim, knockback);
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.RIVING_PEAK_HIT);
        }
        return hits;
    }

    /**
     * Hits every hostile entity whose horizontal offset from the player's box centre falls inside
     * the arc given by yaw, reach and half arc. Longgui's arc test serves all four sweeps. Repeat
     * victims are filtered through alreadyHit.
     */
    private static void settleTailSweep(ServerPlayer player, ServerLevel level,
                                        BeastPlayerAttackRules.Timeline timeline,
                                        double knockback, Set<Integer> alreadyHit,
                                        double halfArcDegrees) {
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        double reach = timeline.reach();
        Vec3 centre = player.m_20191_().m_82399_();
        float yaw = player.m_146908_();
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach), candidate ->
                        !alreadyHit.contains(candidate.m_19879_())
                        && LongguiAquaticRules.tailSweepHits(
                                candidate.m_20191_().m_82399_().f_82479_ - centre.f_82479_,
                                candidate.m_20191_().m_82399_().f_82481_ - centre.f_82481_,
                                yaw, reach, halfArcDegrees)
                        && BeastPlayerAttackRules.hostileToCaster(player, candidate))) {
            // An entity is recorded before the hurt call, so a victim whose hurt fails is not
            // retried later in the window.
            alreadyHit.add(victim.m_19879_());
            // Clearing f_19802_ lets a sweep tick land even if the victim was struck moments
            // earlier.
            victim.f_19802_ = 0;
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    timeline.damageMultiplier(), true)) continue;
            applyHeavyKnockback(player, victim, knockback);
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.RIVING_PEAK_HIT);
        }
    }

    /**
     * Hits every hostile visible entity within reach, with no cone and no cap. Each one hurt is
     * also given a 40-tick effect at amplifier 1 unless it is immune to movement slowdown.
     */
    private static void settleStompOnce(ServerPlayer player, ServerLevel level,
                                        BeastPlayerAttackRules.Timeline timeline,
                                        double knockback) {
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        for (LivingEntity victim : nearbyVictims(player, timeline.reach())) {
            victim.f_19802_ = 0;
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    timeline.damageMultiplier(), true)) continue;
            if (!DharmaBodyControlImmunityHandler.isImmune(victim,
                    DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN, player)) {
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        40, 1, false, true, true), player);
            }
            applyHeavyKnockback(player, victim, knockback);
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.THUNDER_POUNCE_HIT);
        }
    }

    /**
     * Used by the spiral ram; the same hits set spans the whole contact window.
     */
    private static void settleRadiusOnce(ServerPlayer player, ServerLevel level,
                                         BeastPlayerAttackRules.Timeline timeline,
                                         double knockback, Set<Integer> alreadyHit) {
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        // Each entity is hit at most once per spiral ram.
        for (LivingEntity victim : nearbyVictims(player, timeline.reach())) {
            // Set.add returns false for an id already present, which is how repeat victims are
            // skipped.
            if (!alreadyHit.add(victim.m_19879_())) continue;
            victim.f_19802_ = 0;
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    timeline.damageMultiplier(), true)) continue;
            applyHeavyKnockback(player, victim, knockback);
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.THUNDER_POUNCE_HIT);
        }
    }

    /**
     * No push is made when knockback is 0 or less, or when the victim is immune to forced
     * movement; the direction comes only from the horizontal offset between the two positions.
     */
    private static void applyHeavyKnockback(ServerPlayer player, LivingEntity victim, double knockback) {
        if (knockback <= 0.0D
                || DharmaBodyControlImmunityHandler.isImmune(victim,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, player)) return;
        Vec3 away = victim.m_20182_().m_82546_(player.m_20182_());
        victim.m_147240_(knockback, -away.f_82479_, -away.f_82481_);
    }

    /**
     * The search box is inflated by reach plus 1 as a broad pass; withinReach and insideMeleeCone
     * make the exact test from eye position and look. The result is a mutable list sorted by
     * squared distance, nearest first.
     */
    private static List<LivingEntity> coneVictims(ServerPlayer player, double reach) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return List.of();
        Vec3 origin = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Hostile, visible victims within reach and inside the melee cone, nearest first.
        List<LivingEntity> victims = new ArrayList<>(level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach + 1.0D),
                candidate -> BeastPlayerAttackRules.hostileToCaster(player, candidate)
                        && player.m_142582_(candidate)
                        && BeastPlayerAttackRules.withinReach(player, candidate, reach)
                        && BeastPlayerAttackRules.insideMeleeCone(
                                origin, look, candidate.m_20191_().m_82399_())));
        victims.sort(Comparator.comparingDouble(player::m_20280_));
        return victims;
    }

    /**
     * Returns null when the cone holds no victim.
     */
    @Nullable
    private static LivingEntity nearestConeVictim(ServerPlayer player, double reach) {
        List<LivingEntity> victims = coneVictims(player, reach);
        return victims.isEmpty() ? null : victims.get(0);
    }

    /**
     * Damage is dealt once, on the first tick at or past the hit tick. If the hit tick equals the
     * duration, the hit and the removal happen on the same tick.
     */
    private static void tickMelee(ServerPlayer player, UUID id) {
        MeleeSession session = MELEE.get(id);
        if (session == null) return;
        session.elapsed++;
        if (!session.settled && session.elapsed >= session.timeline.hitTick()) {
            session.settled = true;
            settleMelee(player, session);
        }
        if (session.elapsed >= session.timeline.durationTicks()) MELEE.remove(id);
    }

    /**
     * Plain leaps return early because tickBasicLeap handles its own removal at tick 24. Surges
     * run to full duration whatever they hit, integrated leaps run to full duration after landing,
     * and plain pounces end as soon as they settle.
     */
    private static void tickPounce(ServerPlayer player, UUID id) {
        PounceSession session = POUNCE.get(id);
        if (session == null) return;
        session.elapsed++;
        if (session.basic) {
            tickBasicLeap(player, session);
            return;
        }
        // A surge is driven and then settled on the same tick, so contact is checked at the
        // position just set.
        if (session.surge()) {
            driveSurge(player, session);
            settleSurge(player, session);
        } else {
            boolean leap = session.leap();
            if (leap) driveLeap(player, session);
            if (!session.settled) {
                // A leap settles on its landing tick; a plain pounce settles on
                // touching the ground or on contact with a victim.
                boolean landed = leap
                        ? session.elapsed >= BeastPlayerAttackRules.leapLandingTick(
                                session.lineage, session.timeline.durationTicks())
                        : session.elapsed > POUNCE_LIFTOFF_GRACE_TICKS && player.m_20096_();
                // A plain pounce can also end in mid-air, once the hit tick is reached and any
                // hostile victim is within reach.
                boolean contact = !leap && session.elapsed >= session.timeline.hitTick()
                        && !nearbyVictims(player, session.timeline.reach()).isEmpty();
                if (landed || contact) {
                    session.settled = true;
                    settlePounce(player, session);
                }
            }
            // A settled plain pounce ends at once; a leap runs to its full duration.
            if (session.settled && !leap) {
                POUNCE.remove(id);
                return;
            }
        }
        // Removal on reaching duration also covers a plain pounce that never touched ground or a
        // victim.
        if (session.elapsed >= session.timeline.durationTicks()) POUNCE.remove(id);
    }

    /**
     * Sent only to this player's client, on the channel from ModNetwork.
     */
    private static void sendBasicMotion(ServerPlayer player, BeastLeapMotionPacket packet) {
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Only plain leaps are driven on the client, so only they need the stop packet: zero
     * direction, zero distance and height, and the stop flag set. Call it before removing the
     * POUNCE entry, since it reads that entry.
     */
    private static void stopBasicMotion(ServerPlayer player) {
        PounceSession session = POUNCE.get(player.m_20148_());
        if (session != null && session.basic) {
            sendBasicMotion(player, new BeastLeapMotionPacket(Vec3.f_82478_, 0.0D, 0.0D, true));
        }
    }

    /**
     * Advances the plain leap. During its first 20 ticks the leap is cancelled
     * when the next step leaves resident chunks or the world border, or when the
     * player mounts, enters water or lava, or hits a wall.
     */
    private static void tickBasicLeap(ServerPlayer player, PounceSession session) {
        // The server sets no velocity here; the client moves the player from the start packet.
        // Each tick the server only tests where the next step would go and cancels the leap if it
        // is blocked.
        int age = session.elapsed;
        if (age <= 20) {
            // The leap spreads its distance evenly over 20 ticks. Example: an 8-block leap tests
            // 0.4 blocks ahead each tick.
            Vec3 step = session.direction.m_82490_(session.basicLeapDistance / 20.0D);
            if (!ChunkResidency.areaColumnsResident(player.m_284548_(),
                    player.m_20182_().m_82549_(step), 1.0D)
                    || !player.m_9236_().m_6857_()
                    .m_61935_(player.m_20191_().m_82383_(step))
                    || player.m_20159_()
                    || player.m_20072_() || player.m_20077_()
                    || (player.f_19862_ && age > 2)) {
                stopBasicMotion(player);
                POUNCE.remove(player.m_20148_());
                return;
            }
            // Fall distance is cleared on each travel tick, so landing from the leap deals no fall
            // damage.
            player.f_19789_ = 0.0F;
        }
        // An armed leap settles once, from tick 2 onward: on the first tick a victim is within
        // reach, or at tick 20 at the latest. A leap armed late still settles within the same
        // window.
        if (session.attackEnabled && !session.settled && age >= 2
                && (!nearbyVictims(player, session.timeline.reach()).isEmpty() || age >= 20)) {
            session.settled = true;
            settlePounce(player, session);
        }
        // Removal at 24 matches the fixed timeline built in tryStartBasicLeap and the 24-tick
        // repeat guard.
        if (age >= 24) POUNCE.remove(player.m_20148_());
    }

    /**
     * Each tick applies the dash profile's displacement between the last applied tick and now,
     * along the full 3D direction. The step is capped at 1.6 blocks per tick, and
     * leapAppliedBlocks records the uncapped profile delta.
     */
    private static void driveSurge(ServerPlayer player, PounceSession session) {
        double delta = JiaorenAquaticRules.dashDisplacementDelta(
                session.leapAppliedTick, session.elapsed, session.male);
        // Taking the max keeps the applied tick from moving backward, so no part of the profile is
        // applied twice.
        session.leapAppliedTick = Math.max(session.leapAppliedTick, session.elapsed);
        session.leapAppliedBlocks += delta;
        if (delta <= 1.0E-10D) return;
        Vec3 step = BeastPlayerAttackRules.clampStep(
                session.direction.m_82490_(delta), 1.6D);
        if (step.m_82556_() < 1.0E-10D) return;
        player.m_20256_(step);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
    }

    /**
     * Runs on every tick of the dash window, and each victim is struck at most once. settled
     * records that something was hit, but it does not end the surge.
     */
    private static void settleSurge(ServerPlayer player, PounceSession session) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, session.male)
                .inWindow(session.elapsed)) return;
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        double knockback = BeastPlayerAttackRules.pounceKnockback(session.lineage);
        for (LivingEntity victim : nearbyVictims(player, session.timeline.reach())) {
            if (!session.hits.add(victim.m_19879_())) continue;
            // Each victim is hit once per surge, so its invulnerability frames are cleared.
            victim.f_19802_ = 0;
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    session.timeline.damageMultiplier(),
                    BeastStrikeKinds.pounceBlunt(session.lineage, session.male))) {
                continue;
            }
            session.settled = true;
            if (knockback > 0.0D && !DharmaBodyControlImmunityHandler.isImmune(victim,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, player)) {
                Vec3 away = victim.m_20182_().m_82546_(player.m_20182_());
                // The knockback is pushed only on the tick a victim is hurt, and only if it is
                // positive and the victim is not immune to forced movement.
                victim.m_147240_((float) knockback, -away.f_82479_, -away.f_82481_);
            }
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.THUNDER_POUNCE_HIT);
        }
    }

    /** Whether the player is in water with water ahead along the look direction. */
    private static boolean surgeWaterClear(ServerPlayer player) {
        // A Jiao Ren surge needs both: the player must be in water, and JiaorenCombatController
        // must find water ahead along the look.
        if (!player.m_20069_()
                || !(player.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 look = player.m_20154_();
        return JiaorenCombatController.waterAhead(level, player, look);
    }

    /**
     * Moves horizontally by the displacement still owed up to this tick. Vertically it aims at
     * startY plus the arc height, so gravity is corrected each tick. Example: startY 64, arc
     * height 1.2 and current Y 64.9 give a 0.3 upward step before clamping.
     */
    private static void driveLeap(ServerPlayer player, PounceSession session) {
        BeastLineage lineage = session.lineage;
        // No movement after the landing tick.
        if (session.elapsed > BeastPlayerAttackRules.leapLandingTick(
                lineage, session.timeline.durationTicks())) return;
        // Horizontal travel not yet applied up to this tick.
        double delta = BeastPlayerAttackRules.leapDisplacementDelta(lineage,
                session.leapAppliedTick, session.elapsed,
                session.timeline.durationTicks());
        session.leapAppliedTick = Math.max(session.leapAppliedTick, session.elapsed);
        session.leapAppliedBlocks += delta;
        // Vertical step towards the arc height above the starting Y.
        double desiredY = session.startY
                + BeastPlayerAttackRules.leapHeight(lineage, session.elapsed,
                session.timeline.durationTicks());
        // The combined step is limited by the lineage's maximum step per tick; any part cut off by
        // the cap is not carried over.
        Vec3 step = BeastPlayerAttackRules.clampStep(new Vec3(
                session.direction.f_82479_ * delta, desiredY - player.m_20186_(),
                session.direction.f_82481_ * delta),
                BeastPlayerAttackRules.leapMaxStepPerTick(lineage));
        if (step.m_82556_() < 1.0E-10D) return;
        player.m_20256_(step);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
    }

    /**
     * The beast is looked up again each tick; leaving beast form or dying ends the channel at
     * once. XuantingDivineArts receives elapsed counted from 1.
     */
    private static void tickRoar(ServerPlayer player, UUID id) {
        RoarSession session = ROARS.get(id);
        if (session == null) return;
        PlayerBeastCombatant beast = PlayerBeastCombatant.of(player);
        if (beast == null || !player.m_6084_()) {
            ROARS.remove(id);
            return;
        }
        session.elapsed++;
        XuantingDivineArts.tickSession(beast, session.session, session.elapsed);
        if (session.elapsed >= session.durationTicks) ROARS.remove(id);
    }

    /**
     * Hits up to three hostile, visible victims in the cone, nearest first. No knockback is
     * applied and invulnerability frames are not cleared, unlike the heavy settles.
     */
    private static void settleMelee(ServerPlayer player, MeleeSession session) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        BeastPlayerAttackRules.Timeline timeline = session.timeline;
        List<LivingEntity> victims = coneVictims(player, timeline.reach());
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        int hits = 0;
        for (LivingEntity victim : victims) {
            if (hits >= 3) break;
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    timeline.damageMultiplier(),
                    BeastStrikeKinds.meleeBlunt(session.lineage,
                            BeastPlayerAttackRules.isMale(player)))) continue;
            hits++;
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.RIVING_PEAK_HIT);
        }
    }

    /**
     * Hits every hostile, visible victim within reach, with no cap. Plain leaps always strike
     * non-blunt. The fall-distance reset and the landing effect happen even when nothing is hit.
     */
    private static void settlePounce(ServerPlayer player, PounceSession session) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        float damage = BeastPlayerAttackRules.attackDamage(player, 1.0F);
        double knockback = BeastPlayerAttackRules.pounceKnockback(session.lineage);
        int hits = 0;
        for (LivingEntity victim : nearbyVictims(player, session.timeline.reach())) {
            if (!hurtWithBeastMultiplier(player, victim, damage,
                    session.timeline.damageMultiplier(), !session.basic
                            && BeastStrikeKinds.pounceBlunt(session.lineage,
                            session.male))) continue;
            hits++;
            Vec3 away = victim.m_20182_().m_82546_(player.m_20182_());
            if (knockback > 0.0D && !DharmaBodyControlImmunityHandler.isImmune(victim,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, player)) {
                victim.m_147240_((float) knockback, -away.f_82479_, -away.f_82481_);
            }
            BeastSpellVfx.cast(level, player).at(victim.m_20191_().m_82399_())
                    .body(victim).run(BeastSpellVfx.Program.THUNDER_POUNCE_HIT);
        }
        // Landing from a pounce deals no fall damage.
        player.f_19789_ = 0.0F;
        BeastSpellVfx.cast(level, player).atFeet()
                .run(BeastSpellVfx.Program.THUNDER_POUNCE_LAND);
    }

    /**
     * Damage is passed unscaled. The multiplier is published under the player's UUID for the
     * duration of the hurt call, so damage handlers can scale it through pendingHitMultiplier. The
     * finally block removes the entry even if the hurt call throws. Returns the hurt call's own
     * result.
     */
    public static boolean hurtWithBeastMultiplier(ServerPlayer player,
                                                  LivingEntity victim,
                                                  float damage,
                                                  float multiplier,
                                                  boolean blunt) {
        UUID id = player.m_20148_();
        // The multiplier is visible through pendingHitMultiplier only while this hit runs.
        PENDING_HIT_MULTIPLIER.put(id, multiplier);
        try {
            return victim.m_6469_(SpellDamageSourceHelper.markStrike(
                    player.m_269291_().m_269075_(player), blunt), damage);
        } finally {
            PENDING_HIT_MULTIPLIER.remove(id);
        }
    }

    /** Whether the attacker is currently dealing a hit through hurtWithBeastMultiplier. */
    public static boolean isDedicatedDamage(LivingEntity attacker) {
        // A true result means the damage now being processed came from one of this class's
        // timeline hits.
        return PENDING_HIT_MULTIPLIER.containsKey(attacker.m_20148_());
    }

    /** Damage multiplier of the attacker's hit in progress, or 1 when there is none. */
    public static float pendingHitMultiplier(@Nullable LivingEntity attacker) {
        if (attacker == null) return 1.0F;
        Float multiplier = PENDING_HIT_MULTIPLIER.get(attacker.m_20148_());
        return multiplier == null ? 1.0F : multiplier;
    }

    /**
     * Distance is the gap between the two boxes, not between centres, so large victims can be
     * struck at their edge. The box inflated by radius is a broad pass that the exact squared-gap
     * test then narrows.
     */
    private static List<LivingEntity> nearbyVictims(ServerPlayer player, double radius) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return List.of();
        // Hostile, visible victims whose box lies within the radius of the player's box.
        double radiusSqr = radius * radius;
        AABB body = player.m_20191_();
        return level.m_6443_(LivingEntity.class, body.m_82400_(radius),
                candidate -> BeastPlayerAttackRules.hostileToCaster(player, candidate)
                        && player.m_142582_(candidate)
                        && boxGapSquared(body, candidate.m_20191_()) <= radiusSqr);
    }

    /**
     * The gap on each axis is 0 when the boxes overlap on that axis. Example: x ranges [0,1] and
     * [3,4] with overlapping y and z give a gap of 2 on x and a result of 4.
     */
    private static double boxGapSquared(AABB a, AABB b) {
        double x = Math.max(0.0D, Math.max(a.f_82288_ - b.f_82291_, b.f_82288_ - a.f_82291_));
        double y = Math.max(0.0D, Math.max(a.f_82289_ - b.f_82292_, b.f_82289_ - a.f_82292_));
        double z = Math.max(0.0D, Math.max(a.f_82290_ - b.f_82293_, b.f_82290_ - a.f_82293_));
        return x * x + y * y + z * z;
    }

    @Nullable
    private static PlayerBeastCombatant admit(@Nullable ServerPlayer player,
                                              @Nullable String declaredLineageId) {
        // Gates run in order: alive in a server level, not a spectator, in beast form, not refused
        // by NascentSoulOutOfBodyHandler, matching lineage, not busy, not locked by another dash
        // or stasis, and not restrained.
        if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel)) {
            return null;
        }
        if (player.m_5833_()) return null;
        PlayerBeastCombatant beast = PlayerBeastCombatant.of(player);
        if (beast == null) return null;
        // NascentSoulOutOfBodyHandler may block combat actions.
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return null;
        // A declared lineage must match the player's own.
        if (declaredLineageId != null && !declaredLineageId.isEmpty()
                && !declaredLineageId.equals(beast.beastLineage().id())) return null;
        if (isActionBusy(player)) return null;
        if (SoulHookHandler.isActionLocked(player)
                || BloodShadowDashHandler.isDashing(player)
                || FlameDashHandler.isDashing(player)
                || TimeStasisHandler.isEntityStopped(player)) return null;
        if (BeastSpellCaster.isRestrained(beast)) return null;
        return beast;
    }

    /**
     * Both realm refusals use the same spell realm-lock key, with the art name and the required
     * realm as arguments.
     */
    private static void refuseWithHeavyRealm(ServerPlayer player) {
        refuse(player, "message.teldavo_cultivation.spell.realm_locked",
                Component.m_237115_(KEY_BEAST_HEAVY_ART),
                BeastPlayerAttackRules.HEAVY_REALM.displayName());
    }

    private static void refuseWithRealm(ServerPlayer player) {
        refuse(player, "message.teldavo_cultivation.spell.realm_locked",
                Spell.THUNDER_POUNCE.displayName(),
                BeastPlayerAttackRules.POUNCE_REALM.displayName());
    }

    /**
     * The key is stored before the rate check, so game tests can read the latest refusal reason
     * even when its message was suppressed. LAST_REFUSAL moves only when a message is actually
     * sent.
     */
    private static void refuse(ServerPlayer player, String key, Object... arguments) {
        long now = player.m_9236_().m_46467_();
        UUID id = player.m_20148_();
        // The key is recorded for every refusal; only the message is rate-limited.
        LAST_REFUSAL_KEY.put(id, key);
        Long last = LAST_REFUSAL.get(id);
        if (GameTimeSentinel.withinInterval(last == null ? Long.MIN_VALUE : last, now,
                REFUSAL_MESSAGE_INTERVAL_TICKS)) return;
        LAST_REFUSAL.put(id, now);
        player.m_5661_(Component.m_237110_(key, arguments), true);
    }

    /**
     * Xuan Ting's melee is named after the Riving Peak spell; every other lineage uses the
     * bare-hand art name.
     */
    private static Component meleeName(@Nullable BeastLineage lineage) {
        return lineage == BeastLineage.XUAN_TING ? Spell.RIVING_PEAK.displayName()
                : Component.m_237115_(KEY_BEAST_BARE_HAND);
    }

    /**
     * Clears this class's per-player state and the shared caster's, so a returning player starts
     * with no sessions or cooldowns.
     */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        forget(id);
        BeastSpellCaster.forget(id);
    }

    /**
     * The maps are static, so without this they would keep entries after the server stops while
     * the JVM keeps running.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearForGameTest();
    }

    /** Drops every UUID-keyed action association together, including cooldowns. */
    private static void forget(UUID id) {
        MELEE.remove(id); POUNCE.remove(id); HEAVY.remove(id); ROARS.remove(id);
        MELEE_READY.remove(id); POUNCE_READY.remove(id); HEAVY_READY.remove(id);
        LAST_REFUSAL.remove(id); LAST_REFUSAL_KEY.remove(id);
        PENDING_HIT_MULTIPLIER.remove(id); AIR_POUNCE_USED.remove(id);
    }

    /**
     * Drives the same per-tick path as onPlayerTick without needing a tick event.
     */
    public static void tickForGameTest(ServerPlayer player) {
        if (player != null) tickSessions(player);
    }

    /** Clears every session, cooldown and refusal entry of this player. */
    public static void clearPlayerForGameTest(@Nullable UUID id) {
        if (id == null) return;
        forget(id);
    }

    /** Clears the sessions, cooldowns and refusal entries of all players. */
    public static void clearForGameTest() {
        MELEE.clear();
        POUNCE.clear();
        HEAVY.clear();
        ROARS.clear();
        MELEE_READY.clear();
        POUNCE_READY.clear();
        HEAVY_READY.clear();
        LAST_REFUSAL.clear();
        LAST_REFUSAL_KEY.clear();
        PENDING_HIT_MULTIPLIER.clear();
        AIR_POUNCE_USED.clear();
    }

    /**
     * Returns null when this player has never been refused or after forget.
     */
    @Nullable
    public static String lastRefusalKeyForGameTest(UUID id) {
        return LAST_REFUSAL_KEY.get(id);
    }

    public static boolean meleeActiveForGameTest(UUID id) {
        return MELEE.containsKey(id);
    }

    public static boolean pounceActiveForGameTest(UUID id) {
        return POUNCE.containsKey(id);
    }

    /** Removes the player's pounce session and pounce cooldown stamp. */
    public static void clearPounceSessionForGameTest(UUID id) {
        POUNCE.remove(id);
        POUNCE_READY.remove(id);
    }

    /** The leap displacement committed so far. */
    public static double pounceLeapAppliedBlocksForGameTest(UUID id) {
        PounceSession session = POUNCE.get(id);
        return session == null ? 0.0D : session.leapAppliedBlocks;
    }

    /**
     * False when no pounce session exists, so it can't tell "no session" from "non-leap session".
     */
    public static boolean pounceIsLeapForGameTest(UUID id) {
        PounceSession session = POUNCE.get(id);
        return session != null && session.leap();
    }

    public static boolean pounceIsSurgeForGameTest(UUID id) {
        PounceSession session = POUNCE.get(id);
        return session != null && session.surge();
    }

    public static boolean roarActiveForGameTest(UUID id) {
        return ROARS.containsKey(id);
    }

    public static boolean heavyActiveForGameTest(UUID id) {
        return HEAVY.containsKey(id);
    }

    @Nullable
    public static BeastPlayerAttackRules.HeavyMove heavyMoveForGameTest(UUID id) {
        HeavySession session = HEAVY.get(id);
        return session == null ? null : session.heavy.move();
    }

    /**
     * Reads whichever ledger the move uses, matching onHeavyCooldown; a missing stamp is reported
     * as Long.MIN_VALUE.
     */
    public static long heavyCooldownStampForGameTest(UUID id,
            BeastPlayerAttackRules.HeavyMove move) {
        Long ready = sharesMeleeCooldown(move) ? MELEE_READY.get(id)
                : HEAVY_READY.getOrDefault(id, Map.of()).get(move);
        return ready == null ? Long.MIN_VALUE : ready;
    }

    /**
     * Plain leaps and pounces both write this stamp.
     */
    public static long pounceCooldownStampForGameTest(UUID id) {
        Long ready = POUNCE_READY.get(id);
        return ready == null ? Long.MIN_VALUE : ready;
    }

    public static long meleeCooldownStampForGameTest(UUID id) {
        Long ready = MELEE_READY.get(id);
        return ready == null ? Long.MIN_VALUE : ready;
    }

    /** Beast-exclusive spells that castBeastExclusive turns into body timelines. */
    public static Set<Spell> physicalBeastExclusiveForGameTest() {
        // Matches the two spells that castBeastExclusive routes to tryStartMelee and
        // tryStartPounce.
        return Set.of(Spell.RIVING_PEAK, Spell.THUNDER_POUNCE);
    }

    @Nullable
    public static BeastPlayerAttackRules.Timeline meleeTimelineForGameTest(ServerPlayer player) {
        // Returns null when the player has no cultivation data or the bloodline has no melee
        // timeline.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data == null ? null : BeastPlayerAttackRules.melee(
                data.getBloodline(), BeastPlayerAttackRules.isMale(player));
    }

    /**
     * Realm below which tryStartPounce refuses with the realm-lock message.
     */
    public static Realm pounceRealmGateForGameTest() {
        return BeastPlayerAttackRules.POUNCE_REALM;
    }
}
