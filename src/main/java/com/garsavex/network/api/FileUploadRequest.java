package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.network.FileBody;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Base for uploads whose whole body is a single file sent with POST.
 */
abstract class FileUploadRequest<T extends ApiResponse> extends ApiRequest<T> {

    private static final long   serialVersionUID = -1921150590764810945L;
    static final         String MIME_IMAGE_JPEG  = "image/jpeg";
    static final         String MIME_APPLICATION_BINARY  = "application/octet-stream";

    /**
     * Creates a request suitable for uploading a file.
     *
     * @param context The application context
     * @param language The user's language
     * @param file The file that has to be uploaded
     * @param mimetype The mime type of the file
     */
    FileUploadRequest(Context context, Language language, File file, String mimetype) {
        super(context, language);

        // The file is wrapped as-is; the mime type string is passed through unchecked.
        setRequestBody(new FileBody(file, mimetype));
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }
}
