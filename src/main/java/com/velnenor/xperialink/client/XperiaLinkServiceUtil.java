/*
 * Builds explicit intents addressed to XperiaLinkServiceImpl and hands them to
 * Context.startService, so every command to the link service is an action string plus extras, with
 * nothing returned to the caller. Each static method picks one action and packs its arguments into
 * a Bundle, most of them under the shared target-device-address key. sendSearchResultBroadcast is
 * the exception: it sends an implicit broadcast rather than addressing the service.
 * notifySharedPrefsUpdated can skip the intent entirely when a service instance is held in
 * sStubService. The class keeps no other state and enforces no order between calls; any sequencing
 * is left to the receiving service.
 */
package com.velnenor.xperialink.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class XperiaLinkServiceUtil {

    /**
     * Consulted only by notifySharedPrefsUpdated; when it is non-null, that call goes straight to
     * the object instead of through an intent.
     */
    private static XperiaLinkService sStubService = null;

    /**
     * Starts pairing with a target identified by its secret key and UUID; both strings are
     * forwarded as they are, nulls included, and the service reads them back under the same keys.
     */
    public static void startRegistration(final Context context, final String targetSecretKey,
            final String targetUuid) {
        // Setting the component class makes the intent explicit, so it reaches only
        // XperiaLinkServiceImpl and never another app that matches the action.
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.START_REGISTRATION");
        final Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY", targetSecretKey);
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_UUID", targetUuid);
        // putExtras copies every entry of the Bundle into the intent; the Bundle itself is not
        // used afterwards.
        intent.putExtras(extras);
        // startService returns right away and the service handles the action later, so the caller
        // cannot tell here whether registration began or failed.
        context.startService(intent);
    }

    /**
     * Carries no extras, so it stops whatever registration is in progress rather than one chosen
     * target.
     */
    public static void stopRegistration(final Context context) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.STOP_REGISTRATION");
        context.startService(intent);
    }

    /**
     * connectFrom is an int code passed through unchanged; its meaning is decided by the service,
     * not here.
     */
    public static void connect(final Context context, final String targetAddress, final int connectFrom) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.CONNECT");
        final Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        // This key sits in the client extra namespace, unlike the device-address key beside it, so
        // sender and receiver must use these exact strings.
        extras.putInt("com.sonyericsson.xperialink.client.EXTRA_CONNECT_FROM", connectFrom);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static void disconnect(final Context context) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.DISCONNECT");
        context.startService(intent);
    }

    /**
     * Sends a display name for the device at targetAddress; the name is not checked here, so an
     * empty or null value is passed on as it is.
     */
    public static void setConnectionName(final Context context, final String targetAddress,
            final String name) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_SET_CONNECTION_NAME");
        final Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        extras.putString("com.sonyericsson.xperialink.EXTRA_CONNECTION_NAME", name);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Asks about one device; with no return value, any answer has to come back by some other
     * channel.
     */
    public static void getConnectionInfo(final Context context, final String targetAddress) {
        Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_GET_CONNECTION_INFO");
        Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Same as getConnectionInfo but with no address extra, so the request covers all known
     * connections.
     */
    public static void getConnectionInfos(final Context context) {
        Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_GET_CONNECTION_INFOS");
        context.startService(intent);
    }

    /**
     * Only the address identifies which registration to drop; a null address is still sent.
     */
    public static void unregisterDevice(final Context context, final String targetAddress) {
        Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_UNREGISTER_DEVICE");
        Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Search start and stop use the same address key, so a stop request has to name the same
     * address as its start.
     */
    public static void startDeviceSearch(final Context context, final String targetAddress) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.START_DEVICE_SEARCH");
        final Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        intent.putExtras(extras);
        context.startService(intent);

    }

    public static void stopDeviceSearch(final Context context, final String targetAddress) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.STOP_DEVICE_SEARCH");
        final Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * startFrom is forwarded under its own key, just as connectFrom is in connect.
     */
    public static void startScreenMirroring(final Context context, final String targetAddress,
            final int startFrom) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.START_SCREEN_MIRRORING");
        final Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        extras.putInt("com.sonyericsson.xperialink.client.EXTRA_SCREEN_MIRRORING_START_FROM", startFrom);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * hasMsgWindow travels as a boolean extra next to the caller's number and contact name, so the
     * service gets all of them in one intent.
     */
    public static void rejectIncomingCall(final Context context, final String targetAddress,
            final String phoneNumber, final String contactName, final boolean hasMsgWindow) {
        Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.velnenor.xperialink.client.action.ACTION_REJECT_INCOMING_CALL");
        Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        extras.putString("com.sonyericsson.xperialink.client.extra.PHONE_NUMBER", phoneNumber);
        extras.putString("com.sonyericsson.xperialink.client.extra.CONTACT_NAME", contactName);
        extras.putBoolean("com.sonyericsson.xperialink.client.extra.EXTRA_REJECT_MESSAGE_WINDOW",
                hasMsgWindow);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * hasToast travels as a boolean extra along with the message body, in the same single intent.
     */
    public static void sendMessage(final Context context, final String targetAddress,
            final String phoneNumber, final String message, final boolean hasToast) {
        Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.velnenor.xperialink.client.action.ACTION_SEND_MESSAGE");
        Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetAddress);
        extras.putString("com.sonyericsson.xperialink.client.extra.PHONE_NUMBER", phoneNumber);
        extras.putString("com.sonyericsson.xperialink.client.extra.EXTRA_MESSAGE_BODY", message);
        extras.putBoolean("com.sonyericsson.xperialink.client.extra.EXTRA_SEND_MESSAGE_TOAST_REQUIRED",
                hasToast);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Has no component and does not go to the service: any receiver registered for this action
     * gets the address and the found flag.
     */
    public static void sendSearchResultBroadcast(final Context context, final String address,
            final boolean found) {
        Intent intent = new Intent("com.sonyericsson.xperialink.client.action.ACTION_DEVICE_SEARCH_RESP");
        // Intent.putExtra writes directly into the intent's extras, which has the same effect as
        // building a Bundle.
        intent.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", address);
        intent.putExtra("com.sonyericsson.xperialink.client.EXTRA_DEVICE_FOUND", found);
        context.sendBroadcast(intent);
    }

    public static void notifySharedPrefsUpdated(final Context context) {

        // A held instance is called directly and synchronously; otherwise the same notice is
        // delivered later, as an intent, through startService.
        if (sStubService != null) {
            sStubService.notifySharedPrefsUpdated();
        } else {
            final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
            intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_NOTIFY_SHARED_PREFS_UPDATED");
            context.startService(intent);
        }
    }

    /**
     * The MAC passed in is stored under the general device-address key, the same key every other
     * command uses.
     */
    public static void getServerConnectedSsid(final Context context, final String targetMac) {
        Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_REQ");
        Bundle extras = new Bundle();
        extras.putString("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", targetMac);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * Takes no arguments, so the service chooses the target for automatic connection itself.
     */
    public static void startAutoConnection(final Context context) {
        final Intent intent = new Intent(context, XperiaLinkServiceImpl.class);
        intent.setAction("com.sonyericsson.xperialink.client.action.ACTION_START_AUTO_CONNECTITON");
        context.startService(intent);
    }
}
