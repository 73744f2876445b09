/*
 * Builds a cube-free bone rig from the asset's pose.json and hands it to QingqiuRig for clip
 * playback. It then draws the authored JiangshiMesh over the posed bones, hiding the talisman and
 * paper tip unless showPaper is set.
 */
package com.teldavo.cultivation.client.model.jiangshi;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class CoffinModel extends QingqiuRig {
    /**
     * Read only inside pose, so set it before posing; a change takes effect on the next pose call.
     */
    public boolean showPaper;
    private final JiangshiMesh mesh;
    /**
     * Assets named "coffin_…" pass "coffin_actor_carrier" as the last super argument, others pass
     * "root"; the mesh binds to the baked root so it follows posed bones.
     */
    public CoffinModel(String asset) { super(bake(asset), "jiangshi/" + asset, "jiangshi/" + asset, asset.startsWith("coffin_") ? "coffin_actor_carrier" : "root"); mesh = new JiangshiMesh(m_142109_(), "jiangshi/" + asset); }
    private static ModelPart bake(String asset) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","jiangshi/" + asset + "/pose.json");
        try (var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(id).m_215507_(), StandardCharsets.UTF_8)){
            var bones = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("bones");
            MeshDefinition md = new MeshDefinition(); ArrayList<PartDefinition> parts = new ArrayList<>();
            // A parent index points into parts already built, so parents must precede children; a
            // negative index attaches to the mesh root. Y and Z are negated and root bones gain 24
            // on Y: a root at (0, 10, 2) becomes (0, 14, -2).
            for(var element : bones){var b=element.getAsJsonObject();var pos=b.getAsJsonArray("position");var rot=b.getAsJsonArray("rotation");int parent=b.get("parent").getAsInt();var root=parent<0?md.m_171576_():parts.get(parent);float x=pos.get(0).getAsFloat(),y=-pos.get(1).getAsFloat()+(parent<0?24:0),z=-pos.get(2).getAsFloat();parts.add(root.m_171599_(b.get("name").getAsString(),CubeListBuilder.m_171558_(),PartPose.m_171423_(x,y,z,(float)Math.toRadians(rot.get(0).getAsDouble()),(float)-Math.toRadians(rot.get(1).getAsDouble()),(float)-Math.toRadians(rot.get(2).getAsDouble()))));}
            // Parts carry transforms only; JiangshiMesh supplies the geometry.
            return LayerDefinition.m_171565_(md,16,16).m_171564_();
        } catch(IOException ex){throw new IllegalStateException("Missing Jiangshi rig "+id,ex);}
    }
    /**
     * Applied after the clip, so the flag overrides any keyframed visibility; bones missing from
     * the rig are skipped.
     */
    @Override public void pose(String clip,float time,int mask){super.pose(clip,time,mask);m_233393_("talisman").ifPresent(b->b.f_104207_=showPaper);m_233393_("paper_tip").ifPresent(b->b.f_104207_=showPaper);}
    @Override public void m_7695_(PoseStack p,VertexConsumer b,int light,int overlay,float r,float g,float blue,float alpha){p.m_85836_();p.m_252781_(Axis.f_252436_.m_252977_(180));mesh.render(p,b,light,overlay,r,g,blue,alpha);p.m_85849_();}
}
