/*
 * Dialog that lists country names from CountriesHelper as single-choice rows. When a row is
 * tapped, it posts an UpdateSelectedCountryEvent with the name and its calling code on the
 * injected Otto Bus. The bus field must be injected before any row is tapped, since the click
 * handler reads it. The dialog window is sized to 94% of the screen width and 85% of its height.
 */
package com.dornevan.app.activities.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.ArrayAdapter;

import com.dornevan.app.R;
import com.dornevan.app.util.CountriesHelper;
import com.squareup.otto.Bus;

import java.util.Map;

import javax.inject.Inject;

public class CountryPickerDialogFragment extends BaseDialogFragment {

    @Inject
    Bus bus;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Map<String, Integer> countries = CountriesHelper.listOfCountriesAndCallingCode();
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_singlechoice);

        // Rows appear in the map's iteration order, so the list order depends on the Map
        // implementation CountriesHelper returns.
        for (Map.Entry<String, Integer> entry : countries.entrySet()) {
            arrayAdapter.add(entry.getKey());
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Select a Country");
        builderSingle.setNegativeButton(
                R.string.alert_button_cancel,
                null);
        builderSingle.setPositiveButton(
                R.string.alert_button_ok,
                null);
        builderSingle.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        // The displayed name is the key back into the same map, so each tapped row
                        // resolves to one calling code.
                        Integer countryCode = countries.get(strName);

                        // The OK and Cancel buttons have null listeners and only close the dialog.
                        // The selection is reported only through this event.
                        bus.post(new UpdateSelectedCountryEvent(strName, countryCode));
                    }
                });

        AlertDialog alert = builderSingle.create();

        // Size the dialog as a fraction of the screen
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float displayWidthPercentage = 0.94f;
        float displayHeightPercentage = 0.85f;

        // On a 1080×1920 display this gives 1015.2 × 1632.0, which the casts below truncate to
        // 1015 × 1632 pixels.
        float width = displayWidthPercentage * size.x;
        float height = displayHeightPercentage * size.y;
        alert.getWindow().setLayout((int)width, (int)height);

        return alert;
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // The simple class name serves as the fragment tag.
        this.show(fragmentManager, CountryPickerDialogFragment.class.getSimpleName());
    }

}
