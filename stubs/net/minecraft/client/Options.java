// Stand-in for Minecraft's Options: the default key bindings and the options the mod reads, at their default values.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping f_92085_ = key("key.forward", 87, "movement"), f_92086_ = key("key.left", 65, "movement"),
            f_92087_ = key("key.back", 83, "movement"), f_92088_ = key("key.right", 68, "movement"), f_92089_ = key("key.jump", 32, "movement"),
            f_92090_ = key("key.sneak", 340, "movement"), f_92091_ = key("key.sprint", 341, "movement"), f_92092_ = key("key.inventory", 69, "inventory"),
            f_92093_ = key("key.swapOffhand", 70, "inventory"), f_92094_ = key("key.drop", 81, "inventory"),
            f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay"),
            f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay"),
            f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay"),
            f_92098_ = key("key.chat", 84, "multiplayer");
    /**
     * Only fourteen mappings are listed here, while Minecraft's array also holds the hotbar slots,
     * screenshot, fullscreen and other keys, so a loop over it sees fewer keys in this stub.
     */
    public KeyMapping[] f_92059_ = {f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92094_, f_92092_, f_92098_, f_92097_, f_92093_};
    public boolean f_92062_;
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1D);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private static KeyMapping key(String name, int code, String category) { return new KeyMapping(name, code, "key.categories." + category); }
    /**
     * Always first person in this stub, unlike Minecraft, which returns the perspective the player
     * has chosen.
     */
    public CameraType m_92176_() { return CameraType.FIRST_PERSON; }
    public OptionInstance<Double> m_231924_() { return fovEffectScale; }
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public float m_92141_(float base) { return base; }
    public float m_92147_(SoundSource source) { return 1F; }
}
