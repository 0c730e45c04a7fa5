/*
 * Builds image URLs from the API address by keeping everything up to its last slash and appending
 * "images/", a folder and the file name.
 */
package com.belratix.dolphin.utilities;

/**
 * Image URLs, beside the server API's address (the storm.api.url setting).
 */
public class ImageUtilExtensions {

    public static String itemThumbnailImageUrlWithFileName(String fileName) {
        return imageBaseUrl() + "items/" + fileName;
    }

    public static String questThumbnailImageUrlWithFileName(String fileName) {
        return imageBaseUrl() + "quests/" + fileName;
    }

    private static String imageBaseUrl() {
        String apiUrl = System.getProperty("storm.api.url", "https://api.game.example/api.php");
        // The system property is read on every call, so a test that changes storm.api.url changes
        // image URLs at once; the file x.png in items becomes the API folder plus
        // "images/items/x.png".
        return apiUrl.substring(0, apiUrl.lastIndexOf('/') + 1) + "images/";
    }
}
