/*
 * Game tests for roaming zombie packs. At night, a pass near a player makes one tagged, persistent
 * group out of the player's sight. Pure helpers fix the count target, the pack sizes and the
 * archer slots. Members rally on their leader and pick a new one when it is gone. They stay out of
 * the monster count, and are dropped or freed once their night has passed. Each test calls setup
 * first; world tests then wait for the arena with whenLoaded and run sequences whose wait steps
 * are retried until they hold. Static fields on Packs, PackSpawner and SZConfig are shared between
 * the code under test and these checks, and the counters are read right after the calls that
 * change them.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.PackSpawner;
import com.zenrovel.horde.Packs;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestLink;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Roaming packs.
 *
 * Where a pack spawns, that it stays together, that its members do not count against the monster
 * cap and that it goes after its night. Every member is <em>persistent</em>.
 *
 * <p>{@code Packs.testSpotBox} pins the spawn spot to a dark patch of the arena. The numbers, the
 * archers and the defaults are asked directly, with fixed random seeds.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class PackTests {

    /**
     * The structure template that every test here runs in.
     */
    private static final String ARENA = "arena";
    /**
     * Arena-relative x/z corners of the box where the first test finds its pack and which it
     * clears afterwards; the height comes from darkBox.
     */
    private static final int BX0 = 3, BZ0 = -1, BX1 = 13, BZ1 = 45;

    /**
     * Runs first in every test: the shared setup, then HQ ticking stopped on the level, then packs
     * switched on.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        HqTestKit.untick(h.m_177100_());
        HordeTestKit.packsOn();
    }

    // ---- a pack comes out of the dark, near a player --------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_pack_comes", m_177042_ = 300)
    public static void packComesOutNearAPlayerAtNight(GameTestHelper h) {
        setup(h);
        HqTestKit.tickAround(h, 40);
        // Nothing touches the world until the whole flat box from BX0,BZ0 to BX1,BZ1 is loaded.
        ZenroVelTests.whenLoaded(h, new BoundingBox(BX0, 0, BZ0, BX1, 0, BZ1), () -> {
            ServerLevel level = h.m_177100_();
            // All heights hang on this floor y. The player stands at z 2 and the pinned patch
            // spans z 34 to 40, so the spot at z 37 lies 35 blocks away, well over the 24 a member
            // must keep.
            int y = HordeTestKit.darkBox(h, BX0, BZ0, BX1, BZ1);
            ServerPlayer p = HordeTestKit.player(h, Vec3.m_82539_(h.m_177449_(new BlockPos(8, y + 1, 2))));

            // natural zombies give the pack target a count to match
            for (int i = 0; i < 6; i++) HordeTestKit.natural(h, new BlockPos(5 + i, y + 1, 31));

            // pin the spawn spot to a dark patch inside the box
            Packs.testSpotBox = BoundingBox.m_162375_(
                h.m_177449_(new BlockPos(7, y + 1, 34)), h.m_177449_(new BlockPos(9, y + 1, 40)));
            // The middle of the pinned patch, used only to wait for sky light there.
            BlockPos spot = h.m_177449_(new BlockPos(8, y + 1, 37));

            // The first step is retried until the sky light at the spot reads 0; only then does
            // one pass run.
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(level.m_45517_(LightLayer.SKY, spot) == 0,
                    "The box is not dark yet: " + level.m_45517_(LightLayer.SKY, spot)))
                .m_177562_(() -> {
                    // The count returned here is checked against the world and the counter;
                    // lastWhy explains a refusal in the message.
                    int made = PackSpawner.pass(level, p);

                    // The box spans the whole BX/BZ area from the floor to ten blocks up, so every
                    // member spawned anywhere in it is found.
                    AABB box = new AABB(h.m_177449_(new BlockPos(BX0, y, BZ0)))
                        .m_82367_(new AABB(h.m_177449_(new BlockPos(BX1, y + 10, BZ1))));
                    List<Zombie> pack = level.m_6443_(Zombie.class, box, Packs::member);

                    // Three counts must agree: the return value, the members found in the box and
                    // Packs.spawned. By the rule checked in the numbers test, six naturals at a
                    // multiplier of 2.0 give a target of 6, so a size of 3 to 6 fits.
                    h.m_246336_(made >= 3 && made <= 6 && pack.size() == made && Packs.spawned == made,
                        "Not a pack of 3-6: made " + made + ", found " + pack.size() + " (" + PackSpawner.lastWhy + ")");

                    List<Zombie> leaders = pack.stream().filter(Packs::isLeader).toList();
                    h.m_246336_(leaders.size() == 1, "Not one leader: " + leaders.size());
                    // get(0) is reached only when the check above passed, since a failed assertion
                    // throws and ends the step.
                    Zombie lead = leaders.get(0);
                    // The leader's id is the one every member must carry.
                    int id = Packs.id(lead);

                    // one id, everyone persistent, near the leader, far from the player, tonight's stamp
                    for (Zombie z : pack) {
                        h.m_246336_(Packs.id(z) == id && z.m_21532_(),
                            "A member of another pack or not persistent at " + HordeTestKit.at(h, z));
                        // Members must stand within 4 blocks of the leader; 24 blocks from the
                        // player keeps them out of sight.
                        h.m_246336_(z.m_20270_(lead) <= 4.0, "A member " + z.m_20270_(lead) + " from the centre");
                        h.m_246336_(z.m_20270_(p) >= 24.0, "A member " + z.m_20270_(p) + " from the player");
                        // The night stamp must equal the mod's day counter for this level.
                        h.m_246336_(z.getPersistentData().m_128454_("SzPackNight") == ModDays.day(level), "Not tonight's pack");
                    }

                    // Cleanup runs only when every check passed: the box is emptied at floor y,
                    // ticking is stopped again and the player leaves.
                    HordeTestKit.clearBox(h, BX0, BZ0, BX1, BZ1, y);
                    HqTestKit.untick(level);
                    ZenroVelTests.leave(h, p);
                })
                .m_177543_();
        });
    }

    // ---- the count answers to the world multiplier ----------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_pack_numbers")
    public static void packTargetIsTheNaturalCountAgain(GameTestHelper h) {
        // A pure test: no chunks to wait for, so the checks run straight after setup.
        setup(h);

        // natural 7, multiplier 2, cap 24 -> 7 extra; multiplier 1.0 -> none; 30 natural -> the cap
        h.m_246336_(Packs.extraTarget(7, 2.0, 24) == 7 && Packs.extraTarget(7, 1.0, 24) == 0
            && Packs.extraTarget(30, 2.0, 24) == 24,
            "The target: " + Packs.extraTarget(7, 2.0, 24) + " " + Packs.extraTarget(7, 1.0, 24) + " " + Packs.extraTarget(30, 2.0, 24));

        // sizes land in pack.min..pack.max
        RandomSource r = RandomSource.m_216335_(195L);
        for (int i = 0; i < 500; i++) {
            // With room 24 and nothing packed, only min 3 and max 6 bound the size; the fixed seed
            // makes the 500 draws repeatable.
            int size = Packs.size(r, 24, 0, 3, 6);
            h.m_246336_(size >= 3 && size <= 6, "A pack of " + size);
        }

        // near the cap a pack only fills the room left; with too little room none forms
        int room = Packs.size(r, 24, 20, 3, 6);
        // Worked numbers: 24 minus 20 leaves room 4, so a pack of 3 or 4; 24 minus 22 leaves 2,
        // below the minimum 3, so no pack.
        h.m_246336_(Packs.size(r, 24, 22, 3, 6) == 0 && (room == 3 || room == 4),
            "The cap's room: " + room);

        // 6 natural and 6 already packed: the target is met
        h.m_246336_(Packs.size(r, Packs.extraTarget(6, 2.0, 24), 6, 3, 6) == 0,
            "6 natural and 6 packed: another pack");

        // archers: about 10% of the slots, never the leader's, none before the first day
        boolean[] slots = Packs.compose(r, 2000, 3L, 0.10, 0);
        int archers = count(slots);
        // At a share of 0.10, 2000 slots give about 200 archers; 150 to 250 is accepted, and slot
        // 0, the leader's, must stay plain.
        h.m_246336_(archers >= 150 && archers <= 250 && !slots[0], "Archers in 2000 slots: " + archers + " (1.9.6: never the leader's)");
        // The last argument, 5 where the first call had 0, is tied by the message to
        // archer.firstDay; no slot may be an archer.
        h.m_246336_(count(Packs.compose(r, 2000, 4L, 0.10, 5)) == 0, "Archers before archer.firstDay");

        // the config defaults
        h.m_246336_(SZConfig.WORLD_ZOMBIE_MULTIPLIER.getDefault() == 2.0
                && SZConfig.WORLD_PACK_MIN.getDefault() == 3
                && SZConfig.WORLD_PACK_MAX.getDefault() == 6
                && SZConfig.WORLD_MAX_PACK_ZOMBIES.getDefault() == 24
                && SZConfig.WORLD_PACKS_FIRST_DAY.getDefault() == 0
                && !SZConfig.WORLD_PACKS_ON_BLOOD_MOON.getDefault()
                && SZConfig.ARCHER_WEIGHT.getDefault() == 40
                && SZConfig.ARCHER_PACK_SHARE.getDefault() == 0.10
                && SZConfig.ARCHER_FIRST_DAY.getDefault() == 0,
            "The [world] and [archer] defaults");

        // Succeeds at once, since nothing here waits on ticks.
        h.m_177412_();
    }

    /**
     * Counts the true entries; an empty array gives 0.
     */
    private static int count(boolean[] slots) { int n = 0; for (boolean b : slots) n += b ? 1 : 0; return n; }

    // ---- together: keep close, and a new leader ------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_pack_together", m_177042_ = 320)
    public static void packKeepsTogetherAndFindsANewLeader(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The test treats the first zombie of the list as the leader and the rest as its
            // members.
            List<Zombie> pack = HordeTestKit.pack(h, 4, new BlockPos(2, 2, 7), false);
            Zombie leader = pack.get(0);
            leader.m_21557_(true);                                   // the leader stands still

            // move the leader away; the members must follow it
            Vec3 off = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 2, 7)));
            // The leader jumps 12 blocks along x, from x 2 to x 14, facing -90 degrees; with no AI
            // it stays there.
            leader.m_7678_(off.f_82479_, off.f_82480_, off.f_82481_, -90.0F, 0.0F);
            // A view on the same list that leaves the leader out.
            List<Zombie> members = pack.subList(1, pack.size());

            // A one-element array lets the lambdas below store the tick at which the leader was
            // removed.
            long[] gone = {0};
            h.m_177425_()
                .m_177552_(() -> {
                    // Retried until every member is within 6 blocks of the moved leader, within
                    // the 320-tick limit.
                    for (Zombie z : members)
                        h.m_246336_(z.m_20270_(leader) <= 6.0,
                            "A member is " + z.m_20270_(leader) + " from the leader, at " + HordeTestKit.at(h, z));
                })

                .m_177562_(() -> {
                    // Before the leader goes, no member may lead yet.
                    h.m_246336_(members.stream().noneMatch(Packs::isLeader), "A member leads already");
                    leader.m_146870_();
                    // The following wait needs exactly one member to lead, and the step after it
                    // needs that within 40 ticks: removed at tick 1000 and seen leading at tick
                    // 1030 passes.
                    gone[0] = level.m_46467_();
                })
                .m_177552_(() -> h.m_246336_(members.stream().filter(Packs::isLeader).count() == 1,
                    "No member took the lead"))
                .m_177562_(() -> h.m_246336_(level.m_46467_() - gone[0] <= 40L,
                    "The lead was taken after " + (level.m_46467_() - gone[0]) + " ticks"))

                .m_177543_();
        });
    }

    // ---- pack members do not fill the monster cap ----

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_pack_cap")
    public static void packZombiesDoNotCrowdOutOtherMobs(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            Zombie natural = HordeTestKit.natural(h, new BlockPos(3, 2, 3));
            List<Zombie> pack = HordeTestKit.pack(h, 6, new BlockPos(8, 2, 8), true);

            // One box from arena -2,0,-2 to 18,8,18 holds both the natural zombie and the pack.
            AABB arena = new AABB(h.m_177449_(new BlockPos(-2, 0, -2)))
                .m_82367_(new AABB(h.m_177449_(new BlockPos(18, 8, 18))));
            List<Entity> entities = level.m_45976_(Entity.class, arena);
            // A precondition: the count below means nothing unless all seven zombies are in the
            // list.
            h.m_246336_(entities.contains(natural) && entities.containsAll(pack), "The zombies are not in the arena");

            // the natural spawner's own count over the arena: only the natural zombie counts
            NaturalSpawner.SpawnState state = NaturalSpawner.m_186524_(1, entities,
                (chunk, sink) -> {
                    // Each chunk arrives as a packed long; getChunkNow gives only a chunk already
                    // loaded, and a null is skipped, so counting loads nothing.
                    LevelChunk c = level.m_7726_().m_7131_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk));
                    if (c != null) sink.accept(c);
                },
                new LocalMobCapCalculator(level.m_7726_().f_8325_));
            // Only the MONSTER figure matters: one natural zombie must count and the six pack
            // members must not.
            int monsters = state.m_47148_().getInt(MobCategory.MONSTER);
            h.m_246336_(monsters == 1, "The monster cap counts " + monsters + " (1 natural zombie, 6 of a pack)");
            h.m_177412_();
        });
    }

    // ---- a pack goes after its night ------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_pack_despawn", m_177042_ = 200)
    public static void packZombiesGoAfterTheirNight(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Tags are stamped against this day: day minus one is a night already past.
            long day = ModDays.day(level);

            // loaded after its night: cancelled; tonight's: kept
            Zombie old = EntityType.f_20501_.m_20615_(level);
            Zombie fresh = EntityType.f_20501_.m_20615_(level);
            h.m_246336_(old != null && fresh != null, "No zombie was made");
            Packs.tag(old, 7, day - 1, false);
            EntityJoinLevelEvent late = new EntityJoinLevelEvent(old, level, true);
            Packs.onJoinExpired(late);
            Packs.tag(fresh, 7, day, false);
            EntityJoinLevelEvent tonight = new EntityJoinLevelEvent(fresh, level, true);
            Packs.onJoinExpired(tonight);
            // Packs.expired must be exactly 1: only the stale zombie was cancelled.
            h.m_246336_(late.isCanceled() && !tonight.isCanceled() && Packs.expired == 1,
                "Loaded after its night: cancelled " + late.isCanceled() + ", tonight's " + tonight.isCanceled());

            // a named zombie loaded late is kept and leaves the pack
            Zombie namedOld = EntityType.f_20501_.m_20615_(level);
            Zombie carrier = EntityType.f_20501_.m_20615_(level);
            Zombie rider = EntityType.f_20501_.m_20615_(level);
            Chicken chicken = EntityType.f_20555_.m_20615_(level);
            h.m_246336_(namedOld != null && carrier != null && rider != null && chicken != null, "No zombie was made");
            Packs.tag(namedOld, 8, day - 1, false);
            // The name is set after tagging, so this zombie is still tagged when it joins.
            namedOld.m_6593_(Component.m_237113_("Rex"));
            EntityJoinLevelEvent namedJoin = new EntityJoinLevelEvent(namedOld, level, true);
            Packs.onJoinExpired(namedJoin);

            // one carrying a player's things is no pack member, even when tagged again
            Packs.tag(carrier, 8, day - 1, false);
            DeathPile.carry(carrier, new ItemStack(Items.f_42415_), null);
            // After carry, the tagged zombie already counts as no member.
            h.m_246336_(!Packs.member(carrier), "Carrying a player's things, still a pack's");
            // Tagged a second time to show that the join still keeps it.
            Packs.tag(carrier, 8, day - 1, false);
            EntityJoinLevelEvent carrierJoin = new EntityJoinLevelEvent(carrier, level, true);
            Packs.onJoinExpired(carrierJoin);
            // Both joins are kept and neither is counted, so expired stays 1.
            h.m_246336_(!namedJoin.isCanceled() && !carrierJoin.isCanceled() && !Packs.member(namedOld)
                    && !Packs.member(carrier) && Packs.expired == 1,
                "Named / carrying, loaded late: cancelled " + namedJoin.isCanceled() + " / " + carrierJoin.isCanceled()
                + ", members " + Packs.member(namedOld) + " / " + Packs.member(carrier));

            // a rider loaded late is cancelled and dismounted
            Packs.tag(rider, 8, day - 1, false);
            // Forced onto the chicken; the join must then undo the ride as well as cancel.
            rider.m_7998_(chicken, true);
            h.m_246336_(rider.m_20159_(), "The rider did not sit on the chicken");
            EntityJoinLevelEvent riderJoin = new EntityJoinLevelEvent(rider, level, true);
            Packs.onJoinExpired(riderJoin);
            // Cancelled, unseated and counted: expired rises to 2, and the chicken carries no one.
            h.m_246336_(riderJoin.isCanceled() && !rider.m_20159_() && !chicken.m_20160_() && Packs.expired == 2,
                "The rider loaded late: cancelled " + riderJoin.isCanceled() + ", still seated " + rider.m_20159_());

            // the sweep discards an unwatched pack; the named, the armed and the one with a home
            // stay as plain persistent zombies
            List<Zombie> stay = HordeTestKit.pack(h, 3, new BlockPos(3, 2, 3), true);
            List<Zombie> go = HordeTestKit.pack(h, 2, new BlockPos(10, 2, 10), true);
            // Roles follow list order: the first is named, the second gets an item, the third a
            // home.
            Zombie named = stay.get(0), armed = stay.get(1), resident = stay.get(2);
            named.m_6593_(Component.m_237113_("Bob"));
            // The item is set 30 ticks later, and the wait after it is retried until the armed one
            // has left its pack.
            h.m_177306_(30L, () -> armed.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_)));
            h.m_177425_()
                .m_177552_(() -> h.m_246336_(!Packs.member(armed), "The armed one is still a pack's"))
                .m_177562_(() -> {
                    ZombieMind mind = ZombieMind.get(resident);
                    h.m_246336_(mind != null, "No mind");
                    // The home link exists only around the sweep call and is cleared right after
                    // it.
                    mind.home = new NestLink(99, Job.FORAGER, true, level.m_46467_());
                    int discarded = Packs.sweep(64);
                    mind.home = null;

                    // sweep returns the number it discarded; only the two zombies of the go pack
                    // may count.
                    h.m_246336_(go.stream().allMatch(Entity::m_213877_) && discarded == 2,
                        "With nobody within 128 the pack did not go: " + discarded + " discarded");
                    // Each one that stays must be alive, persistent and untagged, with both its
                    // night stamp and its lead key removed.
                    for (Zombie z : stay)
                        h.m_246336_(z.m_6084_() && !z.m_213877_() && !Packs.member(z) && z.m_21532_()
                            && !z.getPersistentData().m_128441_("SzPackNight")
                            && !z.getPersistentData().m_128441_("SzPackLead"),
                            "One that should stay a plain zombie: alive " + z.m_6084_() + ", member " + Packs.member(z) + " at " + HordeTestKit.at(h, z));
                })
                .m_177543_();
        });
    }

    // ---- no pack in an unloaded chunk, past the target, on a Blood Moon, by day or at 1.0 ------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_pack_never")
    public static void noPackInUnloadedChunksOrOnABloodMoon(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // a spot in an unloaded chunk is refused, and the check loads nothing
            BlockPos far = h.m_177449_(new BlockPos(8, 2, 8)).m_7918_(64 * 64, 0, 64 * 64);
            // 64 times 64 is 4096 blocks on x and z, which is 256 chunks out.
            ChunkPos chunk = new ChunkPos(far);
            // A precondition: the far chunk must not be loaded before the checks.
            h.m_246336_(!level.m_7232_(chunk.f_45578_, chunk.f_45579_), "(the far chunk is loaded already)");
            Vec3 from = Vec3.m_82539_(far).m_82520_(40, 0, 0);

            // Sixteen spots in a 4 by 4 grid from far: i % 4 steps x and i / 4 steps z, so i = 6
            // tries +2, +1.
            for (int i = 0; i < 16; i++)
                h.m_246336_(PackSpawner.spot(level, from, far.m_123341_() + (i % 4), far.m_123343_() + (i / 4)) == null,
                    "A spot in an unloaded chunk");
            // Refusing those spots must not have loaded the chunk either.
            h.m_246336_(!level.m_7232_(chunk.f_45578_, chunk.f_45579_), "The spot check loaded the chunk");

            ServerPlayer p = HordeTestKit.player(h, Vec3.m_82539_(h.m_177449_(new BlockPos(8, 2, 8))));

            // past the target: no pack
            for (int i = 0; i < 4; i++) HordeTestKit.natural(h, new BlockPos(2 + i, 2, 2));
            HordeTestKit.pack(h, 2, new BlockPos(11, 2, 12), true);
            // Four naturals and two packed zombies; the pass must refuse with a reason that begins
            // "full 2/4".
            h.m_246336_(PackSpawner.pass(level, p) == 0 && PackSpawner.lastWhy.startsWith("full 2/4"),
                "A pack past the target: " + PackSpawner.lastWhy);

            // no pack on a Blood Moon
            BloodMoonData data = BloodMoonData.get(level);
            // The moon is on for this single pass and switched off before the check, so a failed
            // assertion cannot leave it on.
            data.active = true;
            int moon = PackSpawner.pass(level, p);
            String moonWhy = PackSpawner.lastWhy;
            data.active = false;
            h.m_246336_(moon == 0 && "moon".equals(moonWhy), "A pack on a Blood Moon: " + moonWhy);

            // none by day, none at a multiplier of 1.0
            Packs.testNight = false;
            h.m_246336_(PackSpawner.pass(level, p) == 0 && "day".equals(PackSpawner.lastWhy), "A pack by day: " + PackSpawner.lastWhy);
            Packs.testNight = true;
            // A multiplier of 1.0 gives an extra target of 0, and the pass reports "off".
            SZConfig.testPackMultiplier = 1.0D;
            h.m_246336_(PackSpawner.pass(level, p) == 0 && "off".equals(PackSpawner.lastWhy), "A pack at 1.0: " + PackSpawner.lastWhy);

            // None of the refused passes may have spawned a member.
            h.m_246336_(Packs.spawned == 0, "Members spawned: " + Packs.spawned);

            // The player leaves before the test succeeds.
            ZenroVelTests.leave(h, p);
            h.m_177412_();
        });
    }
}
