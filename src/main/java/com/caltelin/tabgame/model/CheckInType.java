/*
 * Six check-in methods, each with a fixed integer id, and a converter that stores them in
 * ObjectBox as that Integer and maps the Integer back.
 */
package com.caltelin.tabgame.model;

import io.objectbox.converter.PropertyConverter;

public enum CheckInType {

    withGPS(0),
    withoutGPS(1),
    withQR(2),
    withIBeacon(3),
    withAR(4),
    withPassword(5);

    /**
     * The stored value; changing an id here changes what existing rows decode to, and getTypeByInt
     * must list the same pairs.
     */
    final int id;
    CheckInType(int id) {
      this.id=id;
    }

    public static CheckInType getTypeByInt(int value) throws UnsupportedOperationException {
        switch (value) {
            case 0:
                return withGPS;
            case 1:
                return withoutGPS;
            case 2:
                return withQR;
            case 3:
                return withIBeacon;
            case 4:
                return withAR;
            case 5:
                return withPassword;
            default:
                // Any value outside 0 to 5, such as 6, throws here, and the converter passes the
                // exception on to the read.
                throw new UnsupportedOperationException("Dieser CheckInType ist nicht erlaubt");
        }
    }


    public static class CheckInTypeConverter implements PropertyConverter<CheckInType, Integer> {
        @Override
        public CheckInType convertToEntityProperty(Integer databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            return CheckInType.getTypeByInt(databaseValue);
        }

        @Override
        public Integer convertToDatabaseValue(CheckInType entityProperty) {
            // Null maps to null in both directions, so an unset column reads back as a null type.
            return entityProperty == null ? null : entityProperty.id;
        }
    }


}
