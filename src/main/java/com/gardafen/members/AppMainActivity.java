package com.gardafen.members;

import com.gardafen.members.sdk.MainActivity;

/** The app's launcher activity; notifications open it by name. */
public class AppMainActivity extends MainActivity {
}
