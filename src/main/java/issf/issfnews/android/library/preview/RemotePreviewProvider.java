/*
 * Downloads a folio's preview image over HTTP, decodes it into a ref-counted bitmap and scales it
 * to the descriptor's width and height. It returns null on a missing connection, a non-2xx status,
 * an I/O error or undecodable bytes. getPreview calls download, which reads the body in
 * BUFFER_SIZE chunks and checks for interruption after each read, then decodes and checks for
 * interruption once more before scaling. Each intermediate bitmap reference is released when it is
 * dropped, so only the returned reference stays held, and it belongs to the caller.
 */
package issf.issfnews.android.library.preview;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.image.BitmapFactory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a folio's preview image from the distribution server and scales it to the
 * descriptor's dimensions.
 */
class RemotePreviewProvider implements PreviewProvider {

    /**
     * Each read asks for at most 8192 bytes; the body grows in a ByteArrayOutputStream with no
     * size limit.
     */
    private static final int BUFFER_SIZE = 8192;

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Returns null when the image cannot be had or decoded. The download checks for interruption
     * between reads, so a cancelled load stops early.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        // This URL only appears in the log messages; the actual connection comes from
        // getConnectionForLibraryPreview inside download.
        final String url = _distributionService.getLibraryPreviewURL(descriptor.folio, descriptor.orientation);
        final byte[] data = download(url, descriptor);
        if (data == null) {
            return null;
        }

        final RefCountedBitmap decoded = _bitmapFactory.decodeByteArray(data, 0, data.length);
        if (decoded == null) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Remote Provider] [%s] Could not decode %d bytes from %s.", descriptor, data.length, url);
            return null;
        }
        // Thread.interrupted clears the interrupt flag, so the exception is what carries the
        // cancellation onward, and the decoded bitmap is released first so its reference is not
        // left held.
        if (Thread.interrupted()) {
            decoded.release();
            throw new InterruptedException();
        }

        // createScaledBitmap returns the argument itself when the size already matches.
        final RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(decoded,
                descriptor.dimensions.width, descriptor.dimensions.height);
        // When scaling produced a new bitmap, the decoded one is no longer needed; when the same
        // object came back, releasing it would drop the reference being returned.
        if (scaled != decoded) {
            decoded.release();
        }
        return scaled;
    }

    /**
     * @return the response body, or null on a network error or a non-2xx answer
     */
    private byte[] download(String url, PreviewDescriptor descriptor) throws InterruptedException {
        HttpURLConnection connection = null;
        try {
            connection = _distributionService.getConnectionForLibraryPreview(descriptor.folio, descriptor.orientation);
            // A null connection yields null without a log entry, unlike the status and I/O
            // failures below.
            if (connection == null) {
                return null;
            }

            final int status = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(status)) {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Remote Provider] [%s] HTTP %d for %s.", descriptor, status, url);
                return null;
            }

            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // An interruption thrown here skips the IOException catch, but both finally
                    // blocks still close the stream and disconnect.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    body.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            return body.toByteArray();
        } catch (IOException e) {
            // This covers failures from the status request, the stream open, every read and the
            // close.
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Remote Provider] [%s] Download of %s failed.", descriptor, url);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
