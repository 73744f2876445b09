// Stand-in for Minecraft's RenderStateShard: a named piece of render state with setup and clear actions; the shared shards are plain named constants.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps a name with two actions: setup runs the first, clear runs the second, and toString gives
 * the name. The nested shard types fix a name and store their settings in fields, and every shared
 * constant uses no-op actions. In the game these shards change GL state (for example blending or
 * the depth function). Here drawing with a render type built from them changes nothing.
 */
public abstract class RenderStateShard {
    private final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** setupRenderState */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final Runnable NONE = () -> {
    };

    // Shared shards the render types are built from (named by their fields; the state they set is not modelled).
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("f_110134_", NONE, NONE);
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("f_110135_", NONE, NONE);
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("f_110136_", NONE, NONE);
    protected static final TransparencyStateShard f_110137_ = new TransparencyStateShard("f_110137_", NONE, NONE);
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("f_110139_", NONE, NONE);
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard();
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard();
    protected static final ShaderStateShard f_173082_ = new ShaderStateShard();
    protected static final ShaderStateShard f_173091_ = new ShaderStateShard();
    /** the translucent-emissive entity shader */
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard();
    protected static final DepthTestStateShard f_110112_ = new DepthTestStateShard("f_110112_", 519);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("f_110113_", 515);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final OutputStateShard f_110123_ = new OutputStateShard("f_110123_", NONE, NONE);
    protected static final OutputStateShard f_110125_ = new OutputStateShard("f_110125_", NONE, NONE);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final TexturingStateShard f_110150_ = new TexturingStateShard("f_110150_", NONE, NONE);
    protected static final LayeringStateShard f_110117_ = new LayeringStateShard("f_110117_", NONE, NONE);
    protected static final LayeringStateShard f_110118_ = new LayeringStateShard("f_110118_", NONE, NONE);

    /** Which shader program draws; the supplier is read at draw time. */
    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // Setup and clear do nothing in this stub, so the supplier is stored but never read,
            // unlike Minecraft, which installs that shader on setup.
            super("shader", NONE, NONE);
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", NONE, NONE);
            this.shader = Optional.empty();
        }
    }

    /** No texture, or a base for the texture shards. */
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            this(NONE, NONE);
        }
    }

    /** One texture, with its blur and mipmap flags. */
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        protected final boolean blur;
        protected final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(NONE, NONE);
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + texture.get() + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    /** Blending. */
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Depth test function. */
    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;

        /**
         * The function argument is dropped in this stub, unlike Minecraft, whose setup applies it
         * as the depth function.
         */
        public DepthTestStateShard(String functionName, int function) {
            super("depth_test", NONE, NONE);
            this.functionName = functionName;
        }
    }

    /** Colour and depth write flags. */
    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // The flags are only stored in this stub, unlike Minecraft, whose setup sets the
            // colour and depth masks from them.
            super("write_mask_state", NONE, NONE);
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }
    }

    /** A boolean state shard (cull, overlay, lightmap). */
    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }
    }

    /** Face culling on or off. */
    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", NONE, NONE, cull);
        }
    }

    /** Overlay texture on or off. */
    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", NONE, NONE, overlay);
        }
    }

    /** Light map on or off. */
    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", NONE, NONE, lightmap);
        }
    }

    /** Which render target is drawn into. */
    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Texture-matrix effects. */
    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Polygon offset / view-offset layering. */
    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /** Line width. */
    public static class LineStateShard extends RenderStateShard {
        public LineStateShard() {
            super("line_width", NONE, NONE);
        }
    }

    /** Colour logic operation. */
    public static class ColorLogicStateShard extends RenderStateShard {
        public ColorLogicStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
