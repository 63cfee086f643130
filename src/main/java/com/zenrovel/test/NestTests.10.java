package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieBrains;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.OpResult;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.registry.ModEntities;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the nest: its residents, sleepers, repairs, work orders and thieves.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /**
     * Residents whose entries stand far away do not count toward the live caps: the
     * guards in the bank come out, and the far entries give up the guards' jobs.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_caps_loaded", m_177042_ = 200)
    public static void residentsFarAwayDoNotFillTheCaps(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            // One Minecraft day is 24000 ticks, so this is the current day number; 30000 ticks in,
            // it is day 1.
            long day = level.m_46468_() / 24000L;
            List<Nest.LiveEntry> away = List.of(
                    new Nest.LiveEntry(UUID.randomUUID(), "minecraft:zombie#normal", Job.GUARD, day),
                    new Nest.LiveEntry(UUID.randomUUID(), "minecraft:zombie#normal", Job.GUARD, day));
            // These entries have no entity in the level, so they stand for residents that are far
            // away and unloaded.
            n.live.addAll(away);
            NestTestKit.sleeper(helper, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(helper, n, null, Job.GUARD, 1);
            // Both caps at 2 leave just enough room for the two guards in the bank, so the two far
            // entries must not be counted or nobody could come out.
            SZConfig.testNestMaxLive = 2;
            SZConfig.testNestMaxLiveTotal = 2;
            // 13000 ticks is past dusk in the day cycle, so the wake in this test happens at
            // night.
            NestTestKit.time(helper, 13000L);
            NestBank bank = NestManager.bank(level, n);
            helper.m_177361_(() -> {
                List<Mob> up = NestTestKit.live(helper, n);
                helper.m_246336_(up.size() == 2 && bank.sleepers.isEmpty(),
                        "The residents far away kept the sleepers in: " + up.size() + " up, "
                                + bank.sleepers.size() + " asleep" + NestTestKit.describe(helper, n));
                helper.m_246336_(up.stream().allMatch(m -> NestTestKit.link(m).job == Job.GUARD),
                        "The sleepers that came out are not the guards");
                helper.m_246336_(away.stream().allMatch(e -> e.job == Job.FORAGER),
                        "The residents far away still hold the guards' jobs: "
                                + away.stream().map(e -> e.job).toList());
                up.forEach(Entity::m_146870_);
            });
        });
    }

    /** Rule U: the guards at the outside posts stay up on guard and are never banked. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_rule_u_posts", m_177042_ = 300)
    public static void guardsAtTheOutsidePostsStayUp(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            // A short out-of-sight distance makes the guards easy to bank if Rule U did not hold
            // them, so an empty bank means something.
            SZConfig.testOutOfSight = 6;
            NestTestKit.watcher(helper, 12, 7);
            Zombie a = NestTestKit.resident(helper, n, 2, 9, null, Job.GUARD);
            Zombie b = NestTestKit.resident(helper, n, 2, 5, null, Job.GUARD);
            NestBank bank = NestManager.bank(level, n);
            int[] banked = {0};
            // The largest count seen across every tick is kept, so a guard banked and woken again
            // between checks still fails the test.
            helper.m_177423_(() -> banked[0] = Math.max(banked[0], bank.sleepers.size()
                    + NestPopulation.queuedBanks()));
            helper.m_177127_(240L, () -> {
                helper.m_246336_(banked[0] == 0 && !a.m_213877_() && !b.m_213877_(),
                        "Rule U sent the guards at the outside posts to bed: " + banked[0]
                                + NestTestKit.describe(helper, n));
                for (Zombie z : List.of(a, b)) {
                    NestLink link = NestTestKit.link(z);
                    helper.m_246336_(link != null && link.phase == NestLink.Phase.GUARD_POST,
                            "A guard is not on guard: " + (link != null ? link.phase : null));
                }
                // Only one of the two posts needs to lie outside; the check fails just when both
                // guards stand inside.
                helper.m_246336_(!NestTestKit.link(a).inside || !NestTestKit.link(b).inside,
                        "Neither guard stands outside the nest" + NestTestKit.describe(helper, n));
                a.m_146870_();
                b.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /**
     * The orphans of an abandoned nest stay in the bank while the difficulty is
     * Peaceful, and come out once it is not.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_peaceful", m_177042_ = 100)
    public static void orphansWaitOutPeaceful(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.time(helper, 6000L);
            NestTestKit.sleeper(helper, n, Items.f_42385_, Job.FORAGER, 2);
            NestTestKit.sleeper(helper, n, Items.f_42385_, Job.FORAGER, 3);
            NestBank bank = NestManager.bank(level, n);
            NestManager.abandon(level, n, AbandonCause.COMMAND, null);
            helper.m_246336_(bank.orphans && bank.sleepers.size() == 2,
                    "The sleepers should be waiting to come out");
            Difficulty before = level.m_46791_();
            // On Peaceful the server removes hostile mobs, so an orphan let out now would be
            // discarded with its gear; holding them in the bank is what this step checks.
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            try {
                // Six release steps give the bank repeated chances to let the two orphans out, so
                // a single step that happened to skip them does not hide a release.
                for (int i = 0; i < 6; i++) NestPopulation.releaseStep(level, n);
                helper.m_246336_(bank.sleepers.size() == 2 && bank.orphans, "On Peaceful the orphans were let out (vanilla discards them, gear and all): "
                                + bank.sleepers.size() + " left");
            } finally {
                // restore the difficulty, leaving Peaceful if that is what it was
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL
                        ? Difficulty.NORMAL : before, true);
            }
            helper.m_177361_(() -> {
                helper.m_246336_(bank.sleepers.isEmpty() && !bank.orphans,
                        "Off Peaceful, the orphans did not come out: " + bank.sleepers.size());
                level.m_45976_(Zombie.class,
                        AABB.m_82321_(NestTestKit.arena(helper)).m_82400_(16.0))
                        .forEach(Entity::m_146870_);
            });
        });
    }

    /**
     * A resident whose live entry was dropped is let go when it joins the level; one
     * that still has its entry is kept and takes the job the nest gave it meanwhile.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_long_gone", m_177042_ = 100)
    public static void aResidentLongGoneIsLetGoWhenItLoads(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            Zombie kept = NestTestKit.resident(helper, n, 8, 6, Items.f_42385_, Job.FORAGER);
            Zombie gone = NestTestKit.resident(helper, n, 10, 8, Items.f_42385_, Job.FORAGER);
            // Dropping the live entry while the entity lives stands for a resident that was
            // unloaded so long its entry was given up.
            n.live.removeIf(e -> e.uuid.equals(gone.m_20148_()));
            // the job handed on while the resident was away
            NestPopulation.liveEntry(n, kept.m_20148_()).job = Job.THIEF;
            // The join handler is called by hand with a fresh event, so the order of the two calls
            // is fixed and the test needs no real reload.
            ZombieBrains.onJoinLevel(new EntityJoinLevelEvent(kept, level, true));
            ZombieBrains.onJoinLevel(new EntityJoinLevelEvent(gone, level, true));
            helper.m_246336_(NestLink.tag(gone) == null && NestTestKit.link(gone) == null
                    && NestPopulation.liveEntry(n, gone.m_20148_()) == null,
                    "A resident whose entry was dropped long ago was taken in again");
            NestLink link = NestTestKit.link(kept);
            helper.m_246336_(link != null && NestPopulation.liveEntry(n, kept.m_20148_()) != null,
                    "A resident with its entry was let go");
            helper.m_246336_(link.job == Job.THIEF
                            && NestLink.read(NestLink.tag(kept)).job == Job.THIEF,
                    "The job the nest handed on while it was away was not taken: " + link.job);
            kept.m_146870_();
            gone.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A sleeper whose join the world cancels stays in the bank and wakes later; a
     * sleeper whose entity kind no longer exists wakes as a plain zombie with its gear.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_refused", m_177042_ = 200)
    public static void sleepersSurviveARefusedWakeAndAKindThatIsGone(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 2);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            NestBank bank = NestManager.bank(level, n);

            // The world turns this sleeper away by cancelling its join.
            UUID refused = NestTestKit.sleeper(helper, n, Items.f_42385_, Job.FORAGER, 2);
            Consumer<EntityJoinLevelEvent> turnAway =
                    e -> { if (e.getEntity().m_20148_().equals(refused)) e.setCanceled(true); };
            // The listener is added at the lowest priority so it runs after the mod's own join
            // handling and its cancel is what the world finally decides.
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST, false,
                    EntityJoinLevelEvent.class, turnAway);

            // A sleeper saved under an entity id that does not exist, holding a named sword.
            Zombie model = EntityType.f_20501_.m_20615_(level);
            model.m_20219_(Vec3.m_82539_(
                    helper.m_177449_(new BlockPos(9, 2, 7))));
            ItemStack keepsake = new ItemStack(Items.f_42390_);
            keepsake.m_41714_(Component.m_237113_("Keepsake"));
            model.m_8061_(EquipmentSlot.MAINHAND, keepsake);
            new NestLink(n.id, Job.FORAGER, true, 0L).write(model);
            CompoundTag nbt = new CompoundTag();
            model.m_20086_(nbt);
            // Only the saved id is changed after saving, so the sleeper keeps the vanilla zombie's
            // data and gear but names a kind that cannot be made.
            nbt.m_128359_("id", "zenrovel:no_such_zombie");
            UUID lost = model.m_20148_();
            // The sleeper is given the plain zombie kind key, which is what it should fall back to
            // when its own id is unknown.
            bank.sleepers.add(new NestBank.Sleeper(lost, nbt, "minecraft:zombie#normal",
                    Job.FORAGER, 3, 0L));

            n.wakeQueue.add(refused);
            n.wakeQueue.add(lost);
            // The sequence first waits until both are taken from the wake queue and the lost
            // sleeper has left the bank, then idles five ticks before checking.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(
                            n.wakeQueue.isEmpty() && bank.sleepers.stream().noneMatch(s -> s.uuid.equals(lost)),
                            "The two were not woken" + NestTestKit.describe(helper, n)))
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // The listener is unregistered before the asserts, so a failed check
                        // cannot leave it cancelling joins for later tests.
                        MinecraftForge.EVENT_BUS.unregister(turnAway);
                        // the refused sleeper is still in the bank, waiting for a later wake
                        NestBank.Sleeper s = bank.sleepers.stream().filter(x -> x.uuid.equals(refused)).findFirst().orElse(null);
                        // A refused wake must push the sleeper's available time into the future
                        // rather than dropping it, or it would be lost.
                        helper.m_246336_(s != null && s.availableAt > level.m_46467_(),
                                "The sleeper the world turned away was lost");
                        // A refused sleeper leaves no live entry and no entity; only its bank
                        // record remains.
                        helper.m_246336_(NestPopulation.liveEntry(n, refused) == null
                                && level.m_8791_(refused) == null, "The turned-away sleeper left a trace");
                        // the lost kind rose as a plain zombie holding its keepsake, linked to the nest
                        List<Zombie> out = level.m_6443_(Zombie.class,
                                AABB.m_82321_(NestTestKit.arena(helper)),
                                z -> z.m_21205_().m_150930_(Items.f_42390_));
                        helper.m_246336_(out.size() == 1
                                        && out.get(0).m_6095_() == EntityType.f_20501_
                                        && out.get(0).m_21205_().m_41786_().getString().equals("Keepsake")
                                        && NestPopulation.linkOf(out.get(0), n.id) != null,
                                "The sleeper of a kind that is gone did not wake as a plain zombie with its keepsake: "
                                        + out.size());
                        out.forEach(Entity::m_146870_);

                        // with the listener gone, the refused sleeper is woken again
                        n.wakeQueue.add(refused);
                    })
                    .m_177552_(() -> {
                        Entity revived = level.m_8791_(refused);
                        helper.m_246336_(revived instanceof Zombie z
                                        && NestPopulation.linkOf(z, n.id) != null,
                                "The sleeper turned away once never came out");
                    })
                    .m_177562_(() -> level.m_8791_(refused).m_146870_())
                    .m_177543_();
        });
    }

    /**
     * A repair never lays a lining cell in the open air, but one broken out of sound
     * rock goes back; a broken gate pillar is queued for repair by the sweep.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_repair_lined", m_177042_ = 100)
    public static void repairsNeverBuildLiningUpOutOfTheAir(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        // A high repair op budget keeps the checks below from being limited by how many ops one
        // pass may apply.
        SZConfig.testNestRepairOps = 4096;
        Nest n = NestTestKit.foundMini(helper, 1);
        // The nest is forced warm before the layout and repair checks so they all see the same
        // nest temperature.
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout layout = NestManager.layout(n);
        int gate = layout.roomUnit(RoomType.GATE);
        BlockPos pillar = NestTestKit.mini(helper, 2, 1, 0);
        int pillarOp = NestTestKit.opAt(layout, gate, 2, pillar);
        BlockState bricks = layout.ops().state(pillarOp);
        helper.m_246336_(level.m_8055_(pillar).m_60713_(bricks.m_60734_()),
                "The MINI's gate pillar should be built");

        // A lining op placed in the open air in front of the pillar.
        BlockPos open = NestTestKit.mini(helper, 2, 1, -1);
        helper.m_246336_(level.m_8055_(open).m_60795_() && !layout.touches(open.m_121878_())
                        && layout.sealAt(open.m_121878_()) == null,
                "The cell in front of the pillar should be open air, and no cell of the nest");
        // ALREADY here means the repair is treated as done and nothing is placed; a lining cell
        // never grows out of empty air.
        Op inTheAir = new Op(open.m_121878_(), bricks, (byte) 2, (byte) 0);
        helper.m_246336_(OpSafety.checkRepair(level, n, layout, inTheAir) == OpResult.ALREADY,
                "A repair would build a lining up out of the open air");

        // A stone cell outside the nest, enclosed by stone on every side.
        BlockPos solid = null;
        // The scan runs top down and back to front, taking the first stone cell outside the nest
        // with stone on all six faces.
        for (int y = 8; y >= 6 && solid == null; y--) {
            for (int z = 13; z >= 2 && solid == null; z--) {
                BlockPos p = helper.m_177449_(new BlockPos(5, y, z));
                boolean rock = level.m_8055_(p).m_60713_(Blocks.f_50069_)
                        && !layout.touches(p.m_121878_())
                        && layout.sealAt(p.m_121878_()) == null
                        && Arrays.stream(Direction.values()).allMatch(d ->
                        level.m_8055_(p.m_121945_(d)).m_60713_(Blocks.f_50069_));
                if (rock) solid = p;
            }
        }
        helper.m_246336_(solid != null, "No cell of sound rock above the MINI");
        // Flag 2 sends the change to clients without a block update to neighbours, so the
        // surrounding rock stays as it was.
        level.m_7731_(solid, Blocks.f_50016_.m_49966_(), 2);
        Op inTheRock = new Op(solid.m_121878_(), bricks, (byte) 2, (byte) 0);
        helper.m_246336_(OpSafety.checkRepair(level, n, layout, inTheRock) == OpResult.APPLIED,
                "A lining broken out of sound rock would not go back");
        // The stone is put back so the arena matches the layout again before the sweep runs.
        level.m_7731_(solid, Blocks.f_50069_.m_49966_(), 2);

        helper.m_246336_(layout.sealAt(pillar.m_121878_()) != null,
                "The nest should have sealed the pillar's cell before it dug the gate");
        level.m_7731_(pillar, Blocks.f_50016_.m_49966_(), 2);
        // The site is cleared so the sweep must build it afresh and queue the broken pillar
        // itself.
        n.site = null;
        RepairSweep.sweep(level, n);
        // The queue is indexed by the op's offset within its unit, so the unit's start is taken
        // off the layout-wide op index.
        helper.m_246336_(n.site.repairQueued(gate, pillarOp - ((BuildUnit) layout.units().get(gate)).start()),
                "The broken pillar was not queued for repair");
        helper.m_177412_();
    }

    /**
     * By day the crew's miners are woken from the bank, and nobody else comes out.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_day_crew_wake", m_177042_ = 400)
    public static void theDayCrewIsWokenFromTheBank(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            SZConfig.testRoles = true;
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.miniUpTo(helper, RoomType.CRYPT);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.time(helper, 6000L);
            NestTestKit.crew(helper, n, 2);
            UUID[] miners = {
                    NestTestKit.sleeper(helper, n, Items.f_42385_, Job.WORKER, 2),
                    NestTestKit.sleeper(helper, n, Items.f_42385_, Job.WORKER, 3)};
            UUID other = NestTestKit.sleeper(helper, n, Items.f_42383_, Job.FORAGER, 1);
            NestBank bank = NestManager.bank(level, n);
            helper.m_177361_(() -> {
                for (UUID u : miners) {
                    Entity found = level.m_8791_(u);
                    NestLink link = found instanceof Mob m ? NestTestKit.link(m) : null;
                    helper.m_246336_(link != null && link.job == Job.WORKER && link.dayCrew,
                            "A sleeping miner was not woken for the day crew" + NestTestKit.describe(helper, n));
                }
                helper.m_246336_(bank.sleepers.size() == 1 && bank.sleepers.get(0).uuid.equals(other),
                        "By day somebody besides the crew came out");
                helper.m_246336_(!n.hatchNight,
                        "It is not night");
                for (UUID u : miners) level.m_8791_(u).m_146870_();
            });
        });
    }

    /**
     * A worker may keep an order out in the open at night, but after the morning
     * recall it drops it, and by day it is handed none in the open.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_work_uncovered", m_177042_ = 100)
    public static void byDayNobodyKeepsAnOrderInTheOpen(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.miniUpTo(helper, RoomType.CRYPT);
            NestLayout layout = NestManager.layout(n);
            int gate = layout.roomUnit(RoomType.GATE);
            BlockPos pillar = NestTestKit.mini(helper, 2, 1, 0);
            int pillarOp = NestTestKit.opAt(layout, gate, 2, pillar);
            // put stone back in the pillar's cell and mark its op as not built
            level.m_7731_(pillar, Blocks.f_50069_.m_49966_(), 2);
            NestTestKit.unbuild(n, layout, gate, pillarOp);
            NestTestKit.watcher(helper, 2, 2);
            NestTestKit.crew(helper, n, 1);
            Zombie worker = NestTestKit.resident(helper, n, 2, 7, Items.f_42385_, Job.WORKER);
            // No AI lets the worker stand still, so only the order logic under test moves its
            // claim.
            worker.m_21557_(true);

            long now = level.m_46467_();
            NestConstruction.survey(level, n, layout, now);
            WorkOrder o = NestConstruction.claim(n, worker, now);
            helper.m_246336_(o != null && o.pos().equals(pillar),
                    "At night the worker should be given the watched pillar: " + o);
            // Flag 32 on an op is read here as the cell being out in the open.
            helper.m_277053_(NestConstruction.op(n, layout, o).has(32),
                    "The pillar should be out in the open");
            helper.m_246336_(NestConstruction.keep(n, o, worker, now + 1L),
                    "At night it may keep the pillar");

            // the morning recall
            NestTestKit.time(helper, 21810L);
            helper.m_277053_(NestConstruction.keep(n, o, worker, now + 2L),
                    "After recall the worker kept an order out in the open");
            helper.m_246336_(NestConstruction.orderOf(n, worker.m_20148_()) == null
                            && NestConstruction.orders(n).isEmpty(), "Its claim was not let go");
            WorkOrder next = NestConstruction.claim(n, worker, now + 3L);
            // By day the worker may be given nothing, or an order that is not in the open; either
            // passes.
            helper.m_246336_(next == null
                            || NestConstruction.op(n, layout, next).has(32),
                    "By day it was handed an order in the open: " + next);

            worker.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A Griefer holding a diamond next to the gate at night takes it to the nest's
     * stash chest and joins the nest as its thief.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_griefer", m_177042_ = 900)
    public static void aGrieferBringsItsLootToTheTreasury(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = NestTestKit.hotMini(helper, 1);
            NestTestKit.watcher(helper, 2, 13);
            NestLayout layout = NestManager.layout(n);
            List<BlockPos> stash = layout.anchors().stashChests;
            GrieferZombie griefer = (GrieferZombie) helper.m_177168_(ModEntities.GRIEFER.get(), 2, 2, 7);
            // The Griefer is given the diamond as its best item, which is what makes it look for a
            // home at night.
            griefer.keepBest(new ItemStack(Items.f_42415_));
            // homeFor must pick this nest before the wait, or the delivery the test then waits for
            // would have no destination.
            helper.m_246336_(NestThieves.homeFor(griefer) == n,
                    "At night, next to its gate, the Griefer should take its diamond to the nest");
            helper.m_177361_(() -> {
                helper.m_246336_(NestTestKit.inChests(level, stash, Items.f_42415_) == 1,
                        "The diamond is not in the stash chest: " + griefer.m_21205_() + " at "
                                + griefer.m_20183_().m_121996_(helper.m_177449_(BlockPos.f_121853_)).m_123344_()
                                + " doing " + ZombieMind.get(griefer).task + " goals "
                                + griefer.f_21345_.m_25386_()
                                .map(g -> g.m_26015_().getClass().getSimpleName()).toList());
                helper.m_246336_(griefer.m_21205_().m_41619_(),
                        "The Griefer still holds " + griefer.m_21205_());
                NestLink link = NestTestKit.link(griefer);
                helper.m_246336_(link != null && link.job == Job.THIEF && link.admitted && NestLink.tag(griefer) != null,
                        "The Griefer did not join the nest as its thief: "
                                + (link != null ? link.job : null));
                // Exactly one delivery is counted, so a deposit counted twice also fails.
                helper.m_246336_(n.stats.delivered == 1, "The delivery was not counted: " + n.stats.delivered);
                griefer.m_146870_();
            });
        });
    }
}
