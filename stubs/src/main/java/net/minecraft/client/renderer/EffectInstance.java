// Stand-in for Minecraft's EffectInstance: a post-processing shader program with its named uniforms (nothing is compiled here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EffectInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public EffectInstance(String name, List<String> uniformNames) {
        this.name = name;
        for (String uniform : uniformNames) {
            uniforms.put(uniform, new Uniform(uniform));
        }
    }

    /** getUniform: the program's uniform of that name, or null */
    public Uniform m_108952_(String name) {
        return uniforms.get(name);
    }

    /** safeGetUniform: the uniform, or a stand-in that ignores its values when the program has none */
    public AbstractUniform m_108960_(String name) {
        Uniform uniform = uniforms.get(name);
        return uniform != null ? uniform : DUMMY;
    }

    @Override
    public void close() {
        uniforms.clear();
    }
}
