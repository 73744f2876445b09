package com.teldavo.cultivation.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Type-strict semantic equality for persisted payloads. Numeric-floating NBT
 * values compare by IEEE bit pattern (so -0.0 differs from +0.0 and NaN
 * matches NaN), list element types must be equal, and compound key sets
 * must match exactly.
 */
public final class NbtPayloadEquality {
	private NbtPayloadEquality() {
	}

	public static boolean matches(Tag expected, Tag actual) {
		if (expected == actual) {
			return true;
		}
		// The tag type check must pass before the typed branches below, so each branch only ever
		// pairs tags of the same kind.
		if (expected == null || actual == null || expected.m_7060_() != actual.m_7060_()) {
			return false;
		}
		if (expected instanceof FloatTag left && actual instanceof FloatTag right) {
			return Float.floatToIntBits(left.m_7057_()) == Float.floatToIntBits(right.m_7057_());
		}
		if (expected instanceof DoubleTag left && actual instanceof DoubleTag right) {
			return Double.doubleToLongBits(left.m_7061_()) == Double.doubleToLongBits(right.m_7061_());
		}
		if (expected instanceof CompoundTag left && actual instanceof CompoundTag right) {
			var keys = left.m_128431_();
			// The key sets must be equal before recursing, so extra keys on either side fail the
			// match even when shared keys agree.
			if (!keys.equals(right.m_128431_())) {
				return false;
			}
			for (String key : keys) {
				if (!matches(left.m_128423_(key), right.m_128423_(key))) {
					return false;
				}
			}
			return true;
		}
		if (expected instanceof ListTag left && actual instanceof ListTag right) {
			// Element types are compared even for empty lists, so two empty lists of different
			// types do not match.
			if (left.size() != right.size() || left.m_7264_() != right.m_7264_()) {
				return false;
			}
			for (int index = 0; index < left.size(); index++) {
				if (!matches(left.get(index), right.get(index))) {
					return false;
				}
			}
			return true;
		}
		// Every remaining tag type uses its own equals.
		return expected.equals(actual);
	}
}
