package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Sandbox helpers for the HQ, Butcher, crow and war map game tests.
 */
final class HqTestKit {

    private HqTestKit() {}

    /** Clears the crow, Butcher and HQ test overrides. */
    static void on189() {
        SZConfig.testCrowMoonMax = -1;
        SZConfig.testCrowAttackers = -1;
        SZConfig.testCrowShieldStun = -1;
        SZConfig.testCrowBellTicks = -1;
        SZConfig.testCrowBellRadius = -1;
        SZConfig.testCrowHuntOnMoon = null;
        SZConfig.testCrowBell = null;
        SZConfig.testButcherDayWork = null;
        SZConfig.testHq = null;
        SZConfig.testHqCaptain = null;
    }

    /** Ticket that holds the chunks around a sandbox loaded; released by {@link #untick}. */
    private static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> TICKING =
            net.minecraft.server.level.TicketType.m_9462_("zenrovel_s189_ticking",
                    java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_));
    /**
     * This list is shared by every tickAround call, so one untick releases the chunks of all
     * earlier calls at once.
     */
    private static final java.util.List<net.minecraft.world.level.ChunkPos> TICKED = new java.util.ArrayList<>();

    /** Hold every chunk around a sandbox entity-ticking, until {@link #untick}. */
    static void tickAround(GameTestHelper h, int margin) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        BlockPos a = h.m_177449_(new BlockPos(-margin, 0, -margin));
        // Sandbox cells run from 0 to 15, so margin 8 reaches from -8 to 23 on each axis before
        // conversion to chunks.
        BlockPos b = h.m_177449_(new BlockPos(15 + margin, 0, 15 + margin));
        // The corners go through min and max because a rotated sandbox can swap which corner is
        // lower. The >> 4 turns block coordinates into chunk coordinates and floors negative ones
        // too: block -1 falls in chunk -1, not chunk 0.
        for (int cx = Math.min(a.m_123341_(), b.m_123341_()) >> 4; cx <= Math.max(a.m_123341_(), b.m_123341_()) >> 4; cx++)
            for (int cz = Math.min(a.m_123343_(), b.m_123343_()) >> 4; cz <= Math.max(a.m_123343_(), b.m_123343_()) >> 4; cz++) {
                net.minecraft.world.level.ChunkPos c = new net.minecraft.world.level.ChunkPos(cx, cz);
                // Ticket level 2 and the chunk as its own key must match the removal call exactly,
                // or the ticket is never released.
                level.m_7726_().m_8387_(TICKING, c, 2, c);
                TICKED.add(c);
            }
    }

    /** Release the ticking chunks. */
    static void untick(net.minecraft.server.level.ServerLevel level) {
        // The level passed here must be the one the tickets were added to. The list is emptied
        // afterwards, so a second call releases nothing.
        for (net.minecraft.world.level.ChunkPos c : TICKED) level.m_7726_().m_8438_(TICKING, c, 2, c);
        TICKED.clear();
    }

    /** A moon crow at a point, aimed at the player. */
    static CrowEntity moonCrow(GameTestHelper h, net.minecraft.world.phys.Vec3 at, net.minecraft.server.level.ServerPlayer player) {
        CrowEntity crow = CrowBodies.spawn(h.m_177100_(), at, CrowJob.MOON, 0, 0, player.m_20148_());
        if (crow == null) throw new net.minecraft.gametest.framework.GameTestAssertException("No moon crow appeared at " + at);
        return crow;
    }

    /** A sortie over a player - the nest's bookkeeping plus one crow spawned
     *  at each of the given points. */
    static CrowOuting sortie(GameTestHelper h, Nest n, net.minecraft.server.level.ServerPlayer player,
                             java.util.List<net.minecraft.world.phys.Vec3> at) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        CrowOuting o = CrowTestKit.outing(n, CrowJob.SORTIE, at.size(), level.m_46467_());
        // The size and target are set here after the outing is created, so they match the points
        // actually passed in.
        o.size = at.size();
        o.target = player.m_20148_();
        o.at = player.m_20183_().m_121878_();
        o.arrive = level.m_46467_();
        // The first crow that fails to spawn throws. Crows spawned before it stay in the world.
        for (net.minecraft.world.phys.Vec3 p : at)
            if (CrowBodies.spawn(level, p, CrowJob.SORTIE, n.id, o.id, player.m_20148_()) == null)
                throw new net.minecraft.gametest.framework.GameTestAssertException("No sortie crow appeared at " + p);
        return o;
    }

    /** Points evenly spaced on a horizontal circle around a centre, raised by
     *  {@code up}, starting at angle {@code from}. */
    static List<net.minecraft.world.phys.Vec3> ring(net.minecraft.world.phys.Vec3 centre, double r, double up,
                                                    int count, double from) {
        List<net.minecraft.world.phys.Vec3> points = new java.util.ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each step adds a full turn divided by count. With count 4 and from 0, the angles are
            // 0, 90, 180 and 270 degrees. A count of 0 gives an empty list and never divides.
            double a = from + i * Math.PI * 2 / count;
            points.add(new net.minecraft.world.phys.Vec3(
                    centre.f_82479_ + Math.cos(a) * r, centre.f_82480_ + up, centre.f_82481_ + Math.sin(a) * r));
        }
        return points;
    }

    /** Horizontal distance from a crow to a point. */
    static double flat(net.minecraft.world.entity.Entity crow, net.minecraft.world.phys.Vec3 to) {
        double dx = crow.m_20185_() - to.f_82479_;
        double dz = crow.m_20189_() - to.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Ring the bell as a player would: right-click its face with an empty
     *  hand. */
    static InteractionResult clickBell(GameTestHelper h, net.minecraft.server.level.ServerPlayer ringer,
                                       BlockPos bell, net.minecraft.core.Direction face) {
        // The hit point starts at the block centre and moves half a block along the face normal,
        // so it lands on the middle of the clicked face. Face UP gives the centre of the top.
        net.minecraft.world.phys.Vec3 hit = net.minecraft.world.phys.Vec3.m_82512_(bell)
                .m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5);
        // The item is an empty stack in the main hand, so the click goes through as a bare-handed
        // use of the block.
        return ringer.f_8941_.m_7179_(ringer, h.m_177100_(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, bell, false));
    }

    /** Every living crow within 128 blocks of the sandbox that targets the
     *  player. */
    static java.util.List<CrowEntity> after(GameTestHelper h, java.util.UUID player) {
        java.util.List<CrowEntity> out = new java.util.ArrayList<>();
        for (CrowEntity crow : h.m_177100_().m_6443_(CrowEntity.class,
                new net.minecraft.world.phys.AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(128),
                c -> c.m_6084_() && player.equals(c.target()))) out.add(crow);
        return out;
    }

    /** A mini with its slaughter room dug and the larder moved in. */
    static Nest slaughterNest(GameTestHelper h) {
        FarmTestKit.on();
        HqTestKit.on189();
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
        FarmTestKit.dug(h, n, "slaughter");
        Farmstead.tick(level, n, NestManager.layout(n), level.m_46467_());
        NestMaterializer.flush(level, n, true);
        FarmTestKit.closeNiches(h);
        // All five bits of 0x1f0, bits 4 to 8, must be set in the furniture mask for the larder to
        // count as moved.
        h.m_246336_(Slaughterhouse.larderRoom(n) != null && (n.forge.furniture & 0x1f0) == 0x1f0,
                "The larder did not move: moved " + n.larder.moved);
        return n;
    }

    /** The cell beside larder spot 7, on the side away from the room's face. */
    static BlockPos chopSpot(Nest n) {
        Extra e = Slaughterhouse.larderRoom(n);
        return e.spot(7).m_121945_(e.face.m_122424_());
    }

    /** One Butcher spawned at the sandbox front and linked to the nest. */
    static ButcherZombie butcherAt(GameTestHelper h, Nest n) {
        ButcherZombie butcher = h.m_177176_(ModEntities.BUTCHER.get(), FarmTestKit.rel(h, FarmTestKit.front(h)));
        NestPopulation.link(h.m_177100_(), n, butcher, Job.BUTCHER, true);
        return butcher;
    }

    /** One Butcher put asleep in the bank. */
    static void butcherAsleep(GameTestHelper h, Nest n) {
        if (!NestPopulation.bank(h.m_177100_(), n, butcherAt(h, n), -2,
                h.m_177100_().m_46467_()))
            throw new net.minecraft.gametest.framework.GameTestAssertException("The Butcher could not be banked");
    }

    /** The nest's living Butcher, if one is out. */
    @Nullable
    static ButcherZombie butcherOut(GameTestHelper h, Nest n) {
        for (Nest.LiveEntry e : n.live)
            if (e.job == Job.BUTCHER && h.m_177100_().m_8791_(e.uuid) instanceof ButcherZombie b && b.m_6084_())
                return b;
        return null;
    }

    /** Whether the nest's bank holds a sleeping Butcher. */
    static boolean butcherBanked(GameTestHelper h, Nest n) {
        return com.zenrovel.nest.NestManager.bank(h.m_177100_(), n).sleepers.stream()
                .anyMatch(s -> s.job == Job.BUTCHER);
    }

    /** The mob's link to its nest, if it has a mind. */
    @Nullable
    static NestLink link(@Nullable Mob mob) {
        // A null mob, or one with no mind, gives null rather than throwing.
        ZombieMind mind = mob == null ? null : ZombieMind.get(mob);
        return mind == null ? null : mind.home;
    }

    @Nullable
    static ZombieMind.Activity task(@Nullable Mob mob) {
        // This is the mind's current task, or null for a null mob or one with no mind.
        ZombieMind mind = mob == null ? null : ZombieMind.get(mob);
        return mind == null ? null : mind.task;
    }

    /** Where the mob is, its link phase, its task and its off-hand item. */
    static String about(@Nullable Mob mob) {
        NestLink link = link(mob);
        // A null mob reports that no Butcher is out, since the message is built for the Butcher
        // tests.
        return mob == null ? " (no Butcher out)"
                : " (at " + mob.m_20183_() + ", phase "
                  + (link == null ? "none" : link.phase + (link.inside ? " inside" : " outside"))
                  + ", task " + task(mob) + ", hand " + mob.m_21206_() + ")";
    }

    /** A stand-in infirmary: two blocks laid in the larder room and registered
     *  with the nest as its infirmary. */
    static Extra wardIn(GameTestHelper h, Nest n) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        Extra room = Slaughterhouse.larderRoom(n);
        BlockPos head = FarmTestKit.cell(room, -1, 0, 4);
        BlockPos foot = FarmTestKit.cell(room, -1, 0, 3);
        level.m_7731_(head, Blocks.f_50405_.m_49966_(), 3);
        level.m_7731_(foot, Blocks.f_50405_.m_49966_(), 3);
        Extra ward = new Extra("infirmary", Extra.KINDS.indexOf("infirmary"),
                new long[]{foot.m_121878_(), head.m_121878_()});
        ward.face = room.face;
        ward.state = 2;
        ward.built = 1;
        ward.placed = 0x100000;
        ward.spots = new long[]{head.m_121878_(), FarmTestKit.cell(room, -1, 2, 2).m_121878_(),
                FarmTestKit.cell(room, 0, 2, 2).m_121878_(), FarmTestKit.cell(room, 1, 2, 2).m_121878_()};
        // The check fails unless the add succeeds and the nest then reports this very object as
        // its infirmary.
        h.m_246336_(NestExtras.add(n, ward)
                        && Infirmary.room(n) == ward,
                "No stand-in infirmary");
        return ward;
    }

    /**
     * The box's bounds are inclusive, so it spans 18 by 6 by 32 cells.
     */
    static final net.minecraft.world.level.levelgen.structure.BoundingBox HQ_COLUMNS =
            new net.minecraft.world.level.levelgen.structure.BoundingBox(0, 0, 0, 17, 5, 31);

    /** A raised mini nest for the HQ tests, on a cleared sandbox backfilled
     *  with stone, with the other farm rooms switched off. */
    static Nest hqMini(GameTestHelper h) {
        // Clear every entity but players from the sandbox.
        h.m_177100_().m_6443_(Entity.class, new net.minecraft.world.phys.AABB(h.m_177449_(new BlockPos(0, 0, 10)),
                        h.m_177449_(new BlockPos(18, 16, 28))), x -> !(x instanceof net.minecraft.world.entity.player.Player))
                .forEach(Entity::m_146870_);
        FarmTestKit.on();
        on189();
        // The other farm rooms are switched off so that only the HQ room is picked for the raised
        // mini.
        SZConfig.testFarmSlaughter = false;
        SZConfig.testFarmInfirmary = false;
        SZConfig.testFarmStable = false;
        SZConfig.testFarmTrophy = false;
        // The stone backfill covers sandbox cells 2..16 by 3..12 by 11..25, inside the cleared
        // box.
        NestTestKit.fill(h.m_177100_(),
                net.minecraft.world.level.levelgen.structure.BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(2, 3, 11)), h.m_177449_(new BlockPos(16, 12, 25))),
                Blocks.f_50069_.m_49966_());
        return FarmTestKit.raisedMini(h, 3, "hq");
    }

    /** Digs the HQ room into the nest. */
    static Extra withHq(GameTestHelper h, Nest n) {
        return FarmTestKit.dug(h, n, "hq");
    }

    /** Absolute position of a room cell. */
    static BlockPos hqCell(Extra e, int x, int y, int z) {
        return FarmTestKit.cell(e, x, y, z);
    }

    /** One HQ pass, returning how far {@code Hq.testSet} rose during it. */
    static int hqPass(GameTestHelper h, Nest n) {
        int before = Hq.testSet;
        Hq.tick(h.m_177100_(), n, NestManager.layout(n), h.m_177100_().m_46467_());
        // The difference is the count this one tick added. It is 0 when the pass set nothing.
        return Hq.testSet - before;
    }

    /** Describes the HQ spots that do not show and the frames that are
     *  missing, for assertion messages. */
    static String missing(GameTestHelper h, Nest n, Extra e) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        var sb = new StringBuilder(" [griefing " + NestManager.griefing(level, n) + ";");
        // Spots 11 to 14 are listed first and 10 last. Spots that show are skipped, so the text
        // names only the failing ones.
        for (int spot : new int[]{11, 12, 13, 14, 10}) {
            if (Hq.shows(level, n, e.spot(spot), spot)) continue;
            sb.append(" spot ").append(spot).append('=')
                    .append(level.m_8055_(e.spot(spot)).m_60734_().m_7705_())
                    .append(" below ").append(level.m_8055_(e.spot(spot).m_7495_()).m_60734_().m_7705_());
        }
        for (int i = 0; i < ExtraKit.HQ_FRAMES.size() + ExtraKit.HQ_RAID_FRAMES.size(); i++) {
            // Weapon frames first (marks from 16), then raid frames (marks from 20).
            boolean weapon = i < ExtraKit.HQ_FRAMES.size();
            // Indices past the weapon list are shifted down so that they index the raid list from
            // 0.
            BlockPos p = Hq.cell(e, weapon ? ExtraKit.HQ_FRAMES.get(i)
                    : ExtraKit.HQ_RAID_FRAMES.get(i - ExtraKit.HQ_FRAMES.size()));
            // Weapon frame i takes mark 16 + i, and raid frame j takes 20 + j. For example, with
            // four weapon frames, loop index 5 is raid frame 1 with mark 21.
            int mark = weapon ? 16 + i : 20 + i - ExtraKit.HQ_FRAMES.size();
            if (Hq.frameAt(level, n, p, mark) == null)
                sb.append(" frame ").append(i).append(" at ").append(FarmTestKit.rel(h, p).m_123344_())
                        .append('=').append(level.m_8055_(p).m_60734_().m_7705_())
                        .append(" entities ").append(NestAccess.entitiesHere(level, p))
                        .append(" hanging ").append(level.m_45976_(net.minecraft.world.entity.decoration.HangingEntity.class,
                                new net.minecraft.world.phys.AABB(p).m_82400_(0.5)).size());
        }
        return sb.append(']').toString();
    }

    /** The captain out, if there is one. */
    @Nullable
    static Mob captainOut(GameTestHelper h, Nest n) {
        for (Nest.LiveEntry e : n.live)
            if (HqDuty.isCaptain(e.kind) && h.m_177100_().m_8791_(e.uuid) instanceof Mob mob && mob.m_6084_())
                return mob;
        return null;
    }

    /** Whether a mob is turned to face a direction, horizontally. */
    static boolean faces(Mob mob, net.minecraft.core.Direction way) {
        double yaw = Math.toRadians(mob.m_6080_());
        // Yaw 0 gives (0, 1), along +z, and yaw 90 gives (-1, 0), along -x, which matches how the
        // game turns yaw into a look direction.
        double x = -Math.sin(yaw), z = Math.cos(yaw);
        // The dot product of the mob's unit facing vector and the direction must pass 0.82, so the
        // mob counts as facing it within about 35 degrees either side (acos 0.82 is roughly 34.9
        // degrees).
        return x * way.m_122429_() + z * way.m_122431_() > 0.82;
    }

    /** Clears the crow, HQ, war map and dossier overrides. */
    static void onMaps() {
        HqTestKit.on189();
        SZConfig.testHqMap = null;
        SZConfig.testDossiers = null;
    }

    /** Crow errands on, with scouting, raids and raid scouting switched on. */
    static void scoutsOn() {
        CrowTestKit.errands();
        SZConfig.testCrowScouts = true;
        SZConfig.testRaids = true;
        SZConfig.testRaidScouting = true;
    }

    /** A walled base in the sky: a dirt floor with a two-high wall round it,
     *  a plank hut with a bed, a pond, a planted field and one more patch of
     *  ground. */
    static void testBase(CrowTestKit.Sky sky) {
        BlockState dirt = Blocks.f_50493_.m_49966_();
        for (int x = 0; x <= 16; x++)
            for (int z = 0; z <= 16; z++) {
                sky.set(x, 0, z, dirt);
                if (x == 0 || x == 16 || z == 0 || z == 16) {
                    sky.set(x, 1, z, Blocks.f_50652_.m_49966_());
                    sky.set(x, 2, z, Blocks.f_50652_.m_49966_());
                }
            }
        BlockState planks = Blocks.f_50705_.m_49966_();
        for (int x = 2; x <= 7; x++)
            for (int z = 2; z <= 7; z++) {
                boolean rim = x == 2 || x == 7 || z == 2 || z == 7;
                for (int y = 1; y <= 3; y++)
                    sky.set(x, y, z, rim ? planks : Blocks.f_50016_.m_49966_());
                sky.set(x, 4, z, planks);
            }
        // Both bed halves face east, with the foot at x 4 and the head one cell east at x 5, as a
        // placed bed would have them.
        sky.set(4, 1, 5, Blocks.f_50028_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, Direction.EAST)
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                        net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        sky.set(5, 1, 5, Blocks.f_50028_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, Direction.EAST)
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                        net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        // The pond: water in the middle, a dirt bank round it.
        for (int x = 9; x <= 14; x++)
            for (int z = 9; z <= 14; z++) {
                // Only the inner 4 by 4 holds water. The ring around it is dirt on layer 1, which
                // banks the pool.
                boolean pool = x >= 10 && x <= 13 && z >= 10 && z <= 13;
                sky.set(x, 1, z, pool ? Blocks.f_49990_.m_49966_() : dirt);
            }
        // The field: a planted block on every ground block.
        for (int x = 10; x <= 13; x++)
            for (int z = 2; z <= 5; z++) {
                // Each field cell gets a ground block with a planted block on top, over a 4 by 4
                // patch.
                sky.set(x, 0, z, Blocks.f_50093_.m_49966_());
                sky.set(x, 1, z, Blocks.f_50092_.m_49966_());
            }
        for (int x = 2; x <= 5; x++)
            for (int z = 11; z <= 13; z++) sky.set(x, 0, z, Blocks.f_152481_.m_49966_());
    }

    /** The map drawn beneath a block, read back - -1 where it is not drawn. */
    static int drawnAt(BaseMap m, CrowTestKit.Sky sky, int x, int z) {
        BlockPos p = sky.at(x, 0, z);
        int[] c = BaseMap.cellOf(m.origin, p.m_123341_(), p.m_123343_());
        // A block outside the map, or on a tile not yet drawn, reads back as -1, so -1 never comes
        // from a drawn cell.
        return BaseMap.inside(c[0], c[1]) && m.drawn(BaseMap.tileOf(c[0], c[1]))
                ? m.cell(c[0], c[1]) : -1;
    }

    /** The kinds of mark on a map. */
    static java.util.Set<BaseMap.Kind> kinds(BaseMap m) {
        java.util.Set<BaseMap.Kind> kinds = java.util.EnumSet.noneOf(BaseMap.Kind.class);
        // Duplicate kinds collapse in the set, so only which kinds are present can be checked, not
        // how many marks of each.
        m.marks.forEach(mark -> kinds.add(mark.kind()));
        return kinds;
    }

    /** The war map sheet at an HQ spot, if there is one. */
    @Nullable
    static WarMapEntity sheet(GameTestHelper h, Nest n, Extra e, int spot) {
        return WarMaps.sheetAt(h.m_177100_(), n, e.spot(spot), spot);
    }
}
