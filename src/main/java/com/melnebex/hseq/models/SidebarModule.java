package com.melnebex.hseq.models;

/**
 * One entry of assets/SidebarModules.plist: id, string and drawable names, the Fragment class to
 * open (null for built-in actions) and the visibility flag with its optional preference key.
 */
public class SidebarModule {

    private String id;
    private String titleKey;
    private String iconKey;
    private String className;
    private boolean visible;
    private String visiblePrefKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getVisiblePrefKey() {
        return visiblePrefKey;
    }

    public void setVisiblePrefKey(String visiblePrefKey) {
        this.visiblePrefKey = visiblePrefKey;
    }
}
