package com.caltelin.tabgame.client;

import android.util.Log;

import com.caltelin.tabgame.exceptions.JsonClientException;
import com.caltelin.tabgame.response.Response;
import com.caltelin.tabgame.response.ResponseFactory;
import com.caltelin.tabgame.system.ServerUrlMapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Client that sends the use case parameters and all added files together as one multipart request
 * body.
 */
public class FileUploadClient<R extends Response, RF extends ResponseFactory<R>> extends
        AbstractJsonClient<R, RF> {

    private static final String LOG_TAG = FileUploadClient.class.getCanonicalName();

    /**
     * Files stay here across sends until removed or cleared. Adding under a key already in use
     * replaces the earlier file.
     */
    private final Map<String, FileBody> files = new HashMap<String, FileBody>();

    public FileUploadClient(RF responseFactory) {
        super(responseFactory);
    }

    public FileUploadClient(RF responseFactory, boolean changeKeys) {
        super(responseFactory, changeKeys);
    }

    /**
     * Add a file to the request
     * 
     * @param key
     *            key, under which the file is to be added
     * @param file
     *            the file
     * @param mimeType
     *            the mimeType, can be <code>null</code> to use the default
     */
    public void addFile(String key, File file, String mimeType) {
        FileBody fileBody = null;
        // Without a mime type, FileBody's own default content type is used.
        if (mimeType != null) {
            fileBody = new FileBody(file, mimeType);
        } else {
            fileBody = new FileBody(file);
        }
        this.files.put(key, fileBody);
    }

    /**
     * Add a file to the request
     * 
     * @param key
     *            key, under which the file is to be added
     * @param file
     *            the file
     */
    public void addFile(String key, File file) {
        addFile(key, file, null);
    }

    /**
     * Remove a file from the request
     * 
     * @param key
     *            the key under which the file was added
     */
    public void removeFile(String key) {
        this.files.remove(key);
    }

    /**
     * Clears the internal file list
     */
    public void clearFiles() {
        this.files.clear();
    }

    /**
     * @return the files
     */
    protected Map<String, FileBody> getFiles() {
        // Returns the live map, so changes made through it affect the next request.
        return files;
    }

    /*
     * Builds a multipart entity from the use case parameters and the added
     * files.
     */
    @Override
    protected HttpEntity createHttpEntity(ServerUrlMapper.UseCase useCase) throws JsonClientException {
        // Parameters become string parts first, then every added file becomes a part under its
        // key.
        MultipartEntity e = new MultipartEntity();
        Map<String, String> tmp = getUseCaseParams(useCase);
        Log.d(LOG_TAG, "Using the following parameters " + tmp);
        for (Map.Entry<String, String> p : tmp.entrySet()) {
            try {
                e.addPart(p.getKey(), new StringBody(p.getValue()));
            } catch (UnsupportedEncodingException e1) {
                // A failure on any one parameter aborts the whole entity.
                throw new JsonClientException("Unable to create HttpEntity from parameters " + tmp, e1);
            }
        }
        Log.d(LOG_TAG, "Using the following files " + getFiles().entrySet());
        for (Map.Entry<String, FileBody> i : getFiles().entrySet()) {
            e.addPart(i.getKey(), i.getValue());
        }
        return e;
    }
}
