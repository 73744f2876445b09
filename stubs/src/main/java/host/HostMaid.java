// The host's part (stand-in for Touhou Little Maid's own loading, with the launcher's --maid): the maid type registered
// under its id with a mob's attributes, her main menu type (and on the client its screen), the mod listed, and the ILittleMaid extensions (@LittleMaidExtension classes)
// constructed and handed the maid's task, task-data and brain registries (and, on the client, its animation managers).
package host;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.magic.MagicCastingAnimationManager;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.maid.MaidMainContainer;
import java.io.PrintStream;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

final class HostMaid {
    static final String MOD_ID = "touhou_little_maid";

    private HostMaid() {
    }

    /** Loads Touhou Little Maid as the game does with it installed, before the registries are filled. */
    static void load(List<String> extensions, Dist dist, PrintStream out) {
        ModList.get().add(MOD_ID);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(MOD_ID, "maid"), EntityMaid.TYPE);
        EntityMaid.TYPE.setDefaultAttributes(Mob.m_21552_().m_22265_());
        ForgeRegistries.MENU_TYPES.register(new ResourceLocation(MOD_ID, "maid_main_container"), MaidMainContainer.TYPE);
        if (dist == Dist.CLIENT) {
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(MaidMainContainer.TYPE, MaidMainContainerGui::new);
        }
        TaskManager tasks = new TaskManager();
        TaskDataRegister data = new TaskDataRegister();
        ExtraMaidBrainManager brains = new ExtraMaidBrainManager();
        for (String name : extensions) {
            try {
                ILittleMaid extension = (ILittleMaid) Class.forName(name).getDeclaredConstructor().newInstance();
                extension.addMaidTask(tasks);
                extension.registerTaskData(data);
                extension.addExtraMaidBrain(brains);
                if (dist == Dist.CLIENT) {
                    extension.registerMagicCastingAnimation(new MagicCastingAnimationManager());
                    extension.addHardcodeAnimation(new HardcodedAnimationManger());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct maid extension " + name, e);
            }
        }
        out.println("Loaded " + MOD_ID + " (stand-in): " + MOD_ID + ":maid, " + extensions.size() + " extension(s)");
    }
}
