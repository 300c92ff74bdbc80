/*
 * Describes the WaypointDB schema to ObjectBox: the entity id and names, one Property per stored
 * field with its ordinal, id, type and any converter, the questDB to-one relation, the id getter
 * and the cursor factory. The EntityInfo methods at the bottom just return these statics.
 * WaypointDBCursor reads each Property's id to tag the values it writes, so the ids here must
 * match the ones the cursor uses. Because the statics reference each other, __INSTANCE has to be
 * set before any Property that uses it.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.IntegerListConverter;
import com.caltelin.tabgame.database.StringListConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.ArrayList;
import java.util.Date;

/**
 * Property holder for the WaypointDB class for accessing the objects in the ObjectBox db
 */
public final class WaypointDB_ implements EntityInfo<WaypointDB> {

    // Leave initializers towards the top, because they are accessed by other static fields

    public static final String __DB_NAME = "WaypointDB";

    /**
     * Entity id 3 identifies WaypointDB within the store's model.
     */
    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "WaypointDB";

    public static final Class<WaypointDB> __ENTITY_CLASS = WaypointDB.class;

    /**
     * Each cursor opened for this entity comes from this factory.
     */
    public static final CursorFactory<WaypointDB> __CURSOR_FACTORY = new WaypointDBCursor.Factory();

    /**
     * Used by both getIdGetter and WaypointDBCursor.getId.
     */
    @Internal
    static final WaypointDBIdGetter __ID_GETTER = new WaypointDBIdGetter();

    /**
     * Created before the Property fields, because each of them takes __INSTANCE as its entity.
     */
    public final static WaypointDB_ __INSTANCE = new WaypointDB_();

    /**
     * Arguments are ordinal, property id, stored type and name; for every property here the id is
     * ordinal + 1 (id: 0 → 1, questDBId: 35 → 36), and the true flag marks this one as the id
     * property.
     */
    public final static Property<WaypointDB> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<WaypointDB> waypointId = new Property<>(__INSTANCE, 1, 2, Integer.class, "waypointId");
    public final static Property<WaypointDB> stationNummer = new Property<>(__INSTANCE, 2, 3, Integer.class, "stationNummer");
    public final static Property<WaypointDB> coinNr = new Property<>(__INSTANCE, 3, 4, String.class, "coinNr");
    public final static Property<WaypointDB> coin = new Property<>(__INSTANCE, 4, 5, String.class, "coin");
    public final static Property<WaypointDB> dosenType = new Property<>(__INSTANCE, 5, 6, Integer.class, "dosenType");
    /**
     * Stored as int and read back through WayPointStatusConverter as a WaypointStatus.
     */
    public final static Property<WaypointDB> status = new Property<>(__INSTANCE, 6, 7, int.class, "status", false, "status", WaypointStatus.WayPointStatusConverter.class, WaypointStatus.class);
    public final static Property<WaypointDB> multi = new Property<>(__INSTANCE, 7, 8, Boolean.class, "multi");
    public final static Property<WaypointDB> muss = new Property<>(__INSTANCE, 8, 9, Boolean.class, "muss");
    public final static Property<WaypointDB> title = new Property<>(__INSTANCE, 9, 10, String.class, "title");
    public final static Property<WaypointDB> text = new Property<>(__INSTANCE, 10, 11, String.class, "text");
    /**
     * Primitive int types such as number, answerTimeLimit and range are always written by the
     * cursor, even when they are 0.
     */
    public final static Property<WaypointDB> number = new Property<>(__INSTANCE, 11, 12, int.class, "number");
    public final static Property<WaypointDB> subNumber = new Property<>(__INSTANCE, 12, 13, Integer.class, "subNumber");
    public final static Property<WaypointDB> nextAvailable = new Property<>(__INSTANCE, 13, 14, Integer.class, "nextAvailable");
    public final static Property<WaypointDB> points = new Property<>(__INSTANCE, 14, 15, Integer.class, "points");
    public final static Property<WaypointDB> checkInType = new Property<>(__INSTANCE, 15, 16, int.class, "checkInType", false, "checkInType", CheckInType.CheckInTypeConverter.class, CheckInType.class);
    public final static Property<WaypointDB> password = new Property<>(__INSTANCE, 16, 17, String.class, "password");
    public final static Property<WaypointDB> indoorFloorId = new Property<>(__INSTANCE, 17, 18, Integer.class, "indoorFloorId");
    public final static Property<WaypointDB> checkedIn = new Property<>(__INSTANCE, 18, 19, boolean.class, "checkedIn");
    public final static Property<WaypointDB> hide = new Property<>(__INSTANCE, 19, 20, boolean.class, "hide");
    public final static Property<WaypointDB> tries = new Property<>(__INSTANCE, 20, 21, Integer.class, "tries");
    public final static Property<WaypointDB> answerTimeLimit = new Property<>(__INSTANCE, 21, 22, int.class, "answerTimeLimit");
    public final static Property<WaypointDB> questCheckinTimeStamp = new Property<>(__INSTANCE, 22, 23, long.class, "questCheckinTimeStamp");
    /**
     * A Date column; the cursor stores it as milliseconds.
     */
    public final static Property<WaypointDB> questCheckinTimeDate = new Property<>(__INSTANCE, 23, 24, Date.class, "questCheckinTimeDate");
    public final static Property<WaypointDB> arRemoteId = new Property<>(__INSTANCE, 24, 25, String.class, "arRemoteId");
    /**
     * The entity holds an ArrayList, but the column stores the string produced by
     * StringListConverter; ibeacons does the same with IntegerListConverter.
     */
    public final static Property<WaypointDB> bilder = new Property<>(__INSTANCE, 25, 26, String.class, "bilder", false, "bilder", StringListConverter.class, ArrayList.class);
    public final static Property<WaypointDB> lat = new Property<>(__INSTANCE, 26, 27, String.class, "lat");
    public final static Property<WaypointDB> lon = new Property<>(__INSTANCE, 27, 28, String.class, "lon");
    public final static Property<WaypointDB> map_lat = new Property<>(__INSTANCE, 28, 29, Double.class, "map_lat");
    public final static Property<WaypointDB> map_lon = new Property<>(__INSTANCE, 29, 30, Double.class, "map_lon");
    public final static Property<WaypointDB> distance = new Property<>(__INSTANCE, 30, 31, Float.class, "distance");
    public final static Property<WaypointDB> range = new Property<>(__INSTANCE, 31, 32, int.class, "range");
    public final static Property<WaypointDB> ibeacons = new Property<>(__INSTANCE, 32, 33, String.class, "ibeacons", false, "ibeacons", IntegerListConverter.class, ArrayList.class);
    public final static Property<WaypointDB> validBeaconDistance = new Property<>(__INSTANCE, 33, 34, boolean.class, "validBeaconDistance");
    public final static Property<WaypointDB> questId = new Property<>(__INSTANCE, 34, 35, long.class, "questId");
    // Virtual (true): the target id lives in the questDB ToOne; WaypointDB has no field for it.
    public final static Property<WaypointDB> questDBId = new Property<>(__INSTANCE, 35, 36, long.class, "questDBId", true);

    /**
     * Listed in ordinal order, so a property's position in the array equals its ordinal.
     */
    public final static Property<WaypointDB>[] __ALL_PROPERTIES = new Property[]{
        id,
        waypointId,
        stationNummer,
        coinNr,
        coin,
        dosenType,
        status,
        multi,
        muss,
        title,
        text,
        number,
        subNumber,
        nextAvailable,
        points,
        checkInType,
        password,
        indoorFloorId,
        checkedIn,
        hide,
        tries,
        answerTimeLimit,
        questCheckinTimeStamp,
        questCheckinTimeDate,
        arRemoteId,
        bilder,
        lat,
        lon,
        map_lat,
        map_lon,
        distance,
        range,
        ibeacons,
        validBeaconDistance,
        questId,
        questDBId
    };

    /**
     * The primary key is the id property, ordinal 0.
     */
    public final static Property<WaypointDB> __ID_PROPERTY = id;

    /**
     * Links the virtual questDBId column to the QuestDB entity; the getter gives ObjectBox each
     * object's ToOne, so it can read and set the target id.
     */
    public final static RelationInfo<WaypointDB, QuestDB> questDB = new RelationInfo<>(__INSTANCE, QuestDB_.__INSTANCE,
            questDBId, new ToOneGetter<WaypointDB>() {
                @Override
                public ToOne<QuestDB> getToOne(WaypointDB entity) {
                    return entity.getQuestDB();
                }
            });


    public Class<WaypointDB> getEntityClass() {
        return __ENTITY_CLASS;
    }

    public String getDbName() {
        return __DB_NAME;
    }

    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    public int getEntityId() {
        return __ENTITY_ID;
    }

    public String getEntityName() {
        return __ENTITY_NAME;
    }

    public IdGetter<WaypointDB> getIdGetter() {
        return __ID_GETTER;
    }

    public CursorFactory<WaypointDB> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    @Internal
    static final class WaypointDBIdGetter implements IdGetter<WaypointDB> {
        /**
         * Returns the entity's own id field, which holds 0 until the first put assigns one.
         */
        public long getId(WaypointDB object) {
            return object.getId();
        }
    }

}
