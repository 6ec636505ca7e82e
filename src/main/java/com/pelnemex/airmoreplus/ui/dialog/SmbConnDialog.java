/*
 * Shows a form for signing in to an SMB device, with user name and password fields, a
 * password-visibility toggle and a remember-password switch. All views are inflated in the
 * constructor, so callers can fill in the device info and credentials, attach the yes and no
 * handlers, and read back the entries before or after showing it. Tapping the remember switch also
 * writes the choice to AppSettings straight away.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.animation.ZoomExit.ZoomInExit;
import com.flyco.dialog.widget.base.BaseDialog;

public class SmbConnDialog extends BaseDialog<SmbConnDialog>
{
    private View contentView;
    private TextView deviceNameView;
    private TextView deviceIpView;
    private EditText nameInput;
    private EditText pwdInput;
    private ImageView pwVisibleButton;
    /**
     * An ImageView used as a checkbox, whose selected state is the remember-password value.
     */
    private ImageView radioButton;
    private TextView yesButton;
    private TextView noButton;

    public SmbConnDialog(Context context)
    {
        super(context);
        initViews();
        setupWindow();
    }

    private void setupWindow()
    {
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        widthScale(0.7f);
        showAnim(new BounceEnter());
        dismissAnim(new ZoomInExit());
    }

    private void initViews()
    {
        contentView = View.inflate(mContext, R.layout.dialog_smb_conn, null);
        deviceNameView = ButterKnife.findById(contentView, R.id.tv_device_name);
        deviceIpView = ButterKnife.findById(contentView, R.id.tv_device_ip);
        nameInput = ButterKnife.findById(contentView, R.id.et_name);
        pwdInput = ButterKnife.findById(contentView, R.id.et_pwd);
        pwVisibleButton = ButterKnife.findById(contentView, R.id.iv_pw_visible);
        radioButton = ButterKnife.findById(contentView, R.id.iv_radio);
        yesButton = ButterKnife.findById(contentView, R.id.tv_yes);
        noButton = ButterKnife.findById(contentView, R.id.tv_no);
        // Selected by default, whatever AppSettings holds; callers can override it with
        // setRememberChecked.
        radioButton.setSelected(true);

        radioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean checked = !radioButton.isSelected();
                radioButton.setSelected(checked);
                AppSettings appSettings = AppSettings.getInstance();
                // The choice is saved as soon as it is toggled, not when the user confirms.
                appSettings.setSmbRememberPwd(checked);
            }
        });

        // Toggles password visibility
        pwVisibleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isPasswordVisible())
                {
                    hidePassword();
                    pwVisibleButton.setImageResource(R.mipmap.pw_invisible);
                }
                else
                {
                    showPassword();
                    pwVisibleButton.setImageResource(R.mipmap.pw_visible);
                }
            }
        });

        // The icon and the transformation start out matching the hidden state, so the first tap
        // reveals the password.
        pwVisibleButton.setImageResource(R.mipmap.pw_invisible);
        pwdInput.setTypeface(Typeface.DEFAULT);
        hidePassword();
    }


    private boolean isPasswordVisible()
    {
        boolean isVisible = false;
        TransformationMethod method = pwdInput.getTransformationMethod();
        // Only HideReturnsTransformationMethod counts as visible; a null or any other method reads
        // as hidden, because instanceof is false for null.
        if(method != null && method instanceof HideReturnsTransformationMethod)
        {
            isVisible = true;
        }

        return isVisible;
    }

    private void showPassword()
    {
        pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void hidePassword()
    {
        pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public View onCreateView()
    {
        return contentView;
    }

    @Override
    public void setUiBeforShow()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Changes only the displayed state; unlike a tap, it does not write to AppSettings.
     */
    public void setRememberChecked(boolean checked)
    {
        radioButton.setSelected(checked);
    }

    public void setDeviceInfo(String name, String ip)
    {
        deviceNameView.setText(name);
        deviceIpView.setText(ip);
    }

    public String getUserName()
    {
        return nameInput.getText().toString();
    }

    public void setUserName(String userName)
    {
        nameInput.setText(userName);
        // Places the cursor after the last character of the filled-in name.
        nameInput.setSelection(nameInput.length());
    }

    public String getPassword()
    {
        return pwdInput.getText().toString();
    }

    public void setPassword(String password)
    {
        pwdInput.setText(password);
    }

    public boolean isRememberChecked()
    {
        return radioButton.isSelected();
    }

    /**
     * Replaces any earlier handler, and the dialog does not dismiss itself here, so the handler
     * must do that.
     */
    public void setNoClickListener(View.OnClickListener listener)
    {
        noButton.setOnClickListener(listener);
    }

    public void setYesClickListener(View.OnClickListener listener)
    {
        yesButton.setOnClickListener(listener);
    }
}
