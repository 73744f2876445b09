// Stand-in for Minecraft's ResourceManager: resource lookup by id; the host serves resources from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** getResourceStack: every pack's copy of the resource, lowest priority first */
    default List<Resource> m_213829_(ResourceLocation id) {
        List<Resource> list = new ArrayList<>();
        m_213713_(id).ifPresent(list::add);
        return list;
    }

    /** listResources under a folder, filtered by id */
    default Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        return new TreeMap<>();
    }

    /** getResourceOrThrow */
    default Resource m_215593_(ResourceLocation id) throws FileNotFoundException {
        return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** open: the resource's bytes */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        return m_215593_(id).m_215507_();
    }

    /** The server's resource manager over the class path's data packs (data/namespace/path). */
    static ResourceManager dataPacks() {
        return id -> {
            String path = "data/" + id.m_135827_() + "/" + id.m_135815_();
            ClassLoader loader = ResourceManager.class.getClassLoader();
            if (loader.getResource(path) == null) {
                return Optional.empty();
            }
            return Optional.of(new Resource("classpath", () -> loader.getResourceAsStream(path)));
        };
    }

    /** A resource manager reading from the class path (assets/namespace/path). */
    static ResourceManager classpath() {
        return id -> {
            String path = "assets/" + id.m_135827_() + "/" + id.m_135815_();
            ClassLoader loader = ResourceManager.class.getClassLoader();
            if (loader.getResource(path) == null) {
                return Optional.empty();
            }
            return Optional.of(new Resource("classpath", () -> loader.getResourceAsStream(path)));
        };
    }
}
