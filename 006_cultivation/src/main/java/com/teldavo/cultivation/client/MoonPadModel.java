/*
 * Wraps the lingjie_moon_pad block models so each placed pad can sink by an amount that depends on
 * its position. getModelData stores LingjieHabitatCropBlock.padDrop for the position under DROP.
 * getQuads reads that value back and returns the unculled quads shifted down by it, caching the
 * result per amount in lowered.
 */
package com.teldavo.cultivation.client;

import com.mojang.math.Transformation;
import com.teldavo.cultivation.worldgen.lingjie.LingjieHabitatCropBlock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.QuadTransformers;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class MoonPadModel extends BakedModelWrapper<BakedModel> {
    private static final ModelProperty<Float> DROP = new ModelProperty<>();

    /**
     * There is one cache per wrapped variant, keyed only by the drop amount. It is a
     * ConcurrentHashMap so getQuads calls on different threads can share it.
     */
    private final Map<Float, List<BakedQuad>> lowered = new ConcurrentHashMap<>();

    private MoonPadModel(BakedModel original) { super(original); }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        // Swaps every baked model under teldavo_cultivation named lingjie_moon_pad, except the
        // inventory one, for a wrapper; all other models pass through unchanged.
        event.getModels().replaceAll((id, model) ->
                id.m_135827_().equals("teldavo_cultivation")
                        && id.m_135815_().equals("lingjie_moon_pad")
                        && id instanceof ModelResourceLocation resource
                        && !resource.m_119448_().equals("inventory")
                        ? new MoonPadModel(model) : model);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data.derive().with(DROP, LingjieHabitatCropBlock.padDrop(level, pos)).build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                    RenderType renderType) {
        List<BakedQuad> quads = originalModel.getQuads(state, side, random, data, renderType);
        Float drop = data.get(DROP);
        // Returns the original list unchanged when no drop was attached, the drop is zero, there
        // are no quads, or a specific face is requested, so only the unculled quads ever move.
        if (drop == null || drop == 0f || quads.isEmpty() || side != null) return quads;
        // A drop of 0.25 translates the quads 0.25 blocks down. The first list built for a given
        // drop is reused for every later request with that drop.
        return lowered.computeIfAbsent(drop, amount -> QuadTransformers
                .applying(new Transformation(new Vector3f(0, -amount, 0), null, null, null))
                .process(quads));
    }
}
