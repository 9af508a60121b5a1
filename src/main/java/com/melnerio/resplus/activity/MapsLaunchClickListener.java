/*
 * View click handler on the car finder screen that starts an ACTION_VIEW intent with a geo URI.
 */
package com.melnerio.resplus.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a map app at the car's position.
 */
final class MapsLaunchClickListener implements View.OnClickListener {
    final CarFinderCameraActivity activity;

    MapsLaunchClickListener(CarFinderCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The latitude and longitude are joined with a comma and used twice, once as the map
        // center and once as the query, for example geo:35.0,139.0?q=35.0,139.0.
        String position = activity.carLat + "," + activity.carLng;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position));
        activity.startActivity(intent);
    }
}
