// Stand-in for Forge's IQuadTransformer: rewrites baked quads (new quads; the input is left as is).
package net.minecraftforge.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;

@FunctionalInterface
public interface IQuadTransformer {
    /** the transformed copy of one quad */
    BakedQuad process(BakedQuad quad);

    /** the transformed copies of the quads, in order */
    default List<BakedQuad> process(List<BakedQuad> quads) {
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            out.add(process(quad));
        }
        return out;
    }
}
