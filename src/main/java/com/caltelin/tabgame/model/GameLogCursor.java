/*
 * Writes GameLog objects to ObjectBox. put reads every field, converts status and answers, and
 * passes the values in two native collect calls: the first opens the put with PUT_FLAG_FIRST, and
 * the second closes it with PUT_FLAG_COMPLETE and returns the stored id, which is then written
 * back to the entity. Property ids are copied from GameLog_ once, when the class loads. The nested
 * Factory is what GameLog_ hands to the store to build these cursors.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.StringListConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;
import java.util.Date;

public final class GameLogCursor extends Cursor<GameLog> {

    private final static GameLog_.GameLogIdGetter ID_GETTER = GameLog_.__ID_GETTER;

    private final static int __ID_waypointId = GameLog_.waypointId.id;
    private final static int __ID_status = GameLog_.status.id;
    private final static int __ID_triesLeft = GameLog_.triesLeft.id;
    private final static int __ID_points = GameLog_.points.id;
    private final static int __ID_answers = GameLog_.answers.id;
    private final static int __ID_event = GameLog_.event.id;
    private final static int __ID_checkin = GameLog_.checkin.id;
    private final static int __ID_checkout = GameLog_.checkout.id;
    private final static int __ID_message = GameLog_.message.id;
    private final static int __ID_qrCheckInDone = GameLog_.qrCheckInDone.id;


    /**
     * One converter pair per cursor, reused for every put on it.
     */
    private final WaypointStatus.WayPointStatusConverter statusConverter = new WaypointStatus.WayPointStatusConverter();
    private final StringListConverter answersConverter = new StringListConverter();

    public GameLogCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, GameLog_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(GameLog entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The entity ID (same as returned by {@link #getId}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final long put(GameLog entity) {
        // Each nullable value is paired with its property id or 0; a 0 id marks the slot unused,
        // so a null checkout, for example, is not written. getAnswers never returns null, so __id5
        // always carries the answers id.
        ArrayList<String> answers = entity.getAnswers();
        int __id5 = answers != null ? __ID_answers : 0;
        String message = entity.getMessage();
        int __id6 = message != null ? __ID_message : 0;
        Date checkin = entity.getCheckin();
        int __id7 = checkin != null ? __ID_checkin : 0;
        Date checkout = entity.getCheckout();
        int __id8 = checkout != null ? __ID_checkout : 0;
        Integer waypointId = entity.getWaypointId();
        int __id = waypointId != null ? __ID_waypointId : 0;
        WaypointStatus status = entity.getStatus();
        int __id2 = status != null ? __ID_status : 0;
        Integer points = entity.getPoints();
        int __id4 = points != null ? __ID_points : 0;

        // Dates go in as epoch milliseconds; triesLeft is primitive and is always written; the
        // remaining zero and null slots are unused.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id5, __id5 != 0 ? answersConverter.convertToDatabaseValue(answers) : null,
                __id6, message, 0, null, 0, null,
                __id7, __id7 != 0 ? checkin.getTime() : 0,
                __id8, __id8 != 0 ? checkout.getTime() : 0,
                __id, __id != 0 ? waypointId : 0, __id2, __id2 != 0 ? statusConverter.convertToDatabaseValue(status) : 0,
                __ID_triesLeft, entity.getTriesLeft(),
                __id4, __id4 != 0 ? points : 0,
                0, 0, 0, 0);

        Integer event = entity.getEvent();
        int __id17 = event != null ? __ID_event : 0;
        // An id of 0 from a new GameLog lets the store assign one, while a non-zero id overwrites
        // that record.
        long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id17, __id17 != 0 ? event : 0,
                __ID_qrCheckInDone, entity.isQrCheckInDone() ? 1 : 0,
                0, 0, 0, 0);

        entity.setId(id);
        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<GameLog> {
        @Override
        public Cursor<GameLog> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new GameLogCursor(tx, cursor, boxStore);
        }
    }
}
