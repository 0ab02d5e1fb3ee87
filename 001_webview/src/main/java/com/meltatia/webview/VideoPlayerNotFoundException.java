/*
 * Checked exception that VideoPlayerManager throws when a videoId has no player.
 */
package com.meltatia.webview;

class VideoPlayerNotFoundException extends Exception {

    public VideoPlayerNotFoundException(String errorMessage) {
        super(errorMessage); 
    }
}
