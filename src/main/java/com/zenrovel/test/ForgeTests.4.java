package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.Roles;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Stockpile;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    /**
     * A stale stock barrel is cleared when opened, on chunk load and in the world step,
     * even with no layout cached for its nest.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_stale_nolayout", m_177042_ = 800)
    public static void staleBarrelIsCheckedWithoutALayout(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = ForgeTestKit.forgeNest(helper, NestTemp.WARM);
            ForgeTestKit.setUp(helper, nest);
            ForgeStock stock = NestManager.bank(level, nest).forge;

            BlockPos barrelPos = ForgeTestKit.cell(nest, 3);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(barrelPos);
            // Shows the stock in the barrel, then moves the stock on and drops the cached layout.
            Runnable open = () -> {
                stock.iron = 12;
                stock.coal = 4;
                Stockpile.show(level, nest, barrelPos, stock);
                // The second write of iron and coal reloads the paper after show() so it holds 16
                // items, while the barrel holds the same 16 under an older gen; that gap is what
                // makes the barrel stale.
                stock.iron = 12;
                stock.coal = 4;
                // Moving gen on by 7 and clearing shown leaves the barrel contents out of date, so
                // the right-click must empty the barrel and keep the paper at 16.
                stock.gen(stock.gen() + 7);
                stock.shown(false);
                // The layout cache and the checked flag are both dropped so each later check,
                // whether on open, on chunk load or in the world step, runs with no layout and
                // from scratch.
                LayoutCache.evict(nest.id);
                NestForge.uncheck(nest.id);
            };
            open.run();
            ServerPlayer creative = NestTestKit.player(helper, 3, 7);
            creative.m_143403_(GameType.CREATIVE);
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(
                    creative, InteractionHand.MAIN_HAND, barrelPos,
                    new BlockHitResult(Vec3.m_82512_(barrelPos), Direction.UP, barrelPos, false));
            MinecraftForge.EVENT_BUS.post(click);
            // The click must not be cancelled: a creative player still opens the barrel, and only
            // its stale contents are cleared, leaving the paper at 16.
            helper.m_246336_(!click.isCanceled() && ForgeTestKit.items(barrel) == 0
                            && stock.items() == 16,
                    "Opened with no layout: the barrel holds " + ForgeTestKit.items(barrel)
                            + ", the paper " + stock.items());
            ZenroVelTests.leave(helper, creative);
            // Sets the barrel up as stale again before the chunk-load case, because the click
            // above emptied it.
            open.run();

            // A hopper below the barrel must not take the stale items before the check.
            level.m_7731_(barrelPos.m_7495_(), Blocks.f_50332_.m_49966_(), 3);
            NestForge.onChunkLoad(level.m_46745_(barrelPos));
            // Chunk load only queues the barrel; the clearing happens on a later tick, which is
            // why the hopper check waits a tick.
            helper.m_246336_(NestForge.staleQueued(nest.id), "The chunk's stock barrel was not queued");
            helper.m_177425_()
                    .m_177544_(1)
                    .m_177562_(() -> {
                        HopperBlockEntity hopper = (HopperBlockEntity) level.m_7702_(barrelPos.m_7495_());
                        helper.m_246336_(ForgeTestKit.items(hopper) == 0
                                        && ForgeTestKit.items(barrel) == 0 && stock.items() == 16,
                                "Loaded with no layout: the hopper took " + ForgeTestKit.items(hopper)
                                        + ", the barrel holds " + ForgeTestKit.items(barrel));
                        // The hopper is swapped for stone so the world-step case runs with no
                        // hopper that could drain the barrel.
                        level.m_7731_(barrelPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                        open.run();
                        // The barrel must hold the 16 stale items again, so that the next wait
                        // shows the world step, and not this setup, emptied it.
                        helper.m_246336_(ForgeTestKit.items(barrel) == 16,
                                "The stale barrel was not set up: " + ForgeTestKit.items(barrel));
                    })
                    .m_177552_(() -> helper.m_246336_(ForgeTestKit.items(barrel) == 0
                                    && stock.items() == 16,
                            "The world step did not check it: the barrel holds "
                                    + ForgeTestKit.items(barrel) + ", the paper " + stock.items()))
                    .m_177543_();
        });
    }

    /**
     * Fast-forwarding shifts every forge and larder day stamp back by the jumped days, so a
     * dead smith comes back and a diamond piece is still due right after the jump.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_ffwd", m_177042_ = 200)
    public static void fastForwardKeepsForgeClocks(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long gameTime = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            // The data nest is stamped with the current game time and day, so every forge and
            // larder stamp below starts at today.
            Nest nest = ForgeTestKit.dataNest(9520, 3, gameTime, day);
            nest.virtual.put("minecraft:zombie#normal", 6);
            nest.forge.ready = true;
            nest.forge.smithDied = day;
            nest.forge.diamondDay = day;
            nest.forge.fetchDay = day;
            nest.forge.brokenDay = day;
            nest.larder.huntDay = day;
            nest.larder.butcherDied = day;

            NestBank bank = new NestBank();
            // The ten-day jump must pull each stamp back by ten, keeping its distance from the new
            // today unchanged.
            NestSim.fastForward(nest, ForgeTestKit.quiet(helper, bank).at(gameTime, level.m_46468_()), 10);

            // With smithDied ten days in the past, the smith's return delay has passed within the
            // jump and one virtual smith is back.
            helper.m_246336_(nest.virtual.getInt("zenrovel:blacksmith#-") == 1,
                    "The smith did not come back in 10 days: " + nest.virtual);
            helper.m_246336_(nest.forge.smithDied == day - 10 && nest.forge.diamondDay == day - 10
                            && nest.forge.fetchDay == day - 10 && nest.forge.brokenDay == day - 10
                            && nest.larder.huntDay == day - 10
                            && nest.larder.butcherDied == day - 10,
                    "The day stamps were not shifted: smith " + nest.forge.smithDied
                            + ", diamond " + nest.forge.diamondDay + " (day " + day + ")");

            // With the stamps shifted, the next daily run crafts a diamond piece.
            bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, Job.GUARD, null));
            ForgeTestKit.pending(bank, Blocks.f_50322_);
            bank.forge.diamond = 8;
            bank.forge.coal = 2;
            // The daily run is given the old day; with diamondDay at day minus 10, a diamond piece
            // is due and the stamp is reset to day.
            NestForge.daily(nest, bank, day, ForgeTestKit.quiet(helper, bank), ForgeSettings.get());
            helper.m_246336_(nest.forge.diamondDay == day
                            && ForgeTestKit.diamonds(bank) + nest.virtual.getInt("minecraft:zombie#warrior:diamond") == 1,
                    "No diamond piece after the fast-forward: " + ForgeTestKit.gear(bank) + " " + nest.virtual);
            helper.m_177412_();
        });
    }

    /**
     * The smith ignores creative players, defends its forge against a nearby survivor,
     * drops a target too far from the forge and stays near its smithing spot.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_fight", m_177042_ = 900)
    public static void smithDefendsTheForge(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = ForgeTestKit.forgeNest(helper, NestTemp.HOT);
            ForgeTestKit.setUp(helper, nest);
            // The time is set to 6000 ticks, daytime, so the smith asleep in the bank is hatched
            // into the world as a live mob.
            NestTestKit.time(helper, 6_000L);
            UUID id = ForgeTestKit.smithAsleep(helper, nest);
            BlockPos forge = NestManager.layout(nest).anchors().smithSpot;

            // The watcher is a creative player, whom the smith must not target; the first wait
            // checks that for 60 ticks after morning.
            ServerPlayer watcher = NestTestKit.watcher(helper, 11, 9);
            Object[] residents = new Object[2];
            long[] morningAt = new long[1];

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(level.m_8791_(id) instanceof Mob,
                            "The smith was not hatched"))
                    .m_177562_(() -> morningAt[0] = level.m_46467_())
                    .m_177552_(() -> {
                        Mob smith = (Mob) level.m_8791_(id);
                        helper.m_246336_(smith.m_5448_() == null,
                                "The smith went for a creative player");
                        // The wait keeps failing until 60 ticks have passed since morning, so the
                        // smith has time to pick a target if it were going to.
                        helper.m_246336_(level.m_46467_() - morningAt[0] >= 60, "waiting");
                    })
                    .m_177562_(() -> {
                        ZenroVelTests.leave(helper, watcher);
                        // A survivor near the forge has to become the smith's target.
                        residents[0] = NestTestKit.player(helper, 12, 6);
                    })
                    .m_177552_(() -> helper.m_246336_(
                            ((Mob) level.m_8791_(id)).m_5448_() == residents[0],
                            "The smith does not defend its forge"))
                    .m_177562_(() -> {
                        ZenroVelTests.leave(helper, (ServerPlayer) residents[0]);
                        // Both residents are stored in an array because the lambdas can only
                        // capture effectively final variables.
                        residents[1] = NestTestKit.player(helper, 0, 0);   // 11 from the forge
                        // Force the far player as target; the smith has to drop it.
                        Mob smith = (Mob) level.m_8791_(id);
                        smith.m_6710_((ServerPlayer) residents[1]);
                    })
                    .m_177552_(() -> helper.m_246336_(((Mob) level.m_8791_(id)).m_5448_() == null,
                            "The smith chases a player 11 from its forge"))
                    .m_177562_(() -> {
                        Mob smith = (Mob) level.m_8791_(id);
                        // A distance of 12 leaves one block of slack over the far player's 11, so
                        // chasing that player for a moment still passes.
                        helper.m_246336_(smith.m_20182_().m_82554_(Vec3.m_82539_(forge)) <= 12,
                                "The smith ran off");
                    })
                    .m_177543_();
        });
    }

    /** A data nest with a virtual smith and six sleeping zombies: two guards, two workers, two foragers. */
    private static Nest stoneNest(GameTestHelper helper, int id, NestBank bank, long gameTime, long day) {
        Nest nest = ForgeTestKit.dataNest(id, 3, gameTime, day);
        nest.virtual.put("zenrovel:blacksmith#-", 1);
        // Two of each job gives the forge a fixed order: guards first, then foragers, and workers
        // only with forge tools on.
        for (Job job : new Job[] {Job.GUARD, Job.GUARD, Job.WORKER, Job.WORKER, Job.FORAGER, Job.FORAGER}) {
            bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, job, null));
        }
        return nest;
    }

    private static String hands(NestBank bank, Job job) {
        StringBuilder out = new StringBuilder();
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            if (sleeper.job == job) {
                ItemStack hand = SleeperGear.get(sleeper.nbt, EquipmentSlot.MAINHAND);
                // An empty hand is written as "-", and item names are shortened, so the checks can
                // compare plain strings such as "stone_sword stone_sword".
                out.append(hand.m_41619_() ? "-"
                        : hand.m_41720_().m_5524_().replace("item.minecraft.", "")).append(' ');
            }
        }
        return out.toString().trim();
    }

    /**
     * Stone gear is forged night by night: swords for the guards, then an axe for a forager,
     * each marked, worn and keyed. With forge tools on, the workers also get pickaxes.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_stone", m_177042_ = 200)
    public static void stoneGearAlwaysComes(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            long gameTime = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest nest = stoneNest(helper, 9530, bank, gameTime, day);
            SimEnv env = ForgeTestKit.quiet(helper, bank);
            double points = NestSim.points(nest, env);
            // Cleared so the check after night 1 proves that handing out the swords marked the
            // jobs dirty.
            nest.jobsDirty = false;
            ForgeTestKit.night(nest, env, gameTime, day, 1);
            // Night 1 forges two pieces, one stone sword for each guard.
            helper.m_246336_(nest.forge.made == 2
                            && "stone_sword stone_sword".equals(hands(bank, Job.GUARD)) && nest.jobsDirty,
                    "Night 1: made " + nest.forge.made + ", guards hold " + hands(bank, Job.GUARD));
            ForgeTestKit.night(nest, env, gameTime, day, 2);
            helper.m_246336_(nest.forge.made == 3 && hands(bank, Job.FORAGER).contains("stone_axe"),
                    "Night 2: made " + nest.forge.made + ", foragers hold " + hands(bank, Job.FORAGER));
            // The third night makes nothing more.
            ForgeTestKit.night(nest, env, gameTime, day, 3);
            // An empty rack after night 3 shows nothing was forged and left without an owner.
            helper.m_246336_(nest.forge.made == 3 && bank.forge.rack.isEmpty(),
                    "Night 3 made something: " + nest.forge.made + ", rack " + bank.forge.rack);

            for (NestBank.Sleeper sleeper : bank.sleepers) {
                ItemStack hand = SleeperGear.get(sleeper.nbt, EquipmentSlot.MAINHAND);
                if (hand.m_41619_()) {
                    continue;
                }
                // Forged pieces come 14 to 36% worn with an 8.5% drop chance.
                double worn = (double) hand.m_41773_() / hand.m_41776_();
                helper.m_246336_(Forged.nestOf(hand) == nest.id
                                && worn >= 0.14 && worn <= 0.36
                                && Math.abs(SleeperGear.dropChance(sleeper.nbt, EquipmentSlot.MAINHAND)
                                        - 0.085F) < 1e-06,
                        "A forged piece: " + hand + ", worn " + worn + ", drop "
                                + SleeperGear.dropChance(sleeper.nbt, EquipmentSlot.MAINHAND));
                // The held piece sets the sleeper's kind key.
                String expected = hand.m_150930_(Items.f_42425_)
                        ? "minecraft:zombie#warrior:stone" : "minecraft:zombie#breaker:stone";
                helper.m_246336_(expected.equals(sleeper.kind), "A sleeper holding " + hand + " is " + sleeper.kind);
            }
            // The forged gear leaves the nest's worker points unchanged.
            helper.m_246336_(Math.abs(NestSim.points(nest, env) - points) < 1.0E-9,
                    "The swords changed the nest's worker points");

            // With forge tools on, workers get pickaxes and become miners.
            SZConfig.testForgeTools = true;
            NestBank toolBank = new NestBank();
            Nest tools = stoneNest(helper, 9531, toolBank, gameTime, day);
            SimEnv toolEnv = ForgeTestKit.quiet(helper, toolBank);
            ForgeTestKit.night(tools, toolEnv, gameTime, day, 1);
            ForgeTestKit.night(tools, toolEnv, gameTime, day, 2);
            // With tools on, nights 1 and 2 make four pieces: two swords, then two pickaxes for
            // the workers.
            helper.m_246336_(tools.forge.made == 4
                            && "stone_pickaxe stone_pickaxe".equals(hands(toolBank, Job.WORKER)),
                    "Night 2 with tools: made " + tools.forge.made + ", workers hold " + hands(toolBank, Job.WORKER));
            for (NestBank.Sleeper sleeper : toolBank.sleepers) {
                helper.m_246336_(sleeper.job != Job.WORKER || "minecraft:zombie#miner:stone".equals(sleeper.kind),
                        "A worker with a pickaxe is " + sleeper.kind);
            }
            // The third night arms a forager with an axe.
            ForgeTestKit.night(tools, toolEnv, gameTime, day, 3);
            // The axe then comes on night 3, one night later than without tools, for a total of
            // five pieces.
            helper.m_246336_(tools.forge.made == 5 && hands(toolBank, Job.FORAGER).contains("stone_axe"),
                    "Night 3 with tools: made " + tools.forge.made);
            helper.m_177412_();
        });
    }

    /** Virtual residents take forged tools by changing their kind key, and leave armour on the rack. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_virtual", m_177042_ = 200)
    public static void virtualResidentsTakeToolsByKey(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long gameTime = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();   // no sleepers: only virtual residents
            Nest nest = ForgeTestKit.dataNest(9540, 3, gameTime, day);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            nest.virtual.put("minecraft:zombie#normal", 4);

            // An armour piece on the rack: no key can take it.
            ItemStack chain = Forged.mark(new ItemStack(Items.f_42465_), nest.id);
            bank.forge.rack.add(chain);
            // One piece a day keeps the night to a single sword, so exactly one normal key turns
            // into a warrior key.
            SZConfig.testForgePiecesPerDay = 1;
            // The total is taken first: changing keys moves residents between kinds but must not
            // add or remove any.
            int total = nest.virtualTotal();
            ForgeTestKit.night(nest, ForgeTestKit.quiet(helper, bank), gameTime, day, 1);

            // One sword went to one key; the number never changed.
            String warrior = "minecraft:zombie#warrior:stone";
            helper.m_246336_(nest.virtual.getInt(warrior) == 1
                            && nest.virtual.getInt("minecraft:zombie#normal") == 3
                            && nest.virtualTotal() == total,
                    "The sword did not go to a key: " + nest.virtual);
            // Chainmail cannot go to any key, so it must stay as the one piece left on the rack.
            helper.m_246336_(bank.forge.rack.size() == 1
                            && bank.forge.rack.get(0).m_150930_(Items.f_42465_),
                    "A virtual resident took armour");

            // A resident created from the key is equipped with a stone sword.
            Mob mob = ResidentKind.parse(warrior).create(level);
            ResidentKind.parse(warrior).equip(mob, mob.m_217043_(), day, level.m_46791_());
            helper.m_246336_(mob.m_21205_().m_150930_(Items.f_42425_),
                    "The key gives " + mob.m_21205_());
            // The created mob is removed, since it was only made to check what it is equipped
            // with.
            mob.m_146870_();
            helper.m_177412_();
        });
    }

    /** Without a smith nothing is forged, but the rack is still handed out. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_nosmith", m_177042_ = 200)
    public static void noSmithNoNewGear(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            long gameTime = 9_000_000L;
            long day = 400L;
            NestBank bank = new NestBank();
            Nest nest = ForgeTestKit.dataNest(9550, 3, gameTime, day);
            for (int i = 0; i < 3; i++) {
                bank.sleepers.add(ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, Job.GUARD, null));
            }
            // The smith died and has not come back.
            nest.forge.ready = true;
            // A death stamp of day plus one means the smith's return is not due, so hasSmith must
            // be false.
            nest.forge.smithDied = day + 1;

            bank.forge.iron = 5;
            bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42425_), nest.id));
            ForgeTestKit.night(nest, ForgeTestKit.quiet(helper, bank), gameTime, day, 1);
            // Iron staying at 5 shows no material was used without a smith.
            helper.m_246336_(nest.forge.made == 0 && !NestForge.hasSmith(nest, bank) && bank.forge.iron == 5,
                    "Something was made without a smith");
            helper.m_246336_(bank.forge.rack.isEmpty()
                            && hands(bank, Job.GUARD).contains("stone_sword"),
                    "The Rack was not handed out: " + bank.forge.rack);
            helper.m_177412_();
        });
    }

    /**
     * A forged sword is no keepsake and drops at its own chance, and a forged pickaxe
     * wears when a zombie mines with it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_drops", m_177042_ = 400)
    public static void forgedGearDropsLikeVanilla(GameTestHelper helper) {
        setup(helper);
        forgeOn();

        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            ServerPlayer killer = NestTestKit.player(helper, 2, 2);
            int dropped = 0;
            int kills = 400;
            // Brains are turned off so the 400 spawned zombies do not move or act between the
            // spawn and the kill.
            SZConfig.testNoBrains = true;
            try {
                for (int i = 0; i < kills; i++) {
                    Zombie zombie = (Zombie) EntityType.f_20501_.m_20615_(level);
                    CompoundTag nbt = new CompoundTag();
                    zombie.m_20086_(nbt);
                    // Each zombie is built from NBT so the forged sword and its 0.085 drop chance
                    // are stored the way sleeper gear is.
                    SleeperGear.set(nbt, EquipmentSlot.MAINHAND,
                            Forged.mark(new ItemStack(Items.f_42383_), 1), 0.085F);
                    Mob mob = (Mob) EntityType.m_20645_(nbt, level, e -> e);
                    // A fresh UUID stops each zombie rebuilt from NBT from clashing with the one
                    // the NBT was copied from.
                    mob.m_20084_(UUID.randomUUID());
                    BlockPos at = helper.m_177449_(new BlockPos(7, 2, 7));
                    mob.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                    level.m_7967_(mob);
                    helper.m_246336_(!Keepsakes.isKeepsake(mob, EquipmentSlot.MAINHAND),
                            "A forged sword is a keepsake");
                    // A player kill with 1000 damage is certain death and allows player-only
                    // drops, matching a normal fight.
                    mob.m_6469_(level.m_269111_().m_269075_(killer), 1000.0F);
                    for (ItemEntity item : level.m_45976_(ItemEntity.class,
                            new AABB(at).m_82400_(4.0))) {
                        if (Forged.isForged(item.m_32055_())) {
                            dropped++;
                        }
                        // Every item in range is removed, so later kills do not count earlier
                        // drops.
                        item.m_146870_();
                    }
                }
            } finally {
                // Reset in finally so a failed check cannot leave brains off for the other tests.
                SZConfig.testNoBrains = false;
            }
            // An 8.5% drop chance, with room for chance over 400 kills.
            double share = (double) dropped / kills;
            // 4 to 14% around the expected 34 of 400 (8.5%) leaves room for chance while still
            // catching a piece that always or never drops.
            helper.m_246336_(share >= 0.04 && share <= 0.14,
                    "Forged swords dropped " + dropped + " of " + kills);

            // A forged pickaxe takes wear when its zombie mines stone.
            SZConfig.testRoles = true;
            Zombie zombie = (Zombie) helper.m_177168_(EntityType.f_20501_, 9, 2, 9);
            zombie.m_8061_(EquipmentSlot.MAINHAND,
                    Forged.mark(new ItemStack(Items.f_42427_), 1));
            zombie.m_21409_(EquipmentSlot.MAINHAND, 0.085F);
            Roles.wearTool(zombie, Blocks.f_50069_.m_49966_());
            // Mining stone once must cost exactly one point of durability.
            helper.m_246336_(zombie.m_21205_().m_41773_() == 1,
                    "A forged pickaxe does not wear: " + zombie.m_21205_().m_41773_());
            zombie.m_146870_();
            helper.m_177412_();
        });
    }

}
