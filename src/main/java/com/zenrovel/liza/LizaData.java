package com.zenrovel.liza;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

// Persistent server facts about Liza, independent of her entity: which Liza
// each player has, a runaway Liza, and the day of the meeting.
public final class LizaData extends SavedData {
    public static final String NAME = "zenrovel_liza";
    /**
     * This works because the LinkedHashMap keeps insertion order, so the first key is always the
     * oldest binding.
     */
    public static final int MAX_FRIENDS = 512; // FIFO cap against unbounded file growth

    /**
     * Each player has at most one Liza. bind() also keeps each Liza under at most one player.
     */
    private final Map<UUID, UUID> friends = new LinkedHashMap<>(); // player → Liza
    @Nullable private UUID wild; // a runaway Liza, kept apart from the friends map
    private long wildUntil; // expiry of the wild marker
    private long meetDay = -1L; // day of the meeting (-1 = none yet)

    private LizaData() {}

    public static LizaData get(ServerLevel level) {
        // The data always comes from the overworld's storage, whichever level is passed in, so
        // every dimension shares one copy.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(LizaData::load, LizaData::new, NAME);
    }

    /** This owner's Liza, if any. */
    @Nullable public UUID of(UUID owner) { return friends.get(owner); }

    /** Remember this zombie as this owner's Liza; any earlier binding of the
     *  same zombie is dropped, and the oldest entries past the cap go. */
    public void bind(UUID owner, UUID zombie) {
        friends.values().removeIf(zombie::equals);
        // Without the removal, put() on an existing key would keep its old position and the entry
        // could be evicted as if it were old.
        friends.remove(owner); // put again = the newest entry at the tail
        friends.put(owner, zombie);
        while (friends.size() > MAX_FRIENDS) {
            Iterator<UUID> it = friends.keySet().iterator();
            it.next();
            it.remove();
        }
        // Marks the data dirty so it is saved.
        m_77762_();
    }

    /** Forget a Liza everywhere. */
    public void forget(UUID zombie) {
        boolean dirty = friends.values().removeIf(zombie::equals);
        // Clearing wild leaves wildUntil stale. It is only read alongside a non-null wild.
        if (zombie.equals(wild)) { wild = null; dirty = true; }
        if (dirty) m_77762_();
    }

    /** The runaway Liza, if any. */
    @Nullable public UUID wild() { return wild; }
    public long wildUntil() { return wildUntil; }

    public void setWild(UUID zombie, long untilDay) {
        this.wild = zombie;
        this.wildUntil = untilDay;
        m_77762_();
    }

    public void clearWild() {
        // The data is only marked dirty when something actually changed.
        if (wild != null) {
            wild = null;
            m_77762_();
        }
    }

    /** The day of the meeting, or -1. */
    public long meetDay() { return meetDay; }

    public void setMeetDay(long day) {
        this.meetDay = day;
        m_77762_();
    }

    /** Test helper: forget everyone and the meeting date. */
    public void testReset() {
        friends.clear();
        wild = null;
        wildUntil = 0L;
        meetDay = -1L;
        m_77762_();
    }

    private static LizaData load(CompoundTag tag) {
        LizaData data = new LizaData();
        // Type 10 is a compound tag, so list entries of any other type are ignored.
        ListTag list = tag.m_128437_("Friends", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // An entry missing either UUID is dropped instead of failing the load. Loading does
            // not apply MAX_FRIENDS; the next bind() trims the map.
            if (entry.m_128403_("Owner") && entry.m_128403_("Liza")) {
                data.friends.put(entry.m_128342_("Owner"), entry.m_128342_("Liza"));
            }
        }
        if (tag.m_128425_("Wild", 10) && tag.m_128469_("Wild").m_128403_("Liza")) {
            data.wild = tag.m_128469_("Wild").m_128342_("Liza");
            data.wildUntil = tag.m_128469_("Wild").m_128454_("Until");
        }
        // A save without MeetDay loads as -1, meaning no meeting yet.
        data.meetDay = tag.m_128441_("MeetDay") ? tag.m_128454_("MeetDay") : -1L;
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, UUID> entry : friends.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.m_128362_("Owner", entry.getKey());
            item.m_128362_("Liza", entry.getValue());
            list.add(item);
        }
        tag.m_128365_("Friends", list);
        if (wild != null) {
            CompoundTag item = new CompoundTag();
            item.m_128362_("Liza", wild);
            item.m_128356_("Until", wildUntil);
            tag.m_128365_("Wild", item);
        }
        // MeetDay is always written, -1 included, so it reads back the same.
        tag.m_128356_("MeetDay", meetDay);
        return tag;
    }
}
