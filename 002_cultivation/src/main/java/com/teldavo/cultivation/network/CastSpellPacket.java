/*
 * Handles a client's request to cast the currently selected spell, deciding on the server what
 * that request does. The packet carries no data: handle queues handleCastRequest on the server
 * thread. That method runs a fixed chain of refusal, dismissal and toggle checks and, for an
 * active spell, calls tryExecuteActiveSpell. That method repeats the state checks, verifies qi,
 * runs any spell that has its own handler, deducts qi, and passes the remaining spells to
 * executeActiveSpell, which spawns entities, applies effects or resolves area hits. Escape
 * techniques take a separate entry, tryExecuteEscapeTechnique, which shares the same executor but
 * accepts an aim direction.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.Blood07FormationHandler;
import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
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
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SunFlareHandler;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: cast the currently selected spell.
 *
 * <p>Active spells spend qi and produce their effect; a selected passive
 * spell is toggled on or off instead.
 */
public class CastSpellPacket {

    /**
     * The packet has no payload, so encoding writes nothing; which spell is cast comes from the
     * sender's server-side selection, not from the client.
     */
    public static void encode(CastSpellPacket msg, FriendlyByteBuf buf) {}
    /**
     * Decoding reads nothing and returns a fresh empty instance, matching the empty encoder.
     */
    public static CastSpellPacket decode(FriendlyByteBuf buf) { return new CastSpellPacket(); }

    public static void handle(CastSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The cast logic is queued rather than run on the network thread, because it reads and
        // mutates player, capability and world state.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A null sender means the packet did not come from a connected server player, so there
            // is no one to cast for and the request is dropped.
            if (player == null) return;
            handleCastRequest(player);
        });
        // The packet is marked handled right away; the queued work runs later, so this does not
        // wait for the cast to finish.
        ctx.setPacketHandled(true);
    }

    /**
     * Entry point for a plain cast request. Each check below may end the request; their order
     * decides which message a player sees when several conditions hold at once, and some toggles
     * are placed before the restraint checks so they still work while restrained.
     */
    public static void handleCastRequest(ServerPlayer player) {
        // A loadout selection of the CUSTOM kind is not handled by this method, so the request
        // ends silently; no capability is treated as not custom.
        if (CultivationCapability.get(player)
                .map(d -> UnifiedSpellLoadout.selected(d).kind()
                        == UnifiedSpellLoadout.Kind.CUSTOM).orElse(false)) {
            return;
        }
        // While Void Escape is running the request is ignored without any message.
        if (CultivationCapability.get(player).map(CultivationData::isVoidEscapeActive).orElse(false)) {
            return;
        }
        // A player already charging a spell gets the busy message and nothing else happens.
        if (CultivationCapability.get(player).map(CultivationData::isCharging).orElse(false)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.escape_technique.busy"), true);
            return;
        }
        // These three dismissals run before the restraint checks, so an active Dharma Body, Myriad
        // Blood Reversion or Kunlun Sacred Tree that is currently selected can still be ended
        // while the player is restrained or hook-locked. Each returns true only when it acted,
        // which ends the request.
        if (tryDismissSelectedDharma(player)) return;
        if (tryDeactivateSelectedMyriad(player)) return;
        if (tryDismissSelectedKunlun(player)) return;
        // Ice Shell restraint blocks casting except when Spirit Unlock or Dharma Body
        // Manifestation is both selected and learned, so those two remain usable as escapes.
        if (IceShellRestraintHandler.isRestrained(player)
                && !hasSpiritUnlockSelected(player) && !hasDharmaBodySelected(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.ice_shell.action_locked"), true);
            return;
        }
        // The Soul Hook lock is stricter than the ice shell: only a selected, learned Dharma Body
        // Manifestation passes it.
        if (SoulHookHandler.isActionLocked(player) && !hasDharmaBodySelected(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
            return;
        }
                // Everything from here runs only when the player has a cultivation capability;
                // without one the request does nothing and shows no message.
                CultivationCapability.get(player).ifPresent(data -> {
                    // --- Cast the selected spell
                    String sid = data.getSelectedSpellId();
                    // An empty selection id means nothing is selected.
                    if (sid.isEmpty()) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.cast.no_selection"), true);
                        return;
                    }
                    Spell sp = Spell.byId(sid);
                    // Unknown ids, escape techniques and unlearned spells all show the same
                    // no-selection message. Escape techniques are refused here because they are
                    // cast through tryExecuteEscapeTechnique, which also checks that the technique
                    // is the equipped one.
                    if (sp == null || sp.isEscapeTechnique() || !data.hasSpell(sp)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.cast.no_selection"), true);
                        return;
                    }

                    // The realm-lock message takes two arguments: the spell's name as shown at the
                    // player's current realm, and the name of the realm the spell needs.
                    if (!Spell.canCastAtRealm(sp, data.getRealm())) {
                        player.m_5661_(Component.m_237110_(
                                "message.teldavo_cultivation.spell.realm_locked",
                                sp.displayNameForRealm(data.getRealm()),
                                Spell.requiredCastRealmName(sp)), true);
                        return;
                    }
                    // The deployment rule check is expected to tell the player the reason itself,
                    // since no message is sent here when it refuses.
                    if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, sp)) return;

                    // An already active Blood Flame Raiment is sent to its handler before the
                    // water-prison and time-stasis checks, so the handler decides what a repeat
                    // cast does while the raiment is up.
                    if (sp == Spell.BLOOD_FLAME_RAIMENT && BloodFlameRaimentHandler.isActive(player)) {
                        BloodFlameRaimentHandler.castPlayer(player);
                        return;
                    }
                    // Water Prison blocks every spell except Dharma Body Manifestation.
                    if (WaterPrisonHandler.isImprisoned(player)
                            && sp != Spell.DHARMA_BODY_MANIFESTATION) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.water_prison.caster_locked"), true);
                        return;
                    }
                    // The time-stasis handler decides whether this spell may be used while time is
                    // stopped and produces any feedback; false ends the request silently here.
                    if (!TimeStasisHandler.canPerformStoppedTimeAction(player, sp)) {
                        return;
                    }
                    // The trial-session state is read once and used by both tribulation checks
                    // that follow.
                    boolean innerWorldTrial = InnerWorldTrialManager.isTrialSessionActive(player);
                    // During a tribulation or an inner-world trial, Void Escape is refused with
                    // its own message.
                    if ((data.isInTribulation() || innerWorldTrial)
                            && sp == Spell.VOID_ESCAPE) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.void_escape.blocked_tribulation"),
                                true);
                        return;
                    }
                    // Nascent Soul Out Of Body is also refused in a tribulation or trial. Unless
                    // the current projection belongs to the trial, any running projection is
                    // stopped, and the client is synced either way so its view of the projection
                    // state matches the server.
                    if ((data.isInTribulation() || innerWorldTrial)
                            && sp == Spell.NASCENT_SOUL_OUT_OF_BODY) {
                        if (!NascentSoulOutOfBodyHandler.isTrialProjection(player)) {
                            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
                        }
                        CapabilityEvents.syncToClient(player);
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
                        return;
                    }
                    // While the nascent soul is out of the body, every other spell is refused;
                    // only the projection spell itself goes on, so it can be ended below.
                    if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                            && sp != Spell.NASCENT_SOUL_OUT_OF_BODY) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
                        return;
                    }
                    // Meridian Frozen blocks all spells except Spirit Unlock and Dharma Body
                    // Manifestation.
                    if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                            && sp != Spell.SPIRIT_UNLOCK
                            && sp != Spell.DHARMA_BODY_MANIFESTATION) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
                        return;
                    }
                    // A locked player casting Spirit Unlock first tries the self-unlock. If that
                    // attempt returns false, the request goes on to the normal Spirit Unlock path,
                    // because the next check exempts Spirit Unlock.
                    if (SpiritLockHandler.isEntityLocked(player)
                            && sp == Spell.SPIRIT_UNLOCK
                            && SpiritLockHandler.tryCastSelfUnlock(player, data)) {
                        return;
                    }
                    // Apart from the two exempt spells, a spirit-locked player cannot cast.
                    if (SpiritLockHandler.isEntityLocked(player)
                            && sp != Spell.SPIRIT_UNLOCK
                            && sp != Spell.DHARMA_BODY_MANIFESTATION) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.spirit_lock.caster_locked"), true);
                        return;
                    }
                    // Casting Sword Flight while it is active lands the sword instead of starting
                    // it again.
                    if (sp == Spell.SWORD_FLIGHT && SwordFlightHandler.isActive(data)) {
                        SwordFlightHandler.stop(player, data);
                        return;
                    }
                    // A running out-of-body projection is toggled, which on this path ends it,
                    // since the start case was handled or refused above.
                    if (sp == Spell.NASCENT_SOUL_OUT_OF_BODY
                            && NascentSoulOutOfBodyHandler.isActive(player)) {
                        NascentSoulOutOfBodyHandler.toggle(player);
                        return;
                    }
                    // Dharma Body Manifestation is always toggled here and never reaches the qi
                    // path below, so any cost it has is the handler's concern.
                    if (sp == Spell.DHARMA_BODY_MANIFESTATION) {
                        DharmaBodyManifestationHandler.toggle(player);
                        return;
                    }
                    // Below 5 health Blood Flame Raiment goes straight to its own handler.
                    if (sp == Spell.BLOOD_FLAME_RAIMENT
                            && player.m_21223_() < 5f) {
                        BloodFlameRaimentHandler.castPlayer(player);
                        return;
                    }
                    // Passive spells are toggled on or off.
                    if (sp.type() == SpellType.PASSIVE) {
                        // After storing the new state the value is read back, and the message
                        // reports that stored value. If setSpellEnabled refuses the change, the
                        // player still sees the real state rather than the one requested.
                        boolean newEnabled = !data.isSpellEnabled(sp);
                        data.setSpellEnabled(sp, newEnabled);
                        boolean actualEnabled = data.isSpellEnabled(sp);
                        CapabilityEvents.syncToClient(player);
                        // Toggling the personal spirit shield lets its handler react to the new
                        // enabled state through its dharma-body state hook.
                        if (sp == Spell.PERSONAL_SPIRIT_SHIELD) {
                        PersonalSpiritShieldHandler.onDharmaBodyStateChanged(player);
                    }
                        player.m_5661_(Component.m_237110_(actualEnabled
                                ? "message.teldavo_cultivation.cast.passive_on"
                                : "message.teldavo_cultivation.cast.passive_off",
                                sp.displayNameForRealm(data.getRealm())), true);
                        return;
                    }
                    // Glacier Burial cannot be cast from this path at all and ends silently; the
                    // executor also returns false for it.
                    if (sp == Spell.GLACIER_BURIAL) return;
                    // A Spell Reflection recast that its handler consumes ends here; otherwise the
                    // normal Spell Reflection path continues.
                    if (sp == Spell.SPELL_REFLECTION
                            && SpellReflectionHandler.tryHandlePlayerRecast(player)) return;

                    // --- Pre-flight checks for spells requiring a physical item
                    if (sp == Spell.SKY_SPLITTING_SWORD_AURA
                            && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"), true);
                        return;
                    }
                    if (sp == Spell.FLYING_SWORD
                            && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.flying_sword.no_sword"), true);
                        return;
                    }
                    // Sword Flight asks its handler whether a usable flight sword is available,
                    // which may be a different rule from holding a SwordItem.
                    if (sp == Spell.SWORD_FLIGHT
                            && !SwordFlightHandler.hasFlightSword(player, data)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.sword_flight.no_sword"), true);
                        return;
                    }
                    // Soul Hook needs two things: the player must be a ghost cultivator or in soul
                    // state, and must hold a SoulHookItem. Failing either gives the one
                    // requirement message; only after both pass is a target checked, which gives
                    // its own message.
                    if (sp == Spell.SOUL_HOOK) {
                        boolean ghost = data.isGhostCultivator() || data.isSoulState();
                        boolean holdingHook = player.m_21205_().m_41720_() instanceof SoulHookItem;
                        if (!ghost || !holdingHook) {
                            player.m_5661_(Component.m_237115_(
                                    "message.teldavo_cultivation.soul_hook_spell.requirement"), true);
                            return;
                        }
                        if (!SoulHookHandler.hasTarget(player)) {
                            player.m_5661_(Component.m_237115_(
                                    "message.teldavo_cultivation.soul_hook_spell.no_target"), true);
                            return;
                        }
                    }

                    // Sword flight starts directly.
                     if (sp == Spell.SWORD_FLIGHT) {
                        SwordFlightHandler.start(player);
                        return;
                    }

                    // --- Target checks and charge-only spells
                     if (sp == Spell.SPIRIT_LOCK
                             && !SpiritLockHandler.hasLockTarget(player)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.spirit_lock.no_target"), true);
                        return;
                     } else if (sp == Spell.TAISHANG_LIFE_BALANCE
                             && !LifeBalanceHandler.hasTapTarget(player)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.taishang_life_balance.no_target"), true);
                        return;
                     } else if (sp == Spell.WITHER_TOUCH
                             && !WitherTouchHandler.hasTarget(player)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.wither_touch.no_target"), true);
                        return;
                     } else if (sp == Spell.REALM_PRESSURE
                             && !RealmPressureHandler.hasTapTarget(player)) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.realm_pressure.no_target"), true);
                        return;
                     } else if (sp == Spell.BUDDHA_FIRE_LOTUS) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.buddha_fire_lotus.must_charge"), true);
                        return;
                     } else if (sp == Spell.CORE_SELF_DESTRUCT) {
                        player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.core_self_destruct.must_charge"), true);
                        return;
                     }

                     // If a Palm Thunder is already armed, this cast dismisses it, and that ends
                     // the request.
                     if (sp == Spell.PALM_THUNDER
                             && PalmThunderHandler.dismissIfArmed(player)) return;

                     // When no Glacial Wall placement is found, the handler's castPlayer is still
                     // called, with its result ignored, and the request ends. This happens before
                     // the qi check, so a failed placement never reaches the no-qi message.
                     if (sp == Spell.GLACIAL_WALL
                             && !GlacialWallHandler.findPlayerPlacement(player).success()) {
                        GlacialWallHandler.castPlayer(player);
                        return;
                     }
                     // An already active Magnetic Reversal is passed to its handler instead of
                     // being cast again.
                     if (sp == Spell.MAGNETIC_REVERSAL
                             && MagneticReversalHandler.isActive(player)) {
                        MagneticReversalHandler.castPlayer(player);
                        return;
                     }
                     // In this group, a spell whose preflight does not report SUCCESS still has
                     // its handler's castPlayer called; the result is discarded and the request
                     // ends before any qi check. Only when preflight succeeds does the spell go on
                     // to the health and qi stages.
                     if (sp == Spell.SPELL_REFLECTION && SpellReflectionHandler.preflightPlayer(player)
                             != SpellReflectionHandler.FailureReason.SUCCESS) {
                        SpellReflectionHandler.castPlayer(player);
                        return;
                     }
                     // An active Thunder Blink effect sends the cast to the handler, which acts on
                     // the running effect.
                     if (sp == Spell.THUNDER_BLINK && ThunderBlinkHandler.activeEffect(player) != null) {
                        ThunderBlinkHandler.castPlayer(player);
                        return;
                     }
                     if (sp == Spell.MIRROR_WATER_CLONE
                             && MirrorWaterCloneHandler.preflight(player)
                             != MirrorWaterCloneHandler.FailureReason.SUCCESS) {
                        MirrorWaterCloneHandler.castPlayer(player);
                        return;
                     }
                     if (sp == Spell.FROST_MIRROR_ARMOR
                             && FrostMirrorArmorHandler.preflight(player)
                             != FrostMirrorArmorHandler.FailureReason.SUCCESS) {
                        FrostMirrorArmorHandler.castPlayer(player);
                        return;
                     }
                     if (sp == Spell.SPIRIT_ALTAR
                             && SpiritAltarHandler.preflightPlayer(player)
                             != SpiritAltarHandler.FailureReason.SUCCESS) {
                        SpiritAltarHandler.castPlayer(player);
                        return;
                     }
                     if (sp == Spell.PERMAFROST_DOMAIN
                             && PermafrostDomainHandler.preflightPlayer(player)
                             != PermafrostDomainHandler.FailureReason.SUCCESS) {
                        PermafrostDomainHandler.castPlayer(player);
                        return;
                     }
                     if (sp == Spell.MYRIAD_BLOOD_REVERSION
                             && Blood03DomainHandler.preflightMyriadPlayer(player)
                             != Blood03DomainHandler.FailureReason.SUCCESS) {
                        Blood03DomainHandler.castMyriadPlayer(player);
                        return;
                     }

                    if (sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                            && NineHeavensThunderPrisonHandler.preflightPlayer(player)
                            != NineHeavensThunderPrisonHandler.FailureReason.SUCCESS) {
                        NineHeavensThunderPrisonHandler.castPlayer(player);
                        return;
                     }
                    if (sp == Spell.FIVE_PEAKS_SEAL
                            && FivePeaksSealHandler.preflightPlayer(player)
                            != FivePeaksSealHandler.FailureReason.SUCCESS) {
                        FivePeaksSealHandler.castPlayer(player);
                        return;
                     }
                    // Kunlun Sacred Tree is the one preflight spell whose failure is reported
                    // here, by mapping the reason to a message, instead of calling its handler's
                    // cast method.
                    if (sp == Spell.KUNLUN_SACRED_TREE) {
                        KunlunSacredTreeHandler.FailureReason failure =
                                KunlunSacredTreeHandler.preflightPlayer(player);
                        if (failure != KunlunSacredTreeHandler.FailureReason.SUCCESS) {
                            notifyKunlunCastFailure(player, failure);
                            return;
                        }
                     }
                    if (sp == Spell.TIDE_OF_RENEWAL
                            && TideOfRenewalHandler.preflightPlayer(player)
                            != TideOfRenewalHandler.FailureReason.SUCCESS) {
                        TideOfRenewalHandler.castPlayer(player);
                        return;
                     }
                    if (sp == Spell.RUNE_THUNDER_TRAP
                            && RuneThunderTrapHandler.preflightPlayer(player)
                            != RuneThunderTrapHandler.FailureReason.SUCCESS) {
                        RuneThunderTrapHandler.castPlayer(player);
                        return;
                     }
                    if (sp == Spell.WOODEN_GUARDIAN
                            && WoodenGuardianHandler.preflightPlayer(player)
                            != WoodenGuardianHandler.FailureReason.SUCCESS) {
                        WoodenGuardianHandler.castPlayer(player);
                        return;
                     }

                     // --- Blood spells refuse to cast at or below a health threshold.
                     float bloodHealthThreshold = bloodHealthThreshold(player, sp);
                     if (bloodHealthThreshold > 0f && player.m_21223_() <= bloodHealthThreshold) {
                        player.m_5661_(Component.m_237110_(
                                "message.teldavo_cultivation.blood_spell.low_health",
                                sp.displayNameForRealm(data.getRealm()),
                                (int) bloodHealthThreshold), true);
                        return;
                     }

                     // Cast failed: spells with their own feedback only report missing qi
                     // when qi really is short; all others always report it.
                     if (!tryExecuteActiveSpell(player, sp)) {
                        // The required amount is computed here only to choose the message. It uses
                        // applySpellQiCostMultiplier, while the executor uses
                        // quoteSpellQiCost.finalCost.
                        long required = TechniqueBonusHelper.applySpellQiCostMultiplier(player, sp,
                                sp.qiCost());
                        // The && chain binds tighter than ||. A spell not in the list therefore
                        // always gets the no-qi message on failure, whatever the real cause. A
                        // listed spell gets it only when current qi is below the required cost,
                        // because its handler is expected to report other failures.
                        if (sp != Spell.GLACIAL_WALL
                                && sp != Spell.MAGNETIC_REVERSAL
                                && sp != Spell.SPELL_REFLECTION
                                && sp != Spell.FLAME_DASH
                                && sp != Spell.THUNDER_BLINK
                                && sp != Spell.BLOOD_FLAME_RAIMENT
                                && sp != Spell.BLOOD_SPIKE
                                && sp != Spell.BLOOD_SHADOW_DASH
                                && sp != Spell.BLOOD_DEMON_BLADE_ART
                                && sp != Spell.MYRIAD_BLOOD_REVERSION
                                && sp != Spell.SEA_OF_OVERWHELMING_BLOOD
                                && sp != Spell.MIRROR_WATER_CLONE
                                && sp != Spell.FROST_MIRROR_ARMOR
                                && sp != Spell.SPIRIT_ALTAR
                                && sp != Spell.PERMAFROST_DOMAIN
                                && sp != Spell.NINE_HEAVENS_THUNDER_PRISON
                                && sp != Spell.FIVE_PEAKS_SEAL
                                && sp != Spell.KUNLUN_SACRED_TREE
                                && sp != Spell.GLACIER_BURIAL
                                && sp != Spell.TIDE_OF_RENEWAL
                                && sp != Spell.RUNE_THUNDER_TRAP
                                && sp != Spell.WOODEN_GUARDIAN
                                || data.getCurrentQi() < required) {
                            player.m_5661_(Component.m_237110_(
                                    "message.teldavo_cultivation.cast.no_qi",
                                    sp.displayNameForRealm(data.getRealm())), true);
                        }
                        // The request ends after a failed execution whether or not a message was
                        // sent.
                        return;
                     }

                     // Cast succeeded: generic sound and confirmation for spells without their own.
                     if (sp != Spell.DIVINE_SENSE
                                && sp != Spell.VOID_ESCAPE
                                && sp != Spell.SOUL_HOOK
                                && sp != Spell.REALM_PRESSURE
                                && sp != Spell.MAGNETIC_REVERSAL
                                && sp != Spell.SPELL_REFLECTION
                                && sp != Spell.THUNDER_BLINK
                                && sp != Spell.BLOOD_FLAME_RAIMENT
                                && sp != Spell.BLOOD_SPIKE
                                && sp != Spell.BLOOD_SHADOW_DASH
                                && sp != Spell.BLOOD_DEMON_BLADE_ART
                                && sp != Spell.MYRIAD_BLOOD_REVERSION
                                && sp != Spell.SEA_OF_OVERWHELMING_BLOOD
                                && sp != Spell.MIRROR_WATER_CLONE
                                && sp != Spell.FROST_MIRROR_ARMOR
                                && sp != Spell.SPIRIT_ALTAR
                                && sp != Spell.PERMAFROST_DOMAIN
                                && sp != Spell.NINE_HEAVENS_THUNDER_PRISON
                                && sp != Spell.FIVE_PEAKS_SEAL
                                && sp != Spell.KUNLUN_SACRED_TREE
                                && sp != Spell.GLACIER_BURIAL
                                && sp != Spell.TIDE_OF_RENEWAL
                                && sp != Spell.RUNE_THUNDER_TRAP
                                && sp != Spell.WOODEN_GUARDIAN) {
                        // A second, wider list controls only the sound. Compared with the outer
                        // list it also excludes Ice Lance, Surging Wave, Lightning Arc, Flame
                        // Dash, Verdant Bind, Water Prison, Glacial Wall and Wither Touch, which
                        // play their own sounds; these still get the done message.
                        if (sp != Spell.ICE_LANCE
                                && sp != Spell.SURGING_WAVE
                                && sp != Spell.LIGHTNING_ARC
                                && sp != Spell.FLAME_DASH
                                && sp != Spell.THUNDER_BLINK
                                && sp != Spell.BLOOD_FLAME_RAIMENT
                                && sp != Spell.BLOOD_SPIKE
                                && sp != Spell.BLOOD_SHADOW_DASH
                                && sp != Spell.BLOOD_DEMON_BLADE_ART
                                && sp != Spell.MYRIAD_BLOOD_REVERSION
                                && sp != Spell.SEA_OF_OVERWHELMING_BLOOD
                                && sp != Spell.MIRROR_WATER_CLONE
                                && sp != Spell.FROST_MIRROR_ARMOR
                                && sp != Spell.SPIRIT_ALTAR
                                && sp != Spell.PERMAFROST_DOMAIN
                                && sp != Spell.NINE_HEAVENS_THUNDER_PRISON
                                && sp != Spell.FIVE_PEAKS_SEAL
                                && sp != Spell.KUNLUN_SACRED_TREE
                                && sp != Spell.GLACIER_BURIAL
                                && sp != Spell.TIDE_OF_RENEWAL
                                && sp != Spell.RUNE_THUNDER_TRAP
                                && sp != Spell.WOODEN_GUARDIAN
                                && sp != Spell.VERDANT_BIND
                                && sp != Spell.WATER_PRISON
                                && sp != Spell.GLACIAL_WALL
                                && sp != Spell.MAGNETIC_REVERSAL
                                && sp != Spell.SPELL_REFLECTION
                                && sp != Spell.WITHER_TOUCH) {
                            // The generic cast sound plays at the player's position in the PLAYERS
                            // category, at volume 0.4 and pitch 1.6, and null is passed as the
                            // player argument.
                            player.m_9236_().m_6263_(null,
                                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                                    SoundEvents.f_11705_, SoundSource.PLAYERS, 0.4f, 1.6f);
                        }
                        player.m_5661_(Component.m_237110_(
                                "message.teldavo_cultivation.cast.active_done",
                                sp.displayNameForRealm(data.getRealm())), true);
                     }
                });
        }

    /**
     * Soul Hook cast entry point; delegates to
     * {@link SoulHookHandler#cast(ServerPlayer)}.
     */
    private static void castSoulHook(ServerPlayer player,
                                      ServerLevel level) {
        SoulHookHandler.cast(player);
    }

    /**
     * The switch expression covers every FailureReason constant with no default, so adding a
     * reason to that enum stops compiling until it is mapped here. SPAWN_REJECTED and SUCCESS
     * share the unavailable message, which also covers a castPlayer result that reports success
     * but has no seed.
     */
    private static void notifyKunlunCastFailure(ServerPlayer player,
                                                 KunlunSacredTreeHandler.FailureReason reason) {
        // A null player simply gets no message.
        if (player == null) return;
        String key = switch (reason) {
            case ENEMY_DOME -> "message.teldavo_cultivation.kunlun_sacred_tree.enemy_dome";
            case CASTER_LOCKED -> "message.teldavo_cultivation.kunlun_sacred_tree.locked";
            case SPAWN_REJECTED,
                 SUCCESS -> "message.teldavo_cultivation.kunlun_sacred_tree.unavailable";
        };
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Executes an active (player-cast) spell's gameplay effect.
     * Non-active spells return false.
     */
    public static boolean tryExecuteActiveSpell(ServerPlayer player, Spell spell) {
        // The two-argument form passes a null direction, so direction-taking spells aim along the
        // player's current look vector.
        return tryExecuteActiveSpell(player, spell, null);
    }

    /**
     * Casts the equipped escape technique with an optional aim direction. It returns true when the
     * technique ran or an active Void Escape was exited. It returns false on any refusal or
     * failure, showing a message for most of them.
     */
    public static boolean tryExecuteEscapeTechnique(ServerPlayer player, Spell spell,
                                                    Vec3 requestedDirection) {
        // Only non-chargeable ACTIVE escape techniques qualify; anything else is refused without a
        // message.
        if (player == null || spell == null || !spell.isEscapeTechnique()
                || spell.chargeable() || spell.type() != SpellType.ACTIVE) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The technique must be learned and must match the equipped escape technique id exactly,
        // so a learned but unequipped technique cannot be fired through this path.
        if (data == null || !data.hasSpell(spell)
                || !spell.id().equals(data.getEquippedEscapeTechniqueId())) {
            return false;
        }
        // A repeat request during Void Escape tries a manual exit. It returns true no matter what
        // that attempt did, so the caller treats the input as consumed.
        if (data.isVoidEscapeActive()) {
            VoidEscapeHandler.tryManualExitIfActive(player);
            return true;
        }
        if (data.isCharging()) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.escape_technique.busy"), true);
            return false;
        }
        // These checks mirror handleCastRequest but grant no exemptions for Spirit Unlock or
        // Dharma Body, since the spell here is always an escape technique.
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, spell)) return false;
        if (IceShellRestraintHandler.isRestrained(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.ice_shell.action_locked"), true);
            return false;
        }
        if (SoulHookHandler.isActionLocked(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
            return false;
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.water_prison.caster_locked"), true);
            return false;
        }
        if (!TimeStasisHandler.canPerformStoppedTimeAction(player, spell)) return false;
        if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
            return false;
        }
        if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
            return false;
        }
        // Unlike the main path, the self-unlock is tried for any escape technique. Success counts
        // as a handled cast and spends no qi here.
        if (SpiritLockHandler.isEntityLocked(player)
                && SpiritLockHandler.tryCastSelfUnlock(player, data)) {
            return true;
        }
        if (SpiritLockHandler.isEntityLocked(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_lock.caster_locked"), true);
            return false;
        }

        // Escape techniques go through the same blood health threshold, which is zero unless the
        // spell is one of the three blood spells.
        float bloodHealthThreshold = bloodHealthThreshold(player, spell);
        if (bloodHealthThreshold > 0f && player.m_21223_() <= bloodHealthThreshold) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.blood_spell.low_health",
                    spell.displayNameForRealm(data.getRealm()),
                    (int) bloodHealthThreshold), true);
            return false;
        }
        // The requested direction is passed on, so dash-style techniques can travel in the
        // direction the client asked for instead of the look vector.
        if (tryExecuteActiveSpell(player, spell, requestedDirection)) return true;

        long required = TechniqueBonusHelper.applySpellQiCostMultiplier(player, spell,
                spell.qiCost());
        // Unlike the main path, only a shortage of qi is reported; other execution failures return
        // false silently.
        if (data.getCurrentQi() < required) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cast.no_qi",
                    spell.displayNameForRealm(data.getRealm())), true);
        }
        return false;
    }

    /**
     * Runs an ACTIVE spell and returns true only when it actually took effect, or, for Myriad
     * Blood Reversion, when an active domain was ended. It is public and is reached both from the
     * cast request and from escape techniques, so it repeats the state checks itself instead of
     * relying on callers. Every handler cast below comes before qi is deducted, so a failed
     * handler cast spends no qi.
     */
    public static boolean tryExecuteActiveSpell(ServerPlayer player, Spell spell,
                                                 Vec3 requestedDirection) {
        if (player == null || spell == null || spell.type() != SpellType.ACTIVE) return false;
        // Recasting Myriad Blood Reversion while it is active ends it and counts as success. This
        // comes before every restraint check, so the domain can always be ended.
        if (spell == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.deactivateMyriadPlayer(player)) {
            return true;
        }
        if (spell == Spell.GLACIER_BURIAL) {
            return false;
        }
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, spell)) return false;
        // Only Spirit Unlock is allowed through an Ice Shell restraint here. Other exemptions
        // granted by handleCastRequest, such as for Dharma Body, do not reach this point, because
        // those spells return earlier there.
        if (IceShellRestraintHandler.isRestrained(player)
                && spell != Spell.SPIRIT_UNLOCK) return false;
        if (WaterPrisonHandler.isImprisoned(player)) return false;
        // Glacial Wall cannot be cast while spirit-locked or time-stopped, and gets no handler
        // call in that case.
        if (spell == Spell.GLACIAL_WALL && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player))) return false;
        // For Magnetic Reversal, being locked, stopped or already active calls the handler and
        // returns false, so no qi is taken and a running reversal is handed to its handler.
        if (spell == Spell.MAGNETIC_REVERSAL && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)
                || MagneticReversalHandler.isActive(player))) {
            MagneticReversalHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.SPELL_REFLECTION && SpellReflectionHandler.preflightPlayer(player)
                != SpellReflectionHandler.FailureReason.SUCCESS) {
            SpellReflectionHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.THUNDER_BLINK && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)
                || ThunderBlinkHandler.activeEffect(player) != null)) {
            ThunderBlinkHandler.castPlayer(player);
            return false;
        }
        // Blood Flame Raiment fails here when locked, stopped, already active or below 5 health.
        // handleCastRequest sends the active and low-health cases to the handler before reaching
        // this method.
        if (spell == Spell.BLOOD_FLAME_RAIMENT && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)
                || BloodFlameRaimentHandler.isActive(player)
                || player.m_21223_() < 5f)) return false;
        // The three blood attack spells ask their handlers whether they can be cast, with no
        // feedback from this method.
        if (spell == Spell.BLOOD_SPIKE && !BloodSpikeHandler.canCast(player)) return false;
        if (spell == Spell.BLOOD_SHADOW_DASH && !BloodShadowDashHandler.canCast(player)) {
            return false;
        }
        if (spell == Spell.BLOOD_DEMON_BLADE_ART
                && !BloodDemonBladeArtHandler.canCast(player)) return false;
        // Same pattern as in handleCastRequest: a failed preflight calls the handler's castPlayer
        // with its result ignored and returns false without touching qi.
        if (spell == Spell.MIRROR_WATER_CLONE
                && MirrorWaterCloneHandler.preflight(player)
                != MirrorWaterCloneHandler.FailureReason.SUCCESS) {
            MirrorWaterCloneHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.FROST_MIRROR_ARMOR
                && FrostMirrorArmorHandler.preflight(player)
                != FrostMirrorArmorHandler.FailureReason.SUCCESS) {
            FrostMirrorArmorHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.SPIRIT_ALTAR
                && SpiritAltarHandler.preflightPlayer(player)
                != SpiritAltarHandler.FailureReason.SUCCESS) {
            SpiritAltarHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.PERMAFROST_DOMAIN
                && PermafrostDomainHandler.preflightPlayer(player)
                != PermafrostDomainHandler.FailureReason.SUCCESS) {
            PermafrostDomainHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.preflightMyriadPlayer(player)
                != Blood03DomainHandler.FailureReason.SUCCESS) {
            Blood03DomainHandler.castMyriadPlayer(player);
            return false;
        }

        if (spell == Spell.NINE_HEAVENS_THUNDER_PRISON
                && NineHeavensThunderPrisonHandler.preflightPlayer(player)
                != NineHeavensThunderPrisonHandler.FailureReason.SUCCESS) {
            NineHeavensThunderPrisonHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.FIVE_PEAKS_SEAL
                && FivePeaksSealHandler.preflightPlayer(player)
                != FivePeaksSealHandler.FailureReason.SUCCESS) {
            FivePeaksSealHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.KUNLUN_SACRED_TREE) {
            KunlunSacredTreeHandler.FailureReason failure =
                    KunlunSacredTreeHandler.preflightPlayer(player);
            if (failure != KunlunSacredTreeHandler.FailureReason.SUCCESS) {
                notifyKunlunCastFailure(player, failure);
                return false;
            }
        }
        if (spell == Spell.TIDE_OF_RENEWAL
                && TideOfRenewalHandler.preflightPlayer(player)
                != TideOfRenewalHandler.FailureReason.SUCCESS) {
            TideOfRenewalHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.RUNE_THUNDER_TRAP
                && RuneThunderTrapHandler.preflightPlayer(player)
                != RuneThunderTrapHandler.FailureReason.SUCCESS) {
            RuneThunderTrapHandler.castPlayer(player);
            return false;
        }
        if (spell == Spell.WOODEN_GUARDIAN
                && WoodenGuardianHandler.preflightPlayer(player)
                != WoodenGuardianHandler.FailureReason.SUCCESS) {
            WoodenGuardianHandler.castPlayer(player);
            return false;
        }

        // Spirit Lock is refused when the handler reports that the crosshair target is warded; the
        // handler is expected to tell the player.
        if (spell == Spell.SPIRIT_LOCK
                && SpiritLockHandler.rejectPlayerIfCrosshairTargetWarded(player)) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // Sea Of Overwhelming Blood begins a channel when not already charging. The talisman
        // spellcast hook fires only if charging is true after that, meaning the channel really
        // began or was already running. It returns true without any qi deduction here.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            if (!data.isCharging()) Blood07FormationHandler.beginChannel(player, data);
            if (data.isCharging()) TalismanTriggerEventRuntime.offerSpellcast(player);
            return true;
        }
        // Glacial Wall placement is checked again here because this method is also reached from
        // escape techniques, which skip handleCastRequest.
        if (spell == Spell.GLACIAL_WALL
                && !GlacialWallHandler.findPlayerPlacement(player).success()) {
            GlacialWallHandler.castPlayer(player);
            return false;
        }

        // The quote supplies both the final cost checked and deducted below and the water-related
        // value passed to the equipment service; one quote is used for both so the two stay
        // consistent.
        TechniqueBonusHelper.SpellQiCostQuote costQuote = TechniqueBonusHelper.quoteSpellQiCost(player, spell, spell.qiCost());
        long actualCost = costQuote.finalCost();
        // A player who cannot pay the full final cost gets false and nothing is spent.
        if (data.getCurrentQi() < actualCost) return false;

        // From here each handler cast actually runs the spell and is checked through its result
        // type. A failure returns false before the qi deduction, so only spells that succeeded are
        // charged.
        if (spell == Spell.GLACIAL_WALL
                && !GlacialWallHandler.castPlayer(player).success()) {
            return false;
        }
        if (spell == Spell.MAGNETIC_REVERSAL
                && !MagneticReversalHandler.castPlayer(player).success()) {
            return false;
        }
        if (spell == Spell.SPELL_REFLECTION
                && !SpellReflectionHandler.castPlayer(player).success()) {
            return false;
        }
        // Flame Dash, Blood Shadow Dash and Thunder Blink use the requested direction when one is
        // given and otherwise the look vector; Blood Spike always uses the look vector.
        if (spell == Spell.FLAME_DASH
                && !FlameDashHandler.cast(player,
                requestedDirection == null ? player.m_20154_() : requestedDirection).success()) return false;
        // Blood Spike's damage is scaled from the spell's base damage before being passed to its
        // handler.
        if (spell == Spell.BLOOD_SPIKE
                && !BloodSpikeHandler.cast(player, player.m_20154_(),
                SpellScalingHelper.scaledDamageFloat(player, spell, spell.damage())).success()) {
            return false;
        }
        if (spell == Spell.BLOOD_SHADOW_DASH
                && !BloodShadowDashHandler.cast(player,
                requestedDirection == null ? player.m_20154_() : requestedDirection)
                .success()) return false;
        if (spell == Spell.BLOOD_DEMON_BLADE_ART
                && !BloodDemonBladeArtHandler.castPlayer(player).success()) return false;
        if (spell == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.castMyriadPlayer(player).domain() == null) return false;
        if (spell == Spell.THUNDER_BLINK
                && !ThunderBlinkHandler.castPlayer(player,
                requestedDirection == null ? player.m_20154_() : requestedDirection)
                .success()) return false;
        if (spell == Spell.BLOOD_FLAME_RAIMENT
                && !BloodFlameRaimentHandler.castPlayer(player).success()) return false;
        if (spell == Spell.MIRROR_WATER_CLONE
                && !MirrorWaterCloneHandler.castPlayer(player).success()) return false;
        if (spell == Spell.FROST_MIRROR_ARMOR
                && FrostMirrorArmorHandler.castPlayer(player).effect() == null) return false;
        if (spell == Spell.SPIRIT_ALTAR
                && SpiritAltarHandler.castPlayer(player).altar() == null) return false;
        if (spell == Spell.PERMAFROST_DOMAIN
                && PermafrostDomainHandler.castPlayer(player).domain() == null
        ) return false;
        if (spell == Spell.NINE_HEAVENS_THUNDER_PRISON
                && NineHeavensThunderPrisonHandler.castPlayer(player).domain() == null) return false;
        if (spell == Spell.FIVE_PEAKS_SEAL
                && FivePeaksSealHandler.castPlayer(player).seal() == null) return false;
        // Kunlun success needs both a success flag and a seed; anything else is reported through
        // the failure mapper. On success the activation message is sent here, and the caller's
        // generic done message is skipped for this spell.
        if (spell == Spell.KUNLUN_SACRED_TREE) {
            KunlunSacredTreeHandler.CastResult result =
                    KunlunSacredTreeHandler.castPlayer(player);
            if (!result.success() || result.seed() == null) {
                notifyKunlunCastFailure(player, result.reason());
                return false;
            }
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.kunlun_sacred_tree.activated"), true);
        }
        if (spell == Spell.TIDE_OF_RENEWAL
                && TideOfRenewalHandler.castPlayer(player).tide() == null) return false;
        if (spell == Spell.RUNE_THUNDER_TRAP
                && RuneThunderTrapHandler.castPlayer(player).trap() == null) return false;
        if (spell == Spell.WOODEN_GUARDIAN
                && WoodenGuardianHandler.castPlayer(player).guardian() == null) return false;

        // Qi is deducted only after every handler cast above has succeeded, and the client is
        // synced straight away so the displayed qi matches.
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        CapabilityEvents.syncToClient(player);
        // The equipment set service is told about the spend as a water-element resonance,
        // receiving the quote's beforeWater value and the final cost.
        EquipmentSetEffectService.onElementalResonanceApplied(player, null,
                QiElement.WATER, costQuote.beforeWater(), actualCost);

        // The power bonus is read after qi is deducted and drives the durations, powers and
        // knockback in executeActiveSpell.
        int powerPct = SpellScalingHelper.powerBonusPercent(player, spell);

        // Spells already resolved by their own handlers above skip the generic dispatcher.
        if (spell != Spell.GLACIAL_WALL
                && spell != Spell.MAGNETIC_REVERSAL
                && spell != Spell.SPELL_REFLECTION
                && spell != Spell.FLAME_DASH
                && spell != Spell.THUNDER_BLINK
                && spell != Spell.BLOOD_FLAME_RAIMENT
                && spell != Spell.BLOOD_SPIKE
                && spell != Spell.BLOOD_SHADOW_DASH
                && spell != Spell.BLOOD_DEMON_BLADE_ART
                && spell != Spell.MYRIAD_BLOOD_REVERSION
                && spell != Spell.SEA_OF_OVERWHELMING_BLOOD
                && spell != Spell.MIRROR_WATER_CLONE
                && spell != Spell.FROST_MIRROR_ARMOR
                && spell != Spell.SPIRIT_ALTAR
                && spell != Spell.PERMAFROST_DOMAIN
                && spell != Spell.NINE_HEAVENS_THUNDER_PRISON
                && spell != Spell.FIVE_PEAKS_SEAL
                && spell != Spell.KUNLUN_SACRED_TREE
                && spell != Spell.GLACIER_BURIAL
                && spell != Spell.TIDE_OF_RENEWAL
                && spell != Spell.RUNE_THUNDER_TRAP
                && spell != Spell.WOODEN_GUARDIAN) {
            executeActiveSpell(player, spell, powerPct);
        }
        // The physique and talisman hooks run for every successful cast that reaches this point,
        // whichever branch produced the effect.
        PhysiqueBonusHelper.onSpellCast(player, spell);
        TalismanTriggerEventRuntime.offerSpellcast(player);
        return true;
    }

    /**
     * Matches only on the selected spell id, without checking that the spell is learned, and
     * returns whatever the domain handler reports about ending an active reversion.
     */
    private static boolean tryDeactivateSelectedMyriad(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !Spell.MYRIAD_BLOOD_REVERSION.id().equals(
                data.getSelectedSpellId())) {
            return false;
        }
        return Blood03DomainHandler.deactivateMyriadPlayer(player);
    }

    /**
     * Only a selected and learned Dharma Body can be dismissed here. While the player's time is
     * stopped it returns false, so the request goes on to the normal checks, which include the
     * time-stasis rule.
     */
    private static boolean tryDismissSelectedDharma(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !Spell.DHARMA_BODY_MANIFESTATION.id().equals(
                data.getSelectedSpellId()) || !data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION)) {
            return false;
        }
        if (TimeStasisHandler.isEntityStopped(player)) return false;
        return DharmaBodyManifestationHandler.deactivate(player, true);
    }

    /**
     * Asks the Kunlun handler to dismiss an existing tree when that spell is selected; false lets
     * the request go on to an ordinary cast.
     */
    private static boolean tryDismissSelectedKunlun(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !Spell.KUNLUN_SACRED_TREE.id().equals(
                data.getSelectedSpellId())) return false;
        return KunlunSacredTreeHandler.tryDismiss(player);
    }

    /**
     * Both selection helpers require the spell to be selected and learned, and return false when
     * the player has no capability.
     */
    private static boolean hasSpiritUnlockSelected(ServerPlayer player) {
        return CultivationCapability.get(player).map(data ->
                Spell.SPIRIT_UNLOCK.id().equals(data.getSelectedSpellId())
                        && data.hasSpell(Spell.SPIRIT_UNLOCK)).orElse(false);
    }

    private static boolean hasDharmaBodySelected(ServerPlayer player) {
        return CultivationCapability.get(player).map(data ->
                Spell.DHARMA_BODY_MANIFESTATION.id().equals(data.getSelectedSpellId())
                        && data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION)).orElse(false);
    }

    /**
     * Generic dispatcher for active spells that have no dedicated handler path in
     * tryExecuteActiveSpell. Qi has already been paid when this runs. The look and eye vectors are
     * read once so every case works from the same aim.
     */
    private static void executeActiveSpell(ServerPlayer player, Spell sp, int powerPct) {
        net.minecraft.server.level.ServerLevel level = player.m_284548_();
        // Without a server level nothing is spawned, though the caller has already deducted qi.
        if (level == null) return;
        Vec3 look = player.m_20154_();
        Vec3 eye = player.m_146892_();

        switch (sp) {
            case FIREBALL -> {
                // Explosion power grows by one per full 30 points of bonus, held between 1 and 5
                // with integer division. Bonus 0 gives 1, 45 gives 2 and 150 gives 6, which is
                // held at 5.
                int explosionPower = Math.min(5, Math.max(1, 1 + powerPct / 30));
                // Scaled spell damage is stored on the fireball as extra damage on hit, on top of
                // its explosion.
                int extraOnHit = SpellScalingHelper.scaledDamage(player, sp);
                TeldavoFireballEntity ball = new TeldavoFireballEntity(level, player,
                        look.f_82479_, look.f_82480_, look.f_82481_, explosionPower);
                ball.setExtraDamage(extraOnHit);
                // The fireball starts one look vector ahead horizontally and half the vertical
                // look component above the m_20188_ height, so it clears the caster.
                ball.m_6034_(player.m_20185_() + look.f_82479_,
                        player.m_20188_() + look.f_82480_ * 0.5,
                        player.m_20189_() + look.f_82481_);
                level.m_7967_(ball);
            }

            case GREAT_FIREBALL -> {
                // Great Fireball receives the spell's base qi cost, not the quoted cost actually
                // paid, together with a separate damage multiplier.
                int basicQi = sp.qiCost();
                GreatFireballEntity ball = new GreatFireballEntity(level, player,
                        look.f_82479_, look.f_82480_, look.f_82481_, basicQi);
                ball.setDamageMultiplier(SpellScalingHelper.damageMultiplier(player, sp));
                ball.m_6034_(player.m_20185_() + look.f_82479_ * 1.5,
                        player.m_20188_() + look.f_82480_ * 0.5,
                        player.m_20189_() + look.f_82481_ * 1.5);
                level.m_7967_(ball);
            }

            case SKY_SPLITTING_SWORD_AURA -> {
                // The aura spawns 1.5 blocks ahead of the eye along the look vector and travels
                // along the normalised look direction.
                Vec3 spawnPos = player.m_146892_()
                        .m_82549_(player.m_20154_().m_82490_(1.5));
                SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(
                        level, player, spawnPos, player.m_20154_().m_82541_(), false);
                aura.setDamage(SpellScalingHelper.scaledDamageFloat(
                        player, sp, sp.damage()));
                level.m_7967_(aura);
                level.m_6263_(null,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12520_, SoundSource.PLAYERS, 1f, 1.3f);
            }

            case CLEAR_MIND -> {
                // Harmful effects are collected first and removed in a second loop, because
                // removing them while iterating the live effect collection would change that
                // collection during iteration.
                List<MobEffect> harmful = new ArrayList<>();
                for (var eff : player.m_21220_()) {
                    if (eff.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                        harmful.add(eff.m_19544_());
                    }
                }
                for (MobEffect e : harmful) {
                    player.m_21195_(e);
                }
                player.m_7311_(0);
            }

            // Time Stasis lets its handler decide whether this cast starts a single stasis or
            // releases one.
            case TIME_STASIS -> TimeStasisHandler.castSingleOrRelease(player);

            // Sword Flight normally starts in handleCastRequest, but this case covers callers that
            // reach the dispatcher directly, such as an escape technique.
            case SWORD_FLIGHT -> {
                SwordFlightHandler.start(player);
            }

            case CORE_SELF_DESTRUCT -> CoreSelfDestructHandler.cast(player);

            case NASCENT_SOUL_OUT_OF_BODY -> NascentSoulOutOfBodyHandler.toggle(player);

            case DHARMA_BODY_MANIFESTATION -> DharmaBodyManifestationHandler.toggle(player);

            case DIVINE_SENSE -> DivineSenseHandler.singleScan(player);

            case TAISHANG_LIFE_BALANCE -> LifeBalanceHandler.castTap(player);

            case REALM_PRESSURE -> RealmPressureHandler.castTap(player);

            // The level argument is accepted but castSoulHook only passes the player on.
            case SOUL_HOOK -> castSoulHook(player, level);

            case SPIRIT_LOCK -> SpiritLockHandler.castLock(player);

            case SPIRIT_UNLOCK -> SpiritLockHandler.castUnlock(player);

            case FLYING_SWORD -> {
                // Spawn a flying sword in the look direction
                Vec3 spawnPos = new Vec3(
                        player.m_20185_() + look.f_82479_ * 1.0,
                        player.m_20188_() - 0.1,
                        player.m_20189_() + look.f_82481_ * 1.0);
                Vec3 targetPos = eye.m_82549_(look.m_82490_(50.0));
                SwordProjectileEntity sword = new SwordProjectileEntity(
                        level, player, spawnPos, targetPos, false,
                        true);
                sword.setDirectHitDamage(SpellScalingHelper.scaledDamage(
                        player, sp));
                level.m_7967_(sword);
            }

            case STAR_FALL -> {
                // Raycast from the eye to find where the cast line meets
                // a block; if nothing is hit within reach, aim at the far
                // end of the ray instead.
                Vec3 eyePos = player.m_146892_();
                // The ray reaches 1000 blocks and stops at block collision shapes while ignoring
                // fluids, so water does not stop the aim point.
                Vec3 target = eyePos.m_82549_(player.m_20154_().m_82490_(1000.0));
                HitResult hr = level.m_45547_(new ClipContext(
                        eyePos, target,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        player));
                Vec3 actualTarget;
                if (hr.m_6662_() != HitResult.Type.MISS) {
                    actualTarget = hr.m_82450_();
                } else {
                    actualTarget = target;
                }
                // Spawn the meteor 60 blocks above the player's eye height.
                Vec3 spawnPos = new Vec3(player.m_20185_(),
                        player.m_20188_() + 60.0, player.m_20189_());
                // The meteor falls from its spawn point toward the aim point; the 0 and 2.0f
                // arguments are passed unchanged to MeteorEntity.
                MeteorEntity meteor = new MeteorEntity(level, player, spawnPos,
                        actualTarget, 0, 2.0f);
                meteor.setDamageMultiplier(SpellScalingHelper.damageMultiplier(
                        player, sp));
                level.m_7967_(meteor);
            }
            case ICE_LANCE -> {
                // The direction goes through the projectile's own safeDirection, and the same
                // direction is used both for the launch position and the launch, so the lance
                // starts on its flight line.
                Vec3 dir = IceSwordProjectileEntity.safeDirection(look);
                IceSwordProjectileEntity sword =
                        new IceSwordProjectileEntity(level, player);
                sword.setDamage(SpellScalingHelper
                        .scaledDamage(player, sp));
                Vec3 spawnPos = IceSwordProjectileEntity
                        .launchPosition(player, dir);
                sword.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_,
                        spawnPos.f_82481_);
                sword.launch(dir);
                level.m_7967_(sword);
                IceSwordProjectileEntity.playLaunchSound(
                        level, spawnPos, SoundSource.PLAYERS);
            }

            case SURGING_WAVE -> {
                // The wave is launched in a horizontal direction derived from the look vector
                // rather than the raw look.
                Vec3 dir = SurgingWaveProjectileEntity
                        .horizontalLaunchDirection(player, look);
                SurgingWaveProjectileEntity wave =
                        new SurgingWaveProjectileEntity(level, player);
                wave.setDamage(SpellScalingHelper
                        .scaledDamage(player, sp));
                Vec3 spawnPos = SurgingWaveProjectileEntity
                        .launchPosition(player, dir);
                wave.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_,
                        spawnPos.f_82481_);
                wave.launch(dir);
                level.m_7967_(wave);
                // The main-hand m_21011_ call is made with true before the visuals are sent.
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                // The wave's own visual seed is sent with its spawn position and direction, so the
                // client draws the effect matching this entity.
                SurgingWaveCastVisualPacket.send(
                        level, player, spawnPos, dir, wave.visualSeed());
                SurgingWaveProjectileEntity.playLaunchSound(
                        level, spawnPos, SoundSource.PLAYERS);
            }

            case LIGHTNING_ARC -> LightningArcHandler.cast(player);
            case VERDANT_BIND -> VerdantBindHandler.cast(player);
            case WATER_PRISON -> WaterPrisonHandler.cast(player);
            case LIGHTNING_BOLT -> {
                // Real lightning strike at crosshair
                BlockHitResult hit = raycastBlock(player, 30.0);
                Vec3 pos = hit.m_6662_() == HitResult.Type.MISS
                        ? eye.m_82549_(look.m_82490_(20.0)) : hit.m_82450_();
                SpellLightningHelper.strike(
                        level,
                        player,
                        pos,
                        SpellScalingHelper.scaledDamageFloat(player, sp, 8f)
                );
            }
            case PALM_THUNDER -> PalmThunderHandler.spawnProjectile(
                    player,
                    look,
                    SpellScalingHelper.scaledDamageFloat(player, sp, sp.damage())
            );

            case WIND_BLADE -> {
                // Knockback strength is 1.5 plus the bonus as a fraction of 100; a bonus of 50
                // gives 2.0.
                float attemptedDamage = SpellScalingHelper.scaledDamage(player, sp);
                resolveWindBlade(level, player, look, attemptedDamage, 1.5 + powerPct / 100.0);
            }

            case POISON_MIST -> {
                // Apply poison to nearby entities
                int duration = 100 + powerPct * 2;
                resolvePoisonMist(level, player, duration);
            }
            case WITHER_TOUCH -> WitherTouchHandler.cast(player);

            case ARROW_VOLLEY -> {
                // Spawn 3 arrows in a slight spread
                for (int i = -1; i <= 1; i++) {
                    Arrow arrow = new Arrow(level, player);
                    Vec3 spread = look.m_82520_(i * 0.05, 0, i * 0.05);
                    arrow.m_6686_(spread.f_82479_, spread.f_82480_, spread.f_82481_,
                            2.5f, 1.0f);
                    // Each arrow's value is scaled from the larger of 4.0 and the value the new
                    // arrow already has, so the scaling never starts below 4.
                    arrow.m_36781_(SpellScalingHelper.scaledDamageDouble(
                            player, sp, Math.max(4.0, arrow.m_36789_())));
                    level.m_7967_(arrow);
                }
            }

            case EARTH_SPIKE -> {
                // Earth Spike needs a block hit within 20 blocks; on a miss the case does nothing,
                // although qi was already spent.
                BlockHitResult hit = raycastBlock(player, 20.0);
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    Vec3 p = hit.m_82450_();
                    // Power is 2 plus one per full 50 bonus points, capped at 4: a bonus of 0
                    // gives 2, 60 gives 3 and 100 or more gives 4.
                    int power = Math.min(4, 2 + powerPct / 50);
                    // Personal barriers are settled before the explosion, using the explosion's
                    // radius and a conservative damage estimate for this power. The filter counts
                    // only targets outside the caster's own protection dome that ordinary effects
                    // may touch, that are not friendly summons and that sect combat rules allow.
                    Set<UUID> shieldResolvedOwners =
                            PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level, p,
                            SpellExplosionMarker.vanillaEntityEffectRadius(power), player,
                            SpellExplosionMarker.conservativeVanillaDamageEquivalent(power),
                            target -> !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target,
                                    player)
                                    && SoulStateHandler.canOrdinaryAffect(player, target)
                                    && !SummonOwnerRules.isFriendlyTo(player, target)
                                    && SectCombatHandler.canApplyOffensiveEffect(player,
                                            target));
                    // The owners whose barriers absorbed the hit are handed to the explosion
                    // scope, so the explosion can tell them apart. The try-with-resources closes
                    // the scope right after the explosion, even if it throws.
                    try (SpellExplosionMarker.Scope ignored =
                            SpellExplosionMarker.spellExplosion(shieldResolvedOwners)) {
                        // The explosion uses interaction NONE.
                        level.m_254849_(player, p.f_82479_, p.f_82480_, p.f_82481_, power,
                                Level.ExplosionInteraction.NONE);
                    }
                }
            }

            case STONE_BULLET -> {
                // Small stone projectile
                StoneBulletEntity bullet = new StoneBulletEntity(
                        level, player);
                bullet.setDamage(SpellScalingHelper.scaledDamage(player, sp));
                // The bullet starts 0.8 of the look vector ahead horizontally, and vertically 0.05
                // below the m_20188_ height plus 0.4 of the vertical look, then gets velocity 2.2
                // with spread 0.1.
                bullet.m_6034_(
                        player.m_20185_() + look.f_82479_ * 0.8,
                        player.m_20188_() - 0.05 + look.f_82480_ * 0.4,
                        player.m_20189_() + look.f_82481_ * 0.8);
                bullet.m_6686_(look.f_82479_, look.f_82480_,
                        look.f_82481_, 2.2f, 0.1f);
                level.m_7967_(bullet);
            }

            case HEAVEN_PIERCING_CONE -> {
                Vec3 dir = HeavenPiercingConeEntity.safeDirection(look);
                HeavenPiercingConeEntity cone =
                        new HeavenPiercingConeEntity(level, player);
                // The cone carries scaled damage, and the 3.4 given to configure matches the speed
                // its velocity is later scaled by.
                cone.configure(SpellScalingHelper.scaledDamage(
                                player, sp), 3.4, 1, 0, true);
                // The cone launches from beside the player, so its direction is recomputed from
                // that side position toward the crosshair point up to 1000 blocks away, with the
                // plain look direction as the fallback.
                Vec3 spawnPos =
                        HeavenPiercingConeEntity.safeSideLaunchPosition(level, player, dir);
                Vec3 targetPos = raycastCrosshairTarget(player, 1000.0);
                Vec3 launchDir = HeavenPiercingConeEntity.aimDirectionFromSide(
                        spawnPos, targetPos, dir);
                cone.m_6034_(spawnPos.f_82479_,
                        spawnPos.f_82480_, spawnPos.f_82481_);
                cone.m_20256_(launchDir.m_82490_(3.4));
                level.m_7967_(cone);
            }

            case SUN_FLARE -> {
                // Glow lasts 80 plus twice the bonus in ticks; a bonus of 10 gives 100 ticks.
                int glowDuration = 80 + powerPct * 2;
                SunFlareHandler.cast(player, glowDuration);
            }

            case SHADOW_STEP -> {
                // Teleport up to 30 blocks toward look direction
                BlockHitResult hit = raycastBlock(player, 30.0);
                Vec3 dest;
                // With no block within 30 blocks the destination is 30 blocks along the look ray.
                // On a hit, the destination is pulled back 0.6 along the look vector from the hit
                // point, so the player does not land inside the block that was hit.
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    dest = eye.m_82549_(look.m_82490_(30.0));
                } else {
                    Vec3 hitPos = hit.m_82450_();
                    dest = hitPos.m_82546_(look.m_82490_(0.6));
                }
                // The destination is then clamped by the shield handler's movement rule before
                // teleporting, so a barrier can shorten the step.
                dest = PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                        level, player, player.m_20182_(), dest);
                player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                // f_19789_ is set to zero right after the teleport.
                player.f_19789_ = 0f;
            }

            case SOARING -> {
                // The self-buff cases share one pattern: a vanilla effect whose duration in ticks
                // is a base plus a multiple of the bonus, with a fixed amplifier. With a bonus of
                // 50, Soaring lasts 200 ticks at amplifier 1 and Night Eye lasts 1800 ticks at
                // amplifier 0.
                int duration = 100 + powerPct * 2;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19620_, duration, 1));
            }

            case SPEED_BURST -> {
                int duration = 200 + powerPct * 2;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19596_, duration, 1));
            }

            case INVISIBILITY -> {
                int duration = 200 + powerPct * 4;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19609_, duration, 0));
            }

            case HEALING_TOUCH -> {
                // Heal a scaled base of 6 HP on self
                player.m_5634_(SpellScalingHelper.scaledDamageFloat(player, sp, 6f));
            }

            case IRON_BODY -> {
                int duration = 200 + powerPct * 2;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, duration, 1));
            }

            case WATER_AFFINITY -> {
                int duration = 600 + powerPct * 6;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19608_, duration, 0));
            }

            case NIGHT_EYE -> {
                int duration = 1200 + powerPct * 12;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19611_, duration, 0));
            }

            case FIRE_PROTECTION -> {
                int duration = 400 + powerPct * 4;
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19607_, duration, 0));
            }

            case TRUTH_SIGHT_EYE -> {
                // 200-block radius glow reveal for 1200 ticks, shown only
                // to the caster via ClientOnlyGlowPacket.
                int radius = 200;
                int localGlowDurationTicks = 1200;
                // The box reaches 200 blocks out from the player's position on each axis, so it is
                // a cube and not a sphere.
                net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                        player.m_20185_() - radius, player.m_20186_() - radius,
                        player.m_20189_() - radius,
                        player.m_20185_() + radius, player.m_20186_() + radius,
                        player.m_20189_() + radius);
                List<Integer> revealed = new ArrayList<>();
                for (net.minecraft.world.entity.LivingEntity t
                        : level.m_6443_(net.minecraft.world.entity.LivingEntity.class,
                        box, e -> e.m_6084_())) {
                    // The caster and any entity that ordinary effects may not touch under the
                    // soul-state rules are left out of the reveal.
                    if (t == player) continue;
                    if (!SoulStateHandler.canOrdinaryAffect(player, t)) continue;
                    revealed.add(t.m_19879_());
                }
                // Only integer entity ids are sent, and only to the caster, so the glow exists on
                // that client alone and changes no server state.
                com.teldavo.cultivation.network.ClientOnlyGlowPacket.send(
                        player, revealed, localGlowDurationTicks);
                // If the caster has the f_19610_ effect it is removed as part of this cast.
                if (player.m_21023_(MobEffects.f_19610_)) {
                    player.m_21195_(MobEffects.f_19610_);
                }
            }

            // Spells with no case here, including those handled before the dispatcher, do nothing
            // in this method.
            default -> {}
        }
    }

    /**
     * Hits living entities within 5 blocks that lie roughly in front of the caster. Personal
     * barriers are settled first, then each remaining target in the box takes direct spell damage
     * and, unless immune, knockback.
     */
    private static void resolveWindBlade(ServerLevel level, LivingEntity caster, Vec3 look,
                                         float attemptedDamage, double knockbackStrength) {
        // The barrier filter uses the same forward test as the hit loop: the normalised direction
        // to the owner dotted with the look vector must be at least 0.3, a cone of about 72.5
        // degrees either side of the look.
        var shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level,
                caster.m_20191_().m_82399_(), 5.0, caster, attemptedDamage,
                owner -> owner != caster && SoulStateHandler.canOrdinaryAffect(caster, owner)
                        && SectCombatHandler.canApplyOffensiveEffect(caster, owner)
                        && owner.m_20182_().m_82546_(caster.m_20182_()).m_82541_()
                        .m_82526_(look) >= 0.3);
        // The hit search inflates the caster's bounding box by 5 on every side, while the barrier
        // settlement uses a 5-block radius from the box centre, so the two areas are not the same
        // shape.
        AABB box = caster.m_20191_().m_82400_(5.0);
        for (var target : level.m_6443_(
                net.minecraft.world.entity.LivingEntity.class, box,
                e -> e != caster)) {
            if (!SoulStateHandler.canOrdinaryAffect(caster, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) continue;
            Vec3 dir = target.m_20182_().m_82546_(caster.m_20182_()).m_82541_();
            // Written as not-less-than 0.3 to match the barrier filter. A target is damaged only
            // when it is in front, its owner's barrier did not already settle the hit, and no
            // direct-hit interception stops it.
            if (!(dir.m_82526_(look) < 0.3)
                    && !shieldBlocked.contains(target.m_20148_())
                    && !PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, target.m_20191_().m_82399_(), attemptedDamage, caster)) {
                target.m_6469_(SpellDamageSourceHelper.directSpell(caster),
                        attemptedDamage);
                if (!DharmaBodyControlImmunityHandler.isImmune(target,
                        DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                    // Knockback uses the negated horizontal components of the direction toward the
                    // target, and is skipped for entities immune to forced movement.
                    target.m_147240_(knockbackStrength,
                            -dir.f_82479_, -dir.f_82481_);
                }
            }
        }
    }

    /**
     * Applies poison to living entities around the caster within a box inflated by 4, after
     * barrier settlement with a damage figure of 1.0. It then broadcasts the mist visual at the
     * caster's position whether or not anything was hit.
     */
    private static void resolvePoisonMist(ServerLevel level, LivingEntity caster, int duration) {
        var shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level,
                caster.m_20191_().m_82399_(), 4.0, caster, 1.0F,
                owner -> owner != caster && SoulStateHandler.canOrdinaryAffect(caster, owner)
                        && SectCombatHandler.canApplyOffensiveEffect(caster, owner));
        AABB box = caster.m_20191_().m_82400_(4.0);
        for (var target : level.m_6443_(
                net.minecraft.world.entity.LivingEntity.class, box,
                e -> e != caster)) {
            if (!SoulStateHandler.canOrdinaryAffect(caster, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) continue;
            // A target is skipped when its owner's barrier already settled the area hit or when a
            // direct-hit interception stops it; there is no facing test, unlike Wind Blade.
            if (shieldBlocked.contains(target.m_20148_())
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, target.m_20191_().m_82399_(), 1F, caster)) continue;
            // Poison is applied at amplifier 1 for the duration the caller computed.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19614_, duration, 1));
        }
        // The visual seed is the caster's UUID hash XORed with the duration, so one caster casting
        // with a different duration gets a different seed.
        PoisonMistVisualPacket.sendArea(level, caster.m_20182_(), 4F, 100,
                caster.m_20148_().hashCode() ^ duration);
    }

    /**
     * Lets game tests drive Wind Blade directly. The look vector is normalised here because the
     * dot-product facing test assumes unit length, and knockback is fixed at the base 1.5, the
     * value for a bonus of 0.
     */
    public static void resolveWindBladeForGameTest(ServerLevel level, LivingEntity caster, Vec3 look,
                                                   float attemptedDamage) {
        resolveWindBlade(level, caster, look.m_82541_(), attemptedDamage, 1.5);
    }

    /**
     * Lets game tests drive Poison Mist directly with a chosen duration.
     */
    public static void resolvePoisonMistForGameTest(ServerLevel level, LivingEntity caster,
                                                    int duration) {
        resolvePoisonMist(level, caster, duration);
    }

    /**
     * Returns the health a blood spell must stay above to be cast, taken from each spell's
     * handler. Every other spell gets 0, which the callers' greater-than-zero test treats as no
     * threshold.
     */
    private static float bloodHealthThreshold(Player player, Spell spell) {
        if (spell == Spell.BLOOD_SPIKE) return BloodSpikeHandler.minimumHealthExclusive(player);
        if (spell == Spell.BLOOD_SHADOW_DASH) {
            return BloodShadowDashHandler.minimumHealthExclusive(player);
        }
        if (spell == Spell.BLOOD_DEMON_BLADE_ART) {
            return BloodDemonBladeArtHandler.minimumHealthExclusive(player);
        }
        return 0f;
    }

    // ----------------------------------------------------------------
    // Raycast helpers
    // ----------------------------------------------------------------
    private static BlockHitResult raycastBlock(Player player, double maxDist) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // The ray runs from the eye for maxDist blocks along the look vector, stops at block
        // outline shapes and ignores fluids; this differs from Star Fall, which uses collider
        // shapes.
        Vec3 end = eye.m_82549_(look.m_82490_(maxDist));
        return player.m_9236_().m_45547_(
                new ClipContext(eye, end,
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
                        player));
    }

    /**
     * Returns the world-space point the player is aiming at — either the
     * block face they're looking at within {@code maxDist} blocks, or, if
     * no block is hit, the point at maxDist down the look ray.
     */
    private static Vec3 raycastCrosshairTarget(Player player, double maxDist) {
        BlockHitResult hit = raycastBlock(player, maxDist);
        // A hit returns the exact hit location; a miss returns the point maxDist along the look
        // ray, so callers always get a usable aim point.
        if (hit.m_6662_() != HitResult.Type.MISS) return hit.m_82450_();
        return player.m_146892_().m_82549_(player.m_20154_().m_82490_(maxDist));
    }
}
