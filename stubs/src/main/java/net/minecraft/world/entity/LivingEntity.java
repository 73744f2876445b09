// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Every creature has a maximum health (the living attributes), so a saved one can be read back.
        m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        // A new creature starts with its type's default attribute values, at full health.
        net.minecraft.world.entity.ai.attributes.AttributeSupplier defaults = type == null ? null : type.defaultAttributes();
        // As in the game, a living type that a mod registered with no attribute set cannot make a creature.
        net.minecraft.resources.ResourceLocation id = type == null ? null : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (defaults == null && id != null && !id.m_135827_().equals("minecraft")) {
            throw new IllegalStateException("Entity " + id + " has no attributes: its type has no attribute set registered");
        }
        if (defaults != null) {
            for (java.util.Map.Entry<net.minecraft.world.entity.ai.attributes.Attribute, Double> value : defaults.baseValues().entrySet()) {
                m_21051_(value.getKey()).m_22100_(value.getValue());
            }
            if (defaults.m_22258_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                health = (float) defaults.m_22245_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
            }
        }
    }

    // Head and body yaw in degrees, with last tick's values.
    private float yHeadRot;
    /** yBodyRot (readable name; kept equal to f_20883_ by m_5618_) */
    public float yBodyRot;
    /** yHeadRotO */
    public float f_20886_;
    /** yBodyRotO */
    public float f_20884_;

    /** setYHeadRot */
    public void m_5616_(float yaw) {
        this.yHeadRot = yaw;
        this.f_20885_ = yaw;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return f_20885_;
    }

    /**
     * hasLineOfSight: same level, and a ray from this entity's eyes to the other's eyes meets no
     * block on the way.
     */
    public boolean m_142582_(Entity other) {
        if (other == null || other.m_9236_() != m_9236_()) return false;
        if (m_9236_() == null) return true;
        net.minecraft.world.phys.Vec3 from = m_146892_();
        net.minecraft.world.phys.Vec3 to = other.m_146892_();
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
                == net.minecraft.world.phys.HitResult.Type.MISS;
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

    /** getMaxHealth: the value of the creature's MAX_HEALTH attribute */
    public float m_21233_() {
        return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
    }

    /** heal: adds health (up to the maximum) while alive; LivingHealEvent listeners may change the amount or cancel it. */
    public void m_5634_(float amount) {
        net.minecraftforge.event.entity.living.LivingHealEvent event = new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        if (m_21223_() > 0.0F && event.getAmount() > 0.0F) {
            m_21153_(m_21223_() + event.getAmount());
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

    /** isAlive: a living creature is alive while it is in the world and its health is above zero. */
    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    /**
     * hurt: the damage chain. Nothing happens when the creature is removed, already dead, invulnerable to the
     * source or the amount is not positive; else LivingAttackEvent (cancel: no hit), LivingHurtEvent and
     * LivingDamageEvent (listeners may change the amount or cancel) run, the rest comes off the health, and
     * at zero health the creature dies (m_6667_). True when the hit landed.
     */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (m_213877_() || m_21224_() || !(amount > 0.0F) || (source != null && m_6673_(source))) {
            return false;
        }
        if (!net.minecraftforge.common.ForgeHooks.onLivingAttack(this, source, amount)) {
            return false;
        }
        this.lastDamageSource = source;
        // As in the game, a living attacker becomes the last attacker (what hurt-by-target goals answer),
        // unless its hit carries the no_anger tag.
        if (source != null && source.m_7639_() instanceof LivingEntity attacker && attacker != this
                && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268718_)) {
            m_6703_(attacker);
        }
        // As in the game, a hit that got past the attack event counts as taken even where the hurt or
        // damage event cancels or zeroes its amount.
        net.minecraftforge.event.entity.living.LivingHurtEvent hurt =
                new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) || !(hurt.getAmount() > 0.0F)) {
            return true;
        }
        // Absorption takes its share before the damage event, which sees what is left for health.
        float afterAbsorption = Math.max(hurt.getAmount() - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (hurt.getAmount() - afterAbsorption));
        net.minecraftforge.event.entity.living.LivingDamageEvent damage =
                new net.minecraftforge.event.entity.living.LivingDamageEvent(this, source, afterAbsorption);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(damage)) {
            return true;
        }
        if (damage.getAmount() > 0.0F) {
            m_21153_(m_21223_() - damage.getAmount());
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    // Active mob effects by effect, in the order they were added.
    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> activeEffects =
            new java.util.LinkedHashMap<>();

    /** getActiveEffects */
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** addEffect: as addEffect(instance, source) with no source */
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    /** hasEffect */
    public boolean m_21023_(net.minecraft.world.effect.MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect */
    public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect effect) {
        return activeEffects.get(effect);
    }

    /**
     * addEffect(instance, source): canBeAffected first (where Forge asks MobEffectEvent.Applicable). A new effect goes on with its attribute modifiers; an active one
     * takes the new instance where that is stronger, or as strong and longer. MobEffectEvent.Added tells of either;
     * true when something changed.
     */
    public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) {
            return false;
        }
        net.minecraft.world.effect.MobEffectInstance old = activeEffects.get(instance.m_19544_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            applyEffectModifiers(instance, true);
            return true;
        }
        return old.m_19558_(instance);
    }

    // The attribute modifiers of an effect, scaled by its level (amount x (amplifier + 1)), put on or taken off.
    private void applyEffectModifiers(net.minecraft.world.effect.MobEffectInstance instance, boolean on) {
        instance.m_19544_().attributeModifiers().forEach((attribute, modifier) -> {
            net.minecraft.world.entity.ai.attributes.AttributeInstance values = m_21051_(attribute);
            values.m_22120_(modifier.m_22209_());
            if (on) {
                values.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(modifier.m_22209_(),
                        modifier.m_22214_(), modifier.m_22218_() * (instance.m_19564_() + 1), modifier.m_22217_()));
            }
        });
    }

    /**
     * tickEffects: each active effect ticks (MobEffectInstance.tick); one that runs out comes off with its
     * modifiers, told by MobEffectEvent.Expired.
     */
    protected void tickEffects() {
        for (net.minecraft.world.effect.MobEffectInstance instance : new java.util.ArrayList<>(activeEffects.values())) {
            if (!instance.m_19552_(this, () -> applyEffectModifiers(instance, true))
                    && activeEffects.get(instance.m_19544_()) == instance) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                        new net.minecraftforge.event.entity.living.MobEffectEvent.Expired(this, instance));
                activeEffects.remove(instance.m_19544_());
                applyEffectModifiers(instance, false);
            }
        }
    }

    /** isPickable: living entities that are alive can be hit */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /** removeEffect: Forge's MobEffectEvent.Remove may keep it; true when the effect was active and came off */
    public boolean m_21195_(net.minecraft.world.effect.MobEffect effect) {
        if (!activeEffects.containsKey(effect) || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.MobEffectEvent.Remove(this, effect))) {
            return false;
        }
        applyEffectModifiers(activeEffects.remove(effect), false);
        return true;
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
    private final net.minecraft.util.RandomSource livingRandom = f_19796_;
    private final java.util.EnumMap<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment =
            new java.util.EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;

    /** getRandom */
    public net.minecraft.util.RandomSource m_217043_() {
        return livingRandom;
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
        this.lastHurtByMobTimestamp = f_19797_;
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
        this.lastHurtMobTimestamp = f_19797_;
    }

    /** isSleeping: the stand-in has no beds */
    public boolean m_5803_() {
        return false;
    }

    /**
     * aiStep: the creature's step of movement: where its AI is in effect (the server; a player moves itself) it
     * travels by its movement input, unless it rides (its vehicle carries it).
     */
    public void m_8107_() {
        if (m_21515_() && !m_20159_() && !(this instanceof net.minecraft.world.entity.player.Player)) {
            m_7023_(new net.minecraft.world.phys.Vec3(f_20900_, f_20901_, f_20902_));
        }
    }

    /** die: called once the entity's health reached zero */
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        die(source);
    }

    /**
     * die (readable name; reached through m_6667_): LivingDeathEvent runs first; when a listener cancels it the
     * creature lives on (the listener restores what it needs), else it is marked dead (once).
     */
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        if (m_213877_() || this.f_20890_) {
            return;
        }
        if (net.minecraftforge.common.ForgeHooks.onLivingDeath(this, source)) {
            return;
        }
        this.f_20890_ = true;
        // dropAllDeathLoot: what the creature drops is captured, handed to Forge's LivingDropsEvent, then spawned unless canceled.
        if (m_9236_() != null && !m_9236_().f_46443_) {
            java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
            captureDrops(drops);
            m_6668_(source);
            captureDrops(null);
            if (!net.minecraftforge.common.ForgeHooks.onLivingDrops(this, source, drops, 0,
                    source != null && source.m_7639_() instanceof net.minecraft.world.entity.player.Player)) {
                drops.forEach(m_9236_()::m_7967_);
            }
        }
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

    // The item in use (eating, drinking, channelling), the hand that holds it and the ticks of use left.
    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.f_41583_;
    private net.minecraft.world.InteractionHand usedHand = net.minecraft.world.InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    /** isUsingItem: whether an item is in use */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** getUsedItemHand: the hand whose item is in use */
    public net.minecraft.world.InteractionHand m_7655_() {
        return usedHand;
    }

    /**
     * updatingUsingItem, each tick while alive: the item in use ticks on (Forge's LivingEntityUseItemEvent.Tick may
     * stop it), and when its time is up it is finished (Item.finishUsingItem; LivingEntityUseItemEvent.Finish) and
     * what it leaves goes back into the hand. Use stops when the hand no longer holds that stack.
     */
    protected void updatingUsingItem() {
        if (useItem.m_41619_()) {
            return;
        }
        if (m_21120_(usedHand) != useItem) {
            m_5810_();
            return;
        }
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick tick =
                new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(tick)) {
            m_5810_();
            return;
        }
        useItemRemaining = tick.getDuration();
        if (useItemRemaining > 0) {
            useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        }
        if (--useItemRemaining <= 0) {
            net.minecraft.world.item.ItemStack used = useItem;
            net.minecraft.world.item.ItemStack copy = used.m_41777_();
            net.minecraft.world.item.ItemStack result = used.m_41671_(m_9236_(), this);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, copy, 0, result));
            m_5810_();
            if (result != used || m_21120_(usedHand) == used) {
                m_21008_(usedHand, result);
            }
        }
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
        // Forge posts LivingTickEvent first; a listener that cancels it skips the whole tick.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        if (!m_213877_() && !m_21224_()) {
            tickEffects();
            updatingUsingItem();
        }
        if (!m_213877_() && !m_21224_() && !m_9236_().f_46443_) {
            // Out of powder snow (the host has none) a body thaws by 2 a tick; one still fully frozen
            // that can freeze takes 1 freeze damage every 40 ticks.
            m_146917_(Math.max(0, m_146888_() - 2));
            if (f_19797_ % 40 == 0 && m_146890_() && m_142079_()) {
                m_6469_(m_269291_().m_269109_(), 1.0F);
            }
        }
        if (!m_213877_() && !m_21224_()) {
            m_8107_();
        } else if (!m_213877_() && m_21224_()) {
            // A creature at zero health runs its death ticks (a plain one is removed).
            m_6153_();
        }
    }

    /** tickDeath: runs each tick while the creature is dead (a plain one is removed). */
    protected void m_6153_() {
        tickDeath();
    }

    /** tickDeath (readable name; reached through m_6153_) */
    protected void tickDeath() {
        m_142687_(RemovalReason.KILLED);
    }

    /**
     * travel: in water the input pushes at 0.02, the motion keeps 0.8 of itself and sinks by a sixteenth of gravity;
     * elsewhere the input pushes at the creature's speed scaled by the ground's friction (0.02 in the air), the body
     * moves by its motion, gravity (0.08, 0.01 falling with Slow Falling; Levitation lifts instead) pulls unless it
     * has no gravity, the fall keeps 0.98 and the sideways motion 0.91 (times the ground's 0.6 on the ground).
     */
    public void m_7023_(net.minecraft.world.phys.Vec3 travelVector) {
        double gravity = 0.08D;
        if (m_20184_().f_82480_ <= 0.0D && m_21023_(net.minecraft.world.effect.MobEffects.f_19591_)) {
            gravity = 0.01D;
            f_19789_ = 0.0F;
        }
        if (m_20069_()) {
            m_19920_(0.02F, travelVector);
            m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
            net.minecraft.world.phys.Vec3 v = m_20184_();
            m_20334_(v.f_82479_ * 0.8D, v.f_82480_ * 0.8D - (m_20068_() ? 0.0D : gravity / 16.0D), v.f_82481_ * 0.8D);
            return;
        }
        float ground = 0.6F;
        float friction = m_20096_() ? ground * 0.91F : 0.91F;
        m_19920_(m_20096_() ? m_6113_() * (0.21600002F / (ground * ground * ground)) : 0.02F, travelVector);
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        net.minecraft.world.phys.Vec3 v = m_20184_();
        double y = v.f_82480_;
        net.minecraft.world.effect.MobEffectInstance levitation = m_21124_(net.minecraft.world.effect.MobEffects.f_19620_);
        if (levitation != null) {
            y += (0.05D * (levitation.m_19564_() + 1) - y) * 0.2D;
        } else if (!m_20068_()) {
            y -= gravity;
        }
        m_20334_(v.f_82479_ * friction, y * 0.98D, v.f_82481_ * friction);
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

    /** kill: the entity dies at once (health drops to zero, then it dies of the generic kill source). */
    public void m_6074_() {
        m_21153_(0.0F);
        m_6667_(m_269291_().genericKill());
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

    // ---- Combat memory, movement input, animation and death state. ----
    /** yHeadRot, as a field (kept equal to what m_5616_ sets) */
    public float f_20885_;
    /** dead: die ran */
    protected boolean f_20890_;
    /** xxa: sideways movement input */
    public float f_20900_;
    /** yya: upward movement input */
    public float f_20901_;
    /** zza: forward movement input */
    public float f_20902_;
    /** walkAnimation: the limb swing state */
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** deathTime (readable name) */
    public int deathTime;

    private int lastHurtByMobTimestamp;
    private int lastHurtMobTimestamp;
    private float speed;
    private boolean jumping;
    private net.minecraft.world.entity.player.Player lastHurtByPlayer;
    private final net.minecraft.world.damagesource.CombatTracker combatTracker = new net.minecraft.world.damagesource.CombatTracker(this);
    private final net.minecraft.world.entity.ai.attributes.AttributeMap attributeMap = new net.minecraft.world.entity.ai.attributes.AttributeMap(attributes, this::m_21051_);

    /** getLastHurtByMobTimestamp: the tickCount when the last attacker hit */
    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    /** getLastHurtMobTimestamp: the tickCount when this entity last hit something */
    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    /** setZza: forward movement input */
    public void m_21564_(float value) {
        this.f_20902_ = value;
    }

    /** setYya */
    public void m_21567_(float value) {
        this.f_20901_ = value;
    }

    /** setXxa: sideways movement input */
    public void m_21570_(float value) {
        this.f_20900_ = value;
    }

    /** setSpeed: the walking speed the AI moves at */
    public void m_7910_(float speed) {
        this.speed = speed;
    }

    /** getSpeed */
    public float m_6113_() {
        return speed;
    }

    /** setJumping */
    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    /** getMobType: undefined unless a creature says otherwise */
    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    /** canBeAffected(effect): Forge asks MobEffectEvent.Applicable here (DENY no, ALLOW yes); by default a plain creature takes every effect */
    public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance instance) {
        net.minecraftforge.event.entity.living.MobEffectEvent.Applicable applicable =
                new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(this, instance);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(applicable);
        return applicable.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY;
    }

    /** forceAddEffect(effect, source): adds the effect even when canBeAffected says no */
    public void m_147215_(net.minecraft.world.effect.MobEffectInstance instance, Entity source) {
        activeEffects.put(instance.m_19544_(), instance);
    }

    /** getActiveEffectsMap */
    public java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> m_21221_() {
        return activeEffects;
    }

    /** getCombatTracker */
    public net.minecraft.world.damagesource.CombatTracker m_21231_() {
        return combatTracker;
    }

    /** getKillCredit: the last attacker, or null */
    public LivingEntity m_21232_() {
        return m_21188_();
    }

    /** isFallFlying: the stand-in has no elytra flight */
    public boolean m_21255_() {
        return false;
    }

    /** getAttackAnim(partialTick): the arm swing progress (0 when not swinging) */
    public float m_21324_(float partialTick) {
        return f_20911_ ? 0.5F : 0.0F;
    }

    /** getArmorSlots: the four armour stacks, feet to head */
    public Iterable<net.minecraft.world.item.ItemStack> m_6168_() {
        return java.util.List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS),
                m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    /** getAllSlots: hands then armour */
    public Iterable<net.minecraft.world.item.ItemStack> m_20158_() {
        java.util.List<net.minecraft.world.item.ItemStack> all = new java.util.ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            all.add(m_6844_(slot));
        }
        return all;
    }

    /** broadcastBreakEvent: the item in the slot broke (clients show it; nothing to do here) */
    public void m_21166_(EquipmentSlot slot) {
    }

    /** ignoreExplosion: a plain creature is hit by explosions */
    public boolean m_6128_() {
        return false;
    }

    /** setLastHurtByPlayer */
    public void m_6598_(net.minecraft.world.entity.player.Player player) {
        this.lastHurtByPlayer = player;
        m_6703_(player);
    }

    /** restoreFrom: takes over the old entity's saved data (used when an entity moves between levels) */
    public void m_20361_(Entity old) {
        net.minecraft.nbt.CompoundTag tag = old.m_20240_(new net.minecraft.nbt.CompoundTag());
        tag.m_128473_("Dimension");
        m_20258_(tag);
    }

    /** setRemoved: takes the entity out of its level for the reason */
    public void m_142467_(RemovalReason reason) {
        m_142687_(reason);
    }

    /** getUseItem: the item in use, or the empty stack */
    public net.minecraft.world.item.ItemStack m_21211_() {
        return useItem;
    }

    /** canFreeze: a plain creature can freeze */
    public boolean m_142079_() {
        return true;
    }

    /** getAttributes */
    public net.minecraft.world.entity.ai.attributes.AttributeMap m_21204_() {
        return attributeMap;
    }

    // ---- Readable names (newer parts call these; each does what its SRG member does). ----
    public float getHealth() { return m_21223_(); }
    public void setHealth(float value) { m_21153_(value); }
    public float getMaxHealth() { return m_21233_(); }
    public void heal(float amount) { m_5634_(amount); }
    public boolean isDeadOrDying() { return m_21224_(); }
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance instance) { return m_7292_(instance); }
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance instance, Entity source) { return m_147207_(instance, source); }
    public boolean hasEffect(net.minecraft.world.effect.MobEffect effect) { return m_21023_(effect); }
    public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.world.effect.MobEffect effect) { return m_21124_(effect); }
    public boolean removeEffect(net.minecraft.world.effect.MobEffect effect) { return m_21195_(effect); }
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return m_21220_(); }
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) { return m_21120_(hand); }
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) { m_21008_(hand, stack); }
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return m_6844_(slot); }
    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { m_8061_(slot, stack); }
    public net.minecraft.world.item.ItemStack getMainHandItem() { return m_21205_(); }
    public net.minecraft.world.item.ItemStack getOffhandItem() { return m_21206_(); }
    public net.minecraft.util.RandomSource getRandom() { return m_217043_(); }
    public LivingEntity getLastHurtByMob() { return m_21188_(); }
    public void setLastHurtByMob(LivingEntity attacker) { m_6703_(attacker); }
    public LivingEntity getLastHurtMob() { return m_21214_(); }
    public int getLastHurtByMobTimestamp() { return m_21213_(); }
    public int getLastHurtMobTimestamp() { return m_21215_(); }
    /** canBeSeenAsEnemy: alive and not invulnerable */
    public boolean canBeSeenAsEnemy() { return !m_20147_() && m_6084_(); }
    public boolean hasLineOfSight(Entity other) { return m_142582_(other); }
    public float getYHeadRot() { return m_6080_(); }
    public void setYHeadRot(float yaw) { m_5616_(yaw); }
    public void setYBodyRot(float yaw) { m_5618_(yaw); }
    public boolean isBaby() { return m_6162_(); }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.world.entity.ai.attributes.Attribute attribute) { return m_21051_(attribute); }
    public double getAttributeValue(net.minecraft.world.entity.ai.attributes.Attribute attribute) { return m_21133_(attribute); }
    public boolean isFallFlying() { return m_21255_(); }
    public int getArmorValue() { return m_21230_(); }
    public boolean isSleeping() { return m_5803_(); }
    public void swing(net.minecraft.world.InteractionHand hand) { m_6674_(hand); }
    public void kill() { m_6074_(); }
    public float getSpeed() { return m_6113_(); }
    public void setSpeed(float speed) { m_7910_(speed); }
    public MobType getMobType() { return m_6336_(); }
    public boolean isUsingItem() { return m_6117_(); }
    public boolean onClimbable() { return m_6147_(); }

    /**
     * startUsingItem: the stack in the hand goes into use for its use duration (Forge's LivingEntityUseItemEvent.Start
     * may refuse it or change the duration); nothing happens while an item is already in use or the hand is empty.
     */
    public void m_6672_(net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) {
            return;
        }
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start start =
                new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(start) && start.getDuration() > 0) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = start.getDuration();
        }
    }

    /** stopUsingItem: no item is in use any more */
    public void m_5810_() {
        useItem = net.minecraft.world.item.ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** removeAllEffects: true when any effect was active */
    public boolean m_21219_() {
        // As Forge's removeAllEffects: each effect goes through its Remove event, and one kept on stays.
        boolean any = false;
        for (net.minecraft.world.effect.MobEffect effect : new java.util.ArrayList<>(activeEffects.keySet())) any |= m_21195_(effect);
        return any;
    }

    public void startUsingItem(net.minecraft.world.InteractionHand hand) { m_6672_(hand); }
    public void stopUsingItem() { m_5810_(); }
    public boolean removeAllEffects() { return m_21219_(); }

    /** canBreatheUnderwater */
    public boolean m_6063_() {
        return false;
    }

    /** pushEntities: pushes the entities it touches (the stand-in has no collisions) */
    protected void m_6138_() {
    }

    /** onClimbable: the stand-in has no ladders */
    public boolean m_6147_() {
        return false;
    }

    /** dropAllDeathLoot: drops what the creature carries on death */
    protected void m_6668_(net.minecraft.world.damagesource.DamageSource source) {
        // Its loot table rolls while the doMobLoot rule stands.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level && source != null
                && level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_)) {
            m_7625_(source, source.m_7639_() instanceof net.minecraft.world.entity.player.Player);
        }
        m_7472_(source, 0, source != null && source.m_7639_() instanceof net.minecraft.world.entity.player.Player);
    }

    /** dropFromLootTable: rolls the creature's loot table (a mob's with its death loot seed) and drops what it gives */
    protected void m_7625_(net.minecraft.world.damagesource.DamageSource source, boolean hitByPlayer) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) m_9236_();
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, this)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, m_20182_())
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81457_, source)
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81458_, source.m_7639_())
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81459_, source.m_7640_())
                .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81415_);
        level.m_7654_().m_278653_().m_278676_(m_5743_()).m_287276_(params, this instanceof Mob mob ? mob.m_287233_() : 0L, this::m_19983_);
    }

    /** dropCustomDeathLoot: a plain creature drops nothing extra */
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean hitByPlayer) {
    }

    /** knockback (readable name) */
    public void knockback(double strength, double x, double z) { m_147240_(strength, x, z); }

    private net.minecraft.world.damagesource.DamageSource lastDamageSource;

    /** getLastDamageSource: what hurt the creature last, or null */
    public net.minecraft.world.damagesource.DamageSource m_21225_() {
        return lastDamageSource;
    }

    /** stopSleeping */
    public void m_5796_() {
    }

    /** isEffectiveAi: the AI runs on the server side */
    public boolean m_21515_() {
        return m_9236_() == null || !m_9236_().f_46443_;
    }

    /** broadcastBreakEvent(hand): the item in the hand broke */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {
        m_21166_(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** removeEffectNoUpdate: takes the effect off without any follow-up; the removed instance or null */
    public net.minecraft.world.effect.MobEffectInstance m_6234_(net.minecraft.world.effect.MobEffect effect) {
        return activeEffects.remove(effect);
    }

    /** getLootTable: the type's default loot table */
    public net.minecraft.resources.ResourceLocation m_5743_() {
        return m_6095_().m_20677_();
    }

    /** getDamageAfterArmorAbsorb: the stand-in wears no armour, so the amount stays */
    protected float m_21161_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return amount;
    }

    /** getDamageAfterMagicAbsorb: the stand-in has no protection enchantments or resistance, so the amount stays */
    protected float m_6515_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return amount;
    }

    /** take(entity, count): shows this creature picking up count items from the entity (an animation; nothing to show here) */
    public void m_7938_(Entity entity, int count) {
    }

    /** the arm-swing animation progress this tick (copied between bodies that are drawn alike) */
    public float f_20921_;
    /** the arm-swing animation progress the tick before */
    public float f_20920_;

    /** lastHurt: the amount of the last hit taken (read by reflection). */
    protected float f_20898_;

    /** getSleepingPos: the bed the creature sleeps in (the stand-in has no beds, so none) */
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() {
        return java.util.Optional.empty();
    }

    /** checkTotemDeathProtection: whether a totem saves the entity from this death (the stand-in holds none) */
    protected boolean m_21262_(net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    /** getUseItemRemainingTicks: ticks left of the item in use (0 when none is) */
    public int m_21212_() {
        return useItemRemaining;
    }

    /** isAutoSpinAttack: riptide spin (the stand-in never spins) */
    public boolean m_21209_() {
        return false;
    }

    /** getViewYRot(partialTick): the yaw the entity looks along */
    public float m_5675_(float partialTick) {
        return m_146908_();
    }

    /** swingTime: ticks into the current arm swing (-1 before any swing) */
    public int f_20913_ = -1;

    /**
     * releaseUsingItem: lets go of the item in use before its time is up (a bow's shot, a channel let go):
     * Forge's LivingEntityUseItemEvent.Stop may keep it, else the item's releaseUsing runs with the ticks left.
     */
    public void m_21253_() {
        if (!useItem.m_41619_() && !net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining))) {
            useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        }
        m_5810_();
    }

    /** Forge's curePotionEffects: the cure item (milk) removes the active effects; true when any was removed. */
    public boolean curePotionEffects(net.minecraft.world.item.ItemStack curativeItem) {
        return m_21219_();
    }

    /** getAttributeBaseValue: the attribute's base value, before modifiers */
    public double m_21172_(net.minecraft.world.entity.ai.attributes.Attribute attribute) {
        return m_21051_(attribute).m_22115_();
    }

    /** isCurrentlyGlowing: a live Glowing effect or the entity's own glowing flag */
    @Override
    public boolean m_142038_() {
        return m_21023_(net.minecraft.world.effect.MobEffects.f_19619_) || super.m_142038_();
    }

    /** addAdditionalSaveData: also the health ("Health"), the death ticks ("DeathTime") and the active effects ("ActiveEffects") */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128365_("Attributes", attributeMap.m_22180_());
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
            activeEffects.values().forEach(effect -> effects.add(effect.m_19555_(new net.minecraft.nbt.CompoundTag())));
            tag.m_128365_("ActiveEffects", effects);
        }
        super.m_7380_(tag);
    }

    /** readAdditionalSaveData: also the health ("Health", held to the max health as it stands) and the death ticks ("DeathTime") */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        // The attributes (with their permanent modifiers) stand before the health is held to the maximum.
        if (tag.m_128425_("Attributes", 9)) attributeMap.m_22168_(tag.m_128437_("Attributes", 10));
        // The saved effects come back as they were, without the events of a newly added effect.
        if (tag.m_128425_("ActiveEffects", 9)) {
            for (net.minecraft.nbt.Tag each : tag.m_128437_("ActiveEffects", 10)) {
                net.minecraft.world.effect.MobEffectInstance effect =
                        net.minecraft.world.effect.MobEffectInstance.m_19560_((net.minecraft.nbt.CompoundTag) each);
                if (effect != null) activeEffects.put(effect.m_19544_(), effect);
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20919_ = tag.m_128451_("DeathTime");
        super.m_7378_(tag);
    }
}
