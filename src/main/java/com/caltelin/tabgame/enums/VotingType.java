/*
 * Five voting kinds, each with a fixed integer id. getTypeByInt maps an id back to its constant,
 * and the nested converter lets ObjectBox store the enum as that integer.
 */
package com.caltelin.tabgame.enums;

import io.objectbox.converter.PropertyConverter;

public enum  VotingType {
    MC(1),
    Stars(2),
    Smileys(3),
    Thumbs(4),
    Text(5);

    /**
     * This id, not ordinal(), is what the converter writes, so reordering the constants keeps
     * stored data readable while changing an id does not.
     */
    final int id;

    VotingType(int id) {
        this.id = id;
    }

    /**
     * Inverse of id: 1 to 5 map to MC through Text, and any other value, such as 0 or 6, throws
     * UnsupportedOperationException.
     */
    public static VotingType getTypeByInt(int id) throws UnsupportedOperationException{
        VotingType ret_val;

        switch (id) {
            case 1:
                ret_val = MC;
                break;
            case 2:
                ret_val = Stars;
                break;
            case 3:
                ret_val = Smileys;
                break;
            case 4:
                ret_val = Thumbs;
                break;
            case 5:
                ret_val = Text;
                break;
            default:
                throw new UnsupportedOperationException("Dieser Votingtyp ist nicht erlaubt");
        }
        return ret_val;
    }
    public static class VotingTypeConverter implements PropertyConverter<VotingType, Integer> {

        @Override
        public VotingType convertToEntityProperty(Integer databaseValue) {
            // A null column stays null, while a stored id outside 1 to 5 throws from getTypeByInt
            // while the entity loads.
            if (databaseValue == null) {
                return null;
            }
            return VotingType.getTypeByInt(databaseValue);
        }

        @Override
        public Integer convertToDatabaseValue(VotingType entityProperty) {
            return entityProperty == null ? null : entityProperty.id;
        }
    }
}
