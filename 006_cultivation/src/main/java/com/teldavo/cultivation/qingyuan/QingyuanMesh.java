/*
 * Draws each mesh of a rig rigidly, using its bone matrix multiplied onto the matrix taken from
 * pose, between QingyuanVertices.begin and end.
 */
package com.teldavo.cultivation.qingyuan;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class QingyuanMesh { private QingyuanMesh() { }
 static void draw(MoyuanPose.Rig rig, Matrix4f[] frames, PoseStack pose, VertexConsumer out, int light, int overlay, float alpha){ out=QingyuanVertices.begin(out); try{
 // Bones with a determinant near zero are skipped, because their matrix cannot be inverted for the
 // normal matrix. The inverse transpose keeps normals perpendicular under scaling. Colour is white
 // with the given alpha.
 for(MoyuanPose.Mesh mesh:rig.meshes()){Matrix4f bone=frames[mesh.bone()]; if(Math.abs(bone.determinant())<1e-9) continue; Matrix4f m=new Matrix4f(pose.m_85850_().m_252922_()).mul(bone); Matrix3f n=new Matrix3f(m).invert().transpose(); for(MoyuanPose.Vertex v:mesh.vertices()){float x=v.x(),y=v.y(),z=v.z(),nx=v.nx(),ny=v.ny(),nz=v.nz(); out.m_5954_(org.joml.Math.fma(m.m00(),x,org.joml.Math.fma(m.m10(),y,org.joml.Math.fma(m.m20(),z,m.m30()))),org.joml.Math.fma(m.m01(),x,org.joml.Math.fma(m.m11(),y,org.joml.Math.fma(m.m21(),z,m.m31()))),org.joml.Math.fma(m.m02(),x,org.joml.Math.fma(m.m12(),y,org.joml.Math.fma(m.m22(),z,m.m32()))),1f,1f,1f,alpha,v.u(),v.v(),overlay,light,org.joml.Math.fma(n.m00(),nx,org.joml.Math.fma(n.m10(),ny,n.m20()*nz)),org.joml.Math.fma(n.m01(),nx,org.joml.Math.fma(n.m11(),ny,n.m21()*nz)),org.joml.Math.fma(n.m02(),nx,org.joml.Math.fma(n.m12(),ny,n.m22()*nz)));}}}
 finally{ QingyuanVertices.end(out);} }}
