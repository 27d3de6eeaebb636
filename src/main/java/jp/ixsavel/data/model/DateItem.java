/*
 * Wraps a single date, held in a mutable public field.
 */
package jp.ixsavel.data.model;

import java.util.Date;

public class DateItem {
    public Date date;

    public DateItem(Date date) {
        this.date = date;
    }
}
