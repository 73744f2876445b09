// Stand-in for Minecraft's LootContext: one loot roll in progress (its parameters, random and table id).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final ResourceLocation tableId;

    public LootContext(LootParams params, RandomSource random, ResourceLocation tableId) {
        this.params = params;
        this.random = random;
        this.tableId = tableId;
    }

    /** getParamOrNull */
    public <T> T m_78953_(LootContextParam<T> param) {
        return params.getParamOrNull(param);
    }



    /** getLevel */
    public ServerLevel m_78952_() {
        return params.m_287258_();
    }

    /** getRandom */
    public RandomSource m_230907_() {
        return random;
    }

    /** Forge: the id of the table being rolled (null when unknown). */
    public ResourceLocation getQueriedLootTableId() {
        return tableId;
    }
}
