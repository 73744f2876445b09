/*
 * Lets a non-player living caster, such as a maid, cast ordinary spells by checking gates, paying
 * qi from its cultivation state and then spawning the spell's entity or calling the spell's
 * handler. tryCast is the entry point: instant spells are dispatched, paid and put on cooldown at
 * once, while windup spells open a Channel that tick advances once per call. Channels live in a
 * static map keyed by caster and are shared with cancel, which the damage listener also calls, so
 * taking real damage interrupts any channel. Cooldowns are stored as ready-at game times in the
 * state's progress tag.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.FengRenShuHandler;
import com.teldavo.cultivation.event.FireLotusProtectionHandler;
import com.teldavo.cultivation.event.FireLotusShieldHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.SunFlareHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.event.YuJianJueHandler;
import com.teldavo.cultivation.event.ZhenYueJinZhangHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.network.PoisonMistVisualPacket;
import com.teldavo.cultivation.qingyuan.QingyuanCombat;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.tianku.TiankuCombat;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Casts ordinary player spells without using {@code Player}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidOrdinarySpellCaster {
    /**
     * Static utility; no instances are created.
     */
    private MaidOrdinarySpellCaster() {
    }

    /**
     * Spells with explicit handling in dispatch; supported() also admits active Moyuan and
     * demon-blood arts that are not listed here.
     */
    private static final Set<Spell> SUPPORTED = EnumSet.of(Spell.FIREBALL, Spell.GREAT_FIREBALL,
            Spell.ICE_LANCE, Spell.SURGING_WAVE, Spell.LIGHTNING_ARC, Spell.FLAME_DASH,
            Spell.THUNDER_BLINK, Spell.DUN_GUANG, Spell.SHRINK_EARTH, Spell.BLOOD_FLAME_RAIMENT,
            Spell.BLOOD_SPIKE, Spell.BLOOD_SHADOW_DASH, Spell.BLOOD_DEMON_BLADE_ART,
            Spell.MIRROR_WATER_CLONE, Spell.FROST_MIRROR_ARMOR, Spell.SPIRIT_ALTAR,
            Spell.PERMAFROST_DOMAIN, Spell.RUNE_THUNDER_TRAP, Spell.VERDANT_BIND,
            Spell.WATER_PRISON, Spell.GLACIAL_WALL, Spell.MAGNETIC_REVERSAL,
            Spell.SPELL_REFLECTION, Spell.LIGHTNING_BOLT, Spell.PALM_THUNDER,
            Spell.SWORD_RING, Spell.FIRE_LOTUS_SHIELD, Spell.WARD_DOMAIN, Spell.WIND_BLADE,
            Spell.WITHER_TOUCH, Spell.ARROW_VOLLEY, Spell.STONE_BULLET,
            Spell.HEAVEN_PIERCING_CONE, Spell.SUN_FLARE, Spell.FLYING_SWORD,
            Spell.SWORD_CONVERGENCE, Spell.SKY_SPLITTING_SWORD_AURA, Spell.STAR_FALL,
            Spell.SOARING, Spell.SPEED_BURST, Spell.INVISIBILITY, Spell.HEALING_TOUCH,
            Spell.IRON_BODY, Spell.WATER_AFFINITY, Spell.NIGHT_EYE, Spell.FIRE_PROTECTION,
            Spell.CLEAR_MIND, Spell.TIME_STASIS, Spell.TAISHANG_LIFE_BALANCE,
            Spell.REALM_PRESSURE, Spell.SOUL_HOOK,
            Spell.SPIRIT_LOCK, Spell.SPIRIT_UNLOCK,
            Spell.WOODEN_GUARDIAN, Spell.TIDE_OF_RENEWAL,
            Spell.NINE_HEAVENS_THUNDER_PRISON, Spell.FIVE_PEAKS_SEAL,
            Spell.KUNLUN_SACRED_TREE, Spell.BUDDHA_FIRE_LOTUS,
            Spell.POISON_MIST, Spell.EARTH_SPIKE, Spell.INK_SEAL, Spell.GLACIER_BURIAL,
            Spell.MYRIAD_BLOOD_REVERSION, Spell.SEA_OF_OVERWHELMING_BLOOD,
            Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_SPLIT, Spell.NATAL_SWORD_CAGE,
            Spell.NATAL_SWORD_MYRIAD, Spell.NATAL_SWORD_DHARMA);
    /**
     * Spells that need no valid enemy target, get the 100-tick cooldown instead of 30, and are
     * excluded from ranged positioning.
     */
    private static final Set<Spell> DEFENSIVE = EnumSet.of(Spell.MIRROR_WATER_CLONE,
            Spell.FROST_MIRROR_ARMOR, Spell.SPIRIT_ALTAR, Spell.GLACIAL_WALL,
            Spell.MAGNETIC_REVERSAL, Spell.SPELL_REFLECTION, Spell.FIRE_LOTUS_SHIELD,
            Spell.WARD_DOMAIN, Spell.SOARING, Spell.SPEED_BURST, Spell.INVISIBILITY,
            Spell.HEALING_TOUCH, Spell.IRON_BODY, Spell.WATER_AFFINITY, Spell.NIGHT_EYE,
            Spell.FIRE_PROTECTION, Spell.CLEAR_MIND, Spell.SPIRIT_UNLOCK,
            Spell.TIDE_OF_RENEWAL, Spell.BLOOD_FLAME_RAIMENT, Spell.PERMAFROST_DOMAIN,
            Spell.MYRIAD_BLOOD_REVERSION);

    /**
     * One in-progress channel per caster; the weak keys let an entry drop once its entity is no
     * longer referenced, and the server-stop listener clears the rest.
     */
    private static final Map<LivingEntity, Channel> CHANNELS = new WeakHashMap<>();

    /**
     * Windup state for one cast; created in tryCast and advanced by tick until ticks reaches
     * required.
     */
    private static final class Channel {
        final Spell spell;
        /**
         * Stored as a UUID and resolved again on every tick, so a target that unloads or dies
         * makes the channel cancel.
         */
        final UUID target;
        /**
         * Recorded so a caster that changes dimension mid-channel is cancelled in tick.
         */
        final ResourceKey<Level> dimension;
        final int required;
        int ticks;
        /**
         * Charge accumulated so far; TIME_STASIS uses it to cap per-tick payments.
         */
        long charged;

        Channel(Spell spell, LivingEntity target, ServerLevel level) {
            this.spell = spell;
            this.target = target == null ? null : target.m_20148_();
            this.dimension = level.m_46472_();
            // GLACIER_BURIAL uses a fixed 100-tick channel and starts from zero charge; every
            // other spell takes both values from PlayerChargeTimeline, and a negative required
            // makes tryCast refuse the cast.
            this.required = spell == Spell.GLACIER_BURIAL
                    ? 100 : PlayerChargeTimeline.fullChargeTicks(spell);
            this.charged = spell == Spell.GLACIER_BURIAL
                    ? 0L : PlayerChargeTimeline.initialBaseCharge(spell);
        }
    }

    /**
     * Precedence groups the second half as (Moyuan or demon-blood) and ACTIVE, so any listed spell
     * passes regardless of type.
     */
    public static boolean supported(Spell spell) {
        return spell != null && (SUPPORTED.contains(spell)
                || (spell.isMoyuanArt() || spell.isDemonBloodSpell())
                && spell.type() == SpellType.ACTIVE);
    }

    /**
     * True for active, damaging, non-escape, non-defensive spells; three spells are excluded by
     * name on top of those rules.
     */
    public static boolean usesRangedPosition(Spell spell) {
        return spell != null && spell.type() == SpellType.ACTIVE && spell.damage() > 0
                && !spell.isEscapeTechnique() && !DEFENSIVE.contains(spell)
                && spell != Spell.MAID_FOX_PUNCH && spell != Spell.PALM_THUNDER
                && spell != Spell.WITHER_TOUCH;
    }

    /**
     * A caster is busy while it has a channel, a beast combat action, or any owned Moyuan cast
     * entity that controls its body.
     */
    public static boolean isBusy(LivingEntity caster) {
        return CHANNELS.containsKey(caster) || BeastPlayerCombatHandler.isActionBusy(caster)
                || MoyuanCombat.owned(caster).stream().anyMatch(MoyuanCastEntity::controlsBody);
    }

    /**
     * Safe to call for any entity: removing an absent channel does nothing, and the dash and
     * travel stops run only for entities MaidCultivationAccess recognises.
     */
    public static void cancel(LivingEntity caster) {
        if (MaidCultivationAccess.find(caster) != null) {
            DunGuangHandler.stop(caster, DunGuangHandler.StopReason.LIFECYCLE);
            MengPoTravelHandler.cancel(caster);
        }
        // A cancelled GLACIER_BURIAL or INK_SEAL channel must also finish its live world effect,
        // which would otherwise outlast the channel.
        Channel previous = CHANNELS.remove(caster);
        if (previous != null && previous.spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(GlacierBurialHandler.activeMaidGlacier(caster),
                    GlacierBurialEntity.ReleaseReason.RESTRAINED);
        }
        if (previous != null && previous.spell == Spell.INK_SEAL) {
            InkSealHandler.finish(InkSealHandler.active(caster));
        }
    }

    /**
     * Lowest priority runs after other listeners, so damage they cancelled or reduced to zero does
     * not interrupt a channel; client-side events are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent event) {
        if (!event.isCanceled() && event.getAmount() > 0.0F
                && !event.getEntity().m_9236_().f_46443_) {
            cancel(event.getEntity());
        }
    }

    /**
     * Drops every channel when the server stops so no entity references survive into the next
     * session.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CHANNELS.clear();
    }

    /**
     * Side-effect-free gate shared by tryCast: the caster must be alive, present and server-side,
     * the spell supported, known, allowed at the caster's realm and prerequisites, deployable in
     * this level, off cooldown and not blocked by a restraint.
     */
    public static boolean canCast(LivingEntity caster, MaidCultivationState state, Spell spell) {
        return caster != null && state != null && !HantianLastStand.active(caster)
                && supported(spell) && caster.m_6084_() && !caster.m_213877_()
                && caster.m_9236_() instanceof ServerLevel && MaidKnowledge.usable(state, spell)
                && Spell.canCastAtRealm(spell, state.data().getRealm())
                && SpellPrerequisites.canCast(state.data(), spell)
                && InnerWorldDeploymentRules.canDeploy(caster.m_9236_(), spell)
                && cooldown(state, spell) <= caster.m_9236_().m_46467_() && !blocked(caster, spell);
    }

    /**
     * Returns true only when the cast actually started; on any false return no qi is spent and no
     * cooldown is set, apart from failures inside the SHRINK_EARTH settlement callbacks.
     */
    public static boolean tryCast(LivingEntity caster, MaidCultivationState state,
            Spell spell, LivingEntity target) {
        if (!canCast(caster, state, spell) || isBusy(caster)) return false;
        // Escape techniques need a target at a squared distance of at least 100, that is ten
        // blocks or more away.
        if (spell.isEscapeTechnique() && (target == null || caster.m_20280_(target) < 100.0)) return false;
        // Every non-defensive spell needs a valid target here, so later cases such as SHRINK_EARTH
        // and EARTH_SPIKE can read target positions without a null check.
        if (!DEFENSIVE.contains(spell) && !validTarget(caster, target)) return false;
        // Sword arts need a SwordItem in either hand.
        if ((spell == Spell.SWORD_RING || spell == Spell.FLYING_SWORD
                || spell == Spell.SWORD_CONVERGENCE
                || spell == Spell.SKY_SPLITTING_SWORD_AURA)
                && !(caster.m_21205_().m_41720_() instanceof SwordItem
                || caster.m_21206_().m_41720_() instanceof SwordItem)) return false;
        if (spell == Spell.TIME_STASIS && TimeStasisHandler.cooldownRemainingTicks(caster) > 0)
            return false;
        // Healing is skipped near full health: with 20 max health it is refused at 18 or more.
        if (spell == Spell.HEALING_TOUCH && caster.m_21223_() >= caster.m_21233_() * 0.9F)
            return false;
        // CLEAR_MIND needs at least one effect that its dispatch case would remove, so an empty
        // cast is never paid for.
        if (spell == Spell.CLEAR_MIND && caster.m_21220_().stream()
                .noneMatch(e -> !e.m_19544_().m_19486_()))
            return false;
        if (spell == Spell.SPIRIT_UNLOCK && !SpiritUnbindingHandler.hasAnyBinding(caster))
            return false;
        // Windup path: qi for the whole channel must be available up front, but only the initial
        // cost is paid now and each tick pays its share in tick().
        if (NpcCombatChannelController.requiresWindup(spell)
                || spell == Spell.INK_SEAL || spell == Spell.GLACIER_BURIAL) {
            Channel channel = new Channel(spell, target, (ServerLevel) caster.m_9236_());
            if (channel.required < 0) return false;
            // Example: if spellCost left base values unchanged, an initial cost of 10 plus 2 per
            // tick over 3 ticks gives a total of 16 that must be held while only 10 is deducted
            // here.
            long total = modified(caster, state, spell, PlayerChargeTimeline.initialBaseQiCost(spell));
            for (int tick = 0; tick < channel.required; tick++) {
                long next = modified(caster, state, spell,
                        spell == Spell.GLACIER_BURIAL
                                ? PlayerChargeTimeline.glacierBurialQiCostAtTick(tick)
                                : PlayerChargeTimeline.baseQiCostAtTick(spell, tick));
                // Stops the running sum before it can overflow; such a cast is refused rather than
                // wrapping to a small total.
                if (total > Long.MAX_VALUE - next) return false;
                total += next;
            }
            if (state.data().getCurrentQi() < total) return false;
            // GLACIER_BURIAL and INK_SEAL create their world effect before the initial payment,
            // and the channel is stored only after that payment succeeds.
            if (spell == Spell.GLACIER_BURIAL
                    && !GlacierBurialHandler.castMaid(caster, target).success())
                return false;
            if (spell == Spell.INK_SEAL
                    && !InkSealHandler.cast(caster, target, channel.required + 1))
                return false;
            if (!pay(caster, state, modified(caster, state, spell,
                    PlayerChargeTimeline.initialBaseQiCost(spell)))) return false;
            CHANNELS.put(caster, channel);
            // Starts a cast animation whose last argument runs two ticks past the channel.
            MaidCultivationAccess.animate(caster, 2, channel.required + 2);
            return true;
        }
        // Instant path: the full cost is computed once and checked before dispatch so a spell is
        // not fired that cannot be paid for.
        long cost = MaidCultivationStats.spellCost(caster, state, spell);
        if (state.data().getCurrentQi() < cost) return false;
        if (spell == Spell.SHRINK_EARTH) {
            if (!dispatch(caster, state, spell, target, false)) return false;
            // Travel settles later: the first callback re-checks auto-cast and the spell's
            // settings and then pays, the second adds the cost back to qi, and the third applies
            // cooldown and effects; settlePending decides which of them run.
            return MengPoTravelHandler.settlePending(caster,
                    () -> state.autoCast() && state.spellEnabled(spell) && state.configured(spell)
                            && pay(caster, state, cost),
                    () -> state.data().setCurrentQi(state.data().getCurrentQi() + cost),
                    () -> completed(caster, state, spell));
        }
        if (!dispatch(caster, state, spell, target, false)) return false;
        // The payment result is not checked because qi was compared against the same cost just
        // before dispatch.
        pay(caster, state, cost);
        completed(caster, state, spell);
        return true;
    }

    /**
     * Advances this caster's channel by one step; expected to be called once per server tick and
     * does nothing when no channel exists.
     */
    public static void tick(LivingEntity caster, MaidCultivationState state) {
        Channel channel = CHANNELS.get(caster);
        if (channel == null) return;
        // A channel on a non-server level cannot continue, so it is dropped without cancel's
        // cleanup.
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            CHANNELS.remove(caster);
            return;
        }
        Entity candidate = channel.target == null ? null : level.m_8791_(channel.target);
        LivingEntity target = candidate instanceof LivingEntity living ? living : null;
        // Cancels when the caster dies, is removed or leaves the recorded dimension, is newly
        // restrained, has the spell disabled or unconfigured, or, for non-defensive spells, when
        // the target is no longer valid.
        if (!caster.m_6084_() || caster.m_213877_() || caster.m_9236_().m_46472_() != channel.dimension
                || blocked(caster, channel.spell) || !state.spellEnabled(channel.spell)
                || !state.configured(channel.spell)
                || !DEFENSIVE.contains(channel.spell) && !validTarget(caster, target)) {
            cancel(caster);
            return;
        }
        // Only Mob casters have their navigation and look control adjusted while channelling; they
        // face the target when one exists.
        if (caster instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            if (target != null) mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        long payment = channel.spell == Spell.GLACIER_BURIAL
                ? PlayerChargeTimeline.glacierBurialQiCostAtTick(channel.ticks)
                : PlayerChargeTimeline.baseQiCostAtTick(channel.spell, channel.ticks);
        // TIME_STASIS never pays for charge beyond full strength: with full strength 1000, 950
        // charged and a tick cost of 80, only 50 is paid, and 0 once charge reaches 1000.
        if (channel.spell == Spell.TIME_STASIS) {
            payment = Math.min(payment, Math.max(0L, PlayerChargeTimeline.fullStrengthBaseCharge(
                    channel.spell) - channel.charged));
        }
        // Running out of qi mid-channel cancels it; qi already paid for earlier ticks is kept.
        if (!pay(caster, state, modified(caster, state, channel.spell, payment))) {
            cancel(caster);
            return;
        }
        // The glacier must still exist and be channelling; renewing its lease each tick is what
        // keeps it alive while the maid channels.
        if (channel.spell == Spell.GLACIER_BURIAL) {
            GlacierBurialEntity storm = GlacierBurialHandler.activeMaidGlacier(caster);
            if (storm == null || !storm.isChanneling()) {
                cancel(caster);
                return;
            }
            storm.renewChannelLease();
        }
        // Gain uses the current tick index before it is incremented, so the first tick reads index
        // 0, matching the cost lookup above.
        channel.charged += PlayerChargeTimeline.baseChargeGainAtTick(channel.spell,
                channel.ticks++);
        if (channel.ticks >= channel.required) {
            // Removed before finishing so isBusy is already false while the release and dispatch
            // run.
            CHANNELS.remove(caster);
            if (channel.spell == Spell.GLACIER_BURIAL) {
                GlacierBurialHandler.finish(GlacierBurialHandler.activeMaidGlacier(caster),
                        GlacierBurialEntity.ReleaseReason.NPC_COMPLETE);
                completed(caster, state, channel.spell);
            } else if (channel.spell == Spell.INK_SEAL) {
                InkSealHandler.finish(InkSealHandler.active(caster));
                completed(caster, state, channel.spell);
            } else if (dispatch(caster, state, channel.spell, target, true)) {
                completed(caster, state, channel.spell);
            }
        }
    }

    /**
     * Applies the caster's cost modifiers to a base qi value through MaidCultivationStats.
     */
    private static long modified(LivingEntity caster, MaidCultivationState state,
            Spell spell, long base) {
        return MaidCultivationStats.spellCost(caster, state, spell, base);
    }

    /**
     * Deducts qi and syncs the caster; a negative cost or insufficient qi returns false and leaves
     * qi untouched.
     */
    private static boolean pay(LivingEntity caster, MaidCultivationState state, long cost) {
        if (cost < 0L || state.data().getCurrentQi() < cost) return false;
        state.data().setCurrentQi(state.data().getCurrentQi() - cost);
        MaidCultivationAccess.sync(caster);
        return true;
    }

    /**
     * Returns the stored ready-at game time; a spell never cast has no entry and reads 0, so it is
     * ready at once.
     */
    private static long cooldown(MaidCultivationState state, Spell spell) {
        return state.progressState().m_128469_("OrdinaryCooldowns").m_128454_(spell.id());
    }

    /**
     * Bookkeeping after a successful cast: notifies fire-lotus protection and realm pressure, sets
     * the cooldown, animates the caster and plays a sound at its position.
     */
    private static void completed(LivingEntity caster, MaidCultivationState state, Spell spell) {
        FireLotusProtectionHandler.onCast(caster, spell);
        WorldRealmPressure.successfulCast(caster);
        CompoundTag cooldowns = state.progressState().m_128469_("OrdinaryCooldowns");
        // Ready-at time is the current game time plus 1200 for TIME_STASIS, 100 for defensive
        // spells and 30 otherwise; at game time 5000 a defensive spell is ready again at 5100.
        cooldowns.m_128356_(spell.id(), caster.m_9236_().m_46467_()
                + (spell == Spell.TIME_STASIS ? 1200 : DEFENSIVE.contains(spell) ? 100 : 30));
        // Written back because getting a missing compound returns a detached new tag, so edits to
        // it would otherwise be lost.
        state.progressState().m_128365_("OrdinaryCooldowns", cooldowns);
        MaidCultivationAccess.animate(caster, 2, 12);
        caster.m_9236_().m_5594_(null, caster.m_20183_(),
                SoundEvents.f_11887_,
                SoundSource.NEUTRAL, 0.45F, 1.15F);
    }

    private static boolean blocked(LivingEntity caster, Spell spell) {
        // SPIRIT_UNLOCK is never blocked, so a locked or imprisoned caster can still try to free
        // itself.
        if (spell == Spell.SPIRIT_UNLOCK) return false;
        // Time stop, spirit lock and soul hook block every other spell; CLEAR_MIND is exempt only
        // from water prison, ice shell restraint and frozen meridians.
        return TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || SoulHookHandler.isActionLocked(caster)
                || spell != Spell.CLEAR_MIND && (WaterPrisonHandler.isImprisoned(caster)
                || IceShellRestraintHandler.isRestrained(caster)
                || caster.m_21023_(ModEffects.MERIDIAN_FROZEN.get()));
    }

    /**
     * A valid target is alive, not a spectator, in the caster's level, within 96 blocks (compared
     * as squared distance), not friendly, open to ordinary effects and sect combat, and in the
     * caster's line of sight.
     */
    private static boolean validTarget(LivingEntity caster, LivingEntity target) {
        return target != null && target.m_6084_() && !target.m_5833_()
                && target.m_9236_() == caster.m_9236_()
                && caster.m_20280_(target) <= 96.0 * 96.0
                && !MaidCultivationAccess.friendly(caster, target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target)
                && caster.m_142582_(target);
    }

    /**
     * Counts as success only when the level accepted the entity and it was not removed during
     * spawning.
     */
    private static boolean add(ServerLevel level, Entity entity) {
        return level.m_7967_(entity) && !entity.m_213877_();
    }

    /**
     * Refuses if the effect is already active, so recasting never refreshes a buff and the attempt
     * costs nothing.
     */
    private static boolean effect(LivingEntity caster, MobEffect effect,
            int ticks, int amp) {
        if (caster.m_21023_(effect)) return false;
        return ImmortalBodyEffects.add(caster,
                new MobEffectInstance(effect, ticks, amp), caster);
    }

    /**
     * Performs the spell's world effect and returns whether it took hold; charged is true only
     * when called from a completed channel.
     */
    private static boolean dispatch(LivingEntity caster, MaidCultivationState state, Spell spell,
            LivingEntity target, boolean charged) {
        // Demon-blood spells work only for a Mob body that has learned them, and are routed
        // through the beast caster with qi already handled here; the cost is clamped into int
        // range.
        if (spell.isDemonBloodSpell()) {
            if (caster instanceof Mob body && BeastDivineAccess.learned(body, spell)) {
                if (target != null) caster.m_7618_(
                        EntityAnchorArgument.Anchor.EYES,
                        target.m_146892_());
                return BeastSpellCaster.tryCastExternallyPaid(new MaidBeastCaster(body, state),
                        spell, (int) Math.min(Integer.MAX_VALUE,
                                MaidCultivationStats.spellCost(caster, state, spell)));
            }
            return false;
        }
        // Qingyuan, Tianku and Moyuan arts turn the caster's eyes toward the target and hand off
        // to their own combat systems.
        if (spell.isQingyuanArt()) {
            if (target != null) caster.m_7618_(
                    EntityAnchorArgument.Anchor.EYES,
                    target.m_146892_());
            return QingyuanCombat.begin(caster, spell);
        }
        if (spell.isTiankuArt()) {
            if (target != null) caster.m_7618_(
                    EntityAnchorArgument.Anchor.EYES,
                    target.m_146892_());
            return TiankuCombat.begin(caster, spell);
        }
        if (spell.isMoyuanArt()) {
            if (target != null) caster.m_7618_(
                    EntityAnchorArgument.Anchor.EYES,
                    target.m_146892_());
            return MoyuanCombat.begin(caster, spell);
        }
        ServerLevel level = (ServerLevel) caster.m_9236_();
        Vec3 eye = caster.m_146892_();
        // Without a target, the aim point is 32 blocks along the caster's look direction.
        Vec3 aim = target == null ? eye.m_82549_(caster.m_20154_().m_82490_(32.0))
                : target.m_146892_();
        // Unit vector from the caster's eye to the aim point; most projectile cases spawn a short
        // distance along it so they clear the caster's body.
        Vec3 direction = aim.m_82546_(eye).m_82541_();
        float damage = SpellScalingHelper.scaledDamageFloat(caster, spell, spell.damage());
        double multiplier = SpellScalingHelper.damageMultiplier(caster, spell);
        switch (spell) {
            case FIREBALL -> {
                var ball = new TeldavoFireballEntity(level, caster, direction.f_82479_,
                        direction.f_82480_, direction.f_82481_, 1);
                ball.setExtraDamage((int) damage);
                ball.m_146884_(eye.m_82549_(direction.m_82490_(1.0)));
                return add(level, ball);
            }
            case GREAT_FIREBALL -> {
                // An uncharged great fireball uses the initial base charge; a completed channel
                // uses a fixed charge of 3000.
                var ball = new GreatFireballEntity(level, caster, direction.f_82479_,
                        direction.f_82480_, direction.f_82481_, charged
                                ? 3000 : (int) PlayerChargeTimeline.initialBaseCharge(spell));
                ball.setDamageMultiplier(multiplier);
                ball.m_146884_(eye.m_82549_(direction.m_82490_(2.0)));
                return add(level, ball);
            }
            case ICE_LANCE -> {
                var sword = new IceSwordProjectileEntity(level, caster);
                sword.setDamage((int) damage);
                sword.m_146884_(IceSwordProjectileEntity.launchPosition(caster, direction));
                sword.launch(direction);
                return add(level, sword);
            }
            case SURGING_WAVE -> {
                var wave = new SurgingWaveProjectileEntity(level, caster);
                // The wave's direction is replaced by a horizontal launch direction, and that
                // adjusted direction is used for both position and launch.
                direction = SurgingWaveProjectileEntity.horizontalLaunchDirection(caster, direction);
                wave.setDamage((int) damage);
                wave.m_146884_(SurgingWaveProjectileEntity.launchPosition(caster, direction));
                wave.launch(direction);
                return add(level, wave);
            }
            case LIGHTNING_ARC -> {
                return !LightningArcHandler.cast(caster, target).emptyCast();
            }
            case FLAME_DASH -> {
                return FlameDashHandler.cast(caster, direction).success();
            }
            case DUN_GUANG -> {
                return DunGuangHandler.castMaid(caster, target);
            }
            case SHRINK_EARTH -> {
                // Arrives four blocks short of the target along the aim line; target is non-null
                // here because tryCast validated it.
                Vec3 point = target.m_20182_().m_82546_(direction.m_82490_(4.0));
                return MengPoTravelHandler.request(caster, level, point, false);
            }
            case THUNDER_BLINK -> {
                return ThunderBlinkHandler.cast(caster, direction).success();
            }
            case BLOOD_FLAME_RAIMENT -> {
                return BloodFlameRaimentHandler.cast(caster).success();
            }
            case BLOOD_SPIKE -> {
                return BloodSpikeHandler.cast(caster, direction, damage).success();
            }
            case BLOOD_SHADOW_DASH -> {
                return BloodShadowDashHandler.cast(caster, direction).success();
            }
            case BLOOD_DEMON_BLADE_ART -> {
                return BloodDemonBladeArtHandler.cast(caster, direction).success();
            }
            case MIRROR_WATER_CLONE -> {
                return MirrorWaterCloneHandler.cast(caster).success();
            }
            case FROST_MIRROR_ARMOR -> {
                return FrostMirrorArmorHandler.cast(caster).success();
            }
            case SPIRIT_ALTAR -> {
                // The altar is placed two blocks behind the caster, opposite the aim direction.
                return SpiritAltarHandler.castTalisman(caster,
                        caster.m_20182_().m_82546_(direction.m_82490_(2.0))).success();
            }
            case PERMAFROST_DOMAIN -> {
                return PermafrostDomainHandler.castMaid(caster).success();
            }
            case RUNE_THUNDER_TRAP -> {
                return RuneThunderTrapHandler.castNpc(caster, target).success();
            }
            case VERDANT_BIND -> {
                VerdantBindHandler.CastResult result = VerdantBindHandler.cast(caster, target);
                // Only these four stop reasons count as failure; any other stop reason is treated
                // as a successful cast.
                return switch (result.stopReason()) {
                    case NO_TARGET, CASTER_LOCKED, INVALID_TARGET, SPAWN_REJECTED -> false;
                    default -> true;
                };
            }
            case WATER_PRISON -> {
                WaterPrisonHandler.CastResult result = WaterPrisonHandler.cast(caster, target);
                return switch (result.stopReason()) {
                    case NO_TARGET, CASTER_LOCKED, INVALID_TARGET, SPAWN_REJECTED -> false;
                    default -> true;
                };
            }
            case GLACIAL_WALL -> { return GlacialWallHandler.castNpc(caster, target).success(); }
            case MAGNETIC_REVERSAL -> { return MagneticReversalHandler.castTalisman(caster).success(); }
            case SPELL_REFLECTION -> { return SpellReflectionHandler.castTalisman(caster,
                    caster.m_217043_().m_188502_()).success(); }
            case LIGHTNING_BOLT -> {
                // Lightning always reports success once the strike is requested, using a base of 8
                // damage scaled for the caster.
                SpellLightningHelper.strike(level, caster, aim,
                        SpellScalingHelper.scaledDamageFloat(caster, spell, 8.0F)); return true; }
            case PALM_THUNDER -> { return add(level,
                    PalmThunderHandler.createProjectile(caster, direction, damage)); }
            case SWORD_RING -> { return YuJianJueHandler.cast(caster, direction, 1.0); }
            case FIRE_LOTUS_SHIELD -> { return FireLotusShieldHandler.cast(caster); }
            case WARD_DOMAIN -> { return ZhenYueJinZhangHandler.cast(caster, 0); }
            case WIND_BLADE -> { return FengRenShuHandler.cast(caster, direction, 1.0); }
            case WITHER_TOUCH -> { return WitherTouchHandler.cast(caster, target); }
            case ARROW_VOLLEY -> {
                boolean admitted = false;
                // Three arrows at yaw offsets of -0.05, 0 and 0.05; the volley succeeds if at
                // least one is admitted.
                for (int i = -1; i <= 1; i++) {
                    var arrow = new Arrow(level, caster);
                    Vec3 spread = direction.m_82524_(i * 0.05F);
                    arrow.m_6686_(spread.f_82479_, spread.f_82480_, spread.f_82481_, 2.5F, 1.0F);
                    arrow.m_36781_(SpellScalingHelper.scaledDamageDouble(caster, spell, 4.0));
                    admitted |= add(level, arrow);
                }
                return admitted;
            }
            case STONE_BULLET -> {
                var bullet = new StoneBulletEntity(level, caster);
                bullet.setDamage((int) damage);
                bullet.m_146884_(eye.m_82549_(direction.m_82490_(0.8)));
                bullet.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.2F, 0.15F);
                return add(level, bullet);
            }
            case HEAVEN_PIERCING_CONE -> {
                var cone = new HeavenPiercingConeEntity(level, caster);
                // Charged cones use 100 charge ticks with speed and stage derived from that;
                // uncharged cones fly at 3.4 with the plain scaled damage.
                int ticks = charged ? 100 : 0;
                double speed = charged
                        ? HeavenPiercingConeEntity.velocityForChargeTicks(ticks) : 3.4;
                float power = charged
                        ? (float) SpellScalingHelper.scaledDamageDouble(caster, spell,
                        Math.min(40.0, spell.damage() * Math.pow(speed, 1.5))) : damage;
                cone.configure(power, speed,
                        HeavenPiercingConeEntity.stageForChargeTicks(ticks), ticks, !charged);
                Vec3 spawn = HeavenPiercingConeEntity.safeSideLaunchPosition(level, caster, direction);
                cone.m_146884_(spawn);
                cone.m_20256_(HeavenPiercingConeEntity.aimDirectionFromSide(spawn, aim, direction)
                        .m_82490_(speed));
                return add(level, cone);
            }
            case SUN_FLARE -> { return SunFlareHandler.cast(caster, 80); }
            case FLYING_SWORD -> {
                var sword = new SwordProjectileEntity(level, caster, eye.m_82549_(direction),
                        aim, false, true);
                sword.setDirectHitDamage((int) damage);
                return add(level, sword);
            }
            case SWORD_CONVERGENCE -> {
                boolean admitted = false;
                // Offsets are centred on the aim: 3 swords turn by -0.1, 0 and 0.1, while 8
                // charged swords span -0.35 to 0.35 in steps of 0.1; heights cycle 0.2, 0.45 and
                // 0.7 above the eye.
                int count = charged ? 8 : 3;
                for (int i = 0; i < count; i++) {
                    Vec3 spread = direction.m_82524_((i - (count - 1) * 0.5F) * 0.1F);
                    var sword = new SwordProjectileEntity(level, caster,
                            eye.m_82549_(spread.m_82490_(1.2)).m_82520_(0.0, 0.2 + (i % 3) * 0.25, 0.0),
                            aim, charged, false);
                    sword.setDirectHitDamage(SwordProjectileEntity.scaledConvergenceDamage(
                            spell.damage(), multiplier));
                    admitted |= add(level, sword);
                }
                return admitted;
            }
            case SKY_SPLITTING_SWORD_AURA -> {
                var aura = new SkySplittingSwordAuraEntity(level, caster,
                        eye.m_82549_(direction.m_82490_(2.0)), direction, charged);
                aura.setDamage(SpellScalingHelper.scaledDamageFloat(caster, spell,
                        charged ? SpellBalanceTable.skySplittingChargedBaseDamage(
                        PlayerChargeTimeline.fullStrengthBaseCharge(spell)) : spell.damage()));
                return add(level, aura);
            }
            case STAR_FALL -> {
                // The meteor starts 80 blocks above the aim point and falls onto it, with stronger
                // settings when charged.
                var meteor = new MeteorEntity(level, caster, aim.m_82520_(0.0, 80.0, 0.0),
                        aim, charged ? 2 : 0, charged ? 10.0F : 2.0F);
                meteor.setDamageMultiplier(multiplier);
                return add(level, meteor);
            }
            case SOARING -> { return effect(caster, MobEffects.f_19620_, 60, 1); }
            case SPEED_BURST -> { return effect(caster, MobEffects.f_19596_, 200, 1); }
            case INVISIBILITY -> { return effect(caster, MobEffects.f_19609_, 200, 0); }
            // Heals by a base of 6 scaled for the caster and always reports success; tryCast has
            // already refused this near full health.
            case HEALING_TOUCH -> { caster.m_5634_(SpellScalingHelper.scaledDamageFloat(caster, spell, 6.0F)); return true; }
            case IRON_BODY -> { return effect(caster, MobEffects.f_19606_, 200, 1); }
            case WATER_AFFINITY -> { return effect(caster, MobEffects.f_19608_, 600, 0); }
            case NIGHT_EYE -> { return effect(caster, MobEffects.f_19611_, 1200, 0); }
            case FIRE_PROTECTION -> { return effect(caster, MobEffects.f_19607_, 400, 0); }
            case CLEAR_MIND -> {
                // Copied first because removing effects while iterating the live collection would
                // modify it mid-loop.
                List<MobEffectInstance> effects =
                        List.copyOf(caster.m_21220_());
                boolean removed = false;
                for (var effect : effects) {
                    // Removes each effect whose type fails the check that tryCast also used, and
                    // succeeds only if at least one was removed.
                    if (!effect.m_19544_().m_19486_()) removed |= caster.m_21195_(effect.m_19544_());
                }
                return removed;
            }
            case TIME_STASIS -> {
                return TimeStasisHandler.castDomain(caster);
            }
            case REALM_PRESSURE -> {
                return RealmPressureHandler.castMaid(caster, target);
            }
            case TAISHANG_LIFE_BALANCE -> {
                return LifeBalanceHandler.castMark(caster, target);
            }
            case SOUL_HOOK -> {
                return SoulHookHandler.start(caster, target);
            }
            case SPIRIT_LOCK -> {
                // Always reports success once the lock is applied.
                SpiritLockHandler.lockEntity(caster, target); return true;
            }
            case SPIRIT_UNLOCK -> {
                SpiritUnbindingHandler.dispelAllBindings(level, caster);
                SpiritUnbindingHandler.grantWard(caster);
                return true;
            }
            case WOODEN_GUARDIAN -> { return WoodenGuardianHandler.castMaid(caster, target).success(); }
            case TIDE_OF_RENEWAL -> { return TideOfRenewalHandler.castMaid(caster).success(); }
            case NINE_HEAVENS_THUNDER_PRISON -> { return NineHeavensThunderPrisonHandler.castMaid(caster, target).success(); }
            case FIVE_PEAKS_SEAL -> { return FivePeaksSealHandler.castMaid(caster, target).success(); }
            case KUNLUN_SACRED_TREE -> { return KunlunSacredTreeHandler.castMaid(caster, target).success(); }
            case MYRIAD_BLOOD_REVERSION -> { return Blood03DomainHandler.castMyriadMaid(caster).success(); }
            case SEA_OF_OVERWHELMING_BLOOD -> { return Blood03DomainHandler.castSeaMaid(caster, target).success(); }
            case NATAL_SWORD_JINGHONG, NATAL_SWORD_SPLIT, NATAL_SWORD_CAGE,
                    NATAL_SWORD_MYRIAD, NATAL_SWORD_DHARMA ->
                    { return NatalSwordArtHandler.castMaid(caster, spell, target); }
            case BUDDHA_FIRE_LOTUS -> {
                // Bit mask of the caster's root: metal 1, wood 2, water 4, fire 8, earth 16, pure
                // 32; a root with fire and earth gives 24.
                int flags = 0;
                SpiritRoot root = state.data().getSpiritRoot();
                if (SpiritRootBonusHelper.hasRootElement(root, QiElement.METAL)) flags |= 1;
                if (SpiritRootBonusHelper.hasRootElement(root, QiElement.WOOD)) flags |= 2;
                if (SpiritRootBonusHelper.hasRootElement(root, QiElement.WATER)) flags |= 4;
                if (SpiritRootBonusHelper.hasRootElement(root, QiElement.FIRE)) flags |= 8;
                if (SpiritRootBonusHelper.hasRootElement(root, QiElement.EARTH)) flags |= 16;
                if (SpiritRootBonusHelper.hasPureRoot(root)) flags |= 32;
                var lotus = new BuddhaFireLotusEntity(level, caster);
                // Uncharged lotuses use charge 1000; damage multiplier and radius both come from
                // the balance table for that charge.
                int charge = charged ? (int) PlayerChargeTimeline.fullStrengthBaseCharge(spell) : 1000;
                lotus.configure(damage * SpellBalanceTable.buddhaFireLotusChargeMultiplier(charge),
                        SpellBalanceTable.buddhaFireLotusRadius(charge), charge, flags, target);
                Vec3 spawn = eye.m_82549_(direction.m_82490_(1.2)).m_82520_(0.0, -0.12, 0.0);
                lotus.m_146884_(spawn);
                // Launched from just below and ahead of the eye toward the aim point at a fixed
                // speed of 0.68.
                lotus.m_20256_(aim.m_82546_(spawn).m_82541_().m_82490_(0.68));
                return add(level, lotus);
            }
            case POISON_MIST -> {
                // Personal barriers in a 4-block radius are settled first, and the UUIDs they
                // return are skipped below so shielded entities are not also poisoned.
                Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                        level, caster.m_20191_().m_82399_(), 4.0, caster, 1.0F,
                        entity -> entity != caster && !MaidCultivationAccess.friendly(caster, entity)
                                && SoulStateHandler.canOrdinaryAffect(caster, entity)
                                && SectCombatHandler.canApplyOffensiveEffect(caster, entity));
                for (var entity : level.m_6443_(LivingEntity.class,
                        caster.m_20191_().m_82400_(4.0), victim -> victim != caster
                                && !MaidCultivationAccess.friendly(caster, victim))) {
                    // Each remaining victim must also pass ordinary-effect and sect checks and not
                    // have the hit intercepted by a personal spirit shield.
                    if (!SoulStateHandler.canOrdinaryAffect(caster, entity)
                            || !SectCombatHandler.canApplyOffensiveEffect(caster, entity)
                            || shielded.contains(entity.m_20148_())
                            || PersonalSpiritShieldHandler.interceptDirectSpellHit(entity,
                            entity.m_20191_().m_82399_(), 1.0F, caster)) continue;
                    // A 100-tick effect at amplifier 1, attributed to the caster as earth-element
                    // POISON_MIST damage over time.
                    SpellDotOriginHandler.applyEffect(entity, caster,
                            new MobEffectInstance(
                                    MobEffects.f_19614_, 100, 1),
                            SpellElement.EARTH,
                            Spell.POISON_MIST);
                }
                // The mist visual is sent even when no entity was affected, and the cast always
                // succeeds.
                PoisonMistVisualPacket.sendArea(level, caster.m_20182_(), 4.0F, 100, caster.m_20148_().hashCode());
                return true;
            }
            case EARTH_SPIKE -> {
                // Power is 2.5 times the square root of the damage multiplier, clamped to 0.5
                // through 6: a multiplier of 1 gives 2.5, 4 gives 5, and 9 would give 7.5 but is
                // capped at 6.
                float power = (float) Math.max(0.5, Math.min(6.0, 2.5 * Math.sqrt(multiplier)));
                Vec3 point = target.m_20182_();
                var shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level, point,
                        SpellExplosionMarker.vanillaEntityEffectRadius(power), caster,
                        SpellExplosionMarker.conservativeVanillaDamageEquivalent(power),
                        entity -> !MaidCultivationAccess.friendly(caster, entity)
                                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(entity, caster)
                                && SoulStateHandler.canOrdinaryAffect(caster, entity)
                                && SectCombatHandler.canApplyOffensiveEffect(caster, entity));
                // The three scopes tag the explosion with its spell, element and shielded set, and
                // close automatically in reverse order once the entity-only blast finishes.
                try (SpellExplosionMarker.Scope origin = SpellExplosionMarker.spellOrigin(Spell.EARTH_SPIKE);
                     SpellExplosionMarker.Scope element = SpellExplosionMarker
                             .spellElement(SpellElement.EARTH);
                     SpellExplosionMarker.Scope transaction = SpellExplosionMarker
                             .spellExplosion(shielded)) {
                    SpellExplosionMarker.explodeEntitiesOnly(level, caster, point, power);
                }
                return true;
            }
            // Any spell without a case here fails, so tryCast neither pays for it nor starts its
            // cooldown.
            default -> { return false; }
        }
    }
}
