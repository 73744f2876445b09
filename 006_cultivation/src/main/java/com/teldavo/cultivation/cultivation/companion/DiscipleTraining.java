/*
 * Runs a server-side session in which a wandering cultivator's master edits its technique slots
 * and spell toggles and teaches it books. open validates the pair, stores a Session under the
 * player's UUID with a random nonce, and sends a snapshot. Client actions must echo that nonce and
 * the current revision, and every snapshot sent bumps the revision, so only actions based on the
 * latest snapshot are applied. A session ends on a close action, on expiry or a failed validity
 * check (during an action or the periodic tick), on logout, or when the server stops.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.network.DiscipleTrainingSnapshotPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Lets a master configure a disciple's techniques and spells through a short-lived session. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DiscipleTraining {
    private DiscipleTraining() {}

    /**
     * Keyed by player UUID, so a player holds at most one session and a new open replaces the old
     * one and its nonce.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final class Session {
        /**
         * Actions carrying a different nonce are ignored, so packets meant for a replaced session
         * have no effect.
         */
        final UUID nonce = UUID.randomUUID();
        final UUID npc;
        /**
         * Starts at 0 and is raised by every send. For example, open sends revision 1 and the
         * client acts with 1, so the reply carries 2. A second action that still carries 1 gets
         * "stale" and a fresh snapshot at 3.
         */
        int revision;
        /**
         * Game time from m_129783_() at open plus 12_000. Each processed action pushes it forward
         * by the same amount.
         */
        long expires;
        Session(WanderingCultivatorEntity npc, long now) {
            this.npc = npc.m_20148_();
            this.expires = now + 12_000;
        }
    }

    public static Component text(String key, Object... args) {
        return Component.m_237110_("disciple.teldavo_cultivation." + key, args);
    }

    /**
     * True only when the player's UUID equals the master that Mentorship records for this NPC. A
     * null player or NPC gives false.
     */
    public static boolean teacher(ServerPlayer player, WanderingCultivatorEntity npc) {
        return player != null && npc != null && player.m_20148_().equals(
                Mentorship.get(player.f_8924_).master(npc.m_20148_()));
    }

    /**
     * Besides being the master, both player and NPC must pass m_6084_, the player must not pass
     * m_5833_, both must share a level within an m_20280_ of 64, and the NPC must not be in soul
     * state, a heart demon trial or banner-player mode.
     */
    public static boolean valid(ServerPlayer player, WanderingCultivatorEntity npc) {
        return teacher(player, npc) && player.m_6084_() && !player.m_5833_()
                && npc.m_6084_() && player.m_9236_() == npc.m_9236_()
                && player.m_20280_(npc) <= 64.0D
                && !npc.isNpcSoulState() && !npc.isHeartDemonTrial() && !npc.isBannerPlayer();
    }

    /**
     * A missing flag reads as false, so techniques are automatic by default.
     */
    public static boolean manual(WanderingCultivatorEntity npc) {
        return npc.discipleTrainingData().m_128471_("ManualTechniques");
    }

    public static boolean enabled(WanderingCultivatorEntity npc, String id) {
        if (id == null) return false;
        CompoundTag data = npc.discipleTrainingData();
        // 9 = list tag, 8 = string tag
        return !data.m_128425_("DisabledSpells", 9)
                || !data.m_128437_("DisabledSpells", 8).contains(StringTag.m_129297_(id));
    }

    /**
     * Rejects ids the NPC knows neither as a spell nor as a custom spell definition. Enabling
     * removes the id and disabling adds it only if absent, so the list holds no duplicates. The
     * list is then put back under its key so the change is stored.
     */
    public static boolean setEnabled(WanderingCultivatorEntity npc, String id, boolean enabled) {
        if (!npc.getSpellIds().contains(id) && npc.getCustomSpellDefinitions().stream()
                .noneMatch(s -> s.id().equals(id))) {
            return false;
        }
        ListTag disabled = npc.discipleTrainingData().m_128437_("DisabledSpells", 8);
        StringTag value = StringTag.m_129297_(id);
        if (enabled) disabled.remove(value); else if (!disabled.contains(value)) disabled.add(value);
        npc.discipleTrainingData().m_128365_("DisabledSpells", disabled);
        npc.m_21530_();
        return true;
    }

    /**
     * m_6915_ runs before the session is stored, and the first snapshot is sent with an empty
     * message and the open flag set.
     */
    public static void open(ServerPlayer player, WanderingCultivatorEntity npc) {
        if (!valid(player, npc)) return;
        player.m_6915_();
        Session session = new Session(npc, player.f_8924_.m_129783_().m_46467_());
        SESSIONS.put(player.m_20148_(), session);
        send(player, npc, session, "", true);
    }

    /**
     * Looks up the session's NPC UUID in the player's current level. An absent entity or one of
     * another type yields null, which then fails valid.
     */
    private static WanderingCultivatorEntity target(ServerPlayer player, Session session) {
        return player.m_284548_().m_8791_(session.npc) instanceof WanderingCultivatorEntity npc ? npc : null;
    }

    /**
     * Returns false on the client side or without a server. Otherwise it is true when any session
     * for this NPC has an online, unexpired player that still passes valid.
     */
    public static boolean viewing(WanderingCultivatorEntity npc) {
        if (SESSIONS.isEmpty() || npc.m_9236_().f_46443_ || npc.m_20194_() == null) return false;
        for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
            if (!entry.getValue().npc.equals(npc.m_20148_())) continue;
            ServerPlayer player = npc.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (player != null && player.f_8924_.m_129783_().m_46467_() <= entry.getValue().expires
                    && valid(player, npc)) {
                return true;
            }
        }
        return false;
    }

    public static void action(ServerPlayer player, UUID nonce, int revision, int action, int slot, String id) {
        Session session = SESSIONS.get(player.m_20148_());
        // Checks run in this order: nonce, close request, expiry and validity, revision, and then
        // whether the NPC is busy, so a stale or busy reply never closes the session.
        if (session == null || !session.nonce.equals(nonce)) return;
        // 0 = close, 1 = equip technique, 2 = toggle spell, 3 = teach held book, 4 = automatic techniques
        if (action == 0) {
            // A close request removes the session without sending any packet back.
            SESSIONS.remove(player.m_20148_());
            return;
        }
        WanderingCultivatorEntity npc = target(player, session);
        long now = player.f_8924_.m_129783_().m_46467_();
        // Having a container other than f_36095_ open also ends the session, with a closing
        // packet.
        if (now > session.expires || !valid(player, npc) || player.f_36096_ != player.f_36095_) {
            close(player, session);
            return;
        }
        // A revision mismatch changes nothing and resends the current state under a new revision,
        // so the client can retry.
        if (revision != session.revision) {
            send(player, npc, session, "stale", false);
            return;
        }
        // While the NPC is breaking through, has an m_5448_ target, is channelling combat or
        // passes m_6117_, nothing is changed and a "busy" snapshot is sent.
        if (npc.isNpcBreakingThrough() || npc.m_5448_() != null || npc.isNpcCombatChanneling()
                || npc.m_6117_()) {
            send(player, npc, session, "busy", false);
            return;
        }
        boolean changed = switch (action) {
            case 1 -> npc.configureDiscipleTechnique(slot, id);
            case 2 -> setEnabled(npc, id, !enabled(npc, id));
            case 3 -> teachHeldBook(player, npc);
            case 4 -> {
                // Switching back to automatic mode clears the manual flag and lets the NPC rebuild
                // its loadout, and it always reports saved.
                npc.discipleTrainingData().m_128379_("ManualTechniques", false);
                npc.reconcileTechniqueLoadout();
                yield true;
            }
            default -> false;
        };
        // The expiry is extended even when the action failed, since only the checks above end the
        // session.
        session.expires = now + 12_000;
        // An unknown action code yields false, so it reports "invalid", and a failed teach reports
        // "book_failed".
        send(player, npc, session, changed ? "saved" : action == 3
                ? "book_failed" : "invalid", false);
    }

    /**
     * Teaches the technique or spell book held in the main hand, consuming one book on success.
     * The manual-techniques flag is restored if learning fails.
     */
    public static boolean teachHeldBook(ServerPlayer player, WanderingCultivatorEntity npc) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) return false;
        boolean oldManual = manual(npc);
        // Because && binds tighter than ||, the book is eligible when it is a technique book the
        // NPC can learn or a spell book the NPC can learn.
        boolean eligible = stack.m_41720_() instanceof TechniqueBookItem techniqueBook
                && npc.canLearnTaughtTechnique(techniqueBook.technique())
                || stack.m_41720_() instanceof SpellBookItem spellBook
                && npc.canLearnTaughtSpell(spellBook.spell());
        if (!eligible) return false;
        // A technique book turns manual mode on before learning so the taught technique is handled
        // under manual loadout rules.
        if (stack.m_41720_() instanceof TechniqueBookItem) {
            npc.discipleTrainingData().m_128379_("ManualTechniques", true);
        }
        boolean learned = stack.m_41720_() instanceof TechniqueBookItem techniqueBook
                ? npc.learnSectRewardTechnique(techniqueBook.technique())
                : npc.learnSectRewardSpell(((SpellBookItem) stack.m_41720_()).spell());
        if (!learned) { npc.discipleTrainingData().m_128379_("ManualTechniques", oldManual); return false; }
        // The book is consumed only after learning succeeds.
        stack.m_41774_(1);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        return true;
    }

    /**
     * The message travels inside the tag. Capacity follows the NPC's realm, and custom spells are
     * encoded with CustomSpellBook.
     */
    public static CompoundTag snapshot(WanderingCultivatorEntity npc, String message) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Message", message);
        tag.m_128379_("Manual", manual(npc));
        tag.m_128405_("Capacity", TechniqueLoadoutRules.humanCapacity(npc.getRealm()));
        tag.m_128365_("Techniques", strings(npc.getTechniqueIds()));
        tag.m_128365_("Slots", strings(npc.getEquippedTechniqueSlots()));
        tag.m_128365_("Spells", strings(npc.getSpellIds()));
        tag.m_128365_("Disabled", npc.discipleTrainingData().m_128437_("DisabledSpells", 8).m_6426_());
        ListTag custom = new ListTag();
        for (CustomSpellDefinition spell : npc.getCustomSpellDefinitions())
            custom.add(CustomSpellBook.encodeDefinition(spell));
        tag.m_128365_("Custom", custom);
        return tag;
    }

    private static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.m_129297_(value));
        return list;
    }

    private static void send(ServerPlayer player, WanderingCultivatorEntity npc, Session session,
                             String message, boolean open) {
        // The revision is raised before the packet is built, so the packet carries the value the
        // client must echo next.
        session.revision++;
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new DiscipleTrainingSnapshotPacket(session.nonce, session.revision, npc.m_20148_(),
                        npc.m_5446_(), snapshot(npc, message), open));
    }

    /**
     * The closing packet carries revision -1, an empty name and an empty tag with the open flag
     * off. The session is already removed, so no later action can match.
     */
    private static void close(ServerPlayer player, Session session) {
        SESSIONS.remove(player.m_20148_());
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new DiscipleTrainingSnapshotPacket(session.nonce, -1, session.npc, Component.m_237119_(),
                        new CompoundTag(), false));
    }

    /**
     * Every 20th end-of-tick, an expired session or one that fails valid is closed, and the client
     * is notified.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null && (player.f_8924_.m_129783_().m_46467_() > session.expires
                || !valid(player, target(player, session)))) {
            close(player, session);
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the session without sending a packet.
        SESSIONS.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}
