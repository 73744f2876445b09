/*
 * Once the server has started, reads four named structure templates and turns each into a map of
 * block states around a centred origin, plus a set of container offsets. The resulting list is
 * published for choose and emptied again when the server stops. Templates that are missing or have
 * an empty palette are skipped, so the list can hold fewer than four plans or none at all.
 */
package com.teldavo.cultivation.manifestation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Loads the legacy ruin templates into immutable plans when the server starts. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SecretLegacyRuins {
    /**
     * blocks maps local offsets to states; boxes holds the offsets of the container blocks within
     * it.
     */
    public record Plan(Map<BlockPos, BlockState> blocks, Set<BlockPos> boxes) {}

    /**
     * The field is swapped as a whole immutable list and marked volatile, so a reader sees either
     * the old list or the new one entirely.
     */
    private static volatile List<Plan> plans = List.of();

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        ArrayList<Plan> result = new ArrayList<>();
        for (String name : List.of("cy_s_linlu_canmen", "cy_s_songxue_yaolu",
                "cy_s_yuyi_canting", "cy_m_zhuyin_feixuan")) {
            Optional<StructureTemplate> opt = event.getServer().m_236738_()
                    .m_230407_(ManifestationContent.id(name));
            if (opt.isEmpty()) continue;
            StructureTemplate template = opt.get();
            CompoundTag raw = template.m_74618_(new CompoundTag());
            ListTag palette = raw.m_128437_("palette", 10);
            ArrayList<BlockState> states = new ArrayList<>();
            for (Tag compound : palette) states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                    (CompoundTag) compound));
            if (states.isEmpty()) continue;
            LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
            LinkedHashSet<BlockPos> boxes = new LinkedHashSet<>();
            for (Tag value : raw.m_128437_("blocks", 10)) {
                CompoundTag row = (CompoundTag) value;
                ListTag pos = row.m_128437_("pos", 3);
                int index = row.m_128451_("state");
                // Entries whose index falls outside the palette are dropped.
                if (index < 0 || index >= states.size()) continue;
                BlockState state = states.get(index);
                // Skip air and structure-authoring blocks.
                if (state.m_60795_() || state.m_60713_(Blocks.f_50677_)
                        || state.m_60713_(Blocks.f_50454_) || state.m_60713_(Blocks.f_50678_)) continue;
                boolean container = state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50618_)
                        || state.m_60713_(Blocks.f_50325_);
                int y = pos.m_128763_(1);
                // The lowest five layers are dropped, except containers, which are kept at y >= 1.
                if (y < 5 && !container) continue;
                // x and z are shifted by half the template size, rounded down, and y by -5: in a
                // template 15 wide, x 10 becomes 3, and a container at template y 3 lands at y 1
                // rather than -2.
                BlockPos p = new BlockPos(pos.m_128763_(0)
                        - template.m_163801_().m_123341_() / 2, container ? Math.max(1, y - 5) : y - 5,
                        pos.m_128763_(2) - template.m_163801_().m_123343_() / 2);
                // A container already at this offset wins over a later non-container, while a
                // later container replaces whatever was there.
                if (!container && boxes.contains(p)) continue;
                blocks.put(p, state);
                if (container) boxes.add(p);
            }
            // Ensure every plan has at least one container.
            if (boxes.isEmpty()) {
                // The fallback places a container at (0,1,0) over another block at y 0, with air
                // above, overwriting any plan entries at those three offsets.
                BlockPos p = new BlockPos(0, 1, 0);
                blocks.put(p.m_7495_(), Blocks.f_50222_.m_49966_());
                blocks.put(p, Blocks.f_50618_.m_49966_());
                blocks.put(p.m_7494_(), Blocks.f_50016_.m_49966_());
                boxes.add(p);
            }
            result.add(new Plan(Collections.unmodifiableMap(blocks), Set.copyOf(boxes)));
        }
        plans = List.copyOf(result);
    }

    public static Plan choose(long worldSeed) {
        // Reading the field once keeps size and get on the same list. The method returns null when
        // no plan is loaded, and otherwise indexes by the seed modulo the count, which is never
        // negative.
        List<Plan> copy = plans;
        return copy.isEmpty() ? null : copy.get(Math.floorMod(worldSeed, copy.size()));
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { plans = List.of(); }
}
