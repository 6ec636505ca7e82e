package com.pelnemex.airmoreplus.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.FileOpener;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DownloadBiz;
import com.pelnemex.airmoreplus.ui.adapter.DetailTransferAdapter;
import com.pelnemex.airmoreplus.ui.adapter.DetailTransferGridAdapter;
import com.app.activity.ActivityStack;

import java.util.List;

/**
 * The finished files of one transfer task (extras "TaskId", "TaskName", "FileType" from
 * TransferAdapter): photos (file type 2 or 22) as a thumbnail grid, other files as a list; a tap
 * opens the file.
 */
public class DetailTransferActivity extends AppCompatActivity {

    private List<DownloadInfo> downloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_transfer);

        int taskId = getIntent().getIntExtra("TaskId", -1);
        int fileType = getIntent().getIntExtra("FileType", 0);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("TaskName"));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        downloads = DownloadBiz.getInstance().queryFinishedByTask(taskId);
        AdapterView.OnItemClickListener openListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileOpener.openFiles(DetailTransferActivity.this, downloads, position);
            }
        };
        if (fileType == 2 || fileType == 22) {
            DetailTransferGridAdapter adapter = new DetailTransferGridAdapter(this);
            adapter.getDownloads().addAll(downloads);
            GridView gridView = (GridView) findViewById(R.id.gv_detail);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(openListener);
            gridView.setVisibility(View.VISIBLE);
            findViewById(R.id.lv_detail).setVisibility(View.GONE);
        } else {
            DetailTransferAdapter adapter = new DetailTransferAdapter(this);
            adapter.getDownloads().addAll(downloads);
            ListView listView = (ListView) findViewById(R.id.lv_detail);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(openListener);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
