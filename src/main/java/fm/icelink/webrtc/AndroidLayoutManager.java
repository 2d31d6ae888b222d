/*
 * Adds a full-size child layout to the container and keeps the local view and a map of remote
 * views by peer id. Each public call is run on the main thread, directly or by posting. The
 * layout's getRects gives every child a rectangle, and onMeasure and onLayout both use it, so
 * measured sizes match the placed ones.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lays out the local and the remote video views in a container: the remote views share it in a
 * grid, and the local view fills it while alone, else sits small in its bottom-right corner.
 * Each call may come from any thread; the views change on the main thread.
 */
public class AndroidLayoutManager
{
	private ViewGroup _container;
	private LayoutView _layout;
	/**
	 * Bound to the main looper, so posted work runs on the main thread in the order it was posted.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());
	private View _localView;
	/**
	 * Insertion order fixes each remote view's grid cell.
	 */
	private LinkedHashMap<String, View> _remoteViews = new LinkedHashMap<String, View>();

	private class LayoutView extends ViewGroup
	{
		public LayoutView(Context context)
		{
			super(context);
		}

		private Rect[] getRects(int width, int height)
		{
			ArrayList<View> remoteViews = new ArrayList<View>(_remoteViews.values());
			int count = remoteViews.size();
			// One rectangle per child; a child not in the remote map is the local view.
			Rect[] rects = new Rect[this.getChildCount()];
			// For 5 remote views: columns = ceil(sqrt 5) = 3 and rows = (5 + 2) / 3 = 2, so index
			// 4 lands in column 1 of row 1.
			int columns = (int)Math.ceil(Math.sqrt(count));
			int rows = (count == 0) ? 0 : (count + columns - 1) / columns;
			for (int i = 0; i < rects.length; i++)
			{
				View child = this.getChildAt(i);
				int index = remoteViews.indexOf(child);
				if (index >= 0)
				{
					int left = (index % columns) * width / columns, top = (index / columns) * height / rows;
					rects[i] = new Rect(left, top, left + width / columns, top + height / rows);
				}
				else if (count == 0)
				{
					// With no remote views, the local view fills the layout.
					rects[i] = new Rect(0, 0, width, height);
				}
				else
				{
					// For 800x600, the margin is 15, giving the rectangle (585, 435, 785, 585), a
					// 200x150 inset.
					int margin = Math.min(width, height) / 40;
					rects[i] = new Rect(width * 3 / 4 - margin, height * 3 / 4 - margin, width - margin, height - margin);
				}
			}
			return rects;
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = View.getDefaultSize(0, widthMeasureSpec), height = View.getDefaultSize(0, heightMeasureSpec);
			this.setMeasuredDimension(width, height);
			Rect[] rects = this.getRects(width, height);
			for (int i = 0; i < rects.length; i++)
			{
				// EXACTLY makes each child take its rectangle's size.
				this.getChildAt(i).measure(View.MeasureSpec.makeMeasureSpec(rects[i].width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rects[i].height(), View.MeasureSpec.EXACTLY));
			}
		}

		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// The same rectangles, relative to this view's own bounds.
			Rect[] rects = this.getRects(r - l, b - t);
			for (int i = 0; i < rects.length; i++)
			{
				this.getChildAt(i).layout(rects[i].left, rects[i].top, rects[i].right, rects[i].bottom);
			}
		}
	}

	public AndroidLayoutManager(ViewGroup container)
	{
		this._container = container;
		this._layout = new LayoutView(container.getContext());
		this.run(new Runnable()
		{
			public void run()
			{
				_container.addView(_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	private void run(Runnable runnable)
	{
		// Runs inline on the main thread; otherwise it is posted, so calls from other threads
		// apply later, in order.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			this._handler.post(runnable);
		}
	}

	private void add(View view)
	{
		// A view still attached elsewhere is detached first, since Android refuses to add a view
		// that has a parent.
		if (view.getParent() instanceof ViewGroup)
		{
			((ViewGroup)view.getParent()).removeView(view);
		}
		this._layout.addView(view);
		// Keeps the small local view drawn above the remote grid after any other view is added.
		if (this._localView != null && this._localView != view)
		{
			this._localView.bringToFront();
		}
		this._layout.requestLayout();
	}

	private void remove(View view)
	{
		this._layout.removeView(view);
		this._layout.requestLayout();
	}

	/**
	 * A null control leaves the local view unset.
	 */
	public void setLocalVideoControl(final Object control)
	{
		this.run(new Runnable()
		{
			public void run()
			{
				if (_localView != null)
				{
					remove(_localView);
				}
				_localView = (View)control;
				if (_localView != null)
				{
					add(_localView);
				}
			}
		});
	}

	public void unsetLocalVideoControl()
	{
		this.setLocalVideoControl(null);
	}

	public void addRemoteVideoControl(final String peerId, final Object control)
	{
		this.run(new Runnable()
		{
			public void run()
			{
				// A peer's earlier view is removed before a new one takes its place.
				View old = _remoteViews.remove(peerId);
				if (old != null)
				{
					remove(old);
				}
				// A null control only removes the peer's view.
				if (control != null)
				{
					_remoteViews.put(peerId, (View)control);
					add((View)control);
				}
			}
		});
	}

	public void removeRemoteVideoControl(final String peerId)
	{
		this.run(new Runnable()
		{
			public void run()
			{
				View view = _remoteViews.remove(peerId);
				if (view != null)
				{
					remove(view);
				}
			}
		});
	}

	public void removeRemoteVideoControls()
	{
		this.run(new Runnable()
		{
			public void run()
			{
				// remove leaves the map untouched, so iterating and then clearing is consistent.
				for (View view : _remoteViews.values())
				{
					remove(view);
				}
				_remoteViews.clear();
			}
		});
	}
}
