package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.IceShellEntity;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The restraint that ice shells put on the body they encase.
 *
 * <p>Each shell that joins the level around a target is admitted as one controller of that
 * target. While at least one live controller holds it, the target is restrained: pinned where it
 * was encased, with no motion, and a mob is NoAI. When the last controller lets go, a mob gets
 * back the NoAI it had before the first shell closed; if the mob is stopped in time just then,
 * that value is handed to the stasis snapshot instead, so the thaw restores it.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class IceShellRestraintHandler {
    private static final class Restraint {
        final Map<UUID, Entity> shells = new LinkedHashMap<>();
        LivingEntity target;
        /** NoAI to hand back on the last release; null for bodies that are not mobs. */
        Boolean baselineNoAi;
        Vec3 anchor;
    }

    private static final Map<UUID, Restraint> RESTRAINTS = new HashMap<>();

    private IceShellRestraintHandler() {
    }

    /** Whether a live ice shell holds the body now. */
    public static boolean isRestrained(Entity entity) {
        if (entity == null) {
            return false;
        }
        Restraint restraint = RESTRAINTS.get(entity.m_20148_());
        if (restraint == null) {
            return false;
        }
        prune(entity.m_20148_(), restraint);
        return RESTRAINTS.containsKey(entity.m_20148_());
    }

    /**
     * Admits a shell that joins the level as a controller of its target. Refused (false) for a
     * missing, removed or dead target or shell, or on the client; the caller then leaves the shell
     * to be released.
     */
    public static boolean admitOnJoin(Entity shell, LivingEntity target) {
        if (shell == null || target == null || shell.m_213877_() || target.m_213877_() || !target.m_6084_()) {
            return false;
        }
        if (target.m_9236_() == null || target.m_9236_().f_46443_) {
            return false;
        }
        // A second permafrost shell on a target that one already holds is a duplicate: it goes.
        if (shell instanceof IceShellEntity ice && ice.isPermafrostShell()
                && permafrostShells(target).stream().anyMatch(other -> other != shell)) {
            shell.m_146870_();
            return false;
        }
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint == null) {
            restraint = new Restraint();
            // Under Time Stasis the mob is already NoAI; its real baseline is the stasis snapshot's.
            if (target instanceof Mob mob) {
                restraint.baselineNoAi = TimeStasisHandler.isEntityStopped(mob)
                        ? TimeStasisHandler.mobNoAiRestoreState(mob)
                        : MobNoAiBaseline.resolve(mob);
            }
            restraint.anchor = target.m_20182_();
            RESTRAINTS.put(target.m_20148_(), restraint);
        }
        restraint.target = target;
        restraint.shells.put(shell.m_20148_(), shell);
        return true;
    }

    /** One tick of an admitted shell's hold: the target stays pinned, still, and (a mob) NoAI. */
    public static void maintain(Entity shell, LivingEntity target) {
        if (shell == null || target == null) {
            return;
        }
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint == null || !restraint.shells.containsKey(shell.m_20148_())) {
            return;
        }
        restraint.target = target;
        if (target instanceof Mob mob) {
            mob.m_21557_(true);
        }
        target.m_6034_(restraint.anchor.f_82479_, restraint.anchor.f_82480_, restraint.anchor.f_82481_);
        target.m_20256_(Vec3.f_82478_);
        FrozenStatusMirrorHandler.mirror(target);
    }

    /** The shell lets go of its target; true when it was one of the target's controllers. */
    public static boolean release(Entity shell, LivingEntity target) {
        if (shell == null || target == null) {
            return false;
        }
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint == null || restraint.shells.remove(shell.m_20148_()) == null) {
            return false;
        }
        restraint.target = target;
        if (restraint.shells.isEmpty()) {
            end(target.m_20148_(), restraint);
        }
        return true;
    }

    /** Ends every shell's hold on the target and removes those shells; true when any held it. */
    public static boolean clearTargetRuntime(Level level, LivingEntity target) {
        if (target == null) {
            return false;
        }
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint == null) {
            return false;
        }
        restraint.target = target;
        for (Entity shell : new ArrayList<>(restraint.shells.values())) {
            if (!shell.m_213877_()) {
                shell.m_146870_();
            }
        }
        restraint.shells.clear();
        end(target.m_20148_(), restraint);
        return true;
    }

    public static boolean clearTargetForGameTest(Level level, LivingEntity target) {
        return clearTargetRuntime(level, target);
    }

    /** Shells that vanished without releasing (unloaded, discarded) stop holding their target. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || RESTRAINTS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Restraint> entry : new ArrayList<>(RESTRAINTS.entrySet())) {
            Restraint restraint = entry.getValue();
            if (restraint.target != null && restraint.target.m_9236_() == event.level) {
                prune(entry.getKey(), restraint);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_9236_().f_46443_ && RESTRAINTS.containsKey(entity.m_20148_())) {
            clearTargetRuntime(entity.m_9236_(), entity);
        }
    }

    private static void prune(UUID id, Restraint restraint) {
        restraint.shells.values().removeIf(Entity::m_213877_);
        if (restraint.shells.isEmpty()) {
            end(id, restraint);
        }
    }

    /** The last controller is gone: the mob gets its own NoAI back (through the stasis snapshot if frozen). */
    private static void end(UUID id, Restraint restraint) {
        RESTRAINTS.remove(id);
        FrozenStatusMirrorHandler.unmirror(restraint.target);
        if (restraint.target instanceof Mob mob && restraint.baselineNoAi != null) {
            if (TimeStasisHandler.isEntityStopped(mob)) {
                TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, restraint.baselineNoAi);
            } else {
                mob.m_21557_(restraint.baselineNoAi);
            }
        }
    }

    /** The live ice shells in the level that hold the target as controllers, oldest first. */
    public static List<IceShellEntity> controllerShellsForTarget(ServerLevel level, LivingEntity target) {
        List<IceShellEntity> shells = new ArrayList<>();
        if (level == null || target == null) {
            return shells;
        }
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint == null) {
            return shells;
        }
        for (Entity shell : restraint.shells.values()) {
            if (shell instanceof IceShellEntity ice && !ice.m_213877_() && ice.m_9236_() == level) {
                shells.add(ice);
            }
        }
        return shells;
    }

    private static List<IceShellEntity> permafrostShells(LivingEntity target) {
        List<IceShellEntity> shells = new ArrayList<>();
        if (target == null) {
            return shells;
        }
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint == null) {
            return shells;
        }
        for (Entity shell : restraint.shells.values()) {
            if (shell instanceof IceShellEntity ice && !ice.m_213877_() && ice.isPermafrostShell()) {
                shells.add(ice);
            }
        }
        return shells;
    }

    /** Whether a live permafrost-domain shell holds the target. */
    public static boolean hasActivePermafrostShell(LivingEntity target) {
        return !permafrostShells(target).isEmpty();
    }

    /** The domain core keeps the target frozen: each permafrost shell's age follows the core. */
    public static void synchronizePermafrostFromCore(LivingEntity target) {
        for (IceShellEntity shell : permafrostShells(target)) {
            shell.synchronizePermafrostAgeFromCore(target);
        }
    }

    /**
     * The domain lets the target go: every permafrost shell on it completes and releases it.
     * Returns how many permafrost shells were cleared (other shells keep their restraint).
     */
    public static int clearPermafrostForTarget(LivingEntity target) {
        int cleared = 0;
        for (IceShellEntity shell : permafrostShells(target)) {
            shell.completePermafrostFromCore();
            cleared++;
        }
        return cleared;
    }

    /** The NoAI an ice shell holding the body will hand back; null when no shell holds a mob. */
    public static Boolean restraintBaselineNoAi(Entity entity) {
        if (!isRestrained(entity)) {
            return null;
        }
        return RESTRAINTS.get(entity.m_20148_()).baselineNoAi;
    }
}
