// Stand-in for Minecraft's LootTable: a table of loot; a table read from the data packs rolls its pools, a host-built one gives the stacks it was built with on every roll.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    /** EMPTY: the table that gives nothing */
    public static final LootTable f_79105_ = new LootTable(null, List.of());

    private final ResourceLocation id;
    private final List<ItemStack> stacks;

    /** Host use: a table with its id that gives copies of the stacks. */
    public LootTable(ResourceLocation id, List<ItemStack> stacks) {
        this.id = id;
        this.stacks = List.copyOf(stacks);
    }

    /** Host use: a table read from the data packs, of the kind it declares, whose roll the function makes from the roll's context. */
    public LootTable(ResourceLocation id, net.minecraft.world.level.storage.loot.parameters.LootContextParamSet paramSet,
            java.util.function.Function<LootContext, List<ItemStack>> roll) {
        this(id, List.of());
        this.paramSet = paramSet;
        this.roll = roll;
    }

    /** The roll of a table read from the data packs (null: the table gives its stacks). */
    private java.util.function.Function<LootContext, List<ItemStack>> roll;

    /** getLootTableId (Forge) */
    public ResourceLocation getLootTableId() {
        return id;
    }

    /** getRandomItems: each stack the roll gives goes to the sink */
    public void m_287276_(LootParams params, long seed, Consumer<ItemStack> sink) {
        for (ItemStack stack : m_287214_(params, seed)) sink.accept(stack);
    }

    /** getRandomItems: the stacks one roll gives */
    public ObjectArrayList<ItemStack> m_287214_(LootParams params, long seed) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (ItemStack stack : stacks) out.add(stack.m_41777_());
        if (id == null) return out;
        // Forge: the server's global loot modifiers change the roll of a table with an id, in list order, with the
        // roll's random (seeded; a seed of 0 takes the level's random, as the game does).
        net.minecraft.server.level.ServerLevel level = params.m_287258_();
        LootContext context = new LootContext(params, seed == 0L ? level.m_213780_() : net.minecraft.util.RandomSource.m_216335_(seed), id);
        if (roll != null) out.addAll(roll.apply(context));
        for (net.minecraftforge.common.loot.IGlobalLootModifier modifier : level.m_7654_().m_278653_().lootModifiers()) out = modifier.apply(out, context);
        return out;
    }


    private net.minecraft.world.level.storage.loot.parameters.LootContextParamSet paramSet;

    /** getParamSet: which context values the table expects (entity tables: LootContextParamSets.f_81415_) */
    public net.minecraft.world.level.storage.loot.parameters.LootContextParamSet m_79122_() {
        return paramSet;
    }

    /** Host use: sets which context values the table expects. */
    public void setParamSet(net.minecraft.world.level.storage.loot.parameters.LootContextParamSet paramSet) {
        this.paramSet = paramSet;
    }
}
