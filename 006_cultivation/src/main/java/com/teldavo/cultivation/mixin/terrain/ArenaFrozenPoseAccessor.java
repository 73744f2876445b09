/*
 * Adds the ArenaFrozenPose interface to both mobs and players. Each method reads or writes one of
 * LivingEntity's inherited interpolation fields directly, with no copying or validation, so
 * callers see and change live entity state.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.util.ArenaFrozenPose;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = {Mob.class, Player.class}, remap = false)
public abstract class ArenaFrozenPoseAccessor extends LivingEntity implements ArenaFrozenPose {
    // This constructor exists only so the class can extend LivingEntity and reach its fields;
    // mixin classes are never instantiated, so it never runs.
    protected ArenaFrozenPoseAccessor(EntityType<? extends LivingEntity> type,Level level) { super(type,level); }

    // Exposes the entity's position/rotation interpolation state
    @Override public int teldavo$poseSteps() { return this.f_20903_; }
    // Only the step count is writable, so callers can change how many interpolation steps remain
    // while the target values read by the getters below stay as they are.
    @Override public void teldavo$poseSteps(int steps) { this.f_20903_ = steps; }
    @Override public double teldavo$poseX() { return this.f_20904_; }
    @Override public double teldavo$poseY() { return this.f_20905_; }
    @Override public double teldavo$poseZ() { return this.f_20906_; }
    @Override public double teldavo$poseYaw() { return this.f_20907_; }
    @Override public double teldavo$posePitch() { return this.f_20908_; }
    // Only the head step count has a setter here; no head target value is exposed.
    @Override public void teldavo$headSteps(int steps) { this.f_20934_ = steps; }
}
