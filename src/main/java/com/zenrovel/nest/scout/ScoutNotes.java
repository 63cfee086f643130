/*
 * Turns a scout's base sketch into a locked map item and tags that item so `is` can recognise it
 * later. The scout overload works out the base owner's name through the nest's war memory, then
 * hands the sketch to the main builder. The builder paints each sketched tile into a fresh 128x128
 * colour grid and registers that grid as map data under a new id. It then adds up to four bed
 * markers and writes the lore: the owner variant when a name was found, otherwise the land
 * variant.
 */
package com.zenrovel.nest.scout;

import com.mojang.authlib.GameProfile;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.WarMaps;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** The scout's notes: a locked map of the sketched tiles, with the base owner's name in the lore. */
public final class ScoutNotes {
    /**
     * Key of the compound that marks an item as scout notes; `is` tests only for its presence, and
     * the compound holds the nest id and the tile count.
     */
    public static final String TAG = "zenrovel_scout_notes";
    /**
     * Side of the map pixel grid; the colour array holds SIZE * SIZE bytes indexed x + z * SIZE.
     */
    private static final int SIZE = 128;

    private ScoutNotes() {}

    /**
     * Maps a sketch cell kind to a map colour byte, giving kinds 1 and 8 the same colour at LOW
     * brightness; any kind outside 1..8 yields 0, so those pixels stay as the array's default.
     */
    static byte colour(int kind) {
        MapColor.Brightness b = MapColor.Brightness.NORMAL;
        MapColor c;
        switch (kind) {
            case 1 -> {
                c = MapColor.f_283761_;
                b = MapColor.Brightness.LOW;
            }
            case 2 -> c = MapColor.f_283927_;
            case 3 -> c = MapColor.f_283818_;
            case 4 -> c = MapColor.f_283864_;
            case 5 -> c = MapColor.f_283915_;
            case 6 -> c = MapColor.f_283762_;
            case 7 -> c = MapColor.f_283816_;
            case 8 -> { c = MapColor.f_283761_; b = MapColor.Brightness.LOW; }
            default -> { return 0; } // unknown
        }
        return c.m_284523_(b);
    }

    public static ItemStack stack(ServerLevel level, ScoutZombie scout) {
        BaseMap.Sketch s = scout.sketch();
        String name = null;
        // The name lookup needs a nest id and a server; otherwise name stays null and the lore
        // falls back to the land variant.
        if (scout.nestId() != 0 && level.m_7654_() != null) {
            Nest nest = NestManager.byId(level.m_7654_().m_129783_(), scout.nestId());
            BlockPos base = scout.base();
            // WarMaps.near runs only when both the nest and the scout's base are known, and a
            // target memory without an owner also leaves the name null.
            NestMemory.TargetMemory t = nest != null && base != null ? WarMaps.near(nest, base) : null;
            if (t != null && t.owner() != null) name = name(level, t.owner());
        }
        return stack(level, s, scout.nestId(), name);
    }

    public static ItemStack stack(ServerLevel level, BaseMap.Sketch s, int nestId, @Nullable String name) {
        int ox = BaseMap.originX(s.origin), oz = BaseMap.originZ(s.origin);
        CompoundTag data = new CompoundTag();
        data.m_128359_("dimension", "minecraft:overworld");
        // The centre sits 40 blocks past the sketch origin at scale 0, so pixel 24, where the
        // drawing starts, lines up with the origin itself.
        data.m_128405_("xCenter", ox + 40);
        data.m_128405_("zCenter", oz + 40);
        data.m_128344_("scale", (byte) 0);
        data.m_128379_("trackingPosition", false);
        data.m_128379_("unlimitedTracking", false);
        data.m_128379_("locked", true);

        byte[] colors = new byte[SIZE * SIZE];
        // 4x4 tiles of 10 cells, each cell drawn 2x2: an 80 pixel square centred on the map
        int border = 24;
        for (int i = 0; i < s.tileIds.size(); i++) {
            int id = s.tileIds.get(i);
            byte[] cell = s.tileCells.get(i);
            // Tile ids run 0..15 in a 4x4 grid. Example: id 5 gives px0 = 10 and pz0 = 10; its
            // cell k = 23 lands at px 13, pz 12, and is painted on pixels x 50..51, z 48..49.
            int px0 = (id % 4) * 10;
            int pz0 = (id / 4) * 10;
            for (int k = 0; k < 100; k++) {
                byte color = colour(BaseMap.get(cell, k));
                int px = px0 + k % 10, pz = pz0 + k / 10;
                for (int dx = 0; dx < 2; dx++)
                    for (int dz = 0; dz < 2; dz++)
                        colors[(border + px * 2 + dx) + (border + pz * 2 + dz) * SIZE] = color;
            }
        }
        data.m_128382_("colors", colors);
        data.m_128365_("banners", new ListTag());
        data.m_128365_("frames", new ListTag());

        // The id and the saved data both come from the overworld when a server is present, so the
        // map resolves there whatever level the scout stands in.
        int mapId = level.m_7654_() != null ? level.m_7654_().m_129783_().m_7354_() : level.m_7354_();
        ServerLevel storage = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        storage.m_142325_(MapItem.m_42848_(mapId), MapItemSavedData.m_164807_(data));

        ItemStack stack = new ItemStack(Items.f_42573_);
        var tag = stack.m_41784_();
        tag.m_128405_("map", mapId);
        int n = 0;
        for (BaseMap.Mark a : s.marks) {
            // Only BED marks are drawn, at most four, named bed0..bed3; n grows only when a marker
            // is actually added, so other kinds use up no slots.
            if (a.kind() != BaseMap.Kind.BED || n >= 4) continue;
            // Mark coordinates are doubled like the painted cells, which puts each marker over its
            // pixel pair.
            BlockPos at = new BlockPos(ox + a.x() * 2, 0, oz + a.z() * 2);
            MapItemSavedData.m_77925_(stack, at, "bed" + n++, MapDecoration.Type.RED_X);
        }
        CompoundTag own = new CompoundTag();
        own.m_128405_("Nest", nestId);
        own.m_128405_("Tiles", s.tileIds.size());
        tag.m_128365_(TAG, own);
        stack.m_41714_(Component.m_237115_("item.zenrovel.scout_notes")
                .m_130938_(st -> st.m_131155_(false)));
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = new ListTag();
        // The 16 is the tile count of a full 4x4 sketch, so the lore shows how many of the 16
        // tiles were sketched.
        Component note = name != null
                ? Component.m_237110_("zenrovel.scout.notes.base", name, s.tileIds.size(), 16)
                : Component.m_237110_("zenrovel.scout.notes.land", s.tileIds.size(), 16);
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(note)));
        display.m_128365_("Lore", lore);
        return stack;
    }

    public static boolean is(ItemStack s) {
        return s.m_150930_(Items.f_42573_) && s.m_41783_() != null && s.m_41783_().m_128441_(TAG);
    }

    @Nullable
    public static String name(ServerLevel level, UUID uuid) {
        // An online player's name wins; otherwise the server's profile cache is asked, and null
        // comes back when neither knows the UUID.
        ServerPlayer online = level.m_7654_().m_6846_().m_11259_(uuid);
        if (online != null) return online.m_6302_();
        GameProfileCache cache = level.m_7654_().m_129927_();
        return cache != null ? cache.m_11002_(uuid).map(GameProfile::getName).orElse(null) : null;
    }
}
