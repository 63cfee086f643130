// Stand-in for Minecraft's NoteBlockInstrument: the sixteen tunable instruments, then the mob-head ones.
package net.minecraft.world.level.block.state.properties;
public enum NoteBlockInstrument implements net.minecraft.util.StringRepresentable {
  HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING,
  ZOMBIE, SKELETON, CREEPER, DRAGON, WITHER_SKELETON, PIGLIN, CUSTOM_HEAD;
  public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
  public boolean m_262503_() { return ordinal() < ZOMBIE.ordinal(); }
}
