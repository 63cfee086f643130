// Stand-in for Brigadier's LiteralMessage: a plain-string Message.
package com.mojang.brigadier;
public class LiteralMessage implements Message {
  private final String s;
  public LiteralMessage(String s) { this.s = s; }
  public String getString() { return s; }
  public String toString() { return s; }
}
