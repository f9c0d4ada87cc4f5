// Stand-in for the 360 game-center SDK's screen (sign-in and billing, not rebuilt): an empty Activity.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
