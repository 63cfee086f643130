/*
 * Builds the client-side Forge config spec in one static initializer, with three sections: Blood
 * Moon music, warrior appearance and horde camera effects. Each option is exposed as a static
 * value handle that other code reads through its get method. SPEC is the finished spec, and the
 * mod constructor registers it as the CLIENT config. The handles only hold file values once Forge
 * has loaded the config for this spec.
 */
package com.zenrovel;

import com.zenrovel.music.BloodMoonTunes;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Клиентские параметры: музыка Кровавой луны, внешний вид воинов и эффекты орды.
 */
public final class SZClientConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue MUSIC;
    public static final ForgeConfigSpec.ConfigValue<String> MUSIC_TUNE;
    public static final ForgeConfigSpec.DoubleValue MUSIC_VOLUME;
    public static final ForgeConfigSpec.IntValue MUSIC_PAUSE;

    // Воины: внешний вид (1.8.8)
    public static final ForgeConfigSpec.BooleanValue WARRIOR_LOOKS;

    // Орда (1.9.6): эффекты среды
    public static final ForgeConfigSpec.BooleanValue EMERGE_SHAKE;
    public static final ForgeConfigSpec.BooleanValue IMPACT_SHAKE;

    static {
        // Each push opens a named TOML table and must be matched by a pop before the next section
        // starts, otherwise the following keys would end up nested inside the previous table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Музыка Кровавой луны: пока светит Кровавая луна (только в обычном мире), "
                + "играет мелодия на звуках нотных блоков или песня. Громкость - ползунок "
                + "«Музыка» в настройках звука; обычная музыка игры на это время замолкает")
                .push("bloodMoonMusic");

        MUSIC = b.comment("Включить музыку Кровавой луны")
                .define("enabled", true);

        MUSIC_TUNE = b.comment("Какая мелодия: auto - каждую Кровавую луну следующая по очереди "
                        + "(у всех игроков сервера одна и та же); или всегда одна: march - "
                        + "«Марш мертвецов», waltz - «Кровавый вальс», assault - «Штурм», "
                        + "night - «Ночь», battle - «Воюем»; песни: song_night - "
                        + "«Ночь (песня)», song_more - «Вот ещё», song_another - «Ещё одна», "
                        + "song_moon - «Песня для луны», song_fight - «Воюем (песня)»")
                .define("tune", "auto", BloodMoonTunes::validSetting);

        MUSIC_VOLUME = b.comment("Громкость музыки Кровавой луны поверх ползунка «Музыка» (0.0-1.0)")
                .defineInRange("volume", 1.0, 0.0, 1.0);

        MUSIC_PAUSE = b.comment("Пауза между заходами музыки, в секундах (0 - играть без пауз)")
                .defineInRange("pauseSeconds", 30, 0, 600);

        b.pop();

        b.comment("Воины (1.8.8): как они выглядят у тебя на экране")
                .push("warriors");

        WARRIOR_LOOKS = b.comment("Рисовать бандану, шлем щитоносца, треуголку и знамя капитана "
                        + "и его жест, когда он отдаёт приказ (если что-то конфликтует с OptiFine - выключи)")
                .define("warriorLooks", true);

        b.pop();

        b.comment("Орда (1.9.6): как это выглядит у тебя на экране")
                .push("horde");

        EMERGE_SHAKE = b.comment("Земля дрожит, когда вылезает Мутант (камера слегка трясётся)")
                .define("emergeShake", true);

        IMPACT_SHAKE = b.comment("Камера трясётся от прыжка Мутанта и от разрыва большого ядра")
                .define("impactShake", true);

        b.pop();

        // build is called only after the last pop has closed every section, and the resulting spec
        // is what the client config file is checked against.
        SPEC = b.build();
    }

    /**
     * The class only holds static fields, and the private constructor stops it from being
     * instantiated.
     */
    private SZClientConfig() {
    }
}
