package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.network.ChooseOriginPacket;
import com.teldavo.cultivation.network.ConfirmIdentityDrawPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenIdentityDrawPacket;
import com.teldavo.cultivation.network.OriginRandomizedPacket;
import com.teldavo.cultivation.network.RevealNextCardPacket;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The identity draw (open, reveal, confirm): the player reveals the drawn cards one at a time and
 * then confirms the result. Or the player picks an identity, a spirit root, a physique (which decides
 * the race: a half-demon physique makes a half-demon), a bloodline (a beast lineage, or a Wu's ancestry)
 * and an innate origin from those the race may choose, and sends the pick or asks for a random origin
 * (ChooseOriginPacket).
 * The fate settings screen opens over it and returns to it.
 */
public class IdentityDrawScreen extends Screen {
    /** The origin reconfiguration token opened it: confirming replaces the player's origin. */
    private final boolean reconfigure;
    /** The picked identity, spirit root, physique, bloodline and innate origin, as indices into the selectable ones. */
    private int identity;
    private int spiritRoot;
    private int physique;
    private int bloodline;
    private int innateOrigin;

    /** The screen for an open request from the server. */
    public IdentityDrawScreen(OpenIdentityDrawPacket request) {
        super(Component.m_237115_("screen.teldavo_cultivation.identity_draw"));
        this.reconfigure = request != null && request.reconfigure();
    }

    @Override
    protected void m_7856_() {
        int cx = f_96543_ / 2;
        int y = f_96544_ - 40;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.identity_draw.reveal"),
                b -> ModNetwork.CHANNEL.sendToServer(new RevealNextCardPacket()))
                .m_252987_(cx - 104, y, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.identity_draw.confirm"),
                b -> {
                    ModNetwork.CHANNEL.sendToServer(new ConfirmIdentityDrawPacket(reconfigure));
                    m_7379_();
                })
                .m_252987_(cx + 4, y, 100, 20).m_253136_());
        // The fate settings (difficulty, realm loss on death, realm learning limits) open over this screen.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.fate_settings"),
                b -> f_96541_.m_91152_(new FateSettingsScreen(this)))
                .m_252987_(cx - 50, y - 24, 100, 20).m_253136_());
        m_142416_(button("identity_draw.identity", cx - 154, 40, () -> identity++));
        m_142416_(button("identity_draw.spirit_root", cx - 50, 40, () -> spiritRoot++));
        m_142416_(button("identity_draw.physique", cx + 54, 40, () -> physique++));
        m_142416_(button("identity_draw.bloodline", cx - 104, 64, () -> bloodline++));
        m_142416_(button("identity_draw.innate_origin", cx + 4, 64, () -> innateOrigin++));
        m_142416_(button("identity_draw.choose", cx - 104, 88, () -> choose(false)));
        m_142416_(button("identity_draw.random", cx + 4, 88, () -> choose(true)));
    }

    private Button button(String key, int x, int y, Runnable action) {
        return Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation." + key), b -> action.run())
                .m_252987_(x, y, 100, 20).m_253136_();
    }

    private void choose(boolean random) {
        Race race = pickedRace();
        String bloodlineId = race == Race.WU ? pick(WuBloodline.values(), bloodline).id()
                : race.hasBeastBloodline() ? pick(BeastLineage.initialValues(), bloodline).id() : "";
        ModNetwork.CHANNEL.sendToServer(random ? new ChooseOriginPacket(true, "", "", "", reconfigure)
                : new ChooseOriginPacket(false, pick(Identity.selectableOrigins(race), identity).id(),
                        pickedRoot(race).id(), pickedPhysique().id(), reconfigure, race.id(), bloodlineId,
                        pick(InnateOrigin.selectableFor(race), innateOrigin).id()));
        m_7379_();
    }

    private Physique pickedPhysique() {
        return pick(Physique.selectableValues(), physique);
    }

    /** The race the picked physique makes of the player's own. */
    private Race pickedRace() {
        return Physique.raceForPhysique(race(), pickedPhysique());
    }

    /** A race without a spirit root of its own (beast blood, the Wu) sends none. */
    private SpiritRoot pickedRoot(Race race) {
        return !race.hasSpiritRoot() || race.hasBeastBloodline() ? SpiritRoot.NONE
                : pick(SpiritRoot.selectableValues(), spiritRoot);
    }

    private Race race() {
        CultivationData data = f_96541_ == null || f_96541_.f_91074_ == null ? null
                : CultivationCapability.get(f_96541_.f_91074_).orElse(null);
        return data == null ? Race.HUMAN : data.getRace();
    }

    private static <T> T pick(List<T> values, int index) {
        return values.get(Math.floorMod(index, values.size()));
    }

    private static <T> T pick(T[] values, int index) {
        return pick(Arrays.asList(values), index);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFFFF);
        // The pick, a row under each heading: the physique's row names the race it makes.
        Race race = pickedRace();
        row(g, FatePlateArt.HeadingIcon.IDENTITY, Component.m_237115_(pick(Identity.selectableOrigins(race), identity).translationKey()), 112);
        row(g, FatePlateArt.HeadingIcon.SPIRIT_ROOT, AptitudePresentation.root(pickedRoot(race)), 122);
        row(g, FatePlateArt.HeadingIcon.PHYSIQUE, AptitudePresentation.physique(pickedPhysique()).m_6881_()
                .m_130946_(" / ").m_7220_(Component.m_237115_(race.translationKey())), 132);
        if (race == Race.WU) {
            row(g, FatePlateArt.HeadingIcon.BLOODLINE, pick(WuBloodline.values(), bloodline).displayName(), 142);
        } else if (race.hasBeastBloodline()) {
            row(g, FatePlateArt.HeadingIcon.BLOODLINE, pick(BeastLineage.initialValues(), bloodline).bloodlineName(), 142);
        }
        row(g, FatePlateArt.HeadingIcon.ORIGIN, AptitudePresentation.origin(pick(InnateOrigin.selectableFor(race), innateOrigin)), 152);
        // The last drawn origin, once the server has rolled one.
        OriginRandomizedPacket drawn = OriginRandomizedPacket.latest();
        if (drawn != null) {
            g.m_280653_(f_96547_, Component.m_237115_(Identity.byId(drawn.identityId()).translationKey()).m_130946_(" / ")
                    .m_7220_(AptitudePresentation.root(SpiritRoot.byId(drawn.spiritRootId()))).m_130946_(" / ")
                    .m_7220_(AptitudePresentation.physique(Physique.byId(drawn.physiqueId()))), f_96543_ / 2, 164, 0xFFFFFFFF);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    private void row(GuiGraphics g, FatePlateArt.HeadingIcon heading, Component text, int y) {
        FatePlateArt.headingIcon(g, heading, f_96543_ / 2 - 160, y, 9, FatePlateArt.GOLD);
        g.m_280653_(f_96547_, text, f_96543_ / 2, y, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
