/*
 * Works out and applies the cultivation loss a player suffers when killed in combat by another
 * being. capture checks eligibility, resolves who is responsible for the death, and freezes the
 * player's current step alongside the step previous() derives from it. The resulting Plan is
 * handed to apply, which writes the lower step into the data, messages the player and syncs the
 * client. A null Plan from capture means no penalty, and apply treats it as a no-op.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.DeathRealmLossRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * 玩家战斗死亡惩罚的纯计划。
 */
public final class CombatDeathPenalty {
    private CombatDeathPenalty() {}

    /**
     * One cultivation position: realm, sub-stage, qi layer, and the loose-immortal tribulation
     * count.
     */
    public record Step(Realm realm, SubStage stage, long qiLayer, int looseLevel) {}
    /**
     * Pairs the frozen pre-death step with the step to demote to; apply compares the two to pick
     * the message.
     */
    public record Plan(Step before, Step after) {}

    public static Plan capture(LivingDeathEvent event, ServerPlayer player, CultivationData data) {
        if (data == null || data.isSoulState() || player.m_7500_() || player.m_5833_()
                || !DeathRealmLossRules.enabled(player, data)) {
            return null;
        }
        LivingEntity actor = CombatAttackerResolver.resolve(player.m_284548_(), event.getSource());
        if (actor == null && event.getSource().m_7639_() instanceof LivingEntity credited) actor = credited;
        if (actor == null) actor = player.m_21232_();
        // Walks up the owner chain of tamed creatures so a pet's kill is blamed on its owner. The
        // chain stops at a null owner or a self-owned animal, and the depth cap of 8 bounds cyclic
        // or very long chains.
        for (int depth = 0; actor instanceof TamableAnimal tame && depth < 8; depth++) {
            LivingEntity owner = tame.m_269323_();
            if (owner == null || owner == actor) break;
            actor = owner;
        }
        // 须死于他者之手：归咎给自己的死亡不算。
        if (actor == null || actor.m_20148_().equals(player.m_20148_())
                || !(actor instanceof Player || actor instanceof Mob
                || actor instanceof CultivatorLike)) return null;
        // The snapshot is taken here, before any demotion, so the message in apply can compare
        // against it.
        Step before = new Step(data.getRealm(), data.getSubStage(),
                data.getQiLayer(), data.getLooseImmortalTribulations());
        return new Plan(before, previous(before));
    }

    public static void apply(Plan plan, ServerPlayer player, CultivationData data) {
        if (plan == null) return;
        Step target = plan.after();
        // Also passes a value read from the player's level alongside the target step.
        data.applyCombatDeathDemotion(target.realm(), target.stage(), target.qiLayer(),
                target.looseLevel(), player.m_284548_().m_46467_());
        // Realms with sub-stages show a combined realm plus stage label; other realms show the
        // realm name alone.
        Component label = target.realm().hasSubStages()
                ? Component.m_237110_("screen.teldavo_cultivation.attr.id.realm_combined",
                data.realmDisplayName(), data.stageDisplayName())
                : data.realmDisplayName();
        // Equal before and after steps mean nothing could be demoted, for example a mortal, so the
        // progress-lost message is used instead of the demotion one.
        player.m_213846_(Component.m_237110_(plan.before().equals(target)
                ? "message.teldavo_cultivation.death.combat_progress_lost"
                : "message.teldavo_cultivation.death.combat_demoted", label));
        // Sent last so the client receives the already demoted values.
        CapabilityEvents.syncToClient(player);
    }

    public static Step previous(Step before) {
        // 散仙只减一次渡劫数（最少为 1）；其余境界退回上一阶。
        if (before.realm() == Realm.LOOSE_IMMORTAL) {
            return new Step(before.realm(), before.stage(), before.qiLayer(),
                    Math.max(1, before.looseLevel() - 1));
        }
        // A mortal has nothing to lose, so the step comes back unchanged.
        if (before.realm() == Realm.MORTAL) return before;
        // Drops exactly one qi layer and re-derives the sub-stage from it. For example, layer 7
        // becomes 6 (MIDDLE), 10 becomes 9 (LATE), and 13 becomes 12 (PEAK). Layer 1 skips this
        // branch.
        if (before.realm() == Realm.QI_REFINING && before.qiLayer() > 1) {
            long layer = before.qiLayer() - 1;
            SubStage stage = layer <= 3 ? SubStage.EARLY : layer <= 6
                    ? SubStage.MIDDLE : layer <= 9 ? SubStage.LATE : SubStage.PEAK;
            return new Step(Realm.QI_REFINING, stage, layer, 0);
        }
        if (before.realm().allowsOrdinaryBreakthrough()) {
            CultivationProgressionRules.BreakthroughStep target =
                    CultivationProgressionRules.demoteAfterFailure(before.realm(), before.stage());
            // Demotion into qi refining lifts the layer to at least 13, so qi layer 5 becomes 13
            // while 20 stays 20.
            long layer = target.realm() == Realm.QI_REFINING
                    ? Math.max(13L, before.qiLayer())
                    : before.qiLayer();
            return new Step(target.realm(), target.subStage(), layer, 0);
        }
        // Higher realms each fall one fixed rung. Any realm not listed keeps its realm, but its
        // sub-stage is still reset and its loose count zeroed below.
        Realm target = switch (before.realm()) {
            case DAO_ANCESTOR -> Realm.SAINT;
            case GREAT_DAO_SAINT -> Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL;
            case SAINT -> Realm.QUASI_SAINT;
            case QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL -> Realm.DALUO_GOLDEN_IMMORTAL;
            case HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL -> Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL;
            case HUNYUAN_DALUO_GOLDEN_IMMORTAL -> Realm.HUNYUAN_GOLDEN_IMMORTAL;
            case DALUO_GOLDEN_IMMORTAL -> Realm.TAIYI_GOLDEN_IMMORTAL;
            case TAIYI_GOLDEN_IMMORTAL -> Realm.GOLDEN_IMMORTAL;
            case GOLDEN_IMMORTAL -> Realm.MYSTIC_IMMORTAL;
            case MYSTIC_IMMORTAL -> Realm.PERFECTED_IMMORTAL;
            case PERFECTED_IMMORTAL -> Realm.CELESTIAL_IMMORTAL;
            case CELESTIAL_IMMORTAL -> Realm.EARTH_IMMORTAL;
            case EARTH_IMMORTAL -> Realm.TRUE_IMMORTAL;
            case TRUE_IMMORTAL -> Realm.TRIBULATION_TRANSCENDENCE;
            default -> before.realm();
        };
        // The demoted realm lands at its top stage, PEAK, when it has sub-stages, otherwise EARLY.
        return new Step(target, target.hasSubStages() ? SubStage.PEAK : SubStage.EARLY,
                before.qiLayer(), 0);
    }
}
