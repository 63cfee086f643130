package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.goal.MarauderRaidGoal;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    /* ---- the anvil thief -------------------------------------------- */

    /** Any anvil, chipped or damaged alike, slows its carrier to sqrt(0.6) of
     *  its speed, also after a save; handing it over, dropping it or dying
     *  lifts the drag. A furnace or a bed does not slow. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_drag", m_177042_ = 200)
    public static void anvilIsDraggedSlowly(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            MarauderZombie m = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 4, 2, 4);
            double base = speed(m);
            // sqrt(0.6) per movement-speed scale gives about 0.775 of base speed; covered distance
            // then comes out near 0.6 over the same ticks once path following applies speed twice.
            double anvil = Math.sqrt(0.6);

            m.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            h.m_246336_(Math.abs(speed(m) / base - anvil) < 0.001,
                    "With an anvil: x" + speed(m) / base);
            // Saving and reloading into a fresh marauder checks that the drag survives
            // serialization, not just the live attribute modifier.
            CompoundTag tag = m.m_20240_(new CompoundTag());
            MarauderZombie again = (MarauderZombie) ModEntities.MARAUDER.get().m_20615_(level);
            again.m_20258_(tag);
            h.m_246336_(Math.abs(speed(again) / base - anvil) < 0.001,
                    "Loaded with an anvil: x" + speed(again) / base);
            // The reloaded copy is never added to the level, so it is discarded at once to leave
            // no stray entity.
            again.m_146870_();

            m.handOver();
            // After handing over, speed must match the base exactly, so the drag modifier must be
            // removed, not merely counteracted.
            h.m_246336_(Math.abs(speed(m) - base) < 1.0e-9,
                    "Handed over: x" + speed(m) / base);

            // A chipped anvil must drag exactly like a plain one; the ratio tolerance is the same
            // 0.001.
            m.take(Blocks.f_50323_.m_49966_(), new ItemStack(Items.f_42147_));
            h.m_246336_(Math.abs(speed(m) / base - anvil) < 0.001,
                    "A chipped anvil: x" + speed(m) / base);
            m.dropCarried();
            h.m_246336_(Math.abs(speed(m) - base) < 1.0e-9,
                    "Dropped: x" + speed(m) / base);

            m.take(Blocks.f_50324_.m_49966_(), new ItemStack(Items.f_42148_));
            // Killing the carrier must remove the modifier itself, so the check looks up
            // ANVIL_DRAG rather than comparing speeds on a dead entity.
            m.m_6074_();
            h.m_246336_(m.m_21224_() && m.m_21051_(Attributes.f_22279_)
                            .m_22111_(MarauderZombie.ANVIL_DRAG) == null,
                    "Dead, it still drags: x" + speed(m) / base);

            // A second marauder at another spot gives a fresh base speed for the furnace and bed
            // checks.
            MarauderZombie other = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 8, 2, 8);
            double plain = speed(other);
            other.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
            h.m_246336_(Math.abs(speed(other) - plain) < 1.0e-9,
                    "A furnace slows it: x" + speed(other) / plain);
            // The furnace is handed over first so the bed is a fresh take rather than a second
            // load.
            other.handOver();
            other.take(Blocks.f_50028_.m_49966_(), new ItemStack(Items.f_42570_));
            h.m_246336_(Math.abs(speed(other) - plain) < 1.0e-9,
                    "A bed slows it: x" + speed(other) / plain);
            other.m_146870_();

            // Loot dropped during the test is cleared so later tests in the same arena start
            // empty.
            RaidTestKit.clearItems(h);
            h.m_177412_();
        });
    }

    /** In the same 30 ticks an anvil thief covers about 0.6 of a furnace
     *  thief's ground. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_slow", m_177042_ = 200)
    public static void anvilThiefIsCatchable(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            MarauderZombie furnace = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 1, 2, 4);
            MarauderZombie anvil = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 1, 2, 11);
            furnace.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
            anvil.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            Vec3[] start = new Vec3[2];

            // Five ticks let both marauders settle before the start positions are read; both then
            // walk 10 blocks east at the same requested speed.
            h.m_177425_().m_177544_(5).m_177562_(() -> {
                start[0] = furnace.m_20182_();
                start[1] = anvil.m_20182_();
                Vec3 fTo = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 2, 4)));
                Vec3 aTo = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 2, 11)));
                furnace.m_21573_().m_26519_(fTo.f_82479_, fTo.f_82480_, fTo.f_82481_, 1.15);
                anvil.m_21573_().m_26519_(aTo.f_82479_, aTo.f_82480_, aTo.f_82481_, 1.15);
            }).m_177544_(30).m_177562_(() -> {
                // Only horizontal distance is compared, so small falls or hops do not skew the
                // ratio.
                double f = furnace.m_20182_().m_82546_(start[0]).m_165924_();
                double a = anvil.m_20182_().m_82546_(start[1]).m_165924_();
                // The furnace thief must cover more than 3 blocks so the ratio is not taken from
                // near-zero distances; 0.6 is allowed a slack of 0.1 either way.
                h.m_246336_(f > 3.0 && Math.abs(a / f - 0.6) <= 0.1,
                        "In 30 ticks the furnace thief went " + f + ", the anvil thief " + a
                                + " (x" + (a / f) + ", not x0.6)");
                furnace.m_146870_();
                anvil.m_146870_();
            }).m_177543_();
        });
    }

    /** An anvil thief's pace is 0.96 against the usual 1.6, so it needs more
     *  of the night to get home; at the usual pace inTime keeps the old
     *  formula. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_time", m_177042_ = 100)
    public static void anvilThiefNeedsMoreNight(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            MarauderZombie anvil = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 4, 2, 4);
            MarauderZombie furnace = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 8, 2, 8);
            anvil.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            furnace.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

            double slow = NestThieves.pace(anvil);
            double usual = NestThieves.pace(furnace);
            // 0.96 is 0.6 of the usual 1.6, so the pace drag equals the ground ratio measured
            // above.
            h.m_246336_(Math.abs(slow - 0.96) < 1.0e-9
                            && usual == 1.6,
                    "Paces: anvil " + slow + ", furnace " + usual);

            long sunrise = 23000L, night = 12600L, midnight = 18000L;
            // At midnight there are 5000 ticks to sunrise; by the formula below 200 blocks at 0.96
            // need 200*1.3/0.96*20+200, about 5617 ticks, too many, while 120 blocks need about
            // 3450 and 200 blocks at 1.6 need 3450.
            h.m_246336_(!NestThieves.inTime(200.0, midnight, slow)
                            && NestThieves.inTime(120.0, midnight, slow)
                            && NestThieves.inTime(200.0, midnight, usual),
                    "The anvil thief's night: 200 blocks "
                            + NestThieves.inTime(200.0, midnight, slow)
                            + ", 120 " + NestThieves.inTime(120.0, midnight, slow)
                            + "; a furnace thief's 200: " + NestThieves.inTime(200.0, midnight, usual));
            // At the usual pace, every sample matches the old formula.
            for (int dist = 0; dist <= 400; dist += 10) {
                for (long tod = night; tod < sunrise; tod += 400) {
                    // The reference formula: route length is distance times 1.3, walked at pace
                    // 1.6 blocks per tick scaled by 20, plus a 200-tick margin, all fitting before
                    // sunrise.
                    boolean old = (dist * 1.3) / 1.6 * 20 + 200 <= sunrise - tod;
                    // Both the two-argument overload and an explicit pace of 1.6 must agree with
                    // the reference at every sample.
                    h.m_246336_(NestThieves.inTime(dist, tod) == old
                                    && NestThieves.inTime(dist, tod, 1.6) == old,
                            "inTime(" + dist + ", " + tod + ") is not 1.8.2's");
                }
            }
            anvil.m_146870_();
            furnace.m_146870_();
            h.m_177412_();
        });
    }

    /* ---- against the raid ------------------------------------------- */

    private static int anvils(GameTestHelper h, Nest n, Raid r, MarauderZombie thief) {
        NestBank bank = NestManager.bank(h.m_177100_(), n);
        // Every place the anvil can be is summed: on the thief, in the raid's load, on the ground,
        // among trophies and in the inbox, so one missing or one extra shows up as a count other
        // than 1.
        int count = (thief.carried().m_150930_(Items.f_42146_) ? 1 : 0)
                + RaidTestKit.inLoad(r, Items.f_42146_) + RaidTestKit.lyingAround(h, Items.f_42146_);
        for (NestBank.Trophy t : bank.trophies) {
            count += t.item().m_150930_(Items.f_42146_) ? t.item().m_41613_() : 0;
        }
        for (NestBank.InboxEntry e : bank.inbox) {
            count += e.item().m_150930_(Items.f_42146_) ? e.item().m_41613_() : 0;
        }
        return count;
    }

    /** The raid's anvil thief is slowed; after the retreat the anvil is
     *  neither lost nor doubled, and the drag is gone. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_anvil_raid", m_177042_ = 1200)
    public static void raidAnvilThiefIsTimed(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // With no live nest members and no raid cap, only the spawned thief acts, so the anvil
        // count is not disturbed by other raiders.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidOwnersHome = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);

            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            // Creative mode keeps the owner from being harmed or fighting back while still
            // counting as present.
            owner.m_143403_(GameType.CREATIVE);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2,
                    new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 13);
            RaidTestKit.assault(h, n, r);

            MarauderZombie thief = RaidTestKit.member(h, n, r, (MarauderZombie) h.m_177168_(
                    ModEntities.MARAUDER.get(), 13, 2, 3), RaidRole.THIEF);
            thief.take(Blocks.f_50322_.m_49966_(), new ItemStack(Items.f_42146_));
            h.m_246336_(thief.m_21051_(Attributes.f_22279_)
                            .m_22111_(MarauderZombie.ANVIL_DRAG) != null,
                    "The raid's anvil thief is not slowed");

            long[] stepped = {-1};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(thief.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.0,
                            "(the anvil thief is not at the camp yet: "
                                    + RaidTestKit.rel(h, thief.m_20183_()) + ")"))
                    .m_177562_(() -> {
                        h.m_246336_(anvils(h, n, r, thief) == 1,
                                "Anvils before the retreat: " + anvils(h, n, r, thief));
                        RaidDirector.stop(level, n);
                        // Backdating the raid start by 1200 ticks makes the retreat see the raid
                        // as long-running, so it does not wait out that time.
                        r.since = level.m_46467_() - 1200L;
                        RaidTestKit.sync(n, r);
                    })
                    .m_177552_(() -> {
                        // Step the nest once per game tick while waiting.
                        long now = level.m_46467_();
                        // The wait callback can run more than once per tick; stepping only when
                        // the game time changes keeps the nest from advancing twice in one tick.
                        if (stepped[0] != now) {
                            stepped[0] = now;
                            RaidTestKit.step(h, n, now);
                        }
                        // The wait ends when the thief no longer holds loot, i.e. once the retreat
                        // has delivered or dropped the anvil.
                        h.m_246336_(!thief.hasLoot(),
                                "(the thief still has the anvil: " + r.stage + ")");
                    })
                    .m_177562_(() -> {
                        h.m_246336_(anvils(h, n, r, thief) == 1,
                                "The anvil was lost or doubled: " + anvils(h, n, r, thief)
                                        + " (Load " + RaidTestKit.inLoad(r, Items.f_42146_) + ", trophies "
                                        + NestManager.bank(level, n).trophies.size() + ")");
                        h.m_246336_(thief.m_21051_(Attributes.f_22279_)
                                        .m_22111_(MarauderZombie.ANVIL_DRAG) == null,
                                "Empty-handed, it still drags");
                        RaidTestKit.clearItems(h);
                    })
                    .m_177543_();
        });
    }

    /* ---- the alarm bell --------------------------------------------- */

    /** The sleepers an alarm puts in the wake queue; the queue is cleared
     *  before and after. */
    private static Set<UUID> woken(ServerLevel level, Nest n, NestPopulation.Alarm alarm,
                                   Vec3 at) {
        // Queues are cleared first so sleepers queued by earlier alarms do not count as woken by
        // this one.
        n.wakeQueue.clear();
        n.wakeBurrows.clear();
        NestPopulation.alarm(level, n, alarm, at, null);
        Set<UUID> set = new HashSet<>(n.wakeQueue);
        // Clearing again afterwards stops this probe from actually waking anyone in later steps.
        n.wakeQueue.clear();
        n.wakeBurrows.clear();
        return set;
    }

    /** A bell in a trophy alcove is a station: a gate alarm rings it and wakes
     *  up to eight more sleepers near it, at most once per cooldown. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_bell_alarm", m_177042_ = 400)
    public static void alarmBellWakesTheNest(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            for (int i = 0; i < 10; i++) {
                NestTestKit.sleeper(h, n, null, Job.FORAGER, -2);
            }

            // Who a gate alarm wakes without a bell.
            Vec3 gate = Vec3.m_82512_(n.gate());
            Set<UUID> plain = woken(level, n, NestPopulation.Alarm.GATE, gate);

            // A bell in the first trophy alcove.
            BlockPos alcove = layout.anchors().trophySlots.get(0).pos();
            // The bell faces the alcove's own facing so it stands as a placed bell would; flag 3
            // updates neighbours and clients.
            level.m_7731_(alcove, Blocks.f_50680_.m_49966_()
                    .m_61124_(BellBlock.f_49679_,
                            layout.anchors().trophySlots.get(0).facing()), 3);
            h.m_246336_(NestForge.readStations(level, n, layout)
                            && Station.BELL.in(n.forge.stations),
                    "The bell is not a station: " + n.forge.stations);
            BellBlockEntity bell = (BellBlockEntity) level.m_7702_(alcove);
            Set<UUID> rung = woken(level, n, NestPopulation.Alarm.GATE, gate);
            // Sleepers not woken without the bell whose burrows lie within 48
            // blocks of it.
            long more = bank.sleepers.stream()
                    .filter(s -> s.burrow >= 0 && s.job != Job.KEEPER
                            && !plain.contains(s.uuid)
                            && Vec3.m_82512_(layout.anchors().burrows.get(s.burrow).pos())
                                    .m_82554_(Vec3.m_82512_(alcove))
                                    <= 48.0)
                    .count();
            h.m_246336_(bell.f_58814_ && n.bellAt == level.m_46467_(),
                    "The bell did not ring");
            h.m_246336_(rung.containsAll(plain)
                            && rung.size() - plain.size()
                                    == Math.min(8L, more),
                    "The bell woke " + (rung.size() - plain.size()) + " more (of " + more
                            + "): 1.8.2's " + plain.size() + ", now " + rung.size());

            // Once rung, it does not ring again within the cooldown.
            bell.f_58814_ = false;
            h.m_246336_(woken(level, n, NestPopulation.Alarm.GATE, gate).equals(plain)
                            && !bell.f_58814_,
                    "It rang twice within 200 ticks");
            // Pushing bellAt far into the past ends the cooldown so the next check tests only the
            // config switch.
            n.bellAt = -2305843009213693952L;

            // With the alarmBell setting off, it does not ring.
            SZConfig.testForgeAlarmBell = false;
            h.m_246336_(woken(level, n, NestPopulation.Alarm.GATE, gate).equals(plain)
                            && !bell.f_58814_,
                    "alarmBell off: it rang");
            // Setting the override back to null returns to the configured default for later steps
            // and tests.
            SZConfig.testForgeAlarmBell = null;

            // A resident is called to a TREASURY alarm; a plain zombie in the
            // great hall does not hear the nest's own bell.
            Zombie resident = NestTestKit.resident(h, n, 9, 7, null, Job.FORAGER);
            Zombie ear = (Zombie) EntityType.f_20501_.m_20615_(level);
            ear.m_20219_(Vec3.m_82539_(layout.anchors().greatHall));
            level.m_7967_(ear);
            // The cooldown is reset again so the TREASURY alarm is free to ring.
            n.bellAt = -2305843009213693952L;
            Vec3 at = Vec3.m_82512_(n.gate());
            NestPopulation.alarm(level, n, NestPopulation.Alarm.TREASURY, at, null);
            ZombieMind called = ZombieMind.get(resident);
            ZombieMind heard = ZombieMind.get(ear);
            h.m_246336_(bell.f_58814_, "A TREASURY alarm did not ring the bell");
            h.m_246336_(called != null && called.interest() == ZombieMind.Interest.HORDE_CALL
                            && called.interestPos().m_82554_(at) < 0.01,
                    "The resident is not called to the alarm: "
                            + (called != null ? called.interest() + " at " +
                            called.interestPos() : "no mind"));
            h.m_246336_(heard != null && heard.interest() == null,
                    "The nest's own bell was heard: "
                            + (heard != null ? heard.interest() : "no mind"));

            // A bell rung by someone else is heard as a noise; with the bell
            // gone, a gate alarm wakes the plain set again.
            ((BellBlock) Blocks.f_50680_).m_152188_(null, level, alcove, null);
            h.m_246336_(heard.interest() == ZombieMind.Interest.NOISE,
                    "A player's ring is not heard: " + heard.interest());
            level.m_7731_(alcove, Blocks.f_50016_.m_49966_(), 3);
            NestForge.readStations(level, n, layout);
            // With the bell removed and stations re-read, the cooldown is reset so a missing ring
            // is due to the absent station, not the cooldown.
            n.bellAt = -2305843009213693952L;
            h.m_246336_(!Station.BELL.in(n.forge.stations)
                            && woken(level, n, NestPopulation.Alarm.GATE, gate).equals(plain),
                    "No bell: not 1.8.2's set");

            resident.m_146870_();
            ear.m_146870_();
            h.m_177412_();
        });
    }

    /* ---- the enchanting table --------------------------------------- */

    /** Counts, by item, the gear the sleepers wear and the pieces on the
     *  forge's rack. */
    private static Map<String, Integer> made(NestBank bank) {
        // A TreeMap sorts by item id so the two runs' strings compare equal whenever the contents
        // match.
        Map<String, Integer> items = new TreeMap<>();
        for (NestBank.Sleeper s : bank.sleepers) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack piece = SleeperGear.get(s.nbt, slot);
                if (!piece.m_41619_()) {
                    // Counts of the same item from different sleepers or slots are summed.
                    items.merge(piece.m_41720_().m_5524_(),
                            piece.m_41613_(), Integer::sum);
                }
            }
        }
        for (ItemStack piece : bank.forge.rack) {
            items.merge(piece.m_41720_().m_5524_(),
                    piece.m_41613_(), Integer::sum);
        }
        return items;
    }

    /** The enchanting table is no station and changes nothing the forge makes;
     *  it is loot unless stealsEnchantingTables is off. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_enchant", m_177042_ = 800)
    public static void enchantingTableIsJustATrophy(GameTestHelper h) {
        setup(h);
        forgeOn();
        whenLoaded(h, () -> {
            BlockState table = Blocks.f_50201_.m_49966_();
            h.m_246336_(Station.of(table) == 0, "An enchanting table is a station");

            // Three nights of forging, with and without a pending enchanting
            // table, must make the same.
            long g = 9_000_000L, day = 400L;
            List<String> made = new ArrayList<>();
            for (int k = 0; k < 2; k++) {
                NestBank bank = new NestBank();
                // Each run gets a fresh bank with equal iron and coal so nothing carries over
                // between runs.
                Nest paper = stoneNest(h, 9680, bank, g, day);
                bank.forge.iron = 20;
                bank.forge.coal = 10;
                if (k == 1) {
                    ForgeTestKit.pending(bank, Blocks.f_50201_);
                }
                h.m_246336_(NestForge.stations(paper, bank) == 0,
                        "Stations: " + NestForge.stations(paper, bank));
                SimEnv env = ForgeTestKit.quiet(h, bank);
                for (int d = 1; d <= 3; d++) {
                    ForgeTestKit.night(paper, env, g, day, d);
                }
                made.add(paper.forge.made + " " + made(bank) + " iron " + bank.forge.iron
                        + " coal " + bank.forge.coal);
            }
            h.m_246336_(made.get(0).equals(made.get(1)),
                    "An enchanting table changed the forge: " + made);

            // Loot by default; with the setting off, a thief leaves the table
            // alone, and takes it once the setting is back.
            h.m_246336_(MarauderRaidGoal.wanted(table),
                    "An enchanting table is not loot by default");
            SZConfig.testStealsEnchantingTables = false;
            h.m_246336_(!MarauderRaidGoal.wanted(table),
                    "stealsEnchantingTables off: still loot");

            ForgeTestKit.noLootAround(h);
            // The table stands 8 blocks east of the thief on the same row.
            h.m_177107_(11, 2, 8, Blocks.f_50201_);
            MarauderZombie thief = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
            // Within 100 ticks the thief must neither carry nor target the table while the setting
            // is off; the setting is then restored and the thief must pick it up.
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                h.m_246336_(h.m_177232_(new BlockPos(11, 2, 8)).m_60713_(Blocks.f_50201_)
                                && !thief.hasLoot() && thief.lootTarget == null,
                        "stealsEnchantingTables off: it went for the table: "
                                + thief.carried() + ", target " + thief.lootTarget);
                SZConfig.testStealsEnchantingTables = null;
            }).m_177552_(() -> h.m_246336_(thief.carried().m_150930_(Items.f_42100_),
                    "(the table is not on its back yet: " + thief.carried() + ")"))
                    .m_177562_(thief::m_146870_).m_177543_();
        });
    }

    /** Adds count finished mine segments below the plan's origin. */
    private static void plannedMines(Nest n, int count) {
        // Six-long segments running south, each two lower and six further on.
        BlockPos at = n.plan.origin().m_6625_(20);
        for (int i = 0; i < count; i++) {
            // Segment i starts 2*i lower and 6*i further south, so each begins where the previous
            // six-block run, dropping 2, ends.
            n.mines.add(new MineSegment(at.m_7918_(0, -2 * i, 6 * i), Direction.SOUTH, 6, -2));
        }
        // All added segments count as done; count 0 adds none and marks none done.
        n.minesDone = count;
    }
}
