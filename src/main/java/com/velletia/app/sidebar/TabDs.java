package com.velletia.app.sidebar;

/**
 * Tab object class. describes one tab with all important information
 * 
 */
public class TabDs {

    /**
     * titleRef is a string resource id. imageRef is the normal drawable, and selectedRef is the
     * drawable shown while this tab's action is highlighted.
     */
    private int titleRef;

    private int imageRef;

    private int selectedRef;

    private TabAction action;

    /**
     * create tab object
     * 
     * @param titleRef
     * @param imageRef
     * @param selectedRef
     * @param action
     */
    public TabDs(int titleRef, int imageRef, int selectedRef, TabAction action) {
        super();
        this.titleRef = titleRef;
        this.imageRef = imageRef;
        this.action = action;
        this.selectedRef = selectedRef;
    }

    /**
     * getter for title ref
     * 
     * @return int
     */
    public int getTitleRef() {
        return titleRef;
    }

    /**
     * setter for title ref
     * 
     * @param titleRef
     */
    public void setTitleRef(int titleRef) {
        this.titleRef = titleRef;
    }

    /**
     * getter for image ref
     * 
     * @return int
     */
    public int getImageRef() {
        return imageRef;
    }

    /**
     * setter for image ref
     * 
     * @param imageRef
     */
    public void setImageRef(int imageRef) {
        this.imageRef = imageRef;
    }

    /**
     * return associated action
     * 
     * @return Action
     */
    public TabAction getAction() {
        return action;
    }

    /**
     * set action
     * 
     * @param action
     */
    public void setAction(TabAction action) {
        this.action = action;
    }

    /**
     * Setter changes show only when the adapter redraws, for example after setHighlighAction.
     */
    public void setSelectedRef(int selectedRef) {
        this.selectedRef = selectedRef;
    }

    public int getSelectedRef() {
        return selectedRef;
    }

}
