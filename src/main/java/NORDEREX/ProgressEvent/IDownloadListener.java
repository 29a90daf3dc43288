package NORDEREX.ProgressEvent;

import java.util.EventListener;

// Implemented by the objects that want to be told of the progress of Main's downloads.
public interface IDownloadListener extends EventListener {

    void downloadEventOccured(DownloadEvent e);
}
