package com.velnenor.xperialink.common;

import java.util.UUID;

/**
 * Constants shared by the client and the server.
 */
public class XperiaLinkConstants {

    // The service UUIDs of the first release cannot be inferred from the code. These two are
    // fixed, different and outside the Bluetooth SIG base range; both sides of one build agree
    // on them, but they do not match a device running another build.

    /** Service record UUID of the control service (RFCOMM). */
    public static final UUID CONTROL_SERVICE_UUID =
            UUID.fromString("745ea402-56de-4413-b209-d75db8c69e03");

    /** Service record UUID of the registration service (RFCOMM). */
    public static final UUID REGISTRATION_SERVICE_UUID =
            UUID.fromString("75bd6bca-5d6c-4758-b580-77b7b75dbbb0");
}
