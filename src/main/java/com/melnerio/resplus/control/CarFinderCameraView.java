package com.melnerio.resplus.control;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Hosts the camera preview. The camera is opened when the surface is created, reconfigured when it
 * changes, and released when it is destroyed, so it is held only while the surface exists.
 */
public class CarFinderCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mDisplayOrientation;

    /**
     * CarFinderCameraView constructor
     * 
     * @param context
     *            Context
     */
    public CarFinderCameraView(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Older platform versions need push buffers for a camera preview surface; newer versions
        // set this type themselves and ignore the call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * CarFinderCameraView constructor
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     */
    public CarFinderCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Set display orientation
     * 
     * @param displayOrientation
     *            int
     */
    public final void setDisplayOrientation(int displayOrientation) {
        // Takes effect only at the next surfaceChanged, and only on API level 8 and above.
        mDisplayOrientation = displayOrientation;
    }

    /**
     * Called to determine the size requirements for this view and all of its
     * children.
     * 
     * @param widthMeasureSpec
     *            int : widthMeasureSpec Horizontal space requirements as
     *            imposed by the parent. The requirements are encoded with
     *            {@link android.view.View.MeasureSpec}
     * @param heightMeasureSpec
     *            int : heightMeasureSpec Vertical space requirements as imposed
     *            by the parent. The requirements are encoded with
     *            {@link android.view.View.MeasureSpec}
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Called immediately after any structural changes (format or size) have
     * been made to the surface
     * 
     * @param holder
     *            SurfaceHolder : The SurfaceHolder whose surface has changed.
     * @param format
     *            int : The new PixelFormat of the surface.
     * @param width
     *            int : The new width of the surface.
     * @param height
     *            int : The new height of the surface.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        // The camera is released when it could not be attached to the surface
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // Prefers the size chosen in surfaceCreated; if the camera reported no supported sizes, it
        // falls back to the surface's own dimensions.
        if (mPreviewSize != null) {
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        } else {
            parameters.setPreviewSize(width, height);
        }
        mCamera.setParameters(parameters);
        // Restart the preview so that the new parameters take effect
        try {
            // The preview is stopped before the orientation is set because early platform versions
            // reject setDisplayOrientation while a preview is running.
            mCamera.stopPreview();
            // setDisplayOrientation is available from API level 8
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                mCamera.setDisplayOrientation(mDisplayOrientation);
            }
            mCamera.startPreview();
        } catch (Exception e) {
        }
    }

    /**
     * The Surface is created for use after SurfaceHolder.Callback
     * 
     * @param holder
     *            SurfaceHolder
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            Camera.Parameters parameters;
            // When the surface is created, builds parameters for Camera to
            // take a surface.
            parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null && sizes.size() > 0) {
                // Only the two ends of the list are compared, so this picks the tallest size when
                // the list is sorted by height in either direction; on equal heights the last
                // entry wins.
                mPreviewSize = sizes.get(0).height > sizes.get(sizes.size() - 1).height ? sizes
                        .get(0) : sizes.get(sizes.size() - 1);
                parameters.setPreviewSize(mPreviewSize.width,
                        mPreviewSize.height);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // A camera that is busy, missing or cannot take the display is released where it was
            // opened; clearing the field makes surfaceChanged return early.
            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
        }
    }

    /**
     * This is called immediately before a surface is being destroyed
     * 
     * @param holder
     *            SurfaceHolder
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The camera must be released here, or other code cannot open it until this process
            // ends; the null makes later callbacks skip it.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
