package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNotice;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.site.SiteFinder;
import com.zenrovel.nest.site.SiteRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * How claims, which refuse mobGriefing to mobs on their ground, limit nest founding.
 *
 * <ul>
 *   <li>A claim at the world spawn does not block founding elsewhere: a nest is still founded
 *       on the hill away from it ({@link #aClaimAtTheSpawnStopsNoNestFarAway}).</li>
 *   <li>A claim covering the hill makes the search there fail on the griefing rule.</li>
 *   <li>Operators, and only operators, are told once a session why no nest can be founded
 *       ({@link #operatorsHearWhyNoNestAppears}).</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ClaimTests {

    private static final String ARENA = "arena";

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_claim_spawn", m_177042_ = 1400)
    public static void aClaimAtTheSpawnStopsNoNestFarAway(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        NestTests.SkyHill sky = NestTests.skyHill(h);
        long dayBefore = level.m_46468_();
        SZConfig.testNestLayout = "MINI";
        // No distance from the spawn or from villages is asked of a site: the claims alone decide.
        SZConfig.testNestSpawnDistance = 0;
        SZConfig.testNestVillageDistance = 0;

        // Sites are only searched over this part of the arena, at full height.
        BoundingBox area = BoundingBox.m_162375_(
                h.m_177449_(new BlockPos(22, 0, 13)), h.m_177449_(new BlockPos(46, 0, 45)));
        SZConfig.testNestSiteArea = new BoundingBox(area.m_162395_(), -64, area.m_162398_(),
                area.m_162399_(), 320, area.m_162401_());

        NestTestKit.fill(level, sky.all(), Blocks.f_50016_.m_49966_());
        NestTestKit.fill(level, sky.plate(), Blocks.f_50069_.m_49966_());
        NestTestKit.fill(level, sky.hill(), Blocks.f_50069_.m_49966_());
        // The inhabited time of the chunks around the arena is zeroed for the test and restored
        // in the cleanup.
        Map<Long, Long> inhabited = new HashMap<>();
        BlockPos inf = h.m_177449_(new BlockPos(-16, 0, -16));
        BlockPos sup = h.m_177449_(new BlockPos(63, 0, 63));
        for (int x = inf.m_123341_() >> 4; x <= sup.m_123341_() >> 4; x++) {
            for (int z = inf.m_123343_() >> 4; z <= sup.m_123343_() >> 4; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (chunk != null) {
                    // The chunk's packed position is the key, so the cleanup can find the same
                    // chunk again and put its old time back.
                    inhabited.put(chunk.m_7697_().m_45588_(), chunk.m_6319_());
                    // With no inhabited time, local difficulty around the arena starts from
                    // nothing, so the only things that can refuse a site are the claims.
                    chunk.m_6141_(0L);
                }
            }
        }
        // A roaming player whose respawn point lies far away from the arena.
        ServerPlayer player = NestTestKit.player(h, -15, -15);
        BlockPos home = player.m_20183_().m_7918_(-200, 0, 30);
        // The respawn point is 200 blocks west and 30 south of the player, which keeps the
        // player's home well off the hill.
        data.homes.respawn(player.m_20148_(), home, level.m_46468_() / 24000L);
        // The clock only moves forward, up to 6000 ticks into the first day that allows nests.
        // Before that day no founding would be tried at all.
        if (level.m_46468_() / 24000L < SZConfig.NEST_FIRST_DAY.get())
            level.m_8615_(SZConfig.NEST_FIRST_DAY.get() * 24000L + 6000L);
        NestTestKit.time(h, 6000L);
        BlockPos spawn = level.m_220360_();
        // This is the search area grown by 16 blocks on every side. The reach below is measured
        // from this larger box, so the spawn claim stays clear of any ground the search can touch.
        BoundingBox ground = area.m_191961_(16);
        // This is the largest gap from the spawn to the grown box on X or Z. It comes out 0 or
        // negative when the spawn lies inside the box. For example, a spawn at x=0 with a box
        // starting at x=20 gives a reach of 20.
        int reach = Math.max(Math.max(ground.m_162395_() - spawn.m_123341_(), spawn.m_123341_() - ground.m_162399_()),
                Math.max(ground.m_162398_() - spawn.m_123343_(), spawn.m_123343_() - ground.m_162401_()));
        // Claims are inclusive squares (|dx|<=radius), hence the reach-1 push.
        int radius = Math.min(32, reach - 1);
        List<Land> claims = new ArrayList<>();
        // A negative radius is stored as 0. The first step then fails the test on the real radius,
        // with a clear message.
        claims.add(new Land(spawn, Math.max(radius, 0)));
        // Only mobs are refused griefing. A player standing on a claim keeps every right.
        Consumer<EntityMobGriefingEvent> guard = event -> {
            if (!(event.getEntity() instanceof Player)
                    && claims.stream().anyMatch(land -> land.holds(event.getEntity().m_20183_())))
                event.setResult(Event.Result.DENY);
        };
        // This covers LivingDestroyBlockEvent, which is a different path from the mobGriefing
        // check. Cancelling it keeps non-player mobs from breaking blocks inside a claim.
        Consumer<LivingDestroyBlockEvent> shield = event -> {
            if (!(event.getEntity() instanceof Player)
                    && claims.stream().anyMatch(land -> land.holds(event.getPos())))
                event.setCanceled(true);
        };
        // HIGHEST, so the claims answer before any other listener.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                false, EntityMobGriefingEvent.class, guard);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                false, LivingDestroyBlockEvent.class, shield);
        // The cleanup unregisters the listeners first, so the refill and the reset that follow run
        // with no claims in force. It ends by turning the clock back to the day before the test.
        Runnable cleanup = () -> {
            MinecraftForge.EVENT_BUS.unregister(guard);
            MinecraftForge.EVENT_BUS.unregister(shield);
            NestTestKit.fill(level, sky.all(), Blocks.f_50016_.m_49966_());
            inhabited.forEach((key, v) -> {
                LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
                if (chunk != null)
                    chunk.m_6141_(v);
            });
            SZConfig.testNestFounding = false;
            SiteFinder.clear();
            NestManager.testReset(level);
            level.m_8615_(dayBefore);
        };
        // Each guarded step records its failure here instead of throwing. Because of this the
        // cleanup always runs, and the failure is reported only after it.
        String[] failure = {null};
        h.m_177425_().m_177544_(60).m_177562_(NestTests.guarded(failure, () -> {
            h.m_246336_(radius >= 0, "This arena lies on the world spawn " + spawn.m_123344_()
                    + ": no room for a claim there");
            SiteFinder.clear();
            SZConfig.testNestFounding = true;

            // The spawn's own ground is open to griefing, but a site inside the claim breaks.
            h.m_277053_(SiteRules.griefingAt(level, spawn),
                    "The claim at the spawn does not refuse mobGriefing");
            BoundingBox atSpawn = new BoundingBox(spawn.m_123341_() - radius, spawn.m_123342_() - 2, spawn.m_123343_() - radius,
                    spawn.m_123341_() + radius, spawn.m_123342_() + 2, spawn.m_123343_() + radius);
            List<String> proofs = SiteRules.claim(level, atSpawn,
                    SiteRules.probes(atSpawn, spawn, List.of()), true);
            h.m_246336_(proofs.contains("griefing") && proofs.contains("protected"),
                    "A site at the claimed spawn broke: " + proofs);
            h.m_246336_(NestManager.foundingBlocked(level, false) == null,
                    "A claim at the world spawn blocks founding: "
                    + NestManager.foundingBlocked(level, false) + " (claim radius " + radius + ")");
            // The anchor must be this player, so the search is centred on this player's home and
            // the arena, not on the spawn.
            h.m_246336_(NestManager.nextAnchor(level) == player,
                    "The roaming player is not the anchor");
            h.m_246336_(NestManager.tryFounding(level) && SiteFinder.busy(),
                    "No site search started");
        }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(),
                        "Still searching"))
                .m_177562_(NestTests.guarded(failure, () -> {
                    SiteFinder.Result far = SiteFinder.last;
                    h.m_246336_(far != null && far.founded(), "No nest was founded far from the claimed spawn: "
                                    + (far == null ? "no result"
                                    : far.failures() + " (gates seen: " + far.sitesSeen() + ")")
                                    + NestTests.siteDebug(h, sky, far));
                    Nest nest = NestManager.byId(level, far.nestId());
                    h.m_246336_(nest != null && claims.stream().noneMatch(land -> land.holds(nest.gate())),
                            "The nest is not on the hill: " + (nest == null ? "none" : nest.gate()));
                    // A second claim now covers the hill: the next search must fail there.
                    NestManager.testReset(level);
                    data.homes.respawn(player.m_20148_(), home, level.m_46468_() / 24000L);
                    // This claim has radius 40 around the hill's minimum corner, which covers the
                    // search area on the hill.
                    claims.add(new Land(sky.all().m_162394_(), 40));
                    // A claim over the hill must only fail individual sites. It must not stop
                    // founding up front.
                    h.m_246336_(NestManager.foundingBlocked(level, false) == null,
                            "A claim on the hill blocks founding everywhere: "
                            + NestManager.foundingBlocked(level, false));
                    h.m_246336_(NestManager.tryFounding(level) && SiteFinder.busy(),
                            "No second search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(),
                        "Still searching"))
                .m_177562_(NestTests.guarded(failure, () -> {
                    SiteFinder.Result refused = SiteFinder.last;
                    h.m_246336_(refused != null && !refused.founded() && NestManager.nests(level).isEmpty(),
                            "A nest was founded in a claim: " + (refused == null
                                    ? "no result" : refused.founded() + " " + refused.failures()));
                    // This checks that the refusal came from the griefing rule, and not from some
                    // other rule.
                    h.m_246336_(refused.failures().stream().anyMatch(reason -> reason.rule().equals("griefing")),
                            "The claim on the hill was not asked: " + refused.failures());
                }))
                .m_177562_(() -> {
                    cleanup.run();
                    if (failure[0] != null) h.m_177284_(failure[0]);
                })
                .m_177543_();
    }

    /**
     * Operators, and only operators, are told why no nest can be founded, once a session and
     * with a click that fills in the cure.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_claim_notice", m_177042_ = 100)
    public static void operatorsHearWhyNoNestAppears(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ServerLevel level = h.m_177100_();
        GameRules.BooleanValue rule = level.m_46469_().m_46170_(GameRules.f_46132_);
        boolean mobs = rule.m_46223_();
        Difficulty difficulty = level.m_46791_();
        // The difficulty is raised from PEACEFUL so that peaceful is never given as the reason.
        // The old difficulty is put back in the finally block.
        if (difficulty == Difficulty.PEACEFUL)
            level.m_7654_().m_129827_(Difficulty.NORMAL, true);
        Listener op = listener(h, 3, 3, true);
        Listener pleb = listener(h, 6, 6, false);

        // Stands for a mod that grants the phantom griefing while the gamerule is off.
        boolean[] grant = {false};
        Consumer<EntityMobGriefingEvent> granting = event -> {
            // This grants griefing only to the entity that NestManager.phantom returns, so every
            // other mob is left alone.
            if (grant[0] && event.getEntity() == NestManager.phantom(level))
                event.setResult(Event.Result.ALLOW);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityMobGriefingEvent.class, granting);
        String key = "message.zenrovel.nest.notice.";
        try {
            SZConfig.testNestFounding = true;
            rule.m_46246_(true, level.m_7654_());
            h.m_246336_(NestNotice.reason(level) == null,
                    "A reason with nests on and mobGriefing on: " + NestNotice.reason(level));

            // Nothing is wrong: nothing is said.
            NestNotice.tick(level);
            h.m_246336_(op.said.isEmpty() && pleb.said.isEmpty(),
                    "Told with nothing wrong: " + op.said + " " + pleb.said);

            rule.m_46246_(false, level.m_7654_());
            h.m_246336_("mob_griefing".equals(NestNotice.reason(level))
                            && "mob_griefing".equals(NestManager.foundingBlocked(level, true)),
                    "mobGriefing off is not the reason: " + NestNotice.reason(level)
                            + " / " + NestManager.foundingBlocked(level, true));

            // The operator is told, once, and clicking fills in the command that sets the rule.
            NestNotice.tick(level);
            h.m_246336_(op.said.size() == 1 && says(op.said.get(0), key + "mob_griefing")
                            && fills(op.said.get(0), "/gamerule mobGriefing true"),
                    "The operator was not told about mobGriefing: " + op.said);
            h.m_246336_(pleb.said.isEmpty(),
                    "A player who is no operator was told: " + pleb.said);

            // Once per session.
            NestNotice.tick(level);
            NestNotice.tick(level);
            h.m_246336_(op.said.size() == 1,
                    "Told more than once a session: " + op.said.size());

            // A new session: told again.
            NestNotice.onLogout(new PlayerEvent.PlayerLoggedOutEvent(op));
            NestNotice.tick(level);
            h.m_246336_(op.said.size() == 2 && says(op.said.get(1), key + "mob_griefing"),
                    "Not told again after a new login: " + op.said);

            // Nests switched off are told once as well.
            h.m_246336_(NestNotice.tell(level, "disabled") == 1
                            && op.said.size() == 3 && says(op.said.get(2), key + "disabled"),
                    "The operator was not told nests are off: " + op.said);
            h.m_246336_(NestNotice.tell(level, "disabled") == 0 && op.said.size() == 3 && pleb.said.isEmpty(),
                    "Told twice that nests are off");

            // A mod that grants the phantom griefing is heard: mobGriefing off is then no reason.
            grant[0] = true;
            h.m_246336_(!NestManager.griefingOff(level)
                            && NestNotice.reason(level) == null
                            && !"mob_griefing".equals(NestManager.foundingBlocked(level, true)),
                    "A mod's grant was not heard: "
                            + NestManager.foundingBlocked(level, true));
            grant[0] = false;

            // mobGriefing back on: nothing more is said, even in a new session.
            rule.m_46246_(true, level.m_7654_());
            // A fresh session with nothing wrong must add nothing. This shows that the mark is not
            // what keeps the operator quiet.
            NestNotice.onLogout(new PlayerEvent.PlayerLoggedOutEvent(op));
            NestNotice.tick(level);
            h.m_246336_(op.said.size() == 3 && pleb.said.isEmpty(), "Told with mobGriefing back on: " + op.said);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(granting);
            rule.m_46246_(mobs, level.m_7654_());
            level.m_7654_().m_129827_(difficulty, true);
            SZConfig.testNestFounding = false;
            // The session marks belong to random UUIDs. Forgetting them keeps them from piling up
            // across test runs.
            NestNotice.forget(op.m_20148_());
            NestNotice.forget(pleb.m_20148_());
        }
        h.m_177412_();
    }

    /** One claimed square of land, the radius counted inclusively on X and Z. */
    private record Land(BlockPos center, int radius) {
        boolean holds(BlockPos pos) {
            return Math.abs(pos.m_123341_() - center.m_123341_()) <= radius
                    && Math.abs(pos.m_123343_() - center.m_123343_()) <= radius;
        }
    }

    /** A fake player, operator or not, placed in the arena and tracked for removal. */
    private static Listener listener(GameTestHelper h, int x, int z, boolean op) {
        // This is set before any fake player is made, so the notice code counts them as listeners.
        SZConfig.testNestFakePlayers = true;
        ServerLevel level = h.m_177100_();
        Listener player = new Listener(level, op);
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_8834_(player);
        ZenroVelTests.track(player);
        return player;
    }

    /** Whether the line is the translation with this key. */
    private static boolean says(Component line, String key) {
        return line.m_214077_() instanceof TranslatableContents t && t.m_237508_().equals(key);
    }

    /** Whether a part of the line suggests this command when clicked. */
    private static boolean fills(Component line, String command) {
        for (Component part : line.m_7360_()) {
            ClickEvent click = part.m_7383_().m_131182_();
            if (click != null && click.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND
                    && click.m_130623_().equals(command)) {
                return true;
            }
        }
        return false;
    }

    /** A fake player that records every message it is sent; an operator if {@code op}. */
    private static final class Listener extends FakePlayer {
        final List<Component> said = new ArrayList<>();

        Listener(ServerLevel level, boolean op) {
            super(level, new GameProfile(UUID.randomUUID(),
                    op ? "sz-test-op" : "sz-test-friend"));
            this.op = op;
        }

        final boolean op;

        @Override
        public boolean m_20310_(int l) {
            return op;
        }

        /**
         * Both message paths are recorded, so that a notice sent either way reaches said.
         */
        public void m_240418_(Component mess, boolean actionBar) {
            said.add(mess);
        }

        @Override
        public void m_5661_(Component mess, boolean actionBar) {
            said.add(mess);
        }
    }
}
