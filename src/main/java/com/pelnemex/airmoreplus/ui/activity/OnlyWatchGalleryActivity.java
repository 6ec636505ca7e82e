/*
 * Shows images full screen in a swipeable pager, reading paths or URIs from a static list that
 * setPaths fills before launch or readIntent extends from the intent. GalleryAdapter inflates or
 * reuses page views, loads each image with Universal Image Loader, and keeps the live
 * ImageViewTouch for each position so the activity can find the one on screen. Single taps toggle
 * the status and title bars, zooming past scale 1 locks paging, and all touches are dropped while
 * the activity is stopped. The static list is cleared on destroy, so each launch must supply its
 * paths again.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.ui.binding.GalleryFragment;
import com.pelnemex.airmoreplus.ui.watchpic.ImagePagerAdapter;
import com.pelnemex.airmoreplus.ui.watchpic.ViewPager;
import com.pelnemex.airmoreplus.ui.widget.GifView;
import com.pelnemex.mobiletransfer.imageviewtouch.ImageViewTouch;
import com.pelnemex.mobiletransfer.imageviewtouch.ImageViewTouchBase;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Description : 专门用于手机端本地原生系统图库查看照片数据。
 */
public class OnlyWatchGalleryActivity extends PresenterActivity<GalleryFragment> {
    /**
     * Static so callers can fill it before the activity exists; the adapter reads its size and
     * entries directly.
     */
    private static final List<String> pathList = new ArrayList<>();
    private String logTag = "OnlyWatchGallery";
    private boolean loaded = false;
    private boolean scrolling = false;
    private boolean controlsVisible = false;
    private Activity activity;

    /**
     * Slides the new screen in from the right; a failed start is only printed.
     */
    public static void startActivityWithAnim(Activity context, Intent intent) {
        try {
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean stopped;
    private GalleryAdapter pagerAdapter;
    private int currentPosition = 0;

    /**
     * Replaces the whole list; readIntent later appends any intent data to whatever is here.
     */
    public static void setPaths(final List<String> paths) {
        pathList.clear();
        pathList.addAll(paths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<GalleryFragment> getDelegateClass() {
        return GalleryFragment.class;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        activity = this;
        // Must come before the adapter is built, as it sets currentPosition and the list; if it
        // calls finish, setup below still runs on the empty list.
        readIntent();

        viewDelegate.topRightLayout.setVisibility(View.INVISIBLE);
        viewDelegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitWithAnim();
            }
        });
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // Converts 40 dp to pixels with rounding: at density 2.0, 40*2+0.5=80.5 truncates to an 80
        // px gap, drawn black between pages.
        int margin = (int) (40 * density + 0.5f);
        pagerAdapter = new GalleryAdapter(this);
        viewDelegate.pager.setOffscreenPageLimit(1);
        viewDelegate.pager.setPageMargin(margin);
        viewDelegate.pager.setPageMarginDrawable(new ColorDrawable(0xFF000000));
        viewDelegate.pager.setAdapter(pagerAdapter);
        viewDelegate.pager.setCurrentItem(currentPosition, false);
        viewDelegate.pager.setOnPageChangeListener(pageChangeListener);
        viewDelegate.pager.setCurrentItem(currentPosition, false);
        attachTouchHandler(viewDelegate.pager);
        viewDelegate.bottomBar.setVisibility(View.GONE);

        updateCounter();
        showControls();
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Index of the page to open first, 0 when absent.
            currentPosition = intent.getIntExtra("position", 0);

            Uri uri = intent.getData();
            List<String> list = intent.getStringArrayListExtra("PathList");
            // A data URI takes precedence over the PathList extra; only one of them is used.
            if (uri != null) {
                pathList.add("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
            } else if (list != null && list.size() > 0) {
                pathList.addAll(list);
            }
        }

        // With nothing to show the screen closes.
        if (pathList == null || pathList.size() == 0) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The base call already finishes the activity; this adds the slide-out transition.
        exitWithAnim();
    }

    private ImageViewTouch.OnSingleTapListener singleTapListener = new ImageViewTouch.OnSingleTapListener() {
        @Override
        public void onSingleTapConfirmed() {
            if (controlsVisible) {
                hideControls();
            } else {
                showControls();
            }
        }
    };

    private ImageViewTouch.OnZoomChangeListener zoomListener = new ImageViewTouch.OnZoomChangeListener() {
        @Override
        public void onZoomChange(float scale) {
            Log.d(logTag, "onZoomChange scale:" + scale);
            // Zoomed in past scale 1, paging is switched off so drags pan the image; at 1 or below
            // swiping between pages works again.
            if (scale > 1) {
                viewDelegate.pager.setNoScroll(true);
            } else {
                viewDelegate.pager.setNoScroll(false);
            }
        }
    };

    private void updateCounter() {
        if (pathList.size() > 0) {
            // One-based, e.g. the second of five images shows 2/5.
            viewDelegate.countView.setText(String.format("%d/%d", currentPosition + 1, pathList.size()));
        } else {
            viewDelegate.countView.setText(String.format("%d/%d", 0, 0));
        }
    }

    private void showControls() {
        viewDelegate.showBars();

        Animation animation = new AlphaAnimation(0f, 1f);
        // Without fill-after the view ends at the visibility set just after; the same animation
        // instance drives both bars.
        animation.setFillAfter(false);
        animation.setDuration(500);
        viewDelegate.statusBar.startAnimation(animation);
        viewDelegate.statusBar.setVisibility(View.VISIBLE);
        viewDelegate.titleBar.startAnimation(animation);
        viewDelegate.titleBar.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    private void hideControls() {
        viewDelegate.hideBars();

        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setFillAfter(false);
        animation.setDuration(500);
        viewDelegate.statusBar.startAnimation(animation);
        // The bars become GONE right away while the fade-out plays over them.
        viewDelegate.statusBar.setVisibility(View.GONE);
        viewDelegate.titleBar.startAnimation(animation);
        viewDelegate.titleBar.setVisibility(View.GONE);
        controlsVisible = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read by dispatchTouchEvent to ignore input while off screen.
        stopped = true;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position, int previousPosition) {
            currentPosition = position;
            updateCounter();
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            Log.d(logTag, "onPageScrolled");
            scrolling = true;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(logTag, "onPageScrollStateChanged: " + state);

            // State 1 marks a drag in progress; every other state clears the flag.
            if (state == 1) {
                scrolling = true;
            } else if (state == 2) {
                scrolling = false;
            } else {
                scrolling = false;
            }
        }
    };

    private void attachTouchHandler(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ImageViewTouch imageView = getCurrentImageView();
                // When the current page has no registered image view, the touch is consumed and
                // dropped.
                if (imageView == null) {
                    return true;
                }
                try {
                    // Feeds the event to the pager's own handler; an out-of-bounds error from it
                    // is swallowed, and the event is always reported as consumed.
                    viewDelegate.pager.onTouchEvent(motionEvent);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignore
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While stopped, touches are consumed without reaching any view.
        if (stopped) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);

        // Frees the visible page's image, then empties the shared list so the next launch starts
        // clean.
        ImageViewTouch imageView = getCurrentImageView();
        if (imageView != null)
            imageView.clear();
        pathList.clear();
        super.onDestroy();
    }

    private ImageViewTouch getCurrentImageView() {
        // Looks up by the pager's current index; null when that page has not been instantiated.
        return (ImageViewTouch) pagerAdapter.imageViews.get(viewDelegate.pager.getCurrentItem());
    }

    private class GalleryAdapter extends ImagePagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;
        /**
         * Page position to its image view, added in instantiateItem and removed in destroyItem.
         */
        private Map<Integer, ImageViewTouch> imageViews = new HashMap<>();
        /**
         * Page views taken out of the pager, reused before inflating new ones.
         */
        private List<View> recycledViews = new LinkedList<>();

        public GalleryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // One placeholder covers loading, empty and failed states; images are cached in memory
            // and on disk and decoded as RGB_565, two bytes per pixel instead of four for
            // ARGB_8888.
            this.displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.photo_df)
                    .showImageForEmptyUri(R.mipmap.photo_df)
                    .showImageOnFail(R.mipmap.photo_df)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view;
            ImageViewTouch imageView;
            if (recycledViews.isEmpty()) {
                view = inflater.inflate(R.layout.gallery_item, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                imageView = (ImageViewTouch) view.findViewById(R.id.ivt_image);
                imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                imageView.setBackgroundColor(0xFF000000);
                // The tag keeps the image view so a recycled page gets it back without a lookup.
                view.setTag(imageView);
            } else {
                view = recycledViews.remove(0);
                imageView = (ImageViewTouch) view.getTag();
            }
            // Set on every bind, whether the view is new or recycled.
            imageView.setSingleTapListener(singleTapListener);
            imageView.setZoomChangeListener(zoomListener);

            String path = pathList.get(position);
            String imageUri = toImageUri(path);

            Log.d(logTag, "change mP:"+position + "imageUri:"+imageUri);
            final GifView loadingView = (GifView) view.findViewById(R.id.giv_loading);
            // The spinner in the page shows while loading and hides on failure or completion.
            ImageLoader.getInstance().displayImage(imageUri, imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    FailReason.FailType type = failReason.getType();
                    switch (type) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    // Failures are only logged; the fail placeholder stays on the page.
                    Logger.error("ImageGalleryActivity onLoadingFailed:" + message);

                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingView.setVisibility(View.GONE);
                }
            });

            ((ViewPager) container).addView(view);
            // Registered so getCurrentImageView and destroyItem can reach this page's image by
            // position.
            imageViews.put(position, imageView);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            View v = (View) view;
            ((ViewPager) container).removeView(v);
            // The page's image is cleared and its map entry removed before the view goes back to
            // the pool for reuse.
            imageViews.get(position).clear();
            imageViews.remove(position);
            recycledViews.add(v);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        /**
         * No pager state is saved, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    public String toImageUri(String path) {
        if (URLUtil.isNetworkUrl(path) || URLUtil.isContentUrl(path)) {
            return path;
        } else {
            return ImageDownloader.Scheme.FILE.wrap(path);
        }
    }

    private void exitWithAnim() {
        finish();
        // Reverse of the opening slide, set right after finish so it applies to this exit.
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
