/*
 * Builds a settings screen whose controls read and write the app's private SharedPreferences.
 * Toggle switches store playback and notification choices, and the notification switch goes
 * through Source. A spinner stores a snooze length in minutes, and a logout button clears the
 * stored cookies. setupView runs on every resume, so each control shows the stored value again.
 * The transmitter number and the login flag come from intent extras in loadFromBundle and are
 * carried through saved state.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.notifications.Source;

public class Settings extends AppCompatChildActivity {
    private static final String TAG_NAME = "Settings";

    /**
     * Read from the intent extras and carried through saved instance state.
     */
    private int intTransmitterToListenTo;
    /**
     * Decides whether the logout button is enabled; a logout click sets it to false.
     */
    private boolean blnUserIsLoggedIn;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.settings);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("com.daldedor.radioapp.transmitter", intTransmitterToListenTo);
        outState.putBoolean("com.daldedor.radioapp.userLoggedIn", blnUserIsLoggedIn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        intTransmitterToListenTo = savedInstanceState.getInt("com.daldedor.radioapp.transmitter");
        blnUserIsLoggedIn = savedInstanceState.getBoolean("com.daldedor.radioapp.userLoggedIn");
    }

    /**
     * Missing extras leave the defaults: 0 for the transmitter and false for the login flag.
     */
    @Override
    protected void loadFromBundle() {
        Bundle objBundle;

        super.loadFromBundle();

        objBundle = getIntent().getExtras();
        if (objBundle != null) {
            intTransmitterToListenTo = objBundle.getInt("com.daldedor.radioapp.transmitter");
            blnUserIsLoggedIn = objBundle.getBoolean("com.daldedor.radioapp.userLoggedIn");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupView();
    }

    private void setupView() {
        super.setupActivity(R.string.settings_title_bar);

        // Declared final so the listeners below can use it to write each change.
        final SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

        // Any exception inside this block is logged and skips every control after the one that
        // failed. Only some views are checked for null.
        try {
            Switch objSettingsAlwaysUseHighBitRate;
            Switch objSettingsAutoPlay;
            Switch objSettingsStopWhenHeadphonesUnplugged;

            Switch objSettingsReceiveNotifications;
            objSettingsReceiveNotifications = findViewById(R.id.chkReceiveNotifications);
            if (objSettingsReceiveNotifications != null) {
                // Each control is set to its stored value before its listener is attached, so
                // showing the value does not write it back.
                objSettingsReceiveNotifications.setChecked(Source.receiveNotifications(this));
                objSettingsReceiveNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // This choice is stored through Source rather than in the preferences file
                        // used by the other switches.
                        Source.setReceiveNotifications(Settings.this, isChecked);
                    }
                });
            }

            Switch objSettingsPlayNotificationSounds;
            objSettingsPlayNotificationSounds = findViewById(R.id.chkPlayNotificationSounds);
            if (objSettingsPlayNotificationSounds != null) {
                // Defaults to true when nothing is stored yet.
                objSettingsPlayNotificationSounds.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.play_notification_sounds", true));
                objSettingsPlayNotificationSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor objEditor;

                        objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.play_notification_sounds", isChecked);
                        objEditor.apply();
                    }
                });
            }

            Switch objSettingsPlayListenAgainExternally;

            objSettingsAlwaysUseHighBitRate = findViewById(R.id.chkSettingsAlwaysUseHighBitRate);
            // Defaults to false. This switch, the spinner and the logout button are used without a
            // null check, so a layout without them ends in the catch block.
            objSettingsAlwaysUseHighBitRate.setChecked(objSharedPreferences.getBoolean("alwaysUseHighQualityStreams", false));
            objSettingsAlwaysUseHighBitRate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor objEditor;

                    objEditor = objSharedPreferences.edit();
                    objEditor.putBoolean("alwaysUseHighQualityStreams", isChecked);
                    objEditor.apply();
                }
            });

            objSettingsAutoPlay = findViewById(R.id.chkSettingsAutplay);
            if (objSettingsAutoPlay != null) {
                // Auto-play and stop-on-unplug both default to true; the external listen-again
                // player defaults to false.
                objSettingsAutoPlay.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true));
                objSettingsAutoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor objEditor;

                        objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.autoPlay", isChecked);
                        objEditor.apply();
                    }
                });
            }

            objSettingsStopWhenHeadphonesUnplugged = findViewById(R.id.chkSettingsStopWhenHeadphonesUnplugged);
            if (objSettingsStopWhenHeadphonesUnplugged != null) {
                objSettingsStopWhenHeadphonesUnplugged.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true));
                objSettingsStopWhenHeadphonesUnplugged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor objEditor;

                        objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", isChecked);
                        objEditor.apply();
                    }
                });
            }

            objSettingsPlayListenAgainExternally = findViewById(R.id.chkSettingsPlayListenAgainItemsExternally);
            if (objSettingsPlayListenAgainExternally != null) {
                objSettingsPlayListenAgainExternally.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.listenagain.useexternalapp", false));
                objSettingsPlayListenAgainExternally.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor objEditor;

                        objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.listenagain.useexternalapp", isChecked);
                        objEditor.apply();
                    }
                });
            }

            // Hides the notifications section unless the first transmitter's now-playing type is
            // "socketserver", ignoring case. With no transmitters, get(0) throws and the catch
            // block handles it.
            if (!objCurrentStation.arrTransmitters.get(0).objNowPlaying.strType.equalsIgnoreCase("socketserver")) {
                LinearLayout objLayout;
                objLayout = findViewById(R.id.settingsNotifications);
                if (objLayout != null) {
                    objLayout.setVisibility(View.GONE);
                }
            }

            // On API 21 and higher, the in-app notification switches are hidden and a row that
            // opens the system notification settings is shown. Below 21 the switches stay visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (objSettingsReceiveNotifications != null) {
                    objSettingsReceiveNotifications.setVisibility(View.GONE);
                }
                if (objSettingsPlayNotificationSounds != null) {
                    objSettingsPlayNotificationSounds.setVisibility(View.GONE);
                }

                LinearLayout objLayoutNotificationSettings;
                objLayoutNotificationSettings = findViewById(R.id.layoutSettingsNotificationsManageInAndroidSettings);
                if (objLayoutNotificationSettings != null) {
                    objLayoutNotificationSettings.setVisibility(View.VISIBLE);
                }

                View.OnClickListener objListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sends both the app_package and app_uid extras and the
                        // android.provider.extra.APP_PACKAGE extra, so the system screen can find
                        // this app on older and newer platform versions.
                        Intent i = new Intent();
                        i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        i.putExtra("app_package", getPackageName());
                        i.putExtra("app_uid", getApplicationInfo().uid);
                        i.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        startActivity(i);
                        Settings.this.overridePendingTransition(R.anim.slide_left_in_no_fade, R.anim.slide_left_out_no_fade);
                    }
                };

                // The text and the icon share one listener, so both open the same system screen.
                TextView objTextView;
                objTextView = findViewById(R.id.txtSettingsNotificationsManageInAndroidSettings);
                if (objTextView != null) {
                    objTextView.setOnClickListener(objListener);
                }

                ImageView objImageView;
                objImageView = findViewById(R.id.cmdSettingsNotificationsManageInAndroidSettings);
                if (objImageView != null) {
                    objImageView.setOnClickListener(objListener);
                }
            }

            Spinner objSnoozeSpinner = findViewById(R.id.ddlSettingsSnoozeDuration);
            ArrayAdapter<CharSequence> objAdapter;
            objAdapter = ArrayAdapter.createFromResource(this, R.array.settings_snooze_durations, android.R.layout.simple_spinner_item);
            objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            objSnoozeSpinner.setAdapter(objAdapter);
            // Defaults to 10 minutes when no snooze length is stored.
            int intSnoozeDuration = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getInt("com.daldedor.radioapp.snooze_duration", 10);
            // Durations above 15 minutes are stored in 5 minute steps; map back to the list position
            if (intSnoozeDuration > 15) {
                intSnoozeDuration = intSnoozeDuration / 5 + 12;
            }
            // Positions 0 to 14 stand for 1 to 15 minutes, and each position after that adds 5
            // minutes. A stored 10 gives position 9. A stored 20 gives 20/5+12 = 16, so position
            // 15. A stored 30 gives 18, so position 17.
            objSnoozeSpinner.setSelection(intSnoozeDuration - 1);
            objSnoozeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SharedPreferences.Editor objEditor;
                    int intSnoozeDuration;

                    objEditor = objSharedPreferences.edit();
                    // Reverses the mapping above. Position 15 gives 16, then (16-12)*5 = 20.
                    // Position 9 stores 10 unchanged. Because of integer division, a stored 17
                    // shows position 14, which saves 15 if it is selected.
                    intSnoozeDuration = position + 1;
                    if (intSnoozeDuration > 15) {
                        intSnoozeDuration = (intSnoozeDuration - 12) * 5;
                    }
                    objEditor.putInt("com.daldedor.radioapp.snooze_duration", intSnoozeDuration);
                    objEditor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            Button objUserLogoutButton = findViewById(R.id.cmdSettingsUserLogout);
            // Enabled only when the extras or the saved state say a user is logged in.
            objUserLogoutButton.setEnabled(blnUserIsLoggedIn);
            objUserLogoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor objEditor;

                    // Clears the flag so the saved state records the logout, disables the button
                    // and removes the stored cookies key; apply() writes the change in the
                    // background.
                    blnUserIsLoggedIn = false;

                    v.setEnabled(false);

                    objEditor = objSharedPreferences.edit();
                    objEditor.remove("com.daldedor.radioapp.user_cookies");
                    objEditor.apply();
                }
            });

        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception populating view:");
            e.printStackTrace();
        }
    }
}
