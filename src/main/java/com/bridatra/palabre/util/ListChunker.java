package com.bridatra.palabre.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list into consecutive sublists.
 */
public class ListChunker {

    /**
     * Views of at most size elements each, in order; the last one may be shorter.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return parts;
    }
}
