/*
 * Binds the user guide screen, a column of ten collapsible sections. Each section is a title row,
 * an arrow icon and a detail text; initViews binds all thirty views in bindViews and then, in
 * bindClickListeners, gives each title row a listener that calls toggleSection with its own icon
 * and detail. The detail's visibility is the only state, so each section opens and closes on its
 * own, and bindViews must run before bindClickListeners or the title fields would still be null.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class UserGuidePage extends ViewDelegate {

    public ImageView backIcon;

    /**
     * Tapped to toggle the matching section; the number in each name pairs it with the icon and
     * detail of the same number.
     */
    public RelativeLayout part1Title, part2Title, part3Title, part4Title, part5Title, part6Title, part7Title,
            part8Title, part9Title, part10Title;

    /**
     * Arrow icons; toggleSection swaps each image between the up and right arrow to match its
     * detail's visibility.
     */
    public ImageView part1Icon, part2Icon, part3Icon, part4Icon, part5Icon, part6Icon, part7Icon,
            part8Icon, part9Icon, part10Icon;

    /**
     * Detail texts whose visibility records whether a section is open.
     */
    public TextView part1Detail, part2Detail, part3Detail, part4Detail, part5Detail, part6Detail, part7Detail, part8Detail,
            part9Detail, part10Detail;

    private Activity activity;


    //#region base

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_guide;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        backIcon = (ImageView) findView(R.id.iv_back);

        bindViews();
        bindClickListeners();


    }

    /**
     * Each group looks up one section's title, icon and detail by matching ids, so a new section
     * needs its fields, a group here and a listener below.
     */
    private void bindViews() {
        part1Title = (RelativeLayout) findView(R.id.rl_part1_title);
        part1Icon = (ImageView) findView(R.id.iv_part1_icon);
        part1Detail = (TextView) findView(R.id.tv_part1_detail);

        part2Title = (RelativeLayout) findView(R.id.rl_part2_title);
        part2Icon = (ImageView) findView(R.id.iv_part2_icon);
        part2Detail = (TextView) findView(R.id.tv_part2_detail);

        part3Title = (RelativeLayout) findView(R.id.rl_part3_title);
        part3Icon = (ImageView) findView(R.id.iv_part3_icon);
        part3Detail = (TextView) findView(R.id.tv_part3_detail);

        part4Title = (RelativeLayout) findView(R.id.rl_part4_title);
        part4Icon = (ImageView) findView(R.id.iv_part4_icon);
        part4Detail = (TextView) findView(R.id.tv_part4_detail);

        part5Title = (RelativeLayout) findView(R.id.rl_part5_title);
        part5Icon = (ImageView) findView(R.id.iv_part5_icon);
        part5Detail = (TextView) findView(R.id.tv_part5_detail);

        part6Title = (RelativeLayout) findView(R.id.rl_part6_title);
        part6Icon = (ImageView) findView(R.id.iv_part6_icon);
        part6Detail = (TextView) findView(R.id.tv_part6_detail);

        part7Title = (RelativeLayout) findView(R.id.rl_part7_title);
        part7Icon = (ImageView) findView(R.id.iv_part7_icon);
        part7Detail = (TextView) findView(R.id.tv_part7_detail);

        part8Title = (RelativeLayout) findView(R.id.rl_part8_title);
        part8Icon = (ImageView) findView(R.id.iv_part8_icon);
        part8Detail = (TextView) findView(R.id.tv_part8_detail);

        part9Title = (RelativeLayout) findView(R.id.rl_part9_title);
        part9Icon = (ImageView) findView(R.id.iv_part9_icon);
        part9Detail = (TextView) findView(R.id.tv_part9_detail);

        part10Title = (RelativeLayout) findView(R.id.rl_part10_title);
        part10Icon = (ImageView) findView(R.id.iv_part10_icon);
        part10Detail = (TextView) findView(R.id.tv_part10_detail);
    }

    private void bindClickListeners() {
        // Each listener refers to its own section's icon and detail; pairing a title with another
        // section's views would make that title toggle the wrong section.
        part1Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part1Icon, part1Detail);
            }
        });

        part2Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part2Icon, part2Detail);
            }
        });

        part3Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part3Icon, part3Detail);
            }
        });

        part4Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part4Icon, part4Detail);
            }
        });


        // The same pattern holds for sections five to ten, each title wired to the icon and detail
        // of its own number.
        part5Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part5Icon, part5Detail);
            }
        });

        part6Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part6Icon, part6Detail);
            }
        });

        part7Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part7Icon, part7Detail);
            }
        });

        part8Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part8Icon, part8Detail);
            }
        });

        part9Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part9Icon, part9Detail);
            }
        });

        // Last section; no listener is shared between titles, so each section toggles
        // independently of the others.
        part10Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSection(part10Icon, part10Detail);
            }
        });
    }

    //#endregion

    //#region util
    private void toggleSection(ImageView itemIcon, TextView itemDetail) {
        // A detail that is GONE becomes VISIBLE with the up arrow, while any other visibility,
        // VISIBLE or INVISIBLE, becomes GONE with the right arrow. For example the first tap on a
        // section whose detail starts GONE opens it, and a second tap closes it again.
        if (itemDetail.getVisibility() == View.GONE) {
            itemIcon.setImageResource(R.mipmap.arrow_up_grey);
            itemDetail.setVisibility(View.VISIBLE);
        } else {
            itemIcon.setImageResource(R.mipmap.arrow_right_grey);
            itemDetail.setVisibility(View.GONE);
        }
    }

    //#endregion
}
