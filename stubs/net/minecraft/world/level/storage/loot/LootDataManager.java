// Stand-in for Minecraft's LootDataManager: loot tables read from data/<ns>/loot_tables on the classpath (common entries, functions and conditions),
// plus the few vanilla tables the mod rolls or reads (livestock drops), written here in short form; Forge's LootTableLoadEvent is posted for each.
package net.minecraft.world.level.storage.loot;
import com.google.gson.*;
import java.util.*;
import net.minecraft.advancements.DataFiles;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.entries.*;
import net.minecraft.world.level.storage.loot.functions.*;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.*;
import net.minecraft.world.level.storage.loot.providers.number.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
public class LootDataManager {
  private static final Map<String, String> VANILLA = Map.ofEntries(
    Map.entry("chests/simple_dungeon", "1-3:saddle*20,golden_apple*15,enchanted_golden_apple*2,music_disc_otherside*2,music_disc_13*15,music_disc_cat*15,name_tag*20,golden_horse_armor*10,iron_horse_armor*15,diamond_horse_armor*5,book*10!;"
      + "1-4:iron_ingot*10@1-4,gold_ingot*5@1-4,bread*20,wheat*20@1-4,bucket*10,redstone*15@1-4,coal*15@1-4,melon_seeds*10@2-4,pumpkin_seeds*10@2-4,beetroot_seeds*10@2-4;3:bone*10@1-8,gunpowder*10@1-8,rotten_flesh*10@1-8,string*10@1-8"),
    gift("armorer", "chainmail_helmet,chainmail_chestplate,chainmail_leggings,chainmail_boots"), gift("butcher", "cooked_rabbit,cooked_chicken,cooked_porkchop,cooked_beef,cooked_mutton"),
    gift("cartographer", "map,paper"), gift("cleric", "redstone,lapis_lazuli"), gift("farmer", "bread,pumpkin_pie,cookie"), gift("fisherman", "cod,salmon"), gift("fletcher", "arrow*26"),
    gift("leatherworker", "leather"), gift("librarian", "book"), gift("mason", "clay"), gift("shepherd", "white_wool,orange_wool,magenta_wool,light_blue_wool,yellow_wool,lime_wool,pink_wool,gray_wool,light_gray_wool,cyan_wool,purple_wool,blue_wool,brown_wool,green_wool,red_wool,black_wool"),
    gift("toolsmith", "stone_pickaxe,stone_axe,stone_hoe,stone_shovel"), gift("weaponsmith", "stone_axe,golden_axe,iron_axe"),
    Map.entry("entities/cow", "1:beef@1-3;1:leather@0-2"), Map.entry("entities/mooshroom", "1:beef@1-3;1:leather@0-2"), Map.entry("entities/pig", "1:porkchop@1-3"),
    Map.entry("entities/sheep", "1:mutton@1-2"), Map.entry("entities/chicken", "1:chicken;1:feather@0-2"), Map.entry("entities/rabbit", "1:rabbit@0-1;1:rabbit_hide@0-1"));
  private static Map.Entry<String, String> gift(String p, String items) { return Map.entry("gameplay/hero_of_the_village/" + p + "_gift", "1:" + items); }
  private Map<ResourceLocation, LootTable> tables;
  /**
   * Builds every table on the first lookup and keeps them from then on, whereas Minecraft fills
   * its tables on each data reload.
   */
  public LootTable m_278676_(ResourceLocation id) { if (tables == null) load(); return tables.getOrDefault(id, LootTable.f_79105_); }
  private void load() {
    Map<ResourceLocation, LootTable> m = new HashMap<>();
    VANILLA.forEach((k, v) -> m.put(new ResourceLocation(k), shortForm(v)));
    // Classpath files are put after the short-form entries, so a file with the same id replaces
    // the short-form table.
    DataFiles.scan("loot_tables").forEach((id, json) -> { try { m.put(id, table(json.getAsJsonObject())); } catch (RuntimeException e) { System.err.println("Couldn't parse loot table " + id + ": " + e); } });
    tables = new HashMap<>();
    m.forEach((id, t) -> { LootTableLoadEvent e = new LootTableLoadEvent(id, t); tables.put(id, MinecraftForge.EVENT_BUS.post(e) ? LootTable.f_79105_ : e.getTable()); });
  }
  private static Item item(String id) { ResourceLocation r = ResourceLocation.m_135820_(id); return r != null && BuiltInRegistries.f_257033_.m_7804_(r) ? BuiltInRegistries.f_257033_.m_7745_(r) : null; }
  /**
   * Pools split on ';', each as rolls:entries with rolls N or min-max; an entry reads
   * name*weight@min-max! in that order, with ! adding a random enchantment, so wheat*20@1-4 gives
   * weight 20 and a count of 1 to 4.
   */
  private static LootTable shortForm(String s) {
    LootTable.Builder t = LootTable.m_79147_();
    for (String pool : s.split(";")) {
      String[] rp = pool.split(":"); LootPool.Builder p = LootPool.m_79043_().m_165133_(range(rp[0]));
      for (String e : rp[1].split(",")) {
        boolean ench = e.endsWith("!"); if (ench) e = e.substring(0, e.length() - 1);
        String count = e.contains("@") ? e.substring(e.indexOf('@') + 1) : null; if (count != null) e = e.substring(0, e.indexOf('@'));
        int w = e.contains("*") ? Integer.parseInt(e.substring(e.indexOf('*') + 1)) : 1; if (e.contains("*")) e = e.substring(0, e.indexOf('*'));
        Item i = item(e); if (i == null || i == Items.f_41852_) continue;
        LootPoolSingletonContainer.Builder<?> b = LootItem.m_79579_(i).m_79707_(w);
        if (count != null) b.m_79078_(SetItemCountFunction.m_165412_(range(count)));
        if (ench) b.m_79078_(EnchantRandomlyFunction.m_80440_());
        p.m_79076_(b);
      }
      t.m_79161_(p);
    }
    return t.m_79167_();
  }
  private static NumberProvider range(String s) { String[] a = s.split("-"); return a.length == 1 ? ConstantValue.m_165692_(Float.parseFloat(a[0])) : UniformGenerator.m_165780_(Float.parseFloat(a[0]), Float.parseFloat(a[1])); }
  private static NumberProvider number(JsonElement e) {
    if (e.isJsonPrimitive()) return ConstantValue.m_165692_(e.getAsFloat());
    JsonObject o = e.getAsJsonObject(); String type = GsonHelper.m_13851_(o, "type", o.has("n") ? "minecraft:binomial" : "minecraft:uniform");
    if (type.endsWith("binomial")) return new BinomialDistributionGenerator(number(o.get("n")), number(o.get("p")));
    if (type.endsWith("constant")) return ConstantValue.m_165692_(GsonHelper.m_13820_(o, "value", 0));
    return new UniformGenerator(number(o.get("min")), number(o.get("max")));
  }
  private static LootTable table(JsonObject j) {
    LootTable.Builder t = LootTable.m_79147_();
    for (JsonElement pe : GsonHelper.m_13832_(j, "pools", new JsonArray())) {
      JsonObject po = pe.getAsJsonObject(); LootPool.Builder p = LootPool.m_79043_().m_165133_(number(po.get("rolls")));
      if (po.has("bonus_rolls")) p.m_165135_(number(po.get("bonus_rolls")));
      if (po.has("name")) p.name(po.get("name").getAsString());
      for (JsonElement c : GsonHelper.m_13832_(po, "conditions", new JsonArray())) p.m_79080_(() -> condition(c.getAsJsonObject()));
      for (JsonElement f : GsonHelper.m_13832_(po, "functions", new JsonArray())) p.m_79078_(() -> function(f.getAsJsonObject()));
      for (JsonElement ee : GsonHelper.m_13832_(po, "entries", new JsonArray())) {
        JsonObject eo = ee.getAsJsonObject(); String type = GsonHelper.m_13851_(eo, "type", "minecraft:item"); LootPoolSingletonContainer.Builder<?> b;
        // Only item and empty entries are built and any other type is skipped, though Minecraft
        // also reads tag, group and nested-table entries; an unknown item is skipped too, where
        // Minecraft throws.
        if (type.endsWith(":item")) { Item i = item(GsonHelper.m_13906_(eo, "name")); if (i == null) continue; b = LootItem.m_79579_(i); }
        else if (type.endsWith(":empty")) b = EmptyLootItem.m_79533_();
        else continue;
        b.m_79707_(GsonHelper.m_13824_(eo, "weight", 1)).m_79711_(GsonHelper.m_13824_(eo, "quality", 0));
        for (JsonElement c : GsonHelper.m_13832_(eo, "conditions", new JsonArray())) b.m_79080_(() -> condition(c.getAsJsonObject()));
        for (JsonElement f : GsonHelper.m_13832_(eo, "functions", new JsonArray())) b.m_79078_(() -> function(f.getAsJsonObject()));
        p.m_79076_(b);
      }
      t.m_79161_(p);
    }
    for (JsonElement f : GsonHelper.m_13832_(j, "functions", new JsonArray())) t.m_79078_(() -> function(f.getAsJsonObject()));
    return t.m_79167_();
  }
  private static LootItemCondition condition(JsonObject o) {
    String type = GsonHelper.m_13906_(o, "condition");
    if (type.endsWith("random_chance")) return new LootItemRandomChanceCondition(GsonHelper.m_13820_(o, "chance", 1));
    if (type.endsWith("random_chance_with_looting")) { float ch = GsonHelper.m_13820_(o, "chance", 1), per = GsonHelper.m_13820_(o, "looting_multiplier", 0); return c -> c.m_230907_().m_188501_() < ch + looting(c) * per; }
    if (type.endsWith("killed_by_player")) return c -> c.m_78936_(LootContextParams.f_81456_);
    if (type.endsWith("inverted")) { LootItemCondition k = condition(GsonHelper.m_13930_(o, "term")); return c -> !k.test(c); }
    // Any other condition type always passes here, while Minecraft throws on an unknown type and
    // supports many more.
    return c -> true;
  }
  private static int looting(LootContext c) { return c.m_78953_(LootContextParams.f_81458_) instanceof net.minecraft.world.entity.LivingEntity k ? EnchantmentHelper.m_44930_(k) : 0; }
  private static LootItemFunction function(JsonObject o) {
    String type = GsonHelper.m_13906_(o, "function"); List<LootItemCondition> conds = new ArrayList<>();
    for (JsonElement c : GsonHelper.m_13832_(o, "conditions", new JsonArray())) conds.add(condition(c.getAsJsonObject()));
    LootItemFunction f;
    // Only these five types are built and any other leaves the stack as it is, where Minecraft
    // throws on an unknown type; set_nbt parses its tag at each roll, so bad SNBT fails only when
    // rolled, not while loading as in Minecraft.
    if (type.endsWith("set_count")) f = new SetItemCountFunction(number(o.get("count")), GsonHelper.m_13855_(o, "add", false));
    else if (type.endsWith("enchant_randomly")) { List<Enchantment> l = new ArrayList<>(); for (JsonElement e : GsonHelper.m_13832_(o, "enchantments", new JsonArray())) { Enchantment en = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation(e.getAsString())); if (en != null) l.add(en); } f = new EnchantRandomlyFunction(l); }
    else if (type.endsWith("enchant_with_levels")) { NumberProvider lv = number(o.get("levels")); boolean tr = GsonHelper.m_13855_(o, "treasure", false); f = (s, c) -> EnchantmentHelper.m_220292_(c.m_230907_(), s, lv.m_142683_(c), tr); }
    else if (type.endsWith("looting_enchant")) { NumberProvider n = number(o.get("count")); int limit = GsonHelper.m_13824_(o, "limit", 0); f = (s, c) -> { int l = looting(c); if (l > 0) { s.m_41769_(Math.round(l * n.m_142688_(c))); if (limit > 0 && s.m_41613_() > limit) s.m_41764_(limit); } return s; }; }
    else if (type.endsWith("set_nbt")) { String tag = GsonHelper.m_13906_(o, "tag"); f = (s, c) -> { try { s.m_41784_().m_128391_(TagParser.m_129359_(tag)); } catch (Exception e) { throw new JsonSyntaxException(e.getMessage()); } return s; }; }
    else f = (s, c) -> s;
    if (conds.isEmpty()) return f;
    LootItemFunction g = f; return (s, c) -> { for (LootItemCondition k : conds) if (!k.test(c)) return s; return g.apply(s, c); };
  }
}
