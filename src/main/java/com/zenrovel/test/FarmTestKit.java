package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.site.LevelSiteProbe;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

final class FarmTestKit {

    private FarmTestKit() {}

    static void on() {
        SecretTestKit.on185();
        SZConfig.testFarm = null;
        SZConfig.testForge = true;
        SZConfig.testLarder = true;
        SZConfig.testLivedIn = false;
    }

  // ---- A laid-out mini and room seats ------------------------------

  /** Mini-relative position of the enclosed rooms' test doorway. */
    static final int[] DOOR = { -4, 0, 5 };

    /** A raised mini at {@code stage}, with a test seat for room
   *  {@code kind} if one is given. */
    static Nest raisedMini(GameTestHelper h, int stage, String kind) {
        ServerLevel level = h.m_177100_();
        // Fills the whole test area with stone first so the mini is raised into solid rock and any
        // leftover blocks from a previous run are overwritten.
        NestTestKit.fill(level,
                BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(4, 0, 1)),
                        h.m_177449_(new BlockPos(14, 16, 14))),
                Blocks.f_50069_.m_49966_());
    // Solid rock where the rooms will sit.
        NestTestKit.fill(level,
                BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(5, 3, 15)),
                        h.m_177449_(new BlockPos(13, 11, 19))),
                Blocks.f_50069_.m_49966_());
        // The seat must be set before founding the nest, since the survey reads
        // SZConfig.testFarmAt when the room is placed.
        if (kind != null) at(h, kind);
        Nest n = NestManager.found(level,
                MiniPlan.at(h.m_177449_(new BlockPos(4, 6, 7)), Direction.EAST, 42L),
                FoundReason.TEST);
        // The plan is advanced to the stage, flushed into the world, and then the virtual buffer
        // is cleared so later reads see only placed blocks.
        NestTestKit.plannedTo(n, stage);
        NestMaterializer.flush(level, n, true);
        n.virtual.clear();
        // Forcing the nest HOT keeps the tests independent of its natural temperature.
        NestTestKit.forceTemp(n, NestTemp.HOT);
        NestTestKit.clearItems(h);
        return n;
    }

    /** A raised mini with a test seat for room {@code kind}. */
    static Nest miniWithRoom(GameTestHelper h, String kind, int stage) {
        return raisedMini(h, stage, kind);
    }

    /** Forces the survey seat for room {@code kind}: stables and lumber
   *  at the stall, every other room at the door. */
    static void at(GameTestHelper h, String kind) {
        // Stable and lumber share the stall seat facing east and need the extra stall rock; every
        // other kind uses the doorway facing south.
        if ("stable".equals(kind) || "lumber".equals(kind)) {
            stallRock(h);
            SZConfig.testFarmAt.put(kind, new StudySurveyor.Candidate(
                    SecretTestKit.rmini(h, STALL[0], STALL[1], STALL[2]),
                    Direction.EAST, -1));
            // Loaded structures are ignored in both branches so nearby generated structures cannot
            // veto the test seat.
            MineSurveyor.testIgnoreLoadedStructures = true;
            return;
        }
        SZConfig.testFarmAt.put(kind, new StudySurveyor.Candidate(
                SecretTestKit.rmini(h, DOOR[0], DOOR[1], DOOR[2]), Direction.SOUTH, -1));
        MineSurveyor.testIgnoreLoadedStructures = true;
    }

  // ---- Blueprint cells ---------------------------------------------

  /** Surveys and digs room {@code kind}, asserting that it was surveyed
   *  and fully dug. */
    static Extra dug(GameTestHelper h, Nest n, String kind) {
        ServerLevel level = h.m_177100_();
        NestLayout layout = NestManager.layout(n);
        // Long.MAX_VALUE is passed as the survey limit, so one call surveys as far as the survey
        // itself allows in a single pass.
        Secrets.survey(level, n, layout, Long.MAX_VALUE);
        Extra e = NestExtras.of(n, kind);
        // The message names the farmstead's recorded reason for this kind plus a fit re-check, so
        // a failed survey says which cell blocked it.
        h.m_246336_(e != null, "No " + kind + " was surveyed: "
                + n.secrets.farmWhy[Farmstead.index(kind)] + explain(h, n, layout, kind));
        // The flush runs after the survey so the dug cells exist in the world before the state is
        // read, and loose drops are cleared so later item counts start at zero.
        NestMaterializer.flush(level, n, true);
        NestTestKit.clearItems(h);
        // State 2 is required here; e is dereferenced after the null assertion, which throws first
        // when nothing was surveyed.
        h.m_246336_(e.state == 2, "The " + kind + " was not dug: " + e.state + ", " + e.placed);
        return e;
    }

    /** Re-runs the room's fit check on the test seat and lists up to
   *  twelve untaken cells around it that are neither stone nor air. */
    static String explain(GameTestHelper h, Nest n, NestLayout layout, String kind) {
        ServerLevel level = h.m_177100_();
        StudySurveyor.Candidate c = SZConfig.testFarmAt.get(kind);
        RoomFit.Shape shape = FarmSurveyor.shape(kind);
        if (c == null || shape == null) return " (no test candidate)";
        LongPredicate taken = NestMaterializer.nestCarves(n, layout);
        StudySurveyor.Context ctx = new StudySurveyor.Context(layout, taken,
                u -> u >= 0 && u < n.unitState.length && n.unitState[u] == 2,
                n.claim().m_191961_(16), StudySurveyor.world(level), level, new LevelSiteProbe(level));
        // The fit check runs with an empty exclusion set, so the verdict covers the seat alone,
        // independent of any other room already surveyed.
        StringBuilder sb = new StringBuilder(" [" + RoomFit.check(c, ctx, shape, LongSets.EMPTY_SET));
        // The box spans the room's cells grown by two in every direction, so blocks just outside
        // the shape that could have failed the fit are listed too; orElseThrow fails only if the
        // shape yields no cells.
        BoundingBox box = BoundingBox.m_162378_(RoomFit.cells(c, shape)).orElseThrow()
                .m_191961_(2);
        int odd = 0;
        for (BlockPos p : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            BlockState s = NestAccess.state(level, p);
            // An unloaded cell (null state) falls through and is reported as "unloaded" rather
            // than skipped.
            if (s != null && (s.m_60713_(Blocks.f_50069_) || s.m_60795_())) continue;
            // Cells the nest itself carves are expected to differ from rock and are skipped, so
            // only foreign blocks are reported; the later "/taken" tag therefore never appears
            // here.
            if (taken.test(p.m_121878_())) continue;
            // Only the first twelve odd cells are listed, but odd keeps counting so the closing
            // total shows how many there were in all.
            if (odd++ >= 12) continue;
            sb.append(' ').append(rel(h, p).m_123344_()).append('=')
                    .append(s == null ? "unloaded" : s.m_60734_().m_7705_())
                    .append(taken.test(p.m_121878_()) ? "/taken" : "")
                    .append(layout.touches(p.m_121878_()) ? "/touched" : "");
        }
        return sb.append(" odd ").append(odd).append(']').toString();
    }

    static BlockPos cell(Extra e, int x, int y, int z) {
        return ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face).toWorld(x, y, z);
    }

    static BlockPos rel(GameTestHelper h, BlockPos world) {
        return world.m_121996_(h.m_177449_(BlockPos.f_121853_));
    }

  // ---- Infirmary entities ------------------------------------------

  /** Farm tests with the slaughter room switched off. */
    static void infirmaryOn() {
        on();
        SZConfig.testFarmSlaughter = false;
    }

    static Extra withInfirmary(GameTestHelper h) {
        return dug(h, miniWithRoom(h, "infirmary", 3), "infirmary");
    }

    /** The cell next to the test doorway. */
    static BlockPos front(GameTestHelper h) {
        return SecretTestKit.rmini(h, DOOR[0] + 1, DOOR[1], DOOR[2]);
    }

  /** A helmeted zombie linked to {@code n} at {@code health}. */
    static Zombie wounded(GameTestHelper h, Nest n, float health) {
        Zombie z = h.m_177176_(
                EntityType.f_20501_, rel(h, FarmTestKit.front(h)));
        z.m_8061_(EquipmentSlot.HEAD,
                new ItemStack(Items.f_42407_));
        NestPopulation.link(h.m_177100_(), n, z, Job.FORAGER, true);
        z.m_21153_(health);
        return z;
    }

    /** Four guard sleepers in the bank that never become available. */
    static void guardsAsleep(GameTestHelper h, Nest n) {
        NestBank bank = NestManager.bank(h.m_177100_(), n);
        for (int i = 0; i < 4; i++) {
            NestBank.Sleeper s = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.GUARD, null);
            // Long.MAX_VALUE as the available time keeps these guards asleep for the whole test.
            s.availableAt = Long.MAX_VALUE;
            bank.sleepers.add(s);
        }
        // Marking jobs dirty makes the nest recount jobs with the new sleepers included.
        n.jobsDirty = true;
    }

  /** Fills the niches on either side of the doorway with stone. */
    static void closeNiches(GameTestHelper h) {
        // Stone goes at y 1 and 2 on the cells at z-1 and z+1 of the doorway column, closing both
        // niches beside it.
        for (int z : new int[]{ DOOR[2] - 1, DOOR[2] + 1 })
            for (int y = 1; y <= 2; y++)
                h.m_177100_().m_7731_(
                        SecretTestKit.rmini(h, DOOR[0], y, z), Blocks.f_50069_.m_49966_(), 2);
    }

  /** Indices of the burrows that aren't gate halls, in plan order. */
    static List<Integer> innerBurrows(NestLayout layout) {
        List<Integer> list = new ArrayList<>();
        for (int b = 0; b < layout.anchors().burrows.size(); b++)
            if (!layout.anchors().burrows.get(b).gateHall()) list.add(b);
        return list;
    }

  // ---- Stable -------------------------------------------------------

  /** Mini-relative position of the stable's and lumber's test seat. */
    static final int[] STALL = { -7, 0, 0 };

    /** Farm tests for the stable: slaughter and infirmary off, raid
   *  carts on. */
    static void stableOn() {
        on();
        SZConfig.testFarmSlaughter = false;
        SZConfig.testFarmInfirmary = false;
        SZConfig.testRaidCart = true;
    }

  /** Rock around the stall seat, with one air cell left in it. */
    static void stallRock(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        NestTestKit.fill(level,
                BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(4, 4, 15)),
                        h.m_177449_(new BlockPos(4, 11, 17))),
                Blocks.f_50069_.m_49966_());
        NestTestKit.fill(level,
                BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(2, 4, 15)),
                        h.m_177449_(new BlockPos(3, 6, 15))),
                Blocks.f_50069_.m_49966_());
        // Setting (3, 6, 15) to air after the fill leaves exactly one open cell in the stall rock.
        level.m_7731_(h.m_177449_(new BlockPos(3, 6, 15)), Blocks.f_50016_.m_49966_(), 2);
    }

    static final int PAPER_RAID = 7;
    static final int PAPER_GEN = 3;

  /** A wagon in {@code n}'s bank holding a saved cart train. */
    static Wagon paperTrain(GameTestHelper h, Nest n) {
        // The tree carries the raid id PAPER_RAID and the generation PAPER_GEN.
        CartHorse horse = RaidTestKit.trainTree(h, 7, 7, RaidTestKit.EAST,
                n.id, PAPER_RAID, PAPER_GEN);
        CompoundTag nbt = new CompoundTag();
        // The horse's saved NBT becomes the wagon's cargo, and has is set so the wagon counts as
        // loaded.
        horse.m_20086_(nbt);
        Wagon w = RaidLoot.wagon(NestManager.bank(h.m_177100_(), n));
        w.nbt = nbt;
        w.has = true;
        return w;
    }

  /** Live cart horses whose cart belongs to {@code n}. */
    static List<CartHorse> trains(GameTestHelper h, Nest n) {
        return RaidTestKit.trains(h).stream()
                .filter(x -> x.cart() != null && x.cart().nestId == n.id).toList();
    }

    /** Moves {@code player} {@code distance} blocks past the stable
   *  box's far z edge. */
    static void beyond(GameTestHelper h, ServerPlayer player, Extra e, int distance) {
        BoundingBox box = Stable.box(e);
        // The player stands at the box's min x corner, at its min y, one block plus distance past
        // its max z; distance 0 puts the player just outside the box.
        player.m_7678_(box.m_162395_() + 0.5, box.m_162396_(),
                box.m_162401_() + 1 + distance, 0, 0);
    }

  /** One stable pass at the current game time. */
    static void stableStep(GameTestHelper h, Nest n) {
        Stable.tick(h.m_177100_(), n, NestManager.layout(n), h.m_177100_().m_46467_());
    }

  /** Enables raids for the test, banks two armed foragers and starts
   *  a raid on an absent player's target. */
    static Raid muster(GameTestHelper h, Nest n) {
        SZConfig.testRaids = true;
        SZConfig.testRaidAnyTime = true;
        // Zero ticks per block and a one-member minimum let the raid muster and travel at once
        // with the two banked foragers.
        SZConfig.testRaidTicksPerBlock = 0;
        SZConfig.testRaidOwnersHome = true;
        SZConfig.testRaidMinParty = 1;
        // The nest is set ACTIVE because a raid is launched only from an active nest.
        n.state = NestState.ACTIVE;
        NestBank bank = NestManager.bank(h.m_177100_(), n);
        for (int i = 0; i < 2; i++) {
            bank.sleepers.add(ForgeTestKit.sleeper(h, n, EntityType.f_20501_,
                    Job.FORAGER, new ItemStack(Items.f_42383_)));
        }
        return RaidTestKit.paperRaid(
                h, n, RaidTestKit.target(h, n, 2, 2, new UUID[] { RaidTestKit.absent(h, 2, 2) }));
    }

    static void discard(Entity root) {
    // Mark every raid cart in the vehicle tree as leaving, then take
    // the whole tree off.
        List<Entity> tree = root.m_20201_().m_20199_().toList();
        for (Entity x : tree)
            if (x instanceof RaidCart c) c.markLeaving();
        tree.forEach(Entity::m_146870_);
    }

    /** A forager sleeper at {@code health}, assigned to {@code burrow}
   *  and added to {@code bank}. */
    static NestBank.Sleeper sleeper(GameTestHelper h, Nest n, NestBank bank,
                                    float health, int burrow) {
        NestBank.Sleeper s = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.FORAGER, null);
        SleeperGear.setHealth(s.nbt, health);
        s.burrow = burrow;
        bank.sleepers.add(s);
        return s;
    }

  // ---- Trophy room -------------------------------------------------

  /** Farm tests for the trophy room: slaughter, infirmary and stable off. */
    static void trophyOn() {
        on();
        SZConfig.testFarmSlaughter = false;
        SZConfig.testFarmInfirmary = false;
        SZConfig.testFarmStable = false;
    }

  /** The trophy room, dug in {@code n}. */
    static Extra withTrophyRoom(GameTestHelper h, Nest n) {
        return dug(h, n, "trophy");
    }

  /** One trophy pass on the suite's tick. */
    static void trophyStep(GameTestHelper h, Nest n) {
        TrophyRoom.tick(h.m_177100_(), n, NestManager.layout(n), h.m_177100_().m_46467_());
    }

  /** {@code steps} trophy passes in a row. */
    static void trophySteps(GameTestHelper h, Nest n, int steps) {
        for (int i = 0; i < steps; i++) trophyStep(h, n);
    }

  /** Puts each item into the first empty slot of the first treasury chest. */
    static void stock(GameTestHelper h, Nest n, ItemStack... items) {
        BlockPos chest = NestManager.layout(n).anchors().treasuryChests.get(0);
        Container c = (Container)
                h.m_177100_().m_7702_(chest);
        for (ItemStack item : items) {
            // Each copy goes into the first empty slot; an item that finds no empty slot is
            // dropped silently.
            for (int slot = 0; slot < c.m_6643_(); slot++) {
                if (c.m_8020_(slot).m_41619_()) {
                    // A copy is stored so the caller's stack is not shared with the chest.
                    c.m_6836_(slot, item.m_41777_());
                    break;
                }
            }
        }
        // setChanged is called once after all inserts so the chest saves the new contents.
        c.m_6596_();
    }

    /** {@code item} stored across the nest's chests. */
    static int inChests(GameTestHelper h, Nest n, Item item) {
        return NestTestKit.inChests(h.m_177100_(), NestTestKit.allChests(NestManager.layout(n)), item);
    }

    /** A banner item carrying one red cross pattern in its block entity data. */
    static ItemStack patternedBanner() {
        ItemStack banner = new ItemStack(Items.f_42660_);
        CompoundTag data = new CompoundTag();
        ListTag patterns = new ListTag();
        CompoundTag cross = new CompoundTag();
        cross.m_128359_("Pattern", "cr");
        // The colour is written by its numeric dye id, the form the banner pattern list uses.
        cross.m_128405_("Color", DyeColor.RED.m_41060_());
        patterns.add(cross);
        data.m_128365_("Patterns", patterns);
        BlockItem.m_186338_(
                banner, BlockEntityType.f_58935_, data);
        return banner;
    }

  /** Displays in the trophy room: each stand plus its filled slots, each
 * frame (two if it holds an item), the bed and the wall banners. */
    static int displays(GameTestHelper h, Nest n, Extra e) {
        ServerLevel level = h.m_177100_();
        int d = 0;
        for (int i = 0; i < 2; i++) {
            ArmorStand s = TrophyRoom.stand(level, n, e, i);
            if (s != null) {
                d++;
                for (ItemStack item : s.m_6168_()) d += item.m_41619_() ? 0 : 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            ItemFrame f = TrophyRoom.frame(level, n, e, i);
            // A frame counts one for itself and one more if it holds an item, so a full frame
            // counts 2.
            if (f != null) d += f.m_31822_().m_41619_() ? 1 : 2;
        }
        // Spot 0 is the bed and spots 4 to 6 the three wall banners; spots 1 to 3 are not counted
        // here.
        d += level.m_8055_(e.spot(0)).m_60734_() instanceof BedBlock ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            d += level.m_8055_(e.spot(4 + i)).m_60734_() instanceof WallBannerBlock ? 1 : 0;
        }
        return d;
    }

    /** How many stand slots, frames, bed and banners show {@code item}. */
    static int shown(GameTestHelper h, Nest n, Extra e, Item item) {
        ServerLevel level = h.m_177100_();
        int k = 0;
        for (int i = 0; i < 2; i++) {
            ArmorStand s = TrophyRoom.stand(level, n, e, i);
            if (s != null) for (ItemStack x : s.m_6168_()) k += x.m_150930_(item) ? 1 : 0;
        }
        for (int i = 0; i < 4; i++) {
            ItemFrame f = TrophyRoom.frame(level, n, e, i);
            k += f != null && f.m_31822_().m_150930_(item) ? 1 : 0;
        }
        // The bed counts when its block's item equals item, so a bed item shows as one.
        k += level.m_8055_(e.spot(0)).m_60734_().m_5456_() == item ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            BlockPos p = e.spot(4 + i);
            k += level.m_7702_(p) instanceof BannerBlockEntity b
                    && b.m_155043_().m_150930_(item) ? 1 : 0;
        }
        return k;
    }

    /** The room's item frame holding {@code item}, or null. */
    static ItemFrame frameWith(GameTestHelper h, Nest n, Extra e,
                               Item item) {
        for (int i = 0; i < 4; i++) {
            ItemFrame f = TrophyRoom.frame(h.m_177100_(), n, e, i);
            if (f != null && f.m_31822_().m_150930_(item)) return f;
        }
        return null;
    }

    /** {@code item} lying as item entities within ten blocks of the room. */
    static int dropped(GameTestHelper h, Extra e, Item item) {
        AABB box =
                new AABB(BlockPos.m_122022_(e.cells[0])).m_82400_(10);
        int k = 0;
        for (ItemEntity x : h.m_177100_().m_6443_(ItemEntity.class, box,
                x -> x.m_6084_() && x.m_32055_().m_150930_(item)))
            k += x.m_32055_().m_41613_();
        return k;
    }

    /** A test player in survival mode. */
    static ServerPlayer survivor(GameTestHelper h, int x, int z) {
        ServerPlayer player = NestTestKit.player(h, x, z);
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    // ---- Cave pocket --------------------------------------------------

  /** Seat-local bounds of the cave pocket: x min/max, y min/max, z min/max. */
    static final int[] POCKET = { 1, 3, -2, 4, 3, 4 };

    static boolean inPocket(int x, int y, int z) {
        return x >= POCKET[0] && x <= POCKET[1]
                && y >= POCKET[2] && y <= POCKET[3]
                && z >= POCKET[4] && z <= POCKET[5];
    }

    /** Clears the pocket to air in front of {@code kind}'s test seat and
 * returns its cells. */
    static List<BlockPos> cavePocket(GameTestHelper h, String kind) {
        StudySurveyor.Candidate c = SZConfig.testFarmAt.get(kind);
        // The pocket is placed in the candidate's own frame, so the same POCKET bounds fit any
        // facing; it throws if no seat was set for kind.
        LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
        List<BlockPos> cells = new ArrayList<>();
        for (int x = POCKET[0]; x <= POCKET[1]; x++)
            for (int y = POCKET[2]; y <= POCKET[3]; y++)
                for (int z = POCKET[4]; z <= POCKET[5]; z++) {
                    BlockPos p = f.toWorld(x, y, z);
                    // Flag 2 sends the change to clients without neighbour updates, so nearby
                    // blocks don't react while the pocket is cut.
                    h.m_177100_().m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    cells.add(p);
                }
        return cells;
    }

    /**
     * Floods through the room's own cells at local depth 1 or more and
     * returns the first neighbouring cell outside them that is air-like
     * or holds fluid, within the room's local bounds; null if sealed.
     */
    static BlockPos leak(ServerLevel level, Extra e) {
        LocalFrame f = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
        LongOpenHashSet cells = new LongOpenHashSet(e.cells);
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (long cell : e.cells) {
            BlockPos p = BlockPos.m_122022_(cell);
            // Only cells at local depth 1 or more seed the flood, so the doorway layer at depth 0
            // is never treated as part of the sealed interior.
            if (f.toLocal(p).m_123343_() >= 1 && seen.add(cell)) queue.add(p);
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos next = p.m_121945_(d);
                BlockPos local = f.toLocal(next);
                // Neighbours outside the room's local bounds (|x| or |y| over 8, depth below 1 or
                // over 9) are ignored, and each position is visited once because seen is shared by
                // cells and probed walls alike.
                if (local.m_123343_() < 1 || Math.abs(local.m_123341_()) > 8 || Math.abs(local.m_123342_()) > 8
                        || local.m_123343_() > 9 || !seen.add(next.m_121878_())) continue;
                // Room cells keep the flood going; any other cell counts as a leak only if it is
                // air-like or holds fluid, so solid wall of any block stops it.
                if (cells.contains(next.m_121878_())) queue.add(next);
                else if (OpSafety.airLike(level.m_8055_(next))
                        || !level.m_6425_(next).m_76178_()) return next;
            }
        }
        return null;
    }

    /** A survey context over the live world, with the nest's carves taken. */
    static StudySurveyor.Context worldCtx(GameTestHelper h, Nest n, NestLayout layout) {
        ServerLevel level = h.m_177100_();
        return new StudySurveyor.Context(layout, NestMaterializer.nestCarves(n, layout),
                u -> u >= 0 && u < n.unitState.length && n.unitState[u] == 2,
                n.claim().m_191961_(16), StudySurveyor.world(level), level, new LevelSiteProbe(level));
    }
}
