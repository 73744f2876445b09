/*
 * Decides whether a player's death in combat costs one cultivation step, and applies that cost.
 * capture screens out deaths that carry no penalty, finds who gets credit for the kill, records
 * the current step and works out the one below it through previous. apply later writes that lower
 * step into the cultivation data, tells the player what happened and syncs the result to the
 * client.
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

/** Realm demotion for a player killed in combat: captures the pre-death step and applies one step down. */
public final class CombatDeathPenalty {
    private CombatDeathPenalty() {}

    /**
     * looseLevel holds the Loose Immortal tribulation count and is 0 for every step that previous
     * builds outside that realm.
     */
    public record Step(Realm realm, SubStage stage, long qiLayer, int looseLevel) {}
    /**
     * before and after are equal when there is no lower step, for example for a Mortal.
     */
    public record Plan(Step before, Step after) {}

    /**
     * Returns null, meaning no penalty, when the data is missing or in soul state, when either
     * player-state check is true, when the rules disable the loss, or when no qualifying killer is
     * found.
     */
    public static Plan capture(LivingDeathEvent event, ServerPlayer player, CultivationData data) {
        if (data == null || data.isSoulState() || player.m_7500_() || player.m_5833_()) return null;
        if (!DeathRealmLossRules.enabled(player, data)) return null;
        net.minecraft.server.level.ServerLevel level = player.m_284548_();
        // The killer is chosen in order: the resolver's answer, then the damage source's entity if
        // it is living, then the player's last attacker.
        LivingEntity actor = CombatAttackerResolver.resolve(level, event.getSource());
        if (actor == null && event.getSource().m_7639_() instanceof LivingEntity attacker) actor = attacker;
        if (actor == null) actor = player.m_21232_();
        // Credit a tamed attacker's owner, following at most 8 owner links.
        for (int i = 0; i < 8 && actor instanceof TamableAnimal tamed; i++) {
            LivingEntity owner = tamed.m_269323_();
            // Stops on an ownerless or self-owned pet, so the walk cannot loop on a self
            // reference.
            if (owner == null || owner == actor) break;
            actor = owner;
        }
        // Comparing UUIDs means a player who killed themselves, even through a pet, loses nothing.
        if (actor == null || actor.m_20148_().equals(player.m_20148_())) return null;
        // Only players, mobs or CultivatorLike killers trigger the loss.
        if (!(actor instanceof Player) && !(actor instanceof Mob) && !(actor instanceof CultivatorLike)) return null;

        Step before = new Step(data.getRealm(), data.getSubStage(), data.getQiLayer(), data.getLooseImmortalTribulations());
        return new Plan(before, previous(before));
    }

    /**
     * A null plan from capture makes this do nothing.
     */
    public static void apply(Plan plan, ServerPlayer player, CultivationData data) {
        if (plan == null) return;
        Step target = plan.after();
        data.applyCombatDeathDemotion(target.realm(), target.stage(), target.qiLayer(),
                target.looseLevel(), player.m_284548_().m_46467_());
        Component label = target.realm().hasSubStages()
                ? Component.m_237110_("screen.teldavo_cultivation.attr.id.realm_combined",
                        data.realmDisplayName(), data.stageDisplayName())
                : data.realmDisplayName();
        // If the target equals the captured step, the player only loses progress and is not
        // demoted, so the wording changes.
        player.m_213846_(Component.m_237110_(plan.before().equals(target)
                ? "message.teldavo_cultivation.death.combat_progress_lost"
                : "message.teldavo_cultivation.death.combat_demoted", label));
        CapabilityEvents.syncToClient(player);
    }

    public static Step previous(Step before) {
        Realm realm = before.realm();
        // Only the tribulation count drops, with a floor of 1: 3 becomes 2, and 1 stays 1.
        if (realm == Realm.LOOSE_IMMORTAL) {
            return new Step(realm, before.stage(), before.qiLayer(),
                    Math.max(1, before.looseLevel() - 1));
        }
        if (realm == Realm.MORTAL) return before;
        // Drops one Qi Refining layer and picks the stage from the new layer: 7 becomes 6
        // (MIDDLE), 10 becomes 9 (LATE), 11 becomes 10 (PEAK).
        if (realm == Realm.QI_REFINING && before.qiLayer() > 1) {
            long lower = before.qiLayer() - 1;
            SubStage stage = lower <= 3 ? SubStage.EARLY
                    : lower <= 6 ? SubStage.MIDDLE
                    : lower <= 9 ? SubStage.LATE : SubStage.PEAK;
            return new Step(realm, stage, lower, 0);
        }
        if (realm.allowsOrdinaryBreakthrough()) {
            CultivationProgressionRules.BreakthroughStep step =
                    CultivationProgressionRules.demoteAfterFailure(realm, before.stage());
            // Landing in Qi Refining raises the layer to at least 13; a stored layer of 5 becomes
            // 13.
            long layer = step.realm() == Realm.QI_REFINING
                    ? Math.max(13, before.qiLayer()) : before.qiLayer();
            return new Step(step.realm(), step.subStage(), layer, 0);
        }
        // QUASI_SAINT and HUNYUAN_GOLDEN_IMMORTAL both fall to DALUO_GOLDEN_IMMORTAL, and any
        // realm not listed stays where it is.
        Realm lower = switch (realm) {
            case TRUE_IMMORTAL -> Realm.TRIBULATION_TRANSCENDENCE;
            case CELESTIAL_IMMORTAL -> Realm.TRUE_IMMORTAL;
            case PERFECTED_IMMORTAL -> Realm.CELESTIAL_IMMORTAL;
            case MYSTIC_IMMORTAL -> Realm.PERFECTED_IMMORTAL;
            case GOLDEN_IMMORTAL -> Realm.MYSTIC_IMMORTAL;
            case TAIYI_GOLDEN_IMMORTAL -> Realm.GOLDEN_IMMORTAL;
            case DALUO_GOLDEN_IMMORTAL -> Realm.TAIYI_GOLDEN_IMMORTAL;
            case QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL -> Realm.DALUO_GOLDEN_IMMORTAL;
            case SAINT -> Realm.QUASI_SAINT;
            case HUNYUAN_DALUO_GOLDEN_IMMORTAL -> Realm.HUNYUAN_GOLDEN_IMMORTAL;
            case DAO_ANCESTOR -> Realm.SAINT;
            case HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL -> Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL;
            case GREAT_DAO_SAINT -> Realm.HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL;
            default -> realm;
        };
        // The lower realm is entered at PEAK if it has sub-stages, otherwise at EARLY. The Qi
        // layer is kept as it was.
        return new Step(lower, lower.hasSubStages() ? SubStage.PEAK : SubStage.EARLY,
                before.qiLayer(), 0);
    }
}
