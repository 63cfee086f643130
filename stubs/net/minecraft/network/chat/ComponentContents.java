// Stand-in for Minecraft's ComponentContents: what a text component says before its siblings.
package net.minecraft.network.chat;
public interface ComponentContents {
  ComponentContents f_237124_ = () -> "";
  String text();
}
