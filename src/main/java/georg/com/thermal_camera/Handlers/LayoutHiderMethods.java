package georg.com.thermal_camera.Handlers;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;

/**
 * Removes views and preferences that a flavour does not offer.
 */
public class LayoutHiderMethods {
    /**
     * Removes the view with this id under main from its parent; nothing happens when it is absent.
     */
    public static void removeView(View main, int id) {
        View view = main.findViewById(id);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Removes the preference with this key from the group holding it, however deep it sits under
     * group; nothing happens when it is absent.
     *
     * @return whether a preference was removed
     */
    public static boolean removePreference(PreferenceGroup group, String key) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (key.equals(pref.getKey())) {
                return group.removePreference(pref);
            }
            if (pref instanceof PreferenceGroup && removePreference((PreferenceGroup) pref, key)) {
                return true;
            }
        }
        return false;
    }
}
