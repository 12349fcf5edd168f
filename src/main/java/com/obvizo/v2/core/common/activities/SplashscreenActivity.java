package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's entry screen. The media notification's tap opens it with a deep link to the track as
 * its data; reading that link belongs to the rest of the app, which is not part of this module.
 */
public class SplashscreenActivity extends Activity {
}
