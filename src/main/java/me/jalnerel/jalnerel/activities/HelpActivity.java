/*
 * Offers three help actions: two compose an email prefilled with device and accessory details, and
 * the third opens a help desk web page. onCreate loads the current home's accessories and a copy
 * of its remotes once. submitFeedback later reads these to build one log line per device, with
 * name, id or serial number, and firmware. All three clicks send an analytics event before acting.
 * A Realm instance is opened in onCreate and closed in onDestroy.
 */
package me.jalnerel.jalnerel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.Remote;
import me.jalnerel.jalnerel.models.dao.HomeDAO;
import me.jalnerel.jalnerel.models.dao.RemoteDAO;

public class HelpActivity extends ServiceBoundActivity implements View.OnClickListener {

    private static final String FIREBASE_EVENT_LABEL = "HELP AND FEEDBACK";

    private Realm realm;
    private List<Accessory> accessories;
    private List<Remote> remotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);


        realm = Realm.getDefaultInstance();
        // Loaded once here and reused by submitFeedback on every button press.
        accessories = HomeDAO.accessoriesForCurrentHome();
        remotes = RemoteDAO.remotesCopyForCurrentHome();

        // A button missing from the layout comes back null and is skipped, so only present buttons
        // get the click listener.
        RelativeLayout[] layouts = {
                (RelativeLayout) findViewById(R.id.feedbackButton),
                (RelativeLayout) findViewById(R.id.bugReportButton),
                (RelativeLayout) findViewById(R.id.helpdeskButton)
        };

        for (RelativeLayout layoutItem : layouts) {
            if (layoutItem != null) {
                layoutItem.setOnClickListener(this);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the instance opened in onCreate before the activity is torn down.
        realm.close();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.feedbackButton:

                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "feedback");

                submitFeedback(R.string.feedbackSubject);
                break;

            case R.id.bugReportButton:

                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "bug_report");

                submitFeedback(R.string.bugReportSubject);
                break;

            case R.id.helpdeskButton:

                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Settings", "help_desk");

                Uri uri = Uri.parse("https://helpdesk.vendor.example/hc/en-us");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The argument is a string resource id. Only R.string.feedbackSubject selects the feedback
     * subject and template; any other value gets the bug report subject and template.
     */
    private void submitFeedback(int bugReportType) {

        StringBuilder accessoryLog = new StringBuilder();
        for (Accessory accessory :
                accessories) {

            accessoryLog.append(accessory.getName());
            accessoryLog.append(", ");
            accessoryLog.append(Accessory.getJalnerelId(accessory));
            accessoryLog.append(", ");

            // Same rule as elsewhere: the first ten characters of the characteristic value, or
            // "N/A" when the characteristic or its value is missing.
            String firmwareVersion;
            Characteristic firmwareCharacteristic = accessory.getCharacteristic("3E", "52");

            if (firmwareCharacteristic != null && firmwareCharacteristic.getStringValue() != null) {
                firmwareVersion = firmwareCharacteristic.getStringValue().substring(0, Math.min(10, firmwareCharacteristic.getStringValue().length()));
            } else {
                firmwareVersion = "N/A";
            }


            accessoryLog.append(firmwareVersion);
            accessoryLog.append("\n");
        }

        for (Remote remote :
                remotes) {

            accessoryLog.append(remote.getName());
            accessoryLog.append(", ");
            // A null serial number or firmware is replaced by a localized placeholder, so each
            // remote line always has three comma-separated fields.
            accessoryLog.append(remote.getSerialNumber() == null ? getString(R.string.noSerialNumber) : remote.getSerialNumber());
            accessoryLog.append(", ");
            accessoryLog.append(remote.getFirmwareVersion() == null ? getString(R.string.unknownFirmware) : remote.getFirmwareVersion());
            accessoryLog.append("\n");
        }

        // The device template is filled with five arguments in order: the upper-cased manufacturer
        // plus model, the SDK level as a string, the accessory log, a fixed string and a fixed
        // integer. Locale.US keeps the formatting the same on any device locale.
        StringBuilder feedbackBuilder = new StringBuilder(String.format(Locale.US, getString(R.string.deviceDataTemplate),
                Build.MANUFACTURER.toUpperCase(Locale.US) + " " + Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), accessoryLog.toString(), "7.0.1", Integer.valueOf(260)));

        // ACTION_SENDTO with a bare "mailto:" URI resolves only to email apps; the recipient is
        // given through EXTRA_EMAIL instead of the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});

        if (bugReportType == R.string.feedbackSubject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackSubject));
            intent.putExtra(Intent.EXTRA_TEXT, feedbackBuilder.append(getString(R.string.feedbackEmailTemplate)).toString());
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bugReportSubject));
            intent.putExtra(Intent.EXTRA_TEXT, feedbackBuilder.append(getString(R.string.bugReportEmailTemplate)).toString());
        }

        // resolveActivity returns null when no app can handle the intent. A toast is shown in that
        // case, because startActivity would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.noEmailClientInstalled, Toast.LENGTH_SHORT).show();
        }
    }

}
