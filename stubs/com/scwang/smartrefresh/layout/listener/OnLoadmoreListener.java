// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout): called when a pull up
// at the end of the content starts loading more (only while load-more is enabled).
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {

    void onLoadmore(RefreshLayout refreshlayout);
}
