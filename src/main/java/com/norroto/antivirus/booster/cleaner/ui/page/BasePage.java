/*
 * Base for sub-pages built from a layout and hosted in an activity held by weak reference. The
 * constructor inflates the root view at once and either sets it up right away or leaves setup to
 * initLazy. Setup ties the root view's attach and detach to EventBus register and unregister
 * through onShown and onHide, and schedules doInit on the UI thread, after which didInit reports
 * true. Subclasses implement doInit and may override the back, visibility and lifecycle hooks,
 * which do nothing here.
 */
package com.norroto.antivirus.booster.cleaner.ui.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.norroto.antivirus.booster.cleaner.diagnostics.CallerInfo;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.PageMarkerEvent;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * 子页面的抽象
 */
public abstract class BasePage
{
    /**
     * Being weak, get() may return null once the activity is collected.
     */
    protected WeakReference<Activity> activityRef;
    private int layoutId;
    private ViewGroup rootView;
    /**
     * Set on the UI thread only after doInit returns, so didInit stays false while setup is still
     * pending.
     */
    private boolean initialized;
    private boolean lazySetUp;
    protected boolean visible = false;

    /**
     * 页面初始化参数
     *
     * @param lazy     true表示是否支持延时初始化
     */
    public BasePage(Activity activity, int layoutId, boolean lazy)
    {
        this.activityRef = new WeakReference<Activity>(activity);
        this.layoutId = layoutId;

        // Inflated with a null parent, so the root's layout params from XML are not applied here;
        // the hosting container decides the size when it adds the view.
        this.rootView = (ViewGroup) activityRef.get().getLayoutInflater().inflate(layoutId, null);
        // With lazy true the view exists but has no attach listener and doInit has not run until
        // initLazy is called.
        if (!lazy)
        {
            setupView();
        }
        Logger.debug("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    public View getView()
    {
        return rootView;
    }

    public View findViewById(int viewId)
    {
        return rootView.findViewById(viewId);
    }

    public void bindClick(int viewId, View.OnClickListener clickListener)
    {
        findViewById(viewId).setOnClickListener(clickListener);
    }

    public void bindClicks(int[] viewIds, View.OnClickListener clickListener)
    {
        for (int viewId : viewIds)
        {
            bindClick(viewId, clickListener);
        }
    }

    protected <T extends View> T findViewById(Class<T> clazz, int id)
    {
        View v = findViewById(id);
        return v == null ? null : (T) v;
    }

    public boolean didInit()
    {
        return initialized;
    }

    public void initLazy()
    {
        // initialized flips only after the scheduled doInit runs, so lazySetUp keeps a second call
        // before then from setting up again.
        if (!initialized && !lazySetUp)
        {
            lazySetUp = true;
            setupView();
        }
    }

    private void setupView()
    {
        // EventBus registration follows whether the root view is in a window, for example as a
        // pager adds and removes the page.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                onHide();
            }
        });

        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable()
        {
            @Override
            public void run()
            {
                doInit();
                initialized = true;
            }
        });
    }

    protected abstract void doInit();

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        Logger.debug("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    /**
     * 返回之前调用，如果返回true，表示拦截后处理了，返回false表示进行按键事件分发
     */
    public boolean onBackPressed()
    {
        return false;
    }

    public void becomeVisible()
    {
        visible = true;
    }

    public void becomeInVisible()
    {
        visible = false;
    }

    protected void onShown()
    {
        // The isRegistered checks make repeated attach or detach callbacks harmless, since
        // EventBus throws when a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    protected void onHide()
    {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * An empty handler still gives every page a subscriber method, so register succeeds; EventBus
     * delivers onEventAsync on a background thread.
     */
    public void onEventAsync(PageMarkerEvent m)
    {

    }

    public void onDestroy()
    {

    }

    public void pageOnResume()
    {

    }

    public void pageOnPause()
    {

    }
}
