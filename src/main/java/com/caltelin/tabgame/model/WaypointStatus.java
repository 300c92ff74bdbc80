package com.caltelin.tabgame.model;

import io.objectbox.converter.PropertyConverter;

/**
 * Enum with all status a Waypoint can have.
 */
public enum WaypointStatus {
    /**
     * These ids are what the converter writes to the database. Renumbering them changes the
     * meaning of stored rows.
     */
    aktiv(1),
    inaktiv(2),
    geloest(3),
    versemmelt(4);

    /**
     * Private Integer representation of the enum value
     */
    private int id;

    WaypointStatus(int id) {
        this.id = id;
    }

    /**
     * Returns the Integer representation of the enum value
     * @return the id of the status
     */
    public int getId() {
        return id;
    }

    /**
     * Returns a WaypointStatus with the corresponding Integer representation
     *
     * @param id the id of the status
     * @return WaypointStatus
     * @throws UnsupportedOperationException if no status has this id
     */
    public static WaypointStatus valueOf(int id) throws UnsupportedOperationException {
        // An unknown id throws here, while the converter below falls back to aktiv.
        for (WaypointStatus status : WaypointStatus.values()) {
            if (status.getId() == id) {
                return status;
            }
        }
        throw new UnsupportedOperationException("Dieser Wegpunktstatus existiert nicht.");
    }


    /**
     * Converter to convert between enum WaypointStatus and an Integer
     */
    public static class WayPointStatusConverter implements PropertyConverter<WaypointStatus, Integer> {

        @Override
        public WaypointStatus convertToEntityProperty(Integer databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            for (WaypointStatus status : WaypointStatus.values()) {
                // The Integer is unboxed for the comparison. databaseValue was checked for null
                // above.
                if (status.id == databaseValue) {
                    return status;
                }
            }
            // An unknown stored id is read back as aktiv instead of failing.
            return WaypointStatus.aktiv;
        }

        @Override
        public Integer convertToDatabaseValue(WaypointStatus entityProperty)
        {
            // A null status becomes null, and the cursor then skips the status column.
            return entityProperty == null ? null : entityProperty.id;
        }
    }
    
}
