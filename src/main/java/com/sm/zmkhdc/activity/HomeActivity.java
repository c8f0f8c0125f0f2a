package com.sm.zmkhdc.activity;

import android.app.Activity;

/** The screen after login. */
public class HomeActivity extends Activity {
}
