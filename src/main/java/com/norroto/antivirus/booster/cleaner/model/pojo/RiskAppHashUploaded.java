/*
 * ActiveAndroid model with one non-null string column, appHashcode, in the table named by its
 * annotation.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "riskapp_hashcode_uplaoded")
public class RiskAppHashUploaded extends Model {

    @Column(name = "appHashcode", notNull = true)
    public String appHashcode;

}
