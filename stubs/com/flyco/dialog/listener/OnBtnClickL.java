// Stand-in for FlycoDialog's OnBtnClickL (no registry serves FlycoDialog_Lib).
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
