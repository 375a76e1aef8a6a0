/*
 * Checks that NowPlayingItemAdapter makes one row per item, showing its title and artist, and that
 * it sets an image controller only when some station has the item's station id.
 */
package com.daldedor.radioapp.station.transmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.UKRDRadioAppHome;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingItemAdapterTest {

    private static NowPlayingItem item(String strStationID, String strTitle, String strArtist) throws Exception {
        // Every item is built as "socketserver" type, and only its station id, title and artist
        // vary.
        return new NowPlayingItem(new JSONObject().put("station_id", strStationID).put("title", strTitle).put("artist", strArtist), "socketserver");
    }

    private static String text(View objRow, int intID) {
        return ((TextView) objRow.findViewById(intID)).getText().toString();
    }

    @Test
    public void showsOneRowPerItemWithItsStationsIcon() throws Exception {
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class).setup().get();
        // A second station, with id 2 and an icon served by the local StationServer, so item "2"
        // has an icon to load.
        Station objOther = new Station(new JSONObject().put("id", "2").put("icon_url", "http://127.0.0.1:8642/resources/icon.png"));
        NowPlayingItemAdapter objAdapter = new NowPlayingItemAdapter(objHome,
            new ArrayList<>(Arrays.asList(item("1", "Morning Light", "The Harbour Band"), item("2", "Quiet Hours", "North Coast"), item("9", "Unknown", "Nobody"))),
            new ArrayList<>(Arrays.asList(objHome.getStationForApp(), objOther)));
        // The ListView is only the parent that getView inflates rows against.
        ListView objList = new ListView(objHome);

        assertEquals(3, objAdapter.getCount());
        View objRow = objAdapter.getView(1, null, objList);
        assertEquals("Quiet Hours", text(objRow, R.id.favouriteRowTrackTitle));
        assertEquals("North Coast", text(objRow, R.id.favouriteRowTrackArtist));
        assertNotNull(((SimpleDraweeView) objRow.findViewById(R.id.favouriteRowImage)).getController());

        View objUnknown = objAdapter.getView(2, null, objList);
        assertEquals("Unknown", text(objUnknown, R.id.favouriteRowTrackTitle));
        // With no station matching id 9, the row keeps its title but gets no image controller.
        assertNull(((SimpleDraweeView) objUnknown.findViewById(R.id.favouriteRowImage)).getController());
    }
}
