package com.zenrovel.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What each chapter of the Hunter's Handbook shows, as a list of entries:
 * recipes, brews, villager trades, mobs and text.
 */
public final class HandbookChapters {

    /**
     * Tells how an entry's id is read when the chapter is drawn.
     */
    public enum Kind {
        RECIPE,     // a recipe id
        BREW,       // a potion item id
        TRADE,      // a villager trade name
        MOB,        // an entity type id
        TEXT        // prose, keyed by chapter id and entry index
    }

    public record Entry(Kind kind, String id) {
    }

    public record Chapter(String id, List<Entry> entries) {
    }

    /**
     * Insertion order is contents order; the static block fills it once at class load.
     */
    private static final Map<String, Chapter> CHAPTERS = new LinkedHashMap<>();

    /** The thanks chapter; kept out of the chapter map. */
    public static final Chapter THANKS = new Chapter("thanks", List.of(
            new Entry(Kind.MOB, "zenrovel:mercenary#nbhev"), new Entry(Kind.TEXT, ""),
            new Entry(Kind.MOB, "zenrovel:mercenary#blimey"), new Entry(Kind.TEXT, ""),
            new Entry(Kind.TEXT, "")));

    static {
        // A text entry's id is empty; its prose comes from textKey(chapter, index), so reordering
        // entries changes which text each shows.
        add("intro", text(), recipe("hunter_handbook"));
        add("fletching", recipe("fletching/arrow"), recipe("fletching/decoy_arrow"),
                recipe("fletching/piercing_arrow"), recipe("fletching/fire_arrow"),
                recipe("fletching/torch_arrow"));
        add("rapid", recipe("rapid_module"), recipe("rapid_crossbow"));
        add("holy_water", brew("holy_water"), brew("splash_holy_water"),
                brew("lingering_holy_water"), trade("holy_water"));
        add("traps", recipe("bear_trap"), recipe("wall_brace"), text());
        add("bracers", recipe("archer_bracers"), recipe("chestplate_bracers"));
        add("ballista", recipe("ballista"), recipe("fletching/heavy_bolt"), recipe("fletching/fire_bolt"),
                recipe("fletching/explosive_bolt"), recipe("fletching/frost_bolt"));
        add("netherite", recipe("gunner_sight"), recipe("netherite_ballista"),
                recipe("fletching/crystal_bolt"), text(), text());
        add("brazier", recipe("soul_burner"), recipe("soul_brazier"), text());
        add("mower", recipe("lawnmower"), text(), text());
        add("mortar", recipe("mortar"), recipe("mortar_shell"), recipe("fire_shell"), text(), text());
        add("tsar", recipe("tsar_barrel"), recipe("tsar_mortar"), recipe("big_shell"), text(), text());
        add("fort", recipe("door_bar"), recipe("stakes"), recipe("wall_shield"), text(),
                recipe("pitch_pot"), recipe("brazier"), recipe("powder_keg"), text(),
                recipe("resonator"), recipe("decoy_dummy"), text());
        add("golems", recipe("copper_golem_armor"), text());
        add("mercenaries", trade("contract"), text(), text());
        add("villagers", text(), text());

        // Each beast chapter shows its mob.
        for (String chapter : HandbookPages.CHAPTERS) {
            // Beast chapters only exist in the page list, so they get their single mob entry here
            // rather than above.
            if (!chapter.startsWith(HandbookPages.BEAST)) continue;
            // For example "beast.rot_wolf" gives kind "rot_wolf" and mob id
            // "zenrovel:rot_wolf".
            String kind = chapter.substring(HandbookPages.BEAST.length());
            // Zombies and warriors show the vanilla zombie; the rest are the mod's mobs.
            String id = switch (kind) {
                case "zombie", "warriors" -> "minecraft:zombie";
                default -> "zenrovel:" + kind;
            };
            add(chapter, new Entry(Kind.MOB, id));
        }
    }

    private HandbookChapters() {
    }

    private static void add(String id, Entry... entries) {
        // A later add with the same id replaces the earlier chapter but keeps its original place
        // in the map.
        CHAPTERS.put(id, new Chapter(id, List.of(entries)));
    }

    private static Entry recipe(String path) {
        return new Entry(Kind.RECIPE, "zenrovel:" + path);
    }

    private static Entry brew(String item) {
        return new Entry(Kind.BREW, "zenrovel:" + item);
    }

    private static Entry trade(String name) {
        return new Entry(Kind.TRADE, name);
    }

    private static Entry text() {
        return new Entry(Kind.TEXT, "");
    }

    public static Chapter get(String id) {
        // Thanks is looked up first; any other unknown id gives null.
        return THANKS.id().equals(id) ? THANKS : CHAPTERS.get(id);
    }

    public static List<Chapter> all() {
        // A copy, so later map changes would not show through the returned list.
        return Collections.unmodifiableList(new ArrayList<>(CHAPTERS.values()));
    }

    /** The lang key of a chapter entry's text, by chapter id and entry number. */
    public static String textKey(String chapter, int entry) {
        // For example chapter "traps", entry 2 gives "zenrovel.handbook.text.traps.2".
        return "zenrovel.handbook.text." + chapter + "." + entry;
    }

    /** Every recipe id the chapters show. */
    public static List<String> recipes() {
        // Thanks is left out since it holds no recipes.
        List<String> out = new ArrayList<>();
        for (Chapter chapter : CHAPTERS.values()) {
            for (Entry entry : chapter.entries()) {
                if (entry.kind() == Kind.RECIPE) out.add(entry.id());
            }
        }
        return out;
    }

    /** Every text key, one per entry, the thanks chapter included. */
    public static List<String> textKeys() {
        List<String> out = new ArrayList<>();
        List<Chapter> chapters = new ArrayList<>(CHAPTERS.values());
        chapters.add(THANKS);
        for (Chapter chapter : chapters) {
            // A key is made for every entry, not only text ones, so keys for recipe or mob entries
            // are listed as well.
            for (int i = 0; i < chapter.entries().size(); i++) {
                out.add(textKey(chapter.id(), i));
            }
        }
        return out;
    }
}
