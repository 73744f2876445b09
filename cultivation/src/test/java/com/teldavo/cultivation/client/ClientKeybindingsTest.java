/*
 * Calls ClientKeybindings.onClientTick directly with key states set by hand, on a LocalPlayer and
 * a ClientLevel swapped into the Minecraft instance for the length of each test. The effects are
 * read from the server-side CultivationData. asClient saves that data as NBT, makes the player a
 * True Immortal with the spell in slot 0 and full qi, copies the data onto the client player as a
 * sync would, and runs the body. Afterwards it releases both cast keys, closes any screen,
 * restores the earlier level and player, and reloads the saved data. The tests cover charging and
 * releasing Great Fireball, a press, hold and release of Flame Dash as the escape technique, and
 * one cast per press of Speed Burst, a cast that survives a spell-wheel page turn, and a custom
 * talisman spell cast by its hash.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.event.FlameDashHandler;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** The cast keys, read on the client tick: what a press, a hold and a release of each ask of the server. */
class ClientKeybindingsTest {
    /** The player, with a client of his own whose copy of his data is the server's (as synced), and the spell selected. */
    private static void asClient(Spell spell, BiConsumer<Launcher, CultivationData> body) {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // The earlier level and player are kept so the finally block can put them back, even when
        // the body throws.
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The snapshot is taken before any change, so the restore also undoes the learned spells
        // and the loadout.
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.learnSpell(spell);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // Qi is filled after the realm is set, so it matches that realm's maximum, and each
            // test can read a cast as a drop from it.
            data.setCurrentQi(data.getMaxQi());
            // A fresh client level and a LocalPlayer carrying the server player's UUID replace the
            // instance's own, so the key code sees this player.
            ClientLevel level = new ClientLevel(Level.f_46428_);
            mc.f_91073_ = level;
            mc.f_91074_ = new LocalPlayer(level, new GameProfile(host.player.m_20148_(), "Dev"));
            // The sync must follow the swap, because syncClient writes into whichever LocalPlayer
            // is current.
            syncClient(data);
            body.accept(host, data);
        } finally {
            // Each release runs its own tick, so no key stays down into the next test.
            press(ClientKeybindings.CAST_SPELL, false);
            press(ClientKeybindings.CAST_ESCAPE_TECHNIQUE, false);
            // Closes the screen the wheel test opens, in case it failed with the screen still up.
            mc.f_91080_ = null;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
            data.deserializeNBT(saved);
        }
    }

    /** The client's copy of the player's data becomes the server's, as a sync would make it. */
    private static void syncClient(CultivationData data) {
        // The NBT round trip makes the client copy equal to the server data at this moment; later
        // server-side changes need another call.
        CultivationCapability.get(Minecraft.m_91087_().f_91074_).orElseThrow().deserializeNBT(data.serializeNBT());
    }

    /** The key goes down or up, and the client ticks once. */
    private static void press(KeyMapping key, boolean down) {
        // The key state is set first because the handler reads it during the END-phase tick that
        // follows, so each call is one client tick.
        key.m_7249_(down);
        ClientKeybindings.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void holdingTheCastKeyChargesTheSelectedSpellAndLettingGoFiresIt() {
        asClient(Spell.GREAT_FIREBALL, (host, data) -> {
            // Both charge state and qi are read from the server's data, so the assertions show
            // what the key asked of the server.
            long full = data.getCurrentQi();
            press(ClientKeybindings.CAST_SPELL, true);
            assertTrue(data.isCharging(), "the press begins the charge");
            assertEquals(Spell.GREAT_FIREBALL.id(), data.getChargingSpellId());
            assertTrue(data.getCurrentQi() < full, "and pays for it");
            // Five server ticks pass with the charge running before the key is seen as held again.
            host.tick(5);
            press(ClientKeybindings.CAST_SPELL, true);
            assertTrue(data.isCharging(), "holding keeps charging");
            press(ClientKeybindings.CAST_SPELL, false);
            assertFalse(data.isCharging(), "letting go ends the charge");
            // The fireball is looked for within 16 blocks of the player's box and then discarded,
            // so it cannot touch later tests.
            Entity fireball = host.level.m_6443_(GreatFireballEntity.class, host.player.m_20191_().m_82400_(16.0D), e -> true)
                    .stream().findFirst().orElse(null);
            assertNotNull(fireball, "and fires the spell");
            fireball.m_146870_();
        });
    }

    @Test
    void theEscapeKeyCastsTheEquippedTechniqueOnThePressKeepsItsHoldWhileDownAndEndsItOnRelease() {
        asClient(Spell.FLAME_DASH, (host, data) -> {
            Vec3 at = host.player.m_20182_();
            float yaw = host.player.m_146908_();
            try {
                // The player is moved to a fixed spot facing yaw -90, which is +x, for the dash;
                // the finally block restores position and yaw.
                host.player.m_6034_(52010.5D, 90.0D, 10.5D);
                host.player.m_146922_(-90.0F);
                data.setEquippedEscapeTechniqueId(Spell.FLAME_DASH.id());
                long full = data.getCurrentQi();
                press(ClientKeybindings.CAST_ESCAPE_TECHNIQUE, true);
                assertNotNull(FlameDashHandler.activeDash(host.player), "the press casts the dash");
                assertTrue(data.getCurrentQi() < full, "and pays for it");
                // Twenty-five held ticks run past the 20-tick lease, so the hold survives only if
                // each press renews it.
                for (int tick = 0; tick < 25; tick++) {
                    host.tick(1);
                    press(ClientKeybindings.CAST_ESCAPE_TECHNIQUE, true);
                }
                assertTrue(FlameDashHandler.isPlayerHolding(host.player), "each tick held renews the hold past its 20-tick lease");
                press(ClientKeybindings.CAST_ESCAPE_TECHNIQUE, false);
                assertFalse(FlameDashHandler.isPlayerHolding(host.player), "letting go ends it");
            } finally {
                // The hold is cleared even after a failed assertion, so it cannot leak into
                // another test.
                FlameDashHandler.clearPlayerHold(host.player);
                host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                host.player.m_146922_(yaw);
            }
        });
    }

    @Test
    void aPressCastsTheSelectionOnceByItsKindAndAKeyHeldOverTheWheelsPageTurnCastsNothingMore() {
        asClient(Spell.SPEED_BURST, (host, data) -> {
            Minecraft mc = Minecraft.m_91087_();
            long qi = data.getCurrentQi();
            // Speed Burst is cast on the press itself, so the first press alone must cost qi.
            press(ClientKeybindings.CAST_SPELL, true);
            assertTrue(data.getCurrentQi() < qi, "the press casts the plain selection");
            qi = data.getCurrentQi();
            press(ClientKeybindings.CAST_SPELL, true);
            assertEquals(qi, data.getCurrentQi(), "holding the key does not cast again");
            // The wheel opens over the held key and turns its page; it closes with the key still down.
            mc.f_91080_ = new Screen(Component.m_237113_("wheel")) { };
            // This press happens while the wheel is open over the key that was already down.
            press(ClientKeybindings.CAST_SPELL, true);
            // The page turn is what must keep the old press from casting again.
            ClientKeybindings.onSpellWheelPageChanged(mc.f_91074_, 0);
            mc.f_91080_ = null;
            // The key is still down after the wheel closes; it counts as the old press, not a new
            // one.
            press(ClientKeybindings.CAST_SPELL, true);
            assertEquals(qi, data.getCurrentQi(), "the old press casts nothing from the new page");
            // Releasing here makes the custom-spell press below a fresh press.
            press(ClientKeybindings.CAST_SPELL, false);

            // All rune insights are unlocked before the plan is built and compiled.
            data.unlockAllRuneInsights();
            TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.REGENERATION));
            // The compiled plan's canonical hash is the custom spell's id, used both to learn it
            // and to put it in slot 0.
            String hash = TalismanCompiler.compile(plan).compiledPlan().orElseThrow().canonicalHash();
            data.learnCustomSpell(new CustomSpellDefinition(hash, "Renewal", plan, UUID.randomUUID(), 1L));
            UnifiedSpellLoadout.setSlot(data, 0, hash);
            // The key reads slot 0 from the client copy, so the new custom slot must be synced
            // before the press.
            syncClient(data);
            press(ClientKeybindings.CAST_SPELL, true);
            assertTrue(data.getCurrentQi() < qi, "a custom selection is cast by its hash");
        });
    }
}
