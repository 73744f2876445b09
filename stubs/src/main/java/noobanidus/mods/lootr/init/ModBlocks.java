// Stand-in for Lootr's block registry: the Lootr chest, trapped chest and barrel (present only when Lootr registers them).
package noobanidus.mods.lootr.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers three lootr-namespace blocks through a Forge deferred register, each a
 * LootrContainerBlock copying a vanilla block's properties.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> REGISTER = DeferredRegister.create(ForgeRegistries.BLOCKS, "lootr");
    public static final RegistryObject<Block> CHEST = REGISTER.register("lootr_chest",
            () -> new noobanidus.mods.lootr.block.LootrContainerBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50087_)));
    public static final RegistryObject<Block> TRAPPED_CHEST = REGISTER.register("lootr_trapped_chest",
            () -> new noobanidus.mods.lootr.block.LootrContainerBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50325_)));
    public static final RegistryObject<Block> BARREL = REGISTER.register("lootr_barrel",
            () -> new noobanidus.mods.lootr.block.LootrContainerBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50618_)));

    private ModBlocks() {
    }
}
