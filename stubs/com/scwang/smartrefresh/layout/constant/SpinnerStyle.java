// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout): how a footer shows
// while it is pulled; Scale grows it with the pull.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Scale
}
