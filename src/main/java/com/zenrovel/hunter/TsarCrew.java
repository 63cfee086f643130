package com.zenrovel.hunter;

import com.zenrovel.merc.Mercenary;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/** The crew posts of a tsar mortar and the mercenaries holding them. */
public final class TsarCrew {

    public enum Role {
        WHEEL, LOADER, GUNNER;

        public String key() {
            return "zenrovel.tsar.crew." + name().toLowerCase(Locale.ROOT);
        }

        public MutableComponent title() {
            return Component.m_237115_(key());
        }
    }

    // Holder UUID per role, indexed by ordinal.
    private final UUID[] posted = new UUID[Role.values().length];

    /** Who holds a post, if anyone. */
    @Nullable
    public UUID holder(Role r) {
        return posted[r.ordinal()];
    }

    @Nullable
    public Role roleOf(Mercenary m) {
        UUID id = m.m_20148_();
        for (Role r : Role.values()) {
            if (id.equals(posted[r.ordinal()])) return r;
        }
        return null;
    }

    /** Returns the post the mercenary already holds, or gives him the first free one. */
    @Nullable
    public Role assign(ServerLevel level, TsarMortar tsar, Mercenary m) {
        Role held = roleOf(m);
        // A mercenary never holds two posts; asking again returns the post he already has.
        if (held != null) return held;
        Role free = free(level, tsar);
        // Overwrites a stale holder whose post counted as free.
        if (free != null) posted[free.ordinal()] = m.m_20148_();
        return free;
    }

    /** The first post, in role order, without a living holder assigned to this tsar. */
    @Nullable
    public Role free(ServerLevel level, TsarMortar tsar) {
        for (Role r : Role.values()) {
            UUID id = posted[r.ordinal()];
            // The holder must be loaded, alive and still assigned to this tsar.
            if (id == null
                    || !(level.m_8791_(id) instanceof Mercenary merc && merc.m_6084_()
                    && tsar.m_20148_().equals(merc.engineId()))) {
                return r;
            }
        }
        return null;
    }

    public void release(Mercenary m) {
        Role r = roleOf(m);
        // Has no effect for a mercenary without a post.
        if (r != null) posted[r.ordinal()] = null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Role r : Role.values()) {
            if (posted[r.ordinal()] != null) tag.m_128362_(r.name(), posted[r.ordinal()]);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        for (Role r : Role.values()) {
            // Roles missing from the tag are cleared, so loading fully replaces the current
            // postings.
            posted[r.ordinal()] = tag.m_128403_(r.name()) ? tag.m_128342_(r.name()) : null;
        }
    }
}
