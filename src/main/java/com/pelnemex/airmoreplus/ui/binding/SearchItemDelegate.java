/*
 * Holds the views of one search result row inside a swipe menu layout. initViews looks up the
 * content area, icon, name, the time and size line, two sub-lines and the send and delete buttons.
 * The host then fills them through the public fields, setName and setIconByType.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.helper.FileIconMapper;
import com.pelnemex.airmoreplus.ui.widget.SwipeMenuLayout;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class SearchItemDelegate extends ViewDelegate {

    public SwipeMenuLayout swipeLayout;
    public RelativeLayout contentLayout;
    public ImageView iconView;
    public TextView nameText;
    public RelativeLayout subLineLayout;
    public TextView timeText;
    public TextView sizeText;
    public LinearLayout subLineContainer;
    public TextView sub1Text;
    public TextView sub2Text;
    public Button sendButton;
    public Button deleteButton;

    @Override
    public void initViews() {
        super.initViews();

        swipeLayout = (SwipeMenuLayout) findView(R.id.sml_item_layout);
        contentLayout = (RelativeLayout) findView(R.id.rl_item_content);
        iconView = (ImageView) findView(R.id.iv_item_icon);
        nameText = (TextView) findView(R.id.tv_item_name);

        subLineLayout = (RelativeLayout) findView(R.id.rl_sub_line);
        timeText = (TextView) findView(R.id.tv_item_time);
        sizeText = (TextView) findView(R.id.tv_item_size);

        subLineContainer = (LinearLayout) findView(R.id.ll_sub_line);
        sub1Text = (TextView) findView(R.id.tv_item_sub1);
        sub2Text = (TextView) findView(R.id.tv_item_sub2);

        sendButton = (Button) findView(R.id.btn_send);
        deleteButton = (Button) findView(R.id.btn_delete);
    }

    /**
     * Picks the row icon from a numeric type: 0 and 3 through 11 go through FileIconMapper, 30
     * shows the contact icon, and any other value, such as 1, 2 or 12, leaves the icon the view
     * already had. The bitmap is decoded from resources on each call.
     */
    public void setIconByType(int type) {
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                iconView.setImageBitmap(BitmapFactory.decodeResource(getHostActivity().getResources(), FileIconMapper.getFileIconResId(type)));
                break;
            case 30:
                iconView.setImageBitmap(BitmapFactory.decodeResource(getHostActivity().getResources(), R.mipmap.contact_icon));
                break;
        }
    }

    /**
     * Sets only the name line; the host writes the time, size and sub-line texts through the
     * public fields.
     */
    public void setName(String name) {
        nameText.setText(name);
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_item;
    }

}
