/*
 * Exposes a server file's directory, name, size and URL through four getters.
 */
package com.caltelin.tabgame.interfaces;

public interface IServerFile {
    String getFileDir();

    String getFileName();

    Long getFileSize();

    String getFileUrl();
}
