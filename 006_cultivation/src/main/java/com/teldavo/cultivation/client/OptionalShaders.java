/*
 * Builds a real RenderType through the vanilla factory and wraps it. The wrapper copies the
 * delegate's name and settings into its own constructor and binds setup and clear to the
 * delegate's methods. create is the public entry; register hands shader loading to
 * OptionalShaderLoader with a factory, a registration callback and the publish consumer. Each draw
 * checks the supplier first, then either discards the buffer or hands the draw to the delegate.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.teldavo.cultivation.util.OptionalShaderLoader;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * 可选着色器渲染类型。
 *
 * 用原版工厂建出真正的 delegate {@link RenderType}，本类只包一层：
 * 渲染状态的设置与清除转给 delegate；绘制前先查 {@link #shader}，
 * 为 null 时丢弃已写入的缓冲、不画，从而 shader 缺失时无声降级。
 * shader 以 supplier 形式在每次绘制时重新取值。
 */
public final class OptionalShaders extends RenderType {

    private final RenderType delegate;

    private final Supplier<ShaderInstance> shader;

    private OptionalShaders(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int size,
            boolean crumbling,
            boolean sort,
            RenderType.CompositeState state,
            Supplier<ShaderInstance> shader
    ) {
        // The delegate is built first so that the second constructor can read every setting it
        // passes to super from it.
        this(
                RenderType.m_173215_(
                        name,
                        format,
                        mode,
                        size,
                        crumbling,
                        sort,
                        state
                ),
                sort,
                shader
        );
    }

    private OptionalShaders(
            RenderType delegate,
            boolean sort,
            Supplier<ShaderInstance> shader
    ) {
        // The sort flag is passed through as given rather than read back from the delegate.
        super(
                delegate.toString(),
                delegate.m_110508_(),
                delegate.m_173186_(),
                delegate.m_110507_(),
                delegate.m_110405_(),
                sort,
                ((RenderStateShard) (Object) delegate)::m_110185_,
                ((RenderStateShard) (Object) delegate)::m_110188_
        );
        this.delegate = delegate;
        this.shader = shader;
    }

    /**
     * 注册 shader，加载与发布交给 {@link OptionalShaderLoader}。
     */
    public static void register(
            RegisterShadersEvent event,
            ResourceLocation name,
            VertexFormat format,
            Consumer<ShaderInstance> publish
    ) {
        // The loader receives a factory that builds the ShaderInstance from the event's resource
        // provider, a callback that registers a candidate together with publish, and publish
        // itself.
        OptionalShaderLoader.load(
                name.toString(),
                () -> new ShaderInstance(event.getResourceProvider(), name, format),
                candidate -> event.registerShader(candidate, publish),
                publish
        );
    }

    /**
     * 建可选着色器渲染类型。参数与原版工厂一致，额外收 shader supplier。
     */
    public static RenderType create(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int size,
            boolean crumbling,
            boolean sort,
            RenderType.CompositeState state,
            Supplier<ShaderInstance> shader
    ) {
        return new OptionalShaders(
                name,
                format,
                mode,
                size,
                crumbling,
                sort,
                state,
                shader
        );
    }

    @Override
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        // shader 缺失：结束并释放缓冲，不绘制
        if (shader.get() == null) {
            // The builder is ended and released only when m_85732_() reports true, so a builder in
            // any other state is left untouched.
            if (builder.m_85732_()) {
                builder.m_231175_().m_231200_();
            }
            return;
        }
        delegate.m_276775_(builder, sorting);
    }

    /** 描边类型，转发给 delegate。 */
    @Override
    public Optional<RenderType> m_7280_() {
        return delegate.m_7280_();
    }

    /** 是否描边，转发给 delegate。 */
    @Override
    public boolean m_5492_() {
        return delegate.m_5492_();
    }
}
