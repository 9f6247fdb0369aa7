// Stand-in for the Unity engine's player view (com.unity3d.player), which no registry serves.
// It renders nothing: it is an empty view, and every message sent to Unity is written to the log.
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /** Log tag of the messages that Unity receives: object, method and text, tab-separated. */
    public static final String kMessageLogTag = "UnitySendMessage";

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public Bundle getSettings() {
        return settings;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(kMessageLogTag, gameObject + "\t" + method + "\t" + message);
    }
}
