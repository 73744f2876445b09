// Stand-in for Minecraft's ResourceLocation: a namespace:path id.
package net.minecraft.resources;

/**
 * Neither constructor checks characters here, unlike Minecraft, which throws on an invalid
 * namespace or path; only tryParse and CODEC filter text.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        int colon = id.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = colon < 0 ? id : id.substring(colon + 1);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** tryParse: null where the text is no valid id. */
    public static ResourceLocation m_135820_(String id) {
        if (id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            return null;
        }
        return new ResourceLocation(id);
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    /** tryParse (readable name) */
    public static ResourceLocation tryParse(String id) {
        return m_135820_(id);
    }

    /** CODEC: a resource location read from its "namespace:path" text */
    public static final com.mojang.serialization.Codec<ResourceLocation> f_135803_ = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<ResourceLocation> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            String text = ops.getString(input).orElse(null);
            ResourceLocation id = text == null ? null : m_135820_(text);
            return id == null ? com.mojang.serialization.DataResult.error("Not a valid resource location: " + input)
                    : com.mojang.serialization.DataResult.success(id);
        }
    };

    /** withDefaultNamespace (readable name): an id in the "minecraft" namespace */
    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /** withPath: the same namespace with another path. */
    public ResourceLocation m_247449_(String path) {
        return new ResourceLocation(m_135827_(), path);
    }
}
