package com.belratix.dolphin.model;

/**
 * A stored (off-board) item and how many the player has.
 */
public class UserItem {
    public int itemId;
    public int count;
    public String giftName;
    public int lastStoredTime;
}
