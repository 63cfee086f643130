// Stand-in for Mojang authlib's GameProfile: a player's UUID and name.
package com.mojang.authlib;
import java.util.*;
public class GameProfile {
  private final UUID id; private final String name;
  /**
   * Accepts a null id and a null name together, where authlib's constructor throws.
   */
  public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
  public UUID getId() { return id; }
  public String getName() { return name; }
  public boolean equals(Object o) { return o instanceof GameProfile g && Objects.equals(g.id, id) && Objects.equals(g.name, name); }
  public int hashCode() { return Objects.hash(id, name); }
  public String toString() { return "GameProfile[id=" + id + ",name=" + name + "]"; }
}
