package com.zenrovel.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.hq.WarMapArt;
import com.zenrovel.network.ModNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client cache of the war-map sheets sent by the server, keyed by nest and map id.
 *  Holds at most MAX sheets (least recently used dropped first) and frees a sheet's
 *  texture once it has gone unseen for RELEASE_MS. */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class WarMapClient {
	private WarMapClient() {
	}

	public static final class Sheet {
		int nest;
		int map;
		int ver;
		/**
		 * Holds 800 cells until the first packet arrives. The shared EMPTY sheet keeps these
		 * defaults for good.
		 */
		byte[] cells = new byte[800];
		short tiles;
		byte[] marks = new byte[0];
		String owner = "";
		@Nullable DynamicTexture texture;
		@Nullable ResourceLocation location;
		int baked = -1;
		long seen;

		/** True while no tiles have been sent for this sheet. */
		public boolean empty() {
			// Tiles are read as unsigned, so values above 32767 still count as non-empty.
			return (tiles & 0xFFFF) == 0;
		}

		/** The owner string as sent by the server; empty until known. */
		public String owner() {
			return this.owner;
		}

		/** Village sheets carry "#v:x,z" as owner and are titled by those coordinates. */
		public Component title() {
			if (VillageMaps.isVillage(this.map) && this.owner.startsWith("#v:")) {
				// The split limit of 2 keeps any extra commas in the z part.
				String[] xz = this.owner.substring("#v:".length()).split(",", 2);
				if (xz.length == 2)
					return Component.m_237110_("zenrovel.warmap.village", xz[0], xz[1]);
			}
			return Component.m_237110_("zenrovel.warmap.title", this.owner.isEmpty() ? "???" : this.owner);
		}

		/** Marks as (kind, x, z) byte triples, drawn by the renderer as labels. */
		public byte[] marks() {
			return this.marks;
		}
	}

	public static final int MAX = 32;
	public static final long RELEASE_MS = 60_000;

	/**
	 * Access order makes get() refresh recency, so the iterator's first entry is the least
	 * recently used.
	 */
	private static final LinkedHashMap<Long, Sheet> CACHE = new LinkedHashMap<>(16, 0.75f, true);
	private static final Sheet EMPTY = new Sheet();

	private static long key(int nest, int map) {
		// Nest fills the high 32 bits and map the low 32. Masking stops a negative map from
		// sign-extending over nest.
		return ((long) nest << 32) | (map & 0xFFFFFFFFL);
	}

	/** Stores a sheet received from the server, evicting the least recently used beyond MAX. */
	public static void accept(ModNetwork.WarMapPacket p) {
		long key = key(p.nest(), p.map());
		Sheet s = CACHE.get(key);
		if (s == null) {
			s = new Sheet();
			CACHE.put(key, s);
			// The new sheet is the most recent entry, so eviction never removes it.
			while (CACHE.size() > MAX) {
				Iterator<Sheet> eldest = CACHE.values().iterator();
				// The texture is released before the entry is removed, so no registered texture is
				// left behind.
				release(eldest.next());
				eldest.remove();
			}
		}
		s.nest = p.nest();
		s.map = p.map();
		// A changed version forces a rebake. baked stays -1 until texture() bakes again.
		if (p.ver() != s.ver || s.baked < 0)
			s.baked = -1;
		s.ver = p.ver();
		s.cells = p.cells();
		s.tiles = p.tiles();
		s.marks = p.marks();
		s.owner = p.owner();
	}

	/** The cached sheet for this map, or the shared empty sheet. */
	public static Sheet sheet(int nest, int map) {
		// Map ids of 0 or below always get the shared empty sheet and are never looked up.
		Sheet s = (map > 0) ? CACHE.get(key(nest, map)) : null;
		return s != null ? s : EMPTY;
	}

	/** The sheet's texture, rebaked when its version changed. */
	public static ResourceLocation texture(Sheet s) {
		// Marks the sheet as in use, which holds off release for RELEASE_MS.
		s.seen = Util.m_137550_();
		if (s.texture == null) {
			s.texture = new DynamicTexture(240, 160, false);
			// The location is created again after each release, because release drops it.
			s.location = Minecraft.m_91087_().m_91097_().m_118490_("zenrovel_war_map", s.texture);
			s.baked = -1;
		}
		if (s.baked != s.ver || s.baked < 0) {
			// The seed mixes nest and map ids, so different maps bake differently.
			int[] argb = WarMapArt.bake(s.cells, s.tiles, s.marks, s.nest * 1000003L + s.map);
			NativeImage image = s.texture.m_117991_();
			if (image != null) {
				for (int y = 0; y < 160; y++)
					for (int x = 0; x < 240; x++) {
						int c = argb[y * 240 + x];
						// NativeImage stores ABGR; swap red and blue of WarMapArt's ARGB.
						image.m_84988_(x, y, (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF));
					}
				// Uploads the pixels to the GPU; editing the image alone does not update what is
				// drawn.
				s.texture.m_117985_();
			}
			s.baked = s.ver;
		}
		return s.location;
	}

	private static void release(Sheet s) {
		if (s.texture != null && s.location != null)
			Minecraft.m_91087_().m_91097_().m_118513_(s.location);
		s.texture = null;
		s.location = null;
		s.baked = -1;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Checks only once every 20 ticks, on the END phase.
		if (event.phase != TickEvent.Phase.END || ++ticks % 20 != 0)
			return;
		long now = Util.m_137550_();
		List<Sheet> all = new ArrayList<>(CACHE.values());
		// EMPTY is not in CACHE but may hold a texture, so it is aged out too.
		all.add(EMPTY);
		for (Sheet s : all)
			if (s.texture != null && now - s.seen > RELEASE_MS)
				release(s);
	}

	private static int ticks;

	/** Frees every sheet when leaving a world. */
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		for (Map.Entry<Long, Sheet> e : CACHE.entrySet())
			release(e.getValue());
		// Sheets are released before the clear, so every texture is freed.
		CACHE.clear();
		release(EMPTY);
	}
}
