/*
 * Accumulates a SQL WHERE string and its positional arguments for the per-table selection
 * subclasses, then turns them into provider URIs, queries and deletes. Condition methods append
 * text and push arguments in the same order, so each "?" lines up with its argument. The grouping
 * and joining methods add only text, and nothing checks the result. Callers must place and() or
 * or() between conditions and balance their groups. Values become strings through toArgString.
 */
package com.bridatra.palabre.provider.base;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseSelection<T extends BaseSelection<?>> {

    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>(5);

    /**
     * These are URI options that buildUri and buildUriFor apply only when non-null. Of the four,
     * only account has a setter here.
     */
    String account;
    Boolean notify;
    String groupBy;
    Integer limit;

    /**
     * Date becomes epoch milliseconds, Boolean becomes "1" or "0", and Enum becomes its ordinal.
     * Anything else goes through String.valueOf(Object), so a null argument becomes the string
     * "null".
     */
    private String toArgString(Object arg) {
        if (arg instanceof Date) return String.valueOf(((Date) arg).getTime());
        if (arg instanceof Boolean) return ((Boolean) arg) ? "1" : "0";
        if (arg instanceof Enum<?>) return String.valueOf(((Enum<?>) arg).ordinal());
        return String.valueOf(arg);
    }

    /**
     * Open a SQL-style group
     */
    public T openGroup() {
        selection.append("(");
        // Returns this cast to T, so chained calls keep the subclass type, e.g. ArticleSelection.
        @SuppressWarnings("unchecked")
        final T selection = (T) this;
        return selection;
    }

    /**
     * close a SQL-style group
     */
    public T closeGroup() {
        selection.append(")");
        @SuppressWarnings("unchecked")
        final T selection = (T) this;
        return selection;
    }

    public T and() {
        selection.append(" AND ");
        @SuppressWarnings("unchecked")
        final T selection = (T) this;
        return selection;
    }

    public T or() {
        selection.append(" OR ");
        @SuppressWarnings("unchecked")
        final T selection = (T) this;
        return selection;
    }

    public String getSelection() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        final int len = selectionArgs.size();
        // Returns null rather than an empty array when no argument was added.
        return len == 0 ? null : selectionArgs.toArray(new String[len]);
    }

    /**
     * A null array gives IS NULL, and one null element gives IS NULL. One value gives "=?", and
     * several give an IN list, e.g. {1,2,3} gives "col IN (?,?,?)" with arguments "1", "2" and
     * "3". An empty array reaches values[0] and throws ArrayIndexOutOfBoundsException.
     */
    protected void whereIn(String column, Object[] values) {
        selection.append(column);
        if (values == null) {
            selection.append(" IS NULL");
        } else if (values.length > 1) {
            selection.append(" IN (");
            for (int i = 0; i < values.length; i++) {
                selection.append("?");
                // Puts a comma after every placeholder except the last.
                if (i < (values.length - 1)) {
                    selection.append(",");
                }
                // Inside an IN list, a null element is not turned into IS NULL. It becomes the
                // argument "null".
                selectionArgs.add(toArgString(values[i]));
            }
            selection.append(")");
        } else {
            if (values[0] == null) {
                selection.append(" IS NULL");
            } else {
                selection.append("=?");
                selectionArgs.add(toArgString(values[0]));
            }
        }
    }

    protected void whereGreaterThan(String column, Object value) {
        selection.append(column);
        selection.append(">?");
        selectionArgs.add(toArgString(value));
    }

    protected void whereLessThan(String column, Object value) {
        selection.append(column);
        selection.append("<?");
        selectionArgs.add(toArgString(value));
    }

    protected void whereLessOrEqual(String column, Object value) {
        selection.append(column);
        selection.append("<=?");
        selectionArgs.add(toArgString(value));
    }

    /**
     * Mirrors whereIn: a null array or a single null gives IS NOT NULL, one value gives "<>?", and
     * several give NOT IN. An empty array throws the same way.
     */
    protected void whereNotIn(String column, Object[] values) {
        selection.append(column);
        if (values == null) {
            selection.append(" IS NOT NULL");
        } else if (values.length > 1) {
            selection.append(" NOT IN (");
            for (int i = 0; i < values.length; i++) {
                selection.append("?");
                if (i < (values.length - 1)) {
                    selection.append(",");
                }
                selectionArgs.add(toArgString(values[i]));
            }
            selection.append(")");
        } else {
            if (values[0] == null) {
                selection.append(" IS NOT NULL");
            } else {
                selection.append("<>?");
                selectionArgs.add(toArgString(values[0]));
            }
        }
    }

    /**
     * Boxes each long so the values can go through whereIn and whereNotIn as objects.
     */
    protected Object[] toObjectArray(long... values) {
        final Object[] intValues = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            intValues[i] = values[i];
        }
        return intValues;
    }

    /**
     * Wraps one Boolean, possibly null, so whereIn emits either "=?" or IS NULL.
     */
    protected Object[] toBooleanArgs(Boolean value) {
        final Object[] intValues = new Object[1];
        intValues[0] = value;
        return intValues;
    }

    public void whereRaw(String sql, Object... params) {
        // Appends sql verbatim, padded with spaces, and adds params in order. The sql must hold
        // one "?" per param, or the arguments will not line up with their placeholders.
        selection.append(" ");
        selection.append(sql);
        selection.append(" ");
        for (Object arg : params) {
            selectionArgs.add(toArgString(arg));
        }
    }

    protected abstract Uri getContentUri();

    protected abstract Uri getContentUri(String account);

    public T setAccount(String account) {
        this.account = account;
        @SuppressWarnings("unchecked")
        final T selection = (T) this;
        return selection;
    }

    public Uri buildUri() {
        // Applies the options in a fixed order, notify, account, group by and then limit, each
        // only when it is set.
        Uri baseContentUri = getContentUri();
        if (notify != null) {
            baseContentUri = BaseContentProvider.withNotify(baseContentUri, notify);
        }
        if (account != null) {
            baseContentUri = BaseContentProvider.withAccount(baseContentUri, account);
        }
        if (groupBy != null) {
            baseContentUri = BaseContentProvider.withGroupBy(baseContentUri, groupBy);
        }
        if (limit != null) {
            baseContentUri = BaseContentProvider.withLimit(baseContentUri, String.valueOf(limit));
        }
        return baseContentUri;
    }

    public Uri buildUriFor(String account) {
        Uri baseContentUri = getContentUri(account);
        if (notify != null) {
            baseContentUri = BaseContentProvider.withNotify(baseContentUri, notify);
        }
        if (this.account != null) {
            baseContentUri = BaseContentProvider.withAccount(baseContentUri, this.account);
        }
        if (groupBy != null) {
            baseContentUri = BaseContentProvider.withGroupBy(baseContentUri, groupBy);
        }
        if (limit != null) {
            baseContentUri = BaseContentProvider.withLimit(baseContentUri, String.valueOf(limit));
        }
        return baseContentUri;
    }

    public int delete(ContentResolver contentResolver) {
        return contentResolver.delete(buildUri(), getSelection(), getSelectionArgs());
    }

    public int delete(String account, ContentResolver contentResolver) {
        // Uses getContentUri(account) directly, so notify, group by, limit and any account from
        // setAccount are not applied, unlike delete(ContentResolver).
        return contentResolver.delete(getContentUri(account), getSelection(), getSelectionArgs());
    }

}
