/*
 * Shows a static help page for a power diagnostic mode. Three headings get text appearance styles
 * through spans. TextUtils.concat then joins them with the plain description strings into one
 * CharSequence on a single TextView. The up button, enabled only when an action bar exists, closes
 * the screen like back.
 */
package me.jalnerel.jalnerel.activities;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import me.jalnerel.jalnerel.R;

public class HeatMapInfoActivity extends AppCompatActivity {

    private static final String TAG = "HeatMapInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heatmap_info);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each span covers the whole heading, from 0 to its length, so only the heading characters
        // are styled. TextUtils.concat keeps these spans while the getString bodies and "\n\n"
        // separators stay plain. The main heading uses HeatMapInfoHeader; the two section headings
        // share HeatMapInfoHeader1.
        SpannableString mainHeading = new SpannableString(getString(R.string.powerDiagnosticMode));
        mainHeading.setSpan(new TextAppearanceSpan(this, R.style.HeatMapInfoHeader), 0, mainHeading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString activateHeading = new SpannableString(getString(R.string.powerDiagnosticActivateHeading));
        activateHeading.setSpan(new TextAppearanceSpan(this, R.style.HeatMapInfoHeader1), 0, activateHeading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set the span
        SpannableString howToUseHeading = new SpannableString(getString(R.string.powerDiagnosticHowToUseHeading));
        howToUseHeading.setSpan(new TextAppearanceSpan(this, R.style.HeatMapInfoHeader1), 0, howToUseHeading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set the span

        ((TextView) findViewById(R.id.instructionsTextView)).setText(
            TextUtils.concat(
                mainHeading,
                "\n\n",
                getString(R.string.powerDiagnosticDescription),
                "\n\n",
                activateHeading,
                "\n\n",
                getString(R.string.powerDiagnosticActivateText),
                "\n\n",
                howToUseHeading,
                "\n\n",
                getString(R.string.powerDiagnosticHowToUseText)
            )
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button is handled as back and consumed by returning true; any other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
