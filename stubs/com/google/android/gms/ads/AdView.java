/*
 * Stand-in for the Mobile Ads banner view (com.google.android.gms.ads): an empty view that
 * "loads" without a request and without error; pause, resume and destroy do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context c) { super(c); }

    public void setAdUnitId(String id) {}
    public void setAdSize(AdSize size) {}
    public void setAdListener(AdListener l) {}
    public void loadAd(AdRequest r) {}
    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
