/*
 * Builds the render types used to draw realm gate surfaces, runes, mist and dust, and loads the
 * two shaders they depend on. TYPE and RUNES take their shader through suppliers that read the
 * static fields only when drawing, so the types can be built when the class loads, before register
 * has filled the fields during the shader registration event. The class extends RenderType only
 * for access to its protected state shards and is never constructed.
 */
package com.teldavo.cultivation.client.realmgate;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class RealmGateSurface extends RenderType {
    /**
     * The three texture-based types are built once when the class loads, from the mod's texture
     * paths that texture produces.
     */
    static final RenderType PACK_RUNES=RenderType.m_234338_(
            texture("entity/spell_solid_white"));
    static final RenderType PACK_MIST=RenderType.m_110473_(texture("effect/realm_gate_mist"));
    static final RenderType PACK_DUST=RenderType.m_234338_(texture("effect/realm_gate_dust"));

    /**
     * For example, "effect/realm_gate_mist" becomes
     * teldavo_cultivation:textures/effect/realm_gate_mist.png.
     */
    private static net.minecraft.resources.ResourceLocation texture(String path){
        return new net.minecraft.resources.ResourceLocation(
                "teldavo_cultivation","textures/"+path+".png");
    }

    /**
     * Filled by the callbacks passed in register and read lazily by the shader shards of TYPE and
     * RUNES; they stay null until registration has run.
     */
    private static ShaderInstance shader, runeShader;
    private RealmGateSurface(){super("unused",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,256,false,false,()->{},()->{});}
    /**
     * The surface type passes the same shader supplier twice, once inside its shader shard and
     * once as the last argument to OptionalShaders.create; its vertex format must match the one
     * registered for realm_gate_surface.
     */
    public static final RenderType TYPE=OptionalShaders.create("realm_gate_surface",
        DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,262144,false,true,
        RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(()->shader))
            .m_110685_(RenderStateShard.f_110139_).m_110663_(RenderStateShard.f_110113_)
            .m_110687_(RenderStateShard.f_110115_).m_110661_(RenderStateShard.f_110110_)
            .m_110675_(RenderStateShard.f_110123_).m_110691_(false),()->shader);
    /**
     * The runes type uses a different vertex format and a smaller 65536 buffer, and its format
     * likewise must match the realm_gate_runes registration.
     */
    public static final RenderType RUNES=OptionalShaders.create("realm_gate_runes",
        DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,false,
        RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(()->runeShader))
            .m_110685_(RenderStateShard.f_110134_).m_110663_(RenderStateShard.f_110113_)
            .m_110687_(RenderStateShard.f_110115_).m_110661_(RenderStateShard.f_110110_)
            .m_110675_(RenderStateShard.f_110123_).m_110691_(false),()->runeShader);
    /**
     * Must be called from the shader registration event before TYPE or RUNES is drawn; each
     * callback stores the loaded shader into its static field.
     */
    public static void register(RegisterShadersEvent e)throws IOException{
        OptionalShaders.register(e,new net.minecraft.resources.ResourceLocation("teldavo_cultivation","realm_gate_surface"),DefaultVertexFormat.f_85812_,s->shader=s);
        OptionalShaders.register(e,new net.minecraft.resources.ResourceLocation("teldavo_cultivation","realm_gate_runes"),DefaultVertexFormat.f_85815_,s->runeShader=s);
    }
}
