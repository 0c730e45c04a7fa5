package com.belratix.app.model;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * The player's board: its size and the ids of the items placed on it.
 */
public class Board {
    public int width;
    public int height;
    public ArrayList<Integer> itemIds = new ArrayList<Integer>();

    public Board(StormHashMap data) {
        width = data.getInt("width");
        height = data.getInt("height");
        if (data.getArray("items") != null) {
            for (Object itemId : data.getArray("items")) {
                itemIds.add(((Number) itemId).intValue());
            }
        }
    }
}
