package com.zenrovel.nest;

import com.zenrovel.ZenroVel;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.nest.village.Settlers;
import com.zenrovel.nest.village.VillageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All persistent world state of the nest layer, stored with the overworld's saved data under
 * {@link #NAME}.
 */
public class NestWorldData extends SavedData {

    /**
     * Save file name; changing it orphans existing world data.
     */
    public static final String NAME = "zenrovel_nests";
    /** Format of the file. Files without a version are read as v1. */
    public static final int DATA_VERSION = 1;
    /** Maximum number of kept ruins. */
    public static final int MAX_RUINS = 64;
    /**
     * Top-level keys this class reads and writes; everything else is carried over unchanged.
     */
    private static final Set<String> KEYS = Set.of(
            "DataVersion", "NextId", "FoundTurn", "FoundedToday",
            "Nests", "Ruins", "Homes", "Villages", "VillageMapSeq", "Settlers", "Mercs");

    /**
     * Ids start at 1; 0 and negative ids are treated as invalid on load.
     */
    public int nextId = 1;
    public int foundTurn;
    /** Day of the last founding; {@code -1} = none. */
    public long foundedDay = -1;
    public int foundedCount;
    public final List<Nest> nests = new ArrayList<>();
    /** Dissolved nests, newest at the end; max {@link #MAX_RUINS} — the oldest falls out first. */
    public final List<Ruin> ruins = new ArrayList<>();
    public HomeRegistry homes = new HomeRegistry();
    public VillageRegistry villages = new VillageRegistry();
    public final List<Settlers.Record> settlers = new ArrayList<>();
    public MercRegistry mercs = new MercRegistry();

    /** Top-level entries of the last load that this version does not know, written back on save. */
    private CompoundTag unknown = new CompoundTag();

    /**
     * Lookup index derived from {@link #nests}; not saved, rebuilt on load and on {@link #changed()}.
     */
    private NestIndex index = NestIndex.build(List.of());

    public static NestWorldData get(ServerLevel overworld) {
        return overworld.m_8895_()
                .m_164861_(NestWorldData::load, NestWorldData::new, NAME);
    }

    public NestIndex index() {
        return index;
    }

    /**
     * Rebuilds the index after {@link #nests} was modified and marks the data dirty.
     */
    public void changed() {
        // Every change to nests must go through here, or index() serves stale lookups.
        this.index = NestIndex.build(this.nests);
        m_77762_();
    }

    @Nullable
    public Nest byId(int id) {
        for (Nest n : nests) {
            if (n.id == id) return n;
        }
        return null;
    }

    /**
     * Appends a ruin, dropping the oldest ones beyond {@link #MAX_RUINS}.
     */
    public void addRuin(Ruin ruin) {
        ruins.add(ruin);
        while (ruins.size() > MAX_RUINS) {
            // Removes from the front, where the oldest ruin sits, until at most MAX_RUINS remain;
            // a load with more ruins keeps only the newest 64.
            ruins.remove(0);
        }
    }

    public static NestWorldData load(CompoundTag tag) {
        NestWorldData data = new NestWorldData();
        // A newer version is still loaded; its unknown keys survive through the unknown tag.
        int fileVersion = tag.m_128441_("DataVersion") ? tag.m_128451_("DataVersion") : 1;
        if (fileVersion > DATA_VERSION) {
            ZenroVel.LOGGER.warn("Smart Zombies: the nests were saved by a newer version ({}); what this one doesn't know is kept as it is", fileVersion);
        }
        // Math.max guards against a missing or zero NextId, because getInt returns 0 for an absent
        // key.
        data.nextId = Math.max(1, tag.m_128451_("NextId"));
        data.foundTurn = tag.m_128451_("FoundTurn");
        CompoundTag today = tag.m_128469_("FoundedToday");
        // A missing Day means no founding yet, kept as -1 instead of 0, which would be a real day.
        data.foundedDay = today.m_128441_("Day") ? today.m_128454_("Day") : -1;
        data.foundedCount = today.m_128451_("Count");

        ListTag nestList = tag.m_128437_("Nests", 10);
        for (Tag t : nestList) {
            // List type 10 is compound, so the cast holds for every element that is read.
            Nest n = Nest.load((CompoundTag) t);
            // Skip invalid and duplicate ids; keep nextId ahead of every loaded id.
            if (n.id > 0 && data.byId(n.id) == null) {
                data.nests.add(n);
                data.nextId = Math.max(data.nextId, n.id + 1);
            }
        }

        for (Tag t : tag.m_128437_("Ruins", 10)) {
            data.addRuin(Ruin.load((CompoundTag) t));
        }
        data.homes = HomeRegistry.load(tag.m_128469_("Homes"));
        data.villages = VillageRegistry.load(tag.m_128437_("Villages", 10));
        // Takes the larger of the registry's own sequence and the separately stored one, so a
        // sequence never goes backward.
        data.villages.mapSeq = Math.max(data.villages.mapSeq, tag.m_128451_("VillageMapSeq"));
        Settlers.load(tag.m_128437_("Settlers", 10), data.settlers);
        data.mercs = MercRegistry.load(tag.m_128437_("Mercs", 10));
        data.unknown = NestNbt.unknown(tag, KEYS);
        data.index = NestIndex.build(data.nests);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Unknown entries first, so our own keys overwrite them.
        tag.m_128391_(NestNbt.withUnknown(unknown));
        tag.m_128405_("DataVersion", DATA_VERSION);
        tag.m_128405_("NextId", nextId);
        tag.m_128405_("FoundTurn", foundTurn);
        CompoundTag today = new CompoundTag();
        today.m_128356_("Day", foundedDay);
        today.m_128405_("Count", foundedCount);
        tag.m_128365_("FoundedToday", today);

        ListTag nestList = new ListTag();
        for (Nest n : nests) {
            nestList.add(n.save());
        }
        tag.m_128365_("Nests", nestList);

        ListTag ruinList = new ListTag();
        for (Ruin ruin : ruins) {
            ruinList.add(ruin.save());
        }
        tag.m_128365_("Ruins", ruinList);
        tag.m_128365_("Homes", homes.save());
        // Empty optional sections are left out; on load they read back as empty.
        if (!villages.villages.isEmpty()) {
            tag.m_128365_("Villages", villages.save());
        }
        if (villages.mapSeq > 0) {
            tag.m_128405_("VillageMapSeq", villages.mapSeq);
        }
        if (!settlers.isEmpty()) {
            tag.m_128365_("Settlers", Settlers.save(settlers));
        }
        if (mercs.size() > 0) {
            tag.m_128365_("Mercs", mercs.save());
        }
        return tag;
    }
}
