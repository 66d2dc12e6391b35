package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background HTTP queue for the code server, one queue per entry type: 0 bookmarks (urgent), 2
 * scan list (high), 1 history (low), served in that order. Each entry's url is fetched with a GET;
 * the answer fills the entry (content type, title, and as payload the picture of a
 * "cvma/title+png" answer: a UTF title then PNG bytes) and goes to the listener's
 * handleRecordEvent with 0 for success, 1 for an HTTP error status, 3 for a malformed answer, 6
 * when the server cannot be reached and 7 when the connection is not allowed. When the scan list
 * queue runs empty, its last entry goes once more with 8.
 */
public final class ContentFetcher implements Runnable {

    private static ContentFetcher instance = null;

    private final Vector[] queues = { new Vector(), new Vector(), new Vector() };
    private AppResources listener;
    private boolean stopped = false;

    public static final ContentFetcher getInstance() {
        if (instance == null) {
            instance = new ContentFetcher();
            new Thread(instance).start();
        }
        return instance;
    }

    /**
     * Ends the worker after its current request; queued entries are dropped.
     */
    public static final void shutdown() {
        if (instance != null) {
            synchronized (instance) {
                instance.stopped = true;
                instance.notifyAll();
            }
            instance = null;
        }
    }

    public final void setListener(AppResources listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 when the entry is queued, -1 otherwise.
     */
    public final synchronized int enqueue(RecordEntry entry) {
        if (stopped || entry == null || entry.getType() < 0 || entry.getType() > 2) {
            return -1;
        }
        queues[entry.getType()].addElement(entry);
        notifyAll();
        return 0;
    }

    public final synchronized void clearUrgent() {
        queues[0].removeAllElements();
    }

    public final synchronized void clearLowQueue() {
        queues[1].removeAllElements();
    }

    public final synchronized void clearHighQueue() {
        queues[2].removeAllElements();
    }

    private synchronized RecordEntry next() {
        while (!stopped) {
            for (int i = 0; i < 3; i++) {
                Vector queue = queues[i == 1 ? 2 : i == 2 ? 1 : 0];
                if (!queue.isEmpty()) {
                    RecordEntry entry = (RecordEntry) queue.firstElement();
                    queue.removeElementAt(0);
                    return entry;
                }
            }
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    public final void run() {
        RecordEntry entry;
        while ((entry = next()) != null) {
            int code = fetch(entry);
            if (stopped || listener == null) {
                continue;
            }
            listener.handleRecordEvent(code, entry);
            boolean scansDone;
            synchronized (this) {
                scansDone = entry.getType() == 2 && queues[2].isEmpty();
            }
            if (scansDone) {
                listener.handleRecordEvent(8, entry);
            }
        }
    }

    private int fetch(RecordEntry entry) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(entry.getUrl());
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return 1;
            }
            String type = connection.getType();
            in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            entry.setContentType(type == null ? "" : type);
            readAnswer(entry, body.toByteArray());
            return 0;
        } catch (DecodeException e) {
            return 3;
        } catch (SecurityException e) {
            return 7;
        } catch (IOException e) {
            return 6;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void readAnswer(RecordEntry entry, byte[] body) throws DecodeException {
        if (entry.getContentType().compareTo("cvma/title+png") != 0) {
            entry.setTitle(new String(body));
            return;
        }
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
            entry.setTitle(data.readUTF());
            byte[] png = new byte[data.available()];
            data.readFully(png);
            entry.setPayload(png);
        } catch (IOException e) {
            throw new DecodeException(this, "malformed title+png answer");
        }
    }
}
