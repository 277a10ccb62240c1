/*
 * Captures the device log into rolling files and uploads them by FTP while the server lists this
 * device. One scheduler thread runs all periodic work: a check of box_debug.json that supplies the
 * FTP host and the uids to capture, a per-minute rollover that closes a file past 300 seconds or
 * 10,000,000 bytes and queues it, and a six-second scan that starts, retries and ends uploads on
 * their own threads. State goes IDLE to WORKING when capture starts, WORKING to STOPPING or IDLE
 * when the uid disappears, and STOPPING to IDLE once the queue drains.
 */
package com.velvilor.playerTV.utils;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.velvilor.playerTV.PlayerApp;
import com.velvilor.playerTV.R;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {

    /**
     * IDLE: no capture and no pending uploads; WORKING: logcat writes the current file; STOPPING:
     * capture ended but queued files remain.
     */
    private enum State {
        IDLE,
        WORKING,
        STOPPING
    }

    /**
     * An entry moves NOT_STARTED to STARTING when scheduled, UPLOADING while it runs, then
     * FINISHED_OK or FINISHED_ERROR.
     */
    private enum UploadStatus {
        NOT_STARTED,
        STARTING,
        UPLOADING,
        FINISHED_OK,
        FINISHED_ERROR
    }

    /**
     * Counts retries after the first failure, so a file gets at most four attempts.
     */
    private static final int MAX_RETRIES = 3;

    private static LogUploader instance = new LogUploader();

    public static LogUploader getInstance() {
        return instance;
    }

    /**
     * State shared by the scheduler thread, which changes it, and the upload threads, which read
     * the FTP host from it.
     */
    private class Model {
        public State state = State.IDLE;
        public long logStartTime;
        public long currentFileSize;
        public Process currentProcess;

        public String server;

        public String currentFileLog;

        /**
         * Closed files awaiting upload; copy-on-write lets the scan walk it while entries are
         * added and removed.
         */
        public List<FileUploadStatus> completeLogs = new CopyOnWriteArrayList<>();

    }

    private class FileUploadStatus {
        public String fileName;
        public UploadStatus status = UploadStatus.NOT_STARTED;
        public int retryCount;

        public FileUploadStatus(String fileName) {
            this.fileName = fileName;
        }
    }

    private Model model;

    private ScheduledExecutorService taskExecutor;

    private LogUploader() {
        // A single thread means checks, rollovers and upload scans never overlap one another.
        this.taskExecutor = new ScheduledThreadPoolExecutor(1);

        this.model = new Model();

        // The first check comes 15 seconds after creation, then one every hour starting an hour
        // in.
        this.taskExecutor.schedule(()->{ checkForUploadStart(); return null; }, 15, TimeUnit.SECONDS);
        this.taskExecutor.scheduleAtFixedRate(this::checkForUploadStart, 1, 1, TimeUnit.HOURS);

        this.taskExecutor.scheduleAtFixedRate(new RollOverRunnable(), 0, 1, TimeUnit.MINUTES);
        this.taskExecutor.scheduleAtFixedRate(new UploadCheckerRunnable(), 0, 6, TimeUnit.SECONDS);
    }

    private void doUpload(String fileName) throws Exception {
        FTPClient ftpClient = null;
        FileInputStream fileInputStream = null;
        try {
            ftpClient = new FTPClient();
            // The host is the one from the last box_debug.json response; the port comes from an
            // app integer resource.
            ftpClient.connect(InetAddress.getByName(this.model.server), PlayerApp.getContext().getResources().getInteger(R.integer.ftpServerDebugPort));
            // A refused login or store raises IOException with the server's reply text, which the
            // caller records as a failed attempt.
            if (!ftpClient.login("debug", "FTP_PASSWORD_PLACEHOLDER")) {
                throw new IOException("FTP login refused: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // Stores under the local base name, so "/x/logs/box_log_7_123.log" lands as
            // "box_log_7_123.log" in the FTP working directory.
            String targetFileName = new File(fileName).getName();
            fileInputStream = new FileInputStream(fileName);
            if (!ftpClient.storeFile(targetFileName, fileInputStream)) {
                throw new IOException("FTP upload refused: " + ftpClient.getReplyString());
            }
        } finally {
            if (ftpClient != null) {
                ftpClient.disconnect();
            }
            VelviLorUtils.close(fileInputStream);
        }
    }

    private void testUpload() {
        new Thread(() -> {
            try {
                File tempFile = File.createTempFile("box_log_", ".log", logsDir());
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write("Test na patkata glavata!\n".getBytes());
                fos.close();

                LogUploader.this.doUpload(tempFile.getAbsolutePath());
                Log.i(TAG.TAG, "Test upload successful.");
            } catch (Exception e) {
                Log.e(TAG.TAG, "Error test upload.", e);
            }
        }).start();
    }

    private void checkForUploadStart() {
        SyncHttpClient client = new SyncHttpClient();
        // SyncHttpClient runs the request and this handler on the scheduler thread, so the model
        // changes below happen there.
        HttpUtils.getFromRoot(client, "box_debug.json", new RequestParams(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.i(TAG.TAG, "Received: " + response.toString());

                JSONArray uids;
                try {
                    // server is stored before uids is read, so a response without uids still
                    // updates the FTP host.
                    LogUploader.this.model.server = response.getString("server");
                    uids = response.getJSONArray("uids");
                } catch (JSONException e) {
                    Log.e(TAG.TAG, "Error parsing json.", e);
                    return;
                }
                Set<Integer> uidSet = new HashSet<>();
                for (int idx = 0; idx < uids.length(); ++idx) {
                    try {
                        // An entry that is not an integer is logged and skipped without dropping
                        // the rest.
                        uidSet.add(uids.getInt(idx));
                    } catch (Exception e) {
                        Log.e(TAG.TAG, "Error reading data for debug.", e);
                    }
                }
                if (uidSet.contains(VelviLorUtils.getUid())) {
                    // Listed device: IDLE starts a fresh capture, STOPPING resumes capture while
                    // earlier files keep uploading, WORKING keeps its current file.
                    if (model.state == State.IDLE) {
                        LogUploader.this.start();
                    } else if (model.state == State.STOPPING) {
                        startNewFile();
                    }
                } else {
                    // Unlisted device: only WORKING is stopped; STOPPING is left to finish its
                    // uploads.
                    if (model.state == State.WORKING) {
                        LogUploader.this.stop();
                    }
                }
            }
        });
    }

    private void stopCurrentFile() {
        // stop log, upload if needed.
        if (this.model.currentProcess != null) {
            // logcat is destroyed first so it no longer writes to the file once it is queued.
            this.model.currentProcess.destroy();
            this.model.currentProcess = null;
        }
        if (this.model.currentFileLog != null) {
            this.model.completeLogs.add(new FileUploadStatus(this.model.currentFileLog));
            this.model.currentFileLog = null;
        }
        this.model.currentFileSize = 0;
        this.model.logStartTime = 0;

    }

    /**
     * The upload scan turns STOPPING into IDLE once every queued file is done.
     */
    private void stop() {
        this.stopCurrentFile();
        if (this.model.completeLogs.size() == 0) {
            this.model.state = State.IDLE;
        } else {
            this.model.state = State.STOPPING;
        }
    }

    public void start() {
        // create dir if needed.
        try {
            File dir = logsDir();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e(TAG.TAG, "Unable to create logs dir.");
                    return;
                }
            } else {
                // Deletes files from any earlier session, including ones never uploaded; a failed
                // clean is only logged and capture still starts.
                FileUtils.cleanDirectory(dir);
            }
        } catch (IOException e) {
            Log.e(TAG.TAG, "Unable to clean directory.", e);
        }
        this.startNewFile();
    }

    private void startNewFile() {
        File targetFile;
        try {
            targetFile = File.createTempFile("box_log_" + VelviLorUtils.getUid() + "_", ".log", logsDir());
            Log.i(TAG.TAG, "Starting new file [" + targetFile.getAbsolutePath() + "]");
        } catch (IOException e) {
            Log.e(TAG.TAG, "Failed to create temporary log file.");
            // The state is left unchanged, so a call from STOPPING stays STOPPING.
            return;
        }
        // WORKING is set even if logToFile then returns null; the empty file is still rolled and
        // queued after 300 seconds.
        this.model.state = State.WORKING;

        this.model.currentFileLog = targetFile.getAbsolutePath();
        this.model.currentProcess = logToFile(targetFile);
        this.model.logStartTime = System.currentTimeMillis();
    }

    private Process logToFile(File targetFile) {
        try {
            Log.e(TAG.TAG, "Outputting log to: [" + targetFile.getAbsolutePath() + "]");
            // -v threadtime adds date, time, pid and tid to each line; *:D keeps debug level and
            // above for every tag.
            Process result = Runtime.getRuntime().exec("logcat -v threadtime -f " + targetFile.getAbsolutePath() + " *:D ");
            Log.i(TAG.TAG, "Log started [" + targetFile.getAbsolutePath() + "]");
            return result;
        } catch (Exception ex) {
            Log.e(TAG.TAG, "Error creating log process.", ex);
        }
        return null;
    }

    private File logsDir() {
        return new File(PlayerApp.getContext().getExternalCacheDir(), "/logs/");
    }

    private class RollOverRunnable implements Runnable {
        @Override
        public void run() {

            if (LogUploader.this.model.state != State.WORKING) {
                Log.i(TAG.TAG, "Current state is: " + LogUploader.this.model.state);
                return;
            }

            // A file that does not exist reads as length 0.
            LogUploader.this.model.currentFileSize = (new File(LogUploader.this.model.currentFileLog)).length();

            // Whole seconds, so 300,999 ms gives 300, which does not yet roll.
            long operationTime = (System.currentTimeMillis() - LogUploader.this.model.logStartTime) / 1000;

            // Because age is checked only once a minute, a file usually lasts between five and six
            // minutes unless it outgrows the size limit first.
            if (LogUploader.this.model.currentFileSize > 10_000_000 || operationTime > 300) {
                // stop file.
                LogUploader.this.stopCurrentFile();
                // start new one.
                LogUploader.this.startNewFile();
            } else {
                Log.i(TAG.TAG, "Current file: " + LogUploader.this.model.currentFileLog + " size: " +
                        LogUploader.this.model.currentFileSize + " logging for: " + operationTime + " sec.");
            }
        }
    }

    private class UploadRunnable implements Runnable {

        private FileUploadStatus target;

        public UploadRunnable(FileUploadStatus target) {
            this.target = target;
            // Set on the scanning thread before the upload thread starts, so the next scan sees
            // STARTING and does not launch the same file twice.
            this.target.status = UploadStatus.STARTING;
        }

        @Override
        public void run() {
            this.target.status = UploadStatus.UPLOADING;
            try {
                Log.i(TAG.TAG, "Starting upload for [" + this.target.fileName + "].");
                LogUploader.this.doUpload(this.target.fileName);
                this.target.status = UploadStatus.FINISHED_OK;
                Log.i(TAG.TAG, "Uploaded [" + this.target.fileName + "] successfully.");
            } catch (Exception e) {
                // Any exception marks the attempt failed, leaving the next scan to retry or give
                // up.
                this.target.status = UploadStatus.FINISHED_ERROR;
                Log.e(TAG.TAG, "Error uploading [" + this.target.fileName + "]", e);
            }
        }
    }

    private class UploadCheckerRunnable implements Runnable {

        @Override
        public void run() {

            List<FileUploadStatus> processedFiles = LogUploader.this.model.completeLogs;
            // Checked before the loop, so IDLE comes on the pass after the last file is removed,
            // up to six seconds later.
            if (processedFiles.size() == 0 && LogUploader.this.model.state == State.STOPPING) {
                // Done with uploading.
                LogUploader.this.model.state = State.IDLE;
            }

            // Walking backwards keeps the indexes of unvisited entries valid when endAttempt
            // removes the current one.
            for (int idx = processedFiles.size() - 1; idx >= 0; --idx) {
                FileUploadStatus target = processedFiles.get(idx);

                if (target.status == UploadStatus.NOT_STARTED) {
                    new Thread(new UploadRunnable(target)).start();
                } else if (target.status == UploadStatus.FINISHED_OK) {
                    endAttempt(processedFiles, idx, target);
                } else if (target.status == UploadStatus.FINISHED_ERROR) {
                    // Example: failures with retryCount 0, 1 and 2 each retry; the fourth failure,
                    // at retryCount 3, gives up.
                    if (target.retryCount < MAX_RETRIES) {
                        Log.e(TAG.TAG, "Failed to upload [" + target.fileName + "]. Retrying...");
                        ++target.retryCount;
                        new Thread(new UploadRunnable(target)).start();
                    } else {
                        Log.e(TAG.TAG, "Failed to upload [" + target.fileName + "] after " + MAX_RETRIES + " attempts. Giving. up.");
                        endAttempt(processedFiles, idx, target);
                    }
                }
            }
        }

        private void endAttempt(List<FileUploadStatus> processedFiles, int idx, FileUploadStatus target) {
            // Runs for both a success and a final failure, so the local file is deleted either
            // way; a failed delete is only logged.
            processedFiles.remove(idx);
            if (!(new File(target.fileName)).delete()) {
                Log.e(TAG.TAG, "Unable to delete [" + target.fileName + "]");
            } else {
                Log.i(TAG.TAG, "Deleted log file [" + target.fileName + "].");
            }
            Log.i(TAG.TAG, "Finished [" + target.fileName + "] with status [" + target.status + "].");
        }
    }
}
