package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.PackSpawner;
import com.zenrovel.horde.Packs;
import com.zenrovel.hunter.HolyWater;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModCreativeTab;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Horde 1.9.5: the archer and the mutant are real, the horde pass is bounded, the new texts are translated. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HordeTests {

  private static final String ARENA = "arena";

  /** Placeholder count: a translator may reorder {@code %s} but must not add or drop one. */
  private static int placeholders(String s) {
    int count = 0;
    // Stepping by two from a '%' jumps over its following character, so an escaped "%%" counts as
    // one literal percent rather than a placeholder; a '%' at the very end of the string counts as
    // none.
    for (int i = s.indexOf('%'); i >= 0; i = s.indexOf('%', i + 2)) {
      // Only the '%' itself is checked, not a conversion letter, so "%s", "%d" and "%1$s" each
      // count once; "50%% of %s" gives 1.
      if (i + 1 < s.length() && s.charAt(i + 1) != '%') count++;
    }
    return count;
  }

  /** Every key of 1.9.5 exists in BOTH languages, is translated, and keeps its placeholders. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_horde_texts", m_177042_ = 60)
  public static void everyNewTextHasBothLanguages(GameTestHelper helper) {
    ZenroVelTests.setup(helper);

    Map<String, String> en = SecretTestKit.lang("en_us");
    Map<String, String> ru = SecretTestKit.lang("ru_ru");
    // Checking for more than 1000 keys keeps two empty or barely loaded maps from passing the
    // key-set equality by accident.
    helper.m_246336_(en.size() > 1000 && en.keySet().equals(ru.keySet()),
        "The two languages have different keys: en " + en.size() + ", ru " + ru.size());

    List<String> problems = new ArrayList<>();
    for (String key : NEW_KEYS) {
      // An absent key reads as empty, so a missing key and a blank value are reported the same
      // way, as missing.
      String a = en.getOrDefault(key, "");
      String b = ru.getOrDefault(key, "");
      if (a.isBlank() || b.isBlank()) {
        problems.add("missing " + key);
      } else if (a.equals(b)) {
        problems.add("not translated " + key);
      } else if (placeholders(a) != placeholders(b)) {
        problems.add("placeholders differ " + key);
      }
    }

    /* Every 1.9.5 sound is in sounds.json and has its subtitle. */
    JsonObject sounds;
    try (InputStream in = HordeTests.class.getResourceAsStream(
        "/assets/zenrovel/sounds.json")) {
      // If the resource is absent the assert fails here, before the parser is ever handed a null
      // stream.
      helper.m_246336_(in != null, "No sounds.json");
      sounds = JsonParser.parseReader(
          new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    int newSounds = 0;
    for (String name : ModSounds.ALL) {
      // Only sounds named with these prefixes count as belonging to this version; every other
      // sound in ModSounds.ALL is skipped and does not raise the count.
      if (!name.startsWith("archer.") && !name.equals("captain.volley")
          && !name.startsWith("mutant.") && !name.startsWith("mutant_head.")) continue;
      newSounds++;
      String subtitle = "subtitles.zenrovel." + name;
      /* The deflect and leap sounds may have their subtitles outside the new keys. */
      boolean later = (name.equals("mutant.deflect") || name.equals("mutant.leap"))
          && en.containsKey(subtitle) && ru.containsKey(subtitle);
      // A new sound fails when sounds.json lacks it or its subtitle key is not among NEW_KEYS,
      // unless it is one of the two sounds whose subtitle only has to exist in both languages.
      if (!sounds.has(name) || (!NEW_KEYS.contains(subtitle) && !later)) {
        problems.add("sound " + name + " without its subtitle");
      }
    }
    // The floor of 14 catches a prefix rename that would quietly drop sounds from the check above.
    helper.m_246336_(newSounds >= 14, "Only " + newSounds + " new sound events");
    helper.m_246336_(problems.isEmpty(), "The 1.9.5 texts: " + problems);

    /* The help lists the volley and the mutant tips. */
    helper.m_246336_(HelpCommands.TIPS.contains("volley") && HelpCommands.TIPS.contains("mutant")
            && HelpCommands.TIPS.size() >= 22,
        "The tips: " + HelpCommands.TIPS);

    /* The mutant's tip also tells of the hunters' weapons. */
    helper.m_246336_(ru.get("zenrovel.help.tip.mutant.more").contains("Капкан")
            && en.get("zenrovel.help.tip.mutant.more").contains("bear trap"),
        "The mutant's tip says nothing of the hunters' weapons");

    // Succeeding here only after every assert has passed means the first failed assert is the one
    // reported.
    helper.m_177412_();
  }

  /** The archer and the mutant are real entities, and their eggs are in the tabs. */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_horde_registries", m_177042_ = 60)
  public static void newRegistriesAreComplete(GameTestHelper helper) {
    ZenroVelTests.setup(helper);
    ServerLevel level = helper.m_177100_();

    helper.m_246336_(DefaultAttributes.m_22301_(ModEntities.ARCHER.get())
            && DefaultAttributes.m_22301_(ModEntities.MUTANT.get()),
        "The archer or the mutant has no attributes");
    for (net.minecraft.world.entity.EntityType<?> type : java.util.List.of(
        ModEntities.MUTANT_ROCK.get(), ModEntities.MUTANT_HEAD.get())) {
      net.minecraft.world.entity.Entity e = type.m_20615_(level);
      // The rock and the head must be plain entities; a living one would need default attributes
      // like the archer and the mutant.
      helper.m_246336_(e != null && !(e instanceof net.minecraft.world.entity.LivingEntity),
          "Not a plain entity: " + type);
      // Entities made only for checking are discarded right away so they never reach the level.
      e.m_146870_();
    }
    net.minecraft.world.entity.Entity archer = ModEntities.ARCHER.get().m_20615_(level);
    net.minecraft.world.entity.Entity mutant = ModEntities.MUTANT.get().m_20615_(level);
    // The pattern bindings only hold when the instanceof test succeeds, so a creation returning
    // null fails the assert instead of throwing.
    helper.m_246336_(archer instanceof net.minecraft.world.entity.LivingEntity a
            && a.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_) > 0
            && mutant instanceof net.minecraft.world.entity.LivingEntity m
            && m.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_) > 0,
        "The archer or the mutant cannot be made");
    archer.m_146870_();
    mutant.m_146870_();

    /* The eggs are in the spawn eggs tab, and the mod's own tab carries them and the head. */
    CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
        level.m_246046_(), false, level.m_9598_());
    CreativeModeTab eggs =
        BuiltInRegistries.f_279662_.m_123013_(CreativeModeTabs.f_256731_);
    // A tab's items are filled only after its contents are built with the display parameters;
    // reading the items before this would show an empty tab.
    eggs.m_269498_(params);
    java.util.function.Function<Item, Boolean> inEggs = item ->
        eggs.m_260957_().stream().anyMatch(s -> s.m_150930_(item));
    helper.m_246336_(inEggs.apply(ModItems.ARCHER_SPAWN_EGG.get())
            && inEggs.apply(ModItems.MUTANT_SPAWN_EGG.get()),
        "An egg is not in the spawn eggs tab");

    CreativeModeTab own = ModCreativeTab.SMART_ZOMBIES.get();
    own.m_269498_(params);
    for (Item item : java.util.List.of(ModItems.ARCHER_SPAWN_EGG.get(),
        ModItems.MUTANT_SPAWN_EGG.get(), ModItems.MUTANT_HEAD.get())) {
      helper.m_246336_(ModCreativeTab.shown(item)
              && own.m_260957_().stream().anyMatch(s -> s.m_150930_(item)),
          item + " is not in the mod's tab");
    }
    /* The rock has no item. */
    helper.m_246336_(!net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(
        new net.minecraft.resources.ResourceLocation("zenrovel", "mutant_rock")),
        "The rock has an item");

    // The network version must equal the mod's declared version, so one is never bumped without
    // the other; a missing mod container compares against "none" and fails.
    helper.m_246336_(ModNetwork.VERSION.equals(net.minecraftforge.fml.ModList.get()
            .getModContainerById("zenrovel")
            .map(c -> c.getModInfo().getVersion().toString()).orElse("none")),
        "The network version is not the mod's: " + ModNetwork.VERSION);
    helper.m_177412_();
  }

  /** The keys the mod added this version. */
  static final java.util.List<String> NEW_KEYS = java.util.List.of(
      "item.zenrovel.archer_spawn_egg", "entity.zenrovel.archer",
      "zenrovel.help.cmd.pack", "zenrovel.help.cmd.pack.full", "zenrovel.help.cmd.pack.out",
      "zenrovel.command.pack.done", "zenrovel.command.pack.none",
      "subtitles.zenrovel.archer.shoot", "subtitles.zenrovel.captain.volley",
      "zenrovel.help.tip.volley", "zenrovel.help.tip.volley.text", "zenrovel.help.tip.volley.more",
      "zenrovel.volley.warn",
      "entity.zenrovel.mutant", "entity.zenrovel.mutant_rock",
      "item.zenrovel.mutant_spawn_egg",
      "zenrovel.mutant.bar", "zenrovel.mutant.comes", "zenrovel.mutant.left",
      "zenrovel.mutant.bar2", "zenrovel.mutant.phase",
      "zenrovel.mutant.slain",
      "item.zenrovel.mutant_head", "item.zenrovel.mutant_head.tip",
      "item.zenrovel.mutant_head.place",
      "entity.zenrovel.mutant_head", "advancements.zenrovel.mutant_slain.title",
      "advancements.zenrovel.mutant_slain.description",
      "message.zenrovel.bloodmoon.lastwave",
      "zenrovel.command.mutant.done", "zenrovel.command.mutant.none",
      "zenrovel.help.cmd.mutant", "zenrovel.help.cmd.mutant.full", "zenrovel.help.cmd.mutant.out",
      "subtitles.zenrovel.mutant.ambient", "subtitles.zenrovel.mutant.hurt",
      "subtitles.zenrovel.mutant.death", "subtitles.zenrovel.mutant.slam",
      "subtitles.zenrovel.mutant.charge", "subtitles.zenrovel.mutant.stunned",
      "subtitles.zenrovel.mutant.throw", "subtitles.zenrovel.mutant.roar",
      "subtitles.zenrovel.mutant.devour", "subtitles.zenrovel.mutant.club",
      "subtitles.zenrovel.mutant.grab", "subtitles.zenrovel.mutant_head.roar",
      "zenrovel.help.tip.mutant", "zenrovel.help.tip.mutant.text",
      "zenrovel.help.tip.mutant.more");

  /**
   * The pack pass stays bounded.
   *
   * <p>Four players and a full pack of 120: each turn makes at most one pass, a round of turns
   * visits every eligible player once, nothing is made while the pack is full, and each sweep
   * discards at most 64 until none of the pack is left.</p>
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_horde_bounded", m_177042_ = 100)
  public static void packPassStaysBounded(GameTestHelper helper) {
    ZenroVelTests.setup(helper);
    HordeTestKit.packsOn();

    ZenroVelTests.whenLoaded(helper, () -> {
      ServerLevel level = helper.m_177100_();
      java.util.List<ServerPlayer> players = new java.util.ArrayList<>();
      for (int i = 0; i < 4; i++) {
        // The four players stand 4 blocks apart along x, so every one of them is near the packs
        // built below.
        players.add(HordeTestKit.player(helper, helper.m_177227_(new Vec3(2.5 + i * 4, 42, 8.5))));
      }

      java.util.List<net.minecraft.world.entity.monster.Zombie> mine = new java.util.ArrayList<>();
      for (int p = 0; p < 20; p++) {
        // Twenty packs of six on a 5 by 4 grid with a 3-block step: p = 7 is placed at (1 + 2·3,
        // 2, 1 + 1·3) = (7, 2, 4), and 20 × 6 gives the full 120.
        mine.addAll(HordeTestKit.pack(helper, 6, new net.minecraft.core.BlockPos(1 + p % 5 * 3, 2, 1 + p / 5 * 3), true));
      }
      helper.m_246336_(mine.size() == 120 && Packs.live() >= 120,
          "Not 120 pack zombies: " + mine.size() + " (" + Packs.live() + " live)");

      int spawned = Packs.spawned;
      int passes = Packs.passes;
      // A round is one turn for each player in the level, not each eligible player; every turn is
      // still limited to one pass.
      int round = level.m_6907_().size();
      /* A round of turns must make one pass for each eligible player. */
      long eligible = level.m_6907_().stream().filter(PackSpawner::eligible).count();

      for (int i = 0; i < round; i++) {
        // The counter is sampled before each turn so every single turn is held to at most one pass
        // on its own.
        int emptyBefore = Packs.passes;
        PackSpawner.tick(level);
        helper.m_246336_(Packs.passes - emptyBefore <= 1, "One turn made "
            + (Packs.passes - emptyBefore) + " passes");
      }
      // The total across the round has to equal the eligible count exactly; the at-least-4 check
      // keeps a round with no eligible players from passing as zero equals zero.
      helper.m_246336_(eligible >= 4 && Packs.passes - passes == eligible,
          "A round of " + round + " turns made " + (Packs.passes - passes) + " passes for " + eligible
              + " players (" + PackSpawner.lastWhy + ")");
      // With 120 already about, a pass may spawn nothing, and the recorded reason has to start
      // with "full".
      helper.m_246336_(Packs.spawned == spawned && PackSpawner.lastWhy.startsWith("full"),
          "A pass made a pack with 120 about (" + PackSpawner.lastWhy + ")");

      /* One sweep discards at most 64, so it cannot clear all 120. */
      Packs.testNight = false;
      // Turning off the test night lets the sweep discard pack members at all.
      int first = Packs.sweep(64);
      long left = mine.stream().filter(net.minecraft.world.entity.Entity::m_6084_).count();
      // With a bound of 64, at least 120 − 64 = 56 of the pack must still be alive after one
      // sweep.
      helper.m_246336_(first >= 1 && first <= 64 && left >= 120 - 64,
          "One sweep discarded " + first + ", " + left + " of 120 left");

      // Four further sweeps of up to 64 give 320 of headroom for the rest of the 120; the loop
      // stops early once none is alive.
      for (int i = 0; i < 4 && mine.stream().anyMatch(net.minecraft.world.entity.Entity::m_6084_); i++) {
        helper.m_246336_(Packs.sweep(64) <= 64, "A sweep went over its bound");
      }
      helper.m_246336_(mine.stream().noneMatch(net.minecraft.world.entity.Entity::m_6084_),
          "The sweeps left " + mine.stream().filter(net.minecraft.world.entity.Entity::m_6084_).count());

      players.forEach(p -> ZenroVelTests.leave(helper, p));
      helper.m_177412_();
    });
  }

  /**
   * The mutant has 200 health and 10 armour, a diamond sword and the heavy bolt hurt him as the
   * combat formula says, and {@code /sz pack} and {@code /sz mutant} call a pack and a mutant away
   * from the player.
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_horde_balance", m_177042_ = 400)
  public static void mutantBalanceAndTestCommands(GameTestHelper helper) {
    ZenroVelTests.setup(helper);
    SZConfig.testMutant = true;
    // An empty set switches off the mutant's special acts, so only the plain hits below change his
    // health.
    MutantZombie.testSpecials = java.util.EnumSet.noneOf(MutantZombie.Act.class);
    /* Make the land round the arena tick for the commands. */
    HqTestKit.tickAround(helper, 40);
    ZenroVelTests.whenLoaded(helper, () -> helper.m_177425_().m_177552_(() -> {
      /* The ring 30 blocks round the arena must tick. */
      BlockPos o = helper.m_177449_(new BlockPos(8, 2, 2));
      // Eight points on a circle of radius 30, one every 45 degrees; a = 1 gives an offset of (21,
      // 0, 21).
      for (int a = 0; a < 8; a++) {
        double r = Math.PI / 4 * a;
        net.minecraft.core.BlockPos at = o.m_7918_(
            (int) Math.round(Math.cos(r) * 30), 0, (int) Math.round(Math.sin(r) * 30));
        helper.m_246336_(helper.m_177100_().m_143340_(at),
            "The ring round the arena does not tick yet at " + at);
      }
    }).m_177562_(() -> {
      ServerLevel level = helper.m_177100_();
      ServerPlayer op = HordeTestKit.player(helper, new Vec3(8.5, 2, 2.5), false);

      MutantZombie m = HordeTestKit.mutant(helper, 8, 12, true);
      float health = m.m_21233_();
      float armour = (float) m.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
      float toughness = (float) m.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_);
      helper.m_246336_(health == 200 && armour == 10,
          "The mutant: " + health + " health, armour " + armour);

      /* A diamond sword hits for 1 plus its damage: 7. */
      float sword = 1 + ((net.minecraft.world.item.SwordItem) Items.f_42388_).m_43299_();
      // Clearing the invulnerability timer lets this hit land at once instead of being swallowed
      // as a repeat hit.
      m.f_19802_ = 0;
      m.m_6469_(level.m_269111_().m_269075_(op), sword);
      float lost = health - m.m_21223_();
      // The health lost must match the vanilla armour formula within 0.01, so a hidden reduction
      // or bonus in the mutant would show here.
      float formula = CombatRules.m_19272_(sword, armour, toughness);
      helper.m_246336_(sword == 7 && Math.abs(lost - formula) < 0.01f,
          "A diamond sword took " + lost + " (the formula: " + formula + ", sword " + sword + ")");
      /* Between 30 and 45 diamond-sword hits to kill him. */
      int hits = (int) Math.ceil(health / formula);
      helper.m_246336_(hits >= 30 && hits <= 45, "Diamond-sword hits to kill him: " + hits);
      /* Five heavy bolts kill him, at most seven when he has fed to the full. */
      float bolt = CombatRules.m_19272_(
          com.zenrovel.hunter.HunterRules.boltDamage(m, SZConfig.huntersBallistaDamage()),
          armour, toughness);
      int bolts = (int) Math.ceil(health / bolt);
      // A fully fed mutant has every devour's healing added to his health before the bolts are
      // counted.
      int fed = (int) Math.ceil((health + SZConfig.mutantMaxDevours() * SZConfig.mutantDevourHeal()) / bolt);
      helper.m_246336_(bolts == 5 && fed <= 7, "Heavy bolts to kill him: " + bolts
          + ", fed " + fed + " (a bolt " + bolt + ")");
      m.m_146870_();

      /* /sz pack calls a pack at least 20 blocks from the player; up to three more tries. */
      NestTestKit.CommandRun pack = NestTestKit.command(helper, "sz pack", op);
      // Spawning can fail on a bad spot, so the command is tried up to four times in all; the
      // first success ends the loop.
      for (int t = 1; t < 4 && pack.result() < 1; t++) pack = NestTestKit.command(helper, "sz pack", op);
      /* Every pack member near the player is counted. */
      java.util.List<net.minecraft.world.entity.monster.Zombie> members =
          level.m_6443_(net.minecraft.world.entity.monster.Zombie.class,
              op.m_20191_().m_82400_(60), Packs::member);
      // The count the command reports must match the members actually found within 60 blocks, so
      // no spawned zombie is lost or counted twice.
      helper.m_246336_(pack.result() >= 1
              && pack.result() == members.size()
              && pack.has("zenrovel.command.pack.done")
              && members.stream().allMatch(z -> z.m_20270_(op) >= 20),
          "/sz pack: " + pack.result() + ", found " + members.size() + " (" + PackSpawner.lastWhy + "): "
              + pack.said() + " ring: " + ring(helper, op));
      // Members are removed so they do not land in the mutant search below.
      members.forEach(z -> z.m_146870_());

      /* /sz mutant calls one wild mutant at least 14 blocks from the player. */
      NestTestKit.CommandRun summon = NestTestKit.command(helper, "sz mutant", op);
      // Retries stop on a result of exactly 1, the single mutant the command is meant to make.
      for (int t = 1; t < 4 && summon.result() != 1; t++) summon = NestTestKit.command(helper, "sz mutant", op);
      java.util.List<MutantZombie> mutants = level.m_45976_(MutantZombie.class,
          op.m_20191_().m_82400_(40));
      helper.m_246336_(summon.result() == 1 && summon.has("zenrovel.command.mutant.done")
              && mutants.size() == 1 && mutants.get(0).isWild()
              && mutants.get(0).m_20270_(op) >= 14,
          "/sz mutant: " + summon.said() + ", found " + mutants.size() + " ring: " + ring(helper, op));
      mutants.forEach(net.minecraft.world.entity.Entity::m_146870_);

      // The forced ticking is undone before the test ends so later tests do not inherit it.
      HqTestKit.untick(level);
      ZenroVelTests.leave(helper, op);
      helper.m_177412_();
    }));
  }

  /**
   * The ring 30 blocks round the player in one line a failed assert can read: the player, the arena,
   * and for every corner of the ring whether it ticks, the surface, the block under it, the pack spot
   * there and whether a player is near.
   */
  static String ring(GameTestHelper helper, ServerPlayer op) {
    ServerLevel level = helper.m_177100_();
    StringBuilder b = new StringBuilder("op ").append(op.m_20183_())
        .append(" arena ").append(helper.m_177449_(net.minecraft.core.BlockPos.f_121853_));
    for (int a = 0; a < 8; a++) {
      double r = Math.PI / 4 * a;
      // Math.floor of each coordinate, so a negative position rounds toward lower blocks and
      // matches the block the ring point stands in.
      int x = Mth.m_14107_(op.m_20185_() + Math.cos(r) * 30), z = Mth.m_14107_(op.m_20189_() + Math.sin(r) * 30);
      int surface = level.m_6924_(
          net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
      net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(x, surface, z);
      b.append(" | ").append(x).append(",").append(z)
          .append(" tick ").append(level.m_143340_(at))
          .append(" surf ").append(surface)
          .append(" under ").append(level.m_8055_(at.m_7495_()).m_60734_())
          .append(" spot ").append(PackSpawner.spot(level, op.m_20182_(), x, z))
          .append(" pl ").append(level.m_45914_(x + .5, surface, z + .5, 24));
    }
    return b.toString();
  }

  /**
   * The hunters' weapons against the mutant: hunters and mercenaries count him a foe, a decoy does
   * not draw him though a plain noise does, holy water hurts and lights him and frightens him half
   * as long as a zombie, and a bear trap bites him but does not hold him.
   */
  @GameTest(m_177046_ = ARENA, m_177043_ = "sz_195_horde_weapons", m_177042_ = 200)
  public static void huntersWeaponsAgainstTheMutant(GameTestHelper helper) {
    ZenroVelTests.setup(helper);
    // Turning off fire immunity lets the holy water check see him set alight.
    MutantZombie.testFireImmune = false;
    SZConfig.testMutant = true;
    MutantZombie.testSpecials = java.util.EnumSet.noneOf(MutantZombie.Act.class);

    ZenroVelTests.whenLoaded(helper, () -> {
      ServerLevel level = helper.m_177100_();
      MutantZombie m = HordeTestKit.mutant(helper, 4, 4, true);
      net.minecraft.world.entity.monster.Zombie zombie = HunterTestKit.zombie(helper, 12, 4);

      /* Hunters and mercenaries both count the mutant as a foe. */
      helper.m_246336_(com.zenrovel.hunter.HunterRules.foe(m)
          && com.zenrovel.merc.MercRules.foe(m), "The mercenaries would not fight the mutant");

      /* A decoy draws the zombie but not the mutant; a plain noise reaches him, so the decoy
       * check means something. */
      long now = level.m_46467_();
      Vec3 spot = helper.m_177227_(new Vec3(8.5, 2, 8.5));
      Vec3 decoyAt = spot.m_82520_(0, 1, 0);
      com.zenrovel.hunter.HunterArrow decoy = com.zenrovel.hunter.HunterArrow.at(level,
          decoyAt.f_82479_, decoyAt.f_82480_, decoyAt.f_82481_, com.zenrovel.hunter.ArrowKind.DECOY);
      com.zenrovel.ai.Hearing.emit(level, spot, 16, decoy);
      com.zenrovel.ai.ZombieMind mutantMind = com.zenrovel.ai.ZombieMind.get(m);
      com.zenrovel.ai.ZombieMind zombieMind = com.zenrovel.ai.ZombieMind.get(zombie);
      helper.m_246336_(mutantMind != null && zombieMind != null, "No minds");
      helper.m_246336_(zombieMind.hasInterest(now) && !mutantMind.hasInterest(now),
          "The decoy: the zombie " + zombieMind.hasInterest(now)
          + ", the mutant " + mutantMind.hasInterest(now));
      // A null source stands for a plain noise; had the mutant not heard it, the decoy check above
      // would prove nothing.
      com.zenrovel.ai.Hearing.emit(level, spot, 16, null);
      helper.m_246336_(mutantMind.hasInterest(now),
          "A plain noise does not reach the mutant either (the check above proves nothing)");
      // Interest is cleared so the plain noise does not carry into later checks.
      mutantMind.clearInterest();

      /* Holy water hurts and lights the mutant, and frightens him half as long as a zombie. */
      decoy.m_146870_();
      float before = m.m_21223_();
      // The mutant is given 14 and the zombie 4; the expected fright lengths are 20 and 40 ticks.
      HolyWater.touch(m, null, null, 14, spot);
      HolyWater.touch(zombie, null, null, 4, spot);
      net.minecraft.world.effect.MobEffectInstance mutantFright =
          m.m_21124_(com.zenrovel.registry.ModEffects.FRIGHTENED.get());
      net.minecraft.world.effect.MobEffectInstance zombieFright =
          zombie.m_21124_(com.zenrovel.registry.ModEffects.FRIGHTENED.get());
      helper.m_246336_(m.m_21223_() < before && m.m_6060_(),
          "Holy water did not hurt the mutant: " + m.m_21223_() + " of " + before);
      helper.m_246336_(mutantFright != null && mutantFright.m_19557_() == 20
          && zombieFright != null && zombieFright.m_19557_() == 40,
          "Frightened: the mutant " + mutantFright + ", the zombie " + zombieFright);
      // The fright and the fire are taken off so neither one moves him or alters his health during
      // the trap check.
      m.m_21195_(com.zenrovel.registry.ModEffects.FRIGHTENED.get());
      m.m_20095_();
      zombie.m_146870_();

      /* A bear trap under the mutant. */
      m.f_19802_ = 0;
      net.minecraft.core.BlockPos under = helper.m_177449_(new net.minecraft.core.BlockPos(4, 2, 4));
      com.zenrovel.fort.block.BearTrapBlockEntity trap = FortTestKit.trap(helper, 4, 4,
          net.minecraft.core.Direction.NORTH, null);
      // A one-element array lets the later lambda read the health captured before the trap
      // snapped.
      float[] health = {m.m_21223_()};
      /* Wait for the trap to snap, then check that it bit him but does not hold him. */
      helper.m_177425_().m_177552_(() -> {
        helper.m_246336_(!trap.armed(),
            "(the trap has not snapped: the mutant at " + HordeTestKit.at(helper, m)
                + ", on the ground " + m.m_20096_() + ")");
      }).m_177544_(5).m_177562_(() -> {
        helper.m_246336_(m.m_21223_() < health[0], "The trap did not bite the mutant");
        // No hold may remain anywhere: no caught entity, no holding block state, and no hold
        // modifier on the movement speed.
        helper.m_246336_(trap.caught() == null
                && !level.m_8055_(under).m_61143_(com.zenrovel.fort.block.BearTrapBlock.HOLDING)
                && (m.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_)
                    .m_22111_(com.zenrovel.fort.block.BearTrapBlock.HOLD_ID) == null),
            "The trap holds the mutant: caught " + trap.caught());
        /* The trap stays in its place, shut. */
        helper.m_246336_(!trap.m_58901_() && !trap.armed(), "The trap did not stay shut where it was");
        m.m_146870_();
        // The trap block is removed so nothing is left in the arena for later tests.
        level.m_7471_(under, false);
      }).m_177543_();
    });
  }
}
