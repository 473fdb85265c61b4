// Stand-in for Unity's UnityPlayerNativeActivity (the Unity player is not available here): a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
