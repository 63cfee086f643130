/*
 * Game tests for the NBHEV mercenary, all built on the same arena structure. Most tests call
 * setup, then, once the world is loaded, call on() to switch mercenaries on, make it night and
 * start a fresh record of heard lines. They then hire NBHEV through nbhev(), place zombies,
 * villagers and friends with ring, villager and put, and drive a test sequence whose lambdas share
 * state through one-element arrays, since a lambda can only capture effectively final locals.
 * Static counters on Taekwondo and Supers (spins, parries, dodges, cries, tornados, dragons) are
 * compared against fixed numbers, such as one cry right after hiring. The final test reads
 * textures, language files and sounds.json instead of running a fight.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.merc.ContractItem;
import com.zenrovel.merc.Friends;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMerit;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRank;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Supers;
import com.zenrovel.merc.Taekwondo;
import com.zenrovel.merc.goal.GuardMeleeGoal;
import com.zenrovel.registry.ModEntities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the NBHEV mercenary: his secret word, his fighting, his defence,
 * his supers, his battle cry, his pork lines, and his look and words.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class KickTests {
    /**
     * The structure template every test here runs in; with PrefixGameTestTemplate(false) the name
     * is used as it stands rather than prefixed with the class name.
     */
    private static final String ARENA = "arena";

    /**
     * Shared world preparation; every fight test calls it first and then does its real work inside
     * ZenroVelTests.whenLoaded.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /** Mercenaries on, night, and a fresh record of heard lines. */
    private static void on(GameTestHelper helper) {
        // Turns mercenaries on and sets night before anything is hired, so the hire and the fights
        // below happen under those conditions.
        MercTestKit.on();
        MercTestKit.night(helper);
        // A new list replaces the record of heard lines, so lines() sees only what is said during
        // this test; lines from an earlier test would otherwise break exact counts such as one
        // hello or one cry.
        Friends.heard = new ArrayList<>();
    }

    /** A contract with a name on it. */
    private static ItemStack renamed(MercKind kind, String name) {
        // Sets the stack's hover name to a literal text; ContractItem.secretOf reads that name to
        // pick a secret kind, whatever kind the contract was made for.
        ItemStack stack = MercTestKit.contract(kind);
        stack.m_41714_(Component.m_237113_(name));
        return stack;
    }

    /** Hires NBHEV through a renamed contract at a bed, then places him where a test wants him. */
    private static Mercenary nbhev(GameTestHelper helper, ServerPlayer owner, int bedX, int bedZ,
                                   int x, int z, MercMode mode) {
        // The contract is a MAN_AT_ARMS one renamed "NBHEV", so the assertion below checks that
        // the name overrides the printed kind at hire time.
        Mercenary merc = MercTestKit.use(helper, owner, renamed(MercKind.MAN_AT_ARMS, "NBHEV"),
            MercTestKit.bed(helper, bedX, bedZ));
        // A null merc fails this assertion before any later line dereferences it.
        helper.m_246336_(merc != null && merc.kind() == MercKind.NBHEV,
            "No NBHEV hired: " + (merc != null ? merc.kind() : null));

        // Empties the owner's main hand once the hire is done, so the contract stack does not stay
        // in it for the rest of the test.
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Moves him to the requested test coordinates at height 2 and sets his mode, for example
        // PATROL so he fights or STAND so he holds his spot.
        MercTestKit.place(helper, merc, x, 2, z, mode);
        return merc;
    }

    /**
     * Filters the shared record by the player's UUID, then by key: an exact match, or with prefix
     * true any key starting with it. For example "zenrovel.merc.nbhev." with prefix matches the
     * tornado, dragon, cry and pork.N lines, while the same text without prefix matches nothing.
     * Order follows Friends.heard, which the hire test relies on when it compares indexes.
     */
    private static List<Friends.Heard> lines(ServerPlayer player, String key, boolean prefix) {
        List<Friends.Heard> out = new ArrayList<>();
        for (Friends.Heard line : Friends.heard) {
            if (!line.player().equals(player.m_20148_())) continue;
            if (prefix ? line.key().startsWith(key) : line.key().equals(key)) out.add(line);
        }
        return out;
    }

    /** Distance on the ground. */
    private static double flat(Vec3 a, Vec3 b) {
        // Only x and z count, so a hop or a drop in height does not add to the distance; for a =
        // (3, y, 4) and b = (0, y', 0) the result is 5.
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * An idle zombie with no helmet and a fixed amount of health; a steady one
     * resists knockback fully, the others not at all.
     */
    private static Zombie ring(GameTestHelper helper, double x, double z, float health, boolean steady) {
        // Each call makes its own idle zombie with the given health at test coordinates (x, z).
        Zombie zombie = MastersTestKit.idleZombie(helper, x, z, health);
        // Empties the head slot, so nothing the zombie spawned wearing stays on it.
        zombie.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        // Knockback resistance is set on the base value: 1.0 cancels every push, 0.0 lets every
        // push through. The tests use steady zombies as punching targets that must stay put and
        // unsteady ones as zombies that must be thrown.
        zombie.m_21051_(Attributes.f_22278_).m_22100_(steady ? 1.0 : 0.0);
        return zombie;
    }

    /** A villager who will not move. */
    private static Villager villager(GameTestHelper helper, double x, double z) {
        // The villager stands in the way or beside the fight as a bystander that must never be
        // hit.
        Villager v = MastersTestKit.still(helper.m_177173_(EntityType.f_20492_, new Vec3(x, 2, z)));
        // Persistence is required so the villager cannot despawn in the middle of a check.
        v.m_21530_();
        return v;
    }

    /** Moves an entity to a spot in test coordinates, with its motion gone. */
    private static void put(GameTestHelper helper, Entity e, double x, double y, double z) {
        // Converts test-relative coordinates to world coordinates before moving, since entity
        // positions are absolute.
        Vec3 at = helper.m_177227_(new Vec3(x, y, z));
        // The entity keeps its current yaw and pitch; only its place changes.
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
        // Clears any motion it had, so leftover velocity cannot carry it away from the spot before
        // the next check.
        e.m_20256_(Vec3.f_82478_);
    }

    /**
     * Timeout of 200 ticks; this test makes every check in one pass and succeeds at once, without
     * a sequence.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_word", m_177042_ = 200)
    public static void secondWordBringsHim(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            // The second secret word, kept as escapes; below it is tried in upper and lower case
            // with spaces around it, and with one extra letter, which must match nothing.
            String word = "\u0422\u0438\u043c\u0443\u0440";

            // A contract's name picks the secret kind, ignoring case and outer spaces.
            helper.m_246336_(ContractItem.secretOf(renamed(MercKind.MEDIC, "NBHEV")) == MercKind.NBHEV
                && ContractItem.secretOf(renamed(MercKind.MEDIC, " nbhev ")) == MercKind.NBHEV
                && ContractItem.secretOf(renamed(MercKind.MEDIC, "  " + word.toUpperCase(Locale.ROOT) + " ")) == MercKind.NBHEV
                && ContractItem.secretOf(renamed(MercKind.MEDIC, " " + word.toLowerCase(Locale.ROOT) + "  ")) == MercKind.NBHEV
                && ContractItem.secretOf(renamed(MercKind.MEDIC, "BLIMEY")) == MercKind.BLIMEY
                && ContractItem.secretOf(renamed(MercKind.MEDIC, word + "a")) == null
                && ContractItem.secretOf(MercTestKit.contract(MercKind.MEDIC)) == null,
                "secretOf");
            // The number of secret words per kind: two for NBHEV, one for BLIMEY, none for SAPPER.
            helper.m_246336_(MercKind.NBHEV.words().size() == 2
                && MercKind.BLIMEY.words().size() == 1
                && MercKind.SAPPER.words().isEmpty(), "words()");

            // Hired through the second word.
            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            // Hires through the upper-case second word on a MAN_AT_ARMS contract, to show that the
            // second word alone brings NBHEV.
            Mercenary merc = MercTestKit.use(helper, owner,
                renamed(MercKind.MAN_AT_ARMS, word.toUpperCase(Locale.ROOT)), MercTestKit.bed(helper, 3, 5));

            // Whatever word hired him, his shown name must be "NBHEV".
            helper.m_246336_(merc != null && merc.kind() == MercKind.NBHEV && merc.m_7755_().getString().equals("NBHEV"),
                "Not NBHEV: " + (merc != null ? merc.kind() + " " + merc.m_7755_().getString() : null));
            // On hiring he has 60 of 60 health and a base attack of 6; the rank checks below
            // expect 10 more maximum health per rank.
            helper.m_246336_(merc.m_21233_() == 60F && merc.m_21223_() == 60F
                && merc.m_21051_(Attributes.f_22281_).m_22115_() == 6.0,
                "His health " + merc.m_21223_() + "/" + merc.m_21233_()
                    + ", attack " + merc.m_21051_(Attributes.f_22281_).m_22115_());
            // Both hands must be empty, since he fights without weapons.
            helper.m_246336_(merc.m_21205_().m_41619_() && merc.m_21206_().m_41619_(), "His hands");

            // The hello comes first, then one cry.
            List<Friends.Heard> hello = lines(owner, "zenrovel.merc.nbhev.hello", false);
            // The hire must produce exactly one hello and exactly one cry for this owner.
            List<Friends.Heard> cry = lines(owner, "zenrovel.merc.nbhev.cry", false);
            // The time check allows both on the same tick; the index check in the shared record
            // then proves the cry was recorded after the hello.
            helper.m_246336_(hello.size() == 1 && cry.size() == 1
                    && cry.get(0).at() >= hello.get(0).at()
                    && Friends.heard.indexOf(cry.get(0)) > Friends.heard.indexOf(hello.get(0)),
                "The hello, then one cry: " + Friends.heard);
            // Act 4 is the move shown for the cry, and the cry counter must be at one, matching
            // the single cry line.
            helper.m_246336_(merc.act() == 4 && Taekwondo.cries == 1,
                "The cry's move: act " + merc.act() + ", cries " + Taekwondo.cries);

            // Health by rank: 70 as a veteran, 80 as a hero.
            for (int i = 0; i < 200 && merc.rank() != MercRank.VETERAN; i++) MercMerit.add(merc, 1);
            // Veteran rank must raise his maximum health from 60 to 70.
            helper.m_246336_(merc.rank() == MercRank.VETERAN && merc.m_21233_() == 70F,
                "A veteran's health " + merc.m_21233_());
            // The same stepping continues from veteran to hero, again capped at 200 points.
            for (int i = 0; i < 200 && merc.rank() != MercRank.HERO; i++) MercMerit.add(merc, 1);
            // Hero rank must raise his maximum health to 80.
            helper.m_246336_(merc.rank() == MercRank.HERO && merc.m_21233_() == 80F,
                "A hero's health " + merc.m_21233_());
            // Succeeds at once, since every check above ran in this single pass.
            helper.m_177412_();
        });
    }

    /**
     * Spins and punches against a sturdy zombie, with a second zombie and a villager
     * beside him: spins take at least 10 and come every 58 to 80 ticks, punches take
     * 6 with both hands, the second zombie is hit and thrown, the villager is untouched.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_kicks", m_177042_ = 500)
    public static void nbhevKicksAndPunchesNonstop(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            // He patrols at (8, 8) facing yaw 0, toward +z, where the sturdy target stands 1.2
            // blocks ahead.
            Mercenary merc = nbhev(helper, owner, 2, 12, 8, 8, MercMode.PATROL);
            MastersTestKit.face(merc, 0F);

            // The 400-health steady target cannot be killed or pushed in 200 ticks, so every
            // health drop it shows comes from a spin or a punch.
            Zombie target = ring(helper, 8.5, 9.7, 400F, true);
            // The second zombie, about 1.8 blocks to his side with 60 health and no knockback
            // resistance, is only hit by a spin's sweep.
            Zombie second = ring(helper, 6.2, 8.5, 60F, false);
            // The villager on his other side must come through every spin untouched.
            Villager villager = villager(helper, 10.3, 8.5);

            Vec3 secondAt = second.m_20182_();
            Vec3 villagerAt = villager.m_20182_();
            merc.m_6710_(target);
            // His melee attack interval must be 10 ticks.
            helper.m_246336_(GuardMeleeGoal.attackEvery(merc) == 10,
                "attackEvery " + GuardMeleeGoal.attackEvery(merc));

            // Last tick's health of the target; each tick's drop is this minus the current health.
            float[] last = {target.m_21223_()};
            int[] seen = {0, 0}; // spins, punch blows
            List<Long> spinsAt = new ArrayList<>();
            List<String> bad = new ArrayList<>();
            // Tick of the latest punch; the forced-spin check compares against it.
            long[] punchAt = {-1};
            // Tick at which phase two made a spin due; -1 until then.
            long[] forced = {-1};
            boolean[] phase2 = {false};
            boolean[] forcedOk = {false};
            // The second zombie's loss at the first spin; -1 until that spin is seen.
            float[] secondLost = {-1F};

            // Runs once per tick. A rise in Taekwondo.spins marks this tick's drop as a spin,
            // which must take at least 10; any other drop is a punch, which must be 6. For
            // example, health going 400 to 390 on a spin tick gives a drop of 10 and passes, and
            // 390 to 384 on another tick is a punch of 6.
            Runnable watch = () -> {
                long now = level.m_46467_();
                float hp = target.m_21223_();
                float drop = last[0] - hp;
                last[0] = hp;
                if (Taekwondo.spins > seen[0]) {
                    seen[0] = Taekwondo.spins;
                    spinsAt.add(now);
                    // 9.99 rather than 10 leaves room for float rounding in the health
                    // subtraction.
                    if (drop < 9.99F) bad.add("a spin took " + drop + " at " + now);
                    // Read only at the first spin: 60 minus what is left, or the full 60 if the
                    // zombie has died.
                    if (spinsAt.size() == 1) secondLost[0] = 60F - (second.m_6084_() ? second.m_21223_() : 0F);
                    // A full spin within a few ticks of a punch.
                    if (forced[0] >= 0 && now - punchAt[0] <= 3 && drop >= 9.99F) forcedOk[0] = true;
                } else if (drop > 0) {
                    // A punch must take 6 to within 0.01; anything else is logged as a wrong blow.
                    if (Math.abs(drop - 6.0F) > 0.01F) bad.add("a punch took " + drop + " at " + now);
                    seen[1]++;
                    punchAt[0] = now;
                    // In phase two, make the next spin due right after the first punch.
                    if (phase2[0] && forced[0] < 0) {
                        forced[0] = now;
                        // Backdates the last spin by 60 ticks, so the next spin falls due at once
                        // and the final step can expect a full spin right after this punch.
                        merc.taekwondo.spinAt = now - 60L;
                    }
                }
            };

            // Phase one runs the watch on each of 200 ticks, then makes all the checks once; the
            // last step waits for the forced spin.
            helper.m_177425_().m_177559_(200, watch)
                .m_177562_(() -> {
                    helper.m_246336_(bad.isEmpty(), "Wrong blows: " + bad);
                    // At least three spins in 200 ticks, with each gap between 58 and 80 ticks;
                    // spins at ticks 20, 85 and 150 give gaps of 65 and pass.
                    helper.m_246336_(spinsAt.size() >= 3, "Spins in 200 ticks: " + spinsAt);
                    for (int i = 1; i < spinsAt.size(); i++) {
                        long gap = spinsAt.get(i) - spinsAt.get(i - 1);
                        helper.m_246336_(gap >= 58 && gap <= 80, "Spins " + spinsAt);
                    }
                    // Punching between spins as well: at least two blows to each hand.
                    helper.m_246336_(seen[1] >= 8 && Taekwondo.punchesLeft >= 2 && Taekwondo.punchesRight >= 2,
                        "Punches " + seen[1] + " (left " + Taekwondo.punchesLeft + ", right " + Taekwondo.punchesRight + ")");
                    // The spin's sweep must take at least 10 from the second zombie and throw it
                    // at least 1.5 blocks on the ground.
                    helper.m_246336_(secondLost[0] >= 9.99F && flat(second.m_20182_(), secondAt) >= 1.5,
                        "The second zombie lost " + secondLost[0] + ", moved " + flat(second.m_20182_(), secondAt));
                    // The villager must keep full health and move less than 0.3 blocks.
                    helper.m_246336_(villager.m_21223_() == villager.m_21233_()
                        && flat(villager.m_20182_(), villagerAt) < 0.3,
                        "The villager: " + villager.m_21223_() + ", moved " + flat(villager.m_20182_(), villagerAt));
                    // From here the watch's punch branch forces the next spin.
                    phase2[0] = true;
                })
                .m_177552_(() -> {
                    // The 200 ticks of the first phase are over, so this wait step runs the watch
                    // itself on each retry, and it passes only once the forced spin has been seen.
                    watch.run();
                    helper.m_246336_(bad.isEmpty(), "Wrong blows: " + bad);
                    helper.m_246336_(forcedOk[0], "No full spin right after a punch yet (forced at " + forced[0] + ")");
                }).m_177543_();
        });
    }

    /**
     * Roughly nine melee blows in ten are parried, without harm or movement; blows
     * from sources without an attacker get through, and so does a blow when the roll fails.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_parry", m_177042_ = 200)
    public static void nbhevParriesNineBlowsInTen(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);

            // The roll succeeds roughly nine times in ten.
            RandomSource random = RandomSource.m_216335_(1993);
            int hits = 0;
            for (int i = 0; i < 2000; i++) hits += Taekwondo.roll(random) ? 1 : 0;
            helper.m_246336_(hits >= 1740 && hits <= 1860, "2000 rolls gave " + hits);

            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            // STAND mode keeps him on his spot, so any movement by a parry would show in the
            // position check.
            Mercenary merc = nbhev(helper, owner, 2, 12, 8, 8, MercMode.STAND);

            // The zombie is only the attacker named in the damage sources; it stands 2 blocks from
            // him.
            Zombie zombie = ring(helper, 8.5, 10.0, 400F, true);

            helper.m_177425_().m_177546_(5, () -> {
                // Makes the defence roll succeed for every blow until it is set back to FALSE
                // below.
                Taekwondo.testDefence = Boolean.TRUE;
                // Resets the hurt cooldown, so each hurt call below is judged as a fresh blow and
                // not dropped as a repeat.
                merc.f_19802_ = 0;
                float hp = merc.m_21223_();

                for (int i = 0; i < 5; i++) {
                    Vec3 at = merc.m_20182_();
                    Vec3 dm = merc.m_20184_();

                    // A melee source from the zombie for 3 damage; a parry must refuse it, keep
                    // his health and keep his position and motion within 0.05.
                    boolean hurt = merc.m_6469_(zombie.m_269291_().m_269333_(zombie), 3F);
                    helper.m_246336_(!hurt && merc.m_21223_() == hp
                        && merc.m_20182_().m_82554_(at) < 0.05 && merc.m_20184_().m_82546_(dm).m_82553_() < 0.05,
                        "Blow " + i + ": hurt " + hurt + ", health " + merc.m_21223_()
                            + ", moved " + merc.m_20182_().m_82554_(at));
                }
                // Five blows give five parries and no dodges, and his act is left at 1, the parry
                // move.
                helper.m_246336_(Taekwondo.parries == 5 && merc.act() == 1 && Taekwondo.dodges == 0,
                    "parries " + Taekwondo.parries + ", act " + merc.act() + ", dodges " + Taekwondo.dodges);

                // Damage he never turns aside.
                List<DamageSource> never = List.of(
                    level.m_269111_().m_269036_(null, null),
                    level.m_269111_().m_269549_(),
                    level.m_269111_().m_268989_(),
                    level.m_269111_().m_269425_());
                // Four level damage sources, the first made with no direct or causing entity; each
                // must hurt him, so none of them can be parried or dodged.
                for (DamageSource source : never) {
                    // The cooldown is reset before each source, so a blow landing on the previous
                    // tick cannot mask the check.
                    merc.f_19802_ = 0;
                    float before = merc.m_21223_();
                    boolean hurt = merc.m_6469_(source, 2F);
                    helper.m_246336_(hurt && merc.m_21223_() < before, "Turned aside: " + source.m_19385_());
                }
                // The counters must stand where the five melee blows left them.
                helper.m_246336_(Taekwondo.parries == 5 && Taekwondo.dodges == 0, "A parry or dodge of those");

                // With the roll failing, the blow lands.
                Taekwondo.testDefence = Boolean.FALSE;
                merc.f_19802_ = 0;
                float before = merc.m_21223_();
                boolean hurt = merc.m_6469_(zombie.m_269291_().m_269333_(zombie), 3F);
                // The parry count stays at 5, so the failed roll did not count as a parry.
                helper.m_246336_(hurt && merc.m_21223_() < before && Taekwondo.parries == 5,
                    "The roll off: hurt " + hurt);
            }).m_177543_();
        });
    }

    /**
     * Shots are dodged: an arrow by a step to the side, a rock and a glob without harm,
     * a hop only when not already in one, and no dodge at all between two walls.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_shots", m_177042_ = 300)
    public static void nbhevSidestepsShots(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            // Every dodge roll in this test succeeds, so a shot gets through only when there is no
            // room to dodge.
            Taekwondo.testDefence = Boolean.TRUE;
            ServerLevel level = helper.m_177100_();

            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            // He stands at (8, 4) facing +z, toward the skeleton at (8, 10), so a sideways dodge
            // shows as a change in x.
            Mercenary merc = nbhev(helper, owner, 2, 12, 8, 4, MercMode.STAND);
            MastersTestKit.face(merc, 0F);

            Skeleton skeleton = helper.m_177168_(EntityType.f_20524_, 8, 2, 10);
            // With its AI off, the skeleton never shoots; it only serves as the owner of the arrow
            // fired by hand.
            skeleton.m_21557_(true);
            skeleton.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The mutant and the spitter are created but never added to the world; they only own
            // the rock and the glob.
            MutantZombie mutant = ModEntities.MUTANT.get().m_20615_(level);
            SpitterZombie spitter = ModEntities.SPITTER.get().m_20615_(level);
            helper.m_246336_(mutant != null && spitter != null, "No mutant or spitter made");

            // His position at the moment the arrow is fired, the reference for the sideways step.
            Vec3[] from = new Vec3[1];
            float full = merc.m_21233_();
            int[] hops = {0};
            double[] side = {0};

            helper.m_177425_()
                // An arrow shot by hand, straight at him.
                .m_177546_(3, () -> {
                    from[0] = merc.m_20182_();
                    Arrow arrow = new Arrow(level, skeleton);
                    // Aims from the arrow's spawn point, at the skeleton, to a point one block
                    // above his feet.
                    Vec3 aim = merc.m_20182_().m_82520_(0, 1, 0).m_82546_(arrow.m_20182_());
                    // Adds 5 percent of the horizontal distance to the rise to lift the arc
                    // against gravity, at speed 1.6 with no spread; at 6 blocks this adds 0.3.
                    arrow.m_6686_(aim.f_82479_, aim.f_82480_ + aim.m_165924_() * 0.05, aim.f_82481_, 1.6F, 0F);
                    level.m_7967_(arrow);

                }).m_177559_(20, () -> {
                    // Keeps the largest sideways shift in x seen over the next 20 ticks.
                    side[0] = Math.max(side[0], Math.abs(merc.m_20185_() - from[0].f_82479_));
                    // His health is checked on each of those ticks; the arrow must never land.
                    helper.m_246336_(merc.m_21223_() == full, "The arrow hurt him: " + merc.m_21223_());
                }).m_177562_(() -> {
                    // At least one dodge, with a step of at least 0.3 blocks to the side.
                    helper.m_246336_(Taekwondo.dodges >= 1 && side[0] >= 0.3,
                        "The arrow: dodges " + Taekwondo.dodges + ", sideways " + side[0]);

                // Puts him back on his spot after the sidestep before the next shots.
                MercTestKit.place(helper, merc, 8, 2, 4, MercMode.STAND);

                }).m_177546_(10, () -> {
                    int dodges = Taekwondo.dodges;

                    // A mutant's rock.
                    MutantRock rock = new MutantRock(level, mutant, Blocks.f_50069_.m_49966_());
                    // The rock is placed 3 blocks in front of him and one up; no flight is
                    // simulated, and the hurt call below stands in for its hit.
                    rock.m_6034_(merc.m_20185_(), merc.m_20186_() + 1, merc.m_20189_() + 3);
                    // A source with the rock as the direct entity and the mutant as owner; it must
                    // be dodged without harm and add exactly one dodge.
                    boolean hurt = merc.m_6469_(level.m_269111_().m_269299_(rock, mutant), 3F);
                    helper.m_246336_(!hurt && Taekwondo.dodges == dodges + 1,
                        "The rock: hurt " + hurt + ", dodges " + Taekwondo.dodges);

                    // A spitter's glob while still mid-hop: dodged without a new hop.
                    hops[0] = Taekwondo.hops;
                    AcidGlob glob = new AcidGlob(level, spitter);
                    // The glob comes from 3 blocks to his side; it must add a second dodge but no
                    // new hop.
                    glob.m_6034_(merc.m_20185_() + 3, merc.m_20186_() + 1, merc.m_20189_());
                    hurt = merc.m_6469_(level.m_269111_().m_269299_(glob, spitter), 3F);
                    helper.m_246336_(!hurt && Taekwondo.dodges == dodges + 2 && Taekwondo.hops == hops[0],
                        "Mid-hop: hurt " + hurt + ", dodges " + Taekwondo.dodges + ", hops " + Taekwondo.hops + "/" + hops[0]);
                    helper.m_246336_(merc.m_21223_() == full, "Hurt by a dodged shot");

                }).m_177546_(15, () -> {
                    // Fifteen ticks later the first hop is over, so a fresh glob must start
                    // exactly one new hop.
                    MercTestKit.place(helper, merc, 8, 2, 4, MercMode.STAND);
                    int dodges = Taekwondo.dodges;
                    AcidGlob glob = new AcidGlob(level, spitter);
                    // This glob comes from 3 blocks in front of him, like the rock.
                    glob.m_6034_(merc.m_20185_(), merc.m_20186_() + 1, merc.m_20189_() + 3);
                    boolean hurt = merc.m_6469_(level.m_269111_().m_269299_(glob, spitter), 3F);
                    helper.m_246336_(!hurt && Taekwondo.dodges == dodges + 1 && Taekwondo.hops == hops[0] + 1,
                        "The glob: hurt " + hurt + ", hops " + Taekwondo.hops);

                    // A glass corridor with no room to step aside.
                    for (int z = 9; z <= 14; z++) {
                        for (int y = 2; y <= 3; y++) {
                            helper.m_177245_(new BlockPos(7, y, z), Blocks.f_50058_);
                            helper.m_177245_(new BlockPos(9, y, z), Blocks.f_50058_);
                        }
                    }
                    // The skeleton stood at (8, 10), inside the lane, and is removed before he is
                    // put at (8, 11) between the walls.
                    skeleton.m_146870_();
                    MercTestKit.place(helper, merc, 8, 2, 11, MercMode.STAND);

                }).m_177546_(10, () -> {
                    int dodges = Taekwondo.dodges;
                    // The hurt cooldown is reset so the glob's damage is not dropped as a repeat.
                    merc.f_19802_ = 0;
                    float before = merc.m_21223_();

                    AcidGlob glob = new AcidGlob(level, spitter);
                    // A glob from 3 blocks toward -z, along the lane; with no room to step aside
                    // it must hurt him and leave the dodge count unchanged.
                    glob.m_6034_(merc.m_20185_(), merc.m_20186_() + 1, merc.m_20189_() - 3);
                    boolean hurt = merc.m_6469_(level.m_269111_().m_269299_(glob, spitter), 3F);
                    helper.m_246336_(hurt && merc.m_21223_() < before && Taekwondo.dodges == dodges,
                        "Between the walls: hurt " + hurt + ", dodges " + Taekwondo.dodges + " at " + merc.m_20182_());
                }).m_177543_();
        });
    }

    /**
     * The Tornado: its line is said first, to nearby players only; it throws the
     * zombies around him and spares his friends; it then waits 400 ticks; and a
     * mutant caught in a later one is hurt but not thrown.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_tornado", m_177042_ = 500)
    public static void tornadoComesAfterItsLine(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            // Taekwondo.testSupers is cleared here; the Tornado and the Dragon kick are then
            // expected to come from his own fighting.
            Taekwondo.testSupers = null;

            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 2, 2, 8, 8);
            Mercenary merc = nbhev(helper, owner, 13, 11, 4, 8, MercMode.PATROL);
            // A hired crossbowman, held still, is one of the friends the Tornado must spare.
            Mercenary xbow = MastersTestKit.still(MercTestKit.hire(helper, owner, MercKind.CROSSBOWMAN, MercTestKit.bed(helper, 11, 11)));

            // Friends on a ring of three around him.
            double cx = 4.5, cz = 8.5;
            // Every friend and zombie sits on a circle of radius 3 around (4.5, 8.5); at 210
            // degrees the crossbowman stands at about (1.90, 7.0).
            put(helper, xbow, cx + 3 * Math.cos(Math.toRadians(210)), 2, cz + 3 * Math.sin(Math.toRadians(210)));
            Villager villager = villager(helper, cx - 3, cz);
            Wolf wolf = helper.m_177173_(EntityType.f_20499_,
                new Vec3(cx + 3 * Math.cos(Math.toRadians(150)), 2, cz + 3 * Math.sin(Math.toRadians(150))));
            // The wolf is tamed to the owner, which makes it a friend.
            wolf.m_21828_(owner);
            MastersTestKit.still(wolf);

            // Four zombies on the same ring.
            Zombie[] ring = new Zombie[4];
            Vec3[] stood = new Vec3[4];
            // The four zombies sit between -40 and 40 degrees, facing the friends across the
            // circle: the crossbowman at 210, the villager at 180 and the wolf at 150.
            double[] angles = {-40, -13, 13, 40};
            for (int i = 0; i < 4; i++) {
                double a = Math.toRadians(angles[i]);
                ring[i] = ring(helper, cx + 3 * Math.cos(a), cz + 3 * Math.sin(a), 60F, false);
                stood[i] = ring[i].m_20182_();
            }

            // The owner stands at 90 degrees on the same circle, at (4.5, 11.5).
            put(helper, owner, cx, 2, cz + 3);
            // Clears the owner's pushed flag, so any push from the Tornado sets it again and is
            // caught by the checks below.
            owner.f_19864_ = false;
            // A player too far away to hear him.
            ServerPlayer far = ZenroVelTests.realPlayer(helper, 4, 8);
            // A second player 40 blocks straight above him, too far to hear any line.
            put(helper, far, cx, 42, cz);

            List<LivingEntity> friends = List.of(villager, wolf, xbow, owner);
            List<Vec3> friendsAt = new ArrayList<>();
            friends.forEach(f -> friendsAt.add(f.m_20182_()));

            // Targeting one zombie starts the fight that leads to the Tornado.
            merc.m_6710_(ring[0]);
            long start = level.m_46467_();

            // His starting feet height; the highest point reached must be at least 0.4 above it.
            double feet = merc.m_20186_();
            double[] top = {feet};
            boolean[] actSeen = {false};
            boolean[] pushed = {false};

            MutantZombie[] mutant = new MutantZombie[1];
            Vec3[] mutantAt = new Vec3[1];
            float[] mutantHp = new float[1];

            helper.m_177425_()
                .m_177552_(() -> {
                    // Each retry of the wait step also records any push on the owner, his highest
                    // point and whether act 2 was seen, since the Tornado can be over before the
                    // step passes.
                    pushed[0] |= owner.f_19864_;
                    top[0] = Math.max(top[0], merc.m_20186_());
                    actSeen[0] |= merc.act() == 2;
                    // Retried each tick until a Tornado is counted; the next step then demands
                    // that its hit came within 120 ticks of the start.
                    helper.m_246336_(Supers.tornados >= 1, "No Tornado yet: act " + merc.act() + ", target " + merc.m_5448_());
                })
                .m_177562_(() -> helper.m_246336_(Supers.lastTornadoHitAt - start <= 120,
                    "The Tornado came only after " + (Supers.lastTornadoHitAt - start) + " ticks"))
                .m_177559_(20, () -> {
                    // Twenty more ticks of tracking, so a push or a rise from the end of the
                    // Tornado is not missed.
                    pushed[0] |= owner.f_19864_;
                    top[0] = Math.max(top[0], merc.m_20186_());
                }).m_177562_(() -> {
                    long hit = Supers.lastTornadoHitAt;

                    // The line, once, and not for the far player.
                    List<Friends.Heard> said = lines(owner, "zenrovel.merc.nbhev.tornado", false);
                    // The line is said once, and at least 10 ticks before the hit.
                    helper.m_246336_(said.size() == 1 && said.get(0).at() <= hit - 10,
                        "The line: " + said + ", hit at " + hit);
                    // Nothing from NBHEV may reach the far player, checked by key prefix.
                    helper.m_246336_(lines(far, "zenrovel.merc.nbhev.", true).isEmpty(),
                        "The far player heard him");

                    helper.m_246336_(actSeen[0] && top[0] - feet >= 0.4,
                        "act seen " + actSeen[0] + ", rose " + (top[0] - feet));

                    // The throw, per zombie, logged in one line.
                    StringBuilder log = new StringBuilder();
                    for (int k = 0; k < 4; k++) {
                        // A zombie killed by the throw counts as having lost all 60.
                        float lost = 60F - (ring[k].m_6084_() ? ring[k].m_21223_() : 0F);
                        double moved = flat(ring[k].m_20182_(), stood[k]);
                        log.append(String.format(Locale.ROOT, " %d: lost %.2f, flew %.2f;", k, lost, moved));
                        // Each zombie must lose at least 16 and be thrown between 4 and 9 blocks
                        // on the ground.
                        helper.m_246336_(lost >= 15.99F && moved >= 4.0 && moved <= 9.0,
                            "Zombie " + k + ":" + log);
                    }
                    // The throw of all four zombies is logged in one line, whether or not the
                    // checks pass.
                    ZenroVel.LOGGER.info("(1.9.9.3 test) The Tornado's throw:{}", log);

                    // Friends are neither hurt nor moved.
                    for (int k = 0; k < friends.size(); k++) {
                        LivingEntity f = friends.get(k);
                        // Each friend must keep full health and move less than 0.3 blocks on the
                        // ground.
                        helper.m_246336_(f.m_21223_() == f.m_21233_() && flat(f.m_20182_(), friendsAt.get(k)) < 0.3,
                            "A friend was hit: " + f + " " + f.m_21223_() + ", moved " + flat(f.m_20182_(), friendsAt.get(k)));
                    }
                    // The owner must never be marked as pushed and must be left with almost no
                    // horizontal motion.
                    helper.m_246336_(!pushed[0] && owner.m_20184_().m_165924_() < 1.0E-3,
                        "The owner was pushed: marked " + pushed[0] + ", motion " + owner.m_20184_());

                    // The Tornado's wait is 400 ticks: not ready 3 ticks before, ready exactly at
                    // hit plus 400.
                    helper.m_246336_(!Supers.tornadoReady(merc, hit + 400L - 3L)
                        && Supers.tornadoReady(merc, hit + 400L), "tornadoReady");

                    // A mutant next to him for a second Tornado.
                    merc.taekwondo.tornadoAt = -2305843009213693952L;
                    merc.taekwondo.superEnd = -2305843009213693952L;
                    // His position relative to the structure origin, so new entities can be placed
                    // in test coordinates next to him.
                    Vec3 rel = merc.m_20182_().m_82546_(helper.m_177227_(Vec3.f_82478_));
                    // Places the mutant 2.5 blocks toward the middle of the arena: from x 4.5 it
                    // goes to 7.0, from x 10 to 7.5.
                    double mx = rel.f_82479_ < 7.5 ? rel.f_82479_ + 2.5 : rel.f_82479_ - 2.5;
                    double zz = rel.f_82481_ < 7.5 ? rel.f_82481_ + 2.5 : rel.f_82481_ - 2.5;

                    // The mutant's goals and targets are all removed, so it stays where it is put
                    // and cannot move away from him.
                    mutant[0] = HordeTestKit.mutant(helper, 0, 0, true);
                    mutant[0].f_21345_.m_262460_(goal -> true);
                    mutant[0].f_21346_.m_262460_(goal -> true);
                    put(helper, mutant[0], mx, 2, rel.f_82481_);

                    // A plain zombie 2.5 blocks from him along z becomes the target that sets off
                    // the second Tornado.
                    Zombie more = ring(helper, rel.f_82479_, zz, 60F, false);
                    merc.m_6710_(more);
                    // The mutant's place and health just before the second Tornado; it must then
                    // lose at least 10 and move less than 0.5.
                    mutantAt[0] = mutant[0].m_20182_();
                    mutantHp[0] = mutant[0].m_21223_();

                }).m_177552_(() -> helper.m_246336_(Supers.tornados >= 2, "No second Tornado yet"))
                .m_177546_(5, () -> helper.m_246336_(mutant[0].m_6084_()
                        && mutantHp[0] - mutant[0].m_21223_() >= 10F
                        && flat(mutant[0].m_20182_(), mutantAt[0]) < 0.5,
                    "The mutant: lost " + (mutantHp[0] - mutant[0].m_21223_())
                        + ", moved " + flat(mutant[0].m_20182_(), mutantAt[0])))
                .m_177543_();
        });
    }

    /**
     * The Dragon kick flies through a line of zombies, kills the plain ones and pushes
     * a Brute aside; it is not used through the owner or through glass, reaches a target
     * on open ground, and a kick cut short still counts for its wait.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_dragon", m_177042_ = 600)
    public static void dragonKickCutsThroughALine(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            Taekwondo.testSupers = null;

            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            // He patrols at (8, 2) facing +z, down a straight line of targets ahead of him.
            Mercenary merc = nbhev(helper, owner, 13, 12, 8, 2, MercMode.PATROL);
            MastersTestKit.face(merc, 0F);
            // Since the Tornado stays unready for 400 ticks after tornadoAt, setting it to now
            // leaves the Dragon kick as the super he can use.
            merc.taekwondo.tornadoAt = level.m_46467_();

            // The line along +z: plain zombies at z 5.5 and 7.5, the second with an item in its
            // chest slot, then a Brute at 9.5.
            Zombie z1 = ring(helper, 8.5, 5.5, 60F, false);
            Zombie z2 = ring(helper, 8.5, 7.5, 60F, false);
            z2.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            LivingEntity brute = (LivingEntity) helper.m_177173_(ModEntities.BRUTE.get(), new Vec3(8.5, 2, 9.5));
            ((Mob) brute).f_21345_.m_262460_(goal -> true);
            ((Mob) brute).f_21346_.m_262460_(goal -> true);
            brute.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // A villager off to the side of the line, which the kick must not hit.
            Villager villager = villager(helper, 11.5, 6.5);

            merc.m_6710_(z1);
            Vec3 start = merc.m_20182_();
            float bruteHp = brute.m_21223_();
            Vec3[] landed = new Vec3[1];
            Vec3[] bruteAt = {brute.m_20182_()};

            Zombie[] beyond = new Zombie[3];
            Zombie[] reach = new Zombie[1];
            Zombie[] line = new Zombie[3];
            // Start of the wait for the current kick; each kick must come within its time limit
            // from here.
            long[] t0 = {level.m_46467_()};
            long[] cut = {-1};

            helper.m_177425_()
                .m_177552_(() -> {
                    // Records where he is on the first tick the kick is counted, the landing point
                    // used below.
                    if (landed[0] == null && Supers.dragons >= 1) landed[0] = merc.m_20182_();
                    helper.m_246336_(landed[0] != null, "No Dragon kick yet: target " + merc.m_5448_());
                })
                .m_177562_(() -> helper.m_246336_(level.m_46467_() - t0[0] <= 80, "The kick came after " + (level.m_46467_() - t0[0])))
                .m_177546_(10, () -> {
                    List<Friends.Heard> said = lines(owner, "zenrovel.merc.nbhev.dragon", false);
                    // The line is said once, at least 8 ticks before the flight starts.
                    helper.m_246336_(said.size() == 1 && said.get(0).at() <= Supers.dragonFlightAt - 8L,
                        "The line: " + said + ", flight at " + Supers.dragonFlightAt);

                    // He must fly 5 to 8.5 blocks along z and stray less than 0.6 blocks in x.
                    double along = landed[0].f_82481_ - start.f_82481_;
                    double aside = Math.abs(landed[0].f_82479_ - start.f_82479_);
                    helper.m_246336_(along >= 5.0 && along <= 8.5 && aside < 0.6,
                        "He flew " + along + " along, " + aside + " aside");
                    helper.m_246336_(!z1.m_6084_() && !z2.m_6084_(),
                        "The plain zombies live: " + z1.m_21223_() + ", " + z2.m_21223_());
                    // The Brute lives, loses at least 12 and is pushed at least 0.5 blocks
                    // sideways.
                    helper.m_246336_(brute.m_6084_() && bruteHp - brute.m_21223_() >= 12F
                        && Math.abs(brute.m_20185_() - bruteAt[0].f_82479_) >= 0.5,
                        "The Brute: lost " + (bruteHp - brute.m_21223_()) + ", aside " + Math.abs(brute.m_20185_() - bruteAt[0].f_82479_));
                    helper.m_246336_(villager.m_21223_() == villager.m_21233_(), "The villager was hit");

                    brute.m_146870_();

                    // The owner stands in the way: no kick.
                    MercTestKit.place(helper, merc, 8, 2, 2, MercMode.STAND);
                    MastersTestKit.face(merc, 0F);
                    merc.taekwondo.dragonAt = -2305843009213693952L;
                    merc.taekwondo.superEnd = -2305843009213693952L;
                    merc.taekwondo.tornadoAt = level.m_46467_();

                    // The owner stands at z 4.5, between him and three steady zombies at z 5.5 to
                    // 7.5.
                    put(helper, owner, 8.5, 2, 4.5);
                    for (int i = 0; i < 3; i++) beyond[i] = ring(helper, 8.5, 5.5 + i, 400F, true);
                    merc.m_6710_(beyond[0]);

                }).m_177559_(80, () -> helper.m_246336_(Supers.dragons == 1, "A kick through the owner"))
                .m_177562_(() -> {
                    for (Zombie z : beyond) z.m_146870_();

                    // A single target on open ground.
                    put(helper, owner, 1.5, 2, 1.5);
                    MercTestKit.place(helper, merc, 8, 2, 2, MercMode.PATROL);
                    MastersTestKit.face(merc, 0F);
                    merc.taekwondo.dragonAt = -2305843009213693952L;
                    merc.taekwondo.superEnd = -2305843009213693952L;
                    merc.taekwondo.tornadoAt = level.m_46467_();

                    // One zombie 6.5 blocks ahead on open ground; the kick must come within 60
                    // ticks, land within 2.5 blocks of it and kill it.
                    reach[0] = ring(helper, 8.5, 8.5, 60F, false);
                    merc.m_6710_(reach[0]);
                    t0[0] = level.m_46467_();
                    landed[0] = null;

                }).m_177552_(() -> {
                    if (landed[0] == null && Supers.dragons >= 2) landed[0] = merc.m_20182_();
                    helper.m_246336_(landed[0] != null, "No second kick yet");

                }).m_177562_(() -> {
                    helper.m_246336_(level.m_46467_() - t0[0] <= 60,
                        "The second kick came after " + (level.m_46467_() - t0[0]));
                    // The zombie's starting spot in world coordinates, the point the landing is
                    // measured from.
                    Vec3 z = helper.m_177227_(new Vec3(8.5, 2, 8.5));
                    helper.m_246336_(flat(landed[0], z) <= 2.5 && !reach[0].m_6084_(),
                        "He landed " + flat(landed[0], z) + " off, it lives " + reach[0].m_6084_());

                    // A glass wall in front of the line: no kick.
                    MercTestKit.place(helper, merc, 8, 2, 2, MercMode.STAND);
                    MastersTestKit.face(merc, 0F);
                    // A glass wall at z 4, x 1 to 14, three blocks high, straight across the line.
                    for (int x = 1; x <= 14; x++)
                        for (int y = 2; y <= 4; y++) helper.m_177245_(new BlockPos(x, y, 4), Blocks.f_50058_);
                    merc.taekwondo.dragonAt = -2305843009213693952L;
                    merc.taekwondo.superEnd = -2305843009213693952L;
                    merc.taekwondo.tornadoAt = level.m_46467_();

                    for (int i = 0; i < 3; i++) line[i] = ring(helper, 8.5, 6.5 + i, 400F, true);
                    Zombie behind = line[2];
                    merc.m_6710_(behind);

                    // With the same arguments used below, Supers.free must report under 3 here and
                    // at least 5 once the way is clear, and Supers.way must find no way to the
                    // last zombie.
                    double free = Supers.free(level, merc, 0, 1, 8);
                    helper.m_246336_(free < 3.0 && Supers.way(level, merc, behind) == null,
                        "The way through glass: " + free);

                }).m_177559_(60, () -> helper.m_246336_(Supers.dragons == 2, "A kick through the glass"))
                .m_177562_(() -> {
                    // The wall comes down; cobweb and powder snow also block the way.
                    for (int z = 1; z <= 14; z++)
                        for (int y = 2; y <= 4; y++) helper.m_177245_(new BlockPos(z, y, 4), Blocks.f_50016_);
                    MercTestKit.place(helper, merc, 8, 2, 2, MercMode.PATROL);
                    MastersTestKit.face(merc, 0F);

                    // A cobweb at head height and powder snow at foot height, one block ahead,
                    // each placed alone and removed after the reading.
                    BlockPos web = new BlockPos(8, 3, 5);
                    BlockPos snow = new BlockPos(8, 2, 5);

                    helper.m_177245_(web, Blocks.f_50033_);
                    double webbed = Supers.free(level, merc, 0, 1, 8);
                    helper.m_177245_(web, Blocks.f_50016_);

                    helper.m_177245_(snow, Blocks.f_152499_);
                    double snowed = Supers.free(level, merc, 0, 1, 8);
                    helper.m_177245_(snow, Blocks.f_50016_);

                    double clear = Supers.free(level, merc, 0, 1, 8);
                    // Each blocker alone must cut the free way under 3, and with both gone it must
                    // be at least 5.
                    helper.m_246336_(webbed < 3.0 && snowed < 3.0 && clear >= 5.0,
                        "The way: webbed " + webbed + ", snowed " + snowed + ", clear " + clear);

                    merc.taekwondo.dragonAt = -2305843009213693952L;
                    merc.taekwondo.superEnd = -2305843009213693952L;
                    merc.taekwondo.tornadoAt = level.m_46467_();
                    merc.m_6710_(line[2]);

                }).m_177552_(() -> {
                    Taekwondo.State st = merc.taekwondo;
                    // Running state 3 with a start point set marks a kick in flight; the first
                    // tick that shows it records the start tick.
                    if (cut[0] < 0 && st.running == 3 && st.wayFrom != null) {
                        cut[0] = level.m_46467_();
                        // A villager dropped into the kick's path cuts it short.
                        Vec3 in = st.wayFrom.m_82520_(st.wayX * 2.0, 0, st.wayZ * 2.0).m_82546_(helper.m_177227_(Vec3.f_82478_));
                        villager(helper, in.f_82479_, in.f_82481_);
                    }
                    // The wait step passes once the cut kick has stopped running.
                    helper.m_246336_(cut[0] >= 0 && st.running == 0,
                        "The cut kick: started at " + cut[0] + ", runs " + st.running);

                }).m_177562_(() -> {
                    long at = merc.taekwondo.dragonAt;
                    long now = level.m_46467_();
                    int said = lines(owner, "zenrovel.merc.nbhev.dragon", false).size();
                    // The cut kick is not added to the kick count, yet its line was said, making
                    // three dragon lines in all.
                    helper.m_246336_(Supers.dragons == 2 && said == 3,
                        "The cut kick: kicks " + Supers.dragons + ", lines " + said);
                    // dragonAt is set at least 8 ticks after the cut kick's start; the kick is
                    // still not ready 65 ticks from now and is ready 300 ticks after dragonAt.
                    helper.m_246336_(at >= cut[0] + 8L
                        && !Supers.dragonReady(merc, now + 60L + 5L)
                        && Supers.dragonReady(merc, at + 300L),
                        "Its wait: dragonAt " + (at - cut[0]) + " after its start");
                }).m_177543_();
        });
    }

    /**
     * The Battle Cry: one on hiring, then none until it is due, and no cry or kiai
     * within 60 ticks of another line.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_cry", m_177042_ = 900)
    public static void battleCryAtMostOnceAMinute(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            ServerLevel level = helper.m_177100_();
            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            Mercenary merc = nbhev(helper, owner, 2, 12, 8, 8, MercMode.PATROL);
            // Hiring must already have produced exactly one cry.
            helper.m_246336_(Taekwondo.cries == 1, "The hire's cry: " + Taekwondo.cries);

            // With 4000 health the zombie outlasts the whole test, so the fight never ends on its
            // own.
            Zombie zombie = ring(helper, 8.5, 9.7, 4000F, true);
            merc.m_6710_(zombie);

            long[] cryAt = {-1};
            // No second cry for 300 ticks; then nextCry is set to now to make one due, the
            // sequence waits for it, and no third cry may follow in the next 300 ticks.
            helper.m_177425_()
                .m_177559_(300, () -> helper.m_246336_(Taekwondo.cries == 1, "A second cry within 300 ticks"))
                .m_177562_(() -> merc.taekwondo.nextCry = level.m_46467_())
                .m_177552_(() -> helper.m_246336_(Taekwondo.cries == 2, "No cry yet"))
                .m_177562_(() -> cryAt[0] = level.m_46467_())
                .m_177559_(300, () -> helper.m_246336_(Taekwondo.cries == 2, "A third cry"))
                .m_177562_(() -> {
                    // The zombie is still alive and he spun at least three times, so the fight
                    // went on the whole time.
                    helper.m_246336_(zombie.m_6084_() && Taekwondo.spins >= 3,
                        "The fight: alive " + zombie.m_6084_() + ", spins " + Taekwondo.spins);

                    // A kiai or a later cry never comes within 60 ticks after another line.
                    List<Friends.Heard> all = lines(owner, "zenrovel.merc.", true);
                    List<Friends.Heard> cries = lines(owner, "zenrovel.merc.nbhev.cry", false);
                    helper.m_246336_(cries.size() == 2 && Taekwondo.kiais >= 1,
                        "Cries " + cries + ", kiais " + Taekwondo.kiais);
                    for (Friends.Heard line : all) {
                        // Kiai lines and every cry except the first, the hire cry, are gated; &&
                        // binds tighter than ||, so the exception applies only to cries.
                        boolean gated = line.key().equals("zenrovel.merc.nbhev.kiai")
                            || line.key().equals("zenrovel.merc.nbhev.cry") && line != cries.get(0);
                        if (!gated) continue;
                        for (Friends.Heard other : all) {
                            // Every line said on the same tick as a gated line or before it must
                            // be at least 60 ticks earlier; a kiai at tick 500 after a hello at
                            // 450 fails, after one at 440 passes.
                            helper.m_246336_(other == line || other.at() > line.at() || line.at() - other.at() >= 60L,
                                "«" + line.key() + "» at " + line.at() + " came "
                                    + (line.at() - other.at()) + " after «" + other.key() + "»");
                        }
                    }

                    // The next cry is due 1200 to 1800 ticks later.
                    RandomSource random = RandomSource.m_216335_(7L);
                    long now = level.m_46467_();
                    for (int i = 0; i < 100; i++) {
                        long next = Taekwondo.nextCryAfter(now, random);
                        helper.m_246336_(next >= now + 1200L && next <= now + 1800L,
                            "nextCryAfter " + (next - now));
                    }

                    // The cry's text must be the same string in both languages.
                    Map<String, String> en = SecretTestKit.lang("en_us");
                    Map<String, String> ru = SecretTestKit.lang("ru_ru");
                    helper.m_246336_("Татары сила!".equals(en.get("zenrovel.merc.nbhev.cry"))
                        && "Татары сила!".equals(ru.get("zenrovel.merc.nbhev.cry")),
                        "The cry's words");
                }).m_177543_();
        });
    }

    /**
     * Posts the Forge finish-using-item event directly, with a duration of 0 and an empty result
     * stack, so listeners react as if the player had just finished eating the item.
     */
    private static void eat(ServerPlayer player, Item item) {
        MinecraftForge.EVENT_BUS.post(
            new LivingEntityUseItemEvent.Finish(player, new ItemStack(item), 0, ItemStack.f_41583_));
    }

    /**
     * Pork eaten near him gets a line and a head shake toward the eater: not again
     * until the wait is over, and not for beef, a far player, in his sleep or in a fight.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_pork", m_177042_ = 300)
    public static void porkGetsAHeadShake(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            on(helper);
            helper.m_177100_();

            ServerPlayer owner = MercTestKit.owner(helper, 1, 1, 8, 8);
            Mercenary merc = nbhev(helper, owner, 2, 12, 8, 8, MercMode.STAND);
            // He faces yaw 180, toward -z, while the owner stands at z 13.5 behind him, so a head
            // turn toward the eater can be measured.
            MastersTestKit.face(merc, 180F);
            put(helper, owner, 8.5, 2, 13.5);

            // The second player, later moved far enough away that eating must bring no line.
            ServerPlayer far = ZenroVelTests.realPlayer(helper, 1, 1);

            String prefix = "zenrovel.merc.nbhev.pork.";
            int[] first = {-1};

            helper.m_177425_()
                .m_177546_(2, () -> {
                    // The first pork must bring exactly one line and one counted pork, and set act
                    // 5, the head shake.
                    eat(owner, Items.f_42485_);
                    List<Friends.Heard> said = lines(owner, prefix, true);
                    helper.m_246336_(said.size() == 1 && Taekwondo.porks == 1 && merc.act() == 5,
                        "The first pork: " + said + ", porks " + Taekwondo.porks + ", act " + merc.act());
                    // The number after the key prefix tells which pork line was chosen, so a later
                    // line can be checked to differ.
                    first[0] = Integer.parseInt(said.get(0).key().substring(prefix.length()));

                }).m_177546_(10, () -> {
                    // His head turns toward the eater.
                    float want = (float) (Mth.m_14136_(owner.m_20189_() - merc.m_20189_(),
                        owner.m_20185_() - merc.m_20185_()) * (180F / (float) Math.PI)) - 90F;
                    // Folds the difference into -180 to 180 and takes its size; the head must be
                    // within 30 degrees.
                    float off = Math.abs(Mth.m_14177_(merc.m_6080_() - want));
                    helper.m_246336_(off <= 30F, "His head is " + off + " degrees off the eater");

                }).m_177546_(30, () -> {
                    // Thirty ticks after the head check the wait is still running, so eating pork
                    // again must bring no new line.
                    eat(owner, Items.f_42485_);
                    helper.m_246336_(lines(owner, prefix, true).size() == 1 && Taekwondo.porks == 1,
                        "A second line within 30 s");

                    // With the wait over, cooked pork gets a different line.
                    merc.taekwondo.porkAt -= 600L;
                    eat(owner, Items.f_42486_);
                    List<Friends.Heard> said = lines(owner, prefix, true);
                    helper.m_246336_(said.size() == 2 && Taekwondo.porks == 2
                            && !said.get(1).key().equals(prefix + first[0]),
                        "The cooked pork: " + said);

                    // Beef, and pork eaten by a far player, get nothing.
                    merc.taekwondo.porkAt -= 600L;
                    eat(owner, Items.f_42579_);
                    eat(owner, Items.f_42580_);
                    // Put 10 blocks along -z from where he stands at z 8.5, about 9.9 or more from
                    // him.
                    put(helper, far, 8.5, 2, -1.5);
                    helper.m_246336_(far.m_20270_(merc) >= 9.9, "The other player is " + far.m_20270_(merc) + " off");
                    eat(far, Items.f_42485_);
                    // Neither beef item nor the far player's pork may add a line.
                    helper.m_246336_(Taekwondo.porks == 2, "A line at beef or at a far player's pork: " + Taekwondo.porks);

                    // Asleep: nothing.
                    merc.m_5802_(merc.bed());
                    put(helper, owner, 2.5, 2, 10);
                    helper.m_246336_(merc.m_5803_() && owner.m_20270_(merc) <= 8.0,
                        "Not asleep near the owner: " + merc.m_5803_() + ", " + owner.m_20270_(merc));
                    eat(owner, Items.f_42485_);
                    helper.m_246336_(Taekwondo.porks == 2, "A line in his sleep");
                    // Wakes him before the fight case.
                    merc.m_5796_();

                    // In a fight: a line, but no head shake.
                    MercTestKit.place(helper, merc, 8, 2, 8, MercMode.STAND);
                    put(helper, owner, 8.5, 2, 13.5);
                    Zombie zombie = ring(helper, 8.5, 9.7, 400F, true);
                    merc.m_6710_(zombie);
                    // Act is cleared so a head shake would show as act 5; in a fight the line
                    // still counts but act must not become 5.
                    merc.setAct(0);
                    eat(owner, Items.f_42486_);
                    helper.m_246336_(Taekwondo.porks == 3 && merc.act() != 5,
                        "In a fight: porks " + Taekwondo.porks + ", act " + merc.act());

                }).m_177543_();
        });
    }

    /** CRC32 checksums of the older mercenary skins, which must stay unchanged. */
    private static final Object[][] OLD_1992 = {
        {"blimey", 1580168207L}, {"crossbowman", 1943884681L}, {"engineer", 3236404103L},
        {"man_at_arms", 2642932419L}, {"medic", 1610590723L}, {"sapper", 3425061575L},
        {"standard_bearer", 2187574602L}};

    /** Language keys that must be present, non-blank and without format arguments. */
    private static final List<String> KEYS = List.of(
        "zenrovel.merc.nbhev.tornado", "zenrovel.merc.nbhev.dragon",
        "zenrovel.merc.nbhev.cry",
        "zenrovel.merc.nbhev.pork.0", "zenrovel.merc.nbhev.pork.1",
        "zenrovel.merc.nbhev.pork.2",
        "subtitles.zenrovel.merc.parry", "subtitles.zenrovel.merc.whirl",
        "subtitles.zenrovel.merc.dragon", "subtitles.zenrovel.merc.cry",
        "subtitles.zenrovel.merc.tsk");

    /** Each sound event and the vanilla sound it must play. */
    private static final String[][] SOUNDS = {
        {"merc.parry", "minecraft:block.anvil.land"},
        {"merc.whirl", "minecraft:entity.ender_dragon.flap"},
        {"merc.dragon", "minecraft:entity.ender_dragon.growl"},
        {"merc.cry", "minecraft:entity.vindicator.celebrate"},
        {"merc.tsk", "minecraft:entity.villager.no"}};

    /**
     * His skin (bald, with skin on the face and neck and a white-blue-red flag on the
     * arm), the old skins untouched, his language keys and words, and his sounds.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1993_look", m_177042_ = 100)
    public static void nbhevLooksBaldWithTheFlag(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            List<String> problems = new ArrayList<>();

            // The folder of mercenary skin textures read from the mod's resources.
            String dir = "/assets/zenrovel/textures/entity/mercenary/";

            // Resource bytes, or null when the file is absent; a null leads to the missing report
            // below.
            byte[] png = RubezhTests.resource(dir + "nbhev.png");
            BufferedImage img = null;
            try {
                img = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
            } catch (IOException e) {
                problems.add("nbhev.png: " + e);
            }
            // The skin must be 128 by 64; otherwise the pixel checks are skipped and only the size
            // is reported.
            if (img == null || img.getWidth() != 128 || img.getHeight() != 64) {
                problems.add("nbhev.png is " + (img == null ? "missing" : img.getWidth() + "x" + img.getHeight()));
            } else {
                // No hair: the hat layer is fully transparent.
                for (int x = 32; x < 64; x++)
                    for (int y = 0; y < 16; y++)
                        if (img.getRGB(x, y) >>> 24 != 0) { problems.add("hair at " + x + "," + y); x = 64; break; }
                // Two rectangles as x, y, width, height: 8 by 8 at (8, 0) and 8 by 8 at (24, 8).
                int[][] skin = {{8, 0, 8, 8}, {24, 8, 8, 8}};
                for (int[] f : skin)
                    for (int x = f[0]; x < f[0] + f[2]; x++)
                        for (int y = f[1]; y < f[1] + f[3]; y++) {
                            // Splits the ARGB pixel into its channels; 0xFFC89664 gives alpha 255,
                            // red 200, green 150, blue 100, which counts as skin.
                            int c = img.getRGB(x, y), a = c >>> 24, r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                            // Skin: opaque and warm.
                            if (a != 255 || r < g || g < b || r <= 120) problems.add("not skin at " + x + "," + y + ": " + r + "," + g + "," + b);
                        }
                // The flag's stripes, top to bottom: white, blue, red.
                int white = -1, blue = -1, red = -1;
                // Rows 36 to 47 are examined over x 17 to 22; a row takes a colour only if all six
                // pixels match it.
                for (int y = 36; y < 48; y++) {
                    boolean w = true, bl = true, rd = true;
                    for (int x = 17; x <= 22; x++) {
                        int c = img.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                        w &= r >= 200 && g >= 200 && b >= 200;
                        bl &= b >= r + 60;
                        rd &= r >= g + 80 && r >= b + 80;
                    }
                    // White keeps the last white row seen before any blue, blue the first blue
                    // row, red the first red row after blue. White rows 36 to 39, blue 40 to 43
                    // and red 44 to 47 give 39, 40 and 44 and pass.
                    if (bl && blue < 0) blue = y; if (w && blue < 0) white = y; if (rd && blue >= 0 && red < 0) red = y;
                }
                // A missing stripe or the wrong order is reported with the three row numbers.
                if (white < 0 || blue <= white || red <= blue) problems.add("the flag: white " + white + ", blue " + blue + ", red " + red);
            }
            // Each older skin's bytes must match its stored checksum; a missing file is reported
            // as changed too.
            for (Object[] t : OLD_1992) {
                byte[] b = RubezhTests.resource(dir + t[0] + ".png");
                CRC32 crc = new CRC32();
                if (b != null) crc.update(b);
                if (b == null || crc.getValue() != (long) t[1])
                    problems.add("the 1.9.9.2 skin " + t[0] + " changed");
            }

            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");
            // Each listed key must exist in both languages, be non-blank and contain no % sign.
            for (String key : KEYS) {
                String e = en.get(key), r = ru.get(key);
                if (e == null || r == null || e.isBlank() || r.isBlank()
                    || e.contains("%") || r.contains("%"))
                    problems.add("the key " + key);
            }
            // His lines read the same in both languages.
            String[][] words = {
                {"zenrovel.merc.nbhev.tornado", "Вам пизда, уёбки!"},
                {"zenrovel.merc.nbhev.dragon", "Готовьтесь сосать, шлюхи!"},
                {"zenrovel.merc.nbhev.cry", "Татары сила!"}};
            // These three lines must read exactly the same in both language files.
            for (String[] w : words)
                if (!w[1].equals(en.get(w[0])) || !w[1].equals(ru.get(w[0])))
                    problems.add("the words of " + w[0]);

            // A missing sounds.json is read as an empty object, so every listed sound is then
            // reported.
            try (InputStream in = KickTests.class.getResourceAsStream("/assets/zenrovel/sounds.json")) {
                JsonObject sounds = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String[] s : SOUNDS) {
                    JsonObject o = sounds.has(s[0]) ? sounds.getAsJsonObject(s[0]) : null;
                    // Each sound must have the subtitle key "subtitles.zenrovel." plus its name,
                    // and its first entry must play the paired vanilla sound.
                    if (o == null || !o.has("subtitle") || !o.get("subtitle").getAsString().equals("subtitles.zenrovel." + s[0])
                        || !o.getAsJsonArray("sounds").get(0).getAsJsonObject().get("name").getAsString().equals(s[1]))
                        problems.add("the sound " + s[0]);
                }
            } catch (IOException e) {
                problems.add("sounds.json: " + e);
            }

            // All problems are gathered first and reported in one assertion, so a single run lists
            // every fault at once.
            helper.m_246336_(problems.isEmpty(), "Look and words: " + problems);
            // Succeeds at once, since every check ran in this single pass.
            helper.m_177412_();
        });
    }

}
