/*
 * WebView that applies a fixed set of settings at construction, tracks its zoom scale, and guards
 * resume and pause against repeated calls. initWebSetting enables script, storage and zoom,
 * exposes a JsBridge to page script under androidAPI, and installs a client that records each new
 * scale in currentScale. onTouchEvent uses that scale through isAtBottom, along with isAtTop, to
 * decide whether the parent may take over a vertical drag at either end of the page.
 */
package com.pelnemex.airmoreplus.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class FixedWebView extends WebView {
	/**
	 * 1 means resumed and 2 means paused; it starts at 1, so the first onResume is skipped.
	 */
	private int state = 1;
	private Context context;
	private PointF lastTouch = new PointF();
	/**
	 * Passed to the parent on each move; true keeps the drag inside this view.
	 */
	private boolean disallowIntercept = true;

	/**
	 * Zero until the first onScaleChanged; isAtBottom falls back to getScale in the meantime.
	 */
	private float currentScale;

	public FixedWebView(Context context) {
		super(context);
		this.context = context;
		initWebSetting(context);
	}

	public FixedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebSetting(context);
	}

	@JavascriptInterface
	@SuppressLint("JavascriptInterface")
	public void initWebSetting(Context context) {
		WebSettings ws = getSettings();
		if (ws != null) {
			ws.setDefaultTextEncodingName("utf-8");// 设置字符编码
			ws.setSupportMultipleWindows(false);// 设置不允许弹出窗口
			ws.setJavaScriptEnabled(true);// 设置java 脚本
			ws.setJavaScriptCanOpenWindowsAutomatically(true);// 设置自动弹出窗口
			ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
			ws.setSaveFormData(true);//设置保存表单数据
			ws.setSavePassword(true);// 设置保存密码

			/*
			自适应屏幕
			 */
			ws.setUseWideViewPort(true);
			ws.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
			// 缩放操作
            ws.setSupportZoom(true); // 支持缩放
            ws.setBuiltInZoomControls(true); // 设置内置的缩放控件,若为false,则该WebView不可缩放
            ws.setDisplayZoomControls(false); // 是否显示原生的缩放控件

			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
			ws.setAllowContentAccess(true);
			ws.setAllowFileAccess(true); //设置可以访问文件

			// 图片加载
			ws.setLoadsImagesAutomatically(true);// 加载图片

			ws.setAppCacheEnabled(true);//  设置应用缓冲
			ws.setAppCachePath(context.getDir("cache", Context.MODE_PRIVATE).getPath());
			ws.setDatabaseEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setGeolocationEnabled(true);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

            this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			this.setScrollbarFadingEnabled(true);
			this.setVerticalScrollBarEnabled(false);
			this.setHorizontalScrollBarEnabled(false);

            // 初始缩放比例为100%
            this.setInitialScale(100);
            this.setDrawingCacheEnabled(true);  //设置支持从图像缓存中绘制

            // Page script can call androidAPI.showToast(message), which runs JsBridge.showToast.
            addJavascriptInterface(new JsBridge(context), "androidAPI");

            /*
            记录缩放比例
             */
            FixedWebView.this.setWebViewClient(new WebViewClient() {
                @Override
                public void onScaleChanged(WebView view, float oldScale,
                                           float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                    currentScale = newScale;
                }
            });

		}
	}

	@Override
	public void onResume() {
		// Repeat calls return early, so super.onResume and resumeTimers run once per state change;
		// pauseTimers and resumeTimers act on all WebViews in the process.
		if (state == 1) {
			return;
		}
		state = 1;
		super.onResume();
		resumeTimers();
	}

	@Override
	public void onPause() {
		if (state == 2) {
			return;
		}
		state = 2;
		super.onPause();
		pauseTimers();
	}

	public int getState() {
		return state;
	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down point is the reference for every later move; it is not updated during
				// the drag.
				disallowIntercept = true;
				lastTouch.x = event.getX();
				lastTouch.y = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				disallowIntercept = false;
				float upY = event.getY(event.getPointerCount() - 1);
				if (lastTouch.y - upY < -10) {
					break;
				} else if (lastTouch.y - upY > 10) {
					getScrollY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float moveY = event.getY(event.getPointerCount() - 1);
				if (isAtBottom()) {
					disallowIntercept = false;
				}
				// lastTouch.y - moveY below zero means the finger moved down, scrolling the page
				// back up, so the view keeps the drag even at the bottom. The top checks run last
				// and win when both ends hold: on a page shorter than the view, a downward drag
				// ends false and the parent intercepts, while an upward one ends true.
				if (isAtBottom() && lastTouch.y - moveY < 0) {
					disallowIntercept = true;
				}

				if (isAtTop()) {
					disallowIntercept = false;
				}
				if (isAtTop() && lastTouch.y - moveY > 0) {
					disallowIntercept = true;
				}
				getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * webview是否滑动到页面底端
	 */
	private boolean isAtBottom() {
		float offsetY = 0;
		// Scaled content height minus the visible bottom edge; content height 1000 at scale 2,
		// with height 800 and scrollY 1199.5, leaves 0.5, which counts as the bottom.
		offsetY = getContentHeight() * (currentScale > 0 ? currentScale : getScale()) - (getHeight() + getScrollY());
		if (offsetY < 1) {// 注意:offsetY小数问题
			return true;
		}
		return false;
	}

	/*
	 * 判定是否滑动到页面顶端
	 */
	private boolean isAtTop() {
		if (getScrollY() == 0) { // 表示滑到webview的最顶端
			return true;
		}
		return false;
	}

	public class JsBridge {
		private Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showToast(String message) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
