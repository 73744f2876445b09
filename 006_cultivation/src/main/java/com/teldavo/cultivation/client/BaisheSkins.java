/*
 * Builds a lamia waist texture for each skin from six pixel rows of the skin (y 29 to 31 and 45 to
 * 47), handing them to a BaisheLamiaSkinTextureCache built from a base atlas and a blend map. Rows
 * come from the texture itself when it implements BaisheSkinPixels, or else from the skin
 * resource, cached in STATIC. Uploads are limited through canUpload, and BASE is returned whenever
 * no texture can be produced yet. reload discards the cache and all cached rows.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.client.model.BaisheLamiaSkinTextureCache;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaSkinBlend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BaisheSkins {
    public static final ResourceLocation BAI_SUZHEN = id("textures/entity/baishe/bai_suzhen.png");
    private static final ResourceLocation BASE = id("textures/entity/baishe_lamia_base.png");
    // Access-ordered, so the eviction below drops the least recently used skin.
    private static final LinkedHashMap<ResourceLocation, int[]> STATIC = new LinkedHashMap<>(16, .75f, true);
    private static BaisheLamiaSkinTextureCache textures;
    /**
     * Advanced at the start of each render tick and passed to beginFrame, which scopes canUpload
     * to that frame.
     */
    private static long frame;
    @SubscribeEvent public static void frame(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) { frame++; if (textures != null) textures.beginFrame(frame); }
    }
    private BaisheSkins() {}
    private static ResourceLocation id(String p){return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",p);} 
    public static void reload(){if(textures!=null)textures.close();textures=null;STATIC.clear();}
    public static ResourceLocation resolve(ResourceLocation skin, boolean jacket){
        Minecraft mc = Minecraft.m_91087_();
        // The cache is built on first use; a missing atlas or map throws instead of falling back
        // to BASE.
        if(textures==null){try(InputStream base=mc.m_91098_().m_215595_(BASE);NativeImage image=NativeImage.m_85058_(base);
                InputStream map=mc.m_91098_().m_215595_(id("skin_maps/baishe_lamia_skin_map.bin"))){
            textures=new BaisheLamiaSkinTextureCache(mc.m_91097_(),image,BaisheLamiaSkinBlend.Plan.read(map));
            textures.beginFrame(frame);
        }catch(IOException e){throw new IllegalStateException("Missing Baishe waist atlas/map",e);}}
        int[] rgba=null; AbstractTexture source=mc.m_91097_().m_118506_(skin);
        if(source instanceof BaisheSkinPixels captured)rgba=captured.baishe$waistPixels(); else {
            rgba=STATIC.get(skin); if(rgba==null){
                // 384 is 6 rows of 64 pixels. Returning before caching means the skin is read
                // again on a later call.
                if(!textures.canUpload())return BASE; rgba=new int[384]; Optional<Resource> resource=mc.m_91098_().m_213713_(skin);
                if(resource.isPresent())try(InputStream in=resource.get().m_215507_();NativeImage image=NativeImage.m_85058_(in)){
                    // Only 64-wide skins of height 32 or 64 are read; on a 32-high skin rows 45 to
                    // 47 stay zero. Other sizes and read errors cache all-zero rows.
                    if(image.m_84982_()==64&&(image.m_85084_()==32||image.m_85084_()==64))for(int row=0;row<6;row++)for(int x=0;x<64;x++){
                        int y=row<3?29+row:42+row;rgba[row*64+x]=y<image.m_85084_()?image.m_84985_(x,y):0;}
                }catch(IOException ignored){}
                // With access order the first key is the least recently used, so the map stays at
                // 256 entries.
                STATIC.put(skin,rgba);while(STATIC.size()>256)STATIC.remove(STATIC.keySet().iterator().next());
            }
        }
        // The pixel hash acts as revision, so changed pixels for the same skin get a new texture.
        if(rgba==null)return BASE; long revision=Arrays.hashCode(rgba);
        ResourceLocation existing=textures.find(skin,revision,jacket); if(existing!=null)return existing;
        if(!textures.canUpload())return BASE;
        try(NativeImage image=new NativeImage(64,64,true)){
            // Rows go back to the same y positions they were read from.
            for(int row=0;row<6;row++)for(int x=0;x<64;x++)image.m_84988_(x,row<3?29+row:42+row,rgba[row*64+x]);
            ResourceLocation resolved=textures.resolve(skin,revision,image,jacket); return resolved!=null?resolved:BASE;
        }
    }
}
