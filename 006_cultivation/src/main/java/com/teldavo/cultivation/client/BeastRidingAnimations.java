/*
 * Keeps client-side animation drivers for mounted beast-form cultivators and swaps them in for the
 * entity's own animation source while it is ridden. accept starts a server-announced leap track on
 * the packet entity's driver, and wrap returns a source that reads track, sequence, start time and
 * speed from that driver. The end-of-tick handler installs the clientSource hook on BeastRidePose
 * and prunes drivers. STATES is shared by all of these paths through state.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.yuling.BeastRidePose;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.network.BeastRideAnimationPacket;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastRidingAnimations {
    /**
     * One driver per entity object. state creates entries lazily and tick removes them.
     */
    private static final Map<Entity, BeastFormAnimState> STATES = new IdentityHashMap<>();
    private BeastRidingAnimations() {
    }

    public static void accept(BeastRideAnimationPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Entity pet = mc.f_91073_.m_6815_(packet.entityId());
        // The UUID check drops a packet whose numeric id now resolves to a different entity than
        // the one the packet names.
        if (pet == null || !pet.m_20148_().equals(packet.pet()) || !(pet instanceof CultivatorLike c) || c.bloodline() == null) {
            return;
        }
        // Mowu-family bloodlines and SHIYUAN_GUYAN get no driver from this packet.
        if (MowuRules.family(c.bloodline()) || c.bloodline() == BeastLineage.SHIYUAN_GUYAN) {
            return;
        }
        BeastFormAnimState state = state(pet, c);
        // The same start value feeds both arguments, narrowed to int for the first.
        state.acceptServerAnimation(BeastFormAnimationRules.basicLeapTrack(c.bloodline()),
                (int) packet.start(), packet.start());
    }

    private static BeastFormAnimState state(Entity pet, CultivatorLike c) {
        // The bloodline is read only when the driver is first created. An existing entry keeps its
        // driver until tick removes it.
        return STATES.computeIfAbsent(pet, k -> new BeastFormAnimState(pet, c.bloodline()));
    }

    /**
     * Returns original unchanged unless the owner is mounted and CultivatorLike, its current track
     * loops for its bloodline, and that bloodline cannot fly with its body. Otherwise the owner
     * and baby flag still come from original and everything else from the driver.
     */
    public static BeastAnimationSource wrap(BeastAnimationSource original) {
        Entity owner = original.animationOwner();
        if (!BeastRiding.mounted(owner) || !(owner instanceof CultivatorLike c)) {
            return original;
        }
        int track = original.animationTrackNetworkId();
        if (!BeastFormAnimationRules.looping(c.bloodline(), track) || BeastFlightRules.canBodyFly(c.bloodline())) {
            return original;
        }
        BeastFormAnimState driver = state(owner, c);
        // The driver is advanced with the level's game time before the returned source reads from
        // it.
        driver.tickClientOncePerTick(owner.m_9236_().m_46467_());
        return new BeastAnimationSource() {
            @Override public AnimationState animationStateForNetworkId(int id) { return driver.animationStateForNetworkId(id); }
            @Override public int animationTrackNetworkId() { return driver.animationTrackNetworkId(); }
            @Override public int animationSequence() { return driver.animationSequence(); }
            @Override public long animationStartGameTime() { return driver.animationStartGameTime(); }
            @Override public Entity animationOwner() { return owner; }
            @Override public boolean animationBaby() { return original.animationBaby(); }
            @Override public float animationSpeed() { return driver.animationSpeed(); }
        };
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // Reassigned every client tick. The hook takes drivers from BeastFormClient rather than
        // STATES and yields null for entities that are not CultivatorLike.
        BeastRidePose.clientSource = p -> {
            if (p instanceof CultivatorLike c) {
                BeastFormAnimState driver = BeastFormClient.animationFor((LivingEntity) p, c.bloodline());
                driver.tickClientOncePerTick(p.m_9236_().m_46467_());
                return driver;
            }
            return null;
        };
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // An entry is dropped when its entity's level differs from the client level, fails
        // m_213877_, or is no longer mounted. With no level loaded, every entry whose entity still
        // has a level goes.
        STATES.keySet().removeIf(p -> p.m_9236_() != level || p.m_213877_() || !BeastRiding.mounted(p));
    }
}
