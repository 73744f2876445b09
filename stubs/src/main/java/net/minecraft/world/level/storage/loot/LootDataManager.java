// Stand-in for Minecraft's LootDataManager: the server's loot tables by id.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();

    /** Host use: makes a table known under its id. */
    public synchronized void register(ResourceLocation id, LootTable table) {
        tables.put(id, table);
    }

    /** getLootTable: the table, or the empty table when none has the id */
    public synchronized LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }

    /** Forge: the global loot modifiers the server's data declares, in list order. */
    private java.util.List<net.minecraftforge.common.loot.IGlobalLootModifier> lootModifiers = java.util.List.of();

    /** Host use: sets the global loot modifiers the server's data declares, in list order. */
    public synchronized void setLootModifiers(java.util.List<net.minecraftforge.common.loot.IGlobalLootModifier> modifiers) {
        lootModifiers = java.util.List.copyOf(modifiers);
    }

    /** Forge: the global loot modifiers, applied in list order to every roll of a table with an id. */
    public synchronized java.util.List<net.minecraftforge.common.loot.IGlobalLootModifier> lootModifiers() {
        return lootModifiers;
    }
}
