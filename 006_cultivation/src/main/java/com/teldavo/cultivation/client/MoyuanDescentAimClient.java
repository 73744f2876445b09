/*
 * Shows and enforces the Moyuan descent lock on the client. preview reports the entity the local
 * player would target while the descent spell is selected and no screen is open. render draws a
 * lock marker after translucent blocks, preferring a live cast that this player owns and whose
 * locked target is a living entity, and falling back to the preview. input freezes the local
 * player while any live cast has locked onto them.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanDescent;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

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
public final class MoyuanDescentAimClient {
    private MoyuanDescentAimClient() {}

    /**
     * Returns null without a player or level, or while f_91080_ is set. It also returns null when
     * the capability is absent or the selected ordinary spell is not descent.
     */
    public static LivingEntity preview() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.f_91080_ != null) {
            return null;
        }
        boolean selected = CultivationCapability.get(minecraft.f_91074_)
                .map(data -> UnifiedSpellLoadout.selected(data).ordinary()
                        == Spell.MOYUAN_DESCENT)
                .orElse(false);
        return selected ? MoyuanDescent.select(minecraft.f_91074_).target() : null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        LivingEntity target = null;
        // The first live cast owned by this player with a living locked target wins; later casts
        // are not checked.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof MoyuanCastEntity cast && !cast.m_213877_()
                    && cast.owner() == minecraft.f_91074_
                    && minecraft.f_91073_.m_6815_(cast.lockedTargetId())
                    instanceof LivingEntity candidate && candidate.m_6084_()) {
                target = candidate;
                break;
            }
        }
        if (target == null) target = preview();
        if (target == null) return;
        // The marker sits at the target's partial-tick position raised to 55% of its height; for a
        // 1.8-block-tall target that is 0.99 blocks up.
        ClientSealLockTargetHandler.renderLock(event, new ClientSealLockTargetHandler.Lock(
                target.m_20318_(event.getPartialTick()).m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D), true));
    }

    /**
     * LOWEST priority runs this after other listeners, so its cleared input is the value left on
     * the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || event.getEntity() != minecraft.f_91074_) return;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Matches when a cast's locked target id equals the local player's id, whoever owns
            // the cast.
            if (entity instanceof MoyuanCastEntity cast && !cast.m_213877_()
                    && cast.lockedTargetId() == minecraft.f_91074_.m_19879_()) {
                // Both movement axes are zeroed, the flag cleared, velocity set to zero and
                // m_6858_ called with false; one match is enough.
                event.getInput().f_108566_ = 0.0F;
                event.getInput().f_108567_ = 0.0F;
                event.getInput().f_108572_ = false;
                minecraft.f_91074_.m_20256_(Vec3.f_82478_);
                minecraft.f_91074_.m_6858_(false);
                return;
            }
        }
    }
}
