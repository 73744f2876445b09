/*
 * Casts cultivation spell arts for a caster that has maid cultivation state, on the server, and
 * runs the lasting effects those arts leave behind. tryCast checks the caster's condition, known
 * spells, cooldown, target and level capacity, then deploys the art one of three ways: an instant
 * punch, a fan of projectiles, or a controller entity that runs the art over time. Qi is debited
 * and the cooldown written only after deployment succeeds. The event handlers cancel vanilla
 * fire-tick damage on targets marked by maid fire, try an evasive blink when a defender is
 * attacked, boost fire damage inside a red fire domain, and on each tick pulse maid-fire damage
 * and release a cast pose. State is shared through entity persistent-data keys and a per-level set
 * of live controller UUIDs.
 */
package com.teldavo.cultivation.maidspell;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.compat.maid.MaidRampageRules;
import com.teldavo.cultivation.cultivation.AgilityEvasion;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.event.FireLotusProtectionHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.network.MaidArtVisualPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidSpellService {
    /**
     * Live controller UUIDs per level, used to cap concurrent casts. Weak keys let an unloaded
     * level be collected. Entries are added and removed through track, and stale ones are pruned
     * lazily in activeCount.
     */
    private static final Map<ServerLevel, Set<UUID>> ACTIVE = new WeakHashMap<>();
    /**
     * Persistent-data key on the caster that holds the UUID of its current controller. isBusy
     * resolves it and releasePose removes it.
     */
    static final String CAST_KEY = "TeldavoMaidArtController";
    /**
     * Persistent-data key that holds the caster's noGravity flag from before the cast, so
     * releasePose can restore it.
     */
    static final String GRAVITY_KEY = "TeldavoMaidArtOriginalGravity";

    private MaidSpellService() {
    }

    /**
     * reason is a short code such as "state", "knowledge", "cooldown" or "success". qiSpent and
     * castId are filled only on success, so failures report 0 and null.
     */
    public record CastResult(boolean success, String reason, long qiSpent, @Nullable UUID castId) {
        static CastResult fail(String reason) { return new CastResult(false, reason, 0L, null); }
        @Nullable public UUID castId() { return castId; }
    }

    /**
     * Maps the spell to its art first; a spell with no matching art fails as "unsupported" without
     * touching any state.
     */
    public static CastResult tryCast(
            LivingEntity caster,
            CultivationData data,
            Spell spell,
            @Nullable LivingEntity explicitTarget,
            Vec3 fallbackDirection
    ) {
        MaidSpellArt art = MaidSpellArt.of(spell);
        return art == null
                ? CastResult.fail("unsupported")
                : tryCast(caster, data, art, explicitTarget, fallbackDirection);
    }

    public static CastResult tryCast(
            LivingEntity caster,
            CultivationData data,
            MaidSpellArt art,
            @Nullable LivingEntity explicitTarget,
            Vec3 fallbackDirection
    ) {
        // The pattern binds level only when the caster is server-side, so every later step runs on
        // the server. Restraint, death and removal are rejected before any knowledge lookup.
        if (caster == null || art == null
                || HantianLastStand.active(caster)
                || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive()
                || caster.isRemoved()
                || restrained(caster)) {
            return CastResult.fail("state");
        }
        MaidCultivationState state = MaidCultivationAccess.find(caster);
        // The identity comparison requires the passed data to be the very object the caster's
        // state holds, so the later qi debit lands on the caster's own record.
        if (state == null || state.data() != data || !art.allows(state.lineage())
                || !data.hasSpell(art.spell()) || !state.spellEnabled(art.spell())
                || !RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), art.spell())) {
            return CastResult.fail("knowledge");
        }
        if (isBusy(caster) || data.isLooseImmortalChoicePending()) return CastResult.fail("busy");

        long now = level.getGameTime();
        // Each art has its own cooldown entry, stored as the absolute game tick at which it
        // becomes ready again.
        String readyKey = "MaidArtReady_" + art.visualId();
        if (state.progressState().getLong(readyKey) > now) return CastResult.fail("cooldown");
        // The blink is refused here because it only fires from onAttacked, which keeps a separate
        // cooldown key.
        if (art == MaidSpellArt.EVASIVE_BLINK) return CastResult.fail("reactive_only");
        if (explicitTarget != null && !canHarm(caster, explicitTarget)) return CastResult.fail("target");
        // 25.0 is a squared distance, so the punch reaches at most 5 blocks and needs line of
        // sight.
        if (art == MaidSpellArt.FOX_PUNCH
                && (explicitTarget == null || caster.distanceToSqr(explicitTarget) > 25.0
                || !caster.hasLineOfSight(explicitTarget))) return CastResult.fail("range");
        // A caster may keep only one red fire domain that it owns within 16 blocks of itself.
        if (art == MaidSpellArt.RED_FIRE_DOMAIN && level.getEntitiesOfClass(MaidArtControllerEntity.class,
                caster.getBoundingBox().inflate(16.0), entity -> entity.ownedBy(caster)
                        && entity.art() == MaidSpellArt.RED_FIRE_DOMAIN).size() > 0) {
            return CastResult.fail("active");
        }
        // The cap counts live controllers across the whole level, from all casters. At 8 no new
        // cast is allowed, even for arts that spawn no controller.
        if (activeCount(level) >= 8) return CastResult.fail("capacity");

        long cost = cost(caster, data, art);
        if (data.getCurrentQi() < cost) return CastResult.fail("qi");
        // Aims at the target's eyes when there is a target. A direction that is non-finite or near
        // zero (squared length under 1e-8) falls back to where the caster looks.
        Vec3 direction = explicitTarget != null
                ? explicitTarget.getEyePosition().subtract(caster.getEyePosition())
                : fallbackDirection;
        if (!finite(direction) || direction.lengthSqr() < 1.0E-8) {
            direction = caster.getLookAngle();
        }
        direction = direction.normalize();
        // One random id ties the visual packets, projectiles and controller of this cast together.
        UUID castId = UUID.randomUUID();
        boolean deployed;
        if (art == MaidSpellArt.FOX_PUNCH) {
            deployed = punch(caster, explicitTarget, castId);
        } else if (art == MaidSpellArt.SCATTER_FIRE || art == MaidSpellArt.SCATTER_ICE) {
            deployed = scatter(caster, art, direction, castId);
        } else {
            MaidArtControllerEntity controller = new MaidArtControllerEntity(
                    level, caster, art, castId, direction);
            deployed = level.addFreshEntity(controller);
            // begin runs only after the level has accepted the controller, so a rejected spawn
            // leaves the caster untouched.
            if (deployed) controller.begin(caster);
        }
        // Failed deployment returns before any debit or cooldown. The debit itself should not
        // fail, because the qi check above ran earlier on the same server thread.
        if (!deployed) return CastResult.fail("deployment");
        if (!data.consumeQi(cost)) throw new IllegalStateException("Maid art debit changed on server thread");
        // With now = 1000 and a 200-tick cooldown, 1200 is stored. The check above fails while
        // 1200 > now, so the art is usable again at tick 1200.
        state.progressState().putLong(readyKey, now + art.cooldownTicks());
        FireLotusProtectionHandler.onCast(caster, art.spell());
        MaidCultivationAccess.sync(caster);
        return new CastResult(true, "success", cost, castId);
    }

    /**
     * Returns Long.MAX_VALUE when the caster has no maid state, so a qi comparison against it
     * fails unless qi is itself Long.MAX_VALUE.
     */
    public static long cost(LivingEntity caster, CultivationData data, MaidSpellArt art) {
        MaidCultivationState state = MaidCultivationAccess.find(caster);
        return state == null ? Long.MAX_VALUE
                : MaidCultivationStats.spellCost(caster, state, art.spell());
    }

    private static boolean punch(LivingEntity caster, LivingEntity target, UUID castId) {
        // Damage is the caster's attack-damage attribute, floored at 1.
        float damage = (float) Math.max(1.0, caster.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // A rejected hurt returns false, so tryCast reports a deployment failure and charges
        // nothing.
        if (!target.hurt(SpellDamageSourceHelper.markBlunt(
                caster.damageSources().mobAttack(caster)), damage)) return false;
        Vec3 pushDirection = target.position().subtract(caster.position()).normalize();
        // Vanilla knockback pushes along the negation of the x and z it is given, so passing the
        // negated caster-to-target vector drives the target away from the caster. hurtMarked makes
        // the server resend the new velocity to clients.
        target.knockback(2.8, -pushDirection.x, -pushDirection.z);
        target.hurtMarked = true;
        MaidCultivationAccess.animate(caster, 1, 16);
        // The effect starts 0.6 blocks ahead of the caster's eyes and 0.3 lower, and ends at the
        // centre of the target's bounding box.
        visual(
                caster, castId, MaidSpellArt.FOX_PUNCH, (byte) 0, 0, 20, 0,
                caster.getEyePosition().add(caster.getLookAngle().scale(0.6))
                        .add(0.0, -0.3, 0.0),
                target.getBoundingBox().getCenter(), 4.0f);
        return true;
    }

    private static boolean scatter(
            LivingEntity caster,
            MaidSpellArt art,
            Vec3 direction,
            UUID castId
    ) {
        ServerLevel level = (ServerLevel) caster.level();
        // Fire fans 9 projectiles at speed 1.1 and ice fans 11 at speed 1.3.
        int count = art == MaidSpellArt.SCATTER_FIRE ? 9 : 11;
        boolean any = false;
        for (int index = 0; index < count; index++) {
            // Each shot adds a random offset of up to ±0.2 horizontally and ±0.13 vertically to
            // the unit aim, then renormalizes it, which spreads the shots into a narrow cone.
            Vec3 jitter = direction.add(
                    (caster.getRandom().nextDouble() - 0.5) * 0.4,
                    (caster.getRandom().nextDouble() - 0.5) * 0.26,
                    (caster.getRandom().nextDouble() - 0.5) * 0.4)
                    .normalize();
            MaidArtProjectileEntity projectile = new MaidArtProjectileEntity(
                    level, caster, art, castId, index,
                    caster.getEyePosition().add(direction.scale(0.75)),
                    jitter.scale(art == MaidSpellArt.SCATTER_FIRE ? 1.1 : 1.3),
                    0.22f,
                    0, damage(caster, art, art.spell().damage()));
            // Counts as deployed if at least one projectile spawned. Full qi is then charged even
            // if some spawns were refused.
            any |= level.addFreshEntity(projectile);
        }
        if (any) {
            MaidCultivationAccess.animate(caster, 2, 22);
            visual(
                    caster, castId, art, (byte) 0, 0, 100, 0,
                    caster.position(), direction, 1.0f);
        }
        return any;
    }

    /**
     * Busy only while the stored controller is loaded, not removed, and runs an immortal art.
     * Other arts never block new casts or reactive blinks.
     */
    public static boolean isBusy(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return false;
        CompoundTag data = caster.getPersistentData();
        if (!data.hasUUID(CAST_KEY)) return false;
        Entity entity = level.getEntity(data.getUUID(CAST_KEY));
        return entity instanceof MaidArtControllerEntity controller
                && !controller.isRemoved()
                && controller.art().immortal();
    }

    /**
     * Drops every id that no longer resolves to a live controller before counting, so the count
     * reflects only controllers still in the level.
     */
    private static int activeCount(ServerLevel level) {
        Set<UUID> ids = ACTIVE.computeIfAbsent(level, key -> new HashSet<>());
        ids.removeIf(id -> !(level.getEntity(id) instanceof MaidArtControllerEntity entity)
                || entity.isRemoved());
        return ids.size();
    }

    static void track(MaidArtControllerEntity controller, boolean alive) {
        if (!(controller.level() instanceof ServerLevel level)) return;
        Set<UUID> ids = ACTIVE.computeIfAbsent(level, key -> new HashSet<>());
        if (alive) ids.add(controller.getUUID());
        else ids.remove(controller.getUUID());
    }

    /**
     * Removes only controllers and projectiles owned by the caster whose bounding boxes lie within
     * 384 blocks. It then releases the cast pose if one is recorded.
     */
    public static void cancel(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
        for (MaidArtControllerEntity controller : level.getEntitiesOfClass(
                MaidArtControllerEntity.class,
                caster.getBoundingBox().inflate(384.0),
                entity -> entity.ownedBy(caster))) {
            controller.discard();
        }
        for (MaidArtProjectileEntity projectile : level.getEntitiesOfClass(
                MaidArtProjectileEntity.class,
                caster.getBoundingBox().inflate(384.0),
                entity -> entity.getOwner() == caster)) {
            projectile.discard();
        }
        if (caster.getPersistentData().hasUUID(CAST_KEY)) releasePose(caster);
    }

    /**
     * Writes the maid-fire record onto the target that onLivingTick pulses and onAttacked reads.
     * If any one field is exceeded, all four are rewritten: an existing end of 500 with damage 3,
     * hit by a new end of 400 with damage 4, becomes end 400 with damage 4.
     */
    static void burn(
            LivingEntity caster,
            LivingEntity target,
            int ticks,
            float pulseDamage
    ) {
        if (!canHarm(caster, target)) return;
        CompoundTag data = target.getPersistentData();
        long until = caster.level().getGameTime() + ticks;
        if (data.getInt("MaidFireBalanceEpoch") < 1
                || data.getLong("MaidFireUntil") < until
                || data.getFloat("MaidFireDamage") < pulseDamage) {
            data.putUUID("MaidFireOwner", caster.getUUID());
            data.putLong("MaidFireUntil", until);
            data.putFloat("MaidFireDamage", pulseDamage);
            data.putInt("MaidFireBalanceEpoch", 1);
        }
        // Vanilla fire ticks are only ever extended here, never shortened.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
    }

    /**
     * True under any of the listed control effects, or while the caster is a soul-realm entity.
     * Such casters can neither cast nor blink.
     */
    static boolean restrained(LivingEntity caster) {
        return TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || SoulHookHandler.isActionLocked(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || IceShellRestraintHandler.isRestrained(caster)
                || caster.hasEffect(ModEffects.MERIDIAN_FROZEN.get())
                || SoulStateHandler.isSoulRealmEntity(caster);
    }

    /**
     * Allies are harmable only when the rampage rules mark them as a candidate. Soul-state,
     * sect-combat and own-dome protection can each veto the hit.
     */
    public static boolean canHarm(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && caster != target
                && caster.level() == target.level()
                && target.isAlive() && !target.isSpectator()
                && !MaidCultivationAccess.friendly(caster, target)
                && (!caster.isAlliedTo(target) || MaidRampageRules.candidate(caster, target))
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canApplyOffensiveEffect(caster, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster);
    }

    /**
     * Scales the fallback base damage through the shared spell-scaling helper for this art's
     * spell.
     */
    static float damage(LivingEntity caster, MaidSpellArt art, double fallback) {
        return SpellScalingHelper.scaledDamageFloat(caster, art.spell(), (float) fallback);
    }

    static boolean hit(
            Entity direct,
            LivingEntity caster,
            LivingEntity target,
            MaidSpellArt art,
            float amount
    ) {
        if (!canHarm(caster, target) || amount <= 0f) return false;
        // The damage source is an indirect spell hit from the direct entity, credited to the
        // caster and tagged with the spell's element and origin. Fire and ice spells get an extra
        // marker on top.
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.markElement(
                        SpellDamageSourceHelper.indirectSpell(direct, caster),
                        art.spell().element()), art.spell());
        if (art.spell().element() == SpellElement.FIRE) {
            SpellDamageSourceHelper.markFire(source);
        }
        if (art.spell().element() == SpellElement.ICE) {
            SpellDamageSourceHelper.markIce(source);
        }
        return target.hurt(source, amount);
    }

    static void freeze(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            int ticks
    ) {
        // A target that is already restrained is skipped, so ice shells do not stack.
        if (!canHarm(caster, target) || IceShellRestraintHandler.isRestrained(target)) return;
        level.addFreshEntity(IceShellEntity
                .createRefinement(level, target, ticks)
                .withController(caster));
    }

    static void visual(
            LivingEntity caster,
            UUID castId,
            MaidSpellArt art,
            byte phase,
            int elapsed,
            int duration,
            int page,
            Vec3 position,
            Vec3 velocity,
            float radius
    ) {
        // Client-side calls do nothing. The packet goes only to players within 256 blocks of the
        // given position.
        if (!(caster.level() instanceof ServerLevel level)) return;
        new MaidArtVisualPacket(
                level.dimension().location(), castId, caster.getId(),
                caster.getUUID(), art.visualId(), phase, elapsed, duration,
                page, castId.getLeastSignificantBits(), position,
                velocity, radius)
                .sendNearby(level, position, 256.0);
    }

    /**
     * Highest priority lets the fire cancel and the blink decide before lower-priority listeners
     * see the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttacked(LivingAttackEvent event) {
        LivingEntity defender = event.getEntity();
        // While maid fire lasts, vanilla on-fire tick damage is cancelled, so the burn hurts only
        // through the periodic pulse in onLivingTick.
        if (!defender.level().isClientSide
                && event.getSource().is(DamageTypes.ON_FIRE)
                && defender.getPersistentData().getLong("MaidFireUntil")
                > defender.level().getGameTime()) {
            event.setCanceled(true);
            return;
        }
        // Attacks with no responsible entity, zero damage, or a restrained or busy defender never
        // reach the evasion logic.
        if (event.isCanceled() || event.getAmount() <= 0f
                || !(defender.level() instanceof ServerLevel level)
                || event.getSource().getEntity() == null
                || restrained(defender) || isBusy(defender)) return;
        // The other evasion systems run first; either one cancels the attack outright.
        if (LooseSpiritEffects.evades(event)
                || AgilityEvasion.evades(event)) {
            event.setCanceled(true);
            return;
        }
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && MaidCultivationAccess.friendly(defender, attacker)) return;
        MaidCultivationState state = MaidCultivationAccess.find(defender);
        MaidSpellArt art = MaidSpellArt.EVASIVE_BLINK;
        // The blink needs the same lineage, knowledge, enabled-spell and realm checks as a cast,
        // plus its own MaidBlinkReady cooldown and enough qi. After that, it still passes the 0.35
        // roll only about a third of the time.
        if (state == null || !art.allows(state.lineage())
                || !state.data().hasSpell(art.spell())
                || !state.spellEnabled(art.spell())
                || !RealmLearningRules.canLearnSpellAtRealm(
                        state.data().getRealm(), art.spell())
                || state.progressState().getLong("MaidBlinkReady")
                > level.getGameTime()
                || state.data().getCurrentQi() < cost(defender, state.data(), art)
                // Blink on only about a third of qualifying hits.
                || defender.getRandom().nextFloat() >= 0.35f) return;

        Vec3 old = defender.position();
        Vec3 attack = event.getSource().getSourcePosition();
        Vec3 away = attack == null ? defender.getLookAngle()
                : old.subtract(attack).normalize();
        // side is horizontal and perpendicular to the push-away direction. When that direction is
        // vertical, side normalizes to zero and falls back to the x axis.
        Vec3 side = new Vec3(-away.z, 0.0, away.x).normalize();
        if (side.lengthSqr() < 0.5) side = new Vec3(1.0, 0.0, 0.0);
        int primary = defender.getRandom().nextBoolean() ? 1 : -1;
        // Six attempts alternate sides at shrinking distances: 4.5 on the primary side, then 4.0
        // on the other, then 3.5, 3.0, 2.5 and 2.0.
        for (int attempt = 0; attempt < 6; attempt++) {
            Vec3 delta = side.scale((4.5 - attempt / 2.0)
                    * ((attempt % 2 == 0 ? primary : -primary)));
            Vec3 next = old.add(delta);
            BlockPos at = BlockPos.containing(next);
            if (!level.hasChunkAt(at)
                    || !level.getWorldBorder().isWithinBounds(at)) continue;
            AABB swept = defender.getBoundingBox().move(delta);
            // The landing box must be free of blocks and liquid and in no sect dome. The same box
            // lowered by 0.35 must collide, which means there is ground just below.
            if (!level.noCollision(defender, swept)
                    || level.containsAnyLiquid(swept)
                    || level.noCollision(defender,
                    swept.move(0.0, -0.35, 0.0))
                    || SectProtectionDomeHandler
                    .isProtectedByAnySectProtectionDome(level, at)) continue;
            defender.setPos(next.x, next.y, next.z);
            defender.setDeltaMovement(Vec3.ZERO);
            defender.hurtMarked = true;
            // Qi is re-read here because the cost was checked before the position search began.
            if (!state.data().consumeQi(cost(
                    defender, state.data(), art))) return;
            state.progressState().putLong("MaidBlinkReady",
                    level.getGameTime() + art.cooldownTicks());
            MaidCultivationAccess.animate(defender, 3, 10);
            MaidCultivationAccess.sync(defender);
            visual(
                    defender, UUID.randomUUID(), art, (byte) 4, 0, 12, 0,
                    old, next, 1.0f);
            // Cancelling the event means the attack that triggered the blink does no damage.
            event.setCanceled(true);
            return;
        }
    }

    /**
     * Low priority lets earlier listeners adjust the fire damage before it is multiplied.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFireHurt(LivingHurtEvent event) {
        if (event.isCanceled()
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().is(DamageTypeTags.IS_FIRE)
                || SpellDamageSourceHelper.isFireSpell(event.getSource()))) return;
        LivingEntity target = event.getEntity();
        // The first red fire domain that contains the target and whose owner can harm it
        // multiplies the damage once, e.g. 4 becomes 6. Overlapping domains do not stack because
        // the loop returns.
        for (MaidArtControllerEntity controller : level.getEntitiesOfClass(
                MaidArtControllerEntity.class,
                target.getBoundingBox().inflate(16.0),
                entity -> entity.art() == MaidSpellArt.RED_FIRE_DOMAIN)) {
            LivingEntity caster = controller.owner();
            if (caster == null || !canHarm(caster, target)
                    || !controller.contains(target.position())) continue;
            event.setAmount(event.getAmount() * 1.5f);
            return;
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        CompoundTag data = entity.getPersistentData();
        // The maid-fire record is cleared when it has expired, when its owner is gone or dead or
        // no longer allowed to harm the entity, or when the entity stops burning.
        if (data.hasUUID("MaidFireOwner")) {
            Entity ownerEntity = level.getEntity(data.getUUID("MaidFireOwner"));
            if (data.getInt("MaidFireBalanceEpoch") < 1
                    || data.getLong("MaidFireUntil") <= level.getGameTime()
                    || !(ownerEntity instanceof LivingEntity owner)
                    || !owner.isAlive() || !canHarm(owner, entity)
                    || !entity.isOnFire()) {
                entity.clearFire();
                data.remove("MaidFireOwner");
                data.remove("MaidFireUntil");
                data.remove("MaidFireDamage");
                data.remove("MaidFireBalanceEpoch");
            } else if (level.getGameTime() % 20L == 0L) {
                hit(owner, owner, entity, MaidSpellArt.RED_FIRE_DOMAIN,
                        data.getFloat("MaidFireDamage"));
            }
        }
        // Releases the pose once no immortal controller backs the stored cast, for example after
        // the controller is discarded.
        if (data.hasUUID(CAST_KEY) && !isBusy(entity)) releasePose(entity);
    }

    /**
     * Restores gravity only if a value was saved, then clears both keys and resets the animation.
     */
    static void releasePose(LivingEntity caster) {
        CompoundTag data = caster.getPersistentData();
        if (data.contains(GRAVITY_KEY)) caster.setNoGravity(data.getBoolean(GRAVITY_KEY));
        data.remove(GRAVITY_KEY);
        data.remove(CAST_KEY);
        MaidCultivationAccess.animate(caster, 0, 0);
    }

    /**
     * Rejects null as well as any NaN or infinite component.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
