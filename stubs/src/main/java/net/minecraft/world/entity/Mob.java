// Stand-in for Minecraft's Mob: a living entity run by AI, which can be switched off (NoAI).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Goals are registered on the server side only, as the game does.
        if (level == null || !level.f_46443_) {
            m_8099_();
        }
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    // The entity this mob attacks, or null.
    private LivingEntity target;
    private boolean persistenceRequired;

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    /** setPersistenceRequired: the mob never despawns */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** isPersistenceRequired */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    // Navigation, made on first use by createNavigation.
    private net.minecraft.world.entity.ai.navigation.PathNavigation navigation;

    /** getNavigation */
    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() {
        if (navigation == null) {
            navigation = m_6037_(m_9236_());
        }
        return navigation;
    }

    /** createNavigation: ground navigation unless a subclass says otherwise */
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) {
        return createNavigation(level);
    }

    /** createNavigation (readable name; reached through m_6037_) */
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(Level level) {
        return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level);
    }

    /** registerGoals: subclasses add their goals */
    protected void m_8099_() {
        registerGoals();
    }

    /** registerGoals (readable name; reached through m_8099_) */
    protected void registerGoals() {
    }

    /** customServerAiStep */
    protected void m_8024_() {
    }

    private boolean aggressive;

    /** setAggressive */
    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** isAggressive */
    public boolean m_5912_() {
        return aggressive;
    }

    /** doHurtTarget: hurts the target by the mob's attack damage attribute */
    public boolean m_7327_(Entity target) {
        return target != null && target.m_6469_(m_269291_().m_269333_(this),
                (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
    }

    /** finalizeSpawn: sets up a freshly spawned mob; returns the group data for the next mob of the group */
    public SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor level,
                                  net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, net.minecraft.nbt.CompoundTag dataTag) {
        this.spawnType = reason;
        return finalizeSpawn(level, difficulty, reason, spawnData, dataTag);
    }

    /** finalizeSpawn (readable name; reached through m_6518_) */
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
                                        net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData spawnData, net.minecraft.nbt.CompoundTag dataTag) {
        return spawnData;
    }

    private MobSpawnType spawnType;

    /** Forge getSpawnType: how the mob was spawned (null when not through finalizeSpawn) */
    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    /** removeWhenFarAway: whether the mob despawns at that distance from players (not once persistent) */
    public boolean m_6785_(double distanceSqr) {
        return !m_21532_();
    }

    /** canBeLeashed */
    public boolean m_6573_(net.minecraft.world.entity.player.Player player) {
        return false;
    }

    /** interact: a living mob answers a player's use through its mobInteract */
    @Override
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return m_6084_() ? m_6071_(player, hand) : net.minecraft.world.InteractionResult.PASS;
    }

    /** mobInteract: a player uses the mob with a hand; the stand-in mob does nothing */
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player,
                                                         net.minecraft.world.InteractionHand hand) {
        return mobInteract(player, hand);
    }

    /** mobInteract (readable name; reached through m_6071_) */
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
                                                                net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** createMobAttributes: the living attributes plus follow range */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
    }

    /** goalSelector */
    public final net.minecraft.world.entity.ai.goal.GoalSelector f_21345_ = new net.minecraft.world.entity.ai.goal.GoalSelector();
    /** targetSelector */
    public final net.minecraft.world.entity.ai.goal.GoalSelector f_21346_ = new net.minecraft.world.entity.ai.goal.GoalSelector();

    /**
     * aiStep: on the server, unless NoAI is set, the target and goal selectors tick, the navigation walks, then
     * customServerAiStep; then the mob travels (LivingEntity's aiStep).
     */
    @Override
    public void m_8107_() {
        if ((m_9236_() == null || !m_9236_().f_46443_) && !m_21525_()) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
            m_21573_().m_7638_();
            m_8024_();
        }
        super.m_8107_();
    }

    /** isEffectiveAi: a mob with NoAI set has none in effect (it does not travel) */
    @Override
    public boolean m_21515_() {
        return super.m_21515_() && !m_21525_();
    }

    /** moveControl (subclasses assign their own) */
    protected net.minecraft.world.entity.ai.control.MoveControl f_21342_ = new net.minecraft.world.entity.ai.control.MoveControl(this);
    /** lookControl (subclasses assign their own) */
    protected net.minecraft.world.entity.ai.control.LookControl f_21365_ = new net.minecraft.world.entity.ai.control.LookControl(this);

    /** getLookControl */
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() {
        return f_21365_;
    }

    /** getMoveControl */
    public net.minecraft.world.entity.ai.control.MoveControl m_21566_() {
        return f_21342_;
    }

    /** getAmbientSound */
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return null;
    }

    /** checkSpawnRules: whether the creature may spawn here (a plain mob may). */
    public boolean m_5545_(net.minecraft.world.level.LevelAccessor level, MobSpawnType reason) {
        return true;
    }

    /** xpReward: experience dropped on death */
    protected int f_21364_;
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);
    private boolean canPickUpLoot;
    private final java.util.Map<net.minecraft.world.level.pathfinder.BlockPathTypes, Float> pathfindingMalus = new java.util.HashMap<>();

    /** setDropChance(slot, chance) */
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    /** canPickUpLoot */
    public boolean m_21531_() {
        return canPickUpLoot;
    }

    /** isLeashed: the stand-in has no leads */
    public boolean m_21523_() {
        return false;
    }

    /** setPathfindingMalus(type, malus) */
    public void m_21441_(net.minecraft.world.level.pathfinder.BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    /** getPathfindingMalus: 0 unless set */
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes type) {
        return pathfindingMalus.getOrDefault(type, 0.0F);
    }

    // ---- Readable names (newer parts call these; each does what its SRG member does). ----
    /** goalSelector (readable name): the same selector as f_21345_ */
    public final net.minecraft.world.entity.ai.goal.GoalSelector goalSelector = f_21345_;
    /** targetSelector (readable name): the same selector as f_21346_ */
    public final net.minecraft.world.entity.ai.goal.GoalSelector targetSelector = f_21346_;

    public LivingEntity getTarget() { return m_5448_(); }
    public void setTarget(LivingEntity target) { m_6710_(target); }
    public boolean isNoAi() { return m_21525_(); }
    public void setNoAi(boolean noAi) { m_21557_(noAi); }
    public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() { return m_21573_(); }
    public net.minecraft.world.entity.ai.control.LookControl getLookControl() { return m_21563_(); }
    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() { return m_21566_(); }
    public boolean isLeashed() { return m_21523_(); }
    public void setPersistenceRequired() { m_21530_(); }
    public boolean isAggressive() { return m_5912_(); }
    public void setAggressive(boolean aggressive) { m_21561_(aggressive); }
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMobAttributes() { return m_21552_(); }

    /** getMaxSpawnClusterSize */
    public int m_5792_() {
        return 4;
    }

    /** shouldDespawnInPeaceful */
    protected boolean m_6125_() {
        return false;
    }

    /** jumpControl */
    protected net.minecraft.world.entity.ai.control.JumpControl f_21344_ = new net.minecraft.world.entity.ai.control.JumpControl(this);

    /** getJumpControl */
    public net.minecraft.world.entity.ai.control.JumpControl m_21569_() {
        return f_21344_;
    }

    private long lootTableSeed;

    /** getLootTableSeed: the seed of the death loot roll (kept as DeathLootTableSeed) */
    public long m_287233_() {
        return lootTableSeed;
    }

    /** readAdditionalSaveData: also the death loot seed */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        m_21557_(tag.m_128471_("NoAI"));
        if (tag.m_128441_("DeathLootTableSeed")) {
            lootTableSeed = tag.m_128454_("DeathLootTableSeed");
        }
        // The worn armour and the held items come back from the save (feet to head, main hand then off hand).
        net.minecraft.nbt.ListTag armor = tag.m_128437_("ArmorItems", 10);
        net.minecraft.nbt.ListTag hands = tag.m_128437_("HandItems", 10);
        for (int i = 0; i < armor.size() && i < SAVED_ARMOR.length; i++) m_8061_(SAVED_ARMOR[i], net.minecraft.world.item.ItemStack.m_41712_(armor.m_128728_(i)));
        for (int i = 0; i < hands.size() && i < SAVED_HANDS.length; i++) m_8061_(SAVED_HANDS[i], net.minecraft.world.item.ItemStack.m_41712_(hands.m_128728_(i)));
    }

    private static final EquipmentSlot[] SAVED_ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private static final EquipmentSlot[] SAVED_HANDS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    /** addAdditionalSaveData: also NoAI, when set */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        if (m_21525_()) {
            tag.m_128379_("NoAI", true);
        }
        net.minecraft.nbt.ListTag armor = new net.minecraft.nbt.ListTag();
        for (EquipmentSlot slot : SAVED_ARMOR) armor.add(m_6844_(slot).m_41739_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128365_("ArmorItems", armor);
        net.minecraft.nbt.ListTag hands = new net.minecraft.nbt.ListTag();
        for (EquipmentSlot slot : SAVED_HANDS) hands.add(m_6844_(slot).m_41739_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128365_("HandItems", hands);
    }

    /** dropCustomDeathLoot: an equipped item whose drop chance is above 1 (a guaranteed drop) falls where the creature died. */
    @Override
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean hitByPlayer) {
        super.m_7472_(source, looting, hitByPlayer);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = m_6844_(slot);
            if (dropChances.getOrDefault(slot, 0.0F) > 1.0F && !stack.m_41619_()) {
                m_19983_(stack);
                m_8061_(slot, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
    }
}
