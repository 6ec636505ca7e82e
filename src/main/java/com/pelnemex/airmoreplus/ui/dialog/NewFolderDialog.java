/*
 * Asks for a folder name in an edit box whose trimmed text is cut to 32 characters. The dialog is
 * 80% of the screen width and closes only through its buttons or the back key. getInputText reads
 * the live text once the views exist and otherwise returns the cached value. Listeners are bound
 * once in onCreate, so they must be set before showing.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.ScreenUtils;

/**
 *  新建文件夹时输入文件名
 */
public class NewFolderDialog extends Dialog {
    /**
     * Counted in Java chars, not bytes.
     */
    private final int maxLength = 32;
    private TextView titleView;
    private TextView yesView;
    private TextView noView;
    private EditText nameEdit;
    private View.OnClickListener yesListener;
    private View.OnClickListener noListener;
    /**
     * Seeds the edit box in onCreate, and holds the last text read by getInputText.
     */
    private String inputText = "";
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Length is measured after trimming. For example, 35 characters with 2 leading spaces
            // trims to 33, which is over 32, so the box is reset to the first 32 trimmed
            // characters and the leading spaces are lost.
            String content = s.toString().trim();
            if (content.length() > maxLength) { //if you want to count bytes ,string.getBytes().length
                String newStr = content.substring(0, maxLength);
                // Setting the text here fires this watcher again, but the new text is at most 32
                // characters, so the second pass changes nothing. setSelection then puts the
                // cursor back at the end, since setText resets it.
                nameEdit.setText(newStr);
                nameEdit.setSelection(nameEdit.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private Activity activity;

    public String getInputText() {
        if(nameEdit != null){
            // Copies the live, untrimmed text into the cache so later calls still have a value.
            inputText = nameEdit.getText().toString();
        }
        return inputText;
    }

    public void hideKeyboard(){
        if(nameEdit != null){
            // Does nothing until onCreate has created the edit box.
            ScreenUtils.hideSoftInput(activity, nameEdit);
        }
    }

    public void setYesListener(View.OnClickListener l) {
        this.yesListener = l;
    }

    public void setNoListener(View.OnClickListener l) {
        this.noListener = l;
    }

    public NewFolderDialog(Activity context) {
        super(context);
        activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_new_folder);
        bindViews();
        setupWindow();
        // Runs after bindViews has attached the watcher, so an over-long seed is also cut to 32
        // characters.
        nameEdit.setText(inputText);
    }

    private void setupWindow() {
        //获取Dialog布局参数(即设置宽高)
        Display d = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) (d.getWidth() * 0.8);
        getWindow().setAttributes(params);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        nameEdit = (EditText) findViewById(R.id.et_name);
        yesView = (TextView) findViewById(R.id.tv_yes);
        noView = (TextView) findViewById(R.id.tv_no);
        yesView.setOnClickListener(noListener);
        if (yesListener == null) {
            noView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            noView.setOnClickListener(yesListener);
        }
        nameEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
