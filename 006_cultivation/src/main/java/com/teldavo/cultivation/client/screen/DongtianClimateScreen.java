/*
 * Shows a popup where the player edits a dongtian's climate: whether time cycles or stays fixed, a
 * clock time, and one of four weather states. receive syncs every incoming climate packet into
 * DongtianClimateRuntime and opens the screen only when the packet carries a prompt and a level is
 * loaded. The screen keeps the player's choices in fields and converts the clock text to and from
 * day-time ticks with formatTime and parseTime. On save it sends a DongtianClimateActionPacket
 * that echoes the prompt value, then closes.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;
import com.teldavo.cultivation.network.DongtianClimateActionPacket;
import com.teldavo.cultivation.network.DongtianClimatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DongtianClimateScreen extends StyledPopupScreen {
    private final DongtianClimatePacket prompt;
    private boolean cycle;
    private int weather;
    private EditBox time;
    private Button save;
    private final List<Button> weatherButtons = new ArrayList<>();

    public DongtianClimateScreen(DongtianClimatePacket p) {
        super(Component.m_237115_("dongtian.climate.title"));
        prompt = p;
        cycle = p.cycling();
        // Clamps the packet's weather into 0..3, the index range of the four weather buttons and
        // of the icon choice when rendering; for example 7 becomes 3 and -2 becomes 0.
        weather = Math.max(0, Math.min(3, p.weather()));
    }

    public static void receive(DongtianClimatePacket p) {
        var mc = Minecraft.m_91087_();
        DongtianClimateRuntime.clientSync(mc.f_91073_, p);
        if (p.prompt() != null && mc.f_91073_ != null) {
            mc.m_91152_(new DongtianClimateScreen(p));
        }
    }

    private Component cycleText() {
        return Component.m_237115_(cycle ? "dongtian.climate.cycle" : "dongtian.climate.fixed");
    }

    private Component weatherText(int id) {
        return Component.m_237113_(id == weather ? "✓ " : "")
                .m_7220_(Component.m_237115_("dongtian.climate.weather." + id));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = f_96543_ / 2 - 160;
        int y = f_96544_ / 2 - 124;
        addClose(x, y, 320);
        // Widget setup can run again on the same screen, so the list is cleared before the four
        // weather buttons are added again; otherwise indices 0..3 would still point at the old
        // buttons.
        weatherButtons.clear();

        m_142416_(PopupButton.secondary(cycleText(), b -> {
            cycle = !cycle;
            b.m_93666_(cycleText());
        }).bounds(x + 174, y + 37, 128, 22).build());

        // On a rebuild the text already typed is kept rather than reset to the packet's time.
        String previous = time == null ? formatTime(prompt.time()) : time.m_94155_();
        time = new EditBox(f_96547_, x + 72, y + 70, 82, 20, Component.m_237115_("dongtian.climate.time"));
        // Five characters is the longest accepted form, HH:MM.
        time.m_94199_(5);
        time.m_94144_(previous);
        // The responder is attached after the initial text is set, and save is still null during
        // the first build, hence the null check; from then on it keeps save active only while the
        // text parses.
        time.m_94151_(s -> {
            if (save != null) {
                save.f_93623_ = parseTime(s) >= 0;
            }
        });
        m_142416_(time);
        String[] times = {"06:00", "12:00", "18:00", "00:00"};
        for (int n = 0; n < 4; n++) {
            String value = times[n];
            m_142416_(PopupButton.secondary(Component.m_237113_(value), b -> time.m_94144_(value))
                    .bounds(x + 18 + n * 73, y + 101, 66, 20).build());
        }

        for (int n = 0; n < 4; n++) {
            int id = n;
            var b = PopupButton.secondary(weatherText(n), button -> {
                weather = id;
                // All four labels are refreshed so the check mark moves from the old choice to the
                // new one.
                for (int k = 0; k < 4; k++) {
                    weatherButtons.get(k).m_93666_(weatherText(k));
                }
            }).bounds(x + 18 + (n % 2) * 146, y + 152 + (n / 2) * 26, 138, 22).build();
            weatherButtons.add(b);
            m_142416_(b);
        }

        save = m_142416_(PopupButton.primary(Component.m_237115_("dongtian.climate.save"), b -> {
            int tick = parseTime(time.m_94155_());
            if (tick < 0) {
                return;
            }
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new DongtianClimateActionPacket(
                    prompt.prompt(), cycle, tick, weather));
            m_7379_();
        }).bounds(x + 204, y + 215, 98, 22).build());
        // Sets the initial active state, because the responder only fires on edits made after it
        // was attached.
        save.f_93623_ = parseTime(time.m_94155_()) >= 0;
    }

    // Day time tick 0 corresponds to 06:00.
    public static String formatTime(long ticks) {
        // Ticks are reduced to one day, scaled at 60 minutes per 1000 ticks, shifted by 360
        // minutes and wrapped into 0..1439, and floorMod also wraps negative ticks. Example: 18000
        // gives 1080 + 360 = 1440, which wraps to 0, so "00:00"; 6000 gives "12:00".
        int minute = Math.floorMod(Math.round((ticks % 24000L) * 60.0 / 1000.0) + 360L, 1440);
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    // Parses "HH:MM" into a day time tick, or -1 if invalid.
    public static int parseTime(String value) {
        // Requires one or two hour digits and exactly two minute digits, so "7:05" passes but
        // "7:5" does not.
        if (!value.matches("\\d{1,2}:\\d{2}")) {
            return -1;
        }
        var parts = value.split(":");
        int h = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]);
        // Hours count from 06:00 at 1000 ticks each, minutes add 1000/60 ticks with integer
        // division, and the result wraps into 0..23999. Example: "05:30" gives -1000 + 500 = -500,
        // which becomes 23500; "00:00" gives 18000.
        return h <= 23 && m <= 59 ? Math.floorMod((h - 6) * 1000 + m * 1000 / 60, 24000) : -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        int x = f_96543_ / 2 - 160, y = f_96544_ / 2 - 124;
        popup(g, x, y, 320, 248);
        g.m_280480_(new ItemStack(Items.f_42524_), x + 18, y + 39);
        g.m_280614_(f_96547_, Component.m_237115_("dongtian.climate.time"), x + 40, y + 43, 0xFF2F4863, false);
        g.m_280614_(f_96547_, Component.m_237115_("dongtian.climate.clock"), x + 18, y + 75, 0xFF2F4863, false);
        g.m_280614_(f_96547_, Component.m_237115_("dongtian.climate.time_hint"), x + 166, y + 75,
                parseTime(time.m_94155_()) < 0 ? 0xFFB33C35 : 0xFF607385, false);
        // The icon follows weather index 0, 1 or 2, and any other value takes the last icon.
        g.m_280480_(new ItemStack(weather == 0 ? Items.f_42522_ : weather == 1 ? Items.f_42206_
                : weather == 2 ? Items.f_42447_ : Items.f_151041_), x + 18, y + 130);
        g.m_280614_(f_96547_, Component.m_237115_("dongtian.climate.weather"), x + 40, y + 134, 0xFF2F4863, false);
        g.m_280614_(f_96547_, Component.m_237115_("dongtian.climate.private"), x + 18, y + 221, 0xFF607385, false);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
