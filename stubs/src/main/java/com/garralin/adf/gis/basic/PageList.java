// Stand-in for the platform's PageList: one page of rows and the total count.
package com.garralin.adf.gis.basic;

import java.util.List;

public class PageList<T> {
    private final List<T> list;
    private final long total;

    public PageList(List<T> list, long total) {
        this.list = list;
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }
}
