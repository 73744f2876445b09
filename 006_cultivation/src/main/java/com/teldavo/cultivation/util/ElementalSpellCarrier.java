/*
 * Extends SpellOriginCarrier with access to the carried spell's element.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.spell.SpellElement;

public interface ElementalSpellCarrier extends SpellOriginCarrier {
    SpellElement spellElement();
}
