// Stand-in for the virus-scan SDK's engine, which no registry serves. populatePkgInfo hashes the
// APK (MD5 of the file); cacheCheck answers from the signature table (SignatureTable) and from
// the verdicts earlier cloud scans gave, -1 for an app it does not know; cloudScan needs a
// connected network (else it fails) and answers from the same table, scoring an app it does not
// know as clean (0); LegitScan reports each app's legitimacy from the table (GOOD when unknown).
package com.c.a.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2 {

    private static final String TAG = "VirusEngine";

    /** md5 -> score the "cloud" gave for apps the table does not list */
    private static final Map<String, Integer> cloudVerdicts = new HashMap<String, Integer>();

    private final Context context;
    private final com.c.a.b.g region;
    private final int verbose;

    private a_2(a_3 builder) {
        this.context = builder.context;
        this.region = builder.region;
        this.verbose = builder.verbose;
    }

    public static class a_3 {
        private Context context;
        private com.c.a.b.g region = com.c.a.b.g.INTL;
        private int connectionTimeout;
        private int socketTimeout;
        private String token;
        private String deviceId;
        private int verbose;

        public a_3 setContext(Context context) {
            this.context = context;
            return this;
        }

        public a_3 setRegion(com.c.a.b.g region) {
            this.region = region;
            return this;
        }

        public a_3 setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public a_3 setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public a_3 setToken(String token) {
            this.token = token;
            return this;
        }

        public a_3 setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public a_3 setVerbose(int verbose) {
            this.verbose = verbose;
            return this;
        }

        public a_2 build() {
            return new a_2(this);
        }
    }

    /** Hashes the APK; throws when the file cannot be read. */
    public com.c.a.b.f populatePkgInfo(String pkg, String apkPath) {
        if (apkPath == null) {
            throw new IllegalArgumentException("no apk path for " + pkg);
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(apkPath);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                md5.append(String.format("%02x", b & 0xff));
            }
            log("populate " + pkg + " " + md5);
            return new com.c.a.b.f(pkg, apkPath, md5.toString());
        } catch (Exception e) {
            throw new IllegalStateException("cannot hash " + apkPath, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public f cacheCheck(List<com.c.a.b.f> items) {
        List<com.c.a.b.b_2> list = new ArrayList<com.c.a.b.b_2>();
        for (com.c.a.b.f item : items) {
            SignatureTable.Row row = SignatureTable.lookup(item.getMd5());
            if (row != null) {
                list.add(verdict(item, row));
            } else {
                Integer score;
                synchronized (cloudVerdicts) {
                    score = cloudVerdicts.get(item.getMd5());
                }
                list.add(new com.c.a.b.b_2(item, score == null ? -1 : score, "", "", new String[0],
                        com.c.a.b.e.GOOD));
            }
        }
        log("cache check " + items.size());
        return new f(list, true);
    }

    public f cloudScan(List<com.c.a.b.f> items) {
        List<com.c.a.b.b_2> list = new ArrayList<com.c.a.b.b_2>();
        boolean online = isOnline();
        for (com.c.a.b.f item : items) {
            SignatureTable.Row row = SignatureTable.lookup(item.getMd5());
            if (!online) {
                list.add(new com.c.a.b.b_2(item, -1, "", "", new String[0], com.c.a.b.e.UNKNOWN));
            } else if (row != null) {
                list.add(verdict(item, row));
            } else {
                synchronized (cloudVerdicts) {
                    cloudVerdicts.put(item.getMd5(), 0);
                }
                list.add(new com.c.a.b.b_2(item, 0, "", "", new String[0], com.c.a.b.e.GOOD));
            }
        }
        log("cloud scan " + items.size() + " online " + online + " region " + region);
        return new f(list, online);
    }

    public c_2 LegitScan(List<com.c.a.b.f> items) {
        List<com.c.a.b.c_2> list = new ArrayList<com.c.a.b.c_2>();
        for (com.c.a.b.f item : items) {
            SignatureTable.Row row = SignatureTable.lookup(item.getMd5());
            if (row != null) {
                list.add(new com.c.a.b.c_2(item, row.score, row.name, row.category,
                        new String[]{row.name}, row.legit));
            } else {
                list.add(new com.c.a.b.c_2(item, 0, "", "", new String[0], com.c.a.b.e.GOOD));
            }
        }
        log("legit scan " + items.size());
        return new c_2(list);
    }

    private static com.c.a.b.b_2 verdict(com.c.a.b.f item, SignatureTable.Row row) {
        return new com.c.a.b.b_2(item, row.score, row.name, row.category, new String[]{row.name}, row.legit);
    }

    private boolean isOnline() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void log(String msg) {
        if (verbose > 0) {
            Log.d(TAG, msg);
        }
    }
}
