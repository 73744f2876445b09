/*
 * Serves the client's cast request on the server: the packet carries no data, so the server reads
 * the selected spell from the player's cultivation capability. handleCastRequest walks an ordered
 * chain of dismiss toggles, restraint locks, prerequisites and per-spell preflights, and stops at
 * the first one that applies; otherwise it calls tryExecutePlayerActiveSpell. Escape techniques
 * enter through tryExecuteEscapeTechnique instead. Both reach executeActiveTransaction, which
 * quotes the qi cost and lets each matching spell handler start its effect. It deducts qi only
 * once all of them succeed, syncs the client and, outside an exclusion list, runs
 * executeActiveSpell, while helpers keep aim rays and teleports inside resident chunks.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.BaisheArts;
import com.teldavo.cultivation.cultivation.beast.JiangshiArts;
import com.teldavo.cultivation.cultivation.beast.MowuArts;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.world.PlayerChannelPressure;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.BaisheSpells;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.MaoyaoGhostfireEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.MossSeedEntangle;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;
import com.teldavo.cultivation.entity.SharedBeastCombat;
import com.teldavo.cultivation.entity.ShiyuanArts;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.XuanyuanDivineArts;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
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
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.FengRenShuHandler;
import com.teldavo.cultivation.event.FireLotusShieldHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MengPoPlayerSpellHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NetherRiftHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.ShiyuanBurrowHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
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
import com.teldavo.cultivation.event.YuJianJueHandler;
import com.teldavo.cultivation.event.ZhenYueJinZhangHandler;
import com.teldavo.cultivation.hantian.HantianCombat;
import com.teldavo.cultivation.hantian.HantianGrip;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.qinglong.QinglongSpells;
import com.teldavo.cultivation.qingyuan.QingyuanCombat;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.tianku.TiankuCombat;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.HarmfulEffectCleanser;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no state, so any two instances are interchangeable. All behaviour lives in static methods:
 * the network handler calls them, and so can other server code that wants to run an active spell.
 */
public class CastSpellPacket {

    /**
     * No-argument constructor used by decode; there are no fields to fill.
     */
    public CastSpellPacket() {}

    /**
     * Writes nothing, because the request only means "cast what is selected" and the selection is
     * read from the server-side capability. decode must therefore read nothing back.
     */
    public static void encode(CastSpellPacket msg, FriendlyByteBuf buf) {
    }

    /**
     * Mirrors the empty encode by consuming no bytes; reading anything here would misalign the
     * buffer against what encode wrote.
     */
    public static CastSpellPacket decode(FriendlyByteBuf buf) {
        return new CastSpellPacket();
    }

    /**
     * Runs on the network thread, so the real work is queued with enqueueWork and runs later on
     * the server's main thread, where player and world state are touched. The packet is marked
     * handled straight away, whatever the queued cast later does.
     */
    public static void handle(CastSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Only packets sent from a client to the server have a sender; without one there is no
            // caster, so the request is dropped.
            if (player == null) return;
            handleCastRequest(player);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Entry point for a plain cast press. The order is fixed: first toggles that stop or dismiss
     * something already running (burrow, ward, fire lotus, moyuan domain, dharma body, myriad
     * blood, kunlun tree), then whole-body restraints, then per-spell validation inside the
     * capability block. Because the dismissals come before the restraint checks, a restrained
     * player can still end those effects. Each failing step returns at once, usually after a
     * translated message.
     */
    public static void handleCastRequest(ServerPlayer player) {
        // While burrowing, the whole press is consumed: it ends the burrow only when the burrow
        // spell itself is selected, and with any other selection nothing is cast.
        if (ShiyuanBurrowHandler.active(player)) {
            if (CultivationCapability.get(player)
                    .map(d -> Spell.byId(d.getSelectedSpellId())
                            == Spell.SHIYUAN_BURROW)
                    .orElse(false)) {
                ShiyuanBurrowHandler.stop(player);
            }
            return;
        }
        // Custom-kind loadout slots are not cast by this method; the press returns here without
        // any message.
        if (CultivationCapability.get(player)
                .map(data -> UnifiedSpellLoadout.selected(data).kind()
                        == UnifiedSpellLoadout.Kind.CUSTOM)
                .orElse(false)) {
            return;
        }
        // An active void escape swallows the press silently, before the busy check below can show
        // its message.
        if (CultivationCapability.get(player)
                .map(CultivationData::isVoidEscapeActive).orElse(false)) return;
        // A charge in progress blocks a new cast; the busy message uses the same key as the
        // escape-technique path.
        if (CultivationCapability.get(player)
                .map(CultivationData::isCharging)
                .orElse(false)) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.escape_technique.busy"),
                    true);
            return;
        }
        // Recasting the ward domain or the fire lotus shield while it is up dismisses it. The
        // ternary lets WARD_DOMAIN call only its own dismiss, and FIRE_LOTUS_SHIELD reach its
        // dismiss only through the && short circuit. Any other selection yields false and falls
        // through.
        if (CultivationCapability.get(player).map(data -> {
            Spell selected = Spell.byId(data.getSelectedSpellId());
            return selected == Spell.WARD_DOMAIN
                    ? ZhenYueJinZhangHandler.dismiss(player)
                    : selected == Spell.FIRE_LOTUS_SHIELD
                            && FireLotusShieldHandler.dismiss(player);
        }).orElse(false)) return;
        // Same recast-to-dismiss rule for the moyuan domain; MoyuanCombat.dismiss runs only when
        // that spell is selected, because of the short circuit.
        if (CultivationCapability.get(player)
                .map(data -> Spell.byId(data.getSelectedSpellId())
                        == Spell.MOYUAN_DOMAIN
                        && MoyuanCombat.dismiss(player, Spell.MOYUAN_DOMAIN))
                .orElse(false)) return;
        // Each of these three helpers returns true only when its spell is selected and something
        // was actually dismissed or deactivated. Otherwise the press continues toward normal
        // casting of the same selection.
        if (tryDismissSelectedDharma(player)) return;
        if (tryDeactivateSelectedMyriad(player)) return;
        if (tryDismissSelectedKunlun(player)) return;
        // The hantian grip blocks casting without a message unless one of the three release spells
        // (spirit unlock, clear mind, dharma body) is both selected and learned. That still lets a
        // gripped player try to break free.
        if (HantianGrip.isRestrained(player)
                && !hasSpiritUnlockSelected(player)
                && !hasClearMindSelected(player)
                && !hasDharmaBodySelected(player)) {
            return;
        }
        // Ice shell restraint uses the same three exemptions as the grip but reports the lock to
        // the player.
        if (IceShellRestraintHandler.isRestrained(player)
                && !hasSpiritUnlockSelected(player)
                && !hasClearMindSelected(player)
                && !hasDharmaBodySelected(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.ice_shell.action_locked"), true);
            return;
        }
        // The soul hook lock exempts only spirit unlock and dharma body; clear mind does not get
        // past this lock.
        if (SoulHookHandler.isActionLocked(player)
                && !hasSpiritUnlockSelected(player)
                && !hasDharmaBodySelected(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.soul_hook_spell.action_locked"),
                    true);
            return;
        }
        // Everything below needs the capability; when it is absent the press does nothing.
        CultivationCapability.get(player).ifPresent(data -> {
            String sid = data.getSelectedSpellId();
            // An empty id means nothing is selected. The id is used directly, so this step expects
            // a non-null string from the capability.
            if (sid.isEmpty()) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cast.no_selection"), true);
                return;
            }
            Spell sp = Spell.byId(sid);
            // Unknown ids, escape techniques and spells the player has not learned all get the
            // same no-selection message. Escape techniques are cast only through
            // tryExecuteEscapeTechnique.
            if (sp == null || sp.isEscapeTechnique() || !data.hasSpell(sp)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.cast.no_selection"), true);
                return;
            }
            // Formation teleport stops here, with no message from this method, when
            // TransportRuntime reports that it cannot open.
            if (sp == Spell.FORMATION_TELEPORT
                    && !TransportRuntime.canOpen(player)) return;
            // A hantian qi seal blocks the spells it counts as paid, and the seal supplies its own
            // message.
            if (HantianTechnique.blocksPaidSpell(data, sp)) {
                player.m_5661_(HantianTechnique.qiSealMessage(), true);
                return;
            }
            // Realm or route gating: castLockedMessage builds the reason from the spell and the
            // player's current realm.
            if (!Spell.canCastFor(sp, data)) {
                player.m_5661_(Spell.castLockedMessage(sp, data.getRealm()), true);
                return;
            }
            // SpellPrerequisites hands back a ready-made message when something is missing; an
            // empty Optional means nothing blocks the cast.
            Optional<Component> prerequisite = SpellPrerequisites.castBlocker(data, sp);
            if (prerequisite.isPresent()) {
                player.m_5661_(prerequisite.get(), true);
                return;
            }
            // Natal sword arts must first be admitted by their handler; on rejection this method
            // returns without adding a message.
            if (sp.isNatalSwordArt()
                    && !NatalSwordArtHandler.admitPlayerCast(player, data, sp)) {
                return;
            }
            // Corpse channel spells cannot be cast by a plain press. The message shows the channel
            // length in seconds, as ticks divided by 20 with integer division, so 70 ticks shows
            // as 3.
            if (sp.isCorpseChannelSpell()) {
                player.m_5661_(Component.m_237110_(
                        "spell.teldavo_cultivation.cast.corpse_channel",
                        CorpseRerollRules.channelTicks(sp) / 20), true);
                return;
            }
            // A true result from the inner-world deployment rules ends the press here.
            if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, sp)) return;
            // A recast while the blood flame raiment is active goes straight to its handler. This
            // happens before the water prison and the other locks below are checked.
            if (sp == Spell.BLOOD_FLAME_RAIMENT
                    && BloodFlameRaimentHandler.isActive(player)) {
                BloodFlameRaimentHandler.castPlayer(player);
                return;
            }
            // Water prison allows only the three release spells. It is checked after the raiment
            // recast above, so that recast is not blocked by it.
            if (WaterPrisonHandler.isImprisoned(player)
                    && sp != Spell.CLEAR_MIND
                    && sp != Spell.SPIRIT_UNLOCK
                    && sp != Spell.DHARMA_BODY_MANIFESTATION) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.water_prison.caster_locked"), true);
                return;
            }
            // Inside stopped time, only actions that the stasis handler approves for this spell
            // may go ahead.
            if (!TimeStasisHandler.canPerformStoppedTimeAction(player, sp)) return;
            // Computed once because both the void escape check and the nascent soul check below
            // need it.
            boolean innerWorldTrial = InnerWorldTrialManager.isTrialSessionActive(player);
            // Void escape is barred during a tribulation or an inner-world trial session.
            if ((data.isInTribulation() || innerWorldTrial)
                    && sp == Spell.VOID_ESCAPE) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.void_escape.blocked_tribulation"),
                        true);
                return;
            }
            // During a tribulation or trial, selecting the nascent soul projection ends any
            // projection that is not a trial projection. It also resyncs the client so the stopped
            // state shows, and reports that projection is blocked.
            if ((data.isInTribulation() || innerWorldTrial)
                    && sp == Spell.NASCENT_SOUL_OUT_OF_BODY) {
                if (!NascentSoulOutOfBodyHandler.isTrialProjection(player)) {
                    NascentSoulOutOfBodyHandler.stopIfActive(player, false);
                }
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.nascent_soul_out_of_body.blocked"),
                        true);
                return;
            }
            // A new projection is refused while the core self-destruct afterglow lasts. An already
            // active projection is excluded from this check, so it can still be toggled off
            // further down.
            if (sp == Spell.NASCENT_SOUL_OUT_OF_BODY
                    && !NascentSoulOutOfBodyHandler.isActive(player)
                    && CoreSelfDestructHandler.isAfterglowActive(player)) {
                player.m_5661_(Component.m_237115_(
                                "message.teldavo_cultivation.core_self_destruct.projection_blocked"),
                        false);
                return;
            }
            // While projection blocks casting, only the projection spell itself may be cast, which
            // lets the player toggle it.
            if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                    && sp != Spell.NASCENT_SOUL_OUT_OF_BODY) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.nascent_soul_out_of_body.blocked"),
                        true);
                return;
            }
            // Meridian freeze allows the same three release spells as water prison.
            if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                    && sp != Spell.SPIRIT_UNLOCK
                    && sp != Spell.CLEAR_MIND
                    && sp != Spell.DHARMA_BODY_MANIFESTATION) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.meridian_frozen.caster_locked"),
                        true);
                return;
            }
            // A spirit-locked player casting spirit unlock first tries a self-unlock. Success ends
            // the press; on failure, spirit unlock is exempt from the next check and goes on to
            // normal casting.
            if (SpiritLockHandler.isEntityLocked(player)
                    && sp == Spell.SPIRIT_UNLOCK
                    && SpiritLockHandler.tryCastSelfUnlock(player, data)) {
                return;
            }
            // Spirit-locked players may cast only spirit unlock or dharma body; clear mind does
            // not get past this lock.
            if (SpiritLockHandler.isEntityLocked(player)
                    && sp != Spell.SPIRIT_UNLOCK
                    && sp != Spell.DHARMA_BODY_MANIFESTATION) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.spirit_lock.caster_locked"), true);
                return;
            }
            // Sword flight works as a toggle: pressing again while it is active stops it.
            if (sp == Spell.SWORD_FLIGHT && SwordFlightHandler.isActive(data)) {
                SwordFlightHandler.stop(player, data);
                return;
            }
            // An active projection is toggled directly, without going through the qi transaction.
            if (sp == Spell.NASCENT_SOUL_OUT_OF_BODY
                    && NascentSoulOutOfBodyHandler.isActive(player)) {
                NascentSoulOutOfBodyHandler.toggle(player);
                return;
            }
            // Every dharma body press that reaches this point is toggled here, so this path never
            // sends it to executeActiveTransaction.
            if (sp == Spell.DHARMA_BODY_MANIFESTATION) {
                DharmaBodyManifestationHandler.toggle(player);
                return;
            }
            // The 5.0 health limit matches the one that executeActiveTransaction applies to the
            // same spell.
            if (sp == Spell.BLOOD_FLAME_RAIMENT && player.m_21223_() < 5.0f) {
                // Too little health to activate; let the handler report it.
                BloodFlameRaimentHandler.castPlayer(player);
                return;
            }
            // Ward domain pays its qi here instead of in executeActiveTransaction. The quote
            // applies technique bonuses to the catalogue cost. Qi is taken only when the cast
            // succeeds, and then the spell is marked enabled and the client is synced. Example:
            // with 120 qi and a final cost of 100, the cast runs and 20 qi remain. With enough qi
            // but a failed cast, this method shows nothing.
            if (sp == Spell.WARD_DOMAIN) {
                if (ZhenYueJinZhangHandler.dismiss(player)) return;
                long cost = TechniqueBonusHelper.quoteSpellQiCost(
                                player, sp, catalogueQiCost(data, sp))
                        .finalCost();
                if (data.getCurrentQi() >= cost
                        && ZhenYueJinZhangHandler.cast(player, 0)) {
                    data.consumeQi(cost);
                    data.setSpellEnabled(sp, true);
                    CapabilityEvents.syncToClient(player);
                } else if (data.getCurrentQi() < cost) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                                    sp.displayNameForRealm(data.getRealm())),
                            true);
                }
                return;
            }
            // A recast dismisses an existing fire lotus shield; a fresh cast continues to the
            // active path.
            if (sp == Spell.FIRE_LOTUS_SHIELD
                    && FireLotusShieldHandler.dismiss(player)) {
                return;
            }
            // Sword ring accepts a sword in either hand. Sky splitting aura and flying sword,
            // further down, check only the main hand.
            if (sp == Spell.SWORD_RING
                    && !(player.m_21205_().m_41720_() instanceof SwordItem)
                    && !(player.m_21206_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sword_ring.no_sword"), true);
                return;
            }
            // Qingyuan arts and the tianku avatar are dismissed on recast if active; otherwise
            // they go on to be cast.
            if (sp.isQingyuanArt()
                    && QingyuanCombat.dismiss(player, sp)) return;
            if (sp == Spell.TIANKU_AVATAR
                    && TiankuCombat.dismiss(player)) return;
            // The moyuan dismiss call runs for every moyuan art, but only non-passive ones stop
            // here. A passive moyuan art is passed to dismiss and then still flips its enabled
            // flag in the block below.
            if (sp.isMoyuanArt()
                    && MoyuanCombat.dismiss(player, sp)
                    && sp.type() != SpellType.PASSIVE) return;
            // Passive spells spend no qi on this path; a press flips their enabled flag.
            if (sp.type() == SpellType.PASSIVE) {
                boolean newEnabled = !data.isSpellEnabled(sp);
                data.setSpellEnabled(sp, newEnabled);
                // The flag is read back instead of trusting newEnabled, so the message reports
                // what the capability actually stored.
                boolean actualEnabled = data.isSpellEnabled(sp);
                CapabilityEvents.syncToClient(player);
                // The personal spirit shield handler is notified through its dharma-body state
                // hook whenever this passive is toggled.
                if (sp == Spell.PERSONAL_SPIRIT_SHIELD) {
                    PersonalSpiritShieldHandler
                            .onDharmaBodyStateChanged(player);
                }
                player.m_5661_(Component.m_237110_(actualEnabled
                                ? "message.teldavo_cultivation.cast.passive_on"
                                : "message.teldavo_cultivation.cast.passive_off",
                                sp.displayNameForRealm(data.getRealm())),
                        true);
                return;
            }
            if (sp == Spell.GLACIER_BURIAL) {
                // Never cast through a plain cast request.
                return;
            }
            // A recast while spell reflection is in effect may be absorbed by its handler;
            // otherwise the preflight further down decides.
            if (sp == Spell.SPELL_REFLECTION
                    && SpellReflectionHandler.tryHandlePlayerRecast(player)) return;
            if (sp == Spell.SKY_SPLITTING_SWORD_AURA
                    && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"),
                        true);
                return;
            }
            if (sp == Spell.FLYING_SWORD
                    && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.flying_sword.no_sword"), true);
                return;
            }
            if (sp == Spell.SWORD_FLIGHT
                    && !SwordFlightHandler.hasFlightSword(player, data)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sword_flight.no_sword"), true);
                return;
            }
            // Soul hook needs a ghost-type caster (ghost cultivator, soul state or the soul dark
            // dao route) holding a soul hook item in the main hand. It also needs a current target
            // found by the handler.
            if (sp == Spell.SOUL_HOOK) {
                boolean ghost = data.isGhostCultivator()
                        || data.isSoulState()
                        || DarkDaoRoutes.soul(data);
                boolean holdingHook =
                        player.m_21205_().m_41720_() instanceof SoulHookItem;
                if (!ghost || !holdingHook) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.soul_hook_spell.requirement"),
                            true);
                    return;
                }
                if (!SoulHookHandler.hasTarget(player)) {
                    player.m_5661_(Component.m_237115_(
                                    "message.teldavo_cultivation.soul_hook_spell.no_target"),
                            true);
                    return;
                }
            }
            // Once a flight sword exists, sword flight starts here directly, so this press never
            // sends it to the qi transaction.
            if (sp == Spell.SWORD_FLIGHT) {
                SwordFlightHandler.start(player);
                return;
            }
            // Targeted spells need their handler to find a target before anything is paid; each
            // failure shows its own no_target message.
            if (sp == Spell.SPIRIT_LOCK
                    && !SpiritLockHandler.hasLockTarget(player)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.spirit_lock.no_target"), true);
                return;
            }
            if (sp == Spell.TAISHANG_LIFE_BALANCE
                    && !LifeBalanceHandler.hasTapTarget(player)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.taishang_life_balance.no_target"),
                        true);
                return;
            }
            if (sp == Spell.WITHER_TOUCH
                    && !WitherTouchHandler.hasTarget(player)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.wither_touch.no_target"), true);
                return;
            }
            if (sp == Spell.REALM_PRESSURE
                    && !RealmPressureHandler.hasTapTarget(player)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.realm_pressure.no_target"), true);
                return;
            }
            // Charge-only spells cannot be cast with a plain cast request.
            if (sp == Spell.BUDDHA_FIRE_LOTUS) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.buddha_fire_lotus.must_charge"),
                        true);
                return;
            }
            if (sp == Spell.CORE_SELF_DESTRUCT) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.core_self_destruct.must_charge",
                        sp.displayNameForRealm(data.getRealm())),
                        true);
                return;
            }
            // Recasting while palm thunder is armed dismisses it.
            if (sp == Spell.PALM_THUNDER
                    && PalmThunderHandler.dismissIfArmed(player)) return;
            if (sp == Spell.GLACIAL_WALL
                    && !GlacialWallHandler.findPlayerPlacement(player).success()) {
                // Let the handler report the placement failure.
                GlacialWallHandler.castPlayer(player);
                return;
            }
            // With magnetic reversal already active, the press goes to the handler instead of
            // starting a new paid cast.
            if (sp == Spell.MAGNETIC_REVERSAL
                    && MagneticReversalHandler.isActive(player)) {
                MagneticReversalHandler.castPlayer(player);
                return;
            }
            // Spells with a preflight share one pattern. When the preflight reports anything other
            // than SUCCESS, castPlayer is still called and the press ends, leaving the failure to
            // the handler, as the glacial wall branch above does. The pattern repeats for each
            // preflight spell down to the wooden guardian.
            if (sp == Spell.SPELL_REFLECTION
                    && SpellReflectionHandler.preflightPlayer(player)
                            != SpellReflectionHandler.FailureReason.SUCCESS) {
                SpellReflectionHandler.castPlayer(player);
                return;
            }
            if (sp == Spell.THUNDER_BLINK
                    && ThunderBlinkHandler.activeEffect(player) != null) {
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
            // Kunlun is the one preflight spell whose failure is reported by
            // notifyKunlunCastFailure in this class instead of through its castPlayer.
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
            // Blood arts refuse to cast at or below their health floor. For a floor of 6.0, health
            // 6.0 is refused and 6.5 is allowed, and the message shows the floor cut to an int.
            // Spells without a floor get 0, which skips the check.
            float bloodHealthThreshold = bloodHealthThreshold(player, sp);
            if (bloodHealthThreshold > 0.0f
                    && player.m_21223_() <= bloodHealthThreshold) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.blood_spell.low_health",
                                sp.displayNameForRealm(data.getRealm()),
                                (int) bloodHealthThreshold),
                        true);
                return;
            }
            // A false result may mean missing qi or a refusal by any handler, but only the qi case
            // gets a message here. The required amount applies applySpellQiCostMultiplier to the
            // catalogue cost, rather than the full quote used inside the transaction.
            if (!tryExecutePlayerActiveSpell(player, sp, null)) {
                long required = TechniqueBonusHelper.applySpellQiCostMultiplier(
                        player, sp, catalogueQiCost(
                                CultivationCapability.get(player).orElse(null), sp));
                if (data.getCurrentQi() < required) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                                    sp.displayNameForRealm(data.getRealm())),
                            true);
                }
                return;
            }
            // No generic cast confirmation for these spells.
            if (sp == Spell.NETHER_RIFT
                    || sp == Spell.DIVINE_SENSE
                    || sp == Spell.VOID_ESCAPE
                    || sp == Spell.SOUL_HOOK
                    || sp == Spell.REALM_PRESSURE
                    || sp == Spell.MAGNETIC_REVERSAL
                    || sp == Spell.SPELL_REFLECTION
                    || sp == Spell.THUNDER_BLINK
                    || sp == Spell.BLOOD_FLAME_RAIMENT
                    || sp == Spell.BLOOD_SPIKE
                    || sp == Spell.BLOOD_SHADOW_DASH
                    || sp == Spell.BLOOD_DEMON_BLADE_ART
                    || sp == Spell.MYRIAD_BLOOD_REVERSION
                    || sp == Spell.SEA_OF_OVERWHELMING_BLOOD
                    || sp == Spell.MIRROR_WATER_CLONE
                    || sp == Spell.FROST_MIRROR_ARMOR
                    || sp == Spell.SPIRIT_ALTAR
                    || sp == Spell.PERMAFROST_DOMAIN
                    || sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                    || sp == Spell.FIVE_PEAKS_SEAL
                    || sp == Spell.KUNLUN_SACRED_TREE
                    || sp == Spell.GLACIER_BURIAL
                    || sp == Spell.TIDE_OF_RENEWAL
                    || sp == Spell.RUNE_THUNDER_TRAP
                    || sp == Spell.WOODEN_GUARDIAN) return;
            // No generic cast sound for these spells.
            if (!(sp == Spell.ICE_LANCE
                    || sp == Spell.SURGING_WAVE
                    || sp == Spell.LIGHTNING_ARC
                    || sp == Spell.FLAME_DASH
                    || sp == Spell.THUNDER_BLINK
                    || sp == Spell.BLOOD_FLAME_RAIMENT
                    || sp == Spell.BLOOD_SPIKE
                    || sp == Spell.BLOOD_SHADOW_DASH
                    || sp == Spell.BLOOD_DEMON_BLADE_ART
                    || sp == Spell.MYRIAD_BLOOD_REVERSION
                    || sp == Spell.SEA_OF_OVERWHELMING_BLOOD
                    || sp == Spell.MIRROR_WATER_CLONE
                    || sp == Spell.FROST_MIRROR_ARMOR
                    || sp == Spell.SPIRIT_ALTAR
                    || sp == Spell.PERMAFROST_DOMAIN
                    || sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                    || sp == Spell.FIVE_PEAKS_SEAL
                    || sp == Spell.KUNLUN_SACRED_TREE
                    || sp == Spell.GLACIER_BURIAL
                    || sp == Spell.TIDE_OF_RENEWAL
                    || sp == Spell.RUNE_THUNDER_TRAP
                    || sp == Spell.WOODEN_GUARDIAN
                    || sp == Spell.VERDANT_BIND
                    || sp == Spell.WATER_PRISON
                    || sp == Spell.GLACIAL_WALL
                    || sp == Spell.MAGNETIC_REVERSAL
                    || sp == Spell.SPELL_REFLECTION
                    || TaotieArts.usesEatingSoundOnly(player, sp)
                    || sp == Spell.QINGLONG_WATER_BREATH
                    || sp == Spell.WITHER_TOUCH)) {
                // Played only when the spell is absent from that list. Volume 0.4 and pitch 1.6,
                // at the caster's position.
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11705_, SoundSource.PLAYERS, 0.4f, 1.6f);
            }
            // Final confirmation using the spell's realm-specific display name. It is reached only
            // after a successful transaction, and only for spells outside the no-confirmation
            // list.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cast.active_done",
                            sp.displayNameForRealm(data.getRealm())), true);
        });
    }

    /**
     * Forwards to SoulHookHandler.cast. When the cast comes from a press, handleCastRequest has
     * already checked the requirement and the target.
     */
    private static void castSoulHook(ServerPlayer player, ServerLevel level) {
        SoulHookHandler.cast(player);
    }

    /**
     * Maps a kunlun failure reason to a message key. As a switch expression without a default, it
     * stops compiling if a new enum constant is added without a mapping. SUCCESS shares the
     * unavailable key because the cast path calls this when castPlayer reports success but returns
     * no seed.
     */
    private static void notifyKunlunCastFailure(
            ServerPlayer player, KunlunSacredTreeHandler.FailureReason reason) {
        if (player == null) return;
        String key = switch (reason) {
            case ENEMY_DOME ->
                    "message.teldavo_cultivation.kunlun_sacred_tree.enemy_dome";
            case CASTER_LOCKED ->
                    "message.teldavo_cultivation.kunlun_sacred_tree.locked";
            case SPAWN_REJECTED, SUCCESS ->
                    "message.teldavo_cultivation.kunlun_sacred_tree.unavailable";
        };
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Convenience overload for casts not started by the player: no requested direction, so
     * directional spells fall back to the look vector.
     */
    public static boolean tryExecuteActiveSpell(ServerPlayer player, Spell spell) {
        return tryExecuteActiveSpell(player, spell, null);
    }

    /**
     * Entry point for escape techniques, which handleCastRequest refuses. Only active,
     * non-chargeable escape techniques that the player has learned and equipped in the escape slot
     * qualify. True means the input was consumed by an exit, a stop or a successful cast; false
     * means nothing happened, often with a message.
     */
    public static boolean tryExecuteEscapeTechnique(ServerPlayer player, Spell spell,
            Vec3 requestedDirection) {
        if (player == null || spell == null
                || !spell.isEscapeTechnique()
                || spell.chargeable()
                || spell.type() != SpellType.ACTIVE) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.hasSpell(spell)
                || !spell.id().equals(data.getEquippedEscapeTechniqueId())) return false;
        // A second press during void escape exits it instead of casting again.
        if (data.isVoidEscapeActive()) {
            VoidEscapeHandler.tryManualExitIfActive(player);
            return true;
        }
        // A running dun guang is stopped by the same press; when none is running, tryManualStop
        // returns false and checks continue.
        if (DunGuangHandler.tryManualStop(player)) return true;
        if (data.isCharging()) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.escape_technique.busy"), true);
            return false;
        }
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, spell)) return false;
        // Unlike the spell-slot path, these locks exempt no release spells, since only escape
        // techniques arrive here.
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
        // A spirit-locked player first tries to break free, and success counts as a consumed
        // input.
        if (SpiritLockHandler.isEntityLocked(player)
                && SpiritLockHandler.tryCastSelfUnlock(player, data)) return true;
        if (SpiritLockHandler.isEntityLocked(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_lock.caster_locked"), true);
            return false;
        }
        float bloodHealthThreshold = bloodHealthThreshold(player, spell);
        if (bloodHealthThreshold > 0.0f
                && player.m_21223_() <= bloodHealthThreshold) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.blood_spell.low_health",
                            spell.displayNameForRealm(data.getRealm()),
                            (int) bloodHealthThreshold), true);
            return false;
        }
        // requestedDirection lets the client aim the technique; null falls back to the look vector
        // for the directional spells that read it.
        if (tryExecutePlayerActiveSpell(player, spell, requestedDirection)) return true;
        // The shortfall check mirrors handleCastRequest: only missing qi is reported, and other
        // refusals stay silent here.
        long required = TechniqueBonusHelper.applySpellQiCostMultiplier(
                player, spell, catalogueQiCost(data, spell));
        if (data.getCurrentQi() < required) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cast.no_qi",
                            spell.displayNameForRealm(data.getRealm())), true);
        }
        return false;
    }

    /**
     * Runs a cast not started by the player. It skips player channel pressure and world realm
     * pressure, and passes false to meng po arts.
     */
    public static boolean tryExecuteActiveSpell(ServerPlayer player, Spell spell,
            Vec3 requestedDirection) {
        return executeActiveTransaction(player, spell, requestedDirection, false);
    }

    /**
     * Player-initiated execution, used by both press entry points above.
     */
    public static boolean tryExecutePlayerActiveSpell(ServerPlayer player, Spell spell,
            Vec3 requestedDirection) {
        return executeActiveTransaction(player, spell, requestedDirection, true);
    }

    /**
     * Runs the whole paid cast for one active spell. First it rejects on state: burrow, cooldown,
     * busy beast arts, prerequisites, locks and per-spell preflights, with nothing paid. Then it
     * quotes the cost and stops if qi is short. Next it calls each handler that matches the spell,
     * and any failure returns false before qi is touched. Only then is qi deducted. Weasel
     * petition, sea of overwhelming blood, an active projection and myriad deactivation return
     * earlier without paying.
     */
    private static boolean executeActiveTransaction(ServerPlayer player, Spell spell,
            Vec3 requestedDirection, boolean playerInitiated) {
        if (player == null || spell == null || spell.type() != SpellType.ACTIVE) return false;
        // A burrowing player can only end the burrow; any other spell fails.
        if (ShiyuanBurrowHandler.active(player)) {
            return spell == Spell.SHIYUAN_BURROW
                    && ShiyuanBurrowHandler.stop(player);
        }
        // The time stasis cooldown is checked first, so a spell still on cooldown reaches no other
        // handler.
        if (spell == Spell.TIME_STASIS
                && !TimeStasisHandler.checkCooldown(player)) return false;
        // No new cast while a beast art is still in progress.
        if (QinglongSpells.busy(player)
                || SharedBeastCombat.busy(player)
                || QingqiuDivineArts.busy(player)
                || BaisheSpells.busy(player)) return false;
        // The prerequisite check runs again because this method is also reachable through
        // tryExecuteActiveSpell without handleCastRequest. An absent capability reaches canCast as
        // null.
        if (!SpellPrerequisites.canCast(
                CultivationCapability.get(player).orElse(null), spell)) return false;
        if (NascentSoulOutOfBodyHandler.blocksCombat(player)
                && spell != Spell.NASCENT_SOUL_OUT_OF_BODY) return false;
        // Myriad blood reversion toggles: when a domain is deactivated, the call counts as success
        // and pays nothing.
        if (spell == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.deactivateMyriadPlayer(player)) return true;
        // This transaction refuses glacier burial outright.
        if (spell == Spell.GLACIER_BURIAL) {
            return false;
        }
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, spell)) return false;
        // Here the restraint locks exempt clear mind and spirit unlock but not dharma body, unlike
        // handleCastRequest. Callers that skip the press path still face them.
        if (IceShellRestraintHandler.isRestrained(player)
                && spell != Spell.SPIRIT_UNLOCK
                && spell != Spell.CLEAR_MIND) return false;
        if (WaterPrisonHandler.isImprisoned(player)
                && spell != Spell.CLEAR_MIND
                && spell != Spell.SPIRIT_UNLOCK) return false;
        if (SoulHookHandler.isActionLocked(player)
                && spell != Spell.SPIRIT_UNLOCK) return false;
        if (!TimeStasisHandler.canPerformStoppedTimeAction(player, spell)) return false;
        // Glacial wall cannot start under a spirit lock or while stopped in time; it fails without
        // a message from here.
        if (spell == Spell.GLACIAL_WALL
                && (SpiritLockHandler.isEntityLocked(player)
                        || TimeStasisHandler.isEntityStopped(player))) return false;
        // For magnetic reversal and thunder blink, a locked, stopped or already active state is
        // handed to the handler's castPlayer. The transaction then reports failure, so no qi is
        // paid.
        if (spell == Spell.MAGNETIC_REVERSAL) {
            if (SpiritLockHandler.isEntityLocked(player)
                    || TimeStasisHandler.isEntityStopped(player)
                    || MagneticReversalHandler.isActive(player)) {
                MagneticReversalHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.SPELL_REFLECTION) {
            if (SpellReflectionHandler.preflightPlayer(player)
                    != SpellReflectionHandler.FailureReason.SUCCESS) {
                SpellReflectionHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.THUNDER_BLINK) {
            if (SpiritLockHandler.isEntityLocked(player)
                    || TimeStasisHandler.isEntityStopped(player)
                    || ThunderBlinkHandler.activeEffect(player) != null) {
                ThunderBlinkHandler.castPlayer(player);
                return false;
            }
        }
        // Blood flame raiment fails without a message under a lock, in stopped time, while already
        // active, or below 5.0 health. The press path routes the active and low-health cases
        // earlier.
        if (spell == Spell.BLOOD_FLAME_RAIMENT) {
            if (SpiritLockHandler.isEntityLocked(player)
                    || TimeStasisHandler.isEntityStopped(player)
                    || BloodFlameRaimentHandler.isActive(player)
                    || player.m_21223_() < 5.0f) return false;
        }
        if (spell == Spell.BLOOD_SPIKE && !BloodSpikeHandler.canCast(player)) return false;
        if (spell == Spell.BLOOD_SHADOW_DASH
                && !BloodShadowDashHandler.canCast(player)) return false;
        if (spell == Spell.BLOOD_DEMON_BLADE_ART
                && !BloodDemonBladeArtHandler.canCast(player)) return false;
        // Same preflight pattern as in handleCastRequest, repeated here for callers that reach
        // this method directly.
        if (spell == Spell.MIRROR_WATER_CLONE) {
            if (MirrorWaterCloneHandler.preflight(player)
                    != MirrorWaterCloneHandler.FailureReason.SUCCESS) {
                MirrorWaterCloneHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.FROST_MIRROR_ARMOR) {
            if (FrostMirrorArmorHandler.preflight(player)
                    != FrostMirrorArmorHandler.FailureReason.SUCCESS) {
                FrostMirrorArmorHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.SPIRIT_ALTAR) {
            if (SpiritAltarHandler.preflightPlayer(player)
                    != SpiritAltarHandler.FailureReason.SUCCESS) {
                SpiritAltarHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.PERMAFROST_DOMAIN) {
            if (PermafrostDomainHandler.preflightPlayer(player)
                    != PermafrostDomainHandler.FailureReason.SUCCESS) {
                PermafrostDomainHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.MYRIAD_BLOOD_REVERSION) {
            if (Blood03DomainHandler.preflightMyriadPlayer(player)
                    != Blood03DomainHandler.FailureReason.SUCCESS) {
                Blood03DomainHandler.castMyriadPlayer(player);
                return false;
            }
        }
        if (spell == Spell.NINE_HEAVENS_THUNDER_PRISON) {
            if (NineHeavensThunderPrisonHandler.preflightPlayer(player)
                    != NineHeavensThunderPrisonHandler.FailureReason.SUCCESS) {
                NineHeavensThunderPrisonHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.FIVE_PEAKS_SEAL) {
            if (FivePeaksSealHandler.preflightPlayer(player)
                    != FivePeaksSealHandler.FailureReason.SUCCESS) {
                FivePeaksSealHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.KUNLUN_SACRED_TREE) {
            KunlunSacredTreeHandler.FailureReason failure =
                    KunlunSacredTreeHandler.preflightPlayer(player);
            if (failure != KunlunSacredTreeHandler.FailureReason.SUCCESS) {
                notifyKunlunCastFailure(player, failure);
                return false;
            }
        }
        if (spell == Spell.TIDE_OF_RENEWAL) {
            if (TideOfRenewalHandler.preflightPlayer(player)
                    != TideOfRenewalHandler.FailureReason.SUCCESS) {
                TideOfRenewalHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.RUNE_THUNDER_TRAP) {
            if (RuneThunderTrapHandler.preflightPlayer(player)
                    != RuneThunderTrapHandler.FailureReason.SUCCESS) {
                RuneThunderTrapHandler.castPlayer(player);
                return false;
            }
        }
        if (spell == Spell.WOODEN_GUARDIAN) {
            if (WoodenGuardianHandler.preflightPlayer(player)
                    != WoodenGuardianHandler.FailureReason.SUCCESS) {
                WoodenGuardianHandler.castPlayer(player);
                return false;
            }
        }
        // A spirit lock aimed at a warded crosshair target is refused by the handler before any
        // cost is quoted.
        if (spell == Spell.SPIRIT_LOCK) {
            if (SpiritLockHandler.rejectPlayerIfCrosshairTargetWarded(player)) {
                return false;
            }
        }
        if (spell == Spell.FORMATION_TELEPORT
                && !TransportRuntime.canOpen(player)) return false;
        // Weasel petition returns its own result here, before the capability is read, so this
        // transaction deducts no qi for it.
        if (spell == Spell.WEASEL_PETITION) {
            return WeaselPetition.castAtLook(player);
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // Sea of overwhelming blood starts a channel instead of an instant effect. If a channel is
        // running afterwards, player casts start channel pressure with 0 and talisman triggers
        // receive a spellcast. It returns true even when no channel started, and pays no qi in
        // this method.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            if (!data.isCharging()) {
                Blood07FormationHandler.beginChannel(player, data);
            }
            if (data.isCharging()) {
                if (playerInitiated) PlayerChannelPressure.started(player, 0L);
                TalismanTriggerEventRuntime.offerSpellcast(player);
            }
            return true;
        }
        // Toggling an active projection skips the cost entirely.
        if (spell == Spell.NASCENT_SOUL_OUT_OF_BODY
                && NascentSoulOutOfBodyHandler.isActive(player)) {
            return NascentSoulOutOfBodyHandler.toggle(player);
        }
        // A failed glacial wall placement is handed to castPlayer and nothing is paid.
        if (spell == Spell.GLACIAL_WALL
                && !GlacialWallHandler.findPlayerPlacement(player).success()) {
            GlacialWallHandler.castPlayer(player);
            return false;
        }
        // The quote carries both the final cost and the cost before the water adjustment; the
        // latter goes to the equipment resonance hook after payment.
        TechniqueBonusHelper.SpellQiCostQuote costQuote =
                TechniqueBonusHelper.quoteSpellQiCost(
                        player, spell, catalogueQiCost(data, spell));
        long actualCost = costQuote.finalCost();
        // Qi must cover the final cost before any handler may start an effect. Example: 80 qi
        // against a quoted 100 returns false here, and handleCastRequest then shows no_qi.
        if (data.getCurrentQi() < actualCost) return false;
        // From here on each handler call performs its spell. A failure returns false before the
        // deduction, so a refused handler costs nothing.
        if (spell == Spell.GLACIAL_WALL
                && !GlacialWallHandler.castPlayer(player).success()) return false;
        if (spell == Spell.MAGNETIC_REVERSAL
                && !MagneticReversalHandler.castPlayer(player).success()) return false;
        if (spell == Spell.SPELL_REFLECTION
                && !SpellReflectionHandler.castPlayer(player).success()) return false;
        // Dash-style spells use the client's requested direction when one is given, and otherwise
        // the current look.
        if (spell == Spell.FLAME_DASH) {
            Vec3 direction = requestedDirection == null
                    ? player.m_20154_() : requestedDirection;
            if (!FlameDashHandler.cast(player, direction).success()) return false;
        }
        // Blood spike fires along the look vector, with core damage scaled from the spell's base
        // damage.
        if (spell == Spell.BLOOD_SPIKE) {
            float coreDamage = SpellScalingHelper.scaledDamageFloat(
                    player, spell, spell.damage());
            if (!BloodSpikeHandler.cast(
                    player, player.m_20154_(), coreDamage).success()) return false;
        }
        if (spell == Spell.BLOOD_SHADOW_DASH) {
            Vec3 direction = requestedDirection == null
                    ? player.m_20154_() : requestedDirection;
            if (!BloodShadowDashHandler.cast(player, direction).success()) return false;
        }
        if (spell == Spell.BLOOD_DEMON_BLADE_ART
                && !BloodDemonBladeArtHandler.castPlayer(player).success()) return false;
        // Several handlers signal failure with a null result object (domain, effect, altar, seal,
        // tide, trap, guardian) instead of a success flag.
        if (spell == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.castMyriadPlayer(player).domain() == null) return false;
        if (spell == Spell.THUNDER_BLINK) {
            Vec3 direction = requestedDirection == null
                    ? player.m_20154_() : requestedDirection;
            if (!ThunderBlinkHandler.castPlayer(player, direction).success()) return false;
        }
        if (spell == Spell.DUN_GUANG
                && !DunGuangHandler.castPlayer(player)) return false;
        if (spell == Spell.BLOOD_FLAME_RAIMENT
                && !BloodFlameRaimentHandler.castPlayer(player).success()) return false;
        if (spell == Spell.MIRROR_WATER_CLONE
                && !MirrorWaterCloneHandler.castPlayer(player).success()) return false;
        if (spell == Spell.FROST_MIRROR_ARMOR
                && FrostMirrorArmorHandler.castPlayer(player).effect() == null) return false;
        if (spell == Spell.SPIRIT_ALTAR
                && SpiritAltarHandler.castPlayer(player).altar() == null) return false;
        if (spell == Spell.PERMAFROST_DOMAIN
                && PermafrostDomainHandler.castPlayer(player).domain() == null) return false;
        if (spell == Spell.NINE_HEAVENS_THUNDER_PRISON
                && NineHeavensThunderPrisonHandler.castPlayer(player).domain() == null) return false;
        if (spell == Spell.FIVE_PEAKS_SEAL
                && FivePeaksSealHandler.castPlayer(player).seal() == null) return false;
        // Kunlun confirms its own activation, which is why it sits on the no-confirmation list in
        // handleCastRequest.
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
        // Nether rift receives the quoted final cost as an argument.
        if (spell == Spell.NETHER_RIFT
                && !NetherRiftHandler.cast(player, actualCost)) return false;
        // Meng po arts receive playerInitiated and can refuse the cast before qi is taken.
        if (spell.isMengPoArt()) {
            if (!MengPoPlayerSpellHandler.castPrepaid(player, spell, playerInitiated)) return false;
        }
        if (spell == Spell.FROST_HOWL
                && !FrostHowlHandler.startPlayer(player)) return false;
        // Each beast-art family starts only for its own spells, and a refused begin aborts the
        // whole cast unpaid.
        if (QinglongSpells.isArt(spell)
                && !QinglongSpells.begin(player, spell)) return false;
        if (BaisheArts.of(spell) != null
                && !BaisheSpells.begin(player, spell)) return false;
        if (QingqiuDivineArts.isArt(spell)
                && !QingqiuDivineArts.begin(player, spell)) return false;
        if (spell == Spell.MOSS_SEED_ENTANGLE
                && !MossSeedEntangle.castPlayer(player)) return false;
        if (spell == Spell.EMBER_BURST
                && !JinyuDivineArts.castEmberBurst(player)) return false;
        if (spell == Spell.FIRE_RAIN && !JinyuDivineArts.beginFireRain(player)) return false;
        // Divine arts with a separate canCast check run it before begin, so begin is skipped when
        // the check fails. Any spell outside these cases counts as started.
        boolean divineArtStarted = switch (spell) {
            case TIDAL_BURST -> XuanyuanDivineArts.canCastTidalBurst(player)
                    && XuanyuanDivineArts.beginTidalBurst(player);
            case MOUNTAIN_SEAL -> XuanyuanDivineArts.beginMountainSeal(player);
            case JADE_LANCES -> XuanyuanDivineArts.beginJadeLances(player);
            case CANGLAN_TORRENT -> JiaorenDivineArts.canCastCanglanTorrent(player)
                    && JiaorenDivineArts.beginCanglanTorrent(player);
            case MOONTIDE_VEIL -> JiaorenDivineArts.beginMoontideVeil(player);
            case JIAOZHU_TEARS -> JiaorenDivineArts.beginJiaozhuTears(player);
            case QINGXIAO_HOWL -> QingxiaoYulinDivineArts.canCastQingxiaoHowl(player)
                    && QingxiaoYulinDivineArts.beginQingxiaoHowl(player);
            case YULIN_HALO -> QingxiaoYulinDivineArts.beginYulinHalo(player);
            case TAYUN_QUAKE -> QingxiaoYulinDivineArts.beginTayunQuake(player);
            default -> true;
        };
        if (!divineArtStarted) return false;
        if (JiangshiArts.isArt(spell)
                && !JiangshiArts.begin(player, spell)) return false;
        if (MowuRules.isArt(spell)
                && !MowuArts.begin(player, spell)) return false;
        if (TaotieArts.isArt(spell)
                && !TaotieArts.begin(player, spell)) return false;
        if (spell == Spell.SHIYUAN_BURROW
                && !ShiyuanBurrowHandler.start(player)) return false;
        if (spell == Spell.MAOYAO_GHOSTFIRE
                && !MaoyaoGhostfireEntity.cast(player)) return false;
        if (ShiyuanArts.isArt(spell)
                && !ShiyuanArts.cast(player, spell)) return false;
        // These six beast arts share one player entry in SharedBeastCombat; other spells pass
        // through the empty default.
        switch (spell) {
            case MYSTIC_SHELL_GUARD, DEMON_BLOOD_SURGE, TIDAL_SHOCKWAVE,
                 RIVING_PEAK, THUNDER_POUNCE, QUAKE_ROAR -> {
                if (!SharedBeastCombat.player(player, spell)) return false;
            }
            default -> {
            }
        }
        if (YulingArts.activeArt(spell)
                && !YulingArts.cast(player, spell)) return false;
        if (spell.isBodyArt()
                && !HantianCombat.cast(player, spell)) return false;
        if (spell.isQingyuanArt()
                && !QingyuanCombat.begin(player, spell)) return false;
        if (spell.isTiankuArt()
                && !TiankuCombat.begin(player, spell)) return false;
        if (spell.isMoyuanArt()
                && !MoyuanCombat.begin(player, spell)) return false;
        if (spell.isNatalSwordArt()
                && !NatalSwordArtHandler.castPlayer(player, spell)) return false;
        // Payment happens only here, after every applicable handler has succeeded. Example: 250 qi
        // and a final cost of 90 leave 160.
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        // Only player-initiated casts add the paid amount to world realm pressure.
        if (playerInitiated) {
            WorldRealmPressure.paidPlayerCast(player, actualCost);
        }
        // Synced after the deduction so the client shows the new qi.
        CapabilityEvents.syncToClient(player);
        EquipmentSetEffectService.onElementalResonanceApplied(
                player, null, QiElement.WATER, costQuote.beforeWater(), actualCost);
        // The power bonus percent feeds the durations and powers computed inside
        // executeActiveSpell.
        int powerPct = SpellScalingHelper.powerBonusPercent(player, spell);
            // Spells on this list are not passed to executeActiveSpell; most of them were already
            // carried out by the handler calls above.
            if (spell != Spell.GLACIAL_WALL
                    && spell != Spell.MAGNETIC_REVERSAL
                    && spell != Spell.SPELL_REFLECTION
                    && spell != Spell.FLAME_DASH
                    && spell != Spell.THUNDER_BLINK
                    && spell != Spell.DUN_GUANG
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
                    && spell != Spell.WOODEN_GUARDIAN
                    && !YulingArts.activeArt(spell)
                    && !spell.isBodyArt()
                    && !spell.isQingyuanArt()
                    && !spell.isNatalSwordArt()
                    && !spell.isMengPoArt()
                    && spell != Spell.NETHER_RIFT) {
                executeActiveSpell(player, spell, powerPct);
            }
            // These hooks run for every cast that reaches this point, excluded spells included.
            PhysiqueBonusHelper.onSpellCast(player, spell);
            TalismanTriggerEventRuntime.offerSpellcast(player);
            BeastPlayerCombatHandler.onPlayerSpellCast(player, spell);
        return true;
    }

    /**
     * Acts only when myriad blood reversion is the selected spell, and returns whether an active
     * domain was turned off.
     */
    private static boolean tryDeactivateSelectedMyriad(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
                || !Spell.MYRIAD_BLOOD_REVERSION.id()
                        .equals(data.getSelectedSpellId())) return false;
        return Blood03DomainHandler.deactivateMyriadPlayer(player);
    }

    /**
     * Dismisses an active dharma body on a press. In stopped time no dismissal is tried, so the
     * press falls through to the later checks.
     */
    private static boolean tryDismissSelectedDharma(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
                || !Spell.DHARMA_BODY_MANIFESTATION.id()
                        .equals(data.getSelectedSpellId())
                || !data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION)) return false;
        if (TimeStasisHandler.isEntityStopped(player)) return false;
        return DharmaBodyManifestationHandler.deactivate(player, true);
    }

    /**
     * Acts only when the kunlun tree is selected; the handler decides whether there is a tree to
     * dismiss.
     */
    private static boolean tryDismissSelectedKunlun(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
                || !Spell.KUNLUN_SACRED_TREE.id()
                        .equals(data.getSelectedSpellId())) return false;
        return KunlunSacredTreeHandler.tryDismiss(player);
    }

    /**
     * True only when clear mind is both learned and selected; a missing capability counts as
     * false.
     */
    private static boolean hasClearMindSelected(ServerPlayer player) {
        return CultivationCapability.get(player)
                .map(data -> data.hasSpell(Spell.CLEAR_MIND)
                        && Spell.CLEAR_MIND.id()
                                .equals(data.getSelectedSpellId()))
                .orElse(false);
    }

    /**
     * Same selected-and-learned test for spirit unlock.
     */
    private static boolean hasSpiritUnlockSelected(ServerPlayer player) {
        return CultivationCapability.get(player)
                .map(data -> Spell.SPIRIT_UNLOCK.id()
                        .equals(data.getSelectedSpellId())
                        && data.hasSpell(Spell.SPIRIT_UNLOCK))
                .orElse(false);
    }

    /**
     * Same selected-and-learned test for dharma body manifestation.
     */
    private static boolean hasDharmaBodySelected(ServerPlayer player) {
        return CultivationCapability.get(player)
                .map(data -> Spell.DHARMA_BODY_MANIFESTATION.id()
                        .equals(data.getSelectedSpellId())
                        && data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION))
                .orElse(false);
    }

    /**
     * Performs the direct effect of an active spell after payment. powerPctBonus scales durations
     * and a few powers. Durations are in ticks, so 100 + 2×pct at pct 25 gives 150 ticks, or 7.5
     * seconds. Spells without a case fall into the empty default and do nothing.
     */
    private static void executeActiveSpell(ServerPlayer player, Spell sp, int powerPctBonus) {
        ServerLevel level = player.m_284548_();
        if (level == null) return;
        Vec3 look = player.m_20154_();
        Vec3 eye = player.m_146892_();

        switch (sp) {
            case SWORD_RING -> YuJianJueHandler.cast(player);
            case FIRE_LOTUS_SHIELD -> FireLotusShieldHandler.cast(player);
            case FORMATION_TELEPORT -> TransportRuntime.open(player, true);

            case FIREBALL -> {
                // Explosion power gains one per 30 percent and is clamped to 1..5. Pct 45 gives 2;
                // pct 200 gives 7, clamped to 5; pct -60 gives -1, clamped to 1.
                int explosionPower = Math.min(5, Math.max(1, 1 + powerPctBonus / 30));
                // Scaled spell damage is stored as extra on-hit damage, separate from the
                // explosion power.
                int extraOnHit = SpellScalingHelper.scaledDamage(player, sp);
                TeldavoFireballEntity ball = new TeldavoFireballEntity(level, player,
                        look.f_82479_, look.f_82480_, look.f_82481_, explosionPower);
                ball.setExtraDamage(extraOnHit);
                // Spawned one look-vector step away horizontally and half a step vertically from
                // the player.
                ball.m_6034_(player.m_20185_() + look.f_82479_,
                             player.m_20188_() + look.f_82480_ * 0.5,
                             player.m_20189_() + look.f_82481_);
                level.m_7967_(ball);
            }

            // Passes 0 as the last constructor argument and scales through the damage multiplier.
            // It is spawned 1.5 look steps out horizontally.
            case GREAT_FIREBALL -> {
                GreatFireballEntity ball = new GreatFireballEntity(level, player,
                        look.f_82479_, look.f_82480_, look.f_82481_, 0);
                ball.setDamageMultiplier(SpellScalingHelper.damageMultiplier(player, sp));
                ball.m_6034_(player.m_20185_() + look.f_82479_ * 1.5,
                             player.m_20188_() + look.f_82480_ * 0.5,
                             player.m_20189_() + look.f_82481_ * 1.5);
                level.m_7967_(ball);
            }

            case SKY_SPLITTING_SWORD_AURA -> {
                // The aura starts 1.5 blocks along the look vector from the eye and moves along
                // the normalized look direction.
                Vec3 spawnPos = player.m_146892_().m_82549_(player.m_20154_().m_82490_(1.5));
                SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(
                        level, player, spawnPos, player.m_20154_().m_82541_(), false);
                aura.setDamage(SpellScalingHelper.scaledDamageFloat(player, sp, sp.damage()));
                level.m_7967_(aura);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0f, 1.3f);
            }

            case CLEAR_MIND -> HarmfulEffectCleanser.clear(player);
            case TIME_STASIS -> TimeStasisHandler.castSingleOrRelease(player);
            case SWORD_FLIGHT -> SwordFlightHandler.start(player);
            case CORE_SELF_DESTRUCT -> CoreSelfDestructHandler.cast(player);
            case NASCENT_SOUL_OUT_OF_BODY
                    -> NascentSoulOutOfBodyHandler.toggle(player);
            case DHARMA_BODY_MANIFESTATION
                    -> DharmaBodyManifestationHandler.toggle(player);
            case DIVINE_SENSE -> DivineSenseHandler.singleScan(player);
            case TAISHANG_LIFE_BALANCE -> LifeBalanceHandler.castTap(player);
            case REALM_PRESSURE -> RealmPressureHandler.castTap(player);
            case SOUL_HOOK -> castSoulHook(player, level);
            case SPIRIT_LOCK -> SpiritLockHandler.castLock(player);
            case SPIRIT_UNLOCK -> SpiritLockHandler.castUnlock(player);

            case FLYING_SWORD -> {
                // Spawned one block ahead, slightly below the reference height, and aimed at a
                // point 50 blocks along the eye ray.
                Vec3 spawnPos = new Vec3(player.m_20185_() + look.f_82479_ * 1.0,
                                         player.m_20188_() - 0.1,
                                         player.m_20189_() + look.f_82481_ * 1.0);
                Vec3 targetPos = eye.m_82549_(look.m_82490_(50.0));
                SwordProjectileEntity sword = new SwordProjectileEntity(
                        level, player, spawnPos, targetPos, false, true);
                sword.setDirectHitDamage(SpellScalingHelper.scaledDamage(player, sp));
                level.m_7967_(sword);
            }

            case STAR_FALL -> {
                Vec3 eyePos = player.m_146892_();
                // The 1000-block aim ray is first cut to the part that lies in resident chunks. If
                // none of it is resident, the end equals the eye and the block trace is skipped.
                // Otherwise the first collider hit, or the clipped end on a miss, becomes the
                // target. The meteor then falls from 60 blocks above the player.
                Vec3 target = residentAimEnd(player, eyePos,
                        eyePos.m_82549_(player.m_20154_().m_82490_(1000.0)));
                Vec3 actualTarget;
                if (target.equals(eyePos)) {
                    actualTarget = eyePos;
                } else {
                    HitResult hr = level.m_45547_(new ClipContext(eyePos, target,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    actualTarget = hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : target;
                }
                Vec3 spawnPos = new Vec3(player.m_20185_(), player.m_20188_() + 60.0, player.m_20189_());
                MeteorEntity meteor = new MeteorEntity(level, player, spawnPos, actualTarget, 0, 2.0f);
                meteor.setDamageMultiplier(SpellScalingHelper.damageMultiplier(player, sp));
                level.m_7967_(meteor);
            }

            case ICE_LANCE -> {
                // Direction, launch point and launch sound come from the projectile class, which
                // is why ICE_LANCE is on the no-generic-sound list.
                Vec3 dir = IceSwordProjectileEntity.safeDirection(look);
                IceSwordProjectileEntity sword = new IceSwordProjectileEntity(level, player);
                sword.setDamage(SpellScalingHelper.scaledDamage(player, sp));
                Vec3 spawnPos = IceSwordProjectileEntity.launchPosition(player, dir);
                sword.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
                sword.launch(dir);
                level.m_7967_(sword);
                IceSwordProjectileEntity.playLaunchSound(level, spawnPos, SoundSource.PLAYERS);
            }

            case SURGING_WAVE -> {
                // The wave is launched horizontally. The visual packet carries the wave's own
                // visual seed together with the spawn point and direction.
                Vec3 dir = SurgingWaveProjectileEntity.horizontalLaunchDirection(player, look);
                SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, player);
                wave.setDamage(SpellScalingHelper.scaledDamage(player, sp));
                Vec3 spawnPos = SurgingWaveProjectileEntity.launchPosition(player, dir);
                wave.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
                wave.launch(dir);
                level.m_7967_(wave);
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                SurgingWaveCastVisualPacket.send(level, player, spawnPos, dir,
                        wave.visualSeed());
                SurgingWaveProjectileEntity.playLaunchSound(level, spawnPos, SoundSource.PLAYERS);
            }

            case LIGHTNING_ARC -> LightningArcHandler.cast(player);
            case XUANYU_THUNDER_CALL ->
                    XuantingDivineArts.castThunderCall(player, sp);
            case VERDANT_BIND -> VerdantBindHandler.cast(player);
            case WATER_PRISON -> WaterPrisonHandler.cast(player);

            case LIGHTNING_BOLT -> {
                // Strikes the first outline block hit within 30 blocks. On a miss the strike goes
                // to the resident end of a shorter 20-block ray. Base damage 8 is scaled.
                BlockHitResult hit = raycastBlock(player, 30.0);
                Vec3 pos = hit.m_6662_() == HitResult.Type.MISS
                        ? residentAimEnd(player, eye, eye.m_82549_(look.m_82490_(20.0)))
                        : hit.m_82450_();
                SpellLightningHelper.strike(level, player, pos,
                        SpellScalingHelper.scaledDamageFloat(player, sp, 8.0f));
            }

            case PALM_THUNDER ->
                    PalmThunderHandler.spawnProjectile(player, look,
                            SpellScalingHelper.scaledDamageFloat(player, sp, sp.damage()));

            case WIND_BLADE -> FengRenShuHandler.cast(player);

            case POISON_MIST -> {
                // Poison mist lasts 100 + 2×pct ticks; pct 50 gives 200.
                int duration = 100 + powerPctBonus * 2;
                resolvePoisonMist(level, player, duration);
            }

            case WITHER_TOUCH -> WitherTouchHandler.cast(player);

            case ARROW_VOLLEY -> {
                // Three arrows at i = -1, 0, 1, nudged by ±0.05 on x and z, each with speed 2.5
                // and spread 1.0. Damage is the larger of 4 and the new arrow's existing value,
                // then scaled.
                for (int i = -1; i <= 1; i++) {
                    Arrow arrow = new Arrow(level, player);
                    Vec3 spread = look.m_82520_(i * 0.05, 0, i * 0.05);
                    arrow.m_6686_(spread.f_82479_, spread.f_82480_, spread.f_82481_, 2.5f, 1.0f);
                    arrow.m_36781_(SpellScalingHelper.scaledDamageDouble(player, sp, Math.max(4.0, arrow.m_36789_())));
                    level.m_7967_(arrow);
                }
            }

            case EARTH_SPIKE -> {
                BlockHitResult hit = raycastBlock(player, 20.0);
                // Power starts at 2 and gains one per 50 percent, capped at 4: pct 60 gives 3 and
                // pct 120 gives 4. Only an upper cap is applied.
                int power = Math.min(4, 2 + powerPctBonus / 50);
                // Only a block hit whose blast columns are all resident triggers anything; a miss
                // or a non-resident area does nothing.
                if (hit.m_6662_() != HitResult.Type.MISS
                        && blastAreaIsResident(level, hit.m_82450_(), power)) {
                    Vec3 p = hit.m_82450_();
                    // Personal barriers settle the blast first. Targets count when not under the
                    // caster's own dome, ordinarily affectable, not a friendly summon and open to
                    // sect offence. The owners resolved here are handed to the explosion scope.
                    Set<UUID> shieldResolvedOwners =
                            PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level, p,
                            SpellExplosionMarker.vanillaEntityEffectRadius(power), player,
                            SpellExplosionMarker.conservativeVanillaDamageEquivalent(power),
                            target -> !SectProtectionDomeHandler
                                    .isEntityProtectedByOwnDome(target, player)
                                    && SoulStateHandler.canOrdinaryAffect(player, target)
                                    && !SummonOwnerRules.isFriendlyTo(player, target)
                                    && SectCombatHandler.canApplyOffensiveEffect(player, target));
                    // The three scopes tag the explosion with its spell origin, earth element and
                    // barrier-resolved owners while explodeEntitiesOnly runs. Try-with-resources
                    // closes them afterwards in reverse order, also when an exception is thrown.
                    try (SpellExplosionMarker.Scope originScope =
                            SpellExplosionMarker.spellOrigin(Spell.EARTH_SPIKE);
                            SpellExplosionMarker.Scope elementScope =
                            SpellExplosionMarker.spellElement(SpellElement.EARTH);
                            SpellExplosionMarker.Scope ignored =
                            SpellExplosionMarker.spellExplosion(
                            shieldResolvedOwners)) {
                        SpellExplosionMarker.explodeEntitiesOnly(level, player, p, power);
                    }
                }
            }

            case STONE_BULLET -> {
                // Spawned just ahead of and slightly below the reference height, and thrown at
                // speed 2.2 with spread 0.1.
                StoneBulletEntity bullet = new StoneBulletEntity(level, player);
                bullet.setDamage(SpellScalingHelper.scaledDamage(player, sp));
                bullet.m_6034_(player.m_20185_() + look.f_82479_ * 0.8,
                               player.m_20188_() - 0.05 + look.f_82480_ * 0.4,
                               player.m_20189_() + look.f_82481_ * 0.8);
                bullet.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 2.2f, 0.1f);
                level.m_7967_(bullet);
            }

            case HEAVEN_PIERCING_CONE -> {
                // The cone launches from the player's side toward the crosshair point up to 1000
                // blocks away. Its speed equals the 3.4 passed to configure.
                Vec3 dir = HeavenPiercingConeEntity.safeDirection(look);
                HeavenPiercingConeEntity cone = new HeavenPiercingConeEntity(level, player);
                cone.configure(SpellScalingHelper.scaledDamage(player, sp), 3.4, 1, 0, true);
                Vec3 spawnPos = HeavenPiercingConeEntity.safeSideLaunchPosition(level, player, dir);
                Vec3 targetPos = raycastCrosshairTarget(player, 1000.0);
                Vec3 launchDir = HeavenPiercingConeEntity.aimDirectionFromSide(spawnPos, targetPos, dir);
                cone.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
                cone.m_20256_(launchDir.m_82490_(3.4));
                level.m_7967_(cone);
            }

            // Sun flare receives 80 + 2×pct, for example 120 at pct 20.
            case SUN_FLARE -> SunFlareHandler.cast(player, 80 + powerPctBonus * 2);

            case SHADOW_STEP -> {
                // A block hit places the player 0.6 back along the look from the hit point; a miss
                // uses the resident end of a 30-block ray. The destination is then clamped by the
                // personal barrier movement rule and finally by chunk residency, which can leave
                // the player where they stand.
                BlockHitResult hit = raycastBlock(player, 30.0);
                Vec3 dest;
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    dest = residentAimEnd(player, eye, eye.m_82549_(look.m_82490_(30.0)));
                } else {
                    Vec3 hitPos = hit.m_82450_();
                    dest = hitPos.m_82546_(look.m_82490_(0.6));
                }
                dest = PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                        level, player, player.m_20182_(), dest);
                dest = residentTeleportDestination(level, player.m_20182_(), dest);
                player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                player.f_19789_ = 0;
            }

            case SOARING -> {
                // Effect durations follow base + multiple×pct; amplifier 1 is level II of the
                // effect. This one is applied through ImmortalBodyEffects with the player as
                // source.
                int duration = 100 + powerPctBonus * 2;
                ImmortalBodyEffects.add(player,
                        new MobEffectInstance(MobEffects.f_19620_, duration, 1), player);
            }

            case SPEED_BURST -> {
                int duration = 200 + powerPctBonus * 2;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 1));
            }

            case INVISIBILITY -> {
                // A longer base and a 4×pct slope: pct 25 gives 300 ticks.
                int duration = 200 + powerPctBonus * 4;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, duration, 0));
            }

            case HEALING_TOUCH -> {
                player.m_5634_(SpellScalingHelper.scaledDamageFloat(player, sp, 6.0f));
            }

            case IRON_BODY -> {
                int duration = 200 + powerPctBonus * 2;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 1));
            }

            case WATER_AFFINITY -> {
                int duration = 600 + powerPctBonus * 6;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, duration, 0));
            }

            case NIGHT_EYE -> {
                // 1200 + 12×pct: pct 10 gives 1320 ticks.
                int duration = 1200 + powerPctBonus * 12;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, duration, 0));
            }

            case FIRE_PROTECTION -> {
                int duration = 400 + powerPctBonus * 4;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, duration, 0));
            }

            case TRUTH_SIGHT_EYE -> {
                // Scans a cube of side 400 centred on the player for living entities passing the
                // filter. The caster and anyone the caster cannot ordinarily affect are left out.
                // The rest glow for the caster's client alone for 1200 ticks, and a standard
                // nascent soul projection among them is also revealed through divine sense. Last,
                // one effect is removed from the caster if present.
                int radius = 200;
                int localGlowDurationTicks = 1200;
                AABB box = new AABB(player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
                        player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius);
                List<Integer> revealed = new ArrayList<>();
                for (LivingEntity t : level.m_6443_(LivingEntity.class, box, e -> e.m_6084_())) {
                    if (t != player && SoulStateHandler.canOrdinaryAffect(player, t)) {
                        revealed.add(t.m_19879_());
                        if (t instanceof ServerPlayer projecting
                                && NascentSoulOutOfBodyHandler
                                        .isStandardProjection(projecting)) {
                            DivineSenseHandler.revealProjection(level, player,
                                    projecting, player.m_20182_());
                        }
                    }
                }
                ClientOnlyGlowPacket.send(player, revealed, localGlowDurationTicks);
                if (player.m_21023_(MobEffects.f_19610_)) {
                    player.m_21195_(MobEffects.f_19610_);
                }
            }

            default -> {
            }
        }
    }

    /**
     * Cone hit in front of the caster: a target counts when the normalized direction to it has a
     * dot product of at least 0.3 with look, about 72 degrees off-axis. Barrier settlement runs
     * first over radius 5, and owners it resolved are skipped. Each remaining target can still be
     * stopped by a direct-hit interception before damage.
     */
    private static void resolveWindBlade(ServerLevel level, LivingEntity caster, Vec3 look,
            float attemptedDamage, double knockbackStrength) {
        Set<UUID> shieldBlocked =
                PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level,
                caster.m_20191_().m_82399_(), 5.0, caster, attemptedDamage,
                owner -> owner != caster
                        && SoulStateHandler.canOrdinaryAffect(caster, owner)
                        && SectCombatHandler.canApplyOffensiveEffect(caster, owner)
                        && owner.m_20182_().m_82546_(caster.m_20182_())
                                .m_82541_().m_82526_(look) >= 0.3);
        // The scan box is the caster's bounding box grown by 5 on every side.
        AABB box = caster.m_20191_().m_82400_(5.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                entity -> entity != caster)) {
            if (!SoulStateHandler.canOrdinaryAffect(caster, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
                continue;
            }
            Vec3 direction = target.m_20182_().m_82546_(caster.m_20182_()).m_82541_();
            if (direction.m_82526_(look) < 0.3) continue;
            if (shieldBlocked.contains(target.m_20148_())) continue;
            // The same wood-element source marked with WIND_BLADE is built for the interception
            // check and again for the damage.
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target,
                    target.m_20191_().m_82399_(), attemptedDamage, caster, null,
                    SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper
                            .directSpell(caster, SpellElement.WOOD), Spell.WIND_BLADE))) {
                continue;
            }
            target.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper
                    .directSpell(caster, SpellElement.WOOD), Spell.WIND_BLADE),
                    attemptedDamage);
            // Knockback uses the negated direction components and is skipped for targets immune to
            // forced movement from this caster.
            if (!DharmaBodyControlImmunityHandler.isImmune(target,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT,
                    caster)) {
                target.m_147240_(knockbackStrength, -direction.f_82479_,
                        -direction.f_82481_);
            }
        }
    }

    /**
     * Applies an area effect within 4 blocks, filtered like wind blade but with no facing test;
     * barrier settlement uses a nominal 1.0 damage. Targets that get through receive the listed
     * effect at amplifier 1 for duration ticks, recorded as earth-element damage over time from
     * POISON_MIST.
     */
    private static void resolvePoisonMist(ServerLevel level, LivingEntity caster, int duration) {
        Set<UUID> shieldBlocked =
                PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(level,
                caster.m_20191_().m_82399_(), 4.0, caster, 1.0f,
                owner -> owner != caster
                        && SoulStateHandler.canOrdinaryAffect(caster, owner)
                        && SectCombatHandler.canApplyOffensiveEffect(caster, owner));
        AABB box = caster.m_20191_().m_82400_(4.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                entity -> entity != caster)) {
            if (SoulStateHandler.canOrdinaryAffect(caster, target)
                    && SectCombatHandler.canApplyOffensiveEffect(caster, target)
                    && !shieldBlocked.contains(target.m_20148_())
                    && !PersonalSpiritShieldHandler.interceptDirectSpellHit(target,
                            target.m_20191_().m_82399_(), 1.0f, caster)) {
                SpellDotOriginHandler.applyEffect(target, caster,
                        new MobEffectInstance(MobEffects.f_19614_, duration, 1),
                        SpellElement.EARTH, Spell.POISON_MIST);
            }
        }
        // The visual is sent whether or not anyone was hit. Its seed XORs the caster's UUID hash
        // with the duration, so two casts by one caster with equal durations share a seed.
        PoisonMistVisualPacket.sendArea(level, caster.m_20182_(), 4.0f, 100,
                caster.m_20148_().hashCode() ^ duration);
    }

    /**
     * Public hooks for game tests, reaching the private resolvers directly. The wind blade hook
     * normalizes look and fixes the knockback strength at 1.5.
     */
    public static void resolveWindBladeForGameTest(ServerLevel level, LivingEntity caster,
            Vec3 look, float attemptedDamage) {
        resolveWindBlade(level, caster, look.m_82541_(), attemptedDamage, 1.5);
    }

    public static void resolvePoisonMistForGameTest(ServerLevel level, LivingEntity caster,
            int duration) {
        resolvePoisonMist(level, caster, duration);
    }

    /**
     * Returns the exclusive health floor for the three blood arts that have one, and 0 for every
     * other spell, which callers treat as no floor.
     */
    private static float bloodHealthThreshold(Player player,
            Spell spell) {
        if (spell == Spell.BLOOD_SPIKE) {
            return BloodSpikeHandler.minimumHealthExclusive(player);
        }
        if (spell == Spell.BLOOD_SHADOW_DASH) {
            return BloodShadowDashHandler.minimumHealthExclusive(player);
        }
        if (spell == Spell.BLOOD_DEMON_BLADE_ART) {
            return BloodDemonBladeArtHandler.minimumHealthExclusive(player);
        }
        return 0.0f;
    }

    /**
     * On a server level the ray is cut at its last resident point; elsewhere the requested end
     * comes back unchanged.
     */
    private static Vec3 residentAimEnd(Player player,
            Vec3 from, Vec3 to) {
        if (player.m_9236_() instanceof ServerLevel server) {
            return ChunkResidency.residentRayPrefixEnd(server, from, to);
        }
        return to;
    }

    /**
     * Clamps to the resident prefix of the ray, then also requires the block at the clamped point
     * to be resident; otherwise the caster stays at from.
     */
    private static Vec3 residentTeleportDestination(ServerLevel level, Vec3 from,
            Vec3 desired) {
        Vec3 clamped = ChunkResidency.residentRayPrefixEnd(level, from, desired);
        return ChunkResidency.isResident(level, BlockPos.m_274446_(clamped))
                ? clamped
                : from;
    }

    /**
     * Traces outline shapes, ignoring fluids, up to maxDist along the look. On a server level the
     * trace is limited to resident chunks.
     */
    private static BlockHitResult raycastBlock(Player player,
            double maxDist) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(maxDist));
        if (player.m_9236_() instanceof ServerLevel server) {
            return ChunkResidency.residentClip(server, eye, end,
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        }
        // Outside a server level, fall back to a plain ray trace.
        return player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    /**
     * Returns where the crosshair ray hits, or the ray's end on a miss. When the m_8958_ check on
     * a server player is true, it returns the eye position without tracing.
     */
    private static Vec3 raycastCrosshairTarget(Player player,
            double maxDist) {
        Vec3 eye = player.m_146892_();
        if (player instanceof ServerPlayer sp && sp.m_8958_()) return eye;
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(maxDist));
        if (player.m_9236_() instanceof ServerLevel server) {
            return ChunkResidency.residentClip(server, eye, end,
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)
                    .m_82450_();
        }
        return player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    /**
     * The checked radius grows with power: power 2 checks 4.5 blocks and power 4 checks 8.
     */
    private static boolean blastAreaIsResident(ServerLevel level, Vec3 center, int power) {
        return ChunkResidency.areaColumnsResident(level, center,
                power * 1.75 + 1.0);
    }

    /**
     * Moss seed entangle derives its cost from the player's data; with null data, or for any other
     * spell, the catalogue qiCost applies.
     */
    private static long catalogueQiCost(@Nullable CultivationData data, Spell spell) {
        if (spell == Spell.MOSS_SEED_ENTANGLE && data != null) {
            return MossSeedEntangle.playerQiCost(data);
        }
        return spell.qiCost();
    }
}
