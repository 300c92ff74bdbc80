/*
 * Lists the quest answer types and gives each a fixed integer id, which QuestTypeConverter uses to
 * store and restore the type as an integer column.
 */
package com.caltelin.tabgame.model;

import io.objectbox.converter.PropertyConverter;

public enum QuestType {
    /**
     * Ids follow declaration order from 0 to 9, and getTypeByInt must list the same numbers for a
     * type to survive a round trip.
     */
    text(0), mc(1), foto(2), qr(3), open(4), video(5), open_mc(6), voting(7), ar(8), script(9);

    final int id;

    QuestType(int id) {
        this.id = id;
    }

    /**
     * Maps an id back to its type; for example, 7 gives voting. Any number outside 0 to 9 throws,
     * with that number in the message.
     */
    public static QuestType getTypeByInt(int i) throws UnsupportedOperationException {
        switch(i) {
            case 0:
                return text;
            case 1:
                return mc;
            case 2:
                return foto;
            case 3:
                return qr;
            case 4:
                return open;
            case 5:
                return video;
            case 6:
                return open_mc;
            case 7:
                return voting;
            case 8:
                return ar;
            case 9:
                return script;
            default:
                throw new UnsupportedOperationException("Dieser Rätseltyp ist nicht erlaubt: Type [" + i + "]" );
        }
    }

    public static class QuestTypeConverter implements PropertyConverter<QuestType, Integer> {
        @Override
        public QuestType convertToEntityProperty(Integer i) {
            // A null column value becomes a null type instead of being unboxed by getTypeByInt.
            if(i == null) {
                return null;
            }
            return getTypeByInt(i);
        }

        @Override
        public Integer convertToDatabaseValue(QuestType questType) {
            return questType == null ? null : questType.id;
        }
    }

}
