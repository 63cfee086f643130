// Stand-in for Minecraft's SharedSuggestionProvider: suggestion helpers and what a source can suggest.
package net.minecraft.commands;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
public interface SharedSuggestionProvider {
  Collection<String> m_5982_();
  static boolean m_82954_(String input, String candidate) {
    for (int i = 0; !candidate.startsWith(input, i); i++) { i = candidate.indexOf('_', i); if (i < 0) return false; }
    return true;
  }
  static CompletableFuture<Suggestions> m_82970_(Iterable<String> all, SuggestionsBuilder b) {
    String r = b.getRemaining().toLowerCase(Locale.ROOT);
    for (String s : all) if (m_82954_(r, s.toLowerCase(Locale.ROOT))) b.suggest(s);
    return b.buildFuture();
  }
  static CompletableFuture<Suggestions> m_82981_(Stream<String> all, SuggestionsBuilder b) { return m_82970_(all::iterator, b); }
  static CompletableFuture<Suggestions> m_82957_(Iterable<net.minecraft.resources.ResourceLocation> ids, SuggestionsBuilder b) {
    // Suggests the bare paths of minecraft ids too; Minecraft's suggests only full ids and matches
    // the typed text against their namespace or path.
    List<String> l = new ArrayList<>(); for (net.minecraft.resources.ResourceLocation id : ids) { l.add(id.toString()); if (id.m_135827_().equals("minecraft")) l.add(id.m_135815_()); }
    return m_82970_(l, b);
  }
}
