// Stand-in for Unity's UnityPlayerNativeActivity (a whole engine, not rebuilt): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
