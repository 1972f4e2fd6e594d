package com.welmelio.order.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelio.order.R;

/**
 * 刷新头使用refresh_header布局，底部为Footer
 */
public class WPullToRefreshAndLoadMoreListView extends PullToRefreshAndLoadMoreListView {

	public WPullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createHeaderView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, null);
	}

	@Override
	protected LoadMoreView createLoadMoreView() {
		return new Footer(getContext());
	}

	@Override
	protected void updateHeaderView(int pulled, boolean ready, boolean refreshing) {
		ImageView image = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		image.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		image.setImageResource(ready ? R.drawable.ic_pulltorefresh_arrow_up : R.drawable.ic_pulltorefresh_arrow);
		headerView.findViewById(R.id.pull_to_refresh_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
		((TextView) headerView.findViewById(R.id.pull_to_refresh_text)).setText(refreshing ? R.string.pull_to_refresh_refreshing_label
				: ready ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
	}

	/** 加载更多视图，在代码中创建 */
	static class Footer extends LoadMoreView {

		Footer(Context context) {
			super(context);
		}

		@Override
		protected void onCreate() {
			container = new LinearLayout(context);
			contentView = new RelativeLayout(context);
			contentView.setGravity(Gravity.CENTER);
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			contentView.setPadding(0, padding, 0, padding);
			LinearLayout line = new LinearLayout(context);
			line.setGravity(Gravity.CENTER_VERTICAL);
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			hintTextView = new TextView(context);
			line.addView(progressBar);
			line.addView(hintTextView);
			clickToLoadMoreTextView = new TextView(context);
			contentView.addView(line);
			contentView.addView(clickToLoadMoreTextView);
		}
	}
}
