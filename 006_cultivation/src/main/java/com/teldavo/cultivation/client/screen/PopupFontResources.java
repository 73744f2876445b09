/*
 * Loads this mod's own font definitions into separate client font sets, kept apart from the game's
 * font manager, and only when the modernui mod is loaded. The reload listener's prepare step
 * parses each font JSON in the teldavo_cultivation namespace. Loader entries become glyph
 * providers and reference entries become fallback ids, and each fallback id's provider tree is
 * then loaded through ReferenceFonts. The apply step closes the previous sets and builds one
 * FontSet per loaded reference root and one LocalFontSet per local font. It publishes them in
 * static maps that resolve and reference read. Providers are wrapped in OwnedProvider, so a
 * provider reached from both OWNED and a prepared set is closed once.
 */
package com.teldavo.cultivation.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PopupFontResources {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * FontSets built from successfully loaded reference roots, keyed by the referenced font id;
     * reference falls back to the game's fonts for any id missing here.
     */
    private static final Map<ResourceLocation, FontSet> REFERENCES = new HashMap<>();
    /**
     * Local fonts keyed by the id left after stripping "font/" and ".json" from the file path;
     * read by resolve.
     */
    private static final Map<ResourceLocation, FontSet> SETS = new HashMap<>();
    /**
     * Every provider handed to the published sets, closed by the next closeFonts.
     */
    private static final List<GlyphProvider> OWNED = new ArrayList<>();

    /**
     * Both lists keep file order: providers from loader entries, fallbacks from reference entries.
     */
    private record PreparedFont(List<GlyphProvider> providers, List<ResourceLocation> fallbacks) {}
    private record PreparedFonts(Map<ResourceLocation, PreparedFont> local, ReferenceFonts references)
            implements AutoCloseable {
        @Override
        public void close() {
            // Local providers are OwnedProviders, so closing here after closeFonts has already
            // closed them does nothing.
            local.values().forEach(font -> font.providers().forEach(GlyphProvider::close));
            references.close();
        }
    }

    /**
     * Recursively loads referenced fonts. loaded caches each id's flattened provider list, roots
     * holds only ids requested through loadRoot in request order, failed stops a root that threw
     * from being retried, and owned records every provider created here so it can be closed.
     */
    private static final class ReferenceFonts implements AutoCloseable {
        private final ResourceManager manager;
        private final Map<ResourceLocation, List<GlyphProvider>> loaded = new HashMap<>();
        private final Map<ResourceLocation, List<GlyphProvider>> roots = new LinkedHashMap<>();
        private final Set<ResourceLocation> failed = new HashSet<>();
        private final List<GlyphProvider> owned = new ArrayList<>();

        ReferenceFonts(ResourceManager manager) {
            this.manager = manager;
        }

        /**
         * A failed root is logged and left out of roots, so no set is built for it and lookups for
         * it go to the game's fonts. The rest of the prepare step continues.
         */
        void loadRoot(ResourceLocation id) {
            if (roots.containsKey(id) || failed.contains(id)) return;
            int start = owned.size();
            // The snapshot of cached ids and the size of owned mark what this attempt adds, so a
            // failure can undo just that part. Without this, a later root could reuse a half-built
            // subtree.
            Set<ResourceLocation> previous = new HashSet<>(loaded.keySet());
            try {
                roots.put(id, load(id, new HashSet<>()));
            } catch (Exception e) {
                // Entries cached by earlier successful roots stay; only ids first cached during
                // this attempt are dropped.
                loaded.keySet().retainAll(previous);
                owned.subList(start, owned.size()).forEach(GlyphProvider::close);
                owned.subList(start, owned.size()).clear();
                failed.add(id);
                LOGGER.warn("Cannot load vanilla popup fallback {}; using FontManager for this reload: {}",
                        id, e.toString());
            }
        }

        /**
         * Depth-first load. visiting holds the chain of ids currently being expanded. An id
         * already on the chain, or a chain of 64 ids, throws: for a referencing b referencing a,
         * visiting is {a, b} and adding a fails.
         */
        private List<GlyphProvider> load(ResourceLocation id, Set<ResourceLocation> visiting)
                throws IOException {
            List<GlyphProvider> cached = loaded.get(id);
            if (cached != null) return cached;
            if (visiting.size() >= 64 || !visiting.add(id)) {
                throw new IOException("Cyclic/deep font reference: " + id);
            }
            try {
                // The file is font/<path>.json in the same namespace as the id.
                ResourceLocation file = new ResourceLocation(
                        id.m_135827_(), "font/" + id.m_135815_() + ".json");
                // An empty stack means no pack defines the font, which fails the whole root.
                List<Resource> stack = manager.m_213829_(file);
                if (stack.isEmpty()) throw new IOException("Missing font: " + file);
                // The set keeps first-seen order and drops a provider object added twice, as when
                // two references lead to the same cached list.
                LinkedHashSet<GlyphProvider> providers = new LinkedHashSet<>();
                // The stack is read from its last entry to its first, and providers from each file
                // are appended in that order.
                for (int i = stack.size() - 1; i >= 0; --i) {
                    try (BufferedReader reader = stack.get(i).m_215508_()) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        List<GlyphProviderDefinition> definitions = GlyphProviderDefinition
                                .f_285650_.listOf()
                                .parse(JsonOps.INSTANCE, json.get("providers"))
                                .getOrThrow(false, error -> {});
                        for (GlyphProviderDefinition definition : definitions) {
                            var unpacked = definition.m_285782_();
                            if (unpacked.left().isPresent()) {
                                OwnedProvider provider = new OwnedProvider(
                                        Objects.requireNonNull(unpacked.left().get().m_285964_(manager)));
                                // The provider is recorded in owned before anything else can
                                // throw, so loadRoot's rollback closes it.
                                owned.add(provider);
                                providers.add(provider);
                            } else {
                                // A reference entry inlines the referenced font's providers at
                                // this position in the list.
                                providers.addAll(load(unpacked.right().orElseThrow().f_285563_(), visiting));
                            }
                        }
                    }
                }
                // The immutable list is cached, so other roots that reach the same id share these
                // provider objects.
                List<GlyphProvider> result = List.copyOf(providers);
                loaded.put(id, result);
                return result;
            } finally {
                // Removing the id on the way out lets sibling branches reference the same font, so
                // only a true cycle is rejected.
                visiting.remove(id);
            }
        }

        @Override
        public void close() {
            // Closes every provider created here, then forgets all state, so the instance is empty
            // after a failure.
            owned.forEach(GlyphProvider::close);
            owned.clear();
            loaded.clear();
            roots.clear();
            failed.clear();
        }
    }

    /**
     * Looks up its own providers first. When a glyph is MISSING there, it tries the fallback fonts
     * in file order through referenceResolver.
     */
    private static final class LocalFontSet extends FontSet {
        private final List<ResourceLocation> fallbacks;
        private final Function<ResourceLocation, FontSet> referenceResolver;

        LocalFontSet(TextureManager textures, ResourceLocation id,
                List<ResourceLocation> fallbacks,
                Function<ResourceLocation, FontSet> referenceResolver) {
            // The set gets its own popup_local/ id in the font's namespace rather than the font id
            // itself.
            super(textures, new ResourceLocation(
                    id.m_135827_(), "popup_local/" + id.m_135815_()));
            this.fallbacks = List.copyOf(fallbacks);
            this.referenceResolver = referenceResolver;
        }

        /**
         * Returns the first fallback set that has a non-MISSING glyph for the code, or null. With
         * fallbacks [a, b] where only b has the code, it returns b's set.
         */
        private FontSet fallback(int code, boolean filter) {
            for (ResourceLocation id : fallbacks) {
                FontSet referenced = referenceResolver.apply(id);
                if (referenced.m_243128_(code, filter) != SpecialGlyphs.MISSING) return referenced;
            }
            return null;
        }

        @Override
        public GlyphInfo m_243128_(int code, boolean filter) {
            GlyphInfo info = super.m_243128_(code, filter);
            if (info != SpecialGlyphs.MISSING) return info;
            FontSet source = fallback(code, filter);
            // Without a usable fallback the local MISSING glyph is returned.
            return source != null ? source.m_243128_(code, filter) : info;
        }

        @Override
        public BakedGlyph m_95078_(int code) {
            // Makes the same choice as the glyph lookup, probing with filter false, so the baked
            // glyph comes from the set that actually has the character.
            if (super.m_243128_(code, false) == SpecialGlyphs.MISSING) {
                FontSet source = fallback(code, false);
                if (source != null) return source.m_95078_(code);
            }
            return super.m_95078_(code);
        }
    }

    /**
     * Lookups pass straight through. close reaches the delegate at most once, however many owners
     * close it.
     */
    private static final class OwnedProvider implements GlyphProvider {
        private final GlyphProvider delegate;
        private boolean closed;

        OwnedProvider(GlyphProvider delegate) {
            this.delegate = delegate;
        }

        @Override public GlyphInfo m_214022_(int code) { return delegate.m_214022_(code); }
        @Override public IntSet m_6990_() { return delegate.m_6990_(); }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            delegate.close();
        }
    }

    /**
     * A local font with this id wins; any other id goes to the game's current font lookup.
     */
    static FontSet resolve(ResourceLocation id) {
        FontSet local = SETS.get(id);
        return local != null ? local : Minecraft.m_91087_().f_91062_.f_92713_.apply(id);
    }

    /**
     * Passed to each LocalFontSet as its resolver, so it runs at glyph lookup time and sees
     * whatever REFERENCES holds then.
     */
    private static FontSet reference(ResourceLocation id) {
        FontSet local = REFERENCES.get(id);
        return local != null ? local : Minecraft.m_91087_().f_91062_.f_92713_.apply(id);
    }

    /**
     * Runs at the start of every apply, on apply failure and at game shutdown. Sets are closed
     * before the providers they use.
     */
    private static void closeFonts() {
        SETS.values().forEach(FontSet::close);
        SETS.clear();
        REFERENCES.values().forEach(FontSet::close);
        REFERENCES.clear();
        OWNED.forEach(GlyphProvider::close);
        OWNED.clear();
    }

    /**
     * Runs in the listener's prepare step. Any failure closes everything built so far and fails
     * the reload with IllegalStateException.
     */
    private static PreparedFonts prepareFonts(ResourceManager manager) {
        PreparedFonts result = new PreparedFonts(new HashMap<>(), new ReferenceFonts(manager));
        try {
            // Lists every file under "font" in the teldavo_cultivation namespace whose path ends
            // in .json; one resource is read per file id.
            for (var entry : manager.m_214159_("font", id ->
                    id.m_135827_().equals("teldavo_cultivation")
                            && id.m_135815_().endsWith(".json")).entrySet()) {
                List<GlyphProvider> providers = new ArrayList<>();
                List<ResourceLocation> fallbacks = new ArrayList<>();
                // The path "font/popup.json" has length 15, so substring(5, 10) gives "popup". The
                // lists are stored before parsing and filled in place.
                ResourceLocation id = entry.getKey();
                // strip the "font/" prefix and ".json" suffix to get the font id
                result.local().put(new ResourceLocation(id.m_135827_(),
                        id.m_135815_().substring(5, id.m_135815_().length() - 5)),
                        new PreparedFont(providers, fallbacks));
                try (BufferedReader reader = entry.getValue().m_215508_()) {
                    for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject()
                            .getAsJsonArray("providers")) {
                        GlyphProviderDefinition definition = GlyphProviderDefinition.f_285650_
                                .parse(JsonOps.INSTANCE, element)
                                .getOrThrow(false, error -> {});
                        var loader = definition.m_285782_().left();
                        if (loader.isPresent()) {
                            providers.add(new OwnedProvider(loader.get().m_285964_(manager)));
                        } else {
                            // Only the reference id is kept; its providers are loaded after all
                            // local files are read.
                            definition.m_285782_().right().ifPresent(ref ->
                                    fallbacks.add(ref.f_285563_()));
                        }
                    }
                }
            }
            // Each distinct fallback id is loaded once, since loadRoot skips ids already in roots
            // or failed.
            result.local().values().forEach(font ->
                    font.fallbacks().forEach(result.references()::loadRoot));
            return result;
        } catch (Exception e) {
            result.close();
            throw new IllegalStateException("Cannot load authored popup fonts", e);
        }
    }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        if (!ModList.get().isLoaded("modernui")) return;
        MinecraftForge.EVENT_BUS.addListener((GameShuttingDownEvent ignored) -> closeFonts());
        event.registerReloadListener(new SimplePreparableReloadListener<PreparedFonts>() {
            @Override protected PreparedFonts m_5944_(
                    ResourceManager manager, ProfilerFiller profiler) {
                return prepareFonts(manager);
            }

            @Override protected void m_5787_(
                    PreparedFonts prepared, ResourceManager manager, ProfilerFiller profiler) {
                // Drops the previous reload's sets and providers before publishing the new ones.
                closeFonts();
                try {
                    TextureManager textures = Minecraft.m_91087_().m_91097_();
                    prepared.references().roots.forEach((id, providers) -> {
                        FontSet set = new FontSet(textures, new ResourceLocation(
                                id.m_135827_(), "popup_fallback/" + id.m_135815_()));
                        REFERENCES.put(id, set);
                        // Each reference root gets a plain FontSet under a popup_fallback/ id.
                        set.m_95071_(providers);
                    });
                    prepared.local().forEach((id, font) -> {
                        LocalFontSet set = new LocalFontSet(
                                textures, id, font.fallbacks(), PopupFontResources::reference);
                        SETS.put(id, set);
                        set.m_95071_(font.providers());
                        // OWNED takes over the local providers, and below, the reference
                        // providers. After success the prepared object is not closed, and the next
                        // closeFonts releases them.
                        OWNED.addAll(font.providers());
                    });
                    OWNED.addAll(prepared.references().owned);
                } catch (RuntimeException | Error e) {
                    // Clears any half-published maps, then closes the prepared providers; the
                    // OwnedProvider guard makes the repeated closes harmless.
                    closeFonts();
                    prepared.close();
                    throw e;
                }
            }
        });
    }

}
