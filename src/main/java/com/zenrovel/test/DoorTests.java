package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.RoomDoors;
import com.zenrovel.nest.hq.HqDecor;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A grown zombie is led to walk into a new room while the older room's door carpet is still down and a
 * player watches it: it must not get past the door. Once the player is far off, one tick of the doors
 * removes the carpet, and the zombie then walks on to its goal in the room.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class DoorTests {

    private static final String ARENA = "arena";
    /** The columns that must be loaded before the trophy room test starts. */
    private static final BoundingBox ROOM_COLUMNS = new BoundingBox(0, 0, 0, 15, 5, 31);
    /** The fewest ticks the zombie is given to try the door before it is judged. */
    private static final int STUCK = 100;

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        HqTestKit.untick(h.m_177100_());
    }

    /** How far along the door's axis the point is past the door's centre (cell centre at +0.5). */
    private static double depth(Extra e, Vec3 at) {
        // Only the first cell is used as the door's position, so cells must hold at least one
        // entry.
        var door = BlockPos.m_122022_(e.cells[0]);
        var in = e.face;
        // This is the projection of the offset onto the face direction. With face +x, door at x=4
        // and the point at x=5.5, the depth is 5.5 - 4.5 = 1.0. Sideways offsets add nothing.
        return (at.f_82479_ - (door.m_123341_() + 0.5)) * in.m_122429_()
                + (at.f_82481_ - (door.m_123343_() + 0.5)) * in.m_122431_();
    }

    /** A grown zombie with a helmet, one cell before the door, facing in, with no goals of its own. */
    private static Zombie walker(GameTestHelper h, Extra e) {
        var level = h.m_177100_();
        var start = FarmTestKit.cell(e, 0, 0, -1);
        // Both the feet and the head cell must be air, since a grown zombie is about two blocks
        // tall.
        h.m_246336_(level.m_8055_(start).m_60795_() && level.m_8055_(start.m_7494_()).m_60795_(),
                "(no room for the zombie before the door: " + level.m_8055_(start) + ")");
        var z = EntityType.f_20501_.m_20615_(level);
        z.m_6863_(false);                                      // not a baby
        z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        z.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, e.face.m_122435_(), 0);
        z.m_21530_();
        level.m_7967_(z);
        // Clearing every goal and target leaves only the path set by walkIn.
        z.f_21345_.m_262460_(g -> true);                       // it only walks where it is told
        z.f_21346_.m_262460_(g -> true);
        // A height over 1.9 rules out a baby-sized zombie, whose smaller box could fit past the
        // door.
        h.m_246336_(!z.m_6162_() && z.m_20206_() > 1.9f,
                "(not a grown zombie: " + z.m_20206_() + ")");
        return z;
    }

    /** Puts a door carpet on the new room's first cell past the passage, records it in the room's fill and
     *  checks that the door is seen as pending. Returns the carpet cell. */
    private static BlockPos oldCarpet(GameTestHelper h, Nest n, Extra e) {
        var p = FarmTestKit.cell(e, ExtraKit.PAST_DOOR.m_123341_(), ExtraKit.PAST_DOOR.m_123342_(),
                ExtraKit.PAST_DOOR.m_123343_());
        // The cell must start as air and not be part of the fill, so the added entry is the only
        // record on it.
        h.m_246336_(h.m_177100_().m_8055_(p).m_60795_() && e.fillAt(p.m_121878_()) == null,
                "The new room has something on its first cell past the passage: "
                + h.m_177100_().m_8055_(p));
        e.fill.add(new Extra.Fill(p.m_121878_(), Blocks.f_50350_.m_49966_())); // the old run's door carpet
        // The nest is told of the edit to its fill before the block is placed, so the door reads
        // as pending.
        NestExtras.changed(n);
        h.m_177100_().m_7731_(p, Blocks.f_50350_.m_49966_(), 3);
        h.m_246336_(RoomDoors.pending(e),
                "The older room's door carpet is not seen");
        return p;
    }

    /** Leads a grown zombie towards {@code to} while the door carpet is down and a player watches it.
     *  {@code before} runs first; the zombie must not get past the door, and the carpet must stay. Then
     *  the player moves far off, the door is fixed, and the zombie must reach {@code to}. */
    private static void walkIn(GameTestHelper h, Nest n, Extra e, BlockPos carpet, BlockPos to,
                               Runnable before) {
        var level = h.m_177100_();
        var watcher = NestTestKit.watcher(h, 1, 1);              // the older room's door is watched
        SecretTestKit.moveTo(watcher, FarmTestKit.cell(e, 0, 1, -3));
        var z = walker(h, e);
        // Single-element arrays let the sequence lambdas update these values.
        var deepest = new double[] {Double.NEGATIVE_INFINITY};
        var from = new long[] {level.m_46467_()};
        // This snapshot lets the later check see exactly one removal made by this walk.
        int removed = RoomDoors.testRemoved;
        var goal = Vec3.m_82539_(to);
        // Every 10 ticks the zombie's path is set on the goal again.
        h.m_177423_(() -> {
            // Re-pathing only on ticks that are multiples of 10 keeps a steady goal without
            // restarting the path every tick.
            if (z.m_6084_() && level.m_46467_() % 10 == 0)
                z.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1);
        });
        h.m_177425_()
                .m_177562_(before)
                .m_177552_(() -> {
                    deepest[0] = Math.max(deepest[0], depth(e, z.m_20182_()));
                    // This retries each tick until at least STUCK ticks have gone by since the
                    // start, and the deepest point is kept over the whole wait.
                    h.m_246336_(level.m_46467_() - from[0] >= STUCK,
                            "(the zombie still tries the old door)");
                })
                .m_177562_(() -> {
                    // Below 1.5 the zombie never reached the carpet cell's centre. Past the door
                    // centre by 1.5 would put it in the first room cell.
                    h.m_246336_(deepest[0] < 1.5,
                            "A grown zombie got past the older door: "
                            + String.format("%.2f", deepest[0]) + ", at "
                            + FarmTestKit.rel(h, z.m_20183_()));
                    // Above 0.6 shows it did enter the passage, so a zombie that never moved
                    // cannot pass as one that was held back.
                    h.m_246336_(deepest[0] > 0.6,
                            "(the zombie never came into the passage: "
                            + String.format("%.2f", deepest[0]) + ")");
                    // Not yet: the door only comes down with no player nearby.
                    h.m_246336_(!RoomDoors.fix(level, n, e)
                                    && level.m_8055_(carpet).m_60713_(Blocks.f_50350_)
                                    && RoomDoors.pending(e),
                            "The door carpet went with a player near");
                    // With the player far off, one tick of the doors removes this carpet, loads no chunk,
                    // and leaves the runner's next carpet, 3 cells in, where it is.
                    watcher.m_6027_(watcher.m_20185_(), watcher.m_20186_() + 60,
                            watcher.m_20189_() + 200);
                    // Taken just before the doors tick, so any chunk the tick loads would show up
                    // as a difference.
                    int chunks = level.m_7726_().m_8482_();
                    RoomDoors.tick(level, n);
                    // Exactly one removal is counted from the snapshot taken before the walk: the
                    // block is air, the fill entry is gone and the door is no longer pending, all
                    // after a single doors tick.
                    h.m_246336_(level.m_8055_(carpet).m_60795_()
                                    && e.fillAt(carpet.m_121878_()) == null && !RoomDoors.pending(e)
                                    && RoomDoors.testRemoved == removed + 1,
                            "The door carpet is still there: " + level.m_8055_(carpet)
                            + ", in the fill " + e.fillAt(carpet.m_121878_()));
                    // The runner's carpet 3 cells in belongs to the room's own fill and must
                    // survive the removal.
                    h.m_246336_(level.m_8055_(FarmTestKit.cell(e, 0, 0, 3)).m_60713_(Blocks.f_50350_),
                            "The runner's next carpet went too");
                    // After the carpet is gone a second fix must find nothing to do, and the
                    // loaded-chunk count must not grow, so removal only touches chunks that are
                    // already loaded.
                    h.m_246336_(!RoomDoors.fix(level, n, e)
                                    && level.m_7726_().m_8482_() == chunks,
                            "The fix ran twice or loaded a chunk");
                })
                .m_177552_(() -> h.m_246336_(z.m_20182_().m_82557_(goal) < 1.5 * 1.5,
                        "The zombie is at " + FarmTestKit.rel(h, z.m_20183_())
                        + String.format(" (%.2f in)", depth(e, z.m_20182_()))
                        + ", the room's " + FarmTestKit.rel(h, to)))
                .m_177562_(() -> {
                    // The zombie is discarded and ticking is undone so neither outlasts this test.
                    z.m_146870_();
                    HqTestKit.untick(level);
                }).m_177543_();
    }

    /** A grown zombie walks into the trophy room through its opening. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_door_trophy", m_177042_ = 600)
    public static void grownZombieWalksIntoTheTrophyRoom(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();
        {
            var fill = ExtraKit.trophyFill();
            // The trophy fill has 5 cells, leaves the first cell past the passage free, and has
            // carpets at z 3, 4 and 5. The one at 3 is the runner's next carpet checked later.
            h.m_246336_(fill.size() == 5 && fill.stream()
                            .noneMatch(p -> p.cell().equals(ExtraKit.PAST_DOOR))
                            && fill.stream().filter(p -> p.state().m_60713_(Blocks.f_50350_))
                            .map(p -> p.cell().m_123343_()).toList().equals(java.util.List.of(3, 4, 5)),
                    "The trophy room's fill: " + fill.size());
        }

        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, () -> {
            HqTestKit.tickAround(h, 16);
            var n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            var e = FarmTestKit.withTrophyRoom(h, n);
            h.m_246336_(e.fill.size() == 5 && !RoomDoors.pending(e),
                    "The new room's record: " + e.fill.size() + " fill");
            var carpet = oldCarpet(h, n, e);
            walkIn(h, n, e, carpet, FarmTestKit.cell(e, 0, 0, 4), () -> {});
        });
    }

    /** A grown zombie walks into the HQ through its door. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_door_hq", m_177042_ = 700)
    public static void grownZombieWalksIntoTheHq(GameTestHelper h) {
        setup(h);
        // The HQ fill is checked at shifts 0, 3 and -3. At each shift, neither the fill nor the
        // decor may use the cell past the door, and the fill must hold a carpet on the cell above
        // it.
        for (int dx : new int[] {0, 3, -3}) {
            var fill = ExtraKit.hqFill(dx);
            h.m_246336_(fill.size() == 34 && fill.stream()
                            .noneMatch(p -> p.cell().equals(ExtraKit.PAST_DOOR))
                            && ExtraKit.hqDecor(dx).stream()
                            .noneMatch(p -> p.cell().equals(ExtraKit.PAST_DOOR))
                            && fill.stream().anyMatch(p -> p.cell().equals(ExtraKit.PAST_DOOR.m_122019_())
                            && p.state().m_60713_(Blocks.f_50350_)),
                    "The HQ's fill (shift " + dx + "): " + fill.size());
        }

        ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, () -> {
            HqTestKit.tickAround(h, 16);
            var n = HqTestKit.hqMini(h);
            var e = HqTestKit.withHq(h, n);
            h.m_246336_(e.fill.size() == 34 && !RoomDoors.pending(e),
                    "The new room's record: " + e.fill.size() + " fill");
            var carpet = oldCarpet(h, n, e);
            walkIn(h, n, e, carpet, e.spot(0), () -> {
                // The decor pass must not run before the door's fix.
                SZConfig.testHqDecor = true;
                // The pass must place nothing and must not mark the HQ done while the door is
                // still pending.
                h.m_246336_(HqDecor.pass(h.m_177100_(), n, e) == 0 && HqDecor.at(e) == 0
                                && !HqDecor.done(e),
                        "The decor pass ran before the door's fix");
                SZConfig.testHqDecor = false;
            });
        });
    }
}
