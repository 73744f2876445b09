/*
 * Finds the target the dharma natal sword is aiming at and draws a lock marker on it each frame. A
 * live dharma sword owned by the local player takes precedence; otherwise the marker shows the
 * target a cast would pick, resolved fresh each call. Separately, while any live dharma sword
 * targets the local player, their movement input and velocity are zeroed every input update.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaAimClient {
    private DharmaAimClient() {}

    /** The exact target a press would launch now; no entity is retained across frames. */
    public static LivingEntity preview() {
        Minecraft mc = Minecraft.m_91087_();
        // No preview is shown while a screen is open or the sword camera is active.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || DharmaSwordCamera.active()) {
            return null;
        }
        // Without the capability, the spell counts as not selected.
        boolean selected = CultivationCapability.get(mc.f_91074_)
                .map(d -> UnifiedSpellLoadout.selected(d).ordinary() == Spell.NATAL_SWORD_DHARMA)
                .orElse(false);
        return selected ? DharmaAim.resolve(mc.f_91074_).target() : null;
    }

    /** Marks the live dharma sword's target, or else the previewed target. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        LivingEntity target = null;
        // The first matching sword wins. Its target must resolve to a living entity that is still
        // alive, or the preview is used instead.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof NatalSwordEntity sword && !sword.m_213877_()
                    && sword.mode() == NatalSwordEntity.Mode.DHARMA && sword.ownerEntityId() == mc.f_91074_.m_19879_()
                    && mc.f_91073_.m_6815_(sword.targetEntityId()) instanceof LivingEntity living && living.m_6084_()) {
                target = living;
                break;
            }
        }
        if (target == null) target = preview();
        if (target == null) return;
        ClientSealLockTargetHandler.renderLock(event, new ClientSealLockTargetHandler.Lock(
                target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() * 0.55, 0), true));
    }

    /** Freezes the local player's movement while a live dharma sword targets them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && event.getEntity() == mc.f_91074_) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof NatalSwordEntity sword && !sword.m_213877_()
                        && sword.mode() == NatalSwordEntity.Mode.DHARMA && sword.targetEntityId() == mc.f_91074_.m_19879_()) {
                    // Both movement impulses, jumping, sneaking, velocity and sprinting are
                    // cleared, so no input or leftover motion moves the player.
                    event.getInput().f_108566_ = 0;
                    event.getInput().f_108567_ = 0;
                    event.getInput().f_108572_ = false;
                    event.getInput().f_108573_ = false;
                    mc.f_91074_.m_20256_(Vec3.f_82478_);
                    mc.f_91074_.m_6858_(false);
                    return;
                }
            }
        }
    }
}
