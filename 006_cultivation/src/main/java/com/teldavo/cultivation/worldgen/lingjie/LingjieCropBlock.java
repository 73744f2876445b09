/*
 * Grows one of the ordinary Lingjie herbs as a four-stage crop whose soil, drops and seed depend
 * on its herb name. That name ties the block to ids registered in LingjieContent: the seed is
 * looked up as <herb>_seeds and the product as <herb>, so both lookups need registration to have
 * finished. Random ticks hand growth to a shared spirit plant helper, and drops pass through the
 * spirit field harvest multiplier when the inherited state check passes.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LingjieCropBlock extends HerbCropBlock {
    /**
     * Four stages, 0 to 3; SHAPES has one entry per stage and is indexed by age, so changing this
     * range means resizing that array.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 3);
    private final String herb;
    private static final VoxelShape[] SHAPES = {
        Block.m_49796_(2, 0, 2, 14, 5, 14), Block.m_49796_(2, 0, 2, 14, 10, 14),
        Block.m_49796_(2, 0, 2, 14, 13, 14), Block.m_49796_(2, 0, 2, 14, 16, 14)};

    public LingjieCropBlock(final String herb) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50092_));
        this.herb = herb;
        // New crops start at stage 0.
        m_49959_(f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override protected void m_7926_(final StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(AGE); }
    @Override public IntegerProperty m_7959_() { return AGE; }
    @Override public int m_7419_() { return 3; }
    protected Item getBaseSeedId() { return LingjieContent.item(herb + "_seeds"); }

    /**
     * Besides the shared soil, two herbs accept their own stone: glass_sedge on glazestone and
     * cinnabar_bud on cinnabar_stone. Since && binds tighter than ||, each herb test guards only
     * its own stone check.
     */
    public boolean naturalSoil(final BlockState s) {
        return s.m_204336_(BlockTags.f_144274_) || s.m_60713_(Blocks.f_152544_)
            || herb.equals("glass_sedge") && s.m_60713_(LingjieContent.block("glazestone"))
            || herb.equals("cinnabar_bud") && s.m_60713_(LingjieContent.block("cinnabar_stone"));
    }

    /**
     * Spirit field blocks are accepted for every herb, whatever naturalSoil says.
     */
    @Override protected boolean m_6266_(final BlockState s, final BlockGetter l, final BlockPos p) {
        return s.m_60734_() instanceof SpiritFieldBlock || naturalSoil(s);
    }

    /**
     * Survival is judged only by the block below, passed together with that block's own position.
     */
    @Override public boolean m_7898_(final BlockState s, final LevelReader l, final BlockPos p) {
        return this.m_6266_(l.m_8055_(p.m_7495_()), l, p.m_7495_());
    }

    @Override public void m_213898_(final BlockState s, final ServerLevel l, final BlockPos p, final RandomSource r) {
        SpiritPlantCropBlock.growWithoutLightOnSpiritField(this, s, l, p, r);
    }

    @Override public boolean m_7370_(final LevelReader l, final BlockPos p, final BlockState s, final boolean c) {
        return false;
    }

    /**
     * The multiplier is given the herb's product item, looked up by the same name that built the
     * crop.
     */
    @Override public List<ItemStack> m_49635_(final BlockState s, final LootParams.Builder b) {
        final List<ItemStack> drops = super.m_49635_(s, b);
        return m_52307_(s)
            ? SpiritFieldBlock.applyProductHarvestMultiplier(drops, b, LingjieContent.item(herb))
            : drops;
    }

    /**
     * Shapes keep a 2-pixel inset on each side and rise 5, 10, 13 and 16 pixels for stages 0 to 3;
     * the collision context is ignored.
     */
    @Override public VoxelShape m_5940_(final BlockState s, final BlockGetter l, final BlockPos p, final CollisionContext c) {
        return SHAPES[m_52305_(s)];
    }
    @Override protected ItemLike m_6404_() { return getBaseSeedId(); }
}
