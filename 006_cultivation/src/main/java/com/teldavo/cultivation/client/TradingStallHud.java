/*
 * Draws one or two centered lines above the hotbar area describing the trading stall block entity
 * under the crosshair. render runs after each GUI frame: pointedStall finds the stall, and
 * describe builds the lines from translation keys prefixed "stall.teldavo_cultivation.hud_". The
 * built lines are cached in static fields and rebuilt only when the stall object, its revision,
 * the width, whether the player holds payment, or the language changes. number and shortName
 * shorten values and names to fit the width.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.trading.StallAmount;
import com.teldavo.cultivation.trading.StallEvents;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="teldavo_cultivation",value=Dist.CLIENT)
public final class TradingStallHud {
	/**
	 * Weak so the cache alone does not keep a stall object reachable; cleared whenever no stall is
	 * pointed at.
	 */
	private static WeakReference<TradingStallBlockEntity>cached=new WeakReference<>(null);
	/**
	 * revision, width, paying and language are the cache key that render compares before reusing
	 * lines.
	 */
	private static int revision,width;
	private static boolean paying;
	private static String language;
	private static List<Component>lines=List.of();

	private TradingStallHud(){}

	private static TradingStallBlockEntity pointedStall(Minecraft mc){
		// Any failed guard, including a hit that is not a block hit or whose position fails the
		// check, yields null, so render only ever sees a stall or null.
		if(mc.f_91073_==null||mc.f_91074_==null||mc.f_91066_.f_92062_||mc.f_91080_!=null||!(mc.f_91077_ instanceof BlockHitResult hit)||hit.m_6662_()!=HitResult.Type.BLOCK||!mc.f_91073_.m_46805_(hit.m_82425_()))return null;
		return mc.f_91073_.m_7702_(hit.m_82425_())instanceof TradingStallBlockEntity stall?stall:null;
	}

	private static MutableComponent text(String key,Object...args){return Component.m_237110_("stall.teldavo_cultivation.hud_"+key,args);}

	/**
	 * Line breaks become spaces so the name stays on one line; an over-wide name is cut to the
	 * width minus the ellipsis (at least 8 px), so very small widths can still overflow.
	 */
	private static String shortName(Component name,int pixels){
		Font font=Minecraft.m_91087_().f_91062_;
		String plain=name.getString().replace('\n',' ').replace('\r',' ');
		if(font.m_92895_(plain)<=pixels)return plain;
		return font.m_92834_(plain,Math.max(8,pixels-font.m_92895_("…")))+"…";
	}

	private static String number(BigInteger n){
		// Up to 9 digits print in full; 1234567890 has 10 digits and becomes "~1.23e9".
		String s=n.toString();if(s.length()<=9)return s;
		return "~"+s.charAt(0)+"."+s.substring(1,3)+"e"+(s.length()-1);
	}

	/**
	 * Checks run in order (empty, inactive, sold out, stock below one sale, no prices), and the
	 * first match replaces the price line.
	 */
	private static List<Component> describe(TradingStallBlockEntity stall,int available,boolean holdsPayment){
		if(stall.product.m_41619_())return List.of(text("empty"),text("details"));
		MutableComponent counts=text("counts",stall.saleAmount,number(stall.stock));
		// The name gets what remains after the counts and a 10 px gap, but never less than 30 px.
		String name=shortName(stall.product.m_41786_(),Math.max(30,available-Minecraft.m_91087_().f_91062_.m_92852_(counts)-10));
		Component first=Component.m_237113_(name+" ").m_7220_(counts);

		if(!stall.active)return List.of(first,text("inactive"));
		if(stall.stock.signum()==0)return List.of(first,text("sold_out"));
		if(stall.stock.compareTo(BigInteger.valueOf(stall.saleAmount))<0)return List.of(first,text("short_stock"));
		if(stall.prices.isEmpty())return List.of(first,text("no_price"));

		MutableComponent price=Component.m_237119_();
		// At most two prices are listed; with four, two are shown and more_prices gets 2.
		int shown=Math.min(2,stall.prices.size());
		for(int i=0;i<shown;i++){
			if(i>0)price.m_130946_(" + ");
			StallAmount p=stall.prices.get(i);
			// Each price name gets available/6 clamped to 24–72 px, e.g. 300 gives 50.
			price.m_130946_(shortName(p.item.m_41786_(),Math.max(24,Math.min(72,available/6)))+" ×"+number(p.count));
		}
		if(stall.prices.size()>shown)price.m_7220_(text("more_prices",stall.prices.size()-shown));
		MutableComponent second=text("price",price);
		MutableComponent controls=text(holdsPayment?"controls":"hold_controls");
		// If price, controls and a 12 px gap exceed the width, the controls hint becomes the
		// details key.
		if(Minecraft.m_91087_().f_91062_.m_92852_(second)+Minecraft.m_91087_().f_91062_.m_92852_(controls)+12>available)controls=text("details");
		second.m_130946_(" · ").m_7220_(controls);
		return List.of(first,second);
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event){
		Minecraft mc=Minecraft.m_91087_();
		TradingStallBlockEntity stall=pointedStall(mc);
		// Clearing here forces a rebuild when the player looks back at the same stall.
		if(stall==null){cached.clear();lines=List.of();return;}
		GuiGraphics g=event.getGuiGraphics();
		// Screen width minus a 24 px margin, clamped to 100–420.
		int available=Math.max(100,Math.min(420,g.m_280182_()-24));
		boolean holdsPayment=StallEvents.holdingPayment(stall,mc.f_91074_);
		String lang=mc.m_91102_().m_264236_();
		if(cached.get()!=stall||revision!=stall.revision||width!=available||paying!=holdsPayment||!lang.equals(language)){
			cached=new WeakReference<>(stall);revision=stall.revision;width=available;paying=holdsPayment;language=lang;
			lines=describe(stall,available,holdsPayment);
		}
		int stack=mc.f_91065_ instanceof ForgeGui gui?Math.max(39,Math.max(gui.leftHeight,gui.rightHeight)):49;
		// E.g. a stack of 39 gives bottom 81; with two lines on a 240 px screen, y = 240 − 81 − 11
		// = 148, never above 4.
		int bottom=Math.max(59,stack)+22;
		int y=Math.max(4,g.m_280206_()-bottom-(lines.size()-1)*11);
		for(int i=0;i<lines.size();i++){
			Component line=lines.get(i);
			int pixels=mc.f_91062_.m_92852_(line);
			// Only lines wider than the available width shrink; drawing at −pixels/2 after
			// translating to the screen centre keeps them centered.
			float scale=Math.min(1f,(float)available/Math.max(1,pixels));
			// Push and pop keep each line's translate and scale from leaking into later GUI
			// drawing.
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(g.m_280182_()/2f,y+i*11,0f);
			g.m_280168_().m_85841_(scale,scale,1f);
			g.m_280614_(mc.f_91062_,line,-pixels/2,0,i==0?0xFFF1E5C8:0xFFD5C4A6,true);
			g.m_280168_().m_85849_();
		}
	}
}
