package com.caltelin.tabgame.views.links;

import com.caltelin.tabgame.Quest;
import com.caltelin.tabgame.TGMap;

/**
 * The screens a link layout can follow.
 */
public enum Links {
    map(TGMap.class), quest(Quest.class);

    private final Class<?> clazz;

    Links(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Class<?> getClazz() {
        return clazz;
    }
}
