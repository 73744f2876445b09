/*
 * Keeps owned pets from dying: damage that would kill one, or a death event, instead puts it into
 * a rest state where it is inert until healed back to full health. Feeding heals and restores qi
 * by tier, opens a timed care window and adds intimacy on a cooldown. Intimacy runs from -100 to
 * 100, and reaching -100 breaks the pact and turns the pet on its former owner. The handlers share
 * two tags in the pet's persistent data, the pact tag under "YulingPact233" and the rest tag under
 * REST. A pact shield absorbs damage before the lethal check, and fighting near an owner records a
 * timed threat that limits which targets pets may take.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.beast.JiangshiRecall;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.companion.CompanionCombat;
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastMetamorphosisHandler;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastCare {
    /**
     * Its presence in persistent data is what sleeping() tests; its value holds the pre-rest NoAI
     * flag and pose that awaken restores.
     */
    public static final String REST = "YulingRest235";

    private BeastCare() {
    }

    /**
     * Has only a category and colour here; shield applies it and clearShield removes it as the
     * visible sign of an active shield.
     */
    public static final class AegisEffect extends MobEffect {
        public AegisEffect() {
            super(MobEffectCategory.BENEFICIAL, 0x68DAFF);
        }
    }

    public static final class RestEffect extends MobEffect {
        public RestEffect() {
            super(MobEffectCategory.NEUTRAL, 0x6EC2AD);
        }
    }

    /**
     * Callers that change this tag write it back under the same key, as changeIntimacy and feed
     * do.
     */
    public static CompoundTag pact(Entity pet) {
        return pet.getPersistentData().m_128469_("YulingPact233");
    }

    public static boolean sleeping(Entity pet) {
        return pet != null && pet.getPersistentData().m_128441_(REST);
    }

    public static int intimacy(Entity pet) {
        return Math.max(-100, Math.min(100, pact(pet).m_128451_("Intimacy")));
    }

    /**
     * Requires the Intimacy key to exist, so a pet that never had intimacy recorded cannot count
     * as betrayed.
     */
    public static boolean betrayed(Entity pet) {
        return pact(pet).m_128441_("Intimacy") && intimacy(pet) <= -100;
    }

    /**
     * Adds in long arithmetic and clamps, so an extreme change cannot overflow; e.g. -98 with
     * change -5 gives -103, clamped to -100, which breaks the pact. Breaking removes the pet from
     * the owner's registry, moves Owner to FormerOwner235, drops the shield, clears owner and
     * order keys used by other pet systems, and targets the former owner if that owner is loaded.
     */
    public static int changeIntimacy(Mob pet, int change) {
        CompoundTag pact = pact(pet);
        int value = (int) Math.max(-100L,
                Math.min(100L, (long) intimacy(pet) + change));
        pact.m_128405_("Intimacy", value);
        pet.getPersistentData().m_128365_("YulingPact233", pact);
        // Needs a current owner, so a pet already at -100 without one does not run the break
        // again.
        if (value <= -100 && BeastPacts.owner(pet) != null
                && pet.m_9236_() instanceof ServerLevel level) {
            UUID owner = BeastPacts.owner(pet);
            BeastPacts.get(level).remove(pet.m_20148_());
            pact.m_128473_("Owner");
            pact.m_128362_("FormerOwner235", owner);
            clearShield(pet);
            for (String key : List.of("MowuOwner171", "MowuOrder171",
                    "TaotieOwner158", "TaotieOrder158", "JiangshiOwner173"))
                pet.getPersistentData().m_128473_(key);
            if (level.m_8791_(owner) instanceof LivingEntity owned) pet.m_6710_(owned);
        }
        return value;
    }

    /**
     * Returns early if already resting, so the saved NoAI flag and pose are never overwritten with
     * the resting values. Any merge with the owner is ended first, then the pet loses its target,
     * path and motion, gets AI switched off and a sleeping pose, and drops to at most 1 health.
     */
    public static void enterRest(Mob pet) {
        if (sleeping(pet)) return;
        clearShield(pet);
        if (pet.m_9236_() instanceof ServerLevel level) {
            UUID ownerId = BeastPacts.owner(pet);
            ServerPlayer owner = ownerId == null ? null : level.m_7654_().m_6846_().m_11259_(ownerId);
            if (owner != null && YulingArts.merged(pet)) YulingArts.end(owner);
        }
        CompoundTag rest = new CompoundTag();
        rest.m_128379_("NoAI", pet.m_21525_());
        rest.m_128359_("Pose", pet.m_20089_().name());
        pet.getPersistentData().m_128365_(REST, rest);
        pet.m_20153_();
        pet.m_6710_(null);
        pet.m_21573_().m_26573_();
        pet.m_20256_(Vec3.f_82478_);
        pet.m_21557_(true);
        pet.m_20124_(Pose.SLEEPING);
        // Uses min with max health so a mob whose maximum is below 1 is not set above it.
        pet.m_21153_(Math.min(1.0F, pet.m_21233_()));
        pet.m_20095_();
        pet.m_7292_(new MobEffectInstance(ModEffects.YULING_REST.get(), Integer.MAX_VALUE, 0, false, false, true));
        // Each rest costs 5 intimacy; with no other changes, twenty rests take a pet from 0 to
        // -100 and break the pact.
        changeIntimacy(pet, -5);
    }

    /**
     * A pose name that no longer parses falls back to STANDING instead of failing. Removing the
     * REST key is what ends sleeping() for every handler.
     */
    private static void awaken(Mob pet) {
        CompoundTag rest = pet.getPersistentData().m_128469_(REST);
        pet.m_21557_(rest.m_128471_("NoAI"));
        try {
            pet.m_20124_(Pose.valueOf(rest.m_128461_("Pose")));
        } catch (IllegalArgumentException error) {
            pet.m_20124_(Pose.STANDING);
        }
        pet.getPersistentData().m_128473_(REST);
        pet.m_21195_(ModEffects.YULING_REST.get());
        pet.m_6710_(null);
        pet.m_6210_();
    }

    /**
     * Tier is clamped to 1..3 and picks 5%, 15% or 35% of max health and qi; e.g. max health 40 at
     * tier 2 heals 6, while max 10 at tier 1 gives 0.5, raised to the minimum of 1.
     */
    public static void feed(Mob pet, LivingEntity feeder, int tier) {
        tier = Math.max(1, Math.min(3, tier));
        double fraction = tier == 3 ? .35D : tier == 2 ? .15D : .05D;
        heal(pet, (float) Math.max(1.0D, pet.m_21233_() * fraction));
        restoreQi(pet, fraction);
        CompoundTag pact = pact(pet);
        long now = pet.m_9236_().m_46467_();
        // A new care window of 1200, 1800 or 2400 ticks replaces the stored one only if that has
        // lapsed or the new tier is at least as high, so a cheap feed cannot cut short a richer
        // window.
        if (pact.m_128454_("CareUntil235") <= now || tier >= pact.m_128451_("CareTier235")) {
            pact.m_128405_("CareTier235", tier);
            pact.m_128356_("CareUntil235", now + (tier == 3 ? 2400L : tier == 2 ? 1800L : 1200L));
        }
        pet.getPersistentData().m_128365_("YulingPact233", pact);
        bond(pet, feeder);
        // The heal above goes through heal(), which the healing handler lets through, so feeding
        // to full health wakes a resting pet at once.
        if (sleeping(pet) && pet.m_21223_() >= pet.m_21233_()) awaken(pet);
    }

    /**
     * Only pets with recorded intimacy, and only their owner or anyone when unowned, gain +1, at
     * most once per 6000 ticks; e.g. a counted feed at tick 10000 blocks the next until 16000.
     */
    public static void bond(Mob pet, LivingEntity feeder) {
        CompoundTag pact = pact(pet);
        if (!pact.m_128441_("Intimacy")) return;
        long now = pet.m_9236_().m_46467_();
        UUID owner = BeastPacts.owner(pet);
        if (owner != null && !owner.equals(feeder.m_20148_())) return;
        if (pact.m_128441_("IntimacyFed235") && now - pact.m_128454_("IntimacyFed235") < 6000L) return;
        pact.m_128356_("IntimacyFed235", now);
        changeIntimacy(pet, 1);
    }

    /**
     * Marks heals made by this class so the healing handler can allow them on resting pets while
     * cancelling all others.
     */
    private static final ThreadLocal<Boolean> HEALING = ThreadLocal.withInitial(() -> false);

    /**
     * The finally block resets the flag even if healing throws; a flag left true would let every
     * later heal on sleeping pets pass.
     */
    private static void heal(Mob pet, float amount) {
        HEALING.set(true);
        try {
            pet.m_5634_(amount);
        } finally {
            HEALING.set(false);
        }
    }

    /**
     * Rounds up, gives at least 1 and caps at Integer.MAX_VALUE before the cast; e.g. max qi 250
     * at 15% gives 37.5, rounded to 38. Other mob types get no qi.
     */
    private static void restoreQi(Mob pet, double fraction) {
        if (pet instanceof BeastCombatant beast) {
            beast.restoreQi((int) Math.min(Integer.MAX_VALUE,
                    Math.max(1.0D, Math.ceil(beast.getMaxQi() * fraction))));
        } else if (pet instanceof WanderingCultivatorEntity cultivator) {
            cultivator.addQi((int) Math.min(Integer.MAX_VALUE,
                    Math.max(1.0D, Math.ceil(cultivator.getMaxQi() * fraction))));
        }
    }

    /**
     * Needs a live owner in the same level within 8 blocks (64 squared) with line of sight, owning
     * the pact, and a CultivatorLike pet at Nascent Soul or above that is not Mowu by type or
     * bloodline, not resting and not merged.
     */
    public static boolean canChangeForm(ServerPlayer owner, Mob pet) {
        return owner != null && owner.m_6084_() && owner.m_9236_() == pet.m_9236_()
                && owner.m_20280_(pet) <= 64.0D && owner.m_142582_(pet)
                && owner.m_20148_().equals(BeastPacts.owner(pet))
                && (pet instanceof CultivatorLike cultivator)
                && cultivator.getRealm().powerIndex() >= Realm.NASCENT_SOUL.powerIndex()
                && !(pet instanceof MowuEntity) && !MowuRules.family(cultivator.bloodline())
                && !sleeping(pet) && !YulingArts.merged(pet) && !pet.m_20160_();
    }

    /**
     * Flips human form: beasts through a persistent flag and a sync, wandering cultivators through
     * setNpcRace. Target and path are dropped so old pursuit does not carry over.
     */
    public static boolean changeForm(ServerPlayer owner, Mob pet) {
        if (!canChangeForm(owner, pet)) return false;
        if (pet instanceof BeastCombatant beast) {
            pet.getPersistentData().m_128379_("teldavo_cultivation:beast_human_form", !beast.humanForm());
            pet.m_6210_();
            BeastMetamorphosisHandler.sync(beast, null);
        } else if (pet instanceof WanderingCultivatorEntity cultivator) {
            cultivator.setNpcRace(cultivator.race(), cultivator.bloodline(), !cultivator.humanForm());
            pet.m_6210_();
        }
        pet.m_6710_(null);
        pet.m_21573_().m_26573_();
        return true;
    }

    /**
     * A null target is always allowed so clearing can never be vetoed. Owned, unmerged pets may
     * take only an assigned target, the entity the m_21188_ call returns, or a recorded threat
     * whose ThreatUntil235 has not passed.
     */
    public static boolean allowedTarget(Mob pet, LivingEntity target) {
        if (target == null) return true;
        if (sleeping(pet) || sleeping(target) || BeastPacts.allies(pet, target)) return false;
        if (BeastPacts.owner(pet) == null || YulingArts.merged(pet)) return true;
        if (CompanionCombat.assigned(pet, target)) return true;
        CompoundTag pact = pact(pet);
        return target == pet.m_21188_() || (pact.m_128403_("Threat235")
                && pact.m_128342_("Threat235").equals(target.m_20148_())
                && pact.m_128454_("ThreatUntil235") >= pet.m_9236_().m_46467_());
    }

    /**
     * Each loaded, live, awake, unmerged pet of the owner within 64 blocks (4096 squared) of both
     * owner and enemy gets a 600-tick threat. The threat is stored before the target is set so
     * allowedTarget accepts it when the target handler runs.
     */
    private static void defend(LivingEntity owner, LivingEntity enemy) {
        if (enemy == null || owner == enemy || !enemy.m_6084_() || !(owner.m_9236_() instanceof ServerLevel level)
                || BeastPacts.allies(owner, enemy)) return;
        for (UUID uuid : BeastPacts.get(level).pets(owner.m_20148_())) {
            if (!(level.m_8791_(uuid) instanceof Mob pet) || !pet.m_6084_() || sleeping(pet)
                    || YulingArts.merged(pet) || pet.m_20280_(owner) > 4096.0D
                    || pet.m_20280_(enemy) > 4096.0D) continue;
            CompoundTag pact = pact(pet);
            pact.m_128362_("Threat235", enemy.m_20148_());
            pact.m_128356_("ThreatUntil235", level.m_46467_() + 600L);
            pet.m_6710_(enemy);
        }
    }

    private static void clearShield(Mob pet) {
        pact(pet).m_128473_("Shield235");
        pact(pet).m_128473_("ShieldUntil235");
        pet.m_21195_(ModEffects.YULING_AEGIS.get());
    }

    /**
     * Collects the owner's live, awake, unmerged pets within 32 blocks (1024 squared) and in line
     * of sight, returned as an unmodifiable copy.
     */
    public static List<LivingEntity> shieldTargets(LivingEntity owner) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return List.of();
        List<LivingEntity> targets = new ArrayList<>();
        for (UUID uuid : BeastPacts.get(level).pets(owner.m_20148_()))
            if (level.m_8791_(uuid) instanceof Mob pet && pet.m_6084_()
                    && owner.m_20148_().equals(BeastPacts.owner(pet)) && !sleeping(pet)
                    && !YulingArts.merged(pet) && owner.m_20280_(pet) <= 1024.0D
                    && owner.m_142582_(pet)) targets.add(pet);
        return List.copyOf(targets);
    }

    /**
     * Absorbs 20% of max health for 200 ticks, matching the effect's duration; e.g. max health 50
     * gives a 10-point shield.
     */
    public static void shield(Mob pet) {
        CompoundTag pact = pact(pet);
        pact.m_128350_("Shield235", pet.m_21233_() * .2F);
        pact.m_128356_("ShieldUntil235", pet.m_9236_().m_46467_() + 200L);
        pet.m_7292_(new MobEffectInstance(ModEffects.YULING_AEGIS.get(), 200, 0, false, false, true));
        if (pet.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123809_, pet.m_20185_(), pet.m_20186_() + Math.min(2.0F, pet.m_20206_()) * .6D,
                    pet.m_20189_(), 24, .6D, .8D, .6D, .03D);
            level.m_5594_(null, pet.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.NEUTRAL, .65F, 1.25F);
        }
    }

    /**
     * Damage sources in the tag tested here pass untouched. The shield absorbs first, so a hit it
     * soaks may no longer be lethal; e.g. shield 10 against 14 leaves 4 damage and clears the
     * emptied shield. Damage still at or above current health is zeroed and the pet rests; pets
     * that JiangshiRecall.ownsReturn claims are left to die.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void lethal(LivingDamageEvent event) {
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (event.getEntity() instanceof Mob pet && BeastPacts.owner(pet) != null && !sleeping(pet)) {
            CompoundTag pact = pact(pet);
            float shield = pact.m_128457_("Shield235");
            if (shield > 0.0F && Float.isFinite(shield)
                    && pact.m_128454_("ShieldUntil235") > pet.m_9236_().m_46467_()) {
                // Negative amounts count as zero so a shield can never grow from a hit.
                float consumed = Math.min(Math.max(0.0F, event.getAmount()), shield);
                event.setAmount(event.getAmount() - consumed);
                pact.m_128350_("Shield235", shield - consumed);
                if (shield - consumed <= 0.0F) clearShield(pet);
            }
        }
        if (event.getEntity() instanceof Mob pet && BeastPacts.owner(pet) != null
                && !JiangshiRecall.ownsReturn(pet) && !sleeping(pet) && event.getAmount() >= pet.m_21223_()) {
            event.setAmount(0.0F);
            enterRest(pet);
        }
    }

    /**
     * Catches deaths that bypass the damage handler: the death is cancelled and health reset to at
     * most 1 so the pet is not left at zero.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (event.getEntity() instanceof Mob pet && BeastPacts.owner(pet) != null
                && !JiangshiRecall.ownsReturn(pet)) {
            event.setCanceled(true);
            if (!sleeping(pet)) enterRest(pet);
            pet.m_21153_(Math.min(1.0F, pet.m_21233_()));
        }
    }

    /**
     * Cancels any hit on a resting entity and any hit from a resting attacker, so resting pets
     * neither take nor deal damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (!sleeping(event.getEntity()) && !(event.getSource().m_7639_() instanceof LivingEntity attacker
                && sleeping(attacker))) return;
        event.setCanceled(true);
    }

    /**
     * Resting pets recover only through heal(), called from feeding and the per-second tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void healing(LivingHealEvent event) {
        if (sleeping(event.getEntity()) && !HEALING.get()) event.setCanceled(true);
    }

    /**
     * Runs last and also receives cancelled attacks, so pets answer even hits another handler
     * blocked. Both sides are defended: the victim's pets turn on the attacker, and the attacker's
     * pets join against the victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void combat(LivingAttackEvent event) {
        if (event.getAmount() <= 0.0F || !(event.getSource().m_7639_() instanceof LivingEntity actor)
                || sleeping(actor) || sleeping(event.getEntity())) return;
        defend(actor, event.getEntity());
        defend(event.getEntity(), actor);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob pet && !allowedTarget(pet, event.getNewTarget()))
            event.setCanceled(true);
    }

    /**
     * Mobs with no rest, no owner and no active care window return at once. While resting the pet
     * is pinned every tick, keeping only downward vertical motion so it still falls.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob pet) || !(pet.m_9236_() instanceof ServerLevel level)) return;
        boolean rest = sleeping(pet);
        UUID ownerId = BeastPacts.owner(pet);
        boolean careTicking = pet.getPersistentData().m_128441_("YulingPact233")
                && pact(pet).m_128454_("CareUntil235") > level.m_46467_();
        if (!rest && ownerId == null && !careTicking) return;

        if (rest) {
            pet.m_6710_(null);
            pet.m_21573_().m_26573_();
            pet.m_21557_(true);
            pet.m_20124_(Pose.SLEEPING);
            Vec3 motion = pet.m_20184_();
            pet.m_20256_(new Vec3(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D));
            pet.m_20095_();
        }
        // The rest of the work runs once every 20 ticks, one second.
        if (pet.f_19797_ % 20 != 0) return;

        CompoundTag pact = pact(pet);
        long now = level.m_46467_();
        if (pact.m_128457_("Shield235") > 0.0F) {
            if (pact.m_128454_("ShieldUntil235") <= now) clearShield(pet);
            else {
                // 护盾光环：沿实体宽度的环形粒子
                double halo = Math.min(2.5D, pet.m_20205_() * 0.6D + 0.3D);
                // The halo radius is width × 0.6 + 0.3, capped at 2.5; e.g. width 1 gives 0.9.
                double rise = Math.min(2.0F, pet.m_20206_()) * 0.6D;
                DustParticleOptions ring =
                        new DustParticleOptions(
                                new Vector3f(0.38F, 0.85F, 1.0F), 0.8F);
                for (int i = 0; i < 8; i++) {
                    // Eight points 45° apart rotate 0.06 radians per game tick, and the doubled
                    // angle gives a small vertical wobble.
                    double angle = i * Math.PI / 4.0D + now * 0.06D;
                    level.m_8767_(ring, pet.m_20185_() + Math.cos(angle) * halo,
                            pet.m_20186_() + rise + Math.sin(angle * 2.0D) * 0.15D,
                            pet.m_20189_() + Math.sin(angle) * halo, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }
        // The care tier counts only while its window is open.
        int care = pact.m_128454_("CareUntil235") > now ? pact.m_128451_("CareTier235") : 0;
        if (rest || care > 0) {
            // Heals 2%, 1% or 0.5% of max health per second by care tier, or 0.2% when resting
            // without care; e.g. max 100 from 1 health at 0.2 per second reaches full in about 495
            // seconds.
            double fraction = care == 3 ? .02D : care == 2 ? .01D : care == 1 ? .005D : .002D;
            heal(pet, (float) (pet.m_21233_() * fraction));
            restoreQi(pet, fraction);
        }
        // The rest effect is put back if something removed it, and the return keeps a resting pet
        // out of the companionship counting and following below.
        if (rest) {
            if (!pet.m_21023_(ModEffects.YULING_REST.get()))
                pet.m_7292_(new MobEffectInstance(ModEffects.YULING_REST.get(), Integer.MAX_VALUE, 0, false, false, true));
            if (pet.m_21223_() >= pet.m_21233_()) awaken(pet);
            else level.m_8767_(ParticleTypes.f_123810_, pet.m_20185_(), pet.m_20186_() + Math.min(1.5D, pet.m_20206_()),
                    pet.m_20189_(), 1, .2D, .1D, .2D, 0.0D);
            return;
        }

        LivingEntity owner = ownerId == null ? null
                : level.m_8791_(ownerId) instanceof LivingEntity living ? living : null;
        // With the owner within 64 blocks, each second adds 20 to the neglect counter when health
        // is below a quarter, otherwise to the companionship counter; a counter reaching 12000
        // (ten minutes) resets and moves intimacy by -1 or +1.
        if (owner != null && owner.m_6084_() && owner.m_20280_(pet) <= 4096.0D) {
            boolean neglected = pet.m_21223_() < pet.m_21233_() * .25F;
            String counter = neglected ? "Neglect235" : "Companionship235";
            int seconds = pact.m_128451_(counter) + 20;
            pact.m_128405_(counter, seconds);
            if (seconds >= 12000) {
                pact.m_128405_(counter, 0);
                changeIntimacy(pet, neglected ? -1 : 1);
            }
            // With no orders and no target, a pet more than 10 blocks (100 squared) from its owner
            // walks back at speed 0.9, unless its AI is off, it is merged, or the m_20159_ or
            // m_20160_ check holds.
            if (!CompanionOrders.active(pet) && pet.m_5448_() == null && pet.m_20280_(owner) > 100.0D
                    && !pet.m_20159_() && !pet.m_20160_() && !pet.m_21525_() && !YulingArts.merged(pet))
                pet.m_21573_().m_5624_(owner, 0.9D);
        }
        // Drops a target that is no longer allowed, such as a threat whose ThreatUntil235 has
        // passed.
        if (pet.m_5448_() != null && !allowedTarget(pet, pet.m_5448_())) pet.m_6710_(null);
    }
}
