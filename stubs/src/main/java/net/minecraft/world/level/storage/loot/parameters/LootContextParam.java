// Stand-in for Minecraft's LootContextParam: a named, typed value a loot roll may be given.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParam<T> {
    private final net.minecraft.resources.ResourceLocation name;

    public LootContextParam(net.minecraft.resources.ResourceLocation name) {
        this.name = name;
    }

    /** The parameter's name. */
    public net.minecraft.resources.ResourceLocation getName() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
