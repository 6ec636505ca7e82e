// Stand-in for FlycoDialog's ActionSheetDialog (no registry serves FlycoDialog_Lib): a sheet at the
// bottom of the screen with a list of actions and a cancel button, its views built in code.
package com.flyco.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.base.BaseDialog;

public class ActionSheetDialog extends BaseDialog<ActionSheetDialog> {

    private final String[] items;
    private LinearLayout root;
    private LinearLayout sheet;
    private TextView titleView;
    private ListView listView;
    private TextView cancelView;

    private float cornerRadius = 5;
    private int[] padding = new int[4];
    private int lvBgColor = Color.parseColor("#ddffffff");
    private int itemTextColor = Color.parseColor("#44A2FF");
    private int cancelTextColor = Color.parseColor("#44A2FF");
    private String cancelText = "Cancel";
    private boolean titleShow = true;
    private LayoutAnimationController layoutAnimation;
    private OnOperItemClickL onOperItemClickL;

    /** animateView is not used by this stand-in. */
    public ActionSheetDialog(Context context, String[] items, View animateView) {
        super(context);
        this.items = items;
    }

    @Override
    public View onCreateView() {
        root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        sheet = new LinearLayout(mContext);
        sheet.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(mContext);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(10), 0, dp(10));
        sheet.addView(titleView);
        listView = new ListView(mContext);
        listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(itemTextColor);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onOperItemClickL != null) {
                    onOperItemClickL.onOperItemClick(parent, view, position, id);
                }
            }
        });
        sheet.addView(listView);
        root.addView(sheet);
        cancelView = new TextView(mContext);
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        cancelParams.topMargin = dp(7);
        root.addView(cancelView, cancelParams);
        return root;
    }

    @Override
    public void setUiBeforShow() {
        root.setPadding(padding[0], padding[1], padding[2], padding[3]);
        sheet.setBackground(roundedBg());
        cancelView.setBackground(roundedBg());
        titleView.setVisibility(titleShow ? View.VISIBLE : View.GONE);
        listView.setLayoutAnimation(layoutAnimation);
        cancelView.setText(cancelText);
        cancelView.setTextColor(cancelTextColor);
    }

    private GradientDrawable roundedBg() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(lvBgColor);
        bg.setCornerRadius(dp(cornerRadius));
        return bg;
    }

    @Override
    protected void onLayoutWindow(WindowManager.LayoutParams lp) {
        lp.gravity = Gravity.BOTTOM;
    }

    /** Corner radius in dp. */
    public ActionSheetDialog cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    /** Padding around the sheet, in pixels. */
    public ActionSheetDialog padding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
        return this;
    }

    public ActionSheetDialog layoutAnimation(LayoutAnimationController layoutAnimation) {
        this.layoutAnimation = layoutAnimation;
        return this;
    }

    public ActionSheetDialog lvBgColor(int lvBgColor) {
        this.lvBgColor = lvBgColor;
        return this;
    }

    public ActionSheetDialog itemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
        return this;
    }

    public ActionSheetDialog cancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
        return this;
    }

    public ActionSheetDialog cancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ActionSheetDialog isTitleShow(boolean titleShow) {
        this.titleShow = titleShow;
        return this;
    }

    public void setOnOperItemClickL(OnOperItemClickL onOperItemClickL) {
        this.onOperItemClickL = onOperItemClickL;
    }
}
