/*
 * Applies and tracks a bleeding status effect on living entities, storing its attribution (owner
 * UUID, a faction compound, origin spell id) in the entity's persistent data. Ordinary
 * applications keep the strongest amplifier and move attribution only when the incoming hit is at
 * least as strong. While a domain owns the target, the visible effect is an infinite-duration
 * instance at the domain level, and any outside bleeding is parked in backup tags. Those backup
 * tags count down by entity ticks and are restored by clearDomain. Two thread-local markers flag
 * the entity whose effect is being installed or removed, so code reacting to effect changes can
 * tell these internal swaps from outside ones.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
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
     * Duration used by the public apply overloads that take no explicit tick count.
     */
    public static final int DEFAULT_DURATION_TICKS = 100;

    /**
     * Persistent-data keys. The plain keys hold the live attribution and domain state, and the
     * BACKUP_ keys hold the outside bleeding set aside while a domain is active. Both groups must
     * stay distinct so clearBackup never touches live attribution.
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
    /**
     * Key for the compound that setOwner builds (caster UUID plus the resolved actor);
     * trueDamageSource and protectedResidual read it back.
     */
    private static final String FACTION_ORIGIN = "XiaoxiangBleedingFaction294";
    private static final String BACKUP_FACTION_ORIGIN =
            "XiaoxiangBleedingBackupFaction294";
    private static final String BACKUP_ORIGIN_TAG =
            "TeldavoBleedingBackupOrigin";
    private static final String BACKUP_LAST_ENTITY_TICK_TAG =
            "TeldavoBleedingBackupLastEntityTick";
    // Entity currently receiving a domain-driven effect change on this thread.
    private static final ThreadLocal<UUID> DOMAIN_APPLICATION_TARGET =
            new ThreadLocal<>();
    // Entity currently losing its domain-driven effect on this thread.
    private static final ThreadLocal<UUID> DOMAIN_REMOVAL_TARGET =
            new ThreadLocal<>();
    /**
     * Damage-type key used by trueDamageSource to build bleeding damage.
     */
    public static final ResourceKey<DamageType> TRUE_DAMAGE =
            ResourceKey.m_135785_(
                    Registries.f_268580_,
            new ResourceLocation(
                            "teldavo_cultivation",
                            "bleeding_true"
                    )
            );
    /**
     * Entity-type tag whose members isBleedingImmune treats as immune.
     */
    public static final TagKey<EntityType<?>> BLEEDING_IMMUNE =
            TagKey.m_203882_(
                    Registries.f_256939_,
            new ResourceLocation(
                            "teldavo_cultivation",
                            "bleeding_immune"
                    )
            );

    private BleedingHelper() {
    }

    /**
     * Convenience overloads that fill in no origin spell and/or DEFAULT_DURATION_TICKS, then route
     * to the private apply with immunity checks enabled.
     */
    public static boolean apply(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            final int level
    ) {
        return apply(target, owner, null, level, DEFAULT_DURATION_TICKS);
    }

    public static boolean apply(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level
    ) {
        return apply(target, owner, originSpell, level, DEFAULT_DURATION_TICKS);
    }

    public static boolean apply(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            final int level,
            final int durationTicks
    ) {
        return apply(
                target,
                owner,
                null,
                level,
                durationTicks
        );
    }

    public static boolean apply(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final int durationTicks
    ) {
        return apply(
                target,
                owner,
                originSpell,
                level,
                durationTicks,
                false
        );
    }

    /**
     * Same as the five-argument apply, but skips the bleeding-immune and clear-mind checks.
     * Server-side, immortal-body and loose-spirit refusals still apply.
     */
    public static boolean applyUnavoidableFormationStacks(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final int durationTicks
    ) {
        return apply(
                target,
                owner,
                originSpell,
                level,
                durationTicks,
                true
        );
    }

    /**
     * Stacks levels on top of the current bleeding instead of taking the max. For example, an
     * existing amplifier of 4 is level 5, and adding 3 requests level 8; results are capped at
     * 255. With no existing effect the count starts from 0.
     */
    public static boolean addUnavoidableFormationStacks(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int addedLevels,
            final int durationTicks
    ) {
        if (target == null || addedLevels <= 0) {
            return false;
        }
        final MobEffectInstance existing =
                target.m_21124_(ModEffects.BLEEDING.get());
        // The Math.max guards a negative amplifier so an existing effect always counts as at least
        // level 1.
        final int currentLevel =
                existing == null ? 0
                        : Math.max(1, existing.m_19564_() + 1);
        return apply(
                target,
                owner,
                originSpell,
                Math.min(255, currentLevel + addedLevels),
                durationTicks,
                true
        );
    }

    /**
     * Core non-pulse application. A target owned by a domain gets its bleeding merged into the
     * domain backup, while any other target gets a fresh effect whose amplifier is the larger of
     * existing and incoming. Returns whatever the entity's add-effect call reports, or false when
     * any refusal check trips.
     */
    private static boolean apply(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final int durationTicks,
            final boolean ignoreImmunity
    ) {
        // Only the server side changes effects or persistent data; a null target or client level
        // yields false.
        if (target == null || target.m_9236_().f_46443_) {
            return false;
        }
        if (ImmortalBodyEffects.refuses(target, owner)) {
            return false;
        }
        if (looseSpiritRefuses(target)) {
            return false;
        }
        if (!ignoreImmunity && isOrdinaryBleedingBlocked(target)) {
            return false;
        }
        // During a domain the visible effect belongs to the domain. Incoming bleeding is recorded
        // as backup via mergeExternalWhileDomain, after a probe confirms the entity would accept
        // it (unless immunity is ignored).
        if (ownedDomainId(target) != null) {
            if (!ignoreImmunity
                    && !canApplyOrdinaryBleeding(
                            target,
                            level,
                            durationTicks
                    )) {
                return false;
            }
            return mergeExternalWhileDomain(
                    target,
                    owner,
                    originSpell,
                    level,
                    durationTicks
            );
        }
        // Levels 1..255 map to amplifiers 0..254; a level of 0 or below becomes amplifier 0, so
        // level 3 gives amplifier 2.
        final int incomingAmplifier =
                Math.max(0, Math.min(254, level - 1));
        final int duration = Math.max(1, durationTicks);
        final MobEffectInstance existing =
                target.m_21124_(ModEffects.BLEEDING.get());
        // -1 marks "no existing effect" so any incoming amplifier compares as at least as strong.
        final int existingAmplifier =
                existing == null
                        ? -1
                        : Math.max(0, Math.min(254, existing.m_19564_()));
        final int amplifier =
                existing == null
                        ? incomingAmplifier
                        : Math.max(existingAmplifier, incomingAmplifier);
        // Attribution follows the stronger or equal hit. With existing amplifier 3 and incoming
        // level 2 (amplifier 1), the amplifier stays 3 and the owner tags are kept. The new
        // instance still takes the incoming duration, because the old effect is removed first.
        final boolean replaceOwner =
                existing == null || incomingAmplifier >= existingAmplifier;
        // Removing before re-adding makes the new instance replace the old one instead of going
        // through the entity's normal merge of two instances.
        target.m_21195_(ModEffects.BLEEDING.get());
        if (replaceOwner) {
            setOwner(
                    target.getPersistentData(),
                    OWNER_TAG,
                    FACTION_ORIGIN,
                    owner
            );
            if (originSpell != null) {
                target.getPersistentData().m_128359_(
                        ORIGIN_SPELL_TAG,
                        originSpell.id()
                );
            } else {
                target.getPersistentData().m_128473_(ORIGIN_SPELL_TAG);
            }
        }
        return target.m_7292_(
                new MobEffectInstance(
                        ModEffects.BLEEDING.get(),
                        duration,
                        amplifier,
                        false,
                        true,
                        true
                )
        );
    }

    /**
     * Adds a short-lived bleeding instance and immediately runs one damage tick on it, with the
     * immunity checks enabled.
     */
    public static boolean applyAndPulse(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final boolean finalPulse
    ) {
        return applyAndPulse(
                target,
                owner,
                originSpell,
                level,
                finalPulse,
                false
        );
    }

    /**
     * Pulse variant that skips the immunity and clear-mind checks and ticks through
     * BleedingEffect.applyUnavoidableFormationTick instead of the effect's normal tick.
     */
    public static boolean applyAndPulseUnavoidable(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final boolean finalPulse
    ) {
        return applyAndPulse(
                target,
                owner,
                originSpell,
                level,
                finalPulse,
                true
        );
    }

    /**
     * Shares the amplifier/attribution rules of the private apply but has no domain branch. The
     * added instance lasts 19 ticks, or 1 tick for the final pulse, so the effect expires soon
     * unless pulsed again.
     */
    private static boolean applyAndPulse(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final boolean finalPulse,
            final boolean ignoreImmunity
    ) {
        if (target == null || target.m_9236_().f_46443_
                || !ignoreImmunity && isOrdinaryBleedingBlocked(target)
                || ImmortalBodyEffects.refuses(target, owner)
                || looseSpiritRefuses(target)) {
            return false;
        }
        final int incomingAmplifier =
                Math.max(0, Math.min(254, level - 1));
        // 19 ticks keeps the effect visible between pulses; 1 tick lets it lapse right after the
        // last pulse.
        final int duration = finalPulse ? 1 : 19;
        final MobEffectInstance existing =
                target.m_21124_(ModEffects.BLEEDING.get());
        final int existingAmplifier =
                existing == null
                        ? -1
                        : Math.max(0, Math.min(254, existing.m_19564_()));
        final int amplifier =
                Math.max(existingAmplifier, incomingAmplifier);
        final boolean replaceOwner =
                existing == null || incomingAmplifier >= existingAmplifier;
        target.m_21195_(ModEffects.BLEEDING.get());
        final CompoundTag data = target.getPersistentData();
        if (replaceOwner) {
            setOwner(data, OWNER_TAG, FACTION_ORIGIN, owner);
            if (originSpell != null) {
                data.m_128359_(ORIGIN_SPELL_TAG, originSpell.id());
            } else {
                data.m_128473_(ORIGIN_SPELL_TAG);
            }
        }
        if (!target.m_7292_(
                new MobEffectInstance(
                        ModEffects.BLEEDING.get(),
                        duration,
                        amplifier,
                        false,
                        true,
                        true
                )
        )) {
            return false;
        }
        // Re-reads the active instance so the tick uses the amplifier the entity actually holds
        // after the add. If the add left nothing active, no tick runs and the method returns
        // false.
        final MobEffectInstance effect =
                target.m_21124_(ModEffects.BLEEDING.get());
        if (effect == null) {
            return false;
        }
        // The pulse damages immediately here rather than waiting for the effect's own tick
        // schedule.
        if (ignoreImmunity) {
            BleedingEffect.applyUnavoidableFormationTick(
                    target,
                    effect.m_19564_()
            );
        } else {
            ModEffects.BLEEDING.get().m_6742_(
                    target,
                    effect.m_19564_()
            );
        }
        return true;
    }

    /**
     * Puts the target under a domain at level 1, or at its current domain level if that is higher.
     */
    public static boolean applyDomain(
            final LivingEntity target,
            final LivingEntity owner,
            final Spell originSpell,
            final UUID domainId
    ) {
        return applyDomainLevel(
                target,
                owner,
                originSpell,
                domainId,
                1
        );
    }

    /**
     * Installs or refreshes domain ownership. On first entry, any bleeding already present is
     * saved to the backup tags; every call then rewrites attribution, domain id, dimension and
     * level. The resulting level never drops below the stored domain level. Returns false if the
     * domain effect could not be installed, leaving the tags unchanged.
     */
    public static boolean applyDomainLevel(
            final LivingEntity target,
            final LivingEntity owner,
            final Spell originSpell,
            final UUID domainId,
            final int minimumLevel
    ) {
        if (target == null || target.m_9236_().f_46443_
                || domainId == null) {
            return false;
        }
        if (ImmortalBodyEffects.refuses(target, owner)) {
            return false;
        }
        if (looseSpiritRefuses(target)) {
            return false;
        }
        final CompoundTag data = target.getPersistentData();
        final MobEffectInstance before =
                target.m_21124_(ModEffects.BLEEDING.get());
        // Entry is decided by the presence of any domain id, not by matching domainId. Switching
        // from one domain to another therefore keeps the existing backup.
        final boolean entering =
                !data.m_128403_(DOMAIN_TAG);
        if (!entering) {
            // Already in a domain: bring the backup countdown up to date before the level and tags
            // are rewritten.
            updateBackupDuration(target);
        }
        // Attribution is read before putAttribution overwrites it, so the pre-domain owner and
        // origin can be saved as backup.
        final UUID previousOwner =
                data.m_128403_(OWNER_TAG)
                        ? data.m_128342_(OWNER_TAG)
                        : null;
        final String previousOrigin =
                data.m_128441_(ORIGIN_SPELL_TAG)
                        ? data.m_128461_(ORIGIN_SPELL_TAG)
                        : null;
        // Prefers the stored domain level, clamped to 1..255. Without one it falls back to the
        // visible effect (amplifier + 1), or 0 when no effect is active.
        final int existingLevel =
                data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                        ? Mth.m_14045_(
                                data.m_128451_(DOMAIN_LEVEL_TAG),
                                1,
                                255
                        )
                        : before == null ? 0
                                : Math.max(
                                        1,
                                        before.m_19564_() + 1
                                );
        // Takes the higher of the current level and the clamped request. For example, a stored
        // level of 4 with minimumLevel 1 stays 4, while a minimumLevel of 6 raises it to 6.
        final int level = Math.min(255, Math.max(
                existingLevel,
                Math.max(1, Math.min(255, minimumLevel))
        ));
        // installDomainEffect replaces the visible instance, so `before` has to be captured first
        // to describe the pre-domain bleeding.
        if (!installDomainEffect(target, level)) {
            return false;
        }
        if (entering) {
            // Remember any bleeding that was present before the domain took over.
            clearBackup(data);
            if (before != null) {
                data.m_128405_(
                        BACKUP_LEVEL_TAG,
                        Mth.m_14045_(
                                before.m_19564_() + 1,
                                1,
                                255
                        )
                );
                data.m_128405_(
                        BACKUP_DURATION_TAG,
                        normalizeEffectDuration(
                                before.m_19557_()
                        )
                );
                // Timestamp from which updateBackupDuration subtracts elapsed entity ticks.
                data.m_128405_(
                        BACKUP_LAST_ENTITY_TICK_TAG,
                        target.f_19797_
                );
                if (previousOwner != null) {
                    data.m_128362_(BACKUP_OWNER_TAG, previousOwner);
                }
                // The faction compound is copied, so later changes to the live one do not alter
                // the backup.
                if (data.m_128441_(FACTION_ORIGIN)) {
                    data.m_128365_(
                            BACKUP_FACTION_ORIGIN,
                            data.m_128469_(FACTION_ORIGIN)
                                    .m_6426_()
                    );
                }
                if (previousOrigin != null) {
                    data.m_128359_(BACKUP_ORIGIN_TAG, previousOrigin);
                }
            }
        }
        // The domain owner and spell replace the live attribution for as long as the domain holds
        // the target.
        putAttribution(data, owner, originSpell);
        data.m_128362_(DOMAIN_TAG, domainId);
        data.m_128359_(
                DOMAIN_DIMENSION_TAG,
                target.m_9236_().m_46472_()
                        .m_135782_().toString()
        );
        data.m_128405_(DOMAIN_LEVEL_TAG, level);
        // A successful application resets the grace counter kept by incrementMissingDomainTicks.
        data.m_128473_(DOMAIN_MISSING_TICKS_TAG);
        return true;
    }

    /**
     * Raises the domain level by one per call. For example, a stored level of 7 becomes 8, capped
     * at 255.
     */
    public static boolean incrementDomainLevel(
            final LivingEntity target,
            final LivingEntity owner,
            final Spell originSpell,
            final UUID domainId
    ) {
        // A target not owned by this domain (including one owned by another domain) is taken over
        // at level 1 instead of being incremented.
        if (!isOwnedByDomain(target, domainId)) {
            return applyDomainLevel(
                    target,
                    owner,
                    originSpell,
                    domainId,
                    1
            );
        }
        final CompoundTag data = target.getPersistentData();
        final MobEffectInstance current =
                target.m_21124_(ModEffects.BLEEDING.get());
        // Same level derivation as in applyDomainLevel: the stored tag first, then the visible
        // amplifier + 1, then 0.
        final int currentLevel =
                data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                        ? Mth.m_14045_(
                                data.m_128451_(DOMAIN_LEVEL_TAG),
                                1,
                                255
                        )
                        : current == null ? 0
                                : Math.max(
                                        1,
                                        current.m_19564_() + 1
                                );
        return applyDomainLevel(
                target,
                owner,
                originSpell,
                domainId,
                Math.min(255, currentLevel + 1)
        );
    }

    /**
     * True only when the target's stored domain id equals domainId; a null target or domainId
     * gives false.
     */
    public static boolean isOwnedByDomain(
            final LivingEntity target,
            final UUID domainId
    ) {
        return target != null && domainId != null
                && target.getPersistentData().m_128403_(DOMAIN_TAG)
                && domainId.equals(
                        target.getPersistentData().m_128342_(DOMAIN_TAG)
                );
    }

    /**
     * Returns the stored domain id of any domain, or null when the target is null or not
     * domain-owned.
     */
    @Nullable
    public static UUID ownedDomainId(
            final LivingEntity target
    ) {
        return target != null
                && target.getPersistentData().m_128403_(DOMAIN_TAG)
                ? target.getPersistentData().m_128342_(DOMAIN_TAG)
                : null;
    }

    /**
     * Compares the target's current dimension id string with the one stored at application time.
     * False when there is no domain or no stored dimension string.
     */
    public static boolean isOwnedDomainFromDifferentDimension(
            final LivingEntity target
    ) {
        if (target == null
                || ownedDomainId(target) == null
                || !target.getPersistentData().m_128425_(
                        DOMAIN_DIMENSION_TAG,
                        8
                )) {
            return false;
        }
        return !target.m_9236_().m_46472_()
                .m_135782_().toString()
                .equals(
                        target.getPersistentData()
                                .m_128461_(DOMAIN_DIMENSION_TAG)
                );
    }

    /**
     * Lets effect-change handlers recognise an add made by this class, on this thread, for this
     * entity.
     */
    public static boolean isDomainApplicationInProgress(
            final LivingEntity target
    ) {
        final UUID expected = DOMAIN_APPLICATION_TARGET.get();
        return target != null && expected != null
                && expected.equals(target.m_20148_());
    }

    /**
     * Client-only correction that replaces the local bleeding instance with one carrying the exact
     * level. Duration and the display flags are copied from the current instance. Does nothing
     * without an active instance to copy from.
     */
    public static void applyExactClientDomainLevel(
            final LivingEntity target,
            final int level
    ) {
        if (target == null || !target.m_9236_().f_46443_) {
            return;
        }
        final MobEffectInstance current =
                target.m_21124_(ModEffects.BLEEDING.get());
        if (current == null) {
            return;
        }
        // The existing instance is dropped through the entity's no-update removal before the
        // re-add.
        target.m_6234_(ModEffects.BLEEDING.get());
        // The previous marker is saved and restored in finally, so nested uses on one thread leave
        // the outer marker intact.
        final UUID previous = DOMAIN_APPLICATION_TARGET.get();
        DOMAIN_APPLICATION_TARGET.set(target.m_20148_());
        try {
            target.m_147215_(
                    new MobEffectInstance(
                            ModEffects.BLEEDING.get(),
                            current.m_19557_(),
                            Mth.m_14045_(
                                    level - 1,
                                    0,
                                    254),
                            current.m_19571_(),
                            current.m_19572_(),
                            current.m_19575_()
                    ),
                    null
            );
        } finally {
            if (previous == null) {
                DOMAIN_APPLICATION_TARGET.remove();
            } else {
                DOMAIN_APPLICATION_TARGET.set(previous);
            }
        }
    }

    /**
     * Counterpart of isDomainApplicationInProgress for removals made through removeDomainEffect.
     */
    public static boolean isDomainRemovalInProgress(
            final LivingEntity target
    ) {
        final UUID expected = DOMAIN_REMOVAL_TARGET.get();
        return target != null && expected != null
                && expected.equals(target.m_20148_());
    }

    /**
     * Per-target counter that increases by one per call and saturates at 40. A stored 39 becomes
     * 40, and later calls keep returning 40. A negative stored count restarts from 0 + 1.
     */
    public static int incrementMissingDomainTicks(
            final LivingEntity target
    ) {
        if (target == null) {
            return 0;
        }
        final CompoundTag data = target.getPersistentData();
        final int next = Math.min(
                40,
                Math.max(
                        0,
                        data.m_128451_(DOMAIN_MISSING_TICKS_TAG)
                ) + 1
        );
        data.m_128405_(DOMAIN_MISSING_TICKS_TAG, next);
        return next;
    }

    /**
     * Removing the tag makes the next increment start again from 1.
     */
    public static void resetMissingDomainTicks(
            final LivingEntity target
    ) {
        if (target != null) {
            target.getPersistentData()
                    .m_128473_(DOMAIN_MISSING_TICKS_TAG);
        }
    }

    /**
     * Re-applies the domain under a new owner and domainId, attributing it to
     * Spell.MYRIAD_BLOOD_REVERSION. The level is carried over from the stored tag, else from the
     * visible effect, else 1.
     */
    public static void transferDomain(
            final LivingEntity target,
            final LivingEntity owner,
            final UUID domainId
    ) {
        final CompoundTag data =
                target == null ? null : target.getPersistentData();
        final MobEffectInstance current =
                target == null ? null
                        : target.m_21124_(ModEffects.BLEEDING.get());
        final int level = data != null
                && data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                ? Mth.m_14045_(
                        data.m_128451_(DOMAIN_LEVEL_TAG),
                        1,
                        255
                )
                : current == null ? 1
                        : Mth.m_14045_(
                                current.m_19564_() + 1,
                                1,
                                255
                        );
        applyDomainLevel(
                target,
                owner,
                Spell.MYRIAD_BLOOD_REVERSION,
                domainId,
                level
        );
    }

    /**
     * Ends ownership for a matching domainId only. Removes the domain effect and every domain and
     * attribution tag, then restores the saved outside bleeding if it is still live and the target
     * now accepts ordinary bleeding.
     */
    public static void clearDomain(
            final LivingEntity target,
            final UUID domainId
    ) {
        if (!isOwnedByDomain(target, domainId)) {
            return;
        }
        // Counting down first makes the restored effect get only the remaining ticks; a backup
        // that has run out is cleared here.
        updateBackupDuration(target);
        final CompoundTag data = target.getPersistentData();
        // Backup values are read into locals now, because clearBackup below erases the tags they
        // come from.
        final int backupLevel =
                data.m_128451_(BACKUP_LEVEL_TAG);
        final int backupDuration =
                data.m_128451_(BACKUP_DURATION_TAG);
        final UUID backupOwner =
                data.m_128403_(BACKUP_OWNER_TAG)
                        ? data.m_128342_(BACKUP_OWNER_TAG)
                        : null;
        final CompoundTag backupFaction =
                data.m_128469_(BACKUP_FACTION_ORIGIN);
        final Spell backupOrigin =
                data.m_128441_(BACKUP_ORIGIN_TAG)
                        ? Spell.byId(
                                data.m_128461_(BACKUP_ORIGIN_TAG)
                        )
                        : null;
        // The domain effect is removed before restore, so restoreExternalEffect adds onto an
        // entity with no bleeding.
        removeDomainEffect(target);
        data.m_128473_(DOMAIN_TAG);
        data.m_128473_(DOMAIN_DIMENSION_TAG);
        data.m_128473_(DOMAIN_LEVEL_TAG);
        data.m_128473_(DOMAIN_MISSING_TICKS_TAG);
        data.m_128473_(OWNER_TAG);
        data.m_128473_(FACTION_ORIGIN);
        data.m_128473_(ORIGIN_SPELL_TAG);
        clearBackup(data);
        // Restore the bleeding that was held back while the domain was active.
        if (backupLevel > 0
                && isValidEffectDuration(
                        backupDuration
                )
                && !isOrdinaryBleedingBlocked(target)
                && restoreExternalEffect(
                        target,
                        backupLevel,
                        backupDuration
                )) {
            if (backupOwner != null) {
                data.m_128362_(OWNER_TAG, backupOwner);
            } else {
                data.m_128473_(OWNER_TAG);
            }
            // An empty faction compound means none was saved, so none is restored.
            if (!backupFaction.m_128456_()) {
                data.m_128365_(FACTION_ORIGIN, backupFaction);
            }
            if (backupOrigin != null) {
                data.m_128359_(
                        ORIGIN_SPELL_TAG,
                        backupOrigin.id()
                );
            } else {
                data.m_128473_(ORIGIN_SPELL_TAG);
            }
        }
    }

    /**
     * Null targets count as immune. The type tag, the immortal blood body and loose-spirit refusal
     * each also grant immunity.
     */
    public static boolean isBleedingImmune(
            final LivingEntity target
    ) {
        return target == null
                || target.m_6095_().m_204039_(BLEEDING_IMMUNE)
                || BloodCultivationArtHandler
                        .isImmortalBloodBody(target)
                || looseSpiritRefuses(target);
    }

    /**
     * Only evaluated on the server side; a client or null target never refuses.
     */
    public static boolean looseSpiritRefuses(
            @Nullable final LivingEntity target
    ) {
        return target != null && !target.m_9236_().f_46443_
                && ImmortalBody.of(target).looseSpirit();
    }

    /**
     * Ordinary bleeding is also blocked while the target has the clear-mind effect, on top of full
     * immunity.
     */
    private static boolean isOrdinaryBleedingBlocked(
            final LivingEntity target
    ) {
        return isBleedingImmune(target)
                || target.m_21023_(
                        ModEffects.CLEAR_MIND.get()
                );
    }

    /**
     * Updates the backup countdown without other changes; does nothing outside a domain.
     */
    public static void checkpointDomainBackup(
            final LivingEntity target
    ) {
        if (ownedDomainId(target) != null) {
            updateBackupDuration(target);
        }
    }

    /**
     * Counts the backup down first, so an expired backup reports false and is cleared as a side
     * effect.
     */
    public static boolean hasDomainExternalBackup(
            final LivingEntity target
    ) {
        if (target == null) {
            return false;
        }
        if (ownedDomainId(target) == null) {
            return false;
        }
        updateBackupDuration(target);
        return target.getPersistentData().m_128451_(BACKUP_LEVEL_TAG) > 0
                && isValidEffectDuration(
                        target.getPersistentData()
                                .m_128451_(BACKUP_DURATION_TAG)
                );
    }

    /**
     * Discards saved outside bleeding without touching the domain effect or live attribution.
     */
    public static void clearDomainExternalBackup(
            final LivingEntity target
    ) {
        if (target == null) {
            return;
        }
        if (ownedDomainId(target) == null) {
            return;
        }
        updateBackupDuration(target);
        clearBackup(target.getPersistentData());
    }

    /**
     * Handles a raw effect instance arriving while a domain owns the target. Adds made by
     * installDomainEffect itself are ignored through the application marker.
     */
    public static boolean captureRawExternalWhileDomain(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            final MobEffectInstance incoming
    ) {
        if (target == null || ownedDomainId(target) == null
                || incoming == null || isDomainApplicationInProgress(target)) {
            return false;
        }
        final MobEffectInstance current =
                target.m_21124_(ModEffects.BLEEDING.get());
        // Copies are compared, so checking whether `incoming` would change the current instance
        // leaves the live instance untouched. Incoming effects that would change nothing are not
        // recorded.
        if (current == null
                || !new MobEffectInstance(current)
                        .m_19558_(new MobEffectInstance(incoming))) {
            return false;
        }
        // Amplifier + 1 converts the raw instance back into a level for the backup merge; no
        // origin spell is known for raw instances.
        return mergeExternalWhileDomain(
                target,
                owner,
                null,
                incoming.m_19564_() + 1,
                incoming.m_19557_()
        );
    }

    /**
     * Checks that the visible effect still matches the domain state and fixes it if not, then
     * refreshes attribution and domain tags. Returns false when the target is not owned by this
     * domain or a needed reinstall fails.
     */
    public static boolean repairDomainEffectIfNeeded(
            final LivingEntity target,
            final LivingEntity owner,
            final Spell originSpell,
            final UUID domainId
    ) {
        if (!isOwnedByDomain(target, domainId)) {
            return false;
        }
        updateBackupDuration(target);
        final CompoundTag data = target.getPersistentData();
        final MobEffectInstance current =
                target.m_21124_(ModEffects.BLEEDING.get());
        // Prefers the stored level; without one, uses the visible amplifier + 1, or 1 when no
        // effect is active.
        final int expectedLevel =
                data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                        ? Mth.m_14045_(
                                data.m_128451_(DOMAIN_LEVEL_TAG),
                                1,
                                255
                        )
                        : current == null ? 1
                                : Mth.m_14045_(
                                        current.m_19564_() + 1,
                                        1,
                                        255
                                );
        // Three cases. An infinite instance is the domain's own and is reinstalled only on a level
        // mismatch. A finite instance the entity would reject is overwritten by the domain effect.
        // A finite instance it would accept is treated as outside bleeding and merged into the
        // backup.
        if (current != null) {
            final int currentLevel =
                    Mth.m_14045_(current.m_19564_() + 1, 1, 255);
            if (current.m_267577_()) {
                if (currentLevel != expectedLevel
                        && !installDomainEffect(
                                target,
                                expectedLevel
                        )) {
                    return false;
                }
            } else if (!canApplyOrdinaryBleeding(
                    target,
                    currentLevel,
                    current.m_19557_()
            )) {
                if (!installDomainEffect(
                        target,
                        expectedLevel
                )) {
                    return false;
                }
            } else if (!mergeExternalWhileDomain(
                    target,
                    null,
                    null,
                    currentLevel,
                    normalizeEffectDuration(current.m_19557_())
            )) {
                return false;
            }
        } else if (!installDomainEffect(target, expectedLevel)) {
            return false;
        }
        putAttribution(data, owner, originSpell);
        data.m_128362_(DOMAIN_TAG, domainId);
        data.m_128359_(
                DOMAIN_DIMENSION_TAG,
                target.m_9236_().m_46472_().m_135782_().toString()
        );
        // Never lowers the stored level. mergeExternalWhileDomain may have raised it above
        // expectedLevel, and Math.max keeps that raise.
        data.m_128405_(
                DOMAIN_LEVEL_TAG,
                Mth.m_14045_(
                        Math.max(
                                expectedLevel,
                                data.m_128451_(DOMAIN_LEVEL_TAG)
                        ),
                        1,
                        255
                )
        );
        return true;
    }

    /**
     * Writes owner/faction and the origin spell id to the live keys; a null spell removes the
     * stored id.
     */
    private static void putAttribution(
            final CompoundTag data,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell
    ) {
        setOwner(data, OWNER_TAG, FACTION_ORIGIN, owner);
        if (originSpell != null) {
            data.m_128359_(ORIGIN_SPELL_TAG, originSpell.id());
        } else {
            data.m_128473_(ORIGIN_SPELL_TAG);
        }
    }

    /**
     * Keeps the visible domain level at the higher of the domain and incoming levels, and folds
     * the incoming bleeding into the backup. A higher backup level wins outright. On equal levels
     * the longer duration wins, with an infinite -1 beating any count.
     */
    private static boolean mergeExternalWhileDomain(
            final LivingEntity target,
            @Nullable final LivingEntity owner,
            @Nullable final Spell originSpell,
            final int level,
            final int durationTicks
    ) {
        final CompoundTag data = target.getPersistentData();
        // The backup is counted down before comparison, so durations are compared as remaining
        // ticks.
        updateBackupDuration(target);
        final MobEffectInstance current =
                target.m_21124_(ModEffects.BLEEDING.get());
        // The fallback here is 1, not 0, so the visible level is at least 1 even without a stored
        // tag or active effect.
        final int currentLevel =
                data.m_128425_(DOMAIN_LEVEL_TAG, 3)
                        ? Mth.m_14045_(
                                data.m_128451_(DOMAIN_LEVEL_TAG),
                                1,
                                255
                        )
                        : current == null ? 1
                                : Math.max(
                                        1,
                                        Math.min(
                                                255,
                                                current.m_19564_() + 1
                                        )
                                );
        final int incomingLevel =
                Math.max(1, Math.min(255, level));
        final int previousBackupLevel =
                Math.max(
                        0,
                        data.m_128451_(BACKUP_LEVEL_TAG)
                );
        final int previousBackupDuration =
                data.m_128451_(BACKUP_DURATION_TAG);
        final int mergedBackupLevel =
                Math.max(previousBackupLevel, incomingLevel);
        final int incomingDuration =
                normalizeEffectDuration(durationTicks);
        // Example: a backup of level 3 with 40 ticks left. Incoming level 3 for 100 ticks gives
        // 3/100, incoming level 2 leaves 3/40, and incoming level 5 gives 5/100.
        final int mergedBackupDuration;
        if (previousBackupLevel <= 0
                || !isValidEffectDuration(
                        previousBackupDuration
                )
                || incomingLevel > previousBackupLevel) {
            mergedBackupDuration = incomingDuration;
        } else if (incomingLevel == previousBackupLevel) {
            mergedBackupDuration =
                    previousBackupDuration == -1
                            || incomingDuration == -1
                            ? -1
                            : Math.max(
                                    previousBackupDuration,
                                    incomingDuration
                            );
        } else {
            mergedBackupDuration = previousBackupDuration;
        }
        // The outside level can raise the visible domain level but never lower it.
        final int visibleLevel =
                Math.max(currentLevel, incomingLevel);
        // Tags are written only after a successful install, so a failure leaves the stored state
        // as it was.
        if (!installDomainEffect(target, visibleLevel)) {
            return false;
        }
        data.m_128405_(DOMAIN_LEVEL_TAG, visibleLevel);
        data.m_128405_(BACKUP_LEVEL_TAG, mergedBackupLevel);
        data.m_128405_(BACKUP_DURATION_TAG, mergedBackupDuration);
        // Restamping keeps the next countdown from subtracting ticks already removed by
        // updateBackupDuration.
        data.m_128405_(
                BACKUP_LAST_ENTITY_TICK_TAG,
                target.f_19797_
        );
        // Backup attribution moves to the incoming source only when there was no backup or the
        // incoming level is at least as high.
        if (previousBackupLevel == 0
                || incomingLevel >= previousBackupLevel) {
            setOwner(
                    data,
                    BACKUP_OWNER_TAG,
                    BACKUP_FACTION_ORIGIN,
                    owner
            );
            if (originSpell != null) {
                data.m_128359_(
                        BACKUP_ORIGIN_TAG,
                        originSpell.id()
                );
            } else {
                data.m_128473_(BACKUP_ORIGIN_TAG);
            }
        }
        return true;
    }

    /**
     * Replaces any bleeding with an infinite-duration instance at `level`. On rejection, the
     * previous instance is re-added with its level and duration. Success also sends the exact
     * level to clients when it exceeds 128.
     */
    private static boolean installDomainEffect(
            final LivingEntity target,
            final int level
    ) {
        final MobEffectInstance before =
                target.m_21124_(ModEffects.BLEEDING.get());
        final int beforeLevel =
                before == null ? 0
                        : Math.max(1, before.m_19564_() + 1);
        final int beforeDuration =
                before == null ? 0
                        : normalizeEffectDuration(
                                before.m_19557_()
                        );
        // Removal runs under the removal marker; if the entity refuses to remove the old effect,
        // nothing else changes.
        if (before != null && !removeDomainEffect(target)) {
            return false;
        }
        // The application marker is set only for the add and cleared or restored in finally, even
        // if the add throws.
        final UUID previous = DOMAIN_APPLICATION_TARGET.get();
        DOMAIN_APPLICATION_TARGET.set(target.m_20148_());
        try {
            final boolean applied = target.m_7292_(
                    new MobEffectInstance(
                            ModEffects.BLEEDING.get(),
                            -1,
                            Math.max(0, Math.min(254, level - 1)),
                            false,
                            true,
                            true
                    )
            );
            // Success also counts when the add reports false but a bleeding instance is still
            // present afterwards.
            if (applied
                    || target.m_21124_(
                            ModEffects.BLEEDING.get()
                    ) != null) {
                syncExactDomainLevel(target, level);
                return true;
            }
            // Put the previous effect back when the domain effect was rejected.
            if (beforeLevel > 0) {
                target.m_7292_(
                        new MobEffectInstance(
                                ModEffects.BLEEDING.get(),
                                beforeDuration,
                                beforeLevel - 1,
                                false,
                                true,
                                true
                        )
                );
            }
            return false;
        } finally {
            if (previous == null) {
                DOMAIN_APPLICATION_TARGET.remove();
            } else {
                DOMAIN_APPLICATION_TARGET.set(previous);
            }
        }
    }

    // Levels above 128 are sent to clients explicitly.
    private static void syncExactDomainLevel(
            final LivingEntity target,
            final int level
    ) {
        // Only the server sends, and only for levels 129..255.
        if (target == null
                || target.m_9236_().f_46443_
                || level <= 128) {
            return;
        }
        // Sent to everyone tracking the target and to the target itself if it is a player.
        ModNetwork.CHANNEL.send(
                PacketDistributor
                        .TRACKING_ENTITY_AND_SELF
                        .with(() -> target),
                new DomainBleedingLevelPacket(
                        target.m_19879_(),
                        level
                )
        );
    }

    /**
     * Sends the exact stored domain level to a single player. It requires a domain-owned target
     * with a stored level, an active bleeding effect and a level above 128.
     */
    public static void syncExactDomainLevelTo(
            final ServerPlayer viewer,
            final LivingEntity target
    ) {
        if (viewer == null || target == null
                || target.m_9236_().f_46443_
                || ownedDomainId(target) == null
                || !target.getPersistentData().m_128425_(
                        DOMAIN_LEVEL_TAG,
                        3
                )
                || target.m_21124_(
                        ModEffects.BLEEDING.get()
                ) == null) {
            return;
        }
        final int level = Mth.m_14045_(
                target.getPersistentData().m_128451_(DOMAIN_LEVEL_TAG),
                1,
                255
        );
        if (level <= 128) {
            return;
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new DomainBleedingLevelPacket(
                        target.m_19879_(),
                        level
                )
        );
    }

    /**
     * Re-adds outside bleeding; an infinite -1 duration is kept, and any other duration is at
     * least 1 tick.
     */
    private static boolean restoreExternalEffect(
            final LivingEntity target,
            final int level,
            final int durationTicks
    ) {
        return target.m_7292_(
                new MobEffectInstance(
                        ModEffects.BLEEDING.get(),
                        normalizeEffectDuration(durationTicks),
                        Mth.m_14045_(level - 1, 0, 254),
                        false,
                        true,
                        true
                )
        );
    }

    /**
     * Probes without applying: a throwaway instance with the given level and duration is passed to
     * the entity's acceptance check and never added.
     */
    private static boolean canApplyOrdinaryBleeding(
            final LivingEntity target,
            final int level,
            final int durationTicks
    ) {
        if (target == null
                || isOrdinaryBleedingBlocked(target)) {
            return false;
        }
        final MobEffectInstance probe = new MobEffectInstance(
                ModEffects.BLEEDING.get(),
                normalizeEffectDuration(durationTicks),
                Mth.m_14045_(level - 1, 0, 254),
                false,
                true,
                true
        );
        return target.m_7301_(probe);
    }

    /**
     * Returns true when there is nothing to remove, so callers can treat "absent" as success.
     */
    private static boolean removeDomainEffect(
            final LivingEntity target
    ) {
        if (target == null
                || !target.m_21023_(
                        ModEffects.BLEEDING.get()
                )) {
            return true;
        }
        // Saved and restored in finally like the application marker, so nested removals on one
        // thread do not lose the outer entity.
        final UUID previous = DOMAIN_REMOVAL_TARGET.get();
        DOMAIN_REMOVAL_TARGET.set(target.m_20148_());
        try {
            return target.m_21195_(
                    ModEffects.BLEEDING.get()
            );
        } finally {
            if (previous == null) {
                DOMAIN_REMOVAL_TARGET.remove();
            } else {
                DOMAIN_REMOVAL_TARGET.set(previous);
            }
        }
    }

    /**
     * Removes every backup key, including attribution and timestamp, so no partial backup
     * survives.
     */
    private static void clearBackup(
            final CompoundTag data
    ) {
        data.m_128473_(BACKUP_LEVEL_TAG);
        data.m_128473_(BACKUP_DURATION_TAG);
        data.m_128473_(BACKUP_OWNER_TAG);
        data.m_128473_(BACKUP_FACTION_ORIGIN);
        data.m_128473_(BACKUP_ORIGIN_TAG);
        data.m_128473_(BACKUP_LAST_ENTITY_TICK_TAG);
    }

    // Counts the stored backup duration down by the entity ticks elapsed since the last checkpoint.
    private static void updateBackupDuration(
            final LivingEntity target
    ) {
        final CompoundTag data = target.getPersistentData();
        final int level =
                data.m_128451_(BACKUP_LEVEL_TAG);
        final int duration =
                data.m_128451_(BACKUP_DURATION_TAG);
        // A missing, zero or otherwise invalid backup is cleared entirely rather than kept.
        if (level <= 0
                || !isValidEffectDuration(
                        duration
                )) {
            clearBackup(data);
            return;
        }
        final int now = target.f_19797_;
        // While the entity is time-stopped, only the stamp moves forward, so stopped ticks never
        // use up the backup.
        if (TimeStasisHandler.isEntityStopped(target)) {
            data.m_128405_(
                    BACKUP_LAST_ENTITY_TICK_TAG,
                    now
            );
            return;
        }
        // An infinite backup never counts down; only its stamp is refreshed.
        if (duration == -1) {
            data.m_128405_(
                    BACKUP_LAST_ENTITY_TICK_TAG,
                    now
            );
            return;
        }
        // Without a stamp there is no baseline, so this call only records one.
        if (!data.m_128425_(
                BACKUP_LAST_ENTITY_TICK_TAG,
                3
        )) {
            data.m_128405_(
                    BACKUP_LAST_ENTITY_TICK_TAG,
                    now
            );
            return;
        }
        final int previous =
                data.m_128451_(
                        BACKUP_LAST_ENTITY_TICK_TAG
                );
        // A tick counter lower than the stamp counts as 0 elapsed instead of adding time. For
        // example, with 100 ticks left, stamp 50 and now 80, 30 ticks elapsed, leaving 70 and
        // restamping at 80.
        final int elapsed =
                now >= previous ? now - previous : 0;
        // A backup whose remaining ticks are all used up is discarded.
        if (elapsed >= duration) {
            clearBackup(data);
            return;
        }
        if (elapsed > 0) {
            data.m_128405_(
                    BACKUP_DURATION_TAG,
                    duration - elapsed
            );
        }
        data.m_128405_(
                BACKUP_LAST_ENTITY_TICK_TAG,
                now
        );
    }

    /**
     * Keeps -1 (infinite) as is and raises 0 or negative counts to 1 tick.
     */
    private static int normalizeEffectDuration(
            final int duration
    ) {
        return duration == -1 ? -1 : Math.max(1, duration);
    }

    /**
     * Accepts the infinite -1 or any positive tick count; 0 and other negatives are invalid.
     */
    private static boolean isValidEffectDuration(
            final int duration
    ) {
        return duration == -1 || duration > 0;
    }

    /**
     * Writes the owner UUID under ownerKey and a faction compound under factionKey; a null owner
     * removes both keys.
     */
    private static void setOwner(
            final CompoundTag data,
            final String ownerKey,
            final String factionKey,
            @Nullable final LivingEntity owner
    ) {
        if (owner == null) {
            data.m_128473_(ownerKey);
            data.m_128473_(factionKey);
            return;
        }
        data.m_128362_(ownerKey, owner.m_20148_());
        // The compound always holds the caster UUID. The resolved combat actor is added only on a
        // server level and only when resolve returns one.
        final CompoundTag origin = new CompoundTag();
        origin.m_128362_(
                "Caster",
                owner.m_20148_()
        );
        if (owner.m_9236_() instanceof ServerLevel level) {
            LivingEntity actor = CombatAttackerResolver.resolve(
                    level,
                    owner
            );
            if (actor != null) {
                SpellDotOriginHandler.rememberActor(
                        origin,
                        actor
                );
            }
        }
        data.m_128365_(factionKey, origin);
    }

    /**
     * Delegates the residual check to SpellDotOriginHandler using the stored faction compound.
     * False on the client or when no owner was recorded.
     */
    public static boolean protectedResidual(
            final LivingEntity target,
            @Nullable final LivingEntity owner
    ) {
        if (!(
                target.m_9236_() instanceof ServerLevel level
        )) {
            return false;
        }
        final CompoundTag data = target.getPersistentData();
        if (!data.m_128403_(OWNER_TAG)) {
            return false;
        }
        // Fills in a missing faction compound from the supplied owner before the check, persisting
        // it on the target.
        if (!data.m_128441_(FACTION_ORIGIN)
                && owner != null) {
            setOwner(
                    data,
                    OWNER_TAG,
                    FACTION_ORIGIN,
                    owner
            );
        }
        return SpellDotOriginHandler.friendlyResidual(
                target,
                level,
                data.m_128469_(FACTION_ORIGIN),
                owner
        );
    }

    /**
     * Looks up the recorded owner by UUID on the server: online players first, then the target's
     * level, then every other level. Returns null if none is a living entity.
     */
    @Nullable
    public static LivingEntity resolveOwner(
            final LivingEntity target
    ) {
        if (target == null
                || !(
                        target.m_9236_() instanceof ServerLevel level
                )) {
            return null;
        }
        final CompoundTag data = target.getPersistentData();
        if (!data.m_128403_(OWNER_TAG)) {
            return null;
        }
        final UUID ownerId =
                data.m_128342_(OWNER_TAG);
        final ServerPlayer player =
                level.m_7654_().m_6846_()
                        .m_11259_(ownerId);
        if (player != null) {
            return player;
        }
        final Entity sameLevel = level.m_8791_(ownerId);
        if (sameLevel instanceof LivingEntity living) {
            return living;
        }
        for (final ServerLevel candidate
                : level.m_7654_().m_129785_()) {
            if (candidate == level) {
                continue;
            }
            final Entity entity =
                    candidate.m_8791_(ownerId);
            if (entity instanceof LivingEntity crossLiving) {
                return crossLiving;
            }
        }
        return null;
    }

    /**
     * Returns null for a null target or a blank stored id; otherwise resolves the id through
     * Spell.byId.
     */
    @Nullable
    public static Spell resolveOriginSpell(
            final LivingEntity target
    ) {
        if (target == null) {
            return null;
        }
        final String id =
                target.getPersistentData()
                        .m_128461_(ORIGIN_SPELL_TAG);
        return id.isBlank()
                ? null
                : Spell.byId(id);
    }

    /**
     * Client side falls back to the generic damage source. On the server, an owner in the same
     * level becomes both direct and causing entity. Otherwise a RealmOpposition.ResidualSource is
     * built from the stored faction compound.
     */
    public static DamageSource trueDamageSource(
            final LivingEntity target,
            @Nullable final LivingEntity owner
    ) {
        if (!(
                target.m_9236_() instanceof ServerLevel level
        )) {
            return target.m_269291_().m_269425_();
        }
        final Holder.Reference<DamageType> holder =
                level.m_9598_()
                        .m_175515_(
                                Registries.f_268580_
                        )
                        .m_246971_(TRUE_DAMAGE);
        if (owner != null
                && owner.m_9236_() == level) {
            return new DamageSource(
                    holder,
                    owner,
                    owner
            );
        }
        // The stored compound supplies the caster realm position (-1.0 when absent) and the
        // exemption flag, for an owner that is missing or in another level.
        final CompoundTag origin =
                target.getPersistentData()
                        .m_128469_(
                                FACTION_ORIGIN
                        );
        return new RealmOpposition.ResidualSource(
                holder,
                owner,
                origin.m_128441_("CasterRealmPosition")
                        ? origin.m_128459_(
                                "CasterRealmPosition"
                        )
                        : -1.0,
                origin.m_128471_(
                        "EternalQiDamageExempt352"
                )
        );
    }

    /**
     * Same player, same-level, then other-level search as resolveOwner, but for any UUID passed
     * in.
     */
    @Nullable
    private static LivingEntity resolveLiving(
            final LivingEntity target,
            @Nullable final UUID entityId
    ) {
        if (target == null || entityId == null
                || !(
                        target.m_9236_()
                                instanceof ServerLevel level
                )) {
            return null;
        }
        final ServerPlayer player =
                level.m_7654_().m_6846_()
                        .m_11259_(entityId);
        if (player != null) {
            return player;
        }
        final Entity entity = level.m_8791_(entityId);
        if (entity instanceof LivingEntity living) {
            return living;
        }
        for (final ServerLevel candidate
                : level.m_7654_().m_129785_()) {
            if (candidate == level) {
                continue;
            }
            final Entity crossDimension =
                    candidate.m_8791_(entityId);
            if (crossDimension instanceof LivingEntity crossLiving) {
                return crossLiving;
            }
        }
        return null;
    }
}
