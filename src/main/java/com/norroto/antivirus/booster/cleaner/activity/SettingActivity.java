/*
 * Settings screen where the user picks the app language and the page shown at startup, and turns
 * the quick-charging switch on or off. Each choice is stored in preferences. onCreate inflates the
 * layout, and initData fills the labels and the three-entry tab list from stored values; the four
 * clickable rows then route through onClick. The language and tab dialogs are backed by the two
 * inner adapters, which read the shared languages and tabs lists. Picking a new language saves its
 * code, finishes this screen, posts a StartTime event and reopens the screen with the
 * "langchanged" extra, so leaving the new instance can restart MainActivity.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.StartTime;
import com.norroto.antivirus.booster.cleaner.model.pojo.LanguageInfo;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends LocaleBaseActivity implements View.OnClickListener {
  /**
   * Taken from the "langchanged" intent extra in initData; when true, exit runs onLanguageChanged
   * before finishing.
   */
  private boolean languageChanged;
  private LanguageManager languageManager;
  /**
   * Display name and short code pairs; list order is the dialog row order, and the clicked
   * position indexes straight into this list.
   */
  private List<LanguageInfo> languages = new ArrayList<LanguageInfo>();
  private ListView tabListView;
  /**
   * One adapter is reused by every tab dialog; it rereads the stored page in each getView, so the
   * check mark follows the latest choice.
   */
  private TabAdapter tabAdapter = new TabAdapter();
  /**
   * The index of each entry equals its tabId (0 clean, 1 boost, 2 security), which initData relies
   * on when it indexes this list by the stored page.
   */
  private List<TabItem> tabs = new ArrayList<TabItem>();

  /**
   * Needs languageManager set first, which initData does. A current code missing from the chain
   * below leaves the label as the layout set it.
   */
  private void initLanguages() {
    this.languages.add(new LanguageInfo("English", "en"));
    this.languages.add(new LanguageInfo("中文", "zh"));
    this.languages.add(new LanguageInfo("العربية", "ar"));
    this.languages.add(new LanguageInfo("Deutsch", "de"));
    this.languages.add(new LanguageInfo("Español", "es"));
    this.languages.add(new LanguageInfo("Français", "fr"));
    this.languages.add(new LanguageInfo("हिन्दी", "hi"));
    this.languages.add(new LanguageInfo("Indonesia", "in"));
    this.languages.add(new LanguageInfo("Italiano", "it"));
    this.languages.add(new LanguageInfo("日本語", "ja"));
    this.languages.add(new LanguageInfo("한국어", "ko"));
    this.languages.add(new LanguageInfo("Português", "pt"));
    this.languages.add(new LanguageInfo("Русский", "ru"));
    this.languages.add(new LanguageInfo("ไทย", "th"));
    this.languages.add(new LanguageInfo("Türkçe", "tr"));
    this.languages.add(new LanguageInfo("Tiếng Việt", "vi"));
    // Each branch calls getLanguage again; a stored "ja", for example, falls through nine tests
    // and shows "日本語".
    if (this.languageManager.getLanguage().equals("en")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("English");
    } else if (this.languageManager.getLanguage().equals("zh")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("中文");
    } else if (this.languageManager.getLanguage().equals("ar")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
    } else if (this.languageManager.getLanguage().equals("de")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
    } else if (this.languageManager.getLanguage().equals("es")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Español");
    } else if (this.languageManager.getLanguage().equals("fr")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Français");
    } else if (this.languageManager.getLanguage().equals("hi")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
    } else if (this.languageManager.getLanguage().equals("in")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
    } else if (this.languageManager.getLanguage().equals("it")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
    } else if (this.languageManager.getLanguage().equals("ja")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
    } else if (this.languageManager.getLanguage().equals("ko")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
    } else if (this.languageManager.getLanguage().equals("pt")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Português");
    } else if (this.languageManager.getLanguage().equals("ru")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
    } else if (this.languageManager.getLanguage().equals("th")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
    } else if (this.languageManager.getLanguage().equals("tr")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
    } else if (this.languageManager.getLanguage().equals("vi")) {
      findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
    }
  }

  /**
   * All four rows share this activity as listener, and onClick dispatches on the view id.
   */
  private void bindClickListeners() {
    findViewById(R.id.layout_language).setOnClickListener(this);
    findViewById(R.id.ll_back).setOnClickListener(this);
    findViewById(R.id.layout_selectTab).setOnClickListener(this);
    findViewById(R.id.layout_charging_switch).setOnClickListener(this);
  }

  /**
   * Shared by the back key and the back row, so both paths run the language check.
   */
  private void exit() {
    if (this.languageChanged) {
      onLanguageChanged();
    }
    finish();
  }

  private void initData() {
    this.languageManager = LanguageManager.get();
    initLanguages();
    // Only a restart triggered by the language dialog puts this extra; a normal launch reads
    // false.
    this.languageChanged = getIntent().getBooleanExtra("langchanged", false);
    findViewById(TextView.class, R.id.tv_title).setText(R.string.settings);
    // Default 1 selects the boost page when nothing is stored. The value indexes tabs directly, so
    // it must stay within 0 to 2.
    int showPage = Prefs.getInt("default_show_page", 1);
    this.tabs.add(new TabItem(0, ResourceUtil.getString(R.string.clean_page)));
    this.tabs.add(new TabItem(1, ResourceUtil.getString(R.string.boost_page)));
    this.tabs.add(new TabItem(2, ResourceUtil.getString(R.string.security_page)));
    // For example, a stored 2 gives tabs.get(2), the security page label.
    findViewById(TextView.class, R.id.tv_current_tab).setText(this.tabs.get(showPage).label);

    // Off by default; the switch icon mirrors the stored flag.
    boolean chargingOn = Prefs.getBoolean("quick_charging_enable", false);
    (findViewById(ImageView.class, R.id.iv_charging_switch)).setImageResource(chargingOn ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
  }

  /**
   * Reached only from exit, and only when this instance was opened by a language change.
   */
  private void onLanguageChanged(){
    // MainActivity rebuilt itself in the new language on the StartTime posted by the switch, so
    // leaving lands on it; when it is gone it is started afresh.
    if (!MainActivity.isActive) {
      startActivity(IntentUtil.createActivityStartIntent(this, MainActivity.class));
    }
  }

  /**
   * Does nothing once the activity is finishing, so no dialog is attached to a window that is
   * going away.
   */
  private void showLanguageDialog() {
    if (!isFinishing()) {
      Dialog dialog = new Dialog(this, R.style.dialog);
      View dialogView = View.inflate(this, R.layout.dialog_setting_language, null);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setContentView(dialogView);
      ListView listView = (ListView)dialogView.findViewById(R.id.list);
      listView.setAdapter(new LanguageAdapter());
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          dialog.dismiss();
          // The previous code is read from the global settings store; picking the language already
          // stored there just closes the dialog.
          String lastLang = application.getGlobalSettingPreference().getString("lion_language", "");
          String currLang = SettingActivity.this.languages.get(position).getShortName();
          if (!lastLang.equals(currLang))
          {
            // The new code is written both through LanguageManager and to the global
            // "lion_language" entry, which the next pick compares against.
            SettingActivity.this.languageManager.saveLanguage(SettingActivity.this.languages.get(position).getShortName());
            LanguageManager.get().refreshLanguage();
            application.getGlobalSettingPreference().edit().putString("lion_language", currLang).commit();
            // restart this screen so the new language takes effect
            SettingActivity.this.finish();
            EventBus.getDefault().post(new StartTime());
            // The new instance carries the extra, so its own exit knows a language change
            // happened.
            Intent intent = IntentUtil.createActivityStartIntent(SettingActivity.this, SettingActivity.class);
            intent.putExtra("langchanged", true);
            languageChanged = true;
            startActivity(intent);
          }
        }
      });
      dialog.show();
      return;
    }
    return;
  }



  /**
   * Same guard as the language dialog; the list uses the shared tabAdapter so the current page is
   * shown checked.
   */
  private void showTabDialog() {
    if (!isFinishing()) {
      final Dialog dialog = new Dialog(this, R.style.dialog);
      View dialogView = View.inflate(this, R.layout.diolog_setting_selecttab, null);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setContentView(dialogView);
      this.tabListView = ((ListView)dialogView.findViewById(R.id.list_selectTab));
      this.tabListView.setAdapter(this.tabAdapter);
      this.tabListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          TabItem item = (TabItem)SettingActivity.this.tabs.get(position);
          // tabId is stored rather than the position; the two match because tabs is built in id
          // order.
          Prefs.setInt("default_show_page", item.tabId);
          SettingActivity.this.findViewById(TextView.class, R.id.tv_current_tab).setText(item.label);
          dialog.dismiss();
          Map map = new HashMap();
          map.put("key", "" + item.tabId);
          // The chosen tab id is sent as a string under "key".
          Analytics.logEvent("设置启动页面", map);
        }
      });
      dialog.show();
      return;
    }
    return;
  }



  /**
   * Reads the stored flag, inverts it, writes it back and updates the icon; a stored false becomes
   * true and shows the on icon.
   */
  private void toggleCharging(){
    boolean currOn = Prefs.getBoolean("quick_charging_enable", false);
    currOn = !currOn;
    Prefs.setBoolean("quick_charging_enable", currOn);
    (findViewById(ImageView.class, R.id.iv_charging_switch)).setImageResource(currOn ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
    // An analytics session is opened and closed around the single event that records the new
    // state.
    Analytics.onStartSession(ApplicationEx.getInstance());
    if(currOn){
      // One of two events is logged, chosen by the new value of the switch.
      Analytics.logEvent("SmartLock开启-设置项");
    } else{
      Analytics.logEvent("SmartLock关闭-设置项");
    }
    Analytics.onEndSession(ApplicationEx.getInstance());
  }


  /**
   * Routed through exit so the back key also restarts MainActivity after a language change.
   */
  public void onBackPressed() {
    exit();
  }

  /**
   * initData has to run after setContentView because it looks up views in that layout.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    initData();
    bindClickListeners();
  }

  /**
   * Clicks on any id not listed are ignored.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ll_back:
        exit();
        break;
      case R.id.layout_language:
        showLanguageDialog();
        break;
      case R.id.layout_selectTab:
        showTabDialog();
        break;
      case R.id.layout_charging_switch:
        toggleCharging();
        break;
      default:
        break;
    }
  }

  /**
   * One row per languages entry; a fresh row view is inflated on each call and convertView is not
   * reused.
   */
  class LanguageAdapter extends BaseAdapter {

    public int getCount() {
      return languages.size();
    }

    public Object getItem(int position) {
      return languages.get(position);
    }

    public long getItemId(int position){
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View itemView = View.inflate(SettingActivity.this, R.layout.layout_language_choose_item, null);
      TextView textView = (TextView)itemView.findViewById(R.id.tv_country);
      ImageView imageView = (ImageView)itemView.findViewById(R.id.iv_checked);
      textView.setText(languages.get(position).getLanguageName());
      // The check mark shows when the language of the current resource locale ends with the
      // entry's code; a locale language of "zh" marks the "zh" row.
      if (getResources().getConfiguration().locale.getLanguage().toLowerCase().endsWith(languages.get(position).getShortName())) {
        imageView.setVisibility(View.VISIBLE);
      } else {
        imageView.setVisibility(View.GONE);
      }
      return itemView;
    }
  }

  /**
   * Rows come from tabs; like LanguageAdapter, it inflates a new view for every row.
   */
  class TabAdapter extends BaseAdapter {

    public int getCount() {
      return tabs.size();
    }

    public Object getItem(int position) {
      return tabs.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View itemView = View.inflate(SettingActivity.this, R.layout.layout_tab_choose_item, null);
      TabItem tabItem = (TabItem)getItem(position);
      TextView textView = (TextView)itemView.findViewById(R.id.tv_tabshow);
      ImageView imageView = (ImageView)itemView.findViewById(R.id.iv_selected);
      textView.setText(tabItem.label);
      // Uses the same default of 1 as initData, so with nothing stored the boost row is checked.
      if (Prefs.getInt("default_show_page", 1) == tabItem.tabId) {
        imageView.setVisibility(View.VISIBLE);
      }
      else{
        imageView.setVisibility(View.GONE);
      }
      return itemView;
    }
  }

  /**
   * Pairs the page id saved to preferences with its localized label shown in the dialog and
   * summary text.
   */
  private class TabItem {
    int tabId;
    String label;

    public TabItem(int tabId, String label){
      this.tabId = tabId;
      this.label = label;
    }
   }


}
