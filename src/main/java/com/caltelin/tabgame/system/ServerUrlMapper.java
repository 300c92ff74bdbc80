package com.caltelin.tabgame.system;

import android.app.Activity;

import com.caltelin.tabgame.R;

/**
 * Mapper class between the use cases and the server urls they communicate
 * with.
 *
 * This class is a singleton. The target server is read from the string
 * resource target_server_url.
 *
 */
public class ServerUrlMapper {

  /** Log tag for this class. */
  private static final String LOG_TAG = "TabGame.ComIfBuilder.java";

  /** Servername - that is variable with tag - target server url */
  public static String SERVERNAME;



  /** Singleton instance. */
  private final static ServerUrlMapper INSTANCE = new ServerUrlMapper();

  /**
   * Gets the singleton.
   * 
   * @return the singleton
   */
  public static ServerUrlMapper getInstance() {
    return INSTANCE;
  }

  /**
   * Instantiates a new server url mapper.
   */
  private ServerUrlMapper() {
    // Block construction of this class
  }

  /**
   * Gets the communication url for a use case.
   *
   * Loads the target server url from the current activity if it is not set yet.
   * 
   * @param uc
   *          The use case
   * 
   * @return The url of the use case's resource on the target server
   */
  public String getCommunicationURLFor(final UseCase uc) {
    String filterTargetServerName = null;
    // The server URL is read only while SERVERNAME is null, because reading the string resource
    // needs an Activity. If there is no current activity, the field stays null and the lookup is
    // tried again on the next call.
    if (SERVERNAME == null) {
      Activity tmpActivity = ActivityUtil.getCurrentActivity();
      if (tmpActivity != null) {
        SERVERNAME = tmpActivity.getString(R.string.target_server_url);
      }
    }
    filterTargetServerName = SERVERNAME;
    // For example, with SERVERNAME "srv" LOGIN gives "srv/appuser/login". A trailing slash in a
    // resource, as in LSG, is passed through unchanged.
    return filterTargetServerName + "/" + uc.getResource();
  }

  /** Enumeration of supported use cases and their communication peer. */
  public enum UseCase {
    /**
     * The constructor takes its arguments in this order: id, resource, authenticate,
     * alwaysLazySending, justUseWithFastConnection, isFeatureOfflineUsable, cacheRequest, string
     * resource. This differs from the order of the fields, so match each boolean against the
     * constructor. Service ids are not unique: LOGIN and QR_LOGIN both use 1.
     */
    LOGIN(1, "appuser/login", false, false, false,
        false, false, R.string.usecase_load_message_appuser_login),

    QR_LOGIN(1, "appuser/qrlogin", false, false, false,
        false, false, R.string.usecase_load_message_appuser_login),

    GETUSER(2, "appuser/getplayer", true, false,
        false, true, false, R.string.usecase_load_message_appuser_getplayer),

    UPDATEUSER(3, "appuser/updateuser", true,
        false, false, false, false, R.string.usecase_load_message_appuser_updateuser),

    REQUESTPASSWORDRESET(4, "appuser/requestpasswordreset",
        false, false, false, false, false, R.string.usecase_load_message_appuser_requestpasswordreset),

    TEAM_INFO(5, "appuser/getplayerinfo", true, false, false, true, false,
        R.string.usecase_load_message_appuser_getplayerinfo),

    PLAYER_EVENTS(6, "appevent/getplayerevents", false, false,
        false, true, false,
        R.string.usecase_load_message_appevent_getplayerevents),

    /**
     * GET_EVENT and UPDATE_EVENT call the same resource and differ only in the lazy sending and
     * cache flags.
     */
    GET_EVENT(7, "appevent/checkinevent", true, false,
        false, true, false,
        R.string.usecase_load_message_appevent_getplayerevents),

    UPDATE_EVENT(8, "appevent/checkinevent", true, true,
        false, true, true,
        R.string.usecase_load_message_appevent_getplayerevents),

    REGISTER(9, "appuser/register", false,
        false, false, false, false, R.string.usecase_load_message_appuser_register),

    P_TEAM_SHT(10,
        "apphighscore/getnewhighscore/",
        true, false, false, false, false, R.string.usecase_load_message_pteamsht),

    ALL_WP(11, "appwaypoint/getallwaypoints",
        true, false, false, true, false,
        R.string.usecase_load_message_appwaypoint_getallwaypoints),

    READ_NEW_EVENT(12, "appuser/readnewevent",
        true, false, false, false, false,
        R.string.usecase_load_message_read_new_event),

    SET_TEAM_NAME(13, "appuser/setteamname",
        true, true, false, true, true,
        R.string.usecase_load_message_set_team_name),

    SET_TEAM_PARTICIPANT(14, "appuser/createparticipants",
        true, true, false, true, true,
        R.string.usecase_load_message_set_team_name),

    CHECKIN_WP(15, "appwaypoint/checkin",
        true, true, false,  true, true,
        R.string.usecase_load_message_chkwp),

    LSG(16, "appwaypoint/solve/",
        true, true, false, true, true,
        R.string.usecase_load_message_lsg),

    UPLOAD_IMAGE(17, "appfileupload/upload",
        true, true, false, true, true,
            R.string.usecase_load_message_upload_image),

    UPLOAD_VIDEO(18, "appfileupload/uploadvideo",
        true, true, false, true, true,
            R.string.usecase_load_message_upload_video),

    /**
     * The _FORCE variants share the URL of CHECKIN_WP and LSG but turn off lazy sending, offline
     * use and caching.
     */
    CHECKIN_WP_FORCE(19, "appwaypoint/checkin",
    true, false, false, false, false,
            R.string.usecase_load_message_chkwp),

    LSG_FORCE(20, "appwaypoint/solve/",
    true, false, false, false, false,
    R.string.usecase_load_message_lsg),

    GETOFFLINEFILES(21, "appevent/getofflinedata",
     false, false, false, false, false,
            R.string.usecase_load_message_appevent_geteventfiles),

    GETBRANDINGFILES(22, "appevent/getbranding",
            false, false, false, false, false,
            R.string.usecase_load_message_appevent_geteventfiles),

    STATISTICS_INFO(23, "appuser/getplayerstats", true, false,
            false, false, false,
            R.string.usecase_load_message_appuser_getplayerinfo),

    ;

    /** The service id. */
    private final int serviceID;

    /** Resource location for this use case. */
    private final String serviceResource;

    /** flag id for user authentication. */
    private boolean authenticate;

    /**
     * These flags are not final, but inside this enum only the constructor assigns them.
     */
    private final int stringResourceId;
    private boolean justUseWithFastConnection;
    private boolean isFeatureOfflineUsable;
    private boolean cacheRequest;
    private boolean alwaysLazySending;

    /**
     * Instantiates a new use case and loads the necessary configuration data.
     * 
     * @param serviceID
     *          The service id
     * @param serviceResource
     *          Resource of the specific service
     * @param authenticate
     *          flag for user authentication
     */
    private UseCase(final int serviceID, final String serviceResource,
                    final boolean authenticate,final boolean alwaysLazySending,
                    final boolean justUseWithFastConnection, final boolean isFeatureOfflineUsable,
                    final boolean cacheRequest,
                    final int stringResourceId) {
      this.serviceID = serviceID;
      this.serviceResource = serviceResource;
      this.authenticate = authenticate;
      this.stringResourceId = stringResourceId;
      this.justUseWithFastConnection = justUseWithFastConnection;
      this.isFeatureOfflineUsable=isFeatureOfflineUsable;
      this.cacheRequest=cacheRequest;
      this.alwaysLazySending=alwaysLazySending;
    }

    /**
     * Gets the service id for the communication interface.
     * 
     * @return the service id
     */
    public int getServiceId() {
      return serviceID;
    }

    /*
     * Get the resource for the specific service id
     */
    public String getResource() {
      return serviceResource;
    }

    /*
     * Whether this request needs user authentication
     */
    public boolean useAuthentication() {
      return authenticate;
    }

    public int getStringResourceId() {
      return stringResourceId;
    }

    public boolean justUseWithFastConnection() {
      return justUseWithFastConnection;
    }

    public boolean isFeatureOfflineUsable() {
      return isFeatureOfflineUsable;
    }

    public boolean cacheRequest() { return cacheRequest;}

    public boolean isLazySending() { return alwaysLazySending;}

  }
}
