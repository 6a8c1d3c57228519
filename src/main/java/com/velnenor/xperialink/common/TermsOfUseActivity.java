/*
 * Shows the terms-of-use text as HTML with clickable links, in portrait or landscape, and records
 * the user's consent. Agree stores true in SharedPreferences on a background thread, then opens
 * the activity class passed in the launching intent and finishes. Not now only finishes and stores
 * nothing. On KitKat and later the system bars are made translucent, and spacer views are sized to
 * the bar heights so content is not drawn beneath them.
 */
package com.velnenor.xperialink.common;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.xperialink.R;

/**
 * Terms of use activity.
 */
public class TermsOfUseActivity extends AppCompatActivity {
    private static final String SUB_TAG = "[" + TermsOfUseActivity.class.getSimpleName() + "] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XlLog.d(SUB_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_use);

        // Remove Action Bar
        try{
            // The try block tolerates runtimes where getActionBar is missing and throws
            // NoSuchMethodError; a null action bar is also skipped.
            ActionBar actionBar = getActionBar();
            if(actionBar != null ) {
                actionBar.hide();
            }
        }catch(NoSuchMethodError e) {}

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent bars let the layout extend under the status and navigation bars, which
            // is why the padding views are resized at the end of onCreate.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Get View
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.xl_common_strings_disclaimer_screen_terms_of_use_txt));
        // fromHtml turns anchors in the string resource into link spans; without the
        // LinkMovementMethod set below they would show but not respond to taps.
        Spanned reportingText = Html.fromHtml(sb.toString());

        TextView consentText = (TextView)findViewById(R.id.terms_of_use_text);
        // The text is appended, so any text already set in the layout stays in front of it.
        consentText.append(reportingText);
        consentText.setMovementMethod(LinkMovementMethod.getInstance());
        consentText.setLinkTextColor(Color.parseColor("#ffe380"));

        // Set background by orientation.
        if ( !XperiaLinkUtility.screenOrientationSupported(getApplicationContext()) ) {
            // Portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            findViewById(R.id.terms_of_use_layout).setBackgroundResource( R.drawable.xl_terms_of_use_bg_port);
            // Only in portrait is a zero-width spacer given half the usable height, which pushes
            // the content down to the lower half of the screen.
            findViewById(R.id.terms_of_use_padding_half).setLayoutParams(new LinearLayout.LayoutParams(0,getHalfHeight()));
        } else {
            // Landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            findViewById(R.id.terms_of_use_layout).setBackgroundResource( R.drawable.xl_terms_of_use_bg_landscape);
        }


        Button agree = (Button)findViewById(R.id.terms_of_use_button_agree);
        Button notnow = (Button)findViewById(R.id.terms_of_use_button_not_now);

        // OnClicListener
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLegalDisclaimerConsent(true);
                // The extra must hold a Class object; when it is missing, consent is still saved
                // but this screen stays open.
                Class<?> tmpClass = (Class<?>) getIntent().getSerializableExtra(
                        "com.sonyericsson.xperialink.common.EXTRA_ACTIVITY");
                if (tmpClass != null) {
                    Intent intent = new Intent(getApplicationContext(), tmpClass);
                    startActivity(intent);
                    // Finishing after starting the next screen keeps Back from returning to this
                    // one.
                    finish();
                }
            }
        });

        notnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Add padding
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // These spacers get heights only on KitKat and later, matching the translucent-bar
            // flags set earlier; on older versions they keep their layout sizes.
            findViewById(R.id.terms_of_use_padding_statusbar).setLayoutParams(new LinearLayout.LayoutParams(0,getStatusBarHeight()));
            findViewById(R.id.terms_of_use_padding_navbar).setLayoutParams(new LinearLayout.LayoutParams(0,getNavigationBarHeight()));
        }
    }

    /**
     * Get Half Height of Screen.
     */
    private int getHalfHeight() {
        int height = 0;
        Point outSize = new Point();
        Display disp  = getWindowManager().getDefaultDisplay();

        disp.getSize(outSize);
        XlLog.d(SUB_TAG, "window metrics height: " + outSize.y);
        // Integer division rounds down: a 1920 px display with a 75 px status bar gives (1920 -
        // 75) / 2 = 922.
        height = (outSize.y - getStatusBarHeight()) / 2;

        XlLog.d(SUB_TAG, "half height: " + height);
        return height;
    }

    /**
     * Get Status Bar Height.
     */
    private int getStatusBarHeight() {
        int result = 0;
        // The platform dimension is looked up by name; getIdentifier returns 0 when it is absent,
        // and then the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        XlLog.d(SUB_TAG, "status bar height: " + result);
        return result;
    }

    /**
     * Get Navigation Bar Height.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        // Same name lookup as the status bar; with no such dimension the navigation spacer gets
        // height 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        XlLog.d(SUB_TAG, "navigation bar height: " + result);
        return result;
    }

    /**
     * Save Legal Disclaimer Consent to Shared Preference.
     *
     * @param inFlag : Flag of Consent or NoConsent
     */
    private void saveLegalDisclaimerConsent(final boolean inFlag) {
        XlLog.d(SUB_TAG, "saveLegalDisclaimerConsnetToSharedPref : " + inFlag);
        // commit writes synchronously, so it runs on its own thread; the Agree handler does not
        // wait for it before opening the next screen.
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences pref = getApplicationContext().getSharedPreferences(
                        "xperia_link_legal_disclaimer",
                        Context.MODE_PRIVATE);
                String key = "legal_disclaimer";
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(key, inFlag);
                editor.commit();
            }
        }).start();
    }
}
