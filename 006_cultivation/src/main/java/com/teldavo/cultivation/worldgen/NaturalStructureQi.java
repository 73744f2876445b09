/*
 * Keeps a persistent record on a block entity of the tier a natural qi site originally had, so
 * capacity and supply can use that tier's figures instead of ordinary ones. bind writes the
 * record, the private tier check validates it, and clear, writeSync and readSync remove it or
 * carry it across sync tags.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.CoreTier;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Records the original tier of natural overworld qi sites so capacity and supply keep that tier. */
public final class NaturalStructureQi
{
    private static final String KEY = "NaturalQiSite277";

    private NaturalStructureQi() {}

    /**
     * A record is written only when the original block is a spirit vein core or a formation core
     * plate. It replaces any earlier record and stores the tier name, the packed position and the
     * placed block's registry id.
     */
    public static void bind(CompoundTag persistent, BlockPos at, BlockState placed,
            BlockState original)
    {
        String tier = original.m_60734_() instanceof SpiritVeinCoreBlock source
                ? source.tier().name()
                : original.m_60734_() instanceof FormationCorePlateBlock plate
                ? plate.coreTier().name() : null;
        if (tier == null) return;
        CompoundTag site = new CompoundTag();
        site.m_128359_("Tier", tier);
        site.m_128356_("Pos", at.m_121878_());
        site.m_128359_("Block", ForgeRegistries.BLOCKS.getKey(placed.m_60734_()).toString());
        persistent.m_128365_(KEY, site);
    }

    public static void bindGroundSource(BlockEntity block)
    {
        // Only HIGH-tier spirit vein cores are bound, with the immortal core's default state as
        // the original; the entity is then marked changed so the record is saved.
        if (block == null || !(block.m_58900_().m_60734_() instanceof SpiritVeinCoreBlock source)
                || source.tier() != SpiritVeinCoreTier.HIGH) return;
        bind(block.getPersistentData(), block.m_58899_(), block.m_58900_(),
                ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
        block.m_6596_();
    }

    private static String tier(BlockEntity block)
    {
        CompoundTag site = block.getPersistentData().m_128469_(KEY);
        // The empty string comes back for an absent record, a changed position, a level other than
        // the overworld (a null level passes) or a different block.
        if (site.m_128456_() || site.m_128454_("Pos") != block.m_58899_().m_121878_()
                || block.m_58904_() != null
                && !block.m_58904_().m_46472_().equals(Level.f_46428_)
                || !site.m_128461_("Block").equals(String.valueOf(ForgeRegistries.BLOCKS
                        .getKey(block.m_58900_().m_60734_())))) return "";
        String tier = site.m_128461_("Tier");
        // Stored tiers other than SUPREME and IMMORTAL count as no record.
        return tier.equals("SUPREME") || tier.equals("IMMORTAL") ? tier : "";
    }

    public static long capacity(BlockEntity block, long ordinary)
    {
        String tier = tier(block);
        if (tier.isEmpty()) return ordinary;
        // valueOf needs the stored name to be a constant of the matching enum.
        if (block.m_58900_().m_60734_() instanceof SpiritVeinCoreBlock)
            return SpiritVeinCoreTier.valueOf(tier).maxQi();
        if (block.m_58900_().m_60734_() instanceof FormationCorePlateBlock)
            return CoreTier.valueOf(tier).maxQi();
        return ordinary;
    }

    public static long supply(BlockEntity block, long ordinary)
    {
        String tier = tier(block);
        // Supply always reads the spirit vein core table, even for a plate.
        return tier.isEmpty() ? ordinary : SpiritVeinCoreTier.valueOf(tier).supplyPerSecond();
    }

    public static void clear(BlockEntity block)
    {
        block.getPersistentData().m_128473_(KEY);
    }

    public static void writeSync(BlockEntity block, CompoundTag tag)
    {
        if (block.getPersistentData().m_128441_(KEY)) tag.m_128365_(KEY,
                block.getPersistentData().m_128469_(KEY).m_6426_());
    }

    public static void readSync(BlockEntity block, CompoundTag tag)
    {
        // Without the key, the local record is dropped only when the tag also lacks a ForgeData
        // entry.
        if (tag.m_128441_(KEY)) block.getPersistentData().m_128365_(KEY,
                tag.m_128469_(KEY).m_6426_());
        else if (!tag.m_128441_("ForgeData")) block.getPersistentData().m_128473_(KEY);
    }
}
