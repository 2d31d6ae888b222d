/*
 * Shows each VideoBuffer as an ARGB Bitmap in an ImageView with a black background. The bitmap is
 * built on the calling thread, and only setting it on the view is posted to the main thread
 * through a Handler.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Shows video frames in an ImageView, scaled as the LayoutScale says. Frames are converted on
 * the calling thread and shown on the main thread.
 */
class AndroidVideoRenderProvider extends VideoRenderProvider
{
	private ImageView _view;
	private Handler _handler;

	public AndroidVideoRenderProvider(Context context, LayoutScale scale)
	{
		this._view = new ImageView(context);
		this._view.setBackgroundColor(Color.BLACK);
		// Cover maps to CENTER_CROP and Stretch to FIT_XY. Any other value, Contain or null, maps
		// to FIT_CENTER.
		this._view.setScaleType((scale == LayoutScale.Cover) ? ImageView.ScaleType.CENTER_CROP : ((scale == LayoutScale.Stretch) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER));
		// Bound to the main looper because an ImageView may only be touched there.
		this._handler = new Handler(Looper.getMainLooper());
	}

	public Object getControl()
	{
		return this._view;
	}

	public void render(VideoBuffer frame)
	{
		// A new bitmap is built for every frame, before it is posted.
		final Bitmap bitmap = Bitmap.createBitmap(frame.toArgb(), frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		this._handler.post(new Runnable()
		{
			public void run()
			{
				_view.setImageBitmap(bitmap);
			}
		});
	}

	public void destroy()
	{
		// Posted like render, so the clear runs after frames already queued on the main thread.
		this._handler.post(new Runnable()
		{
			public void run()
			{
				_view.setImageBitmap(null);
			}
		});
	}
}
