/*
 * Checks the phone-side ContactServer, which looks up a caller by number and returns the contact's
 * photo, against a ContactsProvider that takes the place of the system contacts. setUp registers
 * the provider, seeds two contacts and starts the server on a ServerThread. Each test then asks as
 * the tablet's ContactClient over loopback. The Callback's two switches let a test withdraw
 * pairing or remote access and check that the answer is a refusal with no photo.
 */
package com.velnenor.xperialink.server.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.client.contact.ContactClient;
import com.velnenor.xperialink.server.PhoneServerCallback;
import com.velnenor.xperialink.server.ServerThread;
import com.velnenor.xperialink.server.TableProvider;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactServerTest {
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    /**
     * Differs from Alice's photo, so a match proves the lookup picked Bob's row.
     */
    private static final byte[] PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * The phone's contacts: phone_lookup/NUMBER finds a contact by its number,
     * contacts/ID/photo reads its photo.
     */
    public static class ContactsProvider extends TableProvider {
        public ContactsProvider() {
            // number and display_name are the PhoneLookup column names, and data15 is the column
            // that Photo.PHOTO names, so addContact's values fit.
            super("_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, display_name TEXT,"
                    + " data15 BLOB");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // The caller's selection and sort order are replaced. For example,
            // phone_lookup/+123456 selects number = "+123456", and contacts/2/photo selects _id =
            // "2", taken from the second segment.
            List<String> path = uri.getPathSegments();
            if ("phone_lookup".equals(path.get(0))) {
                return super.query(uri, projection, "number = ?",
                        new String[] {uri.getLastPathSegment()}, null);
            }
            return super.query(uri, projection, "_id = ?", new String[] {path.get(1)}, null);
        }
    }

    /** The phone service's answers: the tablet paired or not, remote access on or off. */
    private static class Callback extends PhoneServerCallback {
        /**
         * Set by the test thread and read by the server thread, hence volatile.
         */
        volatile boolean mPaired = true;
        volatile boolean mRemoteAccess = true;

        Callback() {
            super(KEY);
        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            // With pairing off, access is refused whatever the base class would decide.
            return mPaired && super.accessCheck(deviceAddress, userSerialNo);
        }

        @Override
        public boolean isTetheringAllowed() {
            return mRemoteAccess;
        }
    }

    private final Callback mCallback = new Callback();
    private ServerThread mServer;

    @Before
    public void setUp() throws Exception {
        // Registered under the contacts authority before the seeding below, whose inserts must
        // reach it.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        addContact("+111", "Alice", new byte[] {9, 9});
        // AUTOINCREMENT in a fresh table gives Alice _id 1 and Bob _id 2.
        addContact("+123456", "Bob", PHOTO);
        final ContactServer server = ContactServer.getInstance(RuntimeEnvironment.getApplication());
        mServer = new ServerThread() {
            @Override
            protected void runServer() {
                server.start(mPort, mCallback);
            }

            @Override
            protected void stopServer() {
                server.stop();
            }
        };
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private static void addContact(String number, String name, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.PhoneLookup.NUMBER, number);
        values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.Photo.PHOTO, photo);
        // TableProvider ignores the path of Contacts.CONTENT_URI, so the row lands in the one
        // table that lookups by number also read.
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                ContactsContract.Contacts.CONTENT_URI, values);
    }

    /** The tablet's request, as its service asks for the photo of a caller. */
    private ClientUtil.Result getContactInfo(String number, ContactClient.Contact contact) {
        return ContactClient.getInstance(RuntimeEnvironment.getApplication(),
                PhoneServerCallback.TABLET, KEY).getContactInfo(number, mServer.mPort, contact,
                new ClientUtil.Callback() {
                    @Override
                    public String getIpAddress(String deviceAddress) {
                        return "127.0.0.1";
                    }
                });
    }

    @Test
    public void contactPhotoOfTheNumberReachesTheTablet() {
        ContactClient.Contact contact = new ContactClient.Contact();

        assertEquals(ClientUtil.Result.SUCCEEDED, getContactInfo("+123456", contact));
        // The photo bytes for the looked-up number arrive unchanged.
        assertArrayEquals(PHOTO, contact.photo);
    }

    @Test
    public void tabletNotPairedIsAnswered403() {
        mCallback.mPaired = false;
        ContactClient.Contact contact = new ContactClient.Contact();
        // An unpaired tablet gets 403, which the client reports as NOT_PAIRED_DEVICE, and the
        // contact's photo stays null.
        assertEquals(ClientUtil.Result.NOT_PAIRED_DEVICE, getContactInfo("+123456", contact));
        assertNull(contact.photo);
    }

    @Test
    public void remoteAccessOffIsAnswered403() {
        mCallback.mRemoteAccess = false;
        ContactClient.Contact contact = new ContactClient.Contact();
        // Remote access off yields the same 403 result as an unpaired tablet, so the client cannot
        // tell the two cases apart.
        assertEquals(ClientUtil.Result.NOT_PAIRED_DEVICE, getContactInfo("+123456", contact));
        assertNull(contact.photo);
    }
}
