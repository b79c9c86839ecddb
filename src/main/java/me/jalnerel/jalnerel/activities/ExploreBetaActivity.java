/*
 * Builds a list of the current home's accessories that support rhythm and meet a minimum firmware
 * version, then shows them in a vertical RecyclerView through BetaFeatureAdapter. The screen title
 * comes from an optional intent extra, and the action bar home button goes back.
 */
package me.jalnerel.jalnerel.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.adapters.BetaFeatureAdapter;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.dao.HomeDAO;

public class ExploreBetaActivity extends ServiceBoundActivity {

    /**
     * Intent extra key for the screen title; when the extra is absent the layout's default title
     * stays.
     */
    public static String BETA_NAME_EXTRA = "BETA_NAE_EXTRA";

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_beta);

        if (getIntent() != null && getIntent().getStringExtra(BETA_NAME_EXTRA) != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra(BETA_NAME_EXTRA));
        }

        recyclerView = findViewById(R.id.recyclerView);

        List<Accessory> accessories = HomeDAO.aurorasForCurrentHome();

        List<Accessory> filteredAuroras = new ArrayList<>();

        for (Accessory accessory : accessories) {
            if (accessory.hasRhythm()) {
                String firmwareVersion;
                // Only the first ten characters of the value are kept as the version, and Math.min
                // keeps shorter values whole; for example, "1.2.3-build45" becomes "1.2.3-buil". A
                // missing characteristic or value gives "N/A", which is still passed to the
                // version comparison.
                Characteristic firmwareCharacteristic = accessory.getCharacteristic("3E", "52");

                if (firmwareCharacteristic != null && firmwareCharacteristic.getStringValue() != null) {
                    firmwareVersion = firmwareCharacteristic.getStringValue().substring(0, Math.min(10, firmwareCharacteristic.getStringValue().length()));
                } else {
                    firmwareVersion = "N/A";
                }

                // Accessories reporting isAurora are compared against "2.2.1" and all others
                // against "1.0.0"; only those passing are shown.
                if (Helpers.INSTANCE.versionGreaterThanOrEqualTo(firmwareVersion, accessory.isAurora() ? "2.2.1" : "1.0.0")) {
                    filteredAuroras.add(accessory);
                }
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BetaFeatureAdapter(this, filteredAuroras));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
