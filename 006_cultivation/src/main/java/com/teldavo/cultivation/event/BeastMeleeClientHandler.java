/*
 * Turns attack triggers by an empty-handed client player into beast action packets instead of a
 * vanilla attack. The attack handler tries three branches in order. A beast-posed ridden vehicle
 * or own body sends a QinglongActionPacket. A Baishe-bloodline player in beast or half form sends
 * a BaisheActionPacket. Any other beast-shaped lineage sends a pounce, heavy or melee packet. The
 * shared pressed latch lets each hold send at most one packet, and the mouse, key and tick
 * handlers clear it when the attack mapping is released.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.client.BeastRidingClient;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.network.BaisheActionPacket;
import com.teldavo.cultivation.network.BeastHeavyAttackPacket;
import com.teldavo.cultivation.network.BeastMeleePacket;
import com.teldavo.cultivation.network.BeastPouncePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.QinglongActionPacket;
import com.teldavo.cultivation.qinglong.QinglongPose;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Converts the normal attack key into a real empty-hand beast bite, heavy or pounce packet. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastMeleeClientHandler {
    /**
     * Latch set when a trigger is handled. While it is true, repeated trigger events from a held
     * key send nothing.
     */
    private static boolean pressed;
    /**
     * Counter sent with every dragon action. It is pre-incremented, so the first packet carries 1.
     */
    private static long dragonInputSequence;

    private BeastMeleeClientHandler() {}

    @SubscribeEvent
    public static void mouseRelease(InputEvent.MouseButton.Post event) {
        // Mouse path for clearing the latch. Only a release of the button bound to the attack
        // mapping counts.
        if (event.getAction() == GLFW.GLFW_RELEASE
                && Minecraft.m_91087_().f_91066_.f_92096_.m_90830_(event.getButton())) pressed = false;
    }

    @SubscribeEvent
    public static void keyRelease(InputEvent.Key event) {
        // Keyboard path for the same release. It is matched by key and scan code, so an attack
        // bound to a key also unlatches.
        if (event.getAction() == GLFW.GLFW_RELEASE && Minecraft.m_91087_().f_91066_.f_92096_
                .m_90832_(event.getKey(), event.getScanCode())) pressed = false;
    }

    @SubscribeEvent
    public static void release(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at END. With no player or with a screen open, the latch mirrors the
        // mapping's held state, so a release during a screen is not missed. Otherwise the tick can
        // only clear it.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) pressed = mc.f_91066_.f_92096_.m_90857_();
        else if (!mc.f_91066_.f_92096_.m_90857_()) pressed = false;
    }

    @SubscribeEvent
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Leaves vanilla alone for anything but a main-hand attack with no screen, a present
        // non-spectator player and an empty main hand.
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND || mc.f_91080_ != null
                || mc.f_91074_ == null || mc.f_91074_.m_5833_() || !mc.f_91074_.m_21205_().m_41619_()) return;
        // A beast-posed living vehicle takes priority over the player's own body.
        LivingEntity dragon = mc.f_91074_.m_20202_() instanceof LivingEntity riddenDragon
                && QinglongPose.beast(riddenDragon) ? riddenDragon : mc.f_91074_;
        // Block targets fall through, so the key still works on blocks.
        if (QinglongPose.beast(dragon) && (mc.f_91077_ == null || mc.f_91077_.m_6662_() != HitResult.Type.BLOCK)) {
            // Cancelled on every trigger, repeats included, so holding the key never lets a
            // vanilla hit through.
            event.setCanceled(true);
            // The arm swings only when the player is the dragon, not when riding one.
            event.setSwingHand(dragon == mc.f_91074_);
            if (!pressed) {
                pressed = true;
                boolean mounted = dragon != mc.f_91074_;
                // Mounted, the HOLD mapping selects tail sweep and f_92091_ selects bite. On foot,
                // f_92090_ selects tail sweep and sprinting selects bite.
                boolean tailSweep = mounted ? BeastRidingClient.HOLD.m_90857_() : mc.f_91066_.f_92090_.m_90857_();
                boolean bite = mounted ? mc.f_91066_.f_92091_.m_90857_() : mc.f_91074_.m_20142_();
                // 2 = tail sweep, 3 = jump gesture, 1 = bite, 0 = default strike
                int gesture = tailSweep ? 2
                        : mc.f_91066_.f_92089_.m_90857_() ? 3
                        : bite ? 1 : 0;
                // The dragon is identified by UUID plus the dimension id of its level.
                ModNetwork.TAOTIE_CHANNEL.sendToServer(new QinglongActionPacket(dragon.m_20148_(),
                        dragon.m_9236_().m_46472_().m_135782_(), ++dragonInputSequence, gesture));
            }
            return;
        }
        CultivationData baisheData = CultivationCapability.get(mc.f_91074_).orElse(null);
        // Applies only with this bloodline, a race with a beast bloodline, and a body not in full
        // human form. Half form counts.
        boolean baishe = baisheData != null && baisheData.getBloodline() == BeastLineage.BAISHE
                && baisheData.getRace().hasBeastBloodline()
                && (!baisheData.isHumanForm() || BaisheForms.half(baisheData));
        if (baishe && (mc.f_91077_ == null || mc.f_91077_.m_6662_() != HitResult.Type.BLOCK)) {
            // Returns before cancelling when the spell is unusable, so the vanilla attack still
            // happens.
            Spell needed = mc.f_91066_.f_92089_.m_90857_() ? Spell.BEAST_LEAP_ATTACK : Spell.BEAST_BASIC_ATTACK;
            if (!baisheData.isSpellUsable(needed)) return;
            event.setCanceled(true);
            event.setSwingHand(true);
            if (!pressed) {
                pressed = true;
                // Action code is 2 if the jump mapping is held, else 1 for f_92090_, else 0. Jump
                // wins when both are held.
                ModNetwork.TAOTIE_CHANNEL.sendToServer(new BaisheActionPacket(mc.f_91066_.f_92089_.m_90857_()
                        ? 2 : mc.f_91066_.f_92090_.m_90857_()
                        ? 1 : 0));
            }
            return;
        }
        BeastLineage lineage = BeastFormClient.beastShapedLineage(mc.f_91074_);
        if (lineage == null) return;
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) return;
        // Here the latch is set before the data and spell checks, so a press that fails them still
        // uses up the hold.
        if (pressed) return;
        pressed = true;
        CultivationData data = CultivationCapability.get(mc.f_91074_).orElse(null);
        if (data == null) return;
        // Pounce takes precedence when the jump mapping is held.
        if (mc.f_91066_.f_92089_.m_90857_()) {
            if (!data.isSpellUsable(Spell.BEAST_LEAP_ATTACK)) return;
            event.setCanceled(true);
            event.setSwingHand(false);
            // The pounce and the heavy attack cancel vanilla. The melee packet below leaves the
            // event uncancelled and is sent only when nothing is targeted.
            ModNetwork.CHANNEL.sendToServer(new BeastPouncePacket(lineage.id(), true));
        } else if (BeastPlayerAttackRules.heavyGesture(mc.f_91066_.f_92090_.m_90857_())) {
            // Heavy attack cancels vanilla but leaves the swing setting as it was.
            event.setCanceled(true);
            ModNetwork.CHANNEL.sendToServer(new BeastHeavyAttackPacket(lineage.id()));
        } else if ((mc.f_91077_ == null || mc.f_91077_.m_6662_() == HitResult.Type.MISS)
                && data.isSpellUsable(Spell.BEAST_BASIC_ATTACK)) {
            // Only when nothing is targeted. On an entity hit the event stays uncancelled and
            // vanilla attacks.
            ModNetwork.CHANNEL.sendToServer(new BeastMeleePacket(lineage.id()));
        }
    }
}
