/*
 * Builds the Brigadier trees for the forge and larder commands and renders their chat pages and
 * the lines the nest pages reuse. Each page finds a nest, either by id or as the one whose gate is
 * nearest the command source, then reads its forge or larder state and its NestBank into a list of
 * components that ChatUi sends. why picks the single reason the forge is idle. The dashboard's
 * state word, its red or green line, the production plan and the work verb all depend on it, so
 * the order of its checks decides what players see. The work, give and reset verbs change nest or
 * bank state and then call m_77762_ on the level's nest data so the change is saved.
 */
package com.zenrovel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeState;
import com.zenrovel.nest.forge.LarderState;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** The forge and larder commands: the forge dashboard and its work / give /
  * reset verbs, the larder page, and the lines shared with the nest pages. */
final class ForgeCommands {
	/**
	 * Holds only static builders and handlers, so it is never instantiated.
	 */
	private ForgeCommands() {}

	/** forge, forge work, forge give, forge reset — work runs the daily loop
	  * immediately, give hands items to the forge, reset clears the skipped and
	  * taken furniture and the broken day. */
	static LiteralArgumentBuilder<CommandSourceStack> forge(CommandBuildContext ctx) {
		// Ids are at least 1, so the bare forest form passes -1 to mean the nearest nest. Work
		// days are capped at 30 and default to 1, and give counts are capped at 640 and default to
		// 1.
		return Commands.m_82127_("forge")
			.executes(c -> info(c.getSource(), -1))
			.then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
				.executes(c -> info(c.getSource(), IntegerArgumentType.getInteger(c, "id"))))
			.then(Commands.m_82127_("work")
				.then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
					.executes(c -> work(c.getSource(), IntegerArgumentType.getInteger(c, "id"), 1))
					.then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 30))
						.executes(c -> work(c.getSource(), IntegerArgumentType.getInteger(c, "id"),
							IntegerArgumentType.getInteger(c, "days"))))))
			.then(Commands.m_82127_("give")
				.then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
					.then(Commands.m_82129_("item", ItemArgument.m_235279_(ctx))
						.executes(c -> give(c.getSource(), IntegerArgumentType.getInteger(c, "id"),
							ItemArgument.m_120963_(c, "item"), 1))
						.then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 640))
							.executes(c -> give(c.getSource(), IntegerArgumentType.getInteger(c, "id"),
								ItemArgument.m_120963_(c, "item"), IntegerArgumentType.getInteger(c, "count")))))))
			.then(Commands.m_82127_("reset")
				.then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
					.executes(c -> reset(c.getSource(), IntegerArgumentType.getInteger(c, "id")))));
	}

	/** larder, larder <id> — the larder page. */
	static LiteralArgumentBuilder<CommandSourceStack> larder() {
		// As with forge, -1 stands for the nearest nest when no id is typed.
		return Commands.m_82127_("larder")
			.executes(c -> larder(c.getSource(), -1))
			.then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
				.executes(c -> larder(c.getSource(), IntegerArgumentType.getInteger(c, "id"))));
	}

	/**
	 * Returns 0 when no nest is found, so the command counts as failed; nest() has already sent
	 * the error.
	 */
	private static int larder(CommandSourceStack src, int id) {
		Nest n = nest(src, id);
		if (n == null) return 0;
		List<Component> out = new ArrayList<>();
		out.add(ChatUi.heading("zenrovel.ui.head", Component.m_237115_(
			"zenrovel.ui.section.larder"), n.id));
		out.addAll(larderLines(src.m_81372_(), n));
		ChatUi.send(src, out);
		return 1;
	}

	/** The larder block — the butcher line, the meat, the butcher's work hours,
	  * the farm food, the stock and where the slaughterhouse stands. */
	static List<Component> larderLines(ServerLevel level, Nest n) {
		List<Component> out = new ArrayList<>();
		NestBank bank = NestManager.bank(level, n);
		// A larder that is not ready yields a single red line with its reason and nothing else.
		if (!NestLarder.ready(n, NestManager.layoutCached(n))) {
			// why, in order: the larder off, the forge missing, the forge off
			Component why = Component.m_237115_(!SZConfig.larderEnabled() ?
				"zenrovel.forge.why.off" : SZConfig.forgeEnabled() ?
				"zenrovel.larder.why.no_forge" : "zenrovel.larder.why.forge_off");
			out.add(ChatUi.no(Component.m_237110_(
				"zenrovel.command.larder.none", n.id, why), why));
			return out;
		}
		LarderState l = n.larder;
		Component butcher;
		// Butcher status in priority order: a live entity with the job, then a sleeping one, then
		// one that NestLarder only counts as present, and otherwise the return day.
		if (n.live.stream().anyMatch(e -> e.job == Job.BUTCHER))
			butcher = Component.m_237115_("zenrovel.forge.smith.live");
		else if (bank.sleepers.stream().anyMatch(s -> s.job == Job.BUTCHER))
			butcher = Component.m_237115_("zenrovel.forge.smith.asleep");
		else if (NestLarder.hasButcher(n, bank))
			butcher = Component.m_237115_("zenrovel.forge.smith.virtual");
		else {
			// A butcherDied of -1 means no recorded death, so the return is tomorrow. With a death
			// on day 10, three return days and today 15, back is 13, and the max below lifts it to
			// 16.
			long back = l.butcherDied == -1L ? today(level) + 1L : l.butcherDied + SZConfig.LARDER_RETURN_DAYS.get();
			// the day the butcher returns, never before tomorrow
			butcher = Component.m_237110_("zenrovel.larder.butcher.none",
				Math.max(back, today(level) + 1L));
		}
		// The line shows the paper meat and the rest of the meat separately; with 20 meat in all
		// and 5 on paper it shows 5 and 15.
		int paper = NestLarder.paperMeat(bank);
		out.add(ChatUi.ok(Component.m_237110_("zenrovel.command.larder.line",
			n.id, butcher, ChatUi.num(paper), ChatUi.num(NestLarder.meat(level, n, bank) - paper))));
		// whether the butcher is at work right now
		if (Slaughterhouse.larderRoom(n) != null && SZConfig.butcherDayWork()) {
			// Uses the level's game time rather than the mod day, because work hours depend on the
			// time within the day.
			boolean working = NestPopulation.butcherAtWork(level, n, level.m_46467_());
			out.add(Component.m_237115_(working ?
				"zenrovel.ui.farm.butcher.day" : "zenrovel.ui.farm.butcher.sleeps"));
		}
		// Three farm food counts, shown when harvest food is configured on or when any of them is
		// non-zero.
		int[] food = NestLarder.farmFood(level, n, bank);
		if (SZConfig.harvestFood() || food[0] + food[1] + food[2] > 0)
			out.add(Component.m_237110_("zenrovel.command.larder.food",
				food[0], food[1], food[2]));
		// On the stock line a negative herd prints as unknown, and a hunt or paper day of -1
		// prints as a dash. The stew flag comes from the bank's last raid, and with no raid it
		// reads no.
		Raid last = bank.raid;
		out.add(Component.m_237110_("zenrovel.command.larder.stock",
			l.herd < 0 ? Component.m_237115_("zenrovel.larder.herd.unknown") :
				Component.m_237113_(Integer.toString(l.herd)),
			l.huntDay == -1L ? "-" : Long.toString(l.huntDay), l.hunted,
			l.paperDay == -1L ? "-" : Long.toString(l.paperDay), l.paperMeat,
			l.meals, Component.m_237115_(last != null && last.stew ? "gui.yes" : "gui.no")));
		// The slaughterhouse location is always the closing line, after the stock.
		out.add(Slaughterhouse.where(n));
		return out;
	}

	/** The nest by id, or the nearest one when no id is given; reports a failure when there is none. */
	@Nullable
	private static Nest nest(CommandSourceStack src, int id) {
		// A positive id is looked up directly and fails with the id in the message. Otherwise the
		// nearest nest is used, failing with a generic message when the level has none.
		Nest n = id > 0 ? NestManager.byId(src.m_81372_(), id) : nearest(src);
		if (n == null) src.m_81352_(id > 0 ?
			Component.m_237110_("zenrovel.command.nest.unknown", id) :
			Component.m_237115_("zenrovel.command.nest.none"));
		return n;
	}

	@Nullable
	private static Nest nearest(CommandSourceStack src) {
		// Compares squared distances from the source position to the gate's centre, so no square
		// root is needed. Ties keep the earlier nest, and an empty nest list gives null.
		Nest best = null; double bd = Double.MAX_VALUE;
		for (Nest n : NestManager.nests(src.m_81372_())) {
			double dd = src.m_81371_().m_82557_(Vec3.m_82539_(n.gate()));
			if (dd < bd) { best = n; bd = dd; }
		}
		return best;
	}

	/**
	 * Mod days from ModDays, the same count the forge and larder store their death, hunt and
	 * broken days in.
	 */
	private static long today(ServerLevel lvl) { return ModDays.day(lvl); }

	/** Why the forge cannot make anything today, in the order that decides it.
	  * Null when it can. */
	@Nullable
	static Component why(ServerLevel level, Nest n, NestBank bank) {
		NestLayout layout = NestManager.layoutCached(n);     // roles follow the room, not the stored index
		ForgeState f = n.forge; ForgeSettings s = ForgeSettings.get();
		// Each check returns at once, so only the first reason that applies is ever shown:
		// disabled, then blocked unit, then no workshop, then skipped, then cold, then no smith.
		if (!s.enabled()) return Component.m_237115_("zenrovel.forge.why.off");
		// the workshop's unit is blocked
		int u = layout != null ? layout.roomUnit(RoomType.WORKSHOP) : n.forge.unit;
		// The unit index is range-checked before indexing unitState, so a negative or stale stored
		// unit skips this check instead of throwing.
		if (u >= 0 && u < n.unitState.length && n.unitState[u] == 3)
			return Component.m_237115_("zenrovel.forge.why.blocked");
		if (!NestForge.ready(n, layout))
			return Component.m_237115_("zenrovel.forge.why.no_workshop");
		// Only the low three bits of skipped matter here; higher bits do not stop the forge.
		if ((f.skipped & 7) != 0)
			return Component.m_237115_("zenrovel.forge.why.skipped");
		// Days left to rebuild, floored at zero. With 5 rebuild days, broken on day 10 and today
		// 12, it shows 3.
		if (NestForge.cold(n))
			return Component.m_237110_("zenrovel.forge.why.smashed",
				Math.max(0L, s.rebuildDays() - (today(level) - f.brokenDay)));
		if (!NestForge.hasSmith(n, bank)) {
			// Works like the butcher's return: with no recorded death it is tomorrow, otherwise
			// the death day plus the return days, but never before tomorrow.
			long back = f.smithDied == -1L ? today(level) + 1L
				: Math.max(today(level) + 1L, f.smithDied + s.smithReturnDays());
			return Component.m_237110_("zenrovel.forge.why.no_smith", back);
		}
		return null;
	}

	/** The forge's state in one word: not built / ready / cold. */
	private static Component state(ServerLevel level, Nest n, NestBank bank) {
		// An unbuilt forge reads as none before why is consulted. Otherwise the forge is ready
		// exactly when why finds no reason.
		if (!NestForge.ready(n, NestManager.layoutCached(n))) return Component.m_237115_("zenrovel.forge.state.none");
		Component why = why(level, n, bank);
		return Component.m_237115_(why == null ? "zenrovel.forge.state.ready"
			: "zenrovel.forge.state.cold");
	}

	/**
	 * Unlike the butcher line, smiths are recognised by entity kind through isSmith, not by job.
	 * The order is still live, then asleep, then virtual.
	 */
	private static Component smith(ServerLevel level, Nest n, NestBank bank) {
		for (Nest.LiveEntry e : n.live)
			if (NestForge.isSmith(e.kind)) return Component.m_237115_("zenrovel.forge.smith.live");
		for (NestBank.Sleeper s : bank.sleepers)
			if (NestForge.isSmith(s.kind)) return Component.m_237115_("zenrovel.forge.smith.asleep");
		return Component.m_237115_(NestForge.hasSmith(n, bank) ? "zenrovel.forge.smith.virtual" : "zenrovel.forge.smith.none");
	}

	/**
	 * Turns a station bitmask into a comma-separated list of translated station names, in Station
	 * declaration order, or a dash when no station bit is set.
	 */
	private static Component stations(int mask) {
		MutableComponent c = Component.m_237113_("");
		boolean any = false;
		for (Station s : Station.values()) {
			if (!s.in(mask)) continue;
			// The separator goes before every name but the first, so there is no leading or
			// trailing comma.
			c.m_130946_(any ? ", " : "").m_7220_(Component.m_237115_("zenrovel.station." + s.key()));
			any = true;
		}
		return any ? c : Component.m_237113_("-");
	}

	/** The forge line of the nest info. */
	static Component infoLine(ServerLevel level, Nest n) {
		// Reports the number of available stations as a bit count of the mask, along with the rack
		// size.
		NestBank bank = NestManager.bank(level, n);
		return Component.m_237110_("message.zenrovel.nest.info.forge",
			state(level, n, bank), smith(level, n, bank),
			Integer.bitCount(NestForge.stations(n, bank, ForgeSettings.get())), bank.forge.rack.size());
	}

	/** The forge dashboard. */
	private static int info(CommandSourceStack src, int id) {
		Nest n = nest(src, id);
		if (n == null) return 0;
		List<Component> out = new ArrayList<>();
		out.add(ChatUi.heading("zenrovel.ui.head", Component.m_237115_(
			"zenrovel.ui.section.forge"), n.id));
		out.addAll(lines(src.m_81372_(), n));
		ChatUi.send(src, out);
		return 1;
	}

	/** The body of the forge dashboard. */
	static List<Component> lines(ServerLevel level, Nest n) {
		List<Component> out = new ArrayList<>();
		NestBank bank = NestManager.bank(level, n);
		ForgeState f = n.forge;
		// why is computed once and used both as the line's text and to choose between the green
		// and the red line.
		Component why = why(level, n, bank);
		Component state = Component.m_237110_("zenrovel.command.forge.line",
			n.id, state(level, n, bank), why != null ? why : Component.m_237113_("-"),
			smith(level, n, bank), ChatUi.num(f.made));
		out.add(why == null ? ChatUi.ok(state) : ChatUi.no(state, why));
		// the built stations, then those available but not yet built
		out.add(Component.m_237110_("zenrovel.command.forge.stations",
			stations(f.stations), stations(NestForge.stations(n, bank, ForgeSettings.get()) & ~f.stations)));
		// The furniture, skipped and taken masks are printed as raw binary, with leading zeros
		// dropped.
		out.add(Component.m_237110_("zenrovel.command.forge.furniture",
			Integer.toBinaryString(f.furniture), Integer.toBinaryString(f.skipped),
			Integer.toBinaryString(f.taken)));
		out.add(Component.m_237110_("zenrovel.command.forge.stock",
			bank.forge.iron, bank.forge.raw, bank.forge.coal,
			bank.forge.fuel, bank.forge.diamond, bank.forge.leather, Component.m_237115_(bank.forge.shown() ? "gui.yes" : "gui.no")));
		out.add(Component.m_237110_("zenrovel.command.forge.rack",
			bank.forge.rack.size(), items(bank.forge.rack)));
		ForgeSettings s = ForgeSettings.get();
		// the plan only when the forge is built, has a smith and is not cold
		List<ForgePlanner.Order> plan = NestForge.ready(n, NestManager.layoutCached(n))
			&& NestForge.hasSmith(n, bank) && !NestForge.cold(n) ?
			ForgePlanner.plan(NestForge.census(n, bank), bank.forge, NestForge.stations(n, bank, s),
				s, today(level), f.diamondDay) : List.of();
		StringBuilder orders = new StringBuilder();
		// Each order is written as lower-case tier then piece, with orders joined by commas.
		for (ForgePlanner.Order o : plan)
			orders.append(orders.isEmpty() ? "" : ", ").append(o.tier().name().toLowerCase(Locale.ROOT))
				.append(' ').append(o.piece().name().toLowerCase(Locale.ROOT));
		out.add(Component.m_237110_("zenrovel.command.forge.plan",
			orders.isEmpty() ? "-" : orders.toString()));
		// armourWhy returns a key suffix, which is appended to the zenrovel.forge.armour prefix to
		// form the translation key.
		out.add(Component.m_237110_("zenrovel.command.forge.armour",
			Component.m_237115_("zenrovel.forge.armour." +
				NestForge.armourWhy(level, n, bank, today(level)))));
		return out;
	}

	/**
	 * Lists rack items by their description id with the vanilla item prefix removed; ids from
	 * other namespaces keep their full key.
	 */
	private static String items(List<ItemStack> rack) {
		StringBuilder b = new StringBuilder();
		for (ItemStack st : rack)
			b.append(b.isEmpty() ? "" : ", ").append(st.m_41720_().m_5524_().replace("item.minecraft.", ""));
		return b.isEmpty() ? "-" : b.toString();
	}

	/** forge work <id> [days] — runs the daily loop for the last <days> days now. */
	private static int work(CommandSourceStack src, int id, int days) {
		Nest n = nest(src, id);
		if (n == null) return 0;
		ServerLevel level = src.m_81372_();
		NestBank bank = NestManager.bank(level, n);
		// A forge with any idle reason runs no days at all and fails with that reason.
		Component why = why(level, n, bank);
		if (why != null) { src.m_81352_(why); return 0; }
		// Snapshots the made counter and the rack size so the report can show only this run's
		// effect.
		int made0 = n.forge.made, rack0 = bank.forge.rack.size();
		SimEnv env = SimEnv.of(level); ForgeSettings s = ForgeSettings.get();
		long now = today(level);
		// Runs the days oldest first; with today 20 and 3 days it simulates days 18, 19 and 20.
		for (int d = 0; d < days; d++)
			NestForge.daily(n, bank, now - days + 1 + d, env, s);   // the past days, ending today
		// The last number in the report is what left the rack during the run. With a rack of 2, 3
		// pieces made and a rack of 4 afterwards, it is 1.
		int made = n.forge.made - made0;
		NestManager.data(level).m_77762_();
		src.m_288197_(() -> Component.m_237110_("zenrovel.command.forge.work",
			n.id, days, made, rack0 + made - bank.forge.rack.size()), true);
		// Returns at least 1, so a run that made nothing still counts as a successful command.
		return Math.max(1, made);
	}

	/** forge give <id> <item> [count] — hands items to the forge; what it does not
	  * take goes to the treasury, and the report shows where everything went. */
	private static int give(CommandSourceStack src, int id, ItemInput item, int count) throws CommandSyntaxException {
		Nest n = nest(src, id);
		if (n == null) return 0;
		ServerLevel level = src.m_81372_();
		NestBank bank = NestManager.bank(level, n);
		int kept = 0, back = 0, left = count;
		// Hands the count over in stacks no larger than the item's maximum stack size; 100 of a
		// 64-stack item goes as 64, then 36.
		while (left > 0) {
			ItemStack give = item.m_120980_(Math.min(left, item.m_120979_().m_41459_()), false);
			left -= give.m_41613_();
			ItemStack returned = NestForge.intake(n, bank, give);
			// What intake hands back is not counted as kept.
			kept += give.m_41613_() - returned.m_41613_();
			if (!returned.m_41619_())                        // the forge is full; the rest goes to the treasury
				back += Treasury.deposit(level, n, returned, level.m_46467_()).m_41613_();
		}
		// Effectively final copies, because the report lambda cannot capture the loop's changing
		// locals.
		int k = kept, lost = back;
		NestManager.data(level).m_77762_();
		// The report shows kept, sent to the treasury and lost, where the treasury share is the
		// count minus kept minus lost. Passing true also broadcasts the message to other
		// operators.
		src.m_288197_(() -> Component.m_237110_("zenrovel.command.forge.give",
			n.id, k, count - k - lost, lost), true);
		return Math.max(1, k);
	}

	/** forge reset <id> — clears the skipped and taken furniture and the broken day. */
	private static int reset(CommandSourceStack src, int id) {
		Nest n = nest(src, id);
		if (n == null) return 0;
		// A brokenDay of -1 marks no breakage; together with clearing skipped, this removes those
		// two reasons from why.
		n.forge.skipped = 0; n.forge.taken = 0; n.forge.brokenDay = -1L;
		NestFurniture.clear();
		NestManager.data(src.m_81372_()).m_77762_();
		src.m_288197_(() -> Component.m_237110_("zenrovel.command.forge.reset", n.id), true);
		return 1;
	}

}
