/*
 * Groups vanilla villager profession ids into five trades. A trade is looked up from a namespaced
 * profession id, from a saved villager's tag, or from its lowercase key.
 */
package com.zenrovel.nest.village;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A villager's trade, grouping the vanilla professions.
 */
public enum Trade {

    SMITH("armorer", "weaponsmith", "toolsmith", "fletcher"),
    FARMER("farmer", "fisherman", "shepherd"),
    CLERIC("cleric"),
    SCRIBE("librarian", "cartographer"),
    BUTCHER("butcher", "leatherworker");

    private final Set<String> professions;

    Trade(String... professions) {
        this.professions = Set.of(professions);
    }

    public String key() {
        // SCRIBE gives "scribe"; byKey reverses this and is case-sensitive.
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static Trade ofProfession(String id) {
        // Ids outside the minecraft namespace give null; "minecraft:fisherman" strips to
        // "fisherman" and matches FARMER.
        if (!id.startsWith("minecraft:")) return null;
        String path = id.substring("minecraft:".length());
        for (Trade t : values()) {
            if (t.professions.contains(path)) return t;
        }
        return null;
    }

    /** The trade of a saved villager, read from his profession; null when it has none of these. */
    @Nullable
    public static Trade ofSaved(CompoundTag entityNbt) {
        // Reads the profession string inside the saved VillagerData compound.
        return ofProfession(entityNbt.m_128469_("VillagerData").m_128461_("profession"));
    }

    @Nullable
    public static Trade byKey(String key) {
        for (Trade t : values()) {
            if (t.key().equals(key)) return t;
        }
        return null;
    }
}
