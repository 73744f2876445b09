// Stand-in for Minecraft's EntitySectionStorage: the store of a level's entity sections (only its type is named).
package net.minecraft.world.level.entity;

public class EntitySectionStorage<T> {
}
