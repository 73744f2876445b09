/*
 * Runs a permanently undead cultivating mob whose cultivation record lives on the server in a
 * CultivationData and reaches clients as a compound tag in synced entity data. refresh builds that
 * tag, prunes learned spells and reapplies attributes; it runs on the first normal server tick,
 * then every 20 ticks unless the tick exits early, and also after loading and after initialize.
 * Most getters read the synced tag on the client and the live record on the server, so client
 * values can trail by up to one refresh. Animation uses a synced track id plus the game time it
 * started, and the tick puts timed tracks back to idle once their species duration has passed.
 * Owned corpses also progress through a maid cultivation panel, which is created lazily and saved
 * without its cultivation entry.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.JiangshiArts;
import com.teldavo.cultivation.cultivation.beast.JiangshiBrain;
import com.teldavo.cultivation.cultivation.beast.JiangshiCultivation;
import com.teldavo.cultivation.cultivation.beast.JiangshiFacing;
import com.teldavo.cultivation.cultivation.beast.JiangshiManualRecall;
import com.teldavo.cultivation.cultivation.beast.JiangshiOrders;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiSpecies;
import com.teldavo.cultivation.cultivation.beast.JiangshiStorage;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.MobType;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;

public final class JiangshiEntity extends Animal implements BeastCombatant, BeastAnimationSource, Enemy {
    /**
     * STATE holds the snapshot written by refresh, TRACK the current animation track id, and START
     * the game time at which that track began.
     */
    private static final EntityDataAccessor<CompoundTag> STATE = SynchedEntityData.m_135353_(JiangshiEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> TRACK = SynchedEntityData.m_135353_(JiangshiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(JiangshiEntity.class, EntityDataSerializers.f_244073_);

    private final CultivationData cultivation = new CultivationData(false);
    private Vec3 attackAim = Vec3.f_82478_;
    /**
     * movementLease counts down by one each server tick; while it is positive, the priority-1
     * blocking goal keeps holding the movement flags.
     */
    private int cooldown, attackAge, attackLength, movementLease;
    private boolean hit;
    /**
     * Created lazily by cultivationPanel, or replaced with the saved copy on load.
     */
    private MaidCultivationState panel;
    /**
     * Thirty-six slots, saved and loaded under JiangshiBag344.
     */
    private final ItemStackHandler cultivationBag = new ItemStackHandler(36);

    public JiangshiEntity(EntityType<? extends JiangshiEntity> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        // Gives the record a valid mortal, early, zero-tribulation state before any save data is
        // read.
        JiangshiRules.assign(cultivation, Realm.MORTAL, SubStage.EARLY, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed set here is overwritten on every refresh from the per-stage table.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 24).m_22268_(Attributes.f_22281_, 4)
                .m_22268_(Attributes.f_22279_, .28).m_22268_(Attributes.f_22277_, 48).m_22268_(Attributes.f_22278_, 0.2);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Until the first refresh syncs, client getters read 0 for every key in this empty tag, so
        // they report the first realm and sub-stage.
        f_19804_.m_135372_(STATE, new CompoundTag());
        f_19804_.m_135372_(TRACK, 0);
        f_19804_.m_135372_(START, 0L);
    }

    protected PathNavigation m_6037_(Level level) { return new ResidentGroundPathNavigation(this, level); }

    protected void m_8099_() {
        // Priority 0 goal active while the persistent JiangshiSealed173 flag is set: each tick it
        // stops navigation, clears the target and zeroes horizontal motion but keeps vertical
        // motion, so a sealed corpse can still fall but cannot walk; it claims MOVE, LOOK and JUMP
        // so lower goals cannot run.
        f_21345_.m_25352_(0, new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); }
            @Override public boolean m_8036_() { return getPersistentData().m_128471_("JiangshiSealed173"); }
            @Override public void m_8037_() {
                JiangshiEntity.this.m_21573_().m_26573_();
                JiangshiEntity.this.m_6710_(null);
                JiangshiEntity.this.m_20334_(0, JiangshiEntity.this.m_20184_().f_82480_, 0);
            }
        });
        f_21345_.m_25352_(1, new FloatGoal(this));
        // This goal has no tick body of its own; by claiming MOVE and LOOK it keeps the stroll and
        // look-around goals idle while a lease, attack, busy art, order or valid target exists,
        // leaving movement to the brain.
        f_21345_.m_25352_(1, new Goal() {
            { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
            @Override public boolean m_8036_() {
                return movementLease > 0 || attackAge > 0 || JiangshiArts.busy(JiangshiEntity.this)
                        || JiangshiOrders.controlled(JiangshiEntity.this) || isValidThreat(m_5448_());
            }
            @Override public boolean m_8045_() { return m_8036_(); }
        });
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /**
     * Keeps the longer lease, so a shorter request never cuts one short: a lease of 10 with a
     * request of 4 stays at 10.
     */
    public void reserveMovement(int ticks) { movementLease = Math.max(movementLease, ticks); }

    // Permanent corpse: never takes a human form.
    @Override public boolean humanForm() { return false; }

    public ItemStackHandler cultivationInventory() { return cultivationBag; }

    /**
     * The owner is pushed into the panel on every call, so ownership changes reach it without
     * rebuilding it.
     */
    public MaidCultivationState cultivationPanel() {
        if (panel == null) panel = new MaidCultivationState(data(), true);
        panel.owner(JiangshiOrders.owner(this));
        return panel;
    }

    public CultivationData data() {
        // Binds the world cultivation to this entity on each access, before the record is handed
        // out.
        cultivation.worldCultivation().bind(this);
        return cultivation;
    }

    /**
     * On the client the stage comes from the synced Stage key via beastLineage.
     */
    public int stage() { return cultivation == null ? 0 : JiangshiRules.stage(beastLineage()); }
    /**
     * Refreshing with heal set fills health to the new maximum after the stage change.
     */
    public void initialize(Realm realm, SubStage sub, int loose) { JiangshiRules.assign(cultivation, realm, sub, loose); refresh(true); }

    public void refresh(boolean heal) {
        // State is written only on the server; clients get it through STATE.
        if (m_9236_().f_46443_) return;
        cultivation.setEquipmentZhenyuanBonus(EquipmentSetService.zhenyuanBonus(this));
        JiangshiRules.reconcile(cultivation);
        // Anything learned outside the basic attack and the Jiangshi arts list is removed on every
        // refresh.
        cultivation.getLearnedSpells().removeIf(id -> !id.equals(Spell.BEAST_BASIC_ATTACK.id())
                && JiangshiArts.ARTS.stream().noneMatch(art -> art.id().equals(id)));
        cultivation.setHumanForm(false); // permanent corpse; never use beast-transformation state
        cultivation.setSpellEnabled(Spell.DEMON_TRANSFORMATION, false);
        // Clears the beast human-form key, so code reading it never treats the corpse as
        // transformed.
        getPersistentData().m_128473_("teldavo_cultivation:beast_human_form");
        // Gravity is restored only for non-flying lineages; flying lineages keep whatever gravity
        // setting they already have.
        if (!JiangshiRules.flying(beastLineage())) m_20242_(false);
        YulingArts.prepareNativePool(this, cultivation);
        BeastCapability.get(this).ifPresent(d -> d.setRealm(cultivation.getRealm()));
        CompoundTag tag = new CompoundTag();
        // The owner UUID goes into the snapshot so the client handler can mirror it into
        // persistent data.
        UUID owner = JiangshiOrders.owner(this); if (owner != null) tag.m_128362_("JiangshiOwner173", owner);
        tag.m_128405_("Stage", JiangshiRules.stage(cultivation));
        tag.m_128405_("Realm", cultivation.getRealm().ordinal()); tag.m_128405_("Sub", cultivation.getSubStage().ordinal());
        tag.m_128405_("Loose", cultivation.getLooseImmortalTribulations());
        tag.m_128356_("Progress", cultivation.getCultivationProgress()); tag.m_128356_("Qi", cultivation.getCurrentQi());
        tag.m_128356_("MaxQi", cultivation.getMaxQi());
        tag.m_128356_("MaxCultivation", cultivation.getMaxCultivation());
        tag.m_128385_("Attrs", new int[]{cultivation.getEffectiveAttrConstitution(), cultivation.getEffectiveAttrPhysique(),
            cultivation.getEffectiveAttrAgility(), cultivation.getEffectiveAttrSpellPower(), cultivation.getEffectiveAttrQiSea()});
        tag.m_128356_("QiLayer", cultivation.getQiLayer());
        // Setting STATE fires the sync handler on clients with the new snapshot.
        f_19804_.m_135381_(STATE, tag);
        BeastZhenyuanEffects.apply(this, getEffectiveZhenyuanAttrs());
        // Eight speeds, indexed by stage clamped at 0, cover stages 0 to 7; stage 3 gives 0.30.
        m_21051_(Attributes.f_22279_).m_22100_(new double[]{.22,.24,.28,.30,.30,.33,.30,.32}[Math.max(0, stage())]);
        JiangshiCultivation.attributes(this);
        if (heal) m_21153_(m_21233_());
        m_6210_();
    }

    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // On the client, copies the owner UUID from the snapshot into persistent data, or removes
        // it if absent, so owner checks there match the server; on both sides dimensions are
        // recomputed.
        if (key == STATE) { if (m_9236_().f_46443_) { CompoundTag state = f_19804_.m_135370_(STATE); if (state.m_128403_("JiangshiOwner173")) getPersistentData().m_128362_("JiangshiOwner173", state.m_128342_("JiangshiOwner173")); else getPersistentData().m_128473_("JiangshiOwner173"); } m_6210_(); }
    }

    /**
     * Fixed 0.72 by 2.48 box for every pose; eye height is 0.7 of that height, about 1.74.
     */
    @Override public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20395_(0.72F, 2.48F); }
    protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.7F; }
    /**
     * Render-culling box is the hitbox inflated by 1.5 in each direction.
     */
    public AABB m_6921_() { return m_20191_().m_82400_(1.5D); }

    @Override public void m_8119_() {
        super.m_8119_();
        // Clients only align facing; all cultivation and AI work below is server-side.
        if (m_9236_().f_46443_) { JiangshiFacing.align(this); return; }
        // The early exits come in order: manual-recall handling, dead or AI-less bodies, then time
        // stasis, each skipping the rest of the tick.
        if (JiangshiManualRecall.loadedTick(this)) return;
        if (!m_6084_() || m_21525_()) return;
        if (TimeStasisHandler.isEntityStopped(this)) return;
        // Builds the synced snapshot on the first tick after spawn or load.
        if (f_19797_ == 1) refresh(false);
        if (JiangshiOrders.owner(this) != null) {
            MaidCultivationProgression.tick(this, cultivationPanel());
            // Progression can remove the entity, so the tick stops if it is gone.
            if (m_213877_()) return;
            if (f_19797_ % 20 == 0) JiangshiCultivation.study(this);
        }
        if (f_19797_ % 20 == 0) {
            // Unowned corpses advance their cultivation by themselves every 20 ticks before the
            // refresh.
            if (JiangshiOrders.owner(this) == null) JiangshiRules.advanceNpc(cultivation);
            refresh(false);
        }
        if (movementLease > 0) movementLease--;
        int track = animationTrackNetworkId();
        // Timed tracks are id 3 and above except 5, 32, 40, 41 and 99; one returns to 0 once the
        // elapsed game time reaches its species duration and no art is busy, so a track started at
        // 1000 with duration 30 resets at 1030.
        if (track >= 3 && track != 5 && track != 41 && track != 40 && track != 99 && track != 32
                && !JiangshiArts.busy(this) && m_9236_().m_46467_() - animationStartGameTime() >= JiangshiSpecies.duration(stage(), track))
            setTrack(0);
        // The brain is skipped while maid progression is busy, unless a heart-trial session is
        // open.
        if (!MaidCultivationProgression.busy(this) || MaidHeartTrial.hasSession(cultivationPanel())) JiangshiBrain.tick(this);
        JiangshiFacing.align(this);
    }

    public void setTrack(int trackId) {
        // Server only. Setting the same id again is ignored for 0, 1, 2, 5 and 41, so their start
        // time is kept; any other id, even when unchanged, restarts START and replays from the
        // start.
        if (!m_9236_().f_46443_ && !(f_19804_.m_135370_(TRACK) == trackId && (trackId == 0 || trackId == 1 || trackId == 2 || trackId == 5 || trackId == 41))) {
            f_19804_.m_135381_(TRACK, trackId); f_19804_.m_135381_(START, m_9236_().m_46467_());
        }
    }

    @Override public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // On death, stops arts and clears the attack, then picks track 32 when stage is 4 or more
        // and the body is off the ground, otherwise track 99.
        if (m_21224_()) { JiangshiArts.stop(this, false); attackAge = 0; setTrack(stage() >= 4 && !m_20096_() ? 32 : 99); }
    }

    protected void m_6153_() {
        // Once the death animation has played, stored relics are released before the body is removed.
        if (++f_20919_ >= JiangshiSpecies.duration(Math.max(0, stage()), 99) && !m_9236_().f_46443_) {
            if (getPersistentData().m_128403_("JiangshiRelics173")) {
                UUID id = getPersistentData().m_128342_("JiangshiRelics173");
                JiangshiStorage storage = JiangshiStorage.get((ServerLevel)m_9236_());
                // The body is removed only when the stored entry is empty or release returns a
                // result; otherwise the marker stays and the corpse lingers.
                if (storage.peek(id).m_128456_() || storage.release((ServerLevel)m_9236_(), id, m_20182_(), m_146908_()) != null) {
                    getPersistentData().m_128473_("JiangshiRelics173");
                    getPersistentData().m_128379_("EssenceCorpseCommitted", true);
                    m_142687_(RemovalReason.KILLED);
                }
            } else { m_142687_(RemovalReason.KILLED); }
        }
    }

    @Override public boolean isValidThreat(LivingEntity entity) { return JiangshiOrders.validTarget(this, entity); }
    @Override public void notifyShieldedHit(Entity entity) { if (entity instanceof LivingEntity living && isValidThreat(living)) { m_6703_(living); m_6710_(living); } }
    @Override public MobType m_6336_() { return MobType.f_21641_; }
    @Override public boolean m_5825_() { return stage() >= 3; }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Fall damage is skipped while the JiangshiLeapLanding343 time is still ahead of the
        // current game time.
        return getPersistentData().m_128454_("JiangshiLeapLanding343") > m_9236_().m_46467_()
            ? false : super.m_142535_(distance, multiplier, source);
    }
    @Override public boolean m_6040_() { return stage() >= 3; }
    public boolean m_6785_(double distance) { return false; }

    @Override public boolean isRealmLocked() { return true; }
    @Override public boolean supportsTrade() { return false; }
    @Override public LivingEntity asEntity() { return this; }
    @Override public Realm getRealm() {
        // On the client the synced realm index is clamped into the enum's range before lookup; the
        // server reads the live record.
        return cultivation == null ? Realm.MORTAL : m_9236_().f_46443_ ? Realm.values()[Math.max(0, Math.min(Realm.values().length - 1, f_19804_.m_135370_(STATE).m_128451_("Realm")))] : cultivation.getRealm();
    }
    /**
     * The client clamps the synced sub-stage index to 0 to 3.
     */
    @Override public SubStage getSubStage() { return m_9236_().f_46443_ ? SubStage.values()[Math.max(0, Math.min(3, f_19804_.m_135370_(STATE).m_128451_("Sub")))] : cultivation.getSubStage(); }
    @Override public BeastLineage beastLineage() { return JiangshiRules.lineage(m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128451_("Stage") : JiangshiRules.stage(cultivation)); }
    @Override public int getLooseImmortalTribulations() { return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128451_("Loose") : cultivation.getLooseImmortalTribulations(); }
    @Override public long combatQiLayer() {
        long layer = m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("QiLayer") : cultivation.getQiLayer();
        // Layers below 14, including the 0 read before the first sync, fall back to the legacy
        // layer for the sub-stage.
        return layer >= 14L ? layer : ProgressionState.legacyLayer(getSubStage());
    }
    // Qi is stored as a long; the int view is clamped to Integer.MAX_VALUE.
    @Override public int getCurrentQi() { return (int) Math.min(Integer.MAX_VALUE, m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("Qi") : cultivation.getCurrentQi()); }
    @Override public int getMaxQi() { return (int) Math.min(Integer.MAX_VALUE, m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("MaxQi") : cultivation.getMaxQi()); }
    /**
     * Both long views wrap the clamped int getters, so qi above Integer.MAX_VALUE reports the cap.
     */
    @Override public long currentQi() { return getCurrentQi(); }
    @Override public long maxQi() { return getMaxQi(); }
    @Override public long currentCultivation() { return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("Progress") : cultivation.getCultivationProgress(); }
    @Override public long maxCultivation() { return m_9236_().f_46443_ ? f_19804_.m_135370_(STATE).m_128454_("MaxCultivation") : cultivation.getMaxCultivation(); }
    @Override public boolean tryConsumeQi(int amount) {
        // The check uses the clamped int view, so the cost is compared against at most
        // Integer.MAX_VALUE.
        if (getCurrentQi() < amount) return false;
        drainQi(amount);
        return true;
    }
    /**
     * Negative requests pay 0, and payment never exceeds current qi: a request of 50 against 30
     * drains 30 and returns 30.
     */
    @Override public int drainQi(int amount) { int paid = Math.min(Math.max(0, amount), getCurrentQi()); cultivation.setCurrentQi(cultivation.getCurrentQi() - paid); return paid; }
    /**
     * The gain is measured through the clamped view, so adding to qi already at the cap returns 0.
     */
    @Override public int restoreQi(int amount) { int before = getCurrentQi(); cultivation.setCurrentQi(cultivation.getCurrentQi() + Math.max(0, amount)); return getCurrentQi() - before; }
    /**
     * The basic attack counts as known by every corpse; any other spell must be a Jiangshi art and
     * also learned.
     */
    @Override public boolean knowsSpell(Spell spell) { return spell == Spell.BEAST_BASIC_ATTACK || (JiangshiArts.isArt(spell) && cultivation.hasSpell(spell)); }
    @Override public List<String> getSpellIds() { return BeastBasicAttack.withInnate(JiangshiArts.ARTS.stream().filter(this::knowsSpell).map(Spell::id).toList()); }
    /**
     * Stage base defense plus the aggregated technique defense bonus goes through the shared NPC
     * body-defense helper for the realm.
     */
    @Override public int getBodyDefense() { return BodyDefenseHelper.npcBodyDefense(getRealm(), JiangshiRules.bodyDefense(stage()) + cultivation.getAggregatedTechniqueBonus().defense); }
    @Override public int beastAttackBonus() { return cultivation.getAggregatedTechniqueBonus().attack; }
    @Override public int[] getZhenyuanAttrs() {
        // Adds the automatic per-stat base to each of five synced effective attributes, treating
        // missing entries as 0 and summing as long before clamping; the server also reads the
        // synced tag, so values reflect the last refresh.
        int base = CultivationData.computeAutomaticZhenyuanAttrPerStat(getRealm(), getSubStage());
        int[] attrs = f_19804_.m_135370_(STATE).m_128465_("Attrs"), out = new int[5];
        for (int i = 0; i < out.length; i++) out[i] = (int)Math.min(Integer.MAX_VALUE, (long)base + (i < attrs.length ? attrs[i] : 0));
        return out;
    }
    @Override public boolean isCastingPostureBlocked() { return JiangshiArts.busy(this) || BeastSpellCaster.isRestrained(this); }
    public boolean m_6898_(ItemStack stack) { return false; }
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) { return null; }
    @Override public boolean isGenderMale() { return true; }
    @Override public float effectiveMaxHealth() { return m_21233_(); }
    /**
     * An entity custom name wins, then a non-blank cultivation custom name, then the lineage
     * bloodline name.
     */
    @Override public Component m_7755_() { return m_8077_() ? m_7770_() : cultivation.getCustomName().isBlank() ? beastLineage().bloodlineName() : Component.m_237113_(cultivation.getCustomName()); }

    @Override public AnimationState animationStateForNetworkId(int id) { return null; }
    @Override public int animationTrackNetworkId() { return f_19804_.m_135370_(TRACK); }
    /**
     * Sequence is the start game time cast to int.
     */
    @Override public int animationSequence() { return (int)f_19804_.m_135370_(START).longValue(); }
    @Override public long animationStartGameTime() { return f_19804_.m_135370_(START); }
    @Override public Entity animationOwner() { return this; }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128365_("Jiangshi173", cultivation.serializeNBT());
        tag.m_128405_("JiangshiDeathTime", f_20919_);
        tag.m_128365_("JiangshiBag344", cultivationBag.serializeNBT());
        // Cultivation and ExtraEquipment are stripped from the panel save, since the record is
        // saved separately under Jiangshi173 and handed back to the panel on load.
        if (panel != null) { CompoundTag persisted = panel.save(); persisted.m_128473_("Cultivation"); persisted.m_128473_("ExtraEquipment"); tag.m_128365_("JiangshiPanel344", persisted); }
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing or non-compound entry keeps the constructor's default record.
        if (tag.m_128425_("Jiangshi173", 10)) cultivation.deserializeNBT(tag.m_128469_("Jiangshi173"));
        // An empty bag entry deserializes the bag's own contents, leaving it unchanged.
        cultivationBag.deserializeNBT(tag.m_128469_("JiangshiBag344").m_128456_() ? cultivationBag.serializeNBT() : tag.m_128469_("JiangshiBag344"));
        // The panel is rebuilt from its saved tag, using the entity's record as its cultivation.
        panel = MaidCultivationState.load(tag.m_128469_("JiangshiPanel344"), cultivation, true);
        // Restores the death counter, so a reloaded dying corpse resumes its death countdown
        // rather than starting over.
        f_20919_ = tag.m_128451_("JiangshiDeathTime");
        refresh(false);
        // A corpse loaded with no health goes straight back to the death track.
        if (m_21223_() <= 0) setTrack(99);
    }
}
