/*
 * Gives the camera held by the passed CameraController a place to draw its preview. The
 * constructor registers this view as its own holder callback, the camera is pointed at the holder
 * once the surface exists, and size changes and destruction are ignored.
 */
package com.e1c.mobile.recogn;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class PreviewSurface
	extends SurfaceView
	implements SurfaceHolder.Callback
{
	public PreviewSurface(CameraController cameraController, CaptureActivity context)
	{
		super(context);
		this.cameraController = cameraController;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// The push-buffers type is what older platform camera previews required; newer platform
		// versions ignore it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The Surface has been created, tell the camera where to draw the preview.
		try
		{
			// A null camera or a failing call ends up in the catch, where the exception is only
			// printed.
			cameraController.camera.setPreviewDisplay(holder);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void surfaceDestroyed(SurfaceHolder holder) { }
	public void surfaceChanged(SurfaceHolder holder, int format, int wd, int ht) { }

	public final CameraController cameraController;
}
