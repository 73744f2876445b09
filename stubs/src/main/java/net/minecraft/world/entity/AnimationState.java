// Stand-in for Minecraft's AnimationState: the start time of one client-side animation clip of an entity.
package net.minecraft.world.entity;

public class AnimationState {
    public AnimationState() {
    }
}
