/*
 * Game tests for the blimey mercenary's rap kit. One checks the looped beat score against the
 * mod's sounds.json. Three arena tests check that the beat plays only while he fights, and that
 * his mic whip and note blast hit only the intended entities. A last test checks language keys,
 * sound records, the texture checksum, the mic rule and that secret words stay out of open texts.
 * Each test calls setup and runs its body once ZenroVelTests.whenLoaded fires. The live tests then
 * call on(h), hire a blimey through a renamed contract, build a scene, and run a tick sequence
 * whose steps poll a condition, run once, or run after a delay in ticks. They read static state
 * shared across tests: Friends.heard, Hype.testMoves, Hype.whips, Hype.blasts, Hype.lastWhipAt and
 * Hype.lastBlastAt.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.merc.Friends;
import com.zenrovel.merc.Hype;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercLook;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.RapBeat;
import com.zenrovel.music.RapBeatScore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RapTests {

    /**
     * Structure template name that every test in the class passes as its arena.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first, before waiting for the mod to load.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Replaces Friends.heard with a fresh empty list, so entries left by an earlier test cannot
     * leak into this one.
     */
    private static void on(GameTestHelper h) {
        MercTestKit.on();
        MercTestKit.night(h);
        Friends.heard = new ArrayList<>();
    }

    /** Договор, переименованный в заданное имя. */
    private static ItemStack renamed(MercKind kind, String name) {
        // The contract item for the kind; the rename below is what turns a man-at-arms contract
        // into a blimey hire.
        ItemStack stack = MercTestKit.contract(kind);
        stack.m_41714_(Component.m_237113_(name));
        return stack;
    }

    /** Нанимает блимея по переименованному договору, освобождает руку владельца и ставит блимея в нужную стойку. */
    private static Mercenary blimey(GameTestHelper h, ServerPlayer owner, int bedX, int bedZ,
                                    int x, int z, MercMode mode) {
        // A MAN_AT_ARMS contract named "blimey" must produce a BLIMEY; the check below fails
        // otherwise and reports the kind that was hired, or null if nothing was.
        Mercenary merc = MercTestKit.use(h, owner, renamed(MercKind.MAN_AT_ARMS, "blimey"),
                MercTestKit.bed(h, bedX, bedZ));
        h.m_246336_(merc != null && merc.kind() == MercKind.BLIMEY,
                "No blimey hired: " + (merc != null ? merc.kind() : null));
        // Clears the owner's main hand, so nothing from the hiring stays in it during the scene.
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Every placement in these tests uses height 2, the same height the spawns and put calls
        // use.
        MercTestKit.place(h, merc, x, 2, z, mode);
        return merc;
    }

    /** Расстояние в плане, без высоты. */
    private static double flat(Vec3 a, Vec3 b) {
        // Only x and z count: for (0,5,0) and (3,0,4) the result is sqrt(9+16) = 5, whatever the
        // heights.
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Неподвижный зомби без шлема; steady — полная стойкость к отбрасыванию. */
    private static Zombie ring(GameTestHelper h, double x, double z, float health, boolean steady) {
        // Each zombie in the scenes comes from here with a set health, so damage checks can
        // subtract from a known start such as 40.
        Zombie zombie = MastersTestKit.idleZombie(h, x, z, health);
        // Leaves the head slot empty.
        zombie.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        // A value of 0.0 lets the whip and blast push the zombie. A value of 1.0 keeps the long
        // fight in the beat test from ending because its only target is knocked away.
        zombie.m_21051_(Attributes.f_22278_).m_22100_(steady ? 1.0 : 0.0);
        return zombie;
    }

    /**
     * A bystander spawned at height 2 and kept still, so any later movement must come from a hit.
     */
    private static Villager villager(GameTestHelper h, double x, double z) {
        Villager v = MastersTestKit.still(h.m_177173_(EntityType.f_20492_,
                new net.minecraft.world.phys.Vec3(x, 2.0, z)));
        v.m_21530_();
        return v;
    }

    /** Переставить в точку теста и обнулить скорость. */
    private static void put(GameTestHelper h, Entity e, double x, double y, double z) {
        // Converts test-relative coordinates to world coordinates before moving. Yaw and pitch
        // stay unchanged, and velocity is zeroed so leftover motion does not skew the later
        // distance checks.
        Vec3 at = h.m_177227_(new Vec3(x, y, z));
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
        e.m_20256_(Vec3.f_82478_);
    }

    /** Весь sounds.json мода; пустой объект, если его нет или он не читается. */
    private static JsonObject sounds() {
        // A missing resource gives a null stream, and that case and an IOException both return an
        // empty object. Later has() checks then report a problem instead of throwing.
        try (InputStream in = RapTests.class.getResourceAsStream("/assets/zenrovel/sounds.json")) {
            return in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return new JsonObject();
        }
    }

    /** Имя первого звука записи; пустая строка, если записи нет. */
    private static String redirect(JsonObject sounds, String name) {
        // Assumes a record that is present has a "sounds" array whose first element is an object
        // with a "name". For {"sounds":[{"name":"minecraft:x"}]} the result is "minecraft:x".
        if (!sounds.has(name)) return "";
        return sounds.getAsJsonObject(name).getAsJsonArray("sounds").get(0)
                .getAsJsonObject().get("name").getAsString();
    }

    // =====================================================================
    // The loop
    // =====================================================================

    /** Партитура бита: длины массивов, звуки, такты и notesAt. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_beat", m_177042_ = 100)
    public static void rapBeatIsAnOriginalLoop(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> problems = new ArrayList<>();
            // TICK, INST, NOTE and VEL are parallel arrays: entry i of each describes one note.
            int n = RapBeatScore.TICK.length;
            // All four arrays must be equally long and not empty. Once any problem is recorded,
            // the main loop does not run, so mismatched lengths never cause an out-of-range index.
            if (RapBeatScore.INST.length != n || RapBeatScore.NOTE.length != n
                    || RapBeatScore.VEL.length != n || n == 0)
                problems.add("the arrays' lengths");

            JsonObject sounds = sounds();
            List<String> inst = List.of(RapBeatScore.INSTRUMENTS);
            // Each instrument name must map to the vanilla note-block sound of the same name. For
            // example, merc.rap.snare must point to minecraft:block.note_block.snare.
            for (String name : inst)
                if (!redirect(sounds, "merc.rap." + name).equals("minecraft:block.note_block." + name))
                    problems.add("no alias merc.rap." + name);

            // у каждого барабана одна допустимая нота
            Map<String, Integer> drums = Map.of("basedrum", 6, "snare", 10, "hat", 16);
            // восемь тактов по 48 тиков
            int[] perTick = new int[8 * 48];
            // Eight bars of 48 ticks make a 384-tick loop, the same length the step() checks in
            // the beat test use.
            int bar = 48;
            List<Set<String>> bars = new ArrayList<>();
            for (int b = 0; b < 8; b++) bars.add(new HashSet<>());
            // Note counts per bar (row) and per instrument index (column).
            int[][] count = new int[8][inst.size()];
            // For each bar, index 0 marks a snare at offset 12 and index 1 marks a snare at offset
            // 36.
            boolean[][] snare = new boolean[8][2];

            // The loop stops at the first recorded problem. This keeps a bad tick or instrument
            // index from being used for perTick or count.
            for (int i = 0; i < n && problems.isEmpty(); i++) {
                int t = RapBeatScore.TICK[i];
                int k = RapBeatScore.INST[i];
                int note = RapBeatScore.NOTE[i];
                int vel = RapBeatScore.VEL[i];
                // Ticks must lie in 0..383 and never decrease. Equal ticks are allowed, so several
                // notes can share one tick.
                if (t < 0 || t >= 8 * bar || (i > 0 && t < RapBeatScore.TICK[i - 1])) {
                    problems.add("tick " + t + " at " + i);
                    break;
                }
                // The index has to address INSTRUMENTS, since the name lookup below depends on it.
                if (k < 0 || k >= inst.size()) {
                    problems.add("instrument " + k);
                    break;
                }
                // A name listed in the drums map may only use its one fixed note: 6, 10 or 16.
                String name = inst.get(k);
                // Every note must lie in 0..24 and every velocity in 1..100. A problem found here
                // does not break the loop at once, but the loop condition stops it before the next
                // note.
                if (note < 0 || note > 24
                        || (drums.containsKey(name) && drums.get(name) != note)
                        || vel < 1 || vel > 100)
                    problems.add(name + " " + note + "@" + vel + " at " + t);
                // хук не раньше пятого такта
                if (name.equals("bit") && t < 4 * bar) problems.add("the hook before bar 5, at " + t);

                perTick[t]++;
                // Tick 100 falls in bar index 2 (100 / 48) at offset 4 (100 % 48).
                int b = t / bar;
                int at = t % bar;
                count[b][k]++;
                // Only the exact offsets 12 and 36 count as the backbeat; a snare anywhere else
                // sets neither flag.
                if (name.equals("snare") && at == 12) snare[b][0] = true;
                else if (name.equals("snare") && at == 36) snare[b][1] = true;
                // The bar's content becomes a set of strings of the form "offset:name:note". Two
                // bars with the same notes therefore compare equal when the sets are gathered to
                // count distinct bars.
                bars.get(b).add(at + ":" + name + ":" + note);
            }
            // No tick in the loop may carry more than six notes.
            for (int t = 0; t < perTick.length; t++)
                if (perTick[t] > 6) problems.add(perTick[t] + " notes at " + t);

            // в каждом такте: снейр на 12 и 36, не меньше трёх бочек, восьми хэтов и одной басовой ноты
            for (int b = 0; b < 8 && problems.isEmpty(); b++)
                if (!snare[b][0] || !snare[b][1]
                        || count[b][inst.indexOf("basedrum")] < 3
                        || count[b][inst.indexOf("hat")] < 8
                        || count[b][inst.indexOf("bass")] < 1)
                    problems.add("bar " + (b + 1) + ": snare " + snare[b][0] + "/" + snare[b][1]
                            + ", kicks " + count[b][inst.indexOf("basedrum")]
                            + ", hats " + count[b][inst.indexOf("hat")]
                            + ", bass " + count[b][inst.indexOf("bass")]);

            // не меньше пяти разных тактов
            if (new HashSet<>(bars).size() < 5)
                problems.add("only " + new HashSet<>(bars).size() + " distinct bars");

            // notesAt отдаёт все ноты тика — ни пропуска, ни лишнего
            for (int s = 0; s < 8 * bar; s++) {
                // Indices of the score entries at tick s, built straight from TICK for comparison.
                Set<Integer> want = new HashSet<>();
                Set<Integer> got = new HashSet<>();
                for (int i = 0; i < n; i++) if (RapBeatScore.TICK[i] == s) want.add(i);
                for (int i : RapBeat.notesAt(s)) got.add(i);
                // Set equality alone would hide a duplicate index. The length check also fails if
                // notesAt returns the same index twice.
                if (!want.equals(got) || RapBeat.notesAt(s).length != want.size()) {
                    problems.add("notesAt(" + s + ")");
                    break;
                }
            }
            // Ticks just outside the loop on either side, -1 and 384, must yield no notes.
            if (RapBeat.notesAt(-1).length != 0 || RapBeat.notesAt(8 * bar).length != 0)
                problems.add("notesAt outside the loop");

            // A missing basedrum record becomes an empty object, so the subtitle check reports it
            // instead of throwing.
            JsonObject drum = sounds.has("merc.rap.basedrum")
                    ? sounds.getAsJsonObject("merc.rap.basedrum") : new JsonObject();
            if (!drum.has("subtitle")
                    || !drum.get("subtitle").getAsString().equals("subtitles.zenrovel.merc.rap"))
                problems.add("the beat's subtitle");

            // The test reports every problem found in a single failure message.
            h.m_246336_(problems.isEmpty(), "The beat: " + problems);
            h.m_177412_();
        });
    }

    // =====================================================================
    // Beat
    // =====================================================================

    /** Бит играет только у блимея в бою под хайпом; знаменосец и спящий молчат. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_beat_on", m_177042_ = 500)
    public static void beatPlaysWhileHeHypes(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Empties SZConfig.testMercKindsOff before anything is hired.
            SZConfig.testMercKindsOff.clear();

            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Bed at (2,12); the blimey is placed at (8,8) in PATROL mode.
            Mercenary blimey = blimey(h, owner, 2, 12, 8, 8, MercMode.PATROL);
            // 500 здоровья и стойкость к отбросу — бой сам не кончится
            Zombie zombie = ring(h, 8.5, 10.5, 500.0F, true);
            // Sets the zombie as the blimey's target, which starts the fight the beat depends on.
            blimey.m_6710_(zombie);

            // Held in a one-element array so the sequence lambdas can reset it when the fight
            // ends.
            long[] t0 = {level.m_46467_()};
            h.m_177425_().m_177552_(() -> h.m_246336_(RapBeat.on(blimey),
                            "No beat yet: hype " + blimey.flag(64)))
                    .m_177562_(() -> {
                        // The beat must start no more than 20 ticks after the target was set.
                        h.m_246336_(level.m_46467_() - t0[0] <= 20L,
                                "The beat came after " + (level.m_46467_() - t0[0]));

                        // у знаменосца с тем же флагом бит не играет
                        Mercenary bearer = MercTestKit.hire(h, owner, MercKind.STANDARD_BEARER,
                                MercTestKit.bed(h, 10, 12));
                        bearer.m_21557_(true);
                        // The bearer gets the same flag 64 as the blimey. Its silence shows that
                        // RapBeat.on depends on more than this flag.
                        bearer.setFlag(64, true);
                        h.m_246336_(!RapBeat.on(bearer), "A standard-bearer's banner plays the beat");

                        // конец боя — бит должен стихнуть
                        zombie.m_6074_();
                        // Later timings are measured from the zombie's death instead of the start
                        // of the test.
                        t0[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(!RapBeat.on(blimey),
                            "The beat still plays " + (level.m_46467_() - t0[0]) + " ticks after the fight"))
                    .m_177562_(() -> {
                        long after = level.m_46467_() - t0[0];
                        // The beat must stop within 220 ticks of the fight's end.
                        h.m_246336_(after <= 220L, "The beat stopped only after " + after);

                        // ночью спящий блимей молчит даже с флагом
                        blimey.m_6710_(null);
                        // Clears the stored base fights, so no earlier fight state keeps him awake
                        // or in battle.
                        Mercenary.clearBaseFights();
                        level.m_8615_(31000L);
                        // Sends the blimey to sleep in his bed. Flag 64 is set afterwards, so the
                        // check below shows that sleep silences the beat even with the flag on.
                        blimey.m_5802_(blimey.bed());
                        blimey.setFlag(64, true);
                        h.m_246336_(blimey.m_5803_() && !RapBeat.on(blimey),
                                "Asleep: sleeping " + blimey.m_5803_());
                        // step — позиция внутри петли от её начала
                        long start = 1234L;
                        // step wraps around the 384-tick loop. start+389 gives 389 mod 384 = 5,
                        // and start-1 gives 383 instead of -1, so tick offsets before the start
                        // count back from the loop's end.
                        h.m_246336_(RapBeat.step(start + 384L + 5L, start) == 5
                                        && RapBeat.step(start - 1L, start) == 383
                                        && RapBeat.step(start, start) == 0,
                                "step()");
                    })
                    .m_177543_();
        });
    }

    // =====================================================================
    // Mic whip
    // =====================================================================

    /** Хлыст: {@code act} 6, урон и отброс зомби рядом; дальний зомби и друзья не задеты. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_whip", m_177042_ = 400)
    public static void micWhipLashesTheRing(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            Hype.testMoves = null;

            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Bed at (2,12); the blimey stands at (7,7) in STAND mode, and the ring is built
            // around that block's centre.
            Mercenary blimey = blimey(h, owner, 2, 12, 7, 7, MercMode.STAND);
            // звуковой удар будто только что был — в ход идёт хлыст
            blimey.hype.sonicAt = level.m_46467_();

            // A second mercenary, kept still, serves as one of the four friends that the whip must
            // spare.
            Mercenary arms = MastersTestKit.still(MercTestKit.hire(h, owner, MercKind.MAN_AT_ARMS,
                    MercTestKit.bed(h, 12, 12)));

            // три зомби вокруг блимея, один дальше, друзья по кругу в 2.5 блока
            double cx = 7.5;
            double cz = 7.5;
            Zombie[] ring = new Zombie[3];
            // Each pair is an angle in degrees and a radius from the centre. Zombie 0 at 30
            // degrees and radius 2.5 sits near (9.67, 8.75).
            double[][] at = {{30.0, 2.5}, {90.0, 3.0}, {150.0, 3.5}};
            Vec3[] stood = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                double a = Math.toRadians(at[i][0]);
                ring[i] = ring(h, cx + at[i][1] * Math.cos(a), cz + at[i][1] * Math.sin(a), 40.0F, false);
                stood[i] = ring[i].m_20182_();
            }
            // Six blocks out on +x, this zombie must stay out of the whip's reach.
            Zombie far = ring(h, cx + 6.0, cz, 40.0F, false);
            Vec3 farAt = far.m_20182_();
            // The friends stand at radius 2.5 at angles 200, 245, 290 and 335. That is the same
            // reach as the nearest zombie, but on the opposite side of the ring.
            Villager villager = villager(h, cx + 2.5 * Math.cos(Math.toRadians(200.0)),
                    cz + 2.5 * Math.sin(Math.toRadians(200.0)));
            Wolf wolf = h.m_177173_(EntityType.f_20499_,
                    new Vec3(cx + 2.5 * Math.cos(Math.toRadians(245.0)), 2.0,
                            cz + 2.5 * Math.sin(Math.toRadians(245.0))));
            wolf.m_21828_(owner);
            MastersTestKit.still(wolf);
            put(h, arms, cx + 2.5 * Math.cos(Math.toRadians(290.0)), 2.0, cz + 2.5 * Math.sin(Math.toRadians(290.0)));
            put(h, owner, cx + 2.5 * Math.cos(Math.toRadians(335.0)), 2.0, cz + 2.5 * Math.sin(Math.toRadians(335.0)));
            // Cleared here so that any true value gathered into pushed later can come only from
            // the fight.
            owner.f_19864_ = false;
            List<LivingEntity> friends = List.of(villager, wolf, arms, owner);
            List<Vec3> friendsAt = new ArrayList<>();

            blimey.m_6710_(ring[0]);
            long t0 = level.m_46467_();
            boolean[] actSeen = {false};
            boolean[] pushed = {false};
            // The blimey's spot before the fight; the away distances are measured from it.
            Vec3 post = blimey.m_20182_();

            // Friends' positions are taken one tick in, after the spawning and moving above have
            // settled.
            h.m_177425_().m_177546_(1, () -> friends.forEach(f -> friendsAt.add(f.m_20182_())))
                    .m_177552_(() -> {
                        // The owner's flag is gathered at every poll, so even a brief true value
                        // is remembered.
                        pushed[0] |= owner.f_19864_;
                        actSeen[0] |= blimey.act() == 6;
                        h.m_246336_(Hype.whips >= 1,
                                "No whip yet: act " + blimey.act() + ", target " + blimey.m_5448_());
                    })
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - t0 <= 200L && Hype.whips == 1 && actSeen[0],
                            "The whip: after " + (level.m_46467_() - t0) + ", whips " + Hype.whips
                                    + ", act seen " + actSeen[0]))
                    .m_177546_(1, () -> {
                        pushed[0] |= owner.f_19864_;
                        for (int i = 0; i < 3; i++) {
                            // Each ring zombie started at 40 health and must have lost exactly 6,
                            // within 0.01.
                            float lost = 40.0F - ring[i].m_21223_();
                            h.m_246336_(Math.abs(lost - 6.0F) <= 0.01F, "Zombie " + i + " lost " + lost);
                        }
                    })
                    .m_177546_(14, () -> {
                        StringBuilder log = new StringBuilder();
                        for (int i = 0; i < 3; i++) {
                            double moved = flat(ring[i].m_20182_(), stood[i]);
                            // The gain in distance from the blimey's post. A zombie at radius 2.5
                            // pushed out to 4.2 gives 1.7, which passes the 1.5 limit.
                            double away = flat(ring[i].m_20182_(), post) - flat(stood[i], post);
                            log.append(String.format(Locale.ROOT, " %d: moved %.2f, away %.2f;", i, moved, away));
                            h.m_246336_(moved >= 1.5 && away >= 1.5, "Zombie " + i + ":" + log);
                        }
                        ZenroVel.LOGGER.info("(1.9.9.3 test) The whip's throw:{}", log);
                        // The far zombie keeps its full 40 health and moves less than 0.3 blocks.
                        h.m_246336_(far.m_21223_() == 40.0F && flat(far.m_20182_(), farAt) < 0.3,
                                "The far zombie: " + far.m_21223_() + ", moved " + flat(far.m_20182_(), farAt));
                        for (int i = 0; i < friends.size(); i++) {
                            LivingEntity f = friends.get(i);
                            // Each friend must still have full health and have moved less than 0.3
                            // blocks.
                            h.m_246336_(f.m_21223_() == f.m_21233_() && flat(f.m_20182_(), friendsAt.get(i)) < 0.3,
                                    "A friend was hit: " + f + " " + f.m_21223_() + ", moved "
                                            + flat(f.m_20182_(), friendsAt.get(i)));
                        }
                        h.m_246336_(!pushed[0] && owner.m_20184_().m_165924_() < 0.001,
                                "The owner was pushed: marked " + pushed[0] + ", motion " + owner.m_20184_());
                        long hit = Hype.lastWhipAt;
                        // The whip is ready again exactly 160 ticks after lastWhipAt. Three ticks
                        // earlier it must still be unavailable.
                        h.m_246336_(!Hype.whipReady(blimey, hit + 160L - 3L) && Hype.whipReady(blimey, hit + 160L),
                                "whipReady");
                        // Fifteen ticks after the first whip the count is still one, so it did not
                        // fire a second time.
                        h.m_246336_(Hype.whips == 1, "A second whip: " + Hype.whips);
                    })
                    .m_177543_();
        });
    }

    // =====================================================================
    // Note blast
    // =====================================================================

    /** Звуковой удар: {@code act} 7, урон, отброс и оглушение ряда впереди; сзади и житель не задеты. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_sonic", m_177042_ = 500)
    public static void noteBlastPushesAndStuns(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            Hype.testMoves = null;

            ServerLevel level = h.m_177100_();
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // Moves the owner to (1.5, 13.5), away from the line of zombies and the blimey's
            // front.
            put(h, owner, 1.5, 2.0, 13.5);
            Mercenary blimey = blimey(h, owner, 2, 12, 7, 4, MercMode.STAND);
            // Yaw 0 is the facing that the line placed along +z in front of him relies on.
            MastersTestKit.face(blimey, 0.0F);
            // хлыст будто только что был — в ход идёт звуковой удар
            blimey.hype.whipAt = level.m_46467_();

            // ряд зомби перед ним по +Z, один за спиной, житель и мутант рядом с рядом
            double cx = 7.5;
            double cz = 4.5;
            Zombie[] line = new Zombie[3];
            Vec3[] stood = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                // The line zombies stand 4, 6 and 8 blocks ahead of the centre, at z = 8.5, 10.5
                // and 12.5.
                line[i] = ring(h, cx, cz + 4.0 + 2.0 * i, 40.0F, false);
                stood[i] = line[i].m_20182_();
            }
            // This zombie stands 3 blocks behind the blimey, at z = 1.5.
            Zombie behind = ring(h, cx, cz - 3.0, 40.0F, false);
            // The villager stands one block to the side of the line, between the first and second
            // zombies.
            Villager villager = villager(h, cx + 1.0, cz + 5.0);

            // мутант без целей и задач — стоит на месте
            MutantZombie mutant = HordeTestKit.mutant(h, 0, 0, true);
            mutant.f_21345_.m_262460_(g -> true);
            mutant.f_21346_.m_262460_(g -> true);
            // The mutant stands 1.6 blocks to the other side, level with the middle zombie.
            put(h, mutant, cx - 1.6, 2.0, cz + 7.0);

            blimey.m_6710_(line[0]);
            long t0 = level.m_46467_();
            Vec3[] behindAt = new Vec3[1];
            Vec3[] villagerAt = new Vec3[1];
            Vec3[] mutantAt = new Vec3[1];
            float[] mutantHp = new float[1];
            boolean[] actSeen = {false};

            // Positions and the mutant's health are recorded one tick in, as the baseline for
            // later checks.
            h.m_177425_().m_177546_(1, () -> {
                        behindAt[0] = behind.m_20182_();
                        villagerAt[0] = villager.m_20182_();
                        mutantAt[0] = mutant.m_20182_();
                        mutantHp[0] = mutant.m_21223_();
                    })
                    .m_177552_(() -> {
                        actSeen[0] |= blimey.act() == 7;
                        h.m_246336_(Hype.blasts >= 1,
                                "No blast yet: act " + blimey.act() + ", target " + blimey.m_5448_());
                    })
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - t0 <= 300L
                                    && Hype.blasts == 1 && actSeen[0],
                            "The blast: after " + (level.m_46467_() - t0) + ", blasts " + Hype.blasts
                                    + ", act seen " + actSeen[0]))
                    .m_177546_(1, () -> {
                        for (int i = 0; i < 3; i++) {
                            float lost = 40.0F - line[i].m_21223_();
                            // Each line zombie must have lost exactly 2 of its 40 health and be
                            // stunned.
                            h.m_246336_(Math.abs(lost - 2.0F) <= 0.01F && StunnedEffect.isStunned(line[i]),
                                    "Zombie " + i + " lost " + lost + ", stunned " + StunnedEffect.isStunned(line[i]));
                        }
                        // мутант получает урон, но не оглушается
                        h.m_246336_(mutant.m_6084_() && mutantHp[0] - mutant.m_21223_() > 0.0F
                                        && !StunnedEffect.isStunned(mutant),
                                "The mutant: lost " + (mutantHp[0] - mutant.m_21223_()) + ", stunned "
                                        + StunnedEffect.isStunned(mutant));
                    })
                    .m_177546_(12, () -> {
                        StringBuilder log = new StringBuilder();
                        for (int i = 0; i < 3; i++) {
                            // Only the gain along +z counts, so sideways drift neither helps nor
                            // hurts.
                            double along = line[i].m_20189_() - stood[i].f_82481_;
                            log.append(String.format(Locale.ROOT, " %d: %.2f along;", i, along));
                            h.m_246336_(along >= 1.0, "Zombie " + i + ":" + log);
                        }
                        ZenroVel.LOGGER.info("(1.9.9.3 test) The blast's push:{}", log);
                        // The zombie behind him keeps full health, moves less than 0.3 blocks and
                        // is not stunned.
                        h.m_246336_(behind.m_21223_() == 40.0F && flat(behind.m_20182_(), behindAt[0]) < 0.3
                                        && !StunnedEffect.isStunned(behind),
                                "The zombie behind: " + behind.m_21223_() + ", moved "
                                        + flat(behind.m_20182_(), behindAt[0]));
                        h.m_246336_(villager.m_21223_() == villager.m_21233_()
                                        && flat(villager.m_20182_(), villagerAt[0]) < 0.3,
                                "The villager: " + villager.m_21223_() + ", moved "
                                        + flat(villager.m_20182_(), villagerAt[0]));
                        // The mutant is allowed up to 0.5 blocks, a looser limit than the 0.3 used
                        // for the others.
                        h.m_246336_(flat(mutant.m_20182_(), mutantAt[0]) < 0.5,
                                "The mutant moved " + flat(mutant.m_20182_(), mutantAt[0]));
                        long blast = Hype.lastBlastAt;
                        // Only the side before the 240-tick mark is checked: three ticks short of
                        // it the blast must not be ready.
                        h.m_246336_(!Hype.blastReady(blimey, blast + 240L - 3L), "blastReady");
                    })
                    // оглушение проходит
                    .m_177546_(40, () -> {
                        // Forty ticks after the previous step, no line zombie may still be
                        // stunned.
                        for (Zombie z : line) {
                            h.m_246336_(!StunnedEffect.isStunned(z), "Still stunned 40 ticks later: " + z);
                        }
                    })
                    .m_177543_();
        });
    }

    /** Слова, которые не должны выдавать секретных наёмников в открытых текстах. */
    private static List<String> secretWords() {
        // The callers compare these words case-insensitively against lowercased text.
        return List.of("\u0422\u043e\u0440\u043d\u0430\u0434\u043e",
                "\u0423\u0434\u0430\u0440 \u0434\u0440\u0430\u043a\u043e\u043d\u0430",
                "\u0422\u0430\u0442\u0430\u0440\u044b", "NBHEV", "blimey", "\u0422\u0438\u043c\u0443\u0440");
    }

    /** Подписи звуков, звуки, текстура, микрофон и отсутствие секретных слов в открытых текстах. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_rap_look", m_177042_ = 100)
    public static void rapLooksAndWordsShip(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> problems = new ArrayList<>();
            // Key-to-text maps for the two languages; each one is read for subtitles and for the
            // secret-word scan.
            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");

            // подписи звуков в обоих языках
            String[][] keys = {
                    {"subtitles.zenrovel.merc.whip", "Cord lashes", "Свист шнура"},
                    {"subtitles.zenrovel.merc.sonic", "Sound blast", "Звуковой удар"},
                    {"subtitles.zenrovel.merc.rap", "Beat", "Бит"}};
            // Both the English and the Russian text must match exactly; a missing key fails the
            // check as well.
            for (String[] k : keys)
                if (!k[1].equals(en.get(k[0])) || !k[2].equals(ru.get(k[0])))
                    problems.add("the key " + k[0]);

            JsonObject sounds = sounds();
            String[][] events = {
                    {"merc.whip", "minecraft:entity.firework_rocket.blast"},
                    {"merc.sonic", "minecraft:entity.warden.sonic_boom"}};
            // Each event's subtitle key is "subtitles.zenrovel." followed by the event name, and
            // its first sound must be the listed vanilla sound.
            for (String[] s : events) {
                JsonObject o = sounds.has(s[0]) ? sounds.getAsJsonObject(s[0]) : new JsonObject();
                if (!o.has("subtitle")
                        || !o.get("subtitle").getAsString().equals("subtitles.zenrovel." + s[0])
                        || !redirect(sounds, s[0]).equals(s[1]))
                    problems.add("the sound " + s[0]);
            }

            // текстура блимея не должна меняться
            byte[] png = RubezhTests.resource("/assets/zenrovel/textures/entity/mercenary/blimey.png");
            // A missing file counts as a changed texture, the same as a checksum that differs from
            // the fixed value.
            CRC32 crc = new CRC32();
            if (png != null) crc.update(png);
            if (png == null || crc.getValue() != 1580168207L)
                problems.add("blimey.png changed");

            // когда у наёмника в руке микрофон
            if (!MercLook.mic(MercKind.BLIMEY, false, false, 6)
                    || !MercLook.mic(MercKind.BLIMEY, false, false, 7)
                    || MercLook.mic(MercKind.BLIMEY, false, false, 0)
                    || MercLook.mic(MercKind.BLIMEY, false, true, 6)
                    || MercLook.mic(MercKind.NBHEV, true, false, 6)
                    || !MercLook.mic(MercKind.BLIMEY, true, false, 0))
                problems.add("MercLook.mic");

            // секретных слов нет в помощи, справочнике, договоре и описаниях несекретных наёмников
            for (Map<String, String> lang : List.of(en, ru))
                for (Map.Entry<String, String> e : lang.entrySet()) {
                    String k = e.getKey();
                    // Watched keys are help texts, handbook texts and chapters other than the
                    // thanks ones, and contract item keys.
                    boolean watched = k.startsWith("zenrovel.help.")
                            || (k.startsWith("zenrovel.handbook.text.")
                                    && !k.startsWith("zenrovel.handbook.text.thanks."))
                            || (k.startsWith("zenrovel.handbook.chapter.")
                                    && !k.equals("zenrovel.handbook.chapter.thanks"))
                            || k.startsWith("item.zenrovel.mercenary_contract");
                    for (MercKind kind : MercKind.values())
                        watched |= !kind.secret()
                                && k.equals("zenrovel.merc.kind." + kind.id() + ".desc");
                    if (!watched) continue;
                    // Text and words are both lowercased with Locale.ROOT, so a word in any case
                    // is caught.
                    String v = e.getValue().toLowerCase(java.util.Locale.ROOT);
                    for (String w : secretWords())
                        if (v.contains(w.toLowerCase(java.util.Locale.ROOT)))
                            problems.add("the secret in " + k);
                }
            // и в советах HelpCommands.TIPS
            for (String tip : HelpCommands.TIPS)
                for (String w : secretWords())
                    if (tip.toLowerCase(java.util.Locale.ROOT).contains(w.toLowerCase(java.util.Locale.ROOT)))
                        problems.add("the secret in the tip " + tip);

            h.m_246336_(problems.isEmpty(), "Look and words: " + problems);
            h.m_177412_();
        });
    }
}
