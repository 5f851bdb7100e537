package com.bridatra.palabre.ui.views;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EdgeEffect;

/**
 * Tints the glow a list shows when it is pulled past its ends.
 */
public class ListViewUtils {

    public static void setEdgeEffectColor(RecyclerView list, final int color) {
        list.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect effect = new EdgeEffect(view.getContext());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    effect.setColor(color);
                }
                return effect;
            }
        });
    }

    /**
     * A list of either kind: a RecyclerView, or an AbsListView (tinted from Android 10, where it has a setter).
     */
    public static void setEdgeColor(View list, int color) {
        if (list instanceof RecyclerView) {
            setEdgeEffectColor((RecyclerView) list, color);
        } else if (list instanceof AbsListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((AbsListView) list).setEdgeEffectColor(color);
        }
    }
}
