/*
 * Orders Long values from largest to smallest by swapping the operands of the natural comparison,
 * so sorting 1, 3, 2 gives 3, 2, 1.
 */
package com.baidu.mobads.remote.download;

import java.util.Comparator;

final class DescendingLongComparator implements Comparator<Long> {

    public int compareDescending(Long o1, Long o2) {
        return o2.compareTo(o1);
    }

    @Override
    public int compare(Long arg0, Long arg1) {
        return compareDescending(arg0, arg1);
    }
}
