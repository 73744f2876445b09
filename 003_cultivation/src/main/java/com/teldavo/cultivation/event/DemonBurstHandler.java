/*
 * Turns a lethal hit on a demon still in human form into a forced reveal of its beast form instead
 * of a death, for players, WanderingCultivatorEntity NPCs and BeastCombatant beasts. tryBurst
 * first needs a server level and a damage source that LethalSaveDamageRules accepts, then
 * dispatches by entity type to burstPlayer, burstNpc or an inline beast branch. Each branch checks
 * form and the burst cooldown, leaves human form, stamps new deadlines from DemonFormRules counted
 * from the same tick, clears harmful effects, then shares playFormChangeFx and the chat
 * announcement. A true result tells the caller the reveal replaced the death; false leaves normal
 * death handling in place.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.HarmfulEffectCleanser;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** One funnel for every demon's fatal-blow reveal, whether for a player, an NPC or a beast. */
public final class DemonBurstHandler {

    private DemonBurstHandler() {
    }

    /** Whether the blow was the demon's actual human-to-beast reveal rather than ordinary death handling. */
    public static boolean tryBurst(@Nullable LivingEntity entity, @Nullable DamageSource source) {
        // Null or client-side entities never burst; the server level also supplies the game time
        // that every deadline below is measured from.
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        // Sources that LethalSaveDamageRules says cannot be prevented go straight to normal death,
        // before any form state is touched.
        if (!LethalSaveDamageRules.canPrevent(source)) return false;
        long now = level.m_46467_();
        if (entity instanceof ServerPlayer player) return burstPlayer(level, player, source, now);
        if (entity instanceof WanderingCultivatorEntity npc) return burstNpc(level, npc, source, now);
        // Beast branch: the entity must be in human form and must not carry the metamorphosis
        // start tag; a fox bursts at once, any other beast only when DemonFormRules.burstReady
        // accepts the stored native_burst_ready time. Players and NPCs never reach this branch
        // because they return above.
        if (entity instanceof BeastCombatant beast && beast.humanForm() && !entity.getPersistentData()
                .m_128441_("teldavo_cultivation:beast_metamorphosis_start")
                && (QingqiuFoxRules.isFox(entity) || DemonFormRules.burstReady(entity.getPersistentData()
                .m_128454_("teldavo_cultivation:native_burst_ready"), now))) {
            // Beast form state lives in persistent NBT rather than a capability, so the form flag
            // and the next burst deadline are written straight to the tags.
            entity.getPersistentData().m_128379_("teldavo_cultivation:beast_human_form", false);
            entity.getPersistentData().m_128356_("teldavo_cultivation:native_burst_ready", DemonFormRules.burstDeadline(now));
            QingqiuDivineArts.cancel(entity);
            entity.m_5810_();
            beast.asMob().m_21573_().m_26573_();
            entity.m_20242_(false);
            entity.m_20256_(Vec3.f_82478_);
            entity.m_6210_();
            HarmfulEffectCleanser.clear(entity);
            entity.m_21153_(entity.m_21233_());
            entity.f_19802_ = 20;
            BeastMetamorphosisHandler.sync(beast, null);
            playFormChangeFx(level, entity);
            announce(level, entity.m_5446_());
            return true;
        }
        // Any other entity type, or a beast that fails the form, metamorphosis or cooldown checks,
        // dies normally.
        return false;
    }

    private static boolean burstPlayer(ServerLevel level, ServerPlayer player, @Nullable DamageSource source,
                                       long now) {
        // A player without the cultivation capability is treated like a non-demon and is not
        // saved.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getRace() != Race.DEMON) return false;
        // Only a demon still in human form has a beast body to reveal.
        if (!data.isHumanForm()) return false;
        // Qingqiu foxes may always burst; other demons wait for the burst cooldown.
        if (!QingqiuFoxRules.isFox(player) && !DemonFormRules.burstReady(data.getBurstReadyAt(), now)) return false;
        QingqiuDivineArts.cancel(player);
        player.m_5810_();
        // Unlike the NPC and beast paths, the player path also disables the transformation spell
        // and sets a form-toggle deadline; all three deadlines come from the same now.
        data.setSpellEnabled(Spell.DEMON_TRANSFORMATION, false);
        data.setHumanForm(false);
        data.setBurstReadyAt(DemonFormRules.burstDeadline(now));
        data.setBeastLockUntil(DemonFormRules.beastLockDeadline(now));
        data.setFormToggleReadyAt(DemonFormRules.toggleDeadline(now));
        HarmfulEffectCleanser.clear(player);
        // The race-form refresh runs before the next line so that line reads the value as it
        // stands after the form change.
        TechniqueEffectHandler.refreshRaceFormMaxHealth(player);
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 20;
        // The capability is synced only after every data field above is set, so the client
        // receives the finished beast-form state.
        CapabilityEvents.syncToClient(player);
        BeastFormSyncHandler.startAnimation(player, BeastFormAnimationRules.FormTrack.REVEAL);
        playFormChangeFx(level, player);
        announce(level, player.m_5446_());
        return true;
    }

    private static boolean burstNpc(ServerLevel level, WanderingCultivatorEntity npc,
                                    @Nullable DamageSource source, long now) {
        // NPC form and deadlines live on the entity itself, so there is no capability sync, spell
        // or toggle deadline here.
        if (npc.race() != Race.DEMON || !npc.humanForm()) return false;
        // Heart-demon trial copies and souls never burst.
        if (npc.isHeartDemonTrial() || npc.isNpcSoulState()) return false;
        if (!QingqiuFoxRules.isFox(npc) && !DemonFormRules.burstReady(npc.getDemonBurstReadyAt(), now)) return false;
        npc.setNpcHumanForm(false);
        npc.setDemonBurstReadyAt(DemonFormRules.burstDeadline(now));
        npc.setDemonBeastLockUntil(DemonFormRules.beastLockDeadline(now));
        HarmfulEffectCleanser.clear(npc);
        npc.m_21153_(npc.m_21233_());
        npc.f_19802_ = 20;
        BeastFormSyncHandler.startAnimation(npc, BeastFormAnimationRules.FormTrack.REVEAL);
        playFormChangeFx(level, npc);
        announce(level, npc.m_5446_());
        // The attacker responsible for the blow is remembered as a threat.
        if (source != null && source.m_7639_() instanceof LivingEntity attacker && attacker != npc) {
            npc.rememberDamageThreat(attacker);
        }
        return true;
    }

    /** Audiovisual emphasis for the same switch already performed by authoritative gameplay code. */
    public static void playFormChangeFx(ServerLevel level, LivingEntity entity) {
        // Only called after the state change has already been made by a burst branch, so these
        // particles and sounds never decide gameplay.
        Vec3 center = new Vec3(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5,
                entity.m_20189_());
        level.m_8767_(ParticleTypes.f_123799_, center.f_82479_, center.f_82480_, center.f_82481_,
                48, 0.55, 0.75, 0.55, 0.03);
        level.m_8767_(ParticleTypes.f_123784_, center.f_82479_, center.f_82480_, center.f_82481_,
                60, 0.6, 0.8, 0.6, 0.05);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                3, 0.3, 0.3, 0.3, 0.0);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE,
                1.0F, 0.62F);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12513_, SoundSource.HOSTILE,
                0.7F, 0.75F);
    }

    private static void announce(ServerLevel level, Component name) {
        // Without a server there is no player list to broadcast to, so the announcement is
        // skipped.
        if (level.m_7654_() == null) return;
        level.m_7654_().m_6846_().m_240416_(Component.m_237110_(
                "message.teldavo_cultivation.demon_burst.announce", name)
                .m_130940_(ChatFormatting.DARK_RED), false);
    }
}
