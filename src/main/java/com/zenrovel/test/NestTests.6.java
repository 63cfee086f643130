package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.GateControl;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.registry.ModBlocks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_blocked_rooms")
    public static void blockedRoomsRaiseNoGravesAndNoKeeper(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
        NestTestKit.forceTemp(nest, NestTemp.COLD);
        NestTestKit.plannedTo(nest, 2);
        NestLayout layout = NestManager.layout(nest);
        int crypt = layout.roomUnit(RoomType.CRYPT);
        int treasury = layout.roomUnit(RoomType.TREASURY);

        SimEnv base = SimEnv.of(level);
        // This copies the level's environment with a few fields pinned, so the daily simulation
        // step runs under fixed settings instead of the world's.
        SimEnv env = new SimEnv(base.gameTime(), base.dayTime(), base.growthSpeed(), base.workSpeed(),
                base.populationMultiplier(), base.maxResidents(), base.griefing(),
                false, base.roles(), 0, 2, true, 0, base.screamerMinDay(),
                base.maxMineSegments(), base.difficulty(), base.diamonds(), base.banks(), base.dissolve());
        long now = level.m_46467_();
        // 24_006_000 / 24_000 is 1000.25, which long division cuts to day 1000. Advancing to
        // dayStart + 24_000 then crosses exactly one day boundary (day 1001), and the second
        // advance crosses one more (day 1002).
        long dayStart = 24_006_000L;
        nest.lastSim = now;
        nest.lastDay = dayStart / 24_000L;
        // 3 = blocked
        nest.unitState[crypt] = 3;
        nest.unitState[treasury] = 3;
        // The count is taken after the units are forced, so any difference comes only from the
        // advances below.
        int before = nest.virtualTotal();

        NestSim.advance(nest, env.at(now, dayStart + 24_000L));
        helper.m_246336_(nest.virtualTotal() == before,
            "A BLOCKED crypt raised graves, or a BLOCKED treasury got a keeper: " + nest.virtual);

        // 2 = built
        nest.unitState[crypt] = 2;
        nest.unitState[treasury] = 2;
        NestSim.advance(nest, env.at(now, dayStart + 2 * 24_000L));
        // Once both rooms are built, one day adds exactly two virtual residents: one grave raised
        // by the crypt and the keeper, keyed "zenrovel:brute#keeper".
        helper.m_246336_(nest.virtualTotal() == before + 2
            && nest.virtual.getInt("zenrovel:brute#keeper") == 1,
            "With the rooms built one grave and the keeper should come: " + nest.virtual);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_once", m_177042_ = 300)
    public static void aTakenStatueHeadStaysTaken(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        int heads = 0;
        // Every block op in a full layout that places this head block must carry flag 128. That
        // flag is what lets a replay skip a head the player has taken.
        for (int i = 0; i < full.ops().size(); i++) {
            if (full.ops().state(i).m_60713_(Blocks.f_50314_)) {
                heads++;
                helper.m_246336_(full.ops().get(i).has(128),
                    "A statue's head would be put back: " + full.ops().get(i));
            }
        }
        // The count must reach at least 2, or the flag check above would pass with no statues at
        // all.
        helper.m_246336_(heads >= 2, "The statues have no heads");

        Nest nest = NestTestKit.foundMini(helper, 1);
        BlockPos head = NestTestKit.mini(helper, 2, 3, 0);
        helper.m_246336_(level.m_8055_(head).m_60713_(Blocks.f_50314_),
            "The MINI's pillar has no head: " + level.m_8055_(head));
        level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3); // take the head

        // Resetting every unit makes the flush replay the whole layout, head op included.
        nest.resetUnits(nest.unitPlaced.length); // replay the nest from the start
        int changed = NestMaterializer.flush(level, nest, true);
        // The head must stay air, and the replay must change no block at all. A changed count
        // above zero means the replay still rewrote blocks that were already in place.
        helper.m_246336_(level.m_8055_(head).m_60795_() && changed == 0,
            "The replay put the taken head back (" + changed + " blocks changed)");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_orphan_heart")
    public static void aHeartWithoutItsNestGoesOut(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level,
            NestTestKit.dataPlan(helper.m_177449_(new BlockPos(2, 2, 7)), Direction.EAST, 24), FoundReason.TEST);
        nest.state = NestState.ACTIVE;
        BlockPos alive = helper.m_177449_(new BlockPos(7, 2, 7));
        // This heart carries the nest's id but not the nest's recorded heart position. It must go
        // out just like the orphan, whose id 987654 belongs to no nest.
        BlockPos copy = helper.m_177449_(new BlockPos(9, 2, 7));
        BlockPos orphan = helper.m_177449_(new BlockPos(11, 2, 7));
        nest.heart = alive;
        nest.heartPlaced = true;
        NestTestKit.placeHeart(helper, alive, nest.id, true);
        NestTestKit.placeHeart(helper, copy, nest.id, true);
        NestTestKit.placeHeart(helper, orphan, 987654, true);

        for (BlockPos pos : List.of(alive, copy, orphan)) {
            BlockState state = level.m_8055_(pos);
            helper.m_246336_(state.m_60823_(), "A lit heart does not tick");
            // Each heart gets one random tick directly, so the result does not wait on the world's
            // random ticking.
            state.m_222972_(level, pos, level.m_213780_());
        }
        helper.m_246336_(level.m_8055_(alive).m_61143_(NestHeartBlock.ACTIVE), "The living nest's heart went out");
        helper.m_277053_(level.m_8055_(copy).m_61143_(NestHeartBlock.ACTIVE)
                || level.m_8055_(orphan).m_61143_(NestHeartBlock.ACTIVE),
            "A heart with no living nest stays lit");
        // Putting out a stray heart must leave the living nest ACTIVE.
        helper.m_246336_(nest.state == NestState.ACTIVE, "Putting out a stray heart abandoned the nest");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bad_data", m_177042_ = 200)
    public static void damagedDataNeverCrashes(GameTestHelper helper) {
        setup(helper);
        NestTestKit.stoneSite(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
        NestTestKit.forceTemp(nest, NestTemp.COLD);
        NestTestKit.plannedTo(nest, 1);

        CompoundTag tag = nest.save();
        // Each field here is damaged on purpose: negative placed counts, unit states outside 0..3,
        // an unknown state name, a NaN mine credit, a zero-length mine and a MinesDone larger than
        // the number of mines.
        tag.m_128385_("UnitPlaced", new int[] { -5, -1, 3 });
        tag.m_128382_("UnitState", new byte[] { 7, -2, 1 });
        tag.m_128359_("State", "hibernating");
        tag.m_128347_("MineCredits", Double.NaN);
        ListTag mines = new ListTag();
        CompoundTag seg = new MineSegment(NestTestKit.mini(helper, 5, 0, 5), Direction.EAST, 6, -2).save();
        seg.m_128344_("Len", (byte) 0);
        seg.m_128344_("Dy", (byte) 0);
        mines.add(seg);
        tag.m_128365_("Mines", mines);
        tag.m_128405_("MinesDone", 5);

        Nest loaded = Nest.load(tag);
        helper.m_246336_(loaded.state == NestState.ACTIVE && loaded.heart != null,
            "An unknown state of a nest with a heart should load ACTIVE: " + loaded.state);
        // Loading must clamp each damaged value. Placed counts become non-negative, Len 0 becomes
        // 1, MinesDone 5 becomes 1 (there is one mine), and NaN credits become a number.
        helper.m_246336_(Arrays.stream(loaded.unitPlaced).allMatch(p -> p >= 0)
                && loaded.mines.get(0).len() == 1 && loaded.minesDone == 1 && !Double.isNaN(loaded.mineCredits),
            "Damaged counters were not clamped: "
                + Arrays.toString(loaded.unitPlaced) + " " + loaded.mines);
        for (byte state : loaded.unitState) {
            helper.m_246336_(state >= 0 && state <= 3,
                "A unit state is out of range: " + state);
        }
        // This flush returns nothing to check. The test fails only if the flush throws on the
        // clamped data.
        NestMaterializer.flush(level, loaded, true); // no crash on the bad data
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_async_layout", m_177042_ = 200)
    public static void layoutsAreMadeOffTheServerThread(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        Nest nest = NestManager.found(level, NestTestKit.miniPlan(helper), FoundReason.TEST);
        NestTestKit.forceTemp(nest, NestTemp.COLD);

        // The layout is built inline once here, so the background result can be compared against
        // it.
        NestLayout made = NestManager.layout(nest); // generated inline this time
        // The cache must hold at least nestMaxNests() + 4 layouts. With less room, live nests
        // would evict each other.
        helper.m_246336_(LayoutCache.max() >= SZConfig.nestMaxNests() + 4,
            "The cache has no room for every nest: " + LayoutCache.max());
        // After eviction, a null from layoutIfReady shows the call queued the work instead of
        // building the layout on the calling thread.
        LayoutCache.evict(nest.id);
        helper.m_246336_(NestManager.layoutIfReady(nest) == null,
            "The tick's layout was made on the server thread");

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(NestManager.layoutIfReady(nest) != null,
                "The layout was never made"))
            .m_177562_(() -> helper.m_246336_(NestManager.layoutIfReady(nest).ops().sameAs(made.ops()),
                "The background layout differs"))
            .m_177543_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_bedtime", m_177042_ = 500)
    public static void residentsGoToBedAtDawn(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestBank bank = NestManager.bank(level, nest);
            for (int i = 0; i < 3; i++) {
                // The three residents stand on different cells (8,6), (9,7) and (10,8). They all
                // carry the same item and job, so the sleeper check below can expect FORAGER.
                NestTestKit.resident(helper, nest, 8 + i, 6 + i, Items.f_42385_, Job.FORAGER);
            }
            helper.m_246336_(NestTestKit.live(helper, nest).size() == 3 && bank.sleepers.isEmpty(),
                "Three residents should be up at 18000");

            NestLayout layout = NestManager.layout(nest);
            // Jumping to 22000 is the dawn trigger. Everyone must be banked as a sleeper within
            // 400 ticks.
            NestTestKit.time(helper, 22_000L);
            long start = level.m_46467_();
            helper.m_177361_(() -> {
                helper.m_246336_(NestTestKit.live(helper, nest).isEmpty() && bank.sleepers.size() == 3,
                    "Not everybody is in bed: " + NestTestKit.live(helper, nest).size()
                        + " up, " + bank.sleepers.size() + " asleep" + NestTestKit.describe(helper, nest));
                helper.m_246336_(level.m_46467_() - start <= 400,
                    "Going to bed took " + (level.m_46467_() - start) + " ticks");
                for (NestBank.Sleeper s : bank.sleepers) {
                    helper.m_246336_(s.burrow >= 0 && s.job == Job.FORAGER,
                        "A sleeper has no burrow: " + s.burrow);
                    // Each sleeper's burrow index must point at a burrow block whose OCCUPIED
                    // property is set.
                    BlockState burrow = level.m_8055_(layout.anchors().burrows.get(s.burrow).pos());
                    helper.m_246336_(burrow.m_60713_(ModBlocks.NEST_BURROW.get())
                            && burrow.m_61143_(NestBurrowBlock.OCCUPIED),
                        "Burrow " + s.burrow + " does not show its sleeper: " + burrow);
                }
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_dusk", m_177042_ = 120)
    public static void sleepersWakeAtDusk(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6_000L);
            // Burrow 2 is given twice, so two sleepers share one burrow and waking must handle
            // that.
            for (int burrow : new int[] { 2, 2, 3 }) {
                NestTestKit.sleeper(helper, nest, Items.f_42385_, Job.FORAGER, burrow);
            }
            NestBank bank = NestManager.bank(level, nest);
            helper.m_246336_(bank.sleepers.size() == 3 && NestTestKit.live(helper, nest).isEmpty(),
                "Three residents should be asleep");

            NestTestKit.time(helper, 13_000L);
            long start = level.m_46467_();
            Set<UUID> seen = new HashSet<>();
            List<Long> woke = new ArrayList<>();
            List<String> wrong = new ArrayList<>();
            helper.m_177423_(() -> {
                for (Mob mob : NestTestKit.live(helper, nest)) {
                    // Only the first sighting of each UUID counts, so woke records when each mob
                    // first appears.
                    if (seen.add(mob.m_20148_())) {
                        woke.add(level.m_46467_());
                        if (!mob.m_21023_(MobEffects.f_19597_)) {
                            wrong.add("a sleeper climbed out without being slowed");
                        }
                    }
                }
            });
            helper.m_177361_(() -> {
                helper.m_246336_(wrong.isEmpty(), String.join(", ", wrong));
                helper.m_246336_(woke.size() == 3 && bank.sleepers.isEmpty(),
                    "Only " + woke.size() + " of 3 woke at dusk");
                // woke.get(2) is the third and last waker. All three must be out within 60 ticks
                // of dusk.
                helper.m_246336_(woke.get(2) - start <= 60,
                    "Waking them took " + (woke.get(2) - start) + " ticks");
                // Consecutive wakes must be at least 10 ticks apart, so the sleepers come out one
                // at a time.
                for (int i = 1; i < woke.size(); i++) {
                    helper.m_246336_(woke.get(i) - woke.get(i - 1) >= 10,
                        "Two woke within 10 ticks: " + woke);
                }
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_quiet", m_177042_ = 60)
    public static void sneakingPastSleepersDoesNotWakeThem(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.time(helper, 6_000L);
            NestTestKit.sleeper(helper, nest, Items.f_42385_, Job.FORAGER, 0);
            NestTestKit.sleeper(helper, nest, Items.f_42385_, Job.FORAGER, 3);
            NestBank bank = NestManager.bank(level, nest);

            // A sneaking player steps past both burrows.
            ServerPlayer sneaker = NestTestKit.watcher(helper, 6, 8);
            // The sneaking flag is set before the step event is posted, so the event sees a
            // sneaking player.
            sneaker.m_20260_(true);
            MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(level, GameEvent.f_157785_,
                    sneaker.m_20182_(), GameEvent.Context.m_223717_(sneaker)));
            helper.m_177306_(20, () -> {
                // After 20 ticks, the sneaking step must have queued no wake and left both
                // sleepers banked.
                helper.m_246336_(bank.sleepers.size() == 2 && nest.wakeQueue.isEmpty(),
                    "A sneaking step woke a sleeper");

                // Now a step right here wakes the near sleeper and only that one.
                ServerPlayer walker = NestTestKit.watcher(helper, 12, 7);
                MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(level, GameEvent.f_157785_,
                        walker.m_20182_(), GameEvent.Context.m_223717_(walker)));
                // The step at (12,7) is about 4 blocks from one burrow only. Exactly one wake must
                // be queued.
                helper.m_246336_(nest.wakeQueue.size() == 1,
                    "A step 4 blocks away should wake exactly one sleeper: " + nest.wakeQueue.size());
            });
            helper.m_177361_(() -> helper.m_246336_(
                bank.sleepers.size() == 1 && nest.wakeQueue.isEmpty()
                    && NestTestKit.live(helper, nest).size() == 1,
                "The sleeper next to the step has not woken: " + bank.sleepers.size() + " asleep"));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_seal", m_177042_ = 400)
    public static void guardsSealTheGateAtDawn(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestLayout layout = NestManager.layout(nest);
            List<BlockPos> cells = layout.anchors().sealCells;
            helper.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                "The gate should be open at night");

            NestTestKit.resident(helper, nest, 2, 9, null, Job.GUARD);
            NestTestKit.resident(helper, nest, 2, 5, null, Job.GUARD);
            // A villager stands in the gate: the seal must leave its cells free.
            Villager villager = helper.m_177168_(EntityType.f_20492_, 5, 2, 7);
            // The villager is kept from moving and made invulnerable, so it stays in the gate
            // cells and survives the seal.
            villager.m_21557_(true);
            villager.m_20331_(true);
            BlockPos feet = NestTestKit.mini(helper, 0, 0, 1);
            BlockPos head = NestTestKit.mini(helper, 0, 1, 1);
            NestBank bank = NestManager.bank(level, nest);

            NestTestKit.time(helper, 23_000L);
            long start = level.m_46467_();
            // A one-element array lets the per-tick lambda record the first sealed tick.
            long[] sealedAt = { -1 };
            helper.m_177423_(() -> {
                // The villager's two cells, feet and head, are left out of the check. The seal
                // counts as done when every other cell is stone.
                if (sealedAt[0] < 0 && cells.stream()
                        .filter(c -> !c.equals(feet) && !c.equals(head))
                        .allMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_50652_))) {
                    sealedAt[0] = level.m_46467_();
                }
            });
            helper.m_177361_(() -> {
                helper.m_246336_(sealedAt[0] >= 0, "The guards have not walled the gate up: "
                        + cells.stream().map(c -> level.m_8055_(c).m_60734_().m_49954_().getString()).toList()
                        + NestTestKit.describe(helper, nest));
                helper.m_246336_(sealedAt[0] - start <= 200,
                    "Walling the gate up took " + (sealedAt[0] - start) + " ticks");
                helper.m_246336_(level.m_8055_(feet).m_60795_() && level.m_8055_(head).m_60795_()
                        && villager.m_6084_(),
                    "The seal went into the villager's cells");
                helper.m_246336_(NestTestKit.live(helper, nest).isEmpty() && bank.sleepers.size() == 2
                        && bank.sleepers.stream().allMatch(s -> layout.anchors().burrows.get(s.burrow).gateHall()),
                    "The guards are not asleep in the gate hall: "
                        + NestTestKit.live(helper, nest).size() + " up, "
                        + bank.sleepers.stream().map(s -> s.burrow).toList());
                // The villager is removed so it does not outlive the test in the shared arena.
                villager.m_146870_();
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_unseal", m_177042_ = 400)
    public static void guardsOpenTheGateAtDusk(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6_000L);
            NestLayout layout = NestManager.layout(nest);
            // forceSeal walls the gate up directly, so the test starts from a sealed gate without
            // running the dawn logic.
            GateControl.forceSeal(level, nest, layout, NestManager.phantom(level));
            List<BlockPos> cells = layout.anchors().sealCells;
            helper.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60713_(Blocks.f_50652_)),
                "The gate should be walled up by day");

            NestTestKit.sleeper(helper, nest, null, Job.GUARD, 0);
            NestTestKit.sleeper(helper, nest, null, Job.GUARD, 1);
            // Loose items are cleared before dusk, so the item check below counts only drops from
            // opening the gate.
            NestTestKit.clearItems(helper);

            NestTestKit.time(helper, 13_000L);
            long start = level.m_46467_();
            int[] guardsUp = { 0 };
            // The test keeps the highest number of guards seen up at once. The guards may go back
            // to bed before the end, so this check needs the peak.
            helper.m_177423_(() -> guardsUp[0] = Math.max(guardsUp[0], NestTestKit.live(helper, nest).size()));
            helper.m_177361_(() -> {
                helper.m_246336_(cells.stream().allMatch(c -> level.m_8055_(c).m_60795_()),
                    "The gate is still walled up: "
                        + cells.stream().filter(c -> !level.m_8055_(c).m_60795_()).count()
                            + " stones left" + NestTestKit.describe(helper, nest));
                helper.m_246336_(level.m_46467_() - start <= 300,
                    "Opening the gate took " + (level.m_46467_() - start) + " ticks");
                helper.m_246336_(guardsUp[0] >= 1, "No guard came out to open it");
                // The search box is the arena inflated by 4 blocks, so items that bounce just
                // outside the arena still count.
                helper.m_246336_(level.m_45976_(ItemEntity.class,
                        AABB.m_82321_(NestTestKit.arena(helper)).m_82400_(4)).isEmpty(),
                    "Opening the gate dropped items");
            });
        });
    }
}
