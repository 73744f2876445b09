/*
 * Keeps hostile monsters from pursuing wandering cultivator NPCs unless a shared rule allows it,
 * through Forge event handlers. When a Monster joins a level, it gains an extra
 * cultivator-targeting goal whose filter is canMonsterTargetCultivator. A change of target to a
 * disallowed cultivator is replaced with null. Each tick, forbiddenCultivatorTarget rechecks the
 * current target and one brain memory, and clearCultivatorTarget wipes every stored reference to a
 * disallowed cultivator. All three paths apply the same rule, so editing
 * canMonsterTargetCultivator changes them together.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MobTargetEvents {
    private MobTargetEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // All three handlers act only where the level's f_46443_ flag is false, so goals and
        // targets are never changed on the other side.
        if (event.getLevel().f_46443_) {
            return;
        }
        if (event.getEntity() instanceof Monster monster) {
            injectCultivatorTarget(monster);
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Monster monster)) {
            return;
        }
        if (event.getNewTarget() instanceof WanderingCultivatorEntity cultivator
                && !canMonsterTargetCultivator(monster, cultivator)) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Monster monster)) {
            return;
        }
        // The per-tick recheck matters because the rule can flip after a target is chosen. For
        // example, an evil cultivator that stops having this monster as its m_5448_() becomes
        // forbidden for it.
        WanderingCultivatorEntity forbiddenTarget = forbiddenCultivatorTarget(monster);
        if (forbiddenTarget == null) {
            return;
        }
        clearCultivatorTarget(monster, forbiddenTarget);
    }

    /**
     * Null or soul-state cultivators are never targetable, and non-evil ones always are. Example:
     * an evil cultivator whose m_5448_() is zombie A may be targeted by A but not by zombie B, and
     * a null monster is refused.
     */
    public static boolean canMonsterTargetCultivator(@Nullable Monster monster, WanderingCultivatorEntity cultivator) {
        if (cultivator == null || cultivator.isNpcSoulState()) {
            return false;
        }
        if (!MoralityHelper.isEvil(cultivator.getMorality())) {
            return true;
        }
        // Evil cultivators may only be fought back by the monster they are attacking
        return monster != null && cultivator.m_5448_() == monster;
    }

    /**
     * Each reference is compared on its own and cleared only if it points at this cultivator, so
     * other targets and memories survive. The f_26334_ memory and the NeutralMob value hold UUIDs,
     * so they are compared against cultivator.m_20148_() instead of by identity.
     */
    public static void clearCultivatorTarget(Monster monster, WanderingCultivatorEntity cultivator) {
        if (monster == null || cultivator == null) {
            return;
        }
        if (monster.m_5448_() == cultivator) {
            monster.m_6710_(null);
        }
        if (monster.m_21188_() == cultivator) {
            monster.m_6703_(null);
        }
        if (registeredMemory(monster, MemoryModuleType.f_26372_) == cultivator) {
            monster.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        }
        if (registeredMemory(monster, MemoryModuleType.f_26382_) == cultivator) {
            monster.m_6274_().m_21936_(MemoryModuleType.f_26382_);
        }
        UUID angerTarget = registeredMemory(monster, MemoryModuleType.f_26334_);
        if (angerTarget != null && angerTarget.equals(cultivator.m_20148_())) {
            monster.m_6274_().m_21936_(MemoryModuleType.f_26334_);
        }
        if (monster instanceof NeutralMob neutralMob
                && cultivator.m_20148_().equals(neutralMob.m_6120_())) {
            neutralMob.m_21662_();
        }
    }

    /**
     * This checks m_5448_() first, then the f_26372_ memory, and returns the first disallowed
     * cultivator or null. Clearing is left to clearCultivatorTarget.
     */
    private static WanderingCultivatorEntity forbiddenCultivatorTarget(Monster monster) {
        if (monster.m_5448_() instanceof WanderingCultivatorEntity cultivator
                && !canMonsterTargetCultivator(monster, cultivator)) {
            return cultivator;
        }
        if (registeredMemory(monster, MemoryModuleType.f_26372_) instanceof WanderingCultivatorEntity cultivator
                && !canMonsterTargetCultivator(monster, cultivator)) {
            return cultivator;
        }
        return null;
    }

    @Nullable
    private static <U> U registeredMemory(Monster monster, MemoryModuleType<U> moduleType) {
        // A module is read only when m_21876_ reports it REGISTERED, so monsters whose brain lacks
        // it yield null.
        Brain<?> brain = monster.m_6274_();
        return brain.m_21876_(moduleType, MemoryStatus.REGISTERED)
                ? brain.m_21952_(moduleType).orElse(null)
                : null;
    }

    private static void injectCultivatorTarget(Mob monster) {
        // The filter passes anything that is not a cultivator, and any mob that is not a Monster.
        // Cultivators are checked against the same rule the other handlers enforce.
        monster.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(monster, WanderingCultivatorEntity.class, 10,
                true, false, target -> !(target instanceof WanderingCultivatorEntity cultivator)
                || !(monster instanceof Monster hostileMonster)
                || canMonsterTargetCultivator(hostileMonster, cultivator)));
    }
}
