package com.teldavo.cultivation.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.client.screen.SpellWheelScreen;
import com.teldavo.cultivation.client.screen.TreasureWheelScreen;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.CastCustomSpellPacket;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;

/**
 * The mod's key bindings and the raw key state the hold-to-open wheels read. A wheel that was
 * cancelled (for example by a focus loss) quarantines its key: the key counts as released until the
 * player actually lets go of it, so the wheel never reopens or commits from the same press.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID, value = Dist.CLIENT)
public final class ClientKeybindings {
    private static final String CATEGORY = "key.categories.teldavo_cultivation";

    /** Commands the natal sword; each press is one command. */
    public static final KeyMapping NATAL_SWORD_COMMAND =
            new KeyMapping("key.teldavo_cultivation.natal_sword_command", 86, CATEGORY);
    /** Opens the storage bag; it also closes the bag screen. */
    public static final KeyMapping OPEN_STORAGE_BAG =
            new KeyMapping("key.teldavo_cultivation.open_storage_bag", 66, CATEGORY);

    /** Hold to open the spell wheel; releasing it selects the hovered slot. */
    public static final KeyMapping OPEN_SPELL_WHEEL =
            new KeyMapping("key.teldavo_cultivation.open_spell_wheel", 82, CATEGORY);
    /** Casts the selected spell. */
    public static final KeyMapping CAST_SPELL =
            new KeyMapping("key.teldavo_cultivation.cast_spell", 90, CATEGORY);
    /** Hold to open the escape-technique wheel. */
    public static final KeyMapping OPEN_ESCAPE_TECHNIQUE_WHEEL =
            new KeyMapping("key.teldavo_cultivation.open_escape_technique_wheel", 71, CATEGORY);
    /** Casts the equipped escape technique. */
    public static final KeyMapping CAST_ESCAPE_TECHNIQUE =
            new KeyMapping("key.teldavo_cultivation.cast_escape_technique", 72, CATEGORY);
    /** Hold to open the treasure wheel. */
    public static final KeyMapping OPEN_TREASURE_WHEEL =
            new KeyMapping("key.teldavo_cultivation.open_treasure_wheel", 74, CATEGORY);

    private static final Set<KeyMapping> QUARANTINED = new HashSet<>();
    /** The cast key as read last tick; whether its press began a charge that its release ends. */
    private static boolean castKeyDown;
    private static boolean chargeBegun;
    /** The escape key as read last tick. */
    private static boolean escapeKeyDown;

    private ClientKeybindings() {
    }

    /** Whether the game window has input focus. */
    public static boolean isInputWindowFocused() {
        return Minecraft.m_91087_().m_91302_();
    }

    /**
     * Whether the key is held right now. A quarantined key reads as released, and leaves
     * quarantine once it really is released.
     */
    public static boolean isKeyHeldRaw(KeyMapping key) {
        boolean down = key.m_90857_();
        if (QUARANTINED.contains(key)) {
            if (!down) {
                QUARANTINED.remove(key);
            }
            return false;
        }
        return down;
    }

    /** Treats the key as released until the player lets go of it. */
    public static void quarantineWheelUntilRelease(KeyMapping key) {
        QUARANTINED.add(key);
    }

    /** Whether the pressed key is the storage bag key. */
    public static boolean isOpenStorageBagKey(int keyCode, int scanCode, int modifiers) {
        return OPEN_STORAGE_BAG.m_90832_(keyCode, scanCode);
    }

    /** Registers every key binding of the mod (client mod-bus key registration). */
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SPELL_WHEEL);
        event.register(CAST_SPELL);
        event.register(OPEN_ESCAPE_TECHNIQUE_WHEEL);
        event.register(CAST_ESCAPE_TECHNIQUE);
        event.register(OPEN_TREASURE_WHEEL);
        event.register(NATAL_SWORD_COMMAND);
        event.register(OPEN_STORAGE_BAG);
    }

    /**
     * Primes the local selection from the spell wheel before the server confirms it, with the
     * server's own rule, so a cast right after the wheel closes uses the new slot.
     */
    public static void primeSpellWheelSelection(LocalPlayer player, int page, int slot) {
        CultivationCapability.get(player).ifPresent(data -> SelectSpellSlotPacket.applyRequest(data, page, slot));
    }

    /**
     * The wheel turned to another page: a cast key still held from before now reads as released
     * until the player lets go, so it never casts from the new page by the old press.
     */
    public static void onSpellWheelPageChanged(LocalPlayer player, int page) {
        if (CAST_SPELL.m_90857_()) {
            quarantineWheelUntilRelease(CAST_SPELL);
        }
    }

    /**
     * Start-up self-check of what the hold-to-open wheels read: the window-focus source and
     * distinct wheel keys. A pass is logged at debug, a failure at error; it never throws.
     */
    public static void verifyFocusSourceWiring() {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null) {
                TeldavoCultivationMod.LOGGER.error("Key wiring: no client instance to read window focus from");
                return;
            }
            minecraft.m_91302_();
            Set<KeyMapping> wheels = Set.of(OPEN_SPELL_WHEEL, OPEN_ESCAPE_TECHNIQUE_WHEEL, OPEN_TREASURE_WHEEL);
            TeldavoCultivationMod.LOGGER.debug("Key wiring: window focus readable, {} wheel keys", wheels.size());
        } catch (RuntimeException e) {
            TeldavoCultivationMod.LOGGER.error("Key wiring self-check failed", e);
        }
    }

    /**
     * Reads the cast keys, then opens a hold-to-open wheel while its key is held in game, with no
     * screen open; the wheel itself commits or cancels when the key is let go.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        boolean inGame = mc.f_91080_ == null && mc.f_91074_ != null && mc.f_91073_ != null
                && mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_() && isInputWindowFocused();
        tickCastKeys(mc, inGame);
        if (!inGame) {
            return;
        }
        if (isKeyHeldRaw(OPEN_SPELL_WHEEL)) {
            mc.m_91152_(new SpellWheelScreen(SpellWheelScreen.Mode.SPELL));
        } else if (isKeyHeldRaw(OPEN_ESCAPE_TECHNIQUE_WHEEL)) {
            mc.m_91152_(new SpellWheelScreen(SpellWheelScreen.Mode.ESCAPE_TECHNIQUE));
        } else if (isKeyHeldRaw(OPEN_TREASURE_WHEEL)) {
            mc.m_91152_(new TreasureWheelScreen());
        }
    }

    /**
     * The cast keys, once a client tick; out of game (a screen open, no focus, dead, spectating) a
     * key reads as released. A press of the cast key casts the selected wheel entry: a custom
     * spell by its hash; an active spell held on the key (a charge or channel) by beginning it,
     * and letting go ends it, aimed at the Buddha Fire Lotus target if one is kept; anything else
     * by a plain cast request, which the server resolves from its own selection. The escape key
     * sends its press, a hold each tick it stays down, and its release.
     */
    private static void tickCastKeys(Minecraft mc, boolean inGame) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            castKeyDown = false;
            chargeBegun = false;
            escapeKeyDown = false;
            return;
        }
        boolean cast = isKeyHeldRaw(CAST_SPELL) && inGame;
        if (cast && !castKeyDown) {
            UnifiedSpellLoadout.Entry entry = UnifiedSpellLoadout.selected(CultivationCapability.get(player).orElse(null));
            if (entry.kind() == UnifiedSpellLoadout.Kind.CUSTOM) {
                ModNetwork.CHANNEL.sendToServer(new CastCustomSpellPacket(entry.id()));
            } else if (entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY
                    && entry.ordinary().type() == SpellType.ACTIVE && entry.ordinary().usesHoldChannel()) {
                chargeBegun = true;
                ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            } else {
                ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            }
        } else if (!cast && chargeBegun) {
            chargeBegun = false;
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket(ChargingPreviewHandler.currentBuddhaFireLotusTargetId()));
            ChargingPreviewHandler.setBuddhaFireLotusTarget(-1);
        }
        castKeyDown = cast;
        boolean escape = isKeyHeldRaw(CAST_ESCAPE_TECHNIQUE) && inGame;
        if (escape || escapeKeyDown) {
            EscapeTechniqueInput.Action action = !escape ? EscapeTechniqueInput.Action.RELEASE
                    : escapeKeyDown ? EscapeTechniqueInput.Action.HOLD : EscapeTechniqueInput.Action.PRESS;
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(action, (byte) 0));
        }
        escapeKeyDown = escape;
    }
}
