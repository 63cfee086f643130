package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.dog.DogPatrolGoal;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.horde.Fallen;
import com.zenrovel.horde.Sniff;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.nest.farm.RoomLook;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidWolves;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModTags;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the rotting wolves: the kennel keeps and breeds them, a kennel's wolves
 * go with their nest's raid, and a blood moon's waves bring their own wolves.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RotWolfTests {

    private static final String ARENA = "arena";

    /**
     * Every wolf test switches the wolves on after the shared setup, since that setup may leave
     * them off.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        // the wolves switched on
        SZConfig.test199Off = false;
    }

    /**
     * Only living wolves within 48 blocks of the arena are counted.
     */
    private static List<RotWolf> wolves(GameTestHelper helper) {
        return helper.m_177100_().m_6443_(RotWolf.class,
                FortTestKit.arena(helper).m_82400_(48.0), LivingEntity::m_6084_);
    }

    // ---- §1: the kennel ----

    private static Extra paperKennel(GameTestHelper helper, Nest nest) {
        Extra extra = FarmSurveyor.record("kennel", new StudySurveyor.Candidate(
                helper.m_177449_(new BlockPos(7, -40, 7)), Direction.SOUTH, -1));
        // A state of 2 marks the record as already dug, so the raid tests get a kennel without
        // digging one.
        extra.state = 2;
        // If the record is not added, the nest has no kennel for its raid to muster from, so the
        // test stops right here.
        if (!NestExtras.add(nest, extra)) {
            throw new GameTestAssertException("The kennel's record was not added");
        }
        return extra;
    }

    /**
     * The kennel is a wanted room: a stage-2 nest surveys it, {@code materialize} digs it,
     * the room gets its look, and the new kennel houses two wolves.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_wolf_kennel", m_177042_ = 300)
    public static void kennelRoomAppears(GameTestHelper helper) {
        setup(helper);
        FarmTestKit.on();
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = FarmTestKit.miniWithRoom(helper, "kennel", 2);
            NestLayout layout = NestManager.layout(nest);
            long day = ModDays.day(level);

            // below stage 2 there is no kennel
            nest.stage = 1;
            // Long.MAX_VALUE is passed as the limit so the survey is not cut short while these
            // checks run.
            Secrets.survey(level, nest, layout, Long.MAX_VALUE);
            helper.m_246336_(NestExtras.of(nest, "kennel") == null
                    && !Farmstead.on(nest, "kennel") && !Rooms.wanted(nest, layout, "kennel", day),
                    "A stage-1 nest surveyed a kennel");

            // wolves.kennel off: no kennel
            nest.stage = 2;
            SZConfig.testWolvesKennel = false;
            Secrets.survey(level, nest, layout, Long.MAX_VALUE);
            helper.m_246336_(NestExtras.of(nest, "kennel") == null
                    && !Farmstead.on(nest, "kennel"),
                    "wolves.kennel off: a kennel was surveyed");
            // Setting the override back to null hands the setting back to the config before the
            // next check.
            SZConfig.testWolvesKennel = null;

            // stage 2: the kennel is wanted
            helper.m_246336_(Farmstead.on(nest, "kennel") && Rooms.wanted(nest, layout, "kennel", day),
                    "A stage-2 nest does not want its kennel");
            // The chronicle is switched on before the survey that finds the kennel, so the
            // "room_kennel" entry can be recorded.
            SZConfig.testChronicle = true;
            Secrets.survey(level, nest, layout, Long.MAX_VALUE);
            Extra k = NestExtras.of(nest, "kennel");
            helper.m_246336_(k != null, "No kennel was surveyed: "
                    + nest.secrets.farmWhy[Farmstead.index("kennel")]
                    + FarmTestKit.explain(helper, nest, layout, "kennel"));

            // materialize digs it
            NestTestKit.CommandRun run = NestTestKit.command(helper,
                    "zenrovel nest materialize " + nest.id);
            // Items dropped while digging are cleared so they do not affect later checks in the
            // arena.
            NestTestKit.clearItems(helper);
            helper.m_246336_(run.result() > 0 && k.state == 2,
                    "The kennel was not dug: " + k.state + ", " + k.placed);
            // These are the kennel's layout numbers: 79 cells, 2 fill, 6 spots, facing south, slot
            // 17. Any change to the room's shape must update them here.
            helper.m_246336_(k.cells.length == 79 && k.fill.size() == 2 && k.spots.length == 6
                    && k.face == Direction.SOUTH && k.slot == 17,
                    "The room's record: " + k.cells.length + " cells, " + k.fill.size()
                            + " fill, " + k.spots.length + " spots, slot " + k.slot);
            // the chronicle records it
            helper.m_246336_(nest.chronicle.today.stream()
                            .anyMatch(x -> x.code().equals("room_kennel")),
                    "The chronicle missed the kennel");
            // a new kennel: two wolves, lanterns lit
            helper.m_246336_(nest.kennel.wolves == 2 && Kennel.room(nest) == k,
                    "A new kennel's wolves: " + nest.kennel.wolves);
            helper.m_246336_(level.m_8055_(FarmTestKit.cell(k, -2, 0, 2)).m_60713_(Blocks.f_50681_)
                    && level.m_8055_(FarmTestKit.cell(k, 2, 0, 2)).m_60713_(Blocks.f_50681_),
                    "The kennel's lanterns");

            // the look, in up to four passes
            SZConfig.testRoomLook = true;
            // The look may take more than one pass. Four passes is the most this test allows
            // before failing.
            for (int pass = 0; pass < 4 && !RoomLook.done(k); pass++) {
                RoomLook.pass(level, nest, k);
            }
            helper.m_246336_(RoomLook.done(k), "The kennel has no look");
            helper.m_246336_(level.m_8055_(FarmTestKit.cell(k, -2, 0, 6)).m_60713_(Blocks.f_50335_)
                    && level.m_8055_(FarmTestKit.cell(k, 2, 0, 6)).m_60713_(Blocks.f_50335_)
                    && level.m_8055_(FarmTestKit.cell(k, 0, 0, 6)).m_60713_(Blocks.f_152476_)
                    && level.m_8055_(FarmTestKit.cell(k, -2, 0, 4)).m_60713_(Blocks.f_50453_)
                    && level.m_8055_(FarmTestKit.cell(k, -1, 2, 4)).m_60713_(Blocks.f_50184_),
                    "The kennel's look");
            // the pen is open to its wolves
            for (int i = 0; i < k.spots.length; i++) {
                helper.m_246336_(level.m_8055_(Kennel.spot(k, i)).m_60795_(),
                        "A wolf's spot is taken: " + i);
            }
            // The walkway runs from z 2 to z 5 down the middle of the room and must be left as
            // air.
            for (int z = 2; z <= 5; z++) {
                helper.m_246336_(level.m_8055_(FarmTestKit.cell(k, 0, 0, z)).m_60795_(),
                        "The walkway is blocked at " + z);
            }
            NestTestKit.CommandRun info = NestTestKit.command(helper,
                    "zenrovel nest info " + nest.id + " farm");
            helper.m_246336_(info.has("zenrovel.secret.kennel")
                            && info.has("zenrovel.kennel.line"),
                    "nest info: " + info.said());

            helper.m_177412_();
        });
    }

    /**
     * The breeding on paper: the wolves bear a litter every two nights, up to the kennel's
     * size, and every litter takes two meat from the larder. The kennel shows its wolves
     * while a player is near and hides them again when the player is far; a stale kennel
     * wolf is refused by the world.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_wolf_breed", m_177042_ = 300)
    public static void kennelBreedsOnPaper(GameTestHelper helper) {
        setup(helper);
        FarmTestKit.on();
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = FarmTestKit.miniWithRoom(helper, "kennel", 2);
            Extra k = FarmTestKit.dug(helper, nest, "kennel");
            NestLayout layout = NestManager.layout(nest);
            NestBank bank = NestManager.bank(level, nest);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 6));
            int meat = NestLarder.paperMeat(bank);
            helper.m_246336_(meat == 6, "The larder took " + meat + " of 6");

            long now = ModDays.day(level);
            nest.kennel.wolves = 2;
            // The first litter is due two days on. Days now and now + 1 must breed nothing, and
            // each litter pushes nextDay forward by two more days.
            nest.kennel.nextDay = now + 2;
            // no litter before its night
            helper.m_246336_(!Kennel.daily(nest, bank, now) && !Kennel.daily(nest, bank, now + 1)
                            && nest.kennel.wolves == 2,
                    "A wolf before its night");
            // the first litter takes two of the meat
            helper.m_246336_(Kennel.daily(nest, bank, now + 2) && nest.kennel.wolves == 3
                            && NestLarder.paperMeat(bank) == 4 && nest.kennel.nextDay == now + 4,
                    "The first litter: " + nest.kennel.wolves + " wolves, meat "
                            + NestLarder.paperMeat(bank));
            // the second litter needs another two days
            helper.m_246336_(!Kennel.daily(nest, bank, now + 3)
                            && Kennel.daily(nest, bank, now + 4) && nest.kennel.wolves == 4
                            && NestLarder.paperMeat(bank) == 2,
                    "The second litter: " + nest.kennel.wolves + " wolves, meat "
                            + NestLarder.paperMeat(bank));
            // full: no litter
            helper.m_246336_(Kennel.size(nest) == 4 && !Kennel.daily(nest, bank, now + 6)
                            && nest.kennel.wolves == 4 && NestLarder.paperMeat(bank) == 2,
                    "A full kennel bred: " + nest.kennel.wolves);
            // stage 4: a bigger kennel
            nest.stage = 4;
            // Moving to stage 4 raises the size to 6. The same day, now + 6, then breeds, which
            // uses the last two meat.
            helper.m_246336_(Kennel.size(nest) == 6 && Kennel.daily(nest, bank, now + 6)
                            && nest.kennel.wolves == 5 && NestLarder.paperMeat(bank) == 0,
                    "Stage 4: size " + Kennel.size(nest) + ", " + nest.kennel.wolves + " wolves");
            // no meat, no litter
            helper.m_246336_(!Kennel.daily(nest, bank, now + 8) && nest.kennel.wolves == 5,
                    "No meat, still a litter: " + nest.kennel.wolves);

            // a player near: the wolves are shown, resting in the room
            nest.stage = 2;
            nest.kennel.wolves = 4;
            ServerPlayer player = NestTestKit.player(helper, 1, 1);
            Kennel.tick(level, nest, layout, level.m_46467_());
            AABB room = AABB.m_82321_(Stable.box(k)).m_82400_(0.5);
            List<RotWolf> inside = level.m_6443_(RotWolf.class, room, LivingEntity::m_6084_);
            helper.m_246336_(inside.size() == 4
                            && inside.stream().allMatch(RotWolf::resting)
                            && Kennel.shown(level, nest) == 4,
                    "Shown: " + inside.size() + " of 4, resting "
                            + inside.stream().filter(RotWolf::resting).count());
            // a wolf in the kennel can be killed like any other
            inside.get(0).m_6074_();
            // A kill inside the kennel lowers the paper count at once, before the next tick.
            helper.m_246336_(nest.kennel.wolves == 3 && Kennel.testKilled == 1,
                    "Killed in the kennel: " + nest.kennel.wolves + " left");
            // three are left shown; with the player far away, all are hidden
            Kennel.tick(level, nest, layout, level.m_46467_());
            helper.m_246336_(level.m_6443_(RotWolf.class, room, LivingEntity::m_6084_).size() == 3,
                    "Not 3 after the kill");
            // The player is moved 400 blocks off, so the next tick hides every shown wolf. The
            // paper count stays at 3 and each hidden wolf is counted.
            player.m_6027_(player.m_20185_() + 400.0, player.m_20186_(), player.m_20189_());
            Kennel.tick(level, nest, layout, level.m_46467_());
            helper.m_246336_(level.m_6443_(RotWolf.class, room, LivingEntity::m_6084_).isEmpty()
                            && Kennel.shown(level, nest) == 0 && nest.kennel.wolves == 3
                            && Kennel.testHidden == 3,
                    "Hidden: " + nest.kennel.wolves + " wolves, " + Kennel.testHidden + " hidden");
            // a stale kennel wolf is not added to the world
            RotWolf stale = ModEntities.ROT_WOLF.get().m_20615_(level);
            stale.m_20219_(Vec3.m_82539_(Kennel.spot(k, 0)));
            stale.getPersistentData().m_128405_("SzWolfNest", nest.id);
            stale.getPersistentData().m_128379_("SzKennel", true);
            helper.m_246336_(!level.m_7967_(stale), "A stale kennel wolf joined");

            helper.m_177412_();
        });
    }

    // ---- §2: the muster, the travel, the raid's end ----

    /**
     * The muster takes three or four of the kennel's wolves; released, they run ahead of
     * the raid's leader. A killed wolf leaves the raid's count, and when the raid ends the
     * living wolves go back to the kennel.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_wolf_raid", m_177042_ = 600)
    public static void wolvesRunAheadOfTheRaid(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestTestKit.time(helper, 18000L);
            SZConfig.testRaids = true;
            SZConfig.testRaidOwnersHome = true;
            SZConfig.testRaidMinParty = 1;
            Nest nest = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestTestKit.sleeper(helper, nest, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(helper, nest, Items.f_42383_, Job.FORAGER, -1);
            nest.virtual.addTo("minecraft:zombie#normal", 6);

            // a kennel with four wolves
            paperKennel(helper, nest);
            nest.kennel.wolves = 4;

            ServerPlayer owner = RaidTestKit.owner(helper, 7, 7);
            NestMemory.TargetMemory mem = RaidTestKit.target(helper, nest, 7, 7, new UUID[]{owner.m_20148_()});
            mem.raids = 1;
            Raid raid = RaidTestKit.paperRaid(helper, nest, mem);
            int wolves = raid.wolves;
            // With four wolves in the kennel, the muster's take of three or four must leave 4 -
            // wolves behind. For example, taking 3 leaves 1. The take must also match the counter
            // the muster keeps.
            helper.m_246336_(wolves >= 3 && wolves <= 4 && nest.kennel.wolves == 4 - wolves
                    && RaidWolves.testTaken == wolves, "The muster took " + wolves
                    + " wolves, the kennel has " + nest.kennel.wolves);

            // the owner goes far away
            owner.m_6027_(owner.m_20185_() + 4000.0, owner.m_20186_(), owner.m_20189_());
            // the target lies far east; the captain stands still at the west end
            raid.target = helper.m_177449_(new BlockPos(70, 2, 8));
            Zombie leader = helper.m_177173_(EntityType.f_20501_, new Vec3(1.5, 2.0, 8.5));
            leader.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The captain is kept from moving, so a wolf that passes the position check got there
            // by running, not by the leader moving.
            leader.m_21557_(true);
            RaidTestKit.member(helper, nest, raid, leader, RaidRole.CAPTAIN);
            helper.m_246336_(RaidWolves.leader(level, raid) == leader,
                    "The leader is " + RaidWolves.leader(level, raid));

            int out = RaidWolves.release(level, nest, raid, leader, raid.wolves);
            List<RotWolf> pack = wolves(helper);
            helper.m_246336_(out == wolves && pack.size() == wolves
                    && pack.stream().allMatch(w -> RaidWolves.raidOf(level, w) == raid),
                    "Out: " + out + ", in the world " + pack.size());
            // The effect lasts long enough to cover the whole 400-tick window. It is applied the
            // same way to every wolf this test puts in the world.
            pack.forEach(w -> w.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 2000, 0, false, false)));

            // every wolf ends 8 to 17 blocks ahead of the leader, within 400 ticks
            long released = level.m_46467_();
            helper.m_177425_().m_177552_(() -> {
                for (RotWolf w : pack) {
                    // The target is set far east of the leader, so "ahead" is measured only along
                    // x. It is the wolf's x minus the leader's x and must fall between 8 and 17
                    // blocks.
                    double ahead = w.m_20185_() - leader.m_20185_();
                    helper.m_246336_(ahead >= 8.0 && ahead <= 17.0,
                            "A wolf is " + ahead + " ahead after " + (level.m_46467_() - released)
                                    + " ticks, at " + helper.m_247203_(w.m_20182_()));
                }
            }).m_177562_(() -> {
                // This checks when the position check first passed, not when the wolves were
                // released. A pass that arrives after 400 ticks still fails the test.
                helper.m_246336_(level.m_46467_() - released <= 400, "They took "
                        + (level.m_46467_() - released) + " ticks");
                // a killed wolf leaves the raid's count
                pack.get(0).m_6074_();
                helper.m_246336_(raid.wolves == wolves - 1, "A killed wolf still counts: "
                        + raid.wolves);
                // the raid ends: the living wolves go back to the kennel
                RaidDirector.stop(level, nest);
                // Three wolves went back, not wolves - 1. This holds because one wolf was killed
                // and the kennel kept 4 - wolves. For example, taking 3 leaves 1 in the kennel, 2
                // come back, and 1 + 2 = 3. Taking 4 leaves 0 and 3 come back.
                helper.m_246336_(NestManager.bank(level, nest).raid == null
                                && nest.kennel.wolves == 3 && wolves(helper).isEmpty(),
                        "After the raid: the kennel has " + nest.kennel.wolves
                                + ", in the world " + wolves(helper).size());
            }).m_177543_();
        });
    }

    // ---- §3: the blood moon's waves ----

    /**
     * The shipped {@code [wolves]} defaults; from wave 2 on, a blood moon's wave brings two
     * wolves, never special, after its zombies, and {@code test199Off} or
     * {@code wolves.wavePerPlayer 0} bring none. A cut keeps the wolves after every plain
     * zombie, and a wave's wolf closes in on its player.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_wolf_wave", m_177042_ = 300)
    public static void wolvesInWaves(GameTestHelper helper) {
        setup(helper);
        // the shipped numbers, by value
        helper.m_246336_(SZConfig.WOLVES_ENABLED.getDefault()
                        && SZConfig.WOLVES_KENNEL.getDefault()
                        && ((int) SZConfig.WOLVES_RAID_STAGE.getDefault()) == 2
                        && ((int) SZConfig.WOLVES_RAID_MIN.getDefault()) == 3
                        && ((int) SZConfig.WOLVES_RAID_MAX.getDefault()) == 4
                        && ((int) SZConfig.WOLVES_WAVE_FIRST.getDefault()) == 2
                        && ((int) SZConfig.WOLVES_WAVE_PER_PLAYER.getDefault()) == 2
                        && ((int) SZConfig.WOLVES_KENNEL_SIZE.getDefault()) == 4
                        && ((int) SZConfig.WOLVES_BREED_NIGHTS.getDefault()) == 2
                        && ((int) SZConfig.WOLVES_SNIFF_RANGE.getDefault()) == 24
                        && ((double) SZConfig.WOLVES_HEALTH.getDefault()) == 8.0,
                "The [wolves] defaults");

        // the compose: no wolves on wave 1; from wave 2, two and never special
        for (long seed = 1; seed <= 8; seed++) {
            for (int cycle = 1; cycle <= 3; cycle++) {
                // Every compose gets a fresh random with the same seed, so runs with different
                // flags can be compared spawn by spawn.
                List<BloodMoonWaves.Spawn> first = BloodMoonWaves.compose(cycle, 1, RandomSource.m_216335_(seed), 0);
                helper.m_246336_(first.stream().noneMatch(BloodMoonWaves.Spawn::wolf),
                        "Moon " + cycle + " wave 1 brought wolves");
                for (int wave = 2; wave <= 4; wave++) {
                    List<BloodMoonWaves.Spawn> on = BloodMoonWaves.compose(cycle, wave, RandomSource.m_216335_(seed), 0);
                    // Each flag is set and then reset at once, before the next compose. The loop
                    // must leave the config as it found it, because -1 is taken as the "unset"
                    // value for the per-player count.
                    SZConfig.test199Off = true;
                    List<BloodMoonWaves.Spawn> off = BloodMoonWaves.compose(cycle, wave, RandomSource.m_216335_(seed), 0);
                    SZConfig.test199Off = false;
                    SZConfig.testWolvesPerPlayer = 0;
                    List<BloodMoonWaves.Spawn> none = BloodMoonWaves.compose(cycle, wave, RandomSource.m_216335_(seed), 0);
                    SZConfig.testWolvesPerPlayer = -1;

                    long wolves = on.stream().filter(BloodMoonWaves.Spawn::wolf).count();
                    helper.m_246336_(wolves == 2
                                    && on.stream().filter(BloodMoonWaves.Spawn::wolf)
                                    .noneMatch(BloodMoonWaves.Spawn::special),
                            "Moon " + cycle + " wave " + wave + ": " + wolves + " wolves");
                    // the switch off or no wolves per player: none
                    helper.m_246336_(off.stream().noneMatch(BloodMoonWaves.Spawn::wolf)
                                    && none.stream().noneMatch(BloodMoonWaves.Spawn::wolf),
                            "test199Off or wavePerPlayer 0 still brought wolves");
                    // the wolves are the last two and nothing else changed
                    helper.m_246336_(on.subList(0, on.size() - 2).equals(none),
                            "The wolves took other places: " + on);

                    // a cut keeps the wolves after every plain zombie
                    List<BloodMoonWaves.Spawn> cut = BloodMoonWaves.fit(on, Math.max(1, on.size() - 4), 60);
                    // A spawn with a role counts as a plain zombie here. The check holds only if
                    // every wolf's index lies past the last such spawn; a cut with no wolves
                    // leaves firstWolf at MAX_VALUE and passes.
                    int lastPlain = -1;
                    int firstWolf = Integer.MAX_VALUE;
                    for (int i = 0; i < cut.size(); i++) {
                        if (cut.get(i).wolf()) {
                            firstWolf = Math.min(firstWolf, i);
                        } else if (cut.get(i).role() != null) {
                            lastPlain = i;
                        }
                    }
                    helper.m_246336_(firstWolf > lastPlain,
                            "The cut puts a wolf before a plain zombie: " + cut);
                }
            }
        }

        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            ServerPlayer player = NestTestKit.player(helper, 14, 8);
            // a wave's wolf runs at its player
            RotWolf wolf = ModEntities.ROT_WOLF.get().m_20615_(level);
            Vec3 at = helper.m_177227_(new Vec3(1.5, 2.0, 8.5));
            wolf.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            // The blood-moon tag and the player's UUID mark this wolf as a wave wolf and tie it to
            // that player.
            wolf.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
            wolf.getPersistentData().m_128362_("zenrovel_bloodmoon_player", player.m_20148_());
            wolf.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 2000, 0, false, false));
            level.m_7967_(wolf);
            // The wolf must end up more than 6 blocks closer than where it started, so a wolf
            // standing still fails.
            double start = wolf.m_20270_(player);
            helper.m_177425_().m_177552_(() -> helper.m_246336_(wolf.m_20270_(player) < start - 6.0,
                    "The wave's wolf is " + wolf.m_20270_(player) + " from its player"))
                    .m_177543_();
        });
    }

    // ---- §4: the sniff, the body ----

    /** A stone wall across the arena at {@code x}; {@code air} clears it. */
    private static void wall(GameTestHelper helper, int x, boolean air) {
        // The wall spans z 0 to 15 and y 2 to 5 across the arena, high enough that a player cannot
        // be seen over it.
        for (int z = 0; z <= 15; z++) {
            for (int y = 2; y <= 5; y++) {
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                        air ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
            }
        }
    }

    private static RotWolf raidWolf(GameTestHelper helper, Nest nest, Raid raid, int x, int z) {
        RotWolf wolf = ModEntities.ROT_WOLF.get().m_20615_(helper.m_177100_());
        Vec3 at = helper.m_177227_(new Vec3(x + 0.5, 2.0, z + 0.5));
        wolf.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        wolf.getPersistentData().m_128405_("SzWolfNest", nest.id);
        wolf.getPersistentData().m_128405_("SzWolfRaid", raid.id);
        wolf.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 4000, 0, false, false));
        // raidWolf adds to the raid's count itself, since these wolves skip the muster. Callers
        // that remove a wolf must lower the count again.
        raid.wolves++;
        helper.m_177100_().m_7967_(wolf);
        return wolf;
    }

    private static Zombie raider(GameTestHelper helper, Nest nest, int raid, int x, int z) {
        Zombie zombie = FortTestKit.still(helper, EntityType.f_20501_, x, z, 20.0F);
        // The link marks the zombie as a raider of the given raid. The id passed in decides
        // whether a howl calls it.
        NestLink link = new NestLink(nest.id, Job.RAIDER, true, helper.m_177100_().m_46467_());
        link.raid = raid;
        link.write(zombie);
        return zombie;
    }

    /**
     * A raid's wolf that cannot see a player behind a wall howls at them: the player glows,
     * and the raiders of this wolf's raid - and only those - take the player as target. A
     * player in sight or 30 blocks off draws no howl.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_wolf_sniff", m_177042_ = 600)
    public static void wolfSniffsAHiddenPlayer(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestTestKit.time(helper, 18000L); // night
            Nest nest = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            ServerPlayer player = NestTestKit.player(helper, 13, 7);

            // a raid mustering against the player
            Raid raid = new Raid();
            raid.id = 7;
            // The raid's day is the mod's time divided by 24000, the length of one game day.
            raid.day = ModDays.time(level) / 24000L;
            raid.since = level.m_46467_();
            // The departure is set far in the future, so the raid stays in its muster for the
            // whole test.
            raid.depart = Long.MAX_VALUE / 4;
            raid.stage = RaidStage.MUSTER;
            raid.target = helper.m_177449_(new BlockPos(1, 2, 7));
            raid.extent = 16;
            raid.owners.add(player.m_20148_());
            NestManager.bank(level, nest).raid = raid;
            wall(helper, 7, false);

            // A one-element array lets the lambdas below swap in a new wolf.
            RotWolf[] wolf = {raidWolf(helper, nest, raid, 1, 7)};
            Zombie mate = raider(helper, nest, raid.id, 3, 3);
            // Raid id 99 belongs to no raid here. Only the mate, in raid 7, may take the player as
            // target after the howl.
            Zombie stranger = raider(helper, nest, 99, 3, 11); // another raid's raider

            long start = level.m_46467_();
            long[] howled = {-1L};
            helper.m_177423_(() -> {
                // Only the first tick with a howl is recorded, so later howls do not move the
                // start of the window.
                if (howled[0] < 0 && wolf[0].testHowls > 0) {
                    howled[0] = level.m_46467_();
                }
            });
            // the player behind the wall draws a howl
            helper.m_177425_().m_177552_(() -> helper.m_246336_(howled[0] >= 0,
                            "No howl yet: the wolf at " + helper.m_247203_(wolf[0].m_20182_())))
                    .m_177562_(() -> {
                        // the howl came soon, with the player out of sight
                        helper.m_246336_(howled[0] - start <= 100
                                        && !wolf[0].m_142582_(player),
                                "The howl came after " + (howled[0] - start) + " ticks");
                        helper.m_246336_(player.m_21023_(MobEffects.f_19619_)
                                        && mate.m_5448_() == player && stranger.m_5448_() == null
                                        && wolf[0].testCalled == 1,
                                "After the howl: glowing " + player.m_21023_(MobEffects.f_19619_)
                                        + ", the mate's target " + mate.m_5448_()
                                        + ", the stranger's " + stranger.m_5448_()
                                        + ", called " + wolf[0].testCalled);
                        // the wall falls: a player in sight is not howled at
                        wall(helper, 7, true);
                        // The sniff state and the howl count are reset, so the next two checks see
                        // only new howls.
                        Sniff.clear();
                        wolf[0].testHowls = 0;
                        player.m_21195_(MobEffects.f_19619_);
                    }).m_177546_(80, () -> {
                        helper.m_246336_(wolf[0].testHowls == 0, "A howl at a player in sight");
                        // a new wolf, the wall back up, the player 30 blocks off
                        wolf[0].m_146870_();
                        // The count is lowered by hand because raidWolf raised it for the removed
                        // wolf. Without this, the raid would count one wolf too many.
                        raid.wolves--;
                        wall(helper, 7, false);
                        wolf[0] = raidWolf(helper, nest, raid, 1, 7);
                        // The player is moved to z 37.5 while the wolf stands at z 7.5, so they
                        // are 30 blocks apart. That is beyond the default sniff range of 24.
                        Vec3 far = helper.m_177227_(new Vec3(1.5, 2.0, 37.5));
                        player.m_7678_(far.f_82479_, far.f_82480_, far.f_82481_, 0, 0);
                        Sniff.clear();
                    }).m_177546_(80, () -> helper.m_246336_(wolf[0].testHowls == 0,
                            "A howl at a player 30 off"))
                    .m_177543_();
        });
    }

    /**
     * The egg makes a wolf that is weak, fast and undead, counts as a zombie kind (harming
     * heals it), burns at noon under the open sky, and a dog bites it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_wolf_body", m_177042_ = 600)
    public static void wolfIsFastWeakUndead(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // the egg makes one wolf: weak, fast, undead
            Player user = helper.m_177368_();
            BlockPos floor = helper.m_177449_(new BlockPos(4, 1, 4));
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0),
                    Direction.UP, floor, false);
            ModItems.ROT_WOLF_SPAWN_EGG.get().m_6225_(new UseOnContext(user, InteractionHand.MAIN_HAND, hit));
            List<RotWolf> spawned = level.m_45976_(RotWolf.class, new AABB(floor.m_7494_()).m_82400_(0.9));
            helper.m_246336_(spawned.size() == 1, "The egg made " + spawned.size());
            RotWolf wolf = spawned.get(0);
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            // The wolf must be more than 1.5 times as fast as a plain zombie, with 8 health and an
            // attack of 3.
            helper.m_246336_(wolf.m_21233_() == 8.0F && wolf.m_21223_() == 8.0F
                            && wolf.m_21133_(Attributes.f_22281_) == 3.0
                            && wolf.m_21133_(Attributes.f_22279_) > zombie.m_21133_(Attributes.f_22279_) * 1.5
                            && wolf.m_6336_() == MobType.f_21641_,
                    "The wolf: health " + wolf.m_21233_() + ", speed " + wolf.m_21133_(Attributes.f_22279_));
            // it counts as a zombie kind
            helper.m_246336_(wolf.m_6095_().m_204039_(ModTags.ZOMBIE_KIND)
                            && Lawnmower.zombie(wolf) && WatchFireBlock.plain(wolf)
                            && !Fallen.raisable(wolf, level.m_269111_().m_269075_(user)),
                    "The zombie kinds' rules");
            // undead: harming heals it
            wolf.m_21153_(3.0F);
            // The harming effect is applied straight to the wolf. Because it is undead, its health
            // of 3 must rise.
            MobEffects.f_19602_.m_19461_(null, null, wolf, 0, 1.0);
            helper.m_246336_(wolf.m_21223_() > 3.0F, "Harming did not heal it: " + wolf.m_21223_());
            wolf.m_146870_();

            // a wolf under the open sky burns at noon
            int sky = VillageTestKit.skyFloor(helper, 1, 1, 5, 5);
            RotWolf sun = helper.m_177173_(ModEntities.ROT_WOLF.get(), new Vec3(3.5, sky + 1, 3.5));
            MastersTestKit.on197(helper, 6000L);
            // Setting patrol to 0 is done before the dog is made. The dog must then bite the wolf
            // placed three blocks away.
            DogPatrolGoal.testPatrol = 0;
            ServerPlayer owner = MercTestKit.owner(helper, 14, 14, 8, 8);
            BlockPos base = MastersTestKit.at(helper, 8, 8);
            ShepherdDog dog = MastersTestKit.dog(helper, owner, base, 2, 8);
            RotWolf prey = FortTestKit.still(helper, ModEntities.ROT_WOLF.get(), 11, 8, 8.0F);
            prey.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 4000, 0, false, false));
            // A wolf already dead from burning also counts, since it may have burned up before the
            // check ran.
            helper.m_177425_().m_177552_(() -> helper.m_246336_(sun.m_6060_() || !sun.m_6084_(),
                            "It does not burn at noon (day time " + level.m_46468_() + ")"))
                    // the dog bites a wolf as it bites any zombie
                    .m_177552_(() -> helper.m_246336_(prey.m_21188_() == dog,
                            "The dog did not bite it: its target " + dog.m_5448_()))
                    .m_177562_(() -> VillageTestKit.clearSky(helper, 1, 1, 5, 5, sky))
                    .m_177543_();
        });
    }
}
