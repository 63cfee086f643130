/*
 * GameTests that read the mod's own recipes, item-model JSON and texture PNGs from the jar and
 * hold them to fixed shapes. Each test calls setup, hands its body to ZenroVelTests.whenLoaded,
 * and ends inside that body with h.m_177412_(). The JSON helpers load a resource by path and
 * return null when it is absent, and elements, at and mid turn a model's boxes into numbers to
 * compare. png reads a texture's width and height straight from the file's bytes without decoding
 * the image.
 */
package com.zenrovel.test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the look: the recipes, the rapid crossbow's 3D model and its animation frames,
 * and the textures' sizes. The animation frames are the rest model, part for part, with only
 * the wheels, their hubs, the lever and the knob changing.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class LookTests {
    private static final String ARENA = "arena";

    /**
     * The paths start with '/', so getResourceAsStream resolves them from the classpath root
     * instead of this class's package.
     */
    private static final String MODELS = "/assets/zenrovel/models/item/";
    private static final String TEXTURES = "/assets/zenrovel/textures/";

    /** The textures' fixed sizes in pixels. */
    private static final int BALLISTA_W = 128, BALLISTA_H = 64;
    /**
     * Compared with entity/bear_trap.png in newTexturesAreThere; the ballista pair above is
     * compared with entity/ballista.png.
     */
    private static final int TRAP_W = 64, TRAP_H = 32;

    // ── The models ───────────────────────────────────────────────────────────────────────

    /** The only turn angles a model element may have. */
    private static final Set<Float> ANGLES = Set.of(-45f, -22.5f, 0f, 22.5f, 45f);

    /**
     * Adds nothing beyond ZenroVelTests.setup; every test calls it before its body.
     */
    private static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /** A json the jar carries, or null. */
    private static JsonObject json(String path) {
        // try-with-resources closes the stream whether parsing succeeds or not.
        try (InputStream in = LookTests.class.getResourceAsStream(path)) {
            // A missing resource yields null instead of an exception, so callers test the result
            // for null.
            if (in == null) return null;
            // Read as UTF-8; a JSON whose top level is not an object fails in getAsJsonObject with
            // an unchecked exception, which this catch does not cover.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            // Only read errors fall back to null.
            return null;
        }
    }

    /**
     * For example, model("rapid_crossbow") reads /assets/zenrovel/models/item/rapid_crossbow.json.
     */
    private static JsonObject model(String name) {
        return json(MODELS + name + ".json");
    }

    /** The part of a model reference after its first '/'. */
    private static String name(String ref) {
        // With no '/' indexOf gives -1, so the whole reference comes back; "zenrovel:item/x"
        // gives "x".
        return ref.substring(ref.indexOf('/') + 1);
    }

    /**
     * Indexes a model's elements by their name field; two elements with the same name leave only
     * the later one. The key set is what the frames are compared on.
     */
    private static Map<String, JsonObject> elements(JsonObject model) {
        Map<String, JsonObject> out = new HashMap<>();
        for (JsonElement e : model.getAsJsonArray("elements")) {
            JsonObject o = e.getAsJsonObject();
            out.put(o.get("name").getAsString(), o);
        }
        return out;
    }

    /**
     * axis indexes the three-number array under key, so at(e, "to", 2) is the third number of e's
     * to corner.
     */
    private static float at(JsonObject element, String key, int axis) {
        return element.getAsJsonArray(key).get(axis).getAsFloat();
    }

    /** The middle of a box on one axis. */
    private static float mid(JsonObject element, int axis) {
        // For from [4, 0, 2] and to [6, 2, 8], axis 0 gives (4 + 6) / 2 = 5.
        return (at(element, "from", axis) + at(element, "to", axis)) / 2f;
    }

    /** A png's real size, or null, read from its IHDR chunk. */
    private static int[] png(String path) {
        try (InputStream in = LookTests.class.getResourceAsStream(path)) {
            if (in == null) return null;
            // The whole file is read so both its start and its end can be checked.
            byte[] b = in.readAllBytes();
            byte[] sig = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
            // Files shorter than 33 bytes are refused before any fixed offset is read.
            if (b.length < 33) return null;
            // The first eight bytes must equal sig exactly.
            for (int i = 0; i < 8; i++) if (b[i] != sig[i]) return null;
            // Bytes 12 to 15 hold the first chunk's type and the four bytes starting eight before
            // the end hold the last chunk's type, so a truncated file fails the IEND test.
            String ihdr = new String(b, 12, 4, StandardCharsets.US_ASCII);
            String iend = new String(b, b.length - 8, 4, StandardCharsets.US_ASCII);
            if (!ihdr.equals("IHDR") || !iend.equals("IEND")) return null;
            // Width and height are the big-endian integers at offsets 16 and 20, right after the
            // IHDR type.
            return new int[]{readInt(b, 16), readInt(b, 20)};
        } catch (IOException e) {
            return null;
        }
    }

    private static int readInt(byte[] b, int at) {
        // Big-endian: bytes 00 00 01 80 give 256 + 128 = 384. Each byte is masked with 0xFF
        // because Java bytes are signed, and (byte) 0x80 would otherwise widen to -128 and set
        // every upper bit.
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16
                | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    // ── The recipes ──────────────────────────────────────────────────────────────────────

    /** Checks a 3x3 crafting recipe's result, what each cell takes, and one item its first cell refuses. */
    private static void cells(GameTestHelper h, ServerLevel level, String id,
            Item result, List<Item> want, Item wrong) {
        // The recipe is looked up as zenrovel:id; an absent one leaves the Optional empty, and the
        // message below prints the Optional itself.
        Optional<? extends Recipe<?>> recipe
                = level.m_7465_().m_44043_(new ResourceLocation("zenrovel", id));
        // The condition needs the recipe to exist, to be of type RecipeType.f_44107_ and to yield
        // an item matching result; && stops at the first false part, so get() is not reached on an
        // empty Optional.
        h.m_246336_(recipe.isPresent()
                        && recipe.get().m_6671_() == RecipeType.f_44107_
                        && recipe.get().m_8043_(level.m_9598_()).m_150930_(result),
                "The " + id + " recipe: " + recipe);
        // Cell i is matched against want.get(i), so want must list nine items in the order of the
        // recipe's ingredient list.
        List<Ingredient> cells = recipe.get().m_7527_();
        h.m_246336_(cells.size() == 9, "The " + id + " recipe has " + cells.size() + " cells, not a 3x3 grid");
        for (int i = 0; i < 9; i++) {
            h.m_246336_(cells.get(i).test(new ItemStack(want.get(i))),
                    "The " + id + " recipe, cell " + i + " does not take " + want.get(i));
        }
        // Only cell 0 is tried with wrong; what the other eight cells refuse is not checked.
        h.m_246336_(!cells.get(0).test(new ItemStack(wrong)), "The " + id + " recipe's first cell takes " + wrong);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_look_recipes", m_177042_ = 100)
    public static void recipesAreDearer(GameTestHelper h) {
        setup(h);
        // The body runs inside the callback given to ZenroVelTests.whenLoaded, and so does the
        // closing h.m_177412_().
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Here wrong, Items.f_42416_, is also the item want puts in cell 7, so cell 0 must
            // accept its own item and still refuse that one.
            cells(h, level, "rapid_module", ModItems.RAPID_MODULE.get(), List.of(
                            Items.f_42415_, Items.f_220224_, Items.f_42415_,
                            Items.f_42524_, Items.f_41913_, Items.f_42524_,
                            Items.f_42415_, Items.f_42416_, Items.f_42415_),
                    Items.f_42416_);
            cells(h, level, "ballista", ModItems.BALLISTA.get(), List.of(
                            Items.f_41913_, Items.f_42717_, Items.f_41913_,
                            Items.f_42401_, Items.f_41913_, Items.f_42401_,
                            Items.f_41911_, Items.f_41837_, Items.f_41911_),
                    Items.f_42416_);
            // The log cell and the middle cell.
            Optional<? extends Recipe<?>> ballista
                    = level.m_7465_().m_44043_(new ResourceLocation("zenrovel", "ballista"));
            // The ballista recipe is fetched again because cells returns nothing. Cell 7 must also
            // take Items.f_41838_ besides f_41837_, and cell 4 must refuse Items.f_41911_, the
            // item of cells 6 and 8.
            h.m_246336_(ballista.get().m_7527_().get(7).test(new ItemStack(Items.f_41838_))
                            && !ballista.get().m_7527_().get(4).test(new ItemStack(Items.f_41911_)),
                    "The ballista's log cell or middle cell");
            h.m_177412_();
        });
    }

    // ── The rapid crossbow's 3D ──────────────────────────────────────────────────────────

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_look_rapid", m_177042_ = 100)
    public static void rapidModelHasTwoWheelsAtTheMuzzle(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The wrapper model and its overrides.
            JsonObject wrapper = model("rapid_crossbow");
            h.m_246336_(wrapper != null && wrapper.has("overrides"), "No rapid_crossbow.json with overrides in the jar");
            Set<String> props = new HashSet<>();
            int spin = 0;
            // Each override names its model by reference; name strips the namespace and folder so
            // model can load it.
            for (JsonElement e : wrapper.getAsJsonArray("overrides")) {
                JsonObject o = e.getAsJsonObject();
                String target = name(o.get("model").getAsString());
                JsonObject m = model(target);
                h.m_246336_(m != null, "The override's model " + target + " is not in the jar");
                // Each override's model sits over a 3D base model.
                String base = name(m.getAsJsonObject("base").get("parent").getAsString());
                // The base parent must load as a model with an elements array, as the 3D models
                // have.
                h.m_246336_(model(base) != null && model(base).has("elements"),
                        target + "'s 3D base " + base + " is not in the jar");
                // props gathers every predicate key across the overrides; keys beyond the four
                // required still pass.
                props.addAll(o.getAsJsonObject("predicate").keySet());
                // Counted per override, not per distinct value, so eight overrides each carrying
                // zenrovel:spin make spin 8.
                if (o.getAsJsonObject("predicate").has("zenrovel:spin")) spin++;
            }
            h.m_246336_(props.containsAll(Set.of("zenrovel:loaded", "zenrovel:reload",
                            "zenrovel:spin", "zenrovel:one_hand")),
                    "The overrides' properties: " + props);
            // Four spin overrides, and four more one-handed.
            h.m_246336_(spin == 8, "Spin overrides (four, and four one-handed): " + spin);

            JsonObject rest = model("rapid_crossbow_3d");
            // parts, the rest model's elements by name, is what every animation frame is compared
            // with further down.
            Map<String, JsonObject> parts = elements(rest);
            JsonObject rail = parts.get("rail");
            JsonObject prod = parts.get("prod");
            h.m_246336_(rail != null && prod != null, "No rail or prod in the 3D model");
            // railTop is the height the wheel parts are measured against; prodY is the bound each
            // disc's axis-1 middle must reach.
            float railTop = at(rail, "to", 2);
            float prodY = at(prod, "from", 1);
            // The wheels: either side of the rail, ahead of the prod.
            float[] wheelX = new float[2];
            // Index 0 is the left wheel and index 1 the right, which the rail check after the loop
            // relies on.
            String[] sides = {"l", "r"};
            for (int s = 0; s < 2; s++) {
                String side = sides[s];
                JsonObject disc = parts.get("wheel_" + side + "_disc");
                JsonObject hub = parts.get("hub_" + side);
                h.m_246336_(disc != null && hub != null, "No wheel_" + side + "_disc or hub_" + side);
                // At least eight tyre boxes per wheel.
                int tyre = 0;
                for (var e : parts.entrySet()) {
                    // The prefix match covers every part named wheel_l..., the disc included; with
                    // side l, a part named wheel_l_axle passes whatever its height.
                    if (e.getKey().startsWith("wheel_" + side)) {
                        // Every wheel part but the axle and the bracket sits on top of the rail.
                        h.m_246336_(at(e.getValue(), "from", 2) >= railTop - 1f
                                        || e.getKey().contains("axle") || e.getKey().contains("bracket"),
                                e.getKey() + " is not on top");
                        // Tyres get the stricter bound: the check above allows 1 below railTop,
                        // this one none, so a tyre starting at railTop - 0.5 passes the first and
                        // fails here.
                        if (e.getKey().contains("tyre")) {
                            tyre++;
                            h.m_246336_(at(e.getValue(), "from", 2) >= railTop,
                                    e.getKey() + " is below the rail's top");
                        }
                    }
                }
                // Only a lower bound: more than eight tyre boxes also pass.
                h.m_246336_(tyre >= 8, "wheel_" + side + " has " + tyre + " tyre boxes (a 16-sided disc needs 8)");
                // The disc's axis-0 middle is kept to check that the wheels straddle the rail and
                // to place the core between them.
                wheelX[s] = mid(disc, 0);
                h.m_246336_(mid(disc, 1) >= prodY,
                        "wheel_" + side + " (y " + mid(disc, 1) + ") is behind the prod (" + prodY + ")");
                // The hub must share the disc's middle on axes 0 and 1 within 0.01 and start on
                // axis 2 no more than 0.01 under the disc's top.
                h.m_246336_(Math.abs(mid(hub, 0) - wheelX[s]) < 0.01f && Math.abs(mid(hub, 1) - mid(disc, 1)) < 0.01f
                                && at(hub, "from", 2) >= at(disc, "to", 2) - 0.01f,
                        "hub_" + side + " is not on its wheel's middle, on top");
            }
            // The left middle must lie below the rail's low axis-0 edge, the right middle above
            // its high edge.
            h.m_246336_(wheelX[0] < at(rail, "from", 0) && wheelX[1] > at(rail, "to", 0),
                    "The wheels are not either side of the rail: " + wheelX[0] + ", " + wheelX[1]);
            // The core over the rail, between the wheels.
            JsonObject core = parts.get("core");
            // A null core stops the && chain before mid reads it; the last part lets the core's
            // axis-1 middle sit up to 4 below the left disc's.
            h.m_246336_(core != null && mid(core, 0) > wheelX[0] && mid(core, 0) < wheelX[1]
                            && at(core, "from", 2) > railTop
                            && mid(core, 1) > mid(parts.get("wheel_l_disc"), 1) - 4f,
                    "The core is not between the wheels over the rail: " + core);

            // The animation frames: the rest model, part for part, with only the wheels, the
            // hubs, the lever and the knob changed.
            Set<String> moving = Set.of("lever", "knob");
            // All ten models get the rotation and uv checks; only the reload and spin frames are
            // then compared with the rest model.
            for (String suffix : List.of("", "_loaded", "_reload_1", "_reload_2", "_reload_3",
                            "_reload_4", "_spin_1", "_spin_2", "_spin_3", "_spin_4")) {
                JsonObject m = model("rapid_crossbow_3d" + suffix);
                h.m_246336_(m != null, "No rapid_crossbow_3d" + suffix);
                // Every turn legal, every uv on the texture.
                for (JsonElement e : m.getAsJsonArray("elements")) {
                    JsonObject o = e.getAsJsonObject();
                    // Elements without rotation skip the check; a rotation must use x, y or z and
                    // an angle found exactly in ANGLES, so 30 fails.
                    if (o.has("rotation")) {
                        JsonObject r = o.getAsJsonObject("rotation");
                        String axis = r.get("axis").getAsString();
                        float angle = r.get("angle").getAsFloat();
                        h.m_246336_(Set.of("x", "y", "z").contains(axis) && ANGLES.contains(angle),
                                suffix + " " + o.get("name") + ": an illegal turn " + axis + " " + angle);
                    }
                    // Every uv number of every face must lie between 0 and 16 inclusive.
                    for (var f : o.getAsJsonObject("faces").entrySet()) {
                        JsonArray uv = f.getValue().getAsJsonObject().getAsJsonArray("uv");
                        for (JsonElement c : uv) {
                            h.m_246336_(c.getAsFloat() >= 0f && c.getAsFloat() <= 16f,
                                    suffix + " " + o.get("name") + ": uv off the texture");
                        }
                    }
                }
                // The rest model and _loaded stop here.
                if (!suffix.startsWith("_spin") && !suffix.startsWith("_reload")) continue;
                Map<String, JsonObject> frame = elements(m);
                // The frame must have the same part names as the rest model, none added and none
                // dropped.
                h.m_246336_(frame.keySet().equals(parts.keySet()),
                        suffix + " has other parts than the rest model");
                boolean wheels = false;
                for (var e : frame.entrySet()) {
                    // JsonObject.equals compares the whole tree, so a part differing only in one
                    // face's uv still counts as changed.
                    if (e.getValue().equals(parts.get(e.getKey()))) continue;
                    String n = e.getKey();
                    // A changed part must be a wheel_ or hub_ part, the lever or the knob.
                    h.m_246336_(n.startsWith("wheel_") || n.startsWith("hub_") || moving.contains(n),
                            suffix + " changes " + n);
                    // wheels turns true once any wheel or hub part differs from rest; only
                    // _reload_4 and _spin_4 may leave every wheel as at rest.
                    wheels |= n.startsWith("wheel_") || n.startsWith("hub_");
                    // The spin frames leave the lever and the knob still.
                    h.m_246336_(!suffix.startsWith("_spin") || !moving.contains(n),
                            suffix + " moves the lever");
                }
                // Every frame but the fourth of each animation turns the wheels.
                h.m_246336_(wheels || suffix.endsWith("_4"),
                        suffix + " does not turn the wheels");
            }
            // Each one-handed model sits over its own 3D model.
            for (String suffix : List.of("", "_loaded", "_spin_1", "_spin_2", "_spin_3", "_spin_4")) {
                // The one-handed models cover the rest, loaded and spin states but no reload
                // frames; each base parent must be rapid_crossbow_3d with the same suffix.
                JsonObject one = model("rapid_crossbow_1h" + suffix);
                h.m_246336_(one != null && name(one.getAsJsonObject("base").get("parent").getAsString())
                                .equals("rapid_crossbow_3d" + suffix),
                        "rapid_crossbow_1h" + suffix + " is missing or not over its 3D model");
            }
            h.m_177412_();
        });
    }

    // ── The fresh textures ───────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_look_textures", m_177042_ = 100)
    public static void newTexturesAreThere(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The crossbow's texture must have the size its 3D model declares.
            JsonArray declared = model("rapid_crossbow_3d").getAsJsonArray("texture_size");
            // HashMap order is unspecified, so when several textures are wrong, which one is
            // reported first can vary.
            Map<String, int[]> want = new HashMap<>();
            want.put("item/rapid_crossbow.png",
                    new int[]{declared.get(0).getAsInt(), declared.get(1).getAsInt()});
            want.put("item/rapid_crossbow_icon.png", new int[]{16, 16});
            want.put("item/rapid_module.png", new int[]{16, 16});
            want.put("entity/ballista.png", new int[]{BALLISTA_W, BALLISTA_H});
            want.put("entity/bear_trap.png", new int[]{TRAP_W, TRAP_H});
            for (var e : want.entrySet()) {
                // png answers null for a missing file, a wrong signature, or a first or last chunk
                // type that does not match.
                int[] size = png(TEXTURES + e.getKey());
                h.m_246336_(size != null, e.getKey() + " is not a whole PNG in the jar");
                // Both dimensions must match exactly.
                h.m_246336_(size[0] == e.getValue()[0] && size[1] == e.getValue()[1],
                        e.getKey() + " is " + size[0] + "x" + size[1] + ", its model says "
                                + e.getValue()[0] + "x" + e.getValue()[1]);
            }
            h.m_177412_();
        });
    }
}
