// Stand-in for the ad service, which is not part of the app's sources: it shows no ad and
// leaves the screen's ad area empty.
package com.dalvovik.acc;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
