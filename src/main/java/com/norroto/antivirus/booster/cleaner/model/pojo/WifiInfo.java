/*
 * ActiveAndroid table checked_wifi keeping one network's SSID and BSSID per row; both columns are
 * non-null.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class WifiInfo extends Model {

    @Column(name = "ssid", notNull = true)
    public String ssid;

    @Column(name = "bssid", notNull = true)
    public String bssid;

}
