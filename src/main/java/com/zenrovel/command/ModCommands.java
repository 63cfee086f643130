/*
 * Registers the /zenrovel command tree when Forge fires RegisterCommandsEvent, and implements the
 * handlers for most of its leaves: blood moon and lava diagnostics, pack and mutant spawns, the
 * mod's day, nest management, site inspection and raid control. Each handler reads the command
 * source, finds a nest by id or by nearness to the source, calls into the nest, raid and event
 * classes, and answers with translatable chat components. Many of those replies are ChatUi buttons
 * that run further /zenrovel commands, so the nest summary and its sections link to each other.
 * Refusals return 0, and successes return 1 or a count, which can itself be 0. Commands that write
 * nest memory directly then call NestManager.data.
 */
package com.zenrovel.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.Hearing;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.horde.PackSpawner;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.WellFed;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDecor;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidMortar;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.site.HillScorer;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.nest.site.SiteFinder;
import com.zenrovel.nest.site.SiteRules;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.HandWork;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.reward.Sides;
import com.zenrovel.warrior.Warband;
import com.zenrovel.world.LavaScan;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** The {@code /zenrovel} command tree: help, nest and raid administration, diagnostics and the mod's own day. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class ModCommands {

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private ModCommands() {
    }

    /** Every nest section, in display order — the {@code /zenrovel nest info <id> <section>} argument. */
    static final List<String> SECTIONS = List.of("parts", "treasury", "forge", "farm", "raids", "crows", "hq");
    /**
     * This word expands to every entry of SECTIONS in nestSection, in SECTIONS order, and it is
     * also the last button the summary page adds.
     */
    static final String ALL = "all";
    /**
     * This word is accepted beside the sections but is not in SECTIONS, so nest info <id> all does
     * not render it. sectionLines routes it to LessonCommands.lines.
     */
    static final String LESSONS = "lessons";
    /**
     * This is everything nestSection accepts and suggests: the seven SECTIONS followed by all and
     * lessons, in an unmodifiable list from toList. An unknown word is answered with one button
     * per entry of this list.
     */
    private static final List<String> SECTION_WORDS = Stream.concat(SECTIONS.stream(), Stream.of(ALL, LESSONS))
            .toList();

    /**
     * This prefix starts every command string built into buttons, pagers and suggestions. For
     * example, CMD + " nest info " + 7 gives /zenrovel nest info 7.
     */
    private static final String CMD = "/zenrovel";

    /** The permission behind every management command (permission level 2). */
    public static final Predicate<CommandSourceStack> OPERATOR = s -> s.m_6761_(2);

    /** The highest day {@code /zenrovel day set} accepts. */
    public static final int MAX_DAY = 1_000_000;

    /**
     * The whole tree is built in one register call on the event's dispatcher. The help and
     * mercenary branches are added without op(), so this class puts no permission check on them,
     * and every other branch goes through op(). A bare /zenrovel runs help with an empty topic.
     * Subtrees from the helper command classes are grafted in, and the forge branch receives the
     * event's build context.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The argument bounds below are the validation several handlers rely on. Day runs
        // 0..MAX_DAY, noise radius 1..128 with 32 when omitted, nest add count 1..128, grow days
        // 1..3650, and forget index 1..16; ids and pages are at least 1. info with no id passes
        // -1, meaning the nearest nest. debug with no argument flips the current
        // DebugLabels.enabled value.
        LiteralCommandNode<CommandSourceStack> root = event.getDispatcher().register(Commands.m_82127_("zenrovel")
                .executes(ctx -> HelpCommands.help(ctx.getSource(), ""))
                .then(HelpCommands.help())
                .then(MercCommands.mercs())
                .then(op(CrowCommands.tower()))
                .then(op(VillageCommands.villages()))
                .then(op(Commands.m_82127_("debug")
                        .executes(ctx -> setDebug(ctx.getSource(), !DebugLabels.enabled))
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(ctx -> setDebug(ctx.getSource(), BoolArgumentType.getBool(ctx, "enabled"))))))
                .then(op(Commands.m_82127_("bloodmoon")
                        .then(Commands.m_82127_("start").executes(ctx -> bloodMoon(ctx.getSource(), true)))
                        .then(Commands.m_82127_("stop").executes(ctx -> bloodMoon(ctx.getSource(), false)))
                        .then(Commands.m_82127_("lava")
                                .executes(ctx -> bloodMoonLava(ctx.getSource(), ctx.getSource().m_81375_()))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> bloodMoonLava(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))))
                .then(op(Commands.m_82127_("pack")
                        .executes(ctx -> pack(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> pack(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))))
                .then(op(DefenceCommands.defence()))
                .then(op(LessonCommands.lessons()))
                .then(op(LevelCommands.difficulty()))
                .then(op(Commands.m_82127_("mutant")
                        .executes(ctx -> mutant(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> mutant(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))))
                .then(op(Commands.m_82127_("day")
                        .executes(ctx -> day(ctx.getSource()))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("day", IntegerArgumentType.integer(0, MAX_DAY))
                                        .executes(ctx -> daySet(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "day")))))))
                .then(op(Commands.m_82127_("noise")
                        .executes(ctx -> noise(ctx.getSource(), 32))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 128))
                                .executes(ctx -> noise(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))))))
                .then(op(Commands.m_82127_("nest")
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> nestList(ctx.getSource(), 1))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestList(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "page")))))
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> nestInfo(ctx.getSource(), -1))
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestInfo(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))
                                        // `/zenrovel nest info <id> <section>` re-renders just that part of
                                        // the nest — the section buttons' target (see nestSection).
                                        .then(Commands.m_82129_("section", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                                        SECTION_WORDS, b))
                                                .executes(ctx -> nestSection(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"),
                                                        StringArgumentType.getString(ctx, "section"))))))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 128))
                                                .executes(ctx -> nestAdd(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"),
                                                        IntegerArgumentType.getInteger(ctx, "count"), "random"))
                                                .then(Commands.m_82129_("kind", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                                                ResidentKind.COMMAND_KINDS, b))
                                                        .executes(ctx -> nestAdd(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                                StringArgumentType.getString(ctx, "kind")))))))
                        .then(Commands.m_82127_("adopt")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                                .executes(ctx -> nestAdopt(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"),
                                                        EntityArgument.m_91467_(ctx, "targets"))))))
                        .then(Commands.m_82127_("abandon")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestAbandon(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(here())
                        .then(Commands.m_82127_("grow")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 3650))
                                                .executes(ctx -> nestGrow(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"),
                                                        IntegerArgumentType.getInteger(ctx, "days"))))))
                        .then(Commands.m_82127_("convert")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestConvert(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), false))
                                        .then(Commands.m_82127_("all")
                                                .executes(ctx -> nestConvert(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"), true)))))
                        .then(Commands.m_82127_("captain")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestCaptain(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(Commands.m_82127_("materialize")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestMaterialize(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(Commands.m_82127_("show")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestShow(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(Commands.m_82127_("wake")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestWake(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(Commands.m_82127_("sleep")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestSleep(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(Commands.m_82127_("alarm")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> nestAlarm(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(ForgeCommands.forge(event.getBuildContext()))
                        .then(ForgeCommands.larder())
                        .then(CrowCommands.crows())
                        .then(ScoutCommands.scout())
                        .then(ScoutCommands.map())
                        .then(SecretCommands.secrets())
                        .then(SecretCommands.chronicle())
                        .then(SecretCommands.diary())
                        .then(SecretCommands.trap())
                        // `/zenrovel nest found` — run the site finder for real and report the chosen site,
                        // or the rules that refused every candidate.
                        .then(Commands.m_82127_("found").executes(ctx -> nestFound(ctx.getSource())))
                        // `/zenrovel nest site` — read the hillside verdict for the looked-at column.
                        .then(Commands.m_82127_("site").executes(ctx -> nestSite(ctx.getSource())))))
                .then(op(raid())));
        // This runs after register because it needs the returned root node, and HelpCommands.alias
        // receives both the dispatcher and that node.
        HelpCommands.alias(event.getDispatcher(), root);
    }

    /** The operator-only tier: every tree wrapped in this requires {@link #OPERATOR}. */
    private static LiteralArgumentBuilder<CommandSourceStack> op(LiteralArgumentBuilder<CommandSourceStack> lit) {
        // Brigadier's requires replaces any requirement already set on lit, so a subtree passed
        // here carries exactly OPERATOR at its root. Its children are reachable only through that
        // root.
        return lit.requires(OPERATOR);
    }

    /** The {@code raid} subtree: list, info, start, village, stop, home, cart, scout, targets and forget. */
    private static LiteralArgumentBuilder<CommandSourceStack> raid() {
        // The raid leaves pass sentinels in place of optional arguments. id -1 means the nest
        // nearest the source (info, stop, home, targets), and a null player with false flags means
        // a plain start. forget passes index 0 both with no word and with all, which raidForget
        // treats as clearing everything. home reuses raidStop with home set to true.
        return Commands.m_82127_("raid")
                .then(Commands.m_82127_("list")
                        .executes(ctx -> raidList(ctx.getSource(), 1))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidList(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "page")))))
                .then(Commands.m_82127_("info")
                        .executes(ctx -> raidInfo(ctx.getSource(), -1))
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidInfo(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id")))))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidStart(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"), null, false, false))
                                .then(Commands.m_82127_("fast")
                                        .executes(ctx -> raidStart(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), null, false, true)))
                                .then(Commands.m_82127_("here")
                                        .executes(ctx -> raidStart(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), null, true, false))
                                        .then(Commands.m_82127_("fast")
                                                .executes(ctx -> raidStart(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"), null,
                                                        true, true))))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> raidStart(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                EntityArgument.m_91474_(ctx, "player"), false, false))
                                        .then(Commands.m_82127_("fast")
                                                .executes(ctx -> raidStart(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id"),
                                                        EntityArgument.m_91474_(ctx, "player"), false, true))))))
                .then(Commands.m_82127_("village")
                        .executes(ctx -> raidVillageNear(ctx.getSource(), false))
                        .then(Commands.m_82127_("fast")
                                .executes(ctx -> raidVillageNear(ctx.getSource(), true)))
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidVillage(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"), false))
                                .then(Commands.m_82127_("fast")
                                        .executes(ctx -> raidVillage(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), true)))))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> raidStop(ctx.getSource(), -1, false))
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidStop(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"), false))))
                .then(Commands.m_82127_("home")
                        .executes(ctx -> raidStop(ctx.getSource(), -1, true))
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidStop(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"), true))))
                .then(Commands.m_82127_("cart").executes(ctx -> raidCart(ctx.getSource())))
                .then(Commands.m_82127_("scout")
                        .executes(ctx -> raidScout(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> raidScout(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("targets")
                        .executes(ctx -> raidTargets(ctx.getSource(), -1, 1))
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidTargets(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"), 1))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> raidTargets(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                IntegerArgumentType.getInteger(ctx, "page"))))))
                .then(Commands.m_82127_("forget")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> raidForget(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"), 0))
                                .then(Commands.m_82127_("all")
                                        .executes(ctx -> raidForget(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), 0)))
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1, 16))
                                        .executes(ctx -> raidForget(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                IntegerArgumentType.getInteger(ctx, "index"))))));
    }

    /** {@code /zenrovel nest here <north|south|east|west>} — one literal per horizontal facing. */
    private static LiteralArgumentBuilder<CommandSourceStack> here() {
        // There is one literal per horizontal direction, named by facing.m_122433_(), so the valid
        // words come from Direction.Plane.HORIZONTAL rather than from a string argument. Plain
        // nest here has no executes and needs one of these words.
        var lit = Commands.m_82127_("here");
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Each lambda captures its own loop variable, so each literal passes its own direction
            // to nestHere.
            lit.then(Commands.m_82127_(facing.m_122433_())
                    .executes(ctx -> nestHere(ctx.getSource(), facing)));
        }
        return lit;
    }

    /**
     * Writes the static DebugLabels.enabled flag, which is shared across every level, confirms
     * with the on or off text, and always returns 1.
     */
    private static int setDebug(CommandSourceStack source, boolean on) {
        DebugLabels.enabled = on;
        source.m_288197_(() -> Component.m_237115_(on
                ? "zenrovel.command.debug.on" : "zenrovel.command.debug.off"), true);
        return 1;
    }

    /** {@code /zenrovel day} — the mod's day beside the vanilla day, with a fix button when saved data
     * remembers a later day than the mod's clock shows. */
    private static int day(CommandSourceStack source) {
        // The day report always uses the server's overworld, whatever level the source stands in.
        ServerLevel overworld = source.m_81377_().m_129783_();
        long now = ModDays.day(overworld);
        // This is floor division by the 24,000-tick day. A time of 50,000 gives day 2, and a
        // negative time rounds down instead of toward zero.
        long vanilla = Math.floorDiv(overworld.m_46468_(), 24_000);
        long remembered = rememberedDay(overworld);
        var lines = new ArrayList<Component>();
        lines.add(ChatUi.heading("zenrovel.command.day.head"));
        lines.add(Component.m_237110_("zenrovel.command.day.now", ChatUi.num(now), ChatUi.num(vanilla)));
        // There are three outcomes. Saved data ahead of the mod's clock warns and offers a
        // prefilled day set, saved data at or behind it is reported as fine, and a negative
        // remembered day adds no line. For example, now 40 with remembered 52 gives a button
        // suggesting /zenrovel day set 52.
        if (remembered > now) {
            lines.add(ChatUi.no(Component.m_237110_("zenrovel.command.day.behind", ChatUi.num(remembered)), null)
                    .m_130946_(" ").m_7220_(ChatUi.suggest("zenrovel.command.day.fix",
                            CMD + " day set " + remembered, "zenrovel.command.day.fix.hover", remembered)));
        } else if (remembered >= 0) {
            lines.add(ChatUi.ok(Component.m_237110_("zenrovel.command.day.fine", ChatUi.num(remembered))));
        }
        ChatUi.send(source, lines);
        return 1;
    }

    /** {@code /zenrovel day set <N>} — set the mod's day; the change is logged with who made it. */
    private static int daySet(CommandSourceStack source, int day) {
        // The old day is read before ModDays.set so the log line and the reply can show both
        // values. The argument bounds already keep day within 0..MAX_DAY.
        ServerLevel overworld = source.m_81377_().m_129783_();
        long was = ModDays.day(overworld);
        ModDays.set(overworld, day);
        ZenroVel.LOGGER.info("The mod's day set from {} to {} by {}", was, day, source.m_81368_());
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.day.set", ChatUi.num(day),
                ChatUi.num(was)), true);
        return 1;
    }

    /** The latest day recorded in saved data — used by /zenrovel day to notice drift. */
    public static long rememberedDay(ServerLevel overworld) {
        // The scan starts from the blood moon's recorded day, so with no living nests the result
        // is that value alone.
        long best = BloodMoonData.get(overworld).moonDay;
        for (Nest n : NestManager.nests(overworld)) {
            // Abandoned or dissolved nests are skipped, so dates kept on dead nests never raise
            // the warning in the day report.
            if (n.isAlive() && !n.dissolved) {
                // Each living nest contributes the largest of its founding day, stage day and last
                // raid day, and the overall maximum wins.
                best = Math.max(best, Math.max(n.founded, Math.max(n.stageDay, n.memory.lastRaidDay)));
            }
        }
        return best;
    }

    /**
     * Starts or stops the blood moon in the overworld. Only a start can be refused, when
     * BloodMoon.forceStart returns false. A stop is reported as done whatever forceStop did, and
     * both successes return 1.
     */
    private static int bloodMoon(CommandSourceStack source, boolean start) {
        ServerLevel level = source.m_81377_().m_129783_();
        if (start) {
            if (!BloodMoon.forceStart(level)) {
                source.m_81352_(Component.m_237115_("zenrovel.command.bloodmoon.off"));
                return 0;
            }
        } else {
            BloodMoon.forceStop(level);
        }
        source.m_288197_(() -> Component.m_237115_(
                start ? "zenrovel.command.bloodmoon.start" : "zenrovel.command.bloodmoon.stop"), true);
        return 1;
    }

    /** {@code /zenrovel pack [player]} — spawn a pack aimed at a player; returns how many were made. */
    private static int pack(CommandSourceStack source, ServerPlayer player) {
        // The pack spawns in the level taken from the target player, not from the source. made is
        // the number PackSpawner.command produced, and it becomes the command result.
        int made = PackSpawner.command(player.m_284548_(), player);
        // A count of zero or less is reported as nothing spawned, and the command returns 0.
        if (made <= 0) {
            source.m_81352_(Component.m_237110_("zenrovel.command.pack.none", player.m_6302_()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.pack.done", made, player.m_6302_()), true);
        return made;
    }

    /** {@code /zenrovel mutant [player]} — send one mutant at a player and report where it appeared. */
    private static int mutant(CommandSourceStack source, ServerPlayer player) {
        // A null from MutantArrival.command means no mutant appeared, which fails the command with
        // the player's name in the message.
        MutantZombie made = MutantArrival.command(player.m_284548_(), player);
        if (made == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.mutant.none", player.m_6302_()));
            return 0;
        }
        // The coordinates are assembled by hand as x y z from the mutant's block position, in the
        // same shape pos() produces.
        String at = made.m_20183_().m_123341_() + " " + made.m_20183_().m_123342_()
                + " " + made.m_20183_().m_123343_();
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.mutant.done", player.m_6302_(), at), true);
        return 1;
    }

    /** {@code /zenrovel bloodmoon lava [player]} — what the lava watch knows about a player: home, the
     * water/lava cells found, the remembered spots, the player's level and tonight's deaths. */
    private static int bloodMoonLava(CommandSourceStack source, ServerPlayer player) {
        // The report always reads the overworld's blood moon data, even when the named player is
        // in another level.
        ServerLevel level = source.m_81377_().m_129783_();
        BloodMoonData data = BloodMoonData.get(level);
        LavaWatch.Probe probe = LavaWatch.probe(level, data, player);
        UUID who = player.m_20148_();
        int lavaLevel = LavaWatch.levelFor(level, data, who);
        // probe.home() may be null, and then the no-home text takes the place of the coordinates.
        Component nearest = probe.home() == null
                ? Component.m_237115_("zenrovel.command.bloodmoon.lava.nohome")
                : Component.m_237113_(pos(probe.home().pos()));
        // A cell count at or above SZConfig.waterLavaCells() is wrapped in the enough message, and
        // below that the bare number is shown.
        Component cells = probe.cells() >= SZConfig.waterLavaCells()
                ? Component.m_237110_("zenrovel.command.bloodmoon.lava.enough", probe.cells())
                : Component.m_237113_(Integer.toString(probe.cells()));
        // A spot is fresh when its day is at least the mod day minus waterRememberDays. On day 30
        // with 5 remembered days, spots from day 25 on are listed.
        long freshAfter = ModDays.day(level) - SZConfig.waterRememberDays();
        java.util.List<BloodMoonData.LavaSpot> mine = data.spotsOf(who).stream()
                .filter(s -> s.day >= freshAfter).toList();
        MutableComponent remembered = Component.m_237119_();
        if (mine.isEmpty()) {
            remembered.m_7220_(Component.m_237115_("zenrovel.command.bloodmoon.lava.nospots"));
        }
        // The spots are joined with semicolons. The source index is clamped to 0..1 before it
        // picks a translation, so an out-of-range src still lands on one of two keys.
        for (int i = 0; i < mine.size(); i++) {
            BloodMoonData.LavaSpot s = mine.get(i);
            remembered.m_130946_(i > 0 ? "; " : "").m_7220_(Component.m_237110_("zenrovel.command.bloodmoon.lava.spot",
                    s.x, s.z, s.day, Component.m_237115_("zenrovel.lava.source." + Mth.m_14045_(s.src, 0, 1))));
        }
        // Deaths only count while a blood moon is active.
        int deaths = data.active ? data.lavaDeaths.getOrDefault(who, 0) : 0;
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.bloodmoon.lava",
                player.m_6302_(), nearest, cells, probe.sections(),
                Component.m_237115_("zenrovel.lava.level." + lavaLevel), deaths, remembered), false);
        // The result is the water/lava cell count, raised to at least 1, so an empty probe still
        // counts as success.
        return Math.max(1, probe.cells());
    }

    /**
     * Lists the nests of the source's level one page at a time through ChatUi.page. Each row
     * carries its status line, a raid stage for living nests under raid, an info button and a
     * teleport when one exists. The result is the total nest count, not the number of rows on the
     * page.
     */
    private static int nestList(CommandSourceStack source, int page) {
        List<Nest> list = NestManager.nests(source.m_81372_());
        // With no nests, nothing is paged and the result is 0.
        if (list.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("zenrovel.command.nest.none"), false);
            return 0;
        }
        var lines = new ArrayList<Component>();
        lines.add(ChatUi.heading("zenrovel.ui.nest.list", ChatUi.num(list.size())));
        for (Nest n : ChatUi.page(list, page)) {
            MutableComponent line = nestLine(source, n).m_6881_();
            // Only living, undissolved nests have their bank checked for a raid, so a raid left on
            // a dead nest is not shown.
            Raid r = n.isAlive() && !n.dissolved ? NestManager.bank(source.m_81372_(), n).raid : null;
            if (r != null) {
                line.m_7220_(Component.m_237110_("message.zenrovel.nest.list.raid", stage(r)));
            }
            line.m_130946_(" ").m_7220_(ChatUi.button("zenrovel.ui.info",
                    CMD + " nest info " + n.id, "zenrovel.ui.info.hover", n.id));
            // The teleport target is resolved in the server's overworld, even though the list
            // comes from the source's level.
            Component tp = teleport(source.m_81377_().m_129783_(), n);
            if (tp != null) {
                line.m_130946_(" ").m_7220_(tp);
            }
            lines.add(line);
        }
        // A null pager adds no line, and the page count is derived from the full list size.
        Component pager = ChatUi.pager(CMD + " nest list", page, ChatUi.pages(list.size()));
        if (pager != null) {
            lines.add(pager);
        }
        ChatUi.send(source, lines);
        return list.size();
    }

    /** A tp button aimed at {@code cell} — or at the nearest standable cell within three above or below it,
     * falling back to a surface teleport at that column. */
    private static Component teleportNear(ServerLevel level, BlockPos cell, String hover) {
        // The loop tries offsets 0, -1, +1, -2, +2, -3, +3 from cell as up runs 0..6. Even up
        // gives up/2 and odd up gives -((up+1)/2), so nearer cells are tried first, and the
        // negative offset goes before the positive one at equal distance.
        for (int up = 0; up <= 6; up++) {
            BlockPos spot = cell.m_6630_(up % 2 == 0 ? up / 2 : -((up + 1) / 2));
            // The first cell that LavaScan.standable accepts becomes the teleport target.
            if (LavaScan.standable(level, spot)) {
                return ChatUi.teleport(spot, hover);
            }
        }
        // If none of the seven cells is standable, the button falls back to ChatUi.surface at the
        // same x and z. That button has its own hover key and ignores the hover passed in.
        return ChatUi.surface(cell.m_123341_(), cell.m_123343_(), "zenrovel.ui.tp.surface");
    }

    /** The "go there" button for a nest — the remembered outer gate, else the cached layout's outer gate, else a
     * spot near the heart; null when the nest has none of them. */
    @Nullable
    private static Component teleport(ServerLevel overworld, Nest n) {
        // The preference order is the remembered anchors' outer gate, then the cached layout's
        // outer gate, then the heart. NestManager.layoutCached is only consulted when memory has
        // no gate.
        BlockPos gate = n.memory.anchors != null ? n.memory.anchors.gateOut() : null;
        if (gate == null) {
            var layout = NestManager.layoutCached(n);
            gate = layout != null ? layout.anchors().gateOutside : null;
        }
        if (gate != null) {
            return ChatUi.teleport(gate, "zenrovel.ui.tp.hover");
        }
        // The heart fallback goes through teleportNear, starting from n.heart.m_7494_(). A nest
        // with no gate and no heart gets null, and callers then leave the button out.
        return n.heart != null
                ? teleportNear(overworld, n.heart.m_7494_(), "zenrovel.ui.tp.heart") : null;
    }

    /**
     * With id -1, from the bare nest info, this picks the nest whose gate is nearest the source,
     * in any state. An explicit id must exist, and the error names the id only when one was given.
     */
    private static int nestInfo(CommandSourceStack source, int id) {
        ServerLevel overworld = source.m_81372_();
        Nest n = id > 0 ? NestManager.byId(overworld, id) : nearestNest(source);
        if (n == null) {
            source.m_81352_(id > 0
                    ? Component.m_237110_("zenrovel.command.nest.unknown", id)
                    : Component.m_237115_("zenrovel.command.nest.none"));
            return 0;
        }
        ChatUi.send(source, summary(source, n));
        return 1;
    }

    /** The nest's overview page: one status line per section, each with a button to its details. */
    private static List<Component> summary(CommandSourceStack source, Nest n) {
        ServerLevel overworld = source.m_81372_();
        // The bank is fetched once and reused for the forge and raid rows below.
        var bank = NestManager.bank(overworld, n);
        var lines = new ArrayList<Component>();
        lines.add(ChatUi.heading("zenrovel.ui.nest.head", n.id));
        lines.add(nestLine(source, n));
        // While founding, the nest waits for its two founders to come back.
        if (n.state == NestState.FOUNDING && !n.dissolved) {
            // voices counts the founders still out. foundersBack 0 gives 2 and 1 gives 1, while 2
            // or more falls through to the none message.
            int voices = 2 - n.foundersBack;
            lines.add(voices > 0
                    ? Component.m_237110_("message.zenrovel.nest.info.founders", voices)
                    : Component.m_237115_("message.zenrovel.nest.info.founders.none"));
        }
        // u[3] counts parts in state 3, and any such part marks the row blocked with that count.
        // u[2] is shown against the total number of unitState entries, with the mine count third.
        int[] u = units(n);
        lines.add(section(n, "parts", u[3] > 0
                        ? Component.m_237110_("zenrovel.ui.why.blocked", u[3]) : null,
                Component.m_237110_("zenrovel.ui.sum.parts", ChatUi.num(u[2]),
                        ChatUi.num(n.unitState.length), ChatUi.num(n.mines.size()))));
        // The treasury row counts as empty only when both the value and the stack count are at
        // most zero.
        lines.add(section(n, "treasury", n.treasure.value <= 0 && n.treasure.stacks <= 0
                        ? Component.m_237115_("zenrovel.ui.why.empty") : null,
                Component.m_237110_("zenrovel.ui.sum.treasury", ChatUi.num(n.treasure.value),
                        ChatUi.num(n.oreStore.dug))));
        lines.add(section(n, "forge", ForgeCommands.why(overworld, n, bank),
                ForgeCommands.infoLine(overworld, n)));
        // The farm line counts the wanted farm rooms (hq and zoo aside) and names the first one not built.
        int wanted = 0;
        int done = 0;
        Component farmWhy = null;
        // Only the first unfinished wanted room supplies farmWhy. An existing room names its
        // state, and a missing one asks SecretCommands.farmWhy why it is absent. State 2 is the
        // built state throughout this class: here, in hqWhy and in farmLines.
        for (String kind : Farmstead.KINDS) {
            if (!Farmstead.on(n, kind) || "hq".equals(kind) || "zoo".equals(kind)) {
                continue;
            }
            wanted++;
            Extra e = NestExtras.of(n, kind);
            if (e != null && e.state == 2) {
                done++;
            } else if (farmWhy == null) {
                farmWhy = Component.m_237110_("zenrovel.ui.why.room",
                        Component.m_237115_("zenrovel.secret." + kind),
                        e != null ? Component.m_237115_("zenrovel.secret.state." + SecretCommands.state(e.state))
                                : Component.m_237115_("zenrovel.secret.why." + SecretCommands.farmWhy(n, kind)));
            }
        }
        // With no wanted rooms, the row names the farmstead option as off rather than showing 0 of
        // 0 as done.
        lines.add(section(n, "farm", wanted == 0
                        ? Component.m_237110_("zenrovel.ui.why.off", "farmstead") : farmWhy,
                Component.m_237110_("zenrovel.ui.sum.farm", ChatUi.num(done), ChatUi.num(wanted))));
        // A raid is reported only for living, undissolved nests, even when the bank still holds
        // one.
        Raid r = n.isAlive() && !n.dissolved ? bank.raid : null;
        if (r != null) {
            // c[0] is the members loaded in the level and c[1] the members held on paper, as
            // raidMembers returns them.
            int[] c = raidMembers(overworld, bank, r);
            lines.add(section(n, "raids", null, Component.m_237110_("message.zenrovel.nest.info.raid",
                    stage(r), pos(r.target), c[0], c[1], r.lost, cart(r))));
        } else {
            // No raid: name what holds it back — raids off, then the stage floor.
            int m = RaidSettings.current().minStage();
            // For example, with minStage 2 a stage 1 nest gets the stage reason. A stage 2 nest
            // with no raid under way is marked ok, because no reason holds it back.
            Component why = !SZConfig.raidsEnabled()
                    ? Component.m_237110_("zenrovel.ui.why.off", "raids.enabled")
                    : n.stage < m ? Component.m_237110_("zenrovel.ui.why.stage", m) : null;
            lines.add(section(n, "raids", why,
                    Component.m_237110_("zenrovel.ui.sum.raids.none", ChatUi.num(n.memory.targets.size()))));
        }
        // The crow row shows the crows at home against CrowFlock.cap for the nest's current stage
        // and the current crow settings.
        lines.add(section(n, "crows", CrowCommands.why(overworld, n),
                Component.m_237110_("zenrovel.ui.sum.crows", ChatUi.num(n.crows.home),
                        ChatUi.num(CrowFlock.cap(n.stage, CrowSettings.get())))));
        lines.add(section(n, "hq", hqWhy(n), hqSum(n)));
        // The closing button renders every section at once through the all word.
        lines.add(sectionButton(n.id, ALL));
        return lines;
    }

    /** Why the hq line is not ok; null once the headquarters is built. */
    @Nullable
    private static Component hqWhy(Nest n) {
        // The checks run in order: hq disabled in config, then no hq extra recorded (with
        // SecretCommands.farmWhy giving the reason), then an extra that exists but is not built
        // yet.
        if (!SZConfig.hqEnabled()) {
            return Component.m_237110_("zenrovel.ui.why.off", "hq.enabled");
        }
        Extra e = NestExtras.of(n, "hq");
        if (e == null) {
            return Component.m_237110_("zenrovel.ui.why.room",
                    Component.m_237115_("zenrovel.secret.hq"),
                    Component.m_237115_("zenrovel.secret.why." + SecretCommands.farmWhy(n, "hq")));
        }
        // Only state 2 clears the reason. Any other state is named through SecretCommands.state.
        return e.state == 2 ? null : Component.m_237110_("zenrovel.ui.why.room",
                Component.m_237115_("zenrovel.secret.hq"),
                Component.m_237115_("zenrovel.secret.state." + SecretCommands.state(e.state)));
    }

    /** The one-line hq summary: built or not, with the map and dossier counts. */
    private static Component hqSum(Nest n) {
        // The room counts as built when Hq.done returns an extra, and only then are the map and
        // dossier counts shown.
        Extra e = Hq.done(n);
        return Component.m_237110_("zenrovel.ui.sum.hq", e == null
                ? Component.m_237115_("zenrovel.ui.sum.hq.none") : Component.m_237110_("zenrovel.ui.sum.hq.built",
                ChatUi.num(maps(n)), ChatUi.num(n.dossiers.list.size())));
    }

    private static int maps(Nest n) {
        // Counts the remembered targets whose map field is set; both the hq summary and the hq
        // section show this number as the maps held.
        int m = 0;
        for (NestMemory.TargetMemory t : n.memory.targets) {
            m += t.map != null ? 1 : 0;
        }
        return m;
    }

    /** The hq section: the room with a teleport, its displays, decor, captain, papers, maps, dossiers and village
     * boards, followed by the scout lines. */
    private static List<Component> hqLines(ServerLevel overworld, Nest n) {
        var lines = new ArrayList<Component>();
        Component why = hqWhy(n);
        Extra e = Hq.done(n);
        // Any reason, or no finished room, gives the short form: the not-built line, a countdown
        // when hq is enabled but no extra exists yet, and the scout lines.
        if (why != null || e == null) {
            lines.add(ChatUi.no(Component.m_237115_("zenrovel.ui.hq.none"), why));
            if (SZConfig.hqEnabled() && NestExtras.of(n, "hq") == null) {
                // Seconds until the hq room is due to be tried.
                int k = Farmstead.index("hq");
                // farmAt[k] is a tick deadline. The gap to the level's time is divided by 20 ticks
                // per second and clamped at zero, so a deadline of 12,000 at time 10,000 shows 100
                // seconds, and a passed deadline shows 0.
                lines.add(Component.m_237110_("zenrovel.ui.hq.next",
                        ChatUi.num(Math.max(0, (n.secrets.farmAt[k] - overworld.m_46467_()) / 20))));
            }
            // The scout lines are read against the server's overworld, in both the short form and
            // the full form.
            lines.addAll(ScoutCommands.lines(overworld.m_7654_().m_129783_(), n));
            return lines;
        }
        // The room's shown position is the first entry of e.cells, unpacked by BlockPos.m_122022_.
        // The cave flag picks the cave or rock wording.
        BlockPos d = BlockPos.m_122022_(e.cells[0]);
        // The teleport aims six blocks from e.spot(0) along e.face.m_122424_(), and teleportNear
        // then searches that column for a standable cell.
        lines.add(ChatUi.ok(Component.m_237110_("zenrovel.ui.hq.room",
                d.m_123341_() + " " + d.m_123342_() + " " + d.m_123343_(),
                Component.m_237115_(e.cave ? "zenrovel.ui.hq.cave" : "zenrovel.ui.hq.rock")))
                .m_130946_(" ").m_7220_(teleportNear(overworld.m_7654_().m_129783_(),
                        e.spot(0).m_5484_(e.face.m_122424_(), 6), "zenrovel.ui.tp.hq")));
        // stand holds the two counts from Hq.standing, shown in that order in the displays line.
        int[] stand = Hq.standing(overworld, n, e);
        lines.add(Component.m_237110_("zenrovel.ui.hq.displays",
                ChatUi.num(stand[0]), ChatUi.num(stand[1])));
        // The decor state is off by config, finished, or in progress as HqDecor.at out of the size
        // of HqDecor.plan.
        lines.add(Component.m_237110_("zenrovel.ui.hq.decor", !HqDecor.on()
                ? Component.m_237110_("zenrovel.ui.hq.off", "hq.decor")
                : HqDecor.done(e) ? Component.m_237115_("zenrovel.ui.hq.decor.done")
                : Component.m_237110_("zenrovel.ui.hq.decor.going",
                        ChatUi.num(HqDecor.at(e)), ChatUi.num(HqDecor.plan(e).size()))));
        // The captain is off by config, at work when HqDuty.captainAtWork holds, and away
        // otherwise.
        Component captain = Component.m_237115_(!SZConfig.hqCaptain() ? "zenrovel.ui.hq.captain.off"
                : HqDuty.captainAtWork(overworld, n)
                        ? "zenrovel.ui.hq.captain.day" : "zenrovel.ui.hq.captain.away");
        lines.add(Component.m_237110_("zenrovel.ui.hq.captain", captain));
        // A value of -1 from Hq.wrote is shown as a dash, and any other value as a number.
        long wrote = Hq.wrote(e);
        lines.add(Component.m_237110_("zenrovel.ui.hq.papers", Component.m_237115_(Hq.due(n)
                        ? "zenrovel.ui.hq.papers.due" : "zenrovel.ui.hq.papers.done"),
                wrote == -1 ? "-" : ChatUi.num(wrote)));
        lines.add(Component.m_237110_("zenrovel.ui.hq.maps", ChatUi.num(maps(n)),
                Component.m_237110_(SZConfig.hqMap() ? "zenrovel.ui.hq.on" : "zenrovel.ui.hq.off", "hq.map")));
        lines.add(Component.m_237110_("zenrovel.ui.hq.dossiers", ChatUi.num(n.dossiers.list.size()),
                Component.m_237110_(SZConfig.hqDossiers() ? "zenrovel.ui.hq.on" : "zenrovel.ui.hq.off", "hq.dossiers")));
        // Village board lines come from VillageMaps when it is on. Otherwise a single fixed line
        // takes their place.
        if (VillageMaps.on()) {
            lines.addAll(VillageMaps.infoLines(overworld.m_7654_().m_129783_(), n));
        } else {
            lines.add(Component.m_237115_("zenrovel.ui.hq.villages"));
        }
        lines.addAll(ScoutCommands.lines(overworld.m_7654_().m_129783_(), n));
        return lines;
    }

    /** One summary row: the status, marked ok or with its why, followed by the section's button. */
    private static Component section(Nest n, String section, @Nullable Component why, Component status) {
        // A null reason marks the status ok, and any reason marks it not ok and carries the reason
        // beside it.
        MutableComponent line = why == null ? ChatUi.ok(status) : ChatUi.no(status, why);
        return line.m_130946_(" ").m_7220_(sectionButton(n.id, section));
    }

    /** The drill-down button itself — one part of the nest, by name. */
    private static MutableComponent sectionButton(int id, String section) {
        // The label and the hover both use the section's translation. Clicking runs, for example,
        // /zenrovel nest info 7 forge.
        return ChatUi.button("zenrovel.ui.section." + section,
                CMD + " nest info " + id + " " + section,
                "zenrovel.ui.section.hover", Component.m_237115_("zenrovel.ui.section." + section));
    }

    /** Counts of the nest's parts by state (states clamped to 0..3). */
    private static int[] units(Nest n) {
        // There are four buckets, indexes 0 to 3. States are signed bytes, so a stored -1 lands in
        // bucket 0 and a stored 7 lands in bucket 3.
        int[] out = new int[4];
        for (byte s : n.unitState) {
            out[Math.max(0, Math.min(3, s))]++;
        }
        return out;
    }

    /** {@code /zenrovel nest info <id> <section>} — render one section (or all of them) with a back button;
     * an unknown word is answered with the buttons of the known sections. */
    private static int nestSection(CommandSourceStack source, int id, String word) {
        // Any state is accepted, so abandoned and dissolved nests can still be inspected; only an
        // unknown id is refused.
        Nest n = NestManager.byId(source.m_81372_(), id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.unknown", id));
            return 0;
        }
        // The word is lowercased with Locale.ROOT, so FORGE and Forge match whatever the server's
        // locale, while the error echoes the word as typed.
        String key = word.toLowerCase(Locale.ROOT);
        // An unknown word returns 0 with a button for each accepted word, all and lessons
        // included.
        if (!SECTION_WORDS.contains(key)) {
            var known = Component.m_237110_("zenrovel.ui.section.unknown", word);
            for (String s : SECTION_WORDS) {
                known.m_130946_(" ").m_7220_(sectionButton(id, s));
            }
            source.m_81352_(known);
            return 0;
        }
        var lines = new ArrayList<Component>();
        // all expands to SECTIONS in order, each under its own heading. Any other accepted word
        // renders only itself.
        for (String s : ALL.equals(key) ? SECTIONS : List.of(key)) {
            lines.add(ChatUi.heading("zenrovel.ui.head",
                    Component.m_237115_("zenrovel.ui.section." + s), n.id));
            lines.addAll(sectionLines(source, n, s));
        }
        // The back button returns to the summary page of the same id.
        lines.add(ChatUi.button("zenrovel.ui.back", CMD + " nest info " + id,
                "zenrovel.ui.back.hover", id));
        ChatUi.send(source, lines);
        return 1;
    }

    /**
     * Sends one section word to its renderer. The raids section is the raid lines plus one
     * LessonCommands.line, while lessons alone gives the full LessonCommands.lines. A word with no
     * case yields an empty list.
     */
    private static List<Component> sectionLines(CommandSourceStack source, Nest n, String s) {
        ServerLevel overworld = source.m_81372_();
        return switch (s) {
            case "parts" -> partsLines(source, n);
            case "treasury" -> treasuryLines(overworld, n);
            case "forge" -> ForgeCommands.lines(overworld, n);
            case "farm" -> farmLines(overworld, n);
            case "raids" -> {
                var both = new ArrayList<>(raidsLines(source, n));
                both.add(LessonCommands.line(overworld, n));
                yield both;
            }
            case LESSONS -> LessonCommands.lines(overworld, n);
            case "crows" -> CrowCommands.lines(overworld, n);
            case "hq" -> hqLines(overworld, n);
            default -> List.of();
        };
    }

    /**
     * Details the nest's structure and population: site and facing, heart, part counts, mines,
     * virtual and live residents, construction work and recovery counters. For living nests it
     * adds the next-stage preview.
     */
    private static List<Component> partsLines(CommandSourceStack source, Nest n) {
        ServerLevel overworld = source.m_81372_();
        var lines = new ArrayList<Component>();
        lines.add(Component.m_237110_("message.zenrovel.nest.info.site", n.founded, n.stage,
                n.stageDay, Component.m_237115_("zenrovel.nest.site." + NestNbt.key(n.plan.site())),
                n.plan.facing().m_122433_()));
        // The heart shows as none when heart is null, and otherwise as placed or virtual depending
        // on heartPlaced.
        Component heart = n.heart == null ? Component.m_237115_("message.zenrovel.nest.info.heart.none")
                : Component.m_237110_(n.heartPlaced ? "message.zenrovel.nest.info.heart.placed"
                        : "message.zenrovel.nest.info.heart.virtual", pos(n.heart));
        lines.add(Component.m_237110_("message.zenrovel.nest.info.heart", heart));

        int[] u = units(n);
        // The arguments run u[2], u[1], u[3], u[0], so the message order differs from the bucket
        // order. The mine count and minesDone follow.
        Component units = Component.m_237110_("message.zenrovel.nest.info.units",
                ChatUi.num(u[2]), u[1], u[3], u[0], n.mines.size(), n.minesDone);
        lines.add(u[3] > 0 ? ChatUi.no(units, Component.m_237110_("zenrovel.ui.why.blocked", u[3])) : units);

        // The mine cap: none when nest mines are off, the larger of both limits when mines are endless.
        int depth = SZConfig.nestMaxMineSegments() <= 0 ? 0
                : SZConfig.minesEndless()
                        ? Math.max(SZConfig.nestMaxMineSegments(), SZConfig.minesMaxSegments())
                        : SZConfig.nestMaxMineSegments();
        // For example, a nest limit of 8 and a global limit of 12 give 12 when mines are endless
        // and 8 otherwise, and a nest limit of 0 gives 0 either way. The third argument counts
        // mines beyond mineBase, or 0 when mineBase is negative.
        lines.add(Component.m_237110_("message.zenrovel.nest.info.mines", n.mines.size(), depth,
                n.mineBase >= 0 ? Math.max(0, n.mines.size() - n.mineBase) : 0, n.mineExtend));

        // Virtual residents are listed as key xN pairs through counts, or as a dash when there are
        // none.
        lines.add(Component.m_237110_("message.zenrovel.nest.info.virtual", counts(n.virtual.object2IntEntrySet())));
        // A TreeMap sorts job keys alphabetically, and merge adds 1 per live resident. Residents
        // with jobs b, a, b therefore render as a x1 then b x2, and no live residents render as a
        // dash.
        var jobs = new TreeMap<String, Integer>();
        n.live.forEach(a -> jobs.merge(a.job.key(), 1, Integer::sum));
        MutableComponent live = Component.m_237113_(jobs.isEmpty() ? "-" : "");
        jobs.forEach((key, cnt) -> live.m_7220_(Component.m_237115_("zenrovel.job." + key))
                .m_130946_(" x" + cnt + " "));
        lines.add(Component.m_237110_("message.zenrovel.nest.info.live", live));
        // The work line appears only when n.site is set. NestConstruction.hasWork is asked once
        // with false and once with true, and the site's claims, repairs and applied count follow.
        if (n.site != null) {
            lines.add(Component.m_237110_("message.zenrovel.nest.info.work",
                    Component.m_237115_(NestConstruction.hasWork(n, false) ? "gui.yes" : "gui.no"),
                    Component.m_237115_(NestConstruction.hasWork(n, true) ? "gui.yes" : "gui.no"),
                    n.site.claims(), n.site.repairs(), n.site.applied));
        }
        // Tonight's counters only count when they belong to today.
        long day = ModDays.day(overworld);
        boolean tonightCounts = n.tonight.day == day;
        // Counters left from an earlier day are shown as 0 but not reset here. Lifetime stats and
        // Treasury.oreLeft for today follow them.
        lines.add(Component.m_237110_("message.zenrovel.nest.info.recovery",
                tonightCounts ? n.tonight.recruits : 0, tonightCounts ? n.tonight.graves : 0,
                tonightCounts ? n.tonight.heartCall : 0, n.stats.recruits, n.stats.delivered, n.stats.deaths,
                Treasury.oreLeft(n, day)));

        // Abandoned or dissolved nests stop here, with no growth preview.
        if (n.state == NestState.ABANDONED || n.dissolved) {
            return lines;
        }
        // Next stage preview.
        if (n.stage < 4) {
            int next = n.stage + 1;
            // The population target is ceil(base population x multiplier), and the duration is
            // ceil(base days / growth speed). A base of 10 with multiplier 1.5 gives 15, and a
            // base of 6 days at speed 4 gives 1.5, rounded up to 2.
            int pop = (int) Math.ceil(Nest.baseStagePopulation(next)
                    * SZConfig.NEST_POPULATION_MULTIPLIER.get());
            int dur = (int) Math.ceil(Nest.baseStageDays(next) / SZConfig.NEST_GROWTH_SPEED.get());
            // The preview also shows planned ops against stageEnd for the current stage, the
            // current population and the days since founding.
            lines.add(Component.m_237110_("message.zenrovel.nest.info.next", next,
                    n.planned, n.stageEnd[n.stage - 1], NestManager.population(overworld, n), pop,
                    day - n.founded, dur));
        } else {
            // Stage 4 and above count as fully grown and get the ok-marked done line.
            lines.add(ChatUi.ok(Component.m_237115_("message.zenrovel.nest.info.done")));
        }
        return lines;
    }

    /**
     * Shows the bank's sleeper, inbox and trophy counts with the treasure's stacks and value, plus
     * the OreStore line when OreStore.info returns one.
     */
    private static List<Component> treasuryLines(ServerLevel overworld, Nest n) {
        var bank = NestManager.bank(overworld, n);
        var lines = new ArrayList<Component>();
        lines.add(Component.m_237110_("message.zenrovel.nest.info.bank",
                bank.sleepers.size(), bank.inbox.size(), bank.trophies.size(),
                ChatUi.num(n.treasure.stacks), ChatUi.num(n.treasure.value)));
        Component store = OreStore.info(overworld, n);
        if (store != null) {
            lines.add(store);
        }
        return lines;
    }

    /** The farm section: the larder lines, the farm rooms (unless rooms are on), the farmstead ledger, the
     * well-fed line and the hands lines. */
    private static List<Component> farmLines(ServerLevel overworld, Nest n) {
        // The section starts from the larder lines, and each later block appends to the same list.
        var lines = new ArrayList<Component>(ForgeCommands.larderLines(overworld, n));
        // Room rows appear here only while Rooms is off. hq never appears, because its lookup is
        // skipped and null rows are dropped.
        if (!Rooms.on()) {
            for (String kind : Farmstead.KINDS) {
                Extra e = "hq".equals(kind) ? null : NestExtras.of(n, kind);
                if (e != null) {
                    Component row = Component.m_237110_("zenrovel.ui.farm.room",
                            Component.m_237115_("zenrovel.secret." + kind),
                            Component.m_237115_("zenrovel.secret.state." + SecretCommands.state(e.state)));
                    // A built room in state 2 is marked ok, and other states are shown plain.
                    lines.add(e.state == 2 ? ChatUi.ok(row) : row);
                }
            }
        }
        // The layout is passed only when NestManager.layoutIfReady has one, with false as the last
        // flag.
        lines.addAll(SecretCommands.farmLines(overworld, n, NestManager.layoutIfReady(n), false));
        Component wellFed = WellFed.infoLine(n, NestManager.bank(overworld, n));
        if (wellFed != null) {
            lines.add(wellFed);
        }
        // The hands summary and the where-lines appear only when Hands is on.
        if (Hands.on()) {
            lines.add(Hands.infoLine(n));
            lines.addAll(HandWork.whereLines(overworld, n));
        }
        return lines;
    }

    /** The raids section: the raid lines, the warband line and a button to the target list. */
    private static List<Component> raidsLines(CommandSourceStack source, Nest n) {
        // This builds on raidLines, which raid info shares, then adds the warband and targets
        // rows.
        ServerLevel overworld = source.m_81377_().m_129783_();
        var lines = new ArrayList<>(raidLines(source, n));
        // The warband line needs SZConfig.warriors() and reads the nest's bank.
        if (SZConfig.warriors()) {
            lines.add(Warband.infoLine(n, NestManager.bank(overworld, n)));
        }
        // The targets row shows the remembered target count, and its button opens page 1 of raid
        // targets for this nest.
        lines.add(Component.m_237110_("zenrovel.ui.targets.line", ChatUi.num(n.memory.targets.size()))
                .m_130946_(" ").m_7220_(ChatUi.button("zenrovel.ui.targets",
                        CMD + " raid targets " + n.id, "zenrovel.ui.targets.hover", n.id)));
        return lines;
    }

    /**
     * Abandons a nest by id with cause COMMAND. A nest already abandoned is refused, while a
     * dissolved one that is not abandoned is still passed on.
     */
    private static int nestAbandon(CommandSourceStack source, int id) {
        ServerLevel overworld = source.m_81372_();
        Nest n = NestManager.byId(overworld, id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.unknown", id));
            return 0;
        }
        if (n.state == NestState.ABANDONED) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.already", id));
            return 0;
        }
        // The acting player is passed only when the source entity is a Player; console and
        // command-block sources pass null.
        NestManager.abandon(overworld, n, AbandonCause.COMMAND,
                source.m_81373_() instanceof Player p ? p : null);
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.abandoned", id), true);
        return 1;
    }

    /** {@code /zenrovel nest add <id> <count> [kind]} — add up to {@code count} residents of the given kind,
     * limited by {@code NEST_MAX_RESIDENTS}; revives an abandoned-but-revivable nest first. */
    private static int nestAdd(CommandSourceStack source, int id, int count, String kind) {
        ServerLevel overworld = source.m_81377_().m_129783_();
        Nest n = NestManager.byId(overworld, id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.unknown", id));
            return 0;
        }
        if (n.state == NestState.ABANDONED) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.already", id));
            return 0;
        }
        // A word the command does not know is refused with the words it does.
        if (!ResidentKind.COMMAND_KINDS.contains(kind)) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.kind", kind,
                    String.join(", ", ResidentKind.COMMAND_KINDS)));
            return 0;
        }

        // held is the population as NestManager counts it. A full nest is refused before any kind
        // is resolved.
        int held = NestManager.population(overworld, n);
        int max = SZConfig.NEST_MAX_RESIDENTS.get();
        if (held >= max) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.full", id, held, max));
            return 0;
        }
        // For example, held 20, max 24 and count 10 give an amount of 4, and the room note below
        // reports the cut.
        int amount = Math.min(count, max - held);

        long day = ModDays.day(overworld);
        java.util.List<String> toAdd = new ArrayList<>();
        // Each resident's key is resolved separately by ResidentKind.forCommand from the nest, the
        // level values, the mod day and the diamond tools option, so one command can produce
        // different keys.
        for (int i = 0; i < amount; i++) {
            String key = ResidentKind.forCommand(kind, n, overworld.m_213780_(), day,
                    overworld.m_46791_(), SZConfig.DIAMOND_TOOLS.get());
            ResidentKind spec = ResidentKind.parse(key);
            EntityType<?> ty = ForgeRegistries.ENTITY_TYPES.getValue(spec.type());
            // Non-special keys must name a registered entity type that SZConfig.isSmartMob
            // accepts. A single failure refuses the whole command before anything is written or
            // revived.
            if (!spec.isSpecial() && (ty == null || !SZConfig.isSmartMob(ty))) {
                source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.not_smart", kind));
                return 0;
            }
            toAdd.add(key);
        }
        // Revival comes after every key is checked, so a refused kind leaves an abandoned nest
        // untouched. When revival is refused, the reason has already been sent.
        if (!revived(source, overworld, n)) return 0;
        NestPopulation.Added fresh = NestPopulation.addResidents(overworld, n, toAdd);
        // freshOut is the number of added residents that came out. The rest, amount - freshOut,
        // are reported as held.
        int freshOut = fresh.out();
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.add.done",
                id, amount, kind, freshOut, amount - freshOut), true);
        if (amount < count) {
            send(source, Component.m_237110_("zenrovel.command.nest.add.room", id, amount, max));
        }
        // Say why some of the added residents did not come out.
        if (freshOut < amount) {
            // fresh.held() chooses the explanation: AWAY or CAPPED get their own text, and any
            // other value is reported as later.
            String why = switch (fresh.held()) {
                case AWAY -> "zenrovel.command.nest.add.away";
                case CAPPED -> "zenrovel.command.nest.add.capped";
                default -> "zenrovel.command.nest.add.later";
            };
            send(source, Component.m_237115_(why));
        }
        // Going over NestRecruiting.cap only warns, and the residents stay added. For example,
        // held 20 plus 4 against a cap of 22 reports 24 over 22.
        int pool = NestRecruiting.cap(n);
        if (held + amount > pool) {
            send(source, Component.m_237110_("zenrovel.command.nest.add.over_cap", id, held + amount, pool));
        }
        // The result is the number requested after the room limit, which may be below count.
        return amount;
    }

    /** {@code /zenrovel nest adopt <id> <targets>} — recruit the named mobs into the nest; refusals are
     * tallied by reason. */
    private static int nestAdopt(CommandSourceStack source, int id, Collection<? extends Entity> targets) {
        ServerLevel overworld = source.m_81377_().m_129783_();
        Nest n = NestManager.byId(overworld, id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.unknown", id));
            return 0;
        }
        if (n.state == NestState.ABANDONED) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.already", id));
            return 0;
        }
        // Loads the nest's layout before anything is recruited.
        NestManager.layout(n);
        // room is the free space under NEST_MAX_RESIDENTS. It is zero or negative when the nest is
        // already at or over the limit, and then every acceptable mob is refused as full.
        int room = SZConfig.NEST_MAX_RESIDENTS.get() - NestManager.population(overworld, n);
        var refused = new LinkedHashMap<String, Integer>(); // one entry per reason, in the order first hit
        var ok = new ArrayList<Mob>();
        for (Entity e : targets) {
            // Non-mobs are refused as not_smart. Mobs get NestRecruiting.refusal, where null means
            // acceptable.
            String why = e instanceof Mob m ? NestRecruiting.refusal(m, n) : "not_smart";
            // Acceptable mobs beyond room are refused as full, in selector order. With room 2 and
            // five acceptable mobs, the first two join and three are counted as full.
            if (why == null && ok.size() >= room) why = "full";
            if (why != null) {
                refused.merge(why, 1, Integer::sum);
                continue;
            }
            // The cast holds because only a Mob can reach this point with a null reason.
            ok.add((Mob) e);
        }
        // The tally renders as reason xN pairs joined by commas, or as a dash when nothing was
        // refused.
        MutableComponent tally = Component.m_237113_(refused.isEmpty() ? "-" : "");
        int k = 0;
        for (var e : refused.entrySet()) {
            tally.m_130946_(k++ > 0 ? ", " : "")
                    .m_7220_(Component.m_237115_("zenrovel.command.nest.adopt.reason." + e.getKey()))
                    .m_130946_(" x" + e.getValue());
        }

        // When no mob was accepted, the nest is not revived and the tally goes out as the error.
        if (ok.isEmpty()) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.adopt.none", id, tally));
            return 0;
        }
        if (!revived(source, overworld, n)) return 0;
        // Each mob is adopted in selector order after revival, and the result is the number
        // adopted.
        for (Mob resident : ok) {
            NestRecruiting.adoptByCommand(overworld, n, resident);
        }
        int joined = ok.size();
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.adopt.done",
                id, joined, tally), true);
        return joined;
    }

    /** Revive the nest before a command writes to it. Returns {@code false} when revival was refused; the
     * refusal message has then already been sent. */
    private static boolean revived(CommandSourceStack source, ServerLevel overworld, Nest n) {
        // Only OVERLAP and NO_SHRINE refuse. REVIVED announces the revival, and any other result
        // continues silently.
        switch (NestManager.revive(overworld, n)) {
            case OVERLAP -> {
                Nest other = NestManager.overlapping(overworld, n);
                source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.overlap",
                        n.id, other != null ? other.id : "?"));
                return false;
            }
            case NO_SHRINE -> {
                source.m_81352_(Component.m_237110_("zenrovel.command.nest.add.no_shrine", n.id));
                return false;
            }
            case REVIVED -> source.m_288197_(() -> Component.m_237110_(
                    "zenrovel.command.nest.add.revived", n.id), true);
            default -> {
            }
        }
        return true;
    }

    /** {@code /zenrovel nest here <facing>} — plan and found a nest at the block the player looks at, gate
     * facing the given way; refused outside the overworld or where it would overlap a live nest. */
    private static int nestHere(CommandSourceStack source, Direction facing) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        // The command is refused unless the source's level is the overworld, which is the only
        // level where this command founds nests.
        if (level.m_46472_() != Level.f_46428_) {
            source.m_81352_(Component.m_237115_("zenrovel.command.nest.here.overworld"));
            return 0;
        }
        // The look trace reaches 64 blocks. Anything other than a block hit falls through to the
        // look message at the end.
        var hit = player.m_19907_(64.0, 1f, false);
        if (hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos rock = bhr.m_82425_();
            var carrier = new LevelSiteProbe(level);
            // The candidate is forced to HILLSIDE with score 0.0 at the hit block, using the
            // facing chosen by the literal and the biome read there.
            var site = new SiteCandidate(rock, facing, SiteKind.HILLSIDE, 0.0, carrier.biomeId(rock));
            long t0 = System.nanoTime();
            // NestPlanner.plan gets a rock grid read from the level and a seed from the level's
            // random source. A null plan means none fits, and the time taken is still reported.
            NestPlan plan = NestPlanner.plan(RockGrid.fromLevel(carrier, site), site, level.m_213780_().m_188505_());
            // Planning time is measured in nanoseconds and shown in whole milliseconds, so
            // 4,500,000 ns shows as 4.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            if (plan == null) {
                source.m_81352_(Component.m_237110_("zenrovel.command.nest.here.none", ms));
                return 0;
            }
            // Refuse a plan whose claim comes within two blocks of a live nest's claim.
            for (Nest other : NestManager.nests(level)) {
                // Each living, undissolved nest's claim is grown by the 2 passed to m_191961_
                // before the intersection test. Abandoned or dissolved nests are not checked.
                if (other.isAlive() && !other.dissolved && other.claim().m_191961_(2).m_71049_(plan.claim())) {
                    source.m_81352_(Component.m_237110_("zenrovel.command.nest.here.overlap", other.id));
                    return 0;
                }
            }
            // Founding happens only after planning and the overlap checks pass. The command result
            // is the new nest's id.
            Nest n = NestManager.found(level, plan, FoundReason.COMMAND);
            source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.founded", n.id,
                    pos(rock), facing.m_122433_(), plan.rooms().size(), ms), true);
            return n.id;
        }
        source.m_81352_(Component.m_237115_("zenrovel.command.nest.here.look"));
        return 0;
    }

    /**
     * Advances a living nest by the given days through NestManager.grow, then reports stage,
     * planned ops against stageEnd[3], and population.
     */
    private static int nestGrow(CommandSourceStack source, int id, int days) {
        ServerLevel level = source.m_81372_();
        Nest n = alive(source, id);
        if (n == null) return 0;
        NestManager.grow(level, n, days);
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.grown", id, days,
                n.stage, n.planned, n.stageEnd[3], NestManager.population(level, n)), true);
        return 1;
    }

    /** {@code /zenrovel nest captain <id>} — name the nest's captain now. */
    private static int nestCaptain(CommandSourceStack source, int id) {
        ServerLevel level = source.m_81372_();
        Nest n = alive(source, id);
        if (n == null) return 0;
        // Warband.nameNow returns null when no captain can be named, which fails the command with
        // no change recorded.
        String name = Warband.nameNow(n, NestManager.bank(level, n), Chronicle.day(level));
        if (name == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.captain.cannot", id));
            return 0;
        }
        // The nest data is notified only when a name was actually given.
        NestManager.data(level).m_77762_();
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.captain.named", id, name), true);
        return 1;
    }

    /** {@code /zenrovel nest convert <id> [all]} — run the nest's conversion by hand; a negative result
     * means conversion is off (-2) or there is no warden (-1). */
    private static int nestConvert(CommandSourceStack source, int id, boolean all) {
        Nest n = alive(source, id);
        if (n == null) return 0;
        ServerLevel level = source.m_81377_().m_129783_();
        // Conversion.command returns the number made. Zero falls to the none message, and all
        // three non-positive results return 0.
        int made = Conversion.command(level, n, all);
        if (made <= 0) {
            source.m_81352_(Component.m_237115_(made == -2 ? "zenrovel.cmd.convert.off"
                    : made == -1 ? "zenrovel.cmd.convert.nowarden"
                    : "zenrovel.cmd.convert.none"));
            return 0;
        }
        // The nest data is notified only after at least one conversion.
        NestManager.data(level).m_77762_();
        source.m_288197_(() -> Component.m_237110_("zenrovel.cmd.convert.done", made), true);
        return made;
    }

    /**
     * Runs NestManager.materialize on a living nest and reports the ops applied beside the placed
     * and planned totals. The result is that op count, which may be 0.
     */
    private static int nestMaterialize(CommandSourceStack source, int id) {
        ServerLevel level = source.m_81372_();
        Nest n = alive(source, id);
        if (n == null) return 0;
        int ops = NestManager.materialize(level, n);
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.materialized",
                id, ops, NestManager.placedOps(n), n.planned), true);
        return ops;
    }

    /**
     * Shows the nest to the calling player. Only an existing id is needed, so abandoned and
     * dissolved nests can be shown too. The reply passes false as its second argument, as the
     * read-only lines here do.
     */
    private static int nestShow(CommandSourceStack source, int id) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Nest n = NestManager.byId(source.m_81372_(), id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.unknown", id));
            return 0;
        }
        NestManager.show(player, n);
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.shown", id), false);
        return 1;
    }

    /**
     * Wakes a living nest's sleepers through NestPopulation.wakeAll, then reports how many
     * sleepers the bank still holds afterwards.
     */
    private static int nestWake(CommandSourceStack source, int id) {
        Nest n = alive(source, id);
        if (n == null) return 0;
        NestPopulation.wakeAll(source.m_81372_(), n);
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.wake",
                id, NestManager.bank(source.m_81372_(), n).sleepers.size()), true);
        return 1;
    }

    /**
     * Sends a living nest's residents home. Without a layout it returns 0 and says nothing, and
     * wakeUntil is cleared before sendHome runs. The result is the number sendHome returns.
     */
    private static int nestSleep(CommandSourceStack source, int id) {
        Nest n = alive(source, id);
        if (n == null) return 0;
        NestLayout layout = NestManager.layout(n);
        if (layout == null) return 0;
        n.wakeUntil = 0;
        int culled = NestPopulation.sendHome(source.m_81372_(), n, layout, -1, source.m_81372_().m_46467_());
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.sleep", id, culled), true);
        return culled;
    }

    /**
     * Raises a HEART alarm on a living nest after pushing heartAlarmAt far back. The alarm is
     * centred on the heart, or on the gate when the heart is null.
     */
    private static int nestAlarm(CommandSourceStack source, int id) {
        Nest n = alive(source, id);
        if (n == null) return 0;
        n.heartAlarmAt = -4611686018427387904L; // far in the past, so the last alarm is long over
        net.minecraft.core.BlockPos at = n.heart != null ? n.heart : n.gate();
        // The chosen block is turned into a Vec3 by m_82512_. The source player is passed along
        // when the source entity is a Player, and null otherwise.
        NestPopulation.alarm(source.m_81372_(), n, NestPopulation.Alarm.HEART,
                net.minecraft.world.phys.Vec3.m_82512_(at),
                source.m_81373_() instanceof Player p ? p : null);
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.alarm", id), true);
        return 1;
    }

    private static int nestFound(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        if (level.m_46472_() != Level.f_46428_) {
            source.m_81352_(Component.m_237115_("zenrovel.command.nest.here.overworld"));
            return 0;
        }
        // When founding is disabled, the failed message is reused with zero sites, zero ticks and
        // "0" as the worst time, and the disabled rule as the reason.
        if (!SZConfig.NEST_ENABLED.get()) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.found.failed",
                    0, 0, "0", Component.m_237115_("zenrovel.site.rule.disabled")));
            return 0;
        }
        // SiteFinder.start is given the player, true, and a callback that sends the outcome. This
        // method's result only tells whether the search began.
        boolean begun = SiteFinder.start(level, player, true, result -> {
            // worstNanos is shown in milliseconds with two decimals, so 2,345,678 ns reads 2.35.
            String worst = String.format(Locale.ROOT, "%.2f", result.worstNanos() / 1_000_000.0);
            if (result.founded()) {
                var site = result.site();
                source.m_288197_(() -> Component.m_237110_("zenrovel.command.nest.found.done", result.nestId(),
                        pos(site.gate()), Component.m_237115_("zenrovel.nest.site." + NestNbt.key(site.kind())),
                        site.facing().m_122433_(), String.format(Locale.ROOT, "%.1f", site.score()),
                        result.ticks(), worst), true);
            } else {
                // A failed search reports how many sites were seen and the rules that refused
                // them, joined by failures.
                source.m_81352_(Component.m_237110_("zenrovel.command.nest.found.failed", result.sitesSeen(),
                        result.ticks(), worst, failures(result.failures())));
            }
        });
        // A false return from start means the search could not begin, and it is reported as busy.
        if (!begun) {
            source.m_81352_(Component.m_237115_("zenrovel.command.nest.found.busy"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237115_("zenrovel.command.nest.found.start"), false);
        return 1;
    }

    /**
     * Joins each failure's rule with "; ", adding the site kind, gate and facing in parentheses
     * when the failure carries a site. An empty list gives a dash instead of empty text.
     */
    private static Component failures(List<SiteFinder.Failure> failures) {
        MutableComponent out = Component.m_237113_("");
        for (int i = 0; i < failures.size(); i++) {
            SiteFinder.Failure failure = failures.get(i);
            if (i > 0) {
                out.m_130946_("; ");
            }
            out.m_7220_(Component.m_237115_("zenrovel.site.rule." + failure.rule()));
            if (failure.site() != null) {
                out.m_130946_(" (")
                        .m_7220_(Component.m_237115_("zenrovel.nest.site." + NestNbt.key(failure.site().kind())))
                        .m_130946_(" " + pos(failure.site().gate()) + " " + failure.site().facing().m_122433_() + ")");
            }
        }
        return failures.isEmpty() ? Component.m_237113_("-") : out;
    }

    private static int nestSite(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = source.m_81372_();
        if (level.m_46472_() != Level.f_46428_) {
            source.m_81352_(Component.m_237115_("zenrovel.command.nest.here.overworld"));
            return 0;
        }
        // The look trace here reaches 128 blocks, twice the reach used by nest here.
        var hit = player.m_19907_(128.0, 1f, false);
        if (!(hit instanceof BlockHitResult bhr) || hit.m_6662_() != HitResult.Type.BLOCK) {
            source.m_81352_(Component.m_237115_("zenrovel.command.nest.site.look"));
            return 0;
        }

        BlockPos ray = bhr.m_82425_();
        var probe = new LevelSiteProbe(level);
        // Scored around the player's first recorded base, or the world spawn when there is none.
        List<BlockPos> history = NestManager.data(level).homes.basesOf(player.m_20148_());
        // The centre is history.get(0), the first entry in the order basesOf returns, and the
        // spawn position from m_220360_ when the player has no bases.
        var scorer = new HillScorer(probe, level.m_5736_(),
                history.isEmpty() ? level.m_220360_() : history.get(0), probe);
        // A height of Integer.MIN_VALUE is printed as ?, and any other height as a number.
        int surface = scorer.h(ray.m_123341_(), ray.m_123343_());
        send(source, Component.m_237110_("message.zenrovel.nest.site.head", ray.m_123341_() + " " + ray.m_123343_(),
                surface == Integer.MIN_VALUE ? "?" : String.valueOf(surface)));

        HillScorer.Score best = null;
        // All four horizontal facings are scored, and each gets a line. The best keeps the
        // earliest facing on a tie, because a later one must score strictly higher.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            var score = scorer.hillside(ray.m_123341_(), ray.m_123343_(), facing);
            if (score.ok() && (best == null || score.score() > best.score())) {
                best = score;
            }
            // Rejections other than a low score are named instead of scored.
            Component verdict = score.ok() || "low_score".equals(score.reject())
                    ? Component.m_237110_(score.ok() ? "message.zenrovel.nest.site.hill"
                            : "message.zenrovel.nest.site.low",
                    String.format(Locale.ROOT, "%.1f", score.score()), pos(score.gate()))
                    : Component.m_237115_("zenrovel.site.reject." + score.reject());
            send(source, Component.m_237110_("message.zenrovel.nest.site.facing", facing.m_122433_(), verdict));
        }
        // fallback may return null, which is shown as a dash.
        var floor = scorer.fallback(ray.m_123341_(), ray.m_123343_());
        send(source, Component.m_237110_("message.zenrovel.nest.site.fallback", floor == null
                ? Component.m_237113_("-")
                : Component.m_237110_("message.zenrovel.nest.site.kind",
                        Component.m_237115_("zenrovel.nest.site." + NestNbt.key(floor.kind())),
                        String.format(Locale.ROOT, "%.1f", floor.score()),
                        pos(floor.gate()), floor.facing().m_122433_())));
        // The site rules are checked for the best hillside, else the fallback, else the column above the hit.
        HillScorer.Score chosen = best != null ? best : floor;
        // With neither a hillside nor a fallback, the rules are checked at ray.m_7494_() facing
        // north.
        BlockPos gate = chosen != null ? chosen.gate() : ray.m_7494_();
        Direction facing = chosen != null ? chosen.facing() : Direction.NORTH;
        // SiteRules.envelope gives the box that both rule checks use. Distance breaks are listed
        // first and claim breaks after.
        BoundingBox box = SiteRules.envelope(gate, facing);
        var broken = new ArrayList<>(SiteRules.distances(level, gate, box, true));
        broken.addAll(SiteRules.claim(level, box, SiteRules.probes(box, gate, List.of()), true));
        // NestManager.foundingBlocked names a rule that holds founding back, or returns null when
        // nothing does, which is shown as yes.
        String sweep = NestManager.foundingBlocked(level, false);
        MutableComponent rules = Component.m_237113_("");
        for (int i = 0; i < broken.size(); i++) {
            rules.m_130946_(i > 0 ? ", " : "").m_7220_(Component.m_237115_("zenrovel.site.rule." + broken.get(i)));
        }
        send(source, broken.isEmpty()
                ? Component.m_237115_("message.zenrovel.nest.site.rules.ok")
                : Component.m_237110_("message.zenrovel.nest.site.rules.fail", rules));
        send(source, Component.m_237110_("message.zenrovel.nest.site.scheduler",
                sweep == null ? Component.m_237115_("gui.yes") : Component.m_237115_("zenrovel.site.rule." + sweep)));
        // The result is 1 only when no rule broke. A blocked scheduler alone does not change it.
        return broken.isEmpty() ? 1 : 0;
    }

    /** {@code /zenrovel raid scout [player]} — survey a player's surroundings as raid scouting would and
     * report the census, the weight and which nest took note. */
    private static int raidScout(CommandSourceStack source, ServerPlayer player) {
        ServerLevel level = source.m_81377_().m_129783_();
        // The player's own level must be the overworld, and the survey then reads the server's
        // overworld.
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            source.m_81352_(Component.m_237115_("zenrovel.command.raid.scout.overworld"));
            return 0;
        }
        if (!SZConfig.raidScouting()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.raid.scout.off"));
            return 0;
        }
        // The survey runs with true, and the census, weight, home flag, witness flag and noting
        // nest all come from its result.
        var survey = RaidScouting.survey(level, player, true);
        var c = survey.census();
        // A negative weight is shown as "-".
        String weight = survey.weight() < 0 ? "-" : String.format(Locale.ROOT, "%.1f", survey.weight());
        // A nest value of 0 or less shows as a dash, and any other as #id.
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.raid.scout",
                c.score(), c.beds(), c.containers(), c.work(), c.lights(), c.minutes(),
                yesNo(survey.placeHome()), weight, yesNo(survey.witness()),
                survey.nest() > 0 ? "#" + survey.nest() : "-"), false);
        // The result is the census score raised to at least 1.
        return Math.max(1, c.score());
    }

    /** {@code /zenrovel raid targets [id] [page]} — the nest's remembered targets, eight per page: owners
     * (flagged when at home), wealth, danger, clocks, lessons, outcomes and the recon source. */
    private static int raidTargets(CommandSourceStack source, int id, int page) {
        ServerLevel level = source.m_81377_().m_129783_();
        Nest n = id > 0 ? NestManager.byId(level, id) : nearestNest(source);
        if (n == null) {
            source.m_81352_(id > 0
                    ? Component.m_237110_("zenrovel.command.nest.unknown", id)
                    : Component.m_237115_("zenrovel.command.nest.none"));
            return 0;
        }
        var targets = n.memory.targets;
        if (targets.isEmpty()) {
            send(source, Component.m_237110_("zenrovel.command.raid.targets.none", n.id));
            return 0;
        }
        long day = ModDays.day(level);
        int pages = ChatUi.pages(targets.size());
        // The page is clamped into 1..pages, so asking for page 9 of a three-page list shows page
        // 3.
        int shown = Math.max(1, Math.min(page, pages));
        send(source, ChatUi.heading("zenrovel.ui.raid.targets", n.id,
                ChatUi.num(targets.size())).m_130946_(" ")
                .m_7220_(ChatUi.button("zenrovel.ui.info", CMD + " nest info " + n.id + " raids",
                        "zenrovel.ui.info.hover", n.id)));
        // Rows cover indexes from (shown-1)*PER_PAGE up to, but not including, min(size,
        // shown*PER_PAGE). The number printed is i + 1, which is the index raid forget takes.
        for (int i = (shown - 1) * ChatUi.PER_PAGE; i < Math.min(targets.size(), shown * ChatUi.PER_PAGE); i++) {
            NestMemory.TargetMemory t = targets.get(i);
            MutableComponent owners = Component.m_237113_(t.owners.isEmpty() ? "-" : "");
            for (int j = 0; j < t.owners.size(); j++) {
                UUID owner = t.owners.get(j);
                // Each owner is named through playerName and flagged when homeAt finds them near
                // this target's position.
                owners.m_130946_(j > 0 ? ", " : "").m_130946_(playerName(level, owner));
                if (homeAt(level, owner, t.pos)) {
                    owners.m_130946_(" ").m_7220_(Component.m_237115_("zenrovel.command.raid.targets.home"));
                }
            }
            MutableComponent lessons = Component.m_237113_(t.lessons == 0 ? "-" : "");
            int k = 0;
            // t.lessons is a set of flags. Each Lesson whose in() matches is listed in enum order,
            // and an empty set shows a dash.
            for (Lesson lesson : Lesson.values()) {
                if (lesson.in(t.lessons)) {
                    lessons.m_130946_(k++ > 0 ? ", " : "")
                            .m_7220_(Component.m_237115_("zenrovel.raid.lesson." + lesson.key()));
                }
            }
            Component meta = Component.m_237110_("zenrovel.command.raid.targets.more",
                    t.protectedUntil, lessons, t.raids, t.won, t.seenDay, source(t.src));
            // Danger is t.dangerEff(day) for today's mod day, shown beside the stored wealth and
            // avoidUntil. Each row ends with a teleport near the target.
            send(source, Component.m_237110_("zenrovel.command.raid.targets.line", i + 1,
                    pos(t.pos), owners, t.wealth, t.dangerEff(day), t.avoidUntil, meta)
                    .m_130946_(" ").m_7220_(teleportNear(level, t.pos, "zenrovel.ui.tp.base")));
        }
        Component pager = ChatUi.pager(CMD + " raid targets " + n.id, shown, pages);
        if (pager != null) {
            send(source, pager);
        }
        // The result is the total number of targets across all pages.
        return targets.size();
    }

    /** A target's {@code src} tag — a translated name for the tags the mod writes, the bare tag otherwise. */
    private static Component source(String src) {
        // The five listed tags get translations. An empty tag shows a dash, and any other tag is
        // printed as is.
        return switch (src) {
            case "census", "theft", "survivor", "command", "crow" ->
                    Component.m_237115_("zenrovel.raid.src." + src);
            default -> Component.m_237113_(src.isEmpty() ? "-" : src);
        };
    }

    /** {@code /zenrovel raid forget <id> [all|index]} — wipe remembered targets: all, or one by its list
     * number. */
    private static int raidForget(CommandSourceStack source, int id, int index) {
        ServerLevel level = source.m_81377_().m_129783_();
        Nest n = NestManager.byId(level, id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.unknown", id));
            return 0;
        }
        var targets = n.memory.targets;
        int removed;
        // Index 0 comes from both forget <id> and forget <id> all and clears everything; removed
        // is the count taken before clearing.
        if (index <= 0) {
            removed = targets.size();
            targets.clear();
        } else if (index > targets.size()) {
            source.m_81352_(Component.m_237110_("zenrovel.command.raid.forget.index", id, index));
            return 0;
        } else {
            // Removing one target shifts the later targets down, so their printed numbers change
            // on the next listing.
            targets.remove(index - 1);
            removed = 1;
        }
        NestManager.data(level).m_77762_();
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.raid.forget", id, removed), true);
        // Clearing an empty list reports 0 removed but still returns 1.
        return Math.max(1, removed);
    }

    /** {@code /zenrovel raid list [page]} — one line per nest with a raid under way: stage, members, cart,
     * timings, and info and teleport buttons. */
    private static int raidList(CommandSourceStack source, int page) {
        ServerLevel level = source.m_81377_().m_129783_();
        long now = level.m_46467_();
        var rows = new ArrayList<Nest>();
        for (Nest n : NestManager.nests(level)) {
            // The rows are living, undissolved nests whose bank holds a raid.
            if (n.isAlive() && !n.dissolved && NestManager.bank(level, n).raid != null) {
                rows.add(n);
            }
        }
        if (rows.isEmpty()) {
            send(source, Component.m_237115_("zenrovel.command.raid.list.none"));
            return 0;
        }
        send(source, ChatUi.heading("zenrovel.ui.raid.list", ChatUi.num(rows.size())));
        for (Nest n : ChatUi.page(rows, page)) {
            NestBank bank = NestManager.bank(level, n);
            Raid r = bank.raid;
            int[] c = raidMembers(level, bank, r);
            // Ticks until the next stage boundary: departure, arrival at camp, or return home; -1 otherwise.
            long next = switch (r.stage) {
                // During MUSTER, the wait is departure minus now.
                case MUSTER -> r.depart - now;
                // During MARCH, the wait is departure plus the leg from r.from to r.camp at
                // ticksPerBlock. For example, depart 1000, a 40-block leg at 5 ticks per block and
                // now 1100 leave 100 ticks.
                case MARCH -> r.depart + Math.round(RaidPlanner.leg(
                        net.minecraft.world.phys.Vec3.m_82539_(r.from),
                        net.minecraft.world.phys.Vec3.m_82539_(r.camp)) * RaidSettings.current().ticksPerBlock()) - now;
                // During RETURN, the horizontal distance from the centre of backFrom (the +0.5
                // offsets) to r.from is allowed 16 ticks per block. For example, back 2000, 50
                // blocks and now 2300 leave 500 ticks, which is 25 seconds.
                case RETURN -> r.back + Math.round(Math.sqrt(com.zenrovel.nest.HomeRegistry.horizontalSq(
                        r.backFrom.m_123341_() + 0.5, r.backFrom.m_123343_() + 0.5, r.from)) * 16) - now;
                default -> -1L;
            };
            // Ticks become seconds by dividing by 20, and a negative next shows as a dash.
            Component aside = Component.m_237110_("zenrovel.command.raid.list.more",
                    (now - r.since) / 20, next < 0 ? "-" : next / 20);
            Component info = Component.m_237110_("zenrovel.command.raid.list.line", n.id,
                    pos(r.target), RaidDirector.names(source.m_81377_(), r.owners), stage(r), c[0], c[1], r.lost,
                    Component.m_237119_().m_7220_(cart(r)).m_130946_(" ")
                            .m_7220_(Component.m_237110_("zenrovel.command.raid.list.load", r.load.size())),
                    aside);
            // Each row adds an info button for raid info and a teleport near the raid's target.
            source.m_288197_(() -> info.m_6881_().m_130946_(" ")
                    .m_7220_(ChatUi.button("zenrovel.ui.info", CMD + " raid info " + n.id,
                            "zenrovel.ui.raid.hover", n.id))
                    .m_130946_(" ").m_7220_(teleportNear(level, r.target, "zenrovel.ui.tp.base")), false);
        }
        Component pager = ChatUi.pager(CMD + " raid list", page, ChatUi.pages(rows.size()));
        if (pager != null) {
            send(source, pager);
        }
        // The result is the number of raiding nests, across all pages.
        return rows.size();
    }

    /** {@code /zenrovel raid info [id]} — the raid lines of one nest (the nearest one without an id). */
    private static int raidInfo(CommandSourceStack source, int id) {
        ServerLevel level = source.m_81377_().m_129783_();
        // Without an id, this picks the nearest nest in any state, as nest info does.
        Nest n = id > 0 ? NestManager.byId(level, id) : nearestNest(source);
        if (n == null) {
            source.m_81352_(id > 0
                    ? Component.m_237110_("zenrovel.command.nest.unknown", id)
                    : Component.m_237115_("zenrovel.command.nest.none"));
            return 0;
        }
        var lines = new ArrayList<Component>();
        lines.add(ChatUi.heading("zenrovel.ui.head",
                Component.m_237115_("zenrovel.ui.section.raids"), n.id));
        lines.addAll(raidLines(source, n));
        ChatUi.send(source, lines);
        return 1;
    }

    /** The nest's raid lines: the current raid, the schedule, tonight's decision, the wagon, the village lines
     * and the raid log. Shared by {@code raid info} and the raids section. */
    private static List<Component> raidLines(CommandSourceStack source, Nest n) {
        ServerLevel level = source.m_81377_().m_129783_();
        var lines = new ArrayList<Component>();
        NestBank bank = NestManager.bank(level, n);
        long now = level.m_46467_();
        long day = ModDays.day(level);
        Raid r = bank.raid;
        // With a raid, the main line carries its id, day, stage, target, owners, elapsed seconds,
        // planned size, live and paper members, losses, load, taken, delivered and cart state.
        if (r != null) {
            int[] c = raidMembers(level, bank, r);
            lines.add(Component.m_237110_("zenrovel.command.raid.info.raid", r.id, n.id, r.day, stage(r),
                    pos(r.target), RaidDirector.names(source.m_81377_(), r.owners), (now - r.since) / 20, r.size,
                    c[0], c[1], r.lost, r.load.size(), r.taken, r.delivered, cart(r)));
            // The crow line appears only when the raid has crows, tower time or dives, or carries
            // the TOWER lesson. Tower time is divided by 20 to show seconds.
            if (r.crows > 0 || r.tower > 0 || r.dives > 0 || Lesson.TOWER.in(r.lessons)) {
                lines.add(Component.m_237110_("zenrovel.command.raid.info.crows",
                        yesNo(Lesson.TOWER.in(r.lessons)), r.crows, r.tower / 20, r.dives));
            }
            // The mortar line: shells left, health of the live cart (or the stored value) and its state.
            if (r.mortar != null) {
                // RaidMortar.live finds the mortar entity when it is in the level. Its current
                // health is shown then, and the stored r.mortar.health otherwise, rounded.
                ZombieMortar gun = RaidMortar.live(level, r.mortar);
                lines.add(Component.m_237110_("zenrovel.nest.info.raid.mortar", r.mortar.shells,
                        Math.round(gun != null ? gun.m_21223_() : r.mortar.health),
                        Component.m_237115_("zenrovel.nest.info.raid.mortar."
                                + (r.mortar.broken ? "broken" : gun != null ? "out" : "paper"))));
            }
        } else {
            lines.add(Component.m_237110_("zenrovel.command.raid.info.none", n.id));
        }
        NestMemory m = n.memory;
        // A negative nextRaidDay is shown as 0. decided == day shows whether tonight's choice has
        // already been made.
        lines.add(Component.m_237110_("zenrovel.command.raid.info.schedule", Math.max(0, m.nextRaidDay),
                yesNo(m.decided == day), m.raidsWon, m.raidsLost));
        // Tonight's stored reason, if it was recorded today.
        String why = r != null ? "raided" : n.raidWhyDay == day ? n.raidWhy : null;
        lines.add(Component.m_237110_("zenrovel.command.raid.info.tonight", why != null
                ? Component.m_237115_("zenrovel.command.raid.why." + why)
                : Component.m_237113_("-")));
        Wagon w = bank.wagon;
        if (w != null) {
            // The wagon line shows whether it exists, the day it was last lost or a dash, the load
            // size and the valuable stacks. At Wagon.FULL or more, a treasury note follows.
            lines.add(Component.m_237110_("zenrovel.command.raid.info.wagon", yesNo(w.has),
                    w.everLost() ? String.valueOf(w.lostDay) : "-", w.load.size(), w.valuableStacks()));
            if (w.valuableStacks() >= Wagon.FULL) {
                lines.add(Component.m_237115_("zenrovel.command.raid.why.treasury"));
            }
        }
        lines.addAll(VillageCommands.lines(level, n));
        // Every entry of raidLog gets a line. A null end shows as a dash.
        for (var e : n.memory.raidLog) {
            lines.add(Component.m_237110_("zenrovel.command.raid.info.log", e.id(), e.day(), pos(e.target()),
                    Component.m_237115_("zenrovel.raid.outcome." + NestNbt.key(e.outcome())), e.size(), e.lost(),
                    e.value(), e.end() != null
                    ? Component.m_237115_("zenrovel.raid.end." + NestNbt.key(e.end())) : Component.m_237113_("-")));
        }
        return lines;
    }

    /** {@code /zenrovel raid start <id> [here|player] [fast]} — start a raid; {@code here} first records the
     * caller's surroundings as the nest's target, {@code player} aims at that player. */
    private static int raidStart(CommandSourceStack source, int id, @Nullable ServerPlayer player, boolean here,
            boolean fast) throws CommandSyntaxException {
        ServerLevel level = source.m_81377_().m_129783_();
        Nest n = alive(source, id);
        if (n == null) return 0;

        NestMemory.TargetMemory forced = null;
        // here must be run by a player in the overworld. The census around that player becomes a
        // forced target, tagged command and owned by the caller.
        if (here) {
            ServerPlayer caller = source.m_81375_();
            if (caller.m_9236_().m_46472_() != Level.f_46428_) {
                source.m_81352_(Component.m_237115_("zenrovel.command.raid.scout.overworld"));
                return 0;
            }
            var c = RaidScouting.census(level, caller);
            forced = RaidScouting.note(level, n, c.centre(), java.util.List.of(caller.m_20148_()),
                    c.wealth(), c.score(), c.extent(), "command", ModDays.day(level));
            // A null from RaidScouting.note refuses the start with the no-target message.
            if (forced == null) {
                source.m_81352_(Component.m_237115_("zenrovel.command.raid.start.no_target"));
                return 0;
            }
        }

        // forced and the aimed player's uuid are both optional, and fast is passed straight
        // through.
        var started = RaidDirector.start(level, n, forced,
                player != null ? player.m_20148_() : null, fast);
        // Only OK returns 1. Every other listed result is reported with its own message and
        // returns 0, and an unlisted result returns 0 silently.
        switch (started.result()) {
            case OK -> {
                Raid r = started.raid();
                source.m_288197_(() -> Component.m_237110_("zenrovel.command.raid.start.ok", id,
                        pos(r.target)), true);
                return 1;
            }
            case BUSY -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.start.busy", id));
            case DAY -> source.m_81352_(Component.m_237115_("zenrovel.command.raid.start.day"));
            case REFUSED -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.start.refused", id,
                    Component.m_237115_("zenrovel.command.raid.why." + started.why())));
            case NO_TARGET -> source.m_81352_(Component.m_237115_("zenrovel.command.raid.start.no_target"));
            case NOBODY_HOME -> source.m_81352_(Component.m_237115_("zenrovel.command.raid.start.nobody_home"));
            case PARTY -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.start.party",
                    started.pool(), started.needs()));
            default -> {
            }
        }
        return 0;
    }

    /** {@code /zenrovel raid village <id> [fast]} — send the nest on a village raid. */
    private static int raidVillage(CommandSourceStack source, int id, boolean fast) {
        Nest n = alive(source, id);
        if (n == null) return 0;
        ServerLevel overworld = source.m_81377_().m_129783_();
        // The source entity is passed only when it is a ServerPlayer.
        var started = VillageRaids.command(overworld, n,
                source.m_81373_() instanceof ServerPlayer sp ? sp : null, fast);
        switch (started.result()) {
            case OK -> {
                VillageRaid r = started.raid();
                BlockPos bell = r.bellPos();
                // The distance is horizontal, from the nest gate to the bell, so dx 30 and dz 40
                // give 50 blocks.
                double dx = bell.m_123341_() - n.gate().m_123341_(), dz = bell.m_123343_() - n.gate().m_123343_();
                // The arrival time is in seconds, computed as ticks over 20 and clamped at zero.
                source.m_288197_(() -> Component.m_237110_("zenrovel.command.raid.village.ok", id,
                        pos(bell), ChatUi.num(Math.round(Math.sqrt(dx * dx + dz * dz))),
                        ChatUi.num(Math.max(0, (VillageRaids.arrival(r) - overworld.m_46467_()) / 20))), true);
                return 1;
            }
            case BUSY -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.start.busy", id));
            case DAY -> source.m_81352_(Component.m_237115_("zenrovel.command.raid.village.day"));
            case REFUSED -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.village.refused", id,
                    Component.m_237115_("zenrovel.ui.vraid.why." + started.why())));
            default -> {
            }
        }
        return 0;
    }

    /** {@code /zenrovel raid village [fast]} — send the nest nearest to the calling player on a raid on the
     * village near them; when no village is known there, the villages within 160 blocks are surveyed first. */
    private static int raidVillageNear(CommandSourceStack source, boolean fast) {
        ServerLevel overworld = source.m_81377_().m_129783_();
        // The caller must be a player standing in the overworld, so console sources and other
        // levels are refused.
        if (!(source.m_81373_() instanceof ServerPlayer player) || player.m_9236_() != overworld) {
            source.m_81352_(Component.m_237115_("zenrovel.command.raid.village.player"));
            return 0;
        }
        // The raiding nest is the living nest nearest the player, picked by distance alone.
        Nest n = nearestAlive(overworld, player.m_20182_());
        if (n == null) {
            source.m_81352_(Component.m_237115_("zenrovel.command.nest.none"));
            return 0;
        }
        boolean taught = false;
        // When no village is known near the player, a census over 160 blocks runs and the lookup
        // is tried once more. If there is still none, the command is refused.
        if (VillageRaids.near(overworld, player) == null) {
            VillageRegistry.census(overworld, player, ModDays.day(overworld), 160.0);
            if (VillageRaids.near(overworld, player) == null) {
                source.m_81352_(Component.m_237110_("zenrovel.command.raid.village.none", ChatUi.num(160L)));
                return 0;
            }
            // taught records that the census above ran. It is reported whether the raid starts or
            // not.
            taught = true;
        }
        int id = n.id;
        var started = VillageRaids.command(overworld, n, player, fast);
        switch (started.result()) {
            case OK -> {
                VillageRaid r = started.raid();
                BlockPos bell = r.bellPos();
                // Sides.of describes the player's position relative to the nest gate for the
                // message.
                Component from = Sides.of(player.m_20182_(), n.gate());
                long in = Math.max(0L, (VillageRaids.arrival(r) - overworld.m_46467_()) / 20L);
                source.m_288197_(() -> Component.m_237110_("zenrovel.command.raid.village.near",
                        id, from, pos(bell), ChatUi.num(in)), true);
                if (taught) {
                    source.m_288197_(() -> Component.m_237115_("zenrovel.command.raid.village.taught"), false);
                }
                return 1;
            }
            case BUSY -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.start.busy", id));
            case DAY -> source.m_81352_(Component.m_237115_("zenrovel.command.raid.village.day"));
            case REFUSED -> source.m_81352_(Component.m_237110_("zenrovel.command.raid.village.refused", id,
                    Component.m_237115_("zenrovel.ui.vraid.why." + started.why())));
            default -> {
            }
        }
        if (taught) {
            source.m_288197_(() -> Component.m_237115_("zenrovel.command.raid.village.taught"), false);
        }
        return 0;
    }

    /** The nest nearest to {@code at} that is neither abandoned nor dissolved. */
    @Nullable
    private static Nest nearestAlive(ServerLevel level, Vec3 at) {
        // Squared distances from at to each gate are compared. Their order matches the real
        // distances, so no square root is needed.
        Nest best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Nest n : NestManager.nests(level)) {
            double distance = at.m_82557_(Vec3.m_82539_(n.gate()));
            // The distance is computed for every nest, but only living, undissolved ones can be
            // chosen.
            if (n.state != NestState.ABANDONED && !n.dissolved && distance < bestDistance) {
                best = n;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** {@code /zenrovel raid stop|home [id]} — cancel the nest's raid, or call the raiders home. */
    private static int raidStop(CommandSourceStack source, int id, boolean home) {
        ServerLevel overworld = source.m_81377_().m_129783_();
        // Without an id, the nearest nest in any state is used.
        Nest n = id > 0 ? NestManager.byId(overworld, id) : nearestNest(source);
        if (n == null) {
            source.m_81352_(id > 0
                    ? Component.m_237110_("zenrovel.command.nest.unknown", id)
                    : Component.m_237115_("zenrovel.command.nest.none"));
            return 0;
        }
        // home calls RaidDirector.home and a plain stop calls RaidDirector.stop. A false from
        // either means the nest had no raid to end.
        boolean done = home ? RaidDirector.home(overworld, n) : RaidDirector.stop(overworld, n);
        if (!done) {
            source.m_81352_(Component.m_237110_("zenrovel.command.raid.none", n.id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_(home ? "zenrovel.command.raid.home"
                : "zenrovel.command.raid.stop", n.id), true);
        return 1;
    }

    /** {@code /zenrovel raid cart} — place an abandoned raid cart at a train spot near the caller, in the
     * direction they face. */
    private static int raidCart(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        float yaw = source.m_81376_().f_82471_ * 0.017453292F; // degrees to radians
        // Builds a horizontal direction from f_82471_ of the source's rotation, with y set to 0.
        Vec3 facing = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        // The train spot is searched from the source's block position.
        BlockPos at = BlockPos.m_274446_(source.m_81371_());
        RaidSpots.TrainSpot spot = RaidSpots.trainAt(level, at, facing, false);
        // No train spot, or no horse from RaidBodies.abandonedTrain, fails the command.
        CartHorse horse = spot != null ? RaidBodies.abandonedTrain(level, spot) : null;
        if (horse == null) {
            source.m_81352_(Component.m_237115_("zenrovel.command.raid.cart.failed"));
            return 0;
        }
        // The reply gives the horse's block position.
        BlockPos where = horse.m_20183_();
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.raid.cart",
                where.m_123341_() + " " + where.m_123342_() + " " + where.m_123343_()), true);
        return 1;
    }

    /** The raid's members: those loaded in the world, and those held on paper (reserve plus banked sleepers). */
    private static int[] raidMembers(ServerLevel level, NestBank bank, Raid r) {
        int live = 0;
        // The paper count starts with the size of the reserve list.
        int paper = r.reserve.size();
        for (Raid.Member member : r.members) {
            // A member counts as live when the level lookup by its uuid returns an entity.
            live += level.m_8791_(member.uuid()) != null ? 1 : 0;
        }
        for (NestBank.Sleeper sleeper : bank.sleepers) {
            // A sleeper counts when its raid field equals this raid's id.
            paper += sleeper.raid == r.id ? 1 : 0;
        }
        return new int[]{live, paper};
    }

    private static Component stage(Raid r) {
        // The translation key comes from the stage's NBT key.
        return Component.m_237115_("zenrovel.raid.stage." + NestNbt.key(r.stage));
    }

    private static Component cart(Raid r) {
        // The translation key comes from the cart state's NBT key.
        return Component.m_237115_("zenrovel.raid.cart." + NestNbt.key(r.cart.state));
    }

    private static Component yesNo(boolean yes) {
        // Uses the gui.yes and gui.no keys.
        return Component.m_237115_(yes ? "gui.yes" : "gui.no");
    }

    /** A player's name — online, else from the profile cache, else the first eight characters of the UUID. */
    private static String playerName(ServerLevel overworld, UUID id) {
        Player online = overworld.m_46003_(id);
        if (online != null) {
            return online.m_6302_();
        }
        GameProfileCache cache = overworld.m_7654_().m_129927_();
        // The fallback is the first eight characters of the UUID's text form.
        String shortId = id.toString().substring(0, 8);
        // A null cache and an id missing from the cache both lead to the short id.
        return cache != null ? cache.m_11002_(id).map(GameProfile::getName).orElse(shortId) : shortId;
    }

    /** Whether the owner is online, a real non-creative player, and within 64 blocks (horizontally) of the base. */
    private static boolean homeAt(ServerLevel overworld, UUID id, BlockPos base) {
        Player player = overworld.m_46003_(id);
        // 4096 is 64 squared, so the squared horizontal distance is compared without a root.
        // NestManager.isRealPlayer and the m_7500_ check also have to pass.
        return player != null && NestManager.isRealPlayer(player) && !player.m_7500_()
                && HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), base) <= 4096.0;
    }

    /** The nest with that id when it exists, is not abandoned and not dissolved; otherwise reports why and
     * returns null. */
    @Nullable
    private static Nest alive(CommandSourceStack source, int id) {
        // Refusals come in order: unknown id, then abandoned, then dissolved. The dissolved
        // message takes the id twice.
        Nest n = NestManager.byId(source.m_81372_(), id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.unknown", id));
            return null;
        }
        if (n.state == NestState.ABANDONED) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.already", id));
            return null;
        }
        if (n.dissolved) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.dissolved", id, id));
            return null;
        }
        return n;
    }

    /** One status line for a nest: position, state, stage, build progress, population, temper and distance. */
    private static Component nestLine(CommandSourceStack source, Nest n) {
        ServerLevel level = source.m_81372_();
        int placed = NestManager.placedOps(n);
        // Build percent is placed x 100 / planned with integer division, capped at 100. 30 of 120
        // gives 25, and a nest with nothing planned shows 100.
        int percent = n.planned > 0 ? Math.min(100, placed * 100 / n.planned) : 100;
        int asleep = NestManager.bank(level, n).sleepers.size();
        // This is the distance from the source to the gate, truncated to whole blocks.
        int distance = (int) Math.sqrt(source.m_81371_().m_82557_(Vec3.m_82539_(n.gate())));
        // Dissolved overrides the state name, and temper is then shown as a dash.
        Component state = Component.m_237115_(n.dissolved ? "zenrovel.nest.state.dissolved"
                : "zenrovel.nest.state." + NestNbt.key(n.state));
        Component temp = n.dissolved ? Component.m_237113_("-")
                : Component.m_237115_("zenrovel.nest.temp." + NestNbt.key(n.temp));
        // The line also shows the stage, planned ops against stageEnd[3], population, live count,
        // sleepers and the virtual total.
        return Component.m_237110_("message.zenrovel.nest.info.line",
                n.id, pos(n.gate()), state, n.stage, n.planned, n.stageEnd[3], percent,
                NestManager.population(level, n), n.live.size(), asleep, n.virtualTotal(), temp, distance);
    }

    /** The nest whose gate is nearest to the command's position, whatever its state. */
    @Nullable
    private static Nest nearestNest(CommandSourceStack source) {
        // Unlike nearestAlive, any state qualifies. With no nests the result is null, and callers
        // report that as no nest.
        Nest best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Nest n : NestManager.nests(source.m_81372_())) {
            double distance = source.m_81371_().m_82557_(Vec3.m_82539_(n.gate()));
            if (distance < bestDistance) {
                best = n;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static String pos(BlockPos pos) {
        // Formats x y z separated by spaces, the form used in the list, target and report
        // messages.
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /** "key xN, key xN" for the entries, or "-" when there are none. */
    private static String counts(Iterable<Object2IntMap.Entry<String>> counts) {
        // For example, entries a=2 and b=5 give "a x2, b x5".
        StringBuilder text = new StringBuilder();
        for (Object2IntMap.Entry<String> entry : counts) {
            text.append(text.isEmpty() ? "" : ", ").append(entry.getKey()).append(" x")
                    .append(entry.getIntValue());
        }
        return text.isEmpty() ? "-" : text.toString();
    }

    private static void send(CommandSourceStack source, Component line) {
        // Sends a prebuilt line with false as the second argument; the supplier returns the same
        // component each time.
        source.m_288197_(() -> line, false);
    }

    /** {@code /zenrovel noise [radius]} — make a noise at the source's position; returns how many heard it. */
    private static int noise(CommandSourceStack source, int radius) {
        // Calls Hearing.emit at the source's position within radius, passing the source entity
        // along. The number that heard it is both reported and returned.
        int heard = Hearing.emit(source.m_81372_(), source.m_81371_(), radius, source.m_81373_());
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.noise", heard), false);
        return heard;
    }
}
