package NORDEREX.ProgressEvent;

import java.net.URL;
import java.util.EventObject;

// A step of one file's download: type 0 started, 1 bytes received, 2 finished.
// The source is the URL of the folder the file is downloaded from.
public class DownloadEvent extends EventObject {

    private int type;
    private int totalSize;
    private int alreadyDownloaded;
    private String fileName;

    public DownloadEvent(int type, int totalSize, int alreadyDownloaded, String fileName, URL source) {
        super(source);
        this.type = type;
        this.totalSize = totalSize;
        this.alreadyDownloaded = alreadyDownloaded;
        this.fileName = fileName;
    }

    public int getType() {
        return type;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public String getFileName() {
        return fileName;
    }
}
