// Stand-in for App Center's ErrorAttachmentLog: a named file sent along with a crash report.
package com.microsoft.appcenter.crashes.ingestion.models;

import java.nio.charset.StandardCharsets;

public class ErrorAttachmentLog {
    private final byte[] data;
    private final String fileName;

    private ErrorAttachmentLog(byte[] data, String fileName) {
        this.data = data;
        this.fileName = fileName;
    }

    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text.getBytes(StandardCharsets.UTF_8), fileName);
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }
}
