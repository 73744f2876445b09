/*
 * Checks two client paths. Model registration collects the technology model names into a set the
 * test owns. The block entity renderer draws a lit machine core, built at a fixed position and
 * given the client level, into the client's buffer source. The shared colour-flow state is reset
 * last, so later tests do not inherit it.
 */
package com.teldavo.cultivation.client.technology;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.technology.TechBlock;
import com.teldavo.cultivation.technology.TechBlockEntity;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The technology models are named from the glow manifest (tech/glows.json), and a lit Taichu machine core is drawn with its colour flow (tech/core_color_regions.json and its two data images). */
class TaichuCoreClientJobTest {
    @Test
    void theModelsAreNamedAndALitCoreIsDrawn() {
        TestHost.get();
        Set<ResourceLocation> models = new HashSet<>();
        // The event wraps the test's own set, so whatever the renderer registers lands in models
        // and can be checked.
        TechRenderer.models(new ModelEvent.RegisterAdditional(models));
        // One known glow model name is checked; if it is absent, the manifest's names were not
        // registered.
        assertTrue(models.contains(new ResourceLocation("teldavo_cultivation", "block/tech/f8/cangwu_disk_100_glow")));
        Minecraft mc = Minecraft.m_91087_();
        // The state is the registered core block's state with TechBlock.LIT set true, so the core
        // is drawn with its colour flow.
        BlockState lit = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_cultivation", "taichu_machine_core"))
                .m_49966_().m_61124_(TechBlock.LIT, true);
        TechBlockEntity core = new TechBlockEntity(new BlockPos(5, 64, 5), lit);
        core.m_142339_(mc.f_91073_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        new TechRenderer<TechBlockEntity>(null).m_6922_(core, 0F, new PoseStack(), buffers, 15728880, 0);
        buffers.m_109911_();
        // TechCoreFlow.reset is not in a finally, so it runs only when the draw and the assertions
        // before it complete.
        TechCoreFlow.reset();
    }
}
