package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.registry.ModEntities;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    /** Removes mobs that have a zombie mind, crows and dropped items anywhere near the arena. */
    private static void clearStrays(GameTestHelper h) {
        // The search box reaches six chunks (96 blocks) beyond the arena on each side, far wider
        // than the cleared box.
        AABB around = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 12, 16)))
                .m_82400_(6.0 * 16);
        // Only mobs that have a zombie mind are removed this far out, so unrelated mobs in
        // neighbouring arenas stay.
        h.m_177100_().m_6443_(Mob.class, around, mob -> ZombieMind.get(mob) != null)
                .forEach(Entity::m_146870_);
        h.m_177100_().m_45976_(CrowEntity.class, around).forEach(Entity::m_146870_);
        h.m_177100_().m_45976_(ItemEntity.class, around).forEach(Entity::m_146870_);
    }

    private static final BoundingBox ARENA_BOX = new BoundingBox(0, 0, 0, 15, 5, 15);
    // The box around the arena whose entities are removed before a test starts.
    private static final BoundingBox CLEARED = new BoundingBox(-2, -3, -3, 18, 25, 18);

    /** A test that cares only about arena (0..15, 0..5, 0..15). */
    static void whenLoaded(GameTestHelper h, Runnable body) {
        whenLoaded(h, ARENA_BOX, body);
    }

    /**
     * Run {@code body} only once every chunk under {@code rel} and the arena has its entities
     * loaded AND is ticking, clearing leftovers from earlier tests first.
     */
    static void whenLoaded(GameTestHelper h, BoundingBox rel, Runnable body) {
        // An empty string means every chunk under rel and the arena has its entities loaded and is
        // ticking, so the body runs at once with no wait.
        String first = unready(h, rel);
        if (first.isEmpty()) {
            clearLeftovers(h);
            body.run();
            return;
        }
        // The game time before waiting, so the log can report how many ticks loading took.
        long from = h.m_177100_().m_46467_();
        h.m_177425_()
         .m_177552_(() -> {
             // Re-checked every tick; the assertion fails until every chunk is ready, and the
             // helper retries it until it passes or the test times out.
             String why = unready(h, rel);
             h.m_246336_(why.isEmpty(), "The arena's chunks never finished loading:" + why);
         })
         .m_177562_(() -> {
             ZenroVel.LOGGER.info("The arena at x {} waited {} ticks for its chunks:{}",
                     h.m_177449_(BlockPos.f_121853_).m_123341_(),
                     h.m_177100_().m_46467_() - from, first);
             clearLeftovers(h);
             // Any other exception is reported as a test failure.
             try {
                 body.run();
             } catch (GameTestAssertException e) {
                 throw e;
             } catch (RuntimeException e) {
                 GameTestAssertException failure = new GameTestAssertException(e.toString());
                 failure.initCause(e);
                 throw failure;
             }
         });
    }

    /** Names the chunks that are not loaded and ticking yet; empty once all of them are. */
    private static String unready(GameTestHelper h, BoundingBox rel) {
        ServerLevel level = h.m_177100_();
        StringBuilder why = new StringBuilder();
        // The corners are taken on the union of rel and the arena, so a box smaller than the arena
        // still waits for all of the arena's chunks.
        BlockPos a = h.m_177449_(new BlockPos(Math.min(rel.m_162395_(), ARENA_BOX.m_162395_()), 0,
                Math.min(rel.m_162398_(), ARENA_BOX.m_162398_())));
        BlockPos b = h.m_177449_(new BlockPos(Math.max(rel.m_162399_(), ARENA_BOX.m_162399_()), 0,
                Math.max(rel.m_162401_(), ARENA_BOX.m_162401_())));
        // After the relative-to-absolute conversion either corner may have the larger coordinate,
        // so each axis loops from the min chunk to the max chunk.
        for (int cx = SectionPos.m_123171_(Math.min(a.m_123341_(), b.m_123341_()));
                cx <= SectionPos.m_123171_(Math.max(a.m_123341_(), b.m_123341_())); cx++) {
            for (int cz = SectionPos.m_123171_(Math.min(a.m_123343_(), b.m_123343_()));
                    cz <= SectionPos.m_123171_(Math.max(a.m_123343_(), b.m_123343_())); cz++) {
                boolean entities = level.m_143319_(ChunkPos.m_45589_(cx, cz));
                // Ticking is tested at the chunk's minimum corner at the arena's floor height; one
                // block stands for the whole chunk.
                boolean ticking = level.m_143340_(new BlockPos(SectionPos.m_123223_(cx), a.m_123342_(),
                        SectionPos.m_123223_(cz)));
                if (!entities || !ticking) {
                    why.append(" chunk ").append(cx).append(", ").append(cz)
                            .append(entities ? "" : " (entities not loaded)")
                            .append(ticking ? "" : " (not ticking)");
                }
            }
        }
        return why.toString();
    }

    /** Removes every entity but players from the cleared box, then the strays further out. */
    private static void clearLeftovers(GameTestHelper h) {
        BoundingBox cleared = BoundingBox.m_162375_(
                h.m_177449_(new BlockPos(CLEARED.m_162395_(), CLEARED.m_162396_(), CLEARED.m_162398_())),
                h.m_177449_(new BlockPos(CLEARED.m_162399_(), CLEARED.m_162400_(), CLEARED.m_162401_())));
        // Players are kept; every other entity inside the cleared box is discarded, including any
        // this test spawned before the body runs.
        h.m_177100_().m_6443_(Entity.class, AABB.m_82321_(cleared), e -> !(e instanceof Player))
                .forEach(Entity::m_146870_);

        clearStrays(h);
    }

    /**
     * Replaces every fluid around the arena: with air inside the arena's room, with stone
     * everywhere else.
     */
    private static void sealFluids(GameTestHelper h) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This loop covers 29 × 35 × 29 positions, well past the arena on every side.
        for (int x = -6; x <= 22; x++)
            for (int y = -4; y <= 30; y++)
                for (int z = -6; z <= 22; z++) {
                    pos.m_122190_(h.m_177449_(new BlockPos(x, y, z)));
                    // Positions without fluid are left as they are.
                    if (h.m_177100_().m_6425_(pos).m_76178_())
                        continue;
                    // Fluid inside the arena's room becomes air so nothing blocks the mobs;
                    // outside the room it becomes stone so nothing can flow back in.
                    boolean inside = x >= 1 && x <= 14 && z >= 1 && z <= 14 && y >= 2 && y <= 6;
                    // Flag 2 sends the change to clients without block updates, so neighbouring
                    // fluid is not told to flow into the gap.
                    h.m_177100_().m_7731_(pos,
                            inside ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                }
    }

    private static Zombie zombie(GameTestHelper h, int x, int z) {
        Zombie zombie = (Zombie) h.m_177168_(EntityType.f_20501_, x, 2, z);
        // The helmet item in the head slot is equipped on every zombie this helper spawns.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    private static Player bait(GameTestHelper h, int x, int z) {
        BlockPos pos = h.m_177449_(new BlockPos(x, 2, z));
        // Spectators and creative players are skipped when mobs pick a target, so both are forced
        // off to make this a valid target.
        Player bait = new Player(h.m_177100_(), pos, 0, new GameProfile(UUID.randomUUID(), "bait")) {
            @Override public boolean m_5833_() { return false; } // never a spectator
            @Override public boolean m_7500_() { return false; } // never in creative mode
        };
        bait.m_146884_(Vec3.m_82539_(pos));
        // Made invulnerable so the bait survives the whole test.
        bait.m_20331_(true);
        return bait;
    }

    private static String describe(GameTestHelper h, Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        // Running goals only.
        String running = mob.f_21345_.m_25386_()
                .map(g -> g.m_26015_().getClass().getSimpleName())
                .collect(Collectors.joining(","));
        return String.format(" [%s at %s, smart=%s, target=%s, interest=%s, doing=%s, goals=%s]",
                mob.m_6095_().m_20675_(),
                mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_(),
                mind != null, mob.m_5448_() == null ? "none" : mob.m_5448_().m_6095_().m_20675_(),
                mind == null ? "-" : mind.interest(),
                mind == null ? "-" : DebugLabels.activity(mob, mind),
                running);
    }

    private static boolean wasAttacked(Villager villager) {
        // A villager that is removed counts as attacked too, since a dead one has no health left
        // to compare.
        return villager.m_213877_() || villager.m_21223_() < villager.m_21233_();
    }

    /** Whether (x, z) lies on one of the hut's walls. */
    private static boolean isHutWall(int x, int z) {
        // The hut's walls lie on x=9, x=13, z=6 and z=10.
        return x == 9 || x == 13 || z == 6 || z == 10;
    }

    private static int count(GameTestHelper h, Block block) {
        // Counts from y=1 to y=6 over the arena interior, x and z 1..14; the floor is included.
        return countIn(h, block, 1, 6);
    }

    private static int countIn(GameTestHelper h, Block block, int minY, int maxY) {
        int found = 0;
        for (int x = 1; x <= 14; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = 1; z <= 14; z++)
                    if (h.m_177232_(new BlockPos(x, y, z)).m_60713_(block))
                        found++;
        return found;
    }

    /**
     * Places a stone wall at x=8, lets the Sapper at x=4 reach a villager at x=11 only through it,
     * and passes once the Sapper is gone, lit its fuse past x=6.5 and left a two-high gap.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_wall", m_177042_ = 400)
    public static void sapperBlowsAHoleInTheWall(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50069_, 5);

        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        SapperZombie sapper = (SapperZombie) h.m_177168_(ModEntities.SAPPER.get(), 4, 2, 8);
        sapper.m_6710_(villager);

        int stoneBefore = countIn(h, Blocks.f_50069_, 2, 5);
        // Where along x the Sapper stood when it lit its fuse.
        double[] litAtX = {Double.NaN};
        h.m_177423_(() -> {
            if (Double.isNaN(litAtX[0]) && sapper.isFuseLit())
                litAtX[0] = sapper.m_20185_() - h.m_177449_(BlockPos.f_121853_).m_123341_();
        });

        h.m_177361_(() -> {
            h.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(h, sapper));
            // 6.5 is in arena coordinates; a larger value means the Sapper was beside the wall at
            // x=8 and not still near its start at x=4.
            h.m_246336_(litAtX[0] > 6.5,
                    "The Sapper lit its fuse away from the wall, at x=" + litAtX[0]);
            // A hole is two blocks of air, one above the other, in the wall at x=8.
            boolean hole = false;
            for (int z = 1; z <= 14 && !hole; z++)
                hole = h.m_177232_(new BlockPos(8, 2, z)).m_60795_()
                        && h.m_177232_(new BlockPos(8, 3, z)).m_60795_();
            h.m_246336_(hole, "No hole a zombie could walk through: "
                    + (stoneBefore - countIn(h, Blocks.f_50069_, 2, 5)) + " stone gone");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_wall_no_griefing", m_177042_ = 300)
    public static void sapperLeavesTheWallAloneWithMobGriefingOff(GameTestHelper h) {
        setup(h);
        // mobGriefing is turned off on the shared level, and later tests depend on setup restoring
        // it.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());
        wall(h, Blocks.f_50069_, 5);

        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        SapperZombie sapper = (SapperZombie) h.m_177168_(ModEntities.SAPPER.get(), 4, 2, 8);
        sapper.m_6710_(villager);

        boolean[] lit = {false};
        // Once true it stays true, so a fuse lit and then put out still fails the test.
        h.m_177423_(() -> lit[0] |= sapper.isFuseLit());
        h.m_177127_(200L, () -> {
            h.m_246336_(!lit[0] && sapper.m_6084_(),
                    "The Sapper lit its fuse at a wall it may not break" + describe(h, sapper));
            // 56 is the stone count in y 2..5 right after wall(..., 5); any drop means a block
            // broke.
            h.m_246336_(countIn(h, Blocks.f_50069_, 2, 5) == 56, "The wall is damaged");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_killed", m_177042_ = 100)
    public static void sapperKilledBlowsUpWhereItFell(GameTestHelper h) {
        setup(h);
        // Planks beside the Sapper show whether its keg went off.
        for (int z = 7; z <= 9; z++)
            for (int y = 2; y <= 3; y++)
                h.m_177107_(9, y, z, Blocks.f_50705_);

        SapperZombie sapper = (SapperZombie) h.m_177321_(ModEntities.SAPPER.get(), 8, 2, 8);
        Zombie neighbour = (Zombie) h.m_177321_(EntityType.f_20501_, 6, 2, 8);
        Player archer = bait(h, 2, 8);

        h.m_177127_(5L, () -> {
            // An arrow shot by the bait player, with 100 damage, is meant to kill the Sapper
            // outright.
            sapper.m_6469_(h.m_177100_().m_269111_().m_269418_(new Arrow(h.m_177100_(), archer), archer), 100);
            h.m_246336_(sapper.m_21224_(), "The arrow did not kill the Sapper");
        });

        h.m_177127_(8L, () -> {
            // Six planks are placed at x=9 (three z × two y); fewer than six means the blast broke
            // some.
            h.m_246336_(count(h, Blocks.f_50705_) < 6,
                    "The keg did not go off: the planks beside it are whole");
            h.m_246336_(!neighbour.m_6084_() || neighbour.m_21223_() < neighbour.m_21233_(),
                    "The zombie next to it was not hurt" + describe(h, neighbour));
            h.m_246336_(sapper.m_213877_(),
                    "The Sapper's body is still there: its keg should have blown it apart");
            h.m_246336_(itemsAround(h, Items.f_42403_) >= 1, "Its gunpowder was lost in the blast");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_no_griefing", m_177042_ = 200)
    public static void sapperBreaksNothingWithMobGriefingOff(GameTestHelper h) {
        setup(h);
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());

        for (int z = 7; z <= 9; z++)
            for (int y = 2; y <= 3; y++)
                h.m_177107_(4, y, z, Blocks.f_50705_);
        // The floor block type is read under the Sapper so the count works whatever the template's
        // floor is made of.
        Block floor = h.m_177232_(new BlockPos(6, 1, 8)).m_60734_();
        int floorBefore = countIn(h, floor, 1, 1);

        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SapperZombie sapper = (SapperZombie) h.m_177168_(ModEntities.SAPPER.get(), 5, 2, 8);
        sapper.m_6710_(villager);

        h.m_177361_(() -> {
            h.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(h, sapper));
            h.m_246336_(wasAttacked(villager), "The blast did not hurt the villager next to it");
            h.m_246336_(count(h, Blocks.f_50705_) == 6 && countIn(h, floor, 1, 1) == floorBefore,
                    "The blast broke blocks with mobGriefing off: planks " + count(h, Blocks.f_50705_)
                            + "/6, floor " + countIn(h, floor, 1, 1) + "/" + floorBefore);
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_committed", m_177042_ = 200)
    public static void sapperFuseBurnsOnWhenThePreyRunsOff(GameTestHelper h) {
        setup(h);
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SapperZombie sapper = (SapperZombie) h.m_177168_(ModEntities.SAPPER.get(), 5, 2, 8);
        sapper.m_6710_(villager);

        // Once the fuse is lit the villager is moved to the far corner; after that the test
        // tracks how far the Sapper walks from where it lit the fuse.
        long[] litAt = {-1L};
        Vec3[] litPos = {null};
        double[] moved = {0.0};
        h.m_177423_(() -> {
            // The tick the fuse lights, the villager is teleported to the far corner so the Sapper
            // no longer has prey nearby.
            if (litAt[0] < 0 && sapper.isFuseLit()) {
                litAt[0] = h.m_177436_();
                litPos[0] = sapper.m_20182_();
                Vec3 far = h.m_177227_(new Vec3(13.5, 2, 13.5));
                villager.m_6021_(far.f_82479_, far.f_82480_, far.f_82481_);
            } else if (litPos[0] != null && !sapper.m_213877_())
                moved[0] = Math.max(moved[0], Math.sqrt(Mth.m_144952_(sapper.m_20185_() - litPos[0].f_82479_)
                        + Mth.m_144952_(sapper.m_20189_() - litPos[0].f_82481_)));
        });

        h.m_177361_(() -> {
            h.m_246336_(litAt[0] >= 0, "The Sapper never lit its fuse" + describe(h, sapper));
            h.m_246336_(sapper.m_213877_(), "Waiting for the bang" + describe(h, sapper));
            // A lit fuse must burn at least 28 ticks before the Sapper explodes.
            h.m_246336_(h.m_177436_() - litAt[0] >= 28,
                    "It blew up only " + (h.m_177436_() - litAt[0]) + " ticks after lighting");
            // Less than half a block of drift means the Sapper stayed put with its fuse burning.
            h.m_246336_(moved[0] < 0.5,
                    "It went after its prey with the fuse burning: " + moved[0] + " blocks");
            h.m_246336_(!wasAttacked(villager), "The villager that got away was hurt");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_chain", m_177042_ = 100)
    public static void sappersGoOffInAChainOnceEach(GameTestHelper h) {
        setup(h);
        SapperZombie first = (SapperZombie) h.m_177321_(ModEntities.SAPPER.get(), 6, 2, 8);
        SapperZombie second = (SapperZombie) h.m_177321_(ModEntities.SAPPER.get(), 8, 2, 8);
        // Low enough for the first blast to kill the second.
        second.m_21153_(4.0F);

        int[] blasts = {0, 0};
        // Explosions are counted per exploder, so a Sapper that went off twice shows up as a 2.
        Consumer<ExplosionEvent.Start> counter = e -> {
            if (e.getExplosion().getExploder() == first) blasts[0]++;
            else if (e.getExplosion().getExploder() == second) blasts[1]++;
        };
        // The listener is on the global bus and sees every explosion in the game; only the two
        // Sappers are counted.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ExplosionEvent.Start.class, counter);

        h.m_177127_(5L, first::m_6074_);

        h.m_177127_(10L, () -> {
            // Unregistered before the assertions so a failing check cannot leave the listener
            // attached.
            MinecraftForge.EVENT_BUS.unregister(counter);
            h.m_246336_(first.m_213877_() && second.m_213877_(),
                    "Both Sappers should be gone: first " + first.m_213877_() + ", second " + second.m_213877_());
            h.m_246336_(blasts[0] == 1 && blasts[1] == 1,
                    "Expected one blast from each Sapper, got " + blasts[0] + " and " + blasts[1]);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_help", m_177042_ = 1200)
    public static void sapperAnswersACallForHelp(GameTestHelper h) {
        setupRoles(h);
        wall(h, Blocks.f_50069_, 5);

        // A zombie kept from its bait by the wall; the Sapper has no target of its own.
        Player bait = bait(h, 12, 8);
        // The normal zombie's path to the bait at x=12 is blocked by the wall at x=8.
        Zombie normal = zombie(h, 6, 8);
        normal.m_6710_(bait);

        // The Sapper is given no target; passing relies on it coming over to help.
        SapperZombie sapper = (SapperZombie) h.m_177168_(ModEntities.SAPPER.get(), 2, 2, 13);

        int stoneBefore = countIn(h, Blocks.f_50069_, 2, 5);
        h.m_177361_(() -> h.m_246336_(sapper.m_213877_()
                        && countIn(h, Blocks.f_50069_, 2, 5) < stoneBefore,
                "The Sapper did not come and blow up the wall" + describe(h, sapper)
                        + describe(h, normal)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_spit", m_177042_ = 400)
    public static void spitterSpitsAcidFromADistance(GameTestHelper h) {
        setup(h);
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 13, 2, 8);
        SpitterZombie spitter = (SpitterZombie) h.m_177168_(ModEntities.SPITTER.get(), 3, 2, 8);
        spitter.m_6710_(villager);

        double[] hitFrom = {-1};
        boolean[] spitting = {false};
        h.m_177423_(() -> {
            // The last damage source on the villager, checked every tick, catches the first acid
            // hit.
            DamageSource source = villager.m_21225_();
            // The distance from the Spitter when the first glob hit.
            if (hitFrom[0] < 0 && source != null && source.m_7640_() instanceof AcidGlob)
                hitFrom[0] = spitter.m_20270_(villager);
            ZombieMind mind = ZombieMind.get(spitter);
            // Once set, stays set, so a single tick of the spit activity is enough.
            spitting[0] |= mind != null && mind.task == ZombieMind.Activity.SPIT;
        });

        h.m_177361_(() -> {
            h.m_246336_(hitFrom[0] >= 0, "No glob of acid hit the villager" + describe(h, spitter));
            h.m_246336_(villager.m_21023_(MobEffects.f_19614_) && villager.m_21223_() < villager.m_21233_(),
                    "The acid did not hurt and poison the villager");
            h.m_246336_(hitFrom[0] >= 6.0, "The Spitter came in close instead: it hit from " + hitFrom[0] + " blocks");
            h.m_246336_(spitting[0], "The debug label never said it was spitting");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_glass", m_177042_ = 100)
    public static void acidEatsThroughAGlassWall(GameTestHelper h) {
        setup(h);
        glassWall(h);
        SpitterZombie spitter = (SpitterZombie) h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);

        // A glob fired straight at the glass, so the hit does not depend on aiming.
        acidGlob(h, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(.6, 0, 0));

        h.m_177127_(20L, () -> {
            h.m_246336_(h.m_177232_(new BlockPos(8, 3, 8)).m_60795_(),
                    "The acid did not eat the glass it splashed on");
            int glass = countIn(h, Blocks.f_50058_, 2, 4);
            // 15 panes minus 5 leaves 10: the splash should eat the pane it hits and the four
            // around it.
            h.m_246336_(glass == 10, "The splash should eat the pane it hit and the four around it: "
                    + glass + " of 15 left");

            AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
            h.m_246336_(!h.m_177100_().m_45976_(AreaEffectCloud.class, arena).isEmpty(),
                    "No acid puddle at the foot of the wall");
            h.m_177412_();
        });
    }
}
