package com.zenrovel.test;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.secret.TrapSurveyor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

final class SecretTestKit {

  private SecretTestKit() {}

  // ---- the carry ----------------------------------------------------------

  /** Resets the fix switches testFixes185 and testFixes184. */
  static void on185() {
    SZConfig.testFixes185 = null;
    SZConfig.testFixes184 = null;
  }

  /** Paper held for an item, by its registry name. */
  static int paper(NestBank bank, Item item) {
    return bank.orePaper.getInt(BuiltInRegistries.f_257033_.m_7981_(item).toString());
  }

  /** What already sits in the chests of the layout's ore store. */
  static int inStore(ServerLevel level, NestLayout layout, Item item) {
    List<BlockPos> cells = new ArrayList<>();
    layout.anchors().oreStore.forEach(f -> cells.add(f.pos()));
    return NestTestKit.inChests(level, cells, item);
  }

  /** Ore on the grounds: loose in the store, or on paper. */
  static int stored(ServerLevel level, Nest n, NestLayout layout, NestBank bank, Item item) {
    return inStore(level, layout, item) + paper(bank, item);
  }

  // ---- restock on site ----------------------------------------------------

  /** Every anchored cell except the ore store's. */
  static Set<BlockPos> otherAnchors(Anchors a) {
    Set<BlockPos> all = new HashSet<>();
    all.add(a.gateOutside);
    all.add(a.gateInside);
    all.addAll(a.sealCells);
    all.addAll(a.guardPosts);
    all.addAll(a.stashChests);
    all.addAll(a.treasuryChests);
    all.addAll(a.graves);
    all.addAll(a.trapSlots);
    all.addAll(a.penCells);
    // Single anchors may be null, so only those that are set are added.
    for (BlockPos p : new BlockPos[]{a.lookout, a.heartShrine, a.heartThrone, a.hoard,
        a.delivery, a.greatHall, a.wagonYard, a.backDoor, a.throneSeat, a.mineHead,
        a.smithSpot, a.larderSpot}) {
      if (p != null) all.add(p);
    }
    for (Anchors.Burrow b : a.burrows) {
      all.add(b.pos());
      all.add(b.front());
    }
    for (Anchors.TrophySlot s : a.trophySlots) {
      all.add(s.pos());
      // The cell a trophy slot faces is held as well, along with its second cell and that cell's
      // front.
      all.add(s.pos().m_121945_(s.facing()));
      if (s.second() != null) {
        all.add(s.second());
        all.add(s.second().m_121945_(s.facing()));
      }
    }
    a.forgeCells.forEach(f -> all.add(f.pos()));
    a.larderCells.forEach(f -> all.add(f.pos()));
    return all;
  }

  // ---- the study ----------------------------------------------------------

  static final int[] STUDY_DOOR = {-4, 0, 5};

  /** Places the study's door in the mini nest, facing south, and fills stone around it. */
  static void studyAt(GameTestHelper h) {
    SZConfig.testStudyAt = NestTestKit.mini(h, STUDY_DOOR[0], STUDY_DOOR[1], STUDY_DOOR[2]);
    SZConfig.testStudyOut = Direction.SOUTH;
    MineSurveyor.testIgnoreLoadedStructures = true;
    ServerLevel level = h.m_177100_();
    // Stone fills the ground around the study's door before the survey, so the study is dug into
    // solid rock.
    NestTestKit.fill(level,
        BoundingBox.m_162375_(h.m_177449_(new BlockPos(6, 0, 15)), h.m_177449_(new BlockPos(12, 8, 19))),
        Blocks.f_50069_.m_49966_());
    NestTestKit.fill(level,
        BoundingBox.m_162375_(h.m_177449_(new BlockPos(6, 0, 9)), h.m_177449_(new BlockPos(12, 0, 14))),
        Blocks.f_50069_.m_49966_());
  }

  /** A mini nest with its study surveyed and built into the world. */
  static Nest builtStudy(GameTestHelper h) {
    Nest n = NestTestKit.foundMini(h, 1);
    // Virtual blocks are cleared before the study is placed, so only the study's survey and build
    // are flushed into the world.
    n.virtual.clear();
    studyAt(h);
    SZConfig.testSecretsStudy = true;
    NestLayout layout = NestManager.layout(n);
    // Long.MAX_VALUE is passed as the last argument, so the survey does not stop early on its
    // account.
    Secrets.survey(h.m_177100_(), n, layout, Long.MAX_VALUE);
    NestMaterializer.flush(h.m_177100_(), n, true);
    NestTestKit.clearItems(h);
    return n;
  }

  /**
   * Reads the layout as solid rock: carved cells are air, and the states of ops
   * other than kinds 0 and 1 stand where they are placed. No sky light anywhere.
   */
  static StudySurveyor.Reader rockReader(NestLayout layout) {
    Long2ObjectOpenHashMap<BlockState> dress = new Long2ObjectOpenHashMap<>();
    OpList ops = layout.ops();
    for (int i = 0; i < ops.size(); i++) {
      int kind = ops.kindId(i);
      // Ops of kinds 0 and 1 are left out; every other op places its state, and the first op at a
      // cell wins.
      if (kind != 0 && kind != 1) {
        dress.putIfAbsent(ops.pos(i), ops.state(i));
      }
    }
    return new StudySurveyor.Reader() {
      @Override public BlockState state(BlockPos pos) {
        BlockState s = dress.get(pos.m_121878_());
        // A placed state comes first, then carved cells read as air, and everything else reads as
        // stone.
        return s != null ? s
            : layout.carveCells().contains(pos.m_121878_()) ? Blocks.f_50016_.m_49966_()
            : Blocks.f_50069_.m_49966_();
      }

      // A sky light of 0 everywhere makes the whole layout read as deep underground.
      @Override public int skyLight(BlockPos pos) {
        return 0;
      }
    };
  }

  // ---- found traps --------------------------------------------------------

  /** A mini-nest cell of the raised mini nest, four blocks up. */
  static BlockPos rmini(GameTestHelper h, int x, int y, int z) {
    return NestTestKit.mini(h, x, y + 4, z);
  }

  /** A mini nest founded in a block of stone, planned to a stage and built, with one trap kind on. */
  static Nest raisedMini(GameTestHelper h, String kind, int stage) {
    ServerLevel level = h.m_177100_();
    SZConfig.testSecretsTraps = true;
    SZConfig.testTrapKind = kind;
    NestTestKit.fill(level,
        BoundingBox.m_162375_(h.m_177449_(new BlockPos(4, 0, 1)), h.m_177449_(new BlockPos(14, 16, 14))),
        Blocks.f_50069_.m_49966_());
    Nest n = NestManager.found(level, MiniPlan.at(h.m_177449_(new BlockPos(4, 6, 7)), Direction.EAST, 42L),
        FoundReason.TEST);
    NestTestKit.plannedTo(n, stage);
    NestMaterializer.flush(level, n, true);
    // Virtual blocks are cleared only after the flush, and the nest is then forced hot with loose
    // items cleared, before any trap is surveyed.
    n.virtual.clear();
    NestTestKit.forceTemp(n, NestTemp.HOT);
    NestTestKit.clearItems(h);
    return n;
  }

  /** Surveys, digs and ticks a trap of this kind, asserting each step, until it is armed. */
  static Extra armedTrap(GameTestHelper h, Nest n, String kind) {
    ServerLevel level = h.m_177100_();
    NestLayout layout = NestManager.layout(n);
    Secrets.survey(level, n, layout, Long.MAX_VALUE);
    Extra e = TrapControl.trap(n, kind);
    // On failure the survey's reason is shown: the pit's reason for "pit", the gravel reason for
    // any other kind.
    h.m_246336_(e != null,
        "No " + kind + " was surveyed: " + (kind.equals("pit") ? n.secrets.pitWhy : n.secrets.gravelWhy));
    NestMaterializer.flush(level, n, true);
    NestTestKit.clearItems(h);
    // The trap must have reached state 2 after the flush before the tick is allowed to arm it.
    h.m_246336_(e.state == 2, "The " + kind + " was not dug: " + e.state + ", " + e.placed);
    TrapControl.tick(level, n, layout, level.m_46467_());
    h.m_246336_(e.trap != null && e.trap.is("armed"), "The " + kind + " is not armed");
    return e;
  }

  static TrapSurveyor.Slot slot(GameTestHelper h, NestLayout layout, String kind) {
    TrapSurveyor.Slot s = TrapSurveyor.slot(layout, kind);
    h.m_246336_(s != null, "No " + kind + " slot");
    return s;
  }

  static void onTrap(ServerPlayer player, TrapSurveyor.Slot s) {
    moveTo(player, s.at(0, 0, 0));
  }

  static void moveTo(Entity entity, BlockPos cell) {
    entity.m_7678_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5, 0F, 0F);
  }

  static int coverOpen(ServerLevel level, Extra e) {
    int open = 0;
    for (long c : e.cover) {
      // A cover cell counts as open when its block is air; the result lies between 0 and the
      // number of cover cells.
      open += level.m_8055_(BlockPos.m_122022_(c)).m_60795_() ? 1 : 0;
    }
    return open;
  }

  /** Clears to air the three-wide aisle over a slot, two deep and the slot's height up. */
  static void clearAisle(ServerLevel level, TrapSurveyor.Slot s) {
    for (int x = -1; x <= 1; x++) {
      for (int y = 0; y < s.height(); y++) {
        for (int z = 0; z <= 1; z++) {
          // Flag 2 sends the change to clients without block updates, so neighbours do not react
          // while the aisle is opened.
          level.m_7731_(s.at(x, y, z), Blocks.f_50016_.m_49966_(), 2);
        }
      }
    }
  }

  /** The mod's lang file of this name, key to text; empty if missing or unreadable. */
  static Map<String, String> lang(String name) {
    try (InputStream in =
        SecretTestKit.class.getResourceAsStream("/assets/zenrovel/lang/" + name + ".json")) {
      // A missing resource gives an empty map instead of an error; an unreadable stream is handled
      // the same way.
      if (in == null) return Map.of();
      JsonObject json = JsonParser.parseReader(
          new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      Map<String, String> map = new HashMap<>();
      json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
      return map;
    } catch (IOException e) {
      return Map.of();
    }
  }

  static void keys(Component c, Set<String> out) {
    if (c.m_214077_() instanceof TranslatableContents t) {
      out.add(t.m_237508_());
      for (Object arg : t.m_237523_()) {
        // Keys are also collected from component arguments and from siblings, so nested
        // translations are all found.
        if (arg instanceof Component a) keys(a, out);
      }
    }
    c.m_7360_().forEach(s -> keys(s, out));
  }

  /** The component's text, with translations filled in from the given lang map. */
  static String text(Component c, Map<String, String> lang) {
    StringBuilder sb = new StringBuilder();
    if (c.m_214077_() instanceof TranslatableContents t) {
      // A key missing from the lang map is used as its own format text.
      String format = lang.getOrDefault(t.m_237508_(), t.m_237508_());
      Object[] args = t.m_237523_();
      Matcher m =
          Pattern.compile("%(?:(\\d+)\\$)?s").matcher(format);
      int next = 0, last = 0;
      while (m.find()) {
        sb.append(format, last, m.start());
        int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
        // An index past the end of the arguments is written as empty text.
        Object arg = i < args.length ? args[i] : "";
        // Arguments that are components are filled in recursively with the same lang map.
        sb.append(arg instanceof Component a ? text(a, lang) : String.valueOf(arg));
        last = m.end();
      }
      // The text after the last placeholder is added, then the siblings' text follows.
      sb.append(format.substring(last));
    } else if (c.m_214077_() instanceof LiteralContents l) {
      sb.append(l.f_237368_());
    }
    c.m_7360_().forEach(s -> sb.append(text(s, lang)));
    return sb.toString();
  }

  // ---- real config files ----------------------------------------------------

  /** Writes the toml to the path, loads it, and corrects it by the mod's own spec. */
  static CommentedFileConfig cfgFile(Path path, String toml) throws IOException {
    Files.writeString(path, toml);
    // The config is synced, so writes go straight back to the file.
    CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().build();
    config.load();
    // The mod's spec corrects the loaded values, so tests see what the mod would keep.
    SZConfig.SPEC.correct(config);
    return config;
  }

  static double number(Config config, String path) {
    // A missing or non-numeric value reads as -1.
    return config.get(path) instanceof Number number ? number.doubleValue() : -1D;
  }

  // ---- the hollow, and its crows ------------------------------------------

  /** Crows on, with the hollow switches reset and the hollow not unloaded. */
  static void hollowOn() {
    on185();
    CrowTestKit.on();
    SZConfig.testCrowHollow = null;
    // Marking the hollow as not unloaded lets the crows treat it as loaded.
    SZConfig.testHollowUnloaded = false;
  }

  /** Everything of one item a bank holds on the wire: inbox, the wagon's load. */
  static int inbox(NestBank bank, Item item) {
    int count = 0;
    for (NestBank.InboxEntry e : bank.inbox) {
      // Only matching items count, summed over inbox stacks and then the wagon's load when a wagon
      // exists.
      if (e.item().m_150930_(item)) count += e.item().m_41613_();
    }
    if (bank.wagon != null) {
      for (Wagon.Entry e : bank.wagon.load) {
        if (e.stack.m_150930_(item)) count += e.stack.m_41613_();
      }
    }
    return count;
  }

  /** How much of one item the nest's crows hold from the hollow. */
  static int held(Nest n, Item item) {
    int count = 0;
    for (ItemStack stack : n.crows.hollowHold) {
      if (stack.m_150930_(item)) count += stack.m_41613_();
    }
    return count;
  }

  /** Posts a main-hand right-click on the block's top face for the player. */
  static void rightClick(ServerPlayer player, BlockPos pos) {
    MinecraftForge.EVENT_BUS.post(
        new PlayerInteractEvent.RightClickBlock(
            player, InteractionHand.MAIN_HAND, pos,
            new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
  }

  /** Remove a folder's tree. Best effort: failures are ignored. */
  static void deleteDir(Path dir) {
    // A null folder is a quiet no-op.
    if (dir == null) return;
    try (Stream<Path> walk = Files.walk(dir)) {
      // Paths are deleted in reverse order, so files go before the folders that hold them.
      walk.sorted(Comparator.reverseOrder())
          .forEach(f -> f.toFile().delete());
    } catch (IOException e) {
      // best effort
    }
  }

}
