package salary.com;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launch activity: a Cordova web view showing the app's pages, which reach the widget
 * through the WidgetPhonegapBridge plugin (registered in res/xml/config.xml).
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
