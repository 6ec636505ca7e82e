/*
 * Shows a dialog that lists devices found by the shared ScanManager, starting a scan when it opens
 * and stopping it when it closes. Scan callbacks and an 18-second timer both post to a main-looper
 * Handler, which swaps between three panels: scanning, empty and the device list. The list is
 * rebuilt from ScanManager's results on every refresh, and tapping a row dismisses the dialog and
 * passes that device to the caller's listener. The rescanPending flag and the timer decide whether
 * reopening the dialog starts a new scan.
 */
package com.pelnemex.airmoreplus.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceUtils;
import com.pelnemex.airmoreplus.transfer.db.biz.DeviceBiz;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.manager.ScanManager;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.animation.ZoomExit.ZoomInExit;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceScanDialog extends BaseDialog<DeviceScanDialog>
{
    /**
     * Callback for the row the user taps; this dialog always passes false for authenticated.
     */
    public interface OnDeviceSelectedListener
    {
        void onDeviceSelected(SmbDevice device, boolean authenticated);
    }

    private View contentView;
    private LayoutInflater layoutInflater;
    private ImageView rescanButton;
    private LinearLayout scanningLayout;
    private LinearLayout emptyLayout;
    private ListView deviceList;
    private BaseAdapter deviceAdapter;
    /**
     * Backing list for the adapter, touched only in runnables posted to the main-looper handler;
     * refreshDevices clears it before showDevices refills it, so rows are never duplicated.
     */
    private List<SmbDevice> devices = new ArrayList<SmbDevice>();
    /**
     * Starts true so the first onStart scans; scheduleRescan sets it false when a scan starts and
     * true again once its timer fires.
     */
    private boolean rescanPending = true;
    private OnDeviceSelectedListener listener;
    /**
     * Bound to the main looper, so runnables from the scan callbacks and the delayed timer run on
     * the UI thread, whichever thread the callbacks arrive on, where the list and views may be
     * changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };

    private ScanManager.ScanListener scanCallback = new ScanManager.ScanListener()
    {
        @Override
        public void onDeviceFound(SmbDevice smbDevice)
        {
            // Credentials from DeviceBiz's device cache are passed with the new device before the
            // list refreshes.
            DeviceUtils.restoreCredentials(mContext, smbDevice, DeviceBiz.getInstance().getDevicesCache());
            // While the scan is still running, an empty result keeps the scanning panel instead of
            // showing the empty panel.
            refreshDevices(false);
        }

        @Override
        public void onScanFinished(List<SmbDevice> list)
        {
            // Only the end of a scan may switch to the empty panel when nothing was found.
            refreshDevices(true);
        }
    };

    public DeviceScanDialog(Context context, OnDeviceSelectedListener listener)
    {
        super(context);
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;

        deviceAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return devices.size();
            }

            @Override
            public Object getItem(int i)
            {
                return devices.get(i);
            }

            @Override
            public long getItemId(int i)
            {
                // Rows have no stable ids, so the position serves as the id.
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup)
            {
                View v;
                // Reuses a recycled row when ListView supplies one and inflates the item layout
                // only otherwise.
                if(convertView == null)
                {
                    v = layoutInflater.inflate(R.layout.dialog_scan_item, null);
                }
                else
                {
                    v = convertView;
                }

                TextView nameView = (TextView)v.findViewById(R.id.tv_device_name);
                SmbDevice device = devices.get(i);
                // The label reads as the device name, two spaces, then the IP in parentheses.
                String name = device.getDeviceName() + "  (" + device.getDeviceIp() + ")";
                nameView.setText(name);

                return v;
            }
        };

        // Must run after the adapter is created, because initViews hands deviceAdapter to the
        // ListView and would otherwise set a null adapter.
        initViews();
        setupWindow();
    }

    private void setupWindow()
    {
        // Back presses and outside touches do not close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        widthScale(0.78f);
        showAnim(new BounceEnter());
        dismissAnim(new ZoomInExit());
    }

    private void initViews()
    {
        contentView = View.inflate(mContext, R.layout.dialog_scan, null);
        rescanButton = ButterKnife.findById(contentView, R.id.iv_rescan);
        scanningLayout = ButterKnife.findById(contentView, R.id.ll_scanning);
        emptyLayout = ButterKnife.findById(contentView, R.id.ll_scan_empty);
        deviceList = ButterKnife.findById(contentView, R.id.lv_device_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Ignores positions beyond the current list, which can happen if a refresh shrank
                // it after the row was drawn.
                if(i < devices.size())
                {
                    SmbDevice device = devices.get(i);
                    if(isShowing())
                    {
                        // The dialog is dismissed before the listener runs, so onStop stops the
                        // scan before the caller acts on the device.
                        dismiss();
                    }

                    listener.onDeviceSelected(device, false);
                }
            }
        });

        rescanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // startScan does nothing while a scan is running, so a tap during a scan only
                // plays the animation.
                rescanButton.startAnimation(AnimationFactory.createRotateSet(2));
                startScan();
            }
        });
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
    protected void onStart()
    {
        super.onStart();
        // Shows cached results, or the scanning panel, right away, before deciding whether a new
        // scan is needed.
        refreshDevices(false);

        // Scans again if the previous timer has expired or nothing has been found yet; otherwise
        // the earlier results are reused.
        if(rescanPending || ScanManager.getInstance().getFoundDevices().size() < 1)
        {
            startScan();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closing the dialog always ends the scan, but a pending timer still fires later and sets
        // rescanPending.
        ScanManager.getInstance().stopScan();
    }

    private void startScan()
    {
        // A scan already in progress is left alone, and no second timer is scheduled.
        if(!ScanManager.getInstance().isScanning())
        {
            showScanning();
            ScanManager.getInstance().startScan(getContext(), null, scanCallback);
            scheduleRescan();
        }
    }

    private void refreshDevices(final boolean showEmpty)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Reads ScanManager's results fresh on each refresh rather than collecting devices
                // from onDeviceFound.
                Collection<SmbDevice> foundDevices = ScanManager.getInstance().getDevicesByType((SmbDevice.SmbType)null);
                devices.clear();

                if(foundDevices.size() > 0)
                {
                    showDevices(foundDevices);
                }
                else if(showEmpty)
                {
                    showEmpty();
                }
                else
                {
                    showScanning();
                }
            }
        });
    }

    // After 18 seconds show the empty state if nothing was found and allow a new scan on the next start
    private void scheduleRescan()
    {
        // Cleared here so onStart does not start another scan within the next 18 seconds unless
        // nothing has been found.
        rescanPending = false;
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // isShowing keeps the empty panel from appearing after the dialog has closed.
                if(isShowing() && ScanManager.getInstance().getFoundDevices().size() < 1)
                {
                    showEmpty();
                }

                rescanPending = true;
            }
        }, 3 * 1000 * 6);
    }

    private void showScanning()
    {
        scanningLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
    }

    private void showEmpty()
    {
        scanningLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        deviceList.setVisibility(View.GONE);
    }

    private void showDevices(Collection<SmbDevice> devices)
    {
        scanningLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);
        // Adds to the field, not the parameter of the same name, and depends on the caller having
        // cleared it first.
        this.devices.addAll(devices);
        deviceAdapter.notifyDataSetChanged();
    }
}
