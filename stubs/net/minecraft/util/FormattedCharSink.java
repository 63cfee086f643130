// Stand-in for Minecraft's FormattedCharSink: receives styled code points.
package net.minecraft.util;
public interface FormattedCharSink { boolean accept(int pos, net.minecraft.network.chat.Style style, int codePoint); }
