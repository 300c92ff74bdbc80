/*
 * Schema description of GameLog for ObjectBox: one Property per stored field, the id getter, the
 * entity names and id, and the factory for GameLogCursor. MyObjectBox registers __INSTANCE with
 * the store builder, and GameLogCursor reads the property ids and __ID_GETTER from here.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;
import java.util.Date;

public final class GameLog_ implements EntityInfo<GameLog> {

    // Leave INSTANCE and the properties first
    public final static GameLog_ __INSTANCE = new GameLog_();
    /**
     * Each Property needs __INSTANCE, so these must come after it; static fields initialize in
     * order, and one declared earlier would see null. The two numbers are the position in
     * __ALL_PROPERTIES (0 to 10) and the property id (1 to 11), which must equal the ids in
     * MyObjectBox. The true flag marks id as the id property.
     */
    public static final Property<GameLog> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<GameLog> waypointId = new Property<>(__INSTANCE, 1, 2, Integer.class, "waypointId");
    /**
     * Stored as an int but exposed as WaypointStatus through its converter.
     */
    public static final Property<GameLog> status = new Property<>(__INSTANCE, 2, 3, int.class, "status",
            false,"status",WaypointStatus.WayPointStatusConverter.class,WaypointStatus.class);
    public static final Property<GameLog> triesLeft = new Property<>(__INSTANCE, 3, 4, int.class, "triesLeft");
    public static final Property<GameLog> points = new Property<>(__INSTANCE, 4, 5, Integer.class, "points");
    /**
     * The ArrayList is kept in one String column through StringListConverter.
     */
    public static final Property<GameLog> answers = new Property<>(__INSTANCE, 5, 6, String.class, "answers",
            false,"answers", StringListConverter.class, ArrayList.class);
    public static final Property<GameLog> event = new Property<>(__INSTANCE, 6, 7, Integer.class, "event");
    public static final Property<GameLog> checkin = new Property<>(__INSTANCE, 7, 8, Date.class, "checkin");
    public static final Property<GameLog> checkout = new Property<>(__INSTANCE, 8, 9, Date.class, "checkout");
    public static final Property<GameLog> message = new Property<>(__INSTANCE, 9, 10, String.class, "message");
    public static final Property<GameLog> qrCheckInDone = new Property<>(__INSTANCE, 10, 11, boolean.class, "qrCheckInDone");

    /**
     * The order follows the first number of each property.
     */
    public final static Property<GameLog>[] __ALL_PROPERTIES = new Property[]{
            id,
            waypointId,
            status,
            triesLeft,
            points,
            answers,
            event,
            checkin,
            checkout,
            message,
            qrCheckInDone
    };

    public final static Property<GameLog> __ID_PROPERTY = id;

    @Internal
    static final GameLogIdGetter __ID_GETTER = new GameLogIdGetter();

    @Override
    public IdGetter<GameLog> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public Class<GameLog> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getEntityName() {
        return __ENTITY_NAME;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    @Internal
    static final class GameLogIdGetter implements IdGetter<GameLog> {

        @Override
        public long getId(GameLog object) {
            // Unboxes GameLog's Long getter, which wraps a primitive field and so is never null.
            return object.getId();
        }

    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public int getEntityId() {
        return __ENTITY_ID;
    }

    public final static String __DB_NAME = "GameLog";

    public final static Class<GameLog> __ENTITY_CLASS = GameLog.class;

    public final static String __ENTITY_NAME = "GameLog";

    /**
     * Matches the GameLog entity id 1 in MyObjectBox.
     */
    public final static int __ENTITY_ID = 1;

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<GameLog> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public final static CursorFactory<GameLog> __CURSOR_FACTORY = new GameLogCursor.Factory();
}
