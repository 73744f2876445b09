package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.IceShellEntity;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
 *
 * <p>Each admitted controller is also written into the target's persistent data, so a controller
 * whose shell is not loaded (saved in an unloaded chunk) still holds the target until that shell
 * comes back and lets go, or the target is cleared. A permafrost core freeze on the target holds it
 * too, with or without a shell.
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
    /** The target's saved controllers: a list of {Shell: UUID, Permafrost: boolean}. */
    private static final String CONTROLLERS_TAG = "TeldavoIceShellControllers";

    private IceShellRestraintHandler() {
    }

    /** Whether a live ice shell holds the body now. */
    public static boolean isRestrained(Entity entity) {
        if (entity == null) {
            return false;
        }
        Restraint restraint = RESTRAINTS.get(entity.m_20148_());
        if (restraint == null) {
            // Saved controllers whose shells are not loaded, or the core freeze, hold it without a shell.
            if (!(entity instanceof LivingEntity target) || !heldWithoutShell(target, Map.of())) {
                return false;
            }
            restraint = open(target);
            if (target instanceof Mob mob) {
                mob.m_21557_(true);
            }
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
            restraint = open(target);
        }
        restraint.target = target;
        restraint.shells.put(shell.m_20148_(), shell);
        if (savedIndex(target, shell.m_20148_()) < 0) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Shell", shell.m_20148_());
            row.m_128379_("Permafrost", shell instanceof IceShellEntity ice && ice.isPermafrostShell());
            ListTag saved = savedControllers(target);
            saved.add(row);
            storeSaved(target, saved);
        }
        return true;
    }

    /** Starts holding the target: the NoAI to hand back and the spot it is pinned to. */
    private static Restraint open(LivingEntity target) {
        Restraint restraint = new Restraint();
        // Under Time Stasis the mob is already NoAI; its real baseline is the stasis snapshot's.
        if (target instanceof Mob mob) {
            restraint.baselineNoAi = TimeStasisHandler.isEntityStopped(mob)
                    ? TimeStasisHandler.mobNoAiRestoreState(mob)
                    : MobNoAiBaseline.resolve(mob);
        }
        restraint.anchor = target.m_20182_();
        restraint.target = target;
        RESTRAINTS.put(target.m_20148_(), restraint);
        return restraint;
    }

    /** Whether a saved controller with no loaded shell, or the permafrost core freeze, holds the target. */
    private static boolean heldWithoutShell(LivingEntity target, Map<UUID, Entity> loaded) {
        if (PermafrostDomainHandler.isFrozenByPermafrost(target)) {
            return true;
        }
        ListTag saved = savedControllers(target);
        for (int i = 0; i < saved.size(); i++) {
            if (!loaded.containsKey(saved.m_128728_(i).m_128342_("Shell"))) {
                return true;
            }
        }
        return false;
    }

    private static ListTag savedControllers(LivingEntity target) {
        return target.getPersistentData().m_128437_(CONTROLLERS_TAG, 10);
    }

    private static void storeSaved(LivingEntity target, ListTag saved) {
        if (saved.isEmpty()) {
            target.getPersistentData().m_128473_(CONTROLLERS_TAG);
        } else {
            target.getPersistentData().m_128365_(CONTROLLERS_TAG, saved);
        }
    }

    private static int savedIndex(LivingEntity target, UUID shell) {
        ListTag saved = savedControllers(target);
        for (int i = 0; i < saved.size(); i++) {
            if (saved.m_128728_(i).m_128342_("Shell").equals(shell)) {
                return i;
            }
        }
        return -1;
    }

    private static void forgetSaved(LivingEntity target, UUID shell) {
        if (target == null) {
            return;
        }
        int index = savedIndex(target, shell);
        if (index >= 0) {
            ListTag saved = savedControllers(target);
            saved.remove(index);
            storeSaved(target, saved);
        }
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
        forgetSaved(target, shell.m_20148_());
        prune(target.m_20148_(), restraint);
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
        target.getPersistentData().m_128473_(CONTROLLERS_TAG);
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
        for (Entity shell : new ArrayList<>(restraint.shells.values())) {
            if (shell.m_213877_()) {
                restraint.shells.remove(shell.m_20148_());
                // A shell saved in an unloaded chunk keeps its saved controller entry.
                if (shell.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                    forgetSaved(restraint.target, shell.m_20148_());
                }
            }
        }
        if (restraint.shells.isEmpty()
                && (restraint.target == null || !heldWithoutShell(restraint.target, restraint.shells))) {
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
        if (target == null) {
            return cleared;
        }
        // Saved permafrost controllers whose shells are not loaded go with the core as well.
        ListTag saved = savedControllers(target);
        saved.removeIf(row -> ((CompoundTag) row).m_128471_("Permafrost"));
        storeSaved(target, saved);
        Restraint restraint = RESTRAINTS.get(target.m_20148_());
        if (restraint != null) {
            prune(target.m_20148_(), restraint);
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
