package com.norroto.antivirus.booster.cleaner.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norroto.antivirus.booster.cleaner.diagnostics.CallerInfo;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.task.worker.BackgroundWorker;

/**
 * The sticky work service (ServiceLauncher key 1, started at app start and on boot). It keeps the
 * main process alive and makes sure the BackgroundWorker runs in it; starting the worker again
 * does nothing.
 */
public class LionWorkService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        new BackgroundWorker().start();
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
