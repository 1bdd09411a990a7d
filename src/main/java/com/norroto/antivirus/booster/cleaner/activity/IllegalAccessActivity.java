/*
 * Loads every record from IllegalAccessDao once in onCreate, keeps the ones for the requested
 * package and sorts them by timeStamp. Those records are then shown through RecordAdapter, which
 * reads the records field directly. Nothing reloads the list while the page is open, and when no
 * record matches, the ListView shows its empty text view instead.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.model.dao.IllegalAccessDao;
import com.norroto.antivirus.booster.cleaner.model.pojo.IllegalAccessInfo;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The log of wrong codes entered on the lock cover, newest first: the app's icon, name and time.
 * The extra package_name, when not empty, keeps only that app's records.
 */
public class IllegalAccessActivity extends LocaleBaseActivity {
    /**
     * Used only in getView, on the UI thread. SimpleDateFormat keeps mutable state, so callers on
     * other threads would share that state.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Filled only in onCreate, before the adapter is set, and never changed afterwards.
     */
    private List<IllegalAccessInfo> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_access);
        setPageTitle(R.string.illegal_access_list_title);
        String packageName = getIntent().getStringExtra("package_name");
        for (IllegalAccessInfo info : IllegalAccessDao.getIllegalAccessInfoList()) {
            // A null or empty extra keeps every record; otherwise the package name must match
            // exactly.
            if (StringUtil.isEmpty(packageName) || packageName.equals(info.packageName)) {
                records.add(info);
            }
        }
        Collections.sort(records, new Comparator<IllegalAccessInfo>() {
            public int compare(IllegalAccessInfo a, IllegalAccessInfo b) {
                // The arguments are swapped so that the larger, newer timeStamp sorts first.
                return Long.compare(b.timeStamp, a.timeStamp);
            }
        });
        ListView listView = (ListView) findViewById(R.id.list_illegal_access);
        // The ListView shows this view itself whenever the adapter's count is 0.
        listView.setEmptyView(findViewById(R.id.tv_illegal_access_empty));
        listView.setAdapter(new RecordAdapter());
    }

    private class RecordAdapter extends BaseAdapter {
        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                // Inflates with the parent for layout params but doesn't attach, since the
                // ListView adds the row itself.
                itemView = getLayoutInflater().inflate(R.layout.item_illegal_access, parent, false);
                FontUtils.setFontTypes(itemView, new int[]{R.id.tv_illegal_access_app, R.id.tv_illegal_access_time});
            }
            IllegalAccessInfo info = records.get(position);
            // Falls back to the raw package name when the cache has no label, for example for an
            // app that has since been removed.
            String name = AppListManager.getInstance().getAppNameFromCache(info.packageName);
            if (StringUtil.isEmpty(name)) {
                name = info.packageName;
            }
            ((ImageView) ViewFinder.get(itemView, R.id.iv_illegal_access_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
            ((TextView) ViewFinder.get(itemView, R.id.tv_illegal_access_app)).setText(name);
            ((TextView) ViewFinder.get(itemView, R.id.tv_illegal_access_time)).setText(DATE_FORMAT.format(new Date(info.timeStamp)));
            return itemView;
        }
    }
}
