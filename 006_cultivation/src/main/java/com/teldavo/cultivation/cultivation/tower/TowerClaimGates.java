package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem;
import com.teldavo.cultivation.cultivation.sect.SectGuardResponse274;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Glue between tower claims and realm gates: decides which gates are
 *  tower-claim gates and translates claim verdicts into travel, panel,
 *  click and insertion outcomes. */
public final class TowerClaimGates {

    /** The player whose permitted edit is in progress on this thread;
     *  cleared by endEdit(). */
    private static final ThreadLocal<ServerPlayer> EDITOR = new ThreadLocal<>();

    private TowerClaimGates() {
    }

    /** A world origin item of the TOWER kind. */
    public static boolean isTowerOrigin(ItemStack stack) {
        // A null stack is never a tower origin.
        return stack != null
                && stack.m_41720_() instanceof SectWorldOriginItem origin
                && origin.kind() == SectWorldOriginItem.Kind.TOWER;
    }

    /** The server-side claims for the gate's level, or null off the
     *  server thread or on the client. */
    @Nullable
    private static TowerClaims274 claims(RealmGateCore gate) {
        // Saved data is read only on the server thread; every caller below has its own fallback
        // for null.
        return gate.m_58904_() instanceof ServerLevel server
                && server.m_7654_().m_18695_()
                ? SectSavedData.get(server).towerClaims : null;
    }

    /** True for a tower-claim gate: one holding a tower origin in its
     *  first slot, or one the claims treat as a channel gate. */
    public static boolean handles(RealmGateCore gate) {
        // Slot 0 is checked without saved data, so this answer holds even where claims() returns
        // null.
        if (isTowerOrigin(gate.inventory.m_8020_(0))) {
            return true;
        }
        TowerClaims274 claims = claims(gate);
        return claims != null && claims.channelGate(gate);
    }

    /** Lets the claims re-evaluate the gate after a change. */
    public static void refresh(RealmGateCore gate, boolean shapeValid) {
        TowerClaims274 claims = claims(gate);
        if (claims != null) {
            claims.refresh(gate, shapeValid);
        }
    }

    /** The traveller's destination as known to the claims, or null when
     *  no claims are available. */
    @Nullable
    public static RealmGateIndex.Address target(RealmGateCore gate) {
        TowerClaims274 claims = claims(gate);
        return claims == null ? null : claims.target(gate);
    }

    /** Gates not handled here admit everyone; handled gates defer to the
     *  claims and refuse when none are available. */
    public static boolean admits(RealmGateCore gate, LivingEntity traveler) {
        if (!handles(gate)) {
            return true;
        }
        TowerClaims274 claims = claims(gate);
        // A handled gate with no claims available refuses rather than admits.
        return claims != null && claims.admits(gate, traveler);
    }

    /** Panel permission for a gate holding a tower origin: true when
     *  editable, false when refused, null when the claims have no say. */
    @Nullable
    public static Boolean canEdit(RealmGateCore gate, Player player) {
        if (player == null || !isTowerOrigin(gate.inventory.m_8020_(0))) {
            return null;
        }
        TowerClaims274 claims = claims(gate);
        if (claims == null) {
            return null;
        }
        return switch (claims.verdict(gate, player)) {
            // An ALLOW verdict still gives false when the player check returns true.
            case ALLOW -> !player.m_5833_();
            case MEMBER_REFUSED, GUARDED -> false;
            // DEFAULT leaves the decision to the panel's usual rules.
            case DEFAULT -> null;
        };
    }

    /** Tells the claims the gate's origin was released, with the current
     *  editor if any. */
    public static void released(RealmGateCore gate) {
        TowerClaims274 claims = claims(gate);
        if (claims != null) {
            // EDITOR is null unless a permitted break opened a scope on this thread this tick.
            claims.released(gate, EDITOR.get());
        }
    }

    /**
     * The panel click gate for the origin slot of a tower gate. Returns
     * true when the click must not reach the menu: refused members get a
     * notice and guarded players the guarded refusal. QUICK_CRAFT, CLONE
     * and PICKUP_ALL clicks are never intercepted.
     */
    public static boolean interceptClick(RealmGateCore core, int slot,
            ClickType type, Player player) {
        // Only the origin slot of a gate already holding a tower origin is guarded; non-server
        // players pass.
        if (!(player instanceof ServerPlayer sp) || slot != 0
                || !isTowerOrigin(core.inventory.m_8020_(0))) {
            return false;
        }
        if (type == ClickType.QUICK_CRAFT || type == ClickType.CLONE || type == ClickType.PICKUP_ALL) {
            return false;
        }
        TowerClaims274 claims = claims(core);
        if (claims == null) {
            return false;
        }
        switch (claims.verdict(core, sp)) {
            case MEMBER_REFUSED -> {
                SectGuardResponse274.notice(sp, Component.m_237115_(
                        "sect.tower274.gate.member_refused"));
                return true;
            }
            case GUARDED -> {
                claims.guardedRefusal(core, sp);
                return true;
            }
            // ALLOW and DEFAULT let the click reach the menu.
            default -> {
                return false;
            }
        }
    }

    /** Opens the edit scope for a server player. */
    public static void beginEdit(Player player) {
        if (player instanceof ServerPlayer sp) {
            // A non-server player leaves any open scope unchanged.
            EDITOR.set(sp);
        }
    }

    /**
     * Clears the edit scope; does nothing when none is open.
     */
    public static void endEdit() {
        EDITOR.remove();
    }

    /** Slot acceptance: a server player is refused, with a notice, when
     *  the claims object to the stack; everything else may insert. */
    public static boolean mayInsert(RealmGateCore core, ItemStack stack,
            Player player) {
        // Non-server players insert unchecked; the server-side call decides.
        if (!(player instanceof ServerPlayer sp)) {
            return true;
        }
        TowerClaims274 claims = claims(core);
        if (claims == null) {
            return true;
        }
        var refusal = claims.placementRefusal(core, stack);
        if (refusal == null) {
            return true;
        }
        SectGuardResponse274.notice(sp, refusal);
        return false;
    }

    /** True when the position belongs to an endpoint gate whose guards
     *  are present; only answered on the server thread. */
    public static boolean guardedFrame(ServerLevel level, BlockPos pos) {
        // Off the server thread the frame reports unguarded instead of touching saved data.
        if (!level.m_7654_().m_18695_()) {
            return false;
        }
        TowerClaims274 claims = SectSavedData.get(level).towerClaims;
        RealmGateCore gate = claims.endpointGateAt(level, pos);
        return gate != null && claims.guardsPresent(gate, claims.claimByGate(gate.identity));
    }

    /** A fresh tower origin item linked to the sect, or empty when the
     *  sect has no name. */
    public static ItemStack linkedOrigin(SectSavedData data, String sect) {
        String name = data.sectNameOf(sect);
        if (name == null) {
            // An empty stack, not null, so callers can use the result directly.
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(ModItems.TOWER_WORLD_ORIGIN.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("SectId", sect);
        // The name is stored as serialized component text.
        tag.m_128359_("SectName", Component.Serializer.m_130703_(
                SectNameGenerator.display(name)));
        // Kind is stored by enum constant name, so renaming the constant changes what saved items
        // hold.
        tag.m_128359_("Kind", SectWorldOriginItem.Kind.TOWER.name());
        return stack;
    }

    /** A realm gate frame or core block. */
    public static boolean frame(BlockState state) {
        return state.m_60713_(RealmGateContent.FRAME.get())
                || state.m_60713_(RealmGateContent.CORE.get());
    }
}
