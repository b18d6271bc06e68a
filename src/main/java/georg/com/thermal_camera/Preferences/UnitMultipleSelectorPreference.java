/*
 * Stores a set of unit names chosen in a multi-choice dialog that opens when the entry is clicked.
 * Every unit from Variables.Units is listed by its toString text and stored by its enum name, with
 * {C, K} as the default. onSetInitialValue loads the stored set into prefSet. Each click rebuilds
 * the selected array from it and shows the dialog. Row taps edit selected, and OK writes the
 * checked names back under the preference key.
 */
package georg.com.thermal_camera.Preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import georg.com.thermal_camera.Common.Variables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnitMultipleSelectorPreference extends Preference implements
        DialogInterface.OnClickListener, Preference.OnPreferenceClickListener {
    /**
     * Parallel arrays in Units.values() order: index i is the same unit in both, as shown text and
     * as stored name.
     */
    private String[] human_entries = null;
    private String[] machine_entries = null;
    /**
     * One flag per row, rebuilt from prefSet each time the dialog opens and read when OK is
     * pressed.
     */
    private boolean[] selected = new boolean[0];
    /**
     * Re-read in onSetInitialValue. While it is null, a click opens no dialog.
     */
    private SharedPreferences sharedPreferences = getSharedPreferences();
    /**
     * Must be set by onSetInitialValue before the first click, since building the dialog reads it.
     */
    private Set<String> prefSet;


    public UnitMultipleSelectorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> humanU = new ArrayList<>();
        List<String> machineU = new ArrayList<>();

        // fill the entries with all available units
        for (Variables.Units elem : Variables.Units.values()) {
            humanU.add(elem.toString());
            machineU.add(elem.name());
        }

        human_entries = humanU.toArray(new String[humanU.size()]);
        machine_entries = machineU.toArray(new String[machineU.size()]);

        Set<String> mU = new HashSet<>();
        mU.add(Variables.Units.C.name());
        mU.add(Variables.Units.K.name());
        setDefaultValue(mU);

        setOnPreferenceClickListener(this);
    }

    /**
     * Besides filling the builder, creates and shows the dialog, then checks its rows from
     * selected.
     */
    private void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        if (sharedPreferences == null) {
            return;
        }

        if (human_entries == null || machine_entries == null
                || human_entries.length != machine_entries.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        selected = new boolean[human_entries.length];

        for (int i = 0; i < human_entries.length; i++)
            selected[i] = prefSet.contains(machine_entries[i]);

        builder.setAdapter(
                new MyAdapter(getContext(), android.R.layout.simple_list_item_multiple_choice, human_entries),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        final AlertDialog mDialog = builder.create();

        // Lets several rows stay checked at once.
        mDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mDialog.getListView().setItemsCanFocus(false);

        // at least one item always stays checked
        mDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView mParent = (ListView) parent;
                if (mParent.getCheckedItemCount() >= 1) {
                    selected[position] = mParent.isItemChecked(position);
                }
                if (mParent.getCheckedItemCount() == 0) {
                    mParent.setItemChecked(position, true);
                }
            }
        });

        mDialog.show();

        // Rows are checked after show(), row i taking selected[i], so a stored {C, K} checks just
        // those two rows.
        int checked = 0;
        for (boolean select : selected) {
            mDialog.getListView().setItemChecked(checked++, select);
        }
    }

    /**
     * Both buttons report to onClick below. Returning true marks the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        mBuilder.setTitle(getTitle())
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this);
        onPrepareDialogBuilder(mBuilder);
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK saves. After Cancel the edits in selected are dropped, because the next opening
        // rebuilds them from prefSet.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (isPersistent()) {
                    // A new set holds just the checked names and replaces both prefSet and the
                    // stored value.
                    prefSet = new HashSet<>();
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            prefSet.add(machine_entries[i]);
                        }
                    }
                    getEditor().putStringSet(getKey(), prefSet).apply();
                }
                break;
        }
    }

    /**
     * Restoring reads the stored set, or an empty set when none is stored. Otherwise the default
     * {C, K} becomes prefSet.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        sharedPreferences = getSharedPreferences();
        if (restorePersistedValue) {
            prefSet = sharedPreferences.getStringSet(getKey(), new HashSet<String>());
        } else {
            try {
                //noinspection unchecked
                prefSet = (Set<String>) defaultValue;
                if (isPersistent()) {
                    getEditor().putStringSet(getKey(), prefSet);
                }
            } catch (ClassCastException e) {
                Log.e("ERROR_CAST", "Error casting the default value to Set<String>.");
            }
        }
    }

    /**
     * Reports every row as enabled, so all units can be tapped.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public boolean isEnabled(int position) {
                return true;
        }

    }
}
