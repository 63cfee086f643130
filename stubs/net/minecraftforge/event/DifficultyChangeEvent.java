// Stand-in for Forge's DifficultyChangeEvent: the world difficulty changed.
package net.minecraftforge.event;
import net.minecraft.world.Difficulty;
import net.minecraftforge.eventbus.api.Event;
public class DifficultyChangeEvent extends Event {
    private final Difficulty difficulty, oldDifficulty;
    public DifficultyChangeEvent(Difficulty difficulty, Difficulty oldDifficulty) { this.difficulty = difficulty; this.oldDifficulty = oldDifficulty; }
    public Difficulty getDifficulty() { return difficulty; }
    public Difficulty getOldDifficulty() { return oldDifficulty; }
}
