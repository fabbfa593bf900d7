/*
 * An activity with no behaviour beyond the platform Activity defaults.
 */
package com.alrivia.launcher.ui.settings;

import android.app.Activity;

public class DummyLauncherActivity extends Activity { }
