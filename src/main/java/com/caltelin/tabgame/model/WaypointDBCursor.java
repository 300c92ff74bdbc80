/*
 * Stores WaypointDB objects in ObjectBox. put first saves a pending QuestDB relation target so
 * that its id exists, then sends every property through a chain of native collect calls on the one
 * cursor handle. Each value is tagged with the property id read from WaypointDB_, and an id of 0
 * marks the slot as empty. The first call passes flag 1, the middle ones pass 0, and only the last
 * passes PUT_FLAG_COMPLETE and returns the stored id, so the calls must keep this order. Factory
 * is how WaypointDB_ hands out new cursors.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.database.IntegerListConverter;
import com.caltelin.tabgame.database.StringListConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cursor for accessing objects of WaypointDB in the ObjectBox db
 */
public final class WaypointDBCursor extends Cursor<WaypointDB> {
	
	/**
	 * Shared id reader, used by getId so the cursor reads ids the same way WaypointDB_ exposes
	 * them.
	 */
	private final static WaypointDB_.WaypointDBIdGetter ID_GETTER = WaypointDB_.__ID_GETTER;
	
	/**
	 * Property ids are read from WaypointDB_ once, when the class loads, and each collect call
	 * pairs them with values; for example __ID_coinNr is 4.
	 */
	private final static int __ID_waypointId = WaypointDB_.waypointId.id;
	private final static int __ID_stationNummer = WaypointDB_.stationNummer.id;
	private final static int __ID_coinNr = WaypointDB_.coinNr.id;
	private final static int __ID_coin = WaypointDB_.coin.id;
	private final static int __ID_dosenType = WaypointDB_.dosenType.id;
	private final static int __ID_status = WaypointDB_.status.id;
	private final static int __ID_multi = WaypointDB_.multi.id;
	private final static int __ID_muss = WaypointDB_.muss.id;
	private final static int __ID_title = WaypointDB_.title.id;
	private final static int __ID_text = WaypointDB_.text.id;
	private final static int __ID_number = WaypointDB_.number.id;
	private final static int __ID_subNumber = WaypointDB_.subNumber.id;
	private final static int __ID_nextAvailable = WaypointDB_.nextAvailable.id;
	private final static int __ID_points = WaypointDB_.points.id;
	private final static int __ID_checkInType = WaypointDB_.checkInType.id;
	private final static int __ID_password = WaypointDB_.password.id;
	private final static int __ID_indoorFloorId = WaypointDB_.indoorFloorId.id;
	private final static int __ID_checkedIn = WaypointDB_.checkedIn.id;
	private final static int __ID_hide = WaypointDB_.hide.id;
	private final static int __ID_tries = WaypointDB_.tries.id;
	private final static int __ID_answerTimeLimit = WaypointDB_.answerTimeLimit.id;
	private final static int __ID_questCheckinTimeStamp = WaypointDB_.questCheckinTimeStamp.id;
	private final static int __ID_questCheckinTimeDate = WaypointDB_.questCheckinTimeDate.id;
	private final static int __ID_arRemoteId = WaypointDB_.arRemoteId.id;
	private final static int __ID_bilder = WaypointDB_.bilder.id;
	private final static int __ID_lat = WaypointDB_.lat.id;
	private final static int __ID_lon = WaypointDB_.lon.id;
	private final static int __ID_map_lat = WaypointDB_.map_lat.id;
	private final static int __ID_map_lon = WaypointDB_.map_lon.id;
	private final static int __ID_distance = WaypointDB_.distance.id;
	private final static int __ID_range = WaypointDB_.range.id;
	private final static int __ID_ibeacons = WaypointDB_.ibeacons.id;
	private final static int __ID_validBeaconDistance = WaypointDB_.validBeaconDistance.id;
	private final static int __ID_questId = WaypointDB_.questId.id;
	private final static int __ID_questDBId = WaypointDB_.questDBId.id;
	
	/**
	 * Converters turn the enums into their int ids and the lists into strings; each cursor
	 * instance holds its own set.
	 */
	private final WaypointStatus.WayPointStatusConverter statusConverter = new WaypointStatus.WayPointStatusConverter();
	private final CheckInType.CheckInTypeConverter checkInTypeConverter = new CheckInType.CheckInTypeConverter();
	private final StringListConverter bilderConverter = new StringListConverter();
	private final IntegerListConverter ibeaconsConverter = new IntegerListConverter();
	
	/**
	 * Binds the cursor to the WaypointDB entity info, which supplies the schema for the native
	 * handle.
	 */
	public WaypointDBCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, WaypointDB_.__INSTANCE, boxStore);
	}
	
	@Override
	public final long getId(WaypointDB waypointDB) {
		return ID_GETTER.getId(waypointDB);
	}
	
	@Override
	public final long put(WaypointDB waypointDB) {
		ToOne<QuestDB> questDB = waypointDB.getQuestDB();
		// A QuestDB target that has not been stored yet is put first, so getTargetId later in this
		// method returns a real id for the questDBId slot; the target cursor is closed in finally
		// even if that put throws.
		if (questDB != null && questDB.internalRequiresPutTarget()) {
			Cursor<QuestDB> targetCursor = getRelationTargetCursor(QuestDB.class);
			try {
				questDB.internalPutTarget(targetCursor);
			} finally {
				targetCursor.close();
			}
		}
		
		int __id4;
		String coinNr = waypointDB.getCoinNr();
		// A null coinNr gives __id4 = 0, and the native side then ignores that string slot.
		__id4 = coinNr != null ? __ID_coinNr : 0;
		String coin = waypointDB.getCoin();
		int __id5 = coin != null ? __ID_coin : 0;
		String title = waypointDB.getTitle();
		int __id10 = title != null ? __ID_title : 0;
		String text = waypointDB.getText();
		int __id11 = text != null ? __ID_text : 0;
		String password = waypointDB.getPassword();
		int __id17 = password != null ? __ID_password : 0;
		String arRemoteId = waypointDB.getArRemoteId();
		int __id25 = arRemoteId != null ? __ID_arRemoteId : 0;
		ArrayList<String> bilder = waypointDB.getBilder();
		int __id26 = bilder != null ? __ID_bilder : 0;
		// The converter runs only for a non-null list; a null list leaves the slot empty.
		String bilder1 = __id26 != 0 ? bilderConverter.convertToDatabaseValue(bilder) : null;
		String lat = waypointDB.getLat();
		int __id27 = lat != null ? __ID_lat : 0;
		// The first call carries flag 1 and four string slots (coinNr, coin, title, text); the
		// second continues the same record with flag 0.
		collect400000(this.cursor, 0, 1, __id4, coinNr, __id5, coin, __id10, title, __id11, text);
		collect400000(this.cursor, 0, 0, __id17, password, __id25, arRemoteId, __id26, bilder1, __id27, lat);
		
		String lon = waypointDB.getLon();
		int __id28 = lon != null ? __ID_lon : 0;
		ArrayList<Integer> ibeacons = waypointDB.getIbeacons();
		int __id33 = ibeacons != null ? __ID_ibeacons : 0;
		String ibeacons1 = __id33 != 0 ? ibeaconsConverter.convertToDatabaseValue(ibeacons) : null;
		Integer waypointId = waypointDB.getWaypointId();
		int __id2 = waypointId != null ? __ID_waypointId : 0;
		Integer stationNummer = waypointDB.getStationNummer();
		int __id3 = stationNummer != null ? __ID_stationNummer : 0;
		Integer dosenType = waypointDB.getDosenType();
		int __id6 = dosenType != null ? __ID_dosenType : 0;
		Float distance = waypointDB.getDistance();
		int __id31 = distance != null ? __ID_distance : 0;
		Double map_lat = waypointDB.getMap_lat();
		int __id29 = map_lat != null ? __ID_map_lat : 0;
		// Slots are strings (lon, ibeacons), longs (questCheckinTimeStamp, questId, questDBId),
		// ints (waypointId, stationNummer, dosenType), a float (distance) and a double (map_lat);
		// the primitive longs are always written because their ids are passed without a null
		// check.
		collect313311(this.cursor, 0, 0, __id28, lon, __id33, ibeacons1, 0, null, 0, null, __ID_questCheckinTimeStamp, waypointDB.getQuestCheckinTimeStamp(), __ID_questId, waypointDB.getQuestId(), __ID_questDBId, waypointDB.getQuestDB().getTargetId(), __id2, __id2 != 0 ? waypointId : 0, __id3, __id3 != 0 ? stationNummer : 0, __id6, __id6 != 0 ? dosenType : 0, __id31, __id31 != 0 ? distance : 0f, __id29, __id29 != 0 ? map_lat : 0.0);
		
		Date questCheckinTimeDate = waypointDB.getQuestCheckinTimeDate();
		int __id24 = questCheckinTimeDate != null ? __ID_questCheckinTimeDate : 0;
		WaypointStatus status = waypointDB.getStatus();
		int __id7 = status != null ? __ID_status : 0;
		Integer subNumber = waypointDB.getSubNumber();
		int __id13 = subNumber != null ? __ID_subNumber : 0;
		Integer nextAvailable = waypointDB.getNextAvailable();
		int __id14 = nextAvailable != null ? __ID_nextAvailable : 0;
		Integer points = waypointDB.getPoints();
		int __id15 = points != null ? __ID_points : 0;
		Double map_lon = waypointDB.getMap_lon();
		int __id30 = map_lon != null ? __ID_map_lon : 0;

		// The date is stored as epoch milliseconds via getTime, and the status as its converter
		// id, so geloest is written as 3; number is a primitive and is always written.
		collect313311(this.cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __id24, __id24 != 0 ? questCheckinTimeDate.getTime() : 0, __id7, __id7 != 0 ? statusConverter.convertToDatabaseValue(status).intValue() : 0, __ID_number, waypointDB.getNumber(), __id13, __id13 != 0 ? subNumber : 0, __id14, __id14 != 0 ? nextAvailable : 0, __id15, __id15 != 0 ? points : 0, 0, 0f, __id30, __id30 != 0 ? map_lon : 0.0);
		
		CheckInType checkInType = waypointDB.getCheckInType();
		int __id16 = checkInType != null ? __ID_checkInType : 0;
		Integer indoorFloorId = waypointDB.getIndoorFloorId();
		int __id18 = indoorFloorId != null ? __ID_indoorFloorId : 0;
		Integer tries = waypointDB.getTries();
		int __id21 = tries != null ? __ID_tries : 0;
		Boolean multi = waypointDB.isMulti();
		int __id8 = multi != null ? __ID_multi : 0;
		// Booleans are stored as 1 or 0: a multi of TRUE gives 1, FALSE gives 0, and null gives
		// property id 0, so nothing is written for it.
		collect313311(this.cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __id16, __id16 != 0 ? checkInTypeConverter.convertToDatabaseValue(checkInType).intValue() : 0, __id18, __id18 != 0 ? indoorFloorId : 0, __id21, __id21 != 0 ? tries : 0, __ID_answerTimeLimit, waypointDB.getAnswerTimeLimit(), __ID_range, waypointDB.getRange(), __id8, __id8 != 0 && multi ? 1 : 0, 0, 0f, 0, 0.0);
		
		Boolean muss = waypointDB.isMuss();
		int __id9 = muss != null ? __ID_muss : 0;
		// The last call completes the record and returns the id the store used; a getId of 0 makes
		// ObjectBox assign a new one.
		long __assignedId = collect004000(this.cursor, waypointDB.getId(), PUT_FLAG_COMPLETE, __id9, __id9 != 0 && muss ? 1 : 0, __ID_checkedIn, waypointDB.isCheckedIn() ? 1 : 0, __ID_hide, waypointDB.getHide() ? 1 : 0, __ID_validBeaconDistance, waypointDB.isValidBeaconDistance() ? 1 : 0);
		// Writing the assigned id back means a later put of the same object updates this record
		// instead of adding another.
		waypointDB.setId(__assignedId);
		attachEntity(waypointDB);
		return __assignedId;
	}
	
	/**
	 * Attaches the WaypointDB to the BoxStore of this cursor.
	 */
	private void attachEntity(WaypointDB entity) {
		// Gives the stored entity a reference to this cursor's box store.
		entity.__boxStore = boxStoreForEntities;
	}
	
	/**
	 * Factory creating WaypointDBCursor instances.
	 */
	@Internal
	static final class Factory implements CursorFactory<WaypointDB> {
		/**
		 * Called through WaypointDB_.__CURSOR_FACTORY whenever ObjectBox needs a cursor for
		 * WaypointDB.
		 */
		public Cursor<WaypointDB> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new WaypointDBCursor(tx, cursor, boxStore);
		}
	}
}
