/*
 * Shows the Demon Tower popup from an NBT snapshot the server sends, and sends the player's
 * choices back as TowerActionPacket actions tagged with the snapshot's Nonce. receive opens or
 * replaces the screen whenever a matching snapshot arrives, so every field is rebuilt from fresh
 * data rather than updated in place. Each button press sets a 60-tick wait that disables all
 * buttons. After that the screen asks for a "view" every 40 ticks. Drawing and mouse input both
 * happen in popup space, scaled and centred to fit the window.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TowerActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Demon Tower popup with floor selection, fight status and pending rewards. */
public final class DemonTowerScreen extends StyledPopupScreen {
    private static final int W = 460;
    private static final int H = 352;

    /**
     * Private copy of the snapshot, read on every init, render and tick.
     */
    private final CompoundTag data;
    /**
     * Up to eight non-empty reward stacks taken from "RewardItems". Whether it is empty decides
     * the start, claim and status text.
     */
    private final List<ItemStack> rewards = new ArrayList<>();
    private float scale;
    private float left;
    private float top;
    /**
     * Ticks left before buttons re-enable after an action; 0 means idle.
     */
    private int waiting;
    /**
     * Counts idle ticks toward the next automatic "view" request.
     */
    private int refreshTicks;

    public DemonTowerScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
        ListTag items = data.m_128437_("RewardItems", 10);
        // At most eight rewards are kept. Entries that decode to an empty stack are dropped, so
        // the list can hold fewer than the tag has.
        for (int index = 0; index < Math.min(8, items.size()); index++) {
            ItemStack stack = ItemStack.m_41712_(items.m_128728_(index));
            if (!stack.m_41619_()) {
                rewards.add(stack);
            }
        }
    }

    public static void receive(CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Snapshots without a Nonce UUID, or arriving with no player, are ignored.
        if (minecraft.f_91074_ == null || !data.m_128403_("Nonce")) {
            return;
        }
        // An "Open" snapshot always shows a new screen. Otherwise it only replaces a tower screen
        // already showing the same Nonce, so stale or unrelated refreshes never pop the screen up.
        if (data.m_128471_("Open")
                || minecraft.f_91080_ instanceof DemonTowerScreen current
                && current.data.m_128342_("Nonce").equals(data.m_128342_("Nonce"))) {
            minecraft.m_91152_(new DemonTowerScreen(data));
        }
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("tower.teldavo_cultivation." + key, args);
    }

    private void send(String action) {
        // Locks every button for 60 ticks. tick counts this down and rebuilds when it reaches 0.
        waiting = 60;
        ModNetwork.CHANNEL.sendToServer(new TowerActionPacket(data.m_128342_("Nonce"), action));
        // Rebuilds the widgets so the new waiting value disables them right away.
        m_232761_();
    }

    private PopupButton button(int x, int y, int width, Component label, String action, boolean enabled) {
        PopupButton button = m_142416_(new PopupButton(x, y, width, 22, label, ignored -> send(action), false));
        // Every button is also disabled while an action is in flight, whatever its own condition
        // says.
        button.f_93623_ = waiting == 0 && enabled;
        return button;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fits the 460x352 popup into the window minus an 8px margin, never enlarging it. For a
        // 400x300 window, min(392/460, 292/352) = min(0.852, 0.830) gives 0.830.
        scale = Math.min(1.0F, Math.min((f_96543_ - 8.0F) / W, (f_96544_ - 8.0F) / H));
        left = (f_96543_ - W * scale) / 2.0F;
        top = (f_96544_ - H * scale) / 2.0F;
        addClose(0, 0, W);
        int selected = data.m_128451_("Selected");
        boolean ready = data.m_128471_("CombatReady");
        boolean running = data.m_128471_("Running");
        // The arrows send "select:N" with the neighbouring floor. They stay within 1..Available
        // and are off while combat is not ready or a fight is running.
        button(16, 130, 32, Component.m_237113_("<"), "select:" + (selected - 1), ready && !running && selected > 1);
        button(412, 130, 32, Component.m_237113_(">"), "select:" + (selected + 1),
                ready && !running && selected < data.m_128451_("Available"));
        // Starting needs a ready combat state, being inside, nothing pending or running, no
        // cleared visit and no unclaimed rewards.
        button(16, 282, 99, tr("start_button"), "start", ready && data.m_128471_("Inside")
                && !data.m_128471_("Pending") && !running
                && !data.m_128471_("ClearedVisit") && rewards.isEmpty());
        button(126, 282, 99, tr("claim_button"), "claim", ready && !rewards.isEmpty());
        // One button toggles between enter and leave according to "Inside".
        button(236, 282, 99, tr(data.m_128471_("Inside") ? "leave_button" : "enter_button"),
                data.m_128471_("Inside") ? "leave" : "enter",
                !data.m_128471_("Pending") && data.m_128471_("Ready"));
        button(346, 282, 98, tr("refresh"), "view", true);
    }

    private void paragraph(GuiGraphics graphics, Component text, int y) {
        int line = y;
        // Wraps to 428px and steps 12px per line down from y.
        for (FormattedCharSequence part : f_96547_.m_92923_(text, 428)) {
            graphics.m_280649_(f_96547_, part, 16, line, 0xFF2F4863, false);
            line += 12;
        }
    }

    /**
     * Picks one status message, checked in order: unknown combat state, endless-floor phases,
     * active fight, preparation, unclaimed rewards, cleared visit, aborted, then the idle hint. A
     * floor-10 phase not listed falls through to the general checks.
     */
    private Component status() {
        if (!data.m_128471_("CombatReady")) {
            return tr("combat_unknown");
        }
        String phase = data.m_128461_("FightPhase");
        if (data.m_128451_("FightFloor") == 10) {
            if (phase.equals("active")) {
                return tr("endless_active", data.m_128454_("EndlessWave"));
            }
            if (phase.equals("intermission")) {
                return tr("endless_intermission", data.m_128454_("EndlessWave"),
                        data.m_128451_("EndlessStep"));
            }
            if (phase.equals("reward_wait")) {
                return tr("endless_reward_wait");
            }
            if (phase.equals("complete")) {
                return tr("endless_counter_limit");
            }
        }
        if (phase.equals("active")) {
            return tr("status_active", data.m_128451_("FightFloor"),
                    data.m_128451_("Defeated"), data.m_128451_("EnemyCount"));
        }
        if (phase.equals("preparing") || phase.equals("warmup")) {
            return tr("status_preparing");
        }
        if (!rewards.isEmpty()) {
            return tr("status_reward", data.m_128451_("FightFloor"));
        }
        if (data.m_128471_("ClearedVisit")) {
            return tr("status_cleared");
        }
        if (phase.equals("aborted")) {
            return tr("status_aborted");
        }
        return tr(data.m_128451_("Selected") == 10 ? "endless_rules" : "status_ready");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        // The mouse position is mapped into popup space for the reward hit test and for the
        // widgets drawn by super.
        int scaledMouseX = (int) ((mouseX - left) / scale);
        int scaledMouseY = (int) ((mouseY - top) / scale);
        ItemStack tooltip = ItemStack.f_41583_;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        popup(graphics, 0, 0, W, H);

        UnifiedPopupStyle.section(graphics, f_96547_, tr(data.m_128471_("Inside") ? "court" : "entrance"), 16, 34, 428);
        paragraph(graphics, tr("progress", data.m_128451_("Completed")), 60);
        Component access = data.m_128471_("Pending") && data.m_128451_("QueuePosition") > 0
                ? tr("queued", data.m_128451_("QueuePosition"))
                : tr(data.m_128471_("Pending") ? "preparing"
                        : data.m_128471_("Inside") ? "inside_hint" : "entry_hint");
        paragraph(graphics, access, 80);

        UnifiedPopupStyle.section(graphics, f_96547_, tr("challenge_title"), 16, 104, 428);
        // The selected floor is clamped to 1..10, so odd data still indexes Realm safely below.
        int floor = Math.max(1, Math.min(10, data.m_128451_("Selected")));
        graphics.m_280653_(f_96547_, floor == 10
                        ? tr("endless_selected", data.m_128454_("EndlessBest"))
                        : tr("selected_floor", floor, data.m_128451_("Available")),
                230, 137, 0xFF2F4863);
        if (floor == 10) {
            paragraph(graphics, tr(data.m_128471_("EndlessCapped")
                            ? "endless_realm_capped" : "endless_realm",
                    Realm.byId(data.m_128461_("EndlessRealm")).displayName()), 160);
        } else {
            // Non-endless floors show realms at floor and floor+1, so Realm needs at least floor+2
            // constants (11 for floor 9).
            paragraph(graphics, tr("realm_preview",
                    Realm.values()[floor].displayName(),
                    Realm.values()[floor + 1].displayName()), 160);
        }
        paragraph(graphics, status(), 188);

        UnifiedPopupStyle.section(graphics, f_96547_, tr("reward_title"), 16, 218, 428);
        if (rewards.isEmpty()) {
            paragraph(graphics, tr("reward_none"), 244);
        } else {
            for (int index = 0; index < rewards.size(); index++) {
                // Slots sit 30px apart from x=20; each hover box is 20px square.
                int slotX = 20 + index * 30;
                int slotY = 242;
                ItemStack stack = rewards.get(index);
                graphics.m_280480_(stack, slotX, slotY);
                graphics.m_280370_(Minecraft.m_91087_().f_91062_, stack, slotX, slotY);
                if (scaledMouseX >= slotX && scaledMouseX < slotX + 20
                        && scaledMouseY >= slotY && scaledMouseY < slotY + 20) {
                    tooltip = stack;
                }
            }
        }
        paragraph(graphics, tr("return_hint"), 314);

        // Widgets are drawn inside the scaled pose so they line up with the popup.
        super.m_88315_(graphics, scaledMouseX, scaledMouseY, partial);
        graphics.m_280168_().m_85849_();
        // The tooltip is drawn after the pose is popped and at the raw mouse position, so it stays
        // unscaled.
        if (!tooltip.m_41619_()) {
            graphics.m_280153_(Minecraft.m_91087_().f_91062_, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        // When the action lock runs out, rebuilding re-enables the buttons.
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
        // Refresh ticks only accumulate while idle. The first "view" is sent on the 40th idle
        // tick.
        if (waiting == 0 && ++refreshTicks >= 40) {
            refreshTicks = 0;
            ModNetwork.CHANNEL.sendToServer(new TowerActionPacket(data.m_128342_("Nonce"), "view"));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Click and drag events are converted into popup space, the same mapping used by render.
        return super.m_6375_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button,
                dragX / scale, dragY / scale);
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
