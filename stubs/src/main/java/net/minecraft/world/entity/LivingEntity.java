// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    // Head and body yaw in degrees, with last tick's values.
    private float yHeadRot;
    private float yBodyRot;
    /** yHeadRotO */
    public float f_20886_;
    /** yBodyRotO */
    public float f_20884_;

    /** setYHeadRot */
    public void m_5616_(float yaw) {
        this.yHeadRot = yaw;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return yHeadRot;
    }

    /** hasLineOfSight: the stand-in world has no blocks in the way, so any entity in the same level is seen */
    public boolean m_142582_(Entity other) {
        return other != null && other.m_9236_() == m_9236_();
    }

    // Health: starts full at the max health; hurt takes it down and kills at zero.
    private float maxHealth = 20.0F;
    private float health = 20.0F;

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** getArmorValue: total armor points (the stand-in wears no armor, so 0). */
    public int m_21230_() {
        return 0;
    }

    /** setHealth: clamped to 0..max health */
    public void m_21153_(float value) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), value));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return maxHealth;
    }

    /** heal: adds health (up to the maximum) while alive. */
    public void m_5634_(float amount) {
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + amount);
        }
    }

    /** knockback: pushes the creature away from the direction (x, z) points to, with the strength. */
    public void m_147240_(double strength, double x, double z) {
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0 || length < 1.0E-5) {
            return;
        }
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ - x / length * strength, motion.f_82480_, motion.f_82481_ - z / length * strength);
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    /** hurt: takes the amount off the health; false when already dead or the amount is not positive */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (m_213877_() || m_21224_() || !(amount > 0.0F)) {
            return false;
        }
        m_21153_(health - amount);
        return true;
    }

    // Active mob effects by effect, in the order they were added.
    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> activeEffects =
            new java.util.LinkedHashMap<>();

    /** getActiveEffects */
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** addEffect: replaces any instance of the same effect; true when added */
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance instance) {
        activeEffects.put(instance.m_19544_(), instance);
        return true;
    }

    /** hasEffect */
    public boolean m_21023_(net.minecraft.world.effect.MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect */
    public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect effect) {
        return activeEffects.get(effect);
    }

    /** addEffect(instance, source): the source entity does not matter to the stand-in */
    public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance instance, Entity source) {
        return m_7292_(instance);
    }

    /** isPickable: living entities that are alive can be hit */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /** removeEffect: true when the effect was active */
    public boolean m_21195_(net.minecraft.world.effect.MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    // Client-side interpolation toward a position the server sent: steps left and the target position and rotation.
    /** lerpSteps */
    protected int f_20903_;
    /** lerpX */
    protected double f_20904_;
    /** lerpY */
    protected double f_20905_;
    /** lerpZ */
    protected double f_20906_;
    /** lerpYRot */
    protected double f_20907_;
    /** lerpXRot */
    protected double f_20908_;
    /** lerpHeadSteps */
    protected int f_20934_;

    /** setYBodyRot */
    public void m_5618_(float yaw) {
        this.yBodyRot = yaw;
        this.f_20883_ = yaw;
    }

    /** yBodyRot, as a field (kept equal to what m_5618_ sets) */
    public float f_20883_;

    /** getMainArm */
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    /** hurtTime */
    public int f_20916_;
    /** deathTime */
    public int f_20919_;

    // What each hand holds (empty until set).
    private final java.util.Map<net.minecraft.world.InteractionHand, net.minecraft.world.item.ItemStack> handItems =
            new java.util.EnumMap<>(net.minecraft.world.InteractionHand.class);

    /** getItemInHand: the stack in that hand, or the empty stack */
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand hand) {
        return handItems.getOrDefault(hand, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** setItemInHand */
    public void m_21008_(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        handItems.put(hand, stack);
    }

    // Random source, equipment by slot and the last attacker.
    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216327_();
    private final java.util.EnumMap<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment =
            new java.util.EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;

    /** getRandom */
    public net.minecraft.util.RandomSource m_217043_() {
        return random;
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.ItemStack value = stack == null ? net.minecraft.world.item.ItemStack.f_41583_ : stack;
        if (slot == EquipmentSlot.MAINHAND) {
            m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, value);
        } else if (slot == EquipmentSlot.OFFHAND) {
            m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, value);
        } else {
            equipment.put(slot, value);
        }
    }

    /** getItemBySlot: empty when nothing is in the slot */
    public net.minecraft.world.item.ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return m_21120_(net.minecraft.world.InteractionHand.OFF_HAND);
        }
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** getMainHandItem */
    public net.minecraft.world.item.ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public net.minecraft.world.item.ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** setLastHurtByMob */
    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
    }

    private LivingEntity lastHurtMob;

    /** getLastHurtMob: the living entity this one last hurt (null when none) */
    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    /** setLastHurtMob: remembers the entity this one last hurt (a non-living entity clears it) */
    public void m_21335_(net.minecraft.world.entity.Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : null;
    }

    /** isSleeping: the stand-in has no beds */
    public boolean m_5803_() {
        return false;
    }

    /** aiStep: one step of movement and AI; the stand-in moves nothing */
    public void m_8107_() {
    }

    /** die: called once the entity's health reached zero */
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
    }

    // Swinging arm and the item in use.
    /** swinging */
    public boolean f_20911_;
    /** swingingArm */
    public net.minecraft.world.InteractionHand f_20912_;

    /** swing(hand, updateSelf) */
    public void m_21011_(net.minecraft.world.InteractionHand hand, boolean updateSelf) {
        this.f_20911_ = true;
        this.f_20912_ = hand;
    }

    /** swing(hand) */
    public void m_6674_(net.minecraft.world.InteractionHand hand) {
        m_21011_(hand, false);
    }

    /** isUsingItem: the stand-in never holds an item in use */
    public boolean m_6117_() {
        return false;
    }

    /** getUsedItemHand: the hand whose item is in use (the stand-in never uses one, so the main hand) */
    public net.minecraft.world.InteractionHand m_7655_() {
        return net.minecraft.world.InteractionHand.MAIN_HAND;
    }

    /** canAttack(target): whether this entity may take the target as an enemy (any living target, here) */
    public boolean m_6779_(LivingEntity target) {
        return target != null;
    }

    /** createLivingAttributes: max health, knockback resistance, movement speed and armor at their defaults */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_()
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                .m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_);
    }

    /** tick: a living entity runs its AI step every tick while alive */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_213877_() && !m_21224_()) {
            m_8107_();
        }
    }

    /** tickDeath: runs each tick while the creature is dead (a plain one is removed). */
    protected void m_6153_() {
        m_142687_(RemovalReason.KILLED);
    }

    /** travel: moves the creature by its movement input (the stand-in does no physics). */
    public void m_7023_(net.minecraft.world.phys.Vec3 travelVector) {
    }

    /** getHurtSound */
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
        return null;
    }

    /** getDeathSound */
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return null;
    }

    /** getVoicePitch */
    public float m_6134_() {
        return 1.0F;
    }

    // Attribute values by attribute, made at the attribute's default on first use.
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes =
            new java.util.LinkedHashMap<>();

    /** getAttribute */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        return attributes.computeIfAbsent(attribute,
                a -> new net.minecraft.world.entity.ai.attributes.AttributeInstance(a, a.defaultValue()));
    }

    /** getAttributeValue */
    public double m_21133_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        return m_21051_(attribute).m_22135_();
    }

    /** kill: the entity dies at once (health drops to zero). */
    public void m_6074_() {
        m_21153_(0.0F);
    }

    /** isBaby: whether this is a baby (a young animal); grown by default. */
    public boolean m_6162_() {
        return false;
    }

    // The brain: memories by kind.
    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    /** getBrain */
    public net.minecraft.world.entity.ai.Brain<?> m_6274_() {
        return brain;
    }

    private float absorptionAmount;

    /** getAbsorptionAmount */
    public float m_6103_() {
        return absorptionAmount;
    }

    /** setAbsorptionAmount */
    public void m_7911_(float amount) {
        this.absorptionAmount = amount;
    }
}
