/*
 * Turns souls stored in a banner ledger into temporary living copies, called projections, that
 * fight for the summoner, and uses Forge event handlers to enforce their lifetime and limits.
 * summon checks the limits, calls create to rebuild a body from the soul's saved data, places it
 * on a ring around the owner and leases the soul to it. create also writes the KEY compound
 * (Owner, Banner, Soul, Epoch) that every other method reads. On each living tick the lease,
 * expiry, owner distance and owner death epoch are rechecked, and any failure leads to dismiss.
 * The remaining handlers block friendly hits, cancel deaths, drops, XP and player interactions,
 * discard items tagged as copies, and pass the tag on to split offspring and vexes through
 * inherit.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuCombat;
import com.teldavo.cultivation.cultivation.beast.MowuRitualFx;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuWeakness;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerLifecycleData;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BannerProjections {
    private BannerProjections() {}
    /**
     * Name of the persistent-data compound that holds a projection's Owner, Banner, Soul, Epoch
     * and optional Root entries.
     */
    public static final String KEY = "BannerProjection212";

    /**
     * Only the Owner entry decides this. inherit copies the whole compound, so children and vexes
     * of a projection also count as projections.
     */
    public static boolean isProjection(Entity entity) {
        return entity != null && entity.getPersistentData().m_128469_(KEY).m_128403_("Owner");
    }
    public static UUID banner(Entity entity) {
        CompoundTag tag = entity.getPersistentData().m_128469_(KEY);
        return tag.m_128403_("Banner") ? tag.m_128342_("Banner") : null;
    }
    /**
     * A directly summoned projection has no Root, so its own UUID is used. That is the UUID summon
     * stores as soul.lease, so the lease checks in tick and dismiss match it.
     */
    private static UUID root(Entity entity) {
        CompoundTag tag = entity.getPersistentData().m_128469_(KEY);
        return tag.m_128403_("Root") ? tag.m_128342_("Root") : entity.m_20148_();
    }

    /**
     * Copies the parent's compound and pins Root to the parent's root, so every descendant in a
     * chain points at the entity that holds the lease. Calls with a non-projection parent do
     * nothing.
     */
    public static void inherit(Entity child, Entity parent) {
        if (!isProjection(parent)) return;
        CompoundTag tag = parent.getPersistentData().m_128469_(KEY).m_6426_();
        tag.m_128362_("Root", root(parent));
        child.getPersistentData().m_128365_(KEY, tag);
    }

    /**
     * Resolves the Owner UUID in the server level. It gives null on a client level, when the entry
     * is missing, or when the found entity is not living, so callers treat null as "no owner
     * present".
     */
    public static LivingEntity owner(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag tag = entity.getPersistentData().m_128469_(KEY);
        Entity owner = tag.m_128403_("Owner") ? level.m_8791_(tag.m_128342_("Owner")) : null;
        return owner instanceof LivingEntity living ? living : null;
    }

    /**
     * True when the target is the owner itself or, according to SummonOwnerRules, the owner's own
     * creature or mount.
     */
    public static boolean friendly(Entity source, LivingEntity target) {
        if (!isProjection(source) || target == null) return false;
        LivingEntity owner = owner(source);
        return owner == target || owner != null && SummonOwnerRules.isOwnCreatureOrMount(owner, target);
    }

    /**
     * All checks must pass: a resolved owner, a live target other than the source, no player whose
     * f_35934_ ability flag is set, not friendly, and SummonOwnerRules.canHarm. The ServerLevel
     * cast cannot fail at that point, because owner() is non-null only on a server level.
     */
    public static boolean mayTarget(LivingEntity source, LivingEntity target) {
        LivingEntity owner = owner(source);
        return owner != null && target != null && target != source && target.m_6084_()
                && !target.m_5833_() && (!(target instanceof Player player)
                        || !player.m_150110_().f_35934_)
                && !friendly(source, target)
                && SummonOwnerRules.canHarm((ServerLevel) source.m_9236_(), source, target);
    }

    /**
     * Serializes each registered attribute the entity has, with its modifiers under "Modifiers".
     * create reads such a list back from the soul's BannerAttributes212 entry.
     */
    public static ListTag attributes(LivingEntity entity) {
        ListTag list = new ListTag();
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES) {
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance == null) continue;
            CompoundTag tag = instance.m_22136_();
            ListTag modifiers = new ListTag();
            for (AttributeModifier modifier : instance.m_22122_()) {
                modifiers.add(modifier.m_22219_());
            }
            tag.m_128365_("Modifiers", modifiers);
            list.add(tag);
        }
        return list;
    }

    /**
     * Returns null whenever the body cannot be built. For player souls it first converts the
     * player data into a wandering cultivator body. It does this through a FakePlayer and the
     * cultivator's configureBannerPlayer, and stores the result under BannerPlayerBody212. It then
     * loads that body, never the player data, into a fresh cultivator.
     */
    public static LivingEntity create(ServerLevel level, LivingEntity owner,
                                      UUID banner, BannerLedger.Soul soul) {
        CompoundTag body = soul.entity.m_6426_();
        LivingEntity entity;
        if (soul.type.equals("minecraft:player")) {
            // Type 10 is the NBT compound tag id, so the conversion runs only when no compound
            // body has been stored yet.
            if (!body.m_128425_("BannerPlayerBody212", 10)) {
                GameProfile profile = NbtUtils.m_129228_(soul.profile);
                if (profile == null) return null;
                FakePlayer player = new FakePlayer(level, profile);
                player.m_20258_(body.m_6426_());
                CultivationData data = CultivationCapability.get(player)
                        .orElse(null);
                if (data == null) return null;
                WanderingCultivatorEntity source =
                        ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                if (source == null) return null;
                source.configureBannerPlayer(player, data, soul.profile);
                CompoundTag saved = new CompoundTag();
                source.m_20240_(saved);
                body.m_128365_("BannerPlayerBody212", saved);
            }
            entity = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            body = body.m_128469_("BannerPlayerBody212").m_6426_();
        } else {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(soul.type));
            Entity created = type == null ? null : type.m_20615_(level);
            // Non-living types and player types are rejected, so only the player branch above can
            // produce a humanoid copy.
            if (!(created instanceof LivingEntity living) || created instanceof Player) return null;
            entity = living;
        }
        if (entity == null) return null;
        // Identity, position, motion, riding, leash and hurt-state entries are removed so the copy
        // takes none of the soul's old placement or links. A fresh random UUID is assigned after
        // loading.
        for (String key : List.of("UUID", "Pos", "Motion", "Passengers", "Leash", "HurtBy",
                "DeathTime", "HurtTime", "PortalCooldown")) {
            body.m_128473_(key);
        }
        // Health is raised to at least 1 so the copy does not load dead. For example, an
        // originalHealth of 0 becomes 1.
        body.m_128350_("Health", Math.max(1, soul.originalHealth));
        body.m_128376_("Fire", (short) -1);
        body.m_128379_("NoAI", false);
        body.m_128379_("Invulnerable", false);
        // Items are tagged before loading so every stack the copy carries has BannerCopy212.
        // joined then discards any such stack that turns into an item entity.
        markCopies(body);
        entity.m_20258_(body);
        entity.m_20084_(UUID.randomUUID());
        entity.f_20919_ = 0;
        entity.f_20916_ = 0;
        entity.f_19789_ = 0.0F;
        entity.m_20256_(Vec3.f_82478_);
        // Reapplies the attribute list taken by attributes(), if the soul has one. Type 10 keeps
        // only compound entries.
        ListTag attributes = soul.entity.m_128437_("BannerAttributes212", 10);
        if (!attributes.isEmpty()) entity.m_21204_().m_22168_(attributes);

        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Owner", owner.m_20148_());
        tag.m_128362_("Banner", banner);
        tag.m_128362_("Soul", soul.id);
        // Stores the owner's current death epoch. tick dismisses the copy once the owner's epoch
        // moves on, so copies do not outlive an owner death.
        tag.m_128356_("Epoch", SummonOwnerLifecycleData.currentDeathEpoch(
                level.m_7654_(), owner.m_20148_()));
        entity.getPersistentData().m_128365_(KEY, tag);
        entity.m_21153_(entity.m_21233_());

        // No saved entity data: build the body from the soul's recorded stats.
        if (soul.entity.m_128456_()) {
            // The recorded stats become base values with a floor of 1. Health is refilled
            // afterwards, because raising the maximum does not raise current health.
            AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
            if (health != null) health.m_22100_(Math.max(1, soul.health));
            AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
            if (attack != null) attack.m_22100_(Math.max(1, soul.attack));
            if (entity instanceof AbstractSkeleton) {
                entity.m_8061_(EquipmentSlot.MAINHAND,
                        new ItemStack(Items.f_42411_));
            }
            entity.m_21153_(entity.m_21233_());
        }

        // The null, false and zero resets below clear carried-over combat and AI state, including
        // the Mob target that the goals also manage through m_6710_, so the copy starts with no
        // target.
        entity.m_6703_(null);
        entity.m_21335_(null);
        if (entity instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21553_(false);
            mob.m_21530_();
            mob.m_6710_(null);
            mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                mob.m_21409_(slot, 0.0F);
            }
        }
        if (entity instanceof NeutralMob neutral) {
            neutral.m_6925_(null);
            neutral.m_7870_(0);
        }
        // Tamable copies are bound to the summoner's UUID, whatever the saved body held.
        if (entity instanceof TamableAnimal animal) {
            animal.m_21816_(owner.m_20148_());
            animal.m_21839_(false);
            animal.m_21837_(false);
        }
        // Mowu copies get the summoner as MowuOwner171, and any stored MowuOrder171 is dropped.
        if (entity instanceof MowuEntity mowu) {
            mowu.getPersistentData().m_128362_("MowuOwner171", owner.m_20148_());
            mowu.getPersistentData().m_128473_("MowuOrder171");
        }
        return entity;
    }

    /**
     * Summoning is refused when any of these holds: the level is not a server level, the owner is
     * not alive, there is no account, the soul is missing, power is below cost, the soul already
     * has an unexpired lease, the owner already holds 6 leases, the account has 6 active leases,
     * or 32 projections are within 96 blocks of the owner.
     */
    public static boolean summon(LivingEntity owner, ItemStack stack, BannerLedger.Soul soul) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_()) return false;
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account account = ledger.account(stack, false);
        long now = BannerStorage.now(level);
        int cost = YinluoSetEffects.summonCost(owner);
        if (account == null || soul == null || account.power < cost
                || soul.lease != null && soul.expires > now
                || ledger.leasedBy(owner.m_20148_(), now) >= 6
                || account.souls.values().stream().filter(value -> value.lease != null
                && value.expires > now).count() >= 6
                || level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(96),
                BannerProjections::isProjection).size() >= 32) return false;
        LivingEntity entity = create(level, owner, BannerLedger.key(stack), soul);
        if (entity == null) return false;
        // The ring clears both bodies with at least 2 blocks. For example, widths 0.6 and 0.6 give
        // 0.6 + 1 = 1.6, which the floor raises to 2.
        double radius = Math.max(2, (owner.m_20205_() + entity.m_20205_()) * 0.5 + 1);
        // There are 24 tries. Because i / 12 is integer division, tries 0 to 11 use the base ring
        // and tries 12 to 23 use a ring 2 blocks wider. The angle steps 30 degrees, so try 13 sits
        // at 30 degrees on the outer ring.
        for (int i = 0; i < 24; ++i) {
            double ring = radius + i / 12 * 2.0;
            double angle = i * Math.PI / 6;
            Vec3 pos = owner.m_20182_().m_82520_(Math.cos(angle) * ring, 0.1, Math.sin(angle) * ring);
            entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, owner.m_146908_(), 0);
            AABB box = entity.m_20191_();
            // A spot is skipped when any of the three level checks on the copy's bounding box
            // fails. The loop then moves to the next angle.
            if (!level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
                    || !level.m_6857_().m_61935_(box) || !level.m_45786_(entity)) continue;
            // The lease is written before the entity is added, because the spawned copy's first
            // tick already checks it. It is rolled back if the add fails. Expiry is 1200 units
            // after BannerStorage.now.
            soul.lease = entity.m_20148_();
            soul.leaseOwner = owner.m_20148_();
            soul.expires = now + 1200;
            if (!level.m_7967_(entity)) {
                soul.lease = null;
                soul.leaseOwner = null;
                soul.expires = 0;
                return false;
            }
            // Power is charged only after a successful spawn, so failed attempts cost nothing.
            account.power -= cost;
            BannerStorage.changed(ledger, account);
            BannerSouls.preview(stack, account);
            return true;
        }
        return false;
    }

    /**
     * The lease is released only if this entity's root holds it and no other live projection with
     * the same root is within 128 blocks. The surviving children of a split Mowu therefore keep
     * the soul leased until the last one goes.
     */
    public static void dismiss(LivingEntity entity) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            BannerLedger ledger = BannerLedger.get(level);
            CompoundTag tag = entity.getPersistentData().m_128469_(KEY);
            BannerLedger.Account account = ledger.account(banner(entity));
            BannerLedger.Soul soul = account == null || !tag.m_128403_("Soul") ? null
                    : account.souls.get(tag.m_128342_("Soul"));
            if (soul != null && root(entity).equals(soul.lease)) {
                boolean active = !level.m_6443_(LivingEntity.class,
                        entity.m_20191_().m_82400_(128),
                        other -> other != entity && isProjection(other)
                                && !other.m_213877_() && root(other).equals(root(entity))).isEmpty();
                if (!active) {
                    soul.lease = null;
                    soul.leaseOwner = null;
                    soul.expires = 0;
                    BannerStorage.changed(ledger, account);
                }
            }
            level.m_8767_(ParticleTypes.f_123762_, entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
        }
        entity.m_146870_();
    }

    /**
     * Runs at highest priority on every living tick. The distance check compares squared distance,
     * so 96 * 96 means 96 blocks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isProjection(entity) || !(entity.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = entity.getPersistentData().m_128469_(KEY);
        BannerLedger.Account account = BannerLedger.get(level).account(banner(entity));
        BannerLedger.Soul soul = account == null || !tag.m_128403_("Soul") ? null
                : account.souls.get(tag.m_128342_("Soul"));
        LivingEntity owner = owner(entity);
        if (soul == null || !root(entity).equals(soul.lease) || soul.expires <= BannerStorage.now(level)
                || owner == null || !owner.m_6084_() || entity.m_20280_(owner) > 96 * 96
                || tag.m_128454_("Epoch") != SummonOwnerLifecycleData.currentDeathEpoch(
                level.m_7654_(), owner.m_20148_())) {
            dismiss(entity);
            return;
        }
        // The goals are installed once per entity instance, because INSTALLED.add returns false
        // for entities already present. AssistGoal at -10 runs ahead of other target goals.
        // PassiveAssistGoal is only added to mobs that are not monsters, cultivator-like entities
        // or iron golems.
        if (entity instanceof Mob mob && INSTALLED.add(entity)) {
            mob.f_21346_.m_25352_(-10, new AssistGoal(mob));
            mob.f_21345_.m_25352_(4, new FollowGoal(mob));
            if (!(mob instanceof Monster) && !(mob instanceof CultivatorLike)
                    && !(mob instanceof IronGolem)) {
                mob.f_21345_.m_25352_(3, new PassiveAssistGoal(mob));
            }
        }
    }
    // Projections that already received their extra goals.
    private static final Set<LivingEntity> INSTALLED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * A target goal that keeps the mob aimed at whatever assist picks. Each tick it switches to a
     * newer pick. On stop it clears the mob's target only if that target is still its own.
     */
    private static final class AssistGoal extends Goal {
        final Mob mob;
        LivingEntity target;
        AssistGoal(Mob mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }
        @Override
        public boolean m_8036_() {
            target = assist(mob);
            return target != null;
        }
        @Override
        public boolean m_8045_() {
            return mayTarget(mob, target) && mob.m_20280_(target) < 96 * 96;
        }
        @Override
        public void m_8056_() { mob.m_6710_(target); }
        @Override
        public void m_8037_() {
            LivingEntity next = assist(mob);
            if (next != null) target = next;
            if (mob.m_5448_() != target) mob.m_6710_(target);
        }
        @Override
        public void m_8041_() {
            if (mob.m_5448_() == target) mob.m_6710_(null);
            target = null;
        }
    }
    /**
     * Candidates come in this order: the owner's Mob target, then m_21214_ if m_21215_ is within
     * 200 of the owner's f_19797_, then m_21188_ under the same window with m_21213_. For example,
     * 1000 minus 850 = 150, which is below 200, so that candidate is used. The result must pass
     * mayTarget and be within 96 blocks.
     */
    private static LivingEntity assist(Mob mob) {
        LivingEntity owner = owner(mob);
        if (owner == null) return null;
        LivingEntity target = owner instanceof Mob ally ? ally.m_5448_() : null;
        if (target == null && owner.f_19797_ - owner.m_21215_() < 200) {
            target = owner.m_21214_();
        }
        if (!mayTarget(mob, target) && owner.f_19797_ - owner.m_21213_() < 200) {
            target = owner.m_21188_();
        }
        return mayTarget(mob, target) && mob.m_20280_(target) < 96 * 96 ? target : null;
    }
    /**
     * Gives mobs the goal treats as lacking their own attack a simple melee. It runs while the
     * current target is valid. When the boxes, with this mob's inflated by 1, intersect and
     * m_142582_ passes, it deals the attack attribute value, or 1 if the mob has none, once per 20
     * ticks. Otherwise it repaths every 10 ticks at speed 1.1.
     */
    private static final class PassiveAssistGoal extends Goal {
        final Mob mob;
        int cooldown;
        PassiveAssistGoal(Mob mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override
        public boolean m_8036_() {
            return mayTarget(mob, mob.m_5448_());
        }
        @Override
        public boolean m_8045_() { return m_8036_(); }
        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30, 30);
            if (cooldown > 0) --cooldown;
            if (mob.m_20191_().m_82400_(1).m_82381_(target.m_20191_())
                    && mob.m_142582_(target)) {
                if (cooldown == 0) {
                    AttributeInstance attribute = mob.m_21051_(Attributes.f_22281_);
                    target.m_6469_(mob.m_269291_().m_269333_(mob),
                            attribute == null ? 1 : (float) attribute.m_22135_());
                    cooldown = 20;
                }
            } else if (mob.f_19797_ % 10 == 0) {
                mob.m_21573_().m_5624_(target, 1.1);
            }
        }
        @Override
        public void m_8041_() { mob.m_21573_().m_26573_(); }
    }
    /**
     * Follows only while the mob has no target. It starts beyond 6 blocks (squared 36) and keeps
     * going until within 3 blocks (squared 9). The gap stops it from toggling at a single
     * distance.
     */
    private static final class FollowGoal extends Goal {
        final Mob mob;
        FollowGoal(Mob mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override
        public boolean m_8036_() {
            LivingEntity owner = owner(mob);
            return owner != null && mob.m_5448_() == null && mob.m_20280_(owner) > 36;
        }
        @Override
        public boolean m_8045_() {
            LivingEntity owner = owner(mob);
            return owner != null && mob.m_5448_() == null && mob.m_20280_(owner) > 9;
        }
        @Override
        public void m_8037_() {
            LivingEntity owner = owner(mob);
            if (owner != null && mob.f_19797_ % 10 == 0) {
                mob.m_21563_().m_148051_(owner);
                mob.m_21573_().m_5624_(owner, 1.1);
            }
        }
        @Override
        public void m_8041_() { mob.m_21573_().m_26573_(); }
    }

    /**
     * Lowest priority lets this veto run after other handlers have chosen a target. Invalid new
     * targets are replaced with null.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        if (isProjection(event.getEntity())
                && event.getNewTarget() != null && !mayTarget(event.getEntity(), event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // The attack event and the hurt event both use the same protection check.
        if (protectedHit(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        if (protectedHit(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    /**
     * A hit is blocked when the direct attacker is friendly toward the victim. Otherwise, if the
     * attacker is a projection or is reached through one via its summon-owner chain, the attacker
     * is resolved through CombatAttackerResolver and checked again. Victims outside a server level
     * are never protected.
     */
    private static boolean protectedHit(LivingEntity victim, DamageSource source) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) return false;
        Entity entity = source.m_7639_();
        if (entity instanceof LivingEntity attacker && friendly(attacker, victim)) return true;
        if (!(entity instanceof LivingEntity attacker && hasProjectionOwner(attacker, level))) {
            return false;
        }
        LivingEntity actual = CombatAttackerResolver.resolve(level, source);
        return actual != null && friendly(actual, victim);
    }

    /**
     * Walks up the OwnedSummon owner chain for at most 8 steps. The seen set ends the walk if a
     * UUID repeats.
     */
    private static boolean hasProjectionOwner(LivingEntity entity, ServerLevel level) {
        Set<UUID> seen = new HashSet<>();
        for (int i = 0; i < 8 && entity != null && seen.add(entity.m_20148_()); ++i) {
            if (isProjection(entity)) return true;
            entity = entity instanceof OwnedSummon summon ? summon.owner(level) : null;
        }
        return false;
    }

    /**
     * A projection death is cancelled and turned into dismiss, and the method returns true so
     * callers know it was handled. Events that are already cancelled are left alone.
     */
    public static boolean finishDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isProjection(entity) || event.isCanceled()) return false;
        event.setCanceled(true);
        if (entity instanceof MowuEntity mowu && entity.m_9236_() instanceof ServerLevel level) {
            if (mowu.stage() == 0) {
                MowuCombat.deathBurst(mowu);
            } else if (MowuRules.passive(mowu, Spell.MOWU_SPLIT)
                    && !MowuWeakness.splitBlocked(mowu, event.getSource())) {
                // room counts the dying entity itself among the 32 allowed within 96 blocks. For
                // example, 31 projections give room 1 and one child, and a room of 0 or less gives
                // none.
                int room = 32 - level.m_6443_(LivingEntity.class,
                        entity.m_20191_().m_82400_(96), BannerProjections::isProjection).size();
                for (int i = 0; i < Math.min(2, room); ++i) {
                    // Each child is built one body realm lower at PEAK, placed 2 blocks to the
                    // west or east, and given the tag through inherit, so it shares the lease
                    // root.
                    MowuArts.DeathRealm state = new MowuArts.DeathRealm(
                            MowuArts.previousBodyRealm(mowu.stage()), SubStage.PEAK, 0);
                    MowuEntity child = MowuArts.create(level,
                            entity.m_20182_().m_82520_(i == 0 ? -2 : 2, 0, 0), state,
                            owner(entity) == null ? null : owner(entity).m_20148_());
                    if (child != null) {
                        inherit(child, entity);
                        level.m_7967_(child);
                    }
                }
            }
            MowuRitualFx.draw(level, MowuRitualFx.Kind.SPLIT, entity.m_20182_(), entity.m_20182_(),
                    entity.m_20206_(), 0);
        }
        dismiss(entity);
        return true;
    }

    /**
     * Lowest priority lets other handlers cancel the death first, and finishDeath then skips it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        finishDeath(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent event) {
        // Drops are cancelled and XP is set to zero, so killing a copy yields nothing.
        if (isProjection(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void xp(LivingExperienceDropEvent event) {
        if (isProjection(event.getEntity())) event.setDroppedExperience(0);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Interactions are cancelled with SUCCESS, so they are consumed and the player cannot use
        // or trade with a copy.
        if (isProjection(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isProjection(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        }
    }
    // Tags every item stack inside the copied entity data so its drops can be discarded.
    private static void markCopies(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            // A compound with a string "id" (type 8) and a numeric "Count" (99 matches any numeric
            // type) is treated as an item stack and marked. KEY subtrees are not descended into.
            if (compound.m_128425_("id", 8) && compound.m_128425_("Count", 99)) {
                CompoundTag nbt = compound.m_128469_("tag");
                nbt.m_128379_("BannerCopy212", true);
                compound.m_128365_("tag", nbt);
            }
            for (String key : List.copyOf(compound.m_128431_())) {
                if (!key.equals(KEY)) markCopies(compound.m_128423_(key));
            }
        } else if (tag instanceof ListTag list) {
            list.forEach(BannerProjections::markCopies);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joined(EntityJoinLevelEvent event) {
        // Only joins where the level's m_5776_ check is false are handled.
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        // Item entities whose stack carries BannerCopy212 are cancelled, so a copy's gear never
        // reaches the world. A vex whose m_19749_ entity is a projection inherits its tag and so
        // falls under the same friendliness, cap and dismissal rules.
        if (entity instanceof ItemEntity item && item.m_32055_().m_41782_()
                && item.m_32055_().m_41783_().m_128471_("BannerCopy212")) {
            event.setCanceled(true);
        } else if (entity instanceof Vex vex && vex.m_19749_() != null && isProjection(vex.m_19749_())) {
            inherit(vex, vex.m_19749_());
        }
    }
}
