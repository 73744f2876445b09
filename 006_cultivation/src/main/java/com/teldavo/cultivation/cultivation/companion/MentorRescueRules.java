/*
 * Stateless checks and geometry for mentor rescue trips: which dimensions and entities are
 * excluded, whether a mentor is tied up elsewhere, whether it can move or rift-travel, who counts
 * as an enemy, and where to land. The checks stack: excluded feeds anchorEligible, which feeds
 * mobile, which feeds fast, so each later test is stricter than the one before it. parked and
 * otherDuty scan the sect saved data of every server level, so a duty recorded in any level blocks
 * the mentor.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.sect.SectExclusiveDuty274;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MentorRescueRules {
    private MentorRescueRules() {
    }

    /**
     * Compares keys by identity; only the four listed mod dimensions are excluded.
     */
    public static boolean excludedDimension(ResourceKey<Level> dim) {
        return dim == ModDimensions.INNER_WORLD || dim == ModDimensions.BATTLE_HISTORY
                || dim == ModDimensions.SMALL_DONGTIAN || dim == ModDimensions.DIFU;
    }

    /**
     * Returns true at the first level whose sect data shows the id away on an expedition or tower
     * trial, or busy in a duel.
     */
    public static boolean parked(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            SectSavedData sect = SectSavedData.get(level);
            if (sect.expedition.away(id) || sect.towerTrial.away(id) || sect.duel.busy(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean otherDuty(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            // body is null when this level holds no cultivator with the id, so the duty check
            // still runs on the sect data alone.
            WanderingCultivatorEntity body = level.m_8791_(id) instanceof WanderingCultivatorEntity cultivator
                    ? cultivator : null;
            if (SectExclusiveDuty274.otherThanRescue(SectSavedData.get(level), id, body) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spar participants are always excluded. Any other entity passes only if it is in a
     * ServerLevel outside the excluded dimensions and is not a player with either checked flag, a
     * cultivator in soul state or heart demon trial, a player in an active inner world trial, or a
     * companion in soul state. Such an entity is then excluded only when parked. An entity whose
     * level is not a ServerLevel yields true.
     */
    public static boolean excluded(LivingEntity entity) {
        if (SparRuntime.participating(entity)) {
            return true;
        }
        if (entity.m_9236_() instanceof ServerLevel level && !excludedDimension(level.m_46472_())
                && !(entity instanceof Player player && (player.m_7500_() || player.m_5833_()))
                && !(entity instanceof WanderingCultivatorEntity cultivator
                && (cultivator.isNpcSoulState() || cultivator.isHeartDemonTrial()))
                && !(entity instanceof ServerPlayer serverPlayer
                && InnerWorldTrialManager.isTrialSessionActive(serverPlayer))
                && !(CompanionActors.data(entity) != null && CompanionActors.data(entity).isSoulState())) {
            return parked(level.m_7654_(), entity.m_20148_());
        }
        return true;
    }

    public static boolean anchorEligible(WanderingCultivatorEntity cultivator) {
        Entity.RemovalReason reason = cultivator.m_146911_();
        // A removed cultivator still qualifies when it was only unloaded with its chunk or with a
        // player, so a mentor in unloaded terrain can be woken.
        boolean unloading = reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER;
        return cultivator.m_21223_() > 0f && (!cultivator.m_213877_() || unloading)
                && !excluded(cultivator);
    }

    /**
     * Adds to anchorEligible the states that stop the cultivator acting on its own: another sect
     * duty, control suppression, time stasis, Meng Po control, trading freeze or ambient sect
     * presentation.
     */
    public static boolean mobile(WanderingCultivatorEntity cultivator) {
        return anchorEligible(cultivator)
                && !otherDuty(cultivator.m_20194_(), cultivator.m_20148_())
                && !cultivator.isCombatActionSuppressedByControl()
                && !TimeStasisHandler.isEntityStopped(cultivator)
                && !MengPoForceHandler.isControlled(cultivator)
                && !cultivator.isTradingFreeze()
                && !cultivator.blocksRealResourceSpendForSectAmbientPresentation();
    }

    /**
     * Rift travel needs mobility, human form, Shatter Void known and castable at the current
     * realm, and qi at least its cast cost.
     */
    public static boolean fast(WanderingCultivatorEntity c) {
        return mobile(c) && !c.isBeastFormCombat()
                && NpcSpellCaster.knows(c, Spell.SHATTER_VOID)
                && Spell.canCastAtRealm(Spell.SHATTER_VOID, c.getRealm())
                && c.getCurrentQi() >= NpcSpellCaster.spellCostForCast(c, Spell.SHATTER_VOID);
    }

    /**
     * Rejects null, self, dead or removed targets and players with either checked flag, then the
     * master's ledger partner, then same-sect members; anything left is an enemy only if the sect
     * combat handler allows an offensive effect.
     */
    public static boolean enemy(LivingEntity master, LivingEntity target) {
        if (master == null || target == null || master == target || !target.m_6084_()
                || target.m_213877_() || target instanceof Player player
                && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        MinecraftServer server = master.m_20194_();
        if (target.m_20148_().equals(CompanionLedger.get(server).partner(master.m_20148_()))) {
            return false;
        }
        return !SectSavedData.get((ServerLevel) target.m_9236_()).sameSect(master, target)
                && SectCombatHandler.canTargetOffensiveEffect(master, target);
    }

    // Horizontal point towards the foe, at most 1.6 blocks from the pupil.
    public static Vec3 between(Vec3 child, Vec3 foe) {
        // Y is zeroed so the point stays level with the pupil. Half the gap is used when the foe
        // is closer than 3.2 blocks: a foe 2 blocks away gives a point 1 block out, a foe 10
        // blocks away gives 1.6.
        Vec3 offset = foe.m_82546_(child).m_82542_(1, 0, 1);
        return child.m_82549_(offset.m_82541_()
                .m_82490_(Math.min(1.6, offset.m_82553_() / 2)));
    }

    // Point 4 blocks from the foe on the master's side.
    public static Vec3 inFront(LivingEntity master, LivingEntity foe) {
        Vec3 offset = master.m_20182_().m_82546_(foe.m_20182_()).m_82542_(1, 0, 1);
        // Master and foe at the same horizontal spot give no direction to step back along, so +X
        // is used instead.
        if (offset.m_82556_() < 1.0E-6) {
            offset = new Vec3(1, 0, 0);
        }
        return foe.m_20182_().m_82549_(offset.m_82541_()
                .m_82490_(4.0));
    }
}
