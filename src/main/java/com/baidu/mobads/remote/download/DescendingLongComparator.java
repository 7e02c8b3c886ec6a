package com.baidu.mobads.remote.download;

import java.util.Comparator;

/**
 * Orders Long values largest first. Elements of any other type throw ClassCastException.
 */
final class DescendingLongComparator implements Comparator {

    public int compareDescending(Long o1, Long o2) {
        final Long l1 = (Long) o1;
        final Long l2 = (Long) o2;
        int result = l2.compareTo(l1);
        return result;
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        return  compareDescending((Long)arg0, (Long)arg1);
    }
}
