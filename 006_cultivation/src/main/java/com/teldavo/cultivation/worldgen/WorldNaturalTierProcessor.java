/*
 * Lowers this mod's blocks to at most HIGH tier while a structure template is placed, and records
 * natural qi data for each swapped block. `install` prepares the placement settings, and the
 * processing hook calls `cap` for each block. When `cap` returns a new state, the hook copies the
 * block's entity tag, writes qi data and, for `supreme_spirit_vein_core`, a placeholder flag into
 * its ForgeData compound.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.loot.ArrayItemTiers;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Structure processor that caps this mod's natural blocks at HIGH tier and binds
 * natural qi data to the replaced blocks.
 */
public final class WorldNaturalTierProcessor extends StructureProcessor {
    /**
     * One shared, stateless instance, so `install` can remove it by identity before adding it.
     */
    public static final WorldNaturalTierProcessor INSTANCE = new WorldNaturalTierProcessor();
    public static final String PLACEHOLDER = "NaturalArrayPlaceholder277";

    private WorldNaturalTierProcessor() {}

    /** Removes this processor, then adds it back only in the overworld. */
    public static void install(WorldGenLevel level, StructurePlaceSettings settings) {
        // Removing first means repeated installs on the same settings never stack the processor
        // twice.
        settings.m_74397_(INSTANCE);
        // Only the overworld dimension gets the processor; other dimensions place templates
        // unchanged.
        if (level.m_6018_().m_46472_().equals(Level.f_46428_)) settings.m_74383_(INSTANCE);
    }

    /** Maps a mod block above HIGH tier to its HIGH variant; other blocks pass through. */
    public static BlockState cap(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null || !id.m_135827_().equals("teldavo_cultivation")) return state;
        ItemTier tier = ArrayItemTiers.tierOfPath(id.m_135815_());
        String path;
        // The supreme ore is mapped by name, before the tier check.
        if (id.m_135815_().equals("supreme_spirit_stone_ore")) path = "high_spirit_stone_ore";
        else if (tier != null && tier.ordinal() > ItemTier.HIGH.ordinal())
            path = "high" + id.m_135815_().substring(tier.id().length());
        else return state;
        // The tier prefix is cut off the path and replaced with "high", so a path starting with
        // `tier.id()` keeps its suffix.
        Block capped = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id.m_135827_(), path));
        // An unknown name resolves to air here, so air is treated as a missing variant.
        if (capped == null || capped == Blocks.f_50016_)
            throw new IllegalStateException("Missing natural tier replacement: " + path);
        // Copies the properties the two blocks share from the old state onto the HIGH variant's
        // default state.
        return capped.m_152465_(state);
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader world, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        BlockState state = cap(current.f_74676_());
        // `cap` returns the very same instance for unchanged blocks, so identity shows there is
        // nothing to rewrite.
        if (state == current.f_74676_()) return current;
        // Copy the block entity tag and keep its existing ForgeData keys.
        CompoundTag nbt = current.f_74677_() == null ? null : current.f_74677_().m_6426_();
        if (nbt == null) nbt = new CompoundTag();
        // A compound read this way is not attached to `nbt` when the key was absent, hence the put
        // below.
        CompoundTag data = nbt.m_128469_("ForgeData");
        NaturalStructureQi.bind(data, current.f_74675_(), state, current.f_74676_());
        // An empty ForgeData compound is not added to the tag.
        if (!data.m_128456_()) nbt.m_128365_("ForgeData", data);
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(current.f_74676_().m_60734_());
        if (id != null && id.m_135815_().equals("supreme_spirit_vein_core")) {
            if (nbt == null) nbt = new CompoundTag();
            CompoundTag forgeData = nbt.m_128469_("ForgeData");
            forgeData.m_128379_(PLACEHOLDER, true);
            nbt.m_128365_("ForgeData", forgeData);
        }
        return new StructureTemplate.StructureBlockInfo(current.f_74675_(), state, nbt);
    }

    @Override
    protected StructureProcessorType<?> m_6953_() { return StructureProcessorType.f_74456_; }
}
