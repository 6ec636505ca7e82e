// Stand-in for FlycoDialog's OnOperItemClickL (no registry serves FlycoDialog_Lib).
package com.flyco.dialog.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnOperItemClickL {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
