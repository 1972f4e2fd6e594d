package com.welmelio.order.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelio.order.R;

/**
 * 包住一个AdapterView：在顶部下拉刷新、在底部上拉加载更多。调用者完成后调用on...RefreshComplete()
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private View header, footer;
	private AdapterView<?> adapterView;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;
	private float lastY;
	/** 1 下拉头部，-1 上拉底部，0 没有拉动 */
	private int pulling;
	private boolean refreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		adapterView = (AdapterView<?>) getChildAt(0);
		header = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		footer = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	private boolean atTop() {
		return adapterView.getChildCount() == 0
				|| adapterView.getFirstVisiblePosition() == 0 && adapterView.getChildAt(0).getTop() >= 0;
	}

	private boolean atBottom() {
		int count = adapterView.getChildCount();
		return count == 0 || adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
				&& adapterView.getChildAt(count - 1).getBottom() <= adapterView.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing) {
			float dy = ev.getRawY() - lastY;
			pulling = dy > 0 && atTop() ? 1 : dy < 0 && atBottom() ? -1 : 0;
			return pulling != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pulling == 0) {
			return super.onTouchEvent(ev);
		}
		View view = pulling > 0 ? header : footer;
		int threshold = (int) (60 * getResources().getDisplayMetrics().density);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int height = Math.max(0, view.getLayoutParams().height + (int) (pulling * (ev.getRawY() - lastY) / 2));
			lastY = ev.getRawY();
			setState(view, height, height >= threshold ? 1 : 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (view.getLayoutParams().height < threshold) {
				setState(view, 0, 0);
			} else {
				refreshing = true;
				setState(view, threshold, 2);
				if (pulling > 0 && onHeaderRefreshListener != null) {
					onHeaderRefreshListener.onHeaderRefresh(this);
				} else if (pulling < 0 && onFooterRefreshListener != null) {
					onFooterRefreshListener.onFooterRefresh(this);
				}
			}
			pulling = 0;
			break;
		}
		return true;
	}

	/** state：0 继续拉，1 松开刷新，2 正在刷新 */
	private void setState(View view, int height, int state) {
		view.getLayoutParams().height = height;
		view.requestLayout();
		boolean top = view == header;
		ImageView image = (ImageView) view.findViewById(top ? R.id.pull_to_refresh_image : R.id.pull_to_load_image);
		image.setVisibility(state == 2 ? View.GONE : View.VISIBLE);
		image.setImageResource(state == 1 == top ? R.drawable.ic_pulltorefresh_arrow_up : R.drawable.ic_pulltorefresh_arrow);
		view.findViewById(top ? R.id.pull_to_refresh_progress : R.id.pull_to_load_progress)
				.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		int[] labels = top ? new int[] { R.string.pull_to_refresh_pull_label, R.string.pull_to_refresh_release_label,
				R.string.pull_to_refresh_refreshing_label } : new int[] { R.string.pull_to_refresh_footer_pull_label,
				R.string.pull_to_refresh_footer_release_label, R.string.pull_to_refresh_footer_refreshing_label };
		((TextView) view.findViewById(top ? R.id.pull_to_refresh_text : R.id.pull_to_load_text)).setText(labels[state]);
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		setState(header, 0, 0);
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		setState(footer, 0, 0);
	}
}
