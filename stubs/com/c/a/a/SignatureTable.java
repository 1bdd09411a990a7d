// Stand-in for the virus-scan SDK, which no registry serves: the signature table the engine
// answers from, MD5 of the APK file -> score, name, category, legitimacy. The built-in rows
// below ship with the stand-in; more rows may come from the class-path resource
// /com/c/a/signatures.txt (one row a line: "md5 score name [category [GOOD|FAKE|UNKNOWN]]",
// '#' starts a comment), e.g. from a test's resources.
package com.c.a.a;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SignatureTable {

    static final class Row {
        final int score;
        final String name;
        final String category;
        final com.c.a.b.e legit;

        Row(int score, String name, String category, com.c.a.b.e legit) {
            this.score = score;
            this.name = name;
            this.category = category;
            this.legit = legit;
        }
    }

    private static final String[][] BUILT_IN = {
            // MD5 of the 68-byte EICAR anti-virus test file
            // "X5O!P%@AP[4\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".
            {"44d88612fea8a8f36de82e1278abb02f", "9", "EICAR-Test-File", "virus", "GOOD"},
    };

    private static Map<String, Row> rows;

    private SignatureTable() {
    }

    static synchronized Row lookup(String md5) {
        if (rows == null) {
            rows = load();
        }
        return md5 == null ? null : rows.get(md5.toLowerCase(Locale.US));
    }

    private static Map<String, Row> load() {
        Map<String, Row> map = new HashMap<String, Row>();
        for (String[] r : BUILT_IN) {
            put(map, r);
        }
        InputStream in = SignatureTable.class.getResourceAsStream("/com/c/a/signatures.txt");
        if (in != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 3) {
                        put(map, parts);
                    }
                }
                reader.close();
            } catch (Exception e) {
                // a broken extra table leaves the built-in rows
            }
        }
        return map;
    }

    private static void put(Map<String, Row> map, String[] r) {
        int score = Integer.parseInt(r[1]);
        String category = r.length > 3 ? r[3] : (score >= 8 ? "virus" : score == 7 ? "malware" : "");
        com.c.a.b.e legit = r.length > 4 ? com.c.a.b.e.valueOf(r[4]) : com.c.a.b.e.GOOD;
        map.put(r[0].toLowerCase(Locale.US), new Row(score, r[2], category, legit));
    }
}
