package help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one help page, a file under the app's assets/help folder named by the intent extra
 * com.pelnefen.roomplanner.helpactivity_resource (see RoomPlannerActivity.showHelp).
 */
public class HelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        String helpFileName = getIntent().getStringExtra("com.pelnefen.roomplanner.helpactivity_resource");
        webView.loadUrl("file:///android_asset/help/" + helpFileName);
    }
}
