/*
 * Actions a side menu entry can trigger, compared to pick the highlight.
 */
package com.velletia.app.sidebar;

/**
 * Tab actions
 * 
 */
public enum TabAction {
    WEATHER, MANAGE, PHOTO, SHOP, PLAY, SETTINGS, IMPRESSUM;
}
