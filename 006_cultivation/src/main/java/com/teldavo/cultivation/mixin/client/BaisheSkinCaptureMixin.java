/*
 * Copies six rows of pixels from a downloaded skin image before upload and keeps them on that
 * texture object, where they can be read through `BaisheSkinPixels`. Only images that pass both 64
 * size checks are captured; any other image leaves the previous capture in place.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.client.BaisheSkinPixels;

import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HttpTexture.class, remap = false)
public abstract class BaisheSkinCaptureMixin implements BaisheSkinPixels {

    /**
     * Stays null until a qualifying image has been uploaded to this texture, so readers must
     * handle null.
     */
    @Unique private int[] cultivation$baisheWaist;

    @Override
    public int[] baishe$waistPixels() {
        return cultivation$baisheWaist;
    }

    @Inject(method = {"upload(Lcom/mojang/blaze3d/platform/NativeImage;)V",
                    "m_118020_(Lcom/mojang/blaze3d/platform/NativeImage;)V"},
            at = @At("HEAD"), require = 1, remap = false)
    private void cultivation$captureWaist(NativeImage image, CallbackInfo ci) {
        // Both size checks must equal 64 before rows 29 and 47 can be read.
        if (image.m_84982_() != 64 || image.m_85084_() != 64) return;
        // Three bottom body rows followed by the three bottom jacket rows
        int[] rows = new int[384];
        // The array holds 6 * 64 = 384 values, stored row by row. Rows 0-2 read y = 29..31 and
        // rows 3-5 read y = 45..47, because 42 + row is used there. For example, row 4 reads y =
        // 46 into indices 256..319.
        for (int row = 0; row < 6; row++) {
            for (int x = 0; x < 64; x++) {
                rows[row * 64 + x] = image.m_84985_(x, row < 3 ? 29 + row : 42 + row);
            }
        }
        cultivation$baisheWaist = rows;
    }
}
