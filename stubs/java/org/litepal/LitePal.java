// Stand-in for org.litepal.LitePal: keeps the application context; the app stores nothing through it.
package org.litepal;

import android.content.Context;

public class LitePal {
    private static Context context;

    public static void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
    }
}
