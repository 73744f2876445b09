/*
 * A hostile beast mob whose server-side CultivationData is the single source of realm, qi and
 * progress values. refresh() packs those values into the synced STATE tag, and every getter reads
 * STATE on the client and the live data on the server. The server tick runs a small attack state
 * machine. attackAge counts frames, MowuCombat strikes once partway through, and then a 20-tick
 * cooldown follows. TRACK and START tell the client which animation to play and when it began.
 * Death runs on its own timer and ends only once MowuArts.finishDeath agrees.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuCombat;
import com.teldavo.cultivation.cultivation.beast.MowuOrders;
import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.beast.MowuRitualFx;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;
import com.teldavo.cultivation.cultivation.beast.MowuTargets;
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.realmgate.MojieIncursion;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MowuEntity extends Animal implements BeastCombatant, BeastAnimationSource, Enemy {
    /**
     * Snapshot written only by refresh(). Before the first refresh it is an empty tag, so client
     * getters read 0 for every key.
     */
    private static final EntityDataAccessor<CompoundTag> STATE = SynchedEntityData.m_135353_(MowuEntity.class,
            EntityDataSerializers.f_135042_);
    /**
     * Animation track id. 0 means idle, 3 and up are attack animations chosen in the tick, and 99
     * is the death animation.
     */
    private static final EntityDataAccessor<Integer> TRACK = SynchedEntityData.m_135353_(MowuEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Game time at which the current track started. During time stasis it is advanced one per
     * tick, so the elapsed animation time stays frozen while game time moves on.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(MowuEntity.class,
            EntityDataSerializers.f_244073_);

    private final CultivationData cultivation = new CultivationData(false);
    /**
     * Centre of the target's box, captured when an attack starts and handed to MowuCombat.tick on
     * every frame of that attack.
     */
    private Vec3 attackAim = Vec3.f_82478_;
    /**
     * Ticks left before a new attack may start. The tick loop counts it down before the busy
     * check, so it also drains while an art runs.
     */
    private int cooldown;
    /**
     * 0 means no attack in progress. Otherwise it is the current frame of the attack, starting at
     * 1.
     */
    private int attackAge;
    private int attackLength;
    /**
     * Ticks during which the priority-1 goal keeps movement claimed, extended by reserveMovement.
     */
    private int movementLease;
    /**
     * Guards against striking twice, so that each attack calls MowuCombat.strike at most once.
     */
    private boolean hit;

    public MowuEntity(EntityType<? extends MowuEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        // Default realm until initialize() or loaded save data replaces it.
        MowuRules.assign(cultivation, Realm.MORTAL, SubStage.EARLY, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 24D).m_22268_(Attributes.f_22281_, 4D)
                .m_22268_(Attributes.f_22279_, .28D).m_22268_(Attributes.f_22277_, 48D)
                .m_22268_(Attributes.f_22278_, .20D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // These defaults are what the client sees before the first refresh. For example,
        // TowerVariant274 reads as 0, which decodes to -1, so beastLineage falls back to the realm
        // lineage.
        f_19804_.m_135372_(STATE, new CompoundTag());
        f_19804_.m_135372_(TRACK, 0);
        f_19804_.m_135372_(START, 0L);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new ResidentGroundPathNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Holds movement and look control while attacking, casting, under orders or chasing a threat.
        f_21345_.m_25352_(1, new Goal() {
            {
                // Claiming MOVE and LOOK keeps the stroll (7) and look-around (8) goals from
                // running. This goal has no tick of its own, and movement is driven from the
                // entity tick instead.
                m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                // The goal stays active for as long as any of these holds, because m_8045_
                // re-evaluates the same test.
                return movementLease > 0 || attackAge > 0 || MowuArts.busy(MowuEntity.this)
                        || MowuOrders.ordered(MowuEntity.this)
                        || isValidThreat(m_5448_());
            }

            @Override
            public boolean m_8045_() {
                return m_8036_();
            }
        });
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, .70D));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    public void reserveMovement(int ticks) {
        // Keeps the longer lease rather than adding to it. A lease of 5 followed by
        // reserveMovement(3) stays at 5.
        movementLease = Math.max(movementLease, ticks);
    }

    @Override
    public boolean humanForm() {
        return false;
    }

    public CultivationData data() {
        // Binds the world cultivation to this entity on every access, before handing out the
        // shared data object.
        cultivation.worldCultivation().bind(this);
        return cultivation;
    }

    public long fusionQiLayer() {
        return m_9236_().f_46443_ ? this.f_19804_.m_135370_(STATE).m_128454_("QiLayer")
                : cultivation.getQiLayer();
    }

    @Override
    public long combatQiLayer() {
        return fusionQiLayer();
    }

    public int stage() {
        // Can fall below 0, which is why callers that index MowuSpecies tables clamp it with
        // Math.max(0, ...).
        return MowuRules.stage(beastLineage());
    }

    public void initialize(Realm realm, SubStage substage, int loose) {
        MowuRules.assign(cultivation, realm, substage, loose);
        // Passing true refills health after the realm change.
        refresh(true);
    }

    public void refresh(boolean restore) {
        // Server only, because the client has no authoritative data to pack.
        if (m_9236_().f_46443_) {
            return;
        }
        if (SealedBeastFactory.marked(this)) {
            cultivation.setBloodline(beastLineage());
        }
        cultivation.setHumanForm(false);
        cultivation.setSpellEnabled(Spell.DEMON_TRANSFORMATION, false);
        getPersistentData().m_128473_("teldavo_cultivation:beast_human_form");
        if (!MowuPlayerArts.flyingType(beastLineage())) {
            m_20242_(false);
        }
        YulingArts.prepareNativePool(this, cultivation);
        BeastCapability.get(this).ifPresent(data -> data.setRealm(cultivation.getRealm()));
        CompoundTag state = new CompoundTag();
        // The variant is stored plus one, so a missing key reads 0 on the client and decodes to
        // -1. For example, variant 0 is stored as 1 and decoded back to 0.
        CompoundTag tower = getPersistentData().m_128469_("SealedTower274");
        if (tower.m_128441_("Variant")) {
            state.m_128405_("TowerVariant274", tower.m_128451_("Variant") + 1);
        }
        state.m_128405_("Realm", cultivation.getRealm().ordinal());
        state.m_128405_("Sub", cultivation.getSubStage().ordinal());
        state.m_128356_("QiLayer", cultivation.getQiLayer());
        state.m_128405_("Loose", cultivation.getLooseImmortalTribulations());
        state.m_128356_("Progress", cultivation.getCultivationProgress());
        state.m_128356_("MaxProgress", cultivation.getMaxCultivation());
        state.m_128356_("Qi", cultivation.getCurrentQi());
        state.m_128356_("MaxQi", cultivation.getMaxQi());
        state.m_128405_("Con", cultivation.getAttrConstitution());
        state.m_128405_("Phy", cultivation.getAttrPhysique());
        // Replacing STATE is what makes the client-side getters and the resize below see the new
        // values.
        f_19804_.m_135381_(STATE, state);
        BeastZhenyuanEffects.apply(this, getEffectiveZhenyuanAttrs());
        if (restore) {
            // Health is set to its maximum only when the caller asks for a restore, as
            // initialize() does.
            m_21153_(m_21233_());
        }
        // Size depends on stage, and stage depends on the lineage and realm set above, so the size
        // is recomputed last.
        m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // On the client the stage only changes when a new STATE arrives, so the dimensions are
        // recomputed at that point.
        if (accessor == STATE) {
            m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // A negative stage uses index 0 of the species size tables.
        int index = Math.max(0, stage());
        return EntityDimensions.m_20395_(MowuSpecies.WIDTH[index], MowuSpecies.HEIGHT[index]);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Eye height is 70% of the box height; a height of 2.0 gives 1.4.
        return dimensions.f_20378_ * .70F;
    }

    @Override
    public AABB m_6921_() {
        // The culling box is widened by 60% of the species length, so long bodies still render
        // when the collision box is off screen.
        return m_20191_().m_82400_(MowuSpecies.LENGTH[Math.max(0, stage())] * .60D);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // AI runs only on the server, for a living entity, and only when m_21525_ is false.
        if (m_9236_().f_46443_ || !m_6084_() || m_21525_()) {
            return;
        }
        if (TimeStasisHandler.isEntityStopped(this)) {
            f_19804_.m_135381_(START, f_19804_.m_135370_(START) + 1L);
            return;
        }
        if (movementLease > 0) {
            movementLease--;
        }
        if (f_19797_ == 1) {
            // The first tick fills STATE right after spawning, so clients get real values without
            // waiting for the 20-tick cycle.
            refresh(false);
        }
        if (f_19797_ % 20 == 0) {
            // Regenerates 1% of max qi every second, at least 1. A max of 250 gives 2, and a max
            // of 50 gives 1.
            restoreQi(Math.max(1, getMaxQi() / 100));
            refresh(false);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (MowuArts.busy(this)) {
            // While an art is busy, navigation stops and no attack, order or targeting logic runs
            // this tick.
            m_21573_().m_26573_();
            return;
        }
        if (attackAge > 0) {
            m_21573_().m_26573_();
            attackAge++;
            // With attackLength 30 the strike lands at frame 13, the first frame at or past 12.6,
            // and the attack ends at frame 30.
            MowuCombat.tick(this, attackAge, animationTrackNetworkId(), attackAim);
            // The blow lands 42% of the way through the attack animation.
            if (!hit && attackAge >= attackLength * .42) {
                hit = true;
                MowuCombat.strike(this);
            }
            if (attackAge >= attackLength) {
                attackAge = 0;
                setTrack(0);
                // After the track resets to idle, at least 20 ticks pass before the next attack
                // can begin.
                cooldown = 20;
            }
            return;
        }
        // Companion-owned beasts skip their own orders, arts, gate handling and targeting
        // entirely.
        if (CompanionOrders.owns(this)) {
            return;
        }
        boolean ordered = MowuOrders.ordered(this);
        // Orders tick every 10 ticks. Arts are considered every 20 ticks, and only when no order
        // is active.
        if (ordered && f_19797_ % 10 == 0) {
            MowuOrders.tick(this);
        }
        if (!ordered && f_19797_ % 20 == 0) {
            MowuArts.think(this);
        }
        MojieIncursion.leaveGate(this);
        LivingEntity target = m_5448_();
        // An invalid target is dropped and its path cancelled. Having no target at all just
        // returns.
        if (target == null || !isValidThreat(target)) {
            if (target != null) {
                m_6710_(null);
                m_21573_().m_26573_();
            }
            return;
        }
        m_21563_().m_24960_(target, 25F, 25F);
        // The attack trigger range is never below 2 blocks, even if MowuCombat.range is smaller.
        double range = Math.max(2D, MowuCombat.range(Math.max(0, stage())));
        if (m_20191_().m_82400_(range).m_82381_(target.m_20191_()) && MowuArts.visible(this, target)
                && cooldown == 0) {
            attackAge = 1;
            hit = false;
            attackAim = target.m_20191_().m_82399_();
            // Picks a random melee track from 3 upward. With two listed attacks, for example, it
            // picks 3 or 4.
            int animation = 3 + f_19796_.m_188503_(MowuSpecies.ATTACKS[Math.max(0, stage())].length);
            // A target inside the trigger range but outside melee reach gets the ranged track, if
            // the stage has one (meaning rangedTrack is not negative).
            if (!m_20191_().m_82400_(MowuSpecies.REACH[Math.max(0, stage())]).m_82381_(target.m_20191_())
                    && MowuCombat.rangedTrack(stage()) >= 0) {
                animation = MowuCombat.rangedTrack(stage());
            }
            setTrack(animation);
            // Duration is looked up for the chosen track, so melee and ranged attacks can differ
            // in length.
            attackLength = MowuSpecies.duration(stage(), animation);
        } else if (f_19797_ % 10 == 0
                && ChunkResidency.isHaloResident((ServerLevel) m_9236_(), target.m_20183_(), 2)) {
            m_21573_().m_5624_(target, 1.1D);
        }
    }

    public void setTrack(int id) {
        // Only the server writes tracks. Clients learn the change through TRACK and START.
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(TRACK, id);
            f_19804_.m_135381_(START, m_9236_().m_46467_());
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // A fatal hit cancels any attack in progress and switches to the death track.
        if (m_21223_() <= 0F) {
            attackAge = 0;
            setTrack(99);
        }
    }

    @Override
    protected void m_6153_() {
        f_20919_++;
        // Every 4 death ticks, the split ritual effect is drawn if either commit flag is set in
        // the persistent data.
        if (m_9236_() instanceof ServerLevel server && f_20919_ % 4 == 0
                && (getPersistentData().m_128471_("MowuDeathCommitted196")
                || getPersistentData().m_128471_("MowuSplitCommitted171"))) {
            MowuRitualFx.draw(server, MowuRitualFx.Kind.SPLIT, m_20182_(), m_20182_(), m_20206_(), f_20919_);
        }
        // Stage-0 beasts burst once at 40 death ticks. The persistent flag keeps the burst from
        // repeating after a reload, since the death time is saved.
        if (!m_9236_().f_46443_ && stage() == 0 && f_20919_ >= 40
                && !getPersistentData().m_128471_("MowuBurst171")) {
            getPersistentData().m_128379_("MowuBurst171", true);
            MowuCombat.deathBurst(this);
        }
        // Stage 0 is removed at 70 ticks. Other stages wait for the length of their track-99
        // animation.
        if (f_20919_ >= (stage() == 0 ? 70 : MowuSpecies.duration(Math.max(0, stage()), 99))
                && !m_9236_().f_46443_) {
            // When finishDeath declines, removal is postponed, and the check repeats on every
            // following death tick.
            if (!MowuArts.finishDeath(this)) {
                return;
            }
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean isValidThreat(LivingEntity target) {
        // Rejects self, dead entities, ignored targets, anything MowuRules applies to, players for
        // whom m_7500_ or m_5833_ is true, and targets protected by the current orders.
        return target != null && target != this && target.m_6084_()
                && !MowuTargets.ignored(target)
                && !MowuRules.applies(target)
                && !(target instanceof Player player && (player.m_7500_() || player.m_5833_()))
                && !MowuOrders.isProtected(this, target);
    }

    @Override
    public void notifyShieldedHit(Entity attacker) {
        // A blocked hit still makes a valid attacker the remembered attacker and the current
        // target.
        if (attacker instanceof LivingEntity living && isValidThreat(living)) {
            m_6703_(living);
            m_6710_(living);
        }
    }

    @Override
    public boolean isRealmLocked() {
        return true;
    }

    @Override
    public boolean supportsTrade() {
        return SealedBeastFactory.marked(this);
    }

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public Realm getRealm() {
        // A null data object yields MORTAL. On the client the synced index is clamped into the
        // enum range, so a bad value maps to the nearest end.
        return cultivation == null ? Realm.MORTAL
                : m_9236_().f_46443_ ? Realm.values()[Math.max(0,
                        Math.min(Realm.values().length - 1, f_19804_.m_135370_(STATE).m_128451_("Realm")))]
                : cultivation.getRealm();
    }

    @Override
    public SubStage getSubStage() {
        // The client index is clamped to 0 through 3.
        return m_9236_().f_46443_
                ? SubStage.values()[Math.max(0, Math.min(3, f_19804_.m_135370_(STATE).m_128451_("Sub")))]
                : cultivation.getSubStage();
    }

    @Override
    public BeastLineage beastLineage() {
        // The variant comes from STATE on the client. On the server it comes from the sealed-tower
        // compound tag (type 10), or is -1 when that tag is absent.
        int variant = m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128451_("TowerVariant274") - 1
                : getPersistentData().m_128425_("SealedTower274", 10)
                        ? getPersistentData().m_128469_("SealedTower274").m_128451_("Variant")
                        : -1;
        // Variants 0 to 9 map onto consecutive lineage constants starting at MOWU_NIE_NANG_RUSHOU.
        // Anything else uses the realm's default lineage.
        return variant >= 0 && variant < 10
                ? BeastLineage.values()[BeastLineage.MOWU_NIE_NANG_RUSHOU.ordinal() + variant]
                : MowuRules.lineage(getRealm());
    }

    @Override
    public int getLooseImmortalTribulations() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128451_("Loose")
                : cultivation.getLooseImmortalTribulations();
    }

    @Override
    public int getCurrentQi() {
        // Long values are capped at Integer.MAX_VALUE before the cast, so large pools do not wrap
        // negative.
        return (int) Math.min(Integer.MAX_VALUE,
                m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("Qi")
                        : cultivation.getCurrentQi());
    }

    @Override
    public int getMaxQi() {
        return (int) Math.min(Integer.MAX_VALUE,
                m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("MaxQi")
                        : cultivation.getMaxQi());
    }

    @Override
    public long currentQi() {
        return getCurrentQi();
    }

    @Override
    public long maxQi() {
        return getMaxQi();
    }

    @Override
    public long currentCultivation() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("Progress")
                : cultivation.getCultivationProgress();
    }

    @Override
    public long maxCultivation() {
        return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("MaxProgress")
                : cultivation.getMaxCultivation();
    }

    @Override
    public boolean tryConsumeQi(int amount) {
        // All or nothing: nothing is drained unless the whole amount is available.
        if (getCurrentQi() < amount) {
            return false;
        }
        drainQi(amount);
        return true;
    }

    @Override
    public int drainQi(int amount) {
        // Negative requests pay 0, and requests beyond the pool pay what is there. With 30 qi, a
        // request for 50 pays 30.
        int paid = Math.min(Math.max(0, amount), getCurrentQi());
        cultivation.setCurrentQi(cultivation.getCurrentQi() - paid);
        return paid;
    }

    @Override
    public int restoreQi(int amount) {
        int before = getCurrentQi();
        cultivation.setCurrentQi(cultivation.getCurrentQi() + Math.max(0, amount));
        // The gain is measured from the getter before and after, so any cap applied when setting
        // qi shows in the return value.
        return getCurrentQi() - before;
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        // The basic attack is always known, alongside learned arts and the lineage's innate arts.
        return spell == Spell.BEAST_BASIC_ATTACK || BeastLearnedArts.knows(this, spell)
                || MowuRules.arts(beastLineage()).contains(spell);
    }

    @Override
    public List<String> getSpellIds() {
        // Innate lineage arts are combined with the basic attack and then merged with learned
        // arts.
        return BeastLearnedArts.union(this,
                BeastBasicAttack.withInnate(MowuRules.arts(beastLineage()).stream().map(Spell::id).toList()));
    }

    @Override
    public int getBodyDefense() {
        return BodyDefenseHelper.npcBodyDefense(getRealm(), 0);
    }

    @Override
    public int beastAttackBonus() {
        return 0;
    }

    @Override
    public int[] getZhenyuanAttrs() {
        // Con and Phy come from STATE on both sides, so they reflect the last refresh. With base
        // 10 and Con 3, the first entry is 13.
        int base = CultivationData.computeAutomaticZhenyuanAttrPerStat(getRealm(), getSubStage());
        return new int[] { base + f_19804_.m_135370_(STATE).m_128451_("Con"),
                base + f_19804_.m_135370_(STATE).m_128451_("Phy"), base, base, base };
    }

    @Override
    public boolean isCastingPostureBlocked() {
        // Blocks casting during an attack, a busy art or a restraint.
        return attackAge > 0 || MowuArts.busy(this) || BeastSpellCaster.isRestrained(this);
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public boolean isGenderMale() {
        return true;
    }

    @Override
    public float effectiveMaxHealth() {
        return m_21233_();
    }

    @Override
    public Component m_7755_() {
        // The displayed name always follows the current lineage.
        return beastLineage().bloodlineName();
    }
    @Override
    public AnimationState animationStateForNetworkId(int id) {
        return null;
    }

    @Override
    public int animationTrackNetworkId() {
        return f_19804_.m_135370_(TRACK);
    }

    @Override
    public int animationSequence() {
        // Returns the start time cast to an int, so the value changes with every setTrack call.
        return (int) f_19804_.m_135370_(START).longValue();
    }

    @Override
    public long animationStartGameTime() {
        return f_19804_.m_135370_(START);
    }

    @Override
    public Entity animationOwner() {
        return this;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The death time is saved so that a reload mid-death resumes the same timer.
        tag.m_128365_("Mowu171", cultivation.serializeNBT());
        tag.m_128405_("MowuDeathTime", f_20919_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Data is restored only when the tag holds a compound; otherwise the constructor defaults
        // stay.
        if (tag.m_128425_("Mowu171", 10)) {
            cultivation.deserializeNBT(tag.m_128469_("Mowu171"));
        }
        f_20919_ = tag.m_128451_("MowuDeathTime");
        // Rebuilds STATE from the loaded data so clients receive it without waiting for a tick.
        refresh(false);
        if (m_21223_() <= 0F) {
            // A beast loaded while dead resumes the death animation.
            setTrack(99);
        }
    }
}
