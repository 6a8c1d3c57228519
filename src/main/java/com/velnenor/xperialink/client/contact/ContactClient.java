/*
 * Builds a get-contact-info request for one phone number, composed with the stored secret key, and
 * hands it to a ClientUtil for the stored device on the given port. The Contact object and the
 * callback are passed along with the request. The device address and secret key are fixed when
 * getInstance builds the instance. getContactInfo creates the ClientUtil and keeps it in a field,
 * and cancel stops that same ClientUtil and drops it.
 */
package com.velnenor.xperialink.client.contact;

import android.content.Context;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.ContactInfo;

/**
 * Client for requesting to get contact info.
 */
public class ContactClient {

    /** Debug information. */
    private static final String SUB_TAG = "[Client][" + ContactClient.class.getSimpleName() + "] ";

    /** Singleton. Reference to this instance. */
    private static ContactClient sStubContactClient = null;

    /** Service context. */
    private Context mContext = null;

    /** Client util. */
    private ClientUtil mClientUtil = null;

    /** Target device address. */
    private String mDeviceAddress = null;

    /** The secret key. */
    private String mSecretKey = null;

    /**
     * ContactClient.
     * @param context Application context.
     * @param deviceAddress The remote device address.
     * @param secretKey The secret key.
     */
    /* package */ContactClient(final Context context, final String deviceAddress,
            final String secretKey) {
        XlLog.d(SUB_TAG, "ContactClient");
        // Stores the values unchecked; getInstance checks them before calling.
        mContext = context;
        mDeviceAddress = deviceAddress;
        mSecretKey = secretKey;
    }

    /**
     * Get the instance of ContactClient.
     * @param context Application context
     * @param deviceAddress The remote device address
     * @param secretKey The secret key
     * @return The ContactClient instance
     */
    public static ContactClient getInstance(final Context context, final String deviceAddress,
            final String secretKey) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubContactClient);
        ContactClient contactClient = null;
        // A stored instance is returned as is, and the given address and key are ignored. Only a
        // newly built instance requires all three arguments to be non-null.
        if (sStubContactClient != null) {
            contactClient = sStubContactClient;
        } else {
            if ((context == null) || (deviceAddress == null) || (secretKey == null)) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            contactClient = new ContactClient(context, deviceAddress, secretKey);
        }
        return contactClient;
    }

    /**
     * Stops the connection to the client.
     */
    public void cancel() {
        XlLog.d(SUB_TAG, "cancel");
        // Does nothing before the first getContactInfo or after an earlier cancel, because the
        // field is null then.
        if (mClientUtil != null) {
            mClientUtil.cancel();
            mClientUtil = null;
        }
    }

    /**
     * Requests the contact info for a phone number.
     * @param phoneNumber The phoneNumber
     * @param portNumber the port Number for Wireless LAN
     * @param contact The contact data.
     * @param callback The listener for connection error.
     * @return Sucess of failure, no guarantee that the operation is complete
     *         before it returns.
     */
    public ClientUtil.Result getContactInfo(
            final String phoneNumber, final int portNumber,
            final Contact contact, final ClientUtil.Callback callback) {
        XlLog.d(SUB_TAG, "getContactInfo " + Thread.currentThread().getId());
        XlLog.d(SUB_TAG, "phoneNumber: " + phoneNumber + " contact: " + contact);

        ClientUtil.Result result = ClientUtil.Result.OTHER_ERROR;
        // Any null argument returns OTHER_ERROR before a request is composed or sent.
        if (phoneNumber == null || contact == null || callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter:" + phoneNumber + " :"
                    + contact + " :" + callback);
            return result;
        }

        ContactInfo contactInfo = new ContactInfo();
        // The phone number is the only field set on the request object.
        contactInfo.phoneNumber = phoneNumber;

        String requestMessage = MessageUtil.composeGetContactInfoRequest(contactInfo, mSecretKey);
        XlLog.d(SUB_TAG, "requestMessage : " + requestMessage);

        // Kept in a field so that cancel can reach the ClientUtil this request uses.
        mClientUtil = ClientUtil.getInstance(mContext, mDeviceAddress, mSecretKey);
        // The path selects the remote handler. The Contact receives the contact data, and the
        // callback is the listener for connection errors.
        result = mClientUtil.requestMessage("/contact/contact-info",
                requestMessage, portNumber, null, null, contact, null, callback);
        XlLog.d(SUB_TAG, "getContactInfoRequest result:" + result);
        return result;
    }

    /**
     * Contact data.
     */
    public static class Contact {
        /** Photo. (Optional) */
        public byte[] photo = null;
    }
}
