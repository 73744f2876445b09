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
import com.teldavo.cultivation.client.screen.CultivationScreen;
import com.teldavo.cultivation.client.screen.SpellWheelScreen;
import com.teldavo.cultivation.client.screen.TreasureWheelScreen;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanRules;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.event.FireLotusProtectionHandler;
import com.teldavo.cultivation.network.AirJumpPacket;
import com.teldavo.cultivation.network.BeastHeavyAttackPacket;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.CastCustomSpellPacket;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.network.LotusJumpPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.MoyuanHoldPacket;
import com.teldavo.cultivation.network.OpenEquippedStorageBagPacket;
import com.teldavo.cultivation.network.QingyuanHoldPacket;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.network.SedimentationPacket;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import com.teldavo.cultivation.network.SetMeditatingPacket;
import com.teldavo.cultivation.network.ShadowStepPacket;
import com.teldavo.cultivation.network.VoidStepPacket;
import com.teldavo.cultivation.qingyuan.QingyuanRules;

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
    /** Opens the cultivation book. */
    public static final KeyMapping OPEN_CULTIVATION_BOOK =
            new KeyMapping("key.teldavo_cultivation.open_cultivation_book", 73, CATEGORY);
    /** Asks for a breakthrough on the saved route (no route of its own). */
    public static final KeyMapping BREAKTHROUGH =
            new KeyMapping("key.teldavo_cultivation.breakthrough", 75, CATEGORY);
    /** Starts meditating, or stops it. */
    public static final KeyMapping MEDITATE =
            new KeyMapping("key.teldavo_cultivation.meditate", 77, CATEGORY);
    /** Turns cultivation progress into zhenyuan (sedimentation). */
    public static final KeyMapping SEDIMENTATION =
            new KeyMapping("key.teldavo_cultivation.sedimentation", 78, CATEGORY);
    /** Steps forward under the Shadow Step pill. */
    public static final KeyMapping SHADOW_STEP =
            new KeyMapping("key.teldavo_cultivation.shadow_step", 85, CATEGORY);
    /** Void Step: a jump three blocks up, or a dash the way a movement key is held. */
    public static final KeyMapping VOID_STEP =
            new KeyMapping("key.teldavo_cultivation.void_step", 89, CATEGORY);
    /** A beast-form player's bloodline heavy art (empty hand). */
    public static final KeyMapping BEAST_HEAVY_ATTACK =
            new KeyMapping("key.teldavo_cultivation.beast_heavy_attack", 79, CATEGORY);

    private static final Set<KeyMapping> QUARANTINED = new HashSet<>();
    /** The cast key as read last tick; whether its press began a charge that its release ends. */
    private static boolean castKeyDown;
    private static boolean chargeBegun;
    /** The escape key as read last tick. */
    private static boolean escapeKeyDown;
    /** The jump key as read last tick. */
    private static boolean jumpKeyDown;
    /** The held Moyuan or Qingyuan art the cast key holds out, or null. */
    private static Spell heldArt;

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
        event.register(OPEN_CULTIVATION_BOOK);
        event.register(BREAKTHROUGH);
        event.register(NATAL_SWORD_COMMAND);
        event.register(OPEN_STORAGE_BAG);
        event.register(MEDITATE);
        event.register(SEDIMENTATION);
        event.register(SHADOW_STEP);
        event.register(VOID_STEP);
        event.register(BEAST_HEAVY_ATTACK);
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
        tickJumpKey(mc, inGame);
        if (!inGame) {
            return;
        }
        tickActionKeys(mc);
        tickBookKeys(mc);
        if (isKeyHeldRaw(OPEN_SPELL_WHEEL)) {
            mc.m_91152_(new SpellWheelScreen(SpellWheelScreen.Mode.SPELL));
        } else if (isKeyHeldRaw(OPEN_ESCAPE_TECHNIQUE_WHEEL)) {
            mc.m_91152_(new SpellWheelScreen(SpellWheelScreen.Mode.ESCAPE_TECHNIQUE));
        } else if (isKeyHeldRaw(OPEN_TREASURE_WHEEL)) {
            mc.m_91152_(new TreasureWheelScreen());
        }
    }

    /** In game, a press of the book key opens the cultivation book, and of the breakthrough key asks for a breakthrough. */
    private static void tickBookKeys(Minecraft mc) {
        if (BREAKTHROUGH.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
        }
        if (OPEN_CULTIVATION_BOOK.m_90859_()) {
            mc.m_91152_(new CultivationScreen());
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
        tickHeldArt(player, cast);
        castKeyDown = cast;
        boolean escape = isKeyHeldRaw(CAST_ESCAPE_TECHNIQUE) && inGame;
        if (escape || escapeKeyDown) {
            EscapeTechniqueInput.Action action = !escape ? EscapeTechniqueInput.Action.RELEASE
                    : escapeKeyDown ? EscapeTechniqueInput.Action.HOLD : EscapeTechniqueInput.Action.PRESS;
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(action, (byte) 0));
        }
        escapeKeyDown = escape;
    }

    /**
     * A held Moyuan or Qingyuan art selected when the cast key goes down is held out by the key:
     * each tick it stays down renews the hold, and letting go releases it.
     */
    private static void tickHeldArt(LocalPlayer player, boolean cast) {
        if (cast && !castKeyDown) {
            UnifiedSpellLoadout.Entry entry = UnifiedSpellLoadout.selected(CultivationCapability.get(player).orElse(null));
            Spell spell = entry.kind() == UnifiedSpellLoadout.Kind.ORDINARY ? entry.ordinary() : null;
            heldArt = spell != null && (MoyuanRules.held(spell) || QingyuanRules.held(spell)) ? spell : null;
        }
        if (heldArt == null) {
            return;
        }
        if (MoyuanRules.held(heldArt)) {
            ModNetwork.CHANNEL.sendToServer(new MoyuanHoldPacket(cast));
        } else {
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new QingyuanHoldPacket(cast));
        }
        if (!cast) {
            heldArt = null;
        }
    }

    /**
     * The jump key pressed in mid-air: the Lotus Steps jump while Lotus Steps is on, else a Divine
     * Stride air jump, which the server grants only under Divine Stride.
     */
    private static void tickJumpKey(Minecraft mc, boolean inGame) {
        boolean jump = inGame && mc.f_91066_.f_92089_.m_90857_();
        LocalPlayer player = mc.f_91074_;
        if (jump && !jumpKeyDown && !player.m_20096_()) {
            if (FireLotusProtectionHandler.enabled(player, Spell.LOTUS_STEPS)) {
                ModNetwork.CHANNEL.sendToServer(new LotusJumpPacket());
            } else {
                ModNetwork.CHANNEL.sendToServer(new AirJumpPacket());
            }
        }
        jumpKeyDown = jump;
    }

    /**
     * The press keys, in game, one press a tick: the worn storage bag, meditation on or off (the
     * opposite of the synced state), sedimentation, the Shadow Step, the Void Step (a dash the way
     * a movement key is held, forward, back, left, right, with the player's yaw; the jump with
     * none) and the beast heavy art (in beast form with an empty hand, for the lineage shown).
     */
    private static void tickActionKeys(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (OPEN_STORAGE_BAG.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
        }
        if (MEDITATE.m_90859_()) {
            boolean meditating = CultivationCapability.get(player).map(CultivationData::isMeditating).orElse(false);
            ModNetwork.CHANNEL.sendToServer(new SetMeditatingPacket(!meditating));
        }
        if (SEDIMENTATION.m_90859_()) {
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new SedimentationPacket());
        }
        if (SHADOW_STEP.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new ShadowStepPacket());
        }
        if (VOID_STEP.m_90859_()) {
            int direction = mc.f_91066_.f_92085_.m_90857_() ? 0 : mc.f_91066_.f_92087_.m_90857_() ? 1
                    : mc.f_91066_.f_92086_.m_90857_() ? 2 : mc.f_91066_.f_92088_.m_90857_() ? 3 : -1;
            ModNetwork.CHANNEL.sendToServer(direction < 0
                    ? new VoidStepPacket(VoidStepPacket.Op.JUMP_3_BLOCKS, 0, player.m_146908_())
                    : new VoidStepPacket(VoidStepPacket.Op.DASH, direction, player.m_146908_()));
        }
        if (BEAST_HEAVY_ATTACK.m_90859_()) {
            BeastLineage lineage = BeastFormClient.beastShapedLineage(player);
            if (lineage != null && player.m_21205_().m_41619_()) {
                ModNetwork.CHANNEL.sendToServer(new BeastHeavyAttackPacket(lineage.id()));
            }
        }
    }
}
