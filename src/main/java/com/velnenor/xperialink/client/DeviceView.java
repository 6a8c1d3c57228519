/*
 * Renders one device tile as a RelativeLayout whose children are looked up by id, so init must run
 * after those children exist, or findViewById returns null and the calls on it fail. init stores
 * the ConnectionInfo, installs click handlers that forward to the EventListener, then builds
 * either the add-new-device placeholder (null info) or the device tile (name, wallpaper and
 * connection state). Later changes arrive through updateView, updateConnectionState,
 * setScreenMirroringBtn and updateScreenMirroringState, which rewrite text, enabled state and
 * visibility on the same children. The mIsSearching flag is set by setSearchingStatusText and
 * cleared by init and by updateView with non-null info; while it is set, focus leaves the button
 * hidden.
 */
package com.velnenor.xperialink.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.wallpaper.WallpaperUtil;
import com.velnenor.xperialink.common.ThemeColorUtil;
import com.velnenor.xperialink.common.XlLog;

/**
 * A view showing one device.
 * This class will manage ImageView, TextViews, and Button UI element.
 */
public class DeviceView extends RelativeLayout {
    /**
     * Log prefix for every XlLog call here; getSimpleName yields "[DeviceView] ".
     */
    private static final String SUB_TAG = "[" + DeviceView.class.getSimpleName() + "] ";

    /**
     * Each callback receives this DeviceView, so the receiver can tell which tile was tapped
     * through getConnectionInfo or getDeviceAddress. The four handlers installed by
     * setEventListener are the only callers.
     */
    interface EventListener {
        /**
         * This method will be called when the Device Settings button is clicked.
         * @param view the object which is clicked.
         */
        void onClickDeviceSettingsIcon(DeviceView view);
        /**
         * This method will be called when the Add new icon image is clicked.
         * @param view the object which is clicked.
         */
        void onClickAddDeviceImage(DeviceView view);
        /**
         * This method will be called when the screen mirroring icon image is clicked.
         * @param view the object which is clicked.
         */
        void onClickScreenMirroringImage(DeviceView view);
        /**
         * This method will be called when the connect button is clicked.
         * @param view the object which is clicked.
         */
        void onClickButton(DeviceView view);
    }

    /**
     * Null marks the placeholder tile. updateView reads its server address without a null check,
     * so calling updateView with non-null info requires an earlier init with non-null info.
     */
    private XperiaLinkService.ConnectionInfo mConnInfo = null;
    /**
     * Read when a click happens, not when the handlers are installed, so a later
     * setEventListener(null) silences all four handlers.
     */
    private EventListener mListener = null;
    /**
     * Set only by focus() and returned by the isFocused override in place of the framework's own
     * focus state.
     */
    private boolean mIsFocused = false;
    /**
     * True between setSearchingStatusText and the next init or non-null updateView; focus checks
     * it before showing the button.
     */
    private boolean mIsSearching = false;

    /**
     * Kept for resource and color lookups in updateConnectionState and for reading the stored
     * wallpaper.
     */
    private Context mContext = null;

    /**
     * @see RelativeLayout#RelativeLayout(android.content.Context)
     */
    public DeviceView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * @see RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet)
     */
    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * @see RelativeLayout#RelativeLayout(android.content.Context, android.util.AttributeSet, int)
     */
    public DeviceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Initialize the DeviceView with the ConnectionInfo object.
     * A null ConnectionInfo shows the "add new device" view.
     * @param connInfo a ConnectionInfo object which stores the information of a device
     * @param listener an EventListener object to receive events from the DeviceView
     */
    public void init(XperiaLinkService.ConnectionInfo connInfo, EventListener listener) {
        XlLog.d(SUB_TAG, "init: " + connInfo);
        // Clears the flag so a view reused through init does not keep a searching state from its
        // previous device.
        mIsSearching = false;
        mConnInfo = connInfo;
        // Handlers are installed before the branch below, because updateSetupView then turns off
        // clickability on the settings layout, which setOnClickListener turns on.
        setEventListener(listener);
        if (mConnInfo == null) {
            updateSetupView();
        } else {
            internalUpdateView(mConnInfo.getState());
        }
        // With false, focus only records the flag; it neither hides the button nor clears Android
        // focus.
        focus(false);
    }

    /**
     * Update the DeviceView with the ConnectionInfo object
     * if it has the same server address as the current one.
     * @param connInfo the ConnectionInfo object which stores the information of a device, may be null
     * @param connState the connection state of the ConnectionInfo object
     */
    public void updateView(XperiaLinkService.ConnectionInfo connInfo, final int connState) {
        // The state applied below comes from connInfo.getState(), not from the connState argument.
        // Name and wallpaper are not refreshed here, only status text and button.
        XlLog.d(SUB_TAG, "updateView: " + connInfo);
        if (connInfo != null) {
            mIsSearching = false;
            // An update for a different server address leaves this tile and its stored info
            // unchanged. A null argument also changes nothing and leaves mIsSearching as it was.
            if (mConnInfo.getServerAddress().equals(connInfo.getServerAddress())) {
                mConnInfo = connInfo;
                updateConnectionState(mConnInfo.getState());
            }
        }
    }

    /**
     * Show Screen Mirroring button (image), name and connection status.
     * @param screenMirroringSupported - if enabled show the Screen Mirroring button
     */
    public void setScreenMirroringBtn(boolean screenMirroringSupported, int xlState, int mirroringState,
            String mirroirngDevice, boolean isSearching) {
        XlLog.d(SUB_TAG, "setScreenMirroringBtn :"
                + screenMirroringSupported + " : "
                + mirroringState + " : "
                + mirroirngDevice + " : "
                + " : "
                + isSearching);

        ImageView screenMirroringBtn = (ImageView) findViewById(R.id.device_view_screen_mirroring_image_btn);
        TextView screenMirroringState = (TextView) findViewById(R.id.device_view_screen_mirroring_status);

        if (screenMirroringSupported) {
            // Show Screen Mirroring option
            if (isSearching) {
                // While searching, the button is shown only when mirroringState is 5 and this
                // tile's address equals the mirroring device; in every other case the views keep
                // their current state.
                if (mirroringState == 5 && getDeviceAddress().equals(mirroirngDevice)) {
                    screenMirroringBtn.setVisibility(View.VISIBLE);
                    screenMirroringBtn.setImageResource(R.drawable.xl_client_mirroring_connecting_animation_2_icn);
                    // An image alpha of 77 out of 255 draws the icon at about 30% opacity.
                    screenMirroringBtn.setImageAlpha(77);
                    screenMirroringState
                            .setText(R.string.xl_client_strings_connection_status_mirroring_txt);
                }
            } else {
                // getDeviceAddress returns null for the placeholder tile, so this branch requires
                // a tile built with non-null info.
                if (getDeviceAddress().equals(mirroirngDevice)) {
                    screenMirroringBtn.setVisibility(View.VISIBLE);

                    // For the matching device, state 5 dims the icon and shows the mirroring text,
                    // state 0 changes only the text, and any other value just makes the button
                    // visible.
                    if (mirroringState == 5) {
                        screenMirroringBtn
                        .setImageResource(R.drawable.xl_client_mirroring_connecting_animation_2_icn);
                        screenMirroringBtn.setImageAlpha(77);
                        screenMirroringState
                        .setText(R.string.xl_client_strings_connection_status_mirroring_txt);
                    } else if (mirroringState == 0) {
                        screenMirroringState.setText(R.string.xl_client_strings_connection_status_tap_mirroring_txt);
                    }
                } else if (xlState != 0) {
                    // Another device is the mirroring target: show the Screen Mirroring button
                    screenMirroringBtn.setVisibility(View.VISIBLE);
                    // This branch also forces the status text visible, which the matching-device
                    // branch does not; with xlState 0 nothing changes.
                    screenMirroringState.setVisibility(View.VISIBLE);
                    screenMirroringState.setText(R.string.xl_client_strings_connection_status_tap_mirroring_txt);
                }
            }
        } else {
            // Hide Screen Mirroring option
            screenMirroringBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the mirroring button for every policy value; policy 0 sets the connecting text, 1 the
     * disconnecting text, and any other value leaves the text unchanged.
     */
    public void updateScreenMirroringState(int policy) {
        XlLog.d(SUB_TAG, "updateScreenMirroringState : " + policy);

        ImageView screenMirroringBtn = (ImageView) findViewById(R.id.device_view_screen_mirroring_image_btn);
        TextView screenMirroringState = (TextView) findViewById(R.id.device_view_screen_mirroring_status);

        // The Screen Mirroring button should not be show during transition.
        screenMirroringBtn.setVisibility(View.INVISIBLE);

        if (policy == 0) {
            screenMirroringState.setText(R.string.xl_client_strings_connection_status_connecting_txt);
        } else if (policy == 1) {
            screenMirroringState.setText(R.string.xl_client_strings_connection_status_disconnecting_txt);
        }
    }

    /**
     * Change the appearance of the text, button corresponding to the connection state.
     * @param connState the connection state value of the DeviceView object
     */
    public void updateConnectionState(final int connState) {
        // Maps the state to an index into the status string array: 0 to 0, 4 to 1, 2 to 2, 3 or 5
        // to 3, and 1 to 4, so the array needs at least five entries. For example, state 3 shows
        // statuses[3], a Disconnect label, an enabled button and the theme color. An unmapped
        // state changes only button visibility.
        XlLog.d(SUB_TAG, "updateConnectionState : " + connState);

        Button button = (Button) findViewById(R.id.device_view_button);
        // The button is made visible even if setSearchingStatusText hid it; updateView clears
        // mIsSearching before calling here, so the two stay consistent.
        button.setVisibility(View.VISIBLE);

        TextView statusText = (TextView) findViewById(R.id.device_view_connection_status);
        String[] statuses = getResources().getStringArray(R.array.xl_client_arrays_connection_status_txt);

        if (connState == 0) {
            statusText.setText(statuses[0]);
            button.setText(R.string.xl_client_settings_strings_btn_connection_status_txt);
            // States 0, 1, 2, 3 and 5 enable the button and state 4 disables it; a state with no
            // branch below keeps whatever value was last set.
            button.setEnabled(true);
            statusText.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_light));
        } else if (connState == 4) {
            statusText.setText(statuses[1]);
            button.setText(R.string.xl_client_settings_strings_btn_connect_txt);
            button.setEnabled(false);
            statusText.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_light));
        } else if (connState == 2) {
            statusText.setText(statuses[2]);
            button.setText(android.R.string.cancel);
            button.setEnabled(true);
            statusText.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_light));
        } else if (connState == 3 || connState == 5) {
            statusText.setText(statuses[3]);
            button.setText(R.string.xl_client_settings_strings_btn_disconnect_txt);
            button.setEnabled(true);
            // States 3 and 5 are the only ones drawn in the theme's primary color; all others use
            // the light primary text color.
            statusText.setTextColor(ThemeColorUtil.getThemePrimaryColor(mContext));
        } else if (connState == 1) {
            statusText.setText(statuses[4]);
            button.setText(R.string.xl_client_settings_strings_btn_connect_txt);
            button.setEnabled(true);
            statusText.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_light));
        }
    }

    /**
     * Store the focused state; when focused, request focus for the name and show the button
     * unless searching.
     * @param focused the focused state of the object
     */
    public void focus(boolean focused) {
        XlLog.d(SUB_TAG, "focus: " + focused + " : "
                + (mConnInfo != null ? mConnInfo.getServerAddress() : ""));

        TextView connName = (TextView) findViewById(R.id.device_view_connection_name);
        Button button = (Button) findViewById(R.id.device_view_button);
        if (focused) {
            connName.requestFocus();
            // While searching, the button hidden by setSearchingStatusText stays hidden even when
            // the tile gains focus.
            if (!mIsSearching) {
                button.setVisibility(View.VISIBLE);
            }
        }
        mIsFocused = focused;
    }

    /**
     * Gets the focused state of the object.
     * @return the focused state of the object
     */
    @Override
    public boolean isFocused() {
        // Because this overrides View.isFocused, framework code asking this view for focus also
        // gets this flag.
        return mIsFocused;
    }

    /**
     * @return device address
     */
    public String getDeviceAddress() {
        XlLog.d(SUB_TAG, "getDeviceAddress: " + mConnInfo);
        // Null for the placeholder tile, which callers comparing addresses must handle.
        return mConnInfo == null ? null : mConnInfo.getServerAddress();
    }

    /**
     * @return connection info of the object
     */
    public XperiaLinkService.ConnectionInfo getConnectionInfo() {
        XlLog.d(SUB_TAG, "getConnectionInfo: " + mConnInfo);
        return mConnInfo;
    }

    /**
     * Change the connection status to Searching.
     */
    public void setSearchingStatusText() {
        // Only the status text and button change; the name, wallpaper and mirroring views keep
        // their state until the next update.
        XlLog.d(SUB_TAG, "setSearchingStatusText");
        TextView statusTextView = (TextView) findViewById(R.id.device_view_connection_status);
        statusTextView.setText(getResources().getString(R.string.xl_client_strings_connection_status_searching_txt));
        mIsSearching = true;
        Button button = (Button) findViewById(R.id.device_view_button);
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the listener and reinstalls all four handlers each time it is called.
     */
    public void setEventListener(EventListener listener) {
        XlLog.d(SUB_TAG, "setEventListener");
        mListener = listener;

        // setOnClickListener makes the layout clickable, so calling this method after init on a
        // placeholder re-enables the settings tap that updateSetupView turned off.
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.client_device_settings_button_layout);
        linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XlLog.d(SUB_TAG, "onClick: " + String.valueOf(mConnInfo));
                if (mListener != null) {
                    mListener.onClickDeviceSettingsIcon(DeviceView.this);
                }
            }
        });

        ImageView addIcon = (ImageView) findViewById(R.id.xl_client_device_add_icn_image);
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XlLog.d(SUB_TAG, "onClick: " + String.valueOf(mConnInfo));
                if (mListener != null) {
                    mListener.onClickAddDeviceImage(DeviceView.this);
                }
            }
        });

        ImageView screenMirroringIcon = (ImageView) findViewById(R.id.device_view_screen_mirroring_image_btn);
        screenMirroringIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XlLog.d(SUB_TAG, "screenMirroringIcon onClick: " + String.valueOf(mConnInfo));
                if (mListener != null) {
                    mListener.onClickScreenMirroringImage(DeviceView.this);
                }
            }
        });

        Button button = (Button) findViewById(R.id.device_view_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XlLog.d(SUB_TAG, "onButtonClick: " + String.valueOf(mConnInfo));
                if (mListener != null) {
                    mListener.onClickButton(DeviceView.this);
                }
            }
        });
    }

    private void setWallpaper(String deviceAddress) {
        XlLog.d(SUB_TAG, "setWallpaper deviceAddress : " + deviceAddress);
        ImageView phoneScreenImage = (ImageView) findViewById(R.id.device_view_phone_screen_image);
        // An empty or null byte array leaves the image as it was. Decoding uses default options
        // with no downsampling, so the bitmap has the full stored size.
        byte[] photo = WallpaperUtil.readWallpaper(mContext, deviceAddress);
        if (photo != null && photo.length != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap wallpaper = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);

            // decodeByteArray returns null for data it cannot decode; the current image is then
            // kept.
            if (wallpaper != null) {
                XlLog.d(SUB_TAG, "wallpaper width = " + wallpaper.getWidth() + ", height = " + wallpaper.getHeight());
                phoneScreenImage.setImageBitmap(wallpaper);
            }

        }
    }

    private void internalUpdateView(final int connState) {
        XlLog.d(SUB_TAG, "updateView: "
                + mConnInfo.getConnectionName() + " : " + mConnInfo.getState());
        ImageView deviceImage = (ImageView) findViewById(R.id.device_view_server_image);

        TextView connNameText = (TextView) findViewById(R.id.device_view_connection_name);
        connNameText.setText(mConnInfo.getConnectionName());

        // 255 is full opacity.
        deviceImage.setAlpha(255);
        ImageView addIcon = (ImageView) findViewById(R.id.xl_client_device_add_icn_image);
        addIcon.setVisibility(View.INVISIBLE);

        // Hide the Mirroring button
        ImageView screenMirroringBtn = (ImageView) findViewById(R.id.device_view_screen_mirroring_image_btn);
        screenMirroringBtn.setVisibility(View.INVISIBLE);
        // getDeviceAddress is non-null here because this method runs only when mConnInfo is set.
        setWallpaper(getDeviceAddress());

        // The connection state is applied last, after the name, the hidden icons and the
        // wallpaper.
        updateConnectionState(connState);
    }

    private void updateSetupView() {
        XlLog.d(SUB_TAG, "updateSetupView");

        ImageView deviceImage = (ImageView) findViewById(R.id.device_view_server_image);
        // All device visuals and the button are hidden; only the add icon and the status text,
        // reused for the add-new label, stay visible.
        deviceImage.setVisibility(View.INVISIBLE);
        ImageView phoneScreenImage = (ImageView) findViewById(R.id.device_view_phone_screen_image);
        phoneScreenImage.setVisibility(View.INVISIBLE);
        ImageView addIcon = (ImageView) findViewById(R.id.xl_client_device_add_icn_image);
        addIcon.setVisibility(View.VISIBLE);

        ImageView screenMirroringBtn = (ImageView) findViewById(R.id.device_view_screen_mirroring_image_btn);
        screenMirroringBtn.setVisibility(View.INVISIBLE);
        ImageView screenMirroringIcn = (ImageView) findViewById(R.id.device_view_screen_mirroring_image_icn);
        screenMirroringIcn.setVisibility(View.INVISIBLE);

        TextView connNameText = (TextView) findViewById(R.id.device_view_connection_name);
        connNameText.setVisibility(View.INVISIBLE);
        TextView statusText = (TextView) findViewById(R.id.device_view_connection_status);
        statusText.setText(R.string.xl_client_settings_strings_btn_add_new_txt);
        statusText.setVisibility(View.VISIBLE);

        Button button = (Button) findViewById(R.id.device_view_button);
        button.setVisibility(View.INVISIBLE);

        ImageView settingsIcon = (ImageView) findViewById(R.id.client_device_settings_button);
        settingsIcon.setVisibility(View.INVISIBLE);
        LinearLayout settingsIconLayout = (LinearLayout) findViewById(R.id.client_device_settings_button_layout);
        // This must follow setEventListener, because setOnClickListener makes the layout clickable
        // again; init keeps that order.
        settingsIconLayout.setClickable(false);
    }

    /**
     * Combine the source bitmap with the mask bitmap and return a drawable
     * with a fading edge.
     */
    private Drawable createFadingOutDrawable(final Bitmap srcBmp, final Bitmap maskBmp) {
        // Builds a drawable sized to the source bitmap that fills its bounds with a shader-backed
        // paint; both the source and mask bitmaps are held by the shaders.
        final int srcWidth = srcBmp.getWidth();
        final int srcHeight = srcBmp.getHeight();

        final Paint paint = createPaintForFadingEdge(srcBmp, maskBmp);

        return new Drawable() {
            @Override
            public int getIntrinsicWidth() {
                return srcWidth;
            }

            @Override
            public int getIntrinsicHeight() {
                return srcHeight;
            }

            @Override
            public void draw(Canvas canvas) {
                // Drawing only fills the rectangle from (0,0) to the source size; the shader
                // decides each pixel, so no bitmap is drawn directly.
                canvas.drawRect(new RectF(0.0f, 0.0f, srcWidth, srcHeight), paint);
            }

            @Override
            public int getOpacity() {
                // Translucent because the mask leaves edge pixels partly transparent.
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha(int alpha) {
                // Alpha and color filter are set on the one shared paint, so they apply to every
                // later draw.
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                paint.setColorFilter(cf);
            }
        };
    }

    private Paint createPaintForFadingEdge(final Bitmap src, final Bitmap dst) {
        // CLAMP repeats each bitmap's edge pixels wherever the shader is sampled outside the
        // bitmap.
        final BitmapShader srcShader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final BitmapShader dstShader = new BitmapShader(dst, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        final Matrix rotMatrix = new Matrix();
        // Rotating the mask 180 degrees about its centre swaps its top and bottom edges (and left
        // and right) before it is applied.
        rotMatrix.postRotate(180, dst.getWidth() / 2.0f, dst.getHeight() / 2.0f);
        dstShader.setLocalMatrix(rotMatrix);

        final Matrix srcTranMatrix = new Matrix();
        // Shifts the source down by the height difference so its bottom lines up with the mask's
        // bottom; for a mask 100 px tall and a source 80 px tall, the source moves down 20 px.
        srcTranMatrix.postTranslate(0.0f, dst.getHeight() - src.getHeight());
        srcShader.setLocalMatrix(srcTranMatrix);

        // In DST_IN the first shader (the source bitmap) is kept only where the second (the
        // rotated mask) has alpha, so each picture pixel is scaled by the mask's alpha.
        final ComposeShader composeShader = new ComposeShader(srcShader, dstShader, PorterDuff.Mode.DST_IN);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Switches this whole view to a software layer, a side effect of building the paint;
            // setLayerType exists only from API 11, which the version check guards.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        final Paint ret = new Paint();
        ret.setShader(composeShader);
        ret.setAntiAlias(true);
        ret.setDither(true);
        return ret;
    }

}
