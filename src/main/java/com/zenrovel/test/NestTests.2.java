package com.zenrovel.test;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /** The burrow's shape, occupancy, rotation, zombie-proofing, drops, and the parsing of resident kinds. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_burrow_block")
    public static void burrowBlockShowsOccupancy(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            BlockPos pos = h.m_177449_(new BlockPos(7, 2, 7));
            Block burrow = ModBlocks.NEST_BURROW.get();
            // The burrow's state space is four facings times the two OCCUPIED values, so 8 states;
            // it has no block item.
            h.m_246336_(burrow.m_49965_().m_61056_().size() == 8 && burrow.m_5456_() == Items.f_41852_,
                    "The burrow should have 4 facings x occupied, and no item");
            BlockState empty = burrow.m_49966_().m_61124_(NestBurrowBlock.f_54117_, Direction.EAST);
            h.m_277053_(empty.m_61143_(NestBurrowBlock.OCCUPIED), "A new burrow is occupied");
            level.m_7731_(pos, empty, 3);
            double emptyTop = level.m_8055_(pos).m_60808_(level, pos).m_83297_(Direction.Axis.Y);
            // 0.125 of a block is 2 of 16 pixels; the tolerance absorbs floating-point error in
            // the shape's bounds.
            h.m_246336_(Math.abs(emptyTop - 0.125) < 1e-06,
                    "An empty burrow should be 2 px high, not " + emptyTop * 16.0);
            level.m_7731_(pos, empty.m_61124_(NestBurrowBlock.OCCUPIED, true), 3);
            BlockState occupied = level.m_8055_(pos);
            // 0.5625 of a block is 9 of 16 pixels, the height of the mound drawn when a resident
            // is inside.
            double occupiedTop = occupied.m_60808_(level, pos).m_83297_(Direction.Axis.Y);
            h.m_246336_(occupied.m_61143_(NestBurrowBlock.OCCUPIED)
                    && occupied.m_61143_(NestBurrowBlock.f_54117_) == Direction.EAST
                    && Math.abs(occupiedTop - 0.5625) < 1e-06,
                    "An occupied burrow should be the mound's 9 px, not " + occupiedTop * 16.0);
            // Turning an EAST-facing state clockwise by 90 degrees must give SOUTH, so structures
            // rotated with the layout keep burrows facing their rooms.
            h.m_246336_(occupied.m_60717_(Rotation.CLOCKWISE_90).m_61143_(NestBurrowBlock.f_54117_) == Direction.SOUTH,
                    "The burrow does not turn with the layout");
            h.m_246336_(occupied.m_204336_(ModTags.ZOMBIE_PROOF) && empty.m_204336_(ModTags.ZOMBIE_PROOF)
                    && ModBlocks.NEST_HEART.get().m_49966_().m_204336_(ModTags.ZOMBIE_PROOF),
                    "Burrows and hearts must be zombie-proof");
            // The check is run against the zombie entity type, the mob that would otherwise appear
            // on top of a burrow.
            h.m_277053_(occupied.m_60643_(level, pos, EntityType.f_20501_), "Mobs may spawn on a burrow");
            Zombie zombie = h.m_177168_(EntityType.f_20501_, 5, 2, 7);
            zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42389_));
            // The zombie holds an item in its main hand so the check covers an armed breaker as
            // well as a bare-handed one.
            h.m_277053_(BlockBreaker.canBreakQuick(zombie, level, pos, occupied), "A zombie may break a burrow");
            // The zombie is removed straight away so it cannot wander or break blocks during the
            // checks that follow.
            zombie.m_146870_();
            // Passing a null block entity is enough because the burrow's loot is computed from its
            // state alone.
            h.m_246336_(Block.m_49869_(occupied, level, pos, null).isEmpty(), "A burrow has drops");
            // The block is broken with drops enabled; the area search below then proves that
            // nothing spawned within 3 blocks.
            level.m_46961_(pos, true);
            h.m_246336_(level.m_8055_(pos).m_60795_()
                    && level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(3.0)).isEmpty(),
                    "Breaking a burrow dropped something");
            // An unknown entity id falls back to "minecraft:zombie#normal", and a drowned keeps
            // its role suffix while its id becomes the plain zombie.
            h.m_246336_(ResidentKind.parse("nosuchmod:ghoul#miner:iron").key().equals("minecraft:zombie#normal")
                    && ResidentKind.parse("minecraft:drowned#digger:wood").key().equals("minecraft:zombie#digger:wood")
                    && Math.abs(ResidentKind.parse("minecraft:zombie#miner:diamond").workerWeight(true) - 1.3) < 1e-09
                    && ResidentKind.parse("zenrovel:screamer#-").workerWeight(true) == 0.0
                    && ResidentKind.parse("zenrovel:brute#keeper").isKeeper(),
                    "Resident kind keys are parsed wrong");
            h.m_177412_();
        });
    }

    /** The same plan always gives the same ops, also after an NBT round trip. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_layout_det")
    public static void layoutIsDeterministic(GameTestHelper h) {
        setup(h);
        NestPlan plan = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        h.m_246336_(plan != null, "The planner found no room for a fortress in the synthetic hill");
        NestLayout first = NestLayout.generate(plan);
        NestLayout second = NestLayout.generate(plan);
        // Equality is checked on the op list, on the stage boundaries and on the unit count, so a
        // reordering between stages would also fail.
        h.m_246336_(first.ops().sameAs(second.ops()) && Arrays.equals(first.stageEnd(), second.stageEnd())
                && first.units().size() == second.units().size(), "Generating the same plan twice gave different ops");
        NestPlan again = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        // Two plans are compared by their saved NBT rather than by object identity.
        h.m_246336_(again != null && again.save().equals(plan.save()),
                "Planning the same site twice gave different plans");
        NestPlan loaded = NestPlan.load(plan.save());
        // Regenerating from loaded NBT must reproduce the ops exactly, so a saved nest resumes
        // building onto the same blocks.
        h.m_246336_(loaded.save().equals(plan.save()) && NestLayout.generate(loaded).ops().sameAs(first.ops()),
                "The plan's NBT round trip does not regenerate the same ops");
        NestPlan mini = NestTestKit.miniPlan(h);
        // The MINI goes through the same NBT round trip as the full plan.
        h.m_246336_(NestLayout.generate(mini).ops().sameAs(NestLayout.generate(NestPlan.load(mini.save())).ops()),
                "The MINI does not regenerate the same ops from its NBT");
        h.m_177412_();
    }

    /** Pins the CRC of the MINI and the full layout to known values. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_layout_golden")
    public static void layoutGoldenHash(GameTestHelper h) {
        setup(h);
        // The MINI uses a fixed seed of 42, so its CRC can only change when generation itself
        // changes.
        NestLayout miniLayout = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        long mini = miniLayout.ops().crc32();
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        long fullCrc = full.ops().crc32();
        // These CRCs are pinned; any change to the generator's output fails here, and the message
        // prints both layouts to help track down the difference.
        h.m_246336_(mini == 1420352086L && fullCrc == 1062385184L,
                "The layout changed: MINI crc " + mini + ", full crc " + fullCrc
                + " (a released layout never changes: bump the layout version, PLAN_180 \u00a72.3)\n" + miniLayout
                + full);
        h.m_177412_();
    }

    /** Every facing gives the same number of ops, a frame that round-trips, and statues, throne and chests turned right. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_rotation")
    public static void layoutFacesTheRightWay(GameTestHelper h) {
        setup(h);
        int count = -1;
        // A fixed seed of 7 makes the sampled round-trip positions the same on every run.
        RandomSource random = RandomSource.m_216335_(7L);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Each facing gets an origin 1000 blocks away in that direction, so the four plans
            // never overlap.
            BlockPos origin = NestTestKit.FAR_ORIGIN.m_5484_(facing, 1000);
            NestPlan plan = NestTestKit.fullPlan(origin, facing);
            NestLayout layout = NestLayout.generate(plan);
            // The first facing sets the op count that the other three must match; a rotation may
            // move ops but must not add or drop any.
            h.m_246336_(count < 0 || layout.ops().size() == count,
                    "Facing " + facing + " gives " + layout.ops().size() + " ops, not " + count);
            count = layout.ops().size();
            LocalFrame frame = layout.frame;
            // Local SOUTH maps to the world facing, and the local origin maps to the plan origin.
            h.m_246336_(frame.facing() == facing && frame.toWorld(Direction.SOUTH) == facing
                    && frame.toLocal(facing) == Direction.SOUTH && frame.toWorld(0, 0, 0).equals(origin),
                    "The frame of " + facing + " is wrong: " + frame);
            for (int i = 0; i < 50; i++) {
                // The samples cover x from -40 to 40, y from -32 to 24 and z from -12 to 90 in
                // local coordinates.
                BlockPos local = new BlockPos(random.m_188503_(81) - 40, random.m_188503_(57) - 32,
                        random.m_188503_(103) - 12);
                h.m_246336_(frame.toLocal(frame.toWorld(local)).equals(local),
                        "LocalFrame does not round-trip " + local + " facing " + facing);
            }
            // The statue arm roots sit at local x of plus or minus 4 and 6 at height 4 on the
            // facade plane, z = 0.
            for (int x : new int[]{-6, -4, 4, 6}) {
                BlockState root = placedAt(layout, frame.toWorld(x, 4, 0));
                h.m_246336_(root.m_60734_() instanceof StairBlock
                        && root.m_61143_(StairBlock.f_56841_) == facing
                        && root.m_61143_(StairBlock.f_56842_) == Half.TOP,
                        "A statue's arm root is turned wrong facing " + facing + ": " + root);
                // The two forearm slabs at local z = -1 and -2 must lie 1 and 2 blocks back along
                // the world facing; the projection below checks that sign.
                for (int z = -1; z >= -2; z--) {
                    BlockPos slab = frame.toWorld(x, 4, z);
                    // distance along the facing, measured in world coordinates
                    int along = (slab.m_123341_() - origin.m_123341_()) * facing.m_122429_()
                            + (slab.m_123343_() - origin.m_123343_()) * facing.m_122431_();
                    BlockState state = placedAt(layout, slab);
                    h.m_246336_(state.m_60734_() instanceof SlabBlock
                            && state.m_61143_(SlabBlock.f_56353_) == SlabType.TOP && along == z,
                            "A statue's forearm does not stick out of the facade facing " + facing + ": " + state
                            + " at " + along);
                }
            }
            PlannedRoom throne = plan.rooms().stream()
                    .filter(r -> RoomType.THRONE.name().equals(r.type())).findFirst().orElseThrow();
            // The throne room's frame is composed with the layout frame to get the room's
            // world-space inward direction.
            Direction inward = frame.child(NestLayout.roomFrame(throne, RoomType.THRONE)).facing();
            BlockState seat = placedAt(layout, layout.anchors().throneSeat);
            h.m_246336_(seat.m_60734_() instanceof StairBlock && seat.m_61143_(StairBlock.f_56841_) == inward,
                    "The throne seat does not face out of its room (facing " + facing + "): " + seat + ", room inward "
                    + inward);
            int chests = 0;
            for (int i = 0; i < layout.ops().size(); i++) {
                BlockState state = layout.ops().state(i);
                if (state.m_60734_() instanceof ChestBlock) {
                    chests++;
                    // The block in front of each chest must lie inside a room, otherwise the chest
                    // would open against rock.
                    BlockPos front = BlockPos.m_122022_(layout.ops().pos(i))
                            .m_121945_(state.m_61143_(ChestBlock.f_51478_));
                    h.m_246336_(layout.anchors().inRoom(front),
                            "A chest faces a wall, not its room (facing " + facing + "): " + layout.ops().get(i));
                }
            }
            // Every facing must yield exactly 10 chest halves.
            h.m_246336_(chests == 10, "Expected 10 chest halves, found " + chests);
        }
        h.m_177412_();
    }

    /** Each carve touches something dug before it, seals come before their carves, and ops stay in their unit and the claim. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_dig_order")
    public static void digOrderGoesFromTheEntranceInward(GameTestHelper h) {
        setup(h);
        for (NestLayout layout : List.of(NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN,
                Direction.NORTH)), NestLayout.generate(NestTestKit.miniPlan(h)))) {
            OpList ops = layout.ops();
            // The default of -1 means "no seal here", which the seal-order check below always
            // accepts.
            Long2IntOpenHashMap sealAt = new Long2IntOpenHashMap();
            sealAt.defaultReturnValue(-1);
            for (int i = 0; i < ops.size(); i++) {
                // Kind 1 is taken to be a seal and kind 0 a carve; only the last seal written at a
                // position is recorded.
                if (ops.kindId(i) == 1) {
                    sealAt.put(ops.pos(i), i);
                }
            }
            LongOpenHashSet carved = new LongOpenHashSet();
            BoundingBox claim = layout.plan.claim();
            for (BuildUnit unit : layout.units()) {
                // A unit's ops may reach one block past its box.
                BoundingBox box = unit.box().m_191961_(1);
                for (int i = unit.start(); i < unit.end(); i++) {
                    BlockPos p = BlockPos.m_122022_(ops.pos(i));
                    h.m_246336_(box.m_71051_(p) && claim.m_71051_(p),
                            "Op " + ops.get(i) + " is outside its unit's box or the claim: " + unit);
                    if (ops.kindId(i) == 0) {
                        boolean open = false;
                        for (Direction d : Direction.values()) {
                            BlockPos n = p.m_121945_(d);
                            // A carve counts as reachable if any of its six neighbours was carved
                            // earlier or lies outside the layout, so digging spreads out from open
                            // air.
                            open |= carved.contains(n.m_121878_()) || layout.outside(n);
                            int seal = sealAt.get(n.m_121878_());
                            // Every seal on a neighbour of a carve must come before that carve in
                            // the op order.
                            h.m_246336_(seal < i,
                                    "A seal comes after the carve it shores up: "
                                    + (seal >= 0 ? ops.get(seal) : null) + " after " + ops.get(i));
                        }
                        h.m_246336_(open,
                                "Carve " + i + " (" + ops.get(i) + ", " + unit + ") touches nothing dug before it");
                        // A carve is marked as dug only after its own checks, so it cannot count
                        // as its own open neighbour.
                        carved.add(p.m_121878_());
                    }
                }
            }
        }
        h.m_177412_();
    }

    /** Builds the fortress in a voxel world and checks that mobs can walk it, rooms are covered and floors are lit. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_voxel")
    public static void wholeFortressIsWalkableAndLit(GameTestHelper h) {
        setup(h);
        NestLayout layout = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        NestTestKit.Voxel voxel = new NestTestKit.Voxel(layout);
        String outside = voxel.apply();
        h.m_246336_(outside == null, "An op fell outside the voxel world: " + outside);
        Anchors anchors = layout.anchors();
        LocalFrame frame = layout.frame;
        BlockPos start = frame.toLocal(anchors.gateOutside);
        // The two reach calls use sizes 2, 3 for a Brute and 1, 2 for a zombie; the wider reach
        // search is the Brute's.
        LongOpenHashSet brute = voxel.reach(start, 2, 3);
        // Reaching to within 2 blocks of an anchor counts as reaching it.
        h.m_246336_(NestTestKit.Voxel.near(brute, frame.toLocal(anchors.hoard), 2),
                "A Brute cannot walk from the gate to the hoard: it reaches " + reachedRooms(layout, brute) + "\n"
                + layout);
        for (Anchors.Burrow burrow : anchors.burrows) {
            h.m_246336_(NestTestKit.Voxel.near(brute, frame.toLocal(burrow.front()), 2),
                    "A Brute cannot reach the burrow at " + burrow);
        }
        h.m_246336_(NestTestKit.Voxel.near(brute, frame.toLocal(anchors.throneSeat), 2), "A Brute cannot reach the throne seat");
        boolean shrine = false;
        for (long cell : brute) {
            BlockPos worldPos = frame.toWorld(BlockPos.m_122022_(cell));
            for (AABB box : anchors.rooms.get(RoomType.SHRINE)) {
                // The shrine counts as reached when the centre of any cell the Brute reaches lies
                // inside one of the shrine boxes.
                shrine |= box.m_82390_(Vec3.m_82512_(worldPos));
            }
        }
        h.m_246336_(shrine, "A Brute cannot reach the shrine");
        LongOpenHashSet zombie = voxel.reach(start, 1, 2);
        for (Anchors.TrophySlot slot : anchors.trophySlots) {
            h.m_246336_(zombie.contains(frame.toLocal(slot.pos()).m_121878_()),
                    "A zombie cannot reach the trophy slot " + slot);
        }
        for (BlockPos grave : anchors.graves) {
            h.m_246336_(zombie.contains(frame.toLocal(grave).m_121878_()), "A zombie cannot reach the grave " + grave);
        }
        int[] light = voxel.light();
        List<BlockPos> dark = new ArrayList<>();
        int floors = 0;
        for (long cell : voxel.innerCarves) {
            BlockPos p = BlockPos.m_122022_(cell);
            // Only carved cells that are still air after the layout is applied are checked for
            // cover and light.
            if (!voxel.get(p).m_60795_()) {
                continue;
            }
            // look up the column for a solid block above the cell
            boolean covered = false;
            // The column is searched up to local y 32, which is the top of the voxel world scanned
            // for cover.
            for (int y = p.m_123342_() + 1; y <= 32 && !covered; y++) {
                covered = !voxel.get(p.m_123341_(), y, p.m_123343_()).m_60795_();
            }
            h.m_246336_(covered, "A room cell sees the sky: local " + p);
            // Only cells standing on a full block are treated as floors, and those must have light
            // of at least 1.
            if (NestTestKit.Voxel.full(voxel.get(p.m_7495_()))) {
                floors++;
                if (light[NestTestKit.Voxel.index(p.m_123341_(), p.m_123342_(), p.m_123343_())] < 1) {
                    dark.add(p);
                }
            }
        }
        // Requiring more than 800 cells guards against the checks passing vacuously on a nearly
        // empty build.
        h.m_246336_(floors > 800 && brute.size() > 800,
                "The walk and the light checked too little: " + floors + " floor cells, " + brute.size()
                + " cells a Brute reaches");
        h.m_246336_(dark.isEmpty(),
                dark.size() + " floor cells are dark (monsters would spawn there), e.g. local "
                + dark.subList(0, Math.min(8, dark.size())));
        h.m_177412_();
    }

    /** The planner places every required room, keeps rock between rooms, cover above them, the throne deepest and all inside the claim. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_plan")
    public static void plannerLaysOutAWholeFortress(GameTestHelper h) {
        setup(h);
        NestPlan plan = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        h.m_246336_(plan != null, "The planner found no room for a fortress in the synthetic hill");
        EnumMap<RoomType, PlannedRoom> byType = new EnumMap<>(RoomType.class);
        plan.rooms().forEach(room -> byType.put(RoomType.byName(room.type()), room));
        for (RoomType type : RoomType.values()) {
            // SPINE is skipped because it is a corridor, checked below, rather than a room.
            if (type.required && type != RoomType.SPINE) {
                h.m_246336_(byType.containsKey(type), "The plan has no " + type + ": " + byType.keySet());
            }
        }
        h.m_246336_(plan.corridors().stream()
                .anyMatch(c -> c.to() == plan.rooms().indexOf(byType.get(RoomType.GREAT_HALL))
                && c.from() == plan.rooms().indexOf(byType.get(RoomType.GATE_HALL))),
                "No spine leads from the gate hall to the Great Hall");
        List<PlannedRoom> rooms = plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            for (int j = i + 1; j < rooms.size(); j++) {
                // Only the pair with the gate first and the gate hall second is exempt, since the
                // plan joins these two directly.
                boolean gate = RoomType.byName(rooms.get(i).type()) == RoomType.GATE
                        && RoomType.byName(rooms.get(j).type()) == RoomType.GATE_HALL;
                // Each box is grown by 2 before the intersection test, which enforces at least 2
                // blocks of rock between rooms.
                h.m_246336_(gate || !rooms.get(i).box().m_191961_(2).m_71049_(rooms.get(j).box()),
                        "Less than 2 blocks of rock between " + rooms.get(i).type() + " and " + rooms.get(j).type());
            }
        }
        for (PlannedRoom room : rooms) {
            RoomType type = RoomType.byName(room.type());
            if (type != RoomType.GATE && type != RoomType.APPROACH) {
                BoundingBox box = room.box();
                // Cover is sampled on a 2-block grid, which keeps the test cheap while still
                // covering every room.
                for (int x = box.m_162395_(); x <= box.m_162399_(); x += 2) {
                    for (int z = box.m_162398_(); z <= box.m_162401_(); z += 2) {
                        int cover = NestTestKit.hill(x, z) - box.m_162400_();
                        // The gate hall needs only 2 blocks of cover where local z is below 6,
                        // near the entrance; everywhere else needs 4.
                        h.m_246336_(cover >= (type == RoomType.GATE_HALL && z < 6 ? 2 : 4),
                                room.type() + " has only " + cover + " blocks of cover at " + x + ", " + z);
                    }
                }
            }
        }
        int throne = floor(byType.get(RoomType.THRONE));
        int hall = floor(byType.get(RoomType.GREAT_HALL));
        for (PlannedRoom room : rooms) {
            // Every other room's floor must lie strictly above the throne's, so ties also fail.
            h.m_246336_(room == byType.get(RoomType.THRONE) || floor(room) > throne,
                    "The throne room is not the deepest: " + room.type() + " is at " + floor(room));
        }
        h.m_246336_(floor(byType.get(RoomType.TREASURY)) <= hall - 8, "The treasury is not 8 below the Great Hall");
        LocalFrame frame = LocalFrame.of(plan.origin(), plan.facing());
        List<BoundingBox> boxes = new ArrayList<>();
        rooms.forEach(room -> boxes.add(room.box()));
        plan.corridors().forEach(c -> boxes.add(c.box()));
        for (BoundingBox box : boxes) {
            BoundingBox world = frame.toWorld(box);
            // Checking the two corners of the world box is enough, because a box is inside the
            // claim when both its corners are.
            h.m_246336_(plan.claim().m_260866_(world.m_162395_(), world.m_162396_(), world.m_162398_())
                    && plan.claim().m_260866_(world.m_162399_(), world.m_162400_(), world.m_162401_()),
                    "A room or corridor sticks out of the claim: " + box);
        }
        h.m_177412_();
    }
}
