// Stand-in for Minecraft's LootContextParamSets: the kinds of loot roll (chest, entity death).
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    /** CHEST */
    public static final LootContextParamSet f_81411_ = new LootContextParamSet("chest");
    /** ENTITY */
    public static final LootContextParamSet f_81415_ = new LootContextParamSet("entity");
    /** BLOCK */
    public static final LootContextParamSet f_81421_ = new LootContextParamSet("block");

    private LootContextParamSets() {
    }
}
