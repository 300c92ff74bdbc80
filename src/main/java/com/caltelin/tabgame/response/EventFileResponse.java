package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;
import com.caltelin.tabgame.interfaces.IServerFile;

/**
 * Immutable holder for one server file entry. Any field may be null when the server left it out.
 */
public class EventFileResponse implements IServerFile {

    private final String fileName;

    private final String fileDir;

    private final Long fileSize;

    private final String fileUrl;

    /**
     * special constructor for creating eventFiles from fileList (path is not available)
     * 
     * @param fileName
     * @param fileDir
     * @param fileSize
     * @param fileUrl
     * @throws ResponseException
     */
    public EventFileResponse(String fileName, String fileDir, Long fileSize, String fileUrl) throws ResponseException {
        this.fileName = fileName;
        this.fileDir = fileDir;
        this.fileSize = fileSize;
        this.fileUrl = fileUrl;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFileDir() {
        return fileDir;
    }

    @Override
    public Long getFileSize() {
        return fileSize;
    }

    @Override
    public String getFileUrl() {
        return fileUrl;
    }
}
