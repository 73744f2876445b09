// The host's part (stand-in for Lootr's own loading, with the launcher's --lootr): Lootr listed as a loaded mod, and its
// chest, trapped chest and barrel registered under its id when the registries fill, and their block entity type (one for
// the three) as lootr:lootr_chest.
package host;

import java.io.PrintStream;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;

final class HostLootr {
    static final String MOD_ID = "lootr";

    private HostLootr() {
    }

    /** Loads Lootr as the game does with it installed, before the registries are filled. */
    static void load(IEventBus modBus, PrintStream out) {
        ModList.get().add(MOD_ID);
        noobanidus.mods.lootr.init.ModBlocks.REGISTER.register(modBus);
        net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.register(new net.minecraft.resources.ResourceLocation(MOD_ID, "lootr_chest"),
                noobanidus.mods.lootr.block.entity.LootrContainerBlockEntity.TYPE);
        out.println("Loaded " + MOD_ID + " (stand-in): lootr:lootr_chest, lootr:lootr_trapped_chest, lootr:lootr_barrel");
    }
}
