/*
 * Shows the constants of any enum as a single-choice list and reports the tapped row to the
 * hosting activity. The caller sets generalClass and, optionally, CURRENT_ITEM before showing the
 * dialog. onSaveInstanceState writes both into the bundle and onCreateDialog reads them back.
 * onAttach takes the activity as the ChooserListener, and a tap updates CURRENT_ITEM, then calls
 * that listener and closes the dialog.
 */
package georg.com.thermal_camera.LayoutModules;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChooserDialog<T extends Enum<T>> extends DialogFragment {
    /**
     * Must be non-null before the dialog is created, because generalToString reads its constants
     * to build the rows.
     */
    public Class<T> generalClass;
    /**
     * Row checked when the dialog opens. Rows follow the enum's declaration order, so this equals
     * the chosen constant's ordinal.
     */
    public int CURRENT_ITEM = 0;
    private ChooserListener mListener;

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A dialog recreated by the system (after a rotation, say) gets its enum and row back.
        if (savedInstanceState != null) {
            generalClass = (Class<T>) savedInstanceState.getSerializable("generalClass");
            CURRENT_ITEM = savedInstanceState.getInt("CURRENT_ITEM");
        }
        final ListAdapter adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                android.R.layout.simple_list_item_single_choice,
                generalToString(generalClass)) {
            @Override
            public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                //Initialize a TextView for SPINNER ROW
                TextView tV = (TextView) super.getView(position, convertView, parent);

                //Set the text color
                tV.setTextColor(Color.WHITE);

                //return the view
                return tV;
            }
        };
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        // The tapped index is passed on as it stands, so with an enum declared A, B, C a tap on
        // the second row sends 1 together with generalClass.
        mBuilder.setSingleChoiceItems(adapter, CURRENT_ITEM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                ((AlertDialog) getDialog()).getListView().setItemChecked(which, true);
                CURRENT_ITEM = which;
                // The listener call and the cancel are posted to the UI thread, so they run after
                // this click handler has returned. The activity is taken now, while attached.
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onItemSelected(which, generalClass);
                                dialog.cancel();
                            }
                        });
                    }
                }).start();
            }
        });
        return mBuilder.create();
    }

    private String[] generalToString(Class<?> enumClass) {
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < enumClass.getEnumConstants().length; i++) {
            tmp.add(enumClass.getEnumConstants()[i].toString().replace('\n', '\0'));
        }
        return tmp.toArray(new String[tmp.size()]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog.
        outState.putSerializable("generalClass", generalClass);
        outState.putInt("CURRENT_ITEM", CURRENT_ITEM);
    }

    /**
     * Scrolls the list to CURRENT_ITEM. The dialog built in onCreateDialog already exists at this
     * point.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AlertDialog) getDialog()).getListView().setSelection(CURRENT_ITEM);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Fails at attach time with a clear message if the host activity does not implement
     * ChooserListener, so the click handler can call mListener without a check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ChooserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement the ChooserListener interface.");
        }
    }

    public interface ChooserListener {
        public <T extends Enum<T>> void onItemSelected(int which, Class<T> tClass);
    }
}
