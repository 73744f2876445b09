/*
 * A consumable material that adds qi to a player's cultivation data. In the two preparatory realms
 * it also records one progression credit under the item's id. apply holds all the rules and
 * returns whether it changed anything. The use handler calls it on the server and, on success,
 * consumes one item, syncs, and messages players in those realms. The tooltip picks its source
 * lines by whether the id is a soul material and whether the item is rare.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * apply refuses null data, soul state and tribulation. Outside QI_REFINING and FOUNDATION_BUILDING
 * it also refuses when qi is already at or above max; inside those realms it always proceeds and
 * adds a credit. It then passes current qi plus 20 if rare or 5 otherwise, so 40 becomes 45. In
 * the use handler the later orElseThrow only runs after apply succeeded, which required non-null
 * data.
 */
public final class DarkDaoMaterialItem extends Item{private final String id;private final boolean rare; public DarkDaoMaterialItem(Properties p,String id,boolean rare){super(p);this.id=id;this.rare=rare;} public boolean apply(CultivationData d){if(d==null||d.isSoulState()||d.isInTribulation()) return false; boolean prep=d.getRealm()==Realm.QI_REFINING||d.getRealm()==Realm.FOUNDATION_BUILDING; if(!prep&&d.getCurrentQi()>=d.getMaxQi())return false; if(prep)d.progression().addCredit(id,1); d.setCurrentQi(d.getCurrentQi()+(rare?20:5)); return true;} @Override public InteractionResultHolder<ItemStack> m_7203_(Level l,Player p,InteractionHand h){ItemStack s=p.m_21120_(h);if(l.f_46443_)return InteractionResultHolder.m_19090_(s); if(p instanceof ServerPlayer sp&&apply(CultivationCapability.get(p).orElse(null))){if(!p.m_150110_().f_35937_)s.m_41774_(1);p.m_36335_().m_41524_(this,10);CapabilityEvents.syncToClient(sp);CultivationData d=CultivationCapability.get(p).orElseThrow();if(d.getRealm()==Realm.QI_REFINING||d.getRealm()==Realm.FOUNDATION_BUILDING)sp.m_5661_(Component.m_237110_("message.teldavo_cultivation.dark_route.prepared",m_41466_()),true);return InteractionResultHolder.m_19096_(s);} return InteractionResultHolder.m_19100_(s);}
 /**
  * Soul materials are soul_residue and nether_soul_jade. They list two techniques and add a reaper
  * line, while others list three. Percentages round 100 times the float, giving a chance of 8 or
  * 30 and a reaper value of 5 or 20. The count is 1 when rare and 1–2 otherwise.
  */
 @Override public void m_7373_(ItemStack s,Level l,List<Component> lines,TooltipFlag f){lines.add(Component.m_237110_("tooltip.teldavo_cultivation.dark_route.material",rare?20:5));lines.add(Component.m_237115_("tooltip.teldavo_cultivation.dark_route."+id));lines.add(Component.m_237115_("tooltip.teldavo_cultivation.section.obtain").m_130940_(net.minecraft.ChatFormatting.DARK_AQUA));boolean soul=id.equals("soul_residue")||id.equals("nether_soul_jade");source(lines,soul?"soul":"demonic");if(soul)source(lines,"soul_techniques",technique("yinluo_demon_canon"),technique("taixuan_extinction"));else source(lines,"demonic_techniques",technique("bloodthirst_demon_art"),technique("yinluo_demon_canon"),technique("taixuan_extinction"));source(lines,"chance",Math.round(100*(rare?0.08F:0.30F)),rare?"1":"1–2");if(soul)source(lines,"reaper",Math.round(100*(rare?0.05F:0.20F)),rare?"1":"1–2");source(lines,"corpse");}
 /**
  * source prefixes the key with the dark_route source path, fills its placeholders from args and
  * colours the line GRAY.
  */
 private static Component technique(String id){return Component.m_237115_("technique.teldavo_cultivation."+id);} private static void source(List<Component> lines,String key,Object... args){lines.add(Component.m_237110_("tooltip.teldavo_cultivation.dark_route.source."+key,args).m_130940_(net.minecraft.ChatFormatting.GRAY));}}
