package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatra.palabre.R;

/**
 * Supplies the cards of the 4x2 widget's stack: its articles as Widget44Service lists them, each card with a share
 * button. Through
 * Widget42's click template a card opens its article and the button shares it (data
 * palabrewidget://open|share/&lt;article id&gt;).
 */
public class Widget42Service extends Widget44Service {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackFactory(getApplicationContext(), intent);
    }

    private class StackFactory extends WidgetViewFactory {

        StackFactory(Context context, Intent intent) {
            super(context, intent);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = super.getViewAt(position);
            if (position < getCount()) {
                long id = cursor.getId();
                rv.setViewVisibility(R.id.share, View.VISIBLE);
                rv.setOnClickFillInIntent(R.id.content, new Intent().setData(Uri.parse("palabrewidget://open/" + id)));
                rv.setOnClickFillInIntent(R.id.share, new Intent().setData(Uri.parse("palabrewidget://share/" + id)));
            }
            return rv;
        }
    }
}
