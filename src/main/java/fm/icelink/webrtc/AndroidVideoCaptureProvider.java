/*
 * Opens a camera, sets its preview to the supported size closest in area to the requested one, in
 * NV21, with a frame-rate range holding the requested rate, and hands each preview frame to
 * onFrame as a VideoBuffer. start must come first, because it picks the camera and sets the
 * running flag. pause and stop both close the camera and texture, but only stop clears the flag,
 * so resume reopens after pause and does nothing after stop.
 */
package fm.icelink.webrtc;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import fm.Log;
import fm.SingleAction;

import java.util.List;

/**
 * Captures a camera (android.hardware.Camera) as NV21 preview frames, the front camera first.
 */
class AndroidVideoCaptureProvider implements Camera.PreviewCallback
{
	private int _width;
	private int _height;
	private int _frameRate;
	private int _cameraIndex;
	private int _frameWidth;
	private int _frameHeight;
	private Camera _camera;
	private SurfaceTexture _texture;
	private SingleAction<VideoBuffer> _onFrame;
	private boolean _running;

	public AndroidVideoCaptureProvider(int width, int height, int frameRate)
	{
		this._width = width;
		this._height = height;
		this._frameRate = frameRate;
	}

	/**
	 * Throws when there is no camera or it can't be opened.
	 */
	synchronized void start(SingleAction<VideoBuffer> onFrame) throws Exception
	{
		int count = Camera.getNumberOfCameras();
		if (count == 0)
		{
			throw new Exception("No camera found.");
		}
		// Scanning down from the last index leaves the lowest-numbered front camera selected. With
		// no front camera, the index keeps its earlier value, which is 0 on a new instance.
		for (int i = count - 1; i >= 0; i--)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				this._cameraIndex = i;
			}
		}
		this._onFrame = onFrame;
		this.open();
		this._running = true;
	}

	private void open() throws Exception
	{
		Camera camera = Camera.open(this._cameraIndex);
		if (camera == null)
		{
			throw new Exception("Could not open the camera.");
		}
		try
		{
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			Camera.Size best = null;
			if (sizes != null)
			{
				for (Camera.Size size : sizes)
				{
					// Picks by area distance, and on a tie the earlier size stays. Asking for
					// 320x240 (76800) against 352x288 (101376, off by 24576) and 320x240 picks
					// 320x240.
					if (best == null || Math.abs(size.width * size.height - this._width * this._height) < Math.abs(best.width * best.height - this._width * this._height))
					{
						best = size;
					}
				}
			}
			parameters.setPreviewSize((best == null) ? this._width : best.width, (best == null) ? this._height : best.height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
			if (ranges != null)
			{
				for (int[] range : ranges)
				{
					// Ranges are in thousandths of a frame per second, so 15 fps is 15000 and fits
					// [7000, 30000]. The first range that fits wins; with none, the camera's
					// default stays.
					if (range[0] <= this._frameRate * 1000 && this._frameRate * 1000 <= range[1])
					{
						parameters.setPreviewFpsRange(range[0], range[1]);
						break;
					}
				}
			}
			camera.setParameters(parameters);
			// Reads back the size the camera actually applied, because onPreviewFrame sizes every
			// frame with it.
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			this._frameWidth = previewSize.width;
			this._frameHeight = previewSize.height;
			try
			{
				// Frames are only delivered to a previewing camera with a target.
				this._texture = new SurfaceTexture(0);
				camera.setPreviewTexture(this._texture);
			}
			catch (Throwable throwable)
			{
				Log.warn("Could not set a camera preview texture.");
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		}
		catch (Exception exception)
		{
			// Releasing before rethrowing keeps a half-set-up camera from staying open. _camera is
			// assigned only on success, so it stays null here.
			camera.release();
			throw exception;
		}
		this._camera = camera;
	}

	private void close()
	{
		if (this._camera != null)
		{
			this._camera.setPreviewCallback(null);
			this._camera.stopPreview();
			this._camera.release();
			this._camera = null;
		}
		if (this._texture != null)
		{
			this._texture.release();
			this._texture = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera)
	{
		int width = this._frameWidth, height = this._frameHeight;
		// NV21 needs width*height*3/2 bytes, which is 115200 for 320x240; shorter buffers are
		// dropped.
		if (data != null && data.length >= width * height * 3 / 2)
		{
			this._onFrame.invoke(VideoBuffer.fromNV21(data, width, height));
		}
	}

	synchronized void pause()
	{
		this.close();
	}

	synchronized void resume() throws Exception
	{
		if (this._running && this._camera == null)
		{
			this.open();
		}
	}

	synchronized void useNextDevice() throws Exception
	{
		if (this._running)
		{
			this.close();
			// Wraps past the last camera: with two cameras, index 1 becomes 0. If open then
			// throws, the old camera is already closed and _camera is null, so resume retries the
			// new index.
			this._cameraIndex = (this._cameraIndex + 1) % Camera.getNumberOfCameras();
			this.open();
		}
	}

	synchronized void stop()
	{
		this._running = false;
		this.close();
	}
}
