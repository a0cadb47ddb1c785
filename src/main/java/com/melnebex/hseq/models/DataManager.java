package com.melnebex.hseq.models;

/**
 * Process-wide holder of the side menu built at login; nothing here is persisted.
 */
public class DataManager {

    private static DataManager instance;

    private Sidebar sidebar;

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public Sidebar getSidebar() {
        return sidebar;
    }

    public void setSidebar(Sidebar sidebar) {
        this.sidebar = sidebar;
    }
}
