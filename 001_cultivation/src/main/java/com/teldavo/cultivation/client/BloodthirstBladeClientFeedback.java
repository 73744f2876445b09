/*
 * Shows client HUD feedback for the bloodthirst blade: a short red screen flash with the held
 * blade drawn enlarged for a death-guard event, and a fading floating number for other events.
 * show sets the timers and values from a feedback packet. onClientTick counts the timers down once
 * per tick unless the game is paused, and resets them when no world or player exists. OVERLAY
 * draws from those shared fields each frame.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.network.BloodthirstBladeFeedbackPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodthirstBladeClientFeedback {
    /**
     * Ignores the gui and the partial tick; what is drawn depends only on the timer fields.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    /**
     * Remaining ticks of each display; 0 means hidden.
     */
    private static int gainTicks;
    private static int guardTicks;
    private static double gainAmount;
    /**
     * Blade tier ordinal for the current flash; -1 matches no tier.
     */
    private static int guardBladeTier = -1;

    private BloodthirstBladeClientFeedback() {
    }

    public static void show(BloodthirstBladeFeedbackPacket.Type type, double shownAmount,
                            double shownRemaining, int bladeTier) {
        // A death guard restarts a 12-tick flash; any other type restarts a 36-tick floating
        // number, with negative amounts shown as 0.
        if (type == BloodthirstBladeFeedbackPacket.Type.DEATH_GUARD) {
            guardBladeTier = bladeTier;
            guardTicks = 12;
        } else {
            gainAmount = Math.max(0.0D, shownAmount);
            gainTicks = 36;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            gainTicks = 0;
            guardTicks = 0;
            guardBladeTier = -1;
            return;
        }
        // Timers stop while the game is paused, so the feedback resumes where it left off.
        if (minecraft.m_91104_()) return;
        if (gainTicks > 0) gainTicks--;
        if (guardTicks > 0) guardTicks--;
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn without a player or while the option flag checked here is set.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;
        // 免死触发：全屏红色闪烁，并显示所持的血刃。
        if (guardTicks > 0) {
            // Flash alpha is guardTicks × 11, held between 28 and 112: 12 ticks gives 132, so the
            // flash starts at 112, and the last two ticks stay at 28.
            int alpha = Mth.m_14045_(guardTicks * 11, 28, 112);
            graphics.m_280509_(0, 0, width, height, alpha << 24 | 0xA10E18);

            renderGuardBlade(graphics, width, height);
        }
        if (gainTicks <= 0) return;
        Font font = minecraft.f_91062_;
        int age = 36 - gainTicks;
        // Text fades as gainTicks falls (36 gives 255, 18 gives 127, 1 gives 7) and drifts up by
        // age / 3 pixels, up to 11 pixels at age 35.
        int alpha = Mth.m_14045_(gainTicks * 255 / 36, 0, 255);
        Component text = Component.m_237110_("message.teldavo_cultivation.bloodthirst_blade.float",
                new Object[]{compact(gainAmount)});
        int x = width / 2 - font.m_92852_(text) / 2;
        int y = height / 2 + 24 - age / 3;
        graphics.m_280614_(font, text, x, y, alpha << 24 | 0xFF4048, true);
    }

    private static void renderGuardBlade(GuiGraphics graphics, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemStack stack = matchingHeldBlade(minecraft);
        if (stack.m_41619_()) return;
        // The blade sits 92 pixels right of centre, kept between 8 and width - 32, and 54 pixels
        // above the bottom, with y at least 8.
        int x = Mth.m_14045_(width / 2 + 92, 8, Math.max(8, width - 32));
        int y = Math.max(8, height - 54);
        int glowAlpha = Mth.m_14045_(guardTicks * 18, 48, 196);
        int glow = glowAlpha << 24 | 0xB40D20;
        // Two crossed 36 × 6 bars and a darker 24 × 24 square at half the glow alpha form the glow
        // behind the item.
        graphics.m_280509_(x - 10, y + 5, x + 26, y + 11, glow);
        graphics.m_280509_(x + 5, y - 10, x + 11, y + 26, glow);
        graphics.m_280509_(x - 4, y - 4, x + 20, y + 20, Mth.m_14045_(glowAlpha / 2, 24, 96) << 24 | 0x5D000A);
        // Scale is 1.35 plus 0.18 times the Mth value of the elapsed guard ticks × 1.15, so it
        // changes as guardTicks counts down.
        float pulse = 1.35F + 0.18F * Mth.m_14031_((12 - guardTicks) * 1.15F);
        graphics.m_280168_().m_85836_();
        // The depth of 350 and the scale apply only to this item; the pose is popped right after
        // it is drawn.
        graphics.m_280168_().m_252880_(x, y, 350.0F);
        graphics.m_280168_().m_85841_(pulse, pulse, 1.0F);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    private static ItemStack matchingHeldBlade(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) return ItemStack.f_41583_;
        ItemStack main = minecraft.f_91074_.m_21205_();
        // The main hand is preferred over the off hand when both hold the guarded tier.
        if (matchesTier(main)) return main;
        ItemStack off = minecraft.f_91074_.m_21206_();
        if (matchesTier(off)) return off;
        // 主副手都不是该阶血刃时，退回展示所持最强的那把。
        BloodPathModifierHelper.HeldBlade fallback =
                BloodPathModifierHelper.strongestHeldBlade(minecraft.f_91074_);
        // An empty stack makes renderGuardBlade draw only the flash.
        return fallback == null ? ItemStack.f_41583_ : fallback.stack();
    }

    private static boolean matchesTier(ItemStack stack) {
        // Compares the blade tier's ordinal with guardBladeTier, so the -1 reset value never
        // matches.
        return stack.m_41720_() instanceof BloodthirstBladeItem blade
                && blade.tier().ordinal() == guardBladeTier;
    }

    private static String compact(double value) {
        // Near-integers print without decimals (12.0 gives 12); other values get one decimal with
        // a root-locale point (3.14 gives 3.1).
        return Math.abs(value - Math.rint(value)) < 1.0E-9D
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }
}
