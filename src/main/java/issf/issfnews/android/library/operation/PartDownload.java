/*
 * Downloads one folio part's zip archive over HTTP into a temp file chosen by _key, checks its
 * MD5, unpacks it under the part's root directory, then marks the part installed and deletes the
 * temp file. doWork is the entry point: it records the server version as installed, persists the
 * part and runs doProgressiveDownload, which calls download, validate and extract in that order.
 * download resumes from the temp file's length when responses allow ranges. Between chunks it
 * honours pause, cancel and suspension from Operation by closing the connection and reconnecting
 * after resume. Progress counts downloaded, validated and extracted bytes against the part's
 * download size, and updates are throttled to one per 250 ms unless final.
 */
package issf.issfnews.android.library.operation;

import issf.issfnews.android.ViewerExceptionCode;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.library.operation.exceptions.DistributionException;
import issf.issfnews.android.library.operation.exceptions.PartDownloadException;
import issf.issfnews.android.logging.LoggingService;
import issf.issfnews.android.logging.LoggingService.ClientEvent;
import issf.issfnews.android.logging.LoggingService.ClientEventErrorType;
import issf.issfnews.android.logging.LoggingService.ClientEventPayload;
import issf.issfnews.android.logging.LoggingService.ClientEventUnderlyingReason;
import issf.issfnews.android.model.Content;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.persistence.PostConstruct;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.HttpUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Represents the steps necessary to download a single {@link FolioPart}:
 * download, validation and extraction.
 *
 */
public class PartDownload extends Operation<PartDownload.Progress> implements
        PostConstruct {

    @Inject
    NavigationController _navigationController;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    LoggingService _loggingService;
    @Inject
    DistributionService _distributionService;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;

    /**
     * Set by the constructor; doWork refuses to run when it is null, and postConstruct makes it
     * the operation's owner.
     */
    protected FolioPart<?> _part = null;
    /**
     * Starts true, so the first request asks for a range from the existing temp length;
     * establishConnection updates it from each response code, and while false each connection
     * restarts at byte 0 and a pause truncates the temp file.
     */
    private boolean _serverSupportsRange = true;
    /**
     * Content-Length of the latest response; 0 until a connection is made, which
     * doProgressiveDownload treats as unknown so the download still runs.
     */
    private long _contentLength = 0;
    /**
     * Bytes in the temp file so far, i.e. its length at start plus bytes written this run; passed
     * as the offset for every connection.
     */
    private long _bytesDownloaded = 0;
    /**
     * Time of the last progress update forwarded to Operation; -1 makes the first update always
     * pass the 250 ms check.
     */
    private long _lastProgressTime = -1;

    /**
     * PartDownload constructor
     *
     * @param part
     *            the part to download
     */
    public PartDownload(final FolioPart<?> part) {
        super(true);
        _part = part;
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = true;
    }

    @Override
    public void postConstruct() {
        // The owner is set only after Operation's own post-construction has run, using the part
        // given to the constructor.
        super.postConstruct();
        this.setOwner(_part);
    }

    @Override
    protected void updateProgress(final Progress progress) {

        // This is to save the CPU - restricting update rate of the Progress calculations

        final long currentTime = System.currentTimeMillis();
        // Final progress always passes, so the completed state is never dropped; otherwise, with a
        // last update at 1000 ms, one at 1200 ms is dropped (200 is not over 250) and one at 1260
        // ms is sent and becomes the new reference.
        if (progress.isFinal() || (currentTime - _lastProgressTime > 250)) {
            _lastProgressTime = currentTime;
            super.updateProgress(progress);
        }

    }

    /**
     * @return attached FolioPart
     */
    public FolioPart<?> getPart() {
        return _part;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doWork() throws Throwable {
        // Everything below dereferences the part, so a missing part fails here with a clear
        // message instead of deeper in the download.
        if (_part == null) {
            throw new IllegalStateException("setPart was never called for PartDownload");
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(), _part.getDownloadSize());

        // The server version is recorded as installed before any bytes arrive; cleanUp puts it
        // back to -1 when the operation ends in any state other than FAILED.
        _part.setInstalledVersion(_key, this._part.getCurrentServerVersion());

        try {
            // A persistence failure is only logged, so the download continues with the part's
            // in-memory state.
            _part.persist();
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
        }

        doProgressiveDownload();
    }

    private void doProgressiveDownload() throws Throwable {

        // Reused as a stopwatch so each phase (download, validation, extraction) gets its own
        // verbose timing line.
        long time = System.currentTimeMillis();

        // Resume point: the length of an existing temp file becomes the byte offset requested from
        // the server.
        if (_part.getTempFile(this._key).exists()) {
            _bytesDownloaded = (int) _part.getTempFile(this._key).length();
        }
        _part.persist();

        // Skips the network when the temp file already holds the whole archive, judged against the
        // last Content-Length (0 meaning unknown) and the part's download size (-1 meaning
        // unknown); with size 5000, a 5000-byte temp file goes straight to validation, while 3000
        // bytes resume at offset 3000.
        if ((_contentLength == 0 || _bytesDownloaded < _contentLength)
                && (_part.getDownloadSize() == -1 || _bytesDownloaded < _part
                .getDownloadSize())) {
            try {
                download();
            } catch (final DistributionException e) {
                // 416: requested range not satisfiable
                if (e.getResponseCode() != 416) {

                    // Any other distribution failure is logged as an incomplete download and
                    // rethrown; a 416 falls through so the temp file as it stands goes on to
                    // validation.
                    final ClientEventPayload eventPayload = new ClientEventPayload();
                    eventPayload.message = e.getMessage();
                    _loggingService.createLogBuilder()
                            .setIssueId(this._part.getFolio().getId())
                            .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(this._part.getId())
                            .setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(eventPayload).send();

                    throw e;
                }
            }
        }

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(), System.currentTimeMillis() - time);

        time = System.currentTimeMillis();

        try {
            // A missing MD5 algorithm is only logged, so extraction still goes ahead unchecked; an
            // MD5 mismatch throws from inside validate instead.
            this.validate();
        } catch (final NoSuchAlgorithmException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e);
        }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(), System.currentTimeMillis() - time);

        // Extraction
        time = System.currentTimeMillis();
        this.extract();
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(), System.currentTimeMillis() - time);

        // Finish up
        long totalBytes = System.currentTimeMillis();
        totalBytes = _part.getDownloadSize();

        // All three counts equal the download size, which makes isFinal true, so the throttle in
        // updateProgress always lets this update through.
        final Progress finalProgress = new Progress(_part);
        finalProgress._bytesDownloaded = totalBytes;
        finalProgress._bytesValidated = totalBytes;
        finalProgress._bytesExtracted = totalBytes;
        this.updateProgress(finalProgress);

        // The part is marked installed before the temp file is removed, and deleteTempFiles only
        // logs a failure, so the install stands either way.
        _part.setInstalled(_key, true);
        this.deleteTempFiles();
    }

    @Override
    public Progress getProgress() {
        // Lazily builds progress from the temp file's length under the progress lock, so a paused
        // or restarted operation reports the bytes already on disk before any new data arrives.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                this.resetProgress();
                super.getProgress()._content = _part;
            }

            return super.getProgress();
        }
    }

    @Override
    protected void cleanUp() {
        // Non-failed endings discard the work, resetting the installed version to -1 and deleting
        // the temp file, while a FAILED state leaves both as they are.
        if (!this.getState().equals(OperationState.FAILED)) {
            _part.setInstalledVersion(this._key, -1);
            this.deleteTempFiles();
        }
    }

    private HttpURLConnection establishConnection()
            throws DistributionException, IOException {
        // After a response has shown no range support, every later connection asks from offset 0.
        if (!_serverSupportsRange) {
            _bytesDownloaded = 0;
        }

        final HttpURLConnection connection = _distributionService
                .getConnectionForPartDownload(_part, _bytesDownloaded);

        connection.connect();
        final int responseCode = connection.getResponseCode();

        // A non-success status is logged with the URL and status code and thrown as BAD_RESPONSE
        // before any body is read, so the temp file is not touched.
        if (!HttpUtils.isHttpSuccessful(responseCode)) {
            final ClientEventPayload eventPayload = new ClientEventPayload();
            eventPayload.requestUrl = connection.getURL().toExternalForm();
            eventPayload.httpStatusCode = Integer.toString(responseCode);

            _loggingService.createLogBuilder()
                    .setIssueId(this._part.getFolio().getId())
                    .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setExternalErrorCode(eventPayload.httpStatusCode)
                    .setClientEventErrorType(ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                    .setArticleId(this._part.getId())
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
                    .setPayload(eventPayload).send();

            throw new DistributionException(
                    ViewerExceptionCode.BAD_RESPONSE,
                    "Failed to download " + _part,
                    null,
                    connection.getURL(),
                    responseCode);
        }

        final String contentType = connection.getContentType();

        // The type only has to contain one of the two zip media types, so parameters appended to
        // the header still match; anything else aborts before the temp file is opened.
        if (!contentType.contains("application/vnd.adobe.article+zip")
                && !contentType
                .contains("application/vnd.adobe.folio+zip")) {
            throw new DistributionException(
                    ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE,
                    "Failed to download " + _part + " because contentType was: "
                            + connection.getContentType(),
                    null,
                    connection.getURL(),
                    responseCode);
        }

        // HttpURLConnection reports -1 here when the header is absent.
        _contentLength = connection.getContentLength();
        // The response code decides range support; when it is missing, the offset drops to 0 so
        // download opens the temp file for overwrite rather than append and the full body replaces
        // the partial file.
        _serverSupportsRange = HttpUtils.canSupportRange(responseCode);
        if (!_serverSupportsRange && (_bytesDownloaded != 0)) {
            _bytesDownloaded = 0;
        }

        return connection;
    }

    private void download() throws DistributionException,
            PartDownloadException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;

        try {
            // IOException from connecting or from opening the body becomes NETWORK_UNAVAILABLE,
            // while DistributionException from establishConnection passes straight through.
            try {
                // Lets even try to connect.
                connection = this.establishConnection();
                inputStream = connection.getInputStream();
            } catch (final IOException e) {
                throw new PartDownloadException(
                        ViewerExceptionCode.NETWORK_UNAVAILABLE,
                        "There was a problem establishing a connection to the server for download of "
                                + _part,
                        e);
            }

            try {
                // Appends when resuming from a non-zero offset, otherwise truncates; this must
                // come after establishConnection, which may have reset the offset to 0.
                if (_bytesDownloaded > 0) {
                    outputStream = _streamFactory.createFileOutputStream(
                            _part.getTempFile(this._key), true);
                } else {
                    outputStream = _streamFactory.createFileOutputStream(
                            _part.getTempFile(this._key), false);
                }
            } catch (final IOException e) {

                // Failing to open the temp file counts as a file-system error and is thrown as
                // INTERNAL_FILESYSTEM_EXCEPTION after logging.
                final ClientEventPayload eventPayload = new ClientEventPayload();
                eventPayload.message = e.getMessage();
                _loggingService.createLogBuilder()
                        .setIssueId(this._part.getFolio().getId())
                        .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                        .setClientEventErrorType(ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                        .setArticleId(this._part.getId())
                        .setClientEventUnderlyingReason(ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                        .setPayload(eventPayload).send();
                throw new PartDownloadException(
                        ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                        "There was a problem opening the temp file for download of "
                                + _part,
                        e);
            }

            // Data moves in 10240-byte chunks; each chunk is written, counted and reported, then
            // followed by an interruption check, so a pause takes effect within one chunk.
            final byte[] bytes = new byte[10240];
            while (true) {
                int byteOrEof = -1;

                try {
                    byteOrEof = inputStream.read(bytes);
                } catch (final IOException e) {
                    // A read failure mid-stream keeps the bytes already written in the temp file,
                    // whose length becomes the offset for a later attempt.
                    final ClientEventPayload eventPayload = new ClientEventPayload();
                    eventPayload.message = e.getMessage();
                    _loggingService.createLogBuilder()
                            .setIssueId(this._part.getFolio().getId())
                            .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(this._part.getId())
                            .setClientEventUnderlyingReason(ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                            .setPayload(eventPayload).send();

                    throw new PartDownloadException(
                            ViewerExceptionCode.NETWORK_UNAVAILABLE,
                            "Failed during download of " + _part,
                            e);
                }

                // -1 marks end of stream; a read that returns 0 bytes simply loops again.
                if (byteOrEof == -1) {
                    break;
                }

                try {
                    outputStream.write(bytes, 0, byteOrEof);
                } catch (final IOException e) {
                    final ClientEventPayload eventPayload = new ClientEventPayload();
                    eventPayload.message = e.getMessage();
                    _loggingService.createLogBuilder()
                                   .setIssueId(this._part.getFolio().getId())
                                   .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                                   .setClientEventErrorType(ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                                   .setArticleId(this._part.getId())
                                   .setClientEventUnderlyingReason(ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                   .setPayload(eventPayload)
                                   .send();
                    throw new PartDownloadException(
                            ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                            "Failed during writing of downloaded content from "
                                    + _part,
                            e);
                }
                // Advanced only after a successful write, so the offset never runs ahead of the
                // bytes actually in the temp file.
                _bytesDownloaded += byteOrEof;

                // Reuses the shared Progress object and changes only the downloaded count; the
                // throttle in updateProgress keeps this per-chunk call cheap.
                updateProgress(getProgress() != null
                        ? getProgress().update(_bytesDownloaded, null, null)
                        : new Progress(_part)
                        .update(_bytesDownloaded, null, null));

                // if we were interrupted (i.e., wasInterrupted() == true)
                // then we
                // should close our connections, release our resources, and wait
                // for
                // someone to unsuspend us.
                synchronized (this) {
                    if (this.wasInterrupted()) {
                        try {
                            inputStream.close();
                            connection.disconnect();

                            // Without range support the reconnect restarts at byte 0, so the temp
                            // file is reopened truncated to keep its contents in step with the new
                            // offset.
                            if (!_serverSupportsRange) {
                                outputStream.close();

                                outputStream = _streamFactory
                                        .createFileOutputStream(
                                                _part.getTempFile(this._key),
                                                false);
                            }
                        } catch (final IOException e) {
                            // if we're supposed to be terminating, not much we
                            // can do
                            // if we can't clean up
                        }

                        // A pause blocks here until resume and then reconnects from the current
                        // offset; an interrupt during the wait becomes cancellation (after
                        // cleanUp) or suspension.
                        if (isPaused()) {

                            try {
                                this.waitForResume();
                            } catch (final InterruptedException e) {
                                if (isCancelled()) {
                                    this.cleanUp();
                                    throw new CancellationException();
                                } else {
                                    throw new SuspensionException();
                                }
                            }

                            // make sure we can still connect, etc.
                            try {
                                // The new connection replaces the closed one, and
                                // establishConnection may reset the offset if the server now
                                // refuses ranges.
                                connection = this.establishConnection();
                                inputStream = connection.getInputStream();
                            } catch (final IOException e) {
                                throw new PartDownloadException(
                                        ViewerExceptionCode.NETWORK_UNAVAILABLE,
                                        "There was a problem establishing a connection to the server for download of "
                                                + _part,
                                        e);
                            }

                        } else {
                            // Interrupted without a pause: cancellation runs cleanUp, which
                            // deletes the temp file unless the state is FAILED, and anything else
                            // is treated as suspension, keeping the partial file for a later
                            // resume.
                            if (isCancelled()) {
                                this.cleanUp();
                                throw new CancellationException();
                            } else {
                                throw new SuspensionException();
                            }
                        }

                    }
                }

            }

            // After a normal end of stream, if fewer bytes were counted than the download size,
            // the downloaded count is raised to the total so the download phase reads as complete.
            if (getProgress() != null
                    && getProgress()._bytesDownloaded < getProgress()._totalBytes
                    && !this.isCancelled() && !this.isSuspended()) {
                this.updateProgress(getProgress().update(getProgress()._totalBytes, null, null));
            }
        } finally {
            // Streams and connection are released on every exit, including the cancellation and
            // suspension throws; close errors are ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final IOException e) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hashes the whole temp file with MD5 in 10240-byte reads, checking for interruption after
     * each chunk, and then compares the lowercase hex digest with the part's expected MD5.
     */
    private void validate() throws NoSuchAlgorithmException, PartDownloadException, InterruptedException {
        final MessageDigest checksum = _streamFactory.getMD5Digest();
        InputStream inputStream = null;
        final int bufferSize = 10240;

        try {
            inputStream = _streamFactory.createFileInputStream(_part.getTempFile(this._key));

            int bytesRead = 0;
            final byte[] bytes = new byte[bufferSize];

            do {
                bytesRead = inputStream.read(bytes);

                // Only positive reads feed the digest, and the loop ends when read returns -1.
                if (bytesRead > 0) {
                    checksum.update(bytes, 0, bytesRead);
                    this.checkForInterruption();
                }
            } while (bytesRead != -1);

        } catch (final IOException e) {

            final ClientEventPayload eventPayload = new ClientEventPayload();
            eventPayload.message = e.getMessage();
            _loggingService.createLogBuilder()
                    .setIssueId(this._part.getFolio().getId())
                    .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(ClientEventErrorType.VALIDATE)
                    .setArticleId(this._part.getId())
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                    .setPayload(eventPayload).send();

            throw new PartDownloadException(
                    ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "There was a problem accessing the local temp file for " + _part,
                    e);
        } finally {
            // In finally, so the validation count reaches the total even when reading fails part
            // way.
            if (getProgress()._bytesValidated < getProgress()._totalBytes) {
                this.updateProgress(getProgress().update(null, getProgress()._totalBytes, null));
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                }
            }
        }

        final byte[] digest = checksum.digest();
        checksum.reset();
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
        // gives ff), so the 16-byte MD5 digest yields a 32-character string.
        final StringBuilder sb = new StringBuilder(digest.length * 2);
        final Formatter formatter = new Formatter(sb);
        for (final byte b : digest) {
            formatter.format("%02x", b);
        }
        final String md5 = sb.toString();
        formatter.close();


        // Stage folios skip the comparison; on a mismatch the temp file is deleted so no later
        // attempt resumes from a file that failed the check.
        if (!_part.getFolio().isStage() && !md5.equals(_part.getMd5())) {
            _loggingService.createLogBuilder()
                    .setIssueId(this._part.getFolio().getId())
                    .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(ClientEventErrorType.VALIDATE)
                    .setArticleId(this._part.getId())
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.MD5_MISMATCH).send();
            try {
                _part.getTempFile(this._key).delete();
            } catch (final IOException e) {
            }

            throw new PartDownloadException(
                    ViewerExceptionCode.INVALID_MD5,
                    "MD5 check failed for " + _part.getId());

        }
    }

    /**
     * Unzips the temp file entry by entry into the part's root, creating parent directories and
     * replacing existing files, with an interruption check before each entry and after each write.
     */
    private void extract() throws PartDownloadException, InterruptedException {
        ZipInputStream zipInputStream = null;
        OutputStream fileOutputStream = null;
        StreamFactory.MonitoredInputStream monitoredInputStream = null;
        final int bufferSize = 10240;

        try {
            // The zip stream reads through the monitored file stream, and both are closed on
            // success and again, with errors ignored, in finally.
            monitoredInputStream = _streamFactory
                    .createMonitoredFileInputStream(_part.getTempFile(this._key), bufferSize);
            zipInputStream = _streamFactory
                    .createZipInputStream(monitoredInputStream);

            final byte[] buffer = new byte[bufferSize];
            ZipEntry entry = null;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                int readCount = -1;
                final String entryName = entry.getName();

                this.checkForInterruption();

                // The destination is the root plus the raw entry name, so an entry ../x resolves
                // outside the root and is skipped below, while a/b.png lands at root/a/b.png.
                final File dest = _fileUtils
                        .createFile(_part.getRoot().getAbsolutePath()
                                + File.separator + entryName);

                // skip entries that would end up outside the part's root
                if (!dest.getCanonicalPath().startsWith(
                        _part.getRoot().getCanonicalPath() + File.separator)) {
                    zipInputStream.closeEntry();
                    continue;
                }

                if (!entry.isDirectory()) {
                    // Parent directories are created because a file entry may come before its
                    // directory entry or have none, and any older file at that path is removed
                    // first.
                    dest.getParentFile().mkdirs();
                    dest.delete();
                    try {
                        fileOutputStream = _streamFactory
                                .createFileOutputStream(dest, false,
                                        bufferSize);
                    } catch (final IOException e) {
                        _loggingService
                                .createLogBuilder()
                                .setIssueId(this._part.getFolio().getId())
                                .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                                .setClientEventErrorType(ClientEventErrorType.EXTRACTION)
                                .setArticleId(this._part.getId())
                                .setClientEventUnderlyingReason(ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                .send();
                        throw new PartDownloadException(
                                ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                "Problem writing " + _part
                                        + " to SD storage location.", e);
                    }

                    this.checkForInterruption();

                    while ((readCount = zipInputStream.read(buffer)) != -1) {
                        try {
                            fileOutputStream.write(buffer, 0, readCount);
                        } catch (final IOException e) {
                            _loggingService
                                    .createLogBuilder()
                                    .setIssueId(this._part.getFolio().getId())
                                    .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                                    .setClientEventErrorType(ClientEventErrorType.EXTRACTION)
                                    .setArticleId(this._part.getId())
                                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                    .send();
                            throw new PartDownloadException(
                                    ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                    "There was a problem writing " + _part + " to SD storage.",
                                    e);
                        }
                        this.checkForInterruption();
                    }

                    if (entryName.equalsIgnoreCase("Folio.xml")) {
                        try {
                            fileOutputStream.close();
                            fileOutputStream = null;
                        } catch (final IOException e) {
                        }
                    }

                    // Closing after each entry keeps one output file open at a time, and nulling
                    // it stops finally from closing it twice.
                    if (fileOutputStream != null) {
                        fileOutputStream.close();

                        fileOutputStream = null;
                    }
                } else {
                    // Directory entries only create the directory and write nothing.
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                }

                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            monitoredInputStream.close();
        } catch (final ZipException e) {
            _loggingService
                    .createLogBuilder()
                    .setIssueId(this._part.getFolio().getId())
                    .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(ClientEventErrorType.EXTRACTION)
                    .setArticleId(this._part.getId())
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
                    .send();
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                    "There was a problem extracting " + _part,
                    e);
        } catch (final IOException e) {
            final ClientEventPayload eventPayload = new ClientEventPayload();
            eventPayload.message = e.getMessage();
            _loggingService
                    .createLogBuilder()
                    .setIssueId(this._part.getFolio().getId())
                    .setClientEvent(ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(ClientEventErrorType.EXTRACTION)
                    .setArticleId(this._part.getId())
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
                    .send();
            throw new PartDownloadException(
                    ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                    "There was a problem extracting " + _part,
                    e);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (final IOException e) {
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final IOException e) {
                }
            }

            if (monitoredInputStream != null) {
                try {
                    monitoredInputStream.close();
                } catch (final IOException e) {
                }
            }

            // Extraction progress is raised to the total on every exit, which also makes the
            // progress final so the throttle lets it through.
            if (getProgress()._bytesExtracted < getProgress()._totalBytes) {
                this.updateProgress(getProgress().update(null, null, getProgress()._totalBytes));
            }
        }
    }

    /**
     * A deletion failure is logged and not thrown, so cleanUp and the finishing step always run to
     * their end.
     */
    private void deleteTempFiles() {
        try {
            _part.getTempFile(this._key).delete();
        } catch (final IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    /**
     * Rebuilds progress from disk: downloaded bytes equal the temp file's length (File.length
     * gives 0 for a missing file), and validation and extraction restart at 0; if the temp file
     * path cannot be resolved, no progress is set.
     */
    private void resetProgress() {
        File tempFile;
        try {
            tempFile = _part.getTempFile(this._key);
        } catch (final IOException e) {
            DpsLog.e(
                    DpsLogCategory.DOWNLOAD,
                    "There was a problem reading the temp progress file for this foliodownload: [%s]",
                    this,
                    e);
            tempFile = null;
        }

        if (tempFile != null) {
            final Progress progress = new Progress(_part);
            progress._bytesDownloaded = tempFile.length();
            progress._bytesValidated = 0;
            progress._bytesExtracted = 0;
            this.setProgress(progress);
        }
    }

    /**
     * Download, validation and extraction progress of a piece of content.
     *
     */
    public static class Progress {
        /**
         * Each phase count runs from 0 up to _totalBytes, so with a 5000-byte part all three end
         * at 5000.
         */
        protected long _bytesDownloaded = 0;
        protected long _bytesValidated = 0;
        protected long _bytesExtracted = 0;
        /**
         * Taken from the content's download size, which doProgressiveDownload treats as unknown
         * when it is -1.
         */
        protected long _totalBytes;
        protected Content<?> _content;

        /**
         * Progress Constructor
         *
         * @param content
         *            attached content
         */
        public Progress(final Content<?> content) {
            _totalBytes = content.getDownloadSize();
            _content = content;
        }

        /**
         * Progress Constructor
         *
         * @param totalBytes
         *            the total bytes
         * @param content
         *            attached content
         */
        protected Progress(final long totalBytes, final Content<?> content) {
            _totalBytes = totalBytes;
            _content = content;
        }

        /**
         * @return attached content
         */
        public Content<?> getContent() {
            return _content;
        }

        /**
         * @return the total bytes
         */
        public long getTotalBytes() {
            return _totalBytes;
        }

        /**
         * @return bytes downloaded
         */
        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        /**
         * @return bytes validated
         */
        public long getBytesValidated() {
            return _bytesValidated;
        }

        /**
         * @return bytes extracted
         */
        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        /**
         * Completion is judged by extraction alone, the last phase; with a total of 5000,
         * extracted 5000 is final whatever the other counts hold.
         */
        public boolean isFinal() {
            return _totalBytes == _bytesExtracted;
        }

        /**
         * Updates the provided non-null values and returns this instance
         */
        public Progress update(final Long bytesDownloaded,
                               final Long bytesValidated, final Long bytesExtracted) {
            // Null leaves a count unchanged, so update(null, 5000L, null) sets only the validated
            // count; returning this lets callers pass the result straight to updateProgress.
            _bytesDownloaded = bytesDownloaded != null ? bytesDownloaded
                    : _bytesDownloaded;
            _bytesValidated = bytesValidated != null ? bytesValidated
                    : _bytesValidated;
            _bytesExtracted = bytesExtracted != null ? bytesExtracted
                    : _bytesExtracted;

            return this;
        }

        @Override
        public Progress clone() {
            // The copy takes its total from the content's current download size rather than this
            // object's _totalBytes, then copies the three counts.
            final Progress progress = new Progress(_content);
            progress._bytesDownloaded = _bytesDownloaded;
            progress._bytesValidated = _bytesValidated;
            progress._bytesExtracted = _bytesExtracted;
            return progress;
        }
    }
}
