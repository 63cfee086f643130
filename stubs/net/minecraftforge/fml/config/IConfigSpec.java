// Stand-in for Forge's IConfigSpec: a spec that accepts, checks and corrects a loaded config.
package net.minecraftforge.fml.config;
import com.electronwill.nightconfig.core.CommentedConfig;
public interface IConfigSpec<T extends IConfigSpec<T>> {
    void acceptConfig(CommentedConfig data);
    boolean isCorrect(CommentedConfig commentedFileConfig);
    int correct(CommentedConfig commentedFileConfig);
    void afterReload();
}
