/*
 * Adapts WifiScanItem data to WifiListItem views: it names WifiListItem as the delegate class for
 * BaseDataAdapter. Binding hands each position and its item to the delegate.
 */
package com.pelnemex.airmoreplus.ui.adapter;

import com.pelnemex.airmoreplus.router.model.WifiScanItem;
import com.pelnemex.airmoreplus.ui.binding.WifiListItem;

public class ItemListAdapter extends BaseDataAdapter<WifiScanItem, WifiListItem>{
    @Override
    protected Class<WifiListItem> getDelegateClass() {
        return WifiListItem.class;
    }

    @Override
    protected void bindItem(int position, WifiListItem item) {
        item.bindItem(position, (WifiScanItem) getItem(position));
    }
}
