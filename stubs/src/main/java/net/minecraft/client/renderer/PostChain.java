// Stand-in for Minecraft's PostChain: a post-processing chain read from its JSON definition (its passes and their uniforms); nothing is drawn here.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    /** passes: one per entry of the definition's "passes" list */
    private final List<PostPass> f_110009_ = new ArrayList<>();
    private final RenderTarget screenTarget;
    private int width;
    private int height;

    /** reads the chain; a missing or malformed definition throws */
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation definition)
            throws IOException {
        this.screenTarget = screenTarget;
        try (Reader reader = new InputStreamReader(resources.m_215593_(definition).m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("passes")) {
                for (JsonElement element : root.getAsJsonArray("passes")) {
                    JsonObject pass = element.getAsJsonObject();
                    List<String> uniforms = new ArrayList<>();
                    if (pass.has("uniforms")) {
                        for (JsonElement uniform : pass.getAsJsonArray("uniforms")) {
                            uniforms.add(uniform.getAsJsonObject().get("name").getAsString());
                        }
                    }
                    f_110009_.add(new PostPass(new EffectInstance(pass.get("name").getAsString(), uniforms)));
                }
            }
        } catch (RuntimeException malformed) {
            throw new IOException("Bad post chain " + definition, malformed);
        }
    }

    /** resize: the chain's targets follow the window size */
    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** process(partialTick): runs the passes (nothing is drawn here) */
    public void m_110023_(float partialTick) {
    }

    @Override
    public void close() {
        for (PostPass pass : f_110009_) {
            pass.close();
        }
        f_110009_.clear();
    }
}
