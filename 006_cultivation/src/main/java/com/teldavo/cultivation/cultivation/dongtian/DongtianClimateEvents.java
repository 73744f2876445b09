/*
 * Sets up a per-thread climate context around server player ticks and rewrites legacy biomes in
 * newly loaded dongtian chunks. At the start of each server player's tick, the player's level is
 * pushed here and DongtianClimateRuntime.enter opens a climate scope at the player's block. The
 * matching end-of-tick handler pops that same level and calls leave, so the scope wraps the other
 * handlers of that tick. Chunk loading is handled on its own and acts only on server-side chunks
 * in dongtian levels.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DongtianClimateEvents {

    /**
     * Key of the biome that replaces legacy biome cells; it is resolved from the level's biome
     * registry on every chunk load.
     */
    public static final ResourceKey<Biome> BIOME = ResourceKey.m_135785_(Registries.f_256952_,
        new ResourceLocation("teldavo_cultivation", "dongtian_garden"));

    /**
     * Levels pushed at tick start, one per player tick still open on this thread. Storing the
     * level lets the end handler leave the same level even if the player changed level during the
     * tick.
     */
    private static final ThreadLocal<Deque<ServerLevel>> PLAYER_LEVELS =
        ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * HIGHEST priority runs this before other start-phase handlers, so they already see the
     * climate scope.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void playerStart(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            PLAYER_LEVELS.get().push(player.m_284548_());
            DongtianClimateRuntime.enter(player.m_284548_(), player.m_20183_());
        }
    }

    /**
     * LOWEST priority closes the scope only after the other end-phase handlers have run. The empty
     * check tolerates an END without a matching START.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerEnd(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer) {
            var levels = PLAYER_LEVELS.get();
            if (!levels.isEmpty()) {
                DongtianClimateRuntime.leave(levels.pop());
            }
            // Dropping the thread's deque once it is empty keeps no empty entry for the thread;
            // the next get() creates a fresh one.
            if (levels.isEmpty()) {
                PLAYER_LEVELS.remove();
            }
        }
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        ChunkAccess access = event.getChunk();
        // Skips chunks that are not full level chunks, client-side chunks and chunks of
        // non-dongtian levels.
        if (!(access instanceof LevelChunk chunk) || chunk.m_62953_().f_46443_
            || !DongtianRules.isDongtian(chunk.m_62953_())) {
            return;
        }
        Holder.Reference<Biome> biome = chunk.m_62953_().m_9598_()
            .m_175515_(Registries.f_256952_).m_246971_(BIOME);
        boolean changed = false;
        for (LevelChunkSection section : chunk.m_7103_()) {
            PalettedContainerRO<Holder<Biome>> old = section.m_187996_();
            // Only sections still holding the legacy biome get rewritten
            boolean legacy = false;
            // Scans the section's 4x4x4 biome cells. The break leaves only the z loop, so the
            // !legacy conditions are what end the outer loops early.
            for (int x = 0; x < 4 && !legacy; x++) {
                for (int y = 0; y < 4 && !legacy; y++) {
                    for (int z = 0; z < 4; z++) {
                        if (old.m_63087_(x, y, z).m_203565_(Biomes.f_48173_)) {
                            legacy = true;
                            break;
                        }
                    }
                }
            }
            if (legacy) {
                // Rebuilds the section's biomes from the old container, swapping only legacy cells
                // for BIOME and keeping all others. The & 3 keeps each coordinate in 0..3 for the
                // 4-cell container; for example, 5 maps to 1.
                section.m_280631_((x, y, z, sampler) -> {
                    Holder<Biome> stored = old.m_63087_(x & 3, y & 3, z & 3);
                    return stored.m_203565_(Biomes.f_48173_) ? biome : stored;
                }, null, 0, 0, 0);
                changed = true;
            }
        }
        // Marks the chunk unsaved only when some section was rewritten, so the new biomes are
        // written back.
        if (changed) {
            chunk.m_8092_(true);
        }
    }
}
