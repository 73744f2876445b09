package com.teldavo.cultivation.client.model.jiangshi;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Loads authored quads from JSON and draws each one under the transform chain of its bone.
 */
final class JiangshiMesh {
    static final String MESH_DIRECTORY = "authored_meshes/";

    /**
     * path runs from the root part to the owning bone. Each vertex holds position 0–2, texture
     * coordinates 3–4 and normal 5–7.
     */
    private record Mesh(List<ModelPart> path, float[][] vertices) {
    }

    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * Scratch vectors are reused for every vertex instead of allocating one each time.
     */
    private final Vector4f position = new Vector4f(); private final Vector3f normal = new Vector3f();

    JiangshiMesh(ModelPart root,String id){
        ResourceLocation resource=ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",MESH_DIRECTORY+id+".json");
        // Any read or parse failure becomes IllegalStateException naming the resource.
        try(var reader=new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(),StandardCharsets.UTF_8)){
            // The first path name is skipped because path[0] is the root itself. The vertex count
            // must be a multiple of 4, and each vertex must hold exactly 8 finite floats.
            for(var element:JsonParser.parseReader(reader).getAsJsonArray()){var object=element.getAsJsonObject();List<ModelPart> path=new ArrayList<>();ModelPart at=root;var names=object.getAsJsonArray("path");path.add(at);for(int i=1;i<names.size();i++)path.add(at=at.m_171324_(names.get(i).getAsString()));var values=object.getAsJsonArray("vertices");if(values.size()%4!=0)throw new IllegalArgumentException("Incomplete face");float[][] vertices=new float[values.size()][8];for(int i=0;i<values.size();i++){var vertex=values.get(i).getAsJsonArray();if(vertex.size()!=8)throw new IllegalArgumentException("Invalid vertex");for(int j=0;j<8;j++){vertices[i][j]=vertex.get(j).getAsFloat();if(!Float.isFinite(vertices[i][j]))throw new IllegalArgumentException("Nonfinite vertex");}}meshes.add(new Mesh(List.copyOf(path),vertices));}
        }catch(IOException|RuntimeException error){throw new IllegalStateException("Cannot load authored Maoyao mesh "+resource,error);}
    }
    /**
     * Both overloads draw every mesh, with no group filter, but one whose last part's Y scale is
     * below the minimum (0 for the short form).
     */
    void render(PoseStack pose,VertexConsumer buffer,int light,int overlay,float r,float g,float b,float alpha){render(pose,buffer,light,overlay,r,g,b,alpha,0f);}
    void render(PoseStack pose,VertexConsumer buffer,int light,int overlay,float r,float g,float b,float alpha,float minimumTerminalYScale){renderGroup(pose,buffer,light,overlay,r,g,b,alpha,null,minimumTerminalYScale);}
    /**
     * With a group, only meshes whose path contains it are drawn, and the root's own transform is
     * skipped. A mesh is hidden if any part on its path is invisible or its last part has
     * f_233556_ set or a Y scale below the given minimum. Push and pop per mesh keep transforms from piling up.
     */
    void renderGroup(PoseStack pose,VertexConsumer buffer,int light,int overlay,float r,float g,float b,float alpha,ModelPart group){renderGroup(pose,buffer,light,overlay,r,g,b,alpha,group,Float.NEGATIVE_INFINITY);}
    private void renderGroup(PoseStack pose,VertexConsumer buffer,int light,int overlay,float r,float g,float b,float alpha,ModelPart group,float minimumTerminalYScale){for(Mesh mesh:meshes){if(group!=null&&!mesh.path().contains(group))continue;boolean visible=true;for(ModelPart part:mesh.path())if(!part.f_104207_)visible=false;if(!visible||mesh.path().get(mesh.path().size()-1).f_233556_||mesh.path().get(mesh.path().size()-1).f_233554_<minimumTerminalYScale)continue;pose.m_85836_();for(int i=group==null?0:1;i<mesh.path().size();i++)mesh.path().get(i).m_104299_(pose);PoseStack.Pose transform=pose.m_85850_();for(float[] vertex:mesh.vertices()){transform.m_252922_().transform(position.set(vertex[0],vertex[1],vertex[2],1));transform.m_252943_().transform(normal.set(vertex[5],vertex[6],vertex[7]));buffer.m_5954_(position.x(),position.y(),position.z(),r,g,b,alpha,vertex[3],vertex[4],overlay,light,normal.x(),normal.y(),normal.z());}pose.m_85849_();}}
}
