/*
 * Builds and caches per-skin Lamia textures by blending a 64x64 skin into a neutral atlas, keyed
 * by source, content revision and jacket flag. Callers mark frames with beginFrame, and find
 * records the frame in which an entry was last used. resolve either returns a cached id or, within
 * a budget of two uploads per frame, builds, registers and caches a new DynamicTexture, evicting a
 * stale entry once 64 are held. resolve, invalidate and clear assert the render thread.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.cultivation.beast.BaisheLamiaSkinBlend;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Bounded cache for Lamia skin composites. */
public final class BaisheLamiaSkinTextureCache implements AutoCloseable {
    private final TextureManager manager;
    private final BaisheLamiaSkinBlend.Plan plan;
    private final int[] base;
    private record Key(ResourceLocation source,long revision,boolean jacket){}
    /**
     * Access-ordered, so get moves a hit to the end and iteration starts at the least recently
     * used entry.
     */
    private final LinkedHashMap<Key,ResourceLocation> cache=
            new LinkedHashMap<>(64,.75f,true);
    private boolean closed;
    /**
     * Last frame in which each cached key was found or created; its keys are always a subset of
     * cache's keys.
     */
    private final Map<Key,Long> seen=new HashMap<>();
    private long frame; private int uploads;
    /**
     * Resets the upload count only when the frame value changes, so repeated calls with the same
     * value keep the count.
     */
    public void beginFrame(long value){if(value!=frame){frame=value;uploads=0;}}
    /**
     * Allows an upload while fewer than two have happened this frame and either there is room or
     * some entry was last seen before the previous frame, which is exactly what the eviction loop
     * in resolve looks for.
     */
    public boolean canUpload(){return uploads<2&&(cache.size()<64||seen.values()
            .stream().anyMatch(last->last<frame-1));}

    public BaisheLamiaSkinTextureCache(TextureManager manager, NativeImage neutralAtlas,
            BaisheLamiaSkinBlend.Plan plan){
        this.manager=manager; this.plan=plan;
        if(neutralAtlas.m_84982_()!=plan.width()||neutralAtlas.m_85084_()!=plan.height())
            throw new IllegalArgumentException("Atlas does not match map");
        // Neutral atlas pixels in row-major order at y × width + x, read once and reused for every
        // blend.
        base=read(neutralAtlas);
    }
    private static int[] read(NativeImage image){
        int[] pixels=new int[image.m_84982_()*image.m_85084_()];
        for(int y=0;y<image.m_85084_();y++)for(int x=0;x<image.m_84982_();x++)
            pixels[y*image.m_84982_()+x]=image.m_84985_(x,y);
        return pixels;
    }
    public ResourceLocation find(ResourceLocation source,long revision,boolean jacket){
        Key key=new Key(source,revision,jacket); var value=cache.get(key);
        // Only a hit refreshes its seen frame, which protects that entry from eviction for this
        // frame and the next.
        if(value!=null)seen.put(key,frame); return value;
    }
    /** A null return means the upload budget is spent; try again later. */
    public ResourceLocation resolve(ResourceLocation source,long contentRevision,
            NativeImage normalizedSkin,boolean jacket){
        RenderSystem.assertOnRenderThread();
        if(closed) throw new IllegalStateException("Closed texture cache");
        Key key=new Key(source,contentRevision,jacket);
        var existing=find(source,contentRevision,jacket); if(existing!=null) return existing;
        if(!canUpload()) return null;
        // Checked after the cache lookup and the budget check, so a wrong-sized skin throws only
        // when a new composite would be built.
        if(normalizedSkin.m_84982_()!=64||normalizedSkin.m_85084_()!=64)
            throw new IllegalArgumentException("Expected resolved normalized 64x64 Skin");
        int[] pixels=BaisheLamiaSkinBlend.apply(base,read(normalizedSkin),
                plan,jacket,true);
        NativeImage out=new NativeImage(plan.width(),plan.height(),false);
        DynamicTexture texture=null;
        try{
            for(int y=0;y<plan.height();y++)for(int x=0;x<plan.width();x++)
                out.m_84988_(x,y,pixels[y*plan.width()+x]);
            texture=new DynamicTexture(out);
            ResourceLocation id=manager.m_118490_(
                    "teldavo_cultivation_lamia_skin",texture);
            // Because canUpload passed, a full cache always holds an entry the loop below can
            // evict, so the cache stays at 64 entries.
            if(cache.size()>=64){
                // Only evict an entry not used in the current or previous frame.
                var it=cache.entrySet().iterator();
                while(it.hasNext()){
                    var old=it.next();
                    if(seen.getOrDefault(old.getKey(),Long.MIN_VALUE)<frame-1)
                    {it.remove();seen.remove(old.getKey());
                        manager.m_118513_(old.getValue());break;}
                }
            }
            cache.put(key,id); seen.put(key,frame); uploads++; return id;
        }catch(RuntimeException e){
            // Once the DynamicTexture exists it is closed instead of the bare image, so only one
            // of the two is closed before the exception is rethrown.
            if(texture!=null)texture.close(); else out.close(); throw e;
        }
    }
    /**
     * Releases every entry for a source, whatever its revision or jacket flag.
     */
    public void invalidate(ResourceLocation source){
        RenderSystem.assertOnRenderThread();
        Iterator<Map.Entry<Key,ResourceLocation>> it=cache.entrySet().iterator();
        while(it.hasNext()){var e=it.next();
            if(e.getKey().source.equals(source)){
            manager.m_118513_(e.getValue());seen.remove(e.getKey());it.remove();}}
    }
    public void clear(){
        RenderSystem.assertOnRenderThread();
        for(var id:cache.values())manager.m_118513_(id); cache.clear();
        seen.clear(); uploads=0;
    }
    /**
     * After close, resolve throws, while find just returns null from the emptied map.
     */
    @Override public void close(){clear(); closed=true;}
}
