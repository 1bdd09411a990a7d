package com.norroto.antivirus.booster.cleaner.util;

import java.io.IOException;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class ServerConfigUtil$1 implements Callback {
    /**
     * May be null; the notify helpers skip a null callback.
     */
    final ServerConfigUtil.DataUpdateCallback val$callback;

    ServerConfigUtil$1(ServerConfigUtil.DataUpdateCallback dataupdatecallback) {
        val$callback = dataupdatecallback;
    }

    @Override
    public void onFailure(Call call, IOException ioexception) {
        ServerConfigUtil.notifyFailure(val$callback, ioexception.getMessage());
        // Cleared on both paths so the flag does not stay set after the call ends.
        ServerConfigUtil.loading.set(false);
        Logger.debug("ServerConfigUtil", "load server config network fail");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = response.body().string();
        if (200 == response.code())
            ServerConfigUtil.notifySuccess(val$callback, body);
        else
            ServerConfigUtil.notifyFailure(val$callback, body);
        ServerConfigUtil.loading.set(false);
        Logger.debug("ServerConfigUtil",
                "load server config suc-" + response.code() + "\n" + body);
    }
}
