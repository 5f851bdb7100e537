/*
 * Orders extensions so that installed ones come before uninstalled ones. Among installed ones, RSS
 * comes first, then Feedly, then the rest.
 */
package com.bridatra.palabre.ui.activity;

import com.bridatra.palabre.core.palabreapi.data.Extension;
import com.bridatra.palabre.extension.ExtensionComponents;

import java.util.Comparator;

class ExtensionComparator implements Comparator{ final FeaturedExtensionsActivity activity; ExtensionComparator(FeaturedExtensionsActivity activity) { this.activity=activity; }

        @Override
        public int compare(Object lhs, Object rhs) {
            // The comparator is raw, so any argument that is not an Extension fails here with a
            // ClassCastException.
            Extension left = (Extension) lhs;
            Extension right = (Extension) rhs;

            return compareExtensions(left, right);
        }

        public int compareExtensions(final Extension left, final Extension right) {
            int result = 0;

            if (left.isInstalled() && right.isInstalled()) {
                int rank = 0;
                int rank2 = 0;

                if (right.getCname().equals(ExtensionComponents.RSS.flattenToString()))
                    rank = 2;

                if (right.getCname().equals(ExtensionComponents.FEEDLY.flattenToString()))
                    rank = 1;

                if (left.getCname().equals(ExtensionComponents.RSS.flattenToString()))
                    rank2 = 2;

                if (left.getCname().equals(ExtensionComponents.FEEDLY.flattenToString()))
                    rank2 = 1;

                // Example: left is RSS and right is Feedly, so rank is 1 and rank2 is 2, giving 1
                // - 2 = -1 and putting RSS first. Two other installed extensions both rank 0 and
                // compare equal.
                result = rank - rank2;
            } else if (left.isInstalled()) {
                result = -1;
            } else if (right.isInstalled()) {
                result = 1;
            }

            // Two uninstalled extensions also return 0 and compare equal.
            return result;
        }
    }
