/*
 * Application subclass that keeps a static reference to itself, builds a two-process configuration
 * for the DaemonClient library when the base context is attached, and in the main process starts
 * libraries and background work. onCreate stores the instance first and then returns early in any
 * process whose name contains ':'; otherwise initAll schedules background tasks and initialises
 * analytics, the ActiveAndroid database and several singleton managers. Listeners registered with
 * addListener are notified in onTerminate, after which the database is disposed. Helpers open an
 * installed app by package name or fall back to its store page.
 */
package com.norroto.antivirus.booster.cleaner.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.protect.sdk.ProtectCallback;
import com.protect.sdk.ProtectManager;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.task.worker.BackgroundWorker;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.diagnostics.RetentionReporter;
import com.norroto.antivirus.booster.cleaner.filter.config.AppConfig;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.manager.BatteryMonitor;
import com.norroto.antivirus.booster.cleaner.manager.BoostAppListManager;
import com.norroto.antivirus.booster.cleaner.manager.ForegroundAppMonitor;
import com.norroto.antivirus.booster.cleaner.manager.JunkPreScanManager;
import com.norroto.antivirus.booster.cleaner.manager.ReceiverManager;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.manager.ServiceLauncher;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;
import com.third.marsdaemon.DaemonClient;
import com.third.marsdaemon.DaemonConfigurations;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import thirdparty.daemon.BaseRunReceiver;
import thirdparty.daemon.DaemonService;
import thirdparty.daemon.RemoteRunReceiver;
import thirdparty.daemon.RemoteService;

public class ApplicationEx extends Application
{
  /**
   * Set in onCreate of every process, so getInstance returns null before then, including during
   * attachBaseContext.
   */
  private static ApplicationEx instance;
  private DaemonClient daemonClient;
  /**
   * Captured when the object is constructed, before attachBaseContext and onCreate run.
   */
  private long initialTime = System.currentTimeMillis();
  /**
   * A concurrent queue lets listeners be added from any thread while releaseResources iterates.
   */
  private ConcurrentLinkedQueue<AppCloseListener> listeners = new ConcurrentLinkedQueue();

  private DaemonConfigurations createDaemonConfigs()
  {
    // Each configuration pairs a process name with a service class and a receiver class given by
    // canonical name; the third constructor argument is null.
    DaemonConfigurations.DaemonConfiguration baseConfiguration = new DaemonConfigurations.DaemonConfiguration("com.norroto.antivirus.booster.cleaner:base", RemoteService.class.getCanonicalName(), BaseRunReceiver.class.getCanonicalName());
    DaemonConfigurations.DaemonConfiguration daemonConfiguration = new DaemonConfigurations.DaemonConfiguration("com.norroto.antivirus.booster.cleaner:daemon", DaemonService.class.getCanonicalName(), RemoteRunReceiver.class.getCanonicalName());
    return new DaemonConfigurations(baseConfiguration, daemonConfiguration, null);
  }

  private void initAll()
  {
    startBackgroundTasks();
    initLibraries();
  }

  private void initLibraries()
  {
    Analytics.initStatisticSys();
    // The database file name and version are fixed here; raising the version makes ActiveAndroid
    // run its upgrade on the next start.
    ActiveAndroid.initialize(new Configuration.Builder(this).setDatabaseName("power_antivirus.db").setDatabaseVersion(2).create());
    // These getInstance calls only create the singletons early; their return values are discarded.
    JunkScanManager.getInstance(getInstance());
    JunkCleanManager.getInstance(getInstance());
    JunkCleanApi.getInstance(getInstance());
    ServerConfigManager.getInstance();
    BatteryMonitor.getInstance();
    ReceiverManager.getInstance();
    // The callback turns battery protection off and answers top-activity queries through
    // ForegroundAppMonitor.
    ProtectManager.getInstance(getApplicationContext()).init(AppConfig.WHITE_LIST, AppConfig.PROTECT_LIST, new ProtectCallback(){
      @Override
      public boolean isBatteryProtectEnable() {
        return false;
      }

      @Override
      public String getTopActivityWithoutCheckPermission(Context context) {
        return ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context);
      }
    });
  }

  private void releaseResources()
  {
    // Each listener is called once and the queue is then cleared; an exception from a listener
    // propagates and leaves later listeners and the dispose call unrun.
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext())
    {
      AppCloseListener listener = (AppCloseListener)iterator.next();
      listener.onAppClose();
    }
    this.listeners.clear();
    // Disposed after the listeners so they can still use the database inside onAppClose.
    ActiveAndroid.dispose();
  }

  private void startBackgroundTasks()
  {
    TaskScheduler.schedule(0L, new Runnable() {
      @Override
      public void run() {
        // The empty listener discards the result, so only the call's side effects matter here.
        BoostAppListManager.getInstance().getShouldBoostAppList(false, new BoostAppListManager.ResultListener()
        {
          public void onResult(Object result)
          {
          }
        });
        // Uses the static instance, which onCreate sets before initAll schedules this task.
        ServiceLauncher.startAllServiceIfNeed(instance);
        RetentionReporter.reportRetention();
        JunkPreScanManager.getInstance().tryPreScanJunk();
      }
    });
    TaskScheduler.run(new Runnable()
    {
      public void run()
      {
        // Initialisation runs before the white list is set, since both calls share this runnable.
        JunkCleanApi.getInstance(ApplicationEx.getInstance()).doInitWork();
        JunkCleanApi.getInstance(ApplicationEx.getInstance()).setWhiteList(AppConfig.WHITE_LIST);
      }
    });
    TaskScheduler.run(new Runnable()
    {
      public void run()
      {
        new BackgroundWorker().start();
        AppListManager.getInstance().getInstalledAppMap();
      }
    });
  }

  protected void attachBaseContext(Context context)
  {
    super.attachBaseContext(context);
    // The client is created before onCreate, while instance is still null, so the configuration is
    // built only from class and process names.
    this.daemonClient = new DaemonClient(createDaemonConfigs());
    this.daemonClient.onAttachBaseContext(context);
  }

  public void addListener(AppCloseListener listener)
  {
    // A listener already in the queue by equals is not added again.
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  public long getInitialTime()
  {
    return this.initialTime;
  }

  public SharedPreferences getGlobalSettingPreference()
  {
    return getSharedPreferences("com.norroto.antivirus_preferences", Context.MODE_PRIVATE);
  }

  public static ApplicationEx getInstance()
  {
    return instance;
  }

  public void onClickCooler(Activity activity) {
    String coolerPkg = "com.ascal.phonecoolermaster.cpucooler";
    // Falls back to the store page only when the app could not be launched.
    if (!openApp(activity, coolerPkg))
      goToMarket(activity, coolerPkg);
  }

  public boolean openApp(Activity activity, String packageName)
  {
    PackageManager packageManager = getPackageManager();
    boolean opened = false;
    try
    {
      // Returns null when the package is not installed or has no launcher activity; then no
      // activity starts and false is returned.
      Intent intent = packageManager.getLaunchIntentForPackage(packageName);
      if (intent != null)
      {
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces any flags the launch intent already carried.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        opened = true;
      }
      return opened;
    }
    catch (ActivityNotFoundException e)
    {
    }
    // Reached only after startActivity threw ActivityNotFoundException, so opened is still false.
    return opened;
  }

  public void goToMarket(Activity activity, String packageName){
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // If no app handles the market scheme, the catch opens the web store page instead; if that
      // also has no handler, the second exception is not caught.
      intent.setData(Uri.parse("market://details?id=" + packageName));
      activity.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      Intent webIntent = new Intent(Intent.ACTION_VIEW);
      webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
      activity.startActivity(webIntent);
    }
  }

  public void onCreate()
  {
    super.onCreate();
    instance = this;
    // A null or empty process name is treated as the main process, so initialisation runs.
    String processName = ProcessUtils.getCurrentProcessName(this);
    // Secondary processes (name contains ':') skip the initialisation work.
    if ((!TextUtils.isEmpty(processName)) && (processName.contains(":")))
    {
      Logger.d("app_init", "Application-jump-doInitWork");
      return;
    }
    initAll();
    Logger.d("app_init", "Application-doInitWork");
  }

  public void onLowMemory()
  {
    super.onLowMemory();
    // Frees cached app icons.
    PackageUtils.releaseIconCache();
  }

  public void onTerminate()
  {
    super.onTerminate();
    // Android calls onTerminate only in emulated process environments, not on production devices,
    // so listeners cannot rely on this path.
    releaseResources();
  }

  public static abstract interface AppCloseListener
  {
    public abstract void onAppClose();
  }

}
