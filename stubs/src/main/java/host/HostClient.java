// The host's client part (stand-in for the Minecraft client's start under Forge): posts the client registration events on the mod bus in the game's order, builds the registered renderers, and sums up what the mod registered.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

final class HostClient {
    private HostClient() {
    }

    /**
     * The client's start: the registrations the client makes while it starts (keys, reload listeners, tints,
     * particles, overlays, sky effects, item decorations), the client setup, then the first resource load
     * (layer definitions, renderers, which are built, and the layers added to them). Prints one summary line.
     */
    static void start(IEventBus modBus, List<String> modIds, PrintStream out) {
        RegisterKeyMappingsEvent keys = post(modBus, new RegisterKeyMappingsEvent());
        RegisterClientReloadListenersEvent reloads = post(modBus, new RegisterClientReloadListenersEvent());
        RegisterColorHandlersEvent.Block blockColors = post(modBus, new RegisterColorHandlersEvent.Block());
        RegisterColorHandlersEvent.Item itemColors = post(modBus, new RegisterColorHandlersEvent.Item());
        RegisterParticleProvidersEvent particles = post(modBus, new RegisterParticleProvidersEvent());
        int overlays = 0;
        for (String modId : modIds) {
            overlays += post(modBus, new RegisterGuiOverlaysEvent(modId)).overlays().size();
        }
        RegisterDimensionSpecialEffectsEvent skies = post(modBus, new RegisterDimensionSpecialEffectsEvent());
        RegisterItemDecorationsEvent decorations = post(modBus, new RegisterItemDecorationsEvent());
        modBus.post(new FMLClientSetupEvent());

        EntityModelSet models = new EntityModelSet();
        // The game's own layers that the mod's renderers bake: the wide and slim player models.
        for (boolean slim : new boolean[] {false, true}) {
            models.put(new net.minecraft.client.model.geom.ModelLayerLocation(new net.minecraft.resources.ResourceLocation("minecraft", slim ? "player_slim" : "player"), "main"),
                    net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(
                            net.minecraft.client.model.PlayerModel.m_170825_(net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, slim), 64, 64));
        }
        post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions(models));
        EntityRenderersEvent.RegisterRenderers renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers());
        // The game builds every registered renderer once the models are loaded; one that cannot be built is named.
        EntityRenderersEvent.AddLayers layers = new EntityRenderersEvent.AddLayers(models);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models);
        List<String> failed = new ArrayList<>();
        int built = 0;
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : renderers.entityRenderers().entrySet()) {
            try {
                layers.addRenderer(e.getKey(), e.getValue().m_174009_(context));
                built++;
            } catch (RuntimeException | LinkageError ex) {
                failed.add(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.getKey()) + ": " + cause(ex));
            }
        }
        for (String skin : List.of("default", "slim")) {
            try {
                layers.addSkin(skin, new PlayerRenderer(context, skin.equals("slim")));
            } catch (RuntimeException | LinkageError ex) {
                failed.add("player " + skin + ": " + cause(ex));
            }
        }
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(models);
        int builtBlocks = 0;
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?>> e : renderers.blockEntityRenderers().entrySet()) {
            try {
                e.getValue().create(blockContext);
                builtBlocks++;
            } catch (RuntimeException | LinkageError ex) {
                failed.add(net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(e.getKey()) + ": " + cause(ex));
            }
        }
        modBus.post(layers);

        out.println("Client: " + renderers.entityRenderers().size() + " entity renderers (" + built + " built), "
                + renderers.blockEntityRenderers().size() + " block entity renderers (" + builtBlocks + " built), "
                + models.layers().size() + " layer definitions, " + MenuScreens.screens().size() + " screens, "
                + keys.mappings().size() + " key mappings, " + overlays + " overlays, "
                + particles.spriteSets().size() + " particle providers, " + skies.effects().size() + " dimension effects, "
                + decorations.decorators().size() + " decorated items, " + itemColors.colors().size() + " item colors, "
                + blockColors.colors().size() + " block colors, " + reloads.listeners().size() + " reload listeners, "
                + ItemProperties.properties().size() + " item properties, " + ItemBlockRenderTypes.renderLayers().size()
                + " block render layers");
        for (String f : failed) {
            out.println("Client: renderer not built: " + f);
        }
    }

    /** The innermost cause of a failure, which names what was missing. */
    private static String cause(Throwable error) {
        while (error.getCause() != null) {
            error = error.getCause();
        }
        return error.toString();
    }

    private static <E extends net.minecraftforge.eventbus.api.Event> E post(IEventBus bus, E event) {
        bus.post(event);
        return event;
    }
}
