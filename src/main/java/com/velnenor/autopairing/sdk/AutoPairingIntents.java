package com.velnenor.autopairing.sdk;

/**
 * The interface that defines intent keys.
 */
public interface AutoPairingIntents {
    /** Action indicates app data updated */
    public static final String ACTION_PAIRING_UPDATED_APP_DATA = "com.velnenor.autopairing.action.external.PAIRING_UPDATED_APP_DATA";

    /** Action indicates AutoPairingService has info related to the app */
    public static final String ACTION_AP_HAVE_INFO_RELATED_TO_APP = "com.velnenor.autopairing.action.external.AP_HAVE_INFO_RELATED_TO_APP";


    /** Action response for getAutoPairingAll data */
    public static final String ACTION_PAIRING_RESPONSE_ALL_DATA = "com.velnenor.autopairing.action.external.PAIRING_RESPONSE_ALL_DATA";

    /** Action start and open entry app */
    public static final String ACTION_PAIRING_START_AND_OPEN_ENTRY = "com.velnenor.autopairing.action.external.PAIRING_START_AND_OPEN_ENTRY";

    /** Action close entry app */
    public static final String ACTION_PAIRING_CLOSE_ENTRY = "com.velnenor.autopairing.action.external.PAIRING_CLOSE_ENTRY";

    /** Action of setup completed. */
    public static final String ACTION_PAIRING_COMPLETED = "com.velnenor.autopairing.action.external.PAIRING_COMPLETED";

    /** Action unpairing was complete. */
    public static final String ACTION_PAIRING_UNPAIRED = "com.velnenor.autopairing.action.external.PAIRING_UNPAIRED";

    /** Action error notification. */
    public static final String ACTION_PAIRING_ERROR = "com.velnenor.autopairing.action.external.PAIRING_ERROR";

    /** Action pairing canceled. */
    public static final String ACTION_PAIRING_CANCELED = "com.velnenor.autopairing.action.external.PAIRING_CANCELED";

    /** Extra unique tag list **/
    public static final String EXTRA_UNIQUE_TAG_LIST = "com.velnenor.autopairing.extra.UNIQUE_TAG_LIST";

    /** Extra general tag list **/
    public static final String EXTRA_GENERAL_TAG_LIST = "com.velnenor.autopairing.extra.GENERAL_TAG_LIST";


}
