/*
 * Renders technology blocks and spirit vein cores on the client, and registers their client-side
 * parts through mod bus events. models() reads the glow manifest into GLOWS and registers the
 * extra models. The draw method turns each block entity into a model path with model(), builds an
 * id with id(), and draws base and glow models through draw(). The CORE kind is handed to
 * TechCoreFlow instead, whose state is reset on each resource reload. Cabinets also draw one model
 * per stored disk, and lit hover pillars draw their held item floating above them.
 */
package com.teldavo.cultivation.client.technology;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.technology.StorageDiskItem;
import com.teldavo.cultivation.technology.TechBlock;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechContent;
import com.teldavo.cultivation.technology.TechKind;
import com.teldavo.cultivation.technology.TechMachineBlock;
import com.teldavo.cultivation.technology.TechMenu;
import com.teldavo.cultivation.technology.TechMirrorBlock;
import com.teldavo.cultivation.technology.TechReservoirBlock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TechRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Resource namespace used by both the manifest path and every model id built in id().
     */
    private static final String N = "teldavo_cultivation";
    /**
     * Full id strings of the glow models named in the manifest. models() writes this set and the
     * render path reads it, so it is a concurrent set; a lit block draws its glow only if the id
     * is in here.
     */
    private static final Set<String> GLOWS = ConcurrentHashMap.newKeySet();

    /**
     * The context is not kept, and the renderer holds no per-instance state, so one class serves
     * both registered block entity types.
     */
    public TechRenderer(BlockEntityRendererProvider.Context c) {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // Every client resource reload clears TechCoreFlow's state.
        e.registerReloadListener(
                (ResourceManagerReloadListener) m -> com.teldavo.cultivation.client.technology.TechCoreFlow.reset());
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional e) {
        // Collected apart and merged in at the end so that registering again keeps no keys from an
        // earlier manifest.
        Set<String> keys = new HashSet<>();
        // A missing manifest fails hard instead of silently leaving every block without its glow.
        try (InputStream in = TechRenderer.class.getResourceAsStream("/assets/" + N + "/tech/glows.json")) {
            if (in == null) {
                throw new IllegalStateException("Missing technology model manifest");
            }
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Each key must be a full resource location string, because render time compares it
            // with id(...).toString(), e.g.
            // "teldavo_cultivation:block/tech/f4/qiankun_vault_lit_v3_glow".
            for (String key : o.keySet()) {
                keys.add(key);
                e.register(new ResourceLocation(key));
            }
            // Adding before retaining leaves GLOWS equal to keys. At no point is the set missing a
            // key that is in both the old and the new manifest.
            GLOWS.addAll(keys);
            GLOWS.retainAll(keys);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        // Disk models for every fullness from 0 to 100 inclusive, plus their glows, because the
        // cabinet picks one by StorageDiskItem.fullness. None of these are checked against GLOWS.
        for (int i = 0; i <= 100; i++) {
            e.register(id("f8/cangwu_disk_" + i));
            e.register(id("f8/cangwu_disk_" + i + "_glow"));
        }
        // One dim jade model per tier name, drawn for disks in an unlit cabinet.
        for (String tier : TechContent.TIERS) {
            e.register(id("f8/cangwu_jade_" + tier + "_dim"));
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Both types share one renderer; model() tells them apart by class.
        e.registerBlockEntityRenderer(TechContent.ENTITY.get(), TechRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.SPIRIT_VEIN_CORE.get(), TechRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // The binding runs inside enqueueWork, as deferred setup work rather than directly in the
        // event handler.
        e.enqueueWork(
                () -> MenuScreens.m_96206_(TechContent.MENU.get(), (m, i, t) -> new TechScreen(m, i, t)));
    }

    /**
     * For example, id("f6/xuanwen_mechanism_lit_v2") gives
     * teldavo_cultivation:block/tech/f6/xuanwen_mechanism_lit_v2.
     */
    private static ResourceLocation id(String n) {
        return new ResourceLocation(N, "block/tech/" + n);
    }

    /**
     * Returns the path under block/tech/ for the entity's current state, without the _glow suffix
     * that the caller appends. Other block entity types yield an empty path, whose glow id is not
     * a manifest key.
     */
    private static String model(BlockEntity be) {
        BlockState s = be.m_58900_();
        if (be instanceof SpiritVeinCoreBlockEntity vein) {
            // Five suffixes per tier: tier ordinal 1 with FILL 3 gives v8.
            return "f5/yunling_reservoir_lit_v" + (vein.tier().ordinal() * 5
                    + s.m_61143_(TechReservoirBlock.FILL));
        }
        if (!(be instanceof TechBlockEntity tech)) {
            return "";
        }
        int tier = tech.tier();
        String name = ForgeRegistries.BLOCKS.getKey(s.m_60734_()).m_135815_();
        return switch (tech.kind()) {
            // The number is read from the last character of the block's registry name, so that
            // character must be a digit or parseInt throws. For example, juling_array_stone3 gives
            // f1/naxu_vault_lit_v2, and any other conduit name uses the vertical f2 family.
            case CONDUIT -> name.startsWith("juling_array_stone")
                    ? "f1/naxu_vault_lit_v" + (Integer.parseInt(name.substring(name.length() - 1)) - 1)
                    : "f2/naxu_vault_vertical_lit_v" + (Integer.parseInt(name.substring(name.length() - 1)) - 1);
            case SLAB -> {
                // Bottom slabs get no suffix.
                String suffix = switch (s.m_61143_(SlabBlock.f_56353_)) {
                    case TOP -> "_top";
                    case DOUBLE -> "_double";
                    default -> "";
                };
                yield "f3/naxu_vault_vertical_slab" + suffix + "_lit_v"
                        + (Integer.parseInt(name.substring(name.length() - 1)) - 1);
            }
            // Same five-per-tier numbering as the spirit vein core, but taken from tech.tier():
            // tier 2 with FILL 4 gives v14.
            case RESERVOIR -> "f4/qiankun_vault_lit_v"
                    + (tier * 5 + s.m_61143_(TechReservoirBlock.FILL));
            case MECHANISM -> "f6/xuanwen_mechanism_lit_v" + tier;
            case CORE -> "f7/taichu_machine_core_lit";
            case CABINET -> "f8/naxu_array_cabinet_lit";
            case STORAGE_MIRROR -> "f9/naxu_storage_mirror"
                    + (s.m_61143_(TechMirrorBlock.MOUNT) == TechMirrorBlock.Mount.WALL ? "_wall" : "") + "_lit";
            case CRAFTING_MIRROR -> "f10/naxu_crafting_mirror"
                    + (s.m_61143_(TechMirrorBlock.MOUNT) == TechMirrorBlock.Mount.WALL ? "_wall" : "") + "_lit";
            // The tier indexes TechContent.TIERS directly, so it must lie within that array. The
            // MODE value's string form ends the path.
            case FURNACE -> "f11/furnace_a_" + TechContent.TIERS[tier] + "_"
                    + s.m_61143_(TechMachineBlock.MODE).m_7912_();
            case FABRICATOR -> "f12/tiangong_fabricator_" + TechContent.TIERS[tier] + "_"
                    + s.m_61143_(TechMachineBlock.MODE).m_7912_();
            case HOVER -> "f18/tiangong_hover_pillar_lit";
        };
    }

    /**
     * All drawing happens inside one pose frame that is popped at the end, so the facing rotation
     * never reaches later draws. When LIT is set the glow comes first, then cabinet disks or the
     * hover item.
     */
    @Override
    public void m_6922_(T be, float pt, PoseStack pose, MultiBufferSource buf, int light, int overlay) {
        BlockState s = be.m_58900_();
        boolean lit = s.m_61143_(TechBlock.LIT);
        pose.m_85836_();
        // Rotates about the block's vertical centre line: move to (.5, 0, .5), turn by 180 minus
        // the facing angle, then move back, so turned models stay inside their block.
        if (s.m_61138_(TechBlock.FACING)) {
            pose.m_85837_(.5, 0, .5);
            pose.m_252781_(
                    Axis.f_252436_.m_252977_(180.0F - s.m_61143_(TechBlock.FACING).m_122435_()));
            pose.m_85837_(-.5, 0, -.5);
        }
        if (lit) {
            String glow = id(model(be) + "_glow").toString();
            // The core skips the GLOWS check and always draws its flow from the fixed core glow
            // model, driven by the level's game time.
            if (be instanceof TechBlockEntity core && core.kind() == TechKind.CORE) {
                BakedModel m = Minecraft.m_91087_().m_91304_()
                        .getModel(id("f7/taichu_machine_core_lit_glow"));
                TechCoreFlow.draw(s, m, pose, buf, be.m_58904_().m_46467_(), overlay);
            } else if (GLOWS.contains(glow)) {
                // Drawn with the constant light value 15728880 instead of the light passed in, as
                // are the disk glows and the hover item.
                draw(new ResourceLocation(glow), s, pose, buf, 15728880, overlay, true);
            }
        }
        if (be instanceof TechBlockEntity tech) {
            if (tech.kind() == TechKind.CABINET) {
                // Ten slots in two columns: even slots at x 9/16 and odd slots at 1/16, each pair
                // 3/16 lower than the last. Slots 0-1 sit at y 13/16 and slots 8-9 at 1/16, all
                // offset -1/16 on z.
                for (int i = 0; i < 10; i++) {
                    ItemStack disk = tech.items.getStackInSlot(i);
                    // Empty slots and non-disk items are skipped.
                    if (disk.m_41720_() instanceof StorageDiskItem item) {
                        pose.m_85836_();
                        pose.m_85837_((i % 2 == 0 ? 9 : 1) / 16.0, (13 - i / 2 * 3) / 16.0, -.0625);
                        // A lit cabinet shows the fullness model plus its glow; an unlit one shows
                        // the tier's dim jade model with no glow.
                        String id = lit ? "cangwu_disk_" + StorageDiskItem.fullness(disk)
                                : "cangwu_jade_" + TechContent.TIERS[item.tier] + "_dim";
                        draw(id("f8/" + id), s, pose, buf, light, overlay, false);
                        if (lit) {
                            draw(id("f8/" + id + "_glow"), s, pose, buf, 15728880, overlay, true);
                        }
                        pose.m_85849_();
                    }
                }
            } else if (tech.kind() == TechKind.HOVER && lit
                    && !tech.items.getStackInSlot(0).m_41619_()) {
                // Partial-tick time in ticks; 0 when the level is null, so the item then stays
                // still.
                double t = be.m_58904_() == null ? 0 : be.m_58904_().m_46467_() + pt;
                // Item bobs above the pillar and spins slowly
                pose.m_85837_(.5, 23.0 / 16.0 + Math.sin(t * .08) * .6 / 16.0, .5);
                // (t % 240) * 1.5 sweeps from 0 to 360 degrees, one turn every 240 ticks. The bob
                // repeats about every 78.5 ticks (2π / 0.08), with an amplitude of 0.6/16 around
                // 23/16 up.
                pose.m_252781_(Axis.f_252436_.m_252977_((float) (t % 240) * 1.5F));
                pose.m_85841_(.65F, .65F, .65F);
                Minecraft.m_91087_().m_91291_().m_269128_(tech.items.getStackInSlot(0),
                        ItemDisplayContext.GROUND, 15728880, overlay, pose, buf, be.m_58904_(), 0);
            }
        }
        pose.m_85849_();
    }

    /**
     * Draws one model with the given light and overlay. Glow models are scaled by 1.0004 about the
     * block centre so their faces sit just outside the base model's faces instead of on them.
     */
    private static void draw(ResourceLocation id, BlockState s, PoseStack ps, MultiBufferSource b, int l,
            int o, boolean glow) {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel m = mc.m_91304_().getModel(id);
        if (m == mc.m_91304_().m_119409_()) {
            return;
        }
        ps.m_85836_();
        if (glow) {
            ps.m_85837_(.5, .5, .5);
            ps.m_85841_(1.0004F, 1.0004F, 1.0004F);
            ps.m_85837_(-.5, -.5, -.5);
        }
        // Glows under f18 (the hover pillar) use a render type built from InventoryMenu.f_39692_.
        // Other glows and all base models each use one fixed render type.
        var layer = glow && id.m_135815_().startsWith("block/tech/f18/")
                ? RenderType.m_110488_(InventoryMenu.f_39692_)
                : glow ? RenderType.m_110466_() : RenderType.m_110463_();
        // Colour multipliers of 1, 1, 1 leave the model untinted.
        mc.m_91289_().m_110937_().m_111067_(ps.m_85850_(), b.m_6299_(layer), s, m, 1, 1, 1, l, o);
        ps.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }
}
