package com.zenrovel.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.SZConfig;
import com.zenrovel.world.DifficultyLevel;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code difficulty [level]}. With no level it reports the current one with its numbers;
 * with one it sets it.
 */
public final class LevelCommands {

    private LevelCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> difficulty() {
        return Commands.m_82127_("difficulty")
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.m_82129_("level", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                Arrays.stream(DifficultyLevel.values()).map(l -> l.id), b))
                        .executes(ctx -> set(ctx.getSource(),
                                StringArgumentType.getString(ctx, "level"))));
    }

    static int show(CommandSourceStack source) {
        DifficultyLevel lv = DifficultyLevel.now();
        source.m_288197_(() -> Component.m_237110_("zenrovel.level.now", name(lv), numbers(lv)), false);
        return 1;
    }

    static int set(CommandSourceStack source, String word) {
        DifficultyLevel lv = DifficultyLevel.parse(word);
        if (lv == null) {
            source.m_81352_(Component.m_237110_("zenrovel.level.unknown", word));
            return 0;
        }
        // Picking the level already in force is reported as success but changes and broadcasts
        // nothing.
        if (lv == DifficultyLevel.now()) {
            source.m_288197_(() -> Component.m_237110_("zenrovel.level.same", name(lv), numbers(lv)), false);
            return 1;
        }
        DifficultyLevel.store(lv);
        source.m_288197_(() -> Component.m_237110_("zenrovel.level.set", name(lv), numbers(lv)), true);
        return 1;
    }

    /** The level's name, green for easy, red for hard, yellow otherwise. */
    public static MutableComponent name(DifficultyLevel lv) {
        return Component.m_237115_(lv.nameKey()).m_130940_(lv == DifficultyLevel.EASY
                ? ChatFormatting.GREEN : lv == DifficultyLevel.HARD ? ChatFormatting.RED : ChatFormatting.YELLOW);
    }

    /** The numbers behind the name. {@code specials} reads "earlier", "later" or "same"
     *  by the sign of the level's shift. */
    public static MutableComponent numbers(DifficultyLevel lv) {
        // Only the sign of the shift is shown; its size never reaches the message.
        String specials = lv.specials > 0 ? "earlier" : lv.specials < 0 ? "later" : "same";
        return Component.m_237110_("zenrovel.level.hover",
                factor(lv.sizeFactor), factor(lv.capFactor),
                Component.m_237115_("zenrovel.level.specials." + specials),
                lv.mutantMoon(SZConfig.mutantFirstMoon()), factor(lv.packs(SZConfig.zombieSpawnMultiplier())));
    }

    /** One grey line naming the current level, with its numbers on hover. */
    public static MutableComponent line() {
        DifficultyLevel lv = DifficultyLevel.now();
        // The numbers appear only in the hover text; the visible line names just the level.
        Component hover = numbers(lv);
        return Component.m_237110_("zenrovel.level.line", name(lv))
                .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
    }

    /** Whole numbers without a fraction, anything else rounded to hundredths. */
    static String factor(double f) {
        // Whole values print with no decimal point, so 2.0 shows as "2".
        if (f == Math.rint(f)) return String.valueOf((long) f);
        // Any other value is rounded to hundredths, so 1.256 becomes 1.26 and 1.5 stays 1.5.
        String s = String.valueOf(Math.round(f * 100) / 100.0);
        // A trailing zero after the point is dropped once, so 1.50 prints as "1.5".
        return s.endsWith("0") && s.contains(".") ? s.substring(0, s.length() - 1) : s;
    }
}
