package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.ThrownBucket;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.goal.ThrowBucketGoal;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.world.LavaScan;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for water carriers: bursting barrels, dropped items, saving, help calls,
 * natural spawning, chunk loading and bucket throwing.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /** A burst barrel spares the curtain of a doorway. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_burst_curtain", m_177042_ = 100)
    public static void burstSparesACurtainedDoorway(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A doorway with flowing water in it, lava above and a spread beside it; the burst
            // must leave the opening passable and turn only the spread to cobblestone.
            WaterTestKit.doorway(h, 8, 8);
            WaterTestKit.lava(h, 8, 4, 8);
            BlockPos head = WaterTestKit.flowing(h, 8, 3, 8, 8, true);
            BlockPos feet = WaterTestKit.flowing(h, 8, 2, 8, 8, true);
            WaterTestKit.spread(h, 8, 2, 8);
            BlockPos front = at(h, 7, 2, 8);
            BlockPos spread = at(h, 7, 2, 7);
            WaterCarrierZombie carrier = WaterTestKit.still(h, 6, 6, 0.0F);
            Vec3 c = carrier.m_20182_();
            // The arrow flies 1.6 blocks along z at height 1.2 toward the carrier, at chest height
            // where the barrel is.
            WaterTestKit.arrow(h, c.m_82520_(0.0, 1.2, -1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6);
            h.m_177361_(() -> {
                h.m_246336_(!carrier.hasBarrel(), "The barrel did not burst");
                // Head, feet and the cell in front must all have an empty collision shape, which
                // means the doorway stays passable.
                for (BlockPos p : List.of(head, feet, front)) {
                    h.m_246336_(level.m_8055_(p).m_60812_(level, p).m_83281_(),
                            "The burst walled the doorway at " + rel(h, p) + ": "
                            + block(h, p));
                }
                h.m_246336_(level.m_8055_(spread).m_60713_(Blocks.f_50652_),
                        "The spread beside it is " + block(h, spread) + ", not cobblestone");
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
            });
        });
    }

    /** A dead carrier drops none of its buckets or its barrel. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_drops", m_177042_ = 100)
    public static void bucketAndBarrelNeverDrop(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 5, 8);
            ServerPlayer player = NestTestKit.player(h, 3, 8);
            RaidTestKit.clearItems(h);
            // The 200 damage comes from a player source, so the death counts as a player kill. No
            // drop is expected even so.
            carrier.m_6469_(level.m_269111_().m_269075_(player), 200.0F);
            h.m_177306_(10L, () -> {
                h.m_246336_(!carrier.m_6084_(), "It did not die");
                for (ItemEntity item : WaterTestKit.items(h)) {
                    ItemStack stack = item.m_32055_();
                    // The test fails if any item on the ground is one of these three kinds. Items
                    // were cleared just before the kill, so only its drops can be here.
                    h.m_277053_(stack.m_150930_(Items.f_42446_) || stack.m_150930_(Items.f_42447_)
                                    || stack.m_150930_(Items.f_42768_),
                            "It dropped " + stack);
                }
                // Items are cleared again so the next test in the arena starts with none.
                RaidTestKit.clearItems(h);
                h.m_177412_();
            });
        });
    }

    /** Water and barrel survive a save, and a nest gives its burst carrier a new barrel. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_save", m_177042_ = 500)
    public static void carrierSaveKeepsItsBarrel(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The day number is the game time divided by 24,000 ticks per day. At 50,000 ticks the
            // day is 2.
            long today = level.m_7654_().m_129783_().m_46468_() / 24_000L;
            int full = WaterCarrierZombie.maxWater();

            // Save and reload: water and the whole barrel survive.
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 3, 3);
            carrier.setWater(5);
            WaterCarrierZombie copy = (WaterCarrierZombie) ModEntities.WATER_CARRIER.get().m_20615_(level);
            copy.m_20258_(carrier.m_20240_(new CompoundTag()));
            h.m_246336_(copy.getWater() == 5 && copy.hasBarrel() && copy.burstDay() == -1,
                    "Loaded: water " + copy.getWater() + ", barrel " + copy.hasBarrel()
                            + ", burst day " + copy.burstDay());

            // Loaded from a save 1200 ticks old: the water has filled up again.
            CompoundTag old = carrier.m_20240_(new CompoundTag());
            // SavedAt is set 1,200 ticks into the past, so loading sees that much time gone by.
            // The water is expected back at the maximum.
            old.m_128356_("SavedAt", level.m_46467_() - 1200L);
            copy = (WaterCarrierZombie) ModEntities.WATER_CARRIER.get().m_20615_(level);
            copy.m_20258_(old);
            h.m_246336_(copy.getWater() == full,
                    "Saved 1200 ticks ago, it has " + copy.getWater() + " water");

            // Burst and reloaded: no barrel, no water, and today as its burst day.
            carrier.burst(level);
            copy = (WaterCarrierZombie) ModEntities.WATER_CARRIER.get().m_20615_(level);
            copy.m_20258_(carrier.m_20240_(new CompoundTag()));
            h.m_246336_(!copy.hasBarrel() && copy.getWater() == 0 && copy.burstDay() == today,
                    "A burst barrel loaded as " + copy.hasBarrel() + ", water " + copy.getWater()
                            + ", day " + copy.burstDay());
            // The burst original is removed so it cannot take part in the nest check that follows.
            carrier.m_146870_();

            // A carrier that burst yesterday gets a new barrel in its nest; one with no nest does not.
            Nest n = NestTestKit.foundMini(h, 2);
            NestManager.layout(n);
            BlockPos home = null;
            // The search stops at the first cell that lies in the nest's claim and can be stood
            // on. If none is found, the assertion below fails before `home` is used.
            for (int x = 1; x <= 14 && home == null; x++) {
                for (int z = 1; z <= 14 && home == null; z++) {
                    BlockPos p = at(h, x, 2, z);
                    if (NestManager.nestAt(level, p) == n && LavaScan.standable(level, p)) {
                        home = p;
                    }
                }
            }
            h.m_246336_(home != null, "No standable cell in the MINI's claim");
            // Subtracting the test origin turns the absolute cell back into arena-relative x and z
            // for the spawn helper.
            BlockPos homeRel = home.m_121996_(h.m_177449_(BlockPos.f_121853_));
            WaterCarrierZombie resident = WaterTestKit.carrier(h, homeRel.m_123341_(), homeRel.m_123343_());
            WaterCarrierZombie stray = WaterTestKit.carrier(h, 2, 13);
            for (WaterCarrierZombie w : List.of(resident, stray)) {
                CompoundTag tag = w.m_20240_(new CompoundTag());
                // The saved tag is edited and read back, so both carriers start as if their barrel
                // burst yesterday.
                tag.m_128379_("Barrel", false);
                tag.m_128356_("BurstDay", today - 1);
                w.m_7378_(tag);
            }
            // Only the resident is linked to the nest. The stray is the control, and it must stay
            // without a barrel.
            NestPopulation.link(level, n, resident, Job.FORAGER, true);
            NestTestKit.watcher(h, 2, 5);
            h.m_246336_(!resident.hasBarrel() && !stray.hasBarrel(), "Not burst to begin with");
            h.m_177361_(() -> {
                h.m_246336_(resident.hasBarrel() && resident.getWater() == full,
                        "The resident got no new barrel" + WaterTestKit.describe(h, resident)
                                + " in its nest: "
                                + (NestManager.nestAt(level, resident.m_20183_()) == n));
                h.m_246336_(!stray.hasBarrel(), "A carrier with no nest got a new barrel");
                resident.m_146870_();
                stray.m_146870_();
            });
        });
    }

    /** A call for help with lava near brings a carrier; one far from lava, or from a dry carrier, does not. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_help", m_177042_ = 100)
    public static void carrierAnswersHelpWithLavaNear(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            BlockPos origin = h.m_177449_(BlockPos.f_121853_);
            // The floor row has to lie 6 to 9 blocks into its section.
            int y = origin.m_123342_() + 2;
            // The corridor the help test builds lies on the floor row at origin y + 2. That row
            // must sit 6 to 9 blocks into its 16-block section, or the lava and the far actor
            // could fall on different sides of a section border.
            h.m_246336_(Math.floorMod(y, 16) >= 6 && Math.floorMod(y, 16) <= 9,
                    "The arena's floor is not 6 off its section's ends: " + y);

            // The far actor stands in the middle of a section; the lava goes in the corner
            // away from it, with the near actor beside the lava.
            int fx = inOneSection(origin.m_123341_());
            int fz = inOneSection(origin.m_123343_());
            // The lava goes in the corner opposite the far actor: if the far actor's x offset is 8
            // or more, the lava goes at x = 1, otherwise at x = 14. The same holds for z.
            int lx = fx >= 8 ? 1 : 14;
            int lz = fz >= 8 ? 1 : 14;
            WaterTestKit.lava(h, lx, 1, lz);
            // The near actor stands one block in from the lava, on the arena side.
            Zombie near = WaterTestKit.actor(h, lx == 1 ? 2 : 13, lz);
            Zombie far = WaterTestKit.actor(h, fx, fz);
            // The carrier takes 7 or 8 on each axis, whichever the far actor does not hold, so the
            // two never share a cell.
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, fx == 7 ? 8 : 7, fz == 7 ? 8 : 7);
            Vec3 goal = Vec3.m_82539_(at(h, 7, 2, 7));
            ZombieMind mind = ZombieMind.get(carrier);

            HordeCall.callForHelp(near, goal, true);
            h.m_246336_(mind.interest() == ZombieMind.Interest.HELP,
                    "A call for help at a moat did not bring it: " + mind.interest());

            // The interest is cleared between calls so that each assertion sees only the call just
            // made.
            mind.clearInterest();
            HordeCall.callForHelp(far, goal, true);
            h.m_246336_(mind.interest() == null,
                    "A call for help far from lava brought it: " + mind.interest());

            // The same near call as before, now with an empty carrier, must bring nothing, so the
            // water level alone decides.
            carrier.setWater(0);
            HordeCall.callForHelp(near, goal, true);
            h.m_246336_(mind.interest() == null,
                    "A dry carrier answered a call for help: " + mind.interest());
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    /** The first offset from 1 to 14 whose coordinate lies 6 to 9 blocks into its section. */
    private static int inOneSection(int origin) {
        for (int a = 1; a <= 14; a++) {
            // floorMod keeps the offset right for negative origins too. With origin -3 the sums
            // run -2, -1, 0 … and a = 9 gives 6, the first value in 6..9, so 9 is returned.
            int m = Math.floorMod(origin + a, 16);
            if (m >= 6 && m <= 9) return a;
        }
        // Fourteen consecutive offsets cover all but two of the sixteen residues, and the window
        // 6..9 holds four, so at least one offset always matches and this throw is never reached.
        throw new IllegalStateException("no such coordinate");
    }

    /** No natural spawn table names the Water Carrier; it comes from its egg or the nest command. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_natural", m_177042_ = 100)
    public static void carrierNeverSpawnsNaturally(GameTestHelper h) {
        setup(h);
        EntityType<?> type = ModEntities.WATER_CARRIER.get();
        Registry<Biome> biomes = h.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        int looked = 0;
        for (Biome biome : biomes) {
            for (MobCategory category : MobCategory.values()) {
                for (MobSpawnSettings.SpawnerData data
                        : biome.m_47518_().m_151798_(category).m_146338_()) {
                    // The types are compared by reference, because the registry hands out one
                    // EntityType per entity.
                    h.m_246336_(data.f_48404_ != type,
                            "The Water Carrier spawns naturally in " + biomes.m_7981_(biome));
                }
            }
            looked++;
        }
        // More than 10 biomes must have been checked, or the loop would pass vacuously on an empty
        // registry.
        h.m_246336_(looked > 10, "Only " + looked + " biomes");
        h.m_246336_(SpawnPlacements.m_21752_(type)
                        == SpawnPlacements.Type.NO_RESTRICTIONS,
                "It has a spawn placement");
        h.m_246336_(ModItems.WATER_CARRIER_SPAWN_EGG.get() instanceof SpawnEggItem egg
                        && egg.m_43228_(null) == type,
                "No spawn egg of the Water Carrier");

        // The nest add command knows it, as a special resident.
        h.m_246336_(ResidentKind.COMMAND_KINDS.contains("water_carrier"),
                "nest add knows no water_carrier");
        String kind = ResidentKind.forCommand("water_carrier", null,
                RandomSource.m_216335_(1L), 10L, h.m_177100_().m_46791_(), false);
        String miner = ResidentKind.forCommand("miner_iron", null,
                RandomSource.m_216335_(1L), 10L, h.m_177100_().m_46791_(), false);
        h.m_246336_(("zenrovel:water_carrier#-").equals(kind)
                        && ResidentKind.parse(kind).isSpecial(),
                "nest add water_carrier adds " + kind);
        h.m_246336_(("minecraft:zombie#miner:iron").equals(miner),
                "nest add miner_iron adds " + miner);
        h.m_177412_();
    }

    /** Neither the lava scans nor a carrier heading far out load a chunk. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_noload", m_177042_ = 600)
    public static void scansNeverLoadAChunk(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // Scans from the arena's edge out toward points far beyond it.
            WaterTestKit.lava(h, 14, 1, 8);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 13, 8);
            ZombieMind mind = ZombieMind.get(carrier);
            Vec3 farOut = Vec3.m_82539_(at(h, 313, 2, 8));
            // The chunk count is taken before and after the three scans, with no ticks in between,
            // so any change comes from the scans themselves.
            int chunks = RaidTestKit.loadedChunks(level);
            BlockPos edge = at(h, 14, 2, 8);
            LavaScan.targets(level, Vec3.m_82539_(edge), edge,
                    Vec3.m_82539_(at(h, 54, 2, 8)), p -> false, true, 12);
            LavaScan.findWater(level, edge, 64, 4, 4);
            LavaScan.anyLavaNear(level, edge, 6);
            int after = RaidTestKit.loadedChunks(level);
            h.m_246336_(after == chunks,
                    "The scans loaded chunks: " + chunks + " -> " + after);

            // Once the chunks beyond the edge have stayed the same for 40 ticks, the carrier is
            // called far out every 50 ticks, and no further chunk on its way may load.
            int cx = edge.m_123341_() >> 4;
            int cz = edge.m_123343_() >> 4;
            List<java.util.Set<Long>> before = new ArrayList<>(List.of(
                    loadedChunks(level, cx + 4, cx + 20, cz - 3, cz + 3)));
            // from[0]: the last tick the loaded chunks changed; from[1]: the tick they settled.
            long[] from = {h.m_177436_(), -1};
            h.m_177423_(() -> {
                java.util.Set<Long> now = loadedChunks(level, cx + 4, cx + 20, cz - 3, cz + 3);
                if (from[1] < 0) {
                    if (!now.equals(before.get(0))) {
                        before.set(0, now);
                        from[0] = h.m_177436_();
                    } else if (h.m_177436_() - from[0] >= 40) {
                        from[1] = h.m_177436_();
                    }
                    return;
                }
                long since = h.m_177436_() - from[1];
                // since % 50 == 0 also holds at since = 0, so the first call goes out on the
                // settling tick. Calls follow at 0, 50, 100, 150 and 200.
                if (since % 50 == 0) mind.offerInterest(ZombieMind.Interest.HORDE_CALL,
                        farOut, 30.0F, true, level.m_46467_());
                // Only chunks loaded since the settled baseline count. Chunks that unload drop out
                // of `now` and are never reported.
                now.removeAll(before.get(0));
                h.m_246336_(now.isEmpty(),
                        "Chunks on its way were loaded (x, z from the edge's chunk): "
                                + now.stream().map(k -> ChunkPos.m_45592_(k) - cx + ","
                                + (ChunkPos.m_45602_(k) - cz)).collect(Collectors.joining(" "))
                                + " at tick " + since + WaterTestKit.describe(h, carrier));
                // The test ends once 200 ticks have passed since settling, after the fifth call.
                if (since >= 200) {
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    private static Set<Long> loadedChunks(ServerLevel level, int cx0, int cx1, int cz0, int cz1) {
        Set<Long> loaded = new HashSet<>();
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                // A chunk counts as loaded only if this lookup returns it. The test relies on the
                // lookup not loading chunks itself, or the counts would mean nothing.
                if (level.m_7726_().m_7131_(x, z) != null) loaded.add(ChunkPos.m_45589_(x, z));
            }
        }
        return loaded;
    }

    /** A bucket thrown at a high lavafall quenches its source and opens the way. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw", m_177042_ = 1000)
    public static void bucketQuenchesAHighLavafall(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            long[] quenched = {-1};
            boolean[] thrown = {false};
            h.m_177423_(() -> {
                // The flag latches: once any thrown bucket has been seen, it stays true even after
                // the bucket is gone.
                thrown[0] |= !WaterTestKit.buckets(h).isEmpty();
                if (quenched[0] < 0) {
                    if (level.m_8055_(source).m_60713_(Blocks.f_50080_)) {
                        quenched[0] = h.m_177436_();
                        // The quench has to come from a thrown bucket, at a cost of 4 water.
                        h.m_246336_(thrown[0],
                                "The source was quenched, but no bucket was thrown");
                        // A single throw costs exactly 4 water. Anything else means another throw,
                        // or some other use of water.
                        h.m_246336_(carrier.getWater() == full - 4,
                                "The throw cost " + (full - carrier.getWater()) + " water");
                    } else if (h.m_177436_() > 400L) {
                        h.m_177284_("No bucket quenched the source within 400 ticks: "
                                + block(h, source) + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }

                // The way is open once no lava is left in the corridor and the carrier is past it.
                int lava = lavaIn(h, 1, 14, 2, 9, 7, 9);
                // The way counts as open only when no lava is left in the corridor and the
                // carrier's x is past column 11.
                if (lava == 0 && carrier.m_20185_() > at(h, 11, 2, 8).m_123341_()) {
                    // Cobblestone anywhere in the corridor would mean water splashed onto flowing
                    // lava.
                    for (BlockPos p : BlockPos.m_121940_(at(h, 1, 1, 7), at(h, 14, 2, 9))) {
                        h.m_277053_(level.m_8055_(p).m_60713_(Blocks.f_50652_),
                                "It splashed the draining lavafall at " + rel(h, p));
                    }
                    h.m_246336_(WaterTestKit.buckets(h).isEmpty(), "A bucket is still about");
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (h.m_177436_() - quenched[0] > 550L) {
                    StringBuilder left = new StringBuilder();
                    for (BlockPos p : BlockPos.m_121940_(at(h, 1, 2, 7), at(h, 14, 9, 9))) {
                        if (WaterTestKit.isLava(h, p)) left.append(' ').append(rel(h, p))
                                .append(' ').append(level.m_6425_(p).m_76186_());
                    }
                    h.m_177284_("The way did not open: lava at" + left + WaterTestKit.describe(h, carrier));
                }
            });
        });
    }

    /** With no clear arc to the source, the carrier never throws at it and gives it up. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_arc", m_177042_ = 500)
    public static void bucketThrowNeedsAClearArc(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Glass panes around the lavafall's column hide the source from any throw.
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            List<BlockPos> ring = new ArrayList<>();
            for (int y = 6; y <= 9; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // The centre column is the lavafall itself. Its 8 neighbours over 4 layers
                        // make 32 panes.
                        if (dx == 0 && dz == 0) continue;
                        ring.add(new BlockPos(10 + dx, y, 8 + dz));
                    }
                }
            }
            WaterTestKit.panes(h, ring);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            // It must never throw, and within 400 ticks it has to blacklist the source.
            boolean[] skipped = {false};
            h.m_177423_(() -> {
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown at the source behind glass");
                // The latch records a blacklisting at any point within the 400 ticks, even if it
                // is later lifted.
                skipped[0] |= carrier.blacklisted(source);
                if (h.m_177436_() >= 400L) {
                    h.m_246336_(skipped[0],
                            "The source behind glass was never given up" + WaterTestKit.describe(h, carrier));
                    // Full water and the lava still in place show that no throw was made.
                    h.m_246336_(carrier.getWater() == full && WaterTestKit.isLava(h, source),
                            "Water " + carrier.getWater() + ", the source " + block(h, source)
                                    + WaterTestKit.describe(h, carrier));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /** The search for a throwing stand samples a bounded number of points, and none while the arm rests. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_cost", m_177042_ = 100)
    public static void throwStandSearchIsBounded(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBruteThrowChance = false;
            // The lavafall wrapped in glass: no stand can reach the source.
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            List<BlockPos> ring = new ArrayList<>();
            for (int y = 6; y <= 9; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx != 0 || dz != 0) ring.add(new BlockPos(10 + dx, y, 8 + dz));
                    }
                }
            }
            WaterTestKit.panes(h, ring);
            WaterCarrierZombie carrier = WaterTestKit.still(h, 3, 8, -90.0F);

            // The counter is global and only rises, so the work done here is the difference
            // between the readings before and after.
            long before = ThrownBucket.samples;
            long t0 = System.nanoTime();
            BlockPos stand = ThrowBucketGoal.findStand(level, carrier, source);
            long used = ThrownBucket.samples - before;
            long micros = (System.nanoTime() - t0) / 1000L;
            // Only the sample count is asserted. The time in microseconds depends on the machine,
            // so it only appears in the message.
            h.m_246336_(stand == null && used <= 3000L,
                    "The stand search sampled " + used + " points of flights (" + micros
                            + " us), found " + stand);

            // Hit during the wind-up, it may not wind up again at once.
            BruteZombie brute = emptyBrute(h, 5, 8);
            // Throw state 1 is the wind-up state this check relies on. The small hit comes while
            // it is active.
            carrier.setThrowState((byte) 1);
            carrier.m_6469_(level.m_269111_().m_269264_(), 1.0F);
            h.m_246336_(!carrier.mayWindUp(), "Hit during the wind-up, it may wind up again at once");

            // While its arm rests, offering the source samples nothing, asks no Brute and
            // leaves the source off the blacklist.
            before = ThrownBucket.samples;
            boolean underWay = carrier.offerHigh(level, source);
            long sampled = ThrownBucket.samples - before;
            h.m_246336_(!underWay && sampled == 0L && carrier.pendingBrute() == null
                            && !brute.askedByCarrier(level.m_46467_()) && !carrier.blacklisted(source),
                    "Its arm resting: under way " + underWay + ", sampled " + sampled
                            + ", Brute asked " + (carrier.pendingBrute() != null)
                            + ", the source left alone " + carrier.blacklisted(source));
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }
}
