/*
 * Stand-in for the ad service's banner view, which is not served here and is not rebuilt.
 * It is a plain, empty View with the one constructor that SchottGunn calls; it shows no ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }
}
