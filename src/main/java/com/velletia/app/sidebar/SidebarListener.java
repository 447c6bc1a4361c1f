package com.velletia.app.sidebar;

/**
 * callback interface for onselected menu tabs in sidemenu
 */
public interface SidebarListener {

    /**
     * on tab selected callback
     * @param action
     */
    void onTabSelected(TabAction action);

}
