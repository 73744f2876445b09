/*
 * Binds an office role written on a sect token to the holder's current term of office. `Receipt`
 * tracks the holder's sect, role and a random term id, and starts a new term when either the sect
 * or the role changes. `stamp` writes those values plus the owner into the token's tag under
 * `KEY`, and `matches` compares them back. `valid` works out the owning UUID and leaves the final
 * check to `SectSavedData`.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.item.SectTokenItem;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Office credential stamped on sect tokens; validity is checked against saved sect data. */
public final class SectOfficeToken275 {
    public static final String KEY = "SectOffice275";

    /** Holder's record of the current office term; a new term is started whenever sect or role changes. */
    public static final class Receipt {
        String sect = "";
        SectRole role = SectRole.NONE;
        UUID term = UUID.randomUUID();
        boolean issued;

        /**
         * An empty sect counts as unset and is adopted without starting a new term. Any change of
         * sect or role draws a new term and clears `issued`. It returns true whenever the receipt
         * changed.
         */
        boolean observe(String currentSect, SectRole currentRole) { boolean adopted = sect.isEmpty(); if (adopted) { sect = currentSect; } if (sect.equals(currentSect) && role == currentRole) { return adopted; } sect = currentSect; role = currentRole; term = UUID.randomUUID(); issued = false; return true; }
        Receipt copy() { Receipt r = new Receipt(); r.sect = sect; r.role = role; r.term = term; r.issued = issued; return r; }
        CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128359_("Sect", sect); t.m_128359_("Role", role.id()); t.m_128362_("Term", term); t.m_128379_("Issued", issued); return t; }
        /**
         * With no `KEY` compound, the legacy role is used and `issued` is true. A missing Term
         * keeps the random term assigned at construction.
         */
        static Receipt load(CompoundTag parent, SectRole legacyRole) { Receipt r = new Receipt(); if (!parent.m_128425_(KEY, 10)) { r.role = legacyRole; r.issued = true; return r; } CompoundTag t = parent.m_128469_(KEY); r.sect = t.m_128461_("Sect"); r.role = SectRole.byId(t.m_128461_("Role")); if (t.m_128403_("Term")) { r.term = t.m_128342_("Term"); } r.issued = t.m_128471_("Issued"); return r; }
    }

    private SectOfficeToken275() {}

    /**
     * `matches` fails for any role outside these six.
     */
    public static boolean office(SectRole role) { return role == SectRole.MASTER || role == SectRole.ELDER || role == SectRole.GRAND_ELDER || role == SectRole.ANCESTOR || role == SectRole.DIRECT_DISCIPLE || role == SectRole.INNER_DISCIPLE; }
    public static SectRole role(ItemStack stack) { return SectRole.byId(stack.m_41783_() == null ? "" : stack.m_41783_().m_128469_(KEY).m_128461_("Role")); }
    public static boolean credential(ItemStack stack) { return stack.m_41720_() instanceof SectTokenItem && stack.m_41783_() != null && stack.m_41783_().m_128425_(KEY, 10); }
    /**
     * GRAND_ELDER shares the ELDER name key.
     */
    public static String nameKey(ItemStack stack) { SectRole role = role(stack); return "item.teldavo_cultivation.sect_token.office_" + (role == SectRole.GRAND_ELDER ? SectRole.ELDER.id() : role.id()); }
    public static void stamp(ItemStack stack, String sect, UUID owner, Receipt receipt) { CompoundTag t = new CompoundTag(); t.m_128359_("Sect", sect); t.m_128362_("Owner", owner); t.m_128359_("Role", receipt.role.id()); t.m_128362_("Term", receipt.term); stack.m_41784_().m_128365_(KEY, t); }
    /**
     * Owner, term, sect and role must all agree, and the role must match both the receipt and the
     * stamp.
     */
    public static boolean matches(ItemStack stack, String sect, UUID owner, Receipt receipt) { if (!credential(stack)) return false; CompoundTag t = stack.m_41783_().m_128469_(KEY); return office(receipt.role) && t.m_128403_("Owner") && owner.equals(t.m_128342_("Owner")) && t.m_128403_("Term") && receipt.term.equals(t.m_128342_("Term")) && sect.equals(t.m_128461_("Sect")) && receipt.role == role(stack); }
    /**
     * A stack without a credential passes. A bearer with maid cultivation state is judged by that
     * state's owner. A null owner fails.
     */
    public static boolean valid(ItemStack stack, Entity bearer, ServerLevel home) { if (!credential(stack)) return true; UUID owner = bearer.m_20148_(); if (bearer instanceof LivingEntity living) { MaidCultivationState maid = MaidCultivationAccess.find(living); if (maid != null) owner = maid.owner(); } return owner != null && SectSavedData.get(home).officeTokenValid(stack, owner); }
}
