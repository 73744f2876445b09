/*
 * Runs a server-side menu conversation between a player and another living entity, which may be a
 * player, a wandering cultivator or a mob. Clicks reach open() and replies reach answer(), with a
 * tick handler closing a session once it expires or its target is out of range. Each reply is
 * checked against the session's nonce and revision, then routed by the session's Stage to the step
 * that builds and sends the next page. Requests that need another player's consent create a second
 * session for that player, and the two sessions point at each other through pairedViewer until one
 * side accepts, declines or closes.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.arena.SparRules;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.CompanionDialogPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSectJoinDialoguePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Server-side dialogue sessions between players and their companions. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CompanionDialogue {
    /**
     * Internal action ids. The client only sees labels and answers with a 1-based position, which
     * answer() maps back to one of these ids through Session.actions.
     */
    private static final int FORM = 10;
    private static final int BREAK = 11;
    private static final int SECT = 12;
    private static final int CONTINUE = 13;
    private static final int KEEP = 14;
    private static final int ACCEPT = 15;
    private static final int RETURN = 16;
    private static final int PLAYER_CHAT = 17;
    private static final int REQUEST = 18;
    private static final int GIFT = 19;
    private static final int ORDER = 20;
    private static final int MEDITATE = 30;
    private static final int CHAT_TOPIC = 100;
    private static final int ADMIT = 45;
    private static final int TEACH = 40;
    private static final int LEARN = 41;
    private static final int RELEASE = 42;
    private static final int PREVIOUS = 43;
    private static final int NEXT = 44;
    private static final int RELATION = 200;
    private static final int SPAR = 46;
    private static final int DEATH_DUEL = 47;
    private static final int INVITE_PUPIL = 48;
    private static final int DISCIPLE_TRAINING = 49;
    /**
     * Selects how answer() reads the next reply. The *_INVITE stages belong to the invited
     * player's session, and the matching *_WAIT stages belong to the player who asked.
     */
    private enum Stage { MENU, QUIZ, REFUSED, BREAK, INVITE, WAIT, DONE, CHAT, CHAT_END, CHAT_INVITE, CHAT_WAIT, REQUESTS, MEDITATE_INVITE, MEDITATE_WAIT, MENTOR_INVITE, MENTOR_WAIT, RELATIONS, RELEASE, SECT_INVITE, SECT_WAIT }
    private static final class Session {
        /**
         * The nonce is random for each session, so a reply carrying the nonce of a replaced or
         * closed session is ignored even if its revision matches.
         */
        final UUID nonce = UUID.randomUUID(); final UUID viewer, target; int revision, round, breakRound; long expires;
        /**
         * Holds the state for each flow: quiz round and question, break round, chat topic and
         * node, relation page, and the sect ids captured when the menu was built. Only the fields
         * of the current stage's flow are in use.
         */
        Stage stage = Stage.MENU; boolean penalty, offline, teaching, pupilList; int relationPage; UUID relationTarget; List<UUID> relations = List.of(); UUID pairedViewer; String previousSect, invitedSect; CompanionFacts.Question question; List<CompanionChats.Topic> topics = List.of(); CompanionChats.Topic topic; String node; int chatSteps; List<String> categories = new ArrayList<>(); List<Integer> actions = List.of(); List<Component> reasons = List.of();
        /**
         * A new session is valid for 6000 units of now() time, and each call to page() pushes that
         * limit forward again.
         */
        Session(ServerPlayer p, UUID t) { viewer = p.m_20148_(); target = t; expires = now(p) + 6_000; }
    }
    /**
     * One session per viewer UUID, so putting a new session replaces any earlier one for that
     * player. LAST_OPEN stores the time of each player's last accepted open() call.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Long> LAST_OPEN = new HashMap<>();
    private CompanionDialogue() {}
    /**
     * Every dialogue key is looked up under the "companion." prefix.
     */
    public static Component text(String key, Object... args) { return Component.m_237110_("companion." + key, args); }
    private static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    private static LivingEntity target(ServerPlayer p, Session s) { return CompanionSync.loaded(p.f_8924_, s.target); }
    /**
     * A target counts as reachable only if it is a different, living, supported actor in the
     * viewer's level and within the distance limit of 100 as measured by m_20280_.
     */
    private static boolean nearby(ServerPlayer p, LivingEntity target) {
        return target != null && target != p && target.m_6084_() && p.m_6084_() && target.m_9236_() == p.m_9236_()
                && p.m_20280_(target) <= 100 && CompanionActors.supported(target);
    }

    /**
     * Returns true if an active session has this actor as its target and that session's viewer is
     * online, has not timed out and is still near the actor. Offline sessions and finished (DONE)
     * sessions are skipped.
     */
    public static boolean talkingTo(LivingEntity actor) {
        MinecraftServer server = actor.m_20194_();
        if (server == null) return false;
        for (Session s : SESSIONS.values()) {
            if (s.offline || !s.target.equals(actor.m_20148_()) || s.stage == Stage.DONE) continue;
            ServerPlayer viewer = server.m_6846_().m_11259_(s.viewer);
            if (viewer != null && now(viewer) <= s.expires && nearby(viewer, actor)) return true;
        }
        return false;
    }

    /**
     * Returns an empty string when a bond may be formed, otherwise the first failing reason key.
     * The checks run in a fixed order, so for example a target that is both already bound and of
     * the wrong gender reports "already_bound".
     */
    public static String formationIssue(ServerPlayer player, LivingEntity target) {
        if (!nearby(player, target) || target.m_6162_()) return "unavailable";
        CompanionLedger ledger = CompanionLedger.get(player.f_8924_);
        if (ledger.partner(player.m_20148_()) != null || ledger.partner(target.m_20148_()) != null) return "already_bound";
        int viewerGender = CompanionFacts.gender(player);
        int targetGender = CompanionFacts.gender(target);
        // A gender value of 0 on either side fails this check, and so does a matching value.
        if (viewerGender == 0 || targetGender == 0 || viewerGender == targetGender) return "gender";
        if (CompanionActors.humanoid(player) != CompanionActors.humanoid(target)) return "form";
        // The target's intimacy toward the player must be at least 50. When the target is a
        // player, the player's intimacy toward the target must also be at least 50, which makes
        // the requirement mutual.
        if (ledger.intimacy(target, player.m_20148_()) < 50 || (target instanceof ServerPlayer && ledger.intimacy(player, target.m_20148_()) < 50)) return "affinity";
        return "";
    }

    public static void open(ServerPlayer player, int entityId, UUID uuid) {
        long now = now(player);
        // Throttles opens to one per 10 time units. The default of now - 20 lets the first open
        // pass. If the last accepted open was at time 100, a click at 105 gives 5 < 10 and is
        // dropped.
        if (now - LAST_OPEN.getOrDefault(player.m_20148_(), now - 20) < 10) return;
        LAST_OPEN.put(player.m_20148_(), now);
        Entity requested = player.m_284548_().m_6815_(entityId);
        // The entity id sent by the client must resolve to a living entity whose UUID matches the
        // one sent with it. A mismatch aborts the open.
        if (!(requested instanceof LivingEntity clicked) || !clicked.m_20148_().equals(uuid)) return;
        UUID remembered = uuid; LivingEntity target = clicked;
        boolean self = clicked == player;
        // Clicking oneself opens a session with the remembered partner instead, and that partner
        // may not be loaded.
        if (self) {
            remembered = CompanionLedger.get(player.f_8924_).partner(player.m_20148_());
            if (remembered == null) return;
            target = CompanionSync.loaded(player.f_8924_, remembered);
        }
        if (!self && !nearby(player, target)) return;
        // Any existing session is closed without a packet before the new one replaces it.
        close(player, false);
        Session s = new Session(player, remembered);
        // A self-opened session with an unreachable partner is marked offline, which skips range
        // checks in answer() and tick() and hides most menu options.
        s.offline = self && !nearby(player, target);
        SESSIONS.put(player.m_20148_(), s);
        player.m_6915_();
        menu(player, s);
    }
    private static void menu(ServerPlayer p, Session s) {
        // Rebuilds the whole menu each time from current state. An option that is shown but not
        // allowed gets a non-empty reason, and answer() refuses to act on it.
        s.stage = Stage.MENU; LivingEntity target = target(p, s);
        boolean partner = s.target.equals(CompanionLedger.get(p.f_8924_).partner(p.m_20148_()));
        List<Integer> ids = new ArrayList<>(); List<Component> labels = new ArrayList<>(), reasons = new ArrayList<>();
        // For TEACH the player is checked as the teacher and the target as the pupil. For LEARN
        // the roles are swapped.
        if (!s.offline && (target instanceof ServerPlayer || target instanceof WanderingCultivatorEntity)) for (int id : new int[]{TEACH, LEARN}) {
            String reason = Mentorship.get(p.f_8924_).issue(id == TEACH ? p : target, id == TEACH ? target : p);
            ids.add(id); labels.add(Mentorship.text(id == TEACH ? "teach" : "learn")); reasons.add(reason.isEmpty() ? Component.m_237119_() : Mentorship.text("reason." + reason));
        }
        if (!s.offline && target instanceof WanderingCultivatorEntity pupil && DiscipleTraining.teacher(p, pupil)) { ids.add(DISCIPLE_TRAINING); labels.add(DiscipleTraining.text("title")); reasons.add(Component.m_237119_()); }
        if (partner) { ids.add(BREAK); labels.add(text("action.break")); reasons.add(Component.m_237119_()); }
        else { ids.add(FORM); labels.add(text("action.form")); String issue = formationIssue(p, target); reasons.add(issue.isEmpty() ? Component.m_237119_() : text("reason." + issue)); }
        if (partner && !s.offline) { ids.add(MEDITATE); labels.add(text("practice.action")); String issue = CompanionMeditation.issue(p, target); reasons.add(issue.isEmpty() ? Component.m_237119_() : text("practice.reason." + issue)); }
        // The gift option is disabled when the player's main-hand stack reports empty.
        if (partner && !s.offline && target instanceof Mob) { ids.add(REQUEST); labels.add(text("action.requests")); reasons.add(Component.m_237119_()); ids.add(GIFT); labels.add(text("action.gift")); reasons.add(p.m_21205_().m_41619_() ? text("gift.empty") : Component.m_237119_()); }
        if (!s.offline && target instanceof WanderingCultivatorEntity applicant && applicant.getPersistentData().m_128441_("SectApplicant270")) { ids.add(ADMIT); labels.add(Mentorship.text("admit")); reasons.add(SectSavedData.get(p.m_284548_()).canAdmitApplicant(p, applicant) ? Component.m_237119_() : Mentorship.text("admit_unavailable")); }
        SectSavedData sects = SectSavedData.get(p.m_284548_());
        if (!s.offline && sects.mayOfferPupilInvitation(p, target)) {
            // The sect ids are stored on the session so that answer() re-validates and applies the
            // exact invitation that was shown, even if membership changes in between.
            s.previousSect = sects.sectIdOf(target); s.invitedSect = sects.sectIdOf(p);
            String issue = sects.pupilInvitationIssue(p, target, s.previousSect, s.invitedSect);
            ids.add(INVITE_PUPIL); labels.add(Mentorship.text(s.previousSect == null ? "sect_offer" : "sect_transfer_offer", SectNameGenerator.display(sects.sectNameOf(s.invitedSect)), SectNameGenerator.display(sects.sectNameOf(s.previousSect))));
            reasons.add(issue.isEmpty() ? Component.m_237119_() : Mentorship.text("sect_reason." + issue));
        }
        if (!s.offline && target instanceof WanderingCultivatorEntity cultivator && cultivator.hasSectMembership()) { ids.add(SECT); labels.add(text("action.sect")); reasons.add(Component.m_237119_()); }
        if (!s.offline && target != null && CompanionActors.humanoid(target)) {
            if (target instanceof ServerPlayer) { ids.add(PLAYER_CHAT); labels.add(text("chat.player_topic")); reasons.add(Component.m_237119_()); }
            else { s.topics = CompanionChats.choose(target, p.m_217043_()); for (int index = 0; index < s.topics.size(); index++) { ids.add(CHAT_TOPIC + index); labels.add(text("chat.topic", s.topics.get(index).title())); reasons.add(Component.m_237119_()); } }
        }
        if (!s.offline && target instanceof WanderingCultivatorEntity) for (int id : new int[]{SPAR, DEATH_DUEL}) { ids.add(id); labels.add(SparRules.text(id == SPAR ? "action.spar" : "action.death")); String issue = SparRules.issue(p, (WanderingCultivatorEntity)target, id == DEATH_DUEL); reasons.add(issue.isEmpty() ? Component.m_237119_() : SparRules.text("reason." + issue)); }
        page(p, s, text(s.offline ? "dialogue.offline" : partner ? "dialogue.partner" : "dialogue.open"), ids, labels, reasons);
    }
    private static void page(ServerPlayer p, Session s, Component body, List<Integer> ids, List<Component> labels, List<Component> reasons) {
        // Incrementing revision invalidates replies to any earlier page. The copied lists are what
        // answer() checks a reply index against.
        s.actions = List.copyOf(ids); s.reasons = List.copyOf(reasons); s.revision++; s.expires = now(p) + 6_000L;
        LivingEntity target = target(p, s);
        // When the target isn't loaded, its display name is read from the stored profile tag under
        // "Facts" and then "Name".
        Component name = target == null ? Component.m_237113_(CompanionLedger.get(p.f_8924_).profile(s.target).m_128469_("Facts").m_128461_("Name")) : CompanionActors.name(target);
        // Sends -1 as the entity id when the target isn't loaded or is in another level.
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new CompanionDialogPacket(s.nonce, s.revision, target != null && target.m_9236_() == p.m_9236_() ? target.m_19879_() : -1, name, body, labels, reasons));
    }
    /**
     * Convenience overload that gives every label an empty reason, so every option is selectable.
     */
    private static void page(ServerPlayer p, Session s, Component body, List<Integer> ids, List<Component> labels) { page(p, s, body, ids, labels, labels.stream().<Component>map(label -> Component.m_237119_()).toList()); }
    /**
     * Ends the flow with a message page that has no options, and syncs companion state for the
     * player and the target.
     */
    private static void done(ServerPlayer p, Session s, String key) { s.stage = Stage.DONE; page(p, s, text(key), List.of(), List.of()); CompanionSync.send(p, p, true); CompanionSync.send(p, target(p, s), true); }

    public static void answer(ServerPlayer p, UUID nonce, int revision, int id) {
        Session s = SESSIONS.get(p.m_20148_());
        // Stale replies are ignored without closing the session. This covers a wrong nonce or a
        // revision from an older page.
        if (s == null || !s.nonce.equals(nonce) || revision != s.revision) return;
        if (id == -1) { close(p, false); return; }
        // The reply is a 1-based index into the current page's options. Out-of-range indexes and
        // options with a non-empty reason are ignored.
        if (id <= 0 || id > s.actions.size() || !s.reasons.get(id - 1).getString().isEmpty()) return;
        LivingEntity target = target(p, s);
        // An expired session, or a non-offline one whose target has left range, is closed and the
        // client is told to close its dialog.
        if (now(p) > s.expires || (!s.offline && !nearby(p, target))) { close(p, true); return; }
        int action = s.actions.get(id - 1);
        // Disciple training runs in its own screen, so this session is closed before that screen
        // is opened.
        if (s.stage == Stage.MENU && action == DISCIPLE_TRAINING && target instanceof WanderingCultivatorEntity pupil) { close(p, false); DiscipleTraining.open(p, pupil); return; }
        if (s.stage == Stage.MENU && action == INVITE_PUPIL) {
            SectSavedData sects = SectSavedData.get(p.m_284548_());
            // Conditions may have changed since the menu was built. On a new issue the menu is
            // simply redrawn with the updated reasons.
            if (!sects.pupilInvitationIssue(p, target, s.previousSect, s.invitedSect).isEmpty()) { menu(p, s); return; }
            if (target instanceof ServerPlayer other) {
                // The invited player is busy if they already have a session or if their f_36096_
                // differs from f_36095_.
                if (SESSIONS.containsKey(other.m_20148_()) || other.f_36096_ != other.f_36095_) { done(p, s, "dialogue.busy"); return; }
                Session invitation = new Session(other, p.m_20148_()); invitation.stage = Stage.SECT_INVITE; invitation.pairedViewer = p.m_20148_();
                s.stage = Stage.SECT_WAIT; s.pairedViewer = other.m_20148_(); SESSIONS.put(other.m_20148_(), invitation);
                page(p, s, Mentorship.text("wait"), List.of(), List.of()); page(other, invitation, Mentorship.text(s.previousSect == null ? "sect_invitation" : "sect_transfer_invitation", CompanionActors.name(p), SectNameGenerator.display(sects.sectNameOf(s.invitedSect)), SectNameGenerator.display(sects.sectNameOf(s.previousSect))), List.of(ACCEPT, RETURN), List.of(Mentorship.text("accept"), Mentorship.text("decline")));
            } else pupilInvitationDone(p, s, sects.invitePupil(p, target, s.previousSect, s.invitedSect));
            return;
        }
        if (s.stage == Stage.SECT_INVITE) {
            if (action != ACCEPT || !(target instanceof ServerPlayer teacher)) { close(p, true); return; }
            Session parent = SESSIONS.get(teacher.m_20148_());
            // Acceptance is honoured only while the inviter's session is still waiting on this
            // player, both pairedViewer links point at each other, and the inviter's session has
            // not expired.
            if (parent == null || parent.stage != Stage.SECT_WAIT || !p.m_20148_().equals(parent.target) || !p.m_20148_().equals(parent.pairedViewer) || !teacher.m_20148_().equals(s.pairedViewer) || now(p) > parent.expires) { close(p, true); return; }
            // pairedViewer is cleared on both sides before finishing, so a later close() does not
            // send a "declined" notice to the other player.
            boolean joined = SectSavedData.get(p.m_284548_()).invitePupil(teacher, p, parent.previousSect, parent.invitedSect); parent.pairedViewer = null; s.pairedViewer = null; pupilInvitationDone(teacher, parent, joined); pupilInvitationDone(p, s, joined); return;
        }
        if (s.stage == Stage.MENU && action == ADMIT && target instanceof WanderingCultivatorEntity applicant) {
            boolean admitted = SectSavedData.get(p.m_284548_()).admitApplicant(p, applicant);
            s.stage = Stage.DONE; page(p, s, Mentorship.text(admitted ? "admitted" : "admit_unavailable"), List.of(), List.of()); return;
        }
        if (s.stage == Stage.RELATIONS) {
            // The page number is only shifted here. relationsPage clamps it to the valid range.
            if (action == PREVIOUS || action == NEXT) { s.relationPage += action == NEXT ? 1 : -1; relationsPage(p, s); }
            else if (action >= RELATION && action - RELATION < s.relations.size()) { s.relationTarget = s.relations.get(action - RELATION); s.stage = Stage.RELEASE; page(p, s, Mentorship.text("release_confirm", Mentorship.get(p.f_8924_).name(s.relationTarget)), List.of(RELEASE, RETURN), List.of(Mentorship.text("release"), Mentorship.text("cancel"))); }
            return;
        }
        // Both confirming and cancelling return to the relation list. Only RELEASE actually
        // removes the mentorship link.
        if (s.stage == Stage.RELEASE) { if (action == RELEASE) Mentorship.get(p.f_8924_).separate(p.f_8924_, p.m_20148_(), s.relationTarget); relationsPage(p, s); return; }
        if (s.stage == Stage.MENTOR_INVITE) {
            if (action != ACCEPT || !(target instanceof ServerPlayer proposer)) { close(p, true); return; }
            Session parent = SESSIONS.get(proposer.m_20148_());
            if (parent == null || parent.stage != Stage.MENTOR_WAIT || !p.m_20148_().equals(parent.target) || !proposer.m_20148_().equals(s.pairedViewer)) { close(p, true); return; }
            // The invitation's teaching flag records the proposer's choice. When it is true the
            // proposer is bound as master and this player as pupil.
            boolean ok = Mentorship.get(p.f_8924_).bind(s.teaching ? proposer : p, s.teaching ? p : proposer);
            parent.pairedViewer = null; s.pairedViewer = null; mentorshipDone(proposer, parent, ok); mentorshipDone(p, s, ok); return;
        }
        if (s.stage == Stage.MEDITATE_INVITE) {
            if (action != ACCEPT || !(target instanceof ServerPlayer proposer)) { close(p, true); return; }
            Session parent = SESSIONS.get(proposer.m_20148_());
            if (parent == null || parent.stage != Stage.MEDITATE_WAIT || !p.m_20148_().equals(parent.target) || !proposer.m_20148_().equals(s.pairedViewer)) { close(p, true); return; }
            // If meditation fails to start, both players see the failure page. On success both
            // sessions are closed, which hands control to the meditation itself.
            if (!CompanionMeditation.start(proposer, p)) { parent.pairedViewer = null; s.pairedViewer = null; done(p, s, "practice.failed"); done(proposer, parent, "practice.failed"); return; }
            parent.pairedViewer = null; s.pairedViewer = null; close(proposer, true); close(p, true); return;
        }
        // Stages with their own handler are dispatched here. Any other stage that isn't MENU
        // ignores the reply, and only a MENU stage reaches the action checks below.
        if (s.stage == Stage.QUIZ) quizAnswer(p, s, target, id);
        else if (s.stage == Stage.INVITE) consent(p, s, target, action);
        else if (s.stage == Stage.BREAK) breakAnswer(p, s, action);
        else if (s.stage == Stage.CHAT) chatAnswer(p, s, target, id);
        else if (s.stage == Stage.CHAT_INVITE) chatConsent(p, s, target, action);
        else if (s.stage == Stage.CHAT_END && action == RETURN) menu(p, s);
        else if (s.stage == Stage.REQUESTS) {
            // Orders use ids ORDER + index into the same four-entry array as requests(). A failed
            // or rejected order redraws the request page.
            if (action == RETURN) menu(p, s); else { String[] orders = {"follow", "stay", "free", "harvest"}; if (action >= ORDER && action < ORDER + orders.length && CompanionOrders.apply(p, target, orders[action - ORDER])) done(p, s, "request.done"); else requests(p, s, target); }
        }
        else if (s.stage != Stage.MENU) return;
        else if ((action == TEACH || action == LEARN)) {
            boolean mentorAction = action == TEACH;
            // The mentorship check is repeated at click time, and a changed condition just redraws
            // the menu.
            if (!Mentorship.get(p.f_8924_).issue(mentorAction ? p : target, mentorAction ? target : p).isEmpty()) { menu(p, s); return; }
            if (target instanceof ServerPlayer invited) {
                if (SESSIONS.containsKey(invited.m_20148_()) || invited.f_36096_ != invited.f_36095_) { done(p, s, "dialogue.busy"); return; }
                Session invitation = new Session(invited, p.m_20148_()); invitation.stage = Stage.MENTOR_INVITE; invitation.teaching = mentorAction;
                s.stage = Stage.MENTOR_WAIT; s.pairedViewer = invited.m_20148_(); invitation.pairedViewer = p.m_20148_(); SESSIONS.put(invited.m_20148_(), invitation);
                page(p, s, Mentorship.text("wait"), List.of(), List.of()); page(invited, invitation, Mentorship.text(mentorAction ? "invite_pupil" : "invite_master", CompanionActors.name(p)), List.of(ACCEPT, RETURN), List.of(Mentorship.text("accept"), Mentorship.text("decline")));
            } else mentorshipDone(p, s, Mentorship.get(p.f_8924_).bind(mentorAction ? p : target, mentorAction ? target : p));
        }
        else if (action == MEDITATE) { if (!CompanionMeditation.issue(p, target).isEmpty()) { menu(p, s); return; } if (target instanceof ServerPlayer invited) {
            if (SESSIONS.containsKey(invited.m_20148_()) || invited.f_36096_ != invited.f_36095_) { done(p, s, "dialogue.busy"); return; }
            Session invitation = new Session(invited, p.m_20148_()); invitation.stage = Stage.MEDITATE_INVITE; s.stage = Stage.MEDITATE_WAIT; s.pairedViewer = invited.m_20148_(); invitation.pairedViewer = p.m_20148_(); SESSIONS.put(invited.m_20148_(), invitation);
            page(p, s, text("practice.wait"), List.of(), List.of()); page(invited, invitation, text("practice.invite", CompanionActors.name(p)), List.of(ACCEPT), List.of(text("practice.accept")));
        } else if (CompanionMeditation.start(p, target)) close(p, true); else done(p, s, "practice.failed"); }
        else if (action == REQUEST) requests(p, s, target);
        else if (action == GIFT && CompanionOrders.paired(p, target)) done(p, s, "gift." + CompanionGifts.held(p, target));
        else if (action == FORM) { if (!formationIssue(p, target).isEmpty()) { menu(p, s); return; } s.categories = new ArrayList<>(CompanionFacts.CATEGORIES); CompanionFacts.shuffle(s.categories, p.m_217043_()); s.round = 0; nextQuestion(p, s, target); }
        else if (action == BREAK && s.target.equals(CompanionLedger.get(p.f_8924_).partner(p.m_20148_()))) { s.breakRound = 0; breakPage(p, s); }
        else if (action == SECT && target instanceof WanderingCultivatorEntity cultivator && cultivator.hasSectMembership()) { close(p, false); ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new OpenSectJoinDialoguePacket(cultivator.m_19879_(), cultivator.getSectName(), cultivator.getCultivatorNameStorage(), SectSavedData.get(p.m_284548_()).snapshot(p, cultivator))); }
        else if (action >= CHAT_TOPIC && action - CHAT_TOPIC < s.topics.size()) { s.topic = s.topics.get(action - CHAT_TOPIC); s.node = "root"; s.chatSteps = 0; if (s.topic.eligible(target)) chatPage(p, s); else menu(p, s); }
        else if (action == PLAYER_CHAT && target instanceof ServerPlayer invited && CompanionActors.humanoid(target)) {
            if (SESSIONS.containsKey(invited.m_20148_()) || invited.f_36096_ != invited.f_36095_) { done(p, s, "dialogue.busy"); return; }
            Session invitation = new Session(invited, p.m_20148_()); invitation.stage = Stage.CHAT_INVITE; s.stage = Stage.CHAT_WAIT; s.pairedViewer = invited.m_20148_(); invitation.pairedViewer = p.m_20148_(); SESSIONS.put(invited.m_20148_(), invitation);
            page(p, s, text("chat.player_wait"), List.of(), List.of()); page(invited, invitation, text("chat.player_invitation", CompanionActors.name(p)), List.of(ACCEPT), List.of(text("chat.player_accept")));
        }
        else if (action == SPAR || action == DEATH_DUEL) { if (target instanceof WanderingCultivatorEntity sparring && SparRuntime.start(p, sparring, action == DEATH_DUEL)) close(p, true); else menu(p, s); }
    }
    private static void requests(ServerPlayer p, Session s, LivingEntity target) {
        // Builds the four order options followed by a return option, each with the reason reported
        // by CompanionOrders.issue.
        s.stage = Stage.REQUESTS; List<Integer> ids = new ArrayList<>(); java.util.ArrayList<Component> labels = new java.util.ArrayList<>(), reasons = new java.util.ArrayList<>();
        String[] orders = {"follow", "stay", "free", "harvest"};
        for (int i = 0; i < orders.length; i++) { ids.add(ORDER + i); labels.add(text("request." + orders[i])); String issue = CompanionOrders.issue(p, target, orders[i]); reasons.add(issue.isEmpty() ? Component.m_237119_() : text("request.reason." + issue)); }
        ids.add(RETURN); labels.add(text("chat.return")); reasons.add(Component.m_237119_()); page(p, s, text("request.description"), ids, labels, reasons);
    }
    private static void chatPage(ServerPlayer p, Session s) {
        // Options are numbered 1..n in the order of the node's choices, so chatAnswer can use id -
        // 1 as the choice index.
        s.stage = Stage.CHAT; CompanionChats.Node node = s.topic.nodes().get(s.node); page(p, s, node.body(), IntStream.rangeClosed(1, node.choices().size()).boxed().toList(), node.choices().stream().map(CompanionChats.Choice::label).toList());
    }
    private static void chatAnswer(ServerPlayer p, Session s, LivingEntity target, int id) {
        // Caps a conversation at 12 answers. The 13th reply, or a topic that has become
        // ineligible, returns to the menu.
        if (s.topic == null || !s.topic.eligible(target) || ++s.chatSteps > 12) { menu(p, s); return; }
        // Every answered choice adds chat intimacy for this topic id before moving on.
        CompanionChats.Node node = s.topic.nodes().get(s.node); CompanionChats.Choice choice = node.choices().get(id - 1); CompanionIntimacy.chat(p, target, s.topic.id()); CompanionSync.send(p, target, true);
        if (choice.next().equals("end")) { s.stage = Stage.CHAT_END; page(p, s, text("chat.finished"), List.of(RETURN), List.of(text("chat.return"))); }
        else { s.node = choice.next(); chatPage(p, s); }
    }
    private static void chatConsent(ServerPlayer p, Session s, LivingEntity target, int id) {
        // Any reply other than acceptance, or a side that is no longer humanoid, closes the
        // invitation. Closing it sends "declined" to the inviter.
        if (!(target instanceof ServerPlayer invited) || id != ACCEPT || !CompanionActors.humanoid(p) || !CompanionActors.humanoid(invited)) { close(p, true); return; }
        Session parent = SESSIONS.get(invited.m_20148_());
        if (parent == null || parent.stage != Stage.CHAT_WAIT || !p.m_20148_().equals(parent.target) || !invited.m_20148_().equals(s.pairedViewer)) { close(p, true); return; }
        // Both players gain intimacy toward each other, and both sessions end.
        CompanionIntimacy.chat(invited, p, "player_exchange"); CompanionIntimacy.chat(p, invited, "player_exchange"); s.pairedViewer = null; parent.pairedViewer = null; done(invited, parent, "chat.player_finished"); done(p, s, "chat.player_finished");
    }
    private static void nextQuestion(ServerPlayer p, Session s, LivingEntity target) {
        s.stage = Stage.QUIZ; s.question = CompanionFacts.question(target, s.categories.get(s.round), p.m_217043_());
        java.util.ArrayList<Component> labels = new java.util.ArrayList<>(); for (CompanionFacts.Fact fact : s.question.choices()) labels.add(fact.label());
        // The body shows the round as "round + 1 of 4" above the question prompt.
        page(p, s, text("dialogue.round", s.round + 1, 4).m_6881_().m_130946_("\n").m_7220_(s.question.prompt()), IntStream.rangeClosed(1, labels.size()).boxed().toList(), labels);
    }
    private static void quizAnswer(ServerPlayer p, Session s, LivingEntity target, int id) {
        if (!formationIssue(p, target).isEmpty()) { menu(p, s); return; }
        // If the target's facts changed since the question was asked, a fresh question is asked
        // for the same round with no penalty.
        if (!s.question.unchanged(target)) { nextQuestion(p, s, target); return; }
        // A wrong answer ends the quiz on an option-less page with one of 12 random rejection
        // texts. The penalty flag makes close() reduce intimacy by one.
        if (id != s.question.answer()) { s.stage = Stage.REFUSED; s.penalty = true; page(p, s, text("reject." + p.m_217043_().m_188503_(12)), List.of(), List.of()); return; }
        // Four correct answers are needed, for rounds 0 through 3, before a bond is attempted.
        if (++s.round < 4) { nextQuestion(p, s, target); return; }
        if (target instanceof ServerPlayer invited) {
            if (SESSIONS.containsKey(invited.m_20148_()) || invited.f_36096_ != invited.f_36095_) { done(p, s, "dialogue.busy"); return; }
            Session invitation = new Session(invited, p.m_20148_()); invitation.stage = Stage.INVITE;
            s.stage = Stage.WAIT; s.pairedViewer = invited.m_20148_(); invitation.pairedViewer = p.m_20148_();
            SESSIONS.put(invited.m_20148_(), invitation); page(p, s, text("dialogue.wait"), List.of(), List.of());
            page(invited, invitation, text("dialogue.invitation", CompanionActors.name(p)), List.of(ACCEPT), List.of(text("action.accept")));
        } else if (CompanionLedger.get(p.f_8924_).bind(p, target)) done(p, s, "dialogue.success"); else menu(p, s);
    }
    private static void consent(ServerPlayer p, Session s, LivingEntity target, int id) {
        // Non-accepting replies are ignored, which leaves the invitation open until it expires or
        // is closed.
        if (!(target instanceof ServerPlayer invited) || id != ACCEPT) return;
        Session parent = SESSIONS.get(invited.m_20148_());
        // Formation is checked again from the inviter's side at the moment of consent.
        if (parent == null || parent.stage != Stage.WAIT || !p.m_20148_().equals(parent.target) || !invited.m_20148_().equals(s.pairedViewer) || !formationIssue(invited, p).isEmpty()) { close(p, true); return; }
        if (CompanionLedger.get(p.f_8924_).bind(invited, p)) {
            s.pairedViewer = null; parent.pairedViewer = null; done(invited, parent, "dialogue.success"); done(p, s, "dialogue.success");
        }
    }
    private static int intimacy(ServerPlayer p, Session s) {
        LivingEntity target = target(p, s);
        // When the target isn't loaded, intimacy is read from the stored relation tag rather than
        // from the live entity.
        return target == null ? CompanionLedger.get(p.f_8924_).relation(s.target, p.m_20148_()).m_128451_("Intimacy") : CompanionLedger.get(p.f_8924_).intimacy(target, p.m_20148_());
    }
    private static void breakPage(ServerPlayer p, Session s) {
        // A player target gets a fixed text. Otherwise the text depends on intimacy: below 0 it is
        // negative, from 0 to 49 it is neutral, and at 50 or more it is a plea. The plea index
        // mixes breakRound with the nonce's hash, so it changes with each confirmation but stays
        // the same for a given session and round.
        s.stage = Stage.BREAK; int intimacy = intimacy(p, s); String key = target(p, s) instanceof ServerPlayer ? "dialogue.player_break" : intimacy < 0 ? "breakup.negative." + p.m_217043_().m_188503_(3) : intimacy < 50 ? "breakup.neutral." + p.m_217043_().m_188503_(3) : "plea." + Math.floorMod(s.breakRound + s.nonce.hashCode(), 6);
        page(p, s, text(key), List.of(CONTINUE, KEEP), List.of(text("action.confirm_break"), text("action.keep")));
    }
    private static void breakAnswer(ServerPlayer p, Session s, int id) {
        if (id == KEEP) { menu(p, s); return; } if (id != CONTINUE) return;
        CompanionLedger ledger = CompanionLedger.get(p.f_8924_); if (!s.target.equals(ledger.partner(p.m_20148_()))) { close(p, true); return; }
        // The number of confirmations needed is 1 for a player target or intimacy below 50, 2 for
        // intimacy from 50 to 79, and 3 otherwise. At intimacy 85, CONTINUE must be chosen three
        // times.
        int intimacy = intimacy(p, s); int required = target(p, s) instanceof ServerPlayer ? 1 : intimacy < 50 ? 1 : intimacy < 80 ? 2 : 3;
        if (++s.breakRound < required) { breakPage(p, s); return; }
        if (ledger.separate(p.m_20148_(), s.target)) {
            // An online former partner who is a player receives a chat notice, and their companion
            // view is synced.
            if (target(p, s) instanceof ServerPlayer former) { former.m_5661_(text("dialogue.separated_notice", CompanionActors.name(p)), false); CompanionSync.send(former, former, true); }
            done(p, s, "dialogue.separated");
        }
    }
    private static void close(ServerPlayer p, boolean notify) {
        // Removing the session first makes close() run at most once per session and stops pages
        // from being sent to it afterwards.
        Session s = SESSIONS.remove(p.m_20148_()); if (s == null) return;
        if (s.penalty) {
            CompanionLedger ledger = CompanionLedger.get(p.f_8924_); LivingEntity target = target(p, s);
            // An unloaded target's stored intimacy is lowered by one directly, but never below
            // -100.
            if (target != null) ledger.change(target, p.m_20148_(), -1);
            else { CompoundTag relation = ledger.relation(s.target, p.m_20148_()); relation.m_128405_("Intimacy", Math.max(-100, relation.m_128451_("Intimacy") - 1)); ledger.putRelation(s.target, p.m_20148_(), relation); }
        }
        // A revision of -1 with empty content tells the client to close the dialog for this nonce.
        if (notify) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new CompanionDialogPacket(s.nonce, -1, -1, Component.m_237119_(), Component.m_237119_(), List.of(), List.of()));
        if (s.pairedViewer != null) {
            ServerPlayer partner = p.f_8924_.m_6846_().m_11259_(s.pairedViewer);
            if (partner != null) {
                Session parent = SESSIONS.get(partner.m_20148_());
                // The paired session is finished as declined only if it still points back at this
                // player, so an already-completed pairing is left alone.
                if (parent != null && p.m_20148_().equals(parent.pairedViewer)) { parent.pairedViewer = null; done(partner, parent, "dialogue.declined"); }
            }
        }
    }

    private static void pupilInvitationDone(ServerPlayer player, Session session, boolean joined) {
        session.stage = Stage.DONE;
        // A failed join shows the generic "unavailable" sect reason.
        page(player, session, Mentorship.text(joined ? "sect_joined" : "sect_reason.unavailable"), List.of(), List.of());
        CompanionSync.send(player, player, true); CompanionSync.send(player, target(player, session), true);
    }

    private static void mentorshipDone(ServerPlayer p, Session s, boolean success) {
        s.stage = Stage.DONE; page(p, s, Mentorship.text(success ? "formed" : "failed"), List.of(), List.of());
        CompanionSync.send(p, p, true); CompanionSync.send(p, target(p, s), true);
    }

    public static void openRelations(ServerPlayer player, boolean pupils) {
        close(player, false); player.m_6915_();
        // The relation manager targets the player themself and is marked offline, so range checks
        // don't close it.
        Session s = new Session(player, player.m_20148_()); s.offline = true; s.pupilList = pupils;
        SESSIONS.put(player.m_20148_(), s); relationsPage(player, s);
    }

    private static void relationsPage(ServerPlayer player, Session session) {
        Mentorship ledger = Mentorship.get(player.f_8924_);
        UUID master = ledger.master(player.m_20148_());
        // The pupil list uses all of the player's pupils, while the master list holds at most one
        // entry.
        List<UUID> source = session.pupilList ? ledger.pupils(player.m_20148_()) : master == null ? List.of() : List.of(master);
        // Pages hold 6 entries. With 13 pupils, maxPage is 12 / 6 = 2 and page 2 shows only entry
        // 12. An empty list gives page 0 with no entries.
        int maxPage = Math.max(0, (source.size() - 1) / 6);
        session.relationPage = Math.max(0, Math.min(session.relationPage, maxPage));
        session.relations = source.subList(session.relationPage * 6, Math.min(source.size(), session.relationPage * 6 + 6));
        session.stage = Stage.RELATIONS;
        List<Integer> ids = new ArrayList<>(); List<Component> labels = new ArrayList<>();
        for (int index = 0; index < session.relations.size(); index++) { ids.add(RELATION + index); labels.add(ledger.name(session.relations.get(index))); }
        if (session.relationPage > 0) { ids.add(PREVIOUS); labels.add(Mentorship.text("previous")); }
        // NEXT is shown only when entries remain past this page. With 13 entries, page 1 gives 2 *
        // 6 = 12 < 13, so NEXT appears.
        if ((session.relationPage + 1) * 6 < source.size()) { ids.add(NEXT); labels.add(Mentorship.text("next")); }
        page(player, session, Mentorship.text(session.pupilList ? "pupils_manage" : "master_manage"), ids, labels);
    }

    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand clicks on players open a dialogue. The event is cancelled so that the
        // normal interaction doesn't run as well.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getTarget() instanceof Player)) return;
        event.setCancellationResult(InteractionResult.SUCCESS); event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer p) open(p, event.getTarget().m_19879_(), event.getTarget().m_20148_());
    }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once every 20 of the player's ticks, at the end phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 20 != 0) return;
        Session s = SESSIONS.get(p.m_20148_()); if (s == null) return; LivingEntity target = target(p, s);
        if (now(p) > s.expires || (!s.offline && !nearby(p, target))) close(p, true);
        else if (target instanceof Mob mob && mob.m_5448_() == null) { mob.m_21573_().m_26573_(); mob.m_21563_().m_148051_(p); }
    }
    /**
     * Logging out closes any session, which can notify a paired player, and drops the open
     * throttle entry.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p) { close(p, false); LAST_OPEN.remove(p.m_20148_()); } }
    /**
     * Sessions don't survive a server stop. Both maps are emptied so that nothing carries over
     * into the next server started in the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { SESSIONS.clear(); LAST_OPEN.clear(); }
}
