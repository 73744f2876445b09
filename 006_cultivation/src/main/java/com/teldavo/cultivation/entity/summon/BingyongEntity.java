/*
 * Implements a summoned soldier mob that keeps its own Zhenyuan stat array, technique list and qi
 * pool, mirrors them in synced entity data for the client, and runs its own server-side formation
 * and combat AI. One of configure, configureRuinGuard or configureCaveGuard seeds stats,
 * techniques and the anchor. applyStats then turns stats plus technique bonuses into attribute
 * base values and a max qi. Each AI tick takes a slot and target either from BingyongSquad (owned
 * soldiers) or from the guard routines, moves toward the slot by path, direct nudge or flight,
 * raises a qi-paid shield when settled in defend mode, and runs a 25-tick spear-thrust cycle. Save
 * and load round-trip this state, re-deriving attributes and rescaling health and qi by their
 * saved ratios.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.NpcImmortalScaling;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.GrowingTechniques;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NaturalCultivatorRolls;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Immortal Battle Soldier summon: independent Zhenyuan attributes, take-back, and formation AI. */
public final class BingyongEntity extends PathfinderMob implements OwnedSummon, CultivatorLike {
    /**
     * Order modes held in the ORDER synced value; load clamps the saved order to AUTO..STATION, so
     * these must stay contiguous from 0 to 4.
     */
    public static final int AUTO = 0;
    public static final int ATTACK = 1;
    public static final int DEFEND = 2;
    public static final int ENCLOSE = 3;
    public static final int STATION = 4;

    /**
     * OWNER holds the commander's UUID and is empty for ruin guards and for cave guards without a
     * commander.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> REALM = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> QI = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MAX_QI = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * GUARD is the shield age: positive values count up while raised (capped at 200), a negative
     * value counts up to zero as recovery after the ward breaks, and zero means idle.
     */
    private static final EntityDataAccessor<Integer> GUARD = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * HIT is set to 7 when the shield absorbs damage and counts down by one per tick.
     */
    private static final EntityDataAccessor<Integer> HIT = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * ACTION is the animation phase: negative during the summon rise (minus summonTicks minus
     * one), 1 to 25 during a thrust (26 minus attackTicks), otherwise 0.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ORDER = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * TECHNIQUES is a comma-separated id list; STATS is the stat array as CSV and is what
     * getZhenyuanAttrs reads back.
     */
    private static final EntityDataAccessor<String> TECHNIQUES = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> STATS = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135030_);
    /**
     * ATTACK_VALUE mirrors the server's attack damage for client-side attribute lookups;
     * WARD_VALUE mirrors wardHealth for the client.
     */
    private static final EntityDataAccessor<Float> ATTACK_VALUE = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> WARD_VALUE = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135029_);
    /**
     * FLIGHT counts flight ticks, capped at 73 wherever it is written.
     */
    private static final EntityDataAccessor<Integer> FLIGHT = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Five Zhenyuan points; index 4 is added to immortal base qi in baseQiWithPoints.
     */
    private int[] stats = new int[5];
    /**
     * When false, a shield that is not already raised will not be raised; one already up keeps
     * aging.
     */
    private boolean mayRaise = true;
    private UUID commandedTarget;
    /**
     * anchor is the home or station point; formation is the current slot, and null makes the tick
     * recompute it.
     */
    private Vec3 anchor = Vec3.f_82478_, formation;
    /**
     * facing is the yaw the soldier turns toward; anchorYaw is the yaw used when idling at the
     * anchor.
     */
    private float facing, anchorYaw;
    /**
     * attackTicks counts a thrust down from 25; attackCooldown spaces thrust starts 40 ticks
     * apart.
     */
    private int attackTicks;
    private int attackCooldown;
    /**
     * Ticks of frozen rise after a summon or recall; ruin guards start at 0 and skip it.
     */
    private int summonTicks = 48;
    private int flightTicks;
    /**
     * Server-side shield hit points, refilled to maxWard when the shield is raised or recovers.
     */
    private float wardHealth;
    private boolean guarding;
    /**
     * Fixed modifier UUID so thrust can test for, add and remove its bonus by identity.
     */
    private static final UUID THRUST_BONUS = UUID.fromString("182343c7-2238-4b9e-9d24-6c56932c7106");
    /**
     * Game-time throttles for flight repathing and corridor checks in flyToward.
     */
    private long nextFlightSearch;
    private long nextCorridorCheck;
    /**
     * Cached result of the last corridor check and the waypoint it was made for.
     */
    private Vec3 checkedFlightGoal;
    private boolean clearFlightCorridor;
    private Vec3 lastFlightGoal;
    /**
     * Target recorded at wind-up start; the thrust only lands if the current target is still this
     * one.
     */
    private UUID attackVictim;
    /**
     * Set by the guard configure methods and by load; ruinGuard also makes the soldier its own
     * owner.
     */
    private boolean ruinGuard;
    private boolean caveGuard;
    /** NPC natural data mirrored for combat/rendering. */
    private static final EntityDataAccessor<Integer> QI_LAYER = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TRIBULATIONS = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SUB_STAGE = SynchedEntityData.m_135353_(BingyongEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Half-size of the ruin scan box; the scan also requires targets within 8 blocks of the anchor
     * (64 squared). The leash radius matches the 144 squared-distance checks.
     */
    public static final double RUIN_NOTICE_RADIUS = 8.0;
    public static final double RUIN_LEASH_RADIUS = 12.0;

    /**
     * The winged variant gets a BingyongMotion move controller and no gravity; all others keep the
     * default controller.
     */
    public BingyongEntity(EntityType<? extends BingyongEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_274367_(1f);
        if (winged()) {
            f_21342_ = new BingyongMotion(this);
            m_20242_(true);
        }
    }

    public boolean winged() {
        return m_6095_() == ModEntities.XIANJIN_BINGYONG_WINGED.get();
    }

    /**
     * Base values; applyStats overwrites the base of health, attack, speed and knockback
     * resistance from stats and techniques.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 30).m_22268_(Attributes.f_22281_, 6)
                .m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22277_, 48).m_22268_(Attributes.f_22278_, 0.7);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(QI_LAYER, 1);
        f_19804_.m_135372_(TRIBULATIONS, 0);
        f_19804_.m_135372_(SUB_STAGE, 0);
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(REALM, 1);
        f_19804_.m_135372_(QI, 0);
        f_19804_.m_135372_(MAX_QI, 0);
        f_19804_.m_135372_(GUARD, 0);
        f_19804_.m_135372_(HIT, 0);
        f_19804_.m_135372_(ACTION, 0);
        f_19804_.m_135372_(ORDER, 0);
        f_19804_.m_135372_(TECHNIQUES, "");
        f_19804_.m_135372_(STATS, "");
        f_19804_.m_135372_(FLIGHT, 0);
        f_19804_.m_135372_(ATTACK_VALUE, 6f);
        f_19804_.m_135372_(WARD_VALUE, 0f);
    }

    @Override
    protected void m_8099_() {
        // Only a float goal is registered; targeting and movement are driven by the custom server
        // tick below.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /** Sets up a battle soldier for an owner at the given realm. */
    public void configure(LivingEntity owner, Realm realm) {
        // Order matters: stats are rolled before applyStats, applyStats writes MAX_QI before QI is
        // filled from maxQi, and health is filled only after max health is updated. The technique
        // seed XORs both UUID halves, so a given soldier always rolls the same list.
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(REALM, realm.ordinal());
        stats = BeastZhenyuanRules.initial(realm, SubStage.EARLY, f_19796_);
        f_19804_.m_135381_(TECHNIQUES, String.join(",", BeastKnowledgeRules.techniquesFor(realm,
                        m_20148_().getMostSignificantBits() ^ m_20148_().getLeastSignificantBits())
                .stream().map(Technique::id).toList()));
        applyStats();
        f_19804_.m_135381_(QI, (int) maxQi());
        m_21153_(m_21233_());
        wardHealth = maxWard();
        anchor = m_20182_();
    }

    /** Configures a shrine-owned guardian without an owner or commander entry. */
    public void configureRuinGuard(Vec3 home, Realm realm) {
        // Reuses configure with the soldier as its own owner, then clears the owner; summonTicks 0
        // lets it act at once, stationed at home.
        configure(this, realm);
        f_19804_.m_135381_(OWNER, Optional.empty());
        ruinGuard = true;
        anchor = home;
        anchorYaw = m_146908_();
        f_19804_.m_135381_(ORDER, STATION);
        summonTicks = 0;
        formation = home;
    }

    /** Configures a cave guardian from a rolled cultivator profile; without a commander it acts
     * as a ruin guard. */
    public void configureCaveGuard(Vec3 home, LivingEntity commander, NaturalCultivatorRolls.Profile profile) {
        // Runs the ruin-guard setup first, then overrides it: ruinGuard stays set only without a
        // commander, and stats are re-rolled at the profile's sub-stage. Extra points reward
        // layers above 13 and tribulations above 1; for example qiLayer 15 and 3 tribulations give
        // 2 plus 2 = 4 added to every stat. Only Qi Refining profiles above layer 13 get the
        // eternal technique prepended.
        configureRuinGuard(home, profile.realm());
        caveGuard = true;
        ruinGuard = commander == null;
        f_19804_.m_135381_(OWNER, commander == null ? Optional.empty() : Optional.of(commander.m_20148_()));
        f_19804_.m_135381_(QI_LAYER, profile.qiLayer());
        f_19804_.m_135381_(TRIBULATIONS, profile.tribulations());
        f_19804_.m_135381_(SUB_STAGE, profile.stage().ordinal());
        stats = BeastZhenyuanRules.initial(profile.realm(), profile.stage(), f_19796_);
        int extra = Math.max(0, profile.qiLayer() - 13) + Math.max(0, profile.tribulations() - 1);
        for (int i = 0; i < stats.length; i++) stats[i] += extra;
        if (profile.realm() == Realm.QI_REFINING && profile.qiLayer() > 13) {
            f_19804_.m_135381_(TECHNIQUES, Technique.ETERNAL_QI_REFINING.id() + "," + f_19804_.m_135370_(TECHNIQUES));
        }
        applyStats();
        m_21153_(m_21233_());
        f_19804_.m_135381_(QI, (int) maxQi());
        wardHealth = maxWard();
    }

    public boolean isCaveGuard() { return caveGuard || ruinGuard; }

    @Override
    public int getLooseImmortalTribulations() { return f_19804_.m_135370_(TRIBULATIONS); }

    public int qiLayer() { return f_19804_.m_135370_(QI_LAYER); }

    /** Layers above 13 count directly as the combat layer. */
    @Override
    public long combatQiLayer() {
        // For example layer 14 returns 14, while layer 13 falls back to the interface default.
        return qiLayer() >= 14L ? qiLayer() : CultivatorLike.super.combatQiLayer();
    }

    /** Companion guard logic: targets whoever recently hit or was hit by the commander, otherwise
     * holds the anchor. */
    private void updateOwnedCaveGuard(ServerLevel level) {
        // A revenge target within 240 ticks beats the commander's recent victim; any pick that is
        // out of leash, protected from harm or out of sight is dropped, and the soldier then
        // returns to the anchor in defend mode.
        LivingEntity commander = owner(level);
        LivingEntity target = null;
        if (commander != null) {
            LivingEntity attacked = commander.m_21188_(), victim = commander.m_21214_();
            if (attacked != null && commander.f_19797_ - commander.m_21213_() < 240) target = attacked;
            else if (victim != null && commander.f_19797_ - commander.m_21215_() < 240) target = victim;
            if (target != null && (!validRuinTarget(target)
                    || !SummonOwnerRules.canHarm(level, this, target)
                    || !hasRuinLineOfSight(level, target))) target = null;
        }
        assign(target == null ? anchor : target.m_20182_(), target == null ? anchorYaw : yawTo(target.m_20182_()),
                target, target == null);
    }

    public boolean isRuinGuard() { return ruinGuard; }

    public boolean validRuinTarget(LivingEntity target) {
        // Excludes self, dead or removed entities, spectators, armor stands, players with that
        // ability flag set, non-attackable or invulnerable entities, and anything more than 12
        // blocks from the anchor (not from the soldier).
        return target != this && target.m_6084_() && !target.m_213877_() && !target.m_5833_()
                && !(target instanceof ArmorStand)
                && (!(target instanceof Player player) || !player.m_150110_().f_35937_)
                && target.m_6097_() && !target.m_20147_()
                && target.m_20182_().m_82557_(anchor) <= 144.0D; // 12-block shrine leash radius.
    }

    private boolean hasRuinLineOfSight(ServerLevel level, LivingEntity target) {
        Vec3 end = target.m_146892_();
        // The resident-chunk ray from eye to target eye must reach its end, within 1e-6 blocks
        // since the check is squared, and the standard sight check must pass too.
        return ChunkResidency.residentRayPrefixEnd(level, m_146892_(), end)
                .m_82557_(end) < 1.0e-12 && m_142582_(target);
    }

    private void updateRuinGuard(ServerLevel level) {
        LivingEntity target = m_5448_();
        // The current target is dropped if the soldier has left the leash or the target is no
        // longer valid or visible.
        if (m_20182_().m_82557_(anchor) > 144.0D || target != null && (!validRuinTarget(target)
                || !hasRuinLineOfSight(level, target))) target = null;
        // Scans only every 10 ticks and only while inside the leash; it picks the nearest
        // candidate to the soldier, by squared distance, among those within 8 blocks of the
        // anchor.
        if (target == null && f_19797_ % 10 == 0 && m_20182_().m_82557_(anchor) <= 144.0D) {
            target = level.m_6443_(LivingEntity.class, new AABB(anchor, anchor).m_82400_(RUIN_NOTICE_RADIUS),
                    e -> validRuinTarget(e) && e.m_20182_().m_82557_(anchor) <= 64.0D
                            && SummonOwnerRules.canHarm(level, this, e)
                            && hasRuinLineOfSight(level, e))
                    .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
        }
        assign(target == null ? anchor : target.m_20182_(), target == null ? anchorYaw : yawTo(target.m_20182_()), target, target == null);
    }

    private void applyStats() {
        // STATS must be written first, since getEffectiveZhenyuanAttrs reads the stats back
        // through it.
        f_19804_.m_135381_(STATS, BeastZhenyuanRules.toCsv(stats));
        var bonus = getAggregatedTechniqueBonus();
        int[] derived = getEffectiveZhenyuanAttrs();
        // Health base is 30 plus derived and technique bonuses.
        m_21051_(Attributes.f_22276_).m_22100_(30 + BeastZhenyuanRules.maxHealthBonus(derived) + bonus.maxHp);
        m_21051_(Attributes.f_22281_).m_22100_(6 + BeastZhenyuanRules.attackBonus(derived)
                * SpellBalanceTable.meleeRealmFactor(this) + bonus.attack);
        // Speed is capped at 0.34; for example a multiply total of 0.2 with no technique bonus
        // gives 0.3 × 1.2 = 0.36, clamped to 0.34.
        m_21051_(Attributes.f_22279_).m_22100_(Math.min(0.34D, 0.3D
                * (1D + BeastZhenyuanRules.moveSpeedMultiplyTotal(derived)
                + bonus.moveSpeed)));
        m_21051_(Attributes.f_22278_).m_22100_(bonus.knockbackResist ? 1.0D : 0.7D);
        // Copies the final attack value so the client sees the same number as the server.
        f_19804_.m_135381_(ATTACK_VALUE, (float) m_21051_(Attributes.f_22281_).m_22135_());
        // Max qi is scaled by the technique multiplier and clamped to the int range of the synced
        // value.
        f_19804_.m_135381_(MAX_QI, (int) Math.min(Integer.MAX_VALUE, baseQiWithPoints(derived) * bonus.maxQiMult));
    }

    private long baseQiWithPoints(int[] derived) {
        // Loose immortals past nine tribulations use NPC immortal base qi plus stat index 4,
        // scaled by race; all others use the realm rules with the combat qi layer.
        if (getRealm() == Realm.LOOSE_IMMORTAL && getLooseImmortalTribulations() > 9)
            return RaceBonusHelper.scaleQiSea(raceForm(),
                    NpcImmortalScaling.baseQi(getLooseImmortalTribulations()) + derived[4]);
        return BeastZhenyuanRules.maxQiFor(getRealm(), getSubStage(),
                combatQiLayer(), 0, derived);
    }

    @Override
    public int[] getEffectiveZhenyuanAttrs() {
        int[] derived = getZhenyuanAttrs();
        // For loose immortals past nine tribulations, every stat gains automaticPoints minus
        // (tribulations − 1), floored at 0; if automaticPoints gave 15 at 12 tribulations, each
        // stat would gain 15 − 11 = 4.
        if (getRealm() == Realm.LOOSE_IMMORTAL && getLooseImmortalTribulations() > 9) {
            int delta = Math.max(0, NpcImmortalScaling
                    .automaticPoints(getLooseImmortalTribulations()) - (getLooseImmortalTribulations() - 1));
            for (int i = 0; i < derived.length; i++) derived[i] += delta;
        }
        return ImmortalBody.of(getRealm()).addZhenyuan(derived);
    }

    /** Restores qi up to the maximum; returns how much was actually restored. */
    public long restoreImmortalForce(long amount) {
        // Negative amounts count as zero. For example max 100, current 90, amount 25 gives 100 and
        // returns 10; when already full it returns 0 without writing.
        long before = currentQi(), after = Math.min(maxQi(), before + Math.max(0L, amount));
        if (after <= before) return 0L;
        f_19804_.m_135381_(QI, (int) Math.min(Integer.MAX_VALUE, after));
        return after - before;
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Winged soldiers get the flight navigation and others the resident ground navigation; the
        // cast goes through Object to fit the return type.
        return winged()
                ? (PathNavigation) (Object) new BingyongMotion.Navigation(this, level)
                : new ResidentGroundPathNavigation(this, level);
    }

    @Override public boolean isManufacturedSummon() { return true; }
    @Override public int[] getZhenyuanAttrs() { return BeastZhenyuanRules.parseCsv(f_19804_.m_135370_(STATS)); }
    @Override public int detailBodyAttack() { return getAggregatedTechniqueBonus().attack; }
    @Override public List<String> getTechniqueIds() {
        String csv = f_19804_.m_135370_(TECHNIQUES);
        // Checked because splitting a blank string would yield one empty id rather than an empty
        // list.
        return csv.isBlank() ? List.of() : List.of(csv.split(","));
    }

    @Override public List<String> getEquippedTechniqueIds() { return getTechniqueIds(); }
    /**
     * The first listed technique serves as the main id; an empty list gives an empty string.
     */
    @Override public String getTechniqueId() { List<String> all = getTechniqueIds(); return all.isEmpty() ? "" : all.get(0); }
    /** Stacks the bonuses of all known techniques. */
    @Override public Technique.Bonus getAggregatedTechniqueBonus() {
        // Unknown ids are dropped; no main technique is passed, with factor 1.0, and growth uses
        // realm, qi layer and tribulations.
        return TechniqueStackingRules.aggregateWithMain(getTechniqueIds().stream()
                .map(Technique::byId).filter(Objects::nonNull).toList(),
                null, 1.0D, tech -> GrowingTechniques
                        .npcBonus(tech, getRealm(), qiLayer(), getLooseImmortalTribulations()),
                tech -> GrowingTechniques
                        .npcHonghuang(tech, getRealm(), qiLayer()));
    }
    @Override protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {
        super.m_7472_(source, looting, hitByPlayer);
        // The persistent flag makes technique books drop only once for this entity, even if the
        // loot hook runs again.
        if (!getPersistentData().m_128471_("TechniqueLootCommitted")) {
            getPersistentData().m_128379_("TechniqueLootCommitted", true);
            WanderingCultivatorEntity.appendTechniqueBookDrops(getEquippedTechniqueIds(), f_19796_, this::m_19983_);
        }
    }

    @Override
    public long getNaturalQiRecoveryPerSecond() { return BeastQiRecoveryRules.perSecond(this); }

    @Override
    public double m_21133_(Attribute attribute) {
        // On the client, attack damage reads the synced value, which the server refreshes in
        // applyStats and every 20 ticks.
        return m_9236_().f_46443_ && attribute == Attributes.f_22281_ ? f_19804_.m_135370_(ATTACK_VALUE)
                : super.m_21133_(attribute);
    }

    /**
     * The client reads the mirror written each server tick; the server reads its own field.
     */
    public float wardHealth() { return m_9236_().f_46443_ ? f_19804_.m_135370_(WARD_VALUE) : wardHealth; }
    /**
     * Soldiers report no cultivation progress.
     */
    @Override public long currentCultivation() { return 0L; }
    @Override public long maxCultivation() { return 0L; }
    public int flightAge() { return f_19804_.m_135370_(FLIGHT); }
    public void allowRaise(boolean value) { mayRaise = value; }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Sneak-use by anyone while the soldier is alive recalls it; the server side performs the
        // recall and both sides return a side-dependent success.
        if (m_6084_() && !m_213877_() && player.m_6144_()) {
            if (player instanceof ServerPlayer sp)
                BingyongRecall.retrieve(sp, this);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // A held command banner passes through so the banner item handles the click.
        if (player.m_21120_(hand).m_41720_() instanceof CommandBannerItem)
            return InteractionResult.PASS;
        if (!m_6084_()) return InteractionResult.PASS;
        // Otherwise opens the cultivator menu; the entity id is written to the buffer so the
        // client menu can find this soldier.
        if (player instanceof ServerPlayer sp)
            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new WanderingCultivatorMenu(id, inv, this), m_5446_()),
                    (Consumer<FriendlyByteBuf>) buf -> buf.m_130130_(m_19879_()));
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    int recallAttackCooldown() { return attackCooldown; }

    /**
     * Places the soldier at the owner's yaw with no motion or fall distance, resets it to AUTO at
     * the arrival point, clears all animation ages and replays the 48-tick rise; the remaining
     * attack cooldown carries over, with negatives clamped to 0.
     */
    void resumeAfterRecall(LivingEntity owner, Vec3 at, int cooldown) {
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, owner.m_146908_(), 0);
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0f;
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        command(AUTO, null, at);
        f_19804_.m_135381_(GUARD, 0);
        f_19804_.m_135381_(HIT, 0);
        f_19804_.m_135381_(ACTION, 0);
        f_19804_.m_135381_(FLIGHT, 0);
        summonTicks = 48;
        attackCooldown = Math.max(0, cooldown);
    }

    @Override public UUID ownerUuid() { return f_19804_.m_135370_(OWNER).orElse(null); }
    /**
     * Always returns -1 for soldiers.
     */
    @Override public long ownerDeathEpoch() { return -1L; }
    @Override public LivingEntity owner(ServerLevel level) {
        // Ruin guards act as their own owner while alive, so the tick continues past the no-owner
        // branch; other soldiers need a living entity with the stored UUID.
        if (ruinGuard) return m_6084_() ? this : null;
        Entity e = ownerUuid() == null ? null : level.m_8791_(ownerUuid());
        return e instanceof LivingEntity l && l.m_6084_() ? l : null;
    }
    public int order() { return f_19804_.m_135370_(ORDER); }
    public Vec3 anchor() { return anchor; }
    public float anchorYaw() { return anchorYaw; }
    public UUID commandedTarget() { return commandedTarget; }
    public int guardAge() { return f_19804_.m_135370_(GUARD); }
    public int hitAge() { return f_19804_.m_135370_(HIT); }
    public int actionAge() { return f_19804_.m_135370_(ACTION); }
    /**
     * The shield counts as up only after 18 ticks of raising and while ward remains.
     */
    public boolean shieldActive() { return m_6084_() && guardAge() >= 18 && wardHealth > 0f; }
    /**
     * For example max health 40 gives 18, while 20 gives max(12, 9) = 12.
     */
    public float maxWard() { return Math.max(12f, m_21233_() * 0.45f); }

    /** Applies a player command. Station stays at the clicked point, not at the owner. */
    public void command(int mode, LivingEntity target, Vec3 point) {
        // Guards of either kind ignore player commands.
        if (isCaveGuard()) return;
        f_19804_.m_135381_(ORDER, mode);
        commandedTarget = target == null ? null : target.m_20148_();
        anchor = point;
        // Yaw is taken from the owner at the moment of the command, when the owner can be found.
        if (m_9236_() instanceof ServerLevel level && owner(level) != null) anchorYaw = owner(level).m_146908_();
        // Clearing formation, target, attack state, flight search and path makes the next tick
        // recompute everything under the new order.
        formation = null;
        guarding = false;
        m_6710_(null);
        attackTicks = 0;
        attackVictim = null;
        lastFlightGoal = null;
        nextFlightSearch = 0L;
        m_21573_().m_26573_();
        if (f_21342_ instanceof BingyongMotion flight) flight.hold();
        if (guardAge() > 0) f_19804_.m_135381_(GUARD, 0);
    }

    /** Server-side slot assignment from the squad or guard logic. */
    public void assign(Vec3 slot, float yaw, LivingEntity enemy, boolean defend) {
        formation = slot;
        facing = yaw;
        guarding = defend;
        // Wind-up resets only when the enemy changes, so the tick-by-tick reassignment to the same
        // enemy does not restart a thrust.
        if (m_5448_() != enemy) {
            attackTicks = 0;
            attackVictim = null;
        }
        m_6710_(enemy);
    }

    /** Consumes finite shield ward and raises the hit animation. */
    public void absorb(float amount) {
        // Ignores hits when the shield is not up or the amount is not a positive finite number.
        // For example ward 12 and a hit of 15 leave -3, so GUARD becomes -36 and ward is clamped
        // to 0; 36 ticks later recovery refills it.
        if (!shieldActive() || !Float.isFinite(amount) || amount <= 0f) return;
        wardHealth -= amount;
        f_19804_.m_135381_(HIT, 7);
        if (wardHealth <= 0f) {
            f_19804_.m_135381_(GUARD, -36);
            wardHealth = 0f;
        }
    }

    /**
     * shieldNormal is the unit vector from the body yaw; shieldCenter sits 1.1875 blocks up and
     * one block in front.
     */
    public Vec3 shieldNormal() { return Vec3.m_82498_(0f, m_146908_()); }
    public Vec3 shieldCenter() { return m_20182_().m_82520_(0D, 1.1875D, 0D).m_82549_(shieldNormal()); }

    @Override
    protected void m_8024_() {
        // Runs only on the server and not while this entity is time-stopped; owned soldiers
        // register with the squad and let it assign their slots.
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level) || TimeStasisHandler.isEntityStopped(this)) return;
        if (ruinGuard) updateRuinGuard(level);
        else if (caveGuard) updateOwnedCaveGuard(level);
        else { BingyongSquad.register(this); BingyongSquad.update(level, ownerUuid()); }
        // The ward mirror is refreshed every tick.
        f_19804_.m_135381_(WARD_VALUE, wardHealth);
        // Once per second the attack mirror is refreshed, qi regenerates up to max, and technique
        // fire and water effects apply; every 1200 ticks the technique regen heals.
        if (f_19797_ % 20 == 0) {
            f_19804_.m_135381_(ATTACK_VALUE, (float) m_21051_(Attributes.f_22281_).m_22135_());
            f_19804_.m_135381_(QI, (int) Math.min(maxQi(), currentQi() + getNaturalQiRecoveryPerSecond()));
            var bonus = getAggregatedTechniqueBonus();
            if (bonus.fireResistance || bonus.fireImmune) m_20095_();
            if (bonus.waterBreathing) m_20301_(m_6062_());
            if (f_19797_ % 1200 == 0 && bonus.autoRegenPerMinute > 0)
                m_5634_(bonus.autoRegenPerMinute);
        }
        if (hitAge() > 0) f_19804_.m_135381_(HIT, hitAge() - 1);
        // During the rise, movement is frozen and the countdown goes into ACTION: starting at 48,
        // the first tick leaves 47 and writes -48, and the last writes -1. The return skips the
        // rest of the AI.
        if (summonTicks > 0) {
            summonTicks--;
            f_19804_.m_135381_(ACTION, -summonTicks - 1);
            m_21573_().m_26573_();
            if (f_21342_ instanceof BingyongMotion flight) flight.hold();
            return;
        }

        LivingEntity owner = owner(level);
        // Without an owner, horizontal speed drops to 20% each tick; winged soldiers also zero
        // vertical speed since they have no gravity.
        if (owner == null) {
            m_21573_().m_26573_();
            if (f_21342_ instanceof BingyongMotion flight) flight.hold();
            // Without an owner the soldier slows to a halt and drops its target.
            m_20256_(m_20184_().m_82542_(0.2, winged() ? 0.0 : 1.0, 0.2));
            if (guardAge() > 0) f_19804_.m_135381_(GUARD, 0);
            f_19804_.m_135381_(ACTION, 0);
            m_6710_(null);
            return;
        }
        // Cooldown only runs once the rise is over and an owner exists.
        if (attackCooldown > 0) attackCooldown--;

        LivingEntity target = m_5448_();
        // Targets that died or may not be harmed under the owner rules are dropped.
        if (target != null && (!target.m_6084_()
                || !SummonOwnerRules.canHarm(level, this, target))) {
            m_6710_(null);
            target = null;
        }
        // Negative guard age counts up one per tick; reaching zero refills the ward.
        if (guardAge() < 0) {
            f_19804_.m_135381_(GUARD, guardAge() + 1);
            if (guardAge() == 0) wardHealth = maxWard();
        }
        // Captured before the raise branch so a shield cannot be raised on the same tick recovery
        // ends.
        boolean canGuard = guardAge() >= 0;
        if (target != null) {
            guarding = false;
            // Stationed owned soldiers hold their slot even with a target; guards always close in.
            if (isCaveGuard() || order() != STATION) formation = attackApproach(target);
            facing = yawTo(target.m_20182_());
        }
        // The fallback slot keeps the current position for STATION, otherwise it lies behind the
        // owner along the reversed look direction with the vertical part dropped.
        if (formation == null) formation = order() == STATION ? m_20182_()
                : owner.m_20182_().m_82549_(owner.m_20154_().m_82542_(-2, 0, -2));
        // Squared distance; settled means defending, no target and within about 0.45 blocks.
        double distance = m_20182_().m_82557_(formation);
        boolean settled = guarding && target == null && distance < 0.2D;
        if (settled) {
            if (winged()) {
                flightTicks++;
                f_19804_.m_135381_(FLIGHT, Math.min(73, flightTicks));
            }
            m_21573_().m_26573_();
            if (f_21342_ instanceof BingyongMotion flight) flight.hold();
        } else if (winged()) flyToward(formation);
        else if (distance < 6.25D
                && Math.abs(formation.f_82480_ - m_20186_()) < 0.5D
                && BingyongMotion.corridor(this, new Vec3(formation.f_82479_, m_20186_(), formation.f_82481_))) {
            m_21573_().m_26573_();
            Vec3 toward = formation.m_82546_(m_20182_()).m_82542_(1, 0, 1);
            // Speed is 40% of the remaining distance capped at 0.14, and zero under 0.08 blocks;
            // for example 1 block away gives 0.4, capped to 0.14, and 0.5 away gives 0.2, capped
            // to 0.14.
            Vec3 move = toward.m_82553_() > 0.08D ? toward.m_82541_().m_82490_(Math.min(0.14D, toward.m_82553_() * 0.4D))
                    : Vec3.f_82478_;
            // The nudge only applies if the moved box is collision-free and the sect dome lets
            // this owner's summon occupy it.
            if (level.m_45756_(this, m_20191_().m_82383_(move))
                    && SectProtectionDomeHandler.canOwnedSummonOccupy(
                    level, owner, m_20191_().m_82383_(move))) m_20334_(move.f_82479_, m_20184_().f_82480_, move.f_82481_);
        } else if (distance > 0.12D && SectProtectionDomeHandler.canOwnedSummonOccupy(
                    level, owner, m_20191_().m_82383_(formation.m_82546_(m_20182_())))) {
            if (m_21573_().m_26571_() || f_19797_ % 10 == 0)
                m_21573_().m_26519_(formation.f_82479_, formation.f_82480_, formation.f_82481_, 1.1D);
        } else m_21573_().m_26573_();
        // Turn toward the assigned facing, or toward the direction of travel while moving freely.
        if (winged() || m_21573_().m_26571_()) {
            float wanted = facing;
            if (target == null && distance > 0.4D && m_20184_().m_165925_() > 0.0025D)
                wanted = yawTo(m_20182_().m_82549_(m_20184_()));
            float turned = Mth.m_14148_(m_146908_(), wanted, 10f);
            m_146922_(turned);
            m_5618_(turned);
            m_5616_(turned);
        }

        // Raising needs defend mode, no target, being settled, no recovery in progress, and either
        // mayRaise or a shield already up.
        if (guarding && target == null && distance < 0.2D && canGuard && (mayRaise || guardAge() > 0)) {
            m_21573_().m_26573_();
            if (f_21342_ instanceof BingyongMotion flight) flight.hold();
            m_20334_(0D, winged() ? 0D : m_20184_().f_82480_, 0D);
            if (guardAge() == 0) {
                // Raising costs a twenty-fifth of max qi, at least 1; for example max 1000 costs
                // 40. With too little qi it simply retries next tick.
                int cost = (int) Math.max(1L, maxQi() / 25L);
                if (currentQi() >= cost) {
                    f_19804_.m_135381_(QI, (int) currentQi() - cost);
                    wardHealth = maxWard();
                    f_19804_.m_135381_(GUARD, 1);
                }
            } else f_19804_.m_135381_(GUARD, Math.min(200, guardAge() + 1));
        } else if (guardAge() > 0) f_19804_.m_135381_(GUARD, 0);

        if (target != null) {
            // A thrust starts within 5 blocks with sight, once both the thrust and cooldown are
            // idle.
            if (attackTicks == 0 && attackCooldown == 0 && m_20280_(target) < 25D && m_142582_(target)) {
                attackTicks = 25;
                attackCooldown = 40;
                attackVictim = target.m_20148_();
            }
            if (attackTicks > 0) {
                // Trace: the start tick writes ACTION 1 and leaves 24; the hit lands on the
                // thirteenth tick, when 12 remain, and only within about 3.46 blocks (12 squared)
                // of the same victim with sight.
                f_19804_.m_135381_(ACTION, 26 - attackTicks);
                attackTicks--;
                if (attackTicks == 12 && target.m_20148_().equals(attackVictim)
                        && m_20280_(target) < 12D && m_142582_(target)) thrust(target);
            } else f_19804_.m_135381_(ACTION, 0);
        } else {
            attackTicks = 0;
            f_19804_.m_135381_(ACTION, 0);
        }
    }

    /** Strikes the target with a temporary 20% attack bonus. */
    private void thrust(LivingEntity target) {
        AttributeInstance attack = m_21051_(Attributes.f_22281_);
        // The bonus is added only if absent, and only a bonus added here is removed; the finally
        // removes it even if the attack throws.
        boolean added = attack.m_22111_(THRUST_BONUS) == null;
        if (added) attack.m_22118_(new AttributeModifier(THRUST_BONUS, "Bingyong spear thrust",
                0.20D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        try {
            m_7327_(target);
        } finally {
            if (added) attack.m_22120_(THRUST_BONUS);
        }
    }

    private Vec3 attackApproach(LivingEntity target) {
        // Stand 1.6 blocks from the target on this soldier's side, leading the target's motion by
        // up to one block; a UUID-derived direction is used when standing on top of it.
        Vec3 from = m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        // When standing on the target, the low 8 bits of the UUID hash pick one of 256 fixed
        // directions.
        if (from.m_82556_() < 0.01D) {
            double angle = (m_20148_().hashCode() & 255) * Math.PI / 128D;
            from = new Vec3(Math.sin(angle), 0D, Math.cos(angle));
        }
        // Leads by three times the horizontal velocity, capped at 1 block; for example 0.2 per
        // tick gives 0.6.
        Vec3 lead = target.m_20184_().m_82542_(1, 0, 1).m_82490_(3D);
        if (lead.m_82553_() > 1D) lead = lead.m_82541_();
        // Winged soldiers aim a quarter of the target's height up, at most 0.6; a 1.8-tall target
        // gives 0.45.
        return target.m_20182_().m_82549_(from.m_82541_().m_82490_(1.6D)).m_82549_(lead).m_82520_(0D,
                winged() ? Math.min(0.6D, target.m_20206_() * 0.25D) : 0D, 0D);
    }

    private void flyToward(Vec3 goal) {
        m_20242_(true);
        flightTicks++;
        f_19804_.m_135381_(FLIGHT, Math.min(73, flightTicks));
        // Fly straight toward a waypoint at most 24 blocks away when the corridor is clear; the
        // corridor check is cached for a few ticks unless the waypoint moves.
        Vec3 delta = goal.m_82546_(m_20182_());
        // For example a goal 40 blocks away becomes a waypoint 24 blocks along the same line.
        Vec3 nearby = delta.m_82553_() > 24.0D ? m_20182_().m_82549_(delta.m_82541_().m_82490_(24.0D)) : goal;
        long now = m_9236_().m_46467_();
        // The corridor is rechecked every 5 ticks, or sooner when the waypoint moves more than 1
        // block.
        if (now >= nextCorridorCheck || checkedFlightGoal == null || checkedFlightGoal.m_82557_(nearby) > 1.0D) {
            nextCorridorCheck = now + 5L;
            checkedFlightGoal = nearby;
            clearFlightCorridor = BingyongMotion.corridor(this, nearby);
        }
        // A clear corridor cancels any path, steers the controller straight at the waypoint and
        // forgets the last path goal.
        if (clearFlightCorridor) {
            m_21573_().m_26573_();
            f_21342_.m_6849_(nearby.f_82479_, nearby.f_82480_, nearby.f_82481_, 1.0D);
            lastFlightGoal = null;
            return;
        }
        // Repath only at bounded intervals when the corridor is blocked or the waypoint has
        // moved materially.
        if (now >= nextFlightSearch && (m_21573_().m_26571_() || lastFlightGoal == null
                || lastFlightGoal.m_82557_(nearby) > 9.0D)) {
            nextFlightSearch = now + 20L;
            lastFlightGoal = nearby;
            m_21573_().m_26519_(nearby.f_82479_, nearby.f_82480_, nearby.f_82481_, 1.0D);
        }
        // Holds position in the air once no path is active.
        if (m_21573_().m_26571_() && f_21342_ instanceof BingyongMotion flight) flight.hold();
    }

    public float yawTo(Vec3 point) {
        Vec3 d = point.m_82546_(m_20182_());
        // Converts to yaw where 0 faces +Z: a point due +Z gives atan2(1, 0) = 90, minus 90 = 0,
        // and due +X gives -90.
        return (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90D);
    }

    @Override protected void m_6153_() {
        // The death animation lasts 52 ticks; the server then broadcasts entity event 60 and
        // removes the soldier.
        f_20919_++;
        if (f_20919_ >= 52 && !m_9236_().f_46443_) {
            m_9236_().m_7605_(this, (byte) 60);
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Never despawns by distance.
     */
    @Override public boolean m_6785_(double distance) { return false; }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Leaves the squad on every kind of removal before the usual removal runs.
        BingyongSquad.unregister(this);
        super.m_142687_(reason);
    }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Winged soldiers take no fall damage; others scale the multiplier by one minus the
        // technique reduction, clamped at 1, so 0.25 leaves 75%.
        return !winged() && super.m_142535_(distance,
                (float) (multiplier * (1D - Math.min(1D, getAggregatedTechniqueBonus().fallDamageReduce))), source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The effective max qi is saved so load can restore qi as a fraction of the max it had
        // when saved.
        super.m_7380_(tag);
        if (ownerUuid() != null) tag.m_128362_("Commander", ownerUuid());
        tag.m_128405_("SoldierRealm", getRealm().ordinal());
        tag.m_128385_("SoldierStats", stats);
        tag.m_128359_("SoldierTechniques", f_19804_.m_135370_(TECHNIQUES));
        tag.m_128405_("SoldierQi", (int) currentQi());
        tag.m_128356_("SoldierEffectiveMaxQi", maxQi());
        tag.m_128405_("Order", order());
        if (commandedTarget != null) tag.m_128362_("CommandTarget", commandedTarget);
        tag.m_128350_("AnchorYaw", anchorYaw);
        tag.m_128347_("AnchorX", anchor.f_82479_);
        tag.m_128347_("AnchorY", anchor.f_82480_);
        tag.m_128347_("AnchorZ", anchor.f_82481_);
        tag.m_128405_("Guard", guardAge());
        tag.m_128350_("WardHealth", wardHealth);
        tag.m_128405_("SummonTicks", summonTicks);
        tag.m_128379_("RuinGuard", ruinGuard);
        tag.m_128379_("CaveGuard", caveGuard);
        tag.m_128405_("QiLayer", qiLayer());
        tag.m_128405_("Tribulations", getLooseImmortalTribulations());
        tag.m_128405_("SoldierSubStage", getSubStage().ordinal());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Taken after the base load restores health but before applyStats changes max health, so
        // health keeps its fraction.
        float savedHealthRatio = m_21223_() / m_21233_();
        f_19804_.m_135381_(OWNER, tag.m_128403_("Commander") ? Optional.of(tag.m_128342_("Commander")) : Optional.empty());
        // Realm, sub-stage and tribulations are clamped so the later values() lookups stay in
        // range; realm is at least 1.
        f_19804_.m_135381_(REALM, Mth.m_14045_(tag.m_128451_("SoldierRealm"), 1, Realm.LOOSE_IMMORTAL.ordinal()));
        f_19804_.m_135381_(QI_LAYER, Math.max(1, tag.m_128451_("QiLayer")));
        f_19804_.m_135381_(TRIBULATIONS, Mth.m_14045_(tag.m_128451_("Tribulations"), 0, 81));
        f_19804_.m_135381_(SUB_STAGE, Mth.m_14045_(tag.m_128451_("SoldierSubStage"), 0, 3));
        stats = BeastZhenyuanRules.normalize(tag.m_128465_("SoldierStats"));
        f_19804_.m_135381_(TECHNIQUES, tag.m_128461_("SoldierTechniques"));
        // Without a saved max, the max is rebuilt from realm, sub-stage and stats.
        long savedMaxQi = tag.m_128441_("SoldierEffectiveMaxQi") ? tag.m_128454_("SoldierEffectiveMaxQi")
                : Math.round(BeastZhenyuanRules.maxQiFor(getRealm(), getSubStage(), stats)
                * getAggregatedTechniqueBonus().maxQiMult);
        applyStats();
        m_21153_(Mth.m_14036_(m_21233_() * savedHealthRatio, 0f, m_21233_()));
        // For example 50 qi of a saved max of 200 restores to 150 when the new max is 300; a zero
        // saved max gives 0.
        double qiRatio = savedMaxQi > 0L ? Mth.m_14008_(tag.m_128451_("SoldierQi") / (double) savedMaxQi, 0D, 1D) : 0D;
        f_19804_.m_135381_(QI, (int) Math.min(maxQi(), Math.round(maxQi() * qiRatio)));
        f_19804_.m_135381_(ORDER, Mth.m_14045_(tag.m_128451_("Order"), AUTO, STATION));
        commandedTarget = tag.m_128403_("CommandTarget") ? tag.m_128342_("CommandTarget") : null;
        anchorYaw = tag.m_128457_("AnchorYaw");
        anchor = new Vec3(tag.m_128459_("AnchorX"), tag.m_128459_("AnchorY"), tag.m_128459_("AnchorZ"));
        // Only non-positive guard ages survive load, so a raised shield comes back lowered while
        // recovery continues.
        f_19804_.m_135381_(GUARD, Math.min(0, tag.m_128451_("Guard")));
        wardHealth = Mth.m_14036_(tag.m_128457_("WardHealth"), 0f, maxWard());
        // An unfinished rise resumes for its remaining ticks.
        summonTicks = Mth.m_14045_(tag.m_128451_("SummonTicks"), 0, 48);
        caveGuard = tag.m_128471_("CaveGuard");
        ruinGuard = tag.m_128471_("RuinGuard");
        // Ruin guards are forced back to stationed, ownerless and anchored at home.
        if (ruinGuard) {
            f_19804_.m_135381_(OWNER, Optional.empty());
            f_19804_.m_135381_(ORDER, STATION);
            commandedTarget = null;
            formation = anchor;
        }
    }

    @Override public LivingEntity asEntity() { return this; }
    /**
     * Both read synced ordinals, which load clamps into range.
     */
    @Override public Realm getRealm() { return Realm.values()[f_19804_.m_135370_(REALM)]; }
    @Override public SubStage getSubStage() { return SubStage.values()[f_19804_.m_135370_(SUB_STAGE)]; }
    @Override public Race race() { return Race.DEMON; }
    @Override public boolean humanForm() { return false; }
    @Override public boolean isGenderMale() { return true; }
    @Override public long currentQi() { return f_19804_.m_135370_(QI); }
    /**
     * The synced max passes through InfernoWorld.capacity before use.
     */
    @Override public long maxQi() { return InfernoWorld.capacity(this, f_19804_.m_135370_(MAX_QI)); }
    /**
     * Writes the given value truncated to int, without clamping to maxQi.
     */
    public void setWorldDifficultyQi(long current) { f_19804_.m_135381_(QI, (int) current); }
    @Override public float effectiveMaxHealth() { return m_21233_(); }
    @Override public int getBodyDefense() {
        return BodyDefenseHelper.npcBodyDefense(getRealm(), getAggregatedTechniqueBonus().defense);
    }
}
