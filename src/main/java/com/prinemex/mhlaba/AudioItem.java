package com.prinemex.mhlaba;

/**
 * A track as the screens list it: its title and its location (a file path or a uri).
 */
public class AudioItem {

    final String title;
    final String location;

    AudioItem(String title, String location) {
        this.title = title;
        this.location = location;
    }
}
