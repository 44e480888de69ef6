// Stand-in for the support library's android.support.v4.view.MenuItemCompat, written from its callers:
// only the member the app calls, handed on to the framework.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
