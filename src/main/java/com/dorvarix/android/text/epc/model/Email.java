/*
 * ORMLite maps the class to the email table. Rows are built through the no-argument constructor
 * and filled from their columns.
 */
package com.dorvarix.android.text.epc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message kept in the local database. status is "No" until the message has been shown, then
 * "Yes".
 */
@DatabaseTable(tableName = "email")
public class Email {

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "status")
    private String status;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "content")
    private String content;

    /**
     * Needed by ORMLite to build rows read from the table.
     */
    public Email() {
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setStatus(String status) {
        // Changes only this object. The row keeps its old status until the object is saved again.
        this.status = status;
    }
}
