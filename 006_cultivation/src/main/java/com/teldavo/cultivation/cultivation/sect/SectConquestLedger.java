/*
 * Works on a root tag whose "Sects" compound maps sect ids to sect compounds. compatible() checks
 * that the conqueror and the defeated sect share no row ids, either across whole compounds or
 * within each named group. move() runs that check first, then copies the defeated sect's rows into
 * the conqueror and removes the defeated entry. retire() only removes a sect.
 */
package com.teldavo.cultivation.cultivation.sect;

import net.minecraft.nbt.CompoundTag;

/** Transfers per-sect NBT ledger rows from one sect to another. */
final class SectConquestLedger{private SectConquestLedger(){}
/**
 * An empty source is always disjoint.
 */
static boolean disjoint(CompoundTag target,CompoundTag source){for(String id:source.m_128431_())if(target.m_128441_(id))return false;return true;}
/**
 * A missing sect or group reads as an empty compound, so it never collides.
 */
static boolean compatible(CompoundTag root,String defeated,String conqueror,String...groups){CompoundTag all=root.m_128469_("Sects"),target=all.m_128469_(conqueror),source=all.m_128469_(defeated);if(groups.length==0)return disjoint(target,source);for(String group:groups)if(!disjoint(target.m_128469_(group),source.m_128469_(group)))return false;return true;}
/**
 * A collision throws before anything is written. A defeated sect with no compound entry leaves the
 * root unchanged. Revision is bumped only in group mode, to the larger revision plus one: 4 and 7
 * give 8. Groups and the conqueror are put back explicitly because reading a missing key gives a
 * new tag that is not attached.
 */
static void move(CompoundTag root,String defeated,String conqueror,String...groups){if(!compatible(root,defeated,conqueror,groups))throw new IllegalStateException("Conquest ledger collision");CompoundTag all=root.m_128469_("Sects");if(!all.m_128425_(defeated,10))return;CompoundTag source=all.m_128469_(defeated),target=all.m_128469_(conqueror);if(groups.length==0)copyRows(target,source);else{for(String group:groups){CompoundTag out=target.m_128469_(group);copyRows(out,source.m_128469_(group));target.m_128365_(group,out);}target.m_128356_("Revision",Math.max(target.m_128454_("Revision"),source.m_128454_("Revision"))+1L);}all.m_128365_(conqueror,target);all.m_128473_(defeated);}
/**
 * Each row is copied, so the conqueror does not share tag objects with the removed sect, and rows
 * with the same id are overwritten.
 */
static void copyRows(CompoundTag target,CompoundTag source){for(String id:source.m_128431_())target.m_128365_(id,source.m_128423_(id).m_6426_());}
/**
 * Removes the sect's whole entry without moving any rows.
 */
static void retire(CompoundTag root,String sect){root.m_128469_("Sects").m_128473_(sect);}
}
