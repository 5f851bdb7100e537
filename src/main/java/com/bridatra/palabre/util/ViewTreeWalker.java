/*
 * Visits every descendant of a ViewGroup depth first, calling the visitor on each child before
 * descending into it; the root itself is not visited. Recursion depth follows the depth of the
 * view tree.
 */
package com.bridatra.palabre.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewTreeWalker {

    public static interface ViewVisitor {
        void visit(View view);
    }

    private final ViewVisitor visitor;

    private ViewTreeWalker(final ViewVisitor visitor) {
        this.visitor = visitor;
    }

    public static ViewTreeWalker of(final ViewVisitor visitor) {
        return new ViewTreeWalker(visitor);
    }

    public void walk(final ViewGroup viewGroup) {
        for (int i = 0, n = viewGroup.getChildCount(); i < n; ++i) {
            final View view = viewGroup.getChildAt(i);
            this.visitor.visit(view);
            if (view instanceof ViewGroup) {
                this.walk((ViewGroup) view);
            }
        }
    }
}
