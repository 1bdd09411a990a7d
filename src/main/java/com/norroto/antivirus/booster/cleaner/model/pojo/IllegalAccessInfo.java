/*
 * ActiveAndroid table illegal_access, one row per package name with a long timestamp; packageName
 * must be non-null.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {

    @Column(name = "packageName", notNull = true)
    public String packageName;

    @Column(name = "timeStamp")
    public long timeStamp;


}
