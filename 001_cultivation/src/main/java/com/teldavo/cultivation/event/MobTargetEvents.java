/*
 * Gives every Monster that joins a level a target goal at priority 3 that hunts
 * WanderingCultivatorEntity instances. The goal requires line of sight but not a reachable path,
 * and it searches at an interval of 10.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 让怪物将散修（魂体状态除外）作为攻击目标
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MobTargetEvents {

    private MobTargetEvents() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Levels for which f_46443_ is true are skipped, and so is any joining entity that is not
        // a Monster.
        if (event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof Monster monster)) return;
        injectCultivatorTarget(monster);
    }

    private static void injectCultivatorTarget(Mob monster) {
        // The class filter already limits candidates to WanderingCultivatorEntity, so the
        // predicate only rejects cultivators whose isNpcSoulState returns true.
        monster.f_21346_.m_25352_(3,
            new NearestAttackableTargetGoal<>(
                monster,
                WanderingCultivatorEntity.class,
                10,      // randomInterval
                true,    // mustSee
                false,   // mustReach
                e -> !(e instanceof WanderingCultivatorEntity npc) || !npc.isNpcSoulState()));
    }
}
