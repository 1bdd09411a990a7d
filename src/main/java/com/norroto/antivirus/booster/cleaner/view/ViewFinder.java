package com.norroto.antivirus.booster.cleaner.view;

import android.util.SparseArray;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;

/**
 * Cached findViewById for list rows. The lookups of one row are kept in a keyed tag of the row
 * (R.id.view_finder_cache), so the row's plain tag and the tags of its children stay free for the
 * adapters, which store positions there.
 */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View root, int id) {
        SparseArray<View> cache = (SparseArray<View>) root.getTag(R.id.view_finder_cache);
        if (cache == null) {
            cache = new SparseArray<View>();
            root.setTag(R.id.view_finder_cache, cache);
        }
        View view = cache.get(id);
        if (view == null) {
            // A miss is not cached, so a view added to the row later is still found.
            view = root.findViewById(id);
            if (view != null) {
                cache.put(id, view);
            }
        }
        return (T) view;
    }
}
