package com.zenrovel.nest.raid;

/** How a raid ended. */
public enum RaidOutcome {
  /**
   * The order of constants may matter if ordinals are stored; append new ones.
   */
  WON,
  BEATEN,
  EMPTY,
  ABORTED
}
