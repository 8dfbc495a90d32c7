/*
 * Stand-in for the Unity engine's player activity: Unity is not rebuilt here. It is a plain
 * Activity, so that MainActivity and its lifecycle calls run; no game is drawn.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body, unlike Unity's, which creates a UnityPlayer view.
 */
public class UnityPlayerActivity extends Activity {
}
