/*
 * Checks that a UsersUser built from CMS JSON is saved, that a context-only constructor reads it
 * back, that it survives a Parcel round trip, and that clearSharedPreferences empties what is
 * stored.
 */
package com.daldedor.radioapp.radiocms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsersUserTest {

    @Test
    public void aUserIsSavedLoadedBackKeptThroughAParcelAndCleared() throws Exception {
        Context objContext = RuntimeEnvironment.getApplication();
        // The JSON constructor's result is discarded, and the test depends on that constructor
        // writing the user to shared preferences.
        new UsersUser(objContext, new JSONObject("{\"pk_id\": 42, \"name\": \"ada\", \"first_name\": \"Ada\", \"last_name\": \"Finch\","
            + " \"email\": \"ada@example.com\", \"gender\": \"f\", \"latitude\": 53.48, \"longitude\": -2.24, \"dob\": 631152000}"));

        // Loads only from preferences. Fields such as dob (631152000) and longitude must come back
        // unchanged.
        UsersUser objLoaded = new UsersUser(objContext);
        assertEquals(42, objLoaded.intPkid);
        assertEquals("Finch", objLoaded.strLastName);
        assertEquals(-2.24, objLoaded.dblLongitude, 0);
        assertEquals(631152000, objLoaded.intDateOfBirth);

        Parcel objParcel = Parcel.obtain();
        objLoaded.writeToParcel(objParcel, 0);
        // Rewinds to the start of the Parcel before createFromParcel reads in the order
        // writeToParcel wrote.
        objParcel.setDataPosition(0);
        UsersUser objParcelled = UsersUser.CREATOR.createFromParcel(objParcel);
        assertEquals("ada@example.com", objParcelled.strEmail);
        assertEquals(53.48, objParcelled.dblLatitude, 0);
        assertEquals(631152000, objParcelled.intDateOfBirth);

        UsersUser.clearSharedPreferences(objContext);
        UsersUser objCleared = new UsersUser(objContext);
        // After clearing, the fields fall back to 0 and null rather than to old values.
        assertEquals(0, objCleared.intPkid);
        assertNull(objCleared.strName);
    }
}
