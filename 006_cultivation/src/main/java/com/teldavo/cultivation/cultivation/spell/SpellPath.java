/*
 * Each path's id is the suffix of its translation key "spell_path.teldavo_cultivation.<id>", so
 * renaming an id needs a matching language entry.
 */
package com.teldavo.cultivation.cultivation.spell;

import net.minecraft.network.chat.Component;

/** Player-facing paths attached to spells. */
public enum SpellPath {
	BLOOD_PATH("blood_path"),
	SOUL_PATH("soul_path"),
	DEMONIC_PATH("demonic_path"),
	SWORD_PATH("sword_path"),
	BODY_PATH("body_path"),
	BEAST_PATH("beast_path"),
	HARMONY("harmony"),
	BUDDHIST_PATH("buddhist_path");

	private final String id;

	SpellPath(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public Component displayName() {
		return Component.m_237115_("spell_path.teldavo_cultivation." + id);
	}
}
