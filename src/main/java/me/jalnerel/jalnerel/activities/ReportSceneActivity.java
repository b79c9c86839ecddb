/*
 * Lets the user report an effect or a playlist by email. onCreate looks up whichever uuid arrived
 * in the intent extras, checking the effect first. It copies the name, description and creator
 * username into fields that setEffectDetails puts on screen. A uuid with no matching record shows
 * a toast and finishes with RESULT_CANCELED. The send menu item hides the keyboard and calls
 * sendReport. That method requires non-empty text, adds metadata from the loaded effect or
 * playlist, and opens an email app, finishing once one is launched.
 */
package me.jalnerel.jalnerel.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import java.util.Locale;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable;
import me.jalnerel.jalnerel.customui.PaletteView;
import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.Effect;
import me.jalnerel.jalnerel.models.Playlist;
import me.jalnerel.jalnerel.models.User;

public class ReportSceneActivity extends ServiceBoundActivity {

    /**
     * These extras carry a uuid. When both are present, only the effect one is used because it is
     * checked first.
     */
    public static final String DISCOVER_ACTION_EFFECT_INTENT_EXTRA = "DISCOVER_ACTION_EFFECT_INTENT_EXTRA";
    public static final String DISCOVER_ACTION_PLAYLIST_INTENT_EXTRA = "DISCOVER_ACTION_PLAYLIST_INTENT_EXTRA";

    public Effect effect;
    public Playlist playlist;

    private PaletteView paletteView;
    private RelativeLayout editEffectLayout;
    private ImageView effectImageView;

    private EditText reportContent;
    private TextView effectNameTextView, effectDescriptionTextView, errorTextView, authourNameTextView;

    private ColourPaletteDrawable colourPaletteDrawable;

    private Animation animation;
    private String effectName, effectDescription, authourName;

    private User user;
    private boolean hasSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_scene);

        if (getIntent() != null && getIntent().getExtras() != null) {
            String effectId = getIntent().getExtras().getString(DISCOVER_ACTION_EFFECT_INTENT_EXTRA);
            String playlistId = getIntent().getExtras().getString(DISCOVER_ACTION_PLAYLIST_INTENT_EXTRA);

            // try-with-resources closes this Realm when the block ends, including on the early
            // finish paths.
            try (Realm realm = Realm.getDefaultInstance()) {

                if (effectId != null) {
                    // findFirst returns null when no effect has this uuid, which leads to the
                    // cancel branch below.
                    effect = realm.where(Effect.class).findAll().where().equalTo("uuid", effectId).findFirst();

                    if (effect != null) {
                        effectName = effect.getEffectName();
                        effectDescription = effect.getEffectDescription();
                        authourName = effect.getCreator().getUsername();
                    } else {
                        // finish() only schedules the close. The rest of onCreate still runs, so
                        // the views are looked up and setEffectDetails is called with the name
                        // fields left null.
                        showFailedToGetScenesToast();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else if (playlistId != null) {
                    playlist = realm.where(Playlist.class).findAll().where().equalTo("uuid", playlistId).findFirst();

                    if (playlist != null) {
                        effectName = playlist.getName();
                        effectDescription = playlist.getDescription();
                        authourName = playlist.getCreator().getUsername();
                    } else {
                        showFailedToGetScenesToast();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
        }

        effectNameTextView = findViewById(R.id.effectNameTextView);
        effectDescriptionTextView = findViewById(R.id.effectDescriptionTextView);
        reportContent = findViewById(R.id.reportContent);
        effectImageView = findViewById(R.id.effectImageView);
        editEffectLayout = findViewById(R.id.editEffectLayout);
        errorTextView = findViewById(R.id.errorTextView);
        authourNameTextView = findViewById(R.id.authourNameTextView);

        // Must come after the findViewById calls above, since it writes into those views.
        setEffectDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.send:
                hideKeyboard();
                sendReport();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from the send menu item before sendReport runs.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager =

                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it.
        if (currentFocusedView == null) {
            currentFocusedView = new View(this);
        }
        // A flags value of 0 hides the soft keyboard with no extra conditions.
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    private void sendReport() {
        // With empty text, the error label is shown and no email is built. The label is hidden
        // again only when an email app is actually launched.
        if (reportContent.length() == 0) {
            errorTextView.setVisibility(View.VISIBLE);
            return;
        }

        hasSend = true;

        // Stays null when neither an effect nor a playlist was loaded.
        String info = null;
        if (effect != null) {
            // The metadata template gets the name, description and uuid in that order, formatted
            // with Locale.US.
            info = String.format(Locale.US, getString(R.string.reportContentMetadataTemplate),
                    effect.getEffectName(),
                    effect.getEffectDescription(),
                    effect.getUuid());
        } else if (playlist != null) {
            info = String.format(Locale.US, getString(R.string.reportContentMetadataTemplate),
                    playlist.getName(),
                    playlist.getDescription(),
                    playlist.getUuid());
        }

        // The body template receives the metadata first, then the user's text. Unlike the
        // metadata, it is formatted with the default locale.
        String emailBody = String.format(getResources().getString(R.string.reportContentEmailTemplate), info, reportContent.getText());

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.reportContentSubject));
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // If an email app resolves, the error is hidden, the app is started and this screen
        // finishes. Otherwise only a toast is shown and the screen stays open with the typed text
        // intact.
        if (intent.resolveActivity(getPackageManager()) != null) {
            errorTextView.setVisibility(View.INVISIBLE);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, R.string.noEmailClientInstalled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the send item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_report_scene, menu);
        return true;
    }

    /**
     * A palette image is built only for effects, from the effect palette's colour array. For
     * playlists, or when nothing was loaded, the image view is set to GONE so it takes no space.
     */
    private void setEffectDetails() {
        effectNameTextView.setText(effectName);
        effectDescriptionTextView.setText(effectDescription);
        authourNameTextView.setText(authourName);

        if (effect != null) {
            colourPaletteDrawable = Helpers.INSTANCE.createColourPaletteDrawable(effect.getPalette().getColoursArray());
            effectImageView.setImageDrawable(colourPaletteDrawable);
        } else {
            effectImageView.setVisibility(View.GONE);
        }
    }

    private void showFailedToGetScenesToast() {
        Toast.makeText(this, R.string.failedToGetScenes, Toast.LENGTH_SHORT).show();
    }

}
