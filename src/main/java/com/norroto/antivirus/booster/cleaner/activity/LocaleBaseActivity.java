/*
 * Base activity that applies the language saved under "lion_language", records the theme's
 * background colour and brackets the screen's lifetime with analytics calls. onCreate stores the
 * resolved theme attribute in the "color" preference, starts the analytics session and applies the
 * locale. One second later it logs an event named by the "parent_type" intent extra, and onDestroy
 * ends that event and the session. The same extra drives callerTypeEquals. Small helpers bind one
 * listener to views by id, cast found views and fill the title text view.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.CallerInfo;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.diagnostics.RetentionReporter;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;

import java.util.Locale;

public class LocaleBaseActivity extends Activity
{
  /**
   * Read when the activity object is constructed; Android creates the Application and runs its
   * onCreate before any activity, so the static instance is already set.
   */
  ApplicationEx application = ApplicationEx.getInstance();

  // Applies the language stored in the settings; "DEFAULT" follows the system language.
  private void applyLanguage()
  {
    try
    {
      // A stored value matching no branch, such as "xx", leaves the locale unchanged; "DEFAULT"
      // keeps only the system language and drops the country, so a pt_BR default becomes plain
      // "pt".
      String language = Prefs.getString("lion_language", "DEFAULT");
      if (language.equals("DEFAULT"))
        updateLocale(new Locale(Locale.getDefault().getLanguage()));
      else if (language.equals("en"))
        updateLocale(new Locale("en"));
      else if (language.equals("zh"))
        updateLocale(new Locale("zh"));
      else if (language.equals("ar"))
        updateLocale(new Locale("ar"));
      else if (language.equals("de"))
        updateLocale(new Locale("de"));
      else if (language.equals("es"))
        updateLocale(new Locale("es"));
      else if (language.equals("fr"))
        updateLocale(new Locale("fr"));
      else if (language.equals("hi"))
        updateLocale(new Locale("hi"));
      else if (language.equals("in"))
        updateLocale(new Locale("in"));
      else if (language.equals("it"))
        updateLocale(new Locale("it"));
      else if (language.equals("ja"))
        updateLocale(new Locale("ja"));
      else if (language.equals("ko"))
        updateLocale(new Locale("ko"));
      else if (language.equals("pt"))
        updateLocale(new Locale("pt"));
      else if (language.equals("ru"))
        updateLocale(new Locale("ru"));
      else if (language.equals("th"))
        updateLocale(new Locale("th"));
      else if (language.equals("tr"))
        updateLocale(new Locale("tr"));
      else if (language.equals("vi"))
        updateLocale(new Locale("vi"));
    }
    catch (Exception e)
    {
      // Any exception thrown while reading or applying the setting is logged, and creation
      // continues with the current locale.
      Logger.error(e);
    }
  }

  private void updateLocale(Locale locale)
  {
    // Changes the shared Resources configuration in place, so only strings and layouts loaded
    // after this call use the new locale.
    Configuration configuration = getResources().getConfiguration();
    Resources resources = getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    configuration.locale = locale;
    resources.updateConfiguration(configuration, displayMetrics);
  }

  public final void bindClick(int id, View.OnClickListener listener)
  {
    // Throws NullPointerException if the id is not in the current content view, so call this only
    // after setContentView.
    findViewById(id).setOnClickListener(listener);
  }

  public final void bindClicks(int[] ids, View.OnClickListener listener)
  {
    // Listeners are bound in array order; an empty array binds nothing.
    int count = ids.length;
    int index = 0;
    while (index < count)
    {
      int id = ids[index];
      bindClick(id, listener);
      index += 1;
    }
  }

  protected boolean callerTypeEquals(String callerType)
  {
    // This is false when the extra is absent, and also when callerType is null.
    return (getIntent().getStringExtra("parent_type") != null) && (getIntent().getStringExtra("parent_type").equals(callerType));
  }

  /**
   * The cast is unchecked and viewClass only fixes T, so a wrong type surfaces as
   * ClassCastException where the result is used.
   */
  protected <T extends View> T findViewById(Class<T> viewClass, int id)
  {
    View view = findViewById(id);
    if (view == null)
      return null;
    return (T) view;
  }

  protected void logActivity()
  {
    // Nothing is logged when the extra is missing or empty.
    String str = getIntent().getStringExtra("parent_type");
    if (!StringUtil.isEmpty(str))
    {
      Analytics.logEvent(str, true);
    }
  }

  public void onLowMemory()
  {
    super.onLowMemory();
    System.gc();
  }

  protected void setPageTitle(int titleId)
  {
    try
    {
      // Any exception, for example a layout without tv_title, is swallowed and the screen keeps no
      // title.
      findViewById(TextView.class, R.id.tv_title).setText(titleId);
      FontUtils.setFontType(findViewById(TextView.class, R.id.tv_title));
      return;
    }
    catch (Exception e)
    {
    }
  }

  protected boolean shouldBackToMain()
  {
    // False when the extra is absent.
    return getIntent().getBooleanExtra("back_to_main", false);
  }

  public void doBack(View view)
  {
    // Takes a View so layouts can name it directly in an android:onClick attribute.
    onBackPressed();
  }

  protected void finalize()
          throws Throwable
  {
    super.finalize();
    // Paired with the same tag in onCreate and onDestroy, so the log shows when each instance is
    // created, destroyed and finally collected.
    Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = getTheme();
    // If the theme lacks the attribute, resolveAttribute returns false and data keeps its default
    // 0, which is what gets stored.
    theme.resolveAttribute(R.attr.background, typedValue, true);
    Prefs.setInt("color", typedValue.data);
    Analytics.onStartSession(this);
    // Runs inside onCreate, so subclasses that call super.onCreate before setContentView inflate
    // their layouts with the chosen language.
    applyLanguage();
    // The runnable holds this activity for one second. It logs nothing once the activity is
    // finishing, as onDestroy ends the timed event.
    TaskScheduler.schedule(1000L, new Runnable()
    {
      public void run()
      {
        if (!LocaleBaseActivity.this.isFinishing())
          LocaleBaseActivity.this.logActivity();
      }
    });
    // Both reports run on every creation of any subclass.
    RetentionReporter.reportActivity();
    RetentionReporter.reportRetention();
    Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
  }

  protected void onDestroy()
  {
    super.onDestroy();
    String parentType = getIntent().getStringExtra("parent_type");
    // Ends the same event that logActivity starts, using the same extra as its name.
    if (!StringUtil.isEmpty(parentType))
      Analytics.endTimedEvent(parentType);
    Analytics.onEndSession(this);
    Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
  }

  protected void onPause()
  {
    super.onPause();
    Runtime.getRuntime().gc();
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }
}
