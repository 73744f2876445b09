// Stand-in for Minecraft's RenderType: a vertex format, primitive mode and composite render state under a name; drawing a batch only releases it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** create: a render type from a composite state */
    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_).m_110691_(true));
    }

    private static RenderType untextured(String name, VertexFormat format) {
        return m_173215_(name, format, VertexFormat.Mode.QUADS, 256, false, true,
                CompositeState.m_110628_().m_110685_(f_110135_).m_110691_(false));
    }

    /** translucent entity type for a texture (the callers draw skins and effect sheets with it) */
    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("m_110473_", texture);
    }

    /** entity type for a texture (the default of Model constructors) */
    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("m_110458_", texture);
    }

    /** translucent, self-lit entity type for a texture */
    public static RenderType m_234338_(ResourceLocation texture) {
        return textured("m_234338_", texture);
    }

    /** additive, untextured position-colour type (bolts and glows) */
    public static RenderType m_110502_() {
        return untextured("m_110502_", DefaultVertexFormat.f_85815_);
    }

    /** untextured position-colour type for GUI fills */
    public static RenderType m_285907_() {
        return untextured("m_285907_", DefaultVertexFormat.f_85815_);
    }

    /** untextured position-colour type */
    public static RenderType m_269166_() {
        return untextured("m_269166_", DefaultVertexFormat.f_85815_);
    }

    private static final java.util.Map<String, RenderType> GLINTS = new java.util.concurrent.ConcurrentHashMap<>();

    /** One shared instance per glint type, so callers can compare them with ==. */
    private static RenderType glint(String name) {
        return GLINTS.computeIfAbsent(name, n -> untextured(n, DefaultVertexFormat.f_85817_));
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110481_() {
        return glint("m_110481_");
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110484_() {
        return glint("m_110484_");
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110487_() {
        return glint("m_110487_");
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110490_() {
        return glint("m_110490_");
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110493_() {
        return glint("m_110493_");
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110496_() {
        return glint("m_110496_");
    }

    /** a glint (enchantment shimmer) type */
    public static RenderType m_110499_() {
        return glint("m_110499_");
    }

    /** end: draws a finished batch of this type (here: sets up, releases, clears) */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (builder.m_85732_()) {
            BufferBuilder.RenderedBuffer buffer = builder.m_231175_();
            m_110185_();
            BufferUploader.m_231202_(buffer);
            m_110188_();
        }
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** bufferSize */
    public int m_110507_() {
        return bufferSize;
    }

    /** affectsCrumbling */
    public boolean m_110405_() {
        return affectsCrumbling;
    }

    /** outline: the outline type drawn with this one, if any */
    public Optional<RenderType> m_7280_() {
        return Optional.empty();
    }

    /** isOutline */
    public boolean m_5492_() {
        return false;
    }

    /** The render type built by create: its state is the composite's shards. */
    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::m_110185_),
                    () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + super.toString() + ":" + state + "]";
        }
    }

    /** Whether a render type draws an outline pass. */
    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    /** The set of shards a render type applies, one per slot. */
    public static final class CompositeState {
        final List<RenderStateShard> shards;
        final OutlineProperty outlineProperty;

        CompositeState(EmptyTextureStateShard texture, ShaderStateShard shader, TransparencyStateShard transparency,
                DepthTestStateShard depthTest, CullStateShard cull, LightmapStateShard lightmap,
                OverlayStateShard overlay, LayeringStateShard layering, OutputStateShard output,
                TexturingStateShard texturing, WriteMaskStateShard writeMask, LineStateShard line,
                ColorLogicStateShard colorLogic, OutlineProperty outlineProperty) {
            this.shards = List.of(texture, shader, transparency, depthTest, cull, lightmap, overlay, layering, output,
                    texturing, writeMask, line, colorLogic);
            this.outlineProperty = outlineProperty;
        }

        /** builder */
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + shards;
        }

        /** Collects the shards of a composite state; unset slots keep a neutral shard. */
        public static class CompositeStateBuilder {
            private static final Runnable NONE = () -> {
            };
            private EmptyTextureStateShard texture = new EmptyTextureStateShard(NONE, NONE);
            private ShaderStateShard shader = new ShaderStateShard();
            private TransparencyStateShard transparency = new TransparencyStateShard("no_transparency", NONE, NONE);
            private DepthTestStateShard depthTest = new DepthTestStateShard("<=", 515);
            private CullStateShard cull = new CullStateShard(true);
            private LightmapStateShard lightmap = new LightmapStateShard(false);
            private OverlayStateShard overlay = new OverlayStateShard(false);
            private LayeringStateShard layering = new LayeringStateShard("no_layering", NONE, NONE);
            private OutputStateShard output = new OutputStateShard("main_target", NONE, NONE);
            private TexturingStateShard texturing = new TexturingStateShard("default_texturing", NONE, NONE);
            private WriteMaskStateShard writeMask = new WriteMaskStateShard(true, true);
            private LineStateShard line = new LineStateShard();
            private ColorLogicStateShard colorLogic = new ColorLogicStateShard("no_color_logic", NONE, NONE);

            CompositeStateBuilder() {
            }

            /** setShaderState */
            public CompositeStateBuilder m_173292_(ShaderStateShard shard) {
                this.shader = shard;
                return this;
            }

            /** setTextureState */
            public CompositeStateBuilder m_173290_(EmptyTextureStateShard shard) {
                this.texture = shard;
                return this;
            }

            /** setTransparencyState */
            public CompositeStateBuilder m_110685_(TransparencyStateShard shard) {
                this.transparency = shard;
                return this;
            }

            /** setDepthTestState */
            public CompositeStateBuilder m_110663_(DepthTestStateShard shard) {
                this.depthTest = shard;
                return this;
            }

            /** setCullState */
            public CompositeStateBuilder m_110661_(CullStateShard shard) {
                this.cull = shard;
                return this;
            }

            /** setLightmapState */
            public CompositeStateBuilder m_110671_(LightmapStateShard shard) {
                this.lightmap = shard;
                return this;
            }

            /** setOverlayState */
            public CompositeStateBuilder m_110677_(OverlayStateShard shard) {
                this.overlay = shard;
                return this;
            }

            /** setLayeringState */
            public CompositeStateBuilder m_110669_(LayeringStateShard shard) {
                this.layering = shard;
                return this;
            }

            /** setOutputState */
            public CompositeStateBuilder m_110675_(OutputStateShard shard) {
                this.output = shard;
                return this;
            }

            /** setTexturingState */
            public CompositeStateBuilder m_110683_(TexturingStateShard shard) {
                this.texturing = shard;
                return this;
            }

            /** setWriteMaskState */
            public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) {
                this.writeMask = shard;
                return this;
            }

            /** createCompositeState(affectsOutline) */
            public CompositeState m_110691_(boolean affectsOutline) {
                return new CompositeState(texture, shader, transparency, depthTest, cull, lightmap, overlay, layering,
                        output, texturing, writeMask, line, colorLogic,
                        affectsOutline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }
        }
    }

    /** lines type: untextured line segments */
    public static RenderType m_110504_() {
        return untextured("m_110504_", DefaultVertexFormat.f_85815_);
    }

    /** eyes type for a texture: self-lit, additive */
    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("m_110488_", texture);
    }

    /** cut-out entity type for a texture */
    public static RenderType m_110452_(ResourceLocation texture) {
        return textured("m_110452_", texture);
    }

    /** solid entity type for a texture */
    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("m_110446_", texture);
    }

    /** translucent block-sheet type for a texture (the callers pass the block atlas) */
    public static RenderType m_110470_(ResourceLocation texture) {
        return textured("m_110470_", texture);
    }

    /** translucent block type */
    public static RenderType m_110466_() {
        return untextured("m_110466_", DefaultVertexFormat.f_85812_);
    }

    /** untextured position-colour type for GUI overlays */
    public static RenderType m_269058_() {
        return untextured("m_269058_", DefaultVertexFormat.f_85815_);
    }

    /** cut-out block type */
    public static RenderType m_110463_() {
        return untextured("m_110463_", DefaultVertexFormat.f_85812_);
    }

    /** translucent, self-lit entity type for a texture */
    public static RenderType m_110491_(ResourceLocation texture) {
        return textured("m_110491_", texture);
    }

    /** a see-through entity type for a texture (the callers draw ghostly skins with it) */
    public static RenderType m_110467_(ResourceLocation texture) {
        return textured("m_110467_", texture);
    }

    /** energySwirl: a glowing scrolling type for a texture, shifted by the u and v offsets */
    public static RenderType m_110436_(ResourceLocation texture, float uOffset, float vOffset) {
        return textured("m_110436_", texture);
    }

    /** cutoutMipped: the block layer for leaves and other cut-out, mipmapped blocks */
    public static RenderType m_110457_() {
        return untextured("m_110457_", DefaultVertexFormat.f_85812_);
    }
}
