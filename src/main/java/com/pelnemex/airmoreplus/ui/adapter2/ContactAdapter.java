/*
 * Shows contacts in a list with sticky letter headers and tickable rows. Rows are grouped by the
 * first character of each contact's sort key: getHeaderId gives that character's code,
 * getHeaderView labels the header, and getPositionForSection finds the first row for an index
 * letter. Selection is a list of contacts that refresh fills with every item, that clearSelection
 * and clearAll empty, and that a radio click flips per row. bindItem sets each row's tick from
 * that list and wires its click, which reports the position to the listener.
 */
package com.pelnemex.airmoreplus.ui.adapter2;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.adapter.BaseDataAdapter;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.media.list.ContactItemHolder;
import com.pelnemex.mvpframe.view.DataObserver;
import com.app.core.model.Contact;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactAdapter extends BaseDataAdapter<Contact, ContactItemHolder> implements StickyListHeadersAdapter {
    private final String TAG = "ContactAdapter";
    private boolean selectMode;
    private DataObserver<Integer> listener;
    private List<Contact> selectedItems = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    public ContactAdapter(Context context) {
        this.context = context;
        // Kept for getHeaderView, which inflates header layouts itself rather than through a
        // ViewDelegate.
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected Class<ContactItemHolder> getDelegateClass() {
        return ContactItemHolder.class;
    }

    @Override
    protected void bindItem(int position, final ContactItemHolder holder) {
        Contact item = (Contact) getItem(position);
        holder.bind(position, item, isSelectMode());
        // The listener is set again on every bind, so the captured position always matches the
        // item just bound.
        holder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(position, holder);
            }
        });
        // The tick comes from selection membership, so a bound row reflects selectedItems.
        holder.radioView.setSelected(selectedItems.contains(item));
    }

    public void setListener(DataObserver listener) {
        this.listener = listener;
    }

    /**
     * Updates only this row's radio view, and the fade-zoom animation plays only when a contact
     * becomes ticked. The listener hears the position even outside select mode.
     */
    public void handleClick(int position, ContactItemHolder holder) {
        Contact item = (Contact) getItem(position);
        if (selectMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                holder.radioView.setSelected(false);
            } else {
                selectedItems.add(item);
                holder.radioView.setSelected(true);
                holder.radioView.clearAnimation();
                holder.radioView.startAnimation(AnimationFactory.createFadeZoomSet());
            }
        }
        if (listener != null) {
            listener.onChanged(position);
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public void refresh() {
        selectedItems.clear();
        selectedItems.addAll(getItems());
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Scans from the top and returns the first row whose upper-cased sort key starts with the
     * section character, or -1 if none does. For example, section 66 ('B') matches a contact with
     * sort key "bob". Every sort key scanned must be non-empty, since charAt(0) is read.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            char firstChar = getItems().get(i).sortKey.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    public List<Contact> getSelectedItems() {
        return selectedItems;
    }

    public void clearAll() {
        // Clears the list getItems returns and the selection but does not notify, so the caller
        // redraws afterwards.
        getItems().clear();
        selectedItems.clear();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            // Inflation and label styling happen only when no view is passed in. A passed view
            // reuses the HeaderHolder stored in its tag.
            convertView = inflater.inflate(R.layout.contact_header, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.tv_header);
            holder.label.setTextColor(Color.rgb(153, 153, 153));
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        // The label shows the whole sort key of the row at this position, not only its first
        // character.
        String headerChar = getItems().get(position).sortKey;
        holder.label.setText(headerChar);
        return convertView;
    }

    // headers are grouped by the first character of the sort key
    @Override
    public long getHeaderId(int position) {
        Log.d(TAG, "getHeaderId:" + getItems().get(position).sortKey + "int:" + (int) getItems().get(position).sortKey.charAt(0));
        // Unlike getPositionForSection, nothing is upper-cased here. So sort keys starting "a" and
        // "A" give ids 97 and 65 and fall under separate headers.
        return getItems().get(position).sortKey.charAt(0);
    }

    class HeaderHolder {
        TextView label;
    }
}
