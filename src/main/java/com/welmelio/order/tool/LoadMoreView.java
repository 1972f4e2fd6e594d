/*
 * Base footer for a pull-up load-more list that switches between a normal, a ready-to-release and
 * a loading look by toggling a progress bar, a hint text and a click-to-load text. Subclasses
 * build the container and content views in onCreate(); the base then measures the content once,
 * nests it in the container and adds the container to itself. show, hide and setBottomMargin edit
 * the content view's layout params to expand, collapse or push it.
 */
package com.welmelio.order.tool;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 上拉加载更多列表底部View
 * 
 */
public abstract class LoadMoreView extends LinearLayout {
	/**
	 * 普通状态
	 */
	public final static int STATE_NORMAL = 0;
	/**
	 * 准备加载更多
	 */
	public final static int STATE_READY = 1;
	/**
	 * 正在加载更多
	 */
	public final static int STATE_LOADING_MORE = 2;

	protected Context context;
	protected LinearLayout container;
	/**
	 * 加载更多视图
	 */
	protected RelativeLayout contentView;
	protected ProgressBar progressBar;
	protected TextView hintTextView;
	protected TextView clickToLoadMoreTextView;
	protected String clickToLoadMoreText = "加载更多";
	protected String loadMoreAfterReleaseText = "松开可以加载更多";
	protected String loadingMoreText = "正在加载...";
	/**
	 * 加载更多视图高度
	 */
	protected int contentViewHeight = 0;

	/**
	 * 当前状态
	 */
	protected volatile int currentState = -1;

	public LoadMoreView(Context context) {
		super(context);
		onCreate(context);
	}

	public LoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context);
	}

	/**
	 * Runs during construction, so the subclass onCreate() must assign container, contentView and
	 * the three child views before this continues; each is dereferenced below or in normal().
	 */
	private void onCreate(Context context) {
		this.context = context;

		// 容器与加载更多视图由子类实现
		onCreate();
		// 值初始化
		measureView(contentView);
		// Height is captured once here, before layout, so later text or size changes are not
		// reflected in getContentViewHeight.
		contentViewHeight = contentView.getMeasuredHeight();

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// These LinearLayout params are what show, hide and the margin methods later cast and
		// edit.
		container.addView(contentView, lp);

		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 添加到主视图
		addView(container, lp);
		// 设置默认状态为普通
		setState(STATE_NORMAL);
	}

	/**
	 * 加载更多视图初始化
	 */
	protected abstract void onCreate();

	/**
	 * 值初始化
	 * 
	 * @param child
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(lp);
		}
		// A parent spec of 0 is UNSPECIFIED with size 0, so the width is left unconstrained.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		// A positive fixed height, such as 120px, is measured exactly; WRAP_CONTENT or
		// MATCH_PARENT (both negative) and zero fall through to UNSPECIFIED, so the content
		// reports its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 设置当前状态
	 * 
	 * @param state
	 */
	public void setState(int state) {
		// Repeating the current state does nothing; currentState starts at -1, so the first
		// setState(STATE_NORMAL) from construction still runs.
		if (state == currentState) {
			return;
		}
		switch (state) {
		case STATE_NORMAL:
			normal();
			break;
		case STATE_READY:
			ready();
			break;
		case STATE_LOADING_MORE:
			loadingMore();
			break;
		// Unknown states fall back to the normal look and record STATE_NORMAL.
		default:
			normal();
			break;
		}

	}

	/**
	 * 获取当前状态
	 * 
	 * @return
	 */
	public int getState() {
		return currentState;
	}

	/**
	 * 普通状态
	 */
	protected void normal() {
		hintTextView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		clickToLoadMoreTextView.setVisibility(View.VISIBLE);
		// 设置默认文本
		clickToLoadMoreTextView.setText(clickToLoadMoreText);
		currentState = STATE_NORMAL;
	}

	/**
	 * 准备加载更多状态
	 */
	protected void ready() {
		progressBar.setVisibility(View.INVISIBLE);
		clickToLoadMoreTextView.setVisibility(View.INVISIBLE);
		hintTextView.setVisibility(View.VISIBLE);
		// 设置默认文本
		hintTextView.setText(loadMoreAfterReleaseText);
		currentState = STATE_READY;
	}

	/**
	 * 正在加载更多状态
	 */
	protected void loadingMore() {
		clickToLoadMoreTextView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		hintTextView.setVisibility(View.VISIBLE);
		// 设置默认文本
		hintTextView.setText(loadingMoreText);
		currentState = STATE_LOADING_MORE;
	}

	/**
	 * 显示加载更多视图
	 */
	public void show() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		// Restores the natural height after hide() set it to 0.
		lp.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(lp);
	}

	/**
	 * 隐藏加载更多视图
	 */
	public void hide() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.height = 0;
		contentView.setLayoutParams(lp);
	}

	/**
	 * 设置下边距，负值忽略
	 * 
	 * @param height
	 */
	public void setBottomMargin(int height) {
		if (height < 0) {
			return;
		}
		LinearLayout.LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}

	/**
	 * 获取下边距
	 */
	public int getBottomMargin() {
		LinearLayout.LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * 获取可见高度
	 * 
	 * @return
	 */
	public int getVisiableHeight() {
		// Uses the bottom edge of the locally visible rect, which equals the visible height when
		// the view is clipped only from below.
		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		return rect.bottom;
	}

	/**
	 * 获取加载更多视图高度
	 * 
	 * @return
	 */
	public int getContentViewHeight() {
		return contentViewHeight;
	}

	public RelativeLayout getContentView() {
		return contentView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public TextView getHintTextView() {
		return hintTextView;
	}

	public TextView getClickToLoadMoreTextView() {
		return clickToLoadMoreTextView;
	}

	public String getClickToLoadMoreText() {
		return clickToLoadMoreText;
	}

	public String getLoadMoreAfterReleaseText() {
		return loadMoreAfterReleaseText;
	}

	public String getLoadingMoreText() {
		return loadingMoreText;
	}

	/**
	 * 设置点击加载更多文本
	 * 
	 * @param clickToLoadMoreText
	 */
	public void setClickToLoadMoreText(String clickToLoadMoreText) {
		// New texts apply only on the next state change, since the state methods are where texts
		// are written to the views, and setState ignores a repeat of the current state.
		this.clickToLoadMoreText = clickToLoadMoreText;
	}

	/**
	 * 设置松开加载更多文本
	 * 
	 * @param loadMoreAfterReleaseText
	 */
	public void setLoadMoreAfterReleaseText(String loadMoreAfterReleaseText) {
		this.loadMoreAfterReleaseText = loadMoreAfterReleaseText;
	}

}
