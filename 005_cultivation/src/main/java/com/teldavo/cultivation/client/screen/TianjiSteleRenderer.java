/*
 * Draws a floating ranking board above each stele block. The block-entity render callback draws
 * nothing itself; it only adds visible steles to a static per-frame set. The AFTER_SKY stage
 * empties that set, and AFTER_LEVEL draws every queued stele farthest-first with the event's
 * projection and a reset model-view, then restores the framebuffer bindings, projection and
 * model-view stack. Each board is laid out in a 340 by 306 unit space from coloured quads, one
 * textured landscape quad and fitted text. While a ranking change is being announced, rows glide
 * between their old and new slots, new rows fade in and dropped rows fade out.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.ShaderRenderPass;
import com.teldavo.cultivation.tianji.TianjiBoard;
import com.teldavo.cultivation.tianji.TianjiProjectionState;
import com.teldavo.cultivation.tianji.TianjiSteleBlock;
import com.teldavo.cultivation.tianji.TianjiSteleEntity;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

/**
 * The annotation registers the static afterWorld handler on the client bus; FRAME is static too,
 * so every renderer instance shares one queue.
 */
@Mod.EventBusSubscriber(modid="teldavo_cultivation",value=Dist.CLIENT)
public final class TianjiSteleRenderer implements BlockEntityRenderer<TianjiSteleEntity>{
 /**
  * One layout unit becomes 0.075 blocks, so the 340 by 306 board spans 25.5 by about 22.95 blocks.
  */
 public static final float SCALE=.075f;
 public static final int WIDTH=340,HEIGHT=306;
 private static final ResourceLocation LANDSCAPE=ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","textures/gui/fate_landscape.png");
 /**
  * The set's order is insertion order, and a stele added twice in one frame is kept once; it is
  * emptied at AFTER_SKY and after drawing, so entries never outlive a frame.
  */
 private static final Set<TianjiSteleEntity> FRAME=new LinkedHashSet<>();
 /**
  * Dedicated buffers are flushed after each stele in afterWorld, so each board is submitted before
  * the next nearer one is drawn.
  */
 private static final MultiBufferSource.BufferSource PROJECTION_BUFFERS=MultiBufferSource.m_109898_(new BufferBuilder(16384));
 public TianjiSteleRenderer(BlockEntityRendererProvider.Context context){}
 public boolean m_5932_(TianjiSteleEntity entity){return true;}
 public int m_142163_(){return 128;}
 /**
  * Only queues the stele; shadow passes are skipped so they never add boards.
  */
 public void m_6922_(TianjiSteleEntity stele,float partial,PoseStack pose,MultiBufferSource buffer,int light,int overlay){
  if(stele.visible()&&stele.m_58904_()!=null&&!ShaderRenderPass.isShadowPass())FRAME.add(stele);
 }
 @SubscribeEvent public static void afterWorld(RenderLevelStageEvent event){
  // The main pass empties the queue here, before its block entities queue again; a shadow pass
  // leaves the queue alone.
  if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_SKY){if(!ShaderRenderPass.isShadowPass())FRAME.clear();return;}
  if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL||FRAME.isEmpty())return;
  var mc=Minecraft.m_91087_();
  Vec3 camera=event.getCamera().m_90583_();
  // Copied because the projection is replaced below; the copy is put back in the finally block.
  Matrix4f oldProjection=new Matrix4f(RenderSystem.getProjectionMatrix());
  VertexSorting oldSorting=RenderSystem.getVertexSorting();
  PoseStack modelView=RenderSystem.getModelViewStack();
  // remember the bound framebuffers so they can be restored after drawing into the main target
  int draw=GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
  int read=GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
  // The model-view stack is pushed and reset so vertex positions come only from the
  // camera-relative `world` stack; the matching pop is in the finally block.
  modelView.m_85836_();modelView.m_166856_();RenderSystem.applyModelViewMatrix();
  RenderSystem.setProjectionMatrix(event.getProjectionMatrix(),VertexSorting.f_276450_);
  try{
   // Only when Minecraft.m_91085_() holds and m_109828_() is non-null is that target passed to the
   // main target's m_83945_ before m_83947_(false) is called on it.
   if(Minecraft.m_91085_()&&mc.f_91060_.m_109828_()!=null)mc.m_91385_().m_83945_(mc.f_91060_.m_109828_());
   mc.m_91385_().m_83947_(false);
   PoseStack world=new PoseStack();
   // Rotates by the camera's two angles, the second plus 180 degrees; with the per-stele
   // translation by block position minus camera position, this gives camera-relative world
   // coordinates.
   world.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
   world.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_()+180f));
   // farthest first so translucent boards blend correctly
   List<TianjiSteleEntity> visible=FRAME.stream().filter(stele->!stele.m_58901_()&&stele.m_58904_()==mc.f_91073_&&stele.visible())
    .sorted(Comparator.comparingDouble((TianjiSteleEntity stele)->stele.m_58899_().m_203193_(camera)).reversed()).toList();
   // The filter rechecks the level and visible() because steles were queued earlier in the frame;
   // each survivor is translated, drawn and flushed in its own push so the far-to-near order
   // reaches the screen.
   for(var stele:visible){
    world.m_85836_();
    world.m_85837_(stele.m_58899_().m_123341_()-camera.f_82479_,stele.m_58899_().m_123342_()-camera.f_82480_,stele.m_58899_().m_123343_()-camera.f_82481_);
    drawProjection(stele,event.getPartialTick(),world,PROJECTION_BUFFERS);
    PROJECTION_BUFFERS.m_109911_();
    world.m_85849_();
   }
  }finally{
   // Runs even if drawing throws, undoing each setup step so later rendering sees the state it had
   // before.
   FRAME.clear();
   GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,draw);
   GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,read);
   RenderSystem.setProjectionMatrix(oldProjection,oldSorting);
   modelView.m_85849_();RenderSystem.applyModelViewMatrix();
  }
 }
 /**
  * Anchors the board 14.475 blocks above the block centre, turned by 180 minus the facing angle.
  */
 public static void drawProjection(TianjiSteleEntity stele,float partial,PoseStack pose,MultiBufferSource buffer){
  if(!stele.visible()||stele.m_58904_()==null)return;
  Font font=Minecraft.m_91087_().f_91062_;
  pose.m_85836_();pose.m_85837_(.5,14.475f,.5);
  pose.m_252781_(Axis.f_252436_.m_252977_(180f-stele.m_58900_().m_61143_(TianjiSteleBlock.f_54117_).m_122435_()));
  Direction facing=stele.m_58900_().m_61143_(TianjiSteleBlock.f_54117_);
  Vec3 eye=Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
  // which side of the board the viewer stands on
  double side=(eye.f_82479_-stele.m_58899_().m_123341_()-.5)*facing.m_122429_()+(eye.f_82481_-stele.m_58899_().m_123343_()-.5)*facing.m_122431_();
  int face=side>=0?0:1;
  pose.m_85836_();pose.m_252781_(Axis.f_252436_.m_252977_(face*180));pose.m_85837_(0,0,-.025);
  // Negative x and y scale makes y grow downward as in screen layouts, and the half-size shift
  // centres the 340 by 306 layout on the anchor.
  pose.m_85841_(-SCALE,-SCALE,SCALE);pose.m_252880_(-WIDTH/2f,-HEIGHT/2f,0);
  drawBoard(stele,partial,font,pose,buffer);
  pose.m_85849_();pose.m_85849_();
 }

 /**
  * moving holds only while the state is announcing and the ranking differs from the previous one;
  * t is the motion progress at game time plus the partial tick.
  */
 private static void drawBoard(TianjiSteleEntity stele,float partial,Font font,PoseStack pose,MultiBufferSource buffer){
  TianjiProjectionState state=stele.presentation();
  var card=state.display();
  boolean moving=state.announcing(stele.m_58904_().m_46467_())&&!TianjiProjectionState.sameRanks(state.previous(),card);
  float t=state.motionProgress(stele.m_58904_().m_46467_()+partial);
  // The backdrop is pushed 0.15 along z, the opposite direction from the rows' negative offsets.
  pose.m_85836_();pose.m_85837_(0,0,.15);paperProjection(pose,buffer,stele.m_58904_().m_46467_()+partial);pose.m_85849_();
  var board=Component.m_237115_("tianji.board."+card.m_128461_("Board"));
  // Heading width at 1.85 scale, capped at 305 and halved: a 100-unit heading gives 92.5, which
  // titleRule turns into an ornament scale of about 0.69.
  float halfHeading=Math.min(305,font.m_92852_(board)*1.85f)/2f;
  titleRule(pose,buffer,halfHeading);
  text(font,pose,buffer,Component.m_237115_("tianji.board."+card.m_128461_("Board")),WIDTH/2f,14,305,1.85f,true,0xF03D5A63);
  var boardDefinition=TianjiBoard.find(card.m_128461_("Board"));
  // Faction boards use a fixed audience label; other boards use the state's audience title,
  // prefixed with the updating text while moving.
  Component audience=boardDefinition!=null&&boardDefinition.faction()?Component.m_237115_("tianji.audience.factions"):state.audience().title();
  var title=moving?Component.m_237115_("tianji.projection.updating").m_130946_(" · ").m_7220_(audience):audience;
  text(font,pose,buffer,title,WIDTH/2f,37,305,1,true,0xE08A6B1F);
  ListTag rows=TianjiProjectionState.rows(card), oldRows=TianjiProjectionState.rows(state.previous());
  // The empty message waits until any animation has finished, so departing rows are not drawn over
  // it.
  if(rows.isEmpty()&&(!moving||t>=1))text(font,pose,buffer,Component.m_237115_("tianji.empty"),WIDTH/2f,145,305,1.2f,true,0xDE6B5F49);
  for(int i=0;i<rows.size();i++){
   var row=rows.m_128728_(i);
   int old=TianjiProjectionState.indexOf(oldRows,row);
   // New rows start 0.55 slot lower and settle, so i=2 starts at 2.55 and ends at 2. Kept rows
   // interpolate: old=4, i=1, t=0.25 gives slot 3.25.
   float slot=!moving?i:old<0?i+(1-t)*.55f:old+(i-old)*t;
   // Sideways bulge of sin(t·π)·7, peaking at t=0.5; rows climbing (old>i) bow right, falling rows
   // bow left, new rows not at all.
   float arc=moving&&old>=0?(float)Math.sin(t*Math.PI)*Math.signum(old-i)*7f:0;
   float alpha=moving&&old<0?t:1;
   int oldRank=old<0?-1:oldRows.m_128728_(old).m_128451_("Rank");
   var change=!moving?status(row):old<0?Component.m_237115_("tianji.projection.new_entry"):oldRank!=row.m_128451_("Rank")
    ?Component.m_237110_("tianji.projection.move",oldRank,row.m_128451_("Rank")):status(row);
   // A smaller rank number than before gets the first colour, a larger one the second, and all
   // other rows the default.
   int color=moving&&oldRank>row.m_128451_("Rank")?0xF03F725A:moving&&old>=0&&oldRank<row.m_128451_("Rank")?0xF09C583B:0xE86B5F49;
   // The displayed rank flips from the old number to the new one halfway through the motion.
   int visibleRank=moving&&old>=0&&t<.5f?oldRank:row.m_128451_("Rank");
   // Moving rows get depths by distance travelled (0.3 per slot) plus 0.01 per index, so rows
   // crossing each other never share a depth.
   pose.m_85836_();pose.m_252880_(0,0,-.25f-(moving?Math.abs((old<0?i:old)-i)*.3f+i*.01f:0));
   drawRow(font,pose,buffer,row,visibleRank,slot,arc,alpha,change,color,moving);
   pose.m_85849_();
  }
  // Rows missing from the new list stay in their old slot, slide 12 units left and fade out as t
  // reaches 1.
  if(moving&&t<1)for(int i=0;i<oldRows.size();i++){
   var row=oldRows.m_128728_(i);if(TianjiProjectionState.indexOf(rows,row)<0)drawRow(font,pose,buffer,row,row.m_128451_("Rank"),i,-12*t,1-t,Component.m_237115_("tianji.projection.departed"),0xF09C583B,false);
  }
  text(font,pose,buffer,Component.m_237110_("tianji.projection.return",Component.m_237115_("tianji.board."+state.pinned())),WIDTH/2f,284,306,.85f,true,0xDE6B5F49);
 }

 /**
  * Rows fainter than 0.04 alpha are skipped. y is 68 plus 21 per slot, so slot 3 sits at 131.
  * Moving rows get a near-opaque backing drawn with the depth flag; still rows alternate faint
  * stripes by rank parity.
  */
 private static void drawRow(Font font,PoseStack pose,MultiBufferSource buffer,CompoundTag row,int rank,float slot,float arc,float alpha,Component status,int statusColor,boolean moving){
  if(alpha<.04f)return;
  float y=68+slot*21f;
  panel(pose,buffer,moving?8:11+arc,y-3,moving?332:329+arc,y+16,alpha(moving?0xD6F4EDDE:rank%2==0?0x26F5F1E6:0x08FFFFFB,alpha),moving);
  panel(pose,buffer,42+arc,y-1,42.5f+arc,y+12,alpha(0x597E745C,alpha));
  text(font,pose,buffer,Component.m_237113_(Integer.toString(rank)),18+arc,y,22,1.25f,false,alpha(0xF08A6B1F,alpha));
  text(font,pose,buffer,parse(row.m_128461_("Name")),49+arc,y,113,1.25f,false,alpha(0xEF2E2818,alpha));
  text(font,pose,buffer,status,170+arc,y+1,49,.85f,false,alpha(statusColor,alpha));
  // The race line is left out while moving because the moving backing style differs.
  if(!moving&&row.m_128441_("Race"))text(font,pose,buffer,Component.m_237115_("race.teldavo_cultivation."+row.m_128461_("Race")),170+arc,y+10,49,.65f,false,alpha(0xD66B5F49,alpha));
  text(font,pose,buffer,parse(row.m_128461_("Detail")),228+arc,y+1,94,.9f,false,alpha(0xE83D5A63,alpha));
 }
 /**
  * Scales only the top byte: 0xF0 (240) at 0.5 becomes 120 (0x78), with RGB unchanged.
  */
 private static int alpha(int color,float alpha){return Math.round((color>>>24)*alpha)<<24|color&0x00FFFFFF;}
 /**
  * Fallen takes precedence; with a Player key it reports online or offline for players and npc
  * otherwise; with neither it is empty.
  */
 private static Component status(CompoundTag row){
  if(row.m_128471_("Fallen"))return Component.m_237115_("tianji.fallen");
  if(row.m_128441_("Player"))return Component.m_237115_(row.m_128471_("Player")?row.m_128471_("Online")?"tianji.online":"tianji.offline":"tianji.npc");
  return Component.m_237119_();
 }
 /**
  * Parses JSON text; a null result or malformed input gives an empty component instead of an
  * exception.
  */
 private static Component parse(String value){try{var component=Component.Serializer.m_130701_(value);return component==null?Component.m_237119_():component;}catch(RuntimeException ex){return Component.m_237119_();}}
 private static void text(Font font,PoseStack pose,MultiBufferSource buffer,Component value,float x,float y,float maxWidth,float size,boolean centered,int color){
  // Shrinks text to fit: width 200 at size 1.85 with max 305 gives 1.525. The max with 1 avoids
  // dividing by zero for empty text.
  float scale=Math.min(size,maxWidth/Math.max(1,font.m_92852_(value)));
  pose.m_85836_();pose.m_85837_(x,y,-.05);pose.m_85841_(scale,scale,1);
  font.m_272077_(value,centered?-font.m_92852_(value)/2f:0,0,color,false,pose.m_85850_().m_252922_(),buffer,Font.DisplayMode.NORMAL,0,15728880);
  pose.m_85849_();
 }
 /**
  * Layers the tinted panel, a faint landscape image, three outer glow frames, a border, the inner
  * list panel and a scan band moving down the board once every 180 time units.
  */
 private static void paperProjection(PoseStack pose,MultiBufferSource buffer,double time){
  roundedPanel(pose,buffer,0,0,WIDTH,HEIGHT,9,0xA6F4EDDE);
  var vertices=buffer.m_6299_(Material.LANDSCAPE);var matrix=pose.m_85850_().m_252922_();
  vertices.m_252986_(matrix,3,9,-.005f).m_7421_(0,0).m_6122_(255,255,255,0x26).m_5752_();
  vertices.m_252986_(matrix,3,HEIGHT-9,-.005f).m_7421_(0,1).m_6122_(255,255,255,0x26).m_5752_();
  vertices.m_252986_(matrix,WIDTH-3,HEIGHT-9,-.005f).m_7421_(1,1).m_6122_(255,255,255,0x26).m_5752_();
  vertices.m_252986_(matrix,WIDTH-3,9,-.005f).m_7421_(1,0).m_6122_(255,255,255,0x26).m_5752_();
  // Insets 3, 2, 1 get alphas 7, 11 and 15, so the frame closest to the board glows strongest.
  for(int inset=3;inset>=1;inset--)roundedFrame(pose,buffer,-inset,-inset,WIDTH+inset*2,HEIGHT+inset*2,9+inset,((7+(3-inset)*4)<<24)|0xFFF0C4,true);
  roundedFrame(pose,buffer,0,0,WIDTH,HEIGHT,9,0xB8D8C9A2,true);
  roundedPanel(pose,buffer,8,59,324,216,5,0x24FFFFFB);
  roundedFrame(pose,buffer,8,59,324,216,5,0x85E0D4B8,false);float sweep=(float)(time%180/180)*HEIGHT;
  // Rows within 17 units of the sweep light up to alpha 13: at time 90 the sweep is at 153, and
  // row 150 gets round(10.7) = 11.
  for(int row=10;row<HEIGHT-10;row+=2){float distance=Math.abs(row-sweep);int opacity=Math.round(Math.max(0,1-distance/17)*13);if(opacity>0)panel(pose,buffer,5,row,WIDTH-5,row+2,(opacity<<24)|0xFFF6D9);}
 }
 /**
  * Horizontal inset of a circle for one row of a corner. For radius 9, row 0 uses dy 8.5 and gives
  * about 6.04; rows outside both corner bands get 0.
  */
 private static float cornerInset(float radius,float row,float height){
  float dy=row<radius?radius-row-.5f:row>=height-radius?row-(height-radius)+.5f:0;
  return dy==0?0:radius-(float)Math.sqrt(Math.max(0,radius*radius-dy*dy));
 }
 /**
  * The ornaments shrink as the heading widens: full size up to a half-width of 65, and gone from
  * 154 up.
  */
 private static void titleRule(PoseStack pose,MultiBufferSource buffer,float halfHeading){
  float scale=Math.min(1,Math.max(0,(154-halfHeading)/89));
  if(scale<=0)return;
  for(int side:new int[]{-1,1}){
   pose.m_85836_();pose.m_252880_(WIDTH/2f+side*halfHeading,23,0);pose.m_85841_(scale,scale,1);
   int end=side*23;
   titleRuleLine(pose,buffer,end,0,end+side*65,0,0xAFD8C9A2);titleRuleLine(pose,buffer,end,0,end,-3,0xE0C9B375);
   titleRuleLine(pose,buffer,end,-3,end-side*4,-3,0xE0C9B375);titleRuleLine(pose,buffer,end-side*4,-3,end-side*4,3,0xE0C9B375);
   titleRuleLine(pose,buffer,end-side*4,3,end+side*2,3,0xE0C9B375);pose.m_85849_();
  }
 }
 /**
  * Turns a horizontal or vertical segment into a one-unit-thick rectangle by extending the larger
  * end by 1.
  */
 private static void titleRuleLine(PoseStack pose,MultiBufferSource buffer,int x,int y,int x2,int y2,int color){panel(pose,buffer,Math.min(x,x2),Math.min(y,y2),Math.max(x,x2)+1,Math.max(y,y2)+1,color);}
 /**
  * Straight sides fill between the corners; each corner row spans from the outer circle to an
  * inner circle one unit smaller, and the end rows fill to the middle. topEdge false leaves out
  * row 0.
  */
 private static void roundedFrame(PoseStack pose,MultiBufferSource buffer,float x,float y,int w,int h,int r,int color,boolean topEdge){
  panel(pose,buffer,x,y+r,x+1,y+h-r,color);panel(pose,buffer,x+w-1,y+r,x+w,y+h-r,color);
  for(int edge=0;edge<r*2;edge++){int row=edge<r?edge:h-r+(edge-r);if(topEdge||row!=0){float outer=cornerInset(r,row,h),inner=row==0||row==h-1?w/2f:1+cornerInset(r-1,row-1,h-2);panel(pose,buffer,x+outer,y+row,x+inner,y+row+1,color);panel(pose,buffer,x+w-inner,y+row,x+w-outer,y+row+1,color);}}
 }
 private static void roundedPanel(PoseStack pose,MultiBufferSource buffer,float x,float y,float w,float h,int radius,int color){
  panel(pose,buffer,x,y+radius,x+w,y+h-radius,color);
  // Bottom rows reuse the inset of top row i, which is correct because row h-i-1 has the same
  // distance from its circle centre.
  for(int i=0;i<radius;i++){float inset=cornerInset(radius,i,h);panel(pose,buffer,x+inset,y+i,x+w-inset,y+i+1,color);panel(pose,buffer,x+inset,y+h-i-1,x+w-inset,y+h-i,color);}
 }
 private static void panel(PoseStack pose,MultiBufferSource buffer,float x1,float y1,float x2,float y2,int color){panel(pose,buffer,x1,y1,x2,y2,color,false);}
 /**
  * Each call adds one flat quad at local z 0.04 from ARGB colour; the depth flag chooses the ROW
  * type.
  */
 private static void panel(PoseStack pose,MultiBufferSource buffer,float x1,float y1,float x2,float y2,int color,boolean depth){
  var vertices=buffer.m_6299_(depth?Material.ROW:Material.HOLOGRAM);var matrix=pose.m_85850_().m_252922_();int alpha=color>>>24,red=(color>>16)&255,green=(color>>8)&255,blue=color&255;
  vertices.m_252986_(matrix,x1,y1,.04f).m_6122_(red,green,blue,alpha).m_5752_();vertices.m_252986_(matrix,x1,y2,.04f).m_6122_(red,green,blue,alpha).m_5752_();
  vertices.m_252986_(matrix,x2,y2,.04f).m_6122_(red,green,blue,alpha).m_5752_();vertices.m_252986_(matrix,x2,y1,.04f).m_6122_(red,green,blue,alpha).m_5752_();
 }
 /**
  * Extends RenderType so its factories can reach the protected state shards; HOLOGRAM and ROW
  * differ only in the depth-related shard their flag selects.
  */
 private static final class Material extends RenderType{
  private Material(){super("tianji_projection_access",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,256,false,true,()->{},()->{});}
  private static RenderType color(String name,boolean depth){return RenderType.m_173215_(name,DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,16384,false,true,CompositeState.m_110628_()
    .m_173292_(new ShaderStateShard(GameRenderer::m_172811_)).m_110685_(f_110139_).m_110661_(f_110110_).m_110687_(depth?f_110114_:f_110115_)
    .m_110663_(f_110113_).m_110691_(false));}
  private static final RenderType HOLOGRAM=color("tianji_projection",false);
  private static final RenderType ROW=color("tianji_projection_row",true);
  private static final RenderType LANDSCAPE=RenderType.m_173215_("tianji_projection_landscape",DefaultVertexFormat.f_85819_,VertexFormat.Mode.QUADS,256,false,true,
   CompositeState.m_110628_().m_173292_(new ShaderStateShard(GameRenderer::m_172820_)).m_173290_(new TextureStateShard(TianjiSteleRenderer.LANDSCAPE,false,false))
    .m_110685_(RenderStateShard.f_110139_).m_110661_(RenderStateShard.f_110110_).m_110687_(RenderStateShard.f_110115_)
    .m_110663_(RenderStateShard.f_110113_).m_110691_(false));
 }
}
