/*
 * Handles a client's request to cast its selected spell, and runs the work on the server.
 * handleCastRequest passes the request through a long chain of gates: state locks, per-spell
 * requirements and handler preflights. Each gate can report a message and end the request. Active
 * spells then go to tryExecuteActiveSpell, which repeats the shared locks, compares qi with the
 * technique-adjusted cost, and either casts through a dedicated handler or falls through to
 * executeActiveSpell. tryExecuteEscapeTechnique is a second entry that ignores the selection but
 * uses the same execution path. Several spell lists are repeated across these methods and must be
 * changed together when a spell moves between handler casting and generic execution.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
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
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.Blood07FormationHandler;
import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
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
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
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
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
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
 * 客户端 → 服务器：请求施放当前选中的法术。
 *
 * <p>数据包无负载，所有前置条件都在服务器端检查：
 * <ul>
 *   <li>必须已选中一个已习得、且不是遁法的法术。</li>
 *   <li>被动法术只切换 {@code data.setSpellEnabled} 的开关状态。</li>
 *   <li>主动法术需真气 ≥ 经功法倍率修正后的消耗，成功后扣除真气并执行。</li>
 * </ul>
 */
public class CastSpellPacket {

    /**
     * decode creates a fresh instance with this constructor for every packet, so the packet
     * carries no state of its own.
     */
    public CastSpellPacket() {}

    /**
     * Writes zero bytes. encode and decode must stay symmetric, so any field added to the packet
     * has to be written here and read in decode.
     */
    public static void encode(CastSpellPacket msg, FriendlyByteBuf buf) { /* 无负载 */ }
    /**
     * Reads nothing from the buffer and returns a new instance. The cast reads everything it needs
     * from the sender's server-side data.
     */
    public static CastSpellPacket decode(FriendlyByteBuf buf) { return new CastSpellPacket(); }

    /**
     * enqueueWork defers the cast to the server's main thread, because it touches entities,
     * effects and the level. The packet is marked handled right away, whatever the deferred cast
     * later does.
     */
    public static void handle(CastSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // With no sending player there is no one whose data or position the cast could use, so
            // the work ends quietly.
            if (player == null) return;
            handleCastRequest(player);
        });
        ctx.setPacketHandled(true);
    }

    /** 处理单次施法请求（当前选中的法术）。 */
    public static void handleCastRequest(ServerPlayer player) {
        // 虚空遁生效期间忽略普通施法请求，避免经当前选中技能误消耗真气。
        if (CultivationCapability.get(player).map(CultivationData::isVoidEscapeActive).orElse(false)) return;
        // A charging cast keeps the player busy. The escape-technique entry below sends the same
        // busy message for the same state.
        if (CultivationCapability.get(player).map(CultivationData::isCharging).orElse(false)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.escape_technique.busy"), true);
            return;
        }
        // This runs before the restraint and lock checks, so a player with Myriad Blood Reversion
        // selected can end its active domain even while restrained. If nothing was ended, the
        // request continues down the normal path.
        if (tryDeactivateSelectedMyriad(player)) return;
        // Ice-shell restraint blocks every selected spell except SPIRIT_UNLOCK. That spell passes
        // only when it is both selected and learned, as hasSpiritUnlockSelected requires.
        if (IceShellRestraintHandler.isRestrained(player)
            && !hasSpiritUnlockSelected(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.ice_shell.action_locked"), true);
            return;
        }
        if (SoulHookHandler.isActionLocked(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
            return;
        }
        // If the player has no cultivation data, nothing happens and no message is sent. Every
        // later check runs inside this lambda, so each return below leaves only the lambda.
        CultivationCapability.get(player).ifPresent(data -> {
            String sid = data.getSelectedSpellId();
            // An empty id means nothing is selected. An unknown id, an escape technique or an
            // unlearned spell gets the same message next, because escape techniques are cast only
            // through tryExecuteEscapeTechnique.
            if (sid.isEmpty()) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.cast.no_selection"), true);
                return;
            }
            Spell sp = Spell.byId(sid);
            if (sp == null || sp.isEscapeTechnique() || !data.hasSpell(sp)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.cast.no_selection"), true);
                return;
            }
            // When the deployment rule refuses the spell, this method adds no message of its own.
            if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, sp)) {
                return;
            }

            // Casting an active Blood Flame Raiment again goes straight to its handler. This comes
            // before the prison, stasis and lock checks, so none of those states can block the
            // recast.
            if (sp == Spell.BLOOD_FLAME_RAIMENT && BloodFlameRaimentHandler.isActive(player)) {
                BloodFlameRaimentHandler.castPlayer(player);
                return;
            }

            if (WaterPrisonHandler.isImprisoned(player)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.water_prison.caster_locked"), true);
                return;
            }
            // A false result ends the request without any message from this method.
            if (!TimeStasisHandler.canPerformStoppedTimeAction(player, sp)) return;

            boolean innerWorldTrial = InnerWorldTrialManager.isTrialSessionActive(player);
            // Void Escape is refused outright during a tribulation or while an inner-world trial
            // session is active.
            if ((data.isInTribulation() || innerWorldTrial) && sp == Spell.VOID_ESCAPE) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_escape.blocked_tribulation"), true);
                return;
            }
            // The out-of-body spell is refused in the same states. A projection that is not the
            // trial's own is stopped first, and the client is synced so its copy of the data
            // reflects the stop before the message is shown.
            if ((data.isInTribulation() || innerWorldTrial) && sp == Spell.NASCENT_SOUL_OUT_OF_BODY) {
                if (!NascentSoulOutOfBodyHandler.isTrialProjection(player)) {
                    NascentSoulOutOfBodyHandler.stopIfActive(player, false);
                }
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
                return;
            }
            // While out of body, only the out-of-body spell itself may be cast, so the toggle
            // further down can still end the projection.
            if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && sp != Spell.NASCENT_SOUL_OUT_OF_BODY) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
                return;
            }
            // Under the meridian-frozen effect, SPIRIT_UNLOCK is the only spell that gets past
            // this point.
            if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                && sp != Spell.SPIRIT_UNLOCK) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
                return;
            }
            // A spirit-locked caster first gets a self-unlock attempt. If tryCastSelfUnlock
            // succeeds, the press is used up. Otherwise the next check refuses every spell except
            // SPIRIT_UNLOCK.
            if (SpiritLockHandler.isEntityLocked(player)
                && SpiritLockHandler.tryCastSelfUnlock(player, data)) {
                return;
            }
            if (SpiritLockHandler.isEntityLocked(player)
                && sp != Spell.SPIRIT_UNLOCK) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.caster_locked"), true);
                return;
            }

            // Casting Sword Flight while it is active stops the flight instead of starting
            // another. This check comes before the sword-in-hand check, so flight can be ended
            // while holding any item.
            if (sp == Spell.SWORD_FLIGHT && SwordFlightHandler.isActive(data)) {
                SwordFlightHandler.stop(player, data);
                return;
            }

            // Casting the out-of-body spell a second time toggles it through its handler. This
            // method does no qi handling for that case.
            if (sp == Spell.NASCENT_SOUL_OUT_OF_BODY && NascentSoulOutOfBodyHandler.isActive(player)) {
                NascentSoulOutOfBodyHandler.toggle(player);
                return;
            }

            // 血焰衣：生命低于 5 时直接交给处理器，不进入常规扣气流程。
            if (sp == Spell.BLOOD_FLAME_RAIMENT && player.m_21223_() < 5.0f) {
                // tryExecuteActiveSpell also refuses this spell when health is below 5.0, so
                // low-health casts are sent to the handler here and never reach the qi path.
                BloodFlameRaimentHandler.castPlayer(player);
                return;
            }

            // Passive spells never spend qi here. A press only flips their enabled flag.
            if (sp.type() == SpellType.PASSIVE) {
                // 被动切换
                boolean newEnabled = !data.isSpellEnabled(sp);
                data.setSpellEnabled(sp, newEnabled);
                // The flag is read back after it is set, so the message reports the state that is
                // actually stored rather than the requested one.
                boolean actualEnabled = data.isSpellEnabled(sp);
                // The client is synced before the message, so its copy of the toggle agrees with
                // what the player is told.
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237110_(
                    actualEnabled ? "message.teldavo_cultivation.cast.passive_on"
                                  : "message.teldavo_cultivation.cast.passive_off",
                    sp.displayNameForRealm(data.getRealm())), true);
                return;
            }

            // A plain press of Glacier Burial is ignored without a message. tryExecuteActiveSpell
            // also refuses it, so no path in this class executes it.
            if (sp == Spell.GLACIER_BURIAL) return;

            // The reflection handler may take the press as a recast. Only when it does not does
            // the normal cast go on.
            if (sp == Spell.SPELL_REFLECTION && SpellReflectionHandler.tryHandlePlayerRecast(player)) {
                return;
            }

            // 天裂剑气要求主手持剑型物品，否则拒绝并提示，不消耗真气。
            if (sp == Spell.SKY_SPLITTING_SWORD_AURA
                    && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sky_splitting_sword_aura.no_sword"), true);
                return;
            }

            // 飞剑出窍：必须主手持剑型物品才能召唤飞剑，否则拒绝并提示，不消耗真气。
            if (sp == Spell.FLYING_SWORD
                    && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.flying_sword.no_sword"), true);
                return;
            }

            // Sword Flight also needs a sword in the main hand, but only to start; stopping it was
            // handled earlier.
            if (sp == Spell.SWORD_FLIGHT
                    && !(player.m_21205_().m_41720_() instanceof SwordItem)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sword_flight.no_sword"), true);
                return;
            }

            // 附魂钩：须为鬼修或处于魂体状态，且主手持附魂钩，并且已有目标。
            if (sp == Spell.SOUL_HOOK) {
                // Either ghost cultivation or the soul state meets the requirement. Holding the
                // hook is needed in both cases.
                boolean ghost = data.isGhostCultivator() || data.isSoulState();
                boolean holdingHook = player.m_21205_().m_41720_() instanceof SoulHookItem;
                if (!ghost || !holdingHook) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.soul_hook_spell.requirement"), true);
                    return;
                }
                // The target check comes after the requirement check, so a player who fails both
                // sees the requirement message first.
                if (!SoulHookHandler.hasTarget(player)) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.soul_hook_spell.no_target"), true);
                    return;
                }
            }

            // Starting Sword Flight returns here and never calls tryExecuteActiveSpell, so this
            // method checks and deducts no qi for it. The Dharma body trigger is fired by hand
            // here because the shared path does not run.
            if (sp == Spell.SWORD_FLIGHT) {
                DharmaBodyManifestationHandler.trigger(player);
                SwordFlightHandler.start(player);
                return;
            }

            // Spirit Lock, Life Balance, Wither Touch and Realm Pressure all need a target.
            // Without one they are refused with a no-target message before any cost is looked at.
            if (sp == Spell.SPIRIT_LOCK && !SpiritLockHandler.hasLockTarget(player)) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_lock.no_target"), true);
                return;
            }

            if (sp == Spell.TAISHANG_LIFE_BALANCE
                && !LifeBalanceHandler.hasTapTarget(player)) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.taishang_life_balance.no_target"), true);
                return;
            }
            if (sp == Spell.WITHER_TOUCH && !WitherTouchHandler.hasTarget(player)) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.wither_touch.no_target"), true);
                return;
            }
            if (sp == Spell.REALM_PRESSURE
                && !RealmPressureHandler.hasTapTarget(player)) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.realm_pressure.no_target"), true);
                return;
            }
            // Buddha Fire Lotus and Core Self Destruct cannot be cast with a plain press. Their
            // messages tell the player to charge them instead.
            if (sp == Spell.BUDDHA_FIRE_LOTUS) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.buddha_fire_lotus.must_charge"), true);
                return;
            }
            if (sp == Spell.CORE_SELF_DESTRUCT) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.core_self_destruct.must_charge"), true);
                return;
            }
            // If Palm Thunder is already armed, this press dismisses it and the request ends.
            if (sp == Spell.PALM_THUNDER && PalmThunderHandler.dismissIfArmed(player)) {
                return;
            }

            // When the wall has no valid placement, castPlayer is still called, its result is not
            // used, and the request ends before any qi is spent.
            if (sp == Spell.GLACIAL_WALL
                    && !GlacialWallHandler.findPlayerPlacement(player).success()) {
                GlacialWallHandler.castPlayer(player);
                return;
            }

            // Casting Magnetic Reversal while it is active goes to the handler and ends the
            // request before any cost.
            if (sp == Spell.MAGNETIC_REVERSAL && MagneticReversalHandler.isActive(player)) {
                MagneticReversalHandler.castPlayer(player);
                return;
            }

            // The preflight blocks from here down share one pattern. Any preflight result other
            // than SUCCESS hands the request to the handler's castPlayer, ignores what it returns
            // and stops, so a failed preflight never reaches the qi deduction.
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
                    && SpiritAltarHandler.preflightPlayer(player) != SpiritAltarHandler.FailureReason.SUCCESS) {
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

            // Kunlun failures are reported through notifyKunlunCastFailure rather than by calling
            // castPlayer. On SUCCESS the request falls through, and tryExecuteActiveSpell runs the
            // preflight again.
            if (sp == Spell.KUNLUN_SACRED_TREE) {
                KunlunSacredTreeHandler.FailureReason failure = KunlunSacredTreeHandler.preflightPlayer(player);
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

            // 血系法术：生命 ≤ 阈值时拒绝施放。
            float bloodHealthThreshold = bloodHealthThreshold(player, sp);
            // A threshold of 0 means the spell has no health gate. Health equal to the threshold
            // is already refused: a threshold of 6.0 refuses at 6.0 and allows 6.5. The message
            // shows the threshold cut to an int, so 6.5 appears as 6.
            if (bloodHealthThreshold > 0.0f
                    && player.m_21223_() <= bloodHealthThreshold) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.blood_spell.low_health",
                        sp.displayNameForRealm(data.getRealm()),
                        (int) bloodHealthThreshold), true);
                return;
            }

            // A false result can come from a refused state check, a failed handler or too little
            // qi. The cost is recomputed here with the same arguments tryExecuteActiveSpell uses,
            // so the qi comparison below matches the one made inside.
            if (!tryExecuteActiveSpell(player, sp)) {
                long required = TechniqueBonusHelper.applySpellQiCostMultiplier(
                        player,
                        sp,
                        sp.qiCost(),
                        sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                                || sp == Spell.FIVE_PEAKS_SEAL
                                || sp == Spell.KUNLUN_SACRED_TREE
                                || sp == Spell.GLACIER_BURIAL
                                || sp == Spell.MYRIAD_BLOOD_REVERSION
                                || sp == Spell.SEA_OF_OVERWHELMING_BLOOD);
                // For spells outside this list, the no-qi message is shown on any failure. For the
                // listed handler-cast spells, it is shown only when qi is really below the cost.
                // For example, a failed FIREBALL always shows it, while a failed GLACIAL_WALL with
                // 500 qi against a cost of 300 shows nothing here.
                if ((sp != Spell.GLACIAL_WALL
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
                            && sp != Spell.WOODEN_GUARDIAN)
                        || data.getCurrentQi() < required) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                            sp.displayNameForRealm(data.getRealm())), true);
                }
                return;
            }

            // After a success, the listed spells get neither the generic sound nor the done
            // message. SEA_OF_OVERWHELMING_BLOOD is on the list, which matters because it reports
            // success as soon as its channel starts.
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
                // Spells in this inner list still get the done message but skip the generic sound.
                // Ice Lance and Surging Wave, for example, play their own launch sounds in
                // executeActiveSpell. FIREBALL gets both the sound and the message, while
                // VERDANT_BIND gets only the message.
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
                    // The generic cast sound plays at the caster's position with volume 0.4 and
                    // pitch 1.6.
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11705_, SoundSource.PLAYERS, 0.4f, 1.6f);
                }
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.cast.active_done",
                        sp.displayNameForRealm(data.getRealm())), true);
            }
        });
    }

    /**
     * 附魂钩施放分支，具体逻辑在 {@link SoulHookHandler}。
     */
    private static void castSoulHook(ServerPlayer player, ServerLevel level) {
        // Reached from executeActiveSpell after qi is paid. The requirement and target checks for
        // this spell were already done in handleCastRequest, so this only hands the effect to
        // SoulHookHandler.
        SoulHookHandler.cast(player);
    }

    /**
     * Maps a Kunlun failure reason to a message key. A switch expression on an enum with no
     * default must cover every constant, so adding a reason to the enum will not compile until a
     * case is added here. SUCCESS shares the unavailable key because castPlayer can report success
     * with no seed.
     */
    private static void notifyKunlunCastFailure(ServerPlayer player,
                                                KunlunSacredTreeHandler.FailureReason reason) {
        if (player == null) return;
        String key = switch (reason) {
            case SUCCESS, SPAWN_REJECTED -> "message.teldavo_cultivation.kunlun_sacred_tree.unavailable";
            case ENEMY_DOME -> "message.teldavo_cultivation.kunlun_sacred_tree.enemy_dome";
            case CASTER_LOCKED -> "message.teldavo_cultivation.kunlun_sacred_tree.locked";
        };
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * 以玩家当前视线方向执行主动法术。
     */
    public static boolean tryExecuteActiveSpell(ServerPlayer player, Spell sp) {
        // Passes a null aiming vector, so the dash and blink spells fall back to the player's
        // current look vector.
        return tryExecuteActiveSpell(player, sp, null);
    }

    /**
     * 逃命遁法的独立入口：不经过当前选中技能，但复用主动技能的状态锁、真气检查和执行逻辑。
     */
    public static boolean tryExecuteEscapeTechnique(ServerPlayer player,
                                                    Spell sp,
                                                    Vec3 aiming) {
        // Only non-chargeable ACTIVE escape techniques get through. Anything else returns false
        // with no message, and the caller gets no cast.
        if (player == null || sp == null || !sp.isEscapeTechnique()
                || sp.chargeable() || sp.type() != SpellType.ACTIVE) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // The spell must be learned and must be the one equipped in the escape slot. The selected
        // spell is never consulted on this path.
        if (data == null || !data.hasSpell(sp)
                || !sp.id().equals(data.getEquippedEscapeTechniqueId())) {
            return false;
        }
        // A press while Void Escape is running is taken as an exit request and counts as success.
        // It is checked before the busy and lock checks, so exiting is not blocked by them.
        if (data.isVoidEscapeActive()) {
            VoidEscapeHandler.tryManualExitIfActive(player);
            return true;
        }
        if (data.isCharging()) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.escape_technique.busy"), true);
            return false;
        }
        // These gates mirror handleCastRequest without its SPIRIT_UNLOCK exceptions, since only
        // escape techniques can reach this point.
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, sp)) {
            return false;
        }
        if (IceShellRestraintHandler.isRestrained(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.ice_shell.action_locked"), true);
            return false;
        }
        if (SoulHookHandler.isActionLocked(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.soul_hook_spell.action_locked"), true);
            return false;
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.water_prison.caster_locked"), true);
            return false;
        }
        if (!TimeStasisHandler.canPerformStoppedTimeAction(player, sp)) return false;
        if (NascentSoulOutOfBodyHandler.blocksSpellCasting(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nascent_soul_out_of_body.blocked"), true);
            return false;
        }
        if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.meridian_frozen.caster_locked"), true);
            return false;
        }
        // A successful self-unlock from a spirit lock uses up the press and reports success, even
        // though the escape itself was not cast.
        if (SpiritLockHandler.isEntityLocked(player)
                && SpiritLockHandler.tryCastSelfUnlock(player, data)) {
            return true;
        }
        if (SpiritLockHandler.isEntityLocked(player)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.caster_locked"), true);
            return false;
        }
        // The same blood health gate as the normal path: health at or below a positive threshold
        // refuses the cast.
        float bloodHealthThreshold = bloodHealthThreshold(player, sp);
        if (bloodHealthThreshold > 0.0f && player.m_21223_() <= bloodHealthThreshold) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.blood_spell.low_health",
                    sp.displayNameForRealm(data.getRealm()), (int) bloodHealthThreshold), true);
            return false;
        }
        // The cost here uses the three-argument overload, without the extra flag the normal path
        // passes for its listed spells. The no-qi message appears only when qi is actually short;
        // other failures stay silent here.
        if (!tryExecuteActiveSpell(player, sp, aiming)) {
            long required = TechniqueBonusHelper.applySpellQiCostMultiplier(player, sp, sp.qiCost());
            if (data.getCurrentQi() < required) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.cast.no_qi",
                        sp.displayNameForRealm(data.getRealm())), true);
            }
            return false;
        }
        return true;
    }

    /**
     * 执行一次主动法术（含通用状态检查与真气扣除）。返回是否成功执行。
     */
    public static boolean tryExecuteActiveSpell(ServerPlayer player, Spell sp, Vec3 aiming) {
        // Shared by handleCastRequest and tryExecuteEscapeTechnique. The order is: state locks and
        // preflights, then data and cost, then the handler cast, then deduction, then generic
        // execution. Every false return happens before qi is deducted. A non-null aiming vector
        // replaces the look vector for Flame Dash, Blood Shadow Dash and Thunder Blink.
        if (player == null || sp == null || sp.type() != SpellType.ACTIVE) return false;

        // 万血归元已生效时再次施放即为手动解除，不扣真气。
        if (sp == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.deactivateMyriadPlayer(player)) {
            return true;
        }
        // Glacier Burial is never executed through this method, whatever the caller.
        if (sp == Spell.GLACIER_BURIAL) {
            return false;
        }
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, sp)) {
            return false;
        }
        // Unlike handleCastRequest, this ice-shell check looks at the spell being cast, not at the
        // selected one.
        if (IceShellRestraintHandler.isRestrained(player) && sp != Spell.SPIRIT_UNLOCK) {
            return false;
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            return false;
        }
        // Glacial Wall cannot be raised while the caster is spirit-locked or time-stopped. It
        // fails quietly here.
        if (sp == Spell.GLACIAL_WALL
                && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player))) {
            return false;
        }
        // When Magnetic Reversal meets a lock, stasis or an already active reversal, the request
        // goes to castPlayer and failure is returned, so no qi is taken.
        if (sp == Spell.MAGNETIC_REVERSAL
                && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)
                || MagneticReversalHandler.isActive(player))) {
            MagneticReversalHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.SPELL_REFLECTION
                && SpellReflectionHandler.preflightPlayer(player)
                != SpellReflectionHandler.FailureReason.SUCCESS) {
            SpellReflectionHandler.castPlayer(player);
            return false;
        }
        // Thunder Blink uses the same pattern: a lock, stasis or an active blink effect goes to
        // castPlayer and returns false before the cost.
        if (sp == Spell.THUNDER_BLINK
                && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)
                || ThunderBlinkHandler.activeEffect(player) != null)) {
            ThunderBlinkHandler.castPlayer(player);
            return false;
        }
        // Blood Flame Raiment fails quietly in these states. handleCastRequest has already sent
        // its recast and low-health presses to castPlayer.
        if (sp == Spell.BLOOD_FLAME_RAIMENT
                && (SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)
                || BloodFlameRaimentHandler.isActive(player)
                || player.m_21223_() < 5.0f)) {
            return false;
        }
        // Each of the three blood techniques has its own canCast gate, checked before any qi or
        // health handling.
        if (sp == Spell.BLOOD_SPIKE && !BloodSpikeHandler.canCast(player)) {
            return false;
        }
        if (sp == Spell.BLOOD_SHADOW_DASH && !BloodShadowDashHandler.canCast(player)) {
            return false;
        }
        if (sp == Spell.BLOOD_DEMON_BLADE_ART && !BloodDemonBladeArtHandler.canCast(player)) {
            return false;
        }
        // These preflights repeat the ones in handleCastRequest because tryExecuteEscapeTechnique
        // reaches this method without them. A failed preflight still calls castPlayer and returns
        // false.
        if (sp == Spell.MIRROR_WATER_CLONE
                && MirrorWaterCloneHandler.preflight(player)
                != MirrorWaterCloneHandler.FailureReason.SUCCESS) {
            MirrorWaterCloneHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.FROST_MIRROR_ARMOR
                && FrostMirrorArmorHandler.preflight(player)
                != FrostMirrorArmorHandler.FailureReason.SUCCESS) {
            FrostMirrorArmorHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.SPIRIT_ALTAR
                && SpiritAltarHandler.preflightPlayer(player) != SpiritAltarHandler.FailureReason.SUCCESS) {
            SpiritAltarHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.PERMAFROST_DOMAIN
                && PermafrostDomainHandler.preflightPlayer(player)
                != PermafrostDomainHandler.FailureReason.SUCCESS) {
            PermafrostDomainHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.preflightMyriadPlayer(player)
                != Blood03DomainHandler.FailureReason.SUCCESS) {
            Blood03DomainHandler.castMyriadPlayer(player);
            return false;
        }
        if (sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                && NineHeavensThunderPrisonHandler.preflightPlayer(player)
                != NineHeavensThunderPrisonHandler.FailureReason.SUCCESS) {
            NineHeavensThunderPrisonHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.FIVE_PEAKS_SEAL
                && FivePeaksSealHandler.preflightPlayer(player)
                != FivePeaksSealHandler.FailureReason.SUCCESS) {
            FivePeaksSealHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.KUNLUN_SACRED_TREE) {
            KunlunSacredTreeHandler.FailureReason failure = KunlunSacredTreeHandler.preflightPlayer(player);
            if (failure != KunlunSacredTreeHandler.FailureReason.SUCCESS) {
                notifyKunlunCastFailure(player, failure);
                return false;
            }
        }
        if (sp == Spell.TIDE_OF_RENEWAL
                && TideOfRenewalHandler.preflightPlayer(player)
                != TideOfRenewalHandler.FailureReason.SUCCESS) {
            TideOfRenewalHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.RUNE_THUNDER_TRAP
                && RuneThunderTrapHandler.preflightPlayer(player)
                != RuneThunderTrapHandler.FailureReason.SUCCESS) {
            RuneThunderTrapHandler.castPlayer(player);
            return false;
        }
        if (sp == Spell.WOODEN_GUARDIAN
                && WoodenGuardianHandler.preflightPlayer(player)
                != WoodenGuardianHandler.FailureReason.SUCCESS) {
            WoodenGuardianHandler.castPlayer(player);
            return false;
        }
        // Spirit Lock is refused when the handler's crosshair ward check rejects the player.
        if (sp == Spell.SPIRIT_LOCK
                && SpiritLockHandler.rejectPlayerIfCrosshairTargetWarded(player)) {
            return false;
        }
        // The data is fetched only now, because every check above works from the player alone.
        // Without data the cast fails.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // Sea of Overwhelming Blood only starts a channel here and reports success at once, with
        // no qi check or deduction in this method. A press while already charging also returns
        // true but starts nothing.
        if (sp == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            if (!data.isCharging()) {
                Blood07FormationHandler.beginChannel(player, data);
            }
            return true;
        }
        // The placement is checked again before spending. A failing placement is still passed to
        // castPlayer, and its result is discarded.
        if (sp == Spell.GLACIAL_WALL
                && !GlacialWallHandler.findPlayerPlacement(player).success()) {
            GlacialWallHandler.castPlayer(player);
            return false;
        }
        // For most spells the Dharma body trigger fires here, before the cost check. Permafrost
        // Domain and Tide of Renewal fire it only after their cast succeeds below, and the other
        // listed spells do not fire it in this method.
        if (sp != Spell.PERMAFROST_DOMAIN
                && sp != Spell.NINE_HEAVENS_THUNDER_PRISON
                && sp != Spell.FIVE_PEAKS_SEAL
                && sp != Spell.KUNLUN_SACRED_TREE
                && sp != Spell.GLACIER_BURIAL
                && sp != Spell.TIDE_OF_RENEWAL
                && sp != Spell.MYRIAD_BLOOD_REVERSION
                && sp != Spell.SEA_OF_OVERWHELMING_BLOOD) {
            DharmaBodyManifestationHandler.trigger(player);
        }

        // The fourth argument is true only for the six listed spells. handleCastRequest repeats
        // the same expression for its no-qi message, so the two must stay identical.
        long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                player,
                sp,
                sp.qiCost(),
                sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                        || sp == Spell.FIVE_PEAKS_SEAL
                        || sp == Spell.KUNLUN_SACRED_TREE
                        || sp == Spell.GLACIER_BURIAL
                        || sp == Spell.MYRIAD_BLOOD_REVERSION
                        || sp == Spell.SEA_OF_OVERWHELMING_BLOOD);
        // Too little qi fails without deducting anything or sending a message. The caller decides
        // whether to show the no-qi message.
        if (data.getCurrentQi() < actualCost) {
            return false;
        }

        // From here each handler-cast spell is cast for real. A failed cast returns false before
        // the deduction at the end, so qi is taken only after the handler reports success.
        if (sp == Spell.GLACIAL_WALL
                && !GlacialWallHandler.castPlayer(player).success()) {
            return false;
        }
        if (sp == Spell.MAGNETIC_REVERSAL
                && !MagneticReversalHandler.castPlayer(player).success()) {
            return false;
        }
        if (sp == Spell.SPELL_REFLECTION
                && !SpellReflectionHandler.castPlayer(player).success()) {
            return false;
        }
        // Flame Dash, Blood Shadow Dash and Thunder Blink use the aiming vector when one is given.
        // Blood Spike always aims along the look vector, with damage scaled from the spell's base
        // damage.
        if (sp == Spell.FLAME_DASH
                && !FlameDashHandler.cast(player,
                        aiming == null ? player.m_20154_() : aiming).success()) {
            return false;
        }
        if (sp == Spell.BLOOD_SPIKE
                && !BloodSpikeHandler.cast(player, player.m_20154_(),
                SpellScalingHelper.scaledDamageFloat(player, sp, sp.damage())).success()) {
            return false;
        }
        if (sp == Spell.BLOOD_SHADOW_DASH
                && !BloodShadowDashHandler.cast(player,
                        aiming == null ? player.m_20154_() : aiming).success()) {
            return false;
        }
        if (sp == Spell.BLOOD_DEMON_BLADE_ART
                && !BloodDemonBladeArtHandler.castPlayer(player).success()) {
            return false;
        }
        // For these spells, success is judged by a non-null returned object (domain, effect,
        // altar, seal, tide, trap or guardian) rather than by a success flag.
        if (sp == Spell.MYRIAD_BLOOD_REVERSION
                && Blood03DomainHandler.castMyriadPlayer(player).domain() == null) {
            return false;
        }
        if (sp == Spell.THUNDER_BLINK
                && !ThunderBlinkHandler.castPlayer(player,
                        aiming == null ? player.m_20154_() : aiming).success()) {
            return false;
        }
        if (sp == Spell.BLOOD_FLAME_RAIMENT
                && !BloodFlameRaimentHandler.castPlayer(player).success()) {
            return false;
        }
        if (sp == Spell.MIRROR_WATER_CLONE
                && !MirrorWaterCloneHandler.castPlayer(player).success()) {
            return false;
        }
        if (sp == Spell.FROST_MIRROR_ARMOR
                && FrostMirrorArmorHandler.castPlayer(player).effect() == null) {
            return false;
        }
        if (sp == Spell.SPIRIT_ALTAR
                && SpiritAltarHandler.castPlayer(player).altar() == null) {
            return false;
        }
        // Permafrost Domain fires the Dharma body trigger only after its domain has been created.
        // It was kept out of the early trigger above.
        if (sp == Spell.PERMAFROST_DOMAIN) {
            if (PermafrostDomainHandler.castPlayer(player).domain() == null) return false;
            DharmaBodyManifestationHandler.trigger(player);
        }
        if (sp == Spell.NINE_HEAVENS_THUNDER_PRISON
                && NineHeavensThunderPrisonHandler.castPlayer(player).domain() == null) {
            return false;
        }
        if (sp == Spell.FIVE_PEAKS_SEAL
                && FivePeaksSealHandler.castPlayer(player).seal() == null) {
            return false;
        }
        // Kunlun also needs a non-null seed. Because Kunlun is excluded from the done message in
        // handleCastRequest, its activation message is sent here instead.
        if (sp == Spell.KUNLUN_SACRED_TREE) {
            KunlunSacredTreeHandler.CastResult result = KunlunSacredTreeHandler.castPlayer(player);
            if (!result.success() || result.seed() == null) {
                notifyKunlunCastFailure(player, result.reason());
                return false;
            }
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.kunlun_sacred_tree.activated"), true);
        }
        if (sp == Spell.TIDE_OF_RENEWAL) {
            if (TideOfRenewalHandler.castPlayer(player).tide() == null) return false;
            DharmaBodyManifestationHandler.trigger(player);
        }
        if (sp == Spell.RUNE_THUNDER_TRAP
                && RuneThunderTrapHandler.castPlayer(player).trap() == null) {
            return false;
        }
        if (sp == Spell.WOODEN_GUARDIAN
                && WoodenGuardianHandler.castPlayer(player).guardian() == null) {
            return false;
        }
        // The adjusted cost is deducted exactly once. For example, 1000 qi and a cost of 300 leave
        // 700. The sync then sends the new value to the client.
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        CapabilityEvents.syncToClient(player);

        // The power bonus percent is read once and passed on. executeActiveSpell turns it into
        // explosion power, knockback strength and effect durations.
        int powerPct = SpellScalingHelper.powerBonusPercent(player, sp);
        // Generic execution runs only for spells that had no handler cast above. This list is
        // identical to the one in handleCastRequest's failure branch, and both must change
        // together.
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
                && sp != Spell.WOODEN_GUARDIAN) {
            executeActiveSpell(player, sp, powerPct);
        }
        // The physique hook runs for every success that reaches this line, handler-cast spells
        // included. It does not run for the Sea channel start or the Myriad deactivation, which
        // return earlier.
        PhysiqueBonusHelper.onSpellCast(player, sp);
        return true;
    }

    /**
     * Acts only when Myriad Blood Reversion is the selected spell. It returns the handler's
     * answer, so false, meaning nothing was ended, lets the normal cast go on.
     */
    private static boolean tryDeactivateSelectedMyriad(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
            || !Spell.MYRIAD_BLOOD_REVERSION.id().equals(data.getSelectedSpellId())) {
            return false;
        }
        return Blood03DomainHandler.deactivateMyriadPlayer(player);
    }

    /**
     * True only when SPIRIT_UNLOCK is both selected and learned. It is false when the player has
     * no data.
     */
    private static boolean hasSpiritUnlockSelected(ServerPlayer player) {
        return CultivationCapability.get(player)
            .map(data -> Spell.SPIRIT_UNLOCK.id().equals(data.getSelectedSpellId())
                && data.hasSpell(Spell.SPIRIT_UNLOCK))
            .orElse(false);
    }

    /**
     * Performs the effect for generic-path spells. It assumes all gates were passed and qi was
     * paid by tryExecuteActiveSpell, and does no checks of its own beyond the level.
     */
    private static void executeActiveSpell(ServerPlayer player, Spell sp, int powerPctBonus) {
        ServerLevel level = player.m_284548_();
        if (level == null) return;
        // The look and eye vectors are sampled once and shared by every case below.
        Vec3 look = player.m_20154_();
        Vec3 eye = player.m_146892_();

        switch (sp) {
            case FIREBALL -> {
                // 火球术：引爆 power 基础 1，加成每 +30% 提升一级（上限 5）。
                // 同时把基础直接伤害塞进火球自身的 extraDamage 字段，命中目标时一并造成。
                int explosionPower = Math.min(5, Math.max(1, 1 + powerPctBonus / 30));
                int extraOnHit = SpellScalingHelper.scaledDamage(player, sp);
                TeldavoFireballEntity ball = new TeldavoFireballEntity(level, player,
                        look.f_82479_, look.f_82480_, look.f_82481_, explosionPower);
                ball.setExtraDamage(extraOnHit);
                // The ball spawns one block out along the horizontal look components, and the
                // vertical component is halved, so it starts clear of the caster.
                ball.m_6034_(player.m_20185_() + look.f_82479_, player.m_20188_() + look.f_82480_ * 0.5,
                        player.m_20189_() + look.f_82481_);
                level.m_7967_(ball);
            }
            case GREAT_FIREBALL -> {
                // 大火球术：以基础真气消耗构造火球实体，伤害倍率随施法者加成。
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
                // 天裂剑气：在眼前 1.5 格生成剑气实体，沿视线方向飞出。
                Vec3 spawnPos = player.m_146892_().m_82549_(player.m_20154_().m_82490_(1.5));
                SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(
                    level, player, spawnPos, player.m_20154_().m_82541_(), false);
                // The base damage of 1000 is scaled by the caster's bonuses before it is stored on
                // the aura.
                aura.setDamage(SpellScalingHelper.scaledDamageFloat(player, sp, 1000.0f));
                level.m_7967_(aura);
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0f, 1.3f);
            }
            case CLEAR_MIND -> {
                // 清心：驱散所有有害状态 + 灭火。先收集再清除，避免迭代时修改状态集合。
                List<MobEffect> harmful = new ArrayList<>();
                for (MobEffectInstance eff : player.m_21220_()) {
                    if (eff.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                        harmful.add(eff.m_19544_());
                    }
                }
                for (MobEffect e : harmful) {
                    player.m_21195_(e);
                }
                // This runs after the effect loop, so the caster leaves the spell both cleansed
                // and no longer burning.
                player.m_7311_(0);
            }
            // These cases hand the whole effect to the named handler. Any checks for them happened
            // earlier in handleCastRequest or inside the handler.
            case TIME_STASIS -> TimeStasisHandler.castSingleOrRelease(player);
            case SWORD_FLIGHT -> SwordFlightHandler.start(player);
            case CORE_SELF_DESTRUCT -> CoreSelfDestructHandler.cast(player);
            case NASCENT_SOUL_OUT_OF_BODY -> NascentSoulOutOfBodyHandler.toggle(player);
            case DIVINE_SENSE -> DivineSenseHandler.singleScan(player);
            case TAISHANG_LIFE_BALANCE -> LifeBalanceHandler.castTap(player);
            case REALM_PRESSURE -> RealmPressureHandler.castTap(player);
            case SOUL_HOOK -> castSoulHook(player, level);
            case SPIRIT_LOCK -> SpiritLockHandler.castLock(player);
            case SPIRIT_UNLOCK -> SpiritLockHandler.castUnlock(player);
            case FLYING_SWORD -> {
                // 飞剑出窍：从玩家身前生成一柄飞剑并朝视线方向飞出。
                Vec3 spawnPos = new Vec3(
                    player.m_20185_() + look.f_82479_ * 1.0,
                    player.m_20188_() - 0.1,
                    player.m_20189_() + look.f_82481_ * 1.0);
                // 目标点 = 视线前方 50 格处
                Vec3 targetPos = eye.m_82549_(look.m_82490_(50.0));
                // Direct-hit damage is scaled from the spell, and the sword aims at the point 50
                // blocks ahead.
                SwordProjectileEntity sword = new SwordProjectileEntity(level, player, spawnPos, targetPos, false, true);
                sword.setDirectHitDamage(SpellScalingHelper.scaledDamage(player, sp));
                level.m_7967_(sword);
            }
            case STAR_FALL -> {
                // 天降陨星：在玩家正上方降下一颗陨石，陨石降落到准星指向的方块
                Vec3 eyePos = player.m_146892_();
                // The ray runs 1000 blocks using collision shapes and ignoring fluids. On a miss,
                // the meteor aims at the ray's far end instead.
                Vec3 target = eyePos.m_82549_(player.m_20154_().m_82490_(1000.0));
                ClipContext ctx = new ClipContext(
                    eyePos, target,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player);
                HitResult hr = level.m_45547_(ctx);
                Vec3 actualTarget = hr.m_6662_() != HitResult.Type.MISS
                    ? hr.m_82450_() : target;
                // The meteor always spawns 60 blocks above the caster's horizontal position, so
                // against distant targets it falls at a slant.
                Vec3 spawnPos = new Vec3(player.m_20185_(), player.m_20188_() + 60.0, player.m_20189_());
                MeteorEntity meteor = new MeteorEntity(level, player, spawnPos, actualTarget, 0, 2.0f);
                meteor.setDamageMultiplier(SpellScalingHelper.damageMultiplier(player, sp));
                level.m_7967_(meteor);
            }
            case ICE_LANCE -> {
                // 冰剑：沿视线方向发射冰剑投射物。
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
                // 浪涌：沿水平方向发射浪潮，并把施法视觉同步给客户端。
                Vec3 dir = SurgingWaveProjectileEntity.horizontalLaunchDirection(player, look);
                SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, player);
                wave.setDamage(SpellScalingHelper.scaledDamage(player, sp));
                Vec3 spawnPos = SurgingWaveProjectileEntity.launchPosition(player, dir);
                wave.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
                wave.launch(dir);
                level.m_7967_(wave);
                // The main hand swings, and the visual packet carries the wave's own seed, so the
                // client visual uses the same seed as the spawned entity.
                player.m_21011_(InteractionHand.MAIN_HAND, true);
                SurgingWaveCastVisualPacket.send(level, player, spawnPos, dir, wave.visualSeed());
                SurgingWaveProjectileEntity.playLaunchSound(level, spawnPos, SoundSource.PLAYERS);
            }
            case LIGHTNING_ARC -> LightningArcHandler.cast(player);
            case VERDANT_BIND -> VerdantBindHandler.cast(player);
            case WATER_PRISON -> WaterPrisonHandler.cast(player);
            case LIGHTNING_BOLT -> {
                // A 30-block block ray. On a miss, the strike lands 20 blocks ahead of the eye
                // instead of at the end of the ray.
                BlockHitResult hit = raycastBlock(player, 30.0);
                Vec3 pos = (hit.m_6662_() == HitResult.Type.MISS)
                    ? eye.m_82549_(look.m_82490_(20.0))
                    : hit.m_82450_();
                SpellLightningHelper.strike(level, player, pos,
                    SpellScalingHelper.scaledDamageFloat(player, sp, 5.0f));
            }
            // The projectile damage is scaled from the spell's base damage.
            case PALM_THUNDER -> PalmThunderHandler.spawnProjectile(player, look,
                SpellScalingHelper.scaledDamageFloat(player, sp, sp.damage()));
            case WIND_BLADE -> {
                // The box is the caster's bounding box grown by 5 blocks. Each living target
                // except the caster must pass both the soul-state and the sect checks.
                AABB box = player.m_20191_().m_82400_(5.0);
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> e != player);
                for (LivingEntity t : targets) {
                    if (!SoulStateHandler.canOrdinaryAffect(player, t)) continue;
                    if (!SectCombatHandler.canApplyOffensiveEffect(player, t)) continue;
                    Vec3 dir = t.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                    // Both vectors have unit length, so the dot product is the cosine of the angle
                    // between them. A limit of 0.3 keeps targets within about 72.5 degrees of the
                    // look direction.
                    if (dir.m_82526_(look) < 0.3) continue; // 只命中玩家前方的目标
                    t.m_6469_(SpellDamageSourceHelper.directSpell(player),
                        SpellScalingHelper.scaledDamage(player, sp));
                    // Strength is 1.5 plus the bonus as a fraction, so a 50% bonus gives 2.0.
                    t.m_147240_(1.5 + powerPctBonus / 100.0,
                        -dir.f_82479_, -dir.f_82481_);
                }
            }
            case POISON_MIST -> {
                AABB box = player.m_20191_().m_82400_(4.0);
                // Durations are in ticks: a 50% bonus gives 100 + 100 = 200 ticks, 10 seconds at
                // 20 ticks per second. Amplifier 1 applies the effect's second level.
                int duration = 100 + powerPctBonus * 2;
                for (LivingEntity t : level.m_6443_(LivingEntity.class, box, e -> e != player)) {
                    if (!SoulStateHandler.canOrdinaryAffect(player, t)) continue;
                    if (!SectCombatHandler.canApplyOffensiveEffect(player, t)) continue;
                    t.m_7292_(new MobEffectInstance(
                        MobEffects.f_19614_, duration, 1));
                }
            }
            case WITHER_TOUCH -> WitherTouchHandler.cast(player);
            case ARROW_VOLLEY -> {
                // 同时射 3 支箭：左中右偏移
                for (int i = -1; i <= 1; i++) {
                    Arrow arrow = new Arrow(level, player);
                    Vec3 spread = look.m_82520_(i * 0.05, 0, i * 0.05);
                    arrow.m_6686_(spread.f_82479_, spread.f_82480_, spread.f_82481_, 2.5f, 1.0f);
                    arrow.m_36781_(
                        SpellScalingHelper.scaledDamageDouble(player, sp, Math.max(4.0, arrow.m_36789_())));
                    level.m_7967_(arrow);
                }
            }
            case EARTH_SPIKE -> {
                // 地刺：在视线命中的方块处（最远 20 格）引发不破坏方块的爆炸，威力 2~4 随加成提升。
                BlockHitResult hit = raycastBlock(player, 20.0);
                // A miss within 20 blocks produces no explosion.
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    Vec3 p = hit.m_82450_();
                    // For example, a 60% bonus gives 2 + 1 = 3, a 100% bonus gives 4, and a 150%
                    // bonus gives 5, which is capped to 4.
                    int power = Math.min(4, 2 + powerPctBonus / 50);
                    level.m_254849_(player, p.f_82479_, p.f_82480_, p.f_82481_, power,
                            Level.ExplosionInteraction.NONE);
                }
            }
            case STONE_BULLET -> {
                // 石弹：沿视线方向发射一颗石弹，伤害随加成提升。
                StoneBulletEntity bullet = new StoneBulletEntity(level, player);
                bullet.setDamage(SpellScalingHelper.scaledDamage(player, sp));
                // The bullet starts 0.8 blocks out horizontally and slightly below eye height,
                // then launches at speed 2.2 with a spread of 0.1.
                bullet.m_6034_(player.m_20185_() + look.f_82479_ * 0.8,
                        player.m_20188_() - 0.05 + look.f_82480_ * 0.4,
                        player.m_20189_() + look.f_82481_ * 0.8);
                bullet.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 2.2f, 0.1f);
                level.m_7967_(bullet);
            }
            case HEAVEN_PIERCING_CONE -> {
                Vec3 dir = HeavenPiercingConeEntity.safeDirection(look);
                HeavenPiercingConeEntity cone = new HeavenPiercingConeEntity(level, player);
                // Damage comes from scaledDamage. The other configure arguments are fixed values.
                cone.configure(SpellScalingHelper.scaledDamage(player, sp), 3.4D, 1, 0, true);
                Vec3 spawnPos = HeavenPiercingConeEntity.safeSideLaunchPosition(level, player, dir);
                // The aim point is taken up to 1000 blocks along the crosshair. launchDir corrects
                // for the cone starting beside the caster instead of at the eye, and the velocity
                // is that direction scaled by 3.4.
                Vec3 targetPos = raycastCrosshairTarget(player, 1000.0D);
                Vec3 launchDir = HeavenPiercingConeEntity.aimDirectionFromSide(spawnPos, targetPos, dir);
                cone.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
                cone.m_20256_(launchDir.m_82490_(3.4D));
                level.m_7967_(cone);
            }
            // The handler receives 80 plus 2 per bonus percent, so a 25% bonus gives 130.
            case SUN_FLARE -> SunFlareHandler.cast(player, 80 + powerPctBonus * 2);
            case SHADOW_STEP -> {
                // 视线射线最远 30 格，命中方块则停在命中点前 0.6 格，否则瞬移 30 格。
                BlockHitResult hit = raycastBlock(player, 30.0);
                Vec3 dest;
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    // On a miss, the destination is 30 blocks from the eye, so it is measured from
                    // eye height rather than the feet.
                    dest = eye.m_82549_(look.m_82490_(30.0));
                } else {
                    Vec3 hitPos = hit.m_82450_();
                    dest = hitPos.m_82546_(look.m_82490_(0.6)); // 停在目标前 0.6 块
                }
                // The teleport happens before the fall distance is reset.
                player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                // 清零坠落距离，避免坠落伤害
                player.f_19789_ = 0;
            }
            case SOARING -> {
                // 给予一段时长的漂浮效果
                int duration = 100 + powerPctBonus * 2;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19620_, duration, 1));
            }
            case SPEED_BURST -> {
                // Speed Burst, Invisibility, Iron Body, Water Affinity, Night Eye and Fire
                // Protection all work the same way: a base duration plus a multiple of the bonus.
                // For example, Speed Burst with a 50% bonus lasts 200 + 100 = 300 ticks.
                int duration = 200 + powerPctBonus * 2;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, duration, 1));
            }
            case INVISIBILITY -> {
                int duration = 200 + powerPctBonus * 4;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19609_, duration, 0));
            }
            // Heals 6.0 scaled by the spell's damage scaling, applied in the same way as damage.
            case HEALING_TOUCH -> player.m_5634_(
                SpellScalingHelper.scaledDamageFloat(player, sp, 6.0f));
            case IRON_BODY -> {
                int duration = 200 + powerPctBonus * 2;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_, duration, 1));
            }
            case WATER_AFFINITY -> {
                // At a 0% bonus this is 600 ticks (30 seconds). Each bonus percent adds 6 ticks.
                int duration = 600 + powerPctBonus * 6;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19608_, duration, 0));
            }
            case NIGHT_EYE -> {
                // Night Eye with a 50% bonus lasts 1200 + 600 = 1800 ticks, about 90 seconds.
                int duration = 1200 + powerPctBonus * 12;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19611_, duration, 0));
            }
            case FIRE_PROTECTION -> {
                int duration = 400 + powerPctBonus * 4;
                player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_, duration, 0));
            }
            case TRUTH_SIGHT_EYE -> {
                int radius         = 200;   // 扫描三维半径
                int localGlowDurationTicks = 1200;  // 60 秒
                // 收集周围活生物，发包让它们仅在施法者客户端发光
                AABB box = new AABB(player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
                                    player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius);
                List<Integer> revealed = new ArrayList<>();
                for (LivingEntity t : level.m_6443_(LivingEntity.class, box, e -> e.m_6084_())) {
                    if (t == player) continue;
                    if (!SoulStateHandler.canOrdinaryAffect(player, t)) continue;
                    // Entity ids are collected rather than entities, because only the ids are sent
                    // to the caster's client.
                    revealed.add(t.m_19879_());
                }
                // Only the caster receives this packet, so other players see no change on the
                // revealed entities.
                ClientOnlyGlowPacket.send(player, revealed, localGlowDurationTicks);
                // 顺带解除施法者的失明
                if (player.m_21023_(MobEffects.f_19610_)) {
                    player.m_21195_(MobEffects.f_19610_);
                }
            }
            // Every spell without a case, including the handler-cast ones, reaches default and
            // does nothing here.
            default -> { /* 其余法术不在此处执行 */ }
        }
    }

    /**
     * Returns the health floor for the three blood techniques from their handlers, or 0 for every
     * other spell. Both entry points refuse a cast when health is at or below a positive floor.
     */
    private static float bloodHealthThreshold(Player player, Spell spell) {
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

    /** 玩家视线指向最远 maxDist 格的方块命中结果。无命中返回 miss。 */
    private static BlockHitResult raycastBlock(Player player, double maxDist) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(maxDist));
        // Uses outline shapes and ignores fluids. STAR_FALL instead uses collision shapes for its
        // own ray.
        return player.m_9236_().m_45547_(new ClipContext(eye, end,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    /**
     * Returns the block hit point, or on a miss the point maxDist blocks along the look from the
     * eye, so the caller always gets a usable target.
     */
    private static Vec3 raycastCrosshairTarget(Player player, double maxDist) {
        BlockHitResult hit = raycastBlock(player, maxDist);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            return hit.m_82450_();
        }
        return player.m_146892_().m_82549_(player.m_20154_().m_82490_(maxDist));
    }
}
