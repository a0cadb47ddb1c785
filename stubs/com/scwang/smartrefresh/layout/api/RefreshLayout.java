// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout): the layout as its
// listeners receive it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    void setEnableRefresh(boolean enable);

    void setEnableLoadmore(boolean enable);

    void autoRefresh();

    void finishRefresh(boolean success);

    void finishLoadmore(boolean success);
}
