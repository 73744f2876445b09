/*
 * Checks that a provider attached to players through AttachCapabilitiesEvent answers COUNTER
 * lookups on a newly made ServerPlayer, goes empty while invalidated and gives back the same
 * Counter once revived. It also checks that the provider carries its value to another player both
 * through serializeCaps and deserializeCaps and through the entity's full save under ForgeCaps.
 * The Attacher is registered on the Forge event bus before each test and unregistered after, so
 * only players made inside a test get the provider.
 */
package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The host's capability machinery: providers attached through AttachCapabilitiesEvent answer on the entity. */
class CapabilityAttachTest {
    /**
     * The capability's payload: one mutable int owned by each provider, so each player has a value
     * of its own, starting at 0.
     */
    static final class Counter {
        int value;
    }

    /**
     * The capability handle, looked up by the Counter type through an anonymous token subclass;
     * the provider compares every request against it.
     */
    static final Capability<Counter> COUNTER = CapabilityManager.get(new CapabilityToken<Counter>() {});
    static final ResourceLocation KEY = new ResourceLocation("test", "counter");

    /**
     * Serializable, so the capability takes part in the player's saved data; serializeNBT and
     * deserializeNBT round-trip the single int under the key "value".
     */
    static final class Provider implements ICapabilitySerializable<CompoundTag> {
        final Counter counter = new Counter();
        /**
         * Built once per provider, so every lookup returns the same Counter instance, which the
         * revive test relies on.
         */
        final LazyOptional<Counter> optional = LazyOptional.of(() -> counter);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // orEmpty hands back the optional only when the request is COUNTER; any other
            // capability gets an empty answer, whatever the side.
            return COUNTER.orEmpty(cap, optional);
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("value", counter.value);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            counter.value = tag.m_128451_("value");
        }
    }

    /**
     * Attaches a fresh Provider, under KEY, to each Player created while this is registered; other
     * entities get nothing.
     */
    public static final class Attacher {
        @SubscribeEvent
        public void attach(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player) {
                event.addCapability(KEY, new Provider());
            }
        }
    }

    /**
     * One instance is kept so that the very object registered before a test is the one
     * unregistered after it.
     */
    private final Attacher attacher = new Attacher();
    private Launcher host;

    @BeforeEach
    void subscribe() {
        host = TestHost.get();
        // The host is fetched first, so it is running before the Attacher can see any player being
        // made.
        MinecraftForge.EVENT_BUS.register(attacher);
    }

    @AfterEach
    void unsubscribe() {
        // Unregistering keeps players made by later tests free of the test capability.
        MinecraftForge.EVENT_BUS.unregister(attacher);
    }

    private ServerPlayer newPlayer() {
        // Constructing the player fires AttachCapabilitiesEvent, so the Attacher must already be
        // registered; a random UUID keeps each player distinct.
        return new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Cap"));
    }

    @Test
    void aPlayerMadeOnTheHostCarriesTheAttachedCapability() {
        ServerPlayer player = newPlayer();
        assertTrue(player.getCapability(COUNTER).isPresent());
        // ifPresent changes the provider's own Counter, so the next lookup sees 7.
        player.getCapability(COUNTER).ifPresent(c -> c.value = 7);
        assertEquals(7, player.getCapability(COUNTER).orElseThrow().value);
    }

    @Test
    void invalidatedCapabilitiesAnswerEmptyUntilRevived() {
        ServerPlayer player = newPlayer();
        Counter counter = player.getCapability(COUNTER).orElseThrow();
        // After invalidateCaps the lookup is empty; reviveCaps must bring back the very same
        // Counter, not a new provider.
        player.invalidateCaps();
        assertFalse(player.getCapability(COUNTER).isPresent());
        player.reviveCaps();
        assertSame(counter, player.getCapability(COUNTER).orElseThrow());
    }

    @Test
    void serializedCapsLoadIntoAnotherPlayer() {
        ServerPlayer source = newPlayer();
        source.getCapability(COUNTER).orElseThrow().value = 42;
        // serializeCaps gathers each provider's tag; loading it into a second player replaces that
        // player's fresh 0 with 42.
        CompoundTag caps = source.serializeCaps();
        ServerPlayer target = newPlayer();
        target.deserializeCaps(caps);
        assertEquals(42, target.getCapability(COUNTER).orElseThrow().value);
    }
    @Test
    void theEntitySaveCarriesTheCapsUnderForgeCaps() {
        ServerPlayer source = newPlayer();
        source.getCapability(COUNTER).orElseThrow().value = 5;
        // The full entity save must nest the capability under ForgeCaps keyed by "test:counter",
        // and loading that save into another player restores 5.
        CompoundTag saved = source.m_20240_(new CompoundTag());
        assertTrue(saved.m_128469_("ForgeCaps").m_128441_(KEY.toString()));
        ServerPlayer target = newPlayer();
        target.m_20258_(saved);
        assertEquals(5, target.getCapability(COUNTER).orElseThrow().value);
    }
}
