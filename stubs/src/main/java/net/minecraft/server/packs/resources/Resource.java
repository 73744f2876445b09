// Stand-in for Minecraft's Resource: one file from a resource pack, opened as a stream.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    /** Opens the resource's bytes. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final String sourcePackId;
    private final IoSupplier streamSupplier;

    public Resource(String sourcePackId, IoSupplier streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }

    /** openAsReader */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }

    /** sourcePackId */
    public String m_215506_() {
        return sourcePackId;
    }
}
