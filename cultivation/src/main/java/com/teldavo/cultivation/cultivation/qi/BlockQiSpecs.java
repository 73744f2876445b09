package com.teldavo.cultivation.cultivation.qi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.QiElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The natural-Qi specs of blocks. A block's spec comes from the bundled data pack
 * ({@code data/<namespace>/qi_specs/<block>.json}: element, max_qi, regen_per_sec, emit_rate) and
 * falls back to the values written here; a block with neither breathes no Qi.
 */
public final class BlockQiSpecs {
    /** Fallbacks: still water and lava are poor in Qi, grass is the living ground Qi rises from. */
    private static final Map<Block, BlockQiSpec> FALLBACKS = Map.of(
            Blocks.f_49990_, new BlockQiSpec(QiElement.WATER, 12, 0.005, 0.0004),
            Blocks.f_49991_, new BlockQiSpec(QiElement.FIRE, 24, 0.01, 0.0008),
            Blocks.f_50440_, new BlockQiSpec(QiElement.WOOD, 16, 0.01, 0.01));

    /** Specs read so far, per block (empty: the block has none). */
    private static final Map<Block, Optional<BlockQiSpec>> CACHE = new ConcurrentHashMap<>();

    private BlockQiSpecs() {
    }

    /** The spec of the state's block, or null when it breathes no Qi. */
    @Nullable
    public static BlockQiSpec of(BlockState state) {
        if (state == null || state.m_60795_()) return null;
        Block block = state.m_60734_();
        return CACHE.computeIfAbsent(block, b -> Optional.ofNullable(load(b))).orElse(null);
    }

    @Nullable
    private static BlockQiSpec load(Block block) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        BlockQiSpec bundled = id == null ? null : read("/data/" + id.m_135827_() + "/qi_specs/" + id.m_135815_() + ".json");
        return bundled != null ? bundled : FALLBACKS.get(block);
    }

    /** The spec in the bundled JSON file, or null when there is none or it is malformed. */
    @Nullable
    private static BlockQiSpec read(String path) {
        try (InputStream stream = BlockQiSpecs.class.getResourceAsStream(path)) {
            if (stream == null) return null;
            JsonElement root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return null;
            JsonObject json = root.getAsJsonObject();
            return new BlockQiSpec(QiElement.byId(json.get("element").getAsString()), json.get("max_qi").getAsInt(),
                    json.get("regen_per_sec").getAsDouble(), json.get("emit_rate").getAsDouble());
        } catch (Exception e) {
            return null;
        }
    }
}
