package com.pelnemex.airmoreplus;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.airmore.plus.R;
import com.pelnemex.airmore.iJetty.handlers.ApiTestBase;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.ui.activity.HomeActivity;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.files.PagerPresenter;
import com.pelnemex.airmoreplus.ui.files.PhotoAllFragmentPresenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's phone data (AppStart.installPhoneData): what a PC imports and adds lands in
 * the phone's own stores, is listed back over the API and on the home screen's phone tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Scanner.class, MediaHost.Wallpaper.class})
public class AppStartTest extends ApiTestBase {

    @Before
    public void phoneData() {
        // Runs before each test, so every test starts with the phone-side stores that the start
        // command sets up.
        AppStart.installPhoneData();
    }

    @Test
    public void importedAndAddedDataIsListed() throws Exception {
        upload("PhotoImport", "{}", "lake.png", new byte[]{1, 2, 3});
        upload("PhotoImport", "{}", "hill.png", new byte[]{4, 5, 6});
        int photos = 0;
        // Photos may be spread over several albums, so the check adds up every album's Count. The
        // two uploads give 2 in total.
        JSONArray albums = new JSONArray(post("PhotoGetAlbum", ""));
        for (int i = 0; i < albums.length(); i++) {
            photos += albums.getJSONObject(i).getInt("Count");
        }
        assertEquals(2, photos);

        // Contacts go in before the texts, so that the sent text to 777 can be shown under Bob
        // Ray's name.
        post("ContactAdd", "[{\"Name\":{\"DisplayName\":\"Ann Lee\"},\"Phones\":[{\"Number\":\"555\",\"Type\":2}]}]");
        post("ContactAdd", "[{\"Name\":{\"DisplayName\":\"Bob Ray\"},\"Phones\":[{\"Number\":\"777\",\"Type\":2}]}]");
        assertEquals(2, new JSONArray(post("ContactGetList", "")).length());

        post("MessageAdd", "{\"Phone\":\"555\",\"Content\":\"draft\",\"MsgType\":3}");
        assertEquals("2", post("MessageSend", "[{\"Phone\":\"777\",\"Content\":\"see you\",\"UniqueID\":\"u1\"}]"));
        AppStart.reportSentText();
        // The report reaches the list asynchronously. The two entries are the draft to 555 and the
        // text to 777.
        idleUntil(() -> new JSONArray(post("MessageGetLatest", "")).length() == 2);
        // The newest entry comes first, which is the text just sent.
        JSONObject latest = new JSONArray(post("MessageGetLatest", "")).getJSONObject(0);
        assertEquals("Bob Ray: see you", latest.getString("ShowName") + ": " + latest.getString("Content"));

        String[] icon = request("GET", "/?Key=AppGetIcon&Package=com.airmore.plus", null, null);
        // A PNG file starts with one byte followed by the letters "PNG", so the check reads
        // characters 1 to 3 of the body.
        assertEquals("PNG", icon[1].substring(1, 4));

        // This is set before the activity is built, so the setting is already in place when the
        // home screen starts.
        AppSettings.getInstance().setAutoCheckVersionToggle(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone).performClick();
        idleUntil(() -> true);
        ((GridView) home.findViewById(R.id.gv_gridview)).performItemClick(null, 0, 0);
        // Robolectric records a started activity's intent without launching it, so the photo
        // screen is built from that intent.
        Intent tile = shadowOf(home).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, tile).setup().get();
        PagerPresenter pager = (PagerPresenter) photo.getSupportFragmentManager().findFragmentByTag(PagerPresenter.class.getName());
        idleUntil(() -> ((PhotoAllFragmentPresenter) pager.viewDelegate.pagerAdapter.getExistingFragment(0)).viewDelegate.adapter.getCount() == 2);
        assertEquals(2, ((PhotoAllFragmentPresenter) pager.viewDelegate.pagerAdapter.getExistingFragment(0)).viewDelegate.adapter.getCount());
    }
}
