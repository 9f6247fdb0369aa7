/*
 * Shows a full-screen overlay with a message on top of the main layout and takes it away again,
 * keeping at most one on screen through a static field. Both methods post their work to the UI
 * thread, so callers on any thread may use them. While shown, the overlay swallows touches.
 */
package Views;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PelneFen.RoomPlanner.R;
import com.PelneFen.RoomPlanner.RoomPlannerActivity;

/**
 * Class for an activity indicator
 */
public class ActivityIndicatorView {

    /**
     * The overlay now added to the main layout, or null; it is read and written only inside
     * UI-thread runnables.
     */
    private static View currentlyShowing;

    public static void indicatorWithMessage(final String message) {
        RoomPlannerActivity.shared().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove the existing activity indicator
                removeIndicator();

                // Inflated unattached so it can be added with explicit MATCH_PARENT params below;
                // the remove call above runs at once since this is already the UI thread, so any
                // old overlay is gone first.
                currentlyShowing = LayoutInflater.from(RoomPlannerActivity.shared()).inflate(R.layout.activity_indicator, RoomPlannerActivity.shared().getMainLayout(), false);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                if (currentlyShowing != null) {
                    RoomPlannerActivity.shared().getMainLayout().addView(currentlyShowing, params);
                    // Prevent gestures from going into the app.
                    currentlyShowing.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning true consumes each touch, so views beneath the overlay get
                            // none.
                            return true;
                        }
                    });
                    TextView message_view = currentlyShowing.findViewById(R.id.ai_message);
                    message_view.setText(message);
                }
            }
        });
    }

    public static void removeIndicator() {
        RoomPlannerActivity.shared().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, after any show posted before this call has run.
                // Calling this with no indicator showing does nothing.
                if (currentlyShowing != null) {
                    RoomPlannerActivity.shared().getMainLayout().removeView(currentlyShowing);
                    currentlyShowing = null;
                }
            }
        });
    }
}
