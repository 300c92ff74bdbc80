package com.caltelin.tabgame;

import java.io.File;

public final class Constants {
	/**
	 * The placeholders are event, waypoint and player strings, then a number. For example,
	 * format(.., "5", "2", "9", 1) gives "event_5_wp_2_player_9_1.jpg".
	 */
	public static final String FILE_PHOTO_FORMAT = "event_%s_wp_%s_player_%s_%d.jpg";
	public static final String FILE_VIDEO_FORMAT = "event_%s_wp_%s_player_%s_%d.mp4";

	/*
	 * Paths
	 */
	public static final String PATH_FORMAT = File.separator + "tabgame" + File.separator + "event_%s" + File.separator;
	/**
	 * This path has no leading slash, unlike PATH_RAETSEL and PATH_PICTURES, so callers must join
	 * it accordingly.
	 */
	public static final String PATH_INDOORMAP = "caltelin/picture/indoormap/";
	public static final String PATH_RAETSEL = "/caltelin/picture/raetsel/";
	public static final String PATH_SOUND = "caltelin/picture/sound/";
	public static final String PATH_PICTURES = "/caltelin/picture/event/";

	/**
	 * The order is LF then CR, not CRLF. Splitting must use exactly this sequence.
	 */
	public static final String GAMELOGS_SOLUTION_DELIMITER = "\n\r";


	/*
	 * Current version of the privacy policy
	 */
	public static final int PRIVACY_POLICY_CURRENT = 1;

	/*
	 * Event status ids
	 */
	public static final int STATUS_ID_CREATING = 1;
	public static final int STATUS_ID_TESTING = 2;
	public static final int STATUS_ID_LIVE = 3;
	/**
	 * DEFAULT equals LIVE (3), so a switch cannot list both as cases.
	 */
	public static final int STATUS_ID_DEFAULT = 3;
	public static final int STATUS_ID_FINISHED = 4;

	// number of times answer can be wrong
	public static final int GAMELOGS_MAX_TRIES = 3;

	/**
	 * Timing values here are in milliseconds. FIVE_MINUTE = 300000.
	 */
	public static final int TEN_SECONDS = 10 * 1000;
	public static final int JPEG_QUALITY = 95;

	public static final int FIVE_MINUTE = 1000 * 60 * 5;
	public static final int TEN_MINUTES = 1000 * 60 * 10;
	public static final int THREE_SECONDS = 1000 * 3;
	public static final int MIN_EVENT_UPDATE_TIME = 1000 * 60;
	public static final int MIN_TEST_DIALOG_TIME = 1000 * 60 * 5;
	public static final int ONE_SECOND = 1000;
	public static final int ONE_MINUTE = 1000 * 60;
	/**
	 * The 1000L keeps the products in long. ONE_YEAR = 31,536,000,000, which exceeds the int
	 * maximum of 2,147,483,647.
	 */
	public static final long ONE_HOUR = 1000L * 60 * 60;
	public static final long ONE_DAY = ONE_HOUR * 24;
	public static final long ONE_WEEK = ONE_DAY * 7;
	public static final long ONE_YEAR = ONE_DAY * 365;
	
	public static final int MIN_IBEACON_DISTANCE = 30;
	// min ibeacon checkin distance (radius, in meter)
	public static final double MIN_IBEACON_CHECKIN_DISTANCE = 3;
	
	/**
	 * DEFAULT min accuracy of indoor map, needs to be better to be able to checkin (in meter)
	 */
	
	public static final float DEFAULT_INDOOR_MAP_SWITCH_MIN_ACC = 50.0f;
	
	/**
	 * max ibeacon position valid time (in ms)
	 */
	public static final int MAX_IBEACON_POSITION_VALID_TIME = 13000;
	
	/**
	 * time between two scans for iBeacons
	 */
	public static final int IBEACON_SCAN_PERIOD = 2000;
	/**
	 * size of scans which will be used to calculate the median (better perform variable results) of iBeacon distance computation
	 */
	public static final int IBEACON_MEDIAN_SIZE = 5;

	public static final float POSITION_SEND_MIN_ACCURACY = 40;
	/**
	 * These are boxed Integers, so compare them by value and not with ==.
	 */
	public static final Integer POSITION_SEND_MIN_INTERVAL_CONNECTION_BAD_TIME = 1000 * 30;
	public static final Integer POSITION_SEND_MIN_INTERVAL_CONNECTION_BAD_COUNT = 2;
	public static final Integer POSITION_SEND_MIN_INTERVAL_CONNECTION_GOOD_TIME = 1000 * 15;
	public static final Integer POSITION_SEND_MIN_INTERVAL_CONNECTION_GOOD_COUNT = 1;

	public static final Integer MAX_RETRY_FAILED_TRANSFER = 5;

	public static final float POS_MEASURE_MIN_DST_TO_FIND_POS = 0;

	public static final float POS_MEASURE_MIN_DST = 20;

	public static final Integer POS_MEASURE_MIN_TIME = 1000 * 25;
	public static final Integer POS_MEASURE_MIN_TIME_TO_FIND_POS = 500;

	/*
	 * Meter that user has to be inside to check in a waypoint
	 */
	public static final float DEFAULT_MAX_CHECKIN_RADIUS = 80;
	public static final float DEFAULT_MAX_AUTO_CHECKIN_RADIUS = 50;
	
	public static final int VIBRATION_OPCALL = 200;
	public static final int VIBRATION_BUTTON = 50;
	public static final int VIBRATION_OPCALL_LIMIT = 1000;
	public static final int VIBRATION_AUTO_CHECKIN = 300;

	/*
	 * Distance radius user need to remove in meters between two
	 * requests, so both requests should be sent to server These values are used to limit
	 * heavy updates on Android side of lists (Events, Waypoints, Overlays)
	 */
	public static final float EVENTLIST_SIGNIFICANT_DISTANCE_CHANGE = 500;
	public static final float WAYPOINTLIST_SIGNIFICANT_DISTANCE_CHANGE = 5000;
	public static final float MAPGROUNDOVERLAYLIST_SIGNIFICANT_DISTANCE_CHANGE = 25;
	public static final long MAPGROUNDOVERLAYLIST_SIGNIFICANT_TIME_CHANGE = 10000; // 10 second

	/* 
	 * Statistics text sizes and layouts for phones and tablets
	 */
	public static final int STATISTIC_NAME_LENGTH = 16;
	public static final int STATISTIC_NAME_LENGTH_TABLET = 21;

	public static final int STATISTIC_BAR_HEIGHT = 60;
	public static final int STATISTIC_BAR_HEIGHT_TABLET = 90;

	public static final int STATISTIC_BAR_TEXTSIZE = 12;
	public static final int STATISTIC_BAR_TEXTSIZE_TABLET = 16;

	public static final int STATISTIC_TEXTSIZE = 16;
	public static final int STATISTIC_TEXTSIZE_TABLET = 26;

	public static final int STATISTIC_ITEM_NAME_LENGHT = 18;
	public static final int STATISTIC_ITEM_NAME_LENGHT_TABLET = 30;

	public static final int STATISTIC_MARGIN_RIGHT = 5;
	public static final int STATISTIC_MARGIN_RIGHT_TABLET = 10;

	public static final int STATISTIC_SPACE_TOP = 15;
	public static final int STATISTIC_SPACE_TOP_TABLET = 8;

	/**
	 * Font size for rebus webview
	 */
	public static final int WEBVIEW_TEXTSIZE = 22;
	public static final int WEBVIEW_TEXTSIZE_TABLET = 32;
	public static final int WEBVIEW_API_THRESHOLD = 16;

	/*
	 * Max length of the main event name in EasyEventSelection for phones and tablets
	 */
	public static final int EASY_EVENT_SELECTION_EVENT_NAME = 30;
	public static final int EASY_EVENT_SELECTION_EVENT_NAME_TABLET = 42;

	/*
	 * MAP Parameters
	 */
	public static final float MAP_COMAPSS_SENSOR_SENSIBILITY = 0.75f;
	public static final float MAP_SCALING_FAC_TABLET = 1.0f;
	public static final float MAP_SCALING_FAC_PHONE = 0.75f;

	/*
	 * Maximum and minimum image sizes for scaling
	 */
	public final static float MAXIMAGEWIDTH = 2048.0f;
	public final static float MAXIMAGEHEIGHT = 2048.0f;
	public final static float MINIMAGEWIDTH = 1024.0f;
	public final static float MINIMAGEHEIGHT = 1024.0f;

}
