/*
 * Tracks one fire lotus shield entity per owner UUID and lets it cancel frontal attacks, only
 * where the level's f_46443_ is false. cast spawns and registers a shield, then runs
 * onControllerTick, which refreshes a 3-tick f_19607_ effect on the owner and stores that instance
 * so unregister removes only an instance this class applied. attacked runs at highest priority:
 * evasion checks may cancel first, then block pulses the shield, discards it when no lotuses
 * remain, and retaliates against the attacker under the retaliating guard. The static maps are
 * cleared when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.AgilityEvasion;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FireLotusShieldEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FireLotusShieldHandler {
    /**
     * Entries can go stale; active() revalidates each one, so a shield that was removed, is on
     * another level or is not blocking reads as absent.
     */
    private static final Map<UUID, FireLotusShieldEntity> ACTIVE = new HashMap<>();
    private static final Map<UUID, MobEffectInstance> OWNED_RESISTANCE = new HashMap<>();
    /**
     * Set while retaliation is applied, so if the attacker also holds a shield, its block does not
     * strike back at the owner in turn.
     */
    private static boolean retaliating;

    private FireLotusShieldHandler() {
    }

    public static FireLotusShieldEntity active(Entity owner) {
        FireLotusShieldEntity shield = owner == null ? null : ACTIVE.get(owner.m_20148_());
        return shield != null && !shield.m_213877_() && shield.m_9236_() == owner.m_9236_()
                && shield.isBlocking() ? shield : null;
    }

    public static boolean cast(LivingEntity owner) {
        return cast(owner, 0);
    }

    public static boolean cast(LivingEntity owner, int duration) {
        // A live blocking shield makes a second cast fail instead of replacing it.
        if (owner == null || owner.m_9236_().f_46443_ || active(owner) != null) {
            return false;
        }
        FireLotusShieldEntity shield = new FireLotusShieldEntity(
                owner.m_9236_(), owner);
        shield.configureLease(duration);
        // Registration follows m_7967_ accepting the entity, so a rejected spawn leaves no map
        // entry.
        if (!owner.m_9236_().m_7967_(shield)) {
            return false;
        }
        ACTIVE.put(owner.m_20148_(), shield);
        onControllerTick(shield, owner);
        Spell1546Lifecycle.notice(owner, "lotus_started");
        return true;
    }

    public static boolean dismiss(LivingEntity owner) {
        FireLotusShieldEntity shield = active(owner);
        if (shield == null) {
            return false;
        }
        unregister(shield);
        shield.m_146870_();
        Spell1546Lifecycle.notice(owner, "lotus_ended");
        return true;
    }

    public static void onControllerTick(FireLotusShieldEntity shield,
            LivingEntity owner) {
        ACTIVE.put(owner.m_20148_(), shield);
        MobEffectInstance current = owner.m_21124_(MobEffects.f_19607_);
        MobEffectInstance ours = OWNED_RESISTANCE.get(owner.m_20148_());
        // Any f_19607_ instance not identical to the stored one comes from elsewhere: ownership is
        // dropped and it is left as is, never overwritten by the short 3-tick one.
        if (current != null && current != ours) {
            OWNED_RESISTANCE.remove(owner.m_20148_());
            return;
        }
        owner.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 3, 0,
                true, false, true));
        // The instance is read back after m_7292_ instead of keeping the new object, because
        // identity checks in this class compare against whatever instance the owner actually
        // holds.
        OWNED_RESISTANCE.put(owner.m_20148_(),
                owner.m_21124_(MobEffects.f_19607_));
    }

    public static void unregister(FireLotusShieldEntity shield) {
        // Only the shield registered for its owner may unregister, so discarding an old shield
        // after a recast cannot remove the newer entry.
        if (shield.ownerUuid() == null
                || ACTIVE.get(shield.ownerUuid()) != shield) {
            return;
        }
        ACTIVE.remove(shield.ownerUuid());
        MobEffectInstance ours = OWNED_RESISTANCE.remove(shield.ownerUuid());
        LivingEntity owner = shield.resolveOwner();
        // The effect is removed only while it is still our instance with at most 3 ticks left, so
        // one that something else extended survives.
        if (owner != null && ours != null
                && owner.m_21124_(MobEffects.f_19607_) == ours
                && ours.m_19557_() <= 3) {
            owner.m_21195_(MobEffects.f_19607_);
        }
    }

    public static boolean faces(LivingEntity owner, Vec3 source) {
        if (source == null) {
            return false;
        }
        Vec3 toward = source.m_82546_(owner.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // An offset with squared length at most 1e-8 has no usable direction, so such a source is
        // treated as not faced.
        if (toward.m_82556_() <= 1.0E-8D) {
            return false;
        }
        Vec3 look = owner.m_20154_();
        return look.m_82526_(toward.m_82541_()) > 0.0D;
    }

    /** Blocks a frontal hit with the owner's active shield and retaliates against the attacker. */
    public static boolean block(LivingEntity owner, DamageSource source, float amount) {
        FireLotusShieldEntity shield = active(owner);
        // Rejects non-finite or non-positive amounts, sources tagged f_276146_, arrows whose
        // m_36796_ is above zero, and hits not from the front; on false the attack proceeds
        // normally.
        if (shield == null || !Float.isFinite(amount) || amount <= 0.0F
                || source.m_269533_(DamageTypeTags.f_276146_)
                || source.m_7640_() instanceof AbstractArrow arrow && arrow.m_36796_() > 0
                || !faces(owner, source.m_7270_())) {
            return false;
        }
        shield.pulseHit();
        owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 0.8F, 1.1F);
        // The hit that uses the last lotus also discards the shield; notice below reads
        // remainingLotuses again to report "lotus_broken".
        if (shield.remainingLotuses() == 0) {
            unregister(shield);
            shield.m_146870_();
        }
        // Retaliation needs a living attacker other than the owner that both sect and soul-state
        // checks allow; the block still counts when it is skipped.
        if (!retaliating && source.m_7639_() instanceof LivingEntity attacker
                && attacker != owner
                && SectCombatHandler.canApplyOffensiveEffect(owner, attacker)
                && SoulStateHandler.canOrdinaryAffect(owner, attacker)) {
            retaliating = true;
            try {
                attacker.m_6469_(SpellDamageSourceHelper.markSpell(new DamageSource(
                        owner.m_9236_().m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(DamageTypes.f_268684_),
                        shield, owner)),
                        SpellScalingHelper.scaledDamage(owner, Spell.FIRE_LOTUS_SHIELD));
                // Both run inside the guard so the retaliation cannot trigger another one.
                SpellDotOriginHandler.igniteSeconds(
                        attacker, owner, 4, Spell.FIRE_LOTUS_SHIELD);
            } finally {
                retaliating = false;
            }
        }
        Spell1546Lifecycle.notice(owner,
                shield.remainingLotuses() == 0 ? "lotus_broken" : "lotus_hit");
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attacked(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Evasion takes precedence over blocking with the shield.
        if (LooseSpiritEffects.evades(event) || AgilityEvasion.evades(event)) {
            event.setCanceled(true);
            return;
        }
        if (block(event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            LooseSpiritEffects.markAbsorbed(event);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Without this, static maps would hold entities and effect instances into the next server
        // start in the same JVM.
        ACTIVE.clear();
        OWNED_RESISTANCE.clear();
        retaliating = false;
    }
}
