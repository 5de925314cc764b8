package com.talvitia.android;

import android.app.Activity;

// The base of the launcher's activities.
public class N3vManagedActivity extends Activity
{
}
