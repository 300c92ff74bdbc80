/*
 * Stores one quest waypoint as an ObjectBox entity: its position, texts, scoring data, check-in
 * time, images and iBeacon ids. updateDistance refreshes the shared distance field, either from an
 * iBeacon reading or from a GPS fix. That distance is then used by the German distance text and by
 * the distance sort. compareTo reads the sort column and direction from static state in
 * TGWaypointList, so a list's order depends on that state when the sort runs. The owning quest is
 * reached through a ToOne relation, with a lookup by questId when the relation has no target.
 */
package com.caltelin.tabgame.model;

import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.database.IntegerListConverter;
import com.caltelin.tabgame.database.StringListConverter;
import com.caltelin.tabgame.ibeacon.IBeaconManager;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.system.ActivityUtil;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.relation.ToOne;

import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@Entity
public class WaypointDB implements Comparable<WaypointDB> {

    private static final String LOG_TAG = WaypointDB.class.getName();

    /**
     * ObjectBox fills this store reference so the ToOne relation below can resolve its target;
     * transient keeps it out of the stored properties.
     */
    transient BoxStore __boxStore;

    private @Id
    long id;
    /**
     * Built with the generated WaypointDB_.questDB property so ObjectBox knows which relation this
     * is; setQuest and getQuest go through it.
     */
    private ToOne<QuestDB> questDB=new ToOne<>(this, WaypointDB_.questDB);

    /**
     * Used by getQuest as a fallback key when the relation has no target; 0 means no lookup is
     * tried.
     */
    private long questId;

    private Integer waypointId;

    private Integer stationNummer;

    private Integer subNumber;

    private int number;

    private String title;

    private String text;

    private String coinNr;
    private String coin;
    private Integer dosenType;

    private Integer indoorFloorId;

    private Boolean multi;
    private Boolean muss;

    private String lat;
    private String lon;

    /**
     * map_lat and map_lon are unboxed into a Location by getDistanceToWaypoint, so both must be
     * set before updateDistance falls back to GPS.
     */
    private Double map_lat;

    private Double map_lon;

    private Integer nextAvailable;
    private Integer points;
    private Integer tries;

    /**
     * Persisted as an Integer through WayPointStatusConverter.
     */
    @Convert(converter = WaypointStatus.WayPointStatusConverter.class, dbType = Integer.class)
    private WaypointStatus status;

    private int answerTimeLimit;

    /**
     * Only toString reads this flag; isCheckedIn works from questCheckinTimeStamp instead.
     */
    private boolean checkedIn=false;

    /**
     * Milliseconds since the epoch; isCheckedIn treats any value of 1 or more as checked in, and 0
     * as not checked in.
     */
    private long questCheckinTimeStamp=0;

    /**
     * Both check-in setters keep this Date in step with questCheckinTimeStamp.
     */
    private Date questCheckinTimeDate=null;

    private String arRemoteId="";

    /**
     * Persisted as a single string column through StringListConverter, as is the beacon id list
     * below through IntegerListConverter.
     */
    @Convert(converter = StringListConverter.class, dbType = String.class)
    private ArrayList<String> bilder=new ArrayList<>();
    @Convert(converter = IntegerListConverter.class, dbType = String.class)
    private ArrayList<Integer> ibeacons=new ArrayList<>();

    private String password;
    private int range;
    private boolean hide;

    /**
     * Meters, from either the beacon manager or Location.distanceTo; null until updateDistance
     * first sets it, and it is unboxed by the formatting and distance sort code.
     */
    private Float distance;
    /**
     * True only when the last updateDistance call got a non-negative beacon reading.
     */
    private boolean validBeaconDistance = false;

    @Convert(converter = CheckInType.CheckInTypeConverter.class, dbType = Integer.class)
    private CheckInType checkInType;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getWaypointId() {
		return waypointId;
	}

	public void setWaypointId(Integer id) {
		this.waypointId = id;
	}
    
    public void addBild(String bild) {
        this.bilder.add(bild);
    }
	public ArrayList<String> getBilder() {
        return bilder;
    }
	public boolean isHidden() {
		return hide;
	}
	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public CheckInType getCheckInType() {
        return checkInType;
    }

    public void setCheckInType(CheckInType checkInType) {
        this.checkInType = checkInType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getIndoorFloorId() {
        return indoorFloorId;
    }

    public void setIndoorFloorId(Integer indoorFloorId) {
        this.indoorFloorId = indoorFloorId;
    }

    public ArrayList<Integer> getIbeacons() {
        return ibeacons;
    }

    public void setIbeacons(ArrayList<Integer> ibeacons) {
        this.ibeacons = ibeacons;
    }
    public Integer getStationNummer() {
		return stationNummer;
	}

	public void setStationNummer(Integer stationNummer) {
		this.stationNummer = stationNummer;
	}
    
    public String getCoinNr() {
		return coinNr;
	}

	public void setCoinNr(String coinNr) {
		this.coinNr = coinNr;
	}

	public String getCoin() {
		return coin;
	}

	public void setCoin(String coin) {
		this.coin = coin;
	}

	public Integer getDosenType() {
		return dosenType;
	}

	public void setDosenType(Integer dosenType) {
		this.dosenType = dosenType;
	}

    public WaypointStatus getStatus() {
        return status;
    }

    public void setStatus(WaypointStatus status) {
        this.status = status;
    }

    public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

    public Double getMap_lat() {
        return  map_lat;
    }
    public void setMap_lat(Double map_lat) {
        this.map_lat = map_lat;
    }

    public Double getMap_lon() {
        return  map_lon;
    }
    public void setMap_lon(Double map_lon) {
        this.map_lon = map_lon;
    }
    /**
     * iBeacon waypoints on API 18 or newer always get 3. Any other waypoint uses its stored range
     * unless that is 0, and then defaults to 50 or 80 depending on the flag. Example: range 0, GPS
     * check-in, noAndroidAPI18 false gives 80. The 3 matches the "<3 m" threshold used in
     * getDistanceFromHereAsGermanString.
     */
    public int getCurrentRange(boolean noAndroidAPI18) {
        if ((this.getCheckInType()==CheckInType.withIBeacon)
        && (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        ) return 3;
        else
            if (range!=0) return range;
            else
            if  (noAndroidAPI18) return 50;
            else return 80;
    }
    public void setRange(int range) {
        this.range = range;
    }
	public Float getDistance() {
		return distance;
	}

	public void setDistance(Float distance) {
		this.distance = distance;
	}

	public boolean isValidBeaconDistance() {
		return validBeaconDistance;
	}

	public Boolean isMulti() {
		return multi;
	}

	public void setMulti(Boolean multi) {
		this.multi = multi;
	}

	public Boolean isMuss() {
		return muss;
	}

	public void setMuss(Boolean muss) {
		this.muss = muss;
	}

	/**
	 * Unboxes muss, so it must be non-null here; isMuss returns the boxed value and may return
	 * null.
	 */
	public boolean getMuss() {
		return muss;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Joins number and subNumber with a dot; number 4 with subNumber 2 gives "4.2", and with
	 * subNumber null just "4".
	 */
	public String getWegpunktNummer(){
		StringBuilder sb = new StringBuilder();
		sb.append(number);
		if(subNumber!=null){
			sb.append(".");
			sb.append(subNumber);
		}
		return sb.toString();
	}
   public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
    public Integer getSubNumber() {
		return subNumber;
	}
	public void setSubNumber(Integer subNumber) {
		this.subNumber=subNumber;
	}

    public Integer getNextAvailable() {
		return nextAvailable;
	}

    public void setNextAvailable(Integer nextAvailable) {
		this.nextAvailable = nextAvailable;
	}
	
    public Integer getPoints() {
		return points;
	}

    public void setPoints(Integer points) {
		this.points = points;
	}

    public Integer getTries() {
		return tries;
	}

    public void setTries(Integer tries) {
		this.tries = tries;
	}

    public int getAnswerTimeLimit() {
		return answerTimeLimit;
	}

    public void setAnswerTimeLimit(int answerTimeLimit) {
		this.answerTimeLimit=answerTimeLimit;
	}

    public void setQuestCheckinTime(long timestamp) {
		this.questCheckinTimeStamp=timestamp;
		this.questCheckinTimeDate=new Date(timestamp);
	}

    /**
     * Parses in the default locale and time zone; on a ParseException both fields reset to null
     * and 0, so isCheckedIn then returns false.
     */
    public void setQuestCheckinDate(String datum) {
		try {
			this.questCheckinTimeDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datum);
			this.questCheckinTimeStamp=this.questCheckinTimeDate.getTime();
		} catch (ParseException e) {
			this.questCheckinTimeDate=null;
			this.questCheckinTimeStamp=0;
		}
	}

    public long getQuestCheckinTimeStamp() {
		return this.questCheckinTimeStamp;
	}

	public Date getQuestCheckinTimeDate() {
		return this.questCheckinTimeDate;
	}
    
    public String getArRemoteId() {
		return arRemoteId;
	}

    public void setArRemoteId(String arRemoteId) {
		this.arRemoteId = arRemoteId;
	}

	public long getQuestId() {
		return questId;
	}
	public void setQuestId(long questId) {
		this.questId=questId;
	}

	public QuestDB getQuest() {

		QuestDB ret=questDB.getTarget();
		// fall back to loading the quest by its id when the relation is not resolved
		if (null==ret && 0 !=questId) {
			Log.d(LOG_TAG, "--loadFromDB");
			// The loaded quest is not stored back into the relation, so every call with an
			// unresolved relation repeats this box lookup.
			ret= TabtourApp.getQuestBox().get(questId);
		}
		return ret;
	}
	public void setQuest(QuestDB quest) {
		questDB.setTarget(quest);
	}

	public boolean isCheckedIn() {
		return this.questCheckinTimeStamp>=1;
	}

    /**
     * A null argument counts as not checked in.
     */
    public void setCheckedIn(Boolean checkedIn) {
		if (null!=checkedIn) this.checkedIn=checkedIn;
		else
            this.checkedIn=false;
	}

	/**
	 * @param preferMeters distances below 1 km are given in meters
	 * @return the distance as German formatted string
	 */
	public String getDistanceFromHereAsGermanString(boolean preferMeters) {
        StringBuilder sb=new StringBuilder();
        NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);

        boolean old_setGroupingUsed = nf.isGroupingUsed();

        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);

        // Example: distance 2345.6 m gives 2.3456 km, shown as "2,35 km" with a German decimal
        // comma and at most two fraction digits. Distance must be non-null here because it is
        // unboxed.
        Float fDistance=distance/1000.0f; // in km

        if (fDistance.floatValue()>=0) {
            if (preferMeters && (fDistance < 1)) {
                // Converts back to whole meters; 850 m with preferMeters gives "850 m", and an
                // iBeacon waypoint at 3 m or less on API 18 or newer gives "<3 m".
                double dDistance = (double)Math.round(fDistance * 1000.0);
                if ((getCheckInType() == CheckInType.withIBeacon)
                        && (dDistance <= 3)
                        && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                        )
                    sb.append("<3 m");
                else
                    sb.append(nf.format(dDistance)).append(" m");

            } else {
                // Above 100 km fractions are dropped and a leading " ~" is added; 150000 m becomes
                // " ~150 km". A negative distance produces just "~".
                if (fDistance>100) {
                    nf.setMaximumFractionDigits(0);
                    sb.append(" ~");
                }
                sb.append(nf.format(fDistance)).append(" km");

            }
        } else sb.append("~");

        nf.setGroupingUsed(old_setGroupingUsed);

        return sb.toString();
    }

    /**
     * A negative beacon distance means no usable reading, so control falls through to the GPS
     * path. If currentLocation is also null, the old distance stays but validBeaconDistance is
     * cleared.
     */
    public void updateDistance(Location currentLocation) {
        boolean setDistanceValue = false;

        if ((getCheckInType() == CheckInType.withIBeacon) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            double beaconDist =
                    IBeaconManager.getInstance(ActivityUtil.getCurrentActivity()).getDistanceToBluLoc(this);
            if (beaconDist >= 0) {
                setDistance((float) beaconDist);
                validBeaconDistance = true;
                setDistanceValue = true;
            }
        }

        if (!setDistanceValue) {
            if (currentLocation != null)
                setDistance(getDistanceToWaypoint(currentLocation));
            validBeaconDistance=false;
        }
    }

    /**
     * The parameter holds the current device location; distanceTo returns meters between it and
     * this waypoint's map coordinates.
     */
    private float getDistanceToWaypoint(Location waypointLocation) {
        Location waypointPosition = new Location("waypoint");

        waypointPosition.setLatitude(getMap_lat());
        waypointPosition.setLongitude(getMap_lon());
        return waypointPosition.distanceTo(waypointLocation);
    }

	/**
	 * Every helper orders ascending, and the result is negated whenever isDescending() is false,
	 * so the helpers' own order applies only when it returns true. A column not matched by any
	 * case leaves the result at 0.
	 */
	@Override
	public int compareTo(@NonNull WaypointDB another) {

        int result = 0;
        switch (TGWaypointList.getSortingColumn()) {
            case number:
                result = this.compareNumber(another);
                break;
            case distance:
                result = this.compareDistance(another);
                break;
            case points:
                result = this.comparePoints(another);
                break;
            case name:
                result = this.compareNames(another);
                break;
            case icon:
                result = this.compareIcons(another);
                break;
        }

        if (!TGWaypointList.isDescending())
            result *= -1;

        return result;
	}

    /**
     * @param another
     * @return the 0 if both values are the same, -1 if the actual instance is smaller than the other
     * and 1 if it is bigger
     */
	private int compareNumber(WaypointDB another){
        int actualNumber = this.getNumber();
        int actualSubNumber = 0;
        if(this.getSubNumber()!=null){
            actualSubNumber = this.getSubNumber();
        }
        int anotherNumber = another.getNumber();
        int anotherSubNumber = 0;
        if(another.getSubNumber()!=null){
            anotherSubNumber = another.getSubNumber();
        }


        if(actualNumber==anotherNumber){
            if(actualSubNumber<anotherSubNumber){
                return -1;
            }
            else if(actualSubNumber>anotherSubNumber){
                return 1;
            }
            else{
                return 0;
            }
        }
        else{
            if(actualNumber<anotherNumber){
                return -1;
            }
            else if(actualNumber>anotherNumber){
                return 1;
            }
            else{
                return 0;
            }
        }
    }

    /**
     * Both distances are unboxed, so updateDistance must have run on both waypoints; equal values
     * return 0.
     */
    private int compareDistance(WaypointDB another){
        if(this.getDistance()<another.getDistance()){
            return -1;
        }
        else if(this.getDistance()>another.getDistance()){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * Both point values are unboxed and must be non-null.
     */
    private int comparePoints(WaypointDB another){
        if(this.getPoints()<another.getPoints()){
            return -1;
        }
        else if(this.getPoints()>another.getPoints()){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * Uses the quest name when the quest resolves, otherwise the waypoint title, so waypoints
     * whose quests share a name compare as equal. Each getQuest call may reach the box.
     */
    private int compareNames(WaypointDB another){
        String actualName = this.getQuest()!=null?this.getQuest().getName():this.getTitle();
        String otherName = another.getQuest()!=null?another.getQuest().getName():another.getTitle();

        //replaces null values with "" because it is not sure that every quest have a name.
        if(actualName==null){
            actualName="";
        }
        if(otherName==null){
            otherName="";
        }


        Collator collator = Collator.getInstance(Locale.GERMAN);
        //it is a string sorting where lower and upper case are not important.
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(actualName, otherName);

    }

    /**
     * Coin numbers compare as text, not as numbers, so "10" sorts before "9".
     */
    private int compareIcons(WaypointDB another){
        String actualCoinNr = this.getCoinNr();
        String otherCoinNr = another.getCoinNr();

        //replaces null values with "" because it is not sure that every waypoint has a coin number.
        if(actualCoinNr==null){
            actualCoinNr="";
        }
        if(otherCoinNr==null){
            otherCoinNr="";
        }

        Collator collator = Collator.getInstance(Locale.GERMAN);
        //it is a string sorting where lower and upper case are not important.
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(actualCoinNr, otherCoinNr);
    }

    /**
     * Optional fields appear only when non-null, waypointId is left out when it is 0, and
     * checkInType is printed under the label "indoor".
     */
    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WaypointDB [");
		if (this.waypointId!=null && this.waypointId!=0) {
			builder.append("id=");
			builder.append(this.waypointId);
			builder.append(", ");
		}
		builder.append("wegpunktNummer=");
		builder.append(this.getWegpunktNummer());
		builder.append(", ");
		if (this.title!=null) {
			builder.append("title=");
			builder.append(this.title);
			builder.append(", ");
		}
		if (this.getQuest()!=null) {
			if (this.getQuest().getName()!=null) {
				builder.append("rname=");
				builder.append(this.getQuest().getName());
				builder.append(", ");
			}
		}
		builder.append("time_limit=");
		builder.append(this.answerTimeLimit);
		builder.append(", ");
		if (this.getCoin() != null) {
			builder.append("coin=");
			builder.append(this.coin);
			builder.append(", ");
		}
		if (this.dosenType!=null) {
			builder.append("dosenType=");
			builder.append(this.dosenType);
			builder.append(", ");
		}
		if (this.status!=null) {
			builder.append("status=");
			builder.append(this.status);
			builder.append(", ");
		}

        if(this.multi!=null) {
	 		builder.append("multi=");
			builder.append(multi);
			builder.append(", ");
		}

		if(this.muss!=null) {
	 		builder.append("muss=");
			builder.append(muss);
			builder.append(", ");
		}
		if (this.text!=null) {
			builder.append("text=");
			builder.append(this.text);
			builder.append(", ");
		}
		if (this.nextAvailable!=null) {
			builder.append("nextAvailable=");
			builder.append(this.nextAvailable);
			builder.append(", ");
		}
		if (this.points!=null) {
			builder.append("points=");
			builder.append(this.points);
			builder.append(", ");
		}
		builder.append("questId=");
		builder.append(questId);
		builder.append(", ");
		if (this.checkInType != null) {
			builder.append("indoor=");
			builder.append(this.checkInType);
			builder.append(", ");
		}
		builder.append("checkedIn=");
		builder.append(this.checkedIn);
		builder.append(", hide=");
		builder.append(this.hide);
		builder.append(", ");
		builder.append("tries=");
		builder.append(this.tries);
		builder.append("]");
		return builder.toString();
	}

    /**
     * A Boolean argument selects the boxed overload above, which maps null to false; a primitive
     * boolean selects this one.
     */
    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the relation object itself, so callers can read or change its target directly.
     */
    public ToOne<QuestDB> getQuestDB() {
        return questDB;
    }

    public int getRange() {
        return range;
    }

    public boolean getHide() {
        return hide;
    }

    /**
     * Replaces the held list; later addBild calls append to the list passed in here.
     */
    public void setBilder(ArrayList<String> bilder) {
        this.bilder = bilder;
    }

}
