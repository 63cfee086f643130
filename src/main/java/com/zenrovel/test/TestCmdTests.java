package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.nest.hq.MapSketch;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Player commands, map and village: raid village <id>, nest map. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
@SuppressWarnings("resource")
public class TestCmdTests {

    private static final String ARENA = "arena";
    /**
     * Chunks force-loaded by a test, kept so the next setup (or the test itself) can drop their
     * tickets; a test that fails before releasing them would otherwise leave the chunks loaded for
     * later tests.
     */
    private static final List<ChunkPos> TICKETS = new ArrayList<>();

    /**
     * Shared start of every test here: resets the world state, drops leftover chunk tickets and
     * clears the map-watch flags so one test cannot leak loaded chunks or a counter into the next.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        HqTestKit.untick(h.m_177100_());
        // Each ticket is released with the same type, level and key it was added with; a mismatch
        // would leave the chunk loaded.
        for (ChunkPos c : TICKETS)
            h.m_177100_().m_7726_().m_8438_(TicketType.f_9445_, c, 0, c);
        TICKETS.clear();
        // Watch flag and counter are static, so they are reset here rather than trusted from the
        // previous test.
        MapSketch.testWatch = false;
        MapSketch.testLoadedDelta = 0;
        RewardTestKit.on192();
    }

    /** A "cowboy" with a horse -- needed for a village raid coming from this nest. */
    private static void cowboy(GameTestHelper h, Nest n) {
        n.virtual.addTo("zenrovel:cowboy#-", 1);
        CompoundTag horse = new CompoundTag();
        horse.m_128350_("Health", 30F);
        NestManager.bank(h.m_177100_(), n).horses.add(horse);
    }

    /**
     * Registry is cleared first so the only village known afterwards is the one built here, with
     * one bell and exactly five villagers.
     */
    private static BlockPos village(GameTestHelper h) {
        VillageRegistry.testClear(h.m_177100_());
        BlockPos bell = VillageTestKit.bell(h, 12, 8);
        for (int i = 0; i < 5; i++) VillageTestKit.villager(h, 9 + i, 12, bell);
        return bell;
    }

    // --- raid village [<id>]: the nearest nest comes out

    /** Two nests can reach one village; the player does not say which one, and the nearer one goes out. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_cmd_vraid_nearest", m_177042_ = 100)
    public static void raidVillageTeachesAndGoesFromTheNearestNest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest near = VillageTestKit.cowboyNest(h, 1, 4);
            Nest far = VillageTestKit.nest(h, -450, 1, 4);
            cowboy(h, far);
            // The Cowboy is required, and time of day is ignored, so only distance decides which
            // nest goes.
            SZConfig.testVillageCowboyless = false;
            SZConfig.testVillageAnyTime = true;

            BlockPos bell = village(h);
            ServerPlayer player = NestTestKit.player(h, 8, 4);
            // The command itself must teach the village; a village already known would hide that.
            h.m_246336_(VillageRegistry.of(level).villages.isEmpty(), "A village known before the command");

            NestTestKit.CommandRun run = RaidTestKit.commandAs(h, player, "zenrovel raid village fast");
            // Lookup by the bell's packed position, the same key the registry stores.
            VillageRegistry.Village v = VillageRegistry.of(level).byBell(bell.m_121878_());
            VillageRaid r = NestManager.bank(level, near).village;
            h.m_246336_(v != null && v.adults == 5,
                "The village was not taught: " + VillageRegistry.of(level).villages.size() + " known; " + run.said());
            h.m_246336_(run.result() == 1 && run.has("zenrovel.command.raid.village.near")
                    && run.has("zenrovel.command.raid.village.taught")
                    && run.has("zenrovel.side.far"), // the nest is named by its side
                "Not said plainly: " + run.said());
            // The raid is held by the nearer nest and the village is locked to its id, while the
            // far nest, though it has a Cowboy too, gets no raid.
            h.m_246336_(r != null && r.bell == v.bell && v.by == near.id
                    && NestManager.bank(level, far).village == null,
                "Not the nearer nest on that village: " + (r == null ? "no raid" : r.bellPos()) + ", locked by " + v.by);

            // the second time the raid is busy: said, and the village is not taught twice
            run = RaidTestKit.commandAs(h, player, "zenrovel raid village");
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.start.busy")
                    && !run.has("zenrovel.command.raid.village.taught"), "Twice: " + run.said());

            // raid village <id>: the far nest is refused, the village is locked by the near one
            run = RaidTestKit.commandAs(h, player, "zenrovel raid village " + far.id);
            // Asking for the far nest by id is refused because the village is already locked by
            // the near one; the far bank must stay without a raid.
            h.m_246336_(run.result() == 0 && run.has("zenrovel.ui.vraid.why.locked")
                    && NestManager.bank(level, far).village == null, "raid village <id>: " + run.said());
            h.m_177412_();
        });
    }

    // --- raid village refused: the reason is said out loud

    /** From the console, with no village, by day, or with no Cowboy: the reason is said -- not an exception, not a blank. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_cmd_vraid_why", m_177042_ = 100)
    public static void raidVillageSaysWhyNot(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Raid radius for the arena; the nest at -150 is then the only candidate.
            VillageTestKit.arenaRaid(9);
            SZConfig.testVillageCowboyless = false; // a Cowboy is required
            Nest n = VillageTestKit.nest(h, -150, 1, 4);
            NestBank bank = NestManager.bank(level, n);
            VillageRegistry.testClear(level);
            ServerPlayer player = NestTestKit.player(h, 8, 4);
            // Villagers left by other tests within 200 blocks would form a village and hide the
            // "none" reply.
            level.m_45976_(Villager.class, player.m_20191_().m_82377_(200, 64, 200))
                .forEach(Entity::m_146870_); // no other villagers around

            // from the console: only a player can
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel raid village");
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.village.player"),
                "The console: " + run.said());

            // A bell alone is not a village, so the command must answer "none" and teach nothing.
            BlockPos bell = VillageTestKit.bell(h, 12, 8); // not one villager
            run = RaidTestKit.commandAs(h, player, "zenrovel raid village");
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.village.none")
                    && VillageRegistry.of(level).villages.isEmpty(),
                "No village loaded: " + run.said() + ", " + VillageRegistry.of(level).villages.size() + " known");

            for (int i = 0; i < 5; i++) VillageTestKit.villager(h, 9 + i, 12, bell); // villagers for the bell

            // By day the raid is refused, but the village is still taught; the next night step
            // relies on it being known already.
            NestTestKit.time(h, 6000L); // by day
            run = RaidTestKit.commandAs(h, player, "zenrovel raid village");
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.village.day")
                    && run.has("zenrovel.command.raid.village.taught")
                    && VillageRegistry.of(level).byBell(bell.m_121878_()) != null, "By day: " + run.said());

            // at night, with no Cowboy: refused out loud
            NestTestKit.time(h, 18000L);
            // Already taught by day, so "taught" must not appear again; the reason given is the
            // missing Cowboy and the bank stays without a raid.
            run = RaidTestKit.commandAs(h, player, "zenrovel raid village fast");
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.village.refused")
                    && run.has("zenrovel.ui.vraid.why.cowboy")
                    && !run.has("zenrovel.command.raid.village.taught") && bank.village == null,
                "With no Cowboy: " + run.said());
            h.m_177412_();
        });
    }

    // --- nest map <id> [<player>]: the base on the map, from the loaded chunks

    /** The command draws the loaded tiles of the player's base and notes the map in the dossier. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_cmd_map", m_177042_ = 200)
    public static void nestMapDrawsTheLoadedBase(GameTestHelper h) {
        setup(h);
        HqTestKit.onMaps();
        // Chunks around the arena are ticked so the base's tiles can be loaded before the command
        // runs.
        HqTestKit.tickAround(h, 34);

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = NestTestKit.player(h, 8, 8);
            Nest n = ScoutTests.nest(h);
            BlockPos base = owner.m_20183_();
            // Origin of the 16-tile grid around the base; every tile check below uses this same
            // origin.
            long origin = BaseMap.originFor(base.m_123341_(), base.m_123343_());

            // Waits until at least one tile is loaded, so the command has something to draw.
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(loaded(level, origin) >= 1, "No tile of the base is loaded"))
                .m_177562_(() -> {
                    int loaded = loaded(level, origin);
                    long day = Chronicle.day(level);
                    // While watched, the sketch counts chunks it causes to load; the count must
                    // stay zero, since drawing may only read chunks already loaded.
                    MapSketch.testWatch = true;
                    MapSketch.testLoadedDelta = 0;
                    NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest map " + n.id, owner);
                    MapSketch.testWatch = false;

                    NestMemory.TargetMemory t = WarMaps.near(n, base);
                    // The command returns the number of drawn tiles, which must equal the loaded
                    // tiles counted just before.
                    h.m_246336_(run.result() == loaded && run.has("zenrovel.command.map.done")
                            && t != null && t.map != null && t.map.drawnCount() == loaded
                            && t.owners.contains(owner.m_20148_()),
                        "The map: " + (t == null || t.map == null ? "none" : t.map.drawnCount()) + " of " + loaded
                            + "; " + run.said());
                    // loaded tiles are drawn, the rest stay blank, and no chunk is loaded for it
                    for (int tile = 0; tile < 16; tile++)
                        h.m_246336_(t.map.drawn(tile) == MapSketch.loaded(level, origin, tile),
                            "Tile " + tile + " drawn wrong");
                    h.m_246336_(MapSketch.testLoadedDelta == 0, "Chunks were loaded: " + MapSketch.testLoadedDelta);

                    // The owner's dossier records the day the map was made, read before the
                    // command so a day change cannot slip in.
                    Dossiers.Entry e = n.dossiers.find(owner.m_20148_()); // notes the day of the map
                    h.m_246336_(e != null && e.mapped == day, "The dossier does not note the map: "
                        + (e == null ? "none" : e.mapped));

                    // a second call keeps the same memory
                    int known = n.memory.targets.size();
                    // "@s" names the same player; the same target memory must be reused, not a
                    // second one added.
                    run = NestTestKit.command(h, "zenrovel nest map " + n.id + " @s", owner);
                    h.m_246336_(run.result() == loaded && n.memory.targets.size() == known
                            && WarMaps.near(n, base) == t, "Twice: " + run.said());

                    // with the map off: said
                    SZConfig.testHqMap = false;
                    run = NestTestKit.command(h, "zenrovel nest map " + n.id, owner);
                    h.m_246336_(run.result() == 0 && run.has("zenrovel.command.map.off"),
                        "With hq.map off: " + run.said());
                })
                .m_177543_();
        });
    }

    /** An unloaded tile is blank on the map, not invented, and the blank tiles are counted in the reply. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_cmd_map_blank", m_177042_ = 900)
    public static void nestMapLeavesTheUnloadedBlank(GameTestHelper h) {
        setup(h);
        HqTestKit.onMaps();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ScoutTests.nest(h);
            // The player is moved 3000 blocks off so none of the grid is loaded except what the
            // tickets below hold.
            ServerPlayer away = RewardTestKit.away(h, null); // far and with no tickets
            BlockPos at = h.m_177449_(new BlockPos(8, 2, 8)).m_7918_(3000, 0, 3000);
            away.m_7678_(at.m_123341_() + .5, 90, at.m_123343_() + .5, 0, 0);
            BlockPos base = away.m_20183_();
            long origin = BaseMap.originFor(base.m_123341_(), base.m_123343_());
            int x0 = BaseMap.originX(origin), z0 = BaseMap.originZ(origin);
            // tickets only for the chunks around the origin
            for (int cx = x0 >> 4; cx <= (x0 + 20 - 1) >> 4; cx++)
                for (int cz = z0 >> 4; cz <= (z0 + 20 - 1) >> 4; cz++) {
                    ChunkPos c = new ChunkPos(cx, cz);
                    level.m_7726_().m_8387_(TicketType.f_9445_, c, 0, c);
                    TICKETS.add(c);
                }
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(MapSketch.loaded(level, origin, 0), "The ticket's tile is not loaded yet"))
                .m_177562_(() -> {
                    int loaded = loaded(level, origin);
                    int blank = 16 - loaded;
                    // The test only means something when the grid is partly loaded: with 0 or 16
                    // tiles nothing would be blank or nothing drawn.
                    h.m_246336_(loaded >= 1 && loaded < 16, "Not a part of the grid loaded: " + loaded);
                    NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest map " + n.id, away);
                    NestMemory.TargetMemory t = WarMaps.near(n, base);
                    h.m_246336_(t != null && t.map != null && t.map.drawnCount() == loaded
                            && run.result() == loaded, "The map: " + (t == null || t.map == null ? "none" : t.map.drawnCount())
                            + " of " + loaded + "; " + run.said());
                    for (int tile = 0; tile < 16; tile++) // not one invented piece at all
                        h.m_246336_(t.map.drawn(tile) == MapSketch.loaded(level, origin, tile),
                            "Tile " + tile + " drawn wrong");
                    // Reply arguments end with drawn, total and blank, e.g. 6 drawn gives "6, 16,
                    // 10]".
                    h.m_246336_(run.has("zenrovel.command.map.done")
                            && run.said().get(0).contains(loaded + ", 16, " + blank + "]"),
                        "The blank pieces are not counted: " + run.said());
                    // Tickets are dropped here on success; setup drops them if the test failed
                    // first.
                    for (ChunkPos c : TICKETS)
                        level.m_7726_().m_8438_(TicketType.f_9445_, c, 0, c);
                    TICKETS.clear();
                })
                .m_177543_();
        });
    }

    /**
     * Counts loaded tiles of the 16 in the grid, which is what the command must draw and return.
     */
    private static int loaded(ServerLevel level, long origin) {
        int k = 0;
        for (int tile = 0; tile < 16; tile++) k += MapSketch.loaded(level, origin, tile) ? 1 : 0;
        return k;
    }

    // --- help and the translations of the commands

    /** Both commands are in the help, in both languages, whole (the language keys exist and are not empty);
     *  a player with no rights sees them marked as operator-only. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_cmd_help", m_177042_ = 100)
    public static void helpListsTheTestCommands(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            HelpCommands.Entry map = null, village = null;
            for (HelpCommands.Entry e : HelpCommands.ENTRIES) {
                if (e.key().equals("nest map")) map = e;
                else if (e.key().equals("raid village")) village = e;
            }
            h.m_246336_(map != null && map.syntax().equals("nest map <id> [<player>]")
                    && map.section() == HelpCommands.Section.NESTS, "No nest map in the help: " + map);
            h.m_246336_(village != null && village.syntax().equals("raid village [<id>] [fast]")
                    && village.examples().contains("raid village")
                    && village.examples().contains("raid village fast"),
                "raid village with no number is not in the help: " + village);
            Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");
            for (String key : List.of(map.langKey(), map.langKey() + ".full", map.langKey() + ".out",
                    map.argKey("player"), village.langKey() + ".full", village.langKey() + ".out",
                    "zenrovel.command.map.done", "zenrovel.command.raid.village.near",
                    "zenrovel.command.raid.village.none"))
                h.m_246336_(!en.getOrDefault(key, "").isBlank() && !ru.getOrDefault(key, "").isBlank()
                        && !en.get(key).equals(ru.get(key)), "Not in both languages: " + key);
            // the help tells raid village with no number in both languages
            h.m_246336_(ru.get(village.langKey() + ".full").contains("Без номера")
                    && en.get(village.langKey() + ".full").contains("With no number"),
                "The help does not tell raid village with no number");

            // a player with no rights sees both commands marked as operator-only
            CommandSourceStack op = h.m_177100_().m_7654_().m_129893_().m_81327_(h.m_177100_());
            CommandSourceStack nobody = op.m_81325_(0);
            for (String topic : List.of("nest map", "raid village")) {
                Set<String> mine = keys(HelpCommands.lines(op, topic));
                Set<String> his = keys(HelpCommands.lines(nobody, topic));
                // The help key comes from the topic with spaces turned into dots, e.g. "nest map"
                // gives "zenrovel.help.cmd.nest.map.full".
                String full = "zenrovel.help.cmd." + topic.replace(' ', '.') + ".full";
                h.m_246336_(mine.contains(full) && !mine.contains("zenrovel.help.op.only"),
                    "help " + topic + " for an operator: " + mine);
                h.m_246336_(his.contains(full) && his.contains("zenrovel.help.op.only"),
                    "help " + topic + " for a player with no rights: " + his);
            }
            h.m_177412_();
        });
    }

    /**
     * Collects the translation keys used in the help lines, so checks do not depend on the
     * translated text.
     */
    private static Set<String> keys(List<Component> lines) {
        Set<String> out = new HashSet<>();
        lines.forEach(line -> SecretTestKit.keys(line, out));
        return out;
    }
}
