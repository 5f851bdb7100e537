package com.bridatra.palabre.ui.views;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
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
}
