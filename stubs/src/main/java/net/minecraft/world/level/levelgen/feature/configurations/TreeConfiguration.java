// Stand-in for Minecraft's TreeConfiguration: what a tree feature is built from (providers, placers, size, flags).
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.levelgen.feature.featuresize.FeatureSize;
import net.minecraft.world.level.levelgen.feature.featuresize.TwoLayersFeatureSize;
import net.minecraft.world.level.levelgen.feature.foliageplacers.BlobFoliagePlacer;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

public class TreeConfiguration implements FeatureConfiguration {
    /** trunkProvider */
    public final BlockStateProvider f_68185_;
    /** trunkPlacer */
    public final TrunkPlacer f_68190_;
    /** foliageProvider */
    public final BlockStateProvider f_161213_;
    /** foliagePlacer */
    public final FoliagePlacer f_68189_;
    /** rootPlacer (none for most trees) */
    public final Optional<Object> f_225455_;
    /** dirtProvider */
    public final BlockStateProvider f_161212_;
    /** minimumSize */
    public final FeatureSize f_68191_;
    /** decorators */
    public final List<Object> f_68187_;
    /** ignoreVines */
    public final boolean f_68193_;
    /** forceDirt */
    public final boolean f_161215_;

    public TreeConfiguration(BlockStateProvider trunkProvider, TrunkPlacer trunkPlacer, BlockStateProvider foliageProvider,
            FoliagePlacer foliagePlacer, Optional<Object> rootPlacer, BlockStateProvider dirtProvider, FeatureSize minimumSize,
            List<Object> decorators, boolean ignoreVines, boolean forceDirt) {
        this.f_68185_ = trunkProvider;
        this.f_68190_ = trunkPlacer;
        this.f_161213_ = foliageProvider;
        this.f_68189_ = foliagePlacer;
        this.f_225455_ = rootPlacer;
        this.f_161212_ = dirtProvider;
        this.f_68191_ = minimumSize;
        this.f_68187_ = List.copyOf(decorators);
        this.f_68193_ = ignoreVines;
        this.f_161215_ = forceDirt;
    }

    /**
     * CODEC: writes the placers, size and flags (block state providers are not written by the stand-in); reads a data
     * pack's tree: simple_state_provider providers ({"state": {"Name", "Properties"}}), the straight trunk placer, the
     * blob foliage placer, the two-layers size, no root placer and no decorators.
     */
    public static final Codec<TreeConfiguration> f_68184_ = new Codec<>() {
        @Override
        public <T> DataResult<TreeConfiguration> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof com.google.gson.JsonObject json)) {
                return DataResult.error("No tree configuration in " + input);
            }
            try {
                com.google.gson.JsonObject trunk = json.getAsJsonObject("trunk_placer");
                com.google.gson.JsonObject foliage = json.getAsJsonObject("foliage_placer");
                com.google.gson.JsonObject size = json.getAsJsonObject("minimum_size");
                if (!"minecraft:straight_trunk_placer".equals(trunk.get("type").getAsString())
                        || !"minecraft:blob_foliage_placer".equals(foliage.get("type").getAsString())
                        || !"minecraft:two_layers_feature_size".equals(size.get("type").getAsString())
                        || json.has("root_placer") || json.has("decorators") && !json.getAsJsonArray("decorators").isEmpty()) {
                    return DataResult.error("Tree parts not read here: " + json);
                }
                BlockStateProvider log = provider(json.getAsJsonObject("trunk_provider"));
                BlockStateProvider leaves = provider(json.getAsJsonObject("foliage_provider"));
                BlockStateProvider dirt = provider(json.getAsJsonObject("dirt_provider"));
                if (log == null || leaves == null || dirt == null) {
                    return DataResult.error("Block state provider not read here: " + json);
                }
                // Foliage radius and offset are read only as plain integers, so the object forms
                // of an int provider that Minecraft accepts there end in the error below. No value
                // range is checked, and the two-layers size's min_clipped_height is not read.
                return DataResult.success(new TreeConfiguration(log,
                        new net.minecraft.world.level.levelgen.feature.trunkplacers.StraightTrunkPlacer(trunk.get("base_height").getAsInt(),
                                trunk.get("height_rand_a").getAsInt(), trunk.get("height_rand_b").getAsInt()),
                        leaves, new BlobFoliagePlacer(foliage.get("radius").getAsInt(), foliage.get("offset").getAsInt(),
                                foliage.get("height").getAsInt()),
                        Optional.empty(), dirt,
                        new TwoLayersFeatureSize(size.get("limit").getAsInt(), size.get("lower_size").getAsInt(), size.get("upper_size").getAsInt()),
                        List.of(), json.has("ignore_vines") && json.get("ignore_vines").getAsBoolean(),
                        json.has("force_dirt") && json.get("force_dirt").getAsBoolean()));
            } catch (RuntimeException e) {
                return DataResult.error("Unreadable tree configuration: " + e);
            }
        }

        /** A minecraft:simple_state_provider: always the named state (null for another type or an unknown block). */
        private BlockStateProvider provider(com.google.gson.JsonObject json) {
            if (!"minecraft:simple_state_provider".equals(json.get("type").getAsString())) {
                return null;
            }
            com.google.gson.JsonObject state = json.getAsJsonObject("state");
            net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation(state.get("Name").getAsString());
            if (!net.minecraftforge.registries.ForgeRegistries.BLOCKS.containsKey(id)) {
                return null;
            }
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.m_128359_("Name", id.toString());
            if (state.has("Properties")) {
                net.minecraft.nbt.CompoundTag properties = new net.minecraft.nbt.CompoundTag();
                state.getAsJsonObject("Properties").entrySet().forEach(e -> properties.m_128359_(e.getKey(), e.getValue().getAsString()));
                tag.m_128365_("Properties", properties);
            }
            net.minecraft.world.level.block.state.BlockState read = net.minecraft.nbt.NbtUtils.m_247651_(
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), tag);
            return new BlockStateProvider() {
                @Override
                public net.minecraft.world.level.block.state.BlockState m_213972_(net.minecraft.util.RandomSource random,
                        net.minecraft.core.BlockPos pos) {
                    return read;
                }
            };
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, TreeConfiguration config) {
            if (config == null) return DataResult.error("No tree configuration to encode");
            Map<String, T> trunk = new LinkedHashMap<>();
            trunk.put("type", ops.createString(config.f_68190_.typeId()));
            trunk.put("base_height", ops.createInt(config.f_68190_.baseHeight()));
            trunk.put("height_rand_a", ops.createInt(config.f_68190_.heightRandA()));
            trunk.put("height_rand_b", ops.createInt(config.f_68190_.heightRandB()));
            Map<String, T> foliage = new LinkedHashMap<>();
            foliage.put("type", ops.createString(config.f_68189_.typeId()));
            foliage.put("radius", ops.createInt(config.f_68189_.radius()));
            foliage.put("offset", ops.createInt(config.f_68189_.offset()));
            if (config.f_68189_ instanceof BlobFoliagePlacer blob) foliage.put("height", ops.createInt(blob.height()));
            Map<String, T> size = new LinkedHashMap<>();
            size.put("type", ops.createString(config.f_68191_.typeId()));
            if (config.f_68191_ instanceof TwoLayersFeatureSize twoLayers) {
                size.put("limit", ops.createInt(twoLayers.limit()));
                size.put("lower_size", ops.createInt(twoLayers.lowerSize()));
                size.put("upper_size", ops.createInt(twoLayers.upperSize()));
            }
            Map<String, T> out = new LinkedHashMap<>();
            out.put("trunk_placer", ops.createMap(trunk));
            out.put("foliage_placer", ops.createMap(foliage));
            out.put("minimum_size", ops.createMap(size));
            // Decorators are always written as an empty list and a root placer is never written,
            // whatever the configuration holds; Minecraft's codec writes both.
            out.put("decorators", ops.createList(List.of()));
            out.put("ignore_vines", ops.createBoolean(config.f_68193_));
            out.put("force_dirt", ops.createBoolean(config.f_161215_));
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public String toString() {
            return "TreeConfiguration.CODEC";
        }
    };
}
