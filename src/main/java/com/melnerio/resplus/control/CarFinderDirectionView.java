/*
 * Draws a transparent overlay that shows an arrow toward a target and a car marker sized by
 * distance. The constructor decodes 24 arrow bitmaps, and loadCarSpotBitmaps must run before
 * updateDirection can place a marker, since that method reads the marker bitmaps' sizes.
 * updateDirection turns a target bearing, the current heading and a distance into bitmap indices
 * and a marker position, then calls invalidate. onDraw paints whichever layers have an index other
 * than -1, unless the mode is hidden or search. reset clears every layer.
 */
package com.melnerio.resplus.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import com.melnerio.resplus.R;
import com.melnerio.resplus.api.Constants;
import com.melnerio.resplus.activity.CarFinderCameraActivity;

/**
 * This class extends View so that it can have picture or sprite drawn on it.
 */
public final class CarFinderDirectionView extends View {
    /**
     * Compared in onDraw against Constants.MODE_HIDDEN and Constants.MODE_SEARCH, which both
     * suppress all drawing.
     */
    private int mode;
    private int directionIndex;
    private int highlightIndex;
    private float iconX;
    private float iconY;
    /**
     * Screen scaled density, multiplied into the marker's horizontal offset in updateDirection.
     */
    private float scaleDensity = 0.0f;
    private int spotIndex;
    private int overlayIndex;
    /**
     * Index i holds the arrow for i * 15 degrees, with index 0 holding the 360 image;
     * updateDirection's index formula depends on this order.
     */
    private Bitmap[] directionBitmaps = new Bitmap[24];
    private Bitmap[] overlayBitmaps = new Bitmap[8];
    private Bitmap[] highlightBitmaps = new Bitmap[8];
    /**
     * Index 0 is the large marker, 1 the medium one and 2 the small one, chosen by distance band
     * in updateDirection.
     */
    private Bitmap[] carSpotBitmaps = new Bitmap[3];
    private float overlayX;
    private float overlayY;
    private int offsetY;

    /**
     * View to draw compass and spot
     */
    public CarFinderDirectionView(CarFinderCameraActivity parentActivity) {
        // The view is built on the application context, while display metrics are read through the
        // activity's window manager.
        super(parentActivity.getApplicationContext());
        this.setFocusable(true);
        this.setClickable(false);

        // Any exception while decoding stops the sequence, leaving the remaining arrow slots null.
        try {
            // Direction images
            directionBitmaps[0] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_360);
            directionBitmaps[1] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_15);
            directionBitmaps[2] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_30);
            directionBitmaps[3] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_45);
            directionBitmaps[4] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_60);
            directionBitmaps[5] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_75);
            directionBitmaps[6] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_90);
            directionBitmaps[7] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_105);
            directionBitmaps[8] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_120);
            directionBitmaps[9] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_135);
            directionBitmaps[10] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_150);
            directionBitmaps[11] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_165);
            directionBitmaps[12] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_180);
            directionBitmaps[13] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_195);
            directionBitmaps[14] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_210);
            directionBitmaps[15] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_225);
            directionBitmaps[16] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_240);
            directionBitmaps[17] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_255);
            directionBitmaps[18] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_270);
            directionBitmaps[19] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_285);
            directionBitmaps[20] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_300);
            directionBitmaps[21] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_315);
            directionBitmaps[22] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_330);
            directionBitmaps[23] = BitmapFactory.decodeResource(this
                    .getResources(), R.drawable.cfd_direction_345);
        } catch (Exception e) {
        }

        // Overlay pic
        offsetY = 0;

        // Getting device display metrics
        DisplayMetrics displayMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(
                displayMetrics);
        // Getting Scale Density
        this.scaleDensity = displayMetrics.scaledDensity;

        // An index of -1 means that layer is not drawn, so nothing appears until updateDirection
        // runs.
        directionIndex = -1;
        spotIndex = -1;
        overlayIndex = -1;
        highlightIndex = -1;
    }

    /**
     * Load car spot bitmaps
     */
    public final void loadCarSpotBitmaps() {
        // Must be called before updateDirection places a marker, because that method reads these
        // bitmaps' width and height.
        carSpotBitmaps[0] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.cfd_carspot_large);
        carSpotBitmaps[1] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.cfd_carspot_medium);
        carSpotBitmaps[2] = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.cfd_carspot_small);
    }

    /**
     * Update car direction
     * 
     * @param countedAngle
     *            the counted angle
     * @param angle
     *            the current angle
     * @param distance
     *            the distance
     */
    public final void updateDirection(double countedAngle, float angle,
            float distance) {
        // Overlay and highlight are cleared on every update, so only the arrow and marker can show
        // afterwards.
        highlightIndex = -1;
        overlayIndex = -1;

        double relativeAngle;
        // For inputs within 0 to 360, this gives the clockwise angle from the heading to the
        // target in [0, 360). For example, angle 100 and countedAngle 40 give 360 - 60 = 300.
        if (angle > countedAngle) {
            relativeAngle = (360 - (angle - countedAngle));
        } else {
            relativeAngle = countedAngle - angle;
        }
        // Adding 7.5 rounds to the nearest 15-degree step, and the modulo wraps angles near 360
        // onto index 0. For example, 300 gives 307 / 15 = 20 (the 300 arrow), and 355 gives 362 %
        // 360 = 2, then 2 / 15 = 0.
        directionIndex = ((int) (relativeAngle + 7.5) % 360) / 15;

        // Distance between car and user
        if (distance < 100.0f) {
            spotIndex = 0;
        } else if (distance >= 100.0f
                && distance < 400.0f) {
            spotIndex = 1;
        } else if (distance >= 400.0f) {
            spotIndex = 2;
        }

        // Set Car spot
        if (relativeAngle >= 315 || relativeAngle <= 45) {
            // Normalizing the angle to determine which side to display the
            // car
            boolean left = false;
            // Angles from 315 to 360 are folded onto 0 to 45, and the marker is placed left of
            // center. For example, 330 becomes 30 on the left.
            if (relativeAngle <= 360 && relativeAngle >= 315) {
                relativeAngle = 360 - relativeAngle;
                left = true;
            }
            // A relative angle of 0 gives cos 90 = 0, so the marker sits at the horizontal center.
            // At 45 it moves about 0.707 of the scaled half-width sideways.
            double spot_angle = 90 - relativeAngle;
            // For example, width 480, scaled density 1.5 and relativeAngle 30 give cos 60 = 0.5 and
            // dist = 480 * 1.5 / 2 * 0.5 = 180.
            double dist = (this.getWidth() * this.scaleDensity) / 2 * Math
                    .cos(spot_angle * Math.PI / 180);
            // Subtracting half the bitmap width centers the marker on the computed x.
            double startX = this.getWidth() / 2
                    + (left ? -dist : dist)
                    - (carSpotBitmaps[spotIndex].getWidth() / 2);
            this.iconX = (float) startX;
            // The marker's bottom edge rests on the view's vertical center.
            this.iconY = this.getHeight() / 2
                    - carSpotBitmaps[spotIndex].getHeight();
        } else {
            // Out of view
            spotIndex = -1;
        }

        // Already arrive the destination
        if (distance < 15.0f) {
            directionIndex = -1;
            highlightIndex = -1;
            spotIndex = -1;
        }

        // Redraw and show the image is changed
        invalidate();
    }

    /**
     * Set Mode
     * 
     * @param newMode
     *            the new mode to set
     */
    public final void setMode(int newMode) {
        // Only takes effect on the next draw, because no invalidate is called here.
        mode = newMode;
    }

    /**
     * Reset
     */
    public final void reset() {
        // Clears every layer and redraws, leaving only the transparent fill.
        directionIndex = -1;
        highlightIndex = -1;
        spotIndex = -1;
        overlayIndex = -1;
        invalidate();
    }

    /**
     * Implement this to do your drawing.
     * 
     * @param canvas
     *            the canvas that will be used to draw.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        // In hidden or search mode, only the transparent fill is painted.
        if (mode == Constants.MODE_HIDDEN) {
            return;
        } else if (mode == Constants.MODE_SEARCH) {
            return;
        }

        // Draw direction on canvas
        if (directionIndex != -1) {
            // The arrow is centered horizontally, with its bottom edge one fifth of the canvas
            // height above the bottom.
            Bitmap bitmap = directionBitmaps[directionIndex];
            canvas.drawBitmap(bitmap, canvas.getWidth() / 2
                    - bitmap.getWidth() / 2, canvas.getHeight()
                    - (canvas.getHeight() / 5) - bitmap.getHeight(), null);
        }
        // Draw overlay on canvas
        if (overlayIndex != -1) {
            // Overlay and highlight share one position, shifted down by offsetY, which the
            // constructor sets to 0.
            canvas.drawBitmap(overlayBitmaps[overlayIndex], overlayX, overlayY
                    + offsetY, null);
        }
        // Draw highlight on canvas
        if (highlightIndex != -1) {
            canvas.drawBitmap(highlightBitmaps[highlightIndex], overlayX,
                    overlayY + offsetY, null);
        }
        // Draw car spot
        if (spotIndex != -1) {
            // Drawn last, so the marker sits above the other layers.
            canvas.drawBitmap(carSpotBitmaps[spotIndex], this.iconX,
                    this.iconY, null);
        }
    }
}
