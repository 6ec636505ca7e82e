/*
 * Shows a full-screen, swipeable pager of images taken from a static list, which a caller fills
 * through setItems before starting the activity. Each entry is either a local ImageInfo, loaded
 * through a file URI, or a SmbFileInfo, loaded through an HTTP URL built from the ServerConfig
 * host and port. The static items, currentIndex and selectionHandler are shared with the caller,
 * so setItems and setSelectionHandler must run before onDelegateReady reads them. In select mode,
 * a radio button and a bottom bar mirror the selection held by the grid adapter. Otherwise, a
 * popup menu runs share, delete and CopyLogic flows on the page on screen. When a flow completes,
 * affected entries leave the list, the pager is refreshed outside select mode, and an EventMessage
 * is posted on the EventBus.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.action.CopyDialogs;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.action.FileDeleteLogic;
import com.pelnemex.airmoreplus.action.ItemDeleteLogic;
import com.pelnemex.airmoreplus.event.EventMessage;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.adapter2.StickyGridAdapter;
import com.pelnemex.airmoreplus.ui.binding.GalleryFragment;
import com.pelnemex.airmoreplus.ui.watchpic.ViewPager;
import com.pelnemex.airmoreplus.ui.widget.GifView;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mobiletransfer.imageviewtouch.ImageViewTouch;
import com.pelnemex.mobiletransfer.imageviewtouch.ImageViewTouchBase;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.samba.SmbFileInfo;
import com.app.activity.ActivityStack;
import com.media.data.model.FileEntry;
import com.media.data.model.ImageInfo;
import com.flyco.dialog.widget.popup.base.BasePopup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * All view access goes through viewDelegate, the GalleryFragment named by getDelegateClass, and
 * this class first touches it in onDelegateReady.
 */
public class ImageGalleryActivity extends PresenterActivity<GalleryFragment> {
    private String tag = "ImageGalleryActivity";

    /**
     * Static so a caller can fill it before the activity exists. Both setItems and onDestroy clear
     * it, and positions in it are the pager's page indexes.
     */
    private static final List<FileEntry> items = new ArrayList<>();
    private static final List<FileEntry> pendingItems = new ArrayList<>();
    /**
     * Index into items of the page on screen. setItems sets it, onPageSelected keeps it in step,
     * and the radio button, the menu and the current-item actions read it.
     */
    private static int currentIndex;
    private boolean touchLocked = false;
    private ImagePagerAdapter pagerAdapter;
    private Activity activity;
    /**
     * True between onStop and onStart; dispatchTouchEvent drops every touch while it is set.
     */
    private boolean stopped;
    private boolean scrolling = false;
    /**
     * Lets a single tap toggle between showControls and hideControls.
     */
    private boolean controlsVisible = false;
    /**
     * Handed to CopyDialogs.show when the copy/move dialog is built; replaced on every setItems
     * call.
     */
    private static DeviceType sendCallback = null;
    /**
     * Read from the isSelected intent extra. It switches the screen between the selection UI
     * (radio button, bottom bar) and the single-image popup menu.
     */
    private boolean selectMode = false;
    /**
     * Grid adapter of the calling screen, held statically so this activity can read and change its
     * selection. While it is null, every selection action returns early.
     */
    private static StickyGridAdapter selectionHandler;

    /**
     * Starts the intent, then swaps in a right-to-left slide. Any exception is printed and
     * swallowed, so a failed start leaves the caller on screen with no error reported back.
     */
    public static void startActivityWithSlide(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the activity starts, because onDelegateReady opens the pager at
     * currentIndex. It replaces the list with the elements of data; null or empty data leaves the
     * list empty.
     */
    public static void setItems(DeviceType receiveDeviceType, List<? extends FileEntry> data, int position) {
        items.clear();
        pendingItems.clear();
        currentIndex = 0;
        sendCallback = receiveDeviceType;
        if (data != null && !data.isEmpty()) {
            items.addAll(data);
        }

        // With a non-empty list, this test passes and position is taken as given, without a check
        // against the list size. With an empty list, currentIndex stays 0.
        if (currentIndex < items.size()) {
            currentIndex = position;
        }
    }

    /**
     * Static, so the handler stays set across gallery instances until the next call.
     */
    public static void setSelectionHandler(StickyGridAdapter adapter) {
        selectionHandler = adapter;
    }


    /**
     * Maps an entry to a URI the image loader can fetch. A samba entry becomes an HTTP URL on the
     * ServerConfig host and port, a local ImageInfo gets the loader's file scheme, and any other
     * type yields null, which the display options show as the default photo.
     */
    public String getImagePath(Object o) {
        String path = null;

        if (o instanceof SmbFileInfo) {
            path = SmbUrlUtil.toHttpUrl(((SmbFileInfo) o).path, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
        } else if (o instanceof ImageInfo) {
            String subpath = ((ImageInfo) o).path;
            path = ImageDownloader.Scheme.FILE.wrap(subpath);
        }
        return path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and removed in onDestroy, so the activity stack lists
        // this screen for its whole life.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected Class<GalleryFragment> getDelegateClass() {
        return GalleryFragment.class;
    }

    /**
     * Runs once the GalleryFragment views exist. It wires every control and opens the pager at
     * currentIndex, so items must already be filled by then.
     */
    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        activity = this;
        Intent intent = getIntent();
        selectMode = intent.getBooleanExtra("isSelected", false);

        viewDelegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGallery();
            }
        });

        final float density = getResources().getDisplayMetrics().density;
        // Converts 40 dp to pixels with rounding. At density 2.0 this is (int)(80 + 0.5) = 80 px
        // of black between pages.
        int margin = (int) (40 * density + 0.5f);

        pagerAdapter = new ImagePagerAdapter(this);
        // Keeps one page on each side attached, so touchViews normally holds the current page's
        // image view and those of its neighbours.
        viewDelegate.pager.setOffscreenPageLimit(1);
        viewDelegate.pager.setPageMargin(margin);
        viewDelegate.pager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));
        viewDelegate.pager.setAdapter(pagerAdapter);
        viewDelegate.pager.setOnPageChangeListener(pageChangeListener);
        // false jumps straight to the page without a scroll animation.
        viewDelegate.pager.setCurrentItem(currentIndex, false);
        attachTouchListener(viewDelegate.pager);

        // Stays hidden until updateSelectionBar or showControls finds at least one selected item.
        viewDelegate.bottomBar.setVisibility(View.GONE);

        updatePageIndicator();

        if (selectMode) {
            viewDelegate.radioButton.setVisibility(View.VISIBLE);
            viewDelegate.radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewDelegate.radioButton.setSelected(!viewDelegate.radioButton.isSelected());

                    //同步选中状态到列表
                    if (selectionHandler != null) {
                        selectionHandler.onHeaderClick(currentIndex);
                        selectionHandler.notifyHeaderListener();
                    }

                    // Shows, refreshes or hides the bottom bar according to the selection count
                    // after the toggle.
                    updateSelectionBar();

                }
            });

            // INVISIBLE still reserves the button's space in the title bar layout.
            viewDelegate.menuButton.setVisibility(View.INVISIBLE);

            viewDelegate.bottomBarView.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected();
                }
            });

            // Opens the copy/move dialog for the current grid selection; with an empty gallery the
            // tap does nothing.
            viewDelegate.bottomBarView.transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items.size() > 0) {
                        showDeleteOptions();
                    }
                }
            });

            viewDelegate.bottomBarView.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection();
                }
            });
        } else {
            viewDelegate.radioButton.setVisibility(View.INVISIBLE);
            viewDelegate.menuButton.setVisibility(View.VISIBLE);
            viewDelegate.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is built on the first tap and reused after that; hideControls
                    // dismisses it when the bars fade out.
                    if (menuPopup == null) {
                        int yOff;
                        // API 19 and later use a vertical offset of 5 and older releases use -8,
                        // both with a horizontal offset of -4.
                        if (Build.VERSION.SDK_INT >= 19) {
                            yOff = 5;
                        } else {
                            yOff = -8;
                        }

                        menuPopup = new ImageMenuPopup(activity);

                        menuPopup.anchorView(viewDelegate.menuButton)
                                .offset(-4, yOff)
                                .dimEnabled(false)
                                .gravity(Gravity.BOTTOM)
                                .showAnim(null)
                                .dismissAnim(null);

                    }
                    menuPopup.show();
                }
            });
            viewDelegate.bottomBar.setVisibility(View.GONE);
        }

        showControls();
    }

    /**
     * Does nothing without a selectionHandler. Otherwise it clears the grid selection, notifies
     * the adapter's header listener, unticks the radio button, and re-evaluates the bottom bar
     * against the new count.
     */
    private void clearSelection() {
        if (selectionHandler != null) {
            selectionHandler.clearSelections();
            selectionHandler.notifyHeaderListener();
            viewDelegate.radioButton.setSelected(false);
            updateSelectionBar();
        }
    }

    /**
     * The bar shows only in select mode with a handler that has at least one selected item; in
     * every other case it is hidden at once, without animation. It fades in over 500 ms only when
     * it was not visible, so repeated calls just refresh the selected count and the adapter's
     * total count.
     */
    private void updateSelectionBar() {
        if (selectionHandler != null && selectMode && selectionHandler.countSelected() > 0) {
            if (viewDelegate.bottomBar.getVisibility() != View.VISIBLE) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setFillAfter(false);
                anim.setDuration(500);
                viewDelegate.bottomBar.startAnimation(anim);
                viewDelegate.bottomBar.setVisibility(View.VISIBLE);
            }
            viewDelegate.bottomBarView.updateCount(selectionHandler.countSelected(), selectionHandler.getCount());
        } else {
            viewDelegate.bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // closeGallery runs after super, so the reverse slide transition is applied on the way
        // out.
        closeGallery();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Set on every page's image view in instantiateItem; each confirmed single tap flips the bars
     * between shown and hidden.
     */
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

    /**
     * Locks pager swiping while the image is zoomed past its fitted scale, so a drag pans the
     * image instead. For example, a pinch to 1.5 locks swiping, and zooming back to 1.0 unlocks
     * it.
     */
    private ImageViewTouch.OnZoomChangeListener zoomChangeListener = new ImageViewTouch.OnZoomChangeListener() {
        @Override
        public void onZoomChange(float scale) {
            Log.d(tag, "onZoomChange scale:" + scale);

            if (scale > 1.0f) {
                viewDelegate.pager.setNoScroll(true);
            } else {
                viewDelegate.pager.setNoScroll(false);
            }
        }
    };


    /**
     * Shows a 1-based "page/total" text: currentIndex 2 of 10 items reads 3/10, and an empty list
     * reads 0/0. In select mode it also sets the radio button from whether the item on screen is
     * selected in the grid adapter. The bounds check stops it from reading past the list after
     * removals.
     */
    private void updatePageIndicator() {
        if (items.size() > 0 && hasDelegate() && viewDelegate.countView != null) {
            viewDelegate.countView.setText(String.format("%d/%d", currentIndex + 1, items.size()));
        } else {
            viewDelegate.countView.setText(String.format("%d/%d", 0, 0));
        }
        if (hasDelegate()) {
            if (selectionHandler != null && selectMode && viewDelegate.radioButton != null && currentIndex >= 0 && currentIndex < items.size()) {
                viewDelegate.radioButton.setSelected(selectionHandler.isItemSelected(items.get(currentIndex)));
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d(tag, "onPageScrolled");
            scrolling = true;
        }

        @Override
        public void onPageSelected(int position, int oldPosition) {
            // Keeps currentIndex in step with the pager, because the radio button and every
            // current-item action read it.
            currentIndex = position;

            updatePageIndicator();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(tag, "onPageScrollStateChanged: " + state);
            // Only state 1 sets scrolling; every other state clears it.
            if (state == 1) {
                scrolling = true;
            } else if (state == 2) {
                scrolling = false;
            } else {
                scrolling = false;
            }
        }
    };

    /**
     * Leaves full screen and fades the status and title bars in over 500 ms. The bars share one
     * animation object, so they fade together. The bottom bar joins in only when select mode has a
     * selection.
     */
    private void showControls() {
        viewDelegate.exitFullScreen();

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setFillAfter(false);
        anim.setDuration(500);
        viewDelegate.statusBar.startAnimation(anim);
        viewDelegate.statusBar.setVisibility(View.VISIBLE);

        viewDelegate.titleBar.startAnimation(anim);
        viewDelegate.titleBar.setVisibility(View.VISIBLE);


        if (selectionHandler != null && selectMode && selectionHandler.countSelected() > 0) {
            viewDelegate.bottomBar.startAnimation(anim);
            viewDelegate.bottomBar.setVisibility(View.VISIBLE);
            viewDelegate.bottomBarView.updateCount(selectionHandler.countSelected(), selectionHandler.getCount());
        }

        controlsVisible = true;
    }

    /**
     * Enters full screen and fades the bars out over 500 ms. The menu button is disabled while the
     * fade runs, and any open menu popup is dismissed when the fade ends.
     */
    private void hideControls() {
        viewDelegate.enterFullScreen();

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setFillAfter(false);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                viewDelegate.menuButton.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (menuPopup != null && menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                viewDelegate.menuButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewDelegate.statusBar.startAnimation(anim);
        viewDelegate.statusBar.setVisibility(View.GONE);

        viewDelegate.titleBar.startAnimation(anim);
        viewDelegate.titleBar.setVisibility(View.GONE);

        // In select mode, the bottom bar is animated only if it is currently shown, so a bar that
        // is already hidden is left alone.
        if (selectMode) {
            if (viewDelegate.bottomBar.getVisibility() == View.VISIBLE) {
                viewDelegate.bottomBar.startAnimation(anim);
                viewDelegate.bottomBar.setVisibility(View.GONE);
            }
        }

        controlsVisible = false;
    }


    /**
     * Takes over the pager's touches and always reports them as consumed. Touches are dropped when
     * no image view is registered for the current page or when touchLocked is set. Otherwise, the
     * event reaches the pager's onTouchEvent unless the bitmap spills past both side edges.
     */
    private void attachTouchListener(View pager) {
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ImageViewTouch image = getCurrentImageView();
                if (image == null) {
                    return true;
                }

                if (touchLocked) {
                    return true;
                }

                // a zoomed image overflowing both edges keeps the gesture for itself
                RectF centerRect = image.getBitmapRect();
                if (centerRect != null) {
                    // The 0.1 px margins absorb rounding. For a 1080 px wide view, a rect from
                    // -200 to 1300 keeps the gesture, while one from 0 to 1080 falls through to
                    // the pager.
                    if (centerRect.right > image.getWidth() + 0.1
                            && centerRect.left < -0.1) {
                        return true;
                    }
                }

                // An ArrayIndexOutOfBoundsException from the pager is swallowed, so that event is
                // dropped instead of ending the activity.
                try {
                    viewDelegate.pager.onTouchEvent(event);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // IGNORE
                }
                return true;
            }
        });
    }

    /**
     * Returning true marks the event as handled without passing it to any view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopped) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Unregisters from the activity stack and disposes only the image view of the current page. It
     * then empties the static lists, so a later gallery starts empty unless setItems runs again.
     */
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        ImageViewTouch image = getCurrentImageView();
        if (image != null) {
            image.dispose();
        }
        items.clear();
        pendingItems.clear();
        super.onDestroy();
    }

    /**
     * Returns null when the adapter has no view registered for the pager's current page; the touch
     * listener and onDestroy check for that.
     */
    private ImageViewTouch getCurrentImageView() {
        return pagerAdapter.touchViews.get(viewDelegate.pager.getCurrentItem());
    }

    /**
     * Builds one zoomable image page per entry in items and reuses page layouts that the pager
     * destroyed. It tracks the live image view for each position, so the activity can reach the
     * one on screen.
     */
    private class ImagePagerAdapter extends com.pelnemex.airmoreplus.ui.watchpic.ImagePagerAdapter {
        /**
         * Maps each currently attached position to its image view; instantiateItem fills it and
         * destroyItem removes entries.
         */
        private Map<Integer, ImageViewTouch> touchViews = new HashMap<>();
        /**
         * Detached page layouts, each carrying its ImageViewTouch as its tag, waiting to be reused
         * by instantiateItem.
         */
        private List<View> recycledViews = new LinkedList<>();
        private Context context;
        private LayoutInflater inflater;


        private DisplayImageOptions displayOptions;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);

            // Every page shows photo_df while loading, for a null URI and on failure.
            // resetViewBeforeLoading clears a recycled view's old image before the new one
            // arrives. Bitmaps are cached in memory and on disk, fade in over 300 ms, and decode
            // as RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.photo_df)
                    .showImageForEmptyUri(R.mipmap.photo_df)
                    .showImageOnFail(R.mipmap.photo_df)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

        }


        /**
         * Reloads every attached page after the list shrank, looping over a snapshot of the keys
         * so that changes to touchViews do not alter which positions are visited. Example: with
         * pages 3, 4 and 5 attached and 5 items left, positions 3 and 4 reload from the new list.
         * Position 5 moves the pager to page 4 and gets a null bitmap.
         */
        public void refreshViews() {
            Integer[] keys = touchViews.keySet().toArray(new Integer[touchViews.size()]);
            int size = items.size();

            for (int position : keys) {
                ImageViewTouch imageView = touchViews.get(position);
                if (imageView != null) {
                    if (position >= size) {
                        viewDelegate.pager.setCurrentItem(size - 1, false);
                    }
                    if (position < size) {
                        Object item = items.get(position);
                        String path = getImagePath(item);
                        ImageLoader.getInstance().displayImage(path, imageView, displayOptions, null);
                    } else {
                        imageView.setImageBitmap(null);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // The page count follows the static list, so removals change it immediately.
            return items.size();
        }

        /**
         * Reuses a recycled layout when one is waiting; otherwise it inflates gallery_item, fits
         * it to the pager and stores its image view as the layout tag. The tap and zoom listeners
         * are set on every call, for new and recycled views alike. The loading GifView shows when
         * the load starts and hides on completion or failure.
         */
        @Override
        public Object instantiateItem(View view, int position) {
            View imageLayout;
            ImageViewTouch imageView;

            if (recycledViews.isEmpty()) {
                imageLayout = inflater.inflate(R.layout.gallery_item, null);
                // -1 is MATCH_PARENT for both width and height.
                imageLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                imageView = (ImageViewTouch) imageLayout.findViewById(R.id.ivt_image);
                imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                imageView.setBackgroundColor(Color.BLACK);
                imageLayout.setTag(imageView);
            } else {
                imageLayout = recycledViews.remove(0);
                imageView = (ImageViewTouch) imageLayout.getTag();
            }

            imageView.setSingleTapListener(singleTapListener);
            imageView.setZoomChangeListener(zoomChangeListener);

            Object item = items.get(position);
            String path = getImagePath(item);

            final GifView loading = (GifView) imageLayout.findViewById(R.id.giv_loading);

            ImageLoader.getInstance().displayImage(path, imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    // Turns the loader's failure type into a log message. The message only goes to
                    // the log; the user sees only the photo_df fail image.
                    switch (failReason.getType()) {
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
                    Logger.error("ImageGalleryActivity" + " onLoadingFailed:" + message);
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loading.setVisibility(View.GONE);
                }
            });

            ((ViewPager) view).addView(imageLayout);
            // Registering the view by position lets getCurrentImageView and refreshViews find it
            // later.
            touchViews.put(position, imageView);
            return imageLayout;
        }

        /**
         * Detaches the page, disposes its image view, drops it from touchViews and keeps the
         * layout for reuse. The layout keeps its tag, so instantiateItem gets the same image view
         * back with it.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            View imageLayout = (View) object;
            ((ViewPager) container).removeView(imageLayout);
            ImageViewTouch imageView = touchViews.get(position);
            imageView.dispose();
            touchViews.remove(position);
            recycledViews.add(imageLayout);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the layouts themselves, so an identity comparison matches a view to its
            // object.
            return view == object;
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void finishUpdate(View view) {
        }

        /**
         * No adapter state is saved or restored; pages are always rebuilt from items.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Finishes with a left-to-right slide, the reverse of startActivityWithSlide.
     */
    private void closeGallery() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }


    private ImageMenuPopup menuPopup;

    /**
     * Drop-down menu under the menu button, built only outside select mode. It closes on an
     * outside touch and after each choice.
     */
    private class ImageMenuPopup extends BasePopup<ImageMenuPopup> {
        private TextView sendView;
        private TextView shareView;
        private TextView deleteView;

        public ImageMenuPopup(Context context) {
            super(context);
            setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        @Override
        public View onCreatePopupView() {
            View inflate = View
                    .inflate(mContext, R.layout.popup_image, null);
            sendView = ButterKnife.findById(inflate, R.id.tv_send);
            shareView = ButterKnife.findById(inflate, R.id.tv_share);
            deleteView = ButterKnife.findById(inflate, R.id.tv_delete);
            return inflate;
        }

        /**
         * Listeners are attached before each show. tv_send opens the copy/move dialog only when
         * items is not empty, tv_share starts a chooser for the current image, and tv_delete runs
         * sendCurrent.
         */
        @Override
        public void setUiBeforShow() {
            sendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items.size() > 0) {
                        showSendOptions();
                    }
                    dismiss();
                }
            });

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCurrent();
                    dismiss();
                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCurrent();
                    dismiss();
                }
            });
        }
    }

    /**
     * Routes the item on screen by type: a local ImageInfo goes to sendImageFile and a samba
     * SmbFileInfo to sendImageEntry. Nothing happens when currentIndex is at or past the end, for
     * example after the last item was removed.
     */
    private void sendCurrent() {
        if (currentIndex < items.size()) {
            Object item = items.get(currentIndex);
            if (item instanceof ImageInfo) {
                sendImageFile((ImageInfo) item);
            } else if (item instanceof SmbFileInfo) {
                sendImageEntry((SmbFileInfo) item);
            }
        }
    }

    /**
     * Shares only when currentIndex still points inside the list.
     */
    private void shareCurrent() {
        if (currentIndex < items.size()) {
            Object item = items.get(currentIndex);
            shareImage(item);
        }
    }

    /**
     * Deletes the grid's selected items, choosing the delete flow from the type of the first
     * selected entry. The callbacks then cast every entry to that type, so the selection must be
     * all of one type. A copy of the selection is taken first because each callback calls
     * clearSelection before it walks the entries.
     */
    private void deleteSelected() {
        if (selectionHandler == null) {
            return;
        }

        List<?> selected = selectionHandler.getSelectedItems();
        final Object item = selected.get(0);
        final List<?> finalSelected = new ArrayList<>(selectionHandler.getSelectedItems());
        if (item instanceof ImageInfo) {

            FileDeleteLogic logic = new FileDeleteLogic(this);
            logic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
                @Override
                public void onDeleted(List<FileEntry> deletedItems) {
                    // A local entry leaves the gallery only when its file no longer exists on
                    // disk, so entries whose deletion failed stay.
                    clearSelection();
                    for (Object e : finalSelected) {
                        ImageInfo imageInfo = (ImageInfo) e;
                        boolean exist = new File(imageInfo.path).exists();
                        if (!exist) {
                            removeLocalItem(imageInfo);
                        }
                    }
                    // In select mode, the gallery closes once the removals are applied.
                    if (selectMode) {
                        closeGallery();
                    }
                }
            });
            logic.deleteFiles(selectionHandler.getSelectedItems(), true);
        } else if (item instanceof SmbFileInfo) {

            ItemDeleteLogic logic = new ItemDeleteLogic(this);
            logic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
                @Override
                public void onConfirm(boolean b) {

                }

                @Override
                public void onDeleted(List<SmbFileInfo> entry) {
                    clearSelection();
                    for (Object e : finalSelected) {
                        SmbFileInfo imageEntry = (SmbFileInfo) e;
                        // An entry counts as deleted when it appears in the list the callback
                        // reports, and only those entries are removed.
                        boolean exist = !entry.contains(imageEntry);
                        if (!exist) {
                            removeRemoteItem(imageEntry);
                        }
                    }
                    if (selectMode) {
                        closeGallery();
                    }
                }
            });
            logic.deleteItems(selectionHandler.getSelectedItems(), true);

        }
        // Refreshes the bottom bar from the handler's selection count at this point.
        updateSelectionBar();
    }

    private void shareImage(Object item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(getImagePath(item)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_share));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /**
     * Runs FileDeleteLogic on this single local image; when the callback fires, the item leaves
     * the gallery only if its file is gone from disk.
     */
    private void sendImageFile(final ImageInfo info) {
        List<ImageInfo> infos = new ArrayList<>();
        infos.add(info);

        FileDeleteLogic logic = new FileDeleteLogic(this);
        logic.setResultCallback(new FileDeleteLogic.DeleteResultCallback() {
            @Override
            public void onDeleted(List<FileEntry> deletedItems) {
                boolean exist = new File(info.path).exists();
                if (!exist) {
                    removeLocalItem(info);
                }
            }
        });
        logic.deleteFiles(infos, true);

    }

    /**
     * Runs ItemDeleteLogic on one samba entry. Any non-empty result list removes this entry,
     * whatever that list holds.
     */
    private void sendImageEntry(final SmbFileInfo sendEntry) {
        List<SmbFileInfo> entries = new ArrayList<>();
        entries.add(sendEntry);

        ItemDeleteLogic logic = new ItemDeleteLogic(this);
        logic.setCallback(new ItemDeleteLogic.DeleteConfirmCallback() {
            @Override
            public void onConfirm(boolean succeeded) {
            }

            @Override
            public void onDeleted(List<SmbFileInfo> items) {
                if (items.size() > 0) {
                    removeRemoteItem(sendEntry);
                }
            }
        });
        logic.deleteItems(entries, true);
    }

    /**
     * Removes the entry by equality from the static list. Outside select mode, the page counter
     * and the attached pages are refreshed at once; in select mode, the calling callbacks close
     * the gallery instead. An EventMessage with code 5 carrying the item is posted on the default
     * EventBus.
     */
    private void removeLocalItem(ImageInfo item) {
        items.remove(item);
        if (!selectMode) {
            updatePageIndicator();
            pagerAdapter.refreshViews();
        }
        EventMessage message = new EventMessage(5, item);
        EventBus.getDefault().post(message);
    }

    /**
     * Same steps as removeLocalItem, for a samba entry.
     */
    private void removeRemoteItem(SmbFileInfo item) {
        items.remove(item);
        if (!selectMode) {
            updatePageIndicator();
            pagerAdapter.refreshViews();
        }
        EventMessage message = new EventMessage(5, item);
        EventBus.getDefault().post(message);
    }

    /**
     * Opens the copy/move dialog for the item on screen. Codes 33 and 36 run copyCurrentToDevice,
     * 37 and 40 moveCurrentToDevice, 35 copyCurrentLocal and 39 moveCurrentLocal; any other code
     * does nothing. The first two methods cast the item to ImageInfo and the last two to
     * SmbFileInfo, so each code must match the item's type.
     */
    private void showSendOptions() {
        CopyDialogs.show(this, sendCallback, new CopyDialogs.ActionCallback() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 33:
                    case 36:
                        copyCurrentToDevice();
                        break;
                    case 37:
                    case 40:
                        moveCurrentToDevice();
                        break;
                    case 35:
                        copyCurrentLocal();
                        break;
                    case 39:
                        moveCurrentLocal();
                        break;
                }
            }
        });
    }

    /**
     * Same dispatch for the grid selection, reached from the transfer button. The selection is
     * cleared right after dispatch whatever the code, and the move variants keep their own copy of
     * the selection for their result callbacks.
     */
    private void showDeleteOptions() {
        CopyDialogs.show(this, sendCallback, new CopyDialogs.ActionCallback() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 33:
                    case 36:
                        copySelectedToDevice();
                        break;
                    case 37:
                    case 40:
                        moveSelectedToDevice();
                        break;
                    case 35:
                        copySelectedLocal();
                        break;
                    case 39:
                        moveSelectedLocal();
                        break;
                }
                clearSelection();
            }
        });
    }

    /**
     * Passes the live selection with false as the last argument, where the move variants pass
     * true. The success count is ignored; in select mode, the gallery closes on any result.
     */
    public void copySelectedToDevice() {
        if (selectionHandler == null) {
            return;
        }
        final CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {

            @Override
            public void onResult(int successCount) {
                if (selectMode) {
                    closeGallery();
                }
            }
        });
        logic.copyToDevice(selectionHandler.getSelectedItems(), 2, false);
    }

    /**
     * When at least one item succeeded, every entry of the original selection is removed from the
     * gallery by its type, not just those that succeeded. In select mode, the gallery then closes.
     */
    public void moveSelectedToDevice() {
        if (selectionHandler == null) {
            return;
        }
        final CopyLogic logic = new CopyLogic(activity);
        final List<?> finalSelected = new ArrayList<>(selectionHandler.getSelectedItems());

        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {
                if (successCount > 0) {
                    for (Object e : finalSelected) {
                        if (e instanceof ImageInfo) {
                            removeLocalItem((ImageInfo) e);
                        } else if (e instanceof SmbFileInfo) {
                            removeRemoteItem((SmbFileInfo) e);
                        }
                    }
                    if (selectMode) {
                        closeGallery();
                    }
                }
            }
        });
        logic.copyToDevice(selectionHandler.getSelectedItems(), 2, true);
    }

    /**
     * Like copySelectedToDevice, but through copyToPhone; the result count is ignored.
     */
    public void copySelectedLocal() {
        if (selectionHandler == null) {
            return;
        }
        final CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {
                if (selectMode) {
                    closeGallery();
                }
            }
        });
        logic.copyToPhone(selectionHandler.getSelectedItems(), 2, false);

    }

    /**
     * Like moveSelectedToDevice, but through copyToPhone: any success removes every originally
     * selected entry.
     */
    public void moveSelectedLocal() {
        if (selectionHandler == null) {
            return;
        }
        final CopyLogic logic = new CopyLogic(activity);
        final List<?> finalSelected = new ArrayList<>(selectionHandler.getSelectedItems());
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {
                if (successCount > 0) {
                    for (Object e : finalSelected) {
                        if (e instanceof ImageInfo) {
                            removeLocalItem((ImageInfo) e);
                        } else if (e instanceof SmbFileInfo) {
                            removeRemoteItem((SmbFileInfo) e);
                        }
                    }
                    if (selectMode) {
                        closeGallery();
                    }
                }
            }
        });
        logic.copyToPhone(selectionHandler.getSelectedItems(), 2, true);
    }


    /**
     * Casts the item on screen to ImageInfo, so it expects a local image; the result is ignored.
     */
    public void copyCurrentToDevice() {
        ImageInfo info = (ImageInfo) items.get(currentIndex);
        final List<ImageInfo> selected = new ArrayList<>();
        selected.add(info);

        final CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {

            }
        });
        logic.copyToDevice(selected, 2, false);
    }

    /**
     * Any success removes this local image from the gallery through removeLocalItem.
     */
    public void moveCurrentToDevice() {
        final ImageInfo info = (ImageInfo) items.get(currentIndex);
        final List<ImageInfo> selected = new ArrayList<>();
        selected.add(info);

        final CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {
                if (successCount > 0) {
                    removeLocalItem(info);
                }
            }
        });
        logic.copyToDevice(selected, 2, true);
    }

    /**
     * Casts the item on screen to SmbFileInfo, so it expects a samba entry; the result is ignored.
     */
    public void copyCurrentLocal() {
        SmbFileInfo entry = (SmbFileInfo) items.get(currentIndex);
        final List<SmbFileInfo> selected = new ArrayList<>();
        selected.add(entry);

        final CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {
            }
        });
        logic.copyToPhone(selected, 2, false);
    }

    /**
     * Any success removes this samba entry from the gallery through removeRemoteItem.
     */
    public void moveCurrentLocal() {
        final SmbFileInfo entry = (SmbFileInfo) items.get(currentIndex);
        final List<SmbFileInfo> selected = new ArrayList<>();
        selected.add(entry);

        final CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int successCount) {
                if (successCount > 0) {
                    removeRemoteItem(entry);
                }
            }
        });
        logic.copyToPhone(selected, 2, true);
    }
}
