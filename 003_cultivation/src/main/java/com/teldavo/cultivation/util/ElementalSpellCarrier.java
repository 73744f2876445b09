package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.spell.SpellElement;

/**
 * Something that carries a {@link SpellElement}, so other code can react to the element without naming a concrete
 * class.
 */
public interface ElementalSpellCarrier {
    /**
     * Returns the element this carrier holds for other code to react to.
     */
    SpellElement spellElement();
}
