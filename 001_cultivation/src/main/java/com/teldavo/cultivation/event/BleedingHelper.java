/*
 * Manages a bleeding status effect on living entities and records who caused it. An ordinary
 * application merges with any existing instance, keeping the higher amplifier, and stores the
 * owner UUID and origin spell id in the entity's persistent data. A domain can claim a target and
 * replace its bleeding with an infinite-duration instance whose level is stored separately.
 * Bleeding that exists or arrives while a domain holds the target is kept as a backup snapshot,
 * counted down against the entity tick counter and restored when the domain clears. Two
 * thread-local markers name the entity whose domain effect is being installed or removed, and
 * levels above 128 reach clients through a dedicated packet.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.effect.BleedingEffect;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.DomainBleedingLevelPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class BleedingHelper {
    /**
     * Duration used by the apply overloads that take no duration argument.
     */
    public static final int DEFAULT_DURATION_TICKS = 100;
    /**
     * Persistent-data keys. OWNER and ORIGIN hold the current attribution; the DOMAIN keys hold
     * the claiming domain, its dimension, its stored level and a missing-tick counter; the BACKUP
     * keys hold the snapshot of external bleeding kept while a domain owns the target.
     */
    private static final String OWNER_TAG = "TeldavoBleedingOwner";
    private static final String ORIGIN_SPELL_TAG = "TeldavoBleedingOriginSpell";
    private static final String DOMAIN_TAG = "TeldavoBleedingDomain";
    private static final String DOMAIN_DIMENSION_TAG = "TeldavoBleedingDomainDimension";
    private static final String DOMAIN_LEVEL_TAG = "TeldavoBleedingDomainLevel";
    private static final String DOMAIN_MISSING_TICKS_TAG = "TeldavoBleedingDomainMissingTicks";
    private static final String BACKUP_LEVEL_TAG = "TeldavoBleedingBackupLevel";
    private static final String BACKUP_DURATION_TAG = "TeldavoBleedingBackupDuration";
    private static final String BACKUP_OWNER_TAG = "TeldavoBleedingBackupOwner";
    private static final String BACKUP_ORIGIN_TAG = "TeldavoBleedingBackupOrigin";
    private static final String BACKUP_LAST_ENTITY_TICK_TAG = "TeldavoBleedingBackupLastEntityTick";
    /**
     * Holds the UUID of the entity whose bleeding is being added by this class on the current
     * thread, so other code can tell it apart from outside applications. Each setter restores the
     * previous value in a finally block, so nested calls unwind correctly.
     */
    private static final ThreadLocal<UUID> DOMAIN_APPLICATION_TARGET = new ThreadLocal<>();
    /**
     * Same marker as above, held while removeDomainEffect strips the bleeding instance.
     */
    private static final ThreadLocal<UUID> DOMAIN_REMOVAL_TARGET = new ThreadLocal<>();
    /**
     * Damage type used by trueDamageSource; it is looked up in the server registry on each call.
     */
    public static final ResourceKey<DamageType> TRUE_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("teldavo_cultivation", "bleeding_true"));
    /**
     * Entity types in this tag are treated as immune by isBleedingImmune.
     */
    public static final TagKey<EntityType<?>> BLEEDING_IMMUNE = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("teldavo_cultivation", "bleeding_immune"));

    private BleedingHelper() {
    }

    /**
     * Uses no origin spell and the default duration, and respects immunity and the Clear Mind
     * block.
     */
    public static boolean apply(LivingEntity target, @Nullable LivingEntity owner, int level) {
        return apply(target, owner, null, level, DEFAULT_DURATION_TICKS);
    }

    public static boolean apply(LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell,
            int level) {
        return apply(target, owner, originSpell, level, DEFAULT_DURATION_TICKS);
    }

    public static boolean apply(LivingEntity target, @Nullable LivingEntity owner, int level, int durationTicks) {
        return apply(target, owner, null, level, durationTicks);
    }

    public static boolean apply(LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell,
            int level, int durationTicks) {
        return apply(target, owner, originSpell, level, durationTicks, false);
    }

    /**
     * Same as the full apply, but it skips both the immunity/Clear Mind check and the domain
     * acceptance probe.
     */
    public static boolean applyUnavoidableFormationStacks(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell, int level,
            int durationTicks) {
        return apply(target, owner, originSpell, level, durationTicks, true);
    }

    /**
     * Adds levels on top of the current bleeding level instead of replacing it. Example: the
     * existing amplifier is 2 (level 3); adding 2 applies level 5, which is amplifier 4. A null
     * target or a non-positive addedLevels returns false without touching anything.
     */
    public static boolean addUnavoidableFormationStacks(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell, int addedLevels,
            int durationTicks) {
        if (target == null || addedLevels <= 0) {
            return false;
        }
        MobEffectInstance existing = target.m_21124_(ModEffects.BLEEDING.get());
        // Math.max(1, ...) makes any existing instance count as at least level 1.
        int currentLevel = existing == null ? 0 : Math.max(1, existing.m_19564_() + 1);
        return apply(target, owner, originSpell, Math.min(255, currentLevel + addedLevels), durationTicks, true);
    }

    /**
     * Shared path for all ordinary applications. It returns false for a null target or a
     * client-side world, and also for a blocked target unless ignoreImmunity is set.
     */
    private static boolean apply(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell, int level,
            int durationTicks, boolean ignoreImmunity) {
        if (target == null || target.m_9236_().f_46443_
                || !ignoreImmunity && isOrdinaryBleedingBlocked(target)) {
            return false;
        }
        // A domain-owned target keeps its domain effect. The incoming bleeding goes into the
        // backup snapshot, after first checking that the target would accept it as ordinary
        // bleeding.
        if (ownedDomainId(target) != null) {
            if (!ignoreImmunity && !canApplyOrdinaryBleeding(target, level, durationTicks)) {
                return false;
            }
            return mergeExternalWhileDomain(target, owner, originSpell, level, durationTicks);
        }
        // Converts the 1-based level to an amplifier clamped to 0..254. Levels of 0 or below give
        // 0; level 300 gives 254.
        int incomingAmplifier = Math.max(0, Math.min(254, level - 1));
        int duration = Math.max(1, durationTicks);
        MobEffectInstance existing = target.m_21124_(ModEffects.BLEEDING.get());
        int existingAmplifier = existing == null ? -1 : Math.max(0, Math.min(254, existing.m_19564_()));
        // The stronger amplifier wins, but the duration is always the incoming one. Example:
        // existing amplifier 3 and incoming level 2 (amplifier 1) give amplifier 3 with the new
        // duration, and the old owner is kept.
        int amplifier = existing == null ? incomingAmplifier : Math.max(existingAmplifier, incomingAmplifier);
        // A tie moves attribution to the new applier.
        boolean replaceOwner = existing == null || incomingAmplifier >= existingAmplifier;
        // The old instance is removed first, so the new one is installed exactly as built instead
        // of being combined with the previous duration.
        target.m_21195_(ModEffects.BLEEDING.get());
        if (replaceOwner) {
            if (owner != null) {
                target.getPersistentData().m_128362_(OWNER_TAG, owner.m_20148_());
            } else {
                target.getPersistentData().m_128473_(OWNER_TAG);
            }
            if (originSpell != null) {
                target.getPersistentData().m_128359_(ORIGIN_SPELL_TAG, originSpell.id());
            } else {
                target.getPersistentData().m_128473_(ORIGIN_SPELL_TAG);
            }
        }
        // The return value is whether the entity accepted the new instance. The attribution tags
        // above are already written even if it refuses.
        return target.m_7292_(new MobEffectInstance(
                ModEffects.BLEEDING.get(), duration, amplifier, false, true, true));
    }

    /** Applies a bleeding level and orders its immediate pulse after owner attribution is written. */
    public static boolean applyAndPulse(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell, int level,
            boolean finalPulse) {
        return applyAndPulse(target, owner, originSpell, level, finalPulse, false);
    }

    public static boolean applyAndPulseUnavoidable(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell, int level,
            boolean finalPulse) {
        return applyAndPulse(target, owner, originSpell, level, finalPulse, true);
    }

    /**
     * Installs a short instance and runs one damage tick right away. Unlike apply, this path does
     * not route domain-owned targets into the backup snapshot.
     */
    private static boolean applyAndPulse(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell, int level,
            boolean finalPulse, boolean ignoreImmunity) {
        if (target == null || target.m_9236_().f_46443_
                || !ignoreImmunity && isOrdinaryBleedingBlocked(target)) {
            return false;
        }
        int incomingAmplifier = Math.max(0, Math.min(254, level - 1));
        // A final pulse lasts 1 tick so it ends straight after; otherwise it lasts 19 ticks.
        int duration = finalPulse ? 1 : 19;
        MobEffectInstance existing = target.m_21124_(ModEffects.BLEEDING.get());
        int existingAmplifier = existing == null
                ? -1
                : Math.max(0, Math.min(254, existing.m_19564_()));
        int amplifier = Math.max(existingAmplifier, incomingAmplifier);
        boolean replaceOwner = existing == null || incomingAmplifier >= existingAmplifier;
        target.m_21195_(ModEffects.BLEEDING.get());
        CompoundTag data = target.getPersistentData();
        if (replaceOwner) {
            if (owner != null) {
                data.m_128362_(OWNER_TAG, owner.m_20148_());
            } else {
                data.m_128473_(OWNER_TAG);
            }
            if (originSpell != null) {
                data.m_128359_(ORIGIN_SPELL_TAG, originSpell.id());
            } else {
                data.m_128473_(ORIGIN_SPELL_TAG);
            }
        }
        // Attribution is written before the effect is added and pulsed, so the immediate tick sees
        // the new owner and origin.
        if (!target.m_7292_(new MobEffectInstance(
                ModEffects.BLEEDING.get(), duration, amplifier, false, true, true))) {
            return false;
        }
        // The instance is read back so the pulse uses the amplifier actually installed, which can
        // be higher than the incoming one.
        MobEffectInstance effect = target.m_21124_(ModEffects.BLEEDING.get());
        if (effect == null) {
            return false;
        }
        // The unavoidable variant goes through BleedingEffect.applyUnavoidableFormationTick;
        // otherwise the effect's own m_6742_ runs with the installed amplifier.
        if (ignoreImmunity) {
            BleedingEffect.applyUnavoidableFormationTick(target, effect.m_19564_());
        } else {
            ModEffects.BLEEDING.get().m_6742_(target, effect.m_19564_());
        }
        return true;
    }

    /** Claims a living target for one domain and stores durable owner/origin attribution. */
    public static boolean applyDomain(
            LivingEntity target, LivingEntity owner, Spell originSpell, UUID domainId) {
        return applyDomainLevel(target, owner, originSpell, domainId, 1);
    }

    /**
     * Applies or upgrades the domain's infinite bleeding instance. An external bleeding effect present
     * when the domain first claims the target is kept as a restoration snapshot.
     */
    public static boolean applyDomainLevel(
            LivingEntity target, LivingEntity owner, Spell originSpell, UUID domainId, int minimumLevel) {
        // Returns false for a null target, a client-side world or a null domain id.
        if (target == null || target.m_9236_().f_46443_ || domainId == null) {
            return false;
        }
        CompoundTag data = target.getPersistentData();
        MobEffectInstance before = target.m_21124_(ModEffects.BLEEDING.get());
        // True only on first claim. Re-claims keep the existing snapshot and just checkpoint its
        // countdown.
        boolean entering = !data.m_128403_(DOMAIN_TAG);
        if (!entering) {
            updateBackupDuration(target);
        }
        // The prior attribution is read before putAttribution overwrites it, so a first claim can
        // move it into the backup.
        UUID previousOwner = data.m_128403_(OWNER_TAG)
                ? data.m_128342_(OWNER_TAG)
                : null;
        String previousOrigin = data.m_128441_(ORIGIN_SPELL_TAG)
                ? data.m_128461_(ORIGIN_SPELL_TAG)
                : null;
        // The starting level is the stored domain level if present, else the live instance's
        // level, else 0. The result never drops below it. Example: stored 7 with minimumLevel 3
        // gives 7; a minimumLevel of 0 is raised to 1.
        int existingLevel = data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                ? Mth.m_14045_(data.m_128451_(DOMAIN_LEVEL_TAG), 1, 255)
                : before == null ? 0 : Math.max(1, before.m_19564_() + 1);
        int level = Math.min(255, Math.max(
                existingLevel,
                Math.max(1, Math.min(255, minimumLevel))));
        // The effect is installed before any tag is written, so a failed install leaves the
        // persistent data unchanged.
        if (!installDomainEffect(target, level)) {
            return false;
        }
        // On first claim, any prior bleeding becomes the snapshot with its level, normalized
        // duration (an infinite -1 stays -1), current tick and former attribution.
        if (entering) {
            clearBackup(data);
            if (before != null) {
                data.m_128405_(BACKUP_LEVEL_TAG, Mth.m_14045_(before.m_19564_() + 1, 1, 255));
                data.m_128405_(BACKUP_DURATION_TAG, normalizeEffectDuration(before.m_19557_()));
                data.m_128405_(BACKUP_LAST_ENTITY_TICK_TAG, target.f_19797_);
                if (previousOwner != null) {
                    data.m_128362_(BACKUP_OWNER_TAG, previousOwner);
                }
                if (previousOrigin != null) {
                    data.m_128359_(BACKUP_ORIGIN_TAG, previousOrigin);
                }
            }
        }
        // Domain attribution replaces the current owner and origin, and a fresh claim resets the
        // missing-tick counter.
        putAttribution(data, owner, originSpell);
        data.m_128362_(DOMAIN_TAG, domainId);
        data.m_128359_(DOMAIN_DIMENSION_TAG,
                target.m_9236_().m_46472_().m_135782_().toString());
        data.m_128405_(DOMAIN_LEVEL_TAG, level);
        data.m_128473_(DOMAIN_MISSING_TICKS_TAG);
        return true;
    }

    /**
     * If the target is not held by this domain, it is claimed at minimum level 1. Otherwise the
     * current level plus one is applied, capped at 255: 254 becomes 255, and 255 stays 255.
     */
    public static boolean incrementDomainLevel(
            LivingEntity target, LivingEntity owner, Spell originSpell, UUID domainId) {
        if (!isOwnedByDomain(target, domainId)) {
            return applyDomainLevel(target, owner, originSpell, domainId, 1);
        }
        CompoundTag data = target.getPersistentData();
        MobEffectInstance current = target.m_21124_(ModEffects.BLEEDING.get());
        int currentLevel = data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                ? Mth.m_14045_(data.m_128451_(DOMAIN_LEVEL_TAG), 1, 255)
                : current == null ? 0 : Math.max(1, current.m_19564_() + 1);
        return applyDomainLevel(
                target, owner, originSpell, domainId, Math.min(255, currentLevel + 1));
    }

    /**
     * Both a stored domain tag and an equal UUID are required; null arguments give false.
     */
    public static boolean isOwnedByDomain(LivingEntity target, UUID domainId) {
        return target != null && domainId != null
                && target.getPersistentData().m_128403_(DOMAIN_TAG)
                && domainId.equals(target.getPersistentData().m_128342_(DOMAIN_TAG));
    }

    @Nullable
    public static UUID ownedDomainId(LivingEntity target) {
        if (target == null || !target.getPersistentData().m_128403_(DOMAIN_TAG)) {
            return null;
        }
        return target.getPersistentData().m_128342_(DOMAIN_TAG);
    }

    /**
     * True only when a domain is stored with a dimension string and that string differs from the
     * target's current dimension id. A missing string gives false.
     */
    public static boolean isOwnedDomainFromDifferentDimension(LivingEntity target) {
        if (target == null || ownedDomainId(target) == null
                || !target.getPersistentData().m_128425_(DOMAIN_DIMENSION_TAG, 8)) {
            return false;
        }
        return !target.m_9236_().m_46472_().m_135782_().toString()
                .equals(target.getPersistentData().m_128461_(DOMAIN_DIMENSION_TAG));
    }

    /**
     * True only on the thread that is currently adding this entity's bleeding inside
     * installDomainEffect or applyExactClientDomainLevel.
     */
    public static boolean isDomainApplicationInProgress(LivingEntity target) {
        UUID expected = DOMAIN_APPLICATION_TARGET.get();
        return target != null && expected != null && expected.equals(target.m_20148_());
    }

    /** Updates the client-side bleeding display to an exact level sent by the server. */
    public static void applyExactClientDomainLevel(LivingEntity target, int level) {
        if (target == null || !target.m_9236_().f_46443_) {
            return;
        }
        MobEffectInstance current = target.m_21124_(ModEffects.BLEEDING.get());
        if (current == null) {
            return;
        }
        // The old instance is dropped through m_6234_ and re-added with a null source entity while
        // the application marker is set.
        target.m_6234_(ModEffects.BLEEDING.get());
        UUID previous = DOMAIN_APPLICATION_TARGET.get();
        DOMAIN_APPLICATION_TARGET.set(target.m_20148_());
        try {
            target.m_147215_(new MobEffectInstance(
                    ModEffects.BLEEDING.get(),
                    current.m_19557_(),
                    Mth.m_14045_(level - 1, 0, 254),
                    current.m_19571_(),
                    current.m_19572_(),
                    current.m_19575_()),
                    null);
        } finally {
            if (previous == null) {
                DOMAIN_APPLICATION_TARGET.remove();
            } else {
                DOMAIN_APPLICATION_TARGET.set(previous);
            }
        }
    }

    public static boolean isDomainRemovalInProgress(LivingEntity target) {
        UUID expected = DOMAIN_REMOVAL_TARGET.get();
        return target != null && expected != null && expected.equals(target.m_20148_());
    }

    /**
     * Increments the stored counter, treating negative values as 0 and capping at 40. An absent
     * key gives 1, and a null target gives 0 with nothing written.
     */
    public static int incrementMissingDomainTicks(LivingEntity target) {
        if (target == null) {
            return 0;
        }
        CompoundTag data = target.getPersistentData();
        int next = Math.min(40, Math.max(0, data.m_128451_(DOMAIN_MISSING_TICKS_TAG)) + 1);
        data.m_128405_(DOMAIN_MISSING_TICKS_TAG, next);
        return next;
    }

    public static void resetMissingDomainTicks(LivingEntity target) {
        if (target != null) {
            target.getPersistentData().m_128473_(DOMAIN_MISSING_TICKS_TAG);
        }
    }

    /**
     * Reclaims the target for domainId and owner while keeping the current level, with the origin
     * always set to MYRIAD_BLOOD_REVERSION. A null target resolves to level 1, and
     * applyDomainLevel then returns false.
     */
    public static void transferDomain(LivingEntity target, LivingEntity owner, UUID domainId) {
        CompoundTag data = target == null ? null : target.getPersistentData();
        MobEffectInstance current = target == null
                ? null
                : target.m_21124_(ModEffects.BLEEDING.get());
        int level = data != null && data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                ? Mth.m_14045_(data.m_128451_(DOMAIN_LEVEL_TAG), 1, 255)
                : current == null ? 1 : Mth.m_14045_(current.m_19564_() + 1, 1, 255);
        applyDomainLevel(target, owner, Spell.MYRIAD_BLOOD_REVERSION, domainId, level);
    }

    /** Removes the domain's bleeding and restores only a still-valid external effect snapshot. */
    public static void clearDomain(LivingEntity target, UUID domainId) {
        if (!isOwnedByDomain(target, domainId)) {
            return;
        }
        // The countdown is checkpointed first, so the snapshot read below reflects the ticks that
        // have elapsed. An expired snapshot is cleared here and reads back as 0.
        updateBackupDuration(target);
        CompoundTag data = target.getPersistentData();
        int backupLevel = data.m_128451_(BACKUP_LEVEL_TAG);
        int backupDuration = data.m_128451_(BACKUP_DURATION_TAG);
        UUID backupOwner = data.m_128403_(BACKUP_OWNER_TAG)
                ? data.m_128342_(BACKUP_OWNER_TAG)
                : null;
        Spell backupOrigin = data.m_128441_(BACKUP_ORIGIN_TAG)
                ? Spell.byId(data.m_128461_(BACKUP_ORIGIN_TAG))
                : null;

        // Removal runs with the removal marker set. Every domain and attribution key is then
        // dropped, whether or not a snapshot is restored.
        removeDomainEffect(target);
        data.m_128473_(DOMAIN_TAG);
        data.m_128473_(DOMAIN_DIMENSION_TAG);
        data.m_128473_(DOMAIN_LEVEL_TAG);
        data.m_128473_(DOMAIN_MISSING_TICKS_TAG);
        data.m_128473_(OWNER_TAG);
        data.m_128473_(ORIGIN_SPELL_TAG);
        clearBackup(data);

        // Restores only a snapshot that still has a level and a valid duration, on a target that
        // is not blocked. The backup attribution is written back only if the re-add succeeds.
        if (backupLevel > 0 && isValidEffectDuration(backupDuration)
                && !isOrdinaryBleedingBlocked(target)
                && restoreExternalEffect(target, backupLevel, backupDuration)) {
            if (backupOwner != null) {
                data.m_128362_(OWNER_TAG, backupOwner);
            } else {
                data.m_128473_(OWNER_TAG);
            }
            if (backupOrigin != null) {
                data.m_128359_(ORIGIN_SPELL_TAG, backupOrigin.id());
            } else {
                data.m_128473_(ORIGIN_SPELL_TAG);
            }
        }
    }

    /**
     * A null target counts as immune.
     */
    public static boolean isBleedingImmune(LivingEntity target) {
        return target == null
                || target.m_6095_().m_204039_(BLEEDING_IMMUNE)
                || BloodCultivationArtHandler.isImmortalBloodBody(target);
    }

    /**
     * Ordinary bleeding is also blocked while the target has the Clear Mind effect. Unavoidable
     * paths bypass this check.
     */
    private static boolean isOrdinaryBleedingBlocked(LivingEntity target) {
        return isBleedingImmune(target)
                || target.m_21023_(ModEffects.CLEAR_MIND.get());
    }

    /**
     * Advances the snapshot countdown for domain-owned targets and does nothing for others.
     */
    public static void checkpointDomainBackup(LivingEntity target) {
        if (ownedDomainId(target) != null) {
            updateBackupDuration(target);
        }
    }

    /**
     * The countdown is checkpointed first, so a snapshot that has just expired is cleared and
     * reported as absent.
     */
    public static boolean hasDomainExternalBackup(LivingEntity target) {
        if (target == null || ownedDomainId(target) == null) {
            return false;
        }
        updateBackupDuration(target);
        return target.getPersistentData().m_128451_(BACKUP_LEVEL_TAG) > 0
                && isValidEffectDuration(
                target.getPersistentData().m_128451_(BACKUP_DURATION_TAG));
    }

    public static void clearDomainExternalBackup(LivingEntity target) {
        if (target != null && ownedDomainId(target) != null) {
            updateBackupDuration(target);
            clearBackup(target.getPersistentData());
        }
    }

    /** Folds an incoming raw bleeding instance into the external snapshot while a domain owns the target. */
    public static boolean captureRawExternalWhileDomain(
            LivingEntity target, @Nullable LivingEntity owner, MobEffectInstance incoming) {
        if (target == null || ownedDomainId(target) == null || incoming == null
                || isDomainApplicationInProgress(target)) {
            return false;
        }
        MobEffectInstance current = target.m_21124_(ModEffects.BLEEDING.get());
        if (current == null || !new MobEffectInstance(current)
                .m_19558_(new MobEffectInstance(incoming))) {
            return false;
        }
        return mergeExternalWhileDomain(
                target, owner, null, incoming.m_19564_() + 1, incoming.m_19557_());
    }

    /** Reapplies the domain effect and attribution when the active effect no longer matches it. */
    public static boolean repairDomainEffectIfNeeded(
            LivingEntity target, LivingEntity owner, Spell originSpell, UUID domainId) {
        // Requires ownership by domainId; the countdown is checkpointed before the live instance
        // is inspected.
        if (!isOwnedByDomain(target, domainId)) {
            return false;
        }
        updateBackupDuration(target);
        CompoundTag data = target.getPersistentData();
        MobEffectInstance current = target.m_21124_(ModEffects.BLEEDING.get());
        int expectedLevel = data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                ? Mth.m_14045_(data.m_128451_(DOMAIN_LEVEL_TAG), 1, 255)
                : current == null ? 1 : Mth.m_14045_(current.m_19564_() + 1, 1, 255);
        if (current != null) {
            int currentLevel = Mth.m_14045_(current.m_19564_() + 1, 1, 255);
            // When m_267577_ holds for the live instance, it is treated as the domain's own and
            // reinstalled only if its level differs from the expected level.
            if (current.m_267577_()) {
                if (currentLevel != expectedLevel && !installDomainEffect(target, expectedLevel)) {
                    return false;
                }
            } else if (!canApplyOrdinaryBleeding(target, currentLevel, current.m_19557_())) {
                if (!installDomainEffect(target, expectedLevel)) {
                    return false;
                }
            } else if (!mergeExternalWhileDomain(
                    target, null, null, currentLevel, normalizeEffectDuration(current.m_19557_()))) {
                return false;
            }
        } else if (!installDomainEffect(target, expectedLevel)) {
            return false;
        }
        putAttribution(data, owner, originSpell);
        data.m_128362_(DOMAIN_TAG, domainId);
        data.m_128359_(DOMAIN_DIMENSION_TAG,
                target.m_9236_().m_46472_().m_135782_().toString());
        // The stored level is never lowered here: it becomes the larger of the expected level and
        // the stored value.
        data.m_128405_(DOMAIN_LEVEL_TAG,
                Mth.m_14045_(Math.max(expectedLevel,
                        data.m_128451_(DOMAIN_LEVEL_TAG)), 1, 255));
        return true;
    }

    /**
     * A null owner or spell removes the matching key instead of leaving stale attribution.
     */
    private static void putAttribution(
            CompoundTag data, @Nullable LivingEntity owner, @Nullable Spell originSpell) {
        if (owner != null) {
            data.m_128362_(OWNER_TAG, owner.m_20148_());
        } else {
            data.m_128473_(OWNER_TAG);
        }
        if (originSpell != null) {
            data.m_128359_(ORIGIN_SPELL_TAG, originSpell.id());
        } else {
            data.m_128473_(ORIGIN_SPELL_TAG);
        }
    }

    /** Keeps the visible 255 domain cap while retaining the highest/longest external snapshot. */
    private static boolean mergeExternalWhileDomain(
            LivingEntity target, @Nullable LivingEntity owner, @Nullable Spell originSpell,
            int level, int durationTicks) {
        // Snapshot rules: a higher incoming level, or no valid prior snapshot, takes the incoming
        // duration. An equal level keeps the longer duration, and infinite wins. A lower level
        // keeps the prior duration. Example: prior level 3 for 40 ticks with incoming level 3 for
        // 100 gives 100; incoming level 2 keeps level 3 for 40; incoming level 5 for 20 gives
        // level 5 for 20.
        CompoundTag data = target.getPersistentData();
        updateBackupDuration(target);
        MobEffectInstance current = target.m_21124_(ModEffects.BLEEDING.get());
        int currentLevel = data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                ? Mth.m_14045_(data.m_128451_(DOMAIN_LEVEL_TAG), 1, 255)
                : current == null ? 1 : Math.max(1, Math.min(255, current.m_19564_() + 1));
        int incomingLevel = Math.max(1, Math.min(255, level));
        int previousBackupLevel = Math.max(0, data.m_128451_(BACKUP_LEVEL_TAG));
        int previousBackupDuration = data.m_128451_(BACKUP_DURATION_TAG);
        int mergedBackupLevel = Math.max(previousBackupLevel, incomingLevel);
        int incomingDuration = normalizeEffectDuration(durationTicks);
        int mergedBackupDuration;
        if (previousBackupLevel <= 0 || !isValidEffectDuration(previousBackupDuration)
                || incomingLevel > previousBackupLevel) {
            mergedBackupDuration = incomingDuration;
        } else if (incomingLevel == previousBackupLevel) {
            mergedBackupDuration = previousBackupDuration == -1 || incomingDuration == -1
                    ? -1
                    : Math.max(previousBackupDuration, incomingDuration);
        } else {
            mergedBackupDuration = previousBackupDuration;
        }

        // The visible domain level rises to the incoming level when that is higher, and stays
        // capped at 255.
        int visibleLevel = Math.max(currentLevel, incomingLevel);
        if (!installDomainEffect(target, visibleLevel)) {
            return false;
        }
        data.m_128405_(DOMAIN_LEVEL_TAG, visibleLevel);
        data.m_128405_(BACKUP_LEVEL_TAG, mergedBackupLevel);
        data.m_128405_(BACKUP_DURATION_TAG, mergedBackupDuration);
        data.m_128405_(BACKUP_LAST_ENTITY_TICK_TAG, target.f_19797_);
        // The snapshot attribution follows the incoming applier only when there was no snapshot or
        // the incoming level is not lower.
        if (previousBackupLevel == 0 || incomingLevel >= previousBackupLevel) {
            if (owner != null) {
                data.m_128362_(BACKUP_OWNER_TAG, owner.m_20148_());
            } else {
                data.m_128473_(BACKUP_OWNER_TAG);
            }
            if (originSpell != null) {
                data.m_128359_(BACKUP_ORIGIN_TAG, originSpell.id());
            } else {
                data.m_128473_(BACKUP_ORIGIN_TAG);
            }
        }
        return true;
    }

    private static boolean installDomainEffect(LivingEntity target, int level) {
        // The prior level and duration are saved so they can be reinstated if the infinite
        // instance is refused. A failed removal aborts before anything is added.
        MobEffectInstance before = target.m_21124_(ModEffects.BLEEDING.get());
        int beforeLevel = before == null ? 0 : Math.max(1, before.m_19564_() + 1);
        int beforeDuration = before == null
                ? 0
                : normalizeEffectDuration(before.m_19557_());
        if (before != null && !removeDomainEffect(target)) {
            return false;
        }
        UUID previous = DOMAIN_APPLICATION_TARGET.get();
        DOMAIN_APPLICATION_TARGET.set(target.m_20148_());
        try {
            boolean applied = target.m_7292_(new MobEffectInstance(
                    ModEffects.BLEEDING.get(), -1, Math.max(0, Math.min(254, level - 1)),
                    false, true, true));
            // The install counts as successful if the add returned true or any bleeding instance
            // is present afterwards. On success the exact level is sent to clients.
            if (applied || target.m_21124_(ModEffects.BLEEDING.get()) != null) {
                syncExactDomainLevel(target, level);
                return true;
            }
            // On failure the previous instance is re-added with its old level and duration, using
            // the standard flags.
            if (beforeLevel > 0) {
                target.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(),
                        beforeDuration, beforeLevel - 1, false, true, true));
            }
            return false;
        } finally {
            if (previous == null) DOMAIN_APPLICATION_TARGET.remove();
            else DOMAIN_APPLICATION_TARGET.set(previous);
        }
    }

    /** Sends domain levels above 128 to the target and the clients tracking it. */
    private static void syncExactDomainLevel(LivingEntity target, int level) {
        // Does nothing on the client or for levels of 128 and below. Otherwise it sends to the
        // target and to every client tracking it.
        if (target == null || target.m_9236_().f_46443_ || level <= 128) {
            return;
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new DomainBleedingLevelPacket(target.m_19879_(), level));
    }

    /**
     * Sends the exact domain level to a single viewer. Levels at or below 128 do not need a
     * correction packet.
     */
    public static void syncExactDomainLevelTo(ServerPlayer viewer, LivingEntity target) {
        // Requires a domain-owned target with a stored level and a live bleeding instance. The
        // level sent is the stored one, clamped to 1..255.
        if (viewer == null || target == null || target.m_9236_().f_46443_
                || ownedDomainId(target) == null
                || !target.getPersistentData().m_128425_(DOMAIN_LEVEL_TAG, 3)
                || target.m_21124_(ModEffects.BLEEDING.get()) == null) {
            return;
        }
        int level = Mth.m_14045_(
                target.getPersistentData().m_128451_(DOMAIN_LEVEL_TAG), 1, 255);
        if (level <= 128) {
            return;
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new DomainBleedingLevelPacket(target.m_19879_(), level));
    }

    /**
     * Re-adds the snapshot as an ordinary instance: the duration is normalized and the amplifier
     * is clamped to 0..254.
     */
    private static boolean restoreExternalEffect(LivingEntity target, int level, int durationTicks) {
        return target.m_7292_(new MobEffectInstance(
                ModEffects.BLEEDING.get(), normalizeEffectDuration(durationTicks),
                Mth.m_14045_(level - 1, 0, 254), false, true, true));
    }

    /**
     * Builds a probe instance and asks the target through m_7301_ whether it would accept it,
     * without adding it.
     */
    private static boolean canApplyOrdinaryBleeding(
            LivingEntity target, int level, int durationTicks) {
        if (target == null || isOrdinaryBleedingBlocked(target)) {
            return false;
        }
        MobEffectInstance probe = new MobEffectInstance(ModEffects.BLEEDING.get(),
                normalizeEffectDuration(durationTicks), Mth.m_14045_(level - 1, 0, 254),
                false, true, true);
        return target.m_7301_(probe);
    }

    /**
     * Reports true when there is nothing to remove. Otherwise it returns the removal result, with
     * the removal marker set for the duration of the call.
     */
    private static boolean removeDomainEffect(LivingEntity target) {
        if (target == null || !target.m_21023_(ModEffects.BLEEDING.get())) {
            return true;
        }
        UUID previous = DOMAIN_REMOVAL_TARGET.get();
        DOMAIN_REMOVAL_TARGET.set(target.m_20148_());
        try {
            return target.m_21195_(ModEffects.BLEEDING.get());
        } finally {
            if (previous == null) DOMAIN_REMOVAL_TARGET.remove();
            else DOMAIN_REMOVAL_TARGET.set(previous);
        }
    }

    /**
     * Removes all five snapshot keys, including the snapshot attribution and the tick checkpoint.
     */
    private static void clearBackup(CompoundTag data) {
        data.m_128473_(BACKUP_LEVEL_TAG);
        data.m_128473_(BACKUP_DURATION_TAG);
        data.m_128473_(BACKUP_OWNER_TAG);
        data.m_128473_(BACKUP_ORIGIN_TAG);
        data.m_128473_(BACKUP_LAST_ENTITY_TICK_TAG);
    }

    /**
     * Counts the backup duration down by the entity ticks elapsed since the last checkpoint. Ticks
     * spent stopped by time stasis are not counted.
     */
    private static void updateBackupDuration(LivingEntity target) {
        // Example: a duration of 100 with checkpoint 500 at tick 530 becomes 70 with checkpoint
        // 530; at tick 610 the elapsed 80 reaches 70, so the snapshot is cleared. An invalid
        // snapshot is cleared outright. An infinite duration, a missing checkpoint or a stopped
        // entity only moves the checkpoint to now.
        CompoundTag data = target.getPersistentData();
        int level = data.m_128451_(BACKUP_LEVEL_TAG);
        int duration = data.m_128451_(BACKUP_DURATION_TAG);
        if (level <= 0 || !isValidEffectDuration(duration)) {
            clearBackup(data);
            return;
        }
        int now = target.f_19797_;
        if (TimeStasisHandler.isEntityStopped(target)) {
            data.m_128405_(BACKUP_LAST_ENTITY_TICK_TAG, now);
            return;
        }
        if (duration == -1) {
            data.m_128405_(BACKUP_LAST_ENTITY_TICK_TAG, now);
            return;
        }
        if (!data.m_128425_(BACKUP_LAST_ENTITY_TICK_TAG, 3)) {
            data.m_128405_(BACKUP_LAST_ENTITY_TICK_TAG, now);
            return;
        }
        int previous = data.m_128451_(BACKUP_LAST_ENTITY_TICK_TAG);
        // A counter lower than the checkpoint is treated as 0 elapsed, so the duration is not
        // changed and only the checkpoint is rebased.
        int elapsed = now >= previous ? now - previous : 0;
        if (elapsed >= duration) {
            clearBackup(data);
            return;
        }
        if (elapsed > 0) {
            data.m_128405_(BACKUP_DURATION_TAG, duration - elapsed);
        }
        data.m_128405_(BACKUP_LAST_ENTITY_TICK_TAG, now);
    }

    private static int normalizeEffectDuration(int duration) {
        // Keeps -1 as the infinite marker and raises 0 or negative durations to 1.
        return duration == -1 ? -1 : Math.max(1, duration);
    }

    private static boolean isValidEffectDuration(int duration) {
        // Accepts the infinite marker or any positive duration.
        return duration == -1 || duration > 0;
    }

    @Nullable
    public static LivingEntity resolveOwner(LivingEntity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        CompoundTag data = target.getPersistentData();
        if (!data.m_128403_(OWNER_TAG)) {
            return null;
        }
        UUID ownerId = data.m_128342_(OWNER_TAG);
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (player != null) {
            return player;
        }
        Entity sameLevel = level.m_8791_(ownerId);
        if (sameLevel instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        for (ServerLevel candidate : level.m_7654_().m_129785_()) {
            if (candidate == level) {
                continue;
            }
            Entity entity = candidate.m_8791_(ownerId);
            if (entity instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }
        return null;
    }

    @Nullable
    public static Spell resolveOriginSpell(LivingEntity target) {
        // A blank id, which includes an absent key, gives null; any other id is resolved by
        // Spell.byId.
        if (target == null) {
            return null;
        }
        String id = target.getPersistentData().m_128461_(ORIGIN_SPELL_TAG);
        return id.isBlank() ? null : Spell.byId(id);
    }

    /**
     * On the server the registered true-damage type is used, with the owner as both the direct and
     * the causing entity when present. Off the server it falls back to the source from
     * m_269291_().m_269425_().
     */
    public static DamageSource trueDamageSource(LivingEntity target, @Nullable LivingEntity owner) {
        if (target.m_9236_() instanceof ServerLevel level) {
            Holder.Reference<DamageType> holder = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(TRUE_DAMAGE);
            return owner == null
                    ? new DamageSource(holder)
                    : new DamageSource(holder, owner, owner);
        }
        return target.m_269291_().m_269425_();
    }

    @Nullable
    private static LivingEntity resolveLiving(LivingEntity target, @Nullable UUID entityId) {
        if (target == null || entityId == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entityId);
        if (player != null) {
            return player;
        }
        Entity entity = level.m_8791_(entityId);
        if (entity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        for (ServerLevel candidate : level.m_7654_().m_129785_()) {
            if (candidate == level) {
                continue;
            }
            Entity crossDimension = candidate.m_8791_(entityId);
            if (crossDimension instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
        }
        return null;
    }
}
