/*
 * Builds the shot renderer the way its registration does, then for each siege kind spawns a shot,
 * forces its kind through a save-and-load round trip, checks that the kind took, and draws the
 * shot into the client's buffer source. The buffer source is used once more after the loop, when
 * every kind has been drawn.
 */
package com.teldavo.cultivation.client.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.siege.SiegeContent;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeShotEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A flying shot of every siege kind is drawn, the manual machines' and the spirit crossbow's from their shot rigs. */
class SiegeShotClientJobTest {
    @Test
    void aShotOfEveryKindIsDrawn() {
        TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The renderer as its registration builds it.
        SiegeRenderer.Shot renderer = new SiegeRenderer.Shot(new EntityRendererProvider.Context(new EntityModelSet()));
        for (SiegeKind kind : SiegeKind.values()) {
            SiegeShotEntity shot = SiegeContent.SHOT.get().m_20615_(mc.f_91073_);
            CompoundTag saved = shot.m_20240_(new CompoundTag());
            // The kind is written as its ordinal under "Kind", and loading the edited tag back is
            // the only way this test sets it.
            saved.m_128405_("Kind", kind.ordinal());
            shot.m_20258_(saved);
            assertEquals(kind, shot.kind());
            renderer.m_7392_(shot, 0F, 0F, new PoseStack(), buffers, 15728880);
        }
        buffers.m_109911_();
    }
}
