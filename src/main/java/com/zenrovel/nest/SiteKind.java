package com.zenrovel.nest;

/** The kind of terrain a nest site was found in. */
public enum SiteKind
{
    /**
     * Order of constants may matter if ordinals are saved; append new kinds at the end.
     */
    HILLSIDE,
    RAVINE,
    CAVE_MOUTH,
    SUNKEN
}
