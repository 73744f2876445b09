// Stand-in for Minecraft's InputConstants: keys and mouse buttons as typed input values.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** Where an input value comes from. */
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        /** getOrCreate: the input of this type with the value */
        public Key m_84895_(int value) {
            return new Key(this, value);
        }
    }

    /** One key or mouse button. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** the input type */
        public Type type() {
            return type;
        }

        /** the key code, scan code or button */
        public int value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }

    /** getKey(keyCode, scanCode): the key with that code (its scan code when the code is unknown) */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }
}
