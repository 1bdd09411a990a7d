// Stand-in for the keep-alive daemon library's DaemonService, which no registry serves (plain stand-in):
// a service that only stays started.
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DaemonService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
