/*
 * ActiveAndroid table update_data with id column _id, holding a non-null JSON string per row;
 * primaryKey defaults to primary_key.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "update_data")
public class ServerConfigInfo extends Model {

    @Column(name = "primaryKey", notNull = true)
    public String primaryKey = "primary_key";

    @Column(name = "dataJson", notNull = true)
    public String dataJson;


}
