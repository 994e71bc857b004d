/*
 * Stand-in for the Mobile Ads banner view (com.google.android.gms.ads): an empty view of its ad
 * size that "loads" without a request and without error; pause, resume and destroy do nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize size;

    public AdView(Context c) { super(c); }

    public void setAdUnitId(String id) {}
    public void setAdSize(AdSize size) { this.size = size; }
    public void setAdListener(AdListener l) {}
    public void loadAd(AdRequest r) {}
    public void pause() {}
    public void resume() {}
    public void destroy() {}

    /** Takes the ad size, like a banner, rather than all the room it is offered. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.widthDp * d), widthSpec),
                resolveSize(Math.round(size.heightDp * d), heightSpec));
    }
}
