// Stand-in for Unity's UnityPlayerActivity (the Unity player is not available here): a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
